/*
 * Guides the user to the system default-launcher settings in stages tracked by the static stage
 * field, which outlives each instance. The first resume posts the settings screen after 1 s, and a
 * later resume or stop resets and closes it. onDestroy relaunches the activity once if the
 * launcher still is not default, and the relaunched instance hides its top bar.
 */
package com.selsarix.i7launcher.ui.activities.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.logging.TimingLogger;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;

public class SetAsDefaultActivity extends AppCompatActivity {
    /**
     * Values of stage; onResume switches on them.
     */
    private static final int STATUS_INITIAL = 0;
    private static final int STATUS_FIRST_STAGE_STARTED = 1;
    private static final int STATUS_FIRST_STAGE_FINISHED = 2;
    private static final int STATUS_SECOND_STAGE_STARTED = 3;
    private static final int STATUS_SECOND_STAGE_FINISHED = 4;

    private final String logTag = SetAsDefaultActivity.class.getSimpleName();
    /**
     * Static, so the stage carries over from one instance to the next, including the relaunch from
     * onDestroy.
     */
    public static int stage;
    /**
     * Counts creations: the first onCreate takes it from 0 to 1, the relaunched one from 1 to 2,
     * which hides the top bar and resets it to 0.
     */
    public static int launchCount = 0;
    /**
     * Set false by the relaunched instance; nothing here sets it back to true.
     */
    public static boolean topBarVisible = true;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs the default check on every destroy; its return value is ignored.
        checkIfLauncherIsDefault();
    }

    private boolean checkIfLauncherIsDefault() {
        Crashlytics.setString("MainActivity", "checkIfLauncherIsDefault");
        TimingLogger.logElapsed("MainActivity, checkIfLauncherIsDefault");
        Logger.logDebug("");
        // Relaunches only when launchCount is 1, so after the relaunch resets it to 0, a second
        // destroy starts nothing. Example: 0 → 1 on create, destroyed while not default → relaunch
        // → 2 → 0 → no further relaunch.
        if (!DeviceUtils.isDefaultLauncher(getApplicationContext()) && launchCount == 1) {
            Logger.logDebug("Launcher isn't default");
            Intent intent = new Intent(this, SetAsDefaultActivity.class);
            startActivity(intent);

            return false;

        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "SetAsDefaultActivity");
        Crashlytics.setString(logTag, "onCreate");
        setContentView(R.layout.activity_choice_helper);

        Logger.logDebug("Set As default counter ==== " + launchCount);
        launchCount = launchCount + 1;
        // From the second creation on, the top bar is hidden.
        if (launchCount > 1) {
            RelativeLayout topBar = findViewById(R.id.topBar);
            topBar.setVisibility(View.INVISIBLE);
            launchCount = 0;
            topBarVisible = false;
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        switch (stage) {
            case STATUS_INITIAL:
                finishFirstStage();
                // Overwrites the FIRST_STAGE_FINISHED that finishFirstStage just set, so the next
                // resume takes the reset branch.
                stage = STATUS_FIRST_STAGE_STARTED;
                Logger.logDebug("Status changed: STATUS_FIRST_STAGE_STARTED");
                break;
            case STATUS_FIRST_STAGE_STARTED:
            case STATUS_SECOND_STAGE_STARTED:
            case STATUS_SECOND_STAGE_FINISHED:
                // Returning here while a stage is in progress, such as coming back from settings,
                // resets the flow and closes the activity.
                stage = STATUS_INITIAL;
                finish();
                break;
            case STATUS_FIRST_STAGE_FINISHED: {
                // Both this call and openSettingsAndFinish open the settings after 1000 ms; only
                // openSettingsAndFinish finishes. The stage ends as SECOND_STAGE_STARTED,
                // replacing the value set inside.
                finishSecondStage();
                Handler handler = new Handler();
                Runnable openSettingsAndFinish = new Runnable() {
                    public void run() {
                        DeviceUtils.openDefaultLauncherSettings(SetAsDefaultActivity.this);
                        finish();
                    }
                };
                handler.postDelayed(openSettingsAndFinish, 1000);
                stage = STATUS_SECOND_STAGE_STARTED;
                Logger.logDebug("Status changed: STATUS_SECOND_STAGE_STARTED");
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        Crashlytics.setString(logTag, "onStop");
        super.onStop();
        // In-progress stages fall back to INITIAL so the next launch starts over; the activity
        // finishes on every stop either way.
        if (stage == STATUS_FIRST_STAGE_STARTED ||
                stage == STATUS_SECOND_STAGE_STARTED)
            stage = STATUS_INITIAL;
        finish();
    }

    private void finishFirstStage() {
        Logger.logDebug("isFinishing(): " + isFinishing());
        // Schedules nothing if the activity is already finishing, and then leaves stage as it was.
        if (!isFinishing()) {
            Handler handler = new Handler();
            Runnable firstStage = new Runnable() {
                public void run() {
                    DeviceUtils.openDefaultLauncherSettings(SetAsDefaultActivity.this);
                }
            };
            handler.postDelayed(firstStage, 1000);
            stage = STATUS_FIRST_STAGE_FINISHED;
            Logger.logDebug("Status changed: STATUS_FIRST_STAGE_FINISHED");

        }
    }

    private void finishSecondStage() {
        Logger.logDebug("isFinishing(): " + isFinishing());
        if (!isFinishing()) {
            Handler handler = new Handler();
            Runnable secondStage = new Runnable() {
                public void run() {
                    DeviceUtils.openDefaultLauncherSettings(SetAsDefaultActivity.this);
                }
            };
            handler.postDelayed(secondStage, 1000);
            stage = STATUS_SECOND_STAGE_FINISHED;
            Logger.logDebug("Status changed: STATUS_SECOND_STAGE_FINISHED");
        }
    }
}
