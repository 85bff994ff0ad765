package com.selsarix.i7launcher.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.NotificationBadgeHelper;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.datamanager.AdManagerTest;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.adapters.AppAdapter;
import com.selsarix.i7launcher.ui.customviews.EnlargedFolderView;
import com.selsarix.i7launcher.ui.pager.PagerAdapter;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Folders, edit mode, drag and drop and uninstalling on the started home screen. The first run
 * lays out page 0 (group 1) with the shortcuts and WhatsApp at cell 10, and page 1 (group 2) with
 * the Games folder (Chess, Candy Crush) at cell 0, Bank 1, Notes 3 and Radio 4; the dock (group 0)
 * holds four shortcuts.
 */
public class HomeEditingTest extends LauncherTest {

    private MainActivity main;

    @After
    public void leaveEditMode() throws Exception {
        AdManagerTest.clearAds();
        // Statics outlive the test: Back ends edit mode, a second Back closes a folder.
        if (main != null) {
            main.onBackPressed();
            main.onBackPressed();
            idle(500);
        }
    }

    // ---------------------------------------------------------------------------------- jobs

    @Test
    public void folderOpensByNameLaunchesRenamesAndCloses() throws Exception {
        installSampleApps();
        main = startLauncher();
        // Open a folder by name, as SmartSortingActivity asks: the pager goes to page 1.
        newIntent(new Intent(main, MainActivity.class).putExtra("extra_folder_name", "Games"));
        idle(1000);
        assertEquals(1, PagerAdapter.getSecNum(main.getViewPager().getCurrentItem()));
        View games = cell(page(), 0);
        assertEquals("Games", label(games));
        assertEquals(9, ((android.view.ViewGroup) games.findViewById(R.id.grid_in_cell)).getChildCount());
        RecyclerView grid = folderGrid();
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Chess", label(grid.getChildAt(0)));
        assertEquals("Candy Crush", label(grid.getChildAt(1)));

        grid.getChildAt(0).performClick();
        assertEquals("com.example.chess", shadowOf(main.getApplication()).getNextStartedActivity().getPackage());

        // Rename: long-press the name, type, Done.
        View folder = main.findViewById(R.id.enlarge_folder);
        assertTrue(folder.findViewById(R.id.edit_hide_folder_wrapper).performLongClick());
        EditText editText = (EditText) folder.findViewById(R.id.edit_text);
        assertEquals(View.VISIBLE, editText.getVisibility());
        editText.setText("Fun");
        // Next, which comes with no key event, leaves the editor open.
        editText.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(View.VISIBLE, editText.getVisibility());
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(500);
        assertEquals(View.GONE, editText.getVisibility());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.text).getVisibility());
        assertEquals("Fun", groups().get(2).get(0).getName());
        assertEquals("Fun", label(cell(page(), 0)));

        // Closes: Back, Home (after opening it again by its new name), a tap on the indicators, a
        // tap on a home cell.
        shadowOf(main).clearNextStartedActivities();
        main.onBackPressed();
        assertClosed();
        newIntent(new Intent(main, MainActivity.class).putExtra("extra_folder_name", "Fun"));
        assertOpen();
        newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertClosed();
        assertEquals(0, PagerAdapter.getSecNum(main.getViewPager().getCurrentItem()));
        main.getViewPager().setCurrentItem(main.getViewPager().getCurrentItem() + 1, false);
        idle(500);
        cell(page(), 0).performClick();
        assertOpen();
        main.findViewById(R.id.indicatorsLinLayout).performClick();
        assertClosed();
        cell(page(), 0).performClick();
        assertOpen();
        cell(page(), 1).performClick();
        assertClosed();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Rename in edit mode: a tap on the name opens the editor.
        View business = cell(page(), 1);
        pick(business);
        end(business, 2);
        cell(page(), 0).performClick();
        assertOpen();
        folder = main.findViewById(R.id.enlarge_folder);
        folder.findViewById(R.id.edit_hide_folder_wrapper).performClick();
        editText = (EditText) folder.findViewById(R.id.edit_text);
        assertEquals(View.VISIBLE, editText.getVisibility());
        editText.setText("Arcade");
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Arcade", groups().get(2).get(0).getName());
        assertLayoutKept();
    }

    @Test
    public void editModeWobblesPageAndDockAndFollowsPaging() throws Exception {
        installSampleApps();
        PreferencesHelper.putPref(R.string.key_edit_animation, 1);
        main = startLauncher();
        // Robolectric plays an endless animator twice only, so running animators are checked at
        // once; the close icons show the edit mode that lasts.
        View whatsApp = cell(page(), 10);
        assertTrue(whatsApp.performLongClick());
        assertTrue(MainActivity.sWobbleMode);
        assertWobbling(page(), true);
        assertWobbling(dock(), true);
        assertEquals("translationY", ((ObjectAnimator) holder(cell(page(), 0)).wobbleAnimator).getPropertyName());
        send(DragEvent.ACTION_DRAG_STARTED, whatsApp, .5f, .5f, whatsApp);
        end(whatsApp, 2);
        View x = cell(page(), 10).findViewById(R.id.icon_x);
        assertEquals(View.VISIBLE, x.getVisibility());

        // Paging: the new page starts wobbling, the old one stops.
        int item = main.getViewPager().getCurrentItem();
        RecyclerView next = ((PagerAdapter) main.getViewPager().getAdapter()).getFragment(item + 1).recyclerView;
        final ArrayList<Object> started = new ArrayList<>();
        int cells = 0;
        for (int i = 0; i < next.getChildCount(); i++) {
            if (holder(next.getChildAt(i)).getItemViewType() != 0) {
                cells++;
                holder(next.getChildAt(i)).wobbleAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        started.add(animation);
                    }
                });
            }
        }
        main.getViewPager().setCurrentItem(item + 1, true);
        settle();
        idle(500);
        assertEquals(cells, new java.util.HashSet<>(started).size());
        assertEquals(View.GONE, x.getVisibility());
        View bank = cell(page(), 1);
        assertEquals(View.VISIBLE, bank.findViewById(R.id.icon_x).getVisibility());

        main.onBackPressed();
        assertFalse(MainActivity.sWobbleMode);
        assertEquals(View.GONE, bank.findViewById(R.id.icon_x).getVisibility());

        assertTrue(bank.performLongClick());
        assertWobbling(dock(), true);
        send(DragEvent.ACTION_DRAG_STARTED, bank, .5f, .5f, bank);
        send(DragEvent.ACTION_DRAG_ENDED, null, 0, 0, bank);
        newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertFalse(MainActivity.sWobbleMode);
        assertWobbling(dock(), false);
        assertEquals(View.GONE, bank.findViewById(R.id.icon_x).getVisibility());
        end(bank, 2);

        PreferencesHelper.putPref(R.string.key_lock, true);
        assertFalse(cell(page(), 1).performLongClick());
        assertFalse(MainActivity.sWobbleMode);
        assertWobbling(dock(), false);
    }

    @Test
    public void dragMovesAndSwapsCellsOnAPage() throws Exception {
        installSampleApps();
        main = startLauncher();
        // To an empty cell: the cells change at once, the drop lands on the app's own cell and the
        // empty page the drag added goes again.
        View whatsApp = cell(page(), 10);
        pick(whatsApp);
        assertEquals(4, groups().size());
        hover(cell(page(), 11), .5f, .5f, whatsApp, false);
        assertEquals("com.whatsapp", apps(1, 11));
        drop(cell(page(), 11), .5f, .5f, whatsApp, 2);
        assertEquals("", apps(1, 10));
        assertEquals(View.VISIBLE, whatsApp.getVisibility());

        // Moved once, dragged again: hovering an occupied cell away from its centre swaps them.
        whatsApp = cell(page(), 11);
        pick(whatsApp);
        hover(cell(page(), 9), .1f, .5f, whatsApp, true);
        assertEquals("com.whatsapp", apps(1, 9));
        assertEquals("All Apps", apps(1, 11));
        drop(cell(page(), 9), .5f, .5f, whatsApp, 2);

        // A drop outside any cell changes nothing.
        whatsApp = cell(page(), 9);
        pick(whatsApp);
        assertFalse(send(DragEvent.ACTION_DROP, main.findViewById(R.id.indicatorsLinLayout), .5f, .5f, whatsApp));
        end(whatsApp, 2);
        assertEquals("com.whatsapp", apps(1, 9));
        assertEquals(View.VISIBLE, whatsApp.getVisibility());
        assertLayoutKept();
    }

    @Test
    public void dragTurnsThePageAndDropsIntoTheDock() throws Exception {
        installSampleApps();
        main = startLauncher();
        int item = main.getViewPager().getCurrentItem();
        View whatsApp = cell(page(), 10);
        pick(whatsApp);
        send(DragEvent.ACTION_DRAG_LOCATION, main.getViewPager(), .99f, .5f, whatsApp);
        settle();
        assertEquals(item + 1, main.getViewPager().getCurrentItem());
        ArrayList<AppCategory> shown = ((AppAdapter) page().getAdapter()).items;
        hover(cell(page(), 12), .5f, .5f, whatsApp, false);
        drop(cell(page(), 12), .5f, .5f, whatsApp, groups().indexOf(shown) == 3 ? 3 : 2);
        assertEquals("", apps(1, 10));
        assertEquals("com.whatsapp", shown.get(12).apps.get(0).packageName);

        // Notes to the dock: hovering a dock cell opens an empty cell there, and a drop on the
        // dock beside the cells lands in it.
        main.getViewPager().setCurrentItem(item + 1, false);
        idle(500);
        View notes = cell(page(), 3);
        assertEquals("com.example.notes", apps(2, 3));
        pick(notes);
        hover(cell(dock(), 1), .1f, .5f, notes, true);
        idle(500);
        assertEquals(5, groups().get(0).size());
        hover(cell(dock(), 1), .5f, .5f, notes, false);
        drop(dock(), .3f, .02f, notes, groups().size() - 2);
        assertEquals("com.example.notes", apps(0, 1));
        assertEquals("", apps(2, 3));

        // Uninstall from the dock.
        View x = cell(dock(), 1).findViewById(R.id.icon_x);
        assertEquals(View.VISIBLE, x.getVisibility());
        x.performClick();
        uninstallerReturns(Activity.RESULT_OK, "com.example.notes", true);
        assertEquals("", apps(0, 1));
        assertEquals(0, cell(dock(), 1).getTag(R.string.tagItemViewType));
    }

    @Test
    public void withoutInfiniteScrollADragTurnsUpToThePageItAdded() throws Exception {
        PreferencesHelper.putPref(R.string.key_infinite_scroll, false);
        PagerAdapter.selectedPosition = 0; // as in a new process; earlier tests leave it far on
        installSampleApps();
        main = startLauncher();
        // WhatsApp onto the page the drag adds, two turns on: three pages.
        View whatsApp = cell(page(), 10);
        pick(whatsApp);
        for (int turn = 1; turn <= 2; turn++) {
            send(DragEvent.ACTION_DRAG_LOCATION, main.getViewPager(), .99f, .5f, whatsApp);
            settle();
            assertEquals(turn, main.getViewPager().getCurrentItem());
        }
        drop(cell(page(), 0), .5f, .5f, whatsApp, 3);
        // From there the next drag turns on to the fourth page it adds.
        whatsApp = cell(page(), 0);
        pick(whatsApp);
        send(DragEvent.ACTION_DRAG_LOCATION, main.getViewPager(), .99f, .5f, whatsApp);
        settle();
        assertEquals(3, main.getViewPager().getCurrentItem());
        end(whatsApp, 3);
    }

    @Test
    public void dropOnACentreMakesAFolder() throws Exception {
        installSampleApps();
        main = startLauncher();
        // Two shortcuts share the item type "category"; the new folder launches a shortcut.
        View calendar = cell(page(), 1);
        pick(calendar);
        hover(cell(page(), 3), .5f, .5f, calendar, true);
        drop(cell(page(), 3), .5f, .5f, calendar, 2);
        assertEquals("Clock Calendar", apps(1, 3));
        assertEquals("category", groups().get(1).get(3).getName());
        assertEquals("", apps(1, 1));
        assertEquals(0, cell(page(), 1).getTag(R.string.tagItemViewType));
        assertEquals(3, cell(page(), 3).getTag(R.string.tagItemViewType));
        main.onBackPressed();
        cell(page(), 3).performClick();
        assertOpen();
        folderGrid().getChildAt(1).performClick();
        assertEquals("content://com.android.calendar/time", shadowOf(main).getNextStartedActivity().getDataString());
        main.onBackPressed();
        assertClosed();

        // The ad cell joins the folder, where an ad without an image shows its title.
        StartAppNativeAd.setTestAds(Collections.singletonList(new NativeAdDetails("com.chat", "Chat", null, 4.5f, "Social")));
        AdManager.loadOffers(main);
        View ad = cell(page(), 8);
        pick(ad);
        hover(cell(page(), 3), .5f, .5f, ad, true);
        drop(cell(page(), 3), .5f, .5f, ad, 2);
        assertEquals("Calendar Clock Ad", apps(1, 3));
        main.onBackPressed();
        cell(page(), 3).performClick();
        assertOpen();
        assertEquals("Chat", label(cell(folderGrid(), 2)));
        main.onBackPressed();
        assertClosed();

        // Candy Crush out of the Games folder onto a free cell: the folder keeps its last app.
        main.getViewPager().setCurrentItem(main.getViewPager().getCurrentItem() + 1, false);
        idle(500);
        cell(page(), 0).performClick();
        assertOpen();
        View candy = folderGrid().getChildAt(1);
        assertTrue(candy.performLongClick());
        send(DragEvent.ACTION_DRAG_STARTED, candy, .5f, .5f, candy);
        idle(100);
        send(DragEvent.ACTION_DRAG_LOCATION, candy, .5f, .5f, candy);
        send(DragEvent.ACTION_DRAG_LOCATION, cell(page(), 10), .5f, .5f, candy);
        idle(500);
        assertNull(main.findViewById(R.id.enlarge_folder));
        hover(cell(page(), 10), .5f, .5f, candy, false);
        drop(cell(page(), 10), .5f, .5f, candy, 2);
        assertEquals("com.example.chess", apps(2, 0));
        assertEquals("com.king.candycrushsaga", apps(2, 10));
        assertEquals(2, cell(page(), 0).getTag(R.string.tagItemViewType));

        // Chess onto Candy Crush: both are games.
        View chess = cell(page(), 0);
        pick(chess);
        hover(cell(page(), 10), .5f, .5f, chess, true);
        drop(cell(page(), 10), .5f, .5f, chess, 2);
        assertEquals("com.king.candycrushsaga com.example.chess", apps(2, 10));
        assertEquals("Games", groups().get(2).get(10).getName());
        assertEquals("", apps(2, 0));

        // Bank onto Notes: no shared category. Radio onto the Games folder joins it.
        View bank = cell(page(), 1);
        pick(bank);
        hover(cell(page(), 3), .5f, .5f, bank, true);
        drop(cell(page(), 3), .5f, .5f, bank, 2);
        assertEquals("Name me", groups().get(2).get(3).getName());
        View radio = cell(page(), 4);
        pick(radio);
        hover(cell(page(), 10), .5f, .5f, radio, true);
        drop(cell(page(), 10), .5f, .5f, radio, 2);
        assertEquals("com.king.candycrushsaga com.example.chess com.example.radio", apps(2, 10));
        assertLayoutKept();
    }

    @Test
    public void uninstallFromAPageAndAFolder() throws Exception {
        installSampleApps();
        // Badges are on and Chess has a notification, so its folder cell is a badge cell.
        PreferencesHelper.putPref(R.string.key_badges, true);
        NotificationBadgeHelper.updateBadgeCount(RuntimeEnvironment.getApplication(), "com.example.chess", new Notification());
        main = startLauncher();
        View whatsApp = cell(page(), 10);
        pick(whatsApp);
        end(whatsApp, 2);
        View x = cell(page(), 10).findViewById(R.id.icon_x);
        x.performClick();
        uninstallerReturns(Activity.RESULT_CANCELED, "com.whatsapp", true);
        // After any result the pager has its one page listener.
        List<?> pageListener = Collections.singletonList(main.getViewPager().getAdapter());
        assertEquals(pageListener, ReflectionHelpers.getField(main.getViewPager(), "mOnPageChangeListeners"));
        assertEquals("com.whatsapp", apps(1, 10));
        assertEquals(2, cell(page(), 10).getTag(R.string.tagItemViewType));

        x.performClick();
        uninstallerReturns(Activity.RESULT_OK, "com.whatsapp", false);
        assertEquals(pageListener, ReflectionHelpers.getField(main.getViewPager(), "mOnPageChangeListeners"));
        assertEquals("", apps(1, 10));
        View emptied = cell(page(), 10);
        assertEquals(0, emptied.getTag(R.string.tagItemViewType));
        assertEquals(1f, emptied.getScaleX(), 0f);

        // In a folder: the grid loses the app and the folder keeps the other one.
        main.getViewPager().setCurrentItem(main.getViewPager().getCurrentItem() + 1, false);
        idle(500);
        cell(page(), 0).performClick();
        assertOpen();
        x = folderGrid().getChildAt(1).findViewById(R.id.icon_x);
        assertEquals(View.VISIBLE, x.getVisibility());
        x.performClick();
        uninstallerReturns(Activity.RESULT_OK, "com.king.candycrushsaga", true);
        assertEquals("com.example.chess", apps(2, 0));
        assertEquals(1, folderGrid().getChildCount());
        folderGrid().getChildAt(0).findViewById(R.id.icon_x).performClick();
        uninstallerReturns(Activity.RESULT_CANCELED, "com.example.chess", true);
    }

    // ------------------------------------------------------------------------------- helpers

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ArrayList<ArrayList<AppCategory>> groups() {
        return ((MyApplication) main.getApplication()).getAppGroups();
    }

    /** The packages of a cell, separated by spaces. */
    private String apps(int group, int cell) {
        StringBuilder packages = new StringBuilder();
        for (AppInfo app : groups().get(group).get(cell).apps) {
            packages.append(packages.length() == 0 ? "" : " ").append(app.packageName);
        }
        return packages.toString();
    }

    private RecyclerView page() {
        return ((PagerAdapter) main.getViewPager().getAdapter()).getFragment(main.getViewPager().getCurrentItem()).recyclerView;
    }

    private RecyclerView dock() {
        return (RecyclerView) main.findViewById(R.id.bottomRecyclerView);
    }

    private static View cell(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static AppAdapter.CellViewHolder holder(View cell) {
        return (AppAdapter.CellViewHolder) cell.getTag(R.string.tagViewHolder);
    }

    private static String label(View cell) {
        return ((TextView) cell.findViewById(R.id.item_app_label)).getText().toString();
    }

    private RecyclerView folderGrid() {
        return (RecyclerView) main.findViewById(R.id.enlarge_folder).findViewById(R.id.grid_layout);
    }

    private void assertOpen() {
        idle(1000);
        assertNotNull(main.findViewById(R.id.enlarge_folder));
        assertTrue(main.enlargedFolderView instanceof EnlargedFolderView);
    }

    private void assertClosed() {
        idle(1000);
        assertNull(main.findViewById(R.id.enlarge_folder));
        assertNull(main.enlargedFolderView);
    }

    private void assertWobbling(RecyclerView grid, boolean wobbling) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            AppAdapter.CellViewHolder holder = holder(grid.getChildAt(i));
            if (holder.getItemViewType() != 0) {
                assertEquals("cell " + holder.getAdapterPosition(), wobbling, holder.wobbleAnimator.isRunning());
            }
        }
    }

    private void newIntent(Intent intent) {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
    }

    /** Lets the pager's smooth scroll run to its end, as the frames drawn on a phone do. */
    private void settle() {
        idle(1500);
        main.getViewPager().computeScroll();
        main.getViewPager().computeScroll();
    }

    /** Dispatches a drag event through the window at a point of the given view. */
    private boolean send(int action, View at, float fx, float fy, View dragged) {
        float x = 0;
        float y = 0;
        if (at != null) {
            int[] location = new int[2];
            at.getLocationInWindow(location);
            x = location[0] + at.getWidth() * fx;
            y = location[1] + at.getHeight() * fy;
        }
        DragEvent event = DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                .setLocalState(dragged).setResult(true).build();
        return main.getWindow().getDecorView().dispatchDragEvent(event);
    }

    /** A long press on a home cell: edit mode, then the drag the system starts for it. */
    private void pick(View cell) {
        assertTrue(cell.performLongClick());
        send(DragEvent.ACTION_DRAG_STARTED, cell, .5f, .5f, cell);
        idle(100);
    }

    /** The finger rests on the view; dwelling long enough lets an occupied cell react. */
    private void hover(View at, float fx, float fy, View dragged, boolean dwell) throws InterruptedException {
        send(DragEvent.ACTION_DRAG_LOCATION, at, fx, fy, dragged);
        idle(100);
        if (dwell) {
            Thread.sleep(400);
            send(DragEvent.ACTION_DRAG_LOCATION, at, fx, fy, dragged);
            idle(500);
        }
    }

    private void drop(View at, float fx, float fy, View dragged, int pages) throws Exception {
        send(DragEvent.ACTION_DROP, at, fx, fy, dragged);
        end(dragged, pages);
    }

    /** Ends the drag and waits for the pages to settle at the given count. */
    private void end(View dragged, final int pages) throws Exception {
        send(DragEvent.ACTION_DRAG_ENDED, null, 0, 0, dragged);
        assertTrue(idleUntil(() -> groups().size() == pages + 1 && PagerAdapter.pageCount == pages, 10));
        idle(500);
    }

    private static void call(Activity activity, String method, ReflectionHelpers.ClassParameter<?>... arguments) {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, method, arguments);
    }

    /** The system's uninstaller covers the home screen (stopping it, or only pausing it), asked for the package, and returns. */
    private void uninstallerReturns(int resultCode, String packageName, boolean stops) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, request.intent.getAction());
        assertEquals("package:" + packageName, request.intent.getDataString());
        assertEquals(2, request.requestCode);
        call(main, "performPause");
        if (stops) {
            call(main, "performStop", from(boolean.class, false), from(String.class, "uninstaller"));
            call(main, "performRestart", from(boolean.class, true));
        }
        shadowOf(main).receiveResult(request.intent, resultCode, null);
        call(main, "performResume", from(boolean.class, false), from(String.class, "uninstaller"));
        idle(2000);
    }

    /** Leaving the home screen saves the layout, and the saved layout reads back the same. */
    private void assertLayoutKept() throws Exception {
        call(main, "performPause");
        call(main, "performStop", from(boolean.class, false), from(String.class, "leave"));
        final Gson gson = new Gson();
        final String shown = gson.toJson(groups());
        assertTrue(idleUntil(() -> shown.equals(gson.toJson(LauncherDataHelper.loadData())), 10));
        call(main, "performRestart", from(boolean.class, true));
        call(main, "performResume", from(boolean.class, false), from(String.class, "back"));
        idle(500);
    }
}
