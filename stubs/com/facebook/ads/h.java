package com.facebook.ads;

import android.content.Context;

// Stand-in for Facebook Audience Network's obfuscated interstitial. It never loads an ad.
public class h implements Ad {

    public h(Context context, String placementId) {
    }

    /**
     * Sets the listener.
     */
    public void a(d listener) {
    }

    /**
     * Load request: no ad ever arrives, so the listener hears nothing.
     */
    public void b() {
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
    public void destroy() {
    }
}
