package com.google.android.gms.gcm;

// Stand-in for the GCM Network Manager's task parameters.
public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
