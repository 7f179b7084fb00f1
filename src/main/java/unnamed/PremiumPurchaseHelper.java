/*
 * Wraps a BillingProcessor to buy and restore the single "equalizer_pro" product, and tells
 * registered listeners the current premium status. The constructor builds the processor only when
 * the billing service is available and passes itself as the handler, so the library's callbacks
 * arrive here. Once billing initializes, it registers a PromoCodeReceiver whose redemptions call
 * back into notifyListeners. While billing is null, every billing method returns early or reports
 * false. destroy() unregisters that receiver and releases and nulls the processor, so later calls
 * fall into those early returns.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public final class PremiumPurchaseHelper implements BillingProcessor.IBillingHandler, PromoCodeReceiver.OnPromoCodeRedeemedListener {

    public static interface OnPremiumPurchaseListener {

        public void onPremiumStatusChanged(boolean premium);

    }

    public static interface OnPurchaseErrorListener {

        public void onPurchaseError(String message);

    }

    public static PremiumPurchaseHelper create(Activity context, OnPurchaseErrorListener listener) {
        return new PremiumPurchaseHelper(context, listener);
    }

    // The tag for this class
    public static final String TAG = "PremiumPurchaseHelper";

    // The host activity
    public final WeakReference<Activity> activityRef;

    // The promo code receiver
    public PromoCodeReceiver receiver;

    // Receives purchase error messages
    public final OnPurchaseErrorListener errorListener;

    // The billing processor, null when billing is unavailable
    public BillingProcessor billing;

    /**
     * A HashSet, so adding the same listener twice registers it once, and notification order is
     * unspecified.
     */
    public final Set<OnPremiumPurchaseListener> premiumListeners = new HashSet<>();

    public PremiumPurchaseHelper(Activity context, OnPurchaseErrorListener errorListener) {
        activityRef = new WeakReference<>(context);
        this.errorListener = errorListener;

        Log.d(TAG, "Creating IAB helper.");
        BillingProcessor cl = null;
        // If the service is unavailable, billing stays null, and every method below checks for
        // that before use.
        if (BillingProcessor.isIabServiceAvailable(context)) {
            cl = new BillingProcessor(context, "YOUR_PLAY_LICENSE_KEY", this);
        }
        billing = cl;
    }

    public void addListener(OnPremiumPurchaseListener listener) {
        premiumListeners.add(listener);
    }

    public void destroy() {
        Log.d(TAG, "Destroying helper.");
        if (receiver != null && !activityRef.isEnqueued()) {
            activityRef.get().unregisterReceiver(receiver);
        }

        if (billing != null) {
            billing.release();
            billing = null;
        }

        activityRef.enqueue();
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Handling activity result: " + requestCode + ", " + resultCode + ", " + data);
        // True only when a processor exists and it handled the result; after destroy this is
        // always false.
        return billing != null && billing.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean hasPurchasedPremium() {
        return billing != null && billing.isPurchased("equalizer_pro");
    }

    public void launchPurchaseFlow() {
        // Returns without purchasing if billing is gone or premium is already owned, so a second
        // equalizer_pro purchase is never launched.
        if ((billing == null) || (activityRef.isEnqueued())) {
            return;
        }
        // Can't launch a purchase flow if we already have purchase
        if (hasPurchasedPremium()) {
            return;
        }

        Log.d(TAG, "Launching purchase flow for premium purchase.");
        billing.purchase(activityRef.get(), "equalizer_pro");
    }

    @Override
    public void onBillingError(int responseCode, Throwable e) {
        // Each response code sets three outcomes: whether to report an error, whether to consume
        // the owned equalizer_pro purchase, and which string resource id to show.
        boolean revoke = false;
        boolean error = false;
        int message = 0;
        switch (responseCode) {
            // Code 1 sets nothing, so it reaches the else branch below and the listener receives
            // an empty string.
            case 1:
                break;
            case 2:
            case 3:
                error = true;
                message = 2131755125;
                break;
            case 4:
                error = true;
                message = 2131755127;
                break;
            // Code 5461 and any unlisted code also consume the equalizer_pro purchase before the
            // error is reported.
            case 5461:
                error = true;
                revoke = true;
                message = 2131755128;
                break;
            // Code 7 reports an error and also pushes the current premium status to listeners.
            case 7:
                error = true;
                message = 2131755126;
                notifyListeners();
                break;
            default:
                error = true;
                revoke = true;
                message = 2131755130;
                break;
        }

        if (revoke && billing != null) {
            billing.consumePurchase("equalizer_pro");
        }
        // The resource id is resolved through the activity's getString; when no error is flagged,
        // the else branch sends an empty message instead.
        if (error && (message != 0) && !activityRef.isEnqueued()) {
            errorListener.onPurchaseError(activityRef.get().getString(message));
        } else {
            errorListener.onPurchaseError("");
        }
    }

    @Override
    public void onProductPurchased(String oldSku, TransactionDetails purchase) {
        Log.d(TAG, "Purchase finished: " + purchase);
        // Purchases reported after destroy are ignored, and only the equalizer_pro SKU leads to a
        // notification.
        if ((billing == null)) {
            return;
        }

        if (TextUtils.equals(oldSku, "equalizer_pro")) {
            Log.d(TAG, "Purchase successful.");
            Log.d(TAG, "Purchase is premium upgrade. Notifying listeners.");
            notifyListeners();
        }
    }

    @Override
    public void onPromoCodeRedeemed() {
        // Notifies without checking ownership, so listeners receive whatever hasPurchasedPremium
        // currently returns, possibly false.
        notifyListeners();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d(TAG, "Query inventory finished.");
        // Listeners are notified only when the restored purchases include premium; otherwise only
        // a debug line is logged.
        if (hasPurchasedPremium()) {
            notifyListeners();
            Log.i(TAG, "Inventory restored: equalizer_pro");
        } else {
            Log.d(TAG, "No premium purchase in inventory.");
        }
    }

    @Override
    public void onBillingInitialized() {
        Log.d(TAG, "Setup finished.");

        if (billing == null) {
            return;
        }

        // Registers the receiver for the PURCHASES_UPDATED broadcast, so promo code redemptions
        // reach onPromoCodeRedeemed.
        if (!activityRef.isEnqueued()) {
            // Register the promo code redeemed receiver
            receiver = new PromoCodeReceiver(this);
            final IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            activityRef.get().registerReceiver(receiver, filter);
        }

        Log.d(TAG, "Setup successful. Querying inventory.");
        if (billing != null) {
            // Loads owned purchases first, then notifies only if premium is owned, so a user
            // without premium gets no callback here.
            billing.loadOwnedPurchasesFromGoogle();
            if (hasPurchasedPremium()) {
                notifyListeners();
            }
        }
    }

    public final void notifyListeners() {
        for (final OnPremiumPurchaseListener listener : premiumListeners) {
            // Calls hasPurchasedPremium once per listener rather than computing the status once
            // before the loop.
            listener.onPremiumStatusChanged(hasPurchasedPremium());
        }
    }

}
