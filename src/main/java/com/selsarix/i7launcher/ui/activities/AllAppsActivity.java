/*
 * Shows every launchable app in a grid drawer with a letter bar and a live search. On create, the
 * app groups from the application object are flattened into displayItems and sorted by label. A
 * shortcuts row and a recent-apps row are then put at the front, and buildLetterIndex pads the
 * list and inserts letter header rows after them, recording scroll targets and adding one bar view
 * per section. insertPosition marks where the letter sections start, and search, scroll
 * highlighting and removal all read it. An uninstall started from the adapter stores the tapped
 * position, onActivityResult flags success, and onResume then removes that app and rebuilds the
 * list.
 */
package com.selsarix.i7launcher.ui.activities;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.datamanager.ads2.AdItem;
import com.selsarix.i7launcher.helpers.util.BitmapUtil;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.adapters.AppListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllAppsActivity extends AppCompatActivity {

    private static final int DEFAULT_COLUMNS_COUNT = 4;
    /**
     * Set in every onCreate from the screen width: 3 for narrow, 5 for wide, otherwise the default.
     */
    private static int columnCount = DEFAULT_COLUMNS_COUNT;

    /**
     * State of the letter pass, shared by buildLetterIndex and insertLetterHeader: the previous
     * and current section letters, the newest header item (whose label can grow into a range), and
     * how many cells have followed that header.
     */
    private static Character lastLetter;
    private static Character currentLetter;
    private static AppInfo headerItem;
    private static int itemsSinceHeader;
    /**
     * Index of the first cell after the shortcut and recent sections. It is 0 before rebuildList
     * adds them, and 16 when both sections are present on a four-column grid.
     */
    private static int insertPosition;

    // Removing related fields
    private AppInfo removedApp;
    /**
     * These hold the adapter position from the remove request and the flag set when the
     * uninstaller returns RESULT_OK. Being static, they are shared by every instance of the
     * activity, and onResume consumes both.
     */
    private static int tempRemovedIndex;
    private static boolean removalAccepted;

    private LinearLayout notFoundView;
    private RecyclerView recyclerView;
    private LinearLayout letterBar;
    private SearchView searchView;


    private AppListAdapter adapter;

    private ArrayList<AppInfo> displayItems = new ArrayList<>();           // contains all displayed items

    // Letters bar related fields
    private Map<String, Integer> letterPositions = new HashMap<>();     // letter -> scroll-to position map
    private Map<String, TextView> letterViews = new HashMap<>();        // letter -> small TextView in the letter bar
    private ArrayList<TextView> highlightedLetterViews = new ArrayList<>(); // TextViews highlighted before (in case user scrolls back)

    /**
     * Groups of categories from the application object. loadApps reads it, and removal and launch
     * counting read it again from the application.
     */
    private ArrayList<ArrayList<AppCategory>> appLists;
    /**
     * The list last handed to the adapter by showList; it is null until the first search. onResume
     * and the scroll highlight take positions from it.
     */
    private ArrayList<AppInfo> filteredApps;
    // Ads
    private ArrayList<AdItem> shortcuts;

    // Font-size
    private float regularTextSize, hoverTextSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "AllAppsActivity");
        setContentView(R.layout.activity_all_apps);

        regularTextSize = getResources().getDimension(R.dimen.text_size_regular);
        hoverTextSize = getResources().getDimension(R.dimen.text_size_hover);

        // columnCount is static, so it is reset before the width checks. Example: 320 dp gives 3
        // columns and text sizes raised by 4 and 7, 420 dp gives 5 columns, and 360 dp keeps 4.
        columnCount = DEFAULT_COLUMNS_COUNT;
        if (ScreenParams.getWidthDp() < 340) {
            regularTextSize += 4;
            hoverTextSize += 7;
            columnCount = 3;
        }else if (ScreenParams.getWidthDp() > 410) {
            columnCount = 5;
        }

        // Views are bound first because setupSearchView and rebuildList use searchView and
        // letterBar.
        bindViews();
        BitmapUtil.blurBackground(getApplicationContext(), findViewById(R.id.mainLayout));
        setupSearchView();

        appLists = ((MyApplication)getApplicationContext()).getAppGroups();

        // The list is built before setupRecyclerView, so the adapter is created over an already
        // filled displayItems.
        rebuildList();
        setupRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the uninstaller returns, onActivityResult runs before onResume, so a RESULT_OK
        // recorded there is handled here once and then the flag is cleared.
        if(removalAccepted) {
            appLists = ((MyApplication)getApplicationContext()).getAppGroups();

            Logger.logDebug("User Accepted Removing");
            Logger.logDebug("sTempRemovedIndex: " + tempRemovedIndex);
            removalAccepted = false;
            // With a query typed, the stored position refers to the search results, so the app is
            // taken from filteredApps and removed there; otherwise the position indexes
            // displayItems.
            if(searchView.getQuery().toString().trim().length() > 0) {
                removedApp = filteredApps.get(tempRemovedIndex);
                filteredApps.remove(tempRemovedIndex);
                adapter.notifyDataSetChanged();
            }else {
                removedApp = displayItems.get(tempRemovedIndex);
            }
            // Taking the package out of the groups before rebuilding keeps the uninstalled app out
            // of loadApps.
            LauncherDataHelper.removePackage(removedApp.packageName, appLists);

            // loadApps appends to displayItems, so without this clear every app would be listed
            // twice; the letter bar is filled again as well.
            displayItems.clear();
            letterBar.removeAllViews();
            rebuildList();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles result of the (un)install process.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug("requestCode: " + requestCode);
        // Only request code 2 is acted on; any other code is just logged.
        switch (requestCode) {
            case 2:
                handleInstallResult(resultCode);
                break;
        }
    }


    // --------- List and layout initialization ---------

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        letterBar = findViewById(R.id.abc);
        notFoundView = findViewById(R.id.not_found);
        // The search button shares letterClickListener, which tells it apart from the letter views
        // by its id.
        findViewById(R.id.searchBtn).setOnClickListener(letterClickListener);

        // Customize the SearchView
        searchView = findViewById(R.id.searchview);
        // The SearchView's inner views are looked up by their ids so the text can be recolored and
        // the close and search icons swapped.
        SearchView.SearchAutoComplete autoCompleteTextView = findViewById(R.id.search_src_text);
        autoCompleteTextView.setTextColor(Color.WHITE);
        ImageView closeButtonImage = findViewById(R.id.search_close_btn);
        closeButtonImage.setImageResource(R.drawable.ic_small_x);
        ImageView magIcon = findViewById(R.id.search_mag_icon);
        magIcon.setImageResource(R.drawable.ic_icon_search_glass);
        magIcon.setAlpha(0.7f);
        // Zero-size layout params hide the magnifier icon while keeping it in the view tree.
        magIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

        searchView.setQueryHint(getString(R.string.bar_hint));
        autoCompleteTextView.setHintTextColor(getResources().getColor(R.color.colorGrayText));
    }

    private void setNotFoundVisible(boolean visible) {
        notFoundView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // ---------- Other UI ---------

    /**
     * Sets up the SearchView, which filters apps as the user types
     */
    private void setupSearchView() {

        searchView.setIconifiedByDefault(false); // make SearchView always focused
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                Logger.logDebug("Text submit: " + query);
                // Returning true marks the submit as handled, so pressing search only logs and the
                // list keeps the filter typed so far.
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                Logger.logDebug("Text changed: " + newText);
                filterApps(newText.trim());
                // Returning false lets the SearchView take its default action for the change as
                // well.
                return false;
            }
        });
    }

    /**
     * Case-insensitive substring match on the label. Headers, footers, blank cells and custom
     * items never match, so results form a plain grid with no sections. The sections above the
     * letters are left out, so an app in the recent row is found once. Blank or empty text
     * restores the full list.
     */
    private void filterApps(String newText) {
        if(newText.isEmpty()) {
            showList(displayItems); //update list to original
            setNotFoundVisible(false);
        }else {
            ArrayList<AppInfo> newList = new ArrayList<>();
            // Example: the query "MA" is lowercased to "ma", so the labels "Maps" and "Gmail" both
            // match.
            for(AppInfo app : displayItems.subList(insertPosition, displayItems.size())) {
                if(!app.hasHeader && !app.hasFooter && !app.isCustom) {
                    if (app.label.toLowerCase().contains(newText.toLowerCase())) {
                        newList.add(new AppInfo(app)); //create copy
                    }
                }
            }
            // An empty result still replaces the grid, leaving it blank under the not-found view.
            if (newList.isEmpty()) {
                Logger.logDebug("newList.isEmpty()");
                setNotFoundVisible(true);
            }  else {
                Logger.logDebug("newList.isNotEmpty()");
                setNotFoundVisible(false);
            }

            showList(newList);
        }
    }

    /**
     * filteredApps is replaced even when the full list is restored, so it then refers to
     * displayItems itself. The grid always jumps back to its first cell.
     */
    private void showList(ArrayList<AppInfo> newList) {
        filteredApps = newList;
        adapter.setItems(newList);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }
    /**
     * Order matters here. Apps are loaded and sorted first, then the shortcut and recent rows are
     * inserted at the front and advance insertPosition. Only then does the letter pass start at
     * insertPosition, so those rows get no letter headers.
     */
    private void rebuildList() {
        insertPosition = 0;
        loadApps();
        addShortcutsSection();
        addRecentSection();
        buildLetterIndex();
    }
    private void loadApps() {
        Logger.logDebug("getAndSortApps");
        // The preference defaults to true; when it is false, apps marked disabled are left out.
        final boolean showHiddenApps = PreferencesHelper.getBoolean(R.string.key_visible_in_search, true);
        // get apps
        for(ArrayList<AppCategory> group : appLists) {
            for (AppCategory appCategory :group) {
                for (AppInfo app : appCategory.apps) {
                    // Header items, empty labels and packages that the launchability check rejects
                    // are all skipped.
                    if (!app.isHeaderItem) {
                        if (app.label.length() > 0) {
                            if (showHiddenApps || !app.isDisabled) {
                                if(LauncherDataHelper.isLaunchable(getPackageManager(), app.packageName))
                                    displayItems.add(app);
                            }
                        }
                    }
                }
            }
        }
        // Sorting happens before any section is inserted, so headers and blank cells never take
        // part in it.
        Collections.sort(displayItems, AppInfo.BY_LABEL);
    }
    private void addShortcutsSection() {
        // Add 'Shortcuts' header
        shortcuts = AdManager.getAds(this, AdManager.AdPlacement.ALL_APP_ACTIVITY, AdManager.AdCategory.GENERAL);
        Logger.logDebug("Size: " + shortcuts.size());
        if(!shortcuts.isEmpty() || !isFinishing()) {
            AppInfo header = new AppInfo(1);
            header.viewType = R.drawable.ic_star;
            // Example with 4 columns: the star header goes to 0 and blanks to 1-3, so header and
            // blanks fill one grid row. The four shortcut or blank cells then go to 4-7, leaving
            // insertPosition at 8.
            displayItems.add(insertPosition++, header);

            //calculate offset
            for(int i=1; i<columnCount; i++) {
                displayItems.add(insertPosition++, new AppInfo(0));
            }
            for(int i=0; i<columnCount; i++) {
                if(shortcuts.size() > i) {
                    String title = shortcuts.get(i).getTitle();
                    String url = shortcuts.get(i).getImageUrl();
                    // The AdItem's title, image URL and link URL become a custom AppInfo cell.
                    String description = shortcuts.get(i).getUrl();

                    AppInfo ad = new AppInfo(title, url, description);
                    // Cells are added at insertPosition + i without advancing it; the counter then
                    // jumps by one full row.
                    displayItems.add(insertPosition + i, ad);
                }else {
                    displayItems.add(insertPosition + i, new AppInfo(0));
                }
            }
            insertPosition += columnCount;
        }
    }
    /**
     * Uses the same row layout as the shortcut section, under the recent icon. The section is left
     * out entirely when loadRecentApps returns nothing, which is the case from Lollipop on.
     */
    private void addRecentSection() {
        ArrayList<AppInfo> recentApps = loadRecentApps();
        if (!recentApps.isEmpty()) {
            AppInfo header = new AppInfo(1);
            header.viewType = R.drawable.ic_recent;
            displayItems.add(insertPosition++, header);

            //calculate offset
            for(int i=1; i<columnCount; i++) {
                displayItems.add(insertPosition++, new AppInfo(0));
            }
            for(int i=0; i<columnCount; i++) {
                if(recentApps.size() > i) {
                    // At most columnCount recent apps are shown. loadRecentApps caps the list at
                    // 4, so on a 5-column grid the last cell is blank.
                    displayItems.add(insertPosition + i, recentApps.get(i));
                }else {
                    displayItems.add(insertPosition + i, new AppInfo(0));
                }
            }
            insertPosition += columnCount;
        }
    }

    /**
     * Builds the letter index and determine the scroll-to positions for all letters.
     * Also inserts headers (symbol/letter) into displayItems.
     */
    private void buildLetterIndex() {
        // Resetting here makes each rebuild start with no open header. With '/' as the previous
        // letter, the first app opens a section unless its own label starts with '/'.
        itemsSinceHeader = 0;
        headerItem = null;
        lastLetter = '/';
        currentLetter = null;
        for (int i = insertPosition; i < displayItems.size(); i++) {
            currentLetter = sectionLetter(displayItems.get(i).label);
            if (!lastLetter.equals(currentLetter)) {
                // The scroll target is recorded before any padding or header is inserted at i. It
                // therefore points at the first inserted cell, or at the app itself when the
                // section is merged.
                letterPositions.put(currentLetter.toString(), i);
                // A merged letter still gets its own bar entry and its own scroll target.
                addLetterView(currentLetter.toString());
                boolean insertHeader = true;
                // offset is the number of cells the current section fills in its last row. When it
                // is 0 the row is full, so a header can start right away.
                int offset = itemsSinceHeader % columnCount;
                if (offset > 0) {
                    int rest = columnCount - offset;
                    boolean commonUnicodeSymbols = (Character.UnicodeBlock.of(currentLetter).equals(
                            Character.UnicodeBlock.of(lastLetter)));
                    boolean likewiseAlphaNumeric = ((Character.isDigit(currentLetter) && Character.isDigit(lastLetter))
                            || (Character.isLetter(currentLetter) && Character.isLetter(lastLetter)));
                    // A short section, at most columnCount cells since its header, may share that
                    // header with the new letter. Both must be letters or both digits in the same
                    // Unicode block, and the new letter's run must fit in the rest of the row.
                    if ((itemsSinceHeader < columnCount+1)
                            && (headerItem != null)
                            && commonUnicodeSymbols
                            && likewiseAlphaNumeric) {

                        int numCommon = 1;
                        // numCommon counts the app at i plus those among the next columnCount - 1
                        // whose uppercased first character is the same.
                        for (int k = i + 1; k < i + columnCount; k++) {
                            if ((k < displayItems.size())) {
                                char nextItemLetter = Character.toUpperCase(displayItems.get(k).label.charAt(0));
                                if (currentLetter == nextItemLetter) numCommon++;
                            }
                        }
                        // Example with 4 columns: after header "A" with Alpha and Apex, Bolt
                        // arrives with itemsSinceHeader at 2, so rest is 2. If only Box follows
                        // with B, numCommon is 2, the header becomes "A - B", and Bolt and Box
                        // fill the row.
                        if (rest >= numCommon) {
                            headerItem.label = headerItem.label.charAt(0) + " - " + currentLetter;
                            lastLetter = currentLetter;
                            insertHeader = false;
                        }
                    }
                    if (insertHeader) {
                        // Otherwise rest blanks finish the row before the new header, and i moves
                        // past every inserted cell.
                        i = insertLetterHeader(rest, i);
                    }
                } else {
                    i = insertLetterHeader(0, i);
                }
            }
            // This counts the app at i, including the first app after a new header, since
            // insertLetterHeader resets the count to 0.
            itemsSinceHeader++;
        }
    }

    /**
     * The letter of the group an app is listed under: the uppercased first character of its
     * label, or '#' for a digit.
     */
    private static Character sectionLetter(String label) {
        label = label.trim();
        char letter = Character.toUpperCase(label.charAt(0));
        if (letter == 8207) {
            // Right-to-left Mark
            letter = Character.toUpperCase(label.charAt(1));
        }
        return Character.isDigit(letter) ? '#' : letter;
    }

    /**
     * Adds a view to the letter bar for the given index letter.
     */
    private void addLetterView(String letter) {
        TextView tv = new TextView(this);
        letterViews.put(letter, tv);

        //create new params
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0);
        // Each letter view gets weight 2, so the letters share the bar's height evenly; a
        // highlighted letter gets weight 3.
        params.weight = 2;
        tv.setLayoutParams(params);
        tv.setTextSize(regularTextSize);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        tv.setText(letter);
        tv.setClickable(true);
        tv.setOnClickListener(letterClickListener);
        tv.setShadowLayer(1f, -1f, 2f, getResources().getColor(R.color.color_icons_shadow));
        letterBar.addView(tv);
    }

    /**
     * When entering a new sequence of apps starting with a different letter, a header has to be inserted.
     * @param offset how many empty apps to insert first to create a gap (offset)
     * @param i the current index position the header will be inserted (after the offset)
     */
    private int insertLetterHeader(int offset, int i) {
        // add offset
        for (int k= 0; k < offset; k++) {
            // Each insert at i shifts later items right, so i is advanced to keep the current app
            // after the inserted cells.
            displayItems.add(i, new AppInfo(0));
            i++;
        }
        headerItem = new AppInfo(1);
        headerItem.label = currentLetter.toString();
        displayItems.add(i++, headerItem);
        // Blanks after the header fill its row, so the section's apps start on a new grid row.
        for (int k = 1; k < columnCount; k++) {
            displayItems.add(i++, new AppInfo(0));
        }
        itemsSinceHeader = 0;
        lastLetter = currentLetter;
        // Returns the app's new index, from which buildLetterIndex continues.
        return i;
    }

    private void setupRecyclerView() {
        // Setup the RecyclerView
        GridLayoutManager layoutManager = new GridLayoutManager(this, columnCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The highlight is recomputed on every scroll and on every change of scroll state.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                updateLetterHighlight();
            }

            private void updateLetterHighlight() {
                GridLayoutManager manager =
                        (GridLayoutManager)recyclerView.getLayoutManager();
                // Both positions are -1 when no cell is fully visible, and then the loop below
                // does not run.
                int firstPos = manager.findFirstCompletelyVisibleItemPosition();
                int lastPos = manager.findLastCompletelyVisibleItemPosition();
                // The positions are those of the list shown: search results have no sections.
                List<AppInfo> shown = (filteredApps != null) ? filteredApps : displayItems;
                // Only the full list has sections above the letters; search results start at
                // position 0.
                int skip = (shown == displayItems) ? insertPosition : 0;
                firstPos = (firstPos < skip) ? skip : firstPos; // skip the sections above the letters
                // All earlier highlights are undone before the visible letters are enlarged, so
                // scrolling back shrinks letters that are no longer in view.
                resetHighlights();
                for(int i = firstPos; i <= lastPos; i++) {
                    // Cells with a null label are skipped. Every visible app highlights its
                    // section letter, so a letter view can be added several times.
                    if(!shown.isEmpty() && (shown.get(i).label != null))
                        highlightLetter(sectionLetter(shown.get(i).label).toString());
                }
            }

            private void highlightLetter(String letter) {
                // A letter with no bar entry returns null, and then nothing changes.
                TextView tv = letterViews.get(letter);
                if (tv != null) {
                    highlightedLetterViews.add(tv);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tv.getLayoutParams();
                    params.weight = 3;
                    tv.setLayoutParams(params);
                    tv.setTextSize(hoverTextSize);
                }
            }

            private void resetHighlights() {
                for (TextView tv : highlightedLetterViews) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tv.getLayoutParams();
                    params.weight = 2;
                    tv.setLayoutParams(params);
                    tv.setTextSize(regularTextSize);
                }
                highlightedLetterViews.clear();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateLetterHighlight();
            }
        });

        adapter = null;
        adapter = new AppListAdapter(displayItems, adapterListener);
        recyclerView.setAdapter(adapter);
    }

    private AppListAdapter.OnAppActionListener adapterListener = new AppListAdapter.OnAppActionListener() {

        @Override
        public void onPackageClicked(String packageName) {
            // The launch intent is null when the package has no launcher entry; then nothing
            // starts and the count stays the same.
            final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                // NEW_TASK starts the app outside this activity's task. CLEAR_TOP clears
                // activities above an existing instance of its target.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(launchIntent);
                // Increase the number of launches.
                incrementLaunchCount(packageName);
            }
        }

        @Override
        public void onPositionClicked(int position) {
            // The shortcut cells fill the second row, so the column is the shortcut's index.
            AdItem.handleClick(AllAppsActivity.this, shortcuts.get(position % columnCount), AdManager.AdPlacement.ALL_APP_ACTIVITY);
        }

        @Override
        public void onPackageRemoveRequested(String packageName, int position) {
            // The position is kept in a static field until onResume, after the uninstaller has
            // returned.
            tempRemovedIndex = position;
            // A drawer request has no home cell; a cell kept from an earlier home request stays untouched.
            MainActivity.sPendingCellPoint = null;
            LauncherDataHelper.uninstallPackage(AllAppsActivity.this, packageName);
        }
    };

    private View.OnClickListener letterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.searchBtn:
                    Logger.logDebug("searchBtn clicked");
                    searchView.setIconified(false);
                    break;
                default:
                    // Each letter view holds one index letter, which is the key into
                    // letterPositions.
                    String letter = ((TextView) v).getText().toString();
                    if (letter.length() > 0) {
                        scrollToLetter(letter);
                    }
                    break;
            }

        }
    };

    /**
     * Increase the number of launches.
     *
     * @param packageName
     */
    private void incrementLaunchCount(String packageName) {
        // Groups are read again from the application object. Every entry with this package in any
        // group is incremented, so an app listed in two categories gains one in each.
        appLists = ((MyApplication)getApplicationContext()).getAppGroups();
        for(ArrayList<AppCategory> group : appLists) {
            for (AppCategory appCategory : group) {
                for (AppInfo appInfo : appCategory.apps) {
                    if (appInfo.packageName.equals(packageName))
                    {
                        appInfo.rank++;
                        Logger.logDebug("Counter: " + appInfo.rank);
                    }
                }
            }
        }
    }

    /**
     * Scrolls to the position of the selected letter.
     */
    private void scrollToLetter(String letter) {
        Logger.logDebug("Letter: " + letter);
        // Each letter in the bar has an entry here, recorded in buildLetterIndex just before its
        // view was added.
        int pos = letterPositions.get(letter);
        Logger.logDebug("Position: " + pos);
        if (pos > -1) {
            // smoothScrollToPosition stops as soon as the target comes into view, which when
            // scrolling down is at the bottom edge. Aiming 15 cells further brings the section
            // higher on screen, clamped to the last index; for example, target 40 becomes 55.
            if (pos > ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition()) {
                pos = pos + 15; // move more
                if (pos >= displayItems.size()) {
                    pos = displayItems.size() - 1;
                }
            }
            recyclerView.smoothScrollToPosition(pos);
        }
    }

    //Gets the query set in the SearchView and opens it as a web search in a browser
    public void onSearchTheWebClick(View v) {
        // The query is used as typed, untrimmed, and Uri.encode escapes it for the q parameter. An
        // empty query still opens the page.
        String searchString = searchView.getQuery().toString();

        Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
        openURL.setData(Uri.parse("https://www.searchmobileonline.com/?pubid=YOUR_PUB_ID&q=" + Uri.encode(searchString)));
        startActivity(openURL);
    }

    /**
     * Returns the most recent apps.
     *
     * @return the most recently launches apps.
     */
    private ArrayList<AppInfo> loadRecentApps() {
        // Recent apps.
        final int maximumRecentCount = 4;
        ArrayList<AppInfo> recentApps = new ArrayList<>();

        // Recent tasks are read only before Lollipop; on newer versions the list stays empty and
        // the recent row is not shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final List<ActivityManager.RecentTaskInfo> recentTasks =
                    ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRecentTasks(maximumRecentCount, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
            String packageName;
            String appLabel;
            int appIcon;
            for(int i=0; i<maximumRecentCount; i++) {
                if(i < recentTasks.size()) {
                    // Each task is reduced to its base intent's package. A package that cannot be
                    // found gets an empty label and icon 0.
                    packageName = recentTasks.get(i).baseIntent.getComponent().getPackageName();
                    appLabel = getAppLabel(packageName);
                    appIcon = getAppIcon(packageName);
                    recentApps.add(new AppInfo(packageName, "", appLabel, false, appIcon));
                }
            }
        }
        return recentApps;
    }

    private String getAppLabel(String packageName) {
        String name = "";
        try {
            name = (String) getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA));
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return name;
    }

    private int getAppIcon(String packageName){
        int icon = 0;
        try {
            icon = getPackageManager().getApplicationInfo(packageName, 0).icon;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return icon;
    }

    /**
     * Method, which handles the result of the (un)install process. The list is updated in onResume.
     *
     * @param resultCode
     *            for success or error
     */
    private void handleInstallResult(int resultCode) {
        // RESULT_OK only sets the flag, and the removal itself happens in onResume, which follows
        // this callback. Cancel and failure clear MainActivity's flag instead.
        if (resultCode == RESULT_OK) {
            removalAccepted = true;
            Logger.logDebug("onActivityResult: user accepted the (un)install");
        } else if (resultCode == RESULT_CANCELED) {
            MainActivity.sUserAcceptedRemoving = false;
            Logger.logDebug("onActivityResult: user canceled the (un)install");
        } else if (resultCode == RESULT_FIRST_USER) {
            MainActivity.sUserAcceptedRemoving = false;
            Logger.logDebug("onActivityResult: failed to (un)install");
        }
    }
}
