/*
 * Drives the equalizer screen against a live EqualizerService. Before each test the service is
 * provided and the power switch turned on; controls are then moved through Fingers, and the
 * service's effects are read back with Phone.effect. Band bars carry an offset of 1500, so
 * progress p means p - 1500 mB. The tests cover power on and off, reconnecting, bands and presets,
 * the bass boost and virtualizer knobs, reverb and the visualizer graph, with idle letting posted
 * work run before each check.
 */
package eu.garmevo.equalizer.app;

import static eu.garmevo.equalizer.Fingers.idle;
import static eu.garmevo.equalizer.Fingers.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.media.audiofx.Visualizer;

import eu.garmevo.equalizer.Fingers;
import eu.garmevo.equalizer.Phone;
import eu.garmevo.equalizer.service.EqualizerService;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVisualizer;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    private EqualizerService service;
    private MainActivity activity;

    @Before
    public void powerOn() {
        // This is the instance bound to the activity, so its fields show what the controls did.
        service = Phone.provideEqualizerService();
        activity = Fingers.powerOn(open());
    }

    @After
    public void speakers() {
        // The flag is static and outlives a test, so it is reset here and later tests get
        // speakers.
        Phone.PhoneAudioEffect.virtualizerNeedsHeadset = false;
    }

    /**
     * What Android reports once the service was started.
     */
    private static void listAsRunning() {
        // Robolectric's ActivityManager lists no services unless told to; this list holds
        // EqualizerService alone.
        final ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), EqualizerService.class);
        final ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.singletonList(info));
    }

    @Test
    public void powerOnBindsAndEnablesControlsAndPowerOffStopsTheService() {
        assertTrue(activity.switchPower.isChecked());
        assertTrue(Phone.<Equalizer>effect(service, "equalizer").getEnabled());
        assertTrue(activity.seekBarsBandLevels.get(0).isEnabled());
        assertTrue(activity.spinnerPresets.isEnabled());
        // The manual entry plus the three phone presets makes 4.
        assertEquals(1 + Phone.PRESET_NAMES.length, activity.spinnerPresets.getCount());
        // Power on started the service as well as binding it.
        assertEquals(EqualizerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        listAsRunning();
        activity.switchPower.performClick();
        idle();

        assertFalse(Phone.<Equalizer>effect(service, "equalizer").getEnabled());
        assertFalse(activity.seekBarsBandLevels.get(0).isEnabled());
        // With the service listed as running, power off makes it stop itself and drops the one
        // connection.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void reopeningReconnectsToTheRunningService() {
        listAsRunning();
        // A progress of 2300 is 800 mB, and the reopened screen must show it again from the
        // running service.
        Fingers.slide(activity.seekBarsBandLevels.get(2), 2300);
        activity.finish();

        final MainActivity reopened = open();
        assertTrue(reopened.switchPower.isChecked());
        assertEquals(2300, reopened.seekBarsBandLevels.get(2).getProgress());
    }

    @Test
    public void bandDragSetsTheLevelInStepsAndSelectsManual() {
        // 1849 comes out as 1800, so the band sits at 1800 - 1500 = 300 mB. Dragging a band also
        // selects the manual entry at position 0.
        Fingers.slide(activity.seekBarsBandLevels.get(0), 1849);

        assertEquals(1800 - 1500, Phone.<Equalizer>effect(service, "equalizer").getBandLevel((short) 0));
        assertEquals(0, activity.spinnerPresets.getSelectedItemPosition());
    }

    @Test
    public void builtInPresetAppliesItsLevels() {
        // Position 2 is PRESET_NAMES[1], Rock, because position 0 is the manual entry. Band 0
        // becomes 500 mB and its bar shows 2000.
        activity.spinnerPresets.setSelection(2);
        idle();

        assertEquals(Phone.PRESET_NAMES[1], activity.spinnerPresets.getSelectedItem());
        assertEquals(Phone.PRESET_LEVELS[1][0], Phone.<Equalizer>effect(service, "equalizer").getBandLevel((short) 0));
        assertEquals(Phone.PRESET_LEVELS[1][0] + 1500, activity.seekBarsBandLevels.get(0).getProgress());
    }

    @Test
    public void bassBoostKnobReachesTheEffectAndItsStrengthComesBackAfterOffOn() {
        activity.switchBassBoost.performClick();
        idle();
        assertTrue(Phone.<BassBoost>effect(service, "bassBoost").getEnabled());

        // touch reports true for a knob that took the drag.
        assertTrue(Fingers.touch(activity.seekBarBassBoostLevel, 500));
        assertEquals(500, Phone.<BassBoost>effect(service, "bassBoost").getRoundedStrength());

        activity.switchBassBoost.performClick();
        idle();
        assertFalse(Phone.<BassBoost>effect(service, "bassBoost").getEnabled());
        // The effect's strength is zeroed behind the app's back, so the 500 seen after switching
        // on again must come from the app.
        Phone.<BassBoost>effect(service, "bassBoost").setStrength((short) 0);

        activity.switchBassBoost.performClick();
        idle();
        assertEquals(500, Phone.<BassBoost>effect(service, "bassBoost").getRoundedStrength());
        assertEquals(500, activity.seekBarBassBoostLevel.getProgress());
    }

    @Test
    public void aKnobDraggedPastTheEndOfItsArcStaysAtMax() {
        activity.switchBassBoost.performClick();
        idle();

        // The drag runs past the knob's maximum of 1000, and the knob must end at 1000 rather than
        // wrap round.
        assertTrue(Fingers.touch(activity.seekBarBassBoostLevel, 900, 990, 1014, 1030));
        assertEquals(1000, activity.seekBarBassBoostLevel.getProgress());
        assertEquals(1000, Phone.<BassBoost>effect(service, "bassBoost").getRoundedStrength());
    }

    @Test
    public void virtualizerKnobLockedUntilAHeadsetIsPlugged() {
        // The speaker-angle query now fails, so the effect is on but its knob stays locked.
        Phone.PhoneAudioEffect.virtualizerNeedsHeadset = true;
        activity.switchVirtualizer.performClick();
        idle();

        assertTrue(Phone.<Virtualizer>effect(service, "virtualizer").getEnabled());
        assertFalse(activity.seekBarVirtualizerLevel.isEnabled());

        // A headset plug with state 1 unlocks the knob.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertTrue(activity.seekBarVirtualizerLevel.isEnabled());
        assertTrue(Fingers.touch(activity.seekBarVirtualizerLevel, 300));
        assertEquals(300, Phone.<Virtualizer>effect(service, "virtualizer").getRoundedStrength());
    }

    @Test
    public void reverbSpinnerSetsThePreset() {
        // Spinner positions line up with PresetReverb's constants, so the constant is used as the
        // position.
        activity.spinnerPresetReverb.setSelection(PresetReverb.PRESET_LARGEHALL);
        idle();

        assertEquals(PresetReverb.PRESET_LARGEHALL, Phone.<PresetReverb>effect(service, "presetReverb").getPreset());
    }

    @Test
    public void waveformCapturePutsColumnsOnTheGraph() {
        final Visualizer visualizer = Phone.effect(service, "visualizer");
        assertEquals(0, activity.graph.getComboLineColumnChartData().getColumnChartData().getColumns().size());

        // The source fills each capture with a sine of amplitude 64 that rises and falls over
        // about 63 samples. One triggered capture must turn into 13 columns.
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {

            @Override
            public int getWaveForm(final byte[] waveform) {
                for (int i = 0; i < waveform.length; i++) {
                    waveform[i] = (byte) (64 * Math.sin(i / 10.0));
                }
                return Visualizer.SUCCESS;
            }
        });
        shadowOf(visualizer).triggerDataCapture();
        idle();

        assertEquals(13, activity.graph.getComboLineColumnChartData().getColumnChartData().getColumns().size());
    }

}
