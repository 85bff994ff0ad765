/*
 * Static device helpers used across the launcher, with no state of their own. They query the
 * package manager, the connectivity, activity and telephony services, and hardware features. They
 * also adjust the home setup (wallpaper, overlay, default-launcher prompt) and convert between
 * English category names and localized folder names. Several read their context from
 * AppContext.getInstance() and their counters from PreferencesHelper, so these must be set up
 * before such calls.
 */
package com.selsarix.i7launcher.helpers.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.support.annotation.StringRes;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.IconThemeManager;
import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.ui.activities.Fake2Activity;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

public class DeviceUtils {
    public static boolean isDefaultLauncher(Context context) {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);

        // Resolves the home intent as the system would; when no default home is chosen, the result
        // is the system chooser rather than this package, so the check returns false.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(homeIntent, 0);
        return resolveInfo.activityInfo.packageName.equals(context.getPackageName());
    }

    public static void openDefaultLauncherSettings(Activity activity) {
        Logger.logDebug("=== openDefaultLauncherSettings ===");
        PackageManager pm = activity.getPackageManager();
        ComponentName cn = new ComponentName(activity.getPackageName(), Fake2Activity.class.getName());
        // The component is enabled only around startActivity and disabled right after.
        // DONT_KILL_APP keeps the process running through both state changes.
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(homeIntent);

        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean isConnected = false;

        // Any exception, such as a null connectivity service, counts as offline.
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
                isConnected = true;
        } catch (Exception e) {
        }

        return isConnected;
    }

    public static boolean isHomeIntent(Intent intent) {
        if (intent == null)
            return false;
        Set<String> categories = intent.getCategories();
        // Only the first category the set yields is compared, so an intent that carries HOME among
        // several categories can return false.
        return categories != null && categories.size() > 0 && categories.iterator().next().equals(Intent.CATEGORY_HOME);
    }


    public static boolean isServiceRunning(Class<?> serviceCls) {
        ActivityManager manager = (ActivityManager) AppContext.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;

        // Matches by class name against every service that ActivityManager reports; returns false
        // when the activity service is unavailable.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceCls.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void removeOverlay(Application application) {
        // The application must be MyApplication. The stored overlay is cleared before removal, so
        // a second call finds null and does nothing. Removal errors are printed and not rethrown.
        View v = ((MyApplication) application).getOverlay();
        if (v != null) {
            ((MyApplication) application).setOverlay(null);

            try {
                WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(v);
            } catch (Exception e) { e.printStackTrace();}
        }
    }



    public static void setWallpaper(Context context) {
        setWallpaperFromResources(context, context.getResources());
    }

    public static void setWallpaperFromResources(final Context context, final Resources pResources) {
        Logger.logDebug("setWallpaper");

        // Runs on a new thread so decoding and setting the bitmap stay off the caller's thread.
        Thread setWallPaperThread = new Thread(new Runnable() {@Override public void run() {
            if (pResources == null) {
                Logger.logError("pResources == null");
                return;
            }
            final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            // Looks up the drawable by name in the current icon theme's package. When it is
            // missing, getIdentifier gives 0 and getDrawable throws NotFoundException, which is
            // logged and leaves the wallpaper unchanged.
            int resourceId = pResources.getIdentifier("main_bg2", "drawable", IconThemeManager.getCurrentTheme());
            BitmapDrawable drawable = null;
            try {
                drawable = (BitmapDrawable) pResources.getDrawable(resourceId);
            } catch (Resources.NotFoundException e) {
                CrashReporter.logException(e);
            } catch (OutOfMemoryError e) {
                // An out-of-memory while decoding is logged as an error, and the wallpaper stays
                // as it was.
                CrashReporter.logError(e);
            }
            if (drawable != null) {
                try {
                    wallpaperManager.setBitmap(drawable.getBitmap());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }});
        setWallPaperThread.start();
    }

    public static boolean hasTelephony(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a radio reports PHONE_TYPE_NONE.
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when an app answers the music-player intent that the Music shortcut starts.
     */
    public static boolean hasMusicPlayer(Context context) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean hasCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        return hasRearCamera(pm) || hasFrontCamera(pm);
    }

    private static boolean hasRearCamera(PackageManager pm) {
        boolean hasRearCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        int cameraCount = Camera.getNumberOfCameras();
        // A camera counts only when its feature flag is declared and at least one camera is
        // reported.
        return hasRearCamera && cameraCount > 0;
    }

    public static boolean hasFrontCamera(PackageManager pm) {
        boolean hasFrontCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        int cameraCount = Camera.getNumberOfCameras();

        return hasFrontCamera && cameraCount > 0;
    }

    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = AppContext.getInstance().getContext().getResources().getDisplayMetrics();
        // The cast truncates toward zero: 3 dp at density 1.5 gives 4.5, which is returned as 4.
        return (int) (dp * displayMetrics.density);
    }

    public static void showToast(Context context, String message) {
        if (message.length() < 27)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, @StringRes int resId) {
        // Resolves the string resource and shows it through the String overload.
        showToast(context, context.getString(resId));
    }

    /**
     * Maps an English category name to its localized folder name, and any other name gives
     * "Error". A null name makes the string switch throw NullPointerException, which is caught and
     * also gives "Error".
     */
    public static String normalizeCategory(String category) {
        String result;

        try {
            final Context context = AppContext.getInstance().getContext();
            switch (category) {
                case "Business":
                    result = context.getResources().getString(R.string.folder_business);
                    break;
                case "Games":
                    result = context.getResources().getString(R.string.folder_games);
                    break;
                case "Lifestyle":
                    result = context.getResources().getString(R.string.folder_lifestyle);
                    break;
                case "Entertainment":
                    result = context.getResources().getString(R.string.folder_entertainment);
                    break;
                case "Media":
                    result = context.getResources().getString(R.string.folder_media);
                    break;
                case "Google":
                    result = context.getResources().getString(R.string.folder_google);
                    break;
                case "Personalization":
                    result = context.getResources().getString(R.string.folder_personalization);
                    break;
                case "News & Books":
                    result = context.getResources().getString(R.string.folder_news_and_boks);
                    break;
                case "Photography":
                    result = context.getResources().getString(R.string.folder_photography);
                    break;
                case "Tools":
                    result = context.getResources().getString(R.string.folder_tools);
                    break;
                case "Shopping":
                    result = context.getResources().getString(R.string.folder_shopping);
                    break;
                case "Social":
                    result = context.getResources().getString(R.string.folder_social);
                    break;
                case "Travel":
                    result = context.getResources().getString(R.string.folder_travel);
                    break;
                case "Others":
                    result = context.getResources().getString(R.string.folder_others);
                    break;
                default:
                    result = "Error";
                    break;
            }
        } catch (NullPointerException e) {
            CrashReporter.logException(e);
            result = "Error";
        }

        return  result;
    }

    /**
     * Reads the English text of a string resource by switching the shared resources' locale to
     * English, reading the string, and switching back. The result is a key that normalizeCategory
     * can match. Until the restore, every user of these resources sees English. Returns an empty
     * string when the configuration can't be read.
     */
    public static String getCategoryKey(int stringId) {
        String string;
        Resources resources = AppContext.getInstance().getContext().getResources();
        Configuration config;
        try {
            config = resources.getConfiguration();
        } catch (Exception e) {
            CrashReporter.logException(e);
            return "";
        }

        Locale curLocale = config.locale;
        config.locale = Locale.ENGLISH;
        resources.updateConfiguration(config, null);
        string = resources.getString(stringId);
        config.locale = curLocale;
        resources.updateConfiguration(config, null);

        return string;
    }

    public static void handleScreenOff() {
        Context context = AppContext.getInstance().getContext();
        int sessionCount = PreferencesHelper.getInt(context.getString(R.string.number_of_sessions), 0);
        // Counting stops once the session count has passed 30
        if (sessionCount <= 30) {
            // Example: a stored 30 becomes 31, after which the check fails and later calls leave
            // the stored value at 31.
            sessionCount++;

            if (sessionCount == 30) {
            }
            PreferencesHelper.putPref(context.getString(R.string.number_of_sessions), sessionCount);
        }
    }

    public static boolean isMemoryLow(int percentLimit) {
        long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        long usedMemory = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        long currentFreeMemory = Runtime.getRuntime().freeMemory() / 1024 / 1024;
        // Free heap equals the unused part of the maximum plus the free space inside the allocated
        // heap, all in whole MB.
        long freeMemory = maxMemory - usedMemory + currentFreeMemory;

        Logger.logDebug("MEMORY USED: " + (usedMemory - currentFreeMemory) + " / " + maxMemory + " MB");
        Logger.logDebug("FREE MEMORY: " + freeMemory);

        // True when free memory is below percentLimit percent of the maximum. Example: max 256,
        // total 200 and free 20 give 76 MB; with percentLimit 30, 76 * 100 / 30 = 253 < 256, so
        // the result is true. A percentLimit of 0 throws ArithmeticException.
        return (freeMemory * 100 / percentLimit) < maxMemory;
    }
}
