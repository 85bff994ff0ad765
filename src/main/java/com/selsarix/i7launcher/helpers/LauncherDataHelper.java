/*
 * Keeps the launcher's home grid in memory, in preferences and in step with the installed apps.
 * The grid is a list of pages, and each page is a list of cells holding no app, one app, or a
 * folder of several. saveData writes each page as JSON and loadData reads it back;
 * saveInBackground and saveAndRefresh run the save on a new thread and then redraw MainActivity on
 * the UI thread. checkDataValidation runs a fixed chain of repairs (page sizes, empty pages,
 * uninstalled apps, new apps, built-in shortcuts). New items go through placeItem, which finds a
 * category, then joins a matching named cell or takes the first blank cell from page index 2 on,
 * adding a page if none is free. Icon URIs come from getIconUri and updateAppInfo, backed by the
 * built-in icon table in getIconResForPackage; createLaunchIntent turns built-in shortcut names
 * into intents.
 */
package com.selsarix.i7launcher.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.util.SparseArray;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.categories.PlayStoreFetcher;
import com.selsarix.i7launcher.exceptions.BeLauncherDataIsNull;
import com.selsarix.i7launcher.helpers.apps.AlarmClockPackages;
import com.selsarix.i7launcher.helpers.apps.category.CategoryDatabase;
import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.activities.AllAppsActivity;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.activities.hideapps.HideAppsIntroActivity;
import com.selsarix.i7launcher.ui.activities.hideapps.PassCodeActivity;
import com.selsarix.i7launcher.ui.activities.settings.SettingsActivity;
import com.selsarix.i7launcher.ui.adapters.AppAdapter;
import com.selsarix.i7launcher.ui.adapters.AppGridAdapter;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.selsarix.i7launcher.helpers.IconThemeManager.getIconUriForCurrentTheme;
import static com.selsarix.i7launcher.helpers.IconThemeManager.getIconUriForItem;

/**
 * Helper class with methods related to the apps grid data
 */

public class LauncherDataHelper {
    /**
     * Maps a built-in icon resource id to the package name that claimed it. Being static, the
     * bindings last for the whole process and are shared by every call to getIconResForPackage,
     * createAppInfo and updateAppInfo.
     */
    private static SparseArray<String> iconResourceCache = new SparseArray<>();

    /**
     * Holds at most one pending save callback. It is set by saveInBackground and taken by saveData
     * when a save finishes, and a newer registration replaces one that has not fired yet.
     */
    private static final AtomicReference<SaveCallback> saveCallback = new AtomicReference<>();
    /**
     * Package of the last uninstall started through uninstallPackage; written only after the
     * uninstall screen was launched.
     */
    public static String pendingUninstallPackage;
    /**
     * Public and static, so code outside this class reads and writes it; the code here only ever
     * sets it to true.
     */
    public static boolean smartSortingShown;

    /**
     * Persists data on the background thread.
     *
     * @param appGroups The apps grid to persist on the background thread.
     */
    public static void saveInBackground(final ArrayList<ArrayList<AppCategory>> appGroups) {
        // Each call starts a fresh thread with no ordering against other saves. The list is handed
        // over as is, so the thread serializes whatever each page holds when it reaches it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveData(appGroups);
            }
        }).start();
    }

    /**
     * Same as the one-argument form, but registers the callback first. saveData takes the callback
     * in whichever save finishes next, so a save started earlier by the one-argument form can run
     * it.
     */
    public static void saveInBackground(final ArrayList<ArrayList<AppCategory>> appGroups, SaveCallback callback) {
        saveCallback.set(callback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveData(appGroups);
            }
        }).start();
    }

    /**
     * Persists the apps grid page by page as JSON.
     * The grid consists of pages. Every page has an array of cells.
     * Cells may contain single apps or folders with several apps.
     *
     * @param appGroups The apps grid to persist.
     */
    public static void saveData(ArrayList<ArrayList<AppCategory>> appGroups) {
        Logger.logDebug("Start saving");
        if (appGroups != null) {
            try {
                // Pages are written under keys json0, json1 and so on, in grid order: a three-page
                // grid gives json0 to json2 and then jsonSize = 3. The size is written last, so
                // loadData never reads past the last completed count.
                Integer count = 0;
                for (ArrayList<AppCategory> sections : appGroups) {
                    Gson gson = new GsonBuilder().create();
                    // The page list is copied before serializing, so Gson walks a fixed list of
                    // cells even if a cell is swapped into the page meanwhile; the cell objects
                    // themselves are still shared with the live grid.
                    String json = gson.toJson(new ArrayList<>(sections));
                    PreferencesHelper.putPref("json" + count.toString(), json);
                    count++;
                }
                // Keys from an earlier, longer grid are not deleted but fall outside the new
                // count. Example: a five-page save followed by a three-page save leaves json3 and
                // json4 in preferences, with jsonSize 3.
                PreferencesHelper.putPref("jsonSize", count);
            } catch (ConcurrentModificationException | OutOfMemoryError ex) {
                // An edit of the grid during the save, or running out of memory, stops it midway.
                // Pages already written stay, jsonSize keeps its old value, and the callback below
                // still runs.
                Logger.logError(ex.toString());
            }
        }
        Logger.logDebug("End saving");
        // The callback runs on the saving thread, not the UI thread, which is why saveAndRefresh
        // goes through runOnUiThread.
        // Taken and cleared in one step, so each registered callback fires at most once and one
        // registered meanwhile by another thread stays for its own save.
        SaveCallback callback = saveCallback.getAndSet(null);
        if (callback != null) {
            try {
                callback.onSaved();
            } catch (NullPointerException e) {
                CrashReporter.logException(e);
            }
        }
    }

    /**
     * Loads the apps grid stored by {@link #saveData(ArrayList)}.
     *
     * @return the loaded data, or null if nothing is stored
     */
    public static ArrayList<ArrayList<AppCategory>> loadData() {
        ArrayList<ArrayList<AppCategory>> appGroups = new ArrayList<>();
        try {
            // A missing or zero jsonSize returns null, the same result as a failed load below.
            int sizeJson = PreferencesHelper.getInt("jsonSize", 0);
            if (sizeJson == 0) {
                Logger.logDebug("SIZE: 0");
                return null;
            }
            for (Integer i = 0; i < sizeJson; i++) {
                Gson gson = new Gson();
                // A missing page key gives a null string, for which Gson returns null, so the list
                // then holds a null page at that index. removePackage and containsApp skip null
                // pages.
                String json = PreferencesHelper.getString("json" + i.toString(), null);
                // The TypeToken keeps the generic element type, so Gson rebuilds AppCategory
                // objects instead of plain maps.
                Type type = new TypeToken<ArrayList<AppCategory>>() {
                }.getType();
                ArrayList<AppCategory> restoredSections = gson.fromJson(json, type);
                appGroups.add(restoredSections);
            }
        } catch (ConcurrentModificationException | IllegalStateException ex) {
            CrashReporter.logException(ex);
            Logger.logDebug("EXCEPTION");
            return null;
        }
        Logger.logDebug("List returned");
        return appGroups;
    }


    public static AppInfo createAppInfo(ResolveInfo resolveInfo, PackageManager pm) {

        ActivityInfo info = resolveInfo.activityInfo;

        // The label is resolved through PackageManager, so it follows the device language at the
        // time of the call.
        String label = resolveInfo.loadLabel(pm).toString();
        String packageName = info.packageName;
        String className = info.name;
        String iconUri = getIconUri(info);

        // Without application info the app counts as system.
        boolean isSystem = true;
        // True when the built-in icon table accepts this package. The lookup also binds the icon
        // to the package if it was still free, so getIconUri's repeated lookup just below gets the
        // same answer.
        boolean isCustomIcon = LauncherDataHelper.getIconResForPackage(packageName) != -1;
        if (info.applicationInfo != null) {
            // FLAG_SYSTEM is bit 0, so masking and comparing with 1 tests exactly that bit; the
            // launcher's own package is counted as system as well.
            isSystem = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1
                    || packageName.equals(MyApplication.getAppPackageName());
        }

        AppInfo appItem = new AppInfo(packageName, className, label, isSystem, iconUri, isCustomIcon);
        // Every item built by fillPages and addInstalledApps passes through here, so each gets the
        // badge filter.
        NotificationBadgeHelper.applyBadgeFilter(appItem);
        return appItem;
    }

    /**
     * Construct uri id for app icon
     *
     * @param info activity info for the app
     * @return uri id for app icon
     */
    private static String getIconUri(ActivityInfo info) {
        String iconUri;
        int resId = getIconResForPackage(info.packageName);
        // A built-in icon is referenced only under the default theme. Under another theme the
        // package's own icon goes in here, and updateAppInfo later picks the theme icon through
        // getIconUriForItem.
        if (resId != -1 && IconThemeManager.isDefaultTheme()) {
            // The extra plus before resId is a unary plus on the int; concatenation still yields
            // its decimal digits.
            iconUri = ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + MyApplication.getAppPackageName() + "/" + +resId;
        } else {
            int itemIcon = info.icon;
            // An activity with icon 0 declares no icon of its own, so the application's icon is
            // used. If applicationInfo is null, the 0 goes into the URI unchanged.
            if (itemIcon == 0 && info.applicationInfo != null) {
                iconUri = ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" + info.packageName + "/" + info.applicationInfo.icon;
            } else {
                iconUri = ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" + info.packageName + "/" + itemIcon;
            }
        }

        return iconUri;
    }

    /**
     * Update apps grid so that the user-dragged app is moved to a new location.
     *
     * @param source from where the app is to be moved
     * @param target to where the app to move
     */
    public static void moveAppBetweenCells(View source, View target) {

        // The target is checked before the app leaves its source, so a drop on a cell without an
        // item loses nothing.
        AppAdapter.CellViewHolder targetHolder = (AppAdapter.CellViewHolder) target.getTag(R.string.tagViewHolder);
        // A cell without apps is still a non-null AppCategory and can receive the app; only a
        // holder with no item stops the move.
        AppCategory targetCell = targetHolder.item;
        if (targetCell == null) {
            return;
        }

        AppInfo sourceApp = null;

        // Section -1 with an AppGridAdapter tag takes the app from that adapter's item list at the
        // position tag; any other section takes it from the grid cell held by the view holder.
        Integer sourceSection = (Integer) source.getTag(R.string.tagSectionNum);
        if (sourceSection == -1) {
            if (source.getTag(R.string.tagAdapter) instanceof AppGridAdapter) {
                AppGridAdapter sourceAdapter = (AppGridAdapter) source.getTag(R.string.tagAdapter);
                Integer sourcePosition = (Integer) source.getTag(R.string.tagPositionNum);
                // The item leaves the adapter's list here, and this method does not notify the
                // adapter.
                sourceApp = sourceAdapter.items.remove((int) sourcePosition);
            }
        } else {
            AppAdapter.CellViewHolder sourceHolder = (AppAdapter.CellViewHolder) source.getTag(R.string.tagViewHolder);
            AppCategory sourceCell = sourceHolder.item;
            // From a grid cell the first app is taken; for a folder that is its first member. An
            // emptied cell stays in the page as a blank.
            if (sourceCell.apps.size() > 0)
                sourceApp = sourceCell.apps.remove(0);
        }

        // Reached when the source cell had no apps or the source adapter was not an
        // AppGridAdapter. Nothing was removed, so returning leaves the grid as it was.
        if (sourceApp == null) {
            DeviceUtils.showToast(source.getContext(), "Cannot complete this action, please try again");
            return;
        }

        // Exactly one app in the target means this drop turns a single-app cell into a two-app
        // folder, which then gets a name. Larger folders keep their name, and an empty target just
        // receives the app. Example: two apps with itemType "Games" give a folder named "Games".
        if (targetCell.apps.size() == 1) {
            //name the new folder after the shared item type, otherwise "Name me"
            if (sourceApp.itemType != null && sourceApp.itemType.equals(targetCell.apps.get(0).itemType)) {
                targetCell.setName(sourceApp.itemType);
            } else {
                targetCell.setName("Name me");
            }
        }
        // The app is appended last. Nothing is saved or redrawn here, so persisting and refreshing
        // are left to the caller.
        targetCell.apps.add(sourceApp);
    }

    /**
     * point.x is a page offset (page index minus one, as built in addToExistingCategory and
     * addCellToCategory) and point.y a cell index. A null point asks for a full UI update.
     */
    public static void saveAndRefresh(final Point point, final ArrayList<ArrayList<AppCategory>> appGroups) {
        Logger.logDebug("saveAndRefresh");
        LauncherDataHelper.saveInBackground(appGroups, new LauncherDataHelper.SaveCallback() {
            @Override
            public void onSaved() {
                // The activity is looked up only once the save has ended, so the current
                // MainActivity is refreshed; when there is none, no refresh happens.
                final MainActivity activity = ((MyApplication) AppContext.getInstance().getContext()).getMainActivity();
                if (activity != null) {
                    if (point != null) {
                        Logger.logDebug("notifyAdapterAboutChangeAtPoint: " + "positionInPage: " + "section: " +
                                point.x + "  position: " + point.y);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.notifyAdapterAboutChangeAtPoint(point);
                            }
                        });
                    } else {
                        Logger.logDebug("mainActivity.updateUI");
                        activity.runOnUiThread(activity.updateUiRunnable);
                    }
                }
            }
        });
    }

    public static void uninstallPackage(Activity activity, String packageName) {
        try {
            // ACTION_UNINSTALL_PACKAGE with EXTRA_RETURN_RESULT asks the system uninstaller to
            // report the outcome back to the activity's onActivityResult with request code 2.
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setData(Uri.parse("package:" + packageName));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

            activity.startActivityForResult(intent, 2);
            // Set only after startActivityForResult returned. When no uninstaller exists, the
            // exception skips both lines and they keep their earlier values.
            pendingUninstallPackage = packageName;
            MainActivity.sUserAcceptedRemoving = true;

        } catch (ActivityNotFoundException e) {
            CrashReporter.logException(e);
        }
    }

    // Remove uninstalled package
    public static boolean removePackage(String packageName, ArrayList<ArrayList<AppCategory>> appGroups) {
        // Becomes true only when the removal left its page empty and the page was dropped, which
        // shifts every later page back by one.
        boolean sortCells = false;

        Logger.logDebug("Try to removePackage");
        if (appGroups == null) return sortCells;
        try {
            for (ArrayList<AppCategory> sections : appGroups) {
                if (sections == null) continue;
                for (AppCategory cell : sections) {
                    // Only the first match in page and cell order is removed, and the method then
                    // returns, so duplicates of the package stay.
                    for (Iterator<AppInfo> iterator = cell.apps.iterator(); iterator.hasNext(); ) {
                        AppInfo app = iterator.next();
                        String p = app.packageName;
                        if (p.equals(packageName)) {
                            Logger.logDebug("Package was removed (" + p + ")");
                            // Removing through the list inside the iterator loop works here only
                            // because the method returns right after, so the iterator is never
                            // advanced again.
                            cell.apps.remove(app);
                            if (cell.apps.size() == 0) {
                                // Checked only when the cell became empty. A page counts as empty
                                // when every item left on it is disabled (see isPageEmpty).
                                if (isPageEmpty(sections)) {
                                    sortCells = true;
                                    appGroups.remove(sections);
                                }
                            }
                            // Saved on a background thread with no UI refresh; the returned flag
                            // tells the caller whether pages moved.
                            saveInBackground(appGroups);
                            return sortCells;
                        }
                    }
                }
            }
            // Nothing is saved when the package is not on the grid.
            Logger.logDebug("Package not found (" + packageName + ")");
            sortCells = false;
        } catch (NullPointerException e) {
            CrashReporter.logException(e);
        }
        return sortCells;
    }

    /**
     * Posts a smart sorting event for the app being added to the folder, unless smart sorting is
     * disabled or the app is one of the installed icon themes.
     */
    private static void showSmartSortingActivity(AppCategory folder, AppInfo appItem) {
        Logger.logDebug("showSmartSortingActivity");
        // An unset preference counts as on, so smart sorting stays active until it is turned off.
        if (PreferencesHelper.getBoolean(R.string.key_smart, true)) {
            // The folder's icon URIs are read before the new app joins it, since
            // addToExistingCategory adds the app only after this returns.
            String[] folderItems = new String[folder.apps.size()];
            for (int i = 0; i < folderItems.length; i++) {
                folderItems[i] = folder.apps.get(i).iconUri;
            }
            // A match returns before the flag or the event, so installed theme packs never trigger
            // the notice.
            for (String theme : IconThemeManager.getInstalledThemes()) {
                // Do not show smart dialog for the apps in the installed theme pack
                if (theme.equals(appItem.packageName)) return;
            }
            // The flag is set only when the notice is posted; its subscriber clears it.
            smartSortingShown = true;
            // postSticky keeps the last event of this type in EventBus, so a subscriber that
            // registers later still gets it. This AppInfo is the data class, not the model class
            // stored in the grid.
            EventBus.getDefault().postSticky(new com.selsarix.i7launcher.data.AppInfo(
                    appItem.label, appItem.iconUri, folder.getName(), folderItems, appItem.packageName
            ));
        }
    }

    public static void endDragValidation(final MainActivity activity) {
        // Posting to the main looper runs the check on the UI thread once the current message,
        // such as the drop handling, has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This works on the live grid on the UI thread, which also draws and edits it. The
                // UI is refreshed only when a page was removed, and nothing is saved here.
                boolean isChanged = removeEmptyPages(((MyApplication) activity.getApplication()).getAppGroups());
                if (isChanged) {
                    // Already on the UI thread here, so runOnUiThread runs the update at once.
                    activity.runOnUiThread(activity.updateUiRunnable);
                    Logger.logDebug("endDragValidation - need to update UI number of pages in pager");

                }
            }
        });
    }

    private static void addPageWithItem(AppCategory item, int itemsPerSection, ArrayList<ArrayList<AppCategory>> appGroups) {
        ArrayList<AppCategory> newSection = new ArrayList<>();
        // The item takes cell 0 and blanks fill the rest; with itemsPerSection 20 that is the item
        // plus 19 empty cells.
        newSection.add(0, item);
        for (int k = 1; k < itemsPerSection; k++) {
            newSection.add(new AppCategory());
        }
        appGroups.add(newSection);
        Logger.logDebug("Launch saveAndRefresh 003");
        // A null point asks for a full refresh, as the pager gained a page.
        LauncherDataHelper.saveAndRefresh(null, appGroups);
    }

    /**
     * Tries to add information about a new app to an already existing folder.
     *
     * @param dataInDevice the apps grid
     * @param appItem      cell with the app
     * @param category     app category
     * @return true if the app was added to a folder with the category name
     */
    private static boolean addToExistingCategory(
            ArrayList<ArrayList<AppCategory>> dataInDevice,
            AppCategory appItem, String category) {
        if (dataInDevice == null) {
            // Without a grid argument the application's live grid is searched and edited.
            dataInDevice = ((MyApplication) AppContext.getInstance().getContext()).getAppGroups();
        }
        boolean tryToAddToExistingCategory = false;
        // startSection is the app count a cell must exceed: 1 in the first pass, so only folders
        // of two or more apps, and 0 in the second, so any cell with an app. Both passes begin at
        // page index 1, so page 0 is never searched.
        int startSection = 1;
        if (dataInDevice != null) {
            for (int sectionIter = 1; sectionIter < dataInDevice.size(); sectionIter++) {
                ArrayList<AppCategory> section = dataInDevice.get(sectionIter);
                for (int cellIter = 0; cellIter < section.size(); cellIter++) {
                    AppCategory cell = section.get(cellIter);
                    // Only named cells are candidates. A single app named after its category at
                    // the end of this method can therefore be matched in a later second pass and
                    // grow into a folder.
                    if (cell.apps != null && cell.apps.size() > startSection && cell.getName() != null) {
                        // Try to place a shortcut to a single app to the corresponding folder
                        if (cell.getName().equals(category)) {
                            tryToAddToExistingCategory = true;
                            Logger.logDebug("Launch saveAndRefresh 001");

                            // The key joins a fixed number with the package name and holds the
                            // time of that app's last drag; -1 means no time is stored.
                            Long sinceLastDragTime = PreferencesHelper.getLong("2131165673" + appItem.apps.get(0).packageName, -1L);
                            // 20 × 1000 × 60 = 1,200,000 ms.
                            long sinceLastDragMills = 20 * 1000 * 60; // 20 mins
                            // A drag within the window suppresses the notice: dragged five minutes
                            // ago gives 300,000 < 1,200,000, so no notice. Outside the window the
                            // notice is posted only for an item marked isSelected.
                            if (sinceLastDragTime != -1 && System.currentTimeMillis() - sinceLastDragTime < sinceLastDragMills) {
                                Logger.logDebug("not showing smart sorting activity for: " + appItem.apps.get(0).packageName);
                            } else if (appItem.apps.get(0).isSelected) {
                                showSmartSortingActivity(cell, appItem.apps.get(0));
                            }
                            // The app joins the folder whether or not the notice was posted.
                            cell.apps.add(appItem.apps.get(0));
                            // The point's x is sectionIter - 1: page index 3, cell 5 gives (2, 5),
                            // the page offset that saveAndRefresh hands to MainActivity.
                            saveAndRefresh(new Point(sectionIter - 1, cellIter), dataInDevice);
                            // This break leaves only the cell loop; the flag check below leaves
                            // the page loop.
                            break;
                        }
                    }
                }
                if (tryToAddToExistingCategory) break;
                // on the second pass also single-app cells are checked
                if (sectionIter == dataInDevice.size() - 1) {
                    if (startSection == 1) {
                        startSection = 0;
                        sectionIter = 0;
                    }
                }
            }
            if (!tryToAddToExistingCategory) {
                // Naming the cell after the category lets later apps of that category gather into
                // it; its placement is left to addCellToCategory.
                appItem.setName(category);
            }
        }
        return tryToAddToExistingCategory;
    }

    /**
     * Fills the grid pages with the shuffle button and the given apps.
     *
     * @param pages the apps grid to fill
     */
    public static void fillPages(Context context, List<ResolveInfo> apps, ArrayList<ArrayList<AppCategory>> pages, int itemsPerSection) {

        final PackageManager pm = context.getPackageManager();

        // Add a shuffle app
        ArrayList<AppCategory> section = createShufflePage(context);
        // i counts the cells of the page, the shuffle cell included. For example, with
        // itemsPerSection = 20 and 45 apps: shuffle + 19, then 20, then 6 apps + 14 blank cells.
        int i = section.size();

        // Fill the rest of the grid with the remaining apps
        ResolveInfo info;
        // pages is appended to, not cleared, and the shuffle page is the first page added here.
        Iterator<ResolveInfo> iter = apps.iterator();
        while (iter.hasNext()) {
            info = iter.next();
            // Skip this launcher itself
            if (info.activityInfo.packageName.equals(MyApplication.getAppPackageName())) {
                continue;
            }
            // A full page is pushed only when another app arrives. A grid whose last page is
            // exactly full is pushed by the padding step below instead.
            if (i == itemsPerSection) {
                pages.add(section);

                section = new ArrayList<>();
                i = 0;
            }
            section.add(new AppCategory(createAppInfo(info, pm)));
            i++;
        }

        // fill the last page with blank cells so that it matches itemsPerSection
        if (i > 0) {
            // With the example above, the last page has i = 6, so j runs from 6 to 19 and adds 14
            // blank cells.
            for (int j = i; j < itemsPerSection; j++) {
                section.add(new AppCategory());
            }
            pages.add(section);
        }
    }


    public static void addEmptyPage(ArrayList<ArrayList<AppCategory>> appGroups, int itemsPerPage) {
        // Builds itemsPerPage blank cells and appends them as the last page; a failing add is only
        // reported and leaves the grid unchanged.
        ArrayList<AppCategory> section = new ArrayList<>();
        for (int j = 0; j < itemsPerPage; j++) {
            section.add(new AppCategory());
        }
        try {
            appGroups.add(section);
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    public static void placeItem(final ArrayList<ArrayList<AppCategory>> appGroups, final AppCategory app) {
        // An app already on the grid, matched by the package of the cell's first app anywhere
        // including inside folders, is not placed again. This keeps validation from duplicating
        // apps.
        boolean appAlreadyExistInColumns = containsApp(appGroups, app);
        if (appAlreadyExistInColumns) return;
        final String packageName = app.apps.get(0).packageName;
        // The category comes first from the local category database, opened anew on each call.
        String category = new CategoryDatabase(AppContext.getInstance().getContext()).getCategory(packageName);
        // With no local category, PlayStoreFetcher runs on a new thread and placement happens in
        // its callback, after this method has returned. addCellToCategory also accepts a null
        // category.
        if (category == null || category.isEmpty()) {
            Thread playStore = new Thread(new PlayStoreFetcher(packageName, new PlayStoreFetcher.PlayStoreCallback() {
                @Override
                public void onCategory(String packageName, String category) {
                    addCellToCategory(appGroups, app, category);
                }
            }));
            playStore.start();
        } else {
            addCellToCategory(appGroups, app, category);
        }
    }

    private static void addCellToCategory(final ArrayList<ArrayList<AppCategory>> appGroups, AppCategory app, String category) {
        int itemsPerPage = ScreenParams.getCellCount();
        Logger.logDebug("addCellDataToArray, " + " Category: " + category);
        if (appGroups == null) return;
        // A null category skips the folder search. When the app joins a folder,
        // addToExistingCategory has already saved and refreshed, so nothing more is done here.
        if (category != null && addToExistingCategory(appGroups, app, category)) return;
        // Blank cells are searched from page index 2 on, so pages 0 and 1 never receive new apps
        // here.
        int sectionIterStart = 2;
        Point pos = new Point();
        // Find a place for the new cell
        for (int sectionIter = sectionIterStart; sectionIter < appGroups.size(); sectionIter++) {
            ArrayList<AppCategory> section = appGroups.get(sectionIter);
            int freeCell = findEmptyCellIndex(section);
            if (freeCell != -1) {
                // Same page-offset rule as addToExistingCategory: page index 2, cell 7 gives point
                // (1, 7).
                pos.x = sectionIter - 1;
                pos.y = freeCell;
                // set replaces the blank cell object with the app's cell, so the page keeps its
                // size.
                section.set(freeCell, app);
                Logger.logDebug("Launch saveAndRefresh 002");
                LauncherDataHelper.saveAndRefresh(pos, appGroups);
                return;
            }
        }
        // add an extra page if all pages are occupied
        addPageWithItem(app, itemsPerPage, appGroups);
    }

    public static boolean checkDataValidation(ArrayList<ArrayList<AppCategory>> dataInDevice) {
        boolean isChanged = false;
        Logger.logDebug("checkDataValidation 1");
        // The cell count from ScreenParams is the size every page but the first must have.
        int itemsPerPage = ScreenParams.getCellCount();
        try {
            if (dataInDevice == null) {
                // Thrown and caught just below, so a null grid is only reported and false is
                // returned.
                throw new BeLauncherDataIsNull("Data validation is impossible when data is null");
            }
            List<ResolveInfo> activityApps = queryLauncherActivities();
            // A failed package query leaves the grid untouched. Checked against no list,
            // isAppInList would return false for every app, and removeUninstalledApps would strip
            // all of them.
            if (activityApps == null) {
                Logger.logDebug("checkDataValidation - dataInDevice == null");
            } else {
                // |= is used instead of ||, so every step runs even after an earlier one reported
                // a change. The order matters: page sizes are fixed before empty pages are judged,
                // and dead apps leave their cells before new apps look for free ones.
                isChanged |= checkPageSizes(dataInDevice, itemsPerPage);
                isChanged |= removeEmptyPages(dataInDevice);
                isChanged |= removeUninstalledApps(dataInDevice, activityApps);
                isChanged |= addInstalledApps(dataInDevice, activityApps);
                isChanged |= validateConstantApps(dataInDevice);
                if (isChanged) {
                    Logger.logDebug("checkDataValidation DATA CHANGED");
                } else {
                    Logger.logDebug("checkDataValidation DATA NOT CHANGED");
                }
            }
        } catch (ConcurrentModificationException e) {
            CrashReporter.logException(e);
            Logger.logDebug("checkDataValidation ConcurrentModificationException");
        } catch (BeLauncherDataIsNull e) {
            CrashReporter.logException(e);
            Logger.logDebug("data is null");
        }

        return isChanged;
    }

    /**
     * Validate array. Every page except the first one must contain exactly itemsPerSection cells.
     * Apps from surplus cells are placed again.
     *
     * @return true if array was changed
     */
    private static boolean checkPageSizes(ArrayList<ArrayList<AppCategory>> dataInDevice, int itemsPerSection) {
        boolean isChanged = false;
        if (dataInDevice == null) return isChanged;

        try {
            // By index, as placeItem may append a page while the loop runs.
            for (int p = 0; p < dataInDevice.size(); p++) {
                ArrayList<AppCategory> page = dataInDevice.get(p);
                // indexOf gives the page's position; the page at index 0 is exempt from the size
                // rule.
                int dataIndex = dataInDevice.indexOf(page);
                if (page != null) {
                    if (dataIndex != 0) {
                        int arraySize = page.size();
                        if (arraySize != itemsPerSection) {
                            isChanged = true;
                            Logger.logDebug("wrong size: " + Integer.toString(arraySize));

                            if (arraySize < itemsPerSection) {
                                Answers.getInstance().logCustom(new CustomEvent("arraySize < itemsPerPage"));
                                // Short pages are padded with blank cells at the end.
                                while (page.size() < itemsPerSection) {
                                    page.add(new AppCategory());
                                }
                            } else { //arraySize > itemsPerPage
                                Answers.getInstance().logCustom(new CustomEvent("arraySize < itemsPerPage"));
                                // Long pages lose cells from the end. With 22 cells and 20
                                // allowed, the last two go, and any that held apps are placed
                                // again through placeItem. That may land them on another page or a
                                // new page, or, after a category lookup on another thread, later.
                                while (page.size() > itemsPerSection) {
                                    AppCategory item = page.remove(page.size() - 1);
                                    if (item.apps.size() > 0) {
                                        Logger.logError("Something goes wrong and app is moved from page: " + dataInDevice.indexOf(page));
                                        placeItem(dataInDevice, item);
                                    }
                                }
                            }
                            isChanged = true;
                        }
                    }
                } else {
                    // A null page is only reported and kept in the grid.
                    Answers.getInstance().logCustom(new CustomEvent("page in data is null!!!"));
                }
            }
        } catch (NullPointerException e) {
            CrashReporter.logException(e);
        }

        return isChanged;
    }


    /**
     * Removes empty pages, except the first one.
     *
     * @return true if empty page was removed
     */
    private static boolean removeEmptyPages(ArrayList<ArrayList<AppCategory>> dataInDevice) {
        boolean isChanged = false;
        if (dataInDevice == null) return isChanged;
        // j follows the index of the current page as the list shrinks; the decrement after a
        // removal keeps it equal to the next page's index.
        int j = -1;
        try {
            for (Iterator<ArrayList<AppCategory>> iterator = dataInDevice.iterator(); iterator
                    .hasNext(); ) {
                ArrayList<AppCategory> page = iterator.next(); //for every page
                j++;
                if (j < 1) continue; //first page can be empty
                // A page holding only disabled items counts as empty, so those items are moved off
                // before it goes.
                if (isPageEmpty(page)) {
                    //move constant apps off the page before removing it
                    moveConstantAppsToPage(dataInDevice, dataInDevice.indexOf(page));
                    isChanged = true;
                    // Removal goes through the iterator, so the loop over pages can continue.
                    iterator.remove();
                    j--;
                    isChanged = true;
                }

            }

        } catch (NullPointerException | ConcurrentModificationException e) {
            // An error ends the pass early; pages removed before it stay removed and are reported
            // through isChanged.
            CrashReporter.logException(e);
        }
        return isChanged;
    }

    private static boolean removeUninstalledApps(
            ArrayList<ArrayList<AppCategory>> dataInDevice, List<ResolveInfo> activityApps) {
        boolean isChanged = false; //If some app was uninstalled then set true
        try {
            // For each page
            for (Iterator<ArrayList<AppCategory>> pages = dataInDevice.iterator(); pages.hasNext(); ) {
                ArrayList<AppCategory> page = pages.next();
                //for each cell on page
                for (AppCategory cell : page) {
                    //For each app in cell
                    for (Iterator<AppInfo> apps = cell.apps.iterator(); apps.hasNext(); ) {
                        AppInfo item = apps.next();
                        // Header items are never checked. Every other app must match both the
                        // package and the activity class of an installed launcher activity, so an
                        // app whose launcher activity changed class is removed as well.
                        boolean appIsUninstalled = !item.isHeaderItem &&
                                !isAppInList(activityApps, item);
                        if (appIsUninstalled) { //if the app was uninstalled
                            isChanged = true;
                            //remove the app
                            apps.remove();
                            isChanged = true;
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            // A null page or cell list stops the scan; removals done so far remain.
            e.printStackTrace();
        }
        return isChanged;
    }

    /**
     * Places newly installed apps on the grid and updates the icon uris of the known ones.
     */
    private static boolean addInstalledApps(ArrayList<ArrayList<AppCategory>> dataInDevice,
                                            List<ResolveInfo> activityApps) {
        boolean isChanged = false;
        Context context = AppContext.getInstance().getContext();
        PackageManager pm = context.getPackageManager();
        try {
            //Add new apps or update existing
            for (ResolveInfo info : activityApps) {
                // The launcher's own activity is never placed on the grid.
                if (!info.activityInfo.packageName.equals(MyApplication.getAppPackageName())) {

                    // A non-null result means the package is already on the grid, with its icon
                    // refreshed and later copies deleted. A package with two launcher activities
                    // appears twice in the list, and both match the same item, so it keeps a
                    // single item.
                    AppInfo appItem = LauncherDataHelper.updateAppInfo(dataInDevice, info);
                    if (appItem == null) {
                        isChanged = true;

                        appItem = createAppInfo(info, pm);
                        String log = "checkAppInArray: " + appItem.label;
                        // Event names are cut to 100 characters here, so long labels are
                        // truncated.
                        Answers.getInstance().logCustom(new CustomEvent(log.length() > 100 ? log.substring(0, 100) : log));

                        // placeItem may wait for a network lookup, so a new app can appear on the
                        // grid after validation has returned.
                        LauncherDataHelper.placeItem(dataInDevice, new AppCategory(appItem));
                    }
                }
            }
            // Saved after every run, also when isChanged is false. Icon and duplicate updates from
            // updateAppInfo do not set isChanged but are persisted by this save.
            saveInBackground(dataInDevice);
        } catch (NullPointerException e) {
            // A failure during the loop skips the save.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Logger.logError(e.toString());
        }
        return isChanged;
    }

    /**
     * Check that every constant app is on the grid.
     * Missing constant apps are placed again and outdated icon uris are updated.
     */
    private static boolean validateConstantApps(ArrayList<ArrayList<AppCategory>> dataInDevice) {

        Logger.logDebug("Start constant apps validation");


        boolean isChanged = false;
        if (dataInDevice == null) return isChanged;
        // The list covers every item made by createConstantPage, the shuffle cell from
        // createShufflePage and the four shortcuts from createDefaultPage.
        ArrayList<AppInfo> constantApps = new ArrayList<>();
        Context context = AppContext.getInstance().getContext();

        if (DeviceUtils.hasTelephony(context))
            constantApps.add(new AppInfo(R.string.appMessages, R.drawable.ic_sms,
                    getIconUriForCurrentTheme(R.drawable.ic_sms, context)));
        constantApps.add(new AppInfo(R.string.appCalendar, 100,
                getIconUriForCurrentTheme(R.drawable.ic_calendar, context)));
        constantApps.add(new AppInfo(R.string.appPhotos, R.drawable.ic_photos,
                getIconUriForCurrentTheme(R.drawable.ic_photos, context)));
        if (DeviceUtils.hasMusicPlayer(context))
            constantApps.add(new AppInfo(R.string.appMusic, R.drawable.ic_music,
                    getIconUriForCurrentTheme(R.drawable.ic_music, context)));
        constantApps.add(new AppInfo(R.string.appClock, 101,
                getIconUriForCurrentTheme(R.drawable.ic_clock_small, context)));
        constantApps.add(new AppInfo(R.string.appMaps, R.drawable.ic_maps,
                getIconUriForCurrentTheme(R.drawable.ic_maps, context)));
        constantApps.add(new AppInfo(R.string.appBooster, 103,
                getIconUriForCurrentTheme(R.drawable.ic_boost, context)));
        constantApps.add(new AppInfo(R.string.appBeSettings, R.drawable.ic_settings,
                getIconUriForCurrentTheme(R.drawable.ic_settings, context)));
        constantApps.add(new AppInfo(R.string.appHideApps, R.drawable.ic_safe_app,
                getIconUriForCurrentTheme(R.drawable.ic_safe_app, context)));
        constantApps.add(new AppInfo(true));
        AppInfo shuffle = new AppInfo(R.string.appShuffle, R.drawable.ic_shuffle,
                getIconUriForCurrentTheme(R.drawable.ic_shuffle, context));
        // 104 matches the viewType createShufflePage gives the shuffle cell.
        shuffle.viewType = 104;
        constantApps.add(shuffle);

        // Messages appears once either way: first in the list with telephony, or here in place of
        // Phone without it.
        if (DeviceUtils.hasTelephony(context))
            constantApps.add(new AppInfo(R.string.appPhone, R.drawable.ic_call,
                    getIconUriForCurrentTheme(R.drawable.ic_call, context)));
        else
            constantApps.add(new AppInfo(R.string.appMessages, R.drawable.ic_sms,
                    getIconUriForCurrentTheme(R.drawable.ic_sms, context)));
        constantApps.add(new AppInfo(R.string.appMail, R.drawable.ic_mail,
                getIconUriForCurrentTheme(R.drawable.ic_mail, context)));
        constantApps.add(new AppInfo(R.string.allApps, R.drawable.ic_all_apps,
                getIconUriForCurrentTheme(R.drawable.ic_all_apps, context)));
        constantApps.add(new AppInfo(R.string.appBrowser, R.drawable.ic_brow,
                getIconUriForCurrentTheme(R.drawable.ic_brow, context)));
        constantApps.add(new AppInfo(R.string.appCamera, R.drawable.ic_cam,
                getIconUriForCurrentTheme(R.drawable.ic_cam, context)));

        for (AppInfo asset : constantApps) {
            boolean found = false;
            //We have to find every item for each page
            for (ArrayList<AppCategory> page : dataInDevice) {
                for (AppCategory cell : page) {
                    // found is reset for each cell and set only inside its app loop, so after the
                    // loops it is true only when this asset was matched.
                    found = false;
                    for (AppInfo appInfo : cell.apps) {
                        boolean samePackage = appInfo.packageName.equals(asset.packageName);
                        // An item counts as this asset only when package name and category both
                        // match.
                        boolean sameCategory = samePackage && appInfo.category.equals(asset.category);
                        if (samePackage && sameCategory) {
                            // A saved item without an icon URI counts as present and is left
                            // unchanged.
                            if (appInfo.iconUri == null) {
                                found = true;
                                break;
                            }
                            // A differing URI, for example after the icon theme changed, is
                            // replaced along with the layout type, and this counts as a change.
                            if (!appInfo.iconUri.equals(asset.iconUri)) {
                                Logger.logAll("SAVED: " + appInfo.iconUri, "label:" + appInfo.label);
                                Logger.logDebug("NEW:   " + asset.iconUri);
                                appInfo.iconUri = asset.iconUri; //Fix icon uri
                                appInfo.layoutType = asset.layoutType;
                                found = true;
                                isChanged = true;
                                break;
                            }
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            if (!found) {
                // A missing built-in item is placed like a new app; placeItem checks only the
                // package name against the grid.
                LauncherDataHelper.placeItem(dataInDevice, new AppCategory(asset));
                isChanged = true;
            }
        }

        Logger.logDebug("isChanged: " + isChanged);
        return isChanged;
    }

    /**
     * Check items in array and return true if all of them are disabled
     */
    public static boolean isAllConstant(ArrayList<AppInfo> items) {
        // An empty list counts as all disabled, since 0 equals 0.
        int countConstant = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isDisabled) countConstant++;
        }
        return items.size() == countConstant;
    }

    private static boolean isAppInList(List<ResolveInfo> activityApps, AppInfo appInfo) {
        try {
            for (ResolveInfo ri : activityApps) {
                ActivityInfo info = ri.activityInfo;
                String nameClass = info.name;
                String namePackage = info.packageName;
                // Both package and activity class must match. A NullPointerException from a null
                // field ends the search with false.
                if (appInfo.packageName.equals(namePackage) && appInfo.category.equals(nameClass))
                    return true;
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean isLaunchable(PackageManager packageManager, String packageName) {
        // True when PackageManager has a launch intent for the package.
        return packageManager.getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * Check page holds no apps except disabled ones
     *
     * @return true if page is empty
     */
    private static boolean isPageEmpty(ArrayList<AppCategory> section) {
        // Blank cells and disabled items are ignored, so a page with neither enabled apps nor any
        // cells at all is empty.
        for (AppCategory cell : section) {
            if (cell.apps.size() > 0) {
                for (AppInfo item : cell.apps) {
                    if (!item.isDisabled) return false;
                }
            }
        }
        return true;
    }

    /**
     * Before removing an empty page we need to place all constant apps to another
     * page / folder "Others"
     *
     * @param dataInDevice the apps grid
     * @param sectionNum   - section which is removed
     */
    private static void moveConstantAppsToPage(ArrayList<ArrayList<AppCategory>> dataInDevice, int sectionNum) {
        ArrayList<AppCategory> section = dataInDevice.get(sectionNum);
        // For each disabled item, fromPos names the cell that holds it, not the item itself.
        for (AppCategory page_item : section) {
            if (page_item.apps.size() > 0) {
                for (AppInfo item : page_item.apps) {
                    if (item.isDisabled) {
                        // First a free cell found by CellArranger is used. If there is none, a
                        // folder named "Others" is tried.
                        Point emptyPos = CellArranger.findEmptyCell(dataInDevice, 1);
                        Point fromPos = new Point(sectionNum, section.indexOf(page_item));
                        if (emptyPos != null) {
                            CellArranger.swapCells(emptyPos, fromPos, dataInDevice);
                        } else { //if page is full then place it in Others folder
                            emptyPos = CellArranger.findFolderCell(dataInDevice, "Others");
                            if (emptyPos != null) {
                                CellArranger.swapCells(emptyPos, fromPos, dataInDevice);
                            } else {
                                // With neither a free cell nor an "Others" folder, the item is
                                // added to the first cell of page index 1.
                                dataInDevice.get(1).get(0).apps.add(item);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Find empty cell in page
     *
     * @return - index of the first empty cell, -1 if there is none
     */
    private static int findEmptyCellIndex(ArrayList<AppCategory> section) {
        // Example: cells [app, folder, blank, blank] give 2, and a page with no blank cell gives
        // -1.
        int freeCellPos = 0;
        for (AppCategory cell : section) {
            if (isCellEmpty(cell))
                return freeCellPos;
            freeCellPos++;
        }
        return -1;
    }

    /**
     * Check cell is empty
     *
     * @return true if cell holds no apps
     */
    private static boolean isCellEmpty(AppCategory cell) {
        // Only the app list decides, so a named cell whose apps have all gone counts as free.
        boolean answer = false;
        if (cell.apps.size() == 0)
            answer = true;
        return answer;
    }

    /**
     * Updates the icon uri of the app on the grid that belongs to the given activity and
     * removes its duplicates.
     *
     * @param resolveInfo the activity of the app
     * @return Return a found app in array. Null - means that there is no such app in array.
     */
    public static AppInfo updateAppInfo(ArrayList<ArrayList<AppCategory>> appGroups, ResolveInfo resolveInfo) {

        AppInfo result = null;
        if (appGroups == null) {
            // Falls back to the application's live grid.
            appGroups = ((MyApplication) AppContext.getInstance().getContext()).getAppGroups();
        }
        if (appGroups == null) {
            return result;
        }
        // The first item with the package, in page and cell order, is kept and updated; every
        // later item with it is removed from its cell.
        boolean foundInArray = false;
        for (ArrayList<AppCategory> page : appGroups) {
            for (AppCategory cell : page) {
                if (cell.apps == null) continue;
                for (Iterator<AppInfo> apps = cell.apps.iterator(); apps
                        .hasNext(); ) {
                    AppInfo item = apps.next();
                    // Matched by package alone, not by activity class.
                    if (item.packageName.equals(resolveInfo.activityInfo.packageName)) {
                        if (foundInArray) {
                            Logger.logDebug("removed: " + item.packageName);
                            apps.remove();
                        } else {
                            foundInArray = true;
                            // Extra logging for the label "Calculator" only.
                            if (item.label.equals("Calculator")) {
                                Logger.logDebug("Updated uri for: " + item.label + " Resource: " + item.iconUri);
                            }
                            // Items that are not header items, and header items with a non-zero
                            // viewType, take an icon from the package. Header items with viewType
                            // 0 take the theme's icon for their layout type.
                            if (!item.isHeaderItem || item.viewType != 0) {
                                int iconResId = getIconResForPackage(item.packageName);
                                // With a built-in icon and the default theme, the launcher's own
                                // resource is referenced and the item is marked system. Under
                                // another theme, the theme chooses the icon for that resource.
                                if (iconResId != -1) {
                                    if (IconThemeManager.isDefaultTheme()) {
                                        item.isSystem = true;
                                        item.iconUri = ContentResolver.SCHEME_ANDROID_RESOURCE +
                                                "://" + MyApplication.getAppPackageName() + "/" + iconResId;
                                    } else {
                                        item.iconUri = getIconUriForItem(iconResId, AppContext.getInstance().getContext(), item);
                                    }
                                } else {
                                    // Otherwise the package's own icon URI is rebuilt the same way
                                    // as in createAppInfo.
                                    item.iconUri = getIconUri(resolveInfo.activityInfo);
                                }
                            } else {
                                item.iconUri = getIconUriForCurrentTheme(item.layoutType, AppContext.getInstance().getContext());
                            }
                            if (item.label.equals("Calculator")) {
                                Logger.logDebug("Updated uri for: " + item.label + " Resource: " + item.iconUri);
                            }
                            result = item;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Check app in array grid. Search by packageName.
     *
     * @return true if packageName found
     */
    private static boolean containsApp(ArrayList<ArrayList<AppCategory>> appGroups, AppCategory app) {
        if (appGroups == null) {
            appGroups = ((MyApplication) AppContext.getInstance().getContext()).getAppGroups();
            if (appGroups == null)
                return false;
        }

        try {
            for (ArrayList<AppCategory> sections : appGroups) {
                if (sections != null) {
                    for (AppCategory cell : sections) {
                        if (cell.apps != null) {
                            for (AppInfo item : cell.apps) {
                                // Only the new cell's first app is checked. A match anywhere,
                                // folders included, counts as present.
                                if (item.packageName.equals(app.apps.get(0).packageName)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            CrashReporter.logException(e);
        }

        return false;
    }

    public static int getIconResForPackage(String packageName) {
        // Rules are tried in order by substring on the lowercased package name. The first rule
        // that matches, and whose icon is free or already bound to this package, wins; otherwise
        // the result is -1. Example: "com.example.calculator" contains "calcu" and gets
        // ic_calculator while no other package holds it. A second package containing "calcu" then
        // falls through and, matching nothing else, gets -1.
        if (packageName.toLowerCase().contains("calcu") && cacheIcon(R.drawable.ic_calculator, packageName)) {
            return R.drawable.ic_calculator;
        }
        if (packageName.toLowerCase().contains("notes") && cacheIcon(R.drawable.ic_notes, packageName)) {
            return R.drawable.ic_notes;
        }
        if (packageName.toLowerCase().contains("voice") && cacheIcon(R.drawable.ic_voicerec, packageName)) {
            return R.drawable.ic_voicerec;
        }
        if (packageName.toLowerCase().contains("contacts") && cacheIcon(R.drawable.ic_contacts, packageName)) {
            return R.drawable.ic_contacts;
        }
        if (packageName.toLowerCase().contains("memo") && cacheIcon(R.drawable.ic_remainder, packageName)) {
            return R.drawable.ic_remainder;
        }
        if (packageName.toLowerCase().contains("com.facebook.katana") && cacheIcon(R.drawable.ic_facebook, packageName)) {
            return R.drawable.ic_facebook;
        }
        if (packageName.toLowerCase().contains("com.whatsapp") && cacheIcon(R.drawable.ic_whatsapp, packageName)) {
            return R.drawable.ic_whatsapp;
        }
        if (packageName.toLowerCase().contains("com.google.android.apps.inbox") && cacheIcon(R.drawable.ic_inbox, packageName)) {
            return R.drawable.ic_inbox;
        }
        if (packageName.toLowerCase().contains("com.google.android.gm") && cacheIcon(R.drawable.ic_gmail, packageName)) {
            return R.drawable.ic_gmail;
        }
        if (packageName.toLowerCase().contains("com.google.android.youtube") && cacheIcon(R.drawable.ic_youtube, packageName)) {
            return R.drawable.ic_youtube;
        }
        if (packageName.toLowerCase().contains("com.google.android.talk") && cacheIcon(R.drawable.ic_hangouts, packageName)) {
            return R.drawable.ic_hangouts;
        }
        if (packageName.toLowerCase().contains("com.instagram.android") && cacheIcon(R.drawable.ic_instagram, packageName)) {
            return R.drawable.ic_instagram;
        }
        if (packageName.toLowerCase().contains("com.twitter.android") && cacheIcon(R.drawable.ic_twitter, packageName)) {
            return R.drawable.ic_twitter;
        }
        if (packageName.toLowerCase().contains("com.android.vending") && cacheIcon(R.drawable.ic_playstore, packageName)) {
            return R.drawable.ic_playstore;
        }
        if (packageName.toLowerCase().contains("com.google.android.keep") && cacheIcon(R.drawable.ic_keep, packageName)) {
            return R.drawable.ic_keep;
        }
        if (packageName.toLowerCase().contains("jp.naver.line.android") && cacheIcon(R.drawable.ic_line, packageName)) {
            return R.drawable.ic_line;
        }
        if (packageName.toLowerCase().contains("com.facebook.orca") && cacheIcon(R.drawable.ic_messenger, packageName)) {
            return R.drawable.ic_messenger;
        }
        if (packageName.toLowerCase().contains("com.skype.raider") && cacheIcon(R.drawable.ic_skype, packageName)) {
            return R.drawable.ic_skype;
        }
        if (packageName.toLowerCase().contains("com.snapchat.android") && cacheIcon(R.drawable.ic_snapchat, packageName)) {
            return R.drawable.ic_snapchat;
        }
        if (packageName.toLowerCase().contains("com.viber.voip") && cacheIcon(R.drawable.ic_viber, packageName)) {
            return R.drawable.ic_viber;
        }
        if (packageName.toLowerCase().contains("com.tencent.mm") && cacheIcon(R.drawable.ic_wechat, packageName)) {
            return R.drawable.ic_wechat;
        }
        if (packageName.toLowerCase().contains("com.yahoo.mobile.client.android.yahoo") && cacheIcon(R.drawable.ic_yahoo, packageName)) {
            return R.drawable.ic_yahoo;
        }
        return -1;
    }

    // Each built-in icon is bound to the first package that asked for it
    private static boolean cacheIcon(int iconResId, String packageName) {
        // Claims are never released within the process, so an icon stays with its first package
        // even after that package leaves the grid.
        if (iconResourceCache.get(iconResId) == null) {
            iconResourceCache.append(iconResId, packageName);
            return true;
        } else if (packageName.equals(iconResourceCache.get(iconResId))) {
            return true;
        }
        return false;
    }

    /**
     * Find all disabled apps (of the header items only Messages and Photos can be hidden) and
     * place them to a new cell.
     *
     * @return disabled apps
     */
    public static AppCategory collectFlaggedApps(ArrayList<ArrayList<AppCategory>> appGroups) {
        // The result is a new cell holding the disabled items themselves, which also stay in their
        // own cells. A null grid gives null; otherwise the cell may be empty.
        AppCategory result = new AppCategory();
        if (appGroups == null) {
            return null;
        }
        AppInfo item;
        for (ArrayList<AppCategory> page : appGroups) {
            for (AppCategory cell : page) {
                if (cell.apps != null) {
                    for (Iterator<AppInfo> apps = cell.apps.iterator(); apps
                            .hasNext(); ) {
                        item = apps.next();
                        if (item.isDisabled)
                            result.apps.add(item);
                    }
                }
            }
        }
        return result;
    }

    public static Intent createLaunchIntent(String packageName, PackageManager pm, Context context) {
        Intent intent;
        // The argument may be a built-in shortcut name instead of a package; any other value is
        // resolved as a package. Booster and Shuffle return null, and so does the default branch
        // for a package without a launch intent.
        switch (packageName) {
            case "Phone":
                // Missed calls are counted only when badges are enabled; an unset preference
                // counts as off.
                if (PreferencesHelper.getBoolean(R.string.key_badges, false))
                    NotificationBadgeHelper.countMissedCalls(context);
                intent = new Intent(Intent.ACTION_DIAL);
                break;
            case "Mail":
                // One mail package is tried first, then a second, and only then any app in the
                // email category.
                intent = pm.getLaunchIntentForPackage("com.google.android.apps.inbox");
                if (intent == null) {
                    intent = pm.getLaunchIntentForPackage("com.google.android.gm");
                }

                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                } else {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_APP_EMAIL);
                }
                break;
            case "Browser":
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_APP_BROWSER);
                break;
            case "Camera":
                // Two camera packages are tried in order before the generic still-image action.
                if (pm.getLaunchIntentForPackage("com.android.camera") != null) {
                    intent = pm.getLaunchIntentForPackage("com.android.camera");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if (pm.getLaunchIntentForPackage("com.htc.camera") != null) {
                    intent = pm.getLaunchIntentForPackage("com.htc.camera");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                break;
            case "All Apps":
                intent = new Intent(context, AllAppsActivity.class);
                break;
            case "Messages":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Use the user's default sms app if possible.
                    String smsPackage = Telephony.Sms.getDefaultSmsPackage(context);
                    if (smsPackage != null) {
                        intent = pm.getLaunchIntentForPackage(smsPackage);
                    } else {
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
                    }
                } else {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
                }
                break;
            case "Maps":
                intent = new Intent(Intent.ACTION_VIEW);
                // When the maps package is launchable the view intent is bound to it; otherwise
                // the geo:0,0 URI lets any map app handle it.
                if (isLaunchable(pm, "com.google.android.apps.maps")) {
                    intent.setPackage("com.google.android.apps.maps");
                } else {
                    intent.setData(Uri.parse("geo:0,0"));
                }
                break;
            case "Clock":
                Logger.logDebug("Clock Widget Clicked");
                int i = 0;
                // The do-while always tries index 0, then stops at the first package with a launch
                // intent or at the end of the list. If none is found, the set-alarm action is
                // used.
                do {
                    intent = pm.getLaunchIntentForPackage(AlarmClockPackages.alarmPackages[i]);
                } while (++i < AlarmClockPackages.alarmPackages.length && intent == null);
                if (intent == null)
                    intent = new Intent(AlarmClock.ACTION_SET_ALARM);
                break;
            case "Music":
                intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
                break;
            case "Photos": {
                int albumIndex = 0;
                do {
                    // Same search over the album packages. The fallback wraps a media view in a
                    // chooser, and the new-task flag goes on whichever intent results.
                    intent = pm.getLaunchIntentForPackage(AlarmClockPackages.albumPackages[albumIndex]);
                } while (++albumIndex < AlarmClockPackages.albumPackages.length && intent == null);
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media"));
                    intent = Intent.createChooser(intent, "Open gallery");

                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            }
            case "Calendar":
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("content://com.android.calendar/time"));
                break;
            case "Booster":
                // Booster and Shuffle only log an event and return null, so no intent is launched
                // from here for them.
                FlurryAgent.logEvent(context.getString(R.string.booster_event));
                intent = null;
                break;
            case "Shuffle":
                // The true argument marks the Flurry event as timed.
                FlurryAgent.logEvent(context.getString(R.string.shuffle_events), true);
                intent = null;
                break;
            case "Be Settings":
                intent = new Intent(context, SettingsActivity.class);
                break;
            case "Hide Apps":
                // isAppsTutorialHidden true opens the intro screen; false opens the passcode
                // screen.
                if (LauncherSetup.isAppsTutorialHidden(context)) {
                    intent = new Intent(context, HideAppsIntroActivity.class);
                } else {
                    intent = new Intent(context, PassCodeActivity.class);
                }
                break;
            default:
                intent = pm.getLaunchIntentForPackage(packageName);
                break;
        }
        return intent;
    }

    public static boolean isGameCategory(String category) {
        boolean result = false;
        // Only the two listed names return true. A null category throws NullPointerException, as
        // any switch on a null String does.
        switch (category) {
            case "Online Games":
            case "Hot Sonar":
                result = true;
                break;
        }
        return result;
    }

    /**
     * Creates the shortcut cells: phone (or messages), mail, browser and camera
     */
    public static ArrayList<AppCategory> createDefaultPage(Context context) {

        // Four cells, not padded to the page size.
        ArrayList<AppCategory> section = new ArrayList<>();
        if (DeviceUtils.hasTelephony(context)) {
            section.add(new AppCategory(new AppInfo(R.string.appPhone, R.drawable.ic_call,
                    getIconUriForCurrentTheme(R.drawable.ic_call, context))));
        } else {
            section.add(new AppCategory(new AppInfo(R.string.appMessages, R.drawable.ic_sms,
                    getIconUriForCurrentTheme(R.drawable.ic_sms, context))));
        }
        section.add(new AppCategory(new AppInfo(R.string.appMail, R.drawable.ic_mail,
                getIconUriForCurrentTheme(R.drawable.ic_mail, context))));
        section.add(new AppCategory(new AppInfo(R.string.appBrowser, R.drawable.ic_brow,
                getIconUriForCurrentTheme(R.drawable.ic_brow, context))));
        section.add(new AppCategory(new AppInfo(R.string.appCamera, R.drawable.ic_cam,
                getIconUriForCurrentTheme(R.drawable.ic_cam, context))));
        return section;
    }

    /**
     * This creates the section with the shuffle button
     */
    private static ArrayList<AppCategory> createShufflePage(Context context) {

        // A one-cell page; fillPages goes on filling it with apps after the shuffle cell.
        ArrayList<AppCategory> section = new ArrayList<>();
        AppCategory item = new AppCategory(new AppInfo(R.string.appShuffle, R.drawable.ic_shuffle,
                getIconUriForCurrentTheme(R.drawable.ic_shuffle, context)));
        // viewType 104 is the same value validateConstantApps gives its shuffle item.
        item.apps.get(0).viewType = 104;
        section.add(0, item);
        return section;
    }

    /**
     * This section consists of the built-in shortcuts
     */
    public static ArrayList<AppCategory> createConstantPage(Context context) {

        // Nine fixed items, plus Messages with telephony and Music with a music player, so 9 to 11
        // cells before padding.
        ArrayList<AppCategory> section = new ArrayList<>();
        if (DeviceUtils.hasTelephony(context))
            section.add(new AppCategory(new AppInfo(R.string.appMessages, R.drawable.ic_sms,
                    getIconUriForCurrentTheme(R.drawable.ic_sms, context))));
        section.add(new AppCategory(new AppInfo(R.string.appCalendar, 100,
                getIconUriForCurrentTheme(R.drawable.ic_calendar, context))));
        section.add(new AppCategory(new AppInfo(R.string.appPhotos, R.drawable.ic_photos,
                getIconUriForCurrentTheme(R.drawable.ic_photos, context))));
        if (DeviceUtils.hasMusicPlayer(context))
            section.add(new AppCategory(new AppInfo(R.string.appMusic, R.drawable.ic_music,
                    getIconUriForCurrentTheme(R.drawable.ic_music, context))));
        section.add(new AppCategory(new AppInfo(R.string.appClock, 101,
                getIconUriForCurrentTheme(R.drawable.ic_clock_small, context))));
        section.add(new AppCategory(new AppInfo(R.string.appMaps, R.drawable.ic_maps,
                getIconUriForCurrentTheme(R.drawable.ic_maps, context))));
        section.add(new AppCategory(new AppInfo(R.string.appBooster, 103,
                getIconUriForCurrentTheme(R.drawable.ic_boost, context))));
        section.add(new AppCategory(new AppInfo(R.string.appBeSettings, R.drawable.ic_settings,
                getIconUriForCurrentTheme(R.drawable.ic_settings, context))));
        section.add(new AppCategory(new AppInfo(R.string.appHideApps, R.drawable.ic_safe_app,
                getIconUriForCurrentTheme(R.drawable.ic_safe_app, context))));
        section.add(new AppCategory(new AppInfo(true)));
        section.add(new AppCategory(new AppInfo(R.string.allApps, R.drawable.ic_all_apps,
                getIconUriForCurrentTheme(R.drawable.ic_all_apps, context))));

        // Padded with blank cells up to the cell count. A page with more items than cells stays
        // longer and is not trimmed.
        while (section.size() < ScreenParams.getCellCount()) {
            section.add(new AppCategory());
        }

        return section;
    }

    private static List<ResolveInfo> queryLauncherActivities() {
        Context context = AppContext.getInstance().getContext();
        PackageManager pm = context.getPackageManager();

        // Get all activities with MAIN action and CATEGORY_LAUNCHER category
        final Intent lIntent = new Intent(Intent.ACTION_MAIN);
        lIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> loadedApps = null;
        try {
            // Each entry is one launcher activity, so a package can appear more than once. Any
            // runtime failure of the query is reported and null is returned, and
            // checkDataValidation then skips all its repairs.
            loadedApps = pm.queryIntentActivities(lIntent, 0);
        } catch (RuntimeException e) {
            CrashReporter.logException(e);
        }
        return loadedApps;
    }

    /**
     * Called by saveData on the thread that did the save, at most once per registration, after the
     * write attempt whether or not it succeeded.
     */
    public interface SaveCallback {
         void onSaved();
    }
}
