/*
 * Drives the offer-loading flow end to end. Test ads are handed to StartAppNativeAd. A load is
 * then set off by OffersService, GcmScheduleService, the offers broadcast or a direct
 * AdManager.loadOffers call. The main looper is idled so the posted work runs, and the results are
 * read back through AdManager.getAds and getNativeAds per placement and category. AdManager keeps
 * its ad lists in static ArrayList fields, so clearAds empties them by reflection before and after
 * every test. The active network is captured at setup so online() can take the device off line and
 * back.
 */
package com.selsarix.i7launcher.helpers.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;
import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.datamanager.AdManager.AdCategory;
import com.selsarix.i7launcher.helpers.datamanager.AdManager.AdPlacement;
import com.selsarix.i7launcher.helpers.datamanager.ads2.AdItem;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.receivers.OffersBroadcastReceiver;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class AdManagerTest extends LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The active network found before each test; online(true) puts this same object back and
     * online(false) sets none.
     */
    private NetworkInfo network;

    /**
     * Builds a native ad rated 4.5 whose image is a resource URI of the launcher's own drawable;
     * the category string, such as Tools or GAME_PUZZLE, decides which AdCategory and placements
     * it reaches in the tests below.
     */
    public static NativeAdDetails ad(String pkg, String title, String category) {
        return new NativeAdDetails(pkg, title, "android.resource://com.selsarix.i7launcher/" + R.drawable.ic_boost, 4.5f, category);
    }

    /** The ad lists are static: each test starts and ends with none loaded. */
    public static void clearAds() throws Exception {
        // Only fields whose declared type is exactly ArrayList are cleared; a field declared as
        // List or another type is left as it is.
        for (Field field : AdManager.class.getDeclaredFields()) {
            if (field.getType() == ArrayList.class) {
                field.setAccessible(true);
                ((ArrayList<?>) field.get(null)).clear();
            }
        }
        // Drops the test ads too, so a later load finds none unless the test sets its own.
        StartAppNativeAd.setTestAds(null);
    }

    @Before
    public void noAdsLoaded() throws Exception {
        clearAds();
        // Read before any test switches the network off, since online(true) restores this object.
        network = connectivity.getActiveNetworkInfo();
    }

    @After
    public void clearAdsAfter() throws Exception {
        clearAds();
    }

    private void online(boolean on) {
        shadowOf(connectivity).setActiveNetworkInfo(on ? network : null);
    }

    /**
     * Advances the main looper's clock and runs every task due within that window, which is how
     * the hour-long retry and restart delays are reached without waiting.
     */
    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Drains the application's queue of started-service intents until one for OffersService comes
     * up; intents for other services are consumed on the way, and null means none is queued.
     */
    private Intent nextStartedOffersService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(OffersService.class.getName()))
                return intent;
        }
        return null;
    }

    private ServiceController<OffersService> runOffersService() {
        // Builds the service from the intent the app itself queued, then idles the main looper so
        // the posted load and the service's own stop run before the caller checks.
        ServiceController<OffersService> service = Robolectric.buildService(OffersService.class, nextStartedOffersService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static List<String> packages(List<AdItem> ads) {
        List<String> packages = new ArrayList<>();
        for (AdItem ad : ads)
            packages.add(ad.getPackageName());
        // Comparing the set size with the list size fails on any duplicate, so every read through
        // packages() also checks that a package is listed once.
        assertEquals("a package twice in " + packages, new HashSet<>(packages).size(), packages.size());
        return packages;
    }

    private List<String> ads(AdPlacement placement, AdCategory category) {
        return packages(AdManager.getAds(app, placement, category));
    }

    @Test
    public void appStartLoadsEachPlacementAndStartsAgainAnHourLater() {
        // Five ads but four distinct packages, since com.game.one appears twice; the counts below
        // count it once, so SONAR and getNativeAds both give 4.
        StartAppNativeAd.setTestAds(Arrays.asList(ad("com.game.one", "Game One", "GAME_PUZZLE"),
                ad("com.game.one", "Game One again", "GAME_PUZZLE"), ad("com.tool", "Tool", "Tools"),
                ad("com.chat", "Chat", "Social"), ad("com.photo", "Photo", "Photography")));
        ServiceController<OffersService> service = runOffersService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Only the GAME_PUZZLE ad reaches ONLINE_GAME, while the Social and Tools ads land in
        // their own in-app store categories.
        assertEquals(Arrays.asList("com.game.one"), ads(AdPlacement.ONLINE_GAME, AdCategory.GENERAL));
        assertEquals(Arrays.asList("com.chat"), ads(AdPlacement.IN_APP_STORE, AdCategory.SOCIAL));
        assertEquals(Arrays.asList("com.tool"), ads(AdPlacement.IN_APP_STORE, AdCategory.TOOLS));
        assertEquals(4, ads(AdPlacement.SONAR, AdCategory.GENERAL).size());
        assertEquals(4, AdManager.getNativeAds(app, 10).size());

        // At 59 minutes after the start no new OffersService start is queued; one more minute
        // reaches the hour and the start appears.
        idle(Duration.ofMinutes(59));
        assertNull(nextStartedOffersService());
        idle(Duration.ofMinutes(1));
        assertTrue(nextStartedOffersService() != null);
    }

    @Test
    public void offlinePollingWaitsForNetworkAndGivesUpAfterAnHour() throws Exception {
        StartAppNativeAd.setTestAds(Arrays.asList(ad("com.tool", "Tool", "Tools")));
        // With no network the service keeps polling instead of loading, so 30 minutes in nothing
        // has loaded yet.
        online(false);
        ServiceController<OffersService> service = runOffersService();
        idle(Duration.ofMinutes(30));
        assertTrue(ads(AdPlacement.SEARCH_ACTIVITY, AdCategory.GENERAL).isEmpty());
        online(true);
        // Within 30 seconds of the network coming back, the load runs and the service stops
        // itself.
        idle(Duration.ofSeconds(30));
        assertEquals(Arrays.asList("com.tool"), ads(AdPlacement.SEARCH_ACTIVITY, AdCategory.GENERAL));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Second run: the device stays offline for more than an hour, after which polling has
        // ended, so coming back online two minutes later loads nothing.
        clearAds();
        StartAppNativeAd.setTestAds(Arrays.asList(ad("com.tool", "Tool", "Tools")));
        online(false);
        Robolectric.buildService(OffersService.class).create().startCommand(0, 1);
        idle(Duration.ofMinutes(61));
        online(true);
        idle(Duration.ofMinutes(2));
        assertTrue(ads(AdPlacement.SEARCH_ACTIVITY, AdCategory.GENERAL).isEmpty());
        // The next start loads at once.
        Robolectric.buildService(OffersService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("com.tool"), ads(AdPlacement.SEARCH_ACTIVITY, AdCategory.GENERAL));
    }

    @Test
    public void gcmTaskRefreshesAtOnceAndSchedulesTheNext() {
        StartAppNativeAd.setTestAds(Arrays.asList(ad("com.tool", "Tool", "Tools")));
        // onRunTask is called directly. It returns 0 and schedules another updateOffers task,
        // which shows up as a different last scheduled task.
        GcmScheduleService gcm = Robolectric.buildService(GcmScheduleService.class).create().get();
        Task before = GcmNetworkManager.getInstance(app).getLastScheduledTask();
        assertEquals(0, gcm.onRunTask(new TaskParams("updateOffers")));
        Task next = GcmNetworkManager.getInstance(app).getLastScheduledTask();
        assertNotSame(before, next);
        assertEquals("updateOffers", next.getTag());
        // The refresh itself is posted to the main looper, so the ads appear only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("com.tool"), ads(AdPlacement.ALL_APP_ACTIVITY, AdCategory.GENERAL));
        // onInitializeTasks schedules anew as well, replacing the last scheduled task.
        gcm.onInitializeTasks();
        assertNotSame(next, GcmNetworkManager.getInstance(app).getLastScheduledTask());
    }

    @Test
    public void offersButtonLoadsOffersOnlineElseSaysNoInternet() {
        StartAppNativeAd.setTestAds(Arrays.asList(ad("com.tool", "Tool", "Tools")));
        // Discards the OffersService start queued at app start, so the later null check concerns
        // only starts caused by the broadcast.
        nextStartedOffersService();
        app.sendBroadcast(new Intent(app, OffersBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("com.tool"), ads(AdPlacement.ALL_APP_ACTIVITY, AdCategory.GENERAL));
        // Two hours on, no OffersService start is queued, so a load from the offers button leads
        // to no hourly restart.
        idle(Duration.ofHours(2));
        assertNull(nextStartedOffersService());

        // Offline, the same broadcast shows the no_internet string as a toast instead of loading.
        online(false);
        app.sendBroadcast(new Intent(app, OffersBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getAdsFillsEachPlaceWithoutRepeatingAPackage() throws Exception {
        // A pool of 20 distinct packages: 10 games, 9 tools and 1 photo. SONAR's 20 is every ad,
        // and each lower count is how many that place takes from this pool.
        List<NativeAdDetails> loaded = new ArrayList<>();
        for (int i = 0; i < 10; i++)
            loaded.add(ad("com.game" + i, "Game " + i, "GAME_ACTION"));
        for (int i = 0; i < 9; i++)
            loaded.add(ad("com.tool" + i, "Tool " + i, "Tools"));
        loaded.add(ad("com.photo", "Photo", "Photography"));
        StartAppNativeAd.setTestAds(loaded);
        // loadOffers is called directly rather than through OffersService; its work completes once
        // the main looper idles.
        AdManager.loadOffers(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, ads(AdPlacement.FOLDER, AdCategory.GENERAL).size());
        assertEquals(4, ads(AdPlacement.ALL_APP_ACTIVITY, AdCategory.GENERAL).size());
        assertEquals(3, ads(AdPlacement.SEARCH_ACTIVITY, AdCategory.GENERAL).size());
        assertEquals(8, ads(AdPlacement.ONLINE_GAME, AdCategory.GENERAL).size());
        assertEquals(20, ads(AdPlacement.SONAR, AdCategory.GENERAL).size());
        assertEquals(18, ads(AdPlacement.IN_APP_STORE, AdCategory.GENERAL).size());
        assertEquals(10, ads(AdPlacement.IN_APP_STORE, AdCategory.GAMES).size());
        // A category with too few ads is topped up from the folder's others.
        List<String> photoFolder = ads(AdPlacement.FOLDER, AdCategory.PHOTOGRAPHY);
        assertEquals(3, photoFolder.size());
        // The single photo ad comes first, and two other ads fill the list up to the folder's
        // three.
        assertEquals("com.photo", photoFolder.get(0));
        // The banners and the in-app store list hold the same packages: each comes once.
        assertEquals(5, AdManager.getNativeAds(app, 5).size());
        // Asking for 40 yields only the 20 distinct packages.
        assertEquals(20, AdManager.getNativeAds(app, 40).size());

        // Impressions are summed before and after. getAds on FOLDER adds one per ad returned and
        // pickAdIcon adds one more, so with 3 folder ads the total rises by 4.
        int impressions = impressions(loaded);
        List<AdItem> shown = AdManager.getAds(app, AdPlacement.FOLDER, AdCategory.GENERAL);
        AdItem icon = AdManager.pickAdIcon(app);
        assertTrue(icon != null && icon.getPackageName() != null);
        assertEquals(impressions + shown.size() + 1, impressions(loaded));

        // None loaded.
        clearAds();
        assertTrue(AdManager.getAds(app, AdPlacement.FOLDER, AdCategory.GAMES).isEmpty());
        assertTrue(AdManager.getNativeAds(app, 3).isEmpty());
        assertNull(AdManager.pickAdIcon(app));
        // With nothing loaded, showShuffleAd must not throw and adds no impression, so the total
        // is unchanged.
        AdManager.showShuffleAd(app);
        assertEquals(impressions + shown.size() + 1, impressions(loaded));
    }

    /**
     * Sums the public impressionCount of each test ad, which rises as the launcher shows ads.
     */
    private static int impressions(List<NativeAdDetails> ads) {
        int count = 0;
        for (NativeAdDetails ad : ads)
            count += ad.impressionCount;
        return count;
    }

    @Test
    public void openingAnAdCountsItAndReportsItOrOpensTheStore() {
        NativeAdDetails tool = ad("com.tool", "Tool", "Tools");
        StartAppNativeAd.setTestAds(Arrays.asList(tool));
        AdManager.loadOffers(app);
        shadowOf(Looper.getMainLooper()).idle();
        AdItem item = AdManager.getAds(app, AdPlacement.FOLDER, AdCategory.GENERAL).get(0);
        // Over five clicks the stored key_ad_click counter reads 1, 2, 3, 4, 4, stopping at 4,
        // while the ad's own clickCount reaches 5.
        for (int i = 1; i <= 5; i++) {
            AdItem.handleClick(app, item, AdPlacement.FOLDER);
            assertEquals(Math.min(i, 4), PreferencesHelper.getInt(R.string.key_ad_click, 0));
        }
        assertEquals(5, tool.clickCount);

        // An ad with a store address: the store app, else the store's web page.
        AdItem store = new AdItem("com.example.chess", "https://play.google.com/store/apps/details?id=com.example.chess",
                "Chess", AdCategory.GAMES, null);
        // checkActivities(true) makes startActivity fail when no installed activity handles the
        // intent, so the path taken depends on which viewers are installed.
        shadowOf(app).checkActivities(true);
        // With only an https viewer, the click opens the web address exactly as given.
        installViewer("com.example.browser", "https");
        AdItem.handleClick(app, store, AdPlacement.FOLDER);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.chess", shadowOf(app).getNextStartedActivity().getDataString());
        installViewer("com.example.store", "market");
        AdItem.handleClick(app, store, AdPlacement.FOLDER);
        assertEquals("market://details?id=com.example.chess", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Registers an activity that answers VIEW intents for the scheme. The DEFAULT category is
     * needed because implicit intents passed to startActivity only match filters that declare it.
     */
    private static void installViewer(String pkg, String scheme) {
        ComponentName viewer = new ComponentName(pkg, pkg + ".View");
        shadowOf(packageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(packageManager()).addIntentFilterForActivity(viewer, filter);
    }
}
