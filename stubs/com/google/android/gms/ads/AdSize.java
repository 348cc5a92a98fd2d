package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads banner size; the ad service is not rebuilt. Only the one size
 * MainFragment asks for exists.
 */
public final class AdSize {
    public static final AdSize g = new AdSize();

    /**
     * The library's AdSize also has a public width-and-height constructor; here the constructor is
     * private.
     */
    private AdSize() {
    }
}
