/*
 * Shows a full-screen, translucent overlay holding the banner_settings_notifications layout and
 * records it on MyApplication. The first touch anywhere on it clears that record, removes the
 * window and stops the service. The service is only started, never bound.
 */
package com.selsarix.i7launcher.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;

public class AccessibilityEnableScreenService extends Service {
    public AccessibilityEnableScreenService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final LinearLayout overlay = new LinearLayout(this);

        // The window type is TYPE_TOAST above API 22 and TYPE_SYSTEM_ERROR otherwise.
        // FLAG_NOT_FOCUSABLE keeps key input going to the window underneath.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT > 22 ? WindowManager.LayoutParams.TYPE_TOAST : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.banner_settings_notifications, overlay, true);
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The view is attached before the id and touch listener are set. The listener still
        // applies to later touches.
        windowManager.addView(overlay, params);

        overlay.setId(R.id.banner_help_notification);

        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MyApplication myApp = (MyApplication) getApplication();
                myApp.setOverlay(null);
                // removeView throws if the overlay is no longer attached. The catch lets the
                // finally block still call stopSelf.
                try {
                    windowManager.removeView(overlay);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    stopSelf();
                }
                // Returning false leaves the touch unconsumed, so the view does not receive the
                // rest of the gesture.
                return false;
            }
        });

        MyApplication myApp = (MyApplication) getApplication();
        myApp.setOverlay(overlay);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
