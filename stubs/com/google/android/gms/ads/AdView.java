package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner (ad services are not rebuilt here): a plain placeholder
 * banner with the word "Ad" on it. Loading a request reports "loaded" to the listener once the
 * call has returned.
 */
public class AdView extends TextView {

    private AdListener adListener;

    public AdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(0xffffc107);
    }

    public void setAdListener(final AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Ignores the request and always reports onAdLoaded; the library's AdView fetches an ad over
     * the network and may report onAdFailedToLoad.
     */
    public void loadAd(final AdRequest adRequest) {
        post(new Runnable() {

            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

}
