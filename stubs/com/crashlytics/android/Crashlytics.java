package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

// Stand-in for the Crashlytics SDK; it reports nothing.
public class Crashlytics extends Kit {

    public Crashlytics() {
    }

    public static void setString(String key, String value) {
    }

    public static void setFloat(String key, float value) {
    }

    public static void logException(Throwable throwable) {
    }
}
