/*
 * Runs a chain of one-off GCM tasks that refresh the ad pools every few hours. scheduleOffersTask
 * books an updateOffers task whose window opens after the computed delay. When that task runs,
 * onRunTask refreshes the ads and books the next task. onInitializeTasks books it again whenever
 * GCM reinitializes its tasks.
 */
package com.selsarix.i7launcher.helpers.datamanager;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;
import com.selsarix.i7launcher.helpers.core.CrashReporter;

import java.util.Calendar;

public class GcmScheduleService  extends GcmTaskService {

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        scheduleOffersTask(this);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        String tag = taskParams.getTag();
        if ("updateOffers".equals(tag)) {
            // Passing true skips the delayed OffersService restart, since the rescheduling just
            // below keeps the chain going.
            AdManager.refreshAds(getApplicationContext(), true);
            scheduleOffersTask(this);
        }
        else if ("updateParse".equals(tag)) {

        }

        return 0;
    }

    static void scheduleOffersTask(Context context) {
        int delaySeconds = computeDelaySeconds(3);

        // Update-current replaces any pending task with the same tag, so repeated scheduling
        // leaves only one. The window lets the run start up to an hour after the delay.
        OneoffTask task = new OneoffTask.Builder()
                .setService(GcmScheduleService.class)
                .setTag("updateOffers")
                .setUpdateCurrent(true)
                .setRequiredNetwork(0)
                .setRequiresCharging(false)
                .setExecutionWindow(delaySeconds, delaySeconds + 3600)
                .build();
        try {
            GcmNetworkManager.getInstance(context).schedule(task);
        }
        catch (IllegalArgumentException e) {
            CrashReporter.logException(e);
            // If GCM rejects the task, OffersService does the refresh instead.
            context.startService(new Intent(context, OffersService.class));
        }
    }

    // Waits until 9 o'clock in the morning, otherwise the given number of hours
    private static int computeDelaySeconds(int hours) {
        // Minutes are ignored: at 8:59 the delay is (9 - 8) * 3600 = 3600 s, and from 9:00 on it
        // is hours * 3600, which is 10800 s for 3.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 9)
            return (9 - hour) * 3600;
        else
            return hours * 3600;
    }
}
