/*
 * Robolectric tests that drive the launcher's home screen through clicks, key presses, synthetic
 * one- and two-finger drags and lifecycle calls, and then check the intents it starts, the views
 * it adds or removes, and its static state. Every test builds the home screen through the
 * inherited installSampleApps and startLauncher. It then acts only through the helpers here. Each
 * helper advances the main looper's clock afterwards, so delayed work the activity posts has run
 * before any assertion. Started intents form a queue that the helpers pop, so tests drain it first
 * when only later starts matter. resetHomeStatics runs around every test because the pager
 * fragments, page index, editing mode and folder flags all live in static fields.
 */
package com.selsarix.i7launcher.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.activities.dialogs.SetAsDefaultActivity;
import com.selsarix.i7launcher.ui.activities.hideapps.HideAppsIntroActivity;
import com.selsarix.i7launcher.ui.activities.settings.SettingsActivity;
import com.selsarix.i7launcher.ui.adapters.AppAdapter;
import com.selsarix.i7launcher.ui.customviews.EnlargedFolderView;
import com.selsarix.i7launcher.ui.customviews.HiddenAppsFolderView;
import com.selsarix.i7launcher.ui.customviews.MainSectionsViewPager;
import com.selsarix.i7launcher.ui.pager.PagerAdapter;
import com.selsarix.i7launcher.ui.transform.unused.CubeInTransformer;
import com.startapp.android.publish.StartAppAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/** The home screen as the first start leaves it: section 0 holds WhatsApp, section 1 the Games folder. */
public class HomeScreenTest extends LauncherTest {

    /**
     * Running both before and after means even a test that fails halfway leaves nothing behind.
     * The pager's fragment cache is a private static, so it is reached by reflection through its
     * field name; renaming that field breaks this reset at run time, not at compile time.
     */
    @Before
    @After
    public void resetHomeStatics() {
        // The app keeps these in statics, which outlive one test in the same class loader; a new
        // process starts with them as here.
        ((SparseArray<?>) ReflectionHelpers.getStaticField(PagerAdapter.class, "fragments")).clear();
        MainActivity.sTempCurrentPage = 0;
        MainActivity.sWobbleMode = false;
        EnlargedFolderView.isEnlarged = false;
        HiddenAppsFolderView.isEnlarged = false;
        SetAsDefaultActivity.launchCount = 0;
        // Cleared so the back-key test's assertSame can only match a request made during that
        // test.
        StartAppAd.lastShownFrom = null;
    }

    /**
     * Robolectric's main looper runs posted work only when told to; idleFor moves its clock
     * forward by ms and runs every task that comes due, including delayed ones.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each call removes and returns the oldest intent the activity started, and returns null once
     * none are left.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Pops until the queue is empty, so later assertions see only intents started after this
     * point; start-up can leave some, such as the set-as-default prompt.
     */
    private static void clearStarted(Activity activity) {
        while (nextStarted(activity) != null) ;
    }

    /**
     * performClick calls the click listener directly, with no touch events, so gesture handling on
     * the pager is bypassed; the 300 ms idle lets the click's posted work run.
     */
    private static void tap(View cell) {
        cell.performClick();
        idle(300);
    }

    /**
     * Both halves are sent because Activity runs onBackPressed on the up of a tracked down, so a
     * lone down would do nothing for Back.
     */
    private static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(1000);
    }

    /** The cell of an app (by package) or folder (by name) on the shown page or in the dock. */
    private static View cell(MainActivity main, String name) {
        // The shown page is the RecyclerView of the fragment that the adapter holds for the
        // current item; the dock is searched after it, so a match on the page wins.
        MainSectionsViewPager pager = main.getViewPager();
        RecyclerView page = ((PagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).recyclerView;
        for (RecyclerView grid : new RecyclerView[]{page, (RecyclerView) main.findViewById(R.id.bottomRecyclerView)}) {
            // Only laid-out children are searched, so a cell that is scrolled off or not yet bound
            // is not found and the method returns null.
            for (int i = 0; i < grid.getChildCount(); i++) {
                View v = grid.getChildAt(i);
                // getChildAdapterPosition maps the child view back to its index in the adapter's
                // items, which gives the cell's data rather than its view.
                AppCategory c = ((AppAdapter) grid.getAdapter()).items.get(grid.getChildAdapterPosition(v));
                // A cell holding more than one app is matched by its name, and one holding exactly
                // one app by that app's package; for example the Games folder matches "Games" and
                // the WhatsApp cell matches "com.whatsapp". An empty cell matches nothing.
                if (c.apps.size() > 1 ? name.equals(c.getName()) : c.apps.size() == 1 && name.equals(c.apps.get(0).packageName))
                    return v;
            }
        }
        // Callers pass the result straight to tap, so a name that is not shown fails there with a
        // NullPointerException.
        return null;
    }

    /** A finger drag (or several fingers side by side) from one point to another, lifted at the end if asked. */
    private static void drag(View view, int fingers, float x0, float y0, float x1, float y1, boolean lift) {
        // Every event in the gesture shares this down time, and each step's event time is 20 ms
        // later than the one before.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
        }
        // Eleven samples interpolate linearly from start to end, and finger i sits 150 px to the
        // right of finger 0. For 900 to 100 at step 5, finger 0 is at 500 and finger 1 at 650.
        for (int step = 0; step <= 10; step++) {
            for (int i = 0; i < fingers; i++) {
                coords[i].x = x0 + (x1 - x0) * step / 10 + 150 * i;
                coords[i].y = y0 + (y1 - y0) * step / 10;
            }
            // The down event carries only the first finger; every move after it carries all of
            // them.
            int count = step == 0 ? 1 : fingers;
            int action = step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            // Pointer index 1, shifted into the action bits, marks the second finger as the one
            // going down, so a two-finger gesture starts as down followed by pointer-down.
            if (step == 0 && fingers > 1)
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN
                        | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The up event, at 220 ms and just after the last move at 200, carries only the first
        // pointer at its final position. When lift is false the gesture stays open, which the
        // pull-down search bar tests rely on.
        if (lift)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle(1000);
    }

    /**
     * Returns the index of the single checked indicator, -1 if none is checked and -2 if more than
     * one is. So [off, on, off] gives 1 and [on, on] gives -2, and asserting 0 or 1 also proves
     * that exactly one button is checked.
     */
    private static int checkedIndicator(MainActivity main) {
        int checked = -1;
        for (int i = 0; i < main.indicatorButtons.size(); i++)
            if (main.indicatorButtons.get(i).isChecked())
                checked = checked == -1 ? i : -2;
        return checked;
    }

    private static int shownSection(MainActivity main) {
        // Pager items can differ from sections when infinite scroll is on (first - 1 still shows
        // section 1), so tests compare sections rather than raw items.
        return PagerAdapter.getSecNum(main.getViewPager().getCurrentItem());
    }

    private static boolean placed(MyApplication app, String packageName) {
        // Walks every page, cell and app looking for the package. A
        // ConcurrentModificationException returns false, so the polling caller simply tries again.
        try {
            for (ArrayList<AppCategory> page : app.getAppGroups())
                for (AppCategory cell : page)
                    for (AppInfo info : cell.apps)
                        if (packageName.equals(info.packageName))
                            return true;
        } catch (ConcurrentModificationException e) {
            // the check on its thread is still placing apps
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<MainActivity> controller(MainActivity main) {
        // The shadow keeps the ActivityController that built the activity in a private field, read
        // here by name, so tests can drive newIntent, pause, stop, restart and recreate on the
        // same instance.
        return (ActivityController<MainActivity>) ReflectionHelpers.getField(shadowOf(main), "controller");
    }

    private static void home(MainActivity main) {
        // Delivers a MAIN/HOME intent to the running activity through onNewIntent, then waits 2 s
        // for whatever that posts.
        controller(main).newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        idle(2000);
    }

    private static void swipeToNextPage(MainActivity main) {
        // An 800 px right-to-left drag across the middle at y 700 moves to the next page;
        // swipeToPreviousPage mirrors it.
        drag(main.getViewPager(), 1, 900, 700, 100, 700, true);
    }

    private static void swipeToPreviousPage(MainActivity main) {
        drag(main.getViewPager(), 1, 100, 700, 900, 700, true);
    }

    /** Opens the Games folder of the shown page (section 1). */
    private static void openGamesFolder(MainActivity main) {
        // cell returns null unless the Games folder is on the shown page, so callers must first be
        // on section 1. The assertion proves that the enlarged folder view was added.
        tap(cell(main, "Games"));
        idle(1000);
        assertNotNull(main.findViewById(R.id.enlarge_folder));
    }

    @Test
    public void tappingAnAppLaunchesItExceptWhileEditingOrWithAFolderOpen() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        clearStarted(main);
        tap(cell(main, "com.whatsapp"));
        Intent launch = nextStarted(main);
        assertEquals("com.whatsapp", launch.getComponent().getPackageName());
        // The launch intent must carry the launcher category, not just the package.
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));

        // A long press starts editing; a tap then launches nothing, until Back stops editing.
        assertTrue(cell(main, "com.whatsapp").performLongClick());
        assertTrue(MainActivity.sWobbleMode);
        tap(cell(main, "com.whatsapp"));
        assertNull(nextStarted(main));
        key(main, KeyEvent.KEYCODE_BACK);
        assertFalse(MainActivity.sWobbleMode);

        // With a folder open, a tap on a home cell only closes the folder.
        swipeToNextPage(main);
        openGamesFolder(main);
        // Tapping the bank app's cell while the folder is open must close the folder and start
        // nothing.
        tap(cell(main, "com.example.bank"));
        assertNull(main.findViewById(R.id.enlarge_folder));
        assertNull(nextStarted(main));

        // A package with no launch intent any more starts nothing and does not fail.
        shadowOf(packageManager()).removePackage("com.example.bank");
        tap(cell(main, "com.example.bank"));
        assertNull(nextStarted(main));
    }

    @Test
    public void tappingABuiltInShortcutStartsItsScreenOrIntent() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        clearStarted(main);
        tap(cell(main, "All Apps"));
        assertEquals(AllAppsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        tap(cell(main, "Be Settings"));
        assertEquals(SettingsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        tap(cell(main, "Hide Apps"));
        assertEquals(HideAppsIntroActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        tap(cell(main, "Phone"));
        assertEquals(Intent.ACTION_DIAL, nextStarted(main).getAction());
        tap(cell(main, "Clock"));
        assertEquals(android.provider.AlarmClock.ACTION_SET_ALARM, nextStarted(main).getAction());

        // No app answers the browser intent here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(cell(main, "Browser"));
        assertEquals(main.getString(R.string.app_not_supported), ShadowToast.getTextOfLatestToast());

        // A game shortcut needs the network.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the no-connection case.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Called directly with the header label, so no home cell is needed for this shortcut.
        main.onHeaderItemSelected("Online Games");
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));
    }

    @Test
    public void swipingPagesWrapsAroundChecksTheIndicatorAndUsesTheChosenEffect() throws Exception {
        // Value 3 of the scroll-animation preference must give a CubeInTransformer, which is read
        // from the pager's private mPageTransformer field.
        PreferencesHelper.putPref(R.string.key_scroll_animation, 3);
        installSampleApps();
        MainActivity main = startLauncher();
        MainSectionsViewPager pager = main.getViewPager();
        assertTrue(ReflectionHelpers.getField(pager, "mPageTransformer") instanceof CubeInTransformer);
        // With infinite scroll the starting item is not 0, which is why first - 1 exists.
        int first = pager.getCurrentItem();
        assertEquals(0, shownSection(main));
        assertEquals(0, checkedIndicator(main));

        swipeToNextPage(main);
        assertEquals(first + 1, pager.getCurrentItem());
        assertEquals(1, shownSection(main));
        assertEquals(1, checkedIndicator(main));
        // Two backward swipes from first + 1 land on first - 1, past the start of the pages.
        swipeToPreviousPage(main);
        swipeToPreviousPage(main);
        // Left of the first page comes the last one.
        assertEquals(first - 1, pager.getCurrentItem());
        assertEquals(1, shownSection(main));
        assertEquals(1, checkedIndicator(main));

        // Back on the far-left item (0) closes the open folder and re-centres the pager.
        openGamesFolder(main);
        // setCurrentItem(0) jumps straight to the far-left item, which no swipe in this test could
        // reach.
        pager.setSwipeEnabled(true);
        pager.setCurrentItem(0);
        key(main, KeyEvent.KEYCODE_BACK);
        assertNull(main.findViewById(R.id.enlarge_folder));
        assertEquals(2 * 10_000, pager.getCurrentItem());
    }

    @Test
    public void withoutInfiniteScrollThePagesEndAtTheLastOne() throws Exception {
        // With infinite scroll off, the adapter has exactly one item per section, so the items are
        // 0 and 1 and swipes past either end stay put.
        PreferencesHelper.putPref(R.string.key_infinite_scroll, false);
        installSampleApps();
        MainActivity main = startLauncher();
        MainSectionsViewPager pager = main.getViewPager();
        assertEquals(2, pager.getAdapter().getCount());
        swipeToPreviousPage(main);
        assertEquals(0, pager.getCurrentItem());
        swipeToNextPage(main);
        swipeToNextPage(main);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, checkedIndicator(main));
    }

    @Test
    public void homePressedClosesTheFolderStopsEditingAndGoesToTheFirstPage() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        int first = main.getViewPager().getCurrentItem();
        // The long press turns editing on before the folder opens, so one home intent has to undo
        // editing, the open folder and the page all together.
        assertTrue(cell(main, "com.whatsapp").performLongClick());
        swipeToNextPage(main);
        openGamesFolder(main);
        home(main);
        assertNull(main.findViewById(R.id.enlarge_folder));
        assertFalse(MainActivity.sWobbleMode);
        assertEquals(first, main.getViewPager().getCurrentItem());
        assertEquals(0, checkedIndicator(main));
    }

    @Test
    public void backClosesFoldersOrAsksForTheInterstitialAndMenuOpensSettings() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        // Cleared again after start-up, so only requests made by this test's Back presses count.
        StartAppAd.lastShownFrom = null;
        swipeToNextPage(main);
        openGamesFolder(main);
        key(main, KeyEvent.KEYCODE_BACK);
        assertNull(main.findViewById(R.id.enlarge_folder));
        assertNull(StartAppAd.lastShownFrom);

        // The hidden-apps folder opens over the home screen as PassCodeActivity opens it.
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.content_frame);
        // Built the same way PassCodeActivity builds it; the view adds itself to the frame it is
        // given, which the next assertion checks.
        new HiddenAppsFolderView(RuntimeEnvironment.getApplication(), frame);
        idle(1000);
        assertNotNull(main.findViewById(R.id.enlarge_hidden_folder));
        key(main, KeyEvent.KEYCODE_BACK);
        assertNull(main.findViewById(R.id.enlarge_hidden_folder));
        // Closing the hidden-apps folder must also drop the activity's reference to the enlarged
        // folder.
        assertNull(main.enlargedFolderView);
        assertNull(StartAppAd.lastShownFrom);

        // Nothing open: the Facebook interstitial never loads, so StartApp is asked.
        key(main, KeyEvent.KEYCODE_BACK);
        assertSame(main, StartAppAd.lastShownFrom);

        clearStarted(main);
        // Menu must open the launcher's own settings screen.
        key(main, KeyEvent.KEYCODE_MENU);
        assertEquals(SettingsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void firstLaunchRevealsOnceThenAsksToBeTheDefaultLauncher() throws Exception {
        // A second activity with a MAIN/HOME/DEFAULT filter makes more than one home app resolve,
        // which is the case in which the prompt is expected.
        ComponentName otherHome = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf(packageManager()).addActivityIfNotPresent(otherHome);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packageManager()).addIntentFilterForActivity(otherHome, homeFilter);
        installSampleApps();
        MainActivity main = startLauncher();
        assertEquals(View.VISIBLE, main.findViewById(R.id.content_frame).getVisibility());
        // After start-up the first-launch flag must be stored as false; the default passed is
        // true, so a missing key would fail the test.
        assertFalse(PreferencesHelper.getBoolean(R.string.key_is_first_launch, true));
        boolean prompted = false;
        // Drains every started intent and notes whether any targets SetAsDefaultActivity; intents
        // with only an action have no component and are skipped by the null check.
        for (Intent started; (started = nextStarted(main)) != null; )
            prompted |= started.getComponent() != null
                    && SetAsDefaultActivity.class.getName().equals(started.getComponent().getClassName());
        assertTrue(prompted);

        // A later home screen neither reveals nor asks again.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
        assertEquals(View.VISIBLE, later.findViewById(R.id.content_frame).getVisibility());
        assertNull(nextStarted(later));
    }

    @Test
    public void stopSavesTheLayoutAndPageAndStartRefreshesThePagerFromTheCheckedLayout() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        swipeToNextPage(main);
        final MyApplication app = (MyApplication) main.getApplication();
        // A page left empty, as a drag leaves one, is part of the layout saved on stop.
        LauncherDataHelper.addEmptyPage(app.getAppGroups(), ScreenParams.getCellCount());
        // ActivityController needs pause before stop; the stop records the page and saves the
        // layout.
        controller(main).pause().stop();
        assertEquals(1, MainActivity.sTempCurrentPage);
        // Saving finishes later than stop, so this polls, with a limit of 10, until the stored
        // jsonSize reads 4.
        assertTrue(idleUntil(() -> PreferencesHelper.getInt("jsonSize", 0) == 4, 10));

        // Meanwhile an app was installed; the start checks the layout, drops the empty page and
        // places the new app.
        installApp("com.example.blank", "Blank");
        // restart().resume() runs onRestart, onStart and onResume, which check the layout again.
        controller(main).restart().resume();
        // Polled because placing the app runs on another thread: two indicator buttons show that
        // the empty page is gone, and placed shows that the new app has a cell.
        assertTrue(idleUntil(() -> main.indicatorButtons.size() == 2 && placed(app, "com.example.blank"), 40));
        assertEquals(2, PagerAdapter.pageCount);
        assertEquals(1, shownSection(main));
        assertEquals(1, checkedIndicator(main));
    }

    @Test
    public void aRecreatedHomeScreenKeepsItsPage() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        swipeToNextPage(main);
        // Turning the phone builds the home screen anew: it shows the same page, also after a stop.
        main = controller(main).recreate().get();
        idle(1000);
        assertEquals(1, shownSection(main));
        restart(main);
        assertEquals(1, shownSection(main));
    }

    @Test
    public void gesturesOpenMoreSettingsHiddenAppsAndTheSearchBar() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        MainSectionsViewPager pager = main.getViewPager();
        clearStarted(main);
        // A two-finger drag down from y 200 to 1400 opens MoreActivity, and the same drag upwards
        // opens the hidden-apps intro.
        drag(pager, 2, 300, 200, 300, 1400, true);
        assertEquals(MoreActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        drag(pager, 2, 300, 1400, 300, 200, true);
        assertEquals(HideAppsIntroActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // The pull-down search bar is off by default.
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.content_frame);
        int children = frame.getChildCount();
        // With the preference off, a held one-finger pull adds no view to the frame.
        drag(pager, 1, 300, 200, 300, 600, false);
        assertEquals(children, frame.getChildCount());
        PreferencesHelper.putPref(R.string.key_g2, true);
        drag(pager, 1, 300, 200, 300, 600, false);
        // The bar is added as the frame's last child, at the old child count, and wraps the
        // SearchView as its first child.
        View bar = frame.getChildAt(children);
        SearchView search = (SearchView) ((ViewGroup) bar).getChildAt(0);
        search.setQuery("chess openings", true);
        Intent web = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Submitting the query starts a web view intent with the space encoded as %20.
        assertTrue(web.getDataString().endsWith("q=chess%20openings"));
        assertEquals("https", web.getData().getScheme());

        // A short pull goes on lift; a full one leaves the bar open until a later touch lifts.
        drag(pager, 1, 300, 1000, 300, 1000, true);
        assertEquals(children, frame.getChildCount());
        // A 400 px pull removes its bar on lift, but the 1200 px pull that follows keeps its bar
        // after lifting.
        drag(pager, 1, 300, 200, 300, 600, true);
        assertEquals(children, frame.getChildCount());
        drag(pager, 1, 300, 200, 300, 1400, true);
        assertEquals(children + 1, frame.getChildCount());
        drag(pager, 1, 300, 1000, 300, 1000, true);
        assertEquals(children, frame.getChildCount());

        // Gestures turned off in the settings do nothing.
        PreferencesHelper.putPref(R.string.key_g1, false);
        PreferencesHelper.putPref(R.string.key_g3, false);
        drag(pager, 2, 300, 200, 300, 1400, true);
        drag(pager, 2, 300, 1400, 300, 200, true);
        assertNull(nextStarted(main));
    }
}
