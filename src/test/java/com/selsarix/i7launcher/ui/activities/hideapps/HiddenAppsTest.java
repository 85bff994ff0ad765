/*
 * Robolectric tests for hidden apps. They cover opening the feature from a home-screen shortcut or
 * a two-finger swipe, and setting and checking a passcode typed as four digits. They also cover
 * the home-screen folder that lists, launches, locks and unlocks hidden apps, and the list screen
 * that sorts, searches and marks them. Helpers find home-screen cells by walking the view tree for
 * shown AppAdapter grids, tap views and let the looper run, and type codes on the digit buttons.
 * They also chain the intro, passcode and list screens through follow. Static flags that outlive a
 * test are reset after each one.
 */
package com.selsarix.i7launcher.ui.activities.hideapps;

import static com.selsarix.i7launcher.ui.activities.AllAppsActivityTest.app;
import static com.selsarix.i7launcher.ui.activities.AllAppsActivityTest.labels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.receivers.PackageChangesReceiverTest;
import com.selsarix.i7launcher.ui.activities.AllAppsActivityTest;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.adapters.AppAdapter;
import com.selsarix.i7launcher.ui.customviews.HiddenAppsFolderView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class HiddenAppsTest extends LauncherTest {

    /**
     * Indexed by digit value so enter can look up a button with c - '0'. A character outside 0 to
     * 9 gives an index out of range and throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] DIGITS = {R.id.digit_0, R.id.digit_1, R.id.digit_2, R.id.digit_3,
            R.id.digit_4, R.id.digit_5, R.id.digit_6, R.id.digit_7, R.id.digit_8, R.id.digit_9};

    /**
     * Also called in the middle of a test to act as a new process, in which both flags start
     * false.
     */
    @After
    public void resetStatics() {
        // The process-wide state a restart clears; tests share one process.
        PassCodeActivity.passcodeSet = false;
        HiddenAppsFolderView.isEnlarged = false;
    }

    /**
     * Runs main-looper tasks that fall due within the given time, delayed posts included.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The holder of the first home-screen cell whose first app has this package name. */
    private static RecyclerView.ViewHolder holder(View root, String name) {
        // Only a shown RecyclerView with an AppAdapter is searched, so hidden pages and closed
        // folders are skipped. Positions without a bound holder are skipped too, so the cell must
        // be laid out to be found.
        if (root instanceof RecyclerView && ((RecyclerView) root).getAdapter() instanceof AppAdapter && root.isShown()) {
            RecyclerView rv = (RecyclerView) root;
            List<AppCategory> items = ((AppAdapter) rv.getAdapter()).items;
            for (int p = 0; p < items.size(); p++) {
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(p);
                // Empty cells are skipped, and only the first app of a cell is compared, by
                // package name.
                if (holder != null && !items.get(p).apps.isEmpty() && items.get(p).apps.get(0).packageName.equals(name))
                    return holder;
            }
        }
        // Otherwise, or when no cell matched, the search goes depth-first through the children and
        // returns the first hit in child order.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView.ViewHolder found = holder(((ViewGroup) root).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View cell(View root, String name) {
        // A missing cell makes holder return null, and this throws NullPointerException, failing
        // the calling test.
        return holder(root, name).itemView;
    }

    private static void tap(View view) {
        // The 300 ms idle lets the work the click posted run before the test reads the result.
        view.performClick();
        idle(300);
    }

    private static void enter(Activity passcode, String code) {
        // Each character presses one digit button, with no looper time between presses.
        for (char c : code.toCharArray())
            passcode.findViewById(DIGITS[c - '0']).performClick();
    }

    private static String title(Activity passcode) {
        return ((TextView) passcode.findViewById(R.id.passwordTitle)).getText().toString();
    }

    private static boolean dotFull(Activity passcode, int id) {
        // Compares the resource the dot's drawable was created from, through Robolectric's shadow,
        // so only circle_full counts as filled.
        return shadowOf(((ImageView) passcode.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.circle_full;
    }

    /** Taps the home screen's "Hide Apps" shortcut and builds the screen it opens. */
    private static Activity openHiddenApps(MainActivity main) {
        // The shortcut cell is found by the string "Hide Apps" as the package name of its first
        // app.
        tap(cell(main.getWindow().getDecorView(), "Hide Apps"));
        return follow(main);
    }

    /** From the home screen: intro, passcode set twice, and the list of apps it then opens. */
    private static HideAppsListActivity setPasscode(MainActivity main, String code) {
        Activity intro = openHiddenApps(main);
        // After the intro, the code is entered once and then once more to confirm. After 200 ms
        // the passcode screen has started the list, and the cast throws ClassCastException if it
        // started something else.
        intro.findViewById(R.id.next_hide_apps_introduction).performClick();
        Activity passcode = follow(intro);
        enter(passcode, code);
        enter(passcode, code);
        idle(200);
        return (HideAppsListActivity) follow(passcode);
    }

    private static HiddenAppsFolderView folder(MainActivity main) {
        // null while no hidden-apps folder is enlarged on the home screen.
        return (HiddenAppsFolderView) main.findViewById(R.id.enlarge_hidden_folder);
    }

    @Test
    public void theHideAppsShortcutOpensTheIntroOnceThenThePasscode() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        Activity intro = openHiddenApps(main);
        assertTrue(intro instanceof HideAppsIntroActivity);
        intro.findViewById(R.id.next_hide_apps_introduction).performClick();
        // Next finishes the intro and stores isHideAppsTutorial as false. The fallback true makes
        // a missing key fail the check.
        assertTrue(intro.isFinishing());
        assertFalse(PreferencesHelper.getBoolean("isHideAppsTutorial", true));
        assertTrue(follow(intro) instanceof PassCodeActivity);
        // With the flag stored, a second tap on the shortcut goes straight to the passcode screen.
        assertTrue(openHiddenApps(main) instanceof PassCodeActivity);
    }

    @Test
    public void aTwoFingerSwipeUpOpensHiddenApps() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        View pager = main.getViewPager();
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        // The gesture starts mid-width, 20 px above the pager's bottom edge, in window
        // coordinates.
        float x = at[0] + pager.getWidth() / 2, y = at[1] + pager.getHeight() - 20;
        long down = SystemClock.uptimeMillis();
        // Events go to the root view so the whole dispatch path sees them.
        pager.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The second finger goes down as pointer index 1, shifted into the action's high bits by
        // ACTION_POINTER_INDEX_SHIFT.
        pager.getRootView().dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y));
        // Both fingers move up to y 0, the top of the window. The intro must be started by then,
        // with no looper time.
        pager.getRootView().dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, x, 0));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HideAppsIntroActivity.class.getName(), next.getComponent().getClassName());
    }

    private static MotionEvent twoFingers(long down, int action, float x, float y) {
        // Two finger pointers with ids 0 and 1, 100 px apart horizontally at the same y.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = x + 100 * i;
            coords[i].y = y;
        }
        // After the pointer arrays come metaState and buttonState, x and y precision 1, then
        // deviceId, edgeFlags, source and flags, all 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aPasscodeIsTypedTwiceAndAMismatchOrCancelStartsOver() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        Activity intro = openHiddenApps(main);
        intro.findViewById(R.id.next_hide_apps_introduction).performClick();
        Activity passcode = follow(intro);
        enter(passcode, "12");
        // Each digit fills one dot: after two digits the second dot is full and the third is
        // empty.
        assertTrue(dotFull(passcode, R.id.circle2));
        assertFalse(dotFull(passcode, R.id.circle3));
        passcode.findViewById(R.id.button_hide_cancel).performClick();
        // Cancel empties every dot, the first included.
        assertFalse(dotFull(passcode, R.id.circle1));
        enter(passcode, "1234");
        // Four digits complete the first entry and the title asks for confirmation. 200 ms later
        // the dots are clear for the second entry.
        assertEquals(passcode.getString(R.string.Confirmation), title(passcode));
        idle(200);
        assertFalse(dotFull(passcode, R.id.circle4));
        enter(passcode, "5678");
        // A mismatched confirmation shows re_enter_pass and starts over. The next 5678 is taken as
        // a new first entry, and the one after it confirms.
        assertEquals(passcode.getString(R.string.re_enter_pass), title(passcode));
        enter(passcode, "5678");
        assertEquals(passcode.getString(R.string.Confirmation), title(passcode));
        enter(passcode, "5678");
        idle(200);
        // A matching confirmation finishes the screen within 200 ms and opens the list.
        assertTrue(passcode.isFinishing());
        assertTrue(follow(passcode) instanceof HideAppsListActivity);
    }

    @Test
    public void backDuringSetupForgetsTheHalfSetCode() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        Activity intro = openHiddenApps(main);
        intro.findViewById(R.id.next_hide_apps_introduction).performClick();
        Activity passcode = follow(intro);
        enter(passcode, "1234");
        // Back leaves the passcode screen after only the first entry.
        passcode.onBackPressed();
        passcode = openHiddenApps(main);
        enter(passcode, "5678");
        // 5678 is taken as a new first entry rather than compared with 1234, so the half-set code
        // was dropped.
        assertEquals(passcode.getString(R.string.Confirmation), title(passcode));
    }

    @Test
    public void theCodeSetBeforeARestartOpensTheFolderAndAWrongOneIsRefused() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        setPasscode(main, "1234");
        PassCodeActivity.passcodeSet = false; // a restart clears the process's statics
        Activity passcode = openHiddenApps(main);
        // A wrong code changes the title, keeps the screen open and opens no folder.
        enter(passcode, "9999");
        assertEquals(passcode.getString(R.string.wrong_passscode), title(passcode));
        assertFalse(passcode.isFinishing());
        assertNull(folder(main));
        // The right code finishes the screen without any looper time and enlarges the hidden
        // folder on the home screen.
        enter(passcode, "1234");
        assertTrue(passcode.isFinishing());
        assertNotNull(folder(main));
    }

    @Test
    public void theFolderShowsAndLaunchesHiddenAppsLocksAndClosesWithBack() throws Exception {
        // Every sample app except Notes is installed before the home screen settles.
        PackageChangesReceiverTest.installSampleAppsBut("com.example.notes");
        MainActivity main = PackageChangesReceiverTest.startSettled();
        // Notes comes later, so it is new.
        installApp("com.example.notes", "Notes");
        PackageChangesReceiverTest.broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", false);
        HideAppsListActivity list = setPasscode(main, "1234");
        idle(500);
        RecyclerView apps = list.findViewById(R.id.recyclerView);
        // Tapping an app in the list marks it hidden. The v_hidden_apps button then opens the
        // folder on the home screen.
        tap(AllAppsActivityTest.cell(apps, "Notes"));
        tap(AllAppsActivityTest.cell(apps, "Photos"));
        list.findViewById(R.id.v_hidden_apps).performClick();
        idle(500);
        HiddenAppsFolderView folder = folder(main);
        RecyclerView hidden = folder.findViewById(R.id.hidden_recycler_view);
        // The folder holds just the two marked apps.
        assertEquals(2, hidden.getAdapter().getItemCount());
        // Only the new app is marked, also when its row is bound again to the other app.
        RecyclerView.ViewHolder row = hidden.getChildViewHolder(AllAppsActivityTest.cell(hidden, "Notes"));
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.icon_new).getVisibility());
        // Binding must set icon_new back to GONE. Otherwise a reused holder keeps the visibility
        // from its earlier app.
        hidden.getAdapter().bindViewHolder(row, hidden.getChildAdapterPosition(AllAppsActivityTest.cell(hidden, "Photos")));
        assertEquals(View.GONE, row.itemView.findViewById(R.id.icon_new).getVisibility());
        // Rebinding every row puts each view back on its own app before the taps below.
        hidden.getAdapter().notifyDataSetChanged();
        idle(100);
        tap(AllAppsActivityTest.cell(hidden, "Notes"));
        // Starts are recorded on the application's shadow, where this reads the next one.
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.notes", launched.getComponent().getPackageName());
        tap(AllAppsActivityTest.cell(hidden, "Photos"));
        launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Photos starts an intent whose EXTRA_INTENT carries an ACTION_VIEW intent, while Notes
        // names its package directly.
        assertEquals(Intent.ACTION_VIEW, ((Intent) launched.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // An app uninstalled meanwhile starts nothing.
        uninstallApp("com.example.notes");
        // Clearing queued starts makes the null below mean this tap started nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap(AllAppsActivityTest.cell(hidden, "Notes"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ImageView lock = folder.findViewById(R.id.lock_unlock_hidden_apps);
        // Unlocking stores key_use_passcode as false, shows the folderUnlock toast and swaps to
        // the open-lock icon. The fallback true makes a missing key fail.
        lock.performClick();
        assertFalse(PreferencesHelper.getBoolean(R.string.key_use_passcode, true));
        assertEquals(main.getString(R.string.folderUnlock), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_lock_open_hide_app, shadowOf(lock.getDrawable()).getCreatedFromResId());

        // Back closes the folder, and after half a second its view is gone.
        main.onBackPressed();
        idle(500);
        assertNull(folder(main));

        // Unlocked: the next open skips the passcode, also in a new process.
        resetStatics();
        Activity passcode = openHiddenApps(main);
        // With the passcode off, the passcode screen finishes itself at once and the folder opens.
        assertTrue(passcode.isFinishing());
        folder = folder(main);
        assertNotNull(folder);
        lock = folder.findViewById(R.id.lock_unlock_hidden_apps);
        // Locking again stores true and shows the folderLock toast, so the next open stays on the
        // passcode screen.
        lock.performClick();
        assertTrue(PreferencesHelper.getBoolean(R.string.key_use_passcode, false));
        assertEquals(main.getString(R.string.folderLock), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        idle(500);
        assertFalse(openHiddenApps(main).isFinishing());
    }

    @Test
    public void theListGrowsTheLetterOfALowerCaseOrDigitSectionWithItsApps() throws Exception {
        AllAppsActivityTest.installAppsOfEachKindOfSection();
        HideAppsListActivity list = setPasscode(startLauncher(), "1234");
        idle(500);
        // A throwaway TextView given the hover dimension through setTextSize holds the expected
        // size after the same unit conversion, so no pixel value is worked out by hand.
        TextView hover = new TextView(list);
        hover.setTextSize(list.getResources().getDimension(R.dimen.text_size_hover));
        // Labels starting with a digit are headed "#", and lowercase "fox fm" falls under "F".
        // Each heading, found with only its apps in view, must match the hover size exactly (delta
        // 0).
        for (String[] section : new String[][]{{"2048 Tiles", "#"}, {"fox fm", "F"}})
            assertEquals(section[1], hover.getTextSize(), AllAppsActivityTest.letterWithOnlyItsAppsInView(list, section[0], section[1]).getTextSize(), 0);
    }

    @Test
    public void theListSortsSearchesMarksAndSavesHiddenApps() throws Exception {
        installSampleApps();
        // The eight extra apps add more initials, Z last, and make the list longer than the
        // screen.
        for (String label : new String[]{"Alpha", "Delta", "Echo", "Golf", "Hotel", "India", "Kilo", "Zoo"})
            installApp("com.example." + label.toLowerCase(), label);
        MainActivity main = startLauncher();
        setPasscode(main, "1234").findViewById(R.id.v_hidden_apps).performClick();
        idle(500);
        // The folder's add/remove button starts the list. Building it with
        // Robolectric.buildActivity gives the test a controller for its lifecycle.
        folder(main).findViewById(R.id.add_remove_hidden_apps).performClick();
        idle(500);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<HideAppsListActivity> controller = Robolectric.buildActivity(HideAppsListActivity.class, intent).setup();
        HideAppsListActivity list = controller.get();
        idle(500);
        RecyclerView apps = list.findViewById(R.id.recyclerView);
        List<String> labels = labels(apps, 2);
        // 18 labels: the sample apps plus the eight added.
        assertEquals(18, labels.size());
        StringBuilder initials = new StringBuilder();
        for (int i = 0; i < labels.size(); i++) {
            // Only the first characters are checked for order.
            assertTrue(i == 0 || labels.get(i - 1).charAt(0) <= labels.get(i).charAt(0));
            // Collects each first character once, in order of appearance, to compare with the
            // letter bar.
            if (initials.indexOf(labels.get(i).substring(0, 1)) < 0)
                initials.append(labels.get(i).charAt(0));
        }
        LinearLayout letters = list.findViewById(R.id.abc);
        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < letters.getChildCount(); i++)
            bar.append(((TextView) letters.getChildAt(i)).getText());
        assertEquals(initials.toString(), bar.toString());
        assertTrue(bar.toString().endsWith("Z"));
        GridLayoutManager grid = (GridLayoutManager) apps.getLayoutManager();
        int last = apps.getAdapter().getItemCount() - 1;
        // At first the last item is out of view. Tapping the last letter and letting 2 s of
        // scrolling run brings it to the last visible position.
        assertTrue(grid.findLastVisibleItemPosition() < last);
        letters.getChildAt(letters.getChildCount() - 1).performClick();
        idle(2000);
        assertEquals(last, grid.findLastVisibleItemPosition());

        SearchView search = list.findViewById(R.id.searchview);
        View notFound = list.findViewById(R.id.lin_not_found);
        // "eS" finds Chess, Messages and Notes, so the search ignores case and matches anywhere in
        // the label. The not-found view stays hidden while there are results.
        search.setQuery("eS", false);
        assertEquals(java.util.Arrays.asList("Chess", "Messages", "Notes"), labels(apps, 2));
        assertEquals(View.GONE, notFound.getVisibility());
        search.setQuery("xyz", false);
        assertEquals(0, labels(apps, 2).size());
        // No match shows the not-found view. An empty query brings back all 18 labels and hides it
        // again.
        assertEquals(View.VISIBLE, notFound.getVisibility());
        search.setQuery("", false);
        assertEquals(18, labels(apps, 2).size());
        assertEquals(View.GONE, notFound.getVisibility());
        idle(500);

        View notes = AllAppsActivityTest.cell(apps, "Notes");
        // Each tap flips the app's isDisabled flag and the check mark's visibility. The third tap
        // leaves Notes hidden.
        tap(notes);
        assertTrue(app("com.example.notes").isDisabled);
        assertEquals(View.VISIBLE, notes.findViewById(R.id.icon_image_v).getVisibility());
        tap(notes);
        assertFalse(app("com.example.notes").isDisabled);
        assertEquals(View.INVISIBLE, notes.findViewById(R.id.icon_image_v).getVisibility());
        tap(notes);
        list.onBackPressed();
        // Back and then pause, stop and destroy through the controller run the list's teardown
        // before the folder is checked.
        controller.pause().stop().destroy();
        idle(500);
        RecyclerView hidden = folder(main).findViewById(R.id.hidden_recycler_view);
        assertNotNull(AllAppsActivityTest.cell(hidden, "Notes"));
        // Scans every group and cell of the saved data for Notes stored as disabled.
        boolean saved = false;
        for (ArrayList<AppCategory> group : LauncherDataHelper.loadData())
            for (AppCategory cell : group)
                for (AppInfo app : cell.apps)
                    saved |= app.isDisabled && "com.example.notes".equals(app.packageName);
        assertTrue(saved);
    }

    @Test
    public void hiddenAppsLeaveTheHomePagesUntilUnmarked() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        View root = main.getWindow().getDecorView();
        // The view type of the Notes cell while it is shown, compared again at the end.
        int shown = holder(root, "com.example.notes").getItemViewType();
        HideAppsListActivity list = setPasscode(main, "1234");
        idle(500);
        RecyclerView apps = list.findViewById(R.id.recyclerView);
        tap(AllAppsActivityTest.cell(apps, "Notes"));
        tap(AllAppsActivityTest.cell(apps, "Chess"));
        restart(main);
        // After hiding and a restart, the cell that held Notes has view type 0.
        assertEquals(0, holder(root, "com.example.notes").getItemViewType());
        // Tapping the cell whose first app is Chess opens a folder holding only Candy Crush, since
        // Chess is hidden.
        tap(cell(root, "com.example.chess"));
        RecyclerView inFolder = main.findViewById(R.id.enlarge_folder).findViewById(R.id.grid_layout);
        assertEquals(1, inFolder.getAdapter().getItemCount());
        assertNotNull(AllAppsActivityTest.cell(inFolder, "Candy Crush"));
        main.onBackPressed();
        idle(500);
        // The list screen is still open, so Notes can be unmarked there. After a restart its cell
        // regains its first view type.
        tap(AllAppsActivityTest.cell(apps, "Notes"));
        restart(main);
        assertEquals(shown, holder(root, "com.example.notes").getItemViewType());
    }
}
