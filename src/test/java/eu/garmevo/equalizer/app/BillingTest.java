/*
 * Exercises the free app's paid features through the screen: the banner ad and the api_error
 * snackbar at start, and the purchase dialog reached from the remove-ads menu item and from the
 * loudness enhancer switch. It also checks what declining that dialog does. Activities come from
 * Fingers.open, and dialog answers from Fingers.press.
 */
package eu.garmevo.equalizer.app;

import static eu.garmevo.equalizer.Fingers.dialog;
import static eu.garmevo.equalizer.Fingers.open;
import static eu.garmevo.equalizer.Fingers.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import eu.garmevo.equalizer.Fingers;
import eu.garmevo.equalizer.Phone;
import eu.garmevo.equalizer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void freeStartShowsTheBannerAndTheBillingError() {
        final MainActivity activity = open();

        assertEquals(View.VISIBLE, activity.bannerAd.getVisibility());
        assertEquals(activity.getString(R.string.api_error),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void removeAdsOffersTheUpgradeAndCancellingReportsNotPurchased() {
        final MainActivity activity = open();
        final List<Boolean> results = new ArrayList<>();
        // Collects each reported result, so the count shows the listener fired exactly once.
        activity.addResultListener(new BillingActivity.OnBillingResultListener() {

            @Override
            public void onBillingResult(final boolean purchased) {
                results.add(purchased);
            }
        });

        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        assertEquals(activity.getString(R.string.purchase_title), dialog().getTitleView().getText().toString());
        // Cancelling must report false exactly once and leave the banner showing.
        press(DialogAction.NEGATIVE);

        assertEquals(1, results.size());
        assertFalse(results.get(0));
        assertTrue(activity.bannerAd.isShown());
    }

    @Test
    public void loudnessEnhancerWithoutProOffersTheUpgradeAndDeclinedUnchecks() {
        // Provided before open, so powering on can bind the service and the switch responds.
        Phone.provideEqualizerService();
        final MainActivity activity = Fingers.powerOn(open());

        activity.switchLoudnessEnhancer.performClick();
        assertEquals(activity.getString(R.string.purchase_title), dialog().getTitleView().getText().toString());
        press(DialogAction.NEGATIVE);

        // Declining turns the switch back off and keeps its level bar disabled.
        assertFalse(activity.switchLoudnessEnhancer.isChecked());
        assertFalse(activity.seekBarLoudnessEnhancerLevel.isEnabled());
    }

}
