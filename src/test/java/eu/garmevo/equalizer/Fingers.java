/*
 * Test helpers that drive the app under Robolectric as a user would: open builds MainActivity,
 * powerOn clicks the toolbar switch, and the other helpers work the latest dialog, seek bars and
 * CircularSeekBar knobs. Most helpers then call idle, which advances the paused main looper by two
 * seconds so that posted work and animations settle. slide and touch do not idle, so a test calls
 * idle itself when it needs their queued work done.
 */
package eu.garmevo.equalizer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import eu.garmevo.equalizer.app.MainActivity;
import eu.garmevo.equalizer.widget.CircularSeekBar;

import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user's finger on the app's bars and knobs.
 */
public final class Fingers {

    private Fingers() {
    }

    /**
     * Opens the app as its launcher icon does, with the record audio permission granted before.
     */
    public static MainActivity open() {
        // The permission is granted before the activity is built, so a permission check made
        // during startup already passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Turns the equalizer on with the toolbar's switch.
     */
    public static MainActivity powerOn(final MainActivity activity) {
        activity.findViewById(R.id.switchPower).performClick();
        idle();
        return activity;
    }

    /**
     * Lets the main thread run what it was handed, animations included.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static MaterialDialog dialog() {
        // Only the most recent dialog is reachable, and the cast fails if that dialog is not a
        // MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    public static void press(final DialogAction button) {
        dialog().getActionButton(button).performClick();
        idle();
    }

    /**
     * Moves a bar to the progress as a drag does, reporting it as from the user.
     */
    public static void slide(final SeekBar seekBar, final int progress) {
        try {
            // The hidden ProgressBar method takes progress, fromUser and animate; the public
            // setProgress would report fromUser as false.
            final Method setProgressInternal = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
            setProgressInternal.setAccessible(true);
            setProgressInternal.invoke(seekBar, progress, true, false);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Presses a finger on the knob's ring where the first progress lies (its arc runs clockwise
     * from the top), drags it through the others and lifts it at the last.
     */
    public static boolean touch(final CircularSeekBar knob, final int... path) {
        // The touch radius is half the width less 15 dp: at width 300 px and density 2, that is
        // 150 − 30 = 120 px.
        final float radius = knob.getWidth() / 2f - 15 * knob.getResources().getDisplayMetrics().density;
        final long now = SystemClock.uptimeMillis();
        boolean handled = true;
        // The loop runs one pass more than there are path steps; the extra pass reuses the last
        // progress for ACTION_UP.
        for (int i = 0; i <= path.length; i++) {
            // 270° is the top in screen coordinates, where y grows downward, and 359.9 keeps the
            // maximum just short of the start. For example, max 100 and progress 25 give about
            // 360°, the right-hand side.
            final double angle = Math.toRadians(270 + 359.9 * path[Math.min(i, path.length - 1)] / knob.getMax());
            final float x = knob.getWidth() / 2f + (float) (radius * Math.cos(angle));
            final float y = knob.getHeight() / 2f + (float) (radius * Math.sin(angle));
            final int action = i == 0 ? MotionEvent.ACTION_DOWN : i < path.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            // All events share one down time, and handled stays true only if the knob accepts
            // every event.
            handled &= knob.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        return handled;
    }

}
