/*
 * Robolectric tests of MoreActivity, the quick-settings panel, checking each tile against the
 * system state it controls. A test sets that state through Robolectric shadows or Settings.System,
 * then opens the panel with openPanel. It taps a tile's wrapper with real touch events, because
 * the tiles react in a touch listener, not in a click listener. It then checks the system value,
 * the started intent or dialog, the drawable resource on the icon and whether the underline is
 * showing. onWindowFocusChanged(true) makes the panel read state again, which the airplane, GPS
 * and brightness tests call directly. The nested shadow classes, turned on per test with @Config,
 * make the camera report a torch, fail to open, lack a flash, or expose the last camera opened.
 */
package com.selsarix.i7launcher.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** The quick settings panel, opened as the home screen and the toggle notification open it. */
public class MoreActivityTest extends LauncherTest {

    /** A back camera whose flash has a torch mode. */
    @Implements(Camera.Parameters.class)
    public static class TorchParameters extends ShadowCamera.ShadowParameters {
        /**
         * While this shadow is configured, every Camera.Parameters reports torch as its only flash
         * mode.
         */
        @Implementation
        protected List<String> getSupportedFlashModes() {
            return Collections.singletonList(Camera.Parameters.FLASH_MODE_TORCH);
        }
    }

    /** A camera another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Throws from the static open(int), as Camera.open does when it cannot connect to the
         * camera service.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** A back camera without a flash. */
    @Implements(Camera.Parameters.class)
    public static class NoFlashParameters extends ShadowCamera.ShadowParameters {
        /**
         * null is what Camera.Parameters returns when the camera has no flash modes at all.
         */
        @Implementation
        protected List<String> getSupportedFlashModes() {
            return null;
        }
    }

    /** A camera the test can look at once the panel has used it. */
    @Implements(Camera.class)
    public static class SeenCamera extends ShadowCamera {
        /**
         * Static and set on each open, never reset, so the test that uses it reads the camera
         * opened during that test.
         */
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera.open so the usual shadow behaviour stays, and keeps the
            // result for the release check.
            return last = ShadowCamera.open(cameraId);
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static int setting(String name) {
        // -1 is the default when the setting has never been written.
        return Settings.System.getInt(app().getContentResolver(), name, -1);
    }

    private static void setting(String name, int value) {
        Settings.System.putInt(app().getContentResolver(), name, value);
    }

    private static MoreActivity openPanel() {
        // setup runs create, start, resume and makes the window visible; the focus gain after it
        // is when the panel reads system state.
        return Robolectric.buildActivity(MoreActivity.class, new Intent(app(), MoreActivity.class))
                .setup().windowFocusChanged(true).get();
    }

    /** A finger down and up on the tile, as its touch listener takes it. */
    private static void tap(View v) {
        // The simple obtain form places the finger at (1, 1) with no meta state; both events share
        // the down time and the up comes 50 ms later, and the idle then runs what the listener
        // posted.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(Activity a, int id) {
        // Compares the resource id the icon's drawable was created from, so the ImageView must
        // have been given its drawable from a resource id.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean underlined(Activity a, int id) {
        // A visible underline is the tile's on marker.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String nextAction(Activity a) {
        // Pops the next started intent; if nothing was started it throws a NullPointerException,
        // not an assertion failure.
        return shadowOf(a).getNextStartedActivity().getAction();
    }

    @Test
    public void twoFingerSwipeDownOnTheHomeScreenOpensThePanel() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        View pager = main.getViewPager();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The two fingers start at one third and two thirds of the width, a quarter of the way
        // down.
        pc[0].x = pager.getWidth() / 3f;
        pc[1].x = 2 * pc[0].x;
        pc[0].y = pc[1].y = pager.getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        // Both fingers move to 1.2 times the height, past the bottom of the pager; for a height of
        // 1000 that is from 250 to 1200.
        pc[0].y = pc[1].y = pager.getHeight() * 1.2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        // follow starts the intent the home screen started and returns the new activity, which
        // here must be the panel.
        MoreActivity panel = (MoreActivity) follow(main);
        assertEquals(R.drawable.more_torch_2, icon(panel, R.id.torch));
    }

    @Test
    public void wifiTileSwitchesWifiAndTheIconFollows() {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so that the first tap turns it on.
        wifi.setWifiEnabled(false);
        MoreActivity panel = openPanel();
        assertEquals(R.drawable.more_wifi_2, icon(panel, R.id.wifi));
        tap(panel.findViewById(R.id.wifiWrapper));
        assertTrue(wifi.isWifiEnabled());
        // The system then reports the radio on, and a connectivity change before Wi-Fi connects.
        panel.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        panel.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Only after the two broadcasts and an idle does the icon show on, with the underline.
        assertEquals(R.drawable.more_wifi, icon(panel, R.id.wifi));
        assertTrue(underlined(panel, R.id.wifi_underline));
        tap(panel.findViewById(R.id.wifiWrapper));
        assertFalse(wifi.isWifiEnabled());
        // Turning Wi-Fi off updates the icon straight away, with no broadcast needed.
        assertEquals(R.drawable.more_wifi_2, icon(panel, R.id.wifi));
        assertFalse(underlined(panel, R.id.wifi_underline));
    }

    @Test
    public void bluetoothTileSwitchesTheAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        MoreActivity panel = openPanel();
        assertEquals(R.drawable.more_bluetooth_2, icon(panel, R.id.bluetooth));
        tap(panel.findViewById(R.id.blueWrapper));
        assertTrue(adapter.isEnabled());
        assertEquals(R.drawable.more_bluetooth, icon(panel, R.id.bluetooth));
        assertTrue(underlined(panel, R.id.bluetooth_underline));
        tap(panel.findViewById(R.id.blueWrapper));
        assertFalse(adapter.isEnabled());
        assertEquals(R.drawable.more_bluetooth_2, icon(panel, R.id.bluetooth));
    }

    @Test
    public void withoutBluetoothTheTileShowsOff() {
        // With Bluetooth unsupported the default adapter is null, so the tap must not fail and the
        // tile must stay off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MoreActivity panel = openPanel();
        tap(panel.findViewById(R.id.blueWrapper));
        assertEquals(R.drawable.more_bluetooth_2, icon(panel, R.id.bluetooth));
        assertFalse(underlined(panel, R.id.bluetooth_underline));
    }

    @Test
    public void airplaneDataAndGpsTilesOpenTheirSettingsAndTheIconsFollow() {
        MoreActivity panel = openPanel();
        tap(panel.findViewById(R.id.airplaneWrapper));
        // The airplane tile opens the system screen instead of toggling, and its icon only follows
        // the setting when focus returns.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, nextAction(panel));
        ShadowSettings.setAirplaneMode(true);
        panel.onWindowFocusChanged(true);
        assertEquals(R.drawable.more_airplane, icon(panel, R.id.airplane));
        ShadowSettings.setAirplaneMode(false);
        panel.onWindowFocusChanged(true);
        assertEquals(R.drawable.more_airplane_2, icon(panel, R.id.airplane));

        // This system has no hidden mobile-data switch, so the tile opens the network settings.
        tap(panel.findViewById(R.id.dataWrapper));
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, nextAction(panel));
        assertEquals(R.drawable.more_data_2, icon(panel, R.id.data));

        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers off gives the off icon; turning GPS alone back on, followed by a
        // providers-changed broadcast, gives the on icon.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        panel.onWindowFocusChanged(true);
        assertEquals(R.drawable.more_gps_2, icon(panel, R.id.gps));
        tap(panel.findViewById(R.id.gpsWrapper));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextAction(panel));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        panel.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.more_gps, icon(panel, R.id.gps));
        assertTrue(underlined(panel, R.id.gps_underline));
    }

    @Test
    public void rotationTileSwitchesAutoRotation() {
        setting(Settings.System.ACCELEROMETER_ROTATION, 0);
        MoreActivity panel = openPanel();
        assertEquals(R.drawable.more_rotation_2, icon(panel, R.id.rotation));
        tap(panel.findViewById(R.id.rotationWrapper));
        // The tile flips ACCELEROMETER_ROTATION between 0 and 1, and the icon follows each write.
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(R.drawable.more_rotation, icon(panel, R.id.rotation));
        tap(panel.findViewById(R.id.rotationWrapper));
        assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(R.drawable.more_rotation_2, icon(panel, R.id.rotation));
    }

    @Test
    public void withoutWriteSettingsPermissionRotationAndAutoBrightnessAskForIt() {
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        // Denies the write-settings app op for this package, so the panel must ask for the
        // permission instead of writing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
        setting(Settings.System.ACCELEROMETER_ROTATION, 0);
        setting(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        MoreActivity panel = openPanel();
        int[][] tiles = {{R.id.rotationWrapper, R.string.alert_rotation_message}, {R.id.autoWrapper, R.string.alert_brightness_message}};
        // Each tile shows its own message, and the positive button opens the manage-write-settings
        // screen for this package's URI.
        for (int[] tile : tiles) {
            tap(panel.findViewById(tile[0]));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(panel.getString(tile[1]), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent permission = shadowOf(panel).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, permission.getAction());
            assertEquals("package:" + panel.getPackageName(), permission.getDataString());
        }
        // A drag of the brightness slider asks once, on the same screen.
        View slider = panel.findViewById(R.id.brightness_slider);
        long t = SystemClock.uptimeMillis();
        // Four events 50 ms apart: a down at one fifth of the width, moves at two and three
        // fifths, and an up at four fifths.
        for (int i = 0; i < 4; i++)
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, slider.getWidth() * (i + 1) / 5f, slider.getHeight() / 2f, 0));
        // The whole drag starts exactly one permission intent, shown by the null right after it.
        assertEquals("package:" + panel.getPackageName(), shadowOf(panel).getNextStartedActivity().getDataString());
        assertNull(shadowOf(panel).getNextStartedActivity());
        // Neither setting was written while the permission was denied.
        assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void soundTileStepsThroughTheRingerModes() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        MoreActivity panel = openPanel();
        // Taps go from normal to vibrate to silent and back to normal; the underline is hidden
        // only at silent, where i is 1.
        int[][] steps = {{AudioManager.RINGER_MODE_VIBRATE, R.drawable.more_sound_vibrate},
                {AudioManager.RINGER_MODE_SILENT, R.drawable.more_sound_silent},
                {AudioManager.RINGER_MODE_NORMAL, R.drawable.more_sound_normal}};
        String[] labels = {"Vibrate", "Mute", "Sound"};
        for (int i = 0; i < steps.length; i++) {
            tap(panel.findViewById(R.id.soundWrapper));
            assertEquals(steps[i][0], audio.getRingerMode());
            assertEquals(steps[i][1], icon(panel, R.id.sound));
            assertEquals(labels[i], ((TextView) panel.findViewById(R.id.soundtext)).getText().toString());
            assertEquals(i != 1, underlined(panel, R.id.sound_underline));
        }
    }

    @Test
    public void brightnessSliderAndAutoTile() {
        setting(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        setting(Settings.System.SCREEN_BRIGHTNESS, 128);
        MoreActivity panel = openPanel();
        SeekBar slider = (SeekBar) panel.findViewById(R.id.brightness_slider);
        // 128 of 255 is shown as 128 * 100 / 255 = 50 in integer division.
        assertEquals(50, slider.getProgress());
        slider.setProgress(40);
        // Progress 40 sets the window brightness to 0.4 and writes a stored value that maps back
        // to 40; any value from 102 to 104 passes, because 104 * 100 / 255 = 40 and 101 gives 39.
        assertEquals(0.4f, panel.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(40, setting(Settings.System.SCREEN_BRIGHTNESS) * 100 / 255);
        // The value survives the panel losing and regaining focus.
        panel.onWindowFocusChanged(true);
        assertEquals(40, slider.getProgress());
        assertEquals(R.drawable.more_auto_brightness_2, icon(panel, R.id.autobrightness));

        // Switching to automatic writes the mode and turns the icon and underline on.
        tap(panel.findViewById(R.id.autoWrapper));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(R.drawable.more_auto_brightness, icon(panel, R.id.autobrightness));
        assertTrue(underlined(panel, R.id.auto_underline));
        // Under automatic mode a touch on the slider only shows the toast and leaves the progress
        // at 40.
        tap(slider);
        assertEquals(panel.getString(R.string.disable_auto_brightness), ShadowToast.getTextOfLatestToast());
        assertEquals(40, slider.getProgress());

        tap(panel.findViewById(R.id.autoWrapper));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(R.drawable.more_auto_brightness_2, icon(panel, R.id.autobrightness));
    }

    @Test
    @Config(shadows = TorchParameters.class)
    public void torchTileSwitchesTheTorch() {
        MoreActivity panel = openPanel();
        assertEquals(R.drawable.more_torch_2, icon(panel, R.id.torch));
        tap(panel.findViewById(R.id.torchWrapper));
        assertEquals(R.drawable.more_torch, icon(panel, R.id.torch));
        assertTrue(underlined(panel, R.id.torch_underline));
        // The torch must be lit through the back camera.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        tap(panel.findViewById(R.id.torchWrapper));
        assertEquals(R.drawable.more_torch_2, icon(panel, R.id.torch));
        assertFalse(underlined(panel, R.id.torch_underline));
    }

    @Test
    @Config(shadows = {TorchParameters.class, BusyCamera.class})
    public void aTorchWhoseCameraWontOpenStaysOff() {
        MoreActivity panel = openPanel();
        // The open throws, so the tile stays off and the tap still returns normally.
        tap(panel.findViewById(R.id.torchWrapper));
        assertEquals(R.drawable.more_torch_2, icon(panel, R.id.torch));
        assertFalse(underlined(panel, R.id.torch_underline));
    }

    @Test
    @Config(shadows = {NoFlashParameters.class, SeenCamera.class})
    public void aCameraWithoutAFlashIsLetGo() {
        MoreActivity panel = openPanel();
        tap(panel.findViewById(R.id.torchWrapper));
        assertEquals(R.drawable.more_torch_2, icon(panel, R.id.torch));
        // With no flash modes the panel must release the camera it opened, read through the shadow
        // of the recorded instance.
        assertTrue(((ShadowCamera) Shadow.extract(SeenCamera.last)).isReleased());
    }

    @Test
    public void settingsButtonOpensTheSystemSettings() {
        MoreActivity panel = openPanel();
        tap(panel.findViewById(R.id.more_settings_btn));
        assertEquals(Settings.ACTION_SETTINGS, nextAction(panel));
        // After the touch, the settings_btn view ends at full opacity.
        assertEquals(1f, panel.findViewById(R.id.settings_btn).getAlpha(), 0f);
    }
}
