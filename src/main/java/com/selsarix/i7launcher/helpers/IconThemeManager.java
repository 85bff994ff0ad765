/*
 * Resolves icons and colors from a theme, which is another installed package whose resources are
 * read through PackageManager, and applies the chosen theme to every app in the grid. The static
 * currentTheme holds the theme's package name, and the launcher's own package name means the
 * default theme. To find an icon, an icon id is turned into its resource entry name, that same
 * name is looked up in the theme package, and an android.resource URI is built from whichever id
 * is found. Several lookups read currentTheme directly, so getCurrentTheme or loadAndSaveTheme
 * must set it first.
 */
package com.selsarix.i7launcher.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;

import java.util.ArrayList;
import java.util.Arrays;

public class IconThemeManager {

	/**
	 * Theme package names, read from the theme_packages_names array resource whenever the list is
	 * null or empty.
	 */
	private static ArrayList<String> themePackages;
	public static String currentTheme = null;
	public static int iconLabelColor = Color.WHITE;
	public static int monochromeColor = 0;
	private static int folderBackgroundColor;

	/**
	 * Loads the saved theme on first use, falling back to the launcher's own package.
	 */
	public static String getCurrentTheme() {
		if (currentTheme == null) {
			currentTheme = PreferencesHelper.getString(R.string.key_icon_theme, null);
		}

		if (currentTheme == null) {
			currentTheme = MyApplication.getAppPackageName();
		}

		return currentTheme;
	}

	/**
	 * Returns null when the package is not installed, so every caller checks for null before doing
	 * a lookup.
	 */
	public static Resources getThemeResources(Context ctx, String androidPackageName) {
		Resources res = null;
		try {
			res = ctx.getPackageManager().getResourcesForApplication(androidPackageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}

	public static Drawable loadThemeDrawable(String name) {

		Context ctx = AppContext.getInstance().getContext();
		Resources res = getThemeResources(ctx, currentTheme);
		if (res != null) {
			// getIdentifier returns 0 when the theme has no drawable with that name, which leads
			// to a null result.
			int iconResource = res.getIdentifier(name, "drawable", currentTheme);
			if (iconResource != 0) {
				return res.getDrawable(iconResource);
			}
		}
		return null;
	}

	/**
	 * An icon resolves to the theme's drawable with the same entry name if the theme has one, and
	 * otherwise to this app's own id. With the default theme the id is used as is.
	 * getResourceEntryName throws for an unknown id; that exception is caught and leads to the
	 * fallback.
	 */
	public static String getIconUriForCurrentTheme(int iconId, Context context) {

		getCurrentTheme();

		if (isDefaultTheme()) {
			return "android.resource://" + currentTheme + "/" + iconId;
		}

		int iconInTheme = 0;

		try {
			String name = context.getResources().getResourceEntryName(iconId);

			Resources res = getThemeResources(context, currentTheme);
			if (res != null) {
				iconInTheme = res.getIdentifier(name, "drawable", currentTheme);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		if (iconInTheme != 0) {
			return "android.resource://" + currentTheme + "/" + iconInTheme;
		}

		return "android.resource://" + MyApplication.getAppPackageName() + "/" + iconId;
	}

	/**
	 * Same lookup as getIconUriForCurrentTheme, but also sets appInfo.isSystem: true when the theme supplies the
	 * icon, false on fallback.
	 */
	public static String getIconUriForItem(int iconId, Context context, AppInfo appInfo) {

		getCurrentTheme();

		if (isDefaultTheme()) {
			return "android.resource://" + currentTheme + "/" + iconId;
		}

		int iconInTheme = 0;

		try {
			String name = context.getResources().getResourceEntryName(iconId);

			Resources res = getThemeResources(context, currentTheme);
			if (res != null) {
				iconInTheme = res.getIdentifier(name, "drawable", currentTheme);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		if (iconInTheme != 0) {
			appInfo.isSystem = true;
			return "android.resource://" + currentTheme + "/" + iconInTheme;
		} else {
			appInfo.isSystem = false;
		}

		return "android.resource://" + MyApplication.getAppPackageName() + "/" + iconId;
	}

	public static boolean isDefaultTheme() {
		return (currentTheme == null || currentTheme.equals(MyApplication.getAppPackageName()));
	}

	public static String getThemeIconUri(String iconName) {

		Context ctx = AppContext.getInstance().getContext();
		int iconInTheme = 0;

		Resources res = getThemeResources(ctx, currentTheme);
		if (res != null) {
			iconInTheme = res.getIdentifier(iconName, "drawable", currentTheme);
		}

		if (iconInTheme != 0) {
			return "android.resource://" + currentTheme + "/" + iconInTheme;
		}

		return null;
	}

	/**
	 * Returns defaultValue unless the theme package defines a color resource with this name.
	 */
	public static int getThemeColor(String name, int defaultValue, Context context) {

		int color = defaultValue;

		int nameInTheme = 0;

		Resources res = IconThemeManager.getThemeResources(context, currentTheme);
		if (res != null) {
			nameInTheme = res.getIdentifier(name, "color", currentTheme);
		}

		if (nameInTheme != 0) {
			color = res.getColor(nameInTheme);
		}

		return color;
	}

	/**
	 * Keeps only the configured theme packages that are installed, in their configured order.
	 */
	public static ArrayList<String> getInstalledThemes() {

		loadThemePackages();

		ArrayList<String> installedThemes = new ArrayList<String>();

		for (String appPackage : themePackages) {
            if (isPackageInstalled(appPackage)) {
                installedThemes.add(appPackage);
            }
        }

		return installedThemes;
	}

	private static void loadThemePackages() {
		if (themePackages == null || themePackages.size() == 0) {
			Context context = AppContext.getInstance().getContext();
			String[] packages = context.getResources().getStringArray(R.array.theme_packages_names);
			themePackages = new ArrayList<String>(Arrays.asList(packages));
		}
	}

	public static boolean isCurrentThemeInstalled() {
		String theme = getCurrentTheme();
		loadThemePackages();
		return isPackageInstalled(theme);
	}

	/**
	 * Throws IndexOutOfBoundsException when no configured theme is installed.
	 */
	public static String getFirstInstalledTheme() {
		loadThemePackages();

		ArrayList<String> installedThemes = getInstalledThemes();

		return installedThemes.get(0);
	}

	public static void loadDefaultTheme(Context context) {
		Logger.logDebug("loadDefaultTheme");

		loadAndSaveTheme(context, MyApplication.getAppPackageName());

		saveThemeInSettings(MyApplication.getAppPackageName());
	}

	public static void saveThemeInSettings(String appPackage) {
		Logger.logDebug("saveThemeInSettings");

		currentTheme = appPackage;

		PreferencesHelper.putPref(R.string.key_icon_theme, currentTheme);
	}

	/**
	 * A missing package reads as not installed. Any other runtime failure is reported to
	 * CrashReporter and also counts as not installed.
	 */
	private static boolean isPackageInstalled(String packageName) {
		PackageManager pm = AppContext.getInstance().getContext().getPackageManager();
		boolean installed = true;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		} catch (RuntimeException ex) {
			CrashReporter.logException(ex);
			installed = false;
		}
		return installed;
	}

	/**
	 * The order matters. currentTheme is set first so that the color refresh and the icon lookups
	 * read the new theme. The cache is cleared before the URIs are rewritten so that Picasso drops
	 * its entries for the old URIs. context must be the MyApplication instance because it is cast
	 * to that type. After the icons are updated, the grid is saved, the theme's wallpaper is
	 * applied and the theme is stored in preferences.
	 */
	public static void loadAndSaveTheme(Context context, String appPackage) {

		if(appPackage == null) return;

		Logger.logDebug("loadAndSaveTheme");

		currentTheme = appPackage;

		refreshThemeColors();

		clearIconCache(context);

		ArrayList<ArrayList<AppCategory>> groups = ((MyApplication) context).getAppGroups();

		if (groups != null) {

			for (ArrayList<AppCategory> row : groups) {
				for (AppCategory category : row) {
					if (category.apps.size() > 0) {
						for (AppInfo appInfo : category.apps) {
							applyIconForItem(context, appInfo);
							if("Calculator".equals(appInfo.label)) {
								Logger.logDebug("Updated uri for special icons: " + appInfo.label + " Resource: " + appInfo.iconUri);
							}
						}
					}
				}
			}

			LauncherDataHelper.saveInBackground(groups);
		}

		try{
			DeviceUtils.setWallpaperFromResources(context, getThemeResources(context, currentTheme));
		} catch (NullPointerException ex) {
			CrashReporter.logException(ex);
		}

		saveThemeInSettings(currentTheme);
	}

	private static void applyIconForItem(Context context, AppInfo appInfo) {

		// -1 means no icon resource is bundled for this package, so its iconUri is left unchanged.
		int icon = LauncherDataHelper.getIconResForPackage(appInfo.packageName);

		if (icon != -1) {
			if (isDefaultTheme()) {
				appInfo.isSystem = true;
				appInfo.iconUri = "android.resource://" + MyApplication.getAppPackageName() + "/" + icon;
			} else {
				appInfo.iconUri = IconThemeManager.getIconUriForItem(icon, context, appInfo);
			}
		}

		// Header items with viewType 0 use layoutType as their icon resource id.
		if (appInfo.isHeaderItem && appInfo.viewType == 0) {
			appInfo.iconUri = getIconUriForCurrentTheme(appInfo.layoutType, context);
		}
	}

	/**
	 * A theme can override these three colors by defining color resources with these names.
	 * Otherwise white, 0 and the launcher's folderBackground are used.
	 */
	public static void refreshThemeColors() {
		Context context = AppContext.getInstance().getContext();
		iconLabelColor = IconThemeManager.getThemeColor("iconLabelColor", Color.WHITE, context);
		monochromeColor = IconThemeManager.getThemeColor("monochromeColor", 0, context);
		folderBackgroundColor = IconThemeManager.getThemeColor("folderBackground",
				context.getResources().getColor(R.color.folderBackground), context);
	}

	/**
	 * Invalidates Picasso's cached images for the current icon URIs of every item in the grid.
	 * Does nothing when context or the grid is null.
	 */
	private static void clearIconCache(Context context) {

		if (context != null) {
			ArrayList<ArrayList<AppCategory>> groups = ((MyApplication) context).getAppGroups();

			if (groups != null) {

				for (ArrayList<AppCategory> row : groups) {
					for (AppCategory category : row) {

						for (AppInfo appInfo : category.apps) {
							if (appInfo.iconUri != null) {
								Picasso.with(context).invalidate(appInfo.iconUri);
							}
						}
					}
				}
			}
		}
	}

}
