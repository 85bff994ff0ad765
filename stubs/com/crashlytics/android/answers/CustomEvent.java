package com.crashlytics.android.answers;

// Stand-in for the Crashlytics Answers custom event; it keeps nothing.
public class CustomEvent {

    public CustomEvent(String eventName) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
