/*
 * Describes one cell of the launcher: an installed app, a custom item, a header or footer
 * placeholder, an ad cell, or a category header. Each constructor fills only its own subset of the
 * public fields and leaves the rest at Java defaults (null, false, 0). Two comparators sort lists
 * of cells, by label and by launch count.
 */
package com.selsarix.i7launcher.model;

import android.content.Context;

import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;

import java.util.Comparator;

/**
 * PackageName : class represents an individual application
 */
public class AppInfo {

    public AppInfo(String pname, String category, String label, boolean visible, String iconUri, boolean isSystemApp) {
        this.category = category;
        this.packageName = pname;
        this.label = label;
        this.visible = visible;
        this.iconUri = iconUri;
        this.isSystem = isSystemApp;
    }

    public AppInfo(String pname, String category, String label, boolean visible, int iconResId) {
        this.category = category;
        this.packageName = pname;
        this.label = label;
        this.visible = visible;
        this.iconUri = "android.resource://" + pname + "/" + iconResId;
    }

    /**
     * category stays null and visible false.
     */
    public AppInfo(String label, String iconUri, String packageName) {
        this.packageName = packageName;
        this.label = label;
        this.iconUri = iconUri;
        this.isCustom = true;
        this.itemType = "category";
    }

    /**
     * 0 sets hasHeader and 1 sets hasFooter; any other value leaves every field at its default.
     */
    public AppInfo(int val) {
        switch (val) {
            case 0:
                    this.hasHeader = true;
                break;

            case 1:
                    this.hasFooter = true;
                break;
        }
    }

    /**
     * Copies only the name, label and icon; category, rank, visibility and every flag start at
     * their defaults.
     */
    public AppInfo(AppInfo appInfo) {
        this.packageName = appInfo.packageName;
        this.label = appInfo.label;
        this.iconUri = appInfo.iconUri;
    }

    /**
     * With false nothing is set; with true both the package name and the category take the appAd
     * string resource's text.
     */
    public AppInfo(boolean hasAd) {
        if (hasAd) {
            this.isHeaderItem = true;
            this.viewType = 105;
            this.packageName = AppContext.getInstance().getContext().getString(R.string.appAd);
            this.category = this.packageName;
        }
    }

    /**
     * category is a string resource id that yields both the key used as category and package name,
     * and the displayed label.
     */
    public AppInfo(int category, int layoutType, String iconUrl) {
        Context context = AppContext.getInstance().getContext();

        //header cell
        String categoryTitle = DeviceUtils.getCategoryKey(category);
        this.category = categoryTitle;
        this.packageName = categoryTitle;
        this.label = context.getString(category);
        this.visible = true;
        this.iconUri = iconUrl;
        this.isHeaderItem = true;

        // values below 200 are view types, the others are layout types
        if (layoutType < 200) {
            // For 150, viewType is 150 and layoutType stays 0; for 250 it is the reverse.
            this.viewType = layoutType;
        } else {
            this.layoutType = layoutType;
        }

        this.itemType = "category";
    }

    //PackageName name
    public String packageName;

    //PackageName label
    public String label;

    //App launch count
    public int rank;

    public boolean visible;

    //Category to which the App belongs
    public String category;

    //system app
    public boolean isSystem;

    //custom app
    public boolean isCustom;

    //PackageName meta uri
    public String iconUri;

    public boolean isDisabled;

    //header cell
    public boolean hasHeader;

    //header cell
    public boolean isHeaderItem;

    //locked item
    public boolean isLocked;

    //footer cell
    public boolean hasFooter;

    public boolean isHidden;

    public boolean isSelected;

    //item type
    public int viewType;

    /**
     * Set only by the category-header constructor for types of 200 or more; otherwise 0.
     */
    public int layoutType;

    //item type
    public String itemType;

    //item updated or not
    public boolean isUpdated;

    /**
     * Orders by the whole lowercased label, skipping a leading right-to-left mark (U+200F). A null
     * or empty label is logged, and a label not yet read compares as empty.
     */
    public static Comparator<AppInfo> BY_LABEL = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo a, AppInfo b) {
            String l1 = "";
            String l2 = "";
            try {
                // Trim leaves U+200F in place, so a label of only that mark compares as empty. If
                // a's label is null both stay empty and the result is 0; if only b's is, a
                // non-empty a sorts after it.
                l1 = a.label.trim().toLowerCase();
                l2 = b.label.trim().toLowerCase();
                if (l1.charAt(0) == '\u200f') {
                    l1 = l1.substring(1);
                }
                if (l2.charAt(0) == '\u200f') {
                    l2 = l2.substring(1);
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
            return l1.compareTo(l2);
        }
    };

    public static Comparator<AppInfo> BY_RANK = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo a, AppInfo b) {
            // Descending by rank: with a.rank 3 and b.rank 7 the result is 4, so b, the more
            // launched app, comes first.
            return b.rank - a.rank;
        }
    };
}
