package com.selsarix.i7launcher.ui.activities.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.crashlytics.android.Crashlytics;
import com.selsarix.i7launcher.R;

/**
 * The launcher's settings: one switch a preference (res/xml/settings.xml, drawn with
 * CustomCheckBoxPrefs) and a row that opens SetScrollingActivity.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "SettingsActivity");
        addPreferencesFromResource(R.xml.settings);
    }
}
