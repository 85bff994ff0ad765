package com.facebook.ads;

// Stand-in for Facebook Audience Network's InterstitialAdListener; it hears onError, onAdLoaded
// and onAdClicked as AdListener declares them.
public interface InterstitialAdListener extends AdListener {
}
