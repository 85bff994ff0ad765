/*
 * Each setter only returns this, so chained calls change nothing.
 */
package com.startapp.android.publish.nativead;

// Stand-in for StartApp's native ad request settings; it keeps nothing.
public class NativeAdPreferences {

    public enum NativeAdBitmapSize {
        SIZE100X100
    }

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        return this;
    }

    public NativeAdPreferences setPrimaryImageSize(int size) {
        return this;
    }

    public NativeAdPreferences setImageSize(NativeAdBitmapSize size) {
        return this;
    }
}
