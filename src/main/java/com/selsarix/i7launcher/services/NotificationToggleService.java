/*
 * Keeps one ongoing status-bar notification whose custom layout holds Bluetooth, Wi-Fi, torch,
 * "more" and offers buttons, and keeps the toggle icons in step with device state. Tapping a
 * toggle fires a package-scoped broadcast carrying this instance's random token. A receiver that
 * this service registered checks the token, then flips Bluetooth, Wi-Fi or the flashlight. State
 * changes come back as EventBus events (BoolFlag for Wi-Fi, StateFlag for Bluetooth) or as
 * flashlight callbacks. Each one edits the shared remoteViews and reposts the notification under
 * the same ID. showNotification must run first, because every update method uses the remoteViews,
 * notificationBuilder and notificationManager fields it sets.
 */
package com.selsarix.i7launcher.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.data.BoolFlag;
import com.selsarix.i7launcher.data.StateFlag;
import com.selsarix.i7launcher.helpers.flashlight.CameraListener;
import com.selsarix.i7launcher.helpers.flashlight.FlashlightController;
import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.receivers.OffersBroadcastReceiver;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.activities.MoreActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.UUID;

/**
 * Service is responsible for showing additional settings icons on device statusbar under drop-down menu.
 * <p>
 * Main purpose is to provide additional shortcuts for easier control of app features such as
 * <p>
 * 1. Enable/disable bluetooth
 * 2. Enable/disable wifi
 * 3. Enable/disable torch
 * 4. Open more settings
 * 5. Go to Offers
 */
public class NotificationToggleService extends Service implements CameraListener {
    /**
     * A fixed ID makes each notify() call replace the same notification, and lets onDestroy cancel
     * it.
     */
    private static final int NOTIFICATION_ID = 1314;
    private static final String EXTRA_TOGGLE_TOKEN = "toggleToken";
    /**
     * Created once per service instance and put into every toggle intent, so the receivers act
     * only on broadcasts that came from this instance's own PendingIntents.
     */
    private final String toggleToken = UUID.randomUUID().toString();
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private NotificationCompat.Builder notificationBuilder;
    private TorchReceiver torchReceiver;
    private WifiToggleReceiver wifiReceiver;
    private BluetoothToggleReceiver bluetoothReceiver;
    private FlashlightController flashController;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // setup again. The intent argument is not read, so a null redelivery intent does no harm
        // here.
        EventBus.getDefault().register(this);
        showNotification(NOTIFICATION_ID);
        flashController = new FlashlightController(this);
        flashController.setListener(this);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Teardown reverses setup: the notification is removed, the EventBus subscription is
        // dropped and the three dynamic receivers are released.
        notificationManager.cancel(NOTIFICATION_ID);
        EventBus.getDefault().unregister(this);
        unregisterReceivers();
        super.onDestroy();
    }

    @Subscribe
    public void onEventWiFiState(final BoolFlag event) {
        Logger.logDebug("onEventWifiStatus: " + event.enabled);
        // BoolFlag events carry the Wi-Fi state. The Wi-Fi receiver does not redraw its own icon,
        // so this handler is where the Wi-Fi icon is updated after a tap.
        updateWifiView(event.enabled);
    }

    @Subscribe
    public void onEventBlueToothState(final StateFlag event) {
        Logger.logDebug("onEventWifiStatus: " + event.enabled);
        // StateFlag events carry the Bluetooth state and correct the icon that the Bluetooth
        // receiver set before the adapter finished switching.
        updateBluetoothView(event.enabled);
    }

    /**
     * Read state from key_notif preference and show or hide notification
     */
    public static void refreshNotificationToggle() {
        // The default of true means the toggle is shown when the preference has never been
        // written.
        boolean enabled = PreferencesHelper.getBoolean(R.string.key_notif, true);
        boolean isRunning = DeviceUtils.isServiceRunning(NotificationToggleService.class);
        final Context context = AppContext.getInstance().getContext();

        // Only two cases change anything. If the preference is on and the service is stopped, it
        // is stopped (a no-op) and then started. If the preference is off and the service is
        // running, it is stopped. For example, enabled=true with isRunning=true leaves the service
        // alone.
        if (enabled && !isRunning) {
            hideNotificationToggle(context);
            showNotificationToggle(context);
        } else if (!enabled && isRunning) {
            hideNotificationToggle(context);
        }
    }

    /**
     * Show notification toggle on statusbar
     *
     * @param context - Context
     */
    public static void showNotificationToggle(final Context context) {
        Logger.logDebug("showNotificationToggle");
        // startService leads to onStartCommand, which builds and posts the notification.
        context.startService(new Intent(context, NotificationToggleService.class));
    }

    /**
     * Hide notification toggle from statusbar
     *
     * @param context - Context
     */
    public static void hideNotificationToggle(final Context context) {
        Logger.logDebug("hideNotificationToggle");
        context.stopService(new Intent(context,
                NotificationToggleService.class));
    }

    /**
     * Initialize notification and put it on ongoing unit
     *
     * @param id - unique Notification ID
     */
    private void showNotification(int id) {
        // The builder is kept in a field because every later update calls build() on it again to
        // repost the edited remoteViews.
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_menu_home)
                .setOngoing(true)
                .setContentTitle("")
                .setContentText("").setPriority(Notification
                        .PRIORITY_MAX);

        // Explicit Intent to launch if statusbar icon is clicked
        Intent i = new Intent(NotificationToggleService.this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 999 with flags 0. FLAG_SINGLE_TOP and FLAG_CLEAR_TOP bring an existing
        // MainActivity forward instead of stacking a new one.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 999, i, 0);
        notificationBuilder.setContentIntent(pIntent);

        // Later set* calls pile up on this one RemoteViews object, so each repost carries every
        // earlier icon and visibility change.
        remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);

        // Toggle switches
        setupTorchButton();
        // Each toggle setup registers its receiver before creating the PendingIntent that targets
        // it. The broadcast request codes 1, 2, 4 and 6 differ, so the system keeps the
        // PendingIntents separate.
        setupWifiButton();
        setupBluetoothButton();
        setupMoreButton();

        // Setup Offers button
        setupOffersButton();

        // The custom remoteViews becomes the notification's content view in place of the empty
        // title and text.
        notificationBuilder.setContent(remoteViews);

        // The first notify() happens here, so update calls that come before this point have no
        // manager to post through.
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notificationBuilder.build());
        Logger.logDebug("manager.notify(..)");

        // Check for on/off buttons state
        try {
            // If reading Bluetooth throws SecurityException, the exception is reported and neither
            // the Bluetooth nor the Wi-Fi icon is set from the device state.
            updateToggleViews(isBluetoothOn(), isWifiOn());
        } catch (SecurityException e) {
            CrashReporter.logException(e);
        }

    }

    private boolean isBluetoothOn() throws SecurityException {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter returns null here and counts as off.
        return bluetooth != null && bluetooth.isEnabled();
    }

    private boolean isWifiOn() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Only WIFI_STATE_ENABLED counts as on. The enabling, disabling and unknown states all
        // show as off.
        return wifi != null && wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED;

    }

    private void setupTorchButton() {
        // The torch icon always starts as "off". The real state is shown only after the flashlight
        // controller reports it through onPreviewChanged.
        Bitmap icon = drawableToBitmap(getResources().getDrawable(R.drawable.torch_off));
        remoteViews.setImageViewBitmap(R.id.torch_image, icon);
        torchReceiver = new TorchReceiver();
        registerReceiver(torchReceiver, new IntentFilter("torchIntent"));
        PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(this, 1,
                toggleIntent("torchIntent"), PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.torch_wrapper, pendingSwitchIntent);
    }

    private void setupMoreButton() {
        Intent switchIntent = new Intent(getBaseContext(), MoreActivity.class);
        switchIntent.putExtra("moreintent", 53);
        // This is an activity PendingIntent with request code 8. It does not go through a
        // receiver, so it needs no token.
        PendingIntent pendingSwitchIntent = PendingIntent.getActivity(getBaseContext(), 8, switchIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.more_wrapper, pendingSwitchIntent);
    }

    private void setupWifiButton() {
        wifiReceiver = new WifiToggleReceiver();
        registerReceiver(wifiReceiver, new IntentFilter("wifiIntent"));
        Intent switchIntent = toggleIntent("wifiIntent");
        PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(getBaseContext(), 2, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.wifi_wrapper, pendingSwitchIntent);
    }

    private void setupBluetoothButton() {
        bluetoothReceiver = new BluetoothToggleReceiver();
        registerReceiver(bluetoothReceiver, new IntentFilter("bluetoothIntent"));
        Intent bluetoothIntent = toggleIntent("bluetoothIntent");
        PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(getBaseContext(), 4, bluetoothIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.bluetooth_wrapper, pendingSwitchIntent);
    }

    private Intent toggleIntent(String action) {
        Intent intent = new Intent(action);
        // Limiting the broadcast to this package keeps the custom action from reaching receivers
        // in other apps.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_TOGGLE_TOKEN, toggleToken);
        return intent;
    }

    private boolean hasToggleToken(Intent intent) {
        // Returns false for a null intent, for a missing extra and for a different token, so
        // foreign or stale broadcasts are dropped.
        return intent != null && toggleToken.equals(intent.getStringExtra(EXTRA_TOGGLE_TOKEN));
    }

    private void setupOffersButton() {
        // An explicit component intent is sent to the offers receiver. It carries no token and is
        // not checked against one.
        Intent offersButtonClickIntent = new Intent(getBaseContext(), OffersBroadcastReceiver.class);
        PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(getApplicationContext(), 6, offersButtonClickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.offers_wrapper, pendingSwitchIntent);
    }

    private void unregisterReceivers() {
        Logger.logDebug("=== unregisterReceivers ===");
        // If unregistering fails with IllegalArgumentException because a receiver is not
        // registered, the exception is swallowed so onDestroy can still finish.
        try {
            unregisterReceiver(torchReceiver);
            unregisterReceiver(wifiReceiver);
            unregisterReceiver(bluetoothReceiver);
        } catch (IllegalArgumentException e) {
            // ignore if not registered
        }
    }

    public class BluetoothToggleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug("BlueToothButtonListener");
            // Broadcasts without the matching token are ignored before any adapter call.
            if (!hasToggleToken(intent)) {
                return;
            }
            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
            if (bluetooth != null) {
                if (bluetooth.isEnabled()) {
                    bluetooth.disable();
                    // The icon is set at once to the requested state, since enable() and disable()
                    // finish asynchronously. Later StateFlag events show the final state.
                    updateBluetoothView(false);
                } else {
                    bluetooth.enable();
                    updateBluetoothView(true);
                }
            }
        }
    }

    public class WifiToggleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug("WifiButtonListener");
            if (!hasToggleToken(intent)) {
                return;
            }
            final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            // Any state other than enabled, such as disabled or enabling, leads to a request to
            // turn Wi-Fi on.
            if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                wifi.setWifiEnabled(false);
            } else {
                wifi.setWifiEnabled(true);
            }
        }
    }

    public class TorchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!hasToggleToken(intent)) {
                return;
            }
            // The toggle returns nothing here. The new torch state arrives later through
            // onPreviewChanged.
            toggleTorch();
        }
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        // A drawable with no intrinsic size, where width or height is below 1, produces no bitmap,
        // and the method returns null.
        if (drawable.getIntrinsicWidth() >= 1 && drawable.getIntrinsicHeight() >= 1) {
            // ARGB_8888 keeps the icon's transparency when it is drawn onto the canvas.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Both icons are updated first and then posted with a single notify(), so one repost covers
     * both changes.
     */
    private void updateToggleViews(boolean isBTEnabled, boolean isWifiEnabled) {
        // Bluetooth
        Drawable btButton;
        if (isBTEnabled) {
            btButton = getResources().getDrawable(R.drawable.bluetooth_on);
            remoteViews.setViewVisibility(R.id.bluetooth_underline, View.VISIBLE);
        } else {
            btButton = getResources().getDrawable(R.drawable.bluetooth_off);
            remoteViews.setViewVisibility(R.id.bluetooth_underline, View.INVISIBLE);
        }
        Bitmap btIcon = drawableToBitmap(btButton);
        remoteViews.setImageViewBitmap(R.id.bluetooth_image, btIcon);

        // Wifi
        Drawable wifiButton;
        if (isWifiEnabled) {
            wifiButton = getResources().getDrawable(R.drawable.wifi_on);
            remoteViews.setViewVisibility(R.id.wifi_underline, View.VISIBLE);
        } else {
            wifiButton = getResources().getDrawable(R.drawable.wifi_off);
            remoteViews.setViewVisibility(R.id.wifi_underline, View.INVISIBLE);
        }
        Bitmap wifiIcon = drawableToBitmap(wifiButton);
        remoteViews.setImageViewBitmap(R.id.wifi_image, wifiIcon);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void updateWifiView(boolean isWifiEnabled) {
        Drawable wifiButton;
        // The "on" state shows the Wi-Fi underline. The "off" state hides it with INVISIBLE, so
        // the layout keeps its space.
        if (isWifiEnabled) {
            wifiButton = getResources().getDrawable(R.drawable.wifi_on);
            remoteViews.setViewVisibility(R.id.wifi_underline, View.VISIBLE);
        } else {
            wifiButton = getResources().getDrawable(R.drawable.wifi_off);
            remoteViews.setViewVisibility(R.id.wifi_underline, View.INVISIBLE);
        }
        Bitmap wifiIcon = drawableToBitmap(wifiButton);
        remoteViews.setImageViewBitmap(R.id.wifi_image, wifiIcon);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void updateBluetoothView(boolean isBTEnabled) {
        Drawable btButton;
        if (isBTEnabled) {
            btButton = getResources().getDrawable(R.drawable.bluetooth_on);
            remoteViews.setViewVisibility(R.id.bluetooth_underline, View.VISIBLE);
        } else {
            btButton = getResources().getDrawable(R.drawable.bluetooth_off);
            remoteViews.setViewVisibility(R.id.bluetooth_underline, View.INVISIBLE);
        }
        Bitmap btIcon = drawableToBitmap(btButton);
        remoteViews.setImageViewBitmap(R.id.bluetooth_image, btIcon);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void updateTorchView(boolean isTorchOn) {
        // Without a front camera the remoteViews is left unchanged and only a log line is written.
        if (!DeviceUtils.hasFrontCamera(getPackageManager())) {
            Logger.logDebug("There is no front camera on device");
        } else {
            Drawable torchButton;
            if (isTorchOn) {
                torchButton = getResources().getDrawable(R.drawable.torch_on);
                remoteViews.setViewVisibility(R.id.torch_underline, View.VISIBLE);
            } else {
                torchButton = getResources().getDrawable(R.drawable.torch_off);
                remoteViews.setViewVisibility(R.id.torch_underline, View.INVISIBLE);
            }
            Bitmap torchIcon = drawableToBitmap(torchButton);
            remoteViews.setImageViewBitmap(R.id.torch_image, torchIcon);
        }
    }

    private void toggleTorch() {
        flashController.toggle();
    }

    @Override
    public void onPreviewChanged(boolean isOn) {
        Logger.logDebug("onFlashStateChanged: " + isOn);
        updateTorchView(isOn);
        // updateTorchView only edits remoteViews, so the notification is reposted here for the
        // change to appear.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    @Override
    public void onError(String errorMessage) {
        // Flashlight errors are only logged. The torch icon stays in its previous state.
        Logger.logDebug("onFlashError: " + errorMessage);
    }
}
