/*
 * Checks the main screen on its own, with no equalizer service provided. It covers the
 * record-audio explanation and request on first start, and the snackbar that leads to the app's
 * settings after a denial. It also covers the control panel dialog shown while an enabled system
 * equalizer package is installed, the volume key and knob on the music stream, and a disabled knob
 * that ignores touch.
 */
package eu.garmevo.equalizer.app;

import static eu.garmevo.equalizer.Fingers.dialog;
import static eu.garmevo.equalizer.Fingers.idle;
import static eu.garmevo.equalizer.Fingers.open;
import static eu.garmevo.equalizer.Fingers.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import eu.garmevo.equalizer.Fingers;
import eu.garmevo.equalizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static String snackbarText(final MainActivity activity) {
        // Reads the text of the design library's snackbar in the activity.
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void firstStartExplainsAndAsksForRecordAudioAndDenialLinksToSettings() {
        // Built directly with Robolectric and then idled, so what start posted has run before the
        // dialog is read.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        assertEquals(activity.getString(R.string.permission_record_audio_title), dialog().getTitleView().getText().toString());
        // Agreeing to the explanation is what makes the activity ask Android for RECORD_AUDIO.
        press(DialogAction.POSITIVE);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Answered with request code 1 and a denial, as Android would answer after the user
        // declines.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(activity.getString(R.string.permission_record_audio_denied), snackbarText(activity));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings link names this app's own package.
        assertEquals("package:eu.garmevo.equalizer", settings.getDataString());
    }

    @Test
    public void controlPanelDialogShowsForAnEnabledSystemEqualizerUntilHidden() {
        // The package record the test installs is enabled and has matching package names in both
        // places.
        final PackageInfo musicFx = new PackageInfo();
        musicFx.packageName = "com.android.musicfx";
        musicFx.applicationInfo = new ApplicationInfo();
        musicFx.applicationInfo.packageName = musicFx.packageName;
        musicFx.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(musicFx);

        final MainActivity activity = open();
        assertEquals(activity.getString(R.string.control_panel_dialog_title), dialog().getTitleView().getText().toString());
        // The neutral button hides the dialog for good, so a second open shows none.
        press(DialogAction.NEUTRAL);

        open();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void volumeKeysAndKnobSetTheMusicStream() {
        final MainActivity activity = open();
        final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set to 5 directly; one volume-up key press must then give 6, both on the
        // stream and on the knob.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, activity.seekBarVolumeLevel.getProgress());

        // A knob touch at 10 sets the stream to 10 as well.
        assertTrue(Fingers.touch(activity.seekBarVolumeLevel, 10));
        assertEquals(10, activity.seekBarVolumeLevel.getProgress());
        assertEquals(10, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void disabledKnobIgnoresTouch() {
        final MainActivity activity = open();

        // Without a service the bass boost knob is disabled, so touch reports false and progress
        // stays 0.
        assertFalse(activity.seekBarBassBoostLevel.isEnabled());
        assertFalse(Fingers.touch(activity.seekBarBassBoostLevel, 500));
        assertEquals(0, activity.seekBarBassBoostLevel.getProgress());
    }

}
