package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener (see AdView): a() loaded, b() closed, a(int) failed.
 */
public abstract class AdListener {

    public void a() {
    }

    public void b() {
    }

    public void a(final int errorCode) {
    }

}
