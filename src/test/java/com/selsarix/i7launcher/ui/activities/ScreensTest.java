/*
 * Exercises, under Robolectric, four small screens: the permission request activity, the splash
 * screen's terms links, the ad screen and the debug screen. Each test builds its activity through
 * an ActivityController or the inherited launch and follow helpers. It then drives the activity by
 * clicks, permission results or main-looper idling, and checks the finishing state, result codes
 * and what was started or loaded. The permission test depends on the shadow application's
 * permission state, which is set before each askFor call, so the order of grants and denials
 * matters.
 */
package com.selsarix.i7launcher.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class ScreensTest extends LauncherTest {

    /**
     * Key under which askFor passes the permission array; a PermissionsActivity built without it
     * throws during setup, as the end of the permissions test checks.
     */
    private static final String EXTRA = "com.selsarix.i7launcher.EXTRA_PERMISSIONS";
    private static final String[] CALL_LOG = {Manifest.permission.READ_CALL_LOG};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    /**
     * Runs create, start and resume through setup(), so the activity has already checked its
     * permissions, and possibly finished or made a request, when this returns.
     */
    private static ActivityController<PermissionsActivity> askFor(String... permissions) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionsActivity.class).putExtra(EXTRA, permissions);
        return Robolectric.buildActivity(PermissionsActivity.class, intent).setup();
    }

    /**
     * Takes the latest dialog the shadow saw, requires it to be showing with a message equal to
     * the given string resource, and returns it so the caller can press a button.
     */
    private static AlertDialog rationale(int messageId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(messageId),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void permissionsAreAskedUntilGrantedOrGivenUp() {
        Application app = RuntimeEnvironment.getApplication();
        // With the permission already granted, the activity finishes at setup with RESULT_OK.
        shadowOf(app).grantPermissions(CALL_LOG);
        PermissionsActivity granted = askFor(CALL_LOG).get();
        assertTrue(granted.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());

        // After denying, a new activity requests the permission, which is read back from the
        // shadow; answering with a grant finishes it with RESULT_OK.
        shadowOf(app).denyPermissions(CALL_LOG);
        PermissionsActivity asking = askFor(CALL_LOG).get();
        assertEquals(CALL_LOG[0], shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        asking.onRequestPermissionsResult(0, CALL_LOG, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(asking.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(asking).getResultCode());

        // Denied: the rationale for that permission; the resume after the system popup asks nothing.
        ActivityController<PermissionsActivity> denied = askFor(CALL_LOG);
        // An interrupted request answers with no results, which grant nothing.
        denied.get().onRequestPermissionsResult(0, new String[0], new int[0]);
        assertFalse(denied.get().isFinishing());
        denied.get().onRequestPermissionsResult(0, CALL_LOG, DENIED);
        // Keeps the last request so that, after pause and resume, an identity comparison proves
        // the resume made no new request.
        ShadowActivity.PermissionsRequest request = shadowOf(denied.get()).getLastRequestedPermission();
        denied.pause().resume();
        assertSame(request, shadowOf(denied.get()).getLastRequestedPermission());
        rationale(R.string.alert_read_call_log_permissions).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's effect is posted, so the main looper is idled before the new request is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // assertNotSame proves the positive button made a fresh request, again for the call-log
        // permission.
        assertNotSame(request, shadowOf(denied.get()).getLastRequestedPermission());
        assertEquals(CALL_LOG[0], shadowOf(denied.get()).getLastRequestedPermission().requestedPermissions[0]);

        // Two denied share the default text; Cancel gives up.
        String[] two = {Manifest.permission.READ_CALL_LOG, Manifest.permission.CAMERA};
        denied.get().onRequestPermissionsResult(0, two, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        rationale(R.string.alert_default_permissions).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(denied.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied.get()).getResultCode());

        // Built with no intent at all, setup must throw a RuntimeException whose message mentions
        // startActivityForResult; the message is also the assertion text, so a mismatch shows it.
        try {
            Robolectric.buildActivity(PermissionsActivity.class).setup();
            fail("started without its extra");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getMessage()), e.getMessage().contains("startActivityForResult"));
        }
    }

    @Test
    public void splashTermsLinksOpenTermsAndPrivacyPages() {
        // Each pair holds a span's URL in the terms text and the page the web view must load for
        // it, in span order.
        String[][] links = {{"com.selsarix.i7launcher://terms", "http://legal.example/light/terms.php"},
                {"com.selsarix.i7launcher://privacy", "http://legal.example/light/policy.php"}};
        LoadingActivity splash = launch();
        TextView terms = (TextView) splash.findViewById(R.id.init_terms_text);
        URLSpan[] spans = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), URLSpan.class);
        assertEquals(2, spans.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(links[i][0], spans[i].getURL());
            // Clicking the span starts an activity from the splash; the one returned by follow
            // must be the web view screen loading the mapped page.
            spans[i].onClick(terms);
            Activity page = follow(splash);
            assertTrue(page instanceof WebViewActivity);
            assertEquals(links[i][1], shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        }
    }

    @Test
    public void adScreenClosesWithNoAdAndOnItsCloseButtons() {
        // Both the banner container and the native media view must be inflated.
        FacebookActivity ad = Robolectric.buildActivity(FacebookActivity.class).setup().get();
        assertTrue(ad.findViewById(R.id.banner_container) != null && ad.findViewById(R.id.native_ad_media) != null);
        // The stand-in never loads an ad, so the screen closes after 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertFalse(ad.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ad.isFinishing());
        // The close button sets RESULT_CANCELED; clicking the content root afterwards replaces it
        // with RESULT_OK, so both handlers still respond after finishing has begun.
        ad.findViewById(R.id.button_x).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ad).getResultCode());
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
    }

    @Test
    public void debugScreenClearsPicassoCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reads the application's Picasso memory cache directly so its size can be checked around
        // the debug buttons.
        LruCache cache = ((MyApplication) app).picassoCache;
        // Fetching a drawable resource fills the cache asynchronously; idleUntil polls until it
        // holds an entry, with a limit of 10.
        Picasso.with(app).load(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.drawable.ic_boost)).fetch();
        assertTrue(idleUntil(() -> cache.size() > 0, 10));
        BlankActivity debug = Robolectric.buildActivity(BlankActivity.class).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) debug.findViewById(android.R.id.content)).getChildAt(0);
        // The second button leaves the cache as it was; only the first empties it to zero entries.
        buttons.getChildAt(1).performClick();
        assertTrue(cache.size() > 0);
        buttons.getChildAt(0).performClick();
        assertEquals(0, cache.size());
    }
}
