package com.facebook.ads;

import android.content.Context;

// Stand-in for Facebook Audience Network's obfuscated interstitial. It never loads an ad.
public class h implements Ad {

    private d listener;

    public h(Context context, String placementId) {
    }

    /**
     * Sets the listener.
     */
    public void a(d listener) {
        this.listener = listener;
    }

    /**
     * Load request: reports an error to the listener, if one is set.
     */
    public void b() {
        if (listener != null) {
            listener.a(this, new AdError());
        }
    }

    /**
     * Is loaded: never.
     */
    public boolean c() {
        return false;
    }

    /**
     * Show: does nothing.
     */
    public void d() {
    }

    @Override
    public void a() {
    }
}
