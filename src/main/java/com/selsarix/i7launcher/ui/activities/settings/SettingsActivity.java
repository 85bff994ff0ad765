package com.selsarix.i7launcher.ui.activities.settings;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.crashlytics.android.Crashlytics;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.ui.activities.PermissionsActivity;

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
        // Turning badges on asks for the call log, which the Phone shortcut's badge counts.
        findPreference(getString(R.string.key_badges)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object on) {
                if ((Boolean) on)
                    startActivity(new Intent(SettingsActivity.this, PermissionsActivity.class)
                            .putExtra("com.selsarix.i7launcher.EXTRA_PERMISSIONS", new String[]{Manifest.permission.READ_CALL_LOG}));
                return true;
            }
        });
    }
}
