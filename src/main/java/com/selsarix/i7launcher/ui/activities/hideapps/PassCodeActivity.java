/*
 * Shows a four-digit code pad that either sets up a code or checks one before opening the hidden
 * apps. Each digit press appends to a hidden EditText, and updateDots fills one dot per digit; at
 * the fourth digit, passcodeSet decides between handleSetupPasscode and verifyPasscode. Setup
 * stores a first entry under password_key_1, asks for it again, and writes the second under
 * password_key_2, keeping both only if they match. A matching or correct code opens either
 * HiddenAppsFolderView or HideAppsListActivity. onCreate reads the stored code and the
 * use-passcode preference before unlockFolderIfNeeded, which may skip the pad entirely.
 */
package com.selsarix.i7launcher.ui.activities.hideapps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.BitmapUtil;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.ui.customviews.HiddenAppsFolderView;

public class PassCodeActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * The screen's root view: emptied in onDestroy and used as the folder view's parent when the
     * main activity has no content_frame.
     */
    private RelativeLayout rootLayout;
    private ImageView firstDot,secondDot,thirdDot,fourthDot;
    /**
     * Holds the digits typed so far, and its length drives the dots.
     */
    private EditText passcodeInput;
    private TextView titleText;
    private Vibrator vibrator;
    /**
     * Read from the stored code on every create, so a code set before a restart is still asked
     * for. updateDots uses it to choose between setting up a code and verifying one.
     */
    public static boolean passcodeSet=false;
    /**
     * A new Handler is made for each delayed step of the setup.
     */
    private Handler handler;
    /**
     * Read from key_use_passcode, which defaults to true; when it is false and a code exists, the
     * pad is skipped.
     */
    private boolean usePasscode;

    /**
     * Public flag that HideAppsListActivity sets to true before it reopens the hidden apps folder.
     */
    public static boolean bypassPasscode;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        rootLayout.removeAllViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing in onStop closes the pad whenever it leaves the screen, so a later visit
        // starts a new instance that reads the stored code again.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "PassCodeActivity");
        usePasscode=PreferencesHelper.getBoolean(R.string.key_use_passcode, true);
        // A mismatch removes password_key_2, so only a confirmed setup leaves it in place, and its
        // presence marks a finished setup.
        passcodeSet=PreferencesHelper.getString(getString(R.string.password_key_2),null)!=null;
        setContentView(R.layout.activity_passcode);
        BitmapUtil.blurBackground(getApplicationContext(),findViewById(R.id.passcode_activity));
        // initViews runs before unlockFolderIfNeeded so that rootLayout exists as the fallback
        // parent.
        initViews();
        unlockFolderIfNeeded();
    }

    @Override
    public void onBackPressed () {
            // Leaving mid-setup drops both keys, so the next visit starts setup again from the
            // first entry.
            if (!passcodeSet) {
                PreferencesHelper.removePref(getString(R.string.password_key_1));
                PreferencesHelper.removePref(getString(R.string.password_key_2));
            }
            try {
                super.onBackPressed();
            }catch (IllegalStateException e){
                CrashReporter.logException(e);
            }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.digit_1:
                // Each digit button appends its own string resource, and updateDots then reacts to
                // the new length.
                passcodeInput.append(getString(R.string.n_1));
                updateDots(v);
                break;
            case R.id.digit_2:
                passcodeInput.append(getString(R.string.n_2));
                updateDots(v);
                break;
            case R.id.digit_3:
                passcodeInput.append(getString(R.string.n_3));
                updateDots(v);
                break;
            case R.id.digit_4:
                passcodeInput.append(getString(R.string.n_4));
                updateDots(v);
                break;
            case R.id.digit_5:
                passcodeInput.append(getString(R.string.n_5));
                updateDots(v);
                break;
            case R.id.digit_6:
                passcodeInput.append(getString(R.string.n_6));
                updateDots(v);
                break;
            case R.id.digit_7:
                passcodeInput.append(getString(R.string.n_7));
                updateDots(v);
                break;
            case R.id.digit_8:
                passcodeInput.append(getString(R.string.n_8));
                updateDots(v);
                break;
            case R.id.digit_9:
                passcodeInput.append(getString(R.string.n_9));
                updateDots(v);
                break;
            case R.id.digit_0:
                passcodeInput.append(getString(R.string.n_0));
                updateDots(v);
                break;
            case R.id.button_hide_cancel:
                // Cancel empties the input and all four dots, so entry starts over.
                passcodeInput.setText("");
                resetDots();
                break;
        }
    }

    private void initViews() {
        vibrator=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        rootLayout=findViewById(R.id.passcode_activity);
        firstDot=findViewById(R.id.circle1);
        secondDot=findViewById(R.id.circle2);
        thirdDot=findViewById(R.id.circle3);
        fourthDot=findViewById(R.id.circle4);
        passcodeInput=findViewById(R.id.passEditText);
        titleText=findViewById(R.id.passwordTitle);
        findViewById(R.id.digit_0).setOnClickListener(this);
        findViewById(R.id.digit_1).setOnClickListener(this);
        findViewById(R.id.digit_2).setOnClickListener(this);
        findViewById(R.id.digit_3).setOnClickListener(this);
        findViewById(R.id.digit_4).setOnClickListener(this);
        findViewById(R.id.digit_5).setOnClickListener(this);
        findViewById(R.id.digit_6).setOnClickListener(this);
        findViewById(R.id.digit_7).setOnClickListener(this);
        findViewById(R.id.digit_8).setOnClickListener(this);
        findViewById(R.id.digit_9).setOnClickListener(this);
        findViewById(R.id.button_hide_cancel).setOnClickListener(this);
    }

    private void updateDots(View v) {
        // The length after the append picks the dot: the first press fills firstDot, and the
        // fourth fills fourthDot and submits the code.
        switch (passcodeInput.getText().length()){
            case 1:
                firstDot.setImageResource(R.drawable.circle_full);
                break;
            case 2:
                secondDot.setImageResource(R.drawable.circle_full);

                break;
            case 3:
                thirdDot.setImageResource(R.drawable.circle_full);

                break;
            case 4:
                fourthDot.setImageResource(R.drawable.circle_full);
                if(!passcodeSet){
                    handleSetupPasscode();
                }else {
                    verifyPasscode(v);
                }
                break;
        }
    }

    private void resetDots(){
        // Blocks the calling thread for 100 ms first; if interrupted, it restores the interrupt
        // flag and still empties the dots.
        try { Thread.sleep(100); } catch(InterruptedException e){Thread.currentThread().interrupt();}
        firstDot.setImageResource(R.drawable.circle);
        secondDot.setImageResource(R.drawable.circle);
        thirdDot.setImageResource(R.drawable.circle);
        fourthDot.setImageResource(R.drawable.circle);
    }

    private void handleSetupPasscode(){
        // The n_0 string resource is the default, so a missing password_key_1 leads to the
        // first-entry branch.
        String firstPassword=PreferencesHelper.getString(getString(R.string.password_key_1),getString(R.string.n_0));
        // if first password is default then set 1st password and ask again
        if(firstPassword.equals(getString(R.string.n_0))) {
            // First entry: the code is stored, the title switches to confirmation, and the input
            // clears for the second entry.
            PreferencesHelper.putPref(getString(R.string.password_key_1), passcodeInput.getText().toString());
            titleText.setText(R.string.Confirmation);
            passcodeInput.setText("");
            handler = new Handler();
            final Runnable resetDotsRunnable = new Runnable() {
                public void run() {
                    resetDots();
                }
            };
            // The dots are emptied 100 ms later on the handler, after the fourth dot has been set
            // to filled.
            handler.postDelayed(resetDotsRunnable, 100);
        }else {
            // first password is set then set the 2nd password
            PreferencesHelper.putPref(getString(R.string.password_key_2),passcodeInput.getText().toString());
            // Then verify if both are same then go to the hidden apps list or hidden apps folder
            if(PreferencesHelper.getString(getString(R.string.password_key_1),getString(R.string.n_0))
                    .equals(PreferencesHelper.getString(getString(R.string.password_key_2),getString(R.string.n_1)))){
                //Verified
                passcodeSet = true;
                passcodeInput.setText("");
                handler = new Handler();
                final Runnable openHiddenAppsRunnable = new Runnable() {
                    public void run() {
                        finish();
                        // validatehideappskey chooses the folder view over the hidden apps list.
                        if(PreferencesHelper.getBoolean(getString(R.string.validatehideappskey), false)){
                            // The folder view goes into the main activity's content_frame when it
                            // exists, otherwise into this screen's root layout.
                            if(((MyApplication) AppContext.getInstance().getContext()).getMainActivity().findViewById(R.id.content_frame)!=null){
                                Logger.logDebug("checkIfFolderIsUnlock ==  1");
                                new HiddenAppsFolderView(getApplicationContext(),
                                        ((MyApplication) AppContext.getInstance().getContext()).getMainActivity().findViewById(R.id.content_frame));
                            }else if(rootLayout!=null){
                                Logger.logDebug("checkIfFolderIsUnlock ==  2");
                                new HiddenAppsFolderView(getApplicationContext(), rootLayout);
                            }
                        }else startActivity(new Intent(getApplicationContext(), HideAppsListActivity.class));
                        // Drops anything else still queued on this handler once the screen has
                        // moved on.
                        handler.removeCallbacksAndMessages(null);
                    }
                };
                handler.postDelayed(openHiddenAppsRunnable, 100);
            }else {
                //NOT Verified
                resetDots();
                // On a mismatch both keys are removed, so the next four digits count as a new
                // first entry.
                PreferencesHelper.removePref(getString(R.string.password_key_1));
                PreferencesHelper.removePref(getString(R.string.password_key_2));
                titleText.setText(R.string.re_enter_pass);
                vibrator.vibrate(300);
                passcodeInput.setText("");
            }
        }
    }

    private void verifyPasscode(View v) {
        // The input is compared with password_key_2, using n_0 as the default when that key is
        // missing.
        if(PreferencesHelper.getString(getString(R.string.password_key_2),getString(R.string.n_0)).equals(passcodeInput.getText().toString())){
            // Passcode correct
            if(PreferencesHelper.getString(getString(R.string.password_key_2),getString(R.string.n_0))
                    .equals(PreferencesHelper.getString(getString(R.string.password_key_1),getString(R.string.n_0)))) {
                Logger.logDebug("Hide Apps 1");
                rootLayout.setClickable(false);
                finish();
                // The folder view is attached to the digit button that completed the code, passed
                // in from onClick.
                new HiddenAppsFolderView(getApplicationContext(), v);
            }else {
                Logger.logDebug("Hide Apps 2");
                rootLayout.setClickable(false);
                startActivity(new Intent(PassCodeActivity.this, HideAppsListActivity.class));
                finish();
            }
        }else {
            //wrong input so show incorrect and reset
            resetDots();
            passcodeInput.setText("");
            titleText.setText(getString(R.string.wrong_passscode));
            // The wrong-code message turns the title red, and the device vibrates for 300 ms.
            titleText.setTextColor(Color.RED);
            vibrator.vibrate(300);
        }
    }

    private void unlockFolderIfNeeded() {
        // Applies only when a code is set and the folder is not locked (usePasscode off): the
        // folder then opens directly and the screen closes. Otherwise the screen stays to ask for
        // the code.
        if(passcodeSet && !usePasscode) {
            Logger.logDebug("checkIfFolderIsUnlock ==  " + ((MyApplication) AppContext.getInstance().getContext()).getMainActivity().findViewById(R.id.content_frame));
            if (((MyApplication) AppContext.getInstance().getContext()).getMainActivity().findViewById(R.id.content_frame) != null) {
                Logger.logDebug("checkIfFolderIsUnlock ==  1");
                new HiddenAppsFolderView(getApplicationContext(),
                        ((MyApplication) AppContext.getInstance().getContext()).getMainActivity().findViewById(R.id.content_frame));
            } else if (rootLayout != null) {
                Logger.logDebug("checkIfFolderIsUnlock ==  2");
                new HiddenAppsFolderView(getApplicationContext(), rootLayout);
            }
            // The pad closes once the folder has been opened directly, so it is never shown in
            // this case.
            finish();
        }
    }
}
