package com.flurry.android;

import android.content.Context;

// Stand-in for the Flurry analytics SDK; it logs nothing.
public class FlurryAgent {

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void logEvent(String eventName) {
    }

    public static void logEvent(String eventName, boolean timed) {
    }

    public static void endTimedEvent(String eventName) {
    }
}
