/*
 * Keeps the launcher's app groups, held by the application object, in step with installs, updates
 * and full removals. An added package is resolved to its launcher activity and either updated in
 * place (when replacing) or placed as a new entry. The groups are then saved in the background. A
 * full removal stores the removal time in preferences and drops the package unless
 * MainActivity.sUserAcceptedRemoving is set. Facebook packages also log an Answers event on add
 * and on removal.
 */
package com.selsarix.i7launcher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.activities.MainActivity;

import java.util.ArrayList;

public class PackageChangesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // For data such as "package:com.x.y", the scheme-specific part is "com.x.y". When that
        // part is null, the whole data string is used instead.
        String packageName = extractPackageName(intent);
        // True when the add is part of an update of an already installed package.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            onPackageAdded(context, replacing, packageName);
        } else if (action.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {
            onPackageRemoved(packageName);
        }
    }


    private String extractPackageName(Intent intent) {
        String packageName = intent.getData().getSchemeSpecificPart();
        return packageName == null ? intent.getData().toString() : packageName;
    }

    private void onPackageAdded(Context context, boolean replacing, String packageName) {
        if (packageName != null && packageName.contains("com.facebook")) {
            Answers.getInstance().logCustom(new CustomEvent("facebook added: " + replacing));
        }
        PackageManager packageManager = context.getPackageManager();
        // Packages without a launcher entry return null here and leave the app groups untouched.
        Intent mainIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (mainIntent != null) {
            ResolveInfo app = packageManager.resolveActivity(mainIntent, 0);
            // The launch intent did not resolve to an activity. A toast is shown only for fresh
            // installs, and only while MainActivity is available.
            if (app == null) {
                Logger.logDebug("onPackageAdded, app is null: " + packageName);

                MainActivity activity = ((MyApplication) context.getApplicationContext()).getMainActivity();
                if (!replacing) {
                    if (activity != null) {
                        DeviceUtils.showToast(activity, R.string.cant_add_app);
                    }
                }

            } else {
                // The groups are edited in place on the application's shared list, then handed to
                // saveInBackground to persist.
                ArrayList<ArrayList<AppCategory>> appGroups = ((MyApplication) context.getApplicationContext())
                        .getAppGroups();
                if (replacing) {
                    updateAppData(appGroups, app, packageManager);
                } else {
                    addNewApp(appGroups, app, packageManager);
                }
                LauncherDataHelper.saveInBackground(appGroups);
            }
        }
    }

    /**
     * Records the removal time and drops the package from the app groups.
     */
    private void onPackageRemoved(String packageName) {
        ArrayList<ArrayList<AppCategory>> appGroups = ((MyApplication) AppContext.getInstance().getContext())
                .getAppGroups();
        Logger.logDebug("ACTION_PACKAGE_REMOVED: " + packageName);
        if (packageName != null && packageName.contains("com.facebook")) {
            Answers.getInstance().logCustom(new CustomEvent("facebook removed"));
        }

        // The key is a fixed prefix joined with the package name, so each removed package keeps
        // its own removal timestamp.
        PreferencesHelper.putPref("2131165673" + packageName, System.currentTimeMillis());
        if (!MainActivity.sUserAcceptedRemoving) {
            LauncherDataHelper.removePackage(packageName, appGroups);
        }
    }

    private void addNewApp(ArrayList<ArrayList<AppCategory>> appGroups, ResolveInfo app,
                           PackageManager packageManager) {
        AppInfo appData = LauncherDataHelper.createAppInfo(app, packageManager);
        // Fresh installs are marked selected. The fallback in updateAppData creates its entry
        // without setting this.
        appData.isSelected = true;
        LauncherDataHelper.placeItem(appGroups, new AppCategory(appData));
    }

    private void updateAppData(ArrayList<ArrayList<AppCategory>> appGroups, ResolveInfo app,
                               PackageManager packageManager) {
        Logger.logDebug("updateAppData " + app.activityInfo.packageName);
        // Returns the entry already stored for this app, or null. On null the update is handled
        // like a new install.
        AppInfo appInfo = LauncherDataHelper.updateAppInfo(appGroups, app);

        if (appInfo != null) {
            ActivityInfo activityInfo = app.activityInfo;
            appInfo.label = app.loadLabel(packageManager).toString();
            appInfo.category = activityInfo.name;
        } else {
            Logger.logDebug("appData is null");
            Logger.logDebug("addNewApp: " + app.activityInfo.packageName);
            AppInfo newPackage = LauncherDataHelper.createAppInfo(app, packageManager);
            AppCategory container = new AppCategory(newPackage);
            LauncherDataHelper.placeItem(appGroups, container);
        }
    }

}
