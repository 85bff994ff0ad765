/*
 * Builds the launcher's pages of apps and then regroups them by category. run() seeds the page
 * list with a default page and a constant page, lets LauncherDataHelper fill it with the given
 * apps at the screen's cell count, and only then starts a CategoryResolver on its own thread, so
 * the list is complete before any result can arrive. The resolver's package-to-category map drives
 * CellArranger over that same list, which is then saved in the background. The listener hears
 * onFinished only from the save callback, after saving.
 */
package com.selsarix.i7launcher.categories;

import android.content.Context;
import android.content.pm.ResolveInfo;

import com.selsarix.i7launcher.helpers.CellArranger;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.model.AppCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoryLoader implements Runnable {

    private List<ResolveInfo> resolveInfos;
    private CategoryLoaderListener listener;
    /**
     * Written by run() and later read and rearranged on the resolver's callback thread.
     */
    private ArrayList<ArrayList<AppCategory>> categorizedApps;

    public interface CategoryLoaderListener {
        void onFinished();
    }

    public CategoryLoader(List<ResolveInfo> resolveInfos, CategoryLoaderListener listener) {
        this.resolveInfos = resolveInfos;
        this.listener = listener;
    }

    /**
     * run() : Method to invoke category resolver
     */
    @Override
    public void run() {

        Context context = AppContext.getInstance().getContext();

        categorizedApps = new ArrayList<>();

        categorizedApps.add(LauncherDataHelper.createDefaultPage(context));

        categorizedApps.add(LauncherDataHelper.createConstantPage(context));

        LauncherDataHelper.fillPages(context, resolveInfos, categorizedApps, ScreenParams.getCellCount());

        Logger.logDebug("Before creating new Thread");
        new Thread(new CategoryResolver(resolveInfos, context, new CategoryResolver.CategoryResolverCallback() {
            @Override
            public void onResult(Map<String, String> categoryMap) {
                onCategoriesLoaded(categoryMap);
            }
        })).start();
    }

    private void onCategoriesLoaded(Map<String, String> categoryMap) {
        //arranging cells to their respective categories
        CellArranger.arrangeCells(categoryMap, categorizedApps);

        LauncherDataHelper.saveInBackground(categorizedApps, new LauncherDataHelper.SaveCallback() {
            @Override
            public void onSaved() {
                listener.onFinished();
            }
        });
    }
}
