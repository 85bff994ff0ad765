/*
 * Shows a generic two-button dialog whose title, text, button labels and icon come from intent
 * extras. It reports RESULT_OK or RESULT_CANCELED to the caller and finishes on any button. A
 * title equal to the exit-setting title marks it as an exit dialog, for which the close icon and
 * Back also report RESULT_OK.
 */
package com.selsarix.i7launcher.ui.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.core.logging.Logger;

public class DialogActivity extends AppCompatActivity {
    private Button positiveButton;
    private Button negativeButton;
    private TextView messageView;
    private TextView titleView;
    private ImageView iconView;
    private boolean isExitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "DialogActivity");
        Logger.logDebug("onCreate");
        setContentView(R.layout.activity_dialog);
        // Views are bound before the extras are applied, because the setters below use these
        // fields.
        bindViews();

        Bundle bundle = getIntent().getExtras();
        // With no extras at all, the activity finishes at once and shows nothing.
        if (bundle != null) {
            String title = bundle.getString("title");
            String text = bundle.getString("text");
            String positive = bundle.getString("positiveText");
            String negative = bundle.getString("negativeText");
            // getInt yields 0 when the extra is absent; 0 keeps the layout's own icon.
            int icon = bundle.getInt("iconUri");
            if (title != null) {
                Logger.logDebug("Title: " + title);
                titleView.setText(title);
                // Detects the exit dialog by comparing with the localized title, so the caller
                // must pass exactly that string.
                if (title.equals(getString(R.string.setting_exit_title))) isExitDialog = true;
            }
            if (text != null) messageView.setText(text);
            if (positive != null) positiveButton.setText(positive);
            if (negative != null) negativeButton.setText(negative);
            if (icon != 0) iconView.setImageResource(icon);
        } else finish();
    }

    @Override
    public void onBackPressed() {
        // For other dialogs the result is left unchanged, which by default is RESULT_CANCELED.
        if (isExitDialog) setResult(RESULT_OK);
        // An IllegalStateException from Back is reported instead of crashing the dialog.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            CrashReporter.logException(e);
        }
    }

    private void bindViews() {
        positiveButton = findViewById(R.id.button_positive);
        negativeButton = findViewById(R.id.button_negative);
        messageView = findViewById(R.id.text);
        titleView = findViewById(R.id.title);
        iconView = findViewById(R.id.icon);
        positiveButton.setOnClickListener(clickListener);
        negativeButton.setOnClickListener(clickListener);
        findViewById(R.id.icon_x).setOnClickListener(clickListener);
    }

    /**
     * Field initializers run before onCreate, so this listener is set when bindViews attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every handled click sets a result and then finishes; the X icon counts as OK only
            // for the exit dialog.
            switch (v.getId()) {
                case R.id.button_positive:
                    setResult(RESULT_OK);
                    break;
                case R.id.icon_x:
                    if (isExitDialog) setResult(RESULT_OK);
                    else setResult(RESULT_CANCELED);
                    break;
                case R.id.button_negative:
                    setResult(RESULT_CANCELED);
                    break;
            }
            finish();
        }
    };
}
