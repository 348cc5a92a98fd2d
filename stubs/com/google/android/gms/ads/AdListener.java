package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener; the ad service is not rebuilt. Subclasses override
 * the events they want; the stand-in AdView never raises any of them.
 */
public abstract class AdListener {

    /**
     * The request failed with the given error code. Nothing to do by default.
     */
    public void onAdFailedToLoad(int errorCode) {
    }

    /**
     * The obfuscated ad event MainFragment also reloads on. Nothing to do by default.
     */
    public void c() {
    }
}
