/*
 * Checks the full-screen help banner that AccessibilityEnableScreenService puts up. Starting the
 * service adds MyApplication's overlay view to the window manager. A touch on the banner removes
 * that view, clears the overlay and stops the service. DeviceUtils.removeOverlay removes an
 * overlay left by a service that was only created. windows() lists the views added through the
 * shadowed window manager, so a view found there is still attached.
 */
package com.selsarix.i7launcher.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class AccessibilityEnableScreenServiceTest extends LauncherTest {

    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void bannerCoversTheScreenUntilTouchedOrRemoved() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        ServiceController<AccessibilityEnableScreenService> service =
                Robolectric.buildService(AccessibilityEnableScreenService.class).create().startCommand(0, 1);
        View banner = app.getOverlay();
        assertTrue(windows().contains(banner));
        // The banner's root view itself carries banner_help_notification, and findViewById returns
        // the view itself when its own id matches.
        assertEquals(R.id.banner_help_notification, banner.getId());
        assertTrue(banner.findViewById(R.id.banner_help_notification) != null);

        // A single ACTION_DOWN at (1, 1) is enough to dismiss the banner; no UP event follows.
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNull(app.getOverlay());
        assertFalse(windows().contains(banner));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // This service is only created, not started, and its banner is removed through DeviceUtils
        // instead of a touch.
        Robolectric.buildService(AccessibilityEnableScreenService.class).create();
        banner = app.getOverlay();
        DeviceUtils.removeOverlay(app);
        assertNull(app.getOverlay());
        assertFalse(windows().contains(banner));
    }
}
