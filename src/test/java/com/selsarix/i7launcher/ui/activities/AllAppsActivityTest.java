/*
 * Tests the app drawer end to end under Robolectric: a test installs apps, starts the launcher,
 * taps the home screen's All Apps cell, checks that the started intent resolves to
 * AllAppsActivity, and builds that activity from it. Labels in the drawer's RecyclerView are read
 * by creating and binding a holder for each adapter position of a given view type, so cells off
 * screen count as well. Taps and long presses go to attached children found by their label. Apps
 * are looked up in MyApplication's app groups, which the home screen and the drawer share.
 * Uninstalls are answered with a result while the package is removed or kept, and ads pass through
 * AdManager's static lists, which the @After hook empties.
 */
package com.selsarix.i7launcher.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.adapters.AppAdapter;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AllAppsActivityTest extends LauncherTest {

    /**
     * Eight more labels with new initials; added to the samples, they make the grid too tall to
     * fit on one screen.
     */
    private static final String[] MORE_APPS = {"Alpha", "Delta", "Echo", "Golf", "Hotel", "India", "Kilo", "Zoo"};

    @After
    public void dropAds() throws Exception {
        // AdManager keeps loaded ads in static lists, which outlive a test in this process.
        StartAppNativeAd.setTestAds(null);
        // Picks only the fields whose declared type is exactly ArrayList, and reads them with a
        // null target because the lists are static.
        for (Field field : AdManager.class.getDeclaredFields())
            if (field.getType() == ArrayList.class) {
                field.setAccessible(true);
                ((ArrayList<?>) field.get(null)).clear();
            }
    }

    private static void idle(int millis) {
        // idleFor advances the main looper's clock and runs the posted and delayed work that falls
        // due within the span, such as scrolls and animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The home screen's cell whose first app has this package name. */
    private static View homeCell(View root, String name) {
        // Only a RecyclerView that is shown and backed by AppAdapter is searched, so a grid on a
        // hidden page does not match.
        if (root instanceof RecyclerView && ((RecyclerView) root).getAdapter() instanceof AppAdapter && root.isShown()) {
            RecyclerView rv = (RecyclerView) root;
            List<AppCategory> items = ((AppAdapter) rv.getAdapter()).items;
            for (int p = 0; p < items.size(); p++) {
                // findViewHolderForAdapterPosition returns null for positions that are not laid
                // out, so only cells on screen can be returned.
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(p);
                // A cell matches on its first app only, and empty cells are skipped before get(0)
                // could throw.
                if (holder != null && !items.get(p).apps.isEmpty() && items.get(p).apps.get(0).packageName.equals(name))
                    return holder.itemView;
            }
        }
        // Otherwise the search goes depth first through the children and returns the first match.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = homeCell(((ViewGroup) root).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the home screen's "All Apps" shortcut and builds the drawer it starts. */
    private static ActivityController<AllAppsActivity> openDrawer(MainActivity main) {
        // The drawer shortcut's first app carries "All Apps" as its package name, which is the
        // value homeCell matches on.
        homeCell(main.getWindow().getDecorView(), "All Apps").performClick();
        idle(300);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent is resolved through the package manager, so the check covers whatever
        // activity the system would pick, not only an explicit component.
        assertEquals(AllAppsActivity.class.getName(), packageManager().resolveActivity(intent, 0).activityInfo.name);
        // setup takes the drawer through create, start, postCreate, resume and visible; the 500 ms
        // idle lets the grid lay out before the tests read it.
        ActivityController<AllAppsActivity> drawer = Robolectric.buildActivity(AllAppsActivity.class, intent).setup();
        idle(500);
        return drawer;
    }

    private static RecyclerView grid(Activity drawer) {
        return drawer.findViewById(R.id.recyclerView);
    }

    /** The label each cell of the given view type shows, in order. */
    public static List<String> labels(RecyclerView list, int viewType) {
        List<String> labels = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            // In these tests, type 2 is an app cell, type 1 a header and type 0 a top-row cell.
            if (adapter.getItemViewType(p) != viewType)
                continue;
            // A fresh holder, bound but never attached, lets positions outside the laid-out range
            // be read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, viewType);
            adapter.bindViewHolder(holder, p);
            labels.add(((TextView) holder.itemView.findViewById(R.id.item_app_label)).getText().toString());
        }
        return labels;
    }

    public static View cell(RecyclerView list, String label) {
        // Searches only attached children, so a label scrolled off screen gives null; the first
        // match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_app_label);
            if (text != null && label.equals(text.getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    public static AppInfo app(String packageName) {
        // Walks every group, cell and app in the application's model and returns the first app
        // with this package name, or null once an uninstall has removed it.
        for (ArrayList<AppCategory> group : ((MyApplication) RuntimeEnvironment.getApplication()).getAppGroups())
            for (AppCategory cell : group)
                for (AppInfo app : cell.apps)
                    if (packageName.equals(app.packageName))
                        return app;
        return null;
    }

    /** Long-presses the cell and picks the menu entry with this title. */
    private static void menu(View cell, int title) {
        // The long press must report itself handled; the menu it opens is the latest popup window,
        // whose content is a ListView.
        assertTrue(cell.performLongClick());
        ListView entries = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Every entry whose text equals the title is clicked, not only the first one.
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (entries.getAdapter().getItem(i).toString().equals(cell.getContext().getString(title)))
                entries.performItemClick(null, i, entries.getAdapter().getItemId(i));
        idle(100);
    }

    @Test
    public void theDrawerListsEachLayoutAppOnceSortedUnderLetterHeaders() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        AllAppsActivity drawer = openDrawer(main).get();
        RecyclerView grid = grid(drawer);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        List<String> apps = labels(grid, 2);
        List<String> expected = new ArrayList<>();
        for (String[] app : SAMPLE_APPS)
            expected.add(app[1]);
        // Equal sizes together with containsAll show that each sample label appears exactly once,
        // given the sample labels are distinct.
        assertEquals(expected.size(), apps.size());
        assertTrue(apps.containsAll(expected));
        // Only first characters are compared, so this check covers order by initial; the test on
        // whole labels is further down.
        for (int i = 1; i < apps.size(); i++)
            assertTrue(apps.get(i - 1).charAt(0) <= apps.get(i).charAt(0));
        // The top row: the shortcuts header and, without ads, blank cells.
        RecyclerView.Adapter adapter = grid.getAdapter();
        // With no ads loaded, the first eight positions hold the shortcuts header followed by
        // seven type-0 cells.
        assertEquals(1, adapter.getItemViewType(0));
        for (int p = 1; p < 8; p++)
            assertEquals(0, adapter.getItemViewType(p));
        // The shortcuts header has an empty label and comes before the two section headers.
        assertEquals(Arrays.asList("", "B - N", "R - W"), labels(grid, 1));
    }

    @Test
    public void hiddenAppsShowOnlyWhileTheSettingAllowsIt() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        // Disables the app directly in the shared model; while key_visible_in_search keeps its
        // default, the drawer still lists it.
        app("com.example.notes").isDisabled = true;
        assertTrue(labels(grid(openDrawer(main).get()), 2).contains("Notes"));
        PreferencesHelper.putPref(R.string.key_visible_in_search, false);
        // With the preference off, a drawer opened again from the same home screen leaves Notes
        // out.
        assertFalse(labels(grid(openDrawer(main).get()), 2).contains("Notes"));
    }

    @Test
    public void theLetterBarHasALetterASectionScrollsToItAndGrowsTheVisibleOnes() throws Exception {
        installSampleApps();
        for (String label : MORE_APPS)
            installApp("com.example." + label.toLowerCase(), label);
        AllAppsActivity drawer = openDrawer(startLauncher()).get();
        RecyclerView grid = grid(drawer);
        // Collects each app's initial once, in listed order; the letter bar must show exactly this
        // string.
        StringBuilder initials = new StringBuilder();
        for (String label : labels(grid, 2))
            if (initials.indexOf(label.substring(0, 1)) < 0)
                initials.append(label.charAt(0));
        LinearLayout bar = drawer.findViewById(R.id.abc);
        StringBuilder letters = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++)
            letters.append(((TextView) bar.getChildAt(i)).getText());
        assertEquals(initials.toString(), letters.toString());

        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        int last = grid.getAdapter().getItemCount() - 1;
        // The list has to overflow the screen, otherwise scrolling to the last section would prove
        // nothing.
        assertTrue(layout.findLastVisibleItemPosition() < last);
        View first = bar.getChildAt(0), z = bar.getChildAt(bar.getChildCount() - 1);
        z.performClick();
        // 2000 ms lets the scroll toward the tapped letter's section finish, leaving the last item
        // in view.
        idle(2000);
        assertEquals(last, layout.findLastVisibleItemPosition());
        // Letters of sections in view get weight 3 and the others 2, so the tapped last letter
        // grows and the first letter, now scrolled away, does not.
        assertEquals(3f, ((LinearLayout.LayoutParams) z.getLayoutParams()).weight, 0);
        assertEquals(2f, ((LinearLayout.LayoutParams) first.getLayoutParams()).weight, 0);
    }

    @Test
    public void namesSortByTheWholeLabelIgnoringCase() throws Exception {
        installSampleApps();
        // Three labels share the initial H but differ in case and second letter; package names
        // take the first two letters lower-cased, for example com.example.hm.
        for (String label : new String[]{"hm Middle", "Hz Last", "Ha First"})
            installApp("com.example." + label.substring(0, 2).toLowerCase(), label);
        List<String> apps = labels(grid(openDrawer(startLauncher()).get()), 2);
        List<String> sorted = new ArrayList<>(apps);
        // Case-insensitive order is Ha First, hm Middle, Hz Last, whereas case-sensitive order
        // would put "hm Middle" last.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, apps);
    }

    /** Sample apps, more apps, and a section of a lower-case name and one of a digit. */
    public static void installAppsOfEachKindOfSection() {
        installSampleApps();
        for (String label : MORE_APPS)
            installApp("com.example." + label.toLowerCase(), label);
        // A label with a lower-case initial and one that starts with a digit, each forming its own
        // kind of section.
        installApp("com.example.fox", "fox fm");
        installApp("com.example.tiles", "2048 Tiles");
    }

    /** The adapter position of the app cell labelled so. */
    public static int position(RecyclerView list, String label) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            // Binds positions the same way labels does and returns the first app cell with this
            // label; it throws when none matches, so the failure names the label.
            if (adapter.getItemViewType(p) != 2)
                continue;
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 2);
            adapter.bindViewHolder(holder, p);
            if (label.contentEquals(((TextView) holder.itemView.findViewById(R.id.item_app_label)).getText()))
                return p;
        }
        throw new AssertionError("no cell " + label);
    }

    /** Scrolls the app's row to the top, its section's header out of view, and gives the bar's letter. */
    public static TextView letterWithOnlyItsAppsInView(Activity list, String app, String letter) {
        RecyclerView grid = list.findViewById(R.id.recyclerView);
        ((GridLayoutManager) grid.getLayoutManager()).scrollToPositionWithOffset(position(grid, app), 0);
        idle(500);
        LinearLayout bar = list.findViewById(R.id.abc);
        // Returns the first letter in the bar whose text equals the given one.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (letter.contentEquals(((TextView) bar.getChildAt(i)).getText()))
                return (TextView) bar.getChildAt(i);
        throw new AssertionError("no letter " + letter);
    }

    @Test
    public void theLetterOfALowerCaseOrDigitSectionGrowsWithItsApps() throws Exception {
        installAppsOfEachKindOfSection();
        AllAppsActivity drawer = openDrawer(startLauncher()).get();
        for (String[] section : new String[][]{{"2048 Tiles", "#"}, {"fox fm", "F"}}) {
            // "2048 Tiles" falls under "#" and "fox fm" under "F"; each letter must grow to weight
            // 3 while only its own apps are in view.
            TextView letter = letterWithOnlyItsAppsInView(drawer, section[0], section[1]);
            assertEquals(section[1], 3f, ((LinearLayout.LayoutParams) letter.getLayoutParams()).weight, 0);
        }
    }

    @Test
    public void searchFiltersByNameAndShowsNotFound() throws Exception {
        installSampleApps();
        AllAppsActivity drawer = openDrawer(startLauncher()).get();
        RecyclerView grid = grid(drawer);
        SearchView search = drawer.findViewById(R.id.searchview);
        View notFound = drawer.findViewById(R.id.not_found);
        drawer.findViewById(R.id.searchBtn).performClick();
        // The search button must move focus into the query's text field.
        assertTrue(search.findViewById(R.id.search_src_text).hasFocus());
        search.setQuery("eS", false);
        // "eS" matches both Chess and Notes, so matching ignores case and looks inside the label,
        // not only at its start.
        assertEquals(Arrays.asList("Chess", "Notes"), labels(grid, 2));
        assertEquals(View.GONE, notFound.getVisibility());
        search.setQuery("xyz", false);
        assertEquals(0, labels(grid, 2).size());
        assertEquals(View.VISIBLE, notFound.getVisibility());
        search.setQuery("  ", false);
        // A query of blank spaces acts like an empty one, showing all eight sample apps and hiding
        // the not-found view.
        assertEquals(8, labels(grid, 2).size());
        assertEquals(View.GONE, notFound.getVisibility());
    }

    @Test
    public void searchingTheWebOpensTheBrowserOnTheQuery() throws Exception {
        installSampleApps();
        AllAppsActivity drawer = openDrawer(startLauncher()).get();
        ((SearchView) drawer.findViewById(R.id.searchview)).setQuery("chess openings", false);
        ((ViewGroup) drawer.findViewById(R.id.not_found)).getChildAt(1).performClick();
        Intent browser = shadowOf(drawer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The query reaches the browser as the q parameter of an https URI, spaces included after
        // decoding.
        assertEquals("chess openings", browser.getData().getQueryParameter("q"));
        assertEquals("https", browser.getData().getScheme());
    }

    @Test
    public void aTapLaunchesTheAppAndCountsTheLaunch() throws Exception {
        installSampleApps();
        AllAppsActivity drawer = openDrawer(startLauncher()).get();
        // The rank is read from the shared model before and after the tap, so the tap must add
        // exactly one.
        int rank = app("com.example.notes").rank;
        cell(grid(drawer), "Notes").performClick();
        idle(300);
        Intent launched = shadowOf(drawer).getNextStartedActivity();
        assertEquals("com.example.notes", launched.getComponent().getPackageName());
        assertEquals(rank + 1, app("com.example.notes").rank);
    }

    @Test
    public void theLongPressMenuShowsAppInfoAndUninstallsUnlessCancelled() throws Exception {
        installSampleApps();
        ActivityController<AllAppsActivity> controller = openDrawer(startLauncher());
        AllAppsActivity drawer = controller.get();
        RecyclerView grid = grid(drawer);
        menu(cell(grid, "Notes"), R.string.menu_app_info);
        Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // App info opens the system's details page for the package, named by a package: URI.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.notes", info.getDataString());

        // A cancelled uninstall keeps Notes, while an accepted one, with the package removed,
        // drops it from both the grid and the model.
        uninstall(controller, "Notes", Activity.RESULT_CANCELED);
        assertTrue(labels(grid, 2).contains("Notes"));
        uninstall(controller, "Notes", Activity.RESULT_OK);
        assertFalse(labels(grid, 2).contains("Notes"));
        assertNull(app("com.example.notes"));
        LinearLayout bar = drawer.findViewById(R.id.abc);
        StringBuilder letters = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++)
            letters.append(((TextView) bar.getChildAt(i)).getText());
        // With Notes gone, its initial has no apps left and drops out of the letter bar.
        assertEquals("BCRW", letters.toString());
    }

    @Test
    public void aCancelledUninstallInTheDrawerLeavesTheHomeLayout() throws Exception {
        MainActivity main = uninstallInTheDrawerAfterACancelledHomeUninstall(Activity.RESULT_CANCELED);
        assertNotNull(app("com.whatsapp"));
        assertNotNull(homeCell(main.getWindow().getDecorView(), "com.whatsapp"));
    }

    @Test
    public void anUninstallAcceptedInTheDrawerLeavesTheCellOfACancelledHomeUninstall() throws Exception {
        MainActivity main = uninstallInTheDrawerAfterACancelledHomeUninstall(Activity.RESULT_OK);
        assertNotNull(app("com.whatsapp"));
        assertNotNull(homeCell(main.getWindow().getDecorView(), "com.whatsapp"));
        assertNull(app("com.example.notes"));
        assertNull(homeCell(main.getWindow().getDecorView(), "com.example.notes"));
    }

    /** X on WhatsApp's home cell, cancelled; then Notes' uninstall from the drawer, answered with the result; back home. */
    @SuppressWarnings("unchecked")
    private static MainActivity uninstallInTheDrawerAfterACancelledHomeUninstall(int result) throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        // The X on the home cell starts an uninstall for a result, which is answered as cancelled,
        // so WhatsApp stays installed.
        homeCell(main.getWindow().getDecorView(), "com.whatsapp").findViewById(R.id.icon_x).performClick();
        ShadowActivity.IntentForResult home = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(home.intent, Activity.RESULT_CANCELED, null);
        // Reads the controller Robolectric keeps for main, so the launcher can be paused and
        // stopped while the drawer is in front, then brought back.
        ActivityController<MainActivity> controller = (ActivityController<MainActivity>) ReflectionHelpers.getField(shadowOf(main), "controller");
        controller.pause().stop();
        uninstall(openDrawer(main), "Notes", result);
        controller.restart().resume();
        // The 1000 ms idle lets the home screen finish refreshing after restart and resume before
        // the callers look for cells.
        idle(1000);
        return main;
    }

    /** Uninstall from the long-press menu; the system's uninstaller answers with the result. */
    private static void uninstall(ActivityController<AllAppsActivity> controller, String label, int result) {
        AllAppsActivity drawer = controller.get();
        menu(cell(grid(drawer), label), R.string.menu_uninstall);
        ShadowActivity.IntentForResult uninstall = shadowOf(drawer).getNextStartedActivityForResult();
        // The request code and the Notes package URI are checked here, so uninstalling any other
        // label fails these assertions.
        assertEquals(2, uninstall.requestCode);
        assertEquals("package:com.example.notes", uninstall.intent.getDataString());
        // The drawer pauses before the result and resumes after it, as it would behind the system
        // uninstaller; the package is removed only for RESULT_OK, so the drawer sees it gone on
        // resume.
        controller.pause();
        if (result == Activity.RESULT_OK)
            shadowOf(packageManager()).removePackage("com.example.notes");
        shadowOf(drawer).receiveResult(uninstall.intent, result, null);
        controller.resume();
        idle(500);
    }

    /** Hands the StartApp stand-in four ads and has AdManager load them. */
    private static List<NativeAdDetails> loadAds() {
        List<NativeAdDetails> ads = new ArrayList<>();
        // Four ads, com.example.ad1 to ad4 titled Offer 1 to Offer 4, each with the star drawable
        // as its image URI and a rating of 4.
        for (int i = 1; i <= 4; i++)
            ads.add(new NativeAdDetails("com.example.ad" + i, "Offer " + i,
                    "android.resource://com.selsarix.i7launcher/" + R.drawable.ic_star, 4f, null));
        // setTestAds supplies the list that AdManager.loadOffers then loads into its static lists.
        StartAppNativeAd.setTestAds(ads);
        AdManager.loadOffers(RuntimeEnvironment.getApplication());
        idle(100);
        return ads;
    }

    /** Each cell of the top row opens the ad it shows. */
    private static void adCellsOpenTheirOwnAds(int columns) throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        List<NativeAdDetails> ads = loadAds();
        RecyclerView grid = grid(openDrawer(main).get());
        assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        int shown = 0;
        for (NativeAdDetails ad : ads) {
            // Only ads whose cells are on screen are tapped, and each tap must count one click on
            // that same ad, so a cell bound to the wrong ad fails.
            View cell = cell(grid, ad.getTitle());
            if (cell == null)
                continue;
            shown++;
            cell.performClick();
            idle(300);
            assertEquals(ad.getTitle(), 1, ad.clickCount);
        }
        // The top row shows one ad per column, up to the four loaded: 3 columns show 3, while 5
        // columns still show 4.
        assertEquals(Math.min(columns, ads.size()), shown);
    }

    @Test
    public void aShortcutCellBoundAgainToAnAdWithoutAnImageShowsNoIcon() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        StartAppNativeAd.setTestAds(Arrays.asList(new NativeAdDetails("com.example.ad1", "Offer 1",
                "android.resource://com.selsarix.i7launcher/" + R.drawable.ic_star, 4f, null), new NativeAdDetails("com.example.ad2", "Offer 2", null, 4f, null)));
        AdManager.loadOffers(RuntimeEnvironment.getApplication());
        idle(100);
        RecyclerView grid = grid(openDrawer(main).get());
        // A list scrolled away and back binds its shortcut cells again, in any order.
        RecyclerView.ViewHolder shortcut = grid.getChildViewHolder(cell(grid, "Offer 1"));
        // Binds the Offer 1 holder to Offer 2's position; the icon must then be cleared rather
        // than keep the star from the earlier binding.
        grid.getAdapter().bindViewHolder(shortcut, grid.getChildAdapterPosition(cell(grid, "Offer 2")));
        idle(500);
        assertNull(((ImageView) shortcut.itemView.findViewById(R.id.item_app_icon)).getDrawable());
    }

    @Test
    public void shortcutCellsOpenTheirOwnAds() throws Exception {
        adCellsOpenTheirOwnAds(4);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-xxhdpi")
    public void aNarrowScreenHasThreeColumnsWhoseAdCellsOpenTheirOwnAds() throws Exception {
        adCellsOpenTheirOwnAds(3);
    }

    @Test
    @Config(qualifiers = "w420dp-h640dp-xxhdpi")
    public void aWideScreenHasFiveColumnsWhoseAdCellsOpenTheirOwnAds() throws Exception {
        adCellsOpenTheirOwnAds(5);
        // The screen turns back to a phone's width; the launcher starts anew on it.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        RecyclerView grid = grid(openDrawer(startLauncher()).get());
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
