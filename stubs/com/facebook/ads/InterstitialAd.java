package com.facebook.ads;

import android.content.Context;

// Stand-in for Facebook Audience Network's InterstitialAd. It never loads an ad.
public class InterstitialAd implements Ad {

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
    }

    /**
     * No ad ever arrives, so the listener hears nothing.
     */
    public void loadAd() {
    }

    /**
     * Never loaded.
     */
    public boolean isAdLoaded() {
        return false;
    }

    /**
     * Does nothing.
     */
    public void show() {
    }

    @Override
    public void destroy() {
    }
}
