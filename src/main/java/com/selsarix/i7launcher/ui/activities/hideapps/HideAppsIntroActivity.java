/*
 * Shows the hide-apps introduction over a blurred background. Its next button opens
 * PassCodeActivity, stores false under the isHideAppsTutorial preference and closes this screen.
 * setupViews must run before onCreate attaches its own listener, because it looks up nextButton.
 * The listener onCreate attaches replaces the one setupViews set, and both run the same three
 * steps.
 */
package com.selsarix.i7launcher.ui.activities.hideapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.crashlytics.android.Crashlytics;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.util.BitmapUtil;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;

public class HideAppsIntroActivity extends AppCompatActivity implements View.OnTouchListener {
    private ScrollView scrollView;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "HideAppsIntroActivity");
        setContentView(R.layout.activity_hide_apps_introduction);
        // Blurs behind main_content, so it must follow setContentView, which creates that view.
        BitmapUtil.blurBackground(this,findViewById(R.id.main_content));
        setupViews();
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HideAppsIntroActivity.this,PassCodeActivity.class));
                PreferencesHelper.putPref("isHideAppsTutorial",false);
                finish();
            }
        });
    }


    private void setupViews() {
        // The scroll view is kept for onTouch, which moves it.
        scrollView=findViewById(R.id.mainScrollView);
        nextButton=findViewById(R.id.next_hide_apps_introduction);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HideAppsIntroActivity.this,PassCodeActivity.class));
                PreferencesHelper.putPref("isHideAppsTutorial",false);
                finish();
            }
        });

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch this listener receives scrolls to the scroll view's bottom coordinate, and
        // returning true consumes the touch.
        scrollView.scrollTo(0,scrollView.getBottom());
        return true;
    }
}
