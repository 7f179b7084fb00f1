/*
 * Every instance reads the default preferences, so instances are cheap and need no lifetime
 * handling; writes use apply, which changes the in-memory values at once and saves them later.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The audio session that a music player opened for effects, and the player's package, kept in the
 * default preferences; a running EqualizerService listens to them and moves its effects there.
 * Session 0, the global mix, stands for none.
 */
public class AudioEffectSession {

    public static final String KEY_SESSION_ID = "eu.garmevo.equalizer.AUDIO_SESSION_ID";
    public static final String KEY_PACKAGE_NAME = "eu.garmevo.equalizer.AUDIO_SESSION_PACKAGE";

    private final SharedPreferences preferences;

    public AudioEffectSession(final Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getSessionId() {
        return preferences.getInt(KEY_SESSION_ID, 0);
    }

    public void open(final int sessionId) {
        // Opening without a package stores a null package name, which removes any previous one.
        open(sessionId, null);
    }

    public void open(final int sessionId, final String packageName) {
        // Both values are written in one edit, so a listener reacting to the id change already
        // sees the matching package.
        preferences.edit()
                .putInt(KEY_SESSION_ID, sessionId)
                .putString(KEY_PACKAGE_NAME, packageName)
                .apply();
    }

    public void release() {
        // Release writes session 0 and drops the package; a running EqualizerService answers by
        // moving its effects back to the global mix.
        open(0);
    }

}
