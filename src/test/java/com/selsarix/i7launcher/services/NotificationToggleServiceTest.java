/*
 * Drives NotificationToggleService under Robolectric the way the system would: each test either
 * takes the start intent the launcher issued or builds its own, runs it through create and
 * startCommand, then reads the posted notification back from the shadow NotificationManager. The
 * notification's content view is inflated into a FrameLayout, so its buttons can be clicked and
 * its icons read as drawable names, with a "+" when the underline shows. Device state arrives
 * through Wi-Fi, Bluetooth and screen broadcasts, and the main looper is idled after each one so
 * the receivers run before the assertions. The shared service field is destroyed after every test.
 */
package com.selsarix.i7launcher.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.activities.MoreActivity;
import com.selsarix.i7launcher.ui.activities.MoreActivityTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The ongoing toggle notification MainActivity's start shows, its buttons and the state it follows. */
public class NotificationToggleServiceTest extends LauncherTest {

    /**
     * Set by runStartedService; a test that destroys the service itself sets it back to null, so
     * stopService does not destroy it a second time.
     */
    private ServiceController<NotificationToggleService> service;

    @After
    public void stopService() {
        // EventBus outlives the test; a service left registered would take the next test's events.
        if (service != null)
            service.destroy();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the service MainActivity started, as the system would. */
    private void runStartedService(Intent started) {
        // create runs before startCommand, in the order the system uses; flags 0 and start id 1
        // are passed on to onStartCommand.
        service = Robolectric.buildService(NotificationToggleService.class, started).create().startCommand(0, 1);
    }

    private static Notification notification() {
        // Returns the notification posted under id 1314, or null when none is posted or it has
        // been cancelled, as the last test expects after the service is destroyed.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1314);
    }

    /** The notification as the status bar draws it. */
    private static View drawn() {
        // Each call inflates a fresh view tree from the latest posted notification, so a read
        // after a redraw never sees stale views.
        return notification().contentView.apply(app(), new FrameLayout(app()));
    }

    private static void click(int id) {
        drawn().findViewById(id).performClick();
        // Idling the main looper runs whatever the click queued, such as a broadcast or an
        // activity start, before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawable the icon was drawn from, and its underline. */
    private static String icon(int imageId, int underlineId) {
        View v = drawn();
        // Robolectric describes a bitmap decoded from a resource by the resource's path, so the
        // text after the last '/' is the drawable's name.
        String drawn = shadowOf(((BitmapDrawable) ((ImageView) v.findViewById(imageId)).getDrawable()).getBitmap()).getDescription();
        // For example, a wifi_on drawable with a visible underline reads "wifi_on+", while
        // torch_off with its underline hidden reads "torch_off".
        return drawn.substring(drawn.lastIndexOf('/') + 1) + (v.findViewById(underlineId).getVisibility() == View.VISIBLE ? "+" : "");
    }

    private static Intent toggleService(boolean stopped) {
        Intent intent;
        // Drains the shadow application's queue of started or stopped service intents, skipping
        // intents for other services, until it reaches one for NotificationToggleService or the
        // queue is empty; each intent read is consumed.
        do {
            intent = stopped ? shadowOf(app()).getNextStoppedService() : shadowOf(app()).getNextStartedService();
        } while (intent != null && !NotificationToggleService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    @Test
    public void homeScreenStartShowsTheNotificationWhichOpensTheHomeScreen() throws Exception {
        installSampleApps();
        startLauncher();
        // The launcher's start must have asked for the service, and that same intent is what gets
        // run.
        runStartedService(toggleService(false));
        Notification n = notification();
        assertEquals(R.layout.custom_notification, n.contentView.getLayoutId());
        // FLAG_ONGOING_EVENT keeps the notification in place so the user cannot swipe it away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Sending the content intent is what a tap on the notification does, and it must lead back
        // to MainActivity.
        n.contentIntent.send();
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(new ComponentName(app(), MainActivity.class), home.getComponent());
    }

    @Test
    public void turnedOffTheNotificationStopsAtTheNextStart() throws Exception {
        // commit rather than apply, so the switched-off setting is written before the launcher
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(app().getString(R.string.key_notif), false).commit();
        runStartedService(new Intent(app(), NotificationToggleService.class));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), NotificationToggleService.class);
        // Reports the service as running to ActivityManager, so the launcher's start finds it
        // alive and asks for it to stop instead of starting it.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        installSampleApps();
        startLauncher();
        assertNull(toggleService(false));
        assertTrue(toggleService(true) != null);
        // Destroying the service by hand must take the notification down; the field is nulled so
        // the @After hook does not destroy it again.
        service.destroy();
        service = null;
        assertNull(notification());
    }

    @Test
    @Config(shadows = MoreActivityTest.TorchParameters.class)
    public void buttonsSwitchTheirDevicesAndRedrawTheirIcons() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Back camera at index 0 and front camera at index 1, together with the front-camera
        // feature flag, so the torch has cameras to find; the Config also swaps in
        // MoreActivityTest.TorchParameters as a shadow.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts on and Bluetooth starts off, so the two clicks below each show a change in
        // the opposite direction.
        wifi.setWifiEnabled(true);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.disable();
        runStartedService(new Intent(app(), NotificationToggleService.class));
        assertEquals("torch_off", icon(R.id.torch_image, R.id.torch_underline));
        assertEquals("wifi_on+", icon(R.id.wifi_image, R.id.wifi_underline));
        assertEquals("bluetooth_off", icon(R.id.bluetooth_image, R.id.bluetooth_underline));

        click(R.id.torch_wrapper);
        assertEquals("torch_on+", icon(R.id.torch_image, R.id.torch_underline));
        click(R.id.torch_wrapper);
        assertEquals("torch_off", icon(R.id.torch_image, R.id.torch_underline));

        click(R.id.wifi_wrapper);
        assertFalse(wifi.isWifiEnabled());
        // The manager already reports Wi-Fi off; the icon is read only after the state-change
        // broadcast arrives, as it would on a device.
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wifi_off", icon(R.id.wifi_image, R.id.wifi_underline));

        click(R.id.bluetooth_wrapper);
        // Unlike Wi-Fi, the Bluetooth icon is checked right after the click, with no state
        // broadcast sent.
        assertTrue(bluetooth.isEnabled());
        assertEquals("bluetooth_on+", icon(R.id.bluetooth_image, R.id.bluetooth_underline));

        click(R.id.more_wrapper);
        assertEquals(new ComponentName(app(), MoreActivity.class), shadowOf(app()).getNextStartedActivity().getComponent());

        // Offline, the Offers receiver says so.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.offers_wrapper);
        // The toast text is compared with the no_internet string resource.
        assertEquals(app().getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationFollowsTheDeviceAndTheScreenIsRecorded() {
        runStartedService(new Intent(app(), NotificationToggleService.class));
        // Each broadcast reports the opposite of the device's actual state, first Wi-Fi disabled
        // and Bluetooth on, then the reverse, so the icons are shown to follow the broadcasts.
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wifi_off", icon(R.id.wifi_image, R.id.wifi_underline));
        assertEquals("bluetooth_on+", icon(R.id.bluetooth_image, R.id.bluetooth_underline));
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wifi_on+", icon(R.id.wifi_image, R.id.wifi_underline));
        assertEquals("bluetooth_off", icon(R.id.bluetooth_image, R.id.bluetooth_underline));

        // number_of_sessions is a string resource that serves as the preference key for the
        // session count.
        String sessions = app().getString(R.string.number_of_sessions);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen off must unregister the app's receivers and record exactly one session.
        assertFalse(MyApplication.receiversRegistered);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt(sessions, 0));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen on registers the receivers again and leaves the count at 1, so a session is
        // counted only when the screen turns off.
        assertTrue(MyApplication.receiversRegistered);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt(sessions, 0));
    }
}
