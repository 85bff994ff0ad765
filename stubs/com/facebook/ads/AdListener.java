package com.facebook.ads;

// Stand-in for Facebook Audience Network's native ad listener; the letters are obfuscated names.
public interface AdListener {

    void onError(Ad ad, AdError adError);

    /**
     * The ad has loaded.
     */
    void a(Ad ad);

    void b(Ad ad);
}
