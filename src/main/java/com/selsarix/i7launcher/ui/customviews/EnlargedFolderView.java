/*
 * Shows a home-screen folder enlarged as an overlay. The constructor inflates the layout, adds the
 * view to the activity's content_frame and calls enlarge, which reads the folder from the source
 * cell's view-holder tag, fills a three-column grid, and animates the overlay out from the cell
 * while fading the pager, page indicators and bottom bar. The folder name is edited in place
 * through showEditor and hideEditor, and commitName pushes a new name back to the source cell's
 * adapter. A touch outside the grid reaches handleTouch, which collapses the folder; collapse
 * reverses the animations, and finishCollapse removes the view and clears both the activity's
 * reference and the context field, so each instance is shown only once. The static isEnlarged flag
 * tracks whether a folder is open.
 */
package com.selsarix.i7launcher.ui.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.AnimationHelper;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.IconThemeManager;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.datamanager.ads.AdUtils;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.categories.PlayStoreFetcher;
import com.selsarix.i7launcher.ui.adapters.AppAdapter;
import com.selsarix.i7launcher.ui.adapters.AppGridAdapter;
import com.selsarix.i7launcher.ui.activities.MainActivity;

import java.util.Collections;

public class EnlargedFolderView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Read from the folder data when the overlay opens and only logged afterwards, so renames do
     * not update it.
     */
    private String folderName;
    private EditText editText;
    private TextView folderNameView;
    private ImageView clearButton;
    private RecyclerView gridLayout;
    /**
     * Screen point the overlay shrinks toward: the source cell's location shifted left by 1.7 item
     * widths and up by 2.25 item heights, first set in enlarge and recomputed when the open
     * animation ends; it stays null when the cell had no view holder, and then collapse skips the
     * shrink.
     */
    private int[] position;
    /**
     * Home-screen cell the folder was opened from; its tags supply the view holder, adapter and
     * position read by enlarge, commitName, collapseAt and refreshAdapter.
     */
    public View sourceView;
    private AppCategory folderData;
    /**
     * Field initializers run after super(context), so this holds the constructor's context;
     * enlarge and collapseAt cast it to the main activity, launchApp and showEditor use it, and
     * finishCollapse sets it to null.
     */
    private Context context = getContext();
    /**
     * Global bounds of the grid, measured on the first handleTouch call and reused on later calls.
     */
    private Rect visibleRect;
    private AppGridAdapter adapter;

    private RelativeLayout editWrapper;

    /**
     * Class-wide flag, set true by enlarge and false by collapse, whichever instance calls them.
     */
    public static Boolean isEnlarged = false;

    /**
     * Grid item callbacks; taps do nothing while the launcher is in wobble mode.
     */
    private AppGridAdapter.ItemListener adapterListener = new AppGridAdapter.ItemListener() {
        @Override
        public void onItemSelectedFlagged(String packageName, boolean flagged) {
            if (!MainActivity.sWobbleMode) {
                try {
                    // Flagged apps go through launchApp and LauncherDataHelper's intent; other
                    // apps use the package's own launch intent, started from the AppContext
                    // context with NEW_TASK added, and a toast is shown when the package has no
                    // launch intent.
                    if (flagged) {
                        EnlargedFolderView.this.launchApp(packageName);
                    } else {
                        final Context context = AppContext.getInstance().getContext();
                        Intent intentAppLaunch = context.getPackageManager()
                                .getLaunchIntentForPackage(packageName);
                        if (intentAppLaunch != null) {
                            intentAppLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intentAppLaunch);
                        } else {
                            DeviceUtils.showToast(context, "Error, please try again");
                        }
                    }
                } catch (NullPointerException e) {
                    CrashReporter.logException(e);
                }
            }
        }

        @Override
        public void onRemoveRequested(String packageName) {
            // Uses the View's own context rather than the context field, and casts it to an
            // activity for the uninstall flow.
            Context context = EnlargedFolderView.this.getContext();
            if (context != null) {
                LauncherDataHelper.uninstallPackage((Activity) context, packageName);
            }
        }
    };

    /**
     * The source view must already be on screen and carry the cell tags, and the context must be
     * the MainActivity, since initViews and enlarge cast it.
     */
    public EnlargedFolderView(Context context, View source) {
        super(context);
        initViews(source);
    }

    private void initViews(View source) {
        // Inflates into this view and then attaches it as a child of the activity's content frame
        // before any animation starts.
        inflate(context, R.layout.enlarge_folder_cell, this);

        //Adds enlarge group view to be seen on Main Activity
        ViewGroup vg = ((Activity) context).findViewById(R.id.content_frame);
        vg.addView(this);

        folderNameView = findViewById(R.id.text);
        gridLayout = findViewById(R.id.grid_layout);
        editText = findViewById(R.id.edit_text);
        clearButton = findViewById(R.id.folder_name_x);
        editWrapper = findViewById(R.id.edit_hide_folder_wrapper);

        clearButton.setOnClickListener(this);
        editWrapper.setOnClickListener(this);
        editWrapper.setOnLongClickListener(this);

        // The source location is read once here; enlarge then offsets this same array in place.
        final int[] source_location = new int[2];
        source.getLocationOnScreen(source_location);
        setId(R.id.enlarge_folder);

        sourceView = source;

        enlarge(source_location);
    }

    @Override
    public void onClick(View view) {

        // The clear button empties the label first, so the editor opens with empty text; every
        // click that reaches here, including one on the clickable name wrapper, then opens the
        // editor.
        switch (view.getId()) {
            case R.id.folder_name_x:
                folderNameView.setText("");
                break;
        }

        showEditor();
    }

    private void enlarge(int[] source_location) {

        // Sets the flags first, then disables pager swiping while the folder is open.
        isEnlarged = true;
        AppGridAdapter.animateIcons = true;
        final MainActivity activity = (MainActivity) context;
        final MainSectionsViewPager pager = activity.getViewPager();
        pager.setSwipeEnabled(false);

        // Without a view holder tag nothing else is set up: no adapter, no position and no
        // animation, and collapse later removes the view directly.
        final AppAdapter.CellViewHolder holder = (AppAdapter.CellViewHolder) sourceView.getTag(R.string.tagViewHolder);

        if (holder != null) {
            folderData = holder.item;

            setupAdapter();
            // In wobble mode the folder opens with the name editable; otherwise the editor views
            // start hidden without committing anything.
            if (MainActivity.sWobbleMode) {
                //when entering wobble mode
                enableEditing();
            } else {
                hideEditor(false);
            }
            folderName = folderData.getName();
            folderNameView.setText(folderName);
            Logger.logDebug("folderName " + folderName);
            folderNameView.setTextColor(IconThemeManager.iconLabelColor);

            Drawable roundFrame = IconThemeManager.loadThemeDrawable("round_frame");
            if (roundFrame != null) {
                gridLayout.setBackgroundDrawable(roundFrame);
            }

            // The source_location array is reused and changed in place. Example: a cell at (400,
            // 800) with items 100 by 120 pixels gives x = 400 - 170 = 230 and y = 800 - 270 = 530.
            position = source_location;

            position[0] = (int) (position[0] - ScreenParams.getItemWidthPx() * 1.7);
            position[1] = (int) (position[1] - ScreenParams.getItemHeightPx() * 2.25);

            final int x = position[0];
            final int y = position[1];

            // This first call passes 0 where the calls below pass 250, placing the overlay at the
            // cell point at 0.2 scale before the open animation runs.
            AnimationHelper.translateAndScaleUniform(this, 0, 0, x, y, 0.2f).start();

            //fade animations on viewpager fragments
            Animator fadeViewPager = AnimationHelper.createFadeAnimator(pager, 250, 0, 1F, 0F);
            fadeViewPager.start();
            Animator fadeIndicators = AnimationHelper.createFadeAnimator(activity.findViewById(R.id.indicatorsLinLayout), 250, 0, 1F, 0F);
            fadeIndicators.start();
            Animator fadeRecycler = AnimationHelper.createFadeAnimator(activity.findViewById(R.id.bottomRecyclerView), 250, 0, 1F, 0F);
            fadeRecycler.start();
            AnimationHelper.startScaleAnimation(editWrapper, 0.9F, 0.9F, 500);

            // The activity gets this view as its enlargedFolderView only when this open animation
            // ends, and at that point the shrink target is recomputed from the source cell's
            // current screen location with the same offsets.
            AnimatorSet set = AnimationHelper.translateAndScaleXY(this, 250, 0, x, 1, y, 1, 0.2f, 1);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator animator) {
                    int[] source_location = new int[2];
                    activity.enlargedFolderView = EnlargedFolderView.this;
                    sourceView.getLocationOnScreen(source_location);
                    position = source_location;
                    position[0] = (int) (position[0] - ScreenParams.getItemWidthPx() * 1.7);
                    position[1] = (int) (position[1] - ScreenParams.getItemHeightPx() * 2.25);
                }
            });
            set.start();
        }
    }

    /**
     * Sorts folderData.apps in place, so the folder's own list keeps rank order after the overlay
     * closes; the adapter is built on that same list, which removeLastRemovedApp also edits.
     */
    private void setupAdapter() {
        // sort apps by rank
        Collections.sort(folderData.apps, AppInfo.BY_RANK);

        gridLayout.setLayoutManager(new GridLayoutManager(context, 3));
        AdManager.AdCategory adCategory;
        // Recommendations are on unless the preference is switched off; when it is off, a null
        // category is passed and the folder name is not parsed.
        if (PreferencesHelper.getBoolean(getContext().getString(R.string.key_show_app_recom), true)) {
            adCategory = AdUtils.parseCategory(folderData.getName(), PlayStoreFetcher.CATEGORIES_PRIMARY);
        } else {
            adCategory = null;
        }

        adapter = new AppGridAdapter(getContext(), folderData.apps, this,
                adapterListener, adCategory, folderData.getName());
        gridLayout.setAdapter(adapter);
    }

    /*
     * Removes the most recently uninstalled app from this folder, if it is in it.
     */
    public void removeLastRemovedApp() {
        Logger.logDebug("=== DataHelper.sLastRemovedPackageName: " + LauncherDataHelper.pendingUninstallPackage);
        AppInfo appData = null;
        // Finds the first app whose package equals the pending uninstall name; when nothing
        // matches, including when the pending name is null, the whole grid is rebound instead of
        // one removal being animated.
        for (AppInfo appDataInLoop : folderData.apps) {
            if (appDataInLoop.packageName.equals(LauncherDataHelper.pendingUninstallPackage)) {
                appData = appDataInLoop;
                break;
            }
        }
        if (appData != null)
            Logger.logDebug("appData: " + appData.label);
        else
            Logger.logDebug("appData: null");

        if (appData != null) {
            folderData.apps.remove(appData);
            adapter.animateRemovedApp(appData);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only CLEAR_TOP is added, and the intent is started from the context field, which must still
     * be set.
     */
    private void launchApp(String packageName) {
        Intent intent = LauncherDataHelper.createLaunchIntent(packageName,
                context.getPackageManager(), context.getApplicationContext());

        if (intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }

        }
    }

    /**
     * The fades start at once, but the view is removed only when the 250 ms shrink toward position
     * ends, or right away when position was never set; the keyboard is hidden before either
     * happens.
     */
    public void collapse(final MainActivity activity) {
        isEnlarged = false;
        final MainSectionsViewPager pager = activity.getViewPager();
        pager.setSwipeEnabled(true);

        Animator fadeInViewPager = AnimationHelper.createFadeAnimator(pager, 250, 0, 0F, 1F);
        fadeInViewPager.start();
        Animator fadeInIndicators = AnimationHelper.createFadeAnimator(activity.findViewById(R.id.indicatorsLinLayout), 250, 0, 0F, 1F);
        fadeInIndicators.start();
        Animator fadeInRecycler = AnimationHelper.createFadeAnimator(activity.findViewById(R.id.bottomRecyclerView), 250, 0, 0F, 1F);
        fadeInRecycler.start();

        if (position != null) {
            AnimatorSet shrink = AnimationHelper.translateAndScaleUniform(EnlargedFolderView.this, 250, 0, position[0], position[1], 0f);
            shrink.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator animator) {
                    finishCollapse(activity);
                }
            });
            shrink.start();
        } else {
            finishCollapse(activity);
        }

        pager.setEnabled(true);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        Logger.logDebug("folderName " + folderName);

    }

    /**
     * Resets the pager's dragHandled when a drag is in progress, clears the activity's reference
     * and drops the context, so no method that uses context can run on this instance afterwards.
     */
    private void finishCollapse(MainActivity activity) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(EnlargedFolderView.this);
        }
        MainSectionsViewPager pager = activity.getViewPager();
        if (pager.hasDragEvent()) {
            pager.dragHandled = false;
        }
        activity.enlargedFolderView = null;
        context = null;

    }

    // Handles showing the text edit capabilities for editing a text label for an app group folder.
    private void showEditor() {
        // Folder name text
        String txt = folderNameView.getText().toString();
        // Copies the shown name into the edit field and forces the soft keyboard; each call
        // replaces the listeners below rather than adding to them.
        folderNameView.setVisibility(View.GONE);
        editText.setText(txt);
        editText.setVisibility(View.VISIBLE);
        editText.requestFocus();
        InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.showSoftInput(editText, InputMethodManager.SHOW_FORCED);

        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back leaves edit mode through hideEditor(true), which commits the typed name.
                // Returning false lets the back event carry on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hideEditor(true);
                }
                return false;
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Done or Enter leaves edit mode as Back does, which commits the name, and
                    // hides the keyboard; returning true consumes the action.
                    hideEditor(true);
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
    }

    // Commit the app group name change to the app group data and update the App selector view pager.
    private void commitName(TextView v) {
        String txt = v.getText().toString();

        // An empty entry keeps the old name, but the source cell is still refreshed; this needs
        // the tagAdapter and tagPositionNum tags on sourceView.
        if (txt.length() > 0) {
            folderData.setName(txt);
            folderNameView.setText(txt);
        }
        AppAdapter adapter = (AppAdapter) sourceView.getTag(R.string.tagAdapter);
        int pos = (Integer) sourceView.getTag(R.string.tagPositionNum);
        adapter.notifyItemChanged(pos);
    }

    // Shows the remove label button and makes the name wrapper clickable.
    public void enableEditing() {
        //show remove label button
        editWrapper.setClickable(true);
        // hideEditor undoes each of these: the clickability, the clear button and the background.
        clearButton.setVisibility(View.VISIBLE);
        editWrapper.setBackgroundColor(getResources().getColor(R.color.folderBackground));
    }

    // Hides editor views
    public void hideEditor(boolean commit) {
        // Only the committing path pauses the icon animations and commits the name. Both paths hide
        // the editor views.
        if (commit) {
            ((AppGridAdapter) gridLayout.getAdapter()).pauseAnimations();
            commitName(editText);
            if (folderNameView.getText().equals("")) {
                folderNameView.setText(folderData.getName());
            }
        }
        editText.setVisibility(View.GONE);
        folderNameView.setVisibility(View.VISIBLE);
        editWrapper.setClickable(false);
        clearButton.setVisibility(View.GONE);
        editWrapper.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    public boolean handleTouch(int x, int y, int fromIndex) {
        // The grid bounds are measured on the first touch and cached, so later moves of the grid
        // are not picked up.
        if (visibleRect == null) {
            visibleRect = new Rect();
            gridLayout.getGlobalVisibleRect(visibleRect);
        }
        // A touch outside the grid collapses the folder and returns true. Example: with bounds
        // (100, 300, 700, 900), a touch at (50, 400) collapses, while one at (300, 400) returns
        // false and is left to the caller.
        if (!visibleRect.contains(x, y)) {
            collapseAt(fromIndex);
            return true;
        } else {
            return false;
        }
    }

    private void collapseAt(int fromIndex) {
        collapse((MainActivity) context);
        // The source cell's adapter hides the child at fromIndex only for indices below 9.
        if (fromIndex < 9) {
            AppAdapter adapter = (AppAdapter) sourceView.getTag(R.string.tagAdapter);
            adapter.hideFolderChild(sourceView, fromIndex);
        }
    }

    public void refreshAdapter() {
        // Asks the source cell's adapter to show the folder's child views again.
        AppAdapter adapter = (AppAdapter) sourceView.getTag(R.string.tagAdapter);
        adapter.showFolderChildren(sourceView);
    }

    @Override
    public boolean onLongClick(View view) {

        // Returns true for any view, so every long click is consumed; only the name wrapper opens
        // the editor.
        switch (view.getId()) {
            //long click allows the user to rename the folder
            case R.id.edit_hide_folder_wrapper:
                showEditor();
                break;
        }
        return true;
    }
}
