/*
 * Turns each broadcast into a plain work intent carrying the action, the sender's package and the
 * session id, and queues it on AudioSessionJobIntentService, which decides what to do with it.
 */
package eu.garmevo.equalizer.service.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

/**
 * Hands a music player's open and close audio-effect session broadcasts to
 * AudioSessionJobIntentService.
 */
public class AudioSessionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent work = new Intent();
        work.putExtra("action", intent.getAction());
        work.putExtra("packageName", intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME));
        // A broadcast without a session id carries AudioEffect.ERROR_BAD_VALUE instead, so the job
        // can tell it apart from a real session.
        work.putExtra("audioSessionId", intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, AudioEffect.ERROR_BAD_VALUE));

        AudioSessionJobIntentService.enqueueSession(context, work);
    }

}
