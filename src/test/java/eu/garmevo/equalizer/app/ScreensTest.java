/*
 * Drives MainActivity's menu under Robolectric and follows each started intent by hand, building
 * the next activity from it, to check that a theme picked in ThemeChooserActivity reaches the
 * recreated MainActivity and that AboutActivity shows the version text.
 */
package eu.garmevo.equalizer.app;

import static eu.garmevo.equalizer.Fingers.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.ContextCompat;

import eu.garmevo.equalizer.R;
import eu.garmevo.equalizer.util.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void pickedThemeIsTheOneMainActivityComesBackIn() {
        final MainActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_theme);
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the shadow and the chooser is built from it.
        final Intent chooserIntent = shadowOf(activity).getNextStartedActivity();
        final ThemeChooserActivity chooser = Robolectric.buildActivity(ThemeChooserActivity.class, chooserIntent).setup().get();

        // Clicks position 1 with id 1 and no view; the accent check below expects that row to be
        // the dark theme.
        chooser.listThemes.performItemClick(null, 1, 1);

        final Intent back = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        final MainActivity recreated = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertEquals(ContextCompat.getColor(recreated, R.color.dark_accent), ThemeUtils.resolveAccentColor(recreated));
    }

    @Test
    public void aboutOpensFromTheMenuAndShowsTheVersion() {
        final MainActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        final Intent aboutIntent = shadowOf(activity).getNextStartedActivity();
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();

        assertEquals("Version 1.0", about.textVersion.getText().toString());
    }

}
