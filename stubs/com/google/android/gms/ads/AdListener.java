package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener (see AdView).
 */
public abstract class AdListener {

    /**
     * The library's AdListener also has onAdOpened and onAdClicked.
     */
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(final int errorCode) {
    }

}
