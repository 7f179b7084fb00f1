/*
 * Frame layout that is always as tall as it is wide, achieved by replacing the height spec before
 * the normal measure pass.
 */
package eu.garmevo.equalizer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OneOneFrameLayout extends FrameLayout {

    public OneOneFrameLayout(final Context context) {
        super(context);
    }

    public OneOneFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OneOneFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning false lets the framework apply alpha to the children without an offscreen layer,
     * treating them as non-overlapping.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is forced exactly to the width's spec size, so a 400 px wide slot yields a 400 ×
        // 400 layout whatever height was requested.
        final int height = width;

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

}
