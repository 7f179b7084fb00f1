/*
 * Connects an activity to EqualizerService. Used as the ServiceConnection of a binding, it keeps
 * the service taken from the binder and then tells its OnServiceConnectedListener; after that,
 * every getter and setter reads or changes the service's effect fields directly. Each effect is
 * null-checked on every call, because moveEffects can replace or drop effects between calls. Every
 * member other than isConnected and isVisualizerEnabled expects a connected service, so callers
 * check isConnected first.
 */
package eu.garmevo.equalizer.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.audiofx.Virtualizer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.IBinder;

import unnamed.AudioEffectSession;

/**
 * The activity's handle on a bound EqualizerService. Levels and gain are in millibels, strengths
 * 0 to 1000. An effect the device lacks reads as off, unsupported and 0, and ignores changes.
 */
public class EqualizerServiceConnection implements ServiceConnection {

    public interface OnServiceConnectedListener {

        void onServiceConnected(EqualizerServiceConnection equalizerServiceConnection);

    }

    private final OnServiceConnectedListener listener;
    private EqualizerService service;

    public EqualizerServiceConnection(final OnServiceConnectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        // The cast holds only for a binder from EqualizerService in this process, since
        // EqualizerBinder hands back the service object itself.
        service = ((EqualizerService.EqualizerBinder) binder).getService();
        // The listener is called only after service is set, so it can use every method right away.
        listener.onServiceConnected(this);
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // The platform calls this when the service's process dies unexpectedly, not on unbind;
        // isConnected then reads false until a new connection arrives.
        service = null;
    }

    public boolean isConnected() {
        return service != null;
    }

    /**
     * Moves the effects to the audio session that is open now, should it have changed meanwhile.
     */
    public void refresh() {
        // Reads the stored session id; moveEffects does nothing when that id matches the current
        // one.
        service.moveEffects(new AudioEffectSession(service).getSessionId());
    }

    public void stopEqualizerService() {
        // stopSelf ends the started state; the service is destroyed only once no client is still
        // bound.
        service.stopSelf();
    }

    // Equalizer

    public boolean isEqualizerSupported() {
        return service.equalizer != null;
    }

    public boolean isEqualizerEnabled() {
        return service.equalizer != null && service.equalizer.getEnabled();
    }

    public void setEqualizerEnabled(final boolean enabled) {
        if (service.equalizer != null) {
            service.equalizer.setEnabled(enabled);
        }
    }

    public int getMinBandLevel() {
        // getBandLevelRange returns {min, max}; without an equalizer, both ends read 0.
        return service.equalizer != null ? service.equalizer.getBandLevelRange()[0] : 0;
    }

    public int getMaxBandLevel() {
        return service.equalizer != null ? service.equalizer.getBandLevelRange()[1] : 0;
    }

    public int getBandLevel(final int band) {
        // Band and level are narrowed to short, the types Equalizer uses; a value outside short's
        // range wraps, so a level of 40000 becomes -25536.
        return service.equalizer != null ? service.equalizer.getBandLevel((short) band) : 0;
    }

    public void setBandLevel(final int band, final int level) {
        if (service.equalizer != null) {
            service.equalizer.setBandLevel((short) band, (short) level);
        }
    }

    public int getNumberOfPresets() {
        return service.equalizer != null ? service.equalizer.getNumberOfPresets() : 0;
    }

    public String getPresetName(final int preset) {
        // Unlike the other members, this has no null check, so call it only when
        // getNumberOfPresets is above 0.
        return service.equalizer.getPresetName((short) preset);
    }

    public void usePreset(final int preset) {
        // usePreset replaces the band levels with the device preset's, so the band getters return
        // the new values afterwards.
        service.equalizer.usePreset((short) preset);
    }

    // Bass boost

    public boolean isBassBoostSupported() {
        return service.bassBoost != null;
    }

    public boolean isBassBoostEnabled() {
        return service.bassBoost != null && service.bassBoost.getEnabled();
    }

    public void setBassBoostEnabled(final boolean enabled) {
        if (service.bassBoost != null) {
            service.bassBoost.setEnabled(enabled);
        }
    }

    public boolean isBassBoostStrengthSupported() {
        // A bass boost can exist yet ignore strength; this tells whether a strength slider would
        // have any effect.
        return service.bassBoost != null && service.bassBoost.getStrengthSupported();
    }

    public int getBassBoostStrength() {
        return service.bassBoost != null ? service.bassBoost.getRoundedStrength() : 0;
    }

    public void setBassBoostStrength(final int strength) {
        if (service.bassBoost != null) {
            service.bassBoost.setStrength((short) strength);
        }
    }

    // Virtualizer

    public boolean isVirtualizerSupported() {
        return service.virtualizer != null;
    }

    public boolean isVirtualizerEnabled() {
        return service.virtualizer != null && service.virtualizer.getEnabled();
    }

    public void setVirtualizerEnabled(final boolean enabled) {
        if (service.virtualizer != null) {
            service.virtualizer.setEnabled(enabled);
        }
    }

    public boolean isVirtualizerStrengthSupported() {
        return service.virtualizer != null && service.virtualizer.getStrengthSupported();
    }

    public int getVirtualizerStrength() {
        return service.virtualizer != null ? service.virtualizer.getRoundedStrength() : 0;
    }

    public void setVirtualizerStrength(final int strength) {
        if (service.virtualizer != null) {
            service.virtualizer.setStrength((short) strength);
        }
    }

    /**
     * True where the virtualizer can virtualize stereo for headphones only, not for the speakers.
     */
    public boolean isVirtualizerHeadsetRequired() {
        // canVirtualize does not exist before Lollipop, so the answer there is false; having no
        // virtualizer also gives false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && service.virtualizer != null
                && !service.virtualizer.canVirtualize(AudioFormat.CHANNEL_OUT_STEREO, Virtualizer.VIRTUALIZATION_MODE_TRANSAURAL);
    }

    // Loudness enhancer

    public boolean isLoudnessEnhancerEnabled() {
        return service.loudnessEnhancer != null && service.loudnessEnhancer.getEnabled();
    }

    public void setLoudnessEnhancerEnabled(final boolean enabled) {
        if (service.loudnessEnhancer != null) {
            service.loudnessEnhancer.setEnabled(enabled);
        }
    }

    public int getLoudnessEnhancerGain() {
        // The float target gain is rounded to the nearest int, so 449.6 gives 450.
        return service.loudnessEnhancer != null ? Math.round(service.loudnessEnhancer.getTargetGain()) : 0;
    }

    public void setLoudnessEnhancerGain(final int gain) {
        if (service.loudnessEnhancer != null) {
            service.loudnessEnhancer.setTargetGain(gain);
        }
    }

    // Reverb

    public boolean hasReverb() {
        return service.presetReverb != null;
    }

    public boolean isReverbEnabled() {
        return service.presetReverb != null && service.presetReverb.getEnabled();
    }

    public void setReverbEnabled(final boolean enabled) {
        if (service.presetReverb != null) {
            service.presetReverb.setEnabled(enabled);
        }
    }

    public int getReverbPreset() {
        // getPreset returns a PresetReverb preset constant; when there is no reverb, 0 is
        // returned, which is PresetReverb.PRESET_NONE.
        return service.presetReverb != null ? service.presetReverb.getPreset() : 0;
    }

    public void setReverbPreset(final int preset) {
        if (service.presetReverb != null) {
            service.presetReverb.setPreset((short) preset);
        }
    }

    // Visualizer

    public void startVisualizer(final int captureSize, final Visualizer.OnDataCaptureListener listener, final int rate) {
        // The arguments pass through unchanged, and the service keeps them so the visualizer can
        // follow a session move.
        service.startVisualizer(captureSize, listener, rate);
    }

    public void stopVisualizer() {
        service.stopVisualizer();
    }

    public boolean isVisualizerEnabled() {
        // This is the only member that checks for a connection, so it can be called before binding
        // completes and after a disconnect.
        return service != null && service.visualizer != null && service.visualizer.getEnabled();
    }

}
