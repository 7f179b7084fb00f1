/*
 * Handles audio effect control session broadcasts on a background worker. Intents are queued
 * through a job service, and each job reads the action, package name and session id from the
 * intent. It then opens, keeps or releases the session held by AudioEffectSession.
 */
package eu.garmevo.equalizer.service.session;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.util.Log;

import eu.garmevo.equalizer.util.ActivityUtils;

import unnamed.AudioEffectSession;

public class AudioSessionJobIntentService extends JobIntentService {
    public static final String TAG = "AudioSessionJobIntentService";

    public static void enqueueSession(Context context, Intent intent) {
        // Every call passes the same job id, which JobIntentService requires to stay constant for
        // one service class.
        JobIntentService.enqueueWork(context, AudioSessionJobIntentService.class, 14265, intent);
    }

    @Override
    public void onHandleWork(Intent intent) {
        final AudioEffectSession audioSessionInfo = new AudioEffectSession(this);
        final String action = intent.getStringExtra("action");
        final String packageName = intent.getStringExtra("packageName");
        // A missing extra gives ERROR_BAD_VALUE, not 0, so it opens a session instead of releasing
        // the current one.
        final int audioSession = intent.getIntExtra("audioSessionId", AudioEffect.ERROR_BAD_VALUE);

        try {
            // A missing action makes this switch throw NullPointerException, which the catch below
            // absorbs.
            switch (action) {
                case AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION:
                    // If the open request repeats the current id, for example 42 while 42 is open,
                    // it is only logged and nothing is reopened.
                    if (audioSessionInfo.getSessionId() == audioSession) {
                        Log.i(TAG, "Previous audio session is still running: " + audioSession + " (" + packageName + ")");
                    } else {
                        Log.i(TAG, "Starting new audio session: " + audioSession + " (" + packageName + ")");
                        // Session id 0 means no specific session, so the current one is released
                        if (audioSession != 0) {
                            // The package-aware open is used only when a non-empty package name is
                            // also running; otherwise the session is opened by id alone.
                            if (!TextUtils.isEmpty(packageName) && ActivityUtils.isPackageRunning(this, packageName)) {
                                audioSessionInfo.open(audioSession, packageName);
                            } else {
                                audioSessionInfo.open(audioSession);
                            }
                        } else {
                            audioSessionInfo.release();
                        }
                    }
                    break;
                case AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION:
                    Log.i(TAG, "Removing audio session: " + audioSession + " (" + packageName + ")");
                    audioSessionInfo.release();
                    break;
            }
        } catch(final RuntimeException e) {
            // Failures are only printed, so a bad intent or failed open ends this job without
            // reaching the caller.
            e.printStackTrace();
        }
    }
}
