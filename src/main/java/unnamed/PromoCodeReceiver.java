/*
 * A broadcast receiver that hands every intent it receives to its one listener, ignoring the
 * intent's contents; which broadcasts arrive depends on the filter it is registered with.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when Play reports purchases updated, as it does once a promo code is redeemed.
 */
public class PromoCodeReceiver extends BroadcastReceiver {

    public static interface OnPromoCodeRedeemedListener {

        public void onPromoCodeRedeemed();

    }

    private final OnPromoCodeRedeemedListener listener;

    public PromoCodeReceiver(OnPromoCodeRedeemedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onPromoCodeRedeemed();
    }

}
