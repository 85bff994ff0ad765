package com.google.android.gms.gcm;

import android.content.Context;

// Stand-in for the GCM Network Manager; it runs nothing and only keeps the last task scheduled.
public class GcmNetworkManager {

    private static final GcmNetworkManager instance = new GcmNetworkManager();

    private Task lastScheduledTask;

    public static GcmNetworkManager getInstance(Context context) {
        return instance;
    }

    public void schedule(Task task) {
        lastScheduledTask = task;
    }

    public Task getLastScheduledTask() {
        return lastScheduledTask;
    }
}
