/*
 * Tests how PremiumPurchaseHelper reports billing errors and premium status, using an error
 * listener that collects messages and a premium listener that collects statuses, inside a
 * Robolectric activity.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PremiumPurchaseHelperTest {

    /**
     * JUnit creates a new test instance per method, so each test gets its own activity, helper and
     * empty error list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> errors = new ArrayList<>();
    private final PremiumPurchaseHelper helper = PremiumPurchaseHelper.create(activity, new PremiumPurchaseHelper.OnPurchaseErrorListener() {

        @Override
        public void onPurchaseError(final String message) {
            errors.add(message);
        }
    });

    @Test
    public void billingErrorsReportTheirMessageAndCodeOneAnEmptyOne() {
        // Codes 4 and 1 with no second argument; the test expects code 4 to report its message and
        // code 1 an empty string, in call order.
        helper.onBillingError(4, null);
        helper.onBillingError(1, null);

        assertEquals("Pro is not available for purchase", errors.get(0));
        assertEquals("", errors.get(1));
    }

    @Test
    public void promoCodeBroadcastReachesThePremiumListeners() {
        final List<Boolean> statuses = new ArrayList<>();
        helper.addListener(new PremiumPurchaseHelper.OnPremiumPurchaseListener() {

            @Override
            public void onPremiumStatusChanged(final boolean premium) {
                statuses.add(premium);
            }
        });
        // Registered for the action broadcast below, so PromoCodeReceiver gets it once the main
        // looper idles.
        activity.registerReceiver(new PromoCodeReceiver(helper), new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));

        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, statuses.size());
        // A bare broadcast with no extras is expected to report premium as false exactly once.
        assertFalse(statuses.get(0));
    }

}
