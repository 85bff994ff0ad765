/*
 * Holds one advertised app (package, store URL, title, image, categories, rating) and turns a tap
 * on it into an action. handleClick first bumps a persisted click counter, then sends
 * StartAppAdItem taps to that network's own click report. Every other item has its store id cut
 * out of its URL and opened in the store app, or in the browser when no activity handles the
 * market scheme.
 */
package com.selsarix.i7launcher.helpers.datamanager.ads2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;

import java.util.ArrayList;

public class AdItem {

    private String packageName;
    private String url;
    private String title;
    private String imageUrl;
    /**
     * Each constructor fills this list with at least one entry. The single-category constructors
     * wrap their category in a new one-element list.
     */
    private ArrayList<AdManager.AdCategory> categories;
    private float rating;

    public AdItem(String packageName, String googlePlayUrl, String title, ArrayList<AdManager.AdCategory> categories, String imageUrl) {
        this.packageName = packageName;
        this.categories = categories;
        this.title = title;
        this.imageUrl = imageUrl;
        url = googlePlayUrl;
    }

    public AdItem(String packageName, String googlePlayUrl, String title, final AdManager.AdCategory category, String imageUrl) {
        this(packageName, googlePlayUrl, title, new ArrayList<AdManager.AdCategory>() {{ add(category); }}, imageUrl);
    }

    public AdItem(String packageName, String googlePlayUrl, String title, AdManager.AdCategory category, String imageUrl, float rating) {
        this(packageName, googlePlayUrl, title, category, imageUrl);
        this.rating = rating;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public ArrayList<AdManager.AdCategory> getCategories() {
        return categories;
    }

    // Counts the click, then reports it for StartApp ads or opens the store page otherwise.
    public static void handleClick(Context context, AdItem item, AdManager.AdPlacement placement) {
        if (item == null) {
            return;
        }
        // The counter is capped at 4. Stored values run 0, 1, 2, 3, 4, and once 4 is reached
        // nothing more is written.
        int adClicks = PreferencesHelper.getInt(R.string.key_ad_click, 0);
        if (adClicks < 4) {
            adClicks ++;
            if (adClicks == 4) {
            }
            PreferencesHelper.putPref(R.string.key_ad_click, adClicks);
        }
        if (item instanceof StartAppAdItem) {
            StartAppAdItem.reportClick(context, (StartAppAdItem) item);
        } else {
            String appId = item.getUrl().split("id=")[1];
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appId));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
            }
        }
    }

}
