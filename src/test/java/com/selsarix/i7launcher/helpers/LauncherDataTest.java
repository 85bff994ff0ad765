/*
 * Drives the first run through LoadingActivity and inspects the groups it yields: a list of pages,
 * each a list of cells, where a free cell has an empty apps list. Index 0 holds the dock's four
 * cells and index 1 the constant page. Later indices are the app pages, each as long as
 * ScreenParams.getCellCount(). Apps must be installed before firstRun, since the launch reads what
 * the package manager offers. Categories the database lacks are fetched from the StoreServer the
 * base class starts before each test.
 */
package com.selsarix.i7launcher.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.categories.CategoryResolver;
import com.selsarix.i7launcher.categories.PlayStoreFetcher;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The first run (CategoryLoader, CategoryResolver, CellArranger) and the stored layout
 * (LauncherDataHelper), as LoadingActivity and MainActivity run them.
 */
public class LauncherDataTest extends LauncherTest {

    private static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** LoadingActivity's first run, until it stored the install flag. */
    private static ArrayList<ArrayList<AppCategory>> firstRun() throws Exception {
        // Starts LoadingActivity from the app's LAUNCHER intent; the first run then goes on while
        // idleUntil runs the main looper.
        launch();
        // Polls every 100 ms for up to 30 seconds (300 rounds). A first run that never sets the
        // flag fails the test here rather than returning half-built groups.
        assertTrue(idleUntil(() -> PreferencesHelper.getBoolean(R.string.key_install_finished, false), 30));
        return app().getAppGroups();
    }

    private static List<String> labels(ArrayList<AppCategory> page) {
        List<String> labels = new ArrayList<>();
        // An empty cell adds null, so each label keeps its cell's index, which the index checks in
        // the tests rely on.
        for (AppCategory cell : page)
            labels.add(cell.apps.isEmpty() ? null : cell.apps.get(0).label);
        return labels;
    }

    /**
     * Searches pages, then cells, then each cell's apps in order, and returns the first cell that
     * holds the package. Any app of a folder therefore finds that folder; the result is null when
     * no cell has the package.
     */
    private static AppCategory cellOf(ArrayList<ArrayList<AppCategory>> groups, String packageName) {
        for (ArrayList<AppCategory> page : groups)
            for (AppCategory cell : page)
                for (AppInfo info : cell.apps)
                    if (packageName.equals(info.packageName))
                        return cell;
        return null;
    }

    /**
     * Apps added by installApp carry a MAIN/LAUNCHER filter, so this query lists them as the
     * system lists launcher entries.
     */
    private static List<ResolveInfo> launcherApps() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return packageManager().queryIntentActivities(intent, 0);
    }

    @Test
    public void firstRunBuildsTheDockTheConstantPageAndTheAppPages() throws Exception {
        installSampleApps();
        ArrayList<ArrayList<AppCategory>> groups = firstRun();
        int cells = ScreenParams.getCellCount();

        assertEquals(Arrays.asList("Phone", "Mail", "Browser", "Camera"), labels(groups.get(0)));
        assertEquals(Arrays.asList("Messages", "Calendar", "Photos", "Clock", "Maps", "Booster", "Be Settings",
                "Hide Apps"), labels(groups.get(1)).subList(0, 8));
        assertEquals("All Apps", labels(groups.get(1)).get(9));
        // Cell 8 of the constant page is checked by its first item's view type rather than by a
        // label.
        assertEquals(105, groups.get(1).get(8).apps.get(0).viewType);
        assertTrue(labels(groups.get(2)).contains("Shuffle"));
        // Every page except the dock is padded with empty cells to exactly the screen's cell
        // count.
        for (int page = 1; page < groups.size(); page++)
            assertEquals(cells, groups.get(page).size());
        // The launcher itself is never given a cell.
        assertNull(cellOf(groups, RuntimeEnvironment.getApplication().getPackageName()));
    }

    @Test
    public void appsAreSortedByTheDatabaseThenTheStoreIntoCategoryFolders() throws Exception {
        installSampleApps();
        installApp("com.example.blank", "Blank");
        installApp("org.unlisted.app", "Unlisted");
        ArrayList<ArrayList<AppCategory>> groups = firstRun();

        // Candy Crush from the database and Chess ("Board") from the store share the Games folder.
        AppCategory games = cellOf(groups, "com.king.candycrushsaga");
        // Candy Crush is found in the category database and Chess through the store's Board genre;
        // the equal cells show that both share one folder.
        assertEquals("Games", games.getName());
        assertEquals(games, cellOf(groups, "com.example.chess"));
        assertEquals("Tools", cellOf(groups, "com.example.notes").getName());
        assertEquals("Business", cellOf(groups, "com.example.bank").getName());
        assertEquals("News & Books", cellOf(groups, "com.example.reader").getName());
        // A page without the genre line, and a package the store doesn't know.
        assertEquals("Error", cellOf(groups, "com.example.blank").getName());
        assertEquals("Others", cellOf(groups, "org.unlisted.app").getName());
        // WhatsApp (Social in the database) is pulled out to the constant page.
        assertTrue(groups.get(1).contains(cellOf(groups, "com.whatsapp")));
    }

    @Test
    public void aStoreThatNeverAnswersLeavesTheRestUnsortedAfterFifteenSeconds() throws Exception {
        installApp("com.example.notes", "Notes");
        installApp("com.whatsapp", "WhatsApp");
        // Port 0 takes any free port. Connections reach this socket but never get a reply, and
        // try-with-resources closes it once the checks are done.
        try (ServerSocket silent = new ServerSocket(0)) {
            PlayStoreFetcher.storeUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/details?id=";
            final AtomicReference<Map<String, String>> result = new AtomicReference<>();
            // CategoryResolver runs on its own thread and reports the categories through the
            // callback; the copy keeps the map as it was at that call.
            new Thread(new CategoryResolver(launcherApps(), RuntimeEnvironment.getApplication(),
                    categories -> result.set(new HashMap<>(categories)))).start();
            // Waits up to 25 seconds, which leaves room for the resolver's fifteen-second limit.
            assertTrue(idleUntil(() -> result.get() != null, 25));
            // Notes, which needs the store, is left Unsorted, while WhatsApp still gets Social
            // from the database without any network call.
            assertEquals("Unsorted", result.get().get("com.example.notes"));
            assertEquals("Social", result.get().get("com.whatsapp"));
        }
    }

    @Test
    public void theStoreFetcherMapsGenresAndFailures() throws Exception {
        final Map<String, String> found = new HashMap<>();
        PlayStoreFetcher.PlayStoreCallback callback = found::put;
        // run() is called on the test thread, so each fetch has reported before the next line
        // runs.
        new PlayStoreFetcher("com.example.radio", callback).run();
        new PlayStoreFetcher("com.example.chess", callback).run();
        new PlayStoreFetcher("org.unlisted.app", callback).run();
        assertEquals("Media", found.get("com.example.radio"));
        assertEquals("Games", found.get("com.example.chess"));
        assertEquals("Others", found.get("org.unlisted.app"));

        // With the server stopped the request fails, and a failure maps to Others just as an
        // unknown package does.
        store.stop();
        new PlayStoreFetcher("com.example.notes", callback).run();
        assertEquals("Others", found.get("com.example.notes"));
    }

    @Test
    public void theLayoutIsSavedAndLoadedBackAndNothingStoredGivesNull() throws Exception {
        // Before any first run nothing is stored, and loading yields null rather than an empty
        // list.
        assertNull(app().getAppGroups());
        installSampleApps();
        ArrayList<ArrayList<AppCategory>> groups = firstRun();
        assertNotNull(groups);

        groups.get(2).get(0).setName("Renamed");
        // The rename exists only in memory until this call, so finding it in the loaded value
        // shows that saveData wrote it.
        LauncherDataHelper.saveData(groups);
        ArrayList<ArrayList<AppCategory>> loaded = LauncherDataHelper.loadData();
        assertEquals(groups.size(), loaded.size());
        assertEquals("Renamed", loaded.get(2).get(0).getName());
        // Comparing the label lists also checks that empty cells kept their positions.
        assertEquals(labels(groups.get(1)), labels(loaded.get(1)));

        // A page whose JSON is missing loads as a null page.
        PreferencesHelper.removePref("json1");
        // The list itself still loads, with null at index 1 for the page whose key was removed.
        assertNull(LauncherDataHelper.loadData().get(1));
    }

    @Test
    public void aNewAppJoinsItsCategoryFolderElseTheFirstFreeCellElseANewPage() throws Exception {
        installSampleApps();
        ArrayList<ArrayList<AppCategory>> groups = firstRun();

        installApp("com.supercell.clashofclans", "Clash");
        // The new app takes the same path as a real install: the resolved launch activity, then
        // createAppInfo, then placeItem.
        LauncherDataHelper.placeItem(groups, new AppCategory(LauncherDataHelper.createAppInfo(
                packageManager().resolveActivity(packageManager().getLaunchIntentForPackage("com.supercell.clashofclans"), 0),
                packageManager())));
        // Clash lands in the same cell as Candy Crush, the Games folder, instead of taking a cell
        // of its own.
        assertEquals(cellOf(groups, "com.king.candycrushsaga"), cellOf(groups, "com.supercell.clashofclans"));

        // Travel has no cell yet: the first free cell of the app pages.
        AppInfo uber = new AppInfo("com.ubercab", "com.ubercab.Main", "Uber", false, "", false);
        LauncherDataHelper.placeItem(groups, new AppCategory(uber));
        // Index 2 is the first app page, the page where Uber has to go.
        ArrayList<AppCategory> appPage = groups.get(2);
        assertTrue(appPage.contains(cellOf(groups, "com.ubercab")));

        // With every app page full, the next app opens a new page.
        for (int i = 0; i < appPage.size(); i++)
            if (appPage.get(i).apps.isEmpty())
                appPage.set(i, new AppCategory(new AppInfo("com.filler" + i, "F", "Filler", false, "", false)));
        // Once filled, the app pages have no free cell left, so Zedge must be appended as a new
        // last page at index pages.
        int pages = groups.size();
        LauncherDataHelper.placeItem(groups, new AppCategory(new AppInfo("net.zedge.android", "Z", "Zedge", false, "", false)));
        assertEquals(pages + 1, groups.size());
        assertTrue(groups.get(pages).contains(cellOf(groups, "net.zedge.android")));
    }

    @Test
    public void validationDropsGoneAppsAddsNewOnesTrimsFullPagesAndRemovesEmptyPages() throws Exception {
        installSampleApps();
        ArrayList<ArrayList<AppCategory>> groups = firstRun();
        int cells = ScreenParams.getCellCount();

        uninstallApp("com.example.bank");
        installApp("com.supercell.clashofclans", "Clash");
        // An extra cell on the constant page and an empty page.
        groups.get(1).add(new AppCategory(new AppInfo("com.example.radio", "com.example.radio.MainActivity", "Radio", false, "", false)));
        // Appends a page of empty cells, which validation then removes.
        LauncherDataHelper.addEmptyPage(groups, cells);
        int pages = groups.size();

        // The true result means validation changed the groups: it removed Bank, added Clash, cut
        // the constant page back to cells entries and dropped the empty page.
        assertTrue(LauncherDataHelper.checkDataValidation(groups));
        assertNull(cellOf(groups, "com.example.bank"));
        assertNotNull(cellOf(groups, "com.supercell.clashofclans"));
        assertEquals(cells, groups.get(1).size());
        assertEquals(pages - 1, groups.size());
        // A second pass over groups that are already valid finds nothing to change and returns
        // false.
        assertFalse(LauncherDataHelper.checkDataValidation(groups));
    }
}
