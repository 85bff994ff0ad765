package com.startapp.android.publish;

import android.content.Context;

// Stand-in for StartApp's SDK entry point; it starts nothing.
public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAds) {
    }

    public static void init(Context context, String devId, String appId, boolean returnAds) {
    }
}
