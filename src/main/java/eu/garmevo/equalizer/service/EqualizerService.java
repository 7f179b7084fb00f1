/*
 * A started and bound service that, when created, puts an Equalizer, BassBoost, Virtualizer,
 * LoudnessEnhancer and PresetReverb on the session read from AudioEffectSession, and releases them
 * when it is destroyed. It listens to the default preferences; when the session key changes, it
 * reads the new id and moves every effect there, copying each one's settings across. Clients reach
 * it through EqualizerBinder and use its package-private members directly, as
 * EqualizerServiceConnection does. An optional Visualizer is started and stopped on request and
 * follows the effects when they move.
 */
package eu.garmevo.equalizer.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import eu.garmevo.equalizer.util.LogUtils;

import unnamed.AudioEffectSession;

/**
 * Owns the audio effects, so their settings outlast the activity. They sit on the audio session
 * that AudioEffectSession holds (0, the global mix, while no player has opened one) and move,
 * settings kept, when it changes. An effect the device cannot create stays null.
 */
public class EqualizerService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    public class EqualizerBinder extends Binder {

        /**
         * Package-private, so only code in this package can get the service object out of the
         * bound IBinder.
         */
        EqualizerService getService() {
            return EqualizerService.this;
        }

    }

    private final IBinder binder = new EqualizerBinder();

    /**
     * The session the effects currently sit on. createEffects sets it, and moveEffects compares
     * against it to skip a move to the same session.
     */
    int sessionId;

    /**
     * Package-private so EqualizerServiceConnection can read and drive them directly. Each is null
     * when its constructor threw, and the loudness enhancer is also null before KitKat.
     */
    Equalizer equalizer;
    BassBoost bassBoost;
    Virtualizer virtualizer;
    LoudnessEnhancer loudnessEnhancer;
    PresetReverb presetReverb;
    Visualizer visualizer;

    // Kept so that the visualizer can follow the effects to another session
    private int visualizerCaptureSize;
    private Visualizer.OnDataCaptureListener visualizerListener;
    private int visualizerRate;

    @Override
    public void onCreate() {
        super.onCreate();

        // A fresh AudioEffectSession reads the stored id, which is 0 when no player has opened a
        // session.
        createEffects(new AudioEffectSession(this).getSessionId());
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY lets the system recreate the service after killing it. onCreate then builds
        // the effects again, with default settings, since nothing here stores them.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps a late preference change from moving effects that are about to
        // be released.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        stopVisualizer();
        releaseEffects();

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
        if (AudioEffectSession.KEY_SESSION_ID.equals(key)) {
            moveEffects(new AudioEffectSession(this).getSessionId());
        }
    }

    /**
     * Recreates every effect on the new session with the settings it had on the old one.
     */
    void moveEffects(final int newSessionId) {
        if (newSessionId == sessionId) {
            return;
        }

        LogUtils.logInfo("Moving effects to audio session " + newSessionId);

        final boolean equalizerEnabled = equalizer != null && equalizer.getEnabled();
        // Settings are read before release, because a released effect can no longer be read.
        final short[] bandLevels = new short[equalizer != null ? equalizer.getNumberOfBands() : 0];
        for (short band = 0; band < bandLevels.length; band++) {
            bandLevels[band] = equalizer.getBandLevel(band);
        }
        final boolean bassBoostEnabled = bassBoost != null && bassBoost.getEnabled();
        final short bassBoostStrength = bassBoost != null ? bassBoost.getRoundedStrength() : 0;
        final boolean virtualizerEnabled = virtualizer != null && virtualizer.getEnabled();
        final short virtualizerStrength = virtualizer != null ? virtualizer.getRoundedStrength() : 0;
        final boolean loudnessEnhancerEnabled = loudnessEnhancer != null && loudnessEnhancer.getEnabled();
        final float loudnessEnhancerGain = loudnessEnhancer != null ? loudnessEnhancer.getTargetGain() : 0;
        final boolean reverbEnabled = presetReverb != null && presetReverb.getEnabled();
        final short reverbPreset = presetReverb != null ? presetReverb.getPreset() : 0;
        // Only whether a visualizer ran is recorded here; startVisualizer already kept its capture
        // size, listener and rate.
        final boolean visualizerEnabled = visualizer != null;

        // The visualizer is stopped as well, because it was created on the old session id.
        stopVisualizer();
        releaseEffects();
        createEffects(newSessionId);

        if (equalizer != null) {
            // Bounding by the new band count handles a new equalizer with fewer bands: with 5
            // saved and 3 available, only bands 0 to 2 are restored.
            for (short band = 0; band < bandLevels.length && band < equalizer.getNumberOfBands(); band++) {
                equalizer.setBandLevel(band, bandLevels[band]);
            }
            // Levels go in before enabling, so the effect never switches on with default levels
            // first.
            equalizer.setEnabled(equalizerEnabled);
        }
        if (bassBoost != null) {
            bassBoost.setStrength(bassBoostStrength);
            bassBoost.setEnabled(bassBoostEnabled);
        }
        if (virtualizer != null) {
            virtualizer.setStrength(virtualizerStrength);
            virtualizer.setEnabled(virtualizerEnabled);
        }
        if (loudnessEnhancer != null) {
            // The saved float gain is cast back to int millibels, dropping any fraction, so 450.7
            // becomes 450.
            loudnessEnhancer.setTargetGain((int) loudnessEnhancerGain);
            loudnessEnhancer.setEnabled(loudnessEnhancerEnabled);
        }
        if (presetReverb != null) {
            presetReverb.setPreset(reverbPreset);
            presetReverb.setEnabled(reverbEnabled);
        }
        if (visualizerEnabled) {
            startVisualizer(visualizerCaptureSize, visualizerListener, visualizerRate);
        }
    }

    private void createEffects(final int session) {
        sessionId = session;

        try {
            // Each effect is created with priority 0. A RuntimeException, for an unsupported
            // effect or session, leaves the field null, and the service carries on without that
            // effect.
            equalizer = new Equalizer(0, session);
        } catch (final RuntimeException e) {
            LogUtils.logWarning("No equalizer: " + e);
        }
        try {
            bassBoost = new BassBoost(0, session);
        } catch (final RuntimeException e) {
            LogUtils.logWarning("No bass boost: " + e);
        }
        try {
            virtualizer = new Virtualizer(0, session);
        } catch (final RuntimeException e) {
            LogUtils.logWarning("No virtualizer: " + e);
        }
        try {
            // Since KitKat
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                loudnessEnhancer = new LoudnessEnhancer(session);
            }
        } catch (final RuntimeException e) {
            LogUtils.logWarning("No loudness enhancer: " + e);
        }
        try {
            presetReverb = new PresetReverb(0, session);
        } catch (final RuntimeException e) {
            LogUtils.logWarning("No reverb: " + e);
        }
    }

    private void releaseEffects() {
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        if (virtualizer != null) {
            virtualizer.release();
            virtualizer = null;
        }
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
            loudnessEnhancer = null;
        }
        if (presetReverb != null) {
            presetReverb.release();
            presetReverb = null;
        }
    }

    /**
     * Captures the session's waveform; without the record audio permission there is no visualizer.
     */
    void startVisualizer(final int captureSize, final Visualizer.OnDataCaptureListener listener, final int rate) {
        // Any running visualizer is released first, so at most one exists at a time.
        stopVisualizer();

        // These are stored before the attempt, so a later move can restart the visualizer with the
        // same arguments.
        visualizerCaptureSize = captureSize;
        visualizerListener = listener;
        visualizerRate = rate;

        try {
            visualizer = new Visualizer(sessionId);
            visualizer.setCaptureSize(captureSize);
            // Waveform capture is on and FFT capture is off; Visualizer takes the rate in
            // milliHertz.
            visualizer.setDataCaptureListener(listener, rate, true, false);
            visualizer.setEnabled(true);
        } catch (final RuntimeException e) {
            LogUtils.logWarning("No visualizer: " + e);
            // A half-built visualizer is released, so visualizer stays null whenever capture is
            // not running.
            stopVisualizer();
        }
    }

    void stopVisualizer() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

}
