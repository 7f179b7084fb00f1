/*
 * Covers the user's own presets. The floating button opens a name dialog, and saving stores the
 * band levels under that name in the Inquiry database and lists the preset after the manual entry
 * and the phone's presets. Each test starts with the service provided and power on. It then reads
 * the stored rows and the equalizer back to check saving, overwriting, the pro limit, empty names,
 * and the load, keep and delete choices.
 */
package eu.garmevo.equalizer.app;

import static eu.garmevo.equalizer.Fingers.dialog;
import static eu.garmevo.equalizer.Fingers.idle;
import static eu.garmevo.equalizer.Fingers.open;
import static eu.garmevo.equalizer.Fingers.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.Equalizer;

import com.afollestad.inquiry.Inquiry;
import com.afollestad.materialdialogs.DialogAction;

import eu.garmevo.equalizer.Fingers;
import eu.garmevo.equalizer.Phone;
import eu.garmevo.equalizer.R;
import eu.garmevo.equalizer.model.Preset;
import eu.garmevo.equalizer.service.EqualizerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresetsTest {

    // The manual entry, then the phone's presets
    private static final int FIRST_USER_PRESET = 1 + Phone.PRESET_NAMES.length;

    private EqualizerService service;
    private MainActivity activity;

    @Before
    public void powerOn() {
        service = Phone.provideEqualizerService();
        activity = Fingers.powerOn(open());
    }

    private void save(final String name) {
        // Opens the name dialog from the button, types the text and presses the positive button;
        // the caller checks what follows.
        activity.fab.performClick();
        dialog().getInputEditText().setText(name);
        press(DialogAction.POSITIVE);
    }

    private Preset stored(final String name) {
        // first() gives the row stored under that name, or null when there is none.
        return Inquiry.get(activity).select(Preset.class).where("PRESET_NAME = ?", name).first();
    }

    private short band0() {
        return Phone.<Equalizer>effect(service, "equalizer").getBandLevel((short) 0);
    }

    @Test
    public void savingANameStoresTheLevelsAndTheSameNameOverwrites() {
        // Bar 1800 stores 300 mB and bar 1000 stores -500. The second save under the same name
        // replaces the row, so the count stays at one user preset.
        Fingers.slide(activity.seekBarsBandLevels.get(0), 1800);
        save("Mine");

        assertEquals(FIRST_USER_PRESET + 1, activity.spinnerPresets.getCount());
        assertEquals("Mine", activity.spinnerPresets.getSelectedItem());
        assertEquals(300, stored("Mine").getBand0Level());

        Fingers.slide(activity.seekBarsBandLevels.get(0), 1000);
        save("Mine");

        assertEquals(FIRST_USER_PRESET + 1, activity.spinnerPresets.getCount());
        assertEquals(-500, stored("Mine").getBand0Level());
    }

    @Test
    public void aSecondPresetNeedsProAndUnpaidIsNotSaved() {
        save("Mine");
        // A second user preset opens the purchase dialog instead of saving.
        save("Other");

        assertEquals(activity.getString(R.string.purchase_title), dialog().getTitleView().getText().toString());
        // Even after the buy button, nothing is stored and no entry is added.
        press(DialogAction.POSITIVE);

        assertNull(stored("Other"));
        assertEquals(FIRST_USER_PRESET + 1, activity.spinnerPresets.getCount());
    }

    @Test
    public void anEmptyNameCannotBeSaved() {
        activity.fab.performClick();
        dialog().getInputEditText().setText("");

        // An empty name leaves the save button disabled.
        assertFalse(dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
    }

    @Test
    public void pickingAUserPresetOffersLoadAndDelete() {
        Fingers.slide(activity.seekBarsBandLevels.get(0), 1800);
        save("Mine");
        // Position 1 is the flat Normal preset, so band 0 returns to 0. It also moves the
        // selection off the user entry: a spinner reports a selection only when it changes, and
        // selecting the user entry again must reopen the dialog.
        activity.spinnerPresets.setSelection(1);
        idle();
        assertEquals(0, band0());

        activity.spinnerPresets.setSelection(FIRST_USER_PRESET);
        idle();
        assertEquals(activity.getString(R.string.load), dialog().getTitleView().getText().toString());
        // Load applies the stored 300 mB to band 0.
        press(DialogAction.POSITIVE);
        assertEquals(300, band0());

        activity.spinnerPresets.setSelection(1);
        idle();
        activity.spinnerPresets.setSelection(FIRST_USER_PRESET);
        idle();
        // Neutral keeps the preset; negative deletes it along with its entry.
        press(DialogAction.NEUTRAL);
        assertNotNull(stored("Mine"));

        activity.spinnerPresets.setSelection(1);
        idle();
        activity.spinnerPresets.setSelection(FIRST_USER_PRESET);
        idle();
        assertTrue(dialog().isShowing());
        press(DialogAction.NEGATIVE);
        assertNull(stored("Mine"));
        assertEquals(FIRST_USER_PRESET, activity.spinnerPresets.getCount());
    }

}
