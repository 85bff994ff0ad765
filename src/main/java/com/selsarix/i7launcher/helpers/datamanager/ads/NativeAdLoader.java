/*
 * Requests StartApp native ads and passes them to an AdManager.AdCallback as lists of
 * StartAppAdItem. loadBanner makes one request tagged START_APP_BANNER. loadCampaigns starts eight
 * independent requests, one per AdPlacement, each with its own ad count, so the callback can fire
 * once per placement in whatever order the SDK answers. Each result keeps the first ad seen for a
 * package name and drops later repeats. It also turns the SDK's category text into an AdCategory
 * through mapCategory. initStartApp hands the Application to StartAppSDK.init.
 */
package com.selsarix.i7launcher.helpers.datamanager.ads;

import android.app.Application;
import android.content.Context;

import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.datamanager.ads2.AdItem;
import com.selsarix.i7launcher.helpers.datamanager.ads2.StartAppAdItem;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.util.ArrayList;

public class NativeAdLoader {

    public static void initStartApp(Application app) {
        //INIT StartApp
        StartAppSDK.init(app, "", "YOUR_STARTAPP_APP_ID", false);
    }

    /**
     * Asks for up to 100 ads with automatic bitmap download turned off. Results are reported with
     * source START_APP_BANNER and a null placement.
     */
    public static void loadBanner(Context context, final AdManager.AdCallback callback) {
        final StartAppNativeAd nativeAd = new StartAppNativeAd(context);
        NativeAdPreferences preferences = new NativeAdPreferences()
                .setAdsNumber(100)
                .setAutoBitmapDownload(false);

        preferences.setPrimaryImageSize(4);

        String referrer = PreferencesHelper.getString(R.string.key_referrer, null);

        if(referrer != null) {
            String campaign = "Banner - " + referrer;
        }

        try{
            // The listener captures the final nativeAd, so onReceiveAd can read the ads that this
            // same request loaded.
            nativeAd.loadAd(preferences, new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    final ArrayList<AdItem> banners = new ArrayList<>();

                    // The duplicate check is a linear scan of the ads already kept. Ads for
                    // packages A, B, A keep A and B. An ad with a null package name skips the
                    // check and is always kept. It never counts as a duplicate, because a later
                    // name's equals(null) is false.
                    for(NativeAdDetails details : nativeAd.getNativeAds()){
                        String newPackageName = details.getPackacgeName();
                        boolean packageNameExists = false;

                        if (newPackageName != null) {
                            for (AdItem item : banners) {
                                String oldPackageName = item.getPackageName();

                                if (newPackageName.equals(oldPackageName)) {
                                    packageNameExists = true;
                                    break;
                                }
                            }

                            if (packageNameExists) {
                                continue;
                            }
                        }

                        AdManager.AdCategory category = mapCategory(details.getCategory());
                        banners.add(new StartAppAdItem(details, category));
                    }

                    // The list may be empty if the SDK returned no ads.
                    callback.onAdsLoaded(banners, AdManager.AdSource.START_APP_BANNER, null);
                }

                // No callback is made here, so the caller gets no result at all for a failed
                // request.
                @Override
                public void onFailedToReceiveAd(Ad ad) {
                }
            });
            nativeAd.getNativeAds();
        }catch (NullPointerException e){
            e.printStackTrace();
            // If setting up the request throws NullPointerException, the caller still hears back
            // for this source, with an empty list.
            callback.onAdsLoaded(new ArrayList<>(), AdManager.AdSource.START_APP_BANNER, null);
        }
    }

    /**
     * Each placement gets a label built from the stored referrer. With no referrer, FOLDER gives
     * "folder - Non Campaign". The ad counts requested are 100, 30, 50, 4, 100, 4, 4 and 6, in the
     * order shown.
     */
    public static void loadCampaigns(Context context, final AdManager.AdCallback callback) {
        String referrer = PreferencesHelper.getString(R.string.key_referrer, null);
        Logger.logDebug("Refferer: " + referrer);

        loadPlacement(context, callback, 100, campaignLabel(AdManager.AdPlacement.IN_APP_STORE, referrer), AdManager.AdPlacement.IN_APP_STORE);
        loadPlacement(context, callback, 30, campaignLabel(AdManager.AdPlacement.FOLDER, referrer), AdManager.AdPlacement.FOLDER);
        loadPlacement(context, callback, 50, campaignLabel(AdManager.AdPlacement.SONAR, referrer), AdManager.AdPlacement.SONAR);
        loadPlacement(context, callback, 4, campaignLabel(AdManager.AdPlacement.ALL_APP_ACTIVITY, referrer), AdManager.AdPlacement.ALL_APP_ACTIVITY);
        loadPlacement(context, callback, 100, campaignLabel(AdManager.AdPlacement.ONLINE_GAME, referrer), AdManager.AdPlacement.ONLINE_GAME);
        loadPlacement(context, callback, 4, campaignLabel(AdManager.AdPlacement.SEARCH_ACTIVITY, referrer), AdManager.AdPlacement.SEARCH_ACTIVITY);
        loadPlacement(context, callback, 4, campaignLabel(AdManager.AdPlacement.SHUFFLE, referrer), AdManager.AdPlacement.SHUFFLE);
        loadPlacement(context, callback, 6, campaignLabel(AdManager.AdPlacement.AD_ICON, referrer), AdManager.AdPlacement.AD_ICON);
    }

    /**
     * Works like loadBanner, but uses the given ad count and 100x100 images. Results are tagged
     * with source START_APP and this placement, so the callback can tell the eight requests apart.
     */
    private static void loadPlacement(Context context, final AdManager.AdCallback callback, final int adsNumber, final String campaign, final AdManager.AdPlacement placement) {
        final StartAppNativeAd nativeAd = new StartAppNativeAd(context);
        NativeAdPreferences preferences = new NativeAdPreferences()
                .setAdsNumber(adsNumber)
                .setAutoBitmapDownload(false);

        preferences.setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE100X100);

        try{
            nativeAd.loadAd(preferences, new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    ArrayList<AdItem> campaigns = new ArrayList<>();
                    for(NativeAdDetails details : nativeAd.getNativeAds()){
                        // mapCategory never returns null, so the ONLINE_GAME filter's
                        // category.equals always has a receiver. Because the filter runs before
                        // the duplicate check, a dropped non-game ad cannot block a later game ad
                        // for the same package.
                        AdManager.AdCategory category = mapCategory(details.getCategory());

                        // the online games placement only shows games
                        if (placement.equals(AdManager.AdPlacement.ONLINE_GAME) && !category.equals(AdManager.AdCategory.GAMES)) {
                            continue;
                        }

                        String newPackageName = details.getPackacgeName();
                        // Same first-wins check as in loadBanner. A null package name is always
                        // kept.
                        if (newPackageName != null) {
                            boolean packageNameExists = false;
                            for (AdItem item : campaigns) {
                                String oldPackageName = item.getPackageName();

                                if (newPackageName.equals(oldPackageName)) {
                                    packageNameExists = true;
                                    break;
                                }
                            }

                            if(packageNameExists) {
                                continue;
                            }
                        }

                        campaigns.add(new StartAppAdItem(details, category));
                    }

                    // Called once per successful request, with this request's placement attached.
                    callback.onAdsLoaded(campaigns, AdManager.AdSource.START_APP, placement);
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                }
            });
            nativeAd.getNativeAds();
        }catch (NullPointerException e){
            e.printStackTrace();
            // The caller gets an empty list for this placement, so a failed setup for one
            // placement does not stop the others.
            callback.onAdsLoaded(new ArrayList<>(), AdManager.AdSource.START_APP, placement);
        }
    }

    /**
     * A null category gives GENERAL. Any string containing upper-case "GAME" gives GAMES before
     * the switch runs: "GAME_PUZZLE" maps to GAMES, while "Games" falls through to GENERAL. The
     * switch cases match exactly and are case-sensitive, so "finance" matches only in lower case.
     * Unlisted strings give GENERAL.
     */
    private static AdManager.AdCategory mapCategory(String category) {
        if(category == null) {
            return AdManager.AdCategory.GENERAL;
        }

        if(category.contains("GAME")) {
            return AdManager.AdCategory.GAMES;
        }

        switch (category) {
            case "Personalization":
            case "Widgets":
            case "Live Wallpaper":
                return AdManager.AdCategory.PERSONALIZATION;
            case "Photography":
                return AdManager.AdCategory.PHOTOGRAPHY;
            case "Business":
            case "finance":
                return AdManager.AdCategory.BUSINESS;
            case "Productivity":
                return AdManager.AdCategory.TOOLS;
            case "Travel & Local":
            case "Transportation":
                return AdManager.AdCategory.TRAVEL;
            case "Entertainment":
            case "Libraries & Demo":
                return AdManager.AdCategory.ENTERTAINMENT;
            case "News & Magazines":
            case "Education":
            case "Books & References":
            case "Comics":
                return AdManager.AdCategory.NEWS;
            case "Shopping":
            case "Lifestyle":
            case "Health & Fitness":
            case "Weather":
            case "Medical":
            case "Sport":
                return AdManager.AdCategory.LIFESTYLE;
            case "Media & Video":
            case "Music & Audio":
                return AdManager.AdCategory.MEDIA;
            case "Tools":
                return AdManager.AdCategory.TOOLS;
            case "Social":
                return AdManager.AdCategory.SOCIAL;
            default:
                return AdManager.AdCategory.GENERAL;
        }
    }

    /**
     * Turns the placement into a short lower-case name, then appends " - " and either the referrer
     * or "Non Campaign". SONAR with referrer "x" gives "sonar - x". A placement outside the eight
     * cases leaves label null, and the result starts with "null".
     */
    private static String campaignLabel(AdManager.AdPlacement placement, String campaign) {
        String label = null;

        switch (placement) {
            case FOLDER:
                label = "folder";
                break;
            case IN_APP_STORE:
                label = "in app store";
                break;
            case SONAR:
                label = "sonar";
                break;
            case SEARCH_ACTIVITY:
                label = "search";
                break;
            case ONLINE_GAME:
                label = "online games";
                break;
            case SHUFFLE:
                label = "shuffle";
                break;
            case ALL_APP_ACTIVITY:
                label = "all apps";
                break;
            case AD_ICON:
                label = "ad icon";
                break;
        }

        if(campaign != null) {
            // The compound assignment returns the joined string, so label and the return value are
            // the same.
            return label += " - " +  campaign;
        }
        return label += " - " + "Non Campaign";
    }
}
