/*
 * Checks the launcher's start flow on sample apps. It covers the first start through to the home
 * screen, the loading screen handing off to home exactly once, a later start skipping the intro,
 * keeping this screen's item size, and the number of page indicators. Each test first calls
 * installSampleApps, and most reach a MainActivity through startLauncher.
 */
package com.selsarix.i7launcher.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.helpers.util.ScreenParams;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;

public class StartTest extends LauncherTest {

    @Test
    public void firstStartSortsTheAppsAndOpensTheHomeScreen() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        RecyclerView dock = (RecyclerView) main.findViewById(R.id.bottomRecyclerView);
        // The sample apps fill the dock with four items, and the pager must contain a view
        // labelled "Notes".
        assertEquals(4, dock.getAdapter().getItemCount());
        ArrayList<View> found = new ArrayList<>();
        main.getViewPager().findViewsWithText(found, "Notes", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
        assertEquals("Notes", ((TextView) found.get(0)).getText().toString());
    }

    @Test
    public void appsLoadedBeforeTheLoadingMessagesEndOpenTheHomeScreenOnce() throws Exception {
        installSampleApps();
        LoadingActivity loading = launch();
        // Waits until the install-finished preference is set, then lets the loading messages run
        // for 10 s before Go is pressed; the home intent must be started once, so the second poll
        // returns null.
        assertTrue(idleUntil(() -> PreferencesHelper.getBoolean(R.string.key_install_finished, false), 30));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        loading.findViewById(R.id.initBtnGo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(shadowOf(loading).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertNull(shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void aLaterStartSkipsTheIntroAndGoesHome() throws Exception {
        installSampleApps();
        startLauncher();
        // With the launcher already started, the loading screen finishes at once and starts a
        // home-category intent that the package manager can resolve.
        LoadingActivity again = launch();
        assertTrue(again.isFinishing());
        Intent home = shadowOf(again).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertNotNull(packageManager().resolveActivity(home, 0));
    }

    @Test
    public void aGridSavedForAnotherScreenGivesWayToThisScreensOwn() throws Exception {
        installSampleApps();
        startLauncher();
        int width = ScreenParams.getItemWidthPx(), height = ScreenParams.getItemHeightPx();
        // Overwrites the saved grid; after another pass through loading, the item width and height
        // must equal those measured before.
        PreferencesHelper.putPref(R.string.key_apps_grid, 99);
        follow(launch());
        assertEquals(width, ScreenParams.getItemWidthPx());
        assertEquals(height, ScreenParams.getItemHeightPx());
    }

    @Test
    public void thereIsOnePageIndicatorAPage() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        ArrayList<ArrayList<com.selsarix.i7launcher.model.AppCategory>> groups = ((MyApplication) main.getApplication()).getAppGroups();
        // There is one fewer indicator than app groups, both at start and after an empty page is
        // added and the pager adapter rebuilt.
        assertEquals(groups.size() - 1, main.indicatorButtons.size());
        LauncherDataHelper.addEmptyPage(groups, ScreenParams.getCellCount());
        main.updatePagerAdapter();
        assertEquals(groups.size() - 1, main.indicatorButtons.size());
    }
}
