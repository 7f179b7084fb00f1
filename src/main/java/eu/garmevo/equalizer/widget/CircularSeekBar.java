/*
 * Draws an arc-shaped seek bar and turns touches on the ring into an integer progress from 0 to
 * max. Constructors read styled attributes and build the paints. onMeasure computes the radii and
 * calls updateState, which derives the sweep, pointer and progress angles from progress and max,
 * then rebuilds the arc paths and the pointer position, so drawing relies on a measure pass having
 * run. Angles are degrees clockwise from the positive x axis around the view center. onTouchEvent
 * tracks drag direction so the value locks at 0 or max instead of wrapping across the gap, and it
 * reports changes through the listener.
 */
package eu.garmevo.equalizer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import eu.garmevo.equalizer.R;
import eu.garmevo.equalizer.util.ColorUtils;

public class CircularSeekBar extends View {

    /**
     * Callbacks for progress changes and gesture tracking; fromUser is true for changes made by
     * touch and false for those made through setProgress or setMax.
     */
    public static interface OnCircularSeekBarChangeListener {
        void onProgressChanged(final CircularSeekBar seekBar, final int progress, final boolean fromUser);
        void onStartTrackingTouch(final CircularSeekBar seekBar);
        void onStopTrackingTouch(final CircularSeekBar seekBar);
    }

    /**
     * No-op implementation so callers can override only the callbacks they need.
     */
    public static class SimpleOnCircularSeekBarChangeListener implements OnCircularSeekBarChangeListener {
        @Override
        public void onProgressChanged(final CircularSeekBar seekBar, final int progress, final boolean fromUser) { }

        @Override
        public void onStartTrackingTouch(final CircularSeekBar seekBar) { }

        @Override
        public void onStopTrackingTouch(final CircularSeekBar seekBar) { }
    }

    protected Paint circlePaint;
    protected Paint circleFillPaint;
    protected Paint circleProgressPaint;
    protected Paint pointerPaint;
    protected Paint pointerHaloPaint;
    protected Paint pointerStrokePaint;
    protected Paint progressShadowPaint;

    protected int circleColor;
    protected int circleFillColor;
    protected int circleProgressColor;
    protected int pointerColor;
    protected int pointerHaloColor;
    protected int pointerHaloColorOnTouch;
    protected int pointerAlpha;
    protected int pointerAlphaOnTouch;

    /**
     * Captured once at construction and used to turn the dp defaults and the 48 dp touch target
     * into pixels.
     */
    protected final float density = getResources().getDisplayMetrics().density;
    protected final float minTouchTargetDp = 48.0f;
    protected float maxWidth;
    protected float maxHeight;
    protected float pointerRadius;
    protected float pointerHaloWidth;
    protected float pointerStrokeWidth;
    /**
     * Angle of the filled arc, measured from startAngle to the pointer and kept in 0..360.
     */
    protected float progressAngle;
    /**
     * Half-axes of the arc's ellipse in pixels, set in onMeasure; they are equal when keepSquare
     * is set.
     */
    protected float radiusX;
    protected float radiusY;
    protected float strokeWidth;

    /**
     * sweepAngle is the clockwise span from startAngle to endAngle, recomputed in
     * updateSweepAngle.
     */
    protected float startAngle;
    protected float endAngle;
    protected float sweepAngle;
    /**
     * Touch angle measured clockwise from startAngle. The Complement fields hold the
     * counter-clockwise distance (360 minus it), and the FromEnd pair do the same relative to
     * endAngle.
     */
    protected float touchAngle;
    protected float touchAngleComplement;
    protected float touchAngleFromEnd;
    protected float touchAngleFromEndComplement;
    protected float pointerAngle;
    /**
     * Previous touchAngle during a drag, compared with the current one to find the direction and
     * any wrap-around.
     */
    protected float lastTouchAngle;
    protected float angleFromPointer;
    protected float angleFromPointerComplement;

    protected int max;
    protected int progress;
    protected boolean touched;
    protected boolean touchOutsideEnabled;
    protected Path backgroundPath;
    protected Path progressPath;
    protected boolean limitToBounds;
    protected boolean keepSquare;
    /**
     * Centered on the origin because onDraw translates the canvas to the view center before
     * drawing the paths.
     */
    protected RectF circleBounds = new RectF();

    protected OnCircularSeekBarChangeListener seekBarChangeListener;

    protected static final int DEFAULT_POINTER_COLOR = Color.argb(235, 74, 138, 255);
    protected static final int DEFAULT_POINTER_HALO_COLOR = Color.argb(135, 74, 138, 255);
    protected static final int DEFAULT_POINTER_HALO_COLOR_ON_TOUCH = Color.argb(135, 74, 138, 255);
    protected static final int DEFAULT_CIRCLE_PROGRESS_COLOR = Color.argb(235, 74, 138, 255);

    /**
     * lockEnabled decides whether the locks pin progress. forward records whether the last drag
     * step went clockwise. The locked flags hold progress at 0 or max while the finger is past an
     * end of the arc.
     */
    protected boolean lockEnabled = true;
    protected boolean forward;
    protected boolean lockedAtMin;
    protected boolean lockedAtMax;

    /**
     * Sets defaults for colors and lock state, with lockedAtMin starting true. readAttributes,
     * reached through initFromAttributes, then replaces each color using the attributes' own
     * fallback values.
     */
    public CircularSeekBar(final Context context) {
        super(context);

        circleColor = 0xff444444;
        circleFillColor = 0x00000000;
        circleProgressColor = DEFAULT_CIRCLE_PROGRESS_COLOR;
        pointerColor = DEFAULT_POINTER_COLOR;
        pointerHaloColor = DEFAULT_POINTER_HALO_COLOR;
        pointerHaloColorOnTouch = DEFAULT_POINTER_HALO_COLOR_ON_TOUCH;
        pointerAlpha = 135;
        pointerAlphaOnTouch = 100;
        lockEnabled = true;
        lockedAtMin = true;
        lockedAtMax = false;
        touched = false;

        initFromAttributes(null, 0);
    }

    public CircularSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        circleColor = 0xff444444;
        circleFillColor = 0x00000000;
        circleProgressColor = DEFAULT_CIRCLE_PROGRESS_COLOR;
        pointerColor = DEFAULT_POINTER_COLOR;
        pointerHaloColor = DEFAULT_POINTER_HALO_COLOR;
        pointerHaloColorOnTouch = DEFAULT_POINTER_HALO_COLOR_ON_TOUCH;
        pointerAlpha = 135;
        pointerAlphaOnTouch = 100;
        lockEnabled = true;
        lockedAtMin = true;
        lockedAtMax = false;
        touched = false;

        initFromAttributes(attrs, 0);
    }

    public CircularSeekBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        circleColor = 0xff444444;
        circleFillColor = 0x00000000;
        circleProgressColor = DEFAULT_CIRCLE_PROGRESS_COLOR;
        pointerColor = DEFAULT_POINTER_COLOR;
        pointerHaloColor = DEFAULT_POINTER_HALO_COLOR;
        pointerHaloColorOnTouch = DEFAULT_POINTER_HALO_COLOR_ON_TOUCH;
        pointerAlpha = 135;
        pointerAlphaOnTouch = 100;
        lockEnabled = true;
        lockedAtMin = true;
        lockedAtMax = false;
        touched = false;

        initFromAttributes(attrs, defStyle);
    }

    /**
     * Builds all paints from the current field values, so it must run after readAttributes and
     * again after anything restores those fields. The shadow paint starts as a copy of the
     * progress paint; the halo and stroke paints start as copies of the pointer paint.
     */
    protected void initPaints() {
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setDither(true);
        circlePaint.setColor(circleColor);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);

        circleFillPaint = new Paint();
        circleFillPaint.setAntiAlias(true);
        circleFillPaint.setDither(true);
        circleFillPaint.setColor(circleFillColor);
        circleFillPaint.setStyle(Paint.Style.FILL);

        circleProgressPaint = new Paint();
        circleProgressPaint.setAntiAlias(true);
        circleProgressPaint.setDither(true);
        circleProgressPaint.setColor(circleProgressColor);
        circleProgressPaint.setStrokeWidth(strokeWidth);
        circleProgressPaint.setStyle(Paint.Style.STROKE);
        circleProgressPaint.setStrokeJoin(Paint.Join.ROUND);
        circleProgressPaint.setStrokeCap(Paint.Cap.ROUND);

        progressShadowPaint = new Paint();
        progressShadowPaint.set(circleProgressPaint);

        pointerPaint = new Paint();
        pointerPaint.setAntiAlias(true);
        pointerPaint.setDither(true);
        pointerPaint.setStyle(Paint.Style.FILL);
        pointerPaint.setColor(pointerColor);
        pointerPaint.setStrokeWidth(pointerRadius);

        pointerHaloPaint = new Paint();
        pointerHaloPaint.set(pointerPaint);
        pointerHaloPaint.setColor(pointerHaloColor);
        pointerHaloPaint.setAlpha(pointerAlpha);
        pointerHaloPaint.setStrokeWidth(pointerRadius + pointerHaloWidth);

        pointerStrokePaint = new Paint();
        pointerStrokePaint.set(pointerPaint);
        pointerStrokePaint.setStrokeWidth(pointerStrokeWidth);
        pointerStrokePaint.setStyle(Paint.Style.STROKE);
    }

    protected void readAttributes(final TypedArray array) {
        // Each dimension default is multiplied by density, so the defaults are dp values converted
        // to pixels.
        maxWidth = array.getDimension(6, 30 * density);
        maxHeight = array.getDimension(7, 30 * density);
        pointerRadius = array.getDimension(9, 7 * density);
        pointerHaloWidth = array.getDimension(10, 6 * density);
        pointerStrokeWidth = array.getDimension(11, 2 * density);
        strokeWidth = array.getDimension(8, 5 * density);
        pointerColor = array.getColor(14, DEFAULT_POINTER_COLOR);
        pointerHaloColor = array.getColor(15, DEFAULT_POINTER_HALO_COLOR);
        pointerHaloColorOnTouch = array.getColor(16, DEFAULT_POINTER_HALO_COLOR_ON_TOUCH);
        circleColor = array.getColor(12, 0xff444444);
        circleProgressColor = array.getColor(13, DEFAULT_CIRCLE_PROGRESS_COLOR);
        circleFillColor = array.getColor(20, 0x00000000);
        // The resting halo alpha comes from the halo color itself rather than from a separate
        // attribute.
        pointerAlpha = Color.alpha(pointerHaloColor);
        pointerAlphaOnTouch = array.getInt(17, 100);
        // An on-touch alpha outside 0–255 falls back to 100.
        if (pointerAlphaOnTouch > 255 || pointerAlphaOnTouch < 0) {
            pointerAlphaOnTouch = 100;
        }
        max = array.getInt(1, 100);
        progress = array.getInt(0, 0);
        limitToBounds = array.getBoolean(4, false);
        keepSquare = array.getBoolean(3, true);
        touchOutsideEnabled = array.getBoolean(2, false);
        lockEnabled = array.getBoolean(5, true);

        // Modulo 360 in case we are given values beyond these bounds
        startAngle = ((array.getFloat(18, 270) % 360) + 360) % 360;
        endAngle = ((array.getFloat(19, 270) % 360) + 360) % 360;
        // Avoid an empty arc when start and end are equal
        if (startAngle == endAngle) {
            // For the default 270 and 270, the end becomes 269.9, giving a 359.9 degree sweep.
            endAngle -= 0.1f;
        }
    }

    protected void initFromAttributes(final AttributeSet attrs, final int defStyle) {
        // Attributes are read before initPaints because the paints take their widths and colors
        // from the fields that readAttributes sets. The array is recycled before the paints are
        // built.
        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.CircularSeekBar, defStyle, 0);

        readAttributes(attributes);
        attributes.recycle();

        initPaints();
    }

    /**
     * Order matters: the pointer angle needs the sweep, the progress angle needs the pointer
     * angle, the paths need the bounds and the progress angle, and the pointer position is
     * measured along the new progress path.
     */
    protected void updateState() {
        updateSweepAngle();
        updatePointerAngle();
        updateProgressAngle();
        updateBounds();
        updatePaths();
        updatePointerPosition();
    }

    protected void updateSweepAngle() {
        // Example: start 135 and end 45 give (360 − 90) % 360 = 270; start 45 and end 135 give 450
        // % 360 = 90. A zero result is taken as a full circle.
        sweepAngle = (360 - (startAngle - endAngle)) % 360;
        if (sweepAngle <= 0) {
            sweepAngle = 360;
        }
    }

    protected void updatePointerAngle() {
        // Example: progress 50 of max 100, with start 135 and sweep 270, puts the pointer at 0.5 ×
        // 270 + 135 = 270 degrees, straight up.
        pointerAngle = ((float) progress / max) * sweepAngle + startAngle;
        pointerAngle %= 360.0f;
    }

    protected void updateProgressAngle() {
        // Continuing the example, 270 − 135 = 135. When the arc crosses 0 degrees the difference
        // turns negative and is wrapped by adding 360.
        progressAngle = pointerAngle - startAngle;
        progressAngle = progressAngle < 0 ? 360 + progressAngle : progressAngle;
    }

    protected void updateBounds() {
        circleBounds.set(-radiusX, -radiusY, radiusX, radiusY);
    }

    protected void updatePaths() {
        // Both paths are rebuilt as new objects on every update.
        backgroundPath = new Path();
        backgroundPath.addArc(circleBounds, startAngle, sweepAngle);

        progressPath = new Path();
        progressPath.addArc(circleBounds, startAngle, progressAngle);
    }

    public int getCircleColor() {
        return circleColor;
    }

    public int getCircleFillColor() {
        return circleFillColor;
    }

    public int getCircleProgressColor() {
        return circleProgressColor;
    }

    public synchronized int getMax() {
        return max;
    }

    public int getPointerAlpha() {
        return pointerAlpha;
    }

    public int getPointerAlphaOnTouch() {
        return pointerAlphaOnTouch;
    }

    public int getPointerColor() {
        return pointerColor;
    }

    public int getPointerHaloColor() {
        return pointerHaloColor;
    }

    public int getProgress() {
        // Derived from the drawn angle rather than the stored field: for the example above,
        // round(100 × 135 / 270) = 50.
        return Math.round(max * progressAngle / sweepAngle);
    }

    /**
     * Reused buffer for the pointer's x and y, relative to the view center.
     */
    protected float[] pointerPosition = new float[2];

    protected void updatePointerPosition() {
        PathMeasure pathMeasure = new PathMeasure(progressPath, false);
        // The pointer sits at the end of the progress arc; if that path yields no position, the
        // start of the background arc is used instead.
        if (!pathMeasure.getPosTan(pathMeasure.getLength(), pointerPosition, null)) {
            pathMeasure = new PathMeasure(backgroundPath, false);
            pathMeasure.getPosTan(0, pointerPosition, null);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // In right-to-left layouts the canvas is mirrored around the view center so the arc runs
        // the other way; onTouchEvent negates x to match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            canvas.scale(-1, 1, getWidth() / 2, getHeight() / 2);
        }

        // Colors are reapplied from the fields on every draw, so the paint changes made by the
        // setters last only until the next frame. A disabled view passes every color through
        // ColorUtils.toDisabledColor, and the halo alpha is set from the fields only while the
        // view is enabled.
        circlePaint.setColor(isEnabled() ? circleColor : ColorUtils.toDisabledColor(circleColor));
        circleFillPaint.setColor(isEnabled() ? circleFillColor : ColorUtils.toDisabledColor(circleFillColor));
        circleProgressPaint.setColor(isEnabled() ? circleProgressColor : ColorUtils.toDisabledColor(circleProgressColor));
        progressShadowPaint.setColor(isEnabled() ? circleProgressColor : ColorUtils.toDisabledColor(circleProgressColor));
        pointerPaint.setColor(isEnabled() ? pointerColor : ColorUtils.toDisabledColor(pointerColor));
        pointerHaloPaint.setColor(isEnabled() ? (touched ? pointerHaloColorOnTouch : pointerHaloColor) : ColorUtils.toDisabledColor(pointerHaloColor));
        if (isEnabled()) {
            pointerHaloPaint.setAlpha(touched ? pointerAlphaOnTouch : pointerAlpha);
        }
        pointerStrokePaint.setColor(isEnabled() ? pointerColor : ColorUtils.toDisabledColor(pointerColor));

        // Draw the circle according to the percent of the current selection
        canvas.translate(getWidth() / 2, getHeight() / 2);
        // Draws the background ring, then the progress shadow with the progress arc over it, then
        // the fill over the whole arc. The halo and pointer follow, plus an outline just outside
        // the halo while the pointer is touched.
        canvas.drawPath(backgroundPath, circlePaint);
        canvas.drawPath(progressPath, progressShadowPaint);
        canvas.drawPath(progressPath, circleProgressPaint);
        canvas.drawPath(backgroundPath, circleFillPaint);
        canvas.drawCircle(pointerPosition[0], pointerPosition[1], pointerRadius + pointerHaloWidth, pointerHaloPaint);
        canvas.drawCircle(pointerPosition[0], pointerPosition[1], pointerRadius, pointerPaint);
        if (touched) {
            canvas.drawCircle(pointerPosition[0], pointerPosition[1], pointerRadius + pointerHaloWidth + (pointerStrokeWidth / 2.0f), pointerStrokePaint);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            canvas.scale(-1, 1, getWidth() / 2, getHeight() / 2);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Sizes follow the measure specs; with keepSquare the view takes the smaller side.
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        if (keepSquare) {
            int d = Math.min(width, height);
            setMeasuredDimension(d, d);
        } else {
            setMeasuredDimension(width, height);
        }

        // The radius leaves room inside the half size for the ring, the pointer and 1.5 pointer
        // strokes: a 300 px view at density 1 with default widths gives 150 − 5 − 7 − 3 = 135. It
        // uses the raw width and height; keepSquare evens them out below.
        radiusY = (height / 2.0f) - strokeWidth - pointerRadius - 1.5f * pointerStrokeWidth;
        radiusX = (width / 2.0f) - strokeWidth - pointerRadius - 1.5f * pointerStrokeWidth;

        // With limitToBounds, the radii are capped near maxWidth and maxHeight (30 dp by default),
        // less the same margins.
        if (limitToBounds) {
            if (maxHeight - strokeWidth - pointerRadius - pointerStrokeWidth < radiusY) {
                radiusY = maxHeight - strokeWidth - pointerRadius - 1.5f * pointerStrokeWidth;
            }

            if (maxWidth - strokeWidth - pointerRadius - pointerStrokeWidth < radiusX) {
                radiusX = maxWidth - strokeWidth - pointerRadius - 1.5f * pointerStrokeWidth;
            }
        }

        if(keepSquare) {
            // keepSquare forces a circle by taking the smaller radius.
            radiusX = radiusY = Math.min(radiusY, radiusX);
        }

        updateState();

    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // Assumes the state is the Bundle built by onSaveInstanceState, whose keys must match the
        // ones read here.
        final Bundle bundle = (Bundle) state;
        final Parcelable superState = bundle.getParcelable("PARENT");
        super.onRestoreInstanceState(superState);

        max = bundle.getInt("MAX");
        progress = bundle.getInt("PROGRESS");

        circleColor = bundle.getInt("mCircleColor");
        circleProgressColor = bundle.getInt("mCircleProgressColor");
        pointerColor = bundle.getInt("mPointerColor");
        pointerHaloColor = bundle.getInt("mPointerHaloColor");
        pointerHaloColorOnTouch = bundle.getInt("mPointerHaloColorOnTouch");
        pointerAlpha = bundle.getInt("mPointerAlpha");
        pointerAlphaOnTouch = bundle.getInt("mPointerAlphaOnTouch");
        lockEnabled = bundle.getBoolean("lockEnabled");

        // Paints are rebuilt from the restored colors before updateState recomputes angles from
        // the restored progress and max. Angles, widths and fill color are not in the Bundle and
        // keep their attribute values.
        initPaints();

        updateState();
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        final Parcelable superState = super.onSaveInstanceState();
        final Bundle state = new Bundle();
        state.putParcelable("PARENT", superState);

        state.putInt("MAX", max);
        state.putInt("PROGRESS", progress);
        state.putInt("mCircleColor", circleColor);
        state.putInt("mCircleProgressColor", circleProgressColor);
        state.putInt("mPointerColor", pointerColor);
        state.putInt("mPointerHaloColor", pointerHaloColor);
        state.putInt("mPointerHaloColorOnTouch", pointerHaloColorOnTouch);
        state.putInt("mPointerAlpha", pointerAlpha);
        state.putInt("mPointerAlphaOnTouch", pointerAlphaOnTouch);
        state.putBoolean("lockEnabled", lockEnabled);

        return state;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // Coordinates are made relative to the view center, the same origin the paths use.
        float x = event.getX() - (getWidth() / 2);
        float y = event.getY() - (getHeight() / 2);

        // Fix touch coordinates for right-to-left layouts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            x = -x;
        }

        final float distanceX = circleBounds.centerX() - x;
        final float distanceY = circleBounds.centerY() - y;

        // Because circleBounds is centered on the origin, this is simply the distance of (x, y)
        // from the view center.
        final float touchEventRadius = (float) Math.sqrt((Math.pow(distanceX, 2) + Math.pow(distanceY, 2)));

        final float minimumTouchTarget = minTouchTargetDp * density;
        // Half of the ring width that accepts touches, at least half the minimum touch target
        float touchTolerance;
        // Example at density 2: the target is 96 px and a 10 px stroke is thinner, so the
        // tolerance is 48 px, and a 135 px radius accepts touches from 87 to 183 px out.
        if (strokeWidth < minimumTouchTarget) {
            touchTolerance = minimumTouchTarget / 2;
        } else {
            touchTolerance = strokeWidth / 2;
        }

        final float outerRadius = Math.max(radiusY, radiusX) + touchTolerance;
        final float innerRadius = Math.min(radiusY, radiusX) - touchTolerance;

        // atan2 gives −180..180 degrees with y pointing down, so it runs clockwise like the
        // canvas; negative values are shifted into 0..360.
        float angle = (float) (Math.atan2(y, x) / Math.PI * 180 % 360);
        angle = angle < 0 ? 360 + angle : angle;
        // Example: with start 135 and sweep 270, a touch at 90 (the bottom) gives touchAngle 315,
        // which exceeds the sweep, so it lies in the gap between end and start.
        touchAngle = angle - startAngle;
        touchAngle = touchAngle < 0 ? 360 + touchAngle : touchAngle;
        touchAngleComplement = 360 - touchAngle;
        touchAngleFromEnd = angle - endAngle;
        touchAngleFromEnd = touchAngleFromEnd < 0 ? 360 + touchAngleFromEnd : touchAngleFromEnd;
        touchAngleFromEndComplement = 360 - touchAngleFromEnd;

        switch (event.getAction()) {

            // Returning false here means the view receives none of the gesture's later events.
            case MotionEvent.ACTION_DOWN: {
                // Check if press location is on the pointer
                float pointerAngleWidth = (float) (pointerRadius * 180.0f / (Math.PI * Math.max(radiusY, radiusX)));
                // pointerAngleWidth is the pointer radius expressed as an arc angle: 7 px on a 135
                // px radius is about 2.97 degrees. The distance to the pointer is then measured
                // both ways around the circle.
                angleFromPointer = angle - pointerAngle;
                angleFromPointer = angleFromPointer < 0 ? 360.0f + angleFromPointer : angleFromPointer;
                angleFromPointerComplement = 360 - angleFromPointer;

                // A press on the pointer keeps the current value and only starts tracking. A press
                // in the gap is refused. A press elsewhere on the ring jumps progress to that
                // angle and reports it.
                if (touchEventRadius >= innerRadius && touchEventRadius <= outerRadius &&
                    (angleFromPointer <= pointerAngleWidth || angleFromPointerComplement <= pointerAngleWidth)) {

                    // Re-derives progress from the pointer's own angle, which can differ from the
                    // stored value through rounding.
                    setProgressBasedOnAngle(pointerAngle);
                    lastTouchAngle = touchAngle;
                    forward = true;
                    pointerHaloPaint.setAlpha(pointerAlphaOnTouch);
                    pointerHaloPaint.setColor(pointerHaloColorOnTouch);

                    updateState();
                    invalidate();

                    if (seekBarChangeListener != null) {
                        seekBarChangeListener.onStartTrackingTouch(this);
                    }

                    touched = true;
                } else if (touchAngle > sweepAngle) {
                    touched = false;

                    return false;
                } else if (touchEventRadius >= innerRadius && touchEventRadius <= outerRadius) {

                    setProgressBasedOnAngle(angle);
                    lastTouchAngle = touchAngle;
                    forward = true;
                    pointerHaloPaint.setAlpha(pointerAlphaOnTouch);
                    pointerHaloPaint.setColor(pointerHaloColorOnTouch);

                    updateState();
                    invalidate();

                    if (seekBarChangeListener != null) {
                        seekBarChangeListener.onStartTrackingTouch(this);
                        seekBarChangeListener.onProgressChanged(this, progress, true);
                    }

                    touched = true;
                } else {
                    touched = false;

                    return false;
                }

                // Any accepted press clears both locks so the new drag starts unlocked.
                lockedAtMax = false;
                lockedAtMin = false;

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!touched) {
                    return false;
                }

                // A jump of more than 180 degrees between events is read as crossing the start
                // point, not a real move. Going counter-clockwise from 5 to 355 locks at min;
                // going clockwise from 355 to 5 locks at max. Any other step just sets the
                // direction.
                if (lastTouchAngle < touchAngle) {
                    if (touchAngle - lastTouchAngle > 180 && !forward) {
                        lockedAtMin = true;
                        lockedAtMax = false;
                    } else {
                        forward = true;
                    }
                } else {
                    if (lastTouchAngle - touchAngle > 180 && forward) {
                        lockedAtMax = true;
                        lockedAtMin = false;
                    } else {
                        forward = false;
                    }
                }

                // Reversing direction releases the lock on that side.
                if (lockedAtMin && forward) {
                    lockedAtMin = false;
                }

                if (lockedAtMax && !forward) {
                    lockedAtMax = false;
                }

                // A min lock also ends once the finger is more than 90 degrees counter-clockwise
                // of the start; a max lock ends once it is more than 90 degrees clockwise of the
                // end.
                if (lockedAtMin && touchAngleComplement > 90) {
                    lockedAtMin = false;
                }

                if (lockedAtMax && touchAngleFromEnd > 90) {
                    lockedAtMax = false;
                }

                // Moving clockwise out of the sweep into the gap also locks at max; with start 135
                // and sweep 270, a step from 265 to 275 does this.
                if (!lockedAtMax && touchAngle > sweepAngle && forward && lastTouchAngle < sweepAngle) {
                    lockedAtMax = true;
                }

                // While locked at min, the listener hears only the first change to 0.
                if (lockedAtMin && lockEnabled) {
                    final int previousProgress = progress;

                    progress = 0;

                    updateState();
                    invalidate();

                    if (previousProgress != 0 && seekBarChangeListener != null) {
                        seekBarChangeListener.onProgressChanged(this, progress, true);
                    }
                } else if (lockedAtMax && lockEnabled) {
                    progress = max;

                    updateState();
                    invalidate();

                    if (seekBarChangeListener != null) {
                        seekBarChangeListener.onProgressChanged(this, progress, true);
                    }
                } else {
                    // Outside the outer radius, unless touchOutsideEnabled is set, the event is
                    // ignored, and the break also skips updating lastTouchAngle.
                    if (!touchOutsideEnabled && !(touchEventRadius <= outerRadius)) {
                        break;
                    }

                    // In the gap the value stays put, although the listener is still called.
                    if (!(touchAngle > sweepAngle)) {
                        setProgressBasedOnAngle(angle);
                    }

                    updateState();
                    invalidate();

                    if (seekBarChangeListener != null) {
                        seekBarChangeListener.onProgressChanged(this, progress, true);
                    }
                }

                // Stored after each handled move so that the next event's direction and wrap tests
                // compare against it.
                lastTouchAngle = touchAngle;

                break;
            }

            // The halo returns to its resting look even for untracked gestures; only tracked ones
            // report onStopTrackingTouch.
            case MotionEvent.ACTION_UP: {
                pointerHaloPaint.setAlpha(pointerAlpha);
                pointerHaloPaint.setColor(pointerHaloColor);

                if (touched) {
                    touched = false;

                    invalidate();

                    if (seekBarChangeListener != null) {
                        seekBarChangeListener.onStopTrackingTouch(this);
                    }
                } else {
                    return false;
                }

                break;
            }

            // Cancel clears tracking without calling onStopTrackingTouch.
            case MotionEvent.ACTION_CANCEL: {
                pointerHaloPaint.setAlpha(pointerAlpha);
                pointerHaloPaint.setColor(pointerHaloColor);
                touched = false;

                invalidate();
            }
        }

        // Stops a scrolling parent from intercepting the gesture once moves are being handled
        // here.
        if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        return true;
    }

    /**
     * Stores the color, updates the paint and redraws; onDraw reapplies the colors from the fields
     * anyway.
     */
    public void setCircleColor(final int circleColor) {
        this.circleColor = circleColor;
        circlePaint.setColor(this.circleColor);
        invalidate();
    }

    public void setCircleFillColor(final int circleFillColor) {
        this.circleFillColor = circleFillColor;
        circleFillPaint.setColor(this.circleFillColor);
        invalidate();
    }

    public void setCircleProgressColor(final int circleProgressColor) {
        this.circleProgressColor = circleProgressColor;
        this.circleProgressPaint.setColor(this.circleProgressColor);
        invalidate();
    }

    public void setLockEnabled(final boolean enabled) {
        lockEnabled = enabled;
    }

    public void setMax(final int max) {
        // A non-positive max is ignored, which keeps the progress/max division in
        // updatePointerAngle valid.
        if (max <= 0) {
            return;
        }

        // Example: with progress 80, setMax(50) resets progress to 0 and reports it with fromUser
        // false.
        if (max <= progress) {
            progress = 0;

            if (seekBarChangeListener != null) {
                seekBarChangeListener.onProgressChanged(this, progress, false);
            }
        }

        this.max = max;

        updateState();
        invalidate();
    }

    public void setOnSeekBarChangeListener(final OnCircularSeekBarChangeListener onCircularSeekBarChangeListener) {
        this.seekBarChangeListener = onCircularSeekBarChangeListener;
    }

    public void setPointerAlpha(final int alpha) {
        if (alpha >= 0 && alpha <= 255) {
            this.pointerAlpha = alpha;
            pointerHaloPaint.setAlpha(pointerAlpha);
            invalidate();
        }
    }

    /**
     * There is no redraw here; the new value is used the next time the pointer is drawn as
     * touched.
     */
    public void setPointerAlphaOnTouch(final int pointerAlphaOnTouch) {
        if (pointerAlphaOnTouch >= 0 && pointerAlphaOnTouch <= 255) {
            this.pointerAlphaOnTouch = pointerAlphaOnTouch;
        }
    }

    public void setPointerColor(final int pointerColor) {
        this.pointerColor = pointerColor;
        pointerPaint.setColor(this.pointerColor);
        invalidate();
    }

    public void setPointerHaloColor(final int pointerHaloColor) {
        this.pointerHaloColor = pointerHaloColor;
        pointerHaloPaint.setColor(this.pointerHaloColor);
        invalidate();
    }

    public void setProgress(final int progress) {
        // Values are not clamped to 0..max, and an unchanged value returns before notifying the
        // listener.
        if (this.progress == progress) {
            return;
        }

        this.progress = progress;

        // The listener runs before updateState, so getProgress, which reads progressAngle, still
        // returns the old value there; use the progress argument instead.
        if (seekBarChangeListener != null) {
            seekBarChangeListener.onProgressChanged(this, progress, false);
        }

        updateState();
        invalidate();
    }

    /**
     * Example: start 135, sweep 270, max 100 and angle 0 give progressAngle 225 and progress
     * round(83.3) = 83. The next updateState then snaps the pointer to the angle for 83.
     */
    protected void setProgressBasedOnAngle(final float angle) {
        pointerAngle = angle;
        updateProgressAngle();
        progress = Math.round(max * progressAngle / sweepAngle);
    }

}
