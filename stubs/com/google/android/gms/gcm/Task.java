package com.google.android.gms.gcm;

// Stand-in for the GCM Network Manager's task.
public abstract class Task {

    private final String tag;

    Task(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
