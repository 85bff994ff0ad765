/*
 * Tests the boost result activity, opened with or without a freed-memory extra. It checks the
 * enter animation, the close button, the result code and the click counter, the offline layout,
 * and StartApp native ads loaded through the offers service. Loaded ads live in static lists of
 * AdManager and in StartAppNativeAd's test ads, so forgetAds resets both after each test. Timing
 * is driven by idling the main looper by set amounts.
 */
package com.selsarix.i7launcher.ui.activities.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.datamanager.OffersService;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** The boost result, opened as the booster cell opens it. */
public class BoosterDialogActivityTest extends LauncherTest {

    /**
     * Clears, by reflection, every ArrayList-typed field of AdManager, read as static through
     * get(null), and the StartApp test ads, so one test's ads cannot show in the next.
     */
    @After
    public void forgetAds() throws Exception {
        // AdManager keeps loaded ads in static lists, which outlive the test.
        StartAppNativeAd.setTestAds(null);
        for (Field list : AdManager.class.getDeclaredFields()) {
            if (list.getType() == ArrayList.class) {
                list.setAccessible(true);
                ((ArrayList<?>) list.get(null)).clear();
            }
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A null active network makes the activity take its offline path.
     */
    private static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * A null value leaves the extra out, so the activity shows a figure of its own (200 to 249 in
     * the offline test).
     */
    private static ActivityController<BoosterDialogActivity> open(String freed) {
        Intent intent = new Intent(app(), BoosterDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (freed != null)
            intent.putExtra("extraStringFreed", freed);
        return Robolectric.buildActivity(BoosterDialogActivity.class, intent).setup();
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void resultShowsTheFreedMemoryAnimatesInAndCloses() {
        ActivityController<BoosterDialogActivity> controller = open("180 MB");
        BoosterDialogActivity result = controller.get();
        // The extra is shown with a trailing space.
        assertEquals("180 MB ", ((TextView) result.findViewById(R.id.text_view_freed_ram)).getText().toString());
        View top = result.findViewById(R.id.top_dialog);
        View slot = result.findViewById(R.id.start_app_container);
        View close = result.findViewById(R.id.helper_x);
        // After 1500 ms the background alpha is 178, the top panel has reached translationY 1 and
        // the ad slot is scaled fully in, while the close button stays invisible until 2500 ms
        // more have passed.
        idle(1500);
        assertEquals(178, result.findViewById(R.id.root).getBackground().getAlpha());
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(1f, top.getTranslationY(), 0f);
        // Facebook's stand-in loads no ad, so the StartApp slot takes its place.
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals(1f, slot.getScaleY(), 0f);
        assertEquals(View.INVISIBLE, close.getVisibility());
        idle(2500);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(result.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        // The activity is stopped before the default preferences are read for a booster click
        // count of 1.
        controller.pause().stop();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt(app().getString(R.string.key_booster_clicked), 0));
    }

    @Test
    public void offlineWithoutAFigureTheResultClosesItself() {
        offline();
        BoosterDialogActivity result = open(null).get();
        // With no extra, the text is a number from 200 to 249 plus a space, and the top panel uses
        // the no-internet background resource.
        assertTrue(((TextView) result.findViewById(R.id.text_view_freed_ram)).getText().toString().matches("2[0-4]\\d "));
        View top = result.findViewById(R.id.top_dialog);
        assertEquals(R.drawable.boost_dialog_top_no_internt, shadowOf(top.getBackground()).getCreatedFromResId());
        idle(1500);
        assertEquals(View.VISIBLE, top.getVisibility());
        // Offline, the bottom panel is gone and the ad slot stays invisible; after 2500 ms more
        // the activity finishes without any click.
        assertEquals(View.GONE, result.findViewById(R.id.bottom_dialog).getVisibility());
        assertEquals(View.INVISIBLE, result.findViewById(R.id.start_app_container).getVisibility());
        idle(2500);
        assertTrue(result.isFinishing());
    }

    /**
     * Registers one StartApp test ad, then skips started services until it finds the offers
     * service intent, runs it once and idles so the ad reaches AdManager; if that service was
     * never started, the loop reaches a null intent and throws.
     */
    private static NativeAdDetails loadAd(String image) {
        NativeAdDetails ad = new NativeAdDetails("com.example.game", "Game", image, 4.5f, "Games");
        StartAppNativeAd.setTestAds(Collections.singletonList(ad));
        // The offers service the application started loads the ads.
        Intent offers;
        do {
            offers = shadowOf(app()).getNextStartedService();
        } while (!OffersService.class.getName().equals(offers.getComponent().getClassName()));
        Robolectric.buildService(OffersService.class, offers).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    @Test
    public void aStartAppAdIsShownAndClicked() throws Exception {
        NativeAdDetails ad = loadAd("android.resource://" + app().getPackageName() + "/" + R.drawable.ic_boost);
        final BoosterDialogActivity result = open("180 MB").get();
        // Facebook's stand-in never loads, so StartApp's ad takes the slot after 1.3 s.
        idle(1300);
        // One impression is counted by 1300 ms; the bottom panel then goes away, and a click on
        // the banner image counts one click.
        assertEquals(1, ad.impressionCount);
        assertTrue(idleUntil(() -> result.findViewById(R.id.bottom_dialog).getVisibility() == View.GONE, 10));
        ImageView banner = (ImageView) result.findViewById(R.id.start_app_banner);
        assertTrue(banner.getDrawable() != null);
        banner.performClick();
        assertEquals(1, ad.clickCount);
    }

    @Test
    public void aStartAppAdWithoutAnImageTakesTheSlotWithNoBanner() throws Exception {
        NativeAdDetails ad = loadAd(null);
        BoosterDialogActivity result = open("180 MB").get();
        idle(1300);
        assertEquals(1, ad.impressionCount);
        // With no image URL the impression still counts, but the banner gets no drawable.
        assertNull(((ImageView) result.findViewById(R.id.start_app_banner)).getDrawable());
    }
}
