/*
 * Lists every app from the application's app groups in a four-column grid, sorted by label and
 * split into letter sections, with a search box and a side bar of letters for jumping. onCreate
 * fixes the order: views first, then the groups, then buildLetterIndex, which collects, sorts and
 * pads the items into sections and adds one side-bar letter per section, and only then the adapter
 * over items. Searching swaps the adapter's list through updateList, which keeps shownItems in
 * step so the scroll listener highlights letters from the list on screen. Leaving through back or
 * the hidden-apps view sets PassCodeActivity.bypassPasscode and opens HiddenAppsFolderView, and
 * pausing saves the groups.
 */
package com.selsarix.i7launcher.ui.activities.hideapps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.BitmapUtil;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.adapters.AllAppsAdapter;
import com.selsarix.i7launcher.ui.customviews.HiddenAppsFolderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HideAppsListActivity extends AppCompatActivity {

    private SearchView searchView;
    private LinearLayout notFoundLayout;
    private RecyclerView recyclerView;
    private LinearLayout lettersLayout;

    /**
     * The application's groups of categories; collectItems adds the same AppInfo objects to items,
     * so saving these groups saves the objects this screen lists.
     */
    private ArrayList<ArrayList<AppCategory>> appGroups;
    private AllAppsAdapter adapter;

    /**
     * Working state of buildSections and insertSectionHeader, held in static fields and reset at
     * the start of each build; startIndex is where sectioning begins and is also the lowest
     * position the letter highlighter checks.
     */
    private static int startIndex;
    private static AppInfo currentHeader;
    private static Character previousLetter;
    private static Character currentLetter;
    private static int itemsInSection;

    /**
     * Maps a section letter to the index in items where its section begins, recorded before that
     * section's fillers and header are inserted, so it points at the first inserted entry.
     */
    private Map<String, Integer> letterPositions = new HashMap<>();
    /**
     * Maps a section letter to its side-bar TextView; highlightedViews holds the views currently
     * enlarged, so the next scroll can shrink them back.
     */
    private Map<String, TextView> letterViews = new HashMap<>();
    private ArrayList<TextView> highlightedViews = new ArrayList<>();

    private ArrayList<AppInfo> items = new ArrayList<>();
    // The list the adapter shows: items, or the results of a search.
    private ArrayList<AppInfo> shownItems = items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "HideAppsListActivity");
        setContentView(R.layout.activity_all_hidden_apps);
        initViews();
        BitmapUtil.blurBackground(getApplicationContext(),findViewById(R.id.mainLayout));
        setupSearch();
        // Must be read before buildLetterIndex, which walks these groups; a null result leaves
        // items empty.
        appGroups = ((MyApplication) getApplication()).getAppGroups();
        buildLetterIndex();
        // Runs after buildLetterIndex, so the adapter is built over the finished, sectioned list.
        setupRecyclerView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logDebug("=");
        // Runs on every pause, including the one that comes before finish.
        LauncherDataHelper.saveData(appGroups);
    }

    private void initViews() {
        searchView = findViewById(R.id.searchview);
        notFoundLayout = findViewById(R.id.lin_not_found);
        SearchView.SearchAutoComplete theTextArea = findViewById(R.id.search_src_text);

        searchView.setQueryHint(getString(R.string.bar_hint));
        theTextArea.setHintTextColor(getResources().getColor(R.color.colorGrayText));
        theTextArea.setTextColor(getResources().getColor(R.color.white));

        final ImageView searchIcon = findViewById(R.id.search_mag_icon);
        if (searchIcon != null) {
            searchIcon.setImageResource(R.drawable.ic_icon_search_glass);
            searchIcon.setAlpha(0.7f);
            // A zero width and height keep the magnifier in the layout while it takes no space.
            searchIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }

        recyclerView = findViewById(R.id.recyclerView);
        lettersLayout = findViewById(R.id.abc);
        View view = findViewById(R.id.v_hidden_apps);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the folder view is created and this screen finishes.
                PassCodeActivity.bypassPasscode = true;
                new HiddenAppsFolderView(getApplicationContext(), view);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        PassCodeActivity.bypassPasscode = true;
        new HiddenAppsFolderView(getApplicationContext(), findViewById(R.id.v_hidden_apps));
            // super.onBackPressed can throw IllegalStateException; the exception is logged and
            // finish still runs.
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                CrashReporter.logException(e);
            }
            finish();
    }

    private void setupSearch() {
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.logDebug("Text submit: " + query);
                // Returning true marks the submit as handled, so SearchView takes no further
                // action; filtering already happens on each text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String searchText) {
                Logger.logDebug("Text changed: " + searchText);
                // Trimming makes a query of only spaces count as empty, which restores the full
                // list.
                searchText = searchText.trim();
                filterApps(searchText);
                return false;
            }
        });
    }

    private void filterApps(String query) {
        if (query.isEmpty()) {
            updateList(items);
            notFoundLayout.setVisibility(View.GONE);
        } else {
            ArrayList<AppInfo> filteredList = new ArrayList<>();
            for (AppInfo app : items) {
                // Only real apps are searched: header, footer and custom entries are skipped, so
                // results carry no section headers. For example, "cam" matches both "Camera" and
                // "WebCam", since both sides are lowercased.
                if (!app.hasHeader && !app.hasFooter && !app.isCustom) {
                    if (app.label.toLowerCase().contains(query.toLowerCase())) {
                        filteredList.add(app);
                    }
                }
            }
            // The not-found layout shows exactly when no app matches.
            if (filteredList.isEmpty()) {
                notFoundLayout.setVisibility(View.VISIBLE);
            } else {
                notFoundLayout.setVisibility(View.GONE);
            }
            updateList(filteredList);
        }
    }

    private void updateList(ArrayList<AppInfo> newList) {
        // shownItems must change together with the adapter's list, because the scroll listener
        // indexes it with adapter positions.
        shownItems = newList;
        adapter.setApps(newList);
        adapter.notifyDataSetChanged();
        // Jumps back to the top, so a new result list starts in view.
        recyclerView.scrollToPosition(0);
    }

    private void buildLetterIndex() {
        // Sectioning starts from the first item on every build.
        startIndex = 0;

        collectItems();
        buildSections();
    }

    private void collectItems() {
        if (appGroups != null) {
            for (ArrayList<AppCategory> categories : appGroups) {
                for (AppCategory category : categories) {
                    for (AppInfo app : category.apps) {
                        // Don't show header items unless it is messages or photos apps
                        boolean isMessagesOrPhotos =
                                app.packageName.equals(getString(R.string.appMessages)) ||
                                        app.packageName.equals(getString(R.string.appPhotos));
                        // Header items are left out, except the messages and photos apps, which
                        // are matched by package name against string resources.
                        if (!app.isHeaderItem || isMessagesOrPhotos) {
                            items.add(app);
                        }
                    }
                }
            }

            // Sorting by label puts apps with the same first letter next to each other, which
            // buildSections relies on.
            Collections.sort(items, AppInfo.BY_LABEL);
        }
    }

    // Groups the sorted apps by first letter, padding each group to full rows of 4
    // and inserting a header row, or merging a small group into the previous header.
    private void buildSections() {
        itemsInSection = 0;
        previousLetter = '/';
        currentHeader = null;
        currentLetter = null;

        // insertSectionHeader returns the new index of the app that opened the section, so the
        // loop carries on from that app.
        for (int i = startIndex; i < items.size(); i++) {
            currentLetter = sectionLetter(items.get(i).label);
            // Trace with sorted labels Apple, Axe, Bee. Apple gets a header at 0 and fillers at 1
            // to 3, which moves it to 4, and Axe at 5 makes two items in the section. Bee at 6
            // finds two free cells, sees no more B labels ahead, and joins the A section, whose
            // header becomes "A - B".
            if (!previousLetter.equals(currentLetter)) {
                letterPositions.put(currentLetter.toString(), i);
                addLetterView(currentLetter.toString());
                boolean needHeader = true;
                // numSpaces counts the empty cells left in the previous section's last row: 6
                // items leave 6 % 4 = 2, so 2 spaces, while a full row leaves 0.
                int numItems = itemsInSection % 4;
                int numSpaces = numItems > 0 ? 4 - numItems : 0;
                if (numSpaces > 0) {
                    boolean sameLanguage = Character.UnicodeBlock.of(currentLetter).equals(Character
                            .UnicodeBlock.of(previousLetter));
                    boolean sameCategory = (currentLetter.isDigit(currentLetter) && previousLetter.isDigit(previousLetter)) ||
                            (Character.isLetter(currentLetter) && Character.isLetter(previousLetter));
                    // Merging needs a small previous section (under 5 items) that has a header,
                    // both letters in the same Unicode block, and both letters being digits or
                    // both being letters.
                    if (itemsInSection < 5 && currentHeader != null && sameLanguage && sameCategory) {
                        int numStartingWithLetter = 1;
                        // Counts the current item plus any of the next three whose uppercased
                        // first character equals the current letter.
                        for (int j = i + 1; j < (i + 4); j++) {
                            if (j < items.size()) {
                                AppInfo item = items.get(j);
                                if (item.label.length() > 0) {
                                    char nextLetter = Character.toUpperCase(items.get(j).label.charAt(0));
                                    if (currentLetter == nextLetter)
                                        numStartingWithLetter++;
                                }
                            }
                        }
                        // The new letter joins the previous section if its counted apps fit the
                        // free cells. The header keeps its first character, so a later merge with
                        // C turns "A - B" into "A - C". Moving previousLetter on stops the rest of
                        // the B apps from starting a section.
                        if (numSpaces >= numStartingWithLetter) {
                            needHeader = false;
                            currentHeader.label = currentHeader.label.charAt(0) + " - " + currentLetter;
                            previousLetter = currentLetter;
                        }
                    }
                }
                if (needHeader) {
                    // Otherwise fillers complete the old row, and a header with three fillers
                    // takes a full row before this app.
                    i = insertSectionHeader(numSpaces, i);
                }
            }
            itemsInSection++;
        }
    }


    // The letter of the section an app is listed under: its uppercased first character, or '#'.
    private static Character sectionLetter(String label) {
        char letter = Character.toUpperCase(label.charAt(0));
        // A leading U+200F right-to-left mark is skipped in favour of the second character; such a
        // label must then be at least two characters long.
        if (letter == '\u200F')
            letter = Character.toUpperCase(label.charAt(1));
        // Every digit maps to '#', so all apps whose label starts with a number share one side-bar
        // letter.
        return Character.isDigit(letter) ? '#' : letter;
    }

    private void addLetterView(String letter) {
        Logger.logDebug(letter);
        TextView letterView = new TextView(this);
        letterViews.put(letter, letterView);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // A height of 0 with equal weights splits lettersLayout's height evenly among the letters.
        layoutParams.weight = 2.0f;
        letterView.setLayoutParams(layoutParams);
        letterView.setTextSize(getResources().getDimension(R.dimen.text_size_regular));
        letterView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        letterView.setTextColor(Color.WHITE);
        letterView.setText(letter);
        letterView.setClickable(true);
        letterView.setOnClickListener(letterClickListener);
        letterView.setShadowLayer(1, -1, 2, getResources().getColor(R.color.color_icons_shadow));
        lettersLayout.addView(letterView);
    }


    private int insertSectionHeader(int numSpaces, int location) {
        // numSpaces AppInfo(0) fillers go in at location first, then the AppInfo(1) header and
        // three more fillers, so the header starts a fresh row of four. For example, numSpaces 2
        // at index 6 moves the app to 12.
        while (numSpaces-- > 0)
            items.add(location++, new AppInfo(0));
        currentHeader = new AppInfo(1);
        currentHeader.label = currentLetter.toString();
        items.add(location++, currentHeader);
        items.add(location++, new AppInfo(0));
        items.add(location++, new AppInfo(0));
        items.add(location++, new AppInfo(0));
        // The counter restarts at 0, and the loop's increment then counts the app at the returned
        // index.
        itemsInSection = 0;
        previousLetter = currentLetter;
        return location;
    }


    private void setupRecyclerView() {
        // Four spans match the row width that buildSections pads to.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                highlightVisibleLetters();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                highlightVisibleLetters();
            }

            private void highlightVisibleLetters() {
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // These calls return -1 when no item is completely visible; the start is then
                // raised to startIndex.
                int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();

                int startPos = firstItemPosition < startIndex ? startIndex : firstItemPosition;
                int endPos = lastItemPosition;

                // Earlier highlights shrink back before this pass enlarges the letters now in
                // view.
                clearHighlights();

                for (int i = startPos; i <= endPos; i++) {
                    // Indexes shownItems rather than items, so during a search the letters follow
                    // the results; entries with a null label are skipped.
                    if (!shownItems.isEmpty() && shownItems.get(i).label != null) {
                        Character letter = sectionLetter(shownItems.get(i).label);
                        highlightLetter(letter.toString());
                    }
                }
            }

            private void highlightLetter(String letter) {
                TextView view = letterViews.get(letter);
                if (view != null) {
                    highlightedViews.add(view);
                    view.setTextSize(getResources().getDimension(R.dimen.text_size_hover));
                }
            }

            private void clearHighlights() {
                for (TextView view : highlightedViews) {
                    view.setTextSize(getResources().getDimension(R.dimen.text_size_regular));
                }
                highlightedViews.clear();
            }
        });

        // The adapter starts on items, and updateList later swaps in search results.
        adapter = new AllAppsAdapter(items);
        recyclerView.setAdapter(adapter);

    }


    private void scrollToLetter(String letter) {
        Logger.logDebug("Letter: " + letter);
        int position = letterPositions.get(letter);
        Logger.logDebug("Position: " + position);
        if (position > -1) {
            // When the target lies below the first visible item, it is moved 15 items further and
            // clamped to the last index; for example, 40 in a 48-item list becomes 47.
            if (position > ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition()) {
                position += 15;
                if (position >= items.size())
                    position = items.size() - 1;
            }
            recyclerView.smoothScrollToPosition(position);
        }
    }

    private View.OnClickListener letterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's text is the letter, which is also the key in letterPositions.
            String letter = ((TextView) v).getText().toString();
            if (letter.length() > 0) {
                scrollToLetter(letter);
            }
        }
    };
}
