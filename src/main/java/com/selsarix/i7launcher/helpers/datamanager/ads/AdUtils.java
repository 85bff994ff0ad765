/*
 * Helper checks used around ad loading: turning a category string into an AdManager.AdCategory by
 * its position in a caller-supplied array, testing whether a network connection is up, and testing
 * whether Google Play services report success. The methods hold no state and do not depend on each
 * other, so they can be called in any order.
 */
package com.selsarix.i7launcher.helpers.datamanager.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.GoogleApiAvailability;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.core.CrashReporter;

public class AdUtils {
    /**
     * Only indexes 1 through 12 are compared, so index 0 never matches, and an unmatched string
     * reaches categories[12]; the array therefore needs at least 13 entries. A null or unmatched
     * category returns null. Indexes 5 and 11 both give LIFESTYLE. For example, a string equal to
     * categories[3] gives BUSINESS.
     */
    public static AdManager.AdCategory parseCategory(String category, String[] categories) {
        AdManager.AdCategory adCategory = null;
        if (category != null) {
            if (category.equals(categories[1])) {
                adCategory = AdManager.AdCategory.NEWS;
            } else if (category.equals(categories[2])) {
                adCategory = AdManager.AdCategory.MEDIA;
            } else if (category.equals(categories[3])) {
                adCategory = AdManager.AdCategory.BUSINESS;
            } else if (category.equals(categories[4])) {
                adCategory = AdManager.AdCategory.TRAVEL;
            } else if (category.equals(categories[5])) {
                adCategory = AdManager.AdCategory.LIFESTYLE;
            } else if (category.equals(categories[6])) {
                adCategory = AdManager.AdCategory.SOCIAL;
            } else if (category.equals(categories[7])) {
                adCategory = AdManager.AdCategory.ENTERTAINMENT;
            } else if (category.equals(categories[8])) {
                adCategory = AdManager.AdCategory.PERSONALIZATION;
            } else if (category.equals(categories[9])) {
                adCategory = AdManager.AdCategory.TOOLS;
            } else if (category.equals(categories[10])) {
                adCategory = AdManager.AdCategory.PHOTOGRAPHY;
            } else if (category.equals(categories[11])) {
                adCategory = AdManager.AdCategory.LIFESTYLE;
            } else if (category.equals(categories[12])) {
                adCategory = AdManager.AdCategory.GAMES;
            }
        }
        return adCategory;
    }

    /**
     * Returns true only when an active network exists and reports itself connected. Any exception,
     * for example a missing connectivity service, is swallowed and gives false.
     */
    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Status 0 is ConnectionResult.SUCCESS, so any other status means unavailable. The flag starts
     * as true, so when the call throws NoSuchMethodError or IllegalStateException, the error is
     * logged and true is still returned. Other exceptions propagate to the caller.
     */
    public static boolean isGooglePlayAvailable(Context context) {
        boolean isAvailable = true;
        try {
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (status != 0) {
                isAvailable = false;
            }
        } catch (NoSuchMethodError noSuch) {
            CrashReporter.logError(noSuch);
        } catch (IllegalStateException ex) {
            CrashReporter.logException(ex);
        }
        return isAvailable;
    }
}
