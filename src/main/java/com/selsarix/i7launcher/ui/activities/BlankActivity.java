/*
 * Shows a plain layout with two public View-taking methods, which fit layout click handlers. One
 * empties the application's shared Picasso memory cache when there is one and logs it; the other
 * only writes a log line.
 */
package com.selsarix.i7launcher.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.squareup.picasso.LruCache;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.logging.Logger;

public class BlankActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);
    }
    //CLEAR PICASSO CACHE
    public void clearPicassoCache(View view) {
        // When picassoCache is null, nothing happens and nothing is logged.
        LruCache picassoCache = ((MyApplication)getApplicationContext()).picassoCache;
        if(picassoCache != null) {
            picassoCache.clear();
            Logger.logDebug("Picasso cache cleared");
        }
    }
    public void clearParseCache(View view) {
        Logger.logDebug("Parse cache cleared");
    }
}
