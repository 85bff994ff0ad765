package com.facebook.ads;

// Stand-in for Facebook Audience Network's Ad (the code also names it a_2).
public interface Ad {

    /**
     * Obfuscated release of the ad.
     */
    void a();
}
