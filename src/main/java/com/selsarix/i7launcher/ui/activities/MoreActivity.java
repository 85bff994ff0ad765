/*
 * Shows a quick-settings panel over a blurred background, with tiles for brightness,
 * auto-brightness, Wi-Fi, Bluetooth, airplane mode, mobile data, location, rotation, ringer mode
 * and torch. onCreate binds the views, then routes every tile through one shared touchListener
 * that acts on the view id when a finger lifts. The update methods read live system state and set
 * each tile's icon and underline, and onWindowFocusChanged runs all of them so the panel repaints
 * after the user returns from a system screen. Receivers and the rotation observer are registered
 * in onStart and removed in onStop, so they stay paired. Changes that need WRITE_SETTINGS first
 * check canWrite and, without it, send the user to the system's grant screen.
 */
package com.selsarix.i7launcher.ui.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.flashlight.CameraListener;
import com.selsarix.i7launcher.helpers.flashlight.FlashlightController;
import com.selsarix.i7launcher.helpers.util.BitmapUtil;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Implements CameraListener so FlashlightController can report the torch state back through
 * onPreviewChanged and onError.
 */
@SuppressWarnings({"ALL", "deprecation"})
public class MoreActivity extends Activity implements CameraListener {

    private Camera camera;

    // These service handles are fetched once in the init methods and then shared by the update
    // methods and the touch handlers; bluetoothAdapter is null on a device without Bluetooth, and
    // updateBluetoothIcon treats that as off.
    private WifiManager wifiManager;
    private AudioManager audioManager;
    private BluetoothAdapter bluetoothAdapter;

    // Root of the layout; onCreate passes it to BitmapUtil.blurBackground once the views are
    // bound.
    private LinearLayout moreContainer;

    // Each tile icon switches between its "on" drawable and the matching drawable whose name ends
    // in _2 for "off".
    private ImageView bluetoothIcon;
    private ImageView airplaneIcon;
    private ImageView wifiIcon;
    private ImageView soundIcon;
    private ImageView autoBrightnessIcon;
    private ImageView dataIcon;
    private ImageView rotationIcon;
    private ImageView gpsIcon;
    private SeekBar brightnessSlider;
    // Each underline is VISIBLE while its tile is on and INVISIBLE while it is off, so the layout
    // space stays reserved in both states.
    private View airplaneUnderline;
    private View dataUnderline;
    private View wifiUnderline;
    private View soundUnderline;
    private View autoUnderline;
    private View rotationUnderline;
    private View bluetoothUnderline;
    private View gpsUnderline;
    private View torchUnderline;
    // Created again by registerRotationObserver on every onStart, and unregistered in onStop.
    private ContentObserver rotationObserver;
    private TextView soundText;
    private FlashlightController torchController;
    // Last state FlashlightController reported; the runnable posted by onPreviewChanged reads it
    // when it runs.
    private boolean torchOn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "MoreActivity");

        // The layout must be set before initViews, because findViewById returns null until then;
        // the blur and the listeners in turn need the fields that initViews fills.
        setContentView(R.layout.activity_more);
        initViews();
        BitmapUtil.blurBackground(getApplicationContext(), moreContainer);
        setupListeners();

        // The torch controller is set up last, after the torch views have their listeners, so its
        // first report can change the icon.
        initTorch();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start so that each onStop has exactly one registration of each
        // receiver to undo; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceivers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(locationReceiver);
        // onStop runs only after onStart, so rotationObserver is always the instance that
        // registerRotationObserver just created.
        getContentResolver().unregisterContentObserver(rotationObserver);

        // The finally block releases the camera and clears the field even when turning the flash
        // off throws.
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
            } finally {
                camera.release();
                camera = null;
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only request code 1 is handled; results for any other code are ignored.
        switch (requestCode) {


            case 1:
                // No request sends code 1 now that requestWriteSettingsPermission opens the
                // system's screen. A grant writes 1, SCREEN_BRIGHTNESS_MODE_AUTOMATIC, to the
                // brightness mode. An empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission was granted
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                }
                break;

        }
    }

    private void initViews() {
        // Each findViewById call infers the field's type, so a layout id that points to a
        // different widget type fails with a ClassCastException here.
        moreContainer = findViewById(R.id.morecontainer);
        brightnessSlider = findViewById(R.id.brightness_slider);
        bluetoothIcon = findViewById(R.id.bluetooth);
        airplaneIcon = findViewById(R.id.airplane);
        wifiIcon = findViewById(R.id.wifi);
        soundIcon = findViewById(R.id.sound);
        soundText = findViewById(R.id.soundtext);
        autoBrightnessIcon = findViewById(R.id.autobrightness);
        dataIcon = findViewById(R.id.data);
        gpsIcon = findViewById(R.id.gps);
        rotationIcon = findViewById(R.id.rotation);

        airplaneUnderline = findViewById(R.id.airplane_underline);
        dataUnderline = findViewById(R.id.data_underline);
        wifiUnderline = findViewById(R.id.wifi_underline);
        soundUnderline = findViewById(R.id.sound_underline);
        autoUnderline = findViewById(R.id.auto_underline);
        rotationUnderline = findViewById(R.id.rotation_underline);
        bluetoothUnderline = findViewById(R.id.bluetooth_underline);
        gpsUnderline = findViewById(R.id.gps_underline);
        torchUnderline = findViewById(R.id.torch_underline);
    }

    private void setupListeners() {
        // Listener for the brightness slider, which writes brightness only while the system
        // brightness mode is manual.
        brightnessSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Asked once a drag. The slider takes touches only in manual mode.
                requestWriteSettingsPermission();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                try {
                    // In automatic mode the slider changes nothing, and updateAutoBrightness also
                    // keeps its touches from reaching it.
                    if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {

                        // Progress 0..100 becomes 0..1 and is held at a minimum of 0.01; for
                        // example, progress 0 gives 0.01 and writes ceil(2.55) = 3, while progress
                        // 50 gives 0.5 and writes ceil(127.5) = 128.
                        float brightness = progress / (float) 100;
                        if (brightness < 0.01f) brightness = 0.01f;

                        // This overrides brightness for this window, and writes the system
                        // SCREEN_BRIGHTNESS setting (0..255) where the launcher may write it,
                        // rounded up so syncBrightnessFromSystem reads back the same progress.
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.screenBrightness = brightness;
                        getWindow().setAttributes(lp);
                        // Below API 23 the permission comes with installation; from API 23 on, the
                        // system value is written only when canWrite is true, and the window
                        // override still applies either way.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getApplicationContext()))
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) Math.ceil(brightness * 255));
                    }
                } catch (SettingNotFoundException e) {
                }
            }
        });
        // Sets the slider's starting position before the first touch.
        syncBrightnessFromSystem();

        // The settings button dims its inner icon on touch down and restores it on touch up,
        // through the shared touchListener.
        findViewById(R.id.more_settings_btn).setOnTouchListener(touchListener);

        ImageView torchIcon = findViewById(R.id.torch);
        // The torch tile starts with its off image until FlashlightController reports a state.
        torchIcon.setImageResource(R.drawable.more_torch_2);
        // Every tile wrapper uses the same touchListener, which picks the action by view id.
        findViewById(R.id.torchWrapper).setOnTouchListener(touchListener);

        findViewById(R.id.autoWrapper).setOnTouchListener(touchListener);
        findViewById(R.id.gpsWrapper).setOnTouchListener(touchListener);

        findViewById(R.id.dataWrapper).setOnTouchListener(touchListener);
        // Each init method attaches the listener to its wrapper and paints the tile's first state.
        initBluetooth();
        initAirplane();
        initWifi();
        initRotation();
        initSound();
    }

    private void requestWriteSettingsPermission() {
        // From API 23, the first level above LOLLIPOP_MR1, WRITE_SETTINGS is granted on the
        // system's screen for it, not by a runtime request.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The log records only the permission check; whether the screen opens depends on
            // canWrite.
            Logger.logDebug(ContextCompat.checkSelfPermission(this,
                    "android.permission.WRITE_SETTINGS")+" - permission Check");
            // The package: URI opens the grant page for this app only; NEW_TASK lets the screen
            // start as its own task.
            if (!Settings.System.canWrite(getApplicationContext())) {
                startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    // Inverse of the slider mapping: 0..255 becomes 0..100, truncated, so 128 gives 50.19 and then
    // 50, and 200 gives 78.43 and then 78; in automatic mode the slider is left where it is.
    private void syncBrightnessFromSystem() {
        try {
            if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                // The value is read into a float so that dividing by 255 keeps the fraction
                // instead of giving 0.
                float systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                int value = (int) (systemBrightness / 255 * 100);
                brightnessSlider.setProgress(value);
            }
        } catch (SettingNotFoundException e) {
        }
    }

    private void initBluetooth() {
        try {
            // Any exception here dims the wrapper to alpha 0.2, and the listener is not attached
            // when the failure comes from getDefaultAdapter.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            findViewById(R.id.blueWrapper).setOnTouchListener(touchListener);
            updateBluetoothIcon();
        } catch (Exception e) {
            findViewById(R.id.blueWrapper).setAlpha(.2f);
        }
    }

    private void initAirplane() {
        findViewById(R.id.airplaneWrapper).setOnTouchListener(touchListener);
        updateAirplaneIcon();
    }

    private void initWifi() {
        // The WifiManager is obtained from the activity context and is used by updateWifiIcon,
        // connectivityReceiver and the Wi-Fi tile.
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        findViewById(R.id.wifiWrapper).setOnTouchListener(touchListener);
        updateWifiIcon();
    }

    private void initRotation() {
        Logger.logDebug("setRotation");
        findViewById(R.id.rotationWrapper).setOnTouchListener(touchListener);
        updateRotationIcon();
    }

    private void initSound() {
        // updateSoundIcon and the sound tile's cycle both read the ringer mode through this
        // AudioManager.
        audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        findViewById(R.id.soundWrapper).setOnTouchListener(touchListener);
        updateSoundIcon();
    }

    private void updateAirplaneIcon() {
        // A missing AIRPLANE_MODE_ON value defaults to 0 and is shown as off.
        if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
            airplaneIcon.setImageResource(R.drawable.more_airplane);
            airplaneUnderline.setVisibility(View.VISIBLE);
        } else {
            airplaneIcon.setImageResource(R.drawable.more_airplane_2);
            airplaneUnderline.setVisibility(View.INVISIBLE);
        }
    }

    private void updateWifiIcon() {
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            wifiIcon.setImageResource(R.drawable.more_wifi);
            wifiUnderline.setVisibility(View.VISIBLE);
        } else {
            wifiIcon.setImageResource(R.drawable.more_wifi_2);
            wifiUnderline.setVisibility(View.INVISIBLE);
        }
    }

    private void updateSoundIcon() {
        /*Ringer mode.  Value may be {@link #RINGER_MODE_SILENT} (no sound),*/
        /*{@link #RINGER_MODE_VIBRATE} (vibrate only),*/
        /*or {@link #RINGER_MODE_NORMAL} (sound and vibrate)*/
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.more_sound_normal));
            soundUnderline.setVisibility(View.VISIBLE);
            soundText.setText("Sound");
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.more_sound_vibrate));
            soundUnderline.setVisibility(View.VISIBLE);
            soundText.setText("Vibrate");
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.more_sound_silent));
            soundUnderline.setVisibility(View.INVISIBLE);
            soundText.setText("Mute");
        }
    }

    private void updateAutoBrightness() {
        Logger.logDebug("setAutoBrightness");
        try {
            // Manual mode removes the touch blocker so the slider takes drags; automatic mode
            // installs a listener that consumes every touch and shows a toast on release.
            if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                autoBrightnessIcon.setImageResource(R.drawable.more_auto_brightness_2);
                autoUnderline.setVisibility(View.INVISIBLE);
                brightnessSlider.setOnTouchListener(null);
            } else {
                autoBrightnessIcon.setImageResource(R.drawable.more_auto_brightness);
                autoUnderline.setVisibility(View.VISIBLE);
                brightnessSlider.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            DeviceUtils.showToast(getApplicationContext(), getResources().getString(R.string.disable_auto_brightness));
                        }
                        // Returning true consumes the event, so the SeekBar never receives it and
                        // cannot move.
                        return true;
                    }
                });
            }
        } catch (SettingNotFoundException e) {
            // A missing mode setting leaves the icon and the slider's touch handling unchanged.
            e.printStackTrace();
        }
    }

    private void updateGpsIcon() {
        if (isLocationEnabled()) {
            gpsIcon.setImageResource(R.drawable.more_gps);
            gpsUnderline.setVisibility(View.VISIBLE);
        } else {
            gpsIcon.setImageResource(R.drawable.more_gps_2);
            gpsUnderline.setVisibility(View.INVISIBLE);
        }
    }

    private void updateBluetoothIcon() {
        // A null adapter is drawn the same as a disabled one.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            bluetoothIcon.setImageResource(R.drawable.more_bluetooth_2);
            bluetoothUnderline.setVisibility(View.INVISIBLE);
        } else {
            bluetoothIcon.setImageResource(R.drawable.more_bluetooth);
            bluetoothUnderline.setVisibility(View.VISIBLE);
        }
    }

    private void updateDataIcon() {
        if (isMobileDataEnabled()) {
            dataIcon.setImageResource(R.drawable.more_data);
            dataUnderline.setVisibility(View.VISIBLE);
        } else {
            dataIcon.setImageResource(R.drawable.more_data_2);
            dataUnderline.setVisibility(View.INVISIBLE);
        }
    }

    private void updateRotationIcon() {
        Logger.logDebug("setRotationImage");
        if (isAutoRotationEnabled(this.getApplicationContext())) {
            rotationIcon.setImageResource(R.drawable.more_rotation);
            rotationUnderline.setVisibility(View.VISIBLE);
        } else {
            rotationIcon.setImageResource(R.drawable.more_rotation_2);
            rotationUnderline.setVisibility(View.INVISIBLE);
        }
    }

    // Location counts as on when either the GPS or the network provider is enabled; any exception
    // from the LocationManager reports off.
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;

        try {
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            enabled = gps_enabled || network_enabled;
        } catch (Exception ex) {
        }
        return enabled;
    }

    /**
     * @param context The context used to access {@link Settings}.
     * @return {@code true} if auto-rotation is enabled; {@code false} otherwise.
     * @see Settings.System#ACCELEROMETER_ROTATION
     */

    private static boolean isAutoRotationEnabled(Context context) {
        // A missing ACCELEROMETER_ROTATION setting is logged and counts as off.
        int i = 0;
        try {
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                i = 1;
            }
        } catch (SettingNotFoundException e) {
            e.printStackTrace();
        }
        return i == 1;
    }

    // When auto-rotation is on, the current display rotation is stored in USER_ROTATION before the
    // accelerometer flag is cleared, so the screen keeps its present orientation; the final write
    // sets the flag to the requested value.
    private static void setAutoRotation(Context context, boolean enabled) {
        try {
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                Display display = ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.USER_ROTATION,
                        display.getRotation());
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            } else {
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
            }

            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
        } catch (SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Shared by every tile and the settings button. It returns true for every event, so the view
    // keeps receiving the gesture through ACTION_UP, and the handlers call performClick themselves
    // to keep the click sound and accessibility event.
    private OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN and ACTION_UP are acted on; moves and other actions are consumed
            // and ignored.
            switch (event.getActionMasked()) {

                case MotionEvent.ACTION_DOWN:
                    actionDownOnView(v);
                    break;

                case MotionEvent.ACTION_UP:
                    actionUpOnView(v);
                    break;
            }
            return true;
        }

        // Only the settings button reacts on touch down, by dimming its inner settings_btn image
        // to half opacity.
        private void actionDownOnView(View v) {
            switch (v.getId()) {
                case R.id.more_settings_btn:
                    v.findViewById(R.id.settings_btn).setAlpha(0.5f);
                    break;
            }
        }

        // Ids not listed here do nothing on release.
        private void actionUpOnView(View v) {
            switch (v.getId()) {
                case R.id.torchWrapper:
                    actionUpOnTorchWrapper(v);
                    break;

                case R.id.autoWrapper:
                    actionUpOnAutoWrapper(v);
                    break;

                case R.id.gpsWrapper:
                    actionUpOnGpsWrapper(v);
                    break;

                case R.id.dataWrapper:
                    actionUpOnDataWrapper(v);
                    break;

                case R.id.wifiWrapper:
                    actionUpOnWifiWrapper(v);
                    break;

                case R.id.airplaneWrapper:
                    actionUpOnAirplaneWrapper(v);
                    break;

                case R.id.blueWrapper:
                    actionUpOnBlueWrapper(v);
                    break;

                case R.id.soundWrapper:
                    actionUpOnSoundWrapper(v);
                    break;

                case R.id.rotationWrapper:
                    actionUpOnRotationWrapper(v);
                    break;

                case R.id.more_settings_btn:
                    actionUpOnMoreSettingsBtn(v);
                    break;
            }
        }

        // Restores the icon's full opacity dimmed on touch down, then opens the system settings
        // screen.
        private void actionUpOnMoreSettingsBtn(View v) {
            v.setSoundEffectsEnabled(true);
            v.performClick();
            v.findViewById(R.id.settings_btn).setAlpha(1f);
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            startActivity(intent);
        }

        private void actionUpOnRotationWrapper(View v) {
            // Without the grant, checkWriteSettingsPermission shows its dialog and returns false,
            // so nothing is written; rotationObserver repaints the icon after a change.
            if (checkWriteSettingsPermission(R.string.alert_rotation_message)) {
                if (isAutoRotationEnabled(getApplicationContext())) {
                    setAutoRotation(getApplicationContext(), false);
                } else {
                    setAutoRotation(getApplicationContext(), true);
                }
            }
        }

        // Cycles normal to vibrate, vibrate to silent, and silent to normal, and paints the new
        // state at once without waiting for a broadcast.
        private void actionUpOnSoundWrapper(View v) {
            v.performClick();

            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.more_sound_vibrate));
                soundUnderline.setVisibility(View.VISIBLE);
                soundText.setText("Vibrate");
            } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.more_sound_silent));
                soundUnderline.setVisibility(View.INVISIBLE);
                soundText.setText("Mute");
            } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.more_sound_normal));
                soundUnderline.setVisibility(View.VISIBLE);
                soundText.setText("Sound");
            }
        }

        @SuppressWarnings("deprecation")
        private void actionUpOnAutoWrapper(View v) {
            v.performClick();
            // The toggle runs only when writing is already allowed; otherwise the dialog explains
            // why and offers the grant screen.
            if (checkWriteSettingsPermission(R.string.alert_brightness_message)) {
                toggleBrightnessMode();
            }
        }

        // Flips between manual and automatic, then calls updateAutoBrightness so the icon,
        // underline and slider lock follow the new mode.
        private void toggleBrightnessMode() {
            try {
                if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                } else {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
                updateAutoBrightness();
            } catch (SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Below API 23 this returns true without checking. From API 23 on, without the grant it
        // shows a dialog and returns false at once, because the dialog does not block; the OK
        // button opens the system grant screen.
        @SuppressWarnings("deprecation")
        private boolean checkWriteSettingsPermission(int message) {
            boolean hasPermission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(getApplicationContext())) {
                    hasPermission = false;

                    new AlertDialog.Builder(MoreActivity.this)
                            .setMessage(getString(message))
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                @TargetApi(Build.VERSION_CODES.M)
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        // A failure to open the grant screen is logged and the
                                        // dialog closes without further action.
                                        Log.e("MainActivity", "error starting permission intent", e);
                                    }
                                }
                            })
                            .show();
                }
            }
            return hasPermission;
        }

        private void actionUpOnTorchWrapper(View v) {
            Logger.logDebug("actionUpOnTorchWrapper");
            // The torch icon changes only when FlashlightController reports back through
            // onPreviewChanged, not here.
            torchController.toggle();
        }

        // The icon follows the requested state straight away, before the radio has changed;
        // onWindowFocusChanged later repaints it from the adapter's real state.
        private void actionUpOnBlueWrapper(View v) {
            v.performClick();
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                    bluetoothIcon.setImageResource(R.drawable.more_bluetooth_2);
                    bluetoothUnderline.setVisibility(View.INVISIBLE);

                } else {
                    bluetoothAdapter.enable();
                    bluetoothIcon.setImageResource(R.drawable.more_bluetooth);
                    bluetoothUnderline.setVisibility(View.VISIBLE);
                }
            }
        }

        private void actionUpOnAirplaneWrapper(View view) {
            Logger.logDebug("Airplane Mode Clicked");
            view.performClick();
            // Reads the current flag with default 0, writes its inverse, and then, below API 17,
            // broadcasts the change with a state extra and paints the icon here.
            int airplaneMode = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
            int newAirplaneMode;
            if (airplaneMode == 0) {
                newAirplaneMode = 1;
            } else {
                newAirplaneMode = 0;
            }
            Settings.System.putInt(getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON,
                    newAirplaneMode);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", newAirplaneMode == 1);
                sendBroadcast(intent);
                if (newAirplaneMode == 0) {
                    airplaneIcon.setImageResource(R.drawable.more_airplane_2);
                    airplaneUnderline.setVisibility(View.INVISIBLE);
                    view.setSelected(!view.isSelected());
                } else {
                    airplaneIcon.setImageResource(R.drawable.more_airplane);
                    airplaneUnderline.setVisibility(View.VISIBLE);
                }
            } else {
                // From API 17 on, the icon is not changed here; the system airplane mode screen
                // opens, and the tile is repainted when focus returns to this activity.
                Intent intent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Devices without that settings screen have the exception reported, and
                    // nothing else happens.
                    CrashReporter.logException(e);
                }
            }
        }

        private void actionUpOnWifiWrapper(View v) {
            v.performClick();
            // The icon follows the requested state at once; connectivityReceiver and
            // onWindowFocusChanged repaint it later from the real Wi-Fi state.
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                wifiManager.setWifiEnabled(false);
                wifiIcon.setImageResource(R.drawable.more_wifi_2);
                wifiUnderline.setVisibility(View.INVISIBLE);
            } else {
                wifiManager.setWifiEnabled(true);
                wifiIcon.setImageResource(R.drawable.more_wifi);
                wifiUnderline.setVisibility(View.VISIBLE);
            }

        }

        private void actionUpOnDataWrapper(View v) {
            // Any failure of the reflective toggle is swallowed, so the tile just keeps its old
            // state.
            try {
                if (isMobileDataEnabled()) {
                    setMobileDataEnabled(false, 1);
                } else {
                    setMobileDataEnabled(true, 1);
                }
                updateDataIcon();
            } catch (Exception e) {
            }
            v.performClick();
            // The state is read again 2000 ms later, because a data change can take effect after
            // the call returns; the Handler posts to the UI thread's looper because it is created
            // there.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    updateDataIcon();
                }
            }, 2000);
        }

        private void actionUpOnGpsWrapper(View v) {
            Logger.logDebug("GPS Clicked");
            v.performClick();
            // Location is not changed directly; the system location settings screen opens, and
            // locationReceiver or focus return repaints the tile.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }

    };

    // Receives CONNECTIVITY_ACTION broadcasts while the activity is between onStart and onStop.
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The tile switches the radio, so it shows whether Wi-Fi is enabled, connected to a
            // network or not, as updateWifiIcon does.
            setWifiIconState(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
        }
    };


    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, so the check passes for every delivered
            // broadcast; a null action would throw here.
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                updateGpsIcon();
            }
        }
    };

    // Focus returns after system screens and dialogs close, so every tile and the slider are read
    // again from live state.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        syncBrightnessFromSystem();
        updateAirplaneIcon();
        updateWifiIcon();
        updateSoundIcon();
        updateAutoBrightness();
        updateGpsIcon();
        updateBluetoothIcon();
        updateDataIcon();
        updateRotationIcon();
    }


    // Calls getMobileDataEnabled on the ConnectivityManager's runtime class by reflection; any
    // failure, such as the method not being there, leaves the result false, so the tile shows off.
    private boolean isMobileDataEnabled() {
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        try {
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessible private API
        }
        return mobileDataEnabled;
    }

    // With legacy 1, this reflects into ConnectivityManager's mService field and calls
    // setMobileDataEnabled(boolean); any exception retries with legacy 2, which passes the package
    // name and the flag to a two-argument version. If that also fails, the data roaming settings
    // screen opens, so the recursion goes at most one level deep.
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void setMobileDataEnabled(boolean enabled, int legacy) {
        if (legacy == 1) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                        .getSystemService(CONNECTIVITY_SERVICE);

                Field connectivityManagerField = Class.forName(connectivityManager.getClass().getName())
                        .getDeclaredField("mService");
                connectivityManagerField.setAccessible(true);

                Object connectivityManagerObject = connectivityManagerField.get(connectivityManager);
                Method setMobileDataEnabledMethod = Class.forName(connectivityManagerObject.getClass().getName())
                        .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                setMobileDataEnabledMethod.setAccessible(true);

                setMobileDataEnabledMethod.invoke(connectivityManagerObject, enabled);
            } catch (Exception e) {
                setMobileDataEnabled(enabled, 2);
            }
        } else {
            try {
                Class[] argClasses = new Class[2];
                argClasses[0] = String.class;
                argClasses[1] = boolean.class;

                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                        .getSystemService(CONNECTIVITY_SERVICE);

                Field connectivityManagerField = Class.forName(connectivityManager.getClass().getName())
                        .getDeclaredField("mService");
                connectivityManagerField.setAccessible(true);

                Object connectivityManagerObject = connectivityManagerField.get(connectivityManager);
                Method setMobileDataEnabledMethod = Class.forName(connectivityManagerObject.getClass().getName())
                        .getDeclaredMethod("setMobileDataEnabled", argClasses);

                Object[] args = new Object[2];
                args[0] = getPackageName();
                args[1] = enabled;
                setMobileDataEnabledMethod.setAccessible(true);

                setMobileDataEnabledMethod.invoke(connectivityManagerObject, args);
            } catch (Exception e) {
                Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    private void registerReceivers() {
        // Wi-Fi tile refresh is tied to connectivity changes.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        registerRotationObserver();

        IntentFilter providerChangedFilter = new IntentFilter();
        providerChangedFilter.addAction("android.location.PROVIDERS_CHANGED");
        providerChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The location tile follows PROVIDERS_CHANGED broadcasts; the receiver and the observer
        // are all removed in onStop.
        registerReceiver(locationReceiver, providerChangedFilter);
    }

    private void registerRotationObserver() {
        // The Handler is created on the UI thread, so onChange runs there and may change views
        // directly.
        rotationObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                if (isAutoRotationEnabled(getApplicationContext())) {
                    rotationIcon.setImageResource(R.drawable.more_rotation);
                    rotationUnderline.setVisibility(View.VISIBLE);
                } else {
                    rotationIcon.setImageResource(R.drawable.more_rotation_2);
                    rotationUnderline.setVisibility(View.INVISIBLE);
                }
            }
        };

        // Only the ACCELEROMETER_ROTATION setting is watched; passing true also reports changes to
        // URIs beneath it.
        getContentResolver().registerContentObserver(
                Settings.System
                        .getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                true, rotationObserver);
    }

    // Paints the Wi-Fi tile from a given state; connectivityReceiver passes the WifiManager state
    // at the moment of the broadcast.
    private void setWifiIconState(boolean enabled) {
        if (enabled) {
            wifiIcon.setImageResource(R.drawable.more_wifi);
            wifiUnderline.setVisibility(View.VISIBLE);
        } else {
            wifiIcon.setImageResource(R.drawable.more_wifi_2);
            wifiUnderline.setVisibility(View.INVISIBLE);
        }
    }


    private void initTorch() {
        // Registering this activity as the listener is what lets toggle results come back to
        // onPreviewChanged and change the torch icon.
        torchController = new FlashlightController(this);
        torchController.setListener(this);
    }

    @Override
    public void onPreviewChanged(boolean isPreviewOn) {
        torchOn = isPreviewOn;
        // The update is posted to the UI thread, so FlashlightController may call this listener from
        // any thread. torchOn is read when the runnable runs, so it shows the latest reported
        // state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (torchOn) {
                    ((ImageView) findViewById(R.id.torch)).setImageResource(R.drawable.more_torch);
                    torchUnderline.setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) findViewById(R.id.torch)).setImageResource(R.drawable.more_torch_2);
                    torchUnderline.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onError(String message) {

    }
}
