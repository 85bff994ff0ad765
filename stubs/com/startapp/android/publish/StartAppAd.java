package com.startapp.android.publish;

import android.content.Context;

// Stand-in for StartApp's full-screen ad; it shows nothing and keeps the context last asked to show one.
public class StartAppAd extends Ad {

    public static Context lastShownFrom;

    public StartAppAd(Context context) {
    }

    public static void showAd(Context context) {
        lastShownFrom = context;
    }
}
