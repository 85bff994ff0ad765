package com.selsarix.i7launcher.helpers;

import android.app.Notification;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.provider.CallLog;

import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.activities.MainActivity;

import java.util.ArrayList;

/**
 * Notification badges: a package's count is kept under "badge_" + package, and a cell whose app
 * has a count shows its badge layout (AppInfo.isLocked).
 */
public class NotificationBadgeHelper {

    private static final String BADGE_KEY = "badge_";

    public static int getBadgeColor() {
        return Color.rgb(255, 59, 48);
    }

    /**
     * Marks the app when its package has a badge count.
     */
    public static void applyBadgeFilter(AppInfo app) {
        app.isLocked = PreferencesHelper.getInt(BADGE_KEY + app.packageName, 0) > 0;
    }

    /**
     * The text of the package's badge: its count, or none while it has no count (the market
     * header's badge).
     */
    public static String getBadgeText(String packageName) {
        int count = PreferencesHelper.getInt(BADGE_KEY + packageName, 0);
        return count > 0 ? String.valueOf(count) : "";
    }

    /**
     * Counts one more notification for the package; a null notification clears its count.
     */
    public static void updateBadgeCount(Context context, String packageName, Notification notification) {
        if (notification != null && !PreferencesHelper.getBoolean(R.string.key_badges, false))
            return;
        int count = notification == null ? 0 : PreferencesHelper.getInt(BADGE_KEY + packageName, 0) + 1;
        setBadgeCount(context, packageName, count);
    }

    /**
     * The Phone shortcut's badge counts the missed calls not yet seen.
     */
    public static void countMissedCalls(Context context) {
        int missed = 0;
        try {
            Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                    CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
                    new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), "1"}, null);
            if (cursor != null) {
                missed = cursor.getCount();
                cursor.close();
            }
        } catch (SecurityException e) {
            CrashReporter.logException(e);
        }
        setBadgeCount(context, context.getString(R.string.appPhone), missed);
    }

    /**
     * Stores the count, marks the package's cells again and redraws the cells whose badge or count
     * changed.
     */
    private static void setBadgeCount(Context context, String packageName, int count) {
        boolean recounted = PreferencesHelper.getInt(BADGE_KEY + packageName, 0) != count;
        PreferencesHelper.putPref(BADGE_KEY + packageName, count);

        MyApplication application = (MyApplication) context.getApplicationContext();
        ArrayList<ArrayList<AppCategory>> groups = application.getAppGroups();
        if (groups == null)
            return;
        // Changed cells as (page - 1, cell), the points notifyAdapterAboutChangeAtPoint takes; the
        // dock is page 0.
        final ArrayList<Point> changed = new ArrayList<>();
        for (int page = 0; page < groups.size(); page++) {
            for (int cell = 0; cell < groups.get(page).size(); cell++) {
                for (AppInfo app : groups.get(page).get(cell).apps) {
                    if (packageName.equals(app.packageName)) {
                        boolean badged = app.isLocked;
                        applyBadgeFilter(app);
                        if (badged != app.isLocked || recounted)
                            changed.add(new Point(page - 1, cell));
                    }
                }
            }
        }
        final MainActivity activity = application.getMainActivity();
        if (!changed.isEmpty() && activity != null) {
            LauncherDataHelper.saveInBackground(groups);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Point point : changed) {
                        if (point.x < 0)
                            activity.refreshDesktop();
                        else
                            activity.notifyAdapterAboutChangeAtPoint(point);
                    }
                }
            });
        }
    }
}
