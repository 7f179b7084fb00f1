/*
 * Checks that a player's open and close effect-session broadcasts move EqualizerService's effects
 * onto the announced session and back to session 0, keeping the band level set before. Each
 * broadcast is delivered, the job work it enqueues is captured by a shadow job scheduler, and that
 * work is run by hand through AudioSessionJobIntentService. The service's state is then read back
 * through Phone.effect.
 */
package eu.garmevo.equalizer.service.session;

import static eu.garmevo.equalizer.Fingers.idle;
import static eu.garmevo.equalizer.Fingers.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import eu.garmevo.equalizer.Fingers;
import eu.garmevo.equalizer.Phone;
import eu.garmevo.equalizer.app.MainActivity;
import eu.garmevo.equalizer.service.EqualizerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioSessionTest.WorkKeepingJobScheduler.class)
public class AudioSessionTest {

    /**
     * Keeps the work enqueued, which Android hands to the job service it names.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

        /**
         * Static because Robolectric creates the shadow instance itself, so the test reads the
         * last enqueued work from here.
         */
        static JobWorkItem work;

        @Implementation
        @Override
        public int enqueue(final JobInfo job, final JobWorkItem work) {
            WorkKeepingJobScheduler.work = work;
            // Passing on to Robolectric's scheduler keeps enqueue's usual result.
            return super.enqueue(job, work);
        }

    }

    private EqualizerService service;

    @Before
    public void powerOnAtALevel() {
        service = Phone.provideEqualizerService();
        final MainActivity activity = Fingers.powerOn(open());
        // The tests read this slide back as band level 500 on band 3.
        Fingers.slide(activity.findViewById(eu.garmevo.equalizer.R.id.seekBarBand3), 2000);
    }

    /**
     * A player's broadcast, delivered and its job run as Android does.
     */
    private void playerSends(final String action, final int sessionId) {
        // Cleared so a broadcast that enqueues nothing fails below with a NullPointerException
        // instead of re-running the previous work.
        WorkKeepingJobScheduler.work = null;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, "org.example.player"));
        idle();
        // Robolectric does not run scheduled jobs, so the captured work's intent is handed
        // straight to onHandleWork of a freshly created service.
        Robolectric.buildService(AudioSessionJobIntentService.class).create().get().onHandleWork(WorkKeepingJobScheduler.work.getIntent());
        idle();
    }

    private Equalizer equalizer() {
        return Phone.effect(service, "equalizer");
    }

    @Test
    public void openMovesTheEffectsWithTheirLevelsAndCloseReturnsThemToTheMix() {
        playerSends(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, 42);
        assertEquals(42, (int) Phone.<Integer>effect(service, "sessionId"));
        assertEquals(500, equalizer().getBandLevel((short) 3));
        assertEquals(true, equalizer().getEnabled());

        playerSends(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, 42);
        // After close the service is expected back on session 0, while band 3 keeps its level.
        assertEquals(0, (int) Phone.<Integer>effect(service, "sessionId"));
        assertEquals(500, equalizer().getBandLevel((short) 3));
    }

    @Test
    public void openingTheOpenSessionAgainChangesNothing() {
        playerSends(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, 42);
        final Equalizer moved = equalizer();

        playerSends(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, 42);
        // A second open for the same session must keep the same Equalizer object, not build a new
        // one.
        assertSame(moved, equalizer());
    }

}
