package com.selsarix.i7launcher.helpers.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.model.AppCategory;

import java.util.ArrayList;

/**
 * Holds the parameters of the current device screen and of the app grid.
 */
public class ScreenParams {
    /**
     * All state is static; each constructor call recomputes it, and the static getters return
     * defaults or zeros until then.
     */
    private static float density;

    private static int screenHeightPx;
    private static int heightDp;

    private static int screenWidthPx;
    private static int paddingHorizontalPx;
    private static int availableWidthPx;
    private static int widthDp;
    private static int paddingDp;

    private static ArrayList<Point> gridPositions = new ArrayList<>();
    private static int savedIndex;

    private static int columns;
    private static int rows;
    private static int lastCellCount;
    private static int cellCount;

    private static int statusBarHeightDp;
    private static int bottomMarginDp;
    private static int densityDpi;

    private static int itemHeightMarginDp;
    private static int itemHeightMarginPx;
    private static int availableHeightDp;
    private static int availableHeightPx;

    private static int minItemWidthDp;
    private static int minItemHeightDp;
    private static int minColumns;
    private static int minRows;

    private static int itemHeightDp;
    private static int itemWidthDp;
    private static int itemWidthPx;
    private static int itemWidthAltPx;
    private static int itemHeightPx;
    private static int defaultItemWidthPx;

    /**
     * Initialize ScreenParams
     */
    public ScreenParams(Activity pActivity) {
        Logger.logDebug("SCREEN PARAMS");
        // Order matters: metrics feed item sizes and available height, those give the default
        // columns and rows, and fillGridPositions looks up that default grid.
        readDisplayMetrics(pActivity);
        computeItemSizes(pActivity.getApplicationContext());

        // Has to be called after computeItemSizes, as it uses itemHeightMarginDp
        computeAvailableHeight();
        // Default grid from the default item size, e.g. 360dp wide with 72dp items gives 5
        // columns.
        columns = widthDp / itemWidthDp;
        rows = availableHeightPx / itemHeightPx;
        // Starts lastCellCount at the default grid, so selectGridIndex pads or trims pages
        // relative to it.
        lastCellCount = columns * rows;

        int defaultIndex = fillGridPositions();
        savedIndex = readSavedGridSetting();
        // -1 means no saved setting, and an index beyond this screen's grids was saved for another
        // screen: either way the grid matching the default columns and rows is used.
        if (savedIndex < 0 || savedIndex >= gridPositions.size()) {
            savedIndex = defaultIndex;
        }
        Context context = pActivity.getApplicationContext();
        // The application context must be the MyApplication instance, because selectGridIndex
        // casts it.
        selectGridIndex(savedIndex, context);

        setBottomRecyclerHeight(pActivity);
    }

    /**
     * Read the display metrics and do some very basic calculations - eg. heightDp, widthDp, padding sizes,...
     */
    private void readDisplayMetrics(Activity pActivity) {
        Display display = pActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        density = displayMetrics.density;
        densityDpi = displayMetrics.densityDpi;
        Logger.logDebug("densityDpi: " + densityDpi);
        Crashlytics.setFloat("density", density);
        paddingHorizontalPx = pActivity.getResources().getDimensionPixelSize(R.dimen.padding_left_right_dp);
        paddingDp = dpFromPx(paddingHorizontalPx);

        screenWidthPx = displayMetrics.widthPixels;
        availableWidthPx = displayMetrics.widthPixels - paddingHorizontalPx;
        screenHeightPx = displayMetrics.heightPixels;
        // dp values are rounded, e.g. 1080px at density 3.0 gives 360dp.
        widthDp = dpFromPx(displayMetrics.widthPixels);
        heightDp = dpFromPx(displayMetrics.heightPixels);

        Logger.logDebug("Density: " + density + "    Screen resolution in dp: " + widthDp + " X " + heightDp);

        int resourceId = pActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // If the platform has no status bar dimension, statusBarHeightDp keeps its previous value,
        // 0 on first run.
        if (resourceId > 0) {
            statusBarHeightDp = dpFromPx(pActivity.getResources().getDimensionPixelSize(resourceId));
        }

        bottomMarginDp = dpFromPx(pActivity.getResources().getDimensionPixelSize(R.dimen.bottom_margin));
    }

    /**
     * Set sizes of `itemWidthDp` etc. variables from values from values/dimens.xml
     * We also set a fixed margin of 10dp, which we add to the itemHeightDp.
     */
    private static void computeItemSizes(Context pContext) {
        // getDimension returns pixels; the cast drops the fraction.
        itemWidthPx = (int) pContext.getResources().getDimension(R.dimen.default_item_width);
        itemHeightPx = (int) pContext.getResources().getDimension(R.dimen.default_item_height);
        itemWidthDp = dpFromPx(itemWidthPx);
        itemHeightDp = dpFromPx(itemHeightPx);

        minItemWidthDp = dpFromPx((int) pContext.getResources().getDimension(R.dimen.minimum_item_width));
        minItemHeightDp = dpFromPx((int) pContext.getResources().getDimension(R.dimen.minimum_item_height));

        minColumns = pContext.getResources().getInteger(R.integer.minimum_columns);
        minRows = pContext.getResources().getInteger(R.integer.minimum_rows);
        defaultItemWidthPx = itemWidthPx;

        // Item height plus a fixed 10dp margin, used for the bottom row and the available height.
        itemHeightMarginDp = itemHeightDp + 10;
        itemHeightMarginPx = pxFromDp(itemHeightMarginDp);
    }

    /**
     * Compute the height available for the grid.
     * It is given by the formula:     heightDp - itemHeightMarginDp - statusBarHeightDp - 10 - bottomMarginDp - 10
     */
    private void computeAvailableHeight() {
        // e.g. 640 - 90 - 24 - 10 - 16 - 10 = 490dp available for the grid.
        availableHeightDp = heightDp - itemHeightMarginDp - statusBarHeightDp - 10 - bottomMarginDp - 10;
        availableHeightPx = pxFromDp(availableHeightDp);
    }

    /**
     * Read the saved grid setting index, -1 if there is none
     */
    private int readSavedGridSetting() {
        return PreferencesHelper.getInt(R.string.key_apps_grid, -1);
    }

    /**
     * We have some free space now (it got counted and saved to `availableHeightPx`). We want equally distribute this free space to the clipView.
     * We also make the horizontal distances between app clipView equal.
     */
    private static void fitItemsToScreen() {
        // Shrinks items by 1dp in both directions until the columns plus padding fit the width and
        // the rows with 4dp spacing each fit the available height.
        while (columns * itemWidthDp + paddingDp > widthDp || rows * itemHeightDp + rows * 4 > availableHeightDp) {
            itemWidthDp--;
            itemHeightDp--;
        }

        itemWidthPx = pxFromDp(itemWidthDp);
        itemWidthAltPx = itemWidthPx;
        itemHeightPx = pxFromDp(itemHeightDp);
        Logger.logDebug("itemWidthPx: " + itemWidthPx + "  itemHeightPx: " + itemHeightPx);
        // Spreads leftover vertical space evenly, e.g. 490px with 6 rows of 75px leaves 40px, so
        // each row grows by 6; integer division drops the remainder.
        itemHeightPx += (availableHeightPx - rows * itemHeightPx) / rows;

        // The alternative width spreads the spare width as if there were 5 columns, then divides
        // it by the actual column count.
        int itemWidthAltPx5 = availableWidthPx - 5 * itemWidthPx - paddingHorizontalPx;
        // Same spreading for the real column count; the remainder after division stays unused.
        itemWidthPx += (availableWidthPx - columns * itemWidthPx - paddingHorizontalPx) / columns;
        itemWidthAltPx += itemWidthAltPx5 / columns;

        Logger.logDebug("itemWidthPx: " + itemWidthPx + "  itemHeightPx: " + itemHeightPx);
    }

    /**
     * Set the height of the bottom RecyclerView to the item height with its margin plus the bottom margin.
     */
    private static void setBottomRecyclerHeight(Activity pActivity) {
        if (pActivity == null) {
            Logger.logError("Can't set bottom recyclerview height, pActivity is null");
            return;
        }
        // Only adjusts the view if the layout contains bottomRecyclerView, whose parent must be a
        // RelativeLayout for this cast.
        final RecyclerView recyclerView = pActivity.findViewById(R.id.bottomRecyclerView);
        if (recyclerView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
            // Item height with margin plus 10dp, plus the bottom margin, each rounded to px
            // separately.
            params.height = pxFromDp(itemHeightMarginDp + 10) + pxFromDp(bottomMarginDp);
            Logger.logError("params.height: " + params.height);
        }
    }

    /**
     * Set list of posible grid settings by dividing sirina screena sa sirinom appitema a visinu screena sa njegovom visinom.
     *
     * @return Index of the default grid position
     */
    private int fillGridPositions() {
        int minWidth = widthDp;
        int minHeight = availableHeightDp;
        int count = 0;
        // Upper bounds come from the minimum item size; lower bounds come from the integer
        // resources.
        int maxColumns = minWidth / minItemWidthDp;
        int maxRows = minHeight / minItemHeightDp;

        gridPositions.clear();
        int index = 0;
        for (int i = minColumns; i <= maxColumns; i++) {
            for (int j = minRows; j <= maxRows; j++) {
                // Only grids whose column and row counts differ by at most 2
                if ((i - j <= 2) && (j - i <= 2)) {
                    gridPositions.add(new Point(i, j));
                    count++;
                    // Position of the current default grid in the list; stays 0 if that grid is
                    // out of range or was filtered out.
                    if (columns == i && rows == j) {
                        index = count - 1;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Pad every page except page 0 with AppCategory instances with empty list of apps up to cellCount.
     *
     * @param pItemGroups the list of all pages
     */
    private static void padPages(ArrayList<ArrayList<AppCategory>> pItemGroups) {
        // Page 0 is never padded or trimmed.
        for (int i = 1; i < pItemGroups.size(); i++) {
            while (pItemGroups.get(i).size() < cellCount) {
                pItemGroups.get(i).add(new AppCategory());
            }
        }
    }

    /**
     * Trim every page except page 0 to cellCount. Removed cells which hold apps are moved to the first empty cell of a following page.
     */
    private static void trimPages(ArrayList<ArrayList<AppCategory>> pItemGroups) {
        for (int i = 1; i < pItemGroups.size(); i++) {
            ArrayList<AppCategory> lastPage = pItemGroups.get(i);
            while (lastPage.size() > cellCount) {
                // Cells holding apps are copied to an empty cell on a later page before removal;
                // empty cells are simply dropped.
                if (lastPage.get(lastPage.size() - 1).apps.size() > 0) {
                    // Searching from page i + 1 may append a new page, which the outer loop then
                    // also visits.
                    Point where = findEmptyCell(pItemGroups, i + 1);
                    moveItem(new Point(i, (lastPage.size() - 1)), where, pItemGroups);
                }
                lastPage.remove(lastPage.size() - 1);
            }
        }
    }

    /**
     * Find first empty cell - starts at page `pFromPage` at cell 0, and goes through all pages each row.
     * If it does not find any, it adds one more page.
     */
    private static Point findEmptyCell(ArrayList<ArrayList<AppCategory>> pItemGroups, int pFromPage) {
        for (int i = pFromPage; i < pItemGroups.size(); i++) {
            ArrayList<AppCategory> page = pItemGroups.get(i);
            for (int j = 0; j < getCellCount(); j++) {
                // Each page searched must hold at least getCellCount() cells, otherwise get(j)
                // throws.
                if (page.get(j).apps.size() == 0) {
                    return new Point(i, j);
                }
            }
        }

        Logger.logDebug("New page added");
        ArrayList<AppCategory> newPage = new ArrayList<>();
        // The new page is filled with empty categories up to the current cell count.
        pItemGroups.add(newPage);
        while (newPage.size() < getCellCount()) {
            newPage.add(new AppCategory());
        }
        return new Point(pItemGroups.size() - 1, 0);
    }

    /**
     * Copies the apps and the name of the category at pFrom to the category at pTo
     */
    private static void moveItem(Point pFrom, Point pTo, ArrayList<ArrayList<AppCategory>> pItemGroups) {
        if (pFrom == null || pTo == null) {
            return;
        }

        AppCategory toCategory = pItemGroups.get(pTo.x).get(pTo.y);
        AppCategory fromCategory = pItemGroups.get(pFrom.x).get(pFrom.y);

        // The app list is shared by reference, not copied; trimPages removes the source cell right
        // after.
        toCategory.apps = fromCategory.apps;
        toCategory.setName(fromCategory.getName());
    }

    public static int pxFromDp(int pDp) {
        // Rounds to the nearest pixel, e.g. 72dp at density 2.625 gives 189px.
        return Math.round(pDp * density);
    }

    private static int dpFromPx(int pPix) {
        // Relies on density being set by readDisplayMetrics first.
        return Math.round(pPix / density);
    }

    public static int getAvailableHeightPx() {
        return availableHeightPx;
    }

    public static int getColumns() {
        return columns;
    }

    public static int getCellCount() {
        return cellCount;
    }

    /**
     * @return number of the possible grid settings - pairs (column, row)
     */
    public static int getGridPositionCount() {
        return gridPositions.size();
    }

    public static int getScreenHeightPx() {
        // Falls back to 800 before the constructor has run.
        return screenHeightPx > 0 ? screenHeightPx : 800;
    }

    /**
     * @return width of an item with the spacing computed for 5 columns
     */
    public static int getItemWidthAltPx() {
        return itemWidthAltPx;
    }

    /**
     * @return width of an item
     */
    public static int getItemWidthPx() {
        return itemWidthPx;
    }

    /**
     * @return height of an item
     */
    public static int getItemHeightPx() {
        return itemHeightPx;
    }

    public static int getItemHeightMarginPx() {
        return itemHeightMarginPx;
    }

    public static int getScreenWidthPx() {
        // Falls back to 480 before the constructor has run.
        return screenWidthPx > 0 ? screenWidthPx : 480;
    }

    public static int getWidthDp() {
        return widthDp;
    }

    /**
     * Set the grid size to the given parameter.
     * It sets columns, rows and item sizes and pads or trims the pages
     *
     * @param pIndex index of the grid position
     */
    public static void selectGridIndex(int pIndex, Context pContext) {
        // The index is stored even when it is out of range, in which case nothing else changes.
        savedIndex = pIndex;

        if (pIndex >= gridPositions.size()) {
            Logger.logError("============== ERROR 002 =============");
        } else {
            // Compute new columns and rows
            columns = gridPositions.get(pIndex).x;
            rows = gridPositions.get(pIndex).y;
            cellCount = columns * rows;

            // Item sizes are refitted on every selection, even when the cell count is unchanged.
            fitItemsToScreen();

            // If the new cell count is greater than the last count, pages get padded, otherwise they get trimmed
            if (cellCount != lastCellCount) {
                // pContext must be the MyApplication instance.
                ArrayList<ArrayList<AppCategory>> itemGroups = ((MyApplication) pContext).getAppGroups();
                if (itemGroups != null) {


                    if (cellCount > lastCellCount) {
                        padPages(itemGroups);
                    } else {
                        trimPages(itemGroups);
                    }
                    // lastCellCount only advances when the groups exist, so a later call with
                    // groups still resizes against the old count.
                    lastCellCount = cellCount;

                    // Persists the padded or trimmed pages after the resize.
                    LauncherDataHelper.saveInBackground(itemGroups);
                }
            }
        }
    }
}
