/*
 * Shows a prompt with a close button and a set-as-default button; each finishes the dialog, and
 * the second first opens the system default-launcher settings.
 */
package com.selsarix.i7launcher.ui.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;

public class DialogAfterPushActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "DialogAfterPushActivity");
        setContentView(R.layout.activity_dialog_after_push);
        findViewById(R.id.button_x).setOnClickListener(this);
        findViewById(R.id.set_as_default_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.set_as_default_button) {
            // The settings screen is opened before finish, so it appears over whatever lies
            // beneath this dialog.
            DeviceUtils.openDefaultLauncherSettings(this);
        }
        finish();
    }
}
