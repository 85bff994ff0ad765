/*
 * Accessibility service that watches notification state changes. It passes the Notification for
 * any package listed in R.array.badges_packages_names to NotificationBadgeHelper to update that
 * app's badge count. While connected it registers itself on MyApplication. It also limits its
 * service info to notification events, with all feedback types. onDestroy clears both the
 * registration and the connection flag.
 */
package com.selsarix.i7launcher.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.view.accessibility.AccessibilityEvent;

import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.NotificationBadgeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationAccessibility extends AccessibilityService {

    private final String serviceName = "notificationService";
    private boolean connected;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            final String pack = String.valueOf(event.getPackageName());
            // The allowed package list is read from resources again on every event.
            List<String> badgePackages = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.badges_packages_names)));
            if (badgePackages.contains(pack)) {
                Notification notification = (Notification) event.getParcelableData();
                // Events without a Notification parcel are skipped, so the helper always gets a
                // non-null notification.
                if (notification != null) {
                    NotificationBadgeHelper.updateBadgeCount(getApplicationContext(), pack, notification);
                }
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        MyApplication myApp = (MyApplication) getApplication();
        // The application reference is set on every connect, even when the service info is already
        // set.
        myApp.setNotificationService(this);
        // Service info is set once per connection. onDestroy resets the flag, so a later connect
        // sets it again.
        if (!connected) {
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
            setServiceInfo(info);
            connected = true;
        }
    }

    @Override
    public void onInterrupt() {
        // Only feedback is interrupted; the service stays connected and keeps its events.
    }

    @Override
    public void onDestroy() {
        // Resets the flag and drops the application's reference before the platform tears the
        // service down.
        connected = false;
        ((MyApplication) getApplication()).setNotificationService(null);
        super.onDestroy();
    }

}
