package com.startapp.android.publish;

import android.content.Context;

// Stand-in for StartApp's full-screen ad; it shows nothing and counts the requests to show one.
public class StartAppAd extends Ad {

    public static int showCount;

    public StartAppAd(Context context) {
    }

    public static void showAd(Context context) {
        showCount++;
    }
}
