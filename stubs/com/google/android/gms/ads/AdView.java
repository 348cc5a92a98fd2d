/*
 * A bare View rather than the library's ViewGroup-based banner, and it lacks the AttributeSet
 * constructors the library offers, so it can only be created in code, not inflated from XML.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner view; the ad service is not rebuilt. It loads nothing
 * and calls no listener: MainFragment reloads on every failure, so a stand-in that reported
 * failures would loop. Holding no ad, it takes no height in the layout.
 */
public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * A request needs the size and the unit id set first; then it is accepted and served
     * nothing.
     */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("Ad size and ad unit id must be set before loadAd");
        }
    }

    /**
     * Resume: no ad is loading or refreshing, so there is nothing to restart.
     */
    public void resume() {
        // nothing was paused
    }

    /**
     * Pause: no ad is loading or refreshing, so there is nothing to stop.
     */
    public void pause() {
        // nothing runs
    }

    /**
     * Destroy: releases the listener, and with it the fragment it refers to.
     */
    public void destroy() {
        adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An empty banner spans the width it is given and has no height
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }
}
