/*
 * Robolectric tests of the home screen's ad cells. Test native ads are fed through
 * StartAppNativeAd and AdManager.loadOffers, and the main looper is then run so their callbacks
 * reach the adapters. The tests check the cell of view type 105, which takes a loaded ad's title
 * and icon and passes taps to that ad, and the cell of type 104, which first checks the network
 * and later clicks an ad. They also check the ad row at the end of a folder, in types 6 to 8.
 * Helpers reach the shown page through the pager's adapter and collect attached holders by view
 * type.
 */
package com.selsarix.i7launcher.ui.adapters;

import static com.selsarix.i7launcher.helpers.datamanager.AdManagerTest.ad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.datamanager.AdManagerTest;
import com.selsarix.i7launcher.helpers.datamanager.ads2.StartAppAdItem;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.ui.activities.LoadingActivity;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.pager.PagerAdapter;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdCellsTest extends LauncherTest {

    /**
     * The Robolectric application, used both to load offers and to reach system services such as
     * connectivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void noAdsLoaded() throws Exception {
        AdManagerTest.clearAds();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time, so posted and delayed tasks that
        // fall due in that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void loadOffers(NativeAdDetails... ads) {
        // The test ads set here are what the offer load receives, and the looper idle then
        // delivers them to the cells before the caller checks anything.
        StartAppNativeAd.setTestAds(Arrays.asList(ads));
        AdManager.loadOffers(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cells of the given type on the page shown. */
    private static List<RecyclerView.ViewHolder> cells(RecyclerView grid, int... types) {
        // Only attached children are scanned, so cells not laid out are missed; a type listed
        // twice adds a matching holder twice.
        List<RecyclerView.ViewHolder> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = grid.getChildViewHolder(grid.getChildAt(i));
            for (int type : types)
                if (holder.getItemViewType() == type)
                    cells.add(holder);
        }
        return cells;
    }

    private static AppAdapter.CellViewHolder cell(MainActivity main, int type) {
        ViewPager pager = main.getViewPager();
        // The page is the RecyclerView of the fragment at the pager's current item, so after
        // nextPage the lookup follows the new page.
        RecyclerView page = ((PagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).recyclerView;
        List<RecyclerView.ViewHolder> cells = cells(page, type);
        // Null means the shown page has no cell of that type; label() on a null result would
        // throw.
        return cells.isEmpty() ? null : (AppAdapter.CellViewHolder) cells.get(0);
    }

    private static void nextPage(MainActivity main) {
        ViewPager pager = main.getViewPager();
        // False turns the page without a smooth scroll; the 500 ms idle lets the new page bind its
        // cells.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        idle(500);
    }

    private static String label(RecyclerView.ViewHolder holder) {
        return ((TextView) holder.itemView.findViewById(R.id.item_app_label)).getText().toString();
    }

    @Test
    public void adCellShowsAPickedAdOnceLoadedAndOpensIt() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        // An ad cell must already be on the first page before any offer loads, but it does not yet
        // show the ad's title.
        assertFalse("Chat".equals(label(cell(main, 105))));
        NativeAdDetails chat = ad("com.chat", "Chat", "Social");
        loadOffers(chat);
        // Waits until the cell has both the title and an icon drawable, because the label alone
        // can appear first.
        assertTrue(idleUntil(() -> "Chat".equals(label(cell(main, 105))) && cell(main, 105).iconView.getDrawable() != null, 10));
        cell(main, 105).itemView.performClick();
        idle(300);
        // clickCount on the test ad counts the clicks passed to it, so 1 proves the tap reached
        // this ad.
        assertEquals(1, chat.clickCount);
    }

    @Test
    public void anAdWithoutAnImageShowsItsTitleAndNoIcon() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        // The ad is built with null as its third argument, and the cell must still show the title
        // while its icon stays empty.
        loadOffers(new NativeAdDetails("com.chat", "Chat", null, 4.5f, "Social"));
        assertTrue(idleUntil(() -> "Chat".equals(label(cell(main, 105))), 10));
        assertNull(cell(main, 105).iconView.getDrawable());
    }

    @Test
    public void shuffleCellOpensAShuffleAdAndShakesWhenThePageSettles() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        NativeAdDetails chat = ad("com.chat", "Chat", "Social");
        loadOffers(chat);
        nextPage(main);
        AppAdapter.CellViewHolder shuffle = cell(main, 104);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the shuffle tap only shows the no-internet toast; the saved
        // NetworkInfo is restored for the second tap.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shuffle.itemView.performClick();
        idle(300);
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        shuffle.itemView.performClick();
        idle(300);
        // A tap with a network sets the icon drawable's level to 1 at once, but the ad click lands
        // later: still 0 after 300 ms, then 1 after another 2000 ms.
        assertEquals(1, shuffle.iconView.getDrawable().getLevel());
        assertEquals(0, chat.clickCount);
        idle(2000);
        assertEquals(1, chat.clickCount);

        ((PagerAdapter) main.getViewPager().getAdapter()).onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        // Calling onPageScrollStateChanged(SCROLL_STATE_IDLE) directly stands for the pager
        // settling, which starts the shake; the cell is looked up again afterwards.
        View view = cell(main, 104).itemView;
        // The shake starts to one side and settles back in place.
        assertEquals(10f, view.getTranslationX(), 0.01f);
        // After one more second the shake has ended and the translation is back at 0.
        idle(1000);
        assertEquals(0f, view.getTranslationX(), 0.01f);
    }

    private static RecyclerView openFolder(MainActivity main, String name) {
        AppAdapter.CellViewHolder folder = null;
        // Searches at most three pages for a folder cell (type 3) with the given name, turning the
        // page after each miss; if no page matches, folder stays null and the click throws.
        for (int i = 0; i < 3 && folder == null; i++) {
            AppAdapter.CellViewHolder cell = cell(main, 3);
            if (cell != null && name.equals(cell.item.getName()))
                folder = cell;
            else
                nextPage(main);
        }
        folder.itemView.performClick();
        // 1500 ms lets the folder open fully, so the enlarged folder view and its grid exist.
        idle(1500);
        return (RecyclerView) main.findViewById(R.id.enlarge_folder).findViewById(R.id.grid_layout);
    }

    @Test
    public void folderEndsWithARowOfItsCategorysAdsUnlessRecommendationsAreOff() throws Exception {
        installSampleApps();
        installApp("com.supercell.clashofclans", "Clash");
        MainActivity main = startLauncher();
        NativeAdDetails puzzle = ad("com.puzzle", "Puzzle", "GAME_PUZZLE");
        // Of the four ads, only Puzzle is expected in a fixed slot: it fills the row's first offer
        // cell (type 6), and the other two cells just need some label.
        loadOffers(puzzle, ad("com.tool", "Tool", "Tools"), ad("com.chat", "Chat", "Social"), ad("com.photo", "Photo", "Photography"));
        RecyclerView grid = openFolder(main, "Games");
        List<RecyclerView.ViewHolder> offers = cells(grid, 6, 7, 8);
        assertEquals(3, offers.size());
        for (RecyclerView.ViewHolder offer : offers) {
            assertEquals(1f, offer.itemView.findViewById(R.id.item_app_label).getAlpha(), 0.01f);
            assertTrue(label(offer).length() > 0);
        }
        RecyclerView.ViewHolder first = cells(grid, 6).get(0);
        assertEquals("Puzzle", label(first));
        first.itemView.performClick();
        assertEquals(1, puzzle.clickCount);
        RecyclerView.ViewHolder third = cells(grid, 8).get(0);
        third.itemView.performClick();
        // The offer is stored on the view under the tag_offer key, so the click count is read from
        // whichever ad filled the third slot.
        assertEquals(1, ((StartAppAdItem) third.itemView.getTag(R.string.tag_offer)).getNativeAd().clickCount);

        main.onBackPressed();
        idle(1000);
        // With the recommendations preference off, the reopened folder has no cells of types 6
        // through 9.
        PreferencesHelper.putPref(app.getString(R.string.key_show_app_recom), false);
        grid = openFolder(main, "Games");
        assertTrue(cells(grid, 6, 7, 8, 9).isEmpty());
        main.onBackPressed();
        idle(1000);
    }

    @Test
    public void theSplashFallsBackToStartAppsInterstitial() throws Exception {
        installSampleApps();
        // Clearing the static first means a value left by an earlier test can't satisfy the check;
        // the interstitial must be shown from LoadingActivity.
        StartAppAd.lastShownFrom = null;
        startLauncher();
        assertTrue(StartAppAd.lastShownFrom instanceof LoadingActivity);
    }
}
