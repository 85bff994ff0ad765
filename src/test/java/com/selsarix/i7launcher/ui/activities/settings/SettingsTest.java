/*
 * Robolectric tests for the settings screen that the Menu key opens from the home screen, and for
 * the page-effect picker it leads to. Helpers find a preference's row by key, reach that row's
 * CustomCheckBoxPrefs, and restart the home screen through the ActivityController held in its
 * shadow. The tests check that switches show and store their defaults, and what turning
 * notifications off or badges on does. They also check that a picked effect is marked on every
 * picker page, stored, and used by the home pager after a restart. The last test applies each
 * transformer to a bare view and compares the results.
 */
package com.selsarix.i7launcher.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.services.NotificationToggleService;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.customviews.CustomCheckBoxPrefs;
import com.selsarix.i7launcher.ui.transform.Transformers;
import com.selsarix.i7launcher.ui.transform.unused.ZoomOutTransformer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsTest extends LauncherTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The settings screen as the Menu key on the home screen opens it. */
    private static SettingsActivity openSettings(MainActivity main) {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Menu goes in as a down and an up event. The loop above clears older starts, so
        // follow(main) gets the settings screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        SettingsActivity settings = (SettingsActivity) follow(main);
        idle(500);
        return settings;
    }

    /**
     * Returns the adapter position of the preference with this key, or throws AssertionError
     * naming the key.
     */
    private static int rowOf(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                return i;
        throw new AssertionError("no row for " + key);
    }

    private static CustomCheckBoxPrefs switchOf(ListView list, int row) {
        // Adapter position minus first visible position gives the child index. A row out of view
        // has no child, so this throws NullPointerException.
        return (CustomCheckBoxPrefs) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(android.R.id.checkbox);
    }

    /**
     * The shadow keeps the activity's ActivityController in a private field named controller.
     * Reading it by reflection runs the same activity through pause, stop, restart and resume, and
     * the cast needs the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private static void restartHome(MainActivity main) {
        ((ActivityController<MainActivity>) ReflectionHelpers.getField(shadowOf(main), "controller"))
                .pause().stop().restart().resume();
        idle(1000);
    }

    @Test
    public void switchingTheToggleNotificationOffStopsItOnTheNextHomeStart() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        SettingsActivity settings = openSettings(main);
        ListView list = settings.getListView();
        int row = rowOf(list, settings.getString(R.string.key_notif));
        // Notifications start on. Clicking the row flips the switch and stores false, and the
        // fallback true makes a missing key fail.
        assertTrue(switchOf(list, row).isChecked());
        list.performItemClick(list.getChildAt(row), row, row);
        idle(500);
        assertFalse(switchOf(list, row).isChecked());
        assertFalse(PreferencesHelper.getBoolean(R.string.key_notif, true));

        // The toggle service is running; back on the home screen it is stopped.
        Application app = RuntimeEnvironment.getApplication();
        // The fake ActivityManager lists NotificationToggleService as running. The loop below
        // clears older stop records.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotificationToggleService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        while (shadowOf(app).getNextStoppedService() != null) ;
        restartHome(main);
        // Restarting the home screen stops the service, so it is the next stop the application's
        // shadow recorded.
        assertEquals(NotificationToggleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void turningBadgesOnAsksForTheCallLog() throws Exception {
        installSampleApps();
        SettingsActivity settings = openSettings(startLauncher());
        ListView list = settings.getListView();
        int row = rowOf(list, settings.getString(R.string.key_badges));
        // Turning badges on stores true and starts a screen that requests READ_CALL_LOG.
        list.performItemClick(list.getChildAt(row), row, row);
        idle(500);
        assertTrue(PreferencesHelper.getBoolean(R.string.key_badges, false));
        Activity ask = follow(settings);
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(ask).getLastRequestedPermission().requestedPermissions[0]);
        // Granting the permission and delivering the result with request code 0 finishes that
        // screen with RESULT_OK.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        ask.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ask.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
    }

    @Test
    public void eachSwitchShowsTheDefaultTheCodeReadsUntilSet() throws Exception {
        // The expected default of each switch by key resource: seven on and four off, eleven in
        // all.
        Map<Integer, Boolean> defaults = new HashMap<>();
        for (int key : new int[]{R.string.key_infinite_scroll, R.string.key_notif, R.string.key_smart, R.string.key_g1,
                R.string.key_g3, R.string.key_show_app_recom, R.string.key_visible_in_search})
            defaults.put(key, true);
        for (int key : new int[]{R.string.key_badges, R.string.key_lock, R.string.key_g2, R.string.key_calendar})
            defaults.put(key, false);
        installSampleApps();
        SettingsActivity settings = openSettings(startLauncher());
        ListView list = settings.getListView();
        List<String> switches = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof CheckBoxPreference)
                switches.add(((Preference) list.getAdapter().getItem(i)).getKey());
        // The screen must show exactly as many CheckBoxPreferences as there are keys, and each key
        // must be one of them.
        assertEquals(defaults.size(), switches.size());
        for (Map.Entry<Integer, Boolean> entry : defaults.entrySet()) {
            String key = settings.getString(entry.getKey());
            assertTrue(key, switches.contains(key));
            assertEquals(key, entry.getValue(), switchOf(list, rowOf(list, key)).isChecked());
            // The fallback is the opposite of the default, so the check fails if the lookup falls
            // back. A value equal to the default must be found without any switch being touched.
            assertEquals(key, entry.getValue(), PreferencesHelper.getBoolean(entry.getKey(), !entry.getValue()));
        }
    }

    private static RecyclerView shownGrid(SetScrollingActivity picker) {
        ViewPager pager = (ViewPager) picker.findViewById(R.id.view_pager);
        // FragmentPagerAdapter tags each page's fragment as android:switcher:<pager
        // id>:<position>, so this finds the grid on the page now shown.
        return (RecyclerView) picker.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem())
                .getView().findViewById(R.id.recyclerView);
    }

    private static List<Integer> marked(RecyclerView grid) {
        List<Integer> marked = new ArrayList<>();
        // Only laid-out rows are checked; each one whose item_icon_vi is visible adds its adapter
        // position.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).findViewById(R.id.item_icon_vi).getVisibility() == View.VISIBLE)
                marked.add(grid.getChildAdapterPosition(grid.getChildAt(i)));
        return marked;
    }

    @Test
    public void aPickedEffectIsMarkedStoredAndUsedByTheHomePagerAfterTheNextStart() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        SettingsActivity settings = openSettings(main);
        ListView list = settings.getListView();
        // Row 0 of the settings list opens the picker, which at first marks effect 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        SetScrollingActivity picker = (SetScrollingActivity) follow(settings);
        idle(500);
        ViewPager pager = (ViewPager) picker.findViewById(R.id.view_pager);
        assertEquals(Collections.singletonList(0), marked(shownGrid(picker)));

        // Picking position 8 moves the mark there and stores 8. It also gives the picker's own
        // pager a ZoomOutTransformer, read from ViewPager's private mPageTransformer.
        shownGrid(picker).findViewHolderForAdapterPosition(8).itemView.performClick();
        idle(500);
        assertEquals(Collections.singletonList(8), marked(shownGrid(picker)));
        assertEquals(8, PreferencesHelper.getInt(R.string.key_scroll_animation, 0));
        assertTrue(ReflectionHelpers.getField(pager, "mPageTransformer") instanceof ZoomOutTransformer);
        // The next page was drawn before the pick; shown, it marks the new effect.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle(500);
        assertEquals(Collections.singletonList(8), marked(shownGrid(picker)));
        // After a restart the home pager has the same transformer.
        restartHome(main);
        assertTrue(ReflectionHelpers.getField(main.getViewPager(), "mPageTransformer") instanceof ZoomOutTransformer);

        // "Silent scroll" is the plain pager, as "Scroll" is.
        shownGrid(picker).findViewHolderForAdapterPosition(9).itemView.performClick();
        idle(500);
        // Position 9 leaves the picker's pager without a transformer, and the home pager too after
        // a restart.
        assertNull(ReflectionHelpers.getField(pager, "mPageTransformer"));
        restartHome(main);
        assertNull(ReflectionHelpers.getField(main.getViewPager(), "mPageTransformer"));
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-xxhdpi")
    public void eachPickMovesTheOneMarkOnEveryPageAlsoFromAnEffectOutOfView() throws Exception {
        // On a small screen turned sideways the last effect, the one chosen, is out of view.
        PreferencesHelper.putPref(R.string.key_scroll_animation, 9);
        installSampleApps();
        SettingsActivity settings = openSettings(startLauncher());
        settings.getListView().performItemClick(settings.getListView().getChildAt(0), 0, 0);
        SetScrollingActivity picker = (SetScrollingActivity) follow(settings);
        idle(500);
        ViewPager pager = (ViewPager) picker.findViewById(R.id.view_pager);
        // After each pick the mark is checked on the current page, the next one and back again,
        // and must sit only at the picked position.
        for (int effect : new int[]{0, 3, 4}) {
            shownGrid(picker).findViewHolderForAdapterPosition(effect).itemView.performClick();
            idle(500);
            for (int step : new int[]{0, 1, -1}) {
                pager.setCurrentItem(pager.getCurrentItem() + step);
                idle(500);
                assertEquals(Collections.singletonList(effect), marked(shownGrid(picker)));
            }
        }
    }

    @Test
    public void eachEffectButTheTwoPlainScrollsMovesAPageItsOwnWay() {
        List<String> motions = new ArrayList<>();
        // Each id's transformer is applied at position 0.25 to a bare 1080 by 1920 view. A null
        // transformer leaves the view as created.
        for (int id = 0; id < 10; id++) {
            ViewPager.PageTransformer transformer = Transformers.getTransformerById(id);
            View page = new View(RuntimeEnvironment.getApplication());
            page.layout(0, 0, 1080, 1920);
            if (transformer != null)
                transformer.transformPage(page, .25f);
            // Translation, scale, rotation, alpha and pivot together record what the transformer
            // did.
            motions.add(page.getTranslationX() + " " + page.getScaleX() + " " + page.getScaleY() + " " + page.getRotationX()
                    + " " + page.getRotationY() + " " + page.getAlpha() + " " + page.getPivotX() + " " + page.getPivotY());
        }
        // Ids 0 and 9 leave identical views. With 9 removed, the nine remaining strings must all
        // differ.
        assertEquals(motions.get(0), motions.get(9));
        motions.remove(9);
        assertEquals(9, new java.util.HashSet<>(motions).size());
    }
}
