package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request; the ad service is not rebuilt. A request carries no
 * targeting, as MainFragment builds it with none.
 */
public final class AdRequest {

    private AdRequest() {
    }

    /**
     * Unlike the library's Builder, this one has no targeting or test-device methods.
     */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
