package com.startapp.android.publish;

import android.content.Context;

// Stand-in for StartApp's full-screen ad; it shows nothing.
public class StartAppAd extends Ad {

    public StartAppAd(Context context) {
    }

    public static void showAd(Context context) {
    }
}
