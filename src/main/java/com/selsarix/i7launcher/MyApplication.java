/*
 * Sets up process-wide services when the app process starts, and holds state that other components
 * reach through it. onCreate first stores the application context in AppContext, then starts
 * logging, crash reporting, a Picasso singleton backed by a shared LRU cache, three broadcast
 * receivers, ad services, install-time recording and Flurry analytics. App groups are loaded
 * lazily on first request. The static helpers find this instance through AppContext, so they rely
 * on onCreate having run its first step.
 */
package com.selsarix.i7launcher;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.LauncherSetup;
import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.core.logging.AppInitializer;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.core.logging.TimingLogger;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.datamanager.ads.NativeAdLoader;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.receivers.BluetoothStateReceiver;
import com.selsarix.i7launcher.receivers.ScreenStateReceiver;
import com.selsarix.i7launcher.receivers.WifiStateReceiver;
import com.selsarix.i7launcher.services.NotificationAccessibility;
import com.selsarix.i7launcher.ui.activities.MainActivity;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class MyApplication extends Application {

    /**
     * Outer list holds groups and each inner list holds one group's categories; it stays null
     * until getAppGroups first runs.
     */
    private ArrayList<ArrayList<AppCategory>> appGroups;
    public LruCache picassoCache;

    private final String flurryApiKey = "YOUR_FLURRY_API_KEY";    // Flurry

    private NotificationAccessibility notificationService;
    private View overlay;
    /**
     * These references are filled in by other components through the setters below and live as
     * long as the process.
     */
    private MainActivity mainActivity;

    public static boolean receiversRegistered;
    public static boolean isLowMemory;

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come first, because getAppPackageName and getGroupIndex read the context back
        // from AppContext.
        AppContext.getInstance().setContext(getApplicationContext());

        Logger.logDebug("onCreate");

        AppInitializer.init(this);
        TimingLogger.start();

        Fabric.with(this, new Crashlytics());

        // Public so that other code can reach the same memory cache that Picasso uses.
        picassoCache = new LruCache(this);
        // Picasso allows its singleton to be set only once, before any code asks for the default
        // instance, so this runs early.
        Picasso.setSingletonInstance(new Picasso.Builder(this).memoryCache(picassoCache).build());

        registerReceivers();

        Logger.logDebug("isSystemHeapLow == true");

        AdManager.startOffersService(this);

        NativeAdLoader.initStartApp(this);
        LauncherSetup.recordInstallTime();

        // Flurry
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, flurryApiKey);

        // The static page index survives activity restarts but not a new process, so it is reset
        // to the first page here.
        MainActivity.sTempCurrentPage = 0;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    private void registerReceivers() {

        // Static, so code can check it without a reference to this instance.
        receiversRegistered = true;

        // Registering ScreenStateReceiver
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        ScreenStateReceiver receiver = new ScreenStateReceiver();
        // Registered on the application, so this receiver keeps getting screen on and off
        // broadcasts for the life of the process.
        registerReceiver(receiver, screenStateFilter);

        // Registering WiFiStateReceiver

        IntentFilter wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        BroadcastReceiver wifiIntentReceiver = new WifiStateReceiver();
        registerReceiver(wifiIntentReceiver, wifiIntentFilter);

        // Registering Bluetooth

        IntentFilter bluetoothIntentFilter = new IntentFilter();
        bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        BroadcastReceiver receiverBluetooth = new BluetoothStateReceiver();
        registerReceiver(receiverBluetooth, bluetoothIntentFilter);

    }

    /**
     * Returns the two dimension ArrayList 'appGroups' which stores AppCategory objects
     * 'appGroups' will be initialized if it is not so
     */
    public ArrayList<ArrayList<AppCategory>> getAppGroups() {
        // If loadData returns null, the next call will try loading again.
        if (appGroups == null) {
            Logger.logDebug("'Apps' was null, DataHelper.load() invoked");
            appGroups = LauncherDataHelper.loadData();
        }

        return appGroups;
    }

    /**
     * Returns the package name of the application context, or an empty string if there is none
     */
    public static String getAppPackageName() {

        Context context = AppContext.getInstance().getContext();

        if (context != null) {
            return context.getPackageName();
        } else {
            // Reached when AppContext has no context yet, which is the case before onCreate stores
            // it.
            return "";
        }

    }

    public static int getGroupIndex(ArrayList<AppCategory> group) {
        MyApplication globalApplication = ((MyApplication) AppContext.getInstance().getContext());
        int groupIndex = globalApplication.getAppGroups().indexOf(group);

        // Shifts the index down by one, so the group at index 0 gives -1 and the group at index 3
        // gives 2, while a group not in the list gives -1 - 1 = -2.
        return groupIndex - 1;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setNotificationService(NotificationAccessibility notificationService) {
        this.notificationService = notificationService;
    }

    public void setOverlay(View overlay) {
        this.overlay = overlay;
    }

    public View getOverlay() {
        return overlay;
    }
}
