/*
 * Shows the terms or privacy page in a WebView and logs a timed Flurry event for it. The page name
 * comes from EXTRA_TEXT or, when that extra is absent, from the host of the intent's data URI.
 */
package com.selsarix.i7launcher.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.logging.Logger;

// used for terms and privacy

public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set the name for crash reporting
        Crashlytics.setString("Activity", "WebViewActivity");

        Logger.logDebug("onCreate");
        setContentView(R.layout.activity_web_view);

        Intent intent = getIntent();
        String pageName;
        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            pageName = intent.getStringExtra(Intent.EXTRA_TEXT);
        } else {
            // For the app-scheme links built in LoadingActivity, the host is terms or privacy.
            pageName = intent.getData().getHost();
        }

        WebView wv = findViewById(R.id.webview);

        if (wv != null) {
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            wv.setWebViewClient(new WebViewClient());

            // Any name other than terms or privacy leaves the WebView blank and logs no event.
            if (pageName.equals("terms")) {
                FlurryAgent.logEvent(getString(R.string.terms_event), true);
                wv.loadUrl("http://legal.example/light/terms.php");
            }
            if (pageName.equals("privacy")) {
                FlurryAgent.logEvent(getString(R.string.pp_event), true);
                wv.loadUrl("http://legal.example/light/policy.php");
            }
        }
    }
}
