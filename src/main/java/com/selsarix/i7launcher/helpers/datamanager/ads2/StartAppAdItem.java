/*
 * Adapts a StartApp native ad into an AdItem, copying its package, title, image and rating. It
 * keeps the ad object so the click can be reported through it.
 */
package com.selsarix.i7launcher.helpers.datamanager.ads2;

import android.content.Context;

import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.startapp.android.publish.nativead.NativeAdDetails;

public class StartAppAdItem extends AdItem {

    private NativeAdDetails nativeAd;

    public StartAppAdItem(NativeAdDetails ad, AdManager.AdCategory category) {
        // The URL is null, so handleClick routes these items to reportClick and never parses a
        // store URL for them.
        super(ad.getPackacgeName(), null, ad.getTitle(), category, ad.getImageUrl(), ad.getRating());
        this.nativeAd = ad;
    }

    public NativeAdDetails getNativeAd() {
        return nativeAd;
    }

    public static void reportClick(Context context, StartAppAdItem item) {
        item.getNativeAd().sendClick(context);
    }

}
