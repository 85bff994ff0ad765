/*
 * Robolectric tests for the notice a home screen opens after an app is installed and sorted into a
 * folder. install acts as the system: it adds the package, broadcasts ACTION_PACKAGE_ADDED and
 * runs the main looper until the package has a home-screen cell, then for 1.5 s more. It then
 * reports the activity the home screen started, if any. openFolder presses the notice's Open
 * folder button, replays the lifecycle calls that deliver the resulting intent to the running home
 * screen, and reads the enlarged folder's title. Each test starts with a new default EventBus and
 * hands the app's threads to the receiver test's join helper at the end.
 */
package com.selsarix.i7launcher.ui.activities.dialogs;

import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.broadcast;
import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.cellOf;
import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.startSettled;
import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.joinTheAppsThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayout;
import android.widget.TextView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.data.AppInfo;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.ui.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.time.Duration;

public class SmartSortingActivityTest extends LauncherTest {

    @After
    public void finishTheAppsThreads() throws Exception {
        // Runs after every test, failed ones included, so the helper gets its turn before the next
        // test runs in the same process.
        joinTheAppsThreads();
    }

    @Before
    public void freshEventBus() throws Exception {
        // The home screens of earlier tests in this process stay subscribed to the process-wide
        // bus and would take the sticky notice.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Installs the app as the system does and returns the notice MainActivity then opens, or null. */
    static Intent install(MainActivity main, String packageName, String label) throws Exception {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The loop above drains intents from earlier steps, so the peek at the end sees only what
        // this install caused.
        installApp(packageName, label);
        broadcast(Intent.ACTION_PACKAGE_ADDED, packageName, false);
        // Runs the looper, with 10 as idleUntil's second argument, until the package has been
        // placed in a home-screen cell.
        idleUntil(() -> cellOf(packageName) != null, 10);
        // The notice can come after a delay, as the first test shows, so the looper runs another
        // 1.5 s before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // peek leaves the intent queued, so the caller can still pass it on to follow(main); null
        // means nothing was started.
        return shadowOf(main).peekNextStartedActivity();
    }

    /**
     * The notice's "Open folder", delivered to the running home screen as to a singleTask activity,
     * which then covers the notice.
     */
    static String openFolder(MainActivity main, Activity notice) {
        notice.findViewById(R.id.btn_open_folder).performClick();
        // Replays the order the platform keeps for a singleTask target: the notice and the home
        // screen pause, the home screen takes the click's intent through onNewIntent, resumes, and
        // only then does the covered notice stop.
        Instrumentation lifecycle = ShadowInstrumentation.getInstrumentation();
        lifecycle.callActivityOnPause(notice);
        lifecycle.callActivityOnPause(main);
        lifecycle.callActivityOnNewIntent(main, shadowOf(notice).getNextStartedActivity());
        lifecycle.callActivityOnResume(main);
        lifecycle.callActivityOnStop(notice);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Throws NullPointerException when no enlarge_folder view exists, so a click that opens no
        // folder fails here.
        return ((TextView) main.findViewById(R.id.enlarge_folder).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void noticeOfAnAppInstalledInTheBackgroundShowsOnReturnAndOpensItsFolder() throws Exception {
        installSampleApps();
        MainActivity main = startSettled();
        Instrumentation lifecycle = ShadowInstrumentation.getInstrumentation();
        // Pausing and stopping puts the home screen in the background before the install.
        lifecycle.callActivityOnPause(main);
        lifecycle.callActivityOnStop(main);
        // A stopped home screen starts no notice, even after install's extra looper time.
        assertNull(install(main, "com.supercell.clashofclans", "Clash"));

        lifecycle.callActivityOnRestart(main);
        lifecycle.callActivityOnStart(main);
        lifecycle.callActivityOnResume(main);
        // Right after onResume no AppInfo sticky event is left on the bus, yet the notice starts
        // only after the looper runs 1.5 s more.
        assertNull(EventBus.getDefault().getStickyEvent(AppInfo.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(SmartSortingActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        Activity notice = follow(main);
        // The notice names the new app and its folder, holds nine views in its cell grid and has
        // an animation set on both arrows.
        assertEquals("Clash", ((TextView) notice.findViewById(R.id.newAppName)).getText().toString());
        assertEquals("Games", ((TextView) notice.findViewById(R.id.folderName)).getText().toString());
        assertEquals(9, ((GridLayout) notice.findViewById(R.id.grid_in_cell)).getChildCount());
        assertNotNull(notice.findViewById(R.id.arrow1).getAnimation());
        assertNotNull(notice.findViewById(R.id.arrow2).getAnimation());

        assertEquals("Games", openFolder(main, notice));

        // The next notice opens its own folder.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Back has closed the folder, so the next openFolder cannot read the old title.
        assertNull(main.findViewById(R.id.enlarge_folder));
        // The home screen is resumed now, so install returns the notice at once, this time for an
        // app sorted into another folder.
        Intent next = install(main, "com.evernote", "Evernote");
        assertEquals(SmartSortingActivity.class.getName(), next.getComponent().getClassName());
        notice = follow(main);
        assertEquals("Tools", openFolder(main, notice));
        notice.findViewById(R.id.choice_helper_x).performClick();
        assertTrue(notice.isFinishing());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void noNoticeWithSmartSortingOffWithinTwentyMinutesOfARemovalOrForAnIconTheme() throws Exception {
        installSampleApps();
        MainActivity main = startSettled();
        // With smart sorting off no notice starts, yet the new game still shares Candy Crush's
        // cell object.
        PreferencesHelper.putPref(R.string.key_smart, false);
        assertNull(install(main, "com.supercell.clashofclans", "Clash"));
        assertSame(cellOf("com.king.candycrushsaga"), cellOf("com.supercell.clashofclans"));

        PreferencesHelper.putPref(R.string.key_smart, true);
        // The package is removed and reinstalled with only install's looper time in between, well
        // inside twenty minutes, so no notice starts and Chess returns beside Candy Crush.
        shadowOf(packageManager()).removePackage("com.example.chess");
        broadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.chess", false);
        assertNull(install(main, "com.example.chess", "Chess"));
        assertSame(cellOf("com.king.candycrushsaga"), cellOf("com.example.chess"));

        // A theme goes beside an unknown app (both "Others" by the store's answer) without a notice.
        assertNull(install(main, "com.example.unknown", "Unknown"));
        // The first entry of theme_packages_names is installed as the icon theme.
        String theme = main.getResources().getStringArray(R.array.theme_packages_names)[0];
        assertNull(install(main, theme, "Flat icons"));
        assertSame(cellOf("com.example.unknown"), cellOf(theme));
    }
}
