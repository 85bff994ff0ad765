/*
 * Keeps in-memory pools of native ads that loader callbacks fill and the launcher's screens draw
 * from. refreshAds posts the loads to the main thread, NativeAdLoader reports each batch through
 * callback, and storeAds swaps in the new list for that source and placement. getAds,
 * getNativeAds, pickAdIcon and showShuffleAd then pick random ads from those pools. getAds and
 * pickAdIcon fall back to the Google Play pool when the placement's own pool runs short. An
 * impression is sent for each StartApp ad handed out. All pools are static lists shared by every
 * caller in the process.
 */
package com.selsarix.i7launcher.helpers.datamanager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.selsarix.i7launcher.helpers.datamanager.ads.AdUtils;
import com.selsarix.i7launcher.helpers.datamanager.ads.NativeAdLoader;
import com.selsarix.i7launcher.helpers.datamanager.ads2.AdItem;
import com.selsarix.i7launcher.helpers.datamanager.ads2.StartAppAdItem;
import com.startapp.android.publish.nativead.NativeAdDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class AdManager {

    /**
     * There is one pool per source, plus one pool per placement for StartApp ads; storeAds
     * replaces each pool whole and never appends to it.
     */
    private static ArrayList<AdItem> parseAds = new ArrayList<>();
    private static ArrayList<AdItem> googlePlayAds = new ArrayList<>();
    private static ArrayList<AdItem> clickMobAds = new ArrayList<>();
    private static ArrayList<AdItem> inAppStoreAds = new ArrayList<>();
    private static ArrayList<AdItem> folderAds = new ArrayList<>();
    private static ArrayList<AdItem> sonarAds = new ArrayList<>();
    private static ArrayList<AdItem> allAppAds = new ArrayList<>();
    private static ArrayList<AdItem> onlineGameAds = new ArrayList<>();
    private static ArrayList<AdItem> searchAds = new ArrayList<>();
    private static ArrayList<AdItem> shuffleAds = new ArrayList<>();
    private static ArrayList<AdItem> adIconAds = new ArrayList<>();
    private static ArrayList<AdItem> startAppBannerAds = new ArrayList<>();

    public enum AdSource { PARSE, START_APP, START_APP_BANNER, CLICK_MOB, GOOGLE_PLAY }

    public enum AdPlacement { FOLDER,
        ALL_APP_ACTIVITY,
        IN_APP_STORE,
        SEARCH_ACTIVITY,
        SONAR,
        ONLINE_GAME,
        SHUFFLE,
        AD_ICON }

    /**
     * In addAds, GENERAL matches every ad; any other value keeps only the ads whose
     * getCategories() contains it.
     */
    public enum AdCategory { GENERAL, TRENDING, HOT, ENTERTAINMENT, SOCIAL, GAMES, TOOLS, PERSONALIZATION, LIFESTYLE, MEDIA,
        BUSINESS, TRAVEL, NEWS, PHOTOGRAPHY }

    public interface AdCallback {

        void onAdsLoaded(ArrayList<AdItem> pAds, AdSource source, AdPlacement placement);
    }

    /**
     * Every loader result goes through here, so each batch that arrives replaces the pool for its
     * source and placement.
     */
    static AdCallback callback = new AdCallback() {

        @Override
        public void onAdsLoaded(ArrayList<AdItem> pAds, AdSource source, AdPlacement placement) {
            storeAds(pAds, source, placement);
        }
    };

    /**
     * The repeating GCM task is scheduled only when Google Play is available; OffersService is
     * started either way to do a first load.
     */
    public static void startOffersService(Context context) {
        if (AdUtils.isGooglePlayAvailable(context))
            GcmScheduleService.scheduleOffersTask(context);
        context.startService(new Intent(context, OffersService.class));
    }

    /**
     * Loads the offers at once, as the notification's Offers button asks.
     */
    public static void loadOffers(Context context) {
        refreshAds(context, true);
    }

    /**
     * The loads are posted to the main looper, so the call returns at once from any thread, and
     * the context is held weakly until the post runs. With immediately false, OffersService is
     * started again 3,600,000 ms (one hour) later. That service calls back here with false, so the
     * cycle keeps repeating.
     */
    static void refreshAds(Context context, boolean immediately) {
        final WeakReference<Context> weakContext = new WeakReference<>(context);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                NativeAdLoader.loadCampaigns(weakContext.get(), callback);
                NativeAdLoader.loadBanner(weakContext.get(), callback);
            }
        });

        if (!immediately) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    context.startService(new Intent(context, OffersService.class));
                }
            }, 3600000L);
        }
    }

    /**
     * Each pool is cleared and then refilled, so an empty batch empties it. StartApp ads are split
     * by placement; the other sources ignore placement.
     */
    private static void storeAds(ArrayList<AdItem> pAds, AdSource source, AdPlacement placement) {
        switch (source) {
            case START_APP:
                switch (placement) {
                    case FOLDER:
                        folderAds.clear();
                        folderAds.addAll(pAds);
                        break;

                    case SONAR:
                        sonarAds.clear();
                        sonarAds.addAll(pAds);
                        break;

                    case ONLINE_GAME:
                        onlineGameAds.clear();
                        onlineGameAds.addAll(pAds);
                        break;

                    case SEARCH_ACTIVITY:
                        searchAds.clear();
                        searchAds.addAll(pAds);
                        break;

                    case IN_APP_STORE:
                        inAppStoreAds.clear();
                        inAppStoreAds.addAll(pAds);
                        break;

                    case SHUFFLE:
                        shuffleAds.clear();
                        shuffleAds.addAll(pAds);
                        break;

                    case AD_ICON:
                        adIconAds.clear();
                        adIconAds.addAll(pAds);
                        break;

                    case ALL_APP_ACTIVITY:
                        allAppAds.clear();
                        allAppAds.addAll(pAds);
                        break;
                }
                break;

            case START_APP_BANNER:
                startAppBannerAds.clear();
                startAppBannerAds.addAll(pAds);
                break;

            case PARSE:
                parseAds.clear();
                parseAds.addAll(pAds);
                break;

            case CLICK_MOB:
                clickMobAds.clear();
                clickMobAds.addAll(pAds);
                break;

            case GOOGLE_PLAY:
                googlePlayAds.clear();
                googlePlayAds.addAll(pAds);
                break;
        }

    }

    /**
     * Takes up to number ads from the banner pool and tops up from the in-app-store pool, then
     * sends an impression for each ad returned. Every item in both pools must be a StartAppAdItem
     * because each one is cast. Example: number 5 with 2 banners gives those 2 plus up to 3 store
     * ads.
     */
    public static ArrayList<NativeAdDetails> getNativeAds(Context context, int number) {
        ArrayList<AdItem> banners = new ArrayList<>();
        addAds(banners, startAppBannerAds, AdCategory.GENERAL, number);

        if (banners.size() < number) {
            addAds(banners, inAppStoreAds, AdCategory.GENERAL, number - banners.size());
        }

        ArrayList<NativeAdDetails> result = new ArrayList<>();
        for (AdItem banner : banners) {
            result.add(((StartAppAdItem) banner).getNativeAd());
        }

        for (NativeAdDetails nativeAdDetails : result)
            nativeAdDetails.sendImpression(context);

        return result;
    }

    /**
     * Picks one shuffle ad at random, records the impression and treats it as clicked at once; it
     * does nothing while the pool is empty.
     */
    public static void showShuffleAd(Context context) {
        if (shuffleAds.size() > 0) {
            Random random = new Random();
            int num = random.nextInt(shuffleAds.size());
            AdItem ad = shuffleAds.get(num);
            ((StartAppAdItem) ad).getNativeAd().sendImpression(context);
            AdItem.handleClick(context, ad, AdPlacement.SHUFFLE);
        }
    }

    public static AdItem pickAdIcon(Context context) {
        AdItem adIcon = null;
        // The ad-icon pool is used whenever it holds any ad. Google Play serves only when it is
        // empty, and null comes back when both are empty.
        ArrayList<AdItem> ads = adIconAds.size() > 0 ? adIconAds : googlePlayAds;
        if (ads.size() > 0) {
            Random random = new Random();
            AdItem ad = ads.get(random.nextInt(ads.size()));
            if (ad instanceof StartAppAdItem) {
                ((StartAppAdItem) ad).getNativeAd().sendImpression(context);
            }
            adIcon = ad;
        }

        return adIcon;
    }

    /**
     * Fills a fresh list up to a fixed size per placement, taking first from the placement's own
     * pool and then from Google Play. The sizes are 3 for folder and search, 38 for sonar, 8 for
     * online games, 4 for all-apps, and 18 for the in-app store in GENERAL. SHUFFLE and AD_ICON
     * match no case and get an empty list.
     */
    public static ArrayList<AdItem> getAds(Context context, AdPlacement placement, AdCategory category) {
        ArrayList<AdItem> ads = new ArrayList<>();
        switch (placement) {
            case FOLDER:
                // A limit of 0 makes addAds return at once, so this step adds nothing and the
                // folder pool still gets the full 3.
                addAds(ads, parseAds, category, 0);
                addAds(ads, folderAds, category, 3 - ads.size());

                if (ads.size() < 3 ) {
                    // For a specific category the folder pool is tried twice, first with matching
                    // ads only and then with any ad left over. Example: GAMES with one game ad
                    // among five folder ads gives that ad plus two others, and Google Play is
                    // never reached.
                    if (category != AdCategory.GENERAL) {
                        addAds(ads, folderAds, AdCategory.GENERAL, 3 - ads.size());
                        if (ads.size() < 3)
                            addAds(ads, googlePlayAds, category, 3 - ads.size());

                    }
                    else
                        addAds(ads, googlePlayAds, category, 3 - ads.size());
                }
                break;
            case SONAR:
                addAds(ads, sonarAds, category, 38);
                addAds(ads, parseAds, category, 38 - ads.size());
                if (ads.size() < 38)
                    addAds(ads, googlePlayAds, category, 38 - ads.size());
                break;
            case ONLINE_GAME:
                addAds(ads, parseAds, category, 0);
                addAds(ads, onlineGameAds, category, 8 - ads.size());
                if (ads.size() < 8)
                    addAds(ads, googlePlayAds, category, 8 - ads.size());
                break;
            case SEARCH_ACTIVITY:
                addAds(ads, parseAds, category, 0);
                addAds(ads, searchAds, category, 3 - ads.size());
                if (ads.size() < 3)
                    addAds(ads, googlePlayAds, category, 3 - ads.size());
                break;
            case IN_APP_STORE:
                addAds(ads, parseAds, category, 0);
                if (category == AdCategory.GENERAL) {
                    addAds(ads, inAppStoreAds, category, 18 - ads.size());
                    if (ads.size() < 18)
                        addAds(ads, googlePlayAds, category, 18 - ads.size());
                }
                else {
                    // A specific in-app-store category takes up to 30 ads from each pool, so the
                    // list can hold up to 60.
                    addAds(ads, inAppStoreAds, category, 30);
                    addAds(ads, googlePlayAds, category, 30);

                }
                break;

            case ALL_APP_ACTIVITY:
                addAds(ads, parseAds, category, 0);
                addAds(ads, allAppAds, category, 4 - ads.size());
                if (ads.size() < 4)
                    addAds(ads, googlePlayAds, category, 4 - ads.size());
                break;
        }

        for (AdItem ad : ads) {
            if (ad instanceof StartAppAdItem)
                ((StartAppAdItem) ad).getNativeAd().sendImpression(context);
        }
        return ads;
    }

    /**
     * Collects the ads in loadedAds that match category, are not already in ads, and share no
     * package name with an ad in ads. It then drops random ones until at most limit remain and
     * appends the rest in shuffled order.
     */
    private static void addAds(ArrayList<AdItem> ads, ArrayList<AdItem> loadedAds, AdCategory category, int limit) {
        if (limit == 0)
            return;

        ArrayList<AdItem> loaded = new ArrayList<>();
        Random random = new Random();
        for (AdItem adItem : loadedAds) {
            if (ads.contains(adItem))
                continue;
            if (category.equals(AdCategory.GENERAL) || adItem.getCategories().contains(category)) {
                if (hasNoDuplicate(ads, adItem.getPackageName()))
                    loaded.add(adItem);
            }
        }

        // Example: 7 candidates with limit 3 lose 4 ads chosen at random.
        while (loaded.size() > limit) {
            loaded.remove(random.nextInt(loaded.size()));
        }

        ads.addAll(shuffleAds(loaded));
    }

    /**
     * Builds a random order of indices by drawing until each index has appeared once, then returns
     * the items in that order. An empty input gives an empty list, and the input list is not
     * modified.
     */
    private static ArrayList<AdItem> shuffleAds(ArrayList<AdItem> loaded) {
        ArrayList<AdItem> result = new ArrayList<>();
        Random random = new Random();
        ArrayList<Integer> nums = new ArrayList<>();
        while (nums.size() < loaded.size()) {
            int num = random.nextInt(loaded.size());
            if (!nums.contains(num))
                nums.add(num);
        }
        for (Integer num : nums) {
            result.add(loaded.get(num));
        }

        return result;
    }

    /**
     * A null package name always counts as unique, and null entries in foundAds are skipped.
     */
    private static boolean hasNoDuplicate(ArrayList<AdItem> foundAds, String packageName) {
        if (packageName != null) {
            boolean hasNoDuplicate = true;
            for (int i = 0; i < foundAds.size(); i++) {
                if (foundAds.get(i) != null && packageName.equals(foundAds.get(i).getPackageName())) {
                    hasNoDuplicate = false;
                    break;
                }
            }
            return hasNoDuplicate;
        }
        else
            return true;
    }

    /**
     * Only the parse, click and Google Play pools count, so StartApp ads leave this true;
     * OffersService uses it to decide whether to keep polling while offline.
     */
    public static boolean noAdsLoaded() {
        return clickMobAds.isEmpty() && parseAds.isEmpty() && googlePlayAds.isEmpty();
    }
}
