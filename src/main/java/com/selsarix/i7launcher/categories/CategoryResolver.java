/*
 * Builds a package-name-to-category map for a list of launcher entries and delivers it once
 * through a callback. run() first copies stored categories from CategoryDatabase, then starts a
 * 15-second timer thread and one PlayStoreFetcher thread per package still missing. The map is
 * handed over by whichever comes first, the last fetcher result or the end of the timer. Both
 * paths check and clear the callback under the resolver's own lock, so onResult is called at most
 * once. The delivered map is the live shared map, which fetchers that finish later still write
 * into.
 */
package com.selsarix.i7launcher.categories;

import android.content.Context;
import android.content.pm.ResolveInfo;

import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.apps.category.CategoryDatabase;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CategoryResolver implements Runnable {

    public interface CategoryResolverCallback {
        void onResult(Map<String, String> categoryMap);
    }

    /**
     * Counts entries in resolveInfos, not distinct packages, so duplicate package entries each
     * count once, whether cached or fetched.
     */
    private int totalCount;
    private final AtomicInteger completedCount = new AtomicInteger();
    private List<ResolveInfo> resolveInfos;
    // Written by the fetchers' threads and the timer's at once.
    private Map<String, String> categoryMap = Collections.synchronizedMap(new HashMap<String, String>());
    private WeakReference<Context> contextRef;
    private CategoryResolverCallback callback;
    /**
     * Always waits the full 15 seconds, even after the fetchers have delivered; an interrupt ends
     * the wait early. Packages still missing are then set to "Unsorted", and the map is delivered
     * only if no fetcher has done so already.
     */
    private Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {

            Logger.logDebug("Start timer");

            try {
                Thread.sleep(15000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Logger.logDebug("End timer");

            Logger.logDebug("Checking for empty categories and updating it to \"Unsorted\" ");

            for (ResolveInfo app : resolveInfos) {

                String packName = app.activityInfo.packageName;

                if (categoryMap.get(packName) == null) {
                    categoryMap.put(packName, "Unsorted");
                }
            }

            synchronized (CategoryResolver.this) {
                if (callback != null) {
                    Logger.logDebug("Response from timeOut");
                    callback.onResult(categoryMap);
                    callback = null;
                }
            }
        }
    };

    public CategoryResolver(List<ResolveInfo> resolveInfos, Context context, CategoryResolverCallback callback) {
        this.resolveInfos = resolveInfos;
        this.callback = callback;
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * run() : Method to Load all Categories of installed applications (TRANSACTION: Fetch apps from local cache and update it with the remaining one by checking package name from internet)
     */
    @Override
    public void run() {

        //loads categories from database
        loadCategoriesFromDb();
        // Set before the timer and fetcher threads start, so those threads see the final count.
        totalCount = resolveInfos.size();

        Logger.logDebug("Apps count: " + totalCount);
        completedCount.set(0);

        //timer to force return categories
        new Thread(timeoutTask).start();
        fetchCategoriesForPackages();
    }

    /**
     * fetchCategoriesForPackages(): Fetches the category of each package that is not known yet and constructs the category list
     */
    private void fetchCategoriesForPackages() {

        for (ResolveInfo app : resolveInfos) {

            // Cached packages count as done at once. With 10 entries and 7 cached, the count
            // starts at 7 and the third fetcher result brings it to 10 and delivers; with all 10
            // cached no fetcher reports, so only the timer delivers.
            if (categoryMap.get(app.activityInfo.packageName) != null) {

                completedCount.incrementAndGet();

                continue;
            }

            /* if value is not present in categoryMap then fetch it from internet */
            PlayStoreFetcher playStoreFetcher = new PlayStoreFetcher(app.activityInfo.packageName, new PlayStoreFetcher.PlayStoreCallback() {
                @Override
                public void onCategory(String pack, String category) {

                    // The synchronized map guards this put by itself; the lock below only pairs
                    // the counter check with clearing the callback.
                    categoryMap.put(pack, DeviceUtils.normalizeCategory(category));
                    synchronized (CategoryResolver.this) {
                        if (completedCount.incrementAndGet() == totalCount && callback != null) {
                            Logger.logDebug("Response from getCategoryForEachPackage");
                            callback.onResult(categoryMap);
                            callback = null;
                        }
                    }
                }
            });

            new Thread(playStoreFetcher).start();
        }

    }

    /**
     * loadCategoriesFromDb() : Method to load the stored Category of each Package Name from the Database
     */
    private void loadCategoriesFromDb() {
        Logger.logDebug("getAppsCategoriesFromDb");

        // The context is held weakly; if it has been collected, stored categories are skipped and
        // every package is fetched.
        Context context = contextRef.get();
        if (context != null) {
            CategoryDatabase database = new CategoryDatabase(context);

            int count = 0;

            for (ResolveInfo app : resolveInfos) {

                String packName = app.activityInfo.packageName;

                String category = database.getCategory(packName);

                if (category != null) {
                    count += 1;
                    categoryMap.put(packName, DeviceUtils.normalizeCategory(category));
                }
            }

            Logger.logDebug("got: " + count);
            database.close();
        }

    }
}
