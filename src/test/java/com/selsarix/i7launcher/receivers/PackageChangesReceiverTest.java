/*
 * Tests how the launcher's layout reacts to package added, replaced and fully removed broadcasts.
 * Each test installs sample packages and starts the home screen, often through startSettled. It
 * delivers the broadcast straight to the receiver the manifest declares for it. It then inspects
 * the in-memory pages from MyApplication.getAppGroups, the layout pages saved in preferences, and
 * the drawn cell views. Other test classes reuse the static helpers here, including the thread
 * join run after each test.
 */
package com.selsarix.i7launcher.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

public class PackageChangesReceiverTest extends LauncherTest {

    /**
     * Waits for the app's own threads (saves, checks of the layout, store look-ups), which would
     * otherwise write this test's layout into the next test's preferences.
     */
    @After
    public void finishTheAppsThreads() throws Exception {
        joinTheAppsThreads();
    }

    /**
     * Any other thread with a frame from the launcher's package on its stack at the moment of the
     * scan is waited for, up to 10 seconds each.
     */
    public static void joinTheAppsThreads() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            for (StackTraceElement frame : thread.getStackTrace())
                if (thread != Thread.currentThread() && frame.getClassName().startsWith("com.selsarix.i7launcher.")) {
                    // break leaves the frame loop once the thread has been joined, so each thread
                    // is joined at most once.
                    thread.join(10_000);
                    break;
                }
    }

    public static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Installs each SAMPLE_APPS entry (package, label) except the named one, so a test can install
     * that package later and broadcast it itself.
     */
    public static void installSampleAppsBut(String left) {
        for (String[] sample : SAMPLE_APPS)
            if (!sample[0].equals(left))
                installApp(sample[0], sample[1]);
    }

    /**
     * PACKAGE_ADDED or PACKAGE_FULLY_REMOVED as the system sends it, handed to a new instance of the
     * receiver the manifest declares for it (Robolectric registers manifest receivers by action
     * alone, so sendBroadcast would not match the intent's package: data).
     */
    public static void broadcast(String action, String packageName, boolean replacing) throws Exception {
        Intent intent = new Intent(action, Uri.fromParts("package", packageName, null));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        // Takes the first receiver the package manager lists for the intent; it is created by
        // reflection and called on the test thread, so the broadcast is handled before this method
        // returns.
        ResolveInfo declared = packageManager().queryBroadcastReceivers(intent, 0).get(0);
        ((BroadcastReceiver) Class.forName(declared.activityInfo.name).newInstance()).onReceive(app(), intent);
    }

    /** The layout's cell holding the package, or null. */
    public static AppCategory cellOf(String packageName) {
        // Searches every page, every cell and every app in a folder by package name; the first
        // match is returned.
        for (ArrayList<AppCategory> page : app().getAppGroups())
            for (AppCategory cell : page)
                for (AppInfo info : cell.apps)
                    if (packageName.equals(info.packageName))
                        return cell;
        return null;
    }

    /** The stored layout, all pages. */
    public static String saved() {
        StringBuilder pages = new StringBuilder();
        // The layout is stored as jsonSize pages under json0, json1 and so on; joining them lets a
        // test look for a package or label anywhere in the saved text.
        for (int i = 0; i < PreferencesHelper.getInt("jsonSize", 0); i++)
            pages.append(PreferencesHelper.getString("json" + i, ""));
        return pages.toString();
    }

    /** The home screen's cell view labelled so, or null. */
    public static View shownCell(View view, String label) {
        // A match is the item_app_label TextView whose text equals the label, and its parent is
        // returned as the cell. The search is depth-first in child order.
        if (view.getId() == R.id.item_app_label && label.contentEquals(((TextView) view).getText()))
            return (View) view.getParent();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownCell(((ViewGroup) view).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * The home screen once its first check of the layout has trimmed the first run's pages to the
     * cell count, left and come back to so that its pages are drawn from the checked layout (a page
     * drawn before the trim fails RecyclerView's consistency check on its next change).
     */
    public static MainActivity startSettled() throws Exception {
        MainActivity main = startLauncher();
        final ArrayList<ArrayList<AppCategory>> groups = app().getAppGroups();
        // Polls until every page after the first holds exactly getCellCount cells; page 0 is not
        // checked.
        assertTrue(idleUntil(() -> {
            for (int i = 1; i < groups.size(); i++)
                if (groups.get(i).size() != ScreenParams.getCellCount())
                    return false;
            return true;
        }, 10));
        restart(main);
        return main;
    }

    public static void tap(View cell) {
        cell.performClick();
        // 300 ms of looper time lets the click's posted work, such as starting the app, run before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void newAppGoesIntoItsCategorysFolderOrTheFirstFreeCellMarkedNewUntilTapped() throws Exception {
        // The bank package is held back so its ADDED broadcast can be sent once the home screen
        // has settled.
        installSampleAppsBut("com.example.bank");
        final MainActivity main = startSettled();
        // Known to the category database: into the Games folder.
        installApp("com.supercell.clashofclans", "Clash");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.supercell.clashofclans", false);
        AppCategory games = cellOf("com.supercell.clashofclans");
        assertEquals("Games", games.getName());
        // The Games folder had two sample apps; the new one is third and carries isSelected, the
        // flag that stands for the new marker.
        assertEquals(3, games.apps.size());
        assertTrue(games.apps.get(2).isSelected);

        // The store says Finance, that is Business, which has no folder: the first free cell.
        ArrayList<AppCategory> page = app().getAppGroups().get(2);
        // Index of the first empty cell on page 2, found before the install, which is where the
        // new app must land.
        int free = 0;
        while (!page.get(free).apps.isEmpty())
            free++;
        installApp("com.example.bank", "Bank");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.bank", false);
        // Placement waits on the store look-up, so the test polls instead of checking right after
        // the broadcast.
        assertTrue(idleUntil(() -> cellOf("com.example.bank") != null, 10));
        assertSame(cellOf("com.example.bank"), page.get(free));
        // Both the saved layout and the drawn cell must catch up before the cell's view is read.
        assertTrue(idleUntil(() -> saved().contains("com.example.bank") && shownCell(main.getWindow().getDecorView(), "Bank") != null, 10));
        View cell = shownCell(main.getWindow().getDecorView(), "Bank");
        assertEquals(View.VISIBLE, cell.findViewById(R.id.icon_new).getVisibility());

        // Tapping hides the new marker in the view, clears isSelected in the model and launches
        // the package.
        tap(cell);
        assertEquals(View.GONE, cell.findViewById(R.id.icon_new).getVisibility());
        assertEquals(false, page.get(free).apps.get(0).isSelected);
        assertEquals("com.example.bank", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void withSmartSortingOffAnAppPutInAFolderLeavesTheLayoutCheckRunning() throws Exception {
        installSampleAppsBut("com.example.bank");
        MainActivity main = startSettled();
        // key_smart is switched off only after settling; the known package still goes into its
        // Games folder.
        PreferencesHelper.putPref(R.string.key_smart, false);
        installApp("com.supercell.clashofclans", "Clash");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.supercell.clashofclans", false);
        assertEquals("Games", cellOf("com.supercell.clashofclans").getName());
        // Installed while the launcher missed its broadcast: the next home start places it.
        installApp("com.example.bank", "Bank");
        // No broadcast is sent for this install, so only the layout check that runs after the
        // restart can place it.
        restart(main);
        assertTrue(idleUntil(() -> cellOf("com.example.bank") != null, 10));
    }

    @Test
    public void updateRefreshesLabelAndActivityInPlaceAndPlacesAnAppTheLayoutLacks() throws Exception {
        installSampleApps();
        startSettled();
        AppCategory notes = cellOf("com.example.notes");
        AppInfo info = notes.apps.get(0);
        // The notes package's main activity is swapped for EditorActivity labelled Notes Pro, and
        // then an update broadcast is sent.
        shadowOf(packageManager()).removeActivity(new ComponentName("com.example.notes", "com.example.notes.MainActivity"));
        ComponentName editor = new ComponentName("com.example.notes", "com.example.notes.EditorActivity");
        ActivityInfo activity = shadowOf(packageManager()).addActivityIfNotPresent(editor);
        // nonLocalizedLabel is returned as the label as it stands, giving the new name without a
        // string resource.
        activity.nonLocalizedLabel = "Notes Pro";
        shadowOf(packageManager()).addOrUpdateActivity(activity);
        shadowOf(packageManager()).addIntentFilterForActivity(editor, launcherFilter());

        // replacing=true marks an update. The same cell and AppInfo object are kept, and only the
        // label and the activity change; AppInfo.category is expected to hold the activity class
        // name.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", true);
        assertSame(notes, cellOf("com.example.notes"));
        assertSame(info, notes.apps.get(0));
        assertEquals("Notes Pro", info.label);
        assertEquals("com.example.notes.EditorActivity", info.category);
        assertTrue(idleUntil(() -> saved().contains("Notes Pro"), 5));

        // An update of a package the layout lacks places it (database: Media, beside Radio).
        installApp("com.spotify.music", "Spotify");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.spotify.music", true);
        assertSame(cellOf("com.example.radio"), cellOf("com.spotify.music"));
        assertEquals("Media", cellOf("com.spotify.music").getName());
    }

    /**
     * Matches the launcher's query for MAIN activities in the LAUNCHER category, so the added
     * activity becomes the package's entry.
     */
    static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    @Test
    public void removedAppLeavesItsFolderAndItsRemovalTimeIsStored() throws Exception {
        installSampleApps();
        startLauncher();
        // Keeps the chess cell, a folder of two, because cellOf cannot find it after the removal.
        AppCategory games = cellOf("com.example.chess");
        long before = System.currentTimeMillis();
        shadowOf(packageManager()).removePackage("com.example.chess");
        broadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.chess", false);
        assertNull(cellOf("com.example.chess"));
        assertEquals(1, games.apps.size());
        // The removal time is stored under a key made of that number followed by the package name,
        // and must be no earlier than the time read before the removal.
        assertTrue(PreferencesHelper.getLong("2131165673com.example.chess", -1L) >= before);
        // The saved pages are rewritten on another thread, hence the wait.
        assertTrue(idleUntil(() -> !saved().contains("com.example.chess"), 5));
    }

    @Test
    public void aFullLastPageGetsANewPageThatGoesWhenItsAppIsRemoved() throws Exception {
        installSampleAppsBut("com.example.reader");
        final MainActivity main = startSettled();
        final ArrayList<ArrayList<AppCategory>> groups = app().getAppGroups();
        final int pages = groups.size();
        // Every empty cell on the last page gets a filler app, so the reader finds no free cell
        // and needs a new page.
        for (AppCategory cell : groups.get(pages - 1))
            if (cell.apps.isEmpty())
                cell.apps.add(new AppInfo("com.example.filler", "com.example.filler.MainActivity", "Filler", false, "android.resource://com.example.filler/1", false));

        installApp("com.example.reader", "Reader");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.reader", false);
        // A page is appended and indicatorButtons grows to the old page count, and the reader
        // takes the first cell of the new page.
        assertTrue(idleUntil(() -> groups.size() == pages + 1 && main.indicatorButtons.size() == pages, 10));
        assertSame(cellOf("com.example.reader"), groups.get(pages).get(0));

        shadowOf(packageManager()).removePackage("com.example.reader");
        broadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.reader", false);
        // Removing the only app on that page drops the page at once, and the saved page count
        // follows later.
        assertEquals(pages, groups.size());
        assertTrue(idleUntil(() -> PreferencesHelper.getInt("jsonSize", 0) == pages, 5));
    }

    @Test
    public void aLauncherEntryThatDoesNotResolveShowsCantAddWhileTheHomeScreenExists() throws Exception {
        installSampleApps();
        Activity main = startLauncher();
        // The package's launcher entry names an activity it does not have.
        ResolveInfo entry = new ResolveInfo();
        entry.activityInfo = new ActivityInfo();
        entry.activityInfo.packageName = "com.example.broken";
        entry.activityInfo.name = "com.example.broken.Gone";
        shadowOf(packageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.broken"), entry);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.broken", false);
        assertEquals(main.getString(R.string.cant_add_app), ShadowToast.getTextOfLatestToast());
        assertNull(cellOf("com.example.broken"));

        // A package with no launcher entry at all is left out without a word, as the code says.
        ShadowToast.reset();
        shadowOf(packageManager()).addPackage("com.example.service");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.service", false);
        assertNull(ShadowToast.getLatestToast());

        // Without the home screen nothing is shown.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.broken", false);
        assertNull(ShadowToast.getLatestToast());
    }
}
