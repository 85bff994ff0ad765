package com.facebook.ads;

// Stand-in for Facebook Audience Network's obfuscated interstitial listener.
public interface d {

    void a(Ad ad);

    void b(Ad ad);

    /**
     * The load failed.
     */
    void a(Ad ad, AdError adError);
}
