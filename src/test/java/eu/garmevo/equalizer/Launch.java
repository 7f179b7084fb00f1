/*
 * Runs the app from the command line under Robolectric and prints what its screen shows. launch
 * builds the activity named by the package's launcher intent through setup. It replays the
 * comma-separated steps of the launch.do system property through act, and idle lets the main
 * looper run after each one. act looks a step's name up as an id in the app's package, then in
 * android's, and chooses a tap, menu click, selection, slide, knob drag or typing by what it
 * finds. If a step started another activity, that one is built and printed instead, followed by
 * any dialog still showing.
 */
package eu.garmevo.equalizer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;


import eu.garmevo.equalizer.widget.CircularSeekBar;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the app as Android does, from the manifest's launcher entry, with Robolectric
 * as the device, and prints what the screen shows. Not a test: mvn -q test -Dtest=Launch
 * -Dlaunch.do=... takes a user's steps, comma-separated, first: an id name taps that view
 * or menu item (id=N moves a bar, a knob or a spinner to N as a finger does, id=N/M/... drags a
 * knob through those values, id=text types into a field), other text taps the visible button that
 * shows it, "allow" answers Android's permission question with Allow.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        final Application application = RuntimeEnvironment.getApplication();
        // Registered before the activity is built, so a bindService made during its setup is
        // answered with the service's binder.
        Phone.provideEqualizerService();

        // The manifest's launcher entry decides the class, and its component is what activityClass
        // loads.
        final Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // setup() takes the activity through create, start, resume and visible, as a launch on a
        // phone does.
        final Activity activity = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        idle();

        final String steps = System.getProperty("launch.do", "");
        // An unset or empty property gives no steps. Steps are trimmed, so "a, b" works, but a
        // step can never hold a comma.
        for (final String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            System.out.println("> " + step);
            act(activity, step.trim());
            idle();
        }

        // Steps act on the first activity only; a started activity is built afresh here just for
        // printing.
        Activity shown = activity;
        // Only the first activity started during the steps is followed. An intent with no
        // component, such as one named by its action alone, is not followed, and the first screen
        // is printed.
        final Intent next = shadowOf(application).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("Started: " + next.getComponent().getClassName());
            shown = Robolectric.buildActivity(activityClass(next), next).setup().get();
            idle();
        }

        System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
        print(shown.getWindow().getDecorView(), "  ");
        // The most recently created dialog; the isShowing check leaves out one that was dismissed.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(final Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (final ClassNotFoundException e) {
            // A missing class becomes an unchecked exception, which ends the run.
            throw new IllegalStateException(e);
        }
    }

    private static void idle() {
        // Advances the main looper's clock by two seconds and runs the tasks due in that time, so
        // work posted with a delay of up to two seconds has run before the next step or the
        // printout reads the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void act(final Activity activity, final String step) {
        // The permission is granted first, so a check the activity makes in its callback sees it
        // granted. The answer is then delivered with request code 1, the code the tests also
        // answer with.
        if (step.equals("allow")) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            return;
        }

        // Only parts[1] is used, so text after a second "=" is dropped. "bar=" splits to one part
        // and becomes a tap.
        final String[] parts = step.split("=");
        final int appId = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
        // getIdentifier returns 0 for an unknown name. The android package is tried second so that
        // framework ids can be named too.
        final int id = appId != 0 ? appId : activity.getResources().getIdentifier(parts[0], "id", "android");
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog sits over the activity, so it is searched first; the activity's own
        // views are still found when the dialog lacks the id.
        final View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        final View view = id == 0 ? null : screen.findViewById(id) != null ? screen.findViewById(id) : activity.findViewById(id);
        // An id with no view is taken as a menu item, e.g. action_remove_ads. A name that is no id
        // at all is matched whole, "=" included, against the text of a shown TextView, first in
        // the dialog and then in the activity.
        if (id != 0 && view == null) {
            shadowOf(activity).clickMenuItem(id);
        } else if (view == null) {
            (withText(screen, step) != null ? withText(screen, step) : withText(activity.getWindow().getDecorView(), step)).performClick();
        } else if (parts.length == 1) {
            // A step without "=" always taps, whatever the view's type, so "spinner" clicks the
            // spinner rather than selecting an item.
            view.performClick();
        } else if (view instanceof Spinner) {
            ((Spinner) view).setSelection(Integer.parseInt(parts[1]));
        } else if (view instanceof SeekBar) {
            // The value is the bar's progress in its own units, e.g. 2300 on a band bar.
            Fingers.slide((SeekBar) view, Integer.parseInt(parts[1]));
        } else if (view instanceof CircularSeekBar) {
            // "knob=900/990/1014" becomes {900, 990, 1014}, touched in that order as one drag.
            Fingers.touch((CircularSeekBar) view, Arrays.stream(parts[1].split("/")).mapToInt(Integer::parseInt).toArray());
        } else {
            ((TextView) view).setText(parts[1]);
        }
    }

    /**
     * Searches depth-first in child order, and the first match wins. The comparison is exact and
     * case-sensitive on the text's characters, and a view counts only while it and its ancestors
     * are shown.
     */
    private static View withText(final View view, final String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(final View view, final String indent) {
        // A hidden view and all its children are left out, since isShown also checks the
        // ancestors.
        if (!view.isShown()) {
            return;
        }
        final StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views without an id (View.NO_ID is -1) get no "#". An id with no resource entry throws
        // Resources.NotFoundException, a RuntimeException, and is printed as its number instead.
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (final RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        // Each property that is present adds to the one line, e.g. "SeekBar 1800/3000 disabled".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            line.append(" [").append(((Spinner) view).getSelectedItem()).append(']');
        }
        if (view instanceof SeekBar) {
            line.append(" ").append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax());
        }
        if (view instanceof CircularSeekBar) {
            line.append(" ").append(((CircularSeekBar) view).getProgress()).append('/').append(((CircularSeekBar) view).getMax());
        }
        if (view instanceof Checkable) {
            line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
        }
        line.append(view.isEnabled() ? "" : " disabled");
        System.out.println(line);

        // A spinner's children are skipped, as its selected item is already printed on its own
        // line.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

}
