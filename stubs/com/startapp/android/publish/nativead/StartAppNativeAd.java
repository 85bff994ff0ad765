package com.startapp.android.publish.nativead;

import android.content.Context;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;

import java.util.ArrayList;
import java.util.List;

// Stand-in for StartApp's native ad loader. It delivers only the ads a test handed to setTestAds.
public class StartAppNativeAd extends Ad {

    private static List<NativeAdDetails> testAds = new ArrayList<>();

    private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<>();

    /**
     * Test hook: the ads every later load delivers. Null or empty makes loads fail.
     */
    public static void setTestAds(List<NativeAdDetails> ads) {
        testAds = ads == null ? new ArrayList<NativeAdDetails>() : new ArrayList<>(ads);
    }

    public StartAppNativeAd(Context context) {
    }

    public void loadAd(NativeAdPreferences preferences, AdEventListener listener) {
        nativeAds.clear();
        nativeAds.addAll(testAds);
        if (nativeAds.isEmpty()) {
            listener.onFailedToReceiveAd(this);
        } else {
            listener.onReceiveAd(this);
        }
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return nativeAds;
    }
}
