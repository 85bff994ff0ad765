/*
 * Runs the launcher's home screen: a view pager of app sections plus a dock strip, both fed from
 * the application's list of app groups, where group 0 is the dock and every later group is one
 * pager section. onCreate builds the views, onStart rebuilds the pager and starts a background
 * validation thread whose result refreshes the pager on the UI thread, and onStop saves the groups
 * and stores the current section for the next rebuild. Static flags such as sWobbleMode,
 * sUserAcceptedRemoving and sTempCurrentPage carry state between lifecycle callbacks, activity
 * results and adapter callbacks. Folder, theme and smart-sorting requests arrive through new
 * intents, activity results and EventBus events.
 */
package com.selsarix.i7launcher.ui.activities;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.data.AppInfo;
import com.selsarix.i7launcher.data.Placeholder;
import com.selsarix.i7launcher.data.Token;
import com.selsarix.i7launcher.helpers.IconThemeManager;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.core.logging.TimingLogger;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.receivers.DateTimeReceiver;
import com.selsarix.i7launcher.services.NotificationToggleService;
import com.selsarix.i7launcher.ui.adapters.AppAdapter;
import com.selsarix.i7launcher.ui.pager.PagerAdapter;
import com.selsarix.i7launcher.ui.activities.dialogs.DialogActivity;
import com.selsarix.i7launcher.ui.activities.dialogs.DialogAfterPushActivity;
import com.selsarix.i7launcher.ui.activities.dialogs.SetAsDefaultActivity;
import com.selsarix.i7launcher.ui.activities.dialogs.SmartSortingActivity;
import com.selsarix.i7launcher.ui.activities.settings.SettingsActivity;
import com.selsarix.i7launcher.ui.customviews.EnlargedFolderView;
import com.selsarix.i7launcher.ui.customviews.HiddenAppsFolderView;
import com.selsarix.i7launcher.ui.customviews.MainSectionsViewPager;
import com.selsarix.i7launcher.ui.customviews.recyclerview.CellItemAnimator;
import com.selsarix.i7launcher.ui.customviews.recyclerview.CustomGridLayoutManager;
import com.selsarix.i7launcher.ui.pages.AppListFragment;
import com.selsarix.i7launcher.ui.transform.Transformers;
import com.selsarix.i7launcher.ui.widgets.WidgetSettings;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives cell actions from every AppAdapter through ActionListener and keeps those adapters in
 * sectionAdapters so it can broadcast wobble, redraw and removal changes to all of them.
 */
public class MainActivity extends AppCompatActivity implements InterstitialAdListener, AppAdapter.ActionListener {

    // Fields
    private static String sThemePackageName;
    /**
     * Number of pager sections, equal to the group count minus one for the dock, or 1 when no
     * groups are loaded; it is static, so it keeps its value across activity instances, and it is
     * 0 before updateViewPager first runs.
     */
    private static int sSectionCount;
    private RecyclerView bottomRecyclerView;
    private GridLayoutManager bottomLayoutManager;
    /**
     * One non-clickable radio button per section, kept in the same order as the sections and
     * resized by updateIndicators.
     */
    public List<RadioButton> indicatorButtons = new ArrayList<>();
    /**
     * Index 0 holds the dock adapter once showBottomIcons has run; startWobbleFlow relies on that
     * slot, and the remaining entries are section adapters added through addAdapter.
     */
    private ArrayList<AppAdapter> sectionAdapters = new ArrayList<>();
    private MainSectionsViewPager viewPager;
    private DateTimeReceiver timeChangeReceiver;
    private PagerAdapter pagerAdapter;
    private InterstitialAd interstitialAd;
    /**
     * Holds the content frame weakly, so the delayed reveal runnable does not keep the view alive;
     * a cleared reference makes the runnable do nothing.
     */
    private WeakReference<ConstraintLayout> contentFrameRef;
    private StartAppAd startAppAd = new StartAppAd(this);
    // Public fields
    public static boolean sWobbleMode;
    /**
     * Set while an uninstall the user confirmed is pending; it makes onStart skip the pager
     * rebuild and onPostResume apply the removal instead.
     */
    public static boolean sUserAcceptedRemoving;
    /**
     * One-shot flag: when set, the next closeFolderIfItOpen only clears it and leaves an open
     * folder as it is.
     */
    public static boolean sSkipFolderClose;
    /**
     * Section shown when the activity last stopped, never below 0; updateViewPager and the back
     * handler add it to the infinite-scroll offset to return there.
     */
    public static int sTempCurrentPage;
    /**
     * Index of the last empty dock cell inserted by addBottomStripEmptyCellIfNeed; -1 until one is
     * inserted.
     */
    public static int sLastAddedCell = -1;
    /**
     * Cell affected by a pending removal: x is compared with an adapter's sectionNum and y is the
     * adapter position.
     */
    public static Point sPendingCellPoint;
    /**
     * When set, the next onResume offers DialogAfterPushActivity if this is not the default
     * launcher, then clears the flag.
     */
    public static boolean sShowAfterPushDialog;
    /**
     * Checked by onAppSelected, which launches nothing while this is non-null.
     */
    public View enlargedFolderView;

    /**
     * Posted 500 ms after a first launch on Lollipop or later; it reveals the hidden content frame
     * and then continues to the second loading stage.
     */
    private Runnable showAppsRunnable = new Runnable() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void run() {
            // The weak reference may have been cleared by the time the delayed post runs, in which
            // case nothing happens.
            final ConstraintLayout view = contentFrameRef.get();
            if (view == null) {
                return;
            }
            // createCircularReveal needs a view attached to a window, so the reveal only starts
            // when the frame is attached.
            if (view.isAttachedToWindow()) {
                // The circle grows from the frame's centre to half its larger side; for a 1080 x
                // 1920 frame the centre is (540, 960) and the final radius is 960.
                Animator circularReveal = ViewAnimationUtils.createCircularReveal(view, view.getMeasuredWidth() / 2
                        , view.getMeasuredHeight() / 2, 0, Math.max(view.getWidth(), view.getHeight()) / 2);
                // The reveal lasts one second.
                circularReveal.setDuration(1000);
                circularReveal.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {}

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Dropping the listeners first keeps any later callback on this animator
                        // from starting stage 2 again.
                        animator.removeAllListeners();
                        // Validation runs on its own thread because it works through every app
                        // group; it posts UI work back only when it reports a change.
                        new Thread(dataValidationRunnable).start();
                        loadAppsStage2();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        // The end callback that follows a cancel is dropped, so stage 2 runs once.
                        animator.removeAllListeners();
                        loadAppsStage2();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                });
                // The frame was made invisible in showAppsAnimation, so it has to be shown before
                // the reveal starts.
                view.setVisibility(View.VISIBLE);
                circularReveal.start();
            }
        }
    };

    /**
     * Creates a fresh interstitial and starts loading it; called from onCreate and again after
     * each ad is shown, so the next back press can find a loaded ad.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        interstitialAd.setAdListener(null);
        interstitialAd.loadAd();
    }

    @Override
    public void onAdLoaded(com.facebook.ads.Ad ad) {

    }

    @Override
    public void onAdClicked(com.facebook.ads.Ad ad) {

    }

    @Override
    public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ads are set up before the layout is inflated, so an interstitial can already be loading
        // by the time back is first pressed.
        loadInterstitialAd();
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        Crashlytics.setString("Activity", "MainActivity");
        Crashlytics.setString("MainActivity", "onCreate");
        ((MyApplication) getApplication()).setMainActivity(this);
        TimingLogger.logElapsed("MainActivity, onCreate");
        Logger.logDebug(" ====== onCreate ====== ");
        // ScreenParams is constructed for its side effects and the instance is discarded.
        new ScreenParams(this);
        // initViews and showAppsAnimation look up views from this layout, so it has to be set
        // first.
        setContentView(R.layout.activity_main);
        initViews();
        // The reveal only plays on the very first launch; the flag is cleared right after, so
        // later creations show the content at once.
        if (PreferencesHelper.getBoolean(R.string.key_is_first_launch, true)) {
            showAppsAnimation();
            PreferencesHelper.putPref(getString(R.string.key_is_first_launch), false);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.logDebug("onRestart");
        // Restarting from the background removes any overlay DeviceUtils has put on screen.
        DeviceUtils.removeOverlay(getApplication());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logDebug("onStart");
        Crashlytics.setString("MainActivity", "onStart");
        // Receivers and the EventBus registration made here are undone in onStop, so each start
        // pairs with one stop.
        registerReceivers();
        EventBus.getDefault().register(this);
        // Falls back to the default icon theme when the saved one is no longer installed, before
        // the pager is rebuilt with icons.
        if (!IconThemeManager.isCurrentThemeInstalled()) {
            IconThemeManager.loadDefaultTheme(getApplicationContext());
        }

        // While a removal is pending the pager is left as it is; onPostResume or onUninstallResult
        // takes over on that path.
        if (!sUserAcceptedRemoving) {
            if (hasAppData()) {
                Logger.logDebug("====> Invoke updateViewPager");
                updateViewPager();
            } else {
                Logger.logError("getApps is NULL !!!");
            }
            // Validation is skipped while a smart-sorting prompt is pending; onEventSmartSorting
            // clears that flag when the event arrives.
            if (!LauncherDataHelper.smartSortingShown) {
                Logger.logDebug("Data validation invoke");
                new Thread(dataValidationRunnable).start();
            }
        }
        // Widget settings are marked not visible each time the home screen starts.
        new WidgetSettings().setVisible(false);
        NotificationToggleService.refreshNotificationToggle();
    }

    /**
     * A null group list means the app data is not loaded yet.
     */
    private boolean hasAppData() {
        return ((MyApplication) getApplicationContext()).getAppGroups() != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Crashlytics.setString("MainActivity", "onResume");
        Crashlytics.setString("Activity", "MainActivity");

        // The after-push dialog is offered at most once per setting of the flag, and only when
        // another launcher is the default.
        if (sShowAfterPushDialog) {
            if (!DeviceUtils.isDefaultLauncher(this)) {
                startActivity(new Intent(this, DialogAfterPushActivity.class));
            }
            // Cleared in both branches, so a default launcher never sees the dialog later either.
            sShowAfterPushDialog = false;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Crashlytics.setString("MainActivity", "onPostResume");
        // Registers this instance with the application again after each resume, as onCreate did.
        MyApplication application = (MyApplication) getApplication();
        application.setMainActivity(this);
        // Applies a removal confirmed in the uninstall flow now that the activity is in front
        // again.
        if (sUserAcceptedRemoving) {
            handleRemovalAccepted();
        }
    }

    /**
     * Takes the removed app out of the open folder when one is shown; otherwise the pending cell
     * point decides which adapter changes.
     */
    private void handleRemovalAccepted() {
        Logger.logDebug("User Accepted Removing");
        // This restores the page-change listener that onStop removed, since onStart skipped
        // updateViewPager on this path. It is removed first, so an activity that was only paused
        // keeps one.
        viewPager.removeOnPageChangeListener(pagerAdapter);
        viewPager.addOnPageChangeListener(pagerAdapter);
        // The open folder is found by view id; an id of null means no folder is shown.
        final View enlargeFolder = findViewById(R.id.enlarge_folder);
        if (enlargeFolder != null) {
            ((EnlargedFolderView) enlargeFolder).removeLastRemovedApp();
            sUserAcceptedRemoving = false;
        } else {
            // With no folder shown, the app is removed from the section adapter at
            // sPendingCellPoint, or the pager is refreshed when that point is null; both paths
            // clear sUserAcceptedRemoving.
            notifyAdapterAboutChangeAtPoint(sPendingCellPoint);
        }
    }

    @Override
    protected void onStop() {
        // Undoes what onStart registered and persists the layout while the activity is no longer
        // visible.
        super.onStop();
        Crashlytics.setString("MainActivity", "onStop");
        Logger.logDebug("onStop");
        // timeChangeReceiver is null only if onStart never ran registerReceivers.
        if (timeChangeReceiver != null) {
            unregisterReceiver(timeChangeReceiver);
        }
        EventBus.getDefault().unregister(this);

        // The whole group list, dock included, is saved on a background thread.
        MyApplication application = (MyApplication) getApplication();
        ArrayList<ArrayList<AppCategory>> appGroups = application.getAppGroups();
        LauncherDataHelper.saveInBackground(appGroups);
        // Closes an open folder unless sSkipFolderClose asked to keep it once.
        closeFolderIfItOpen();
        if (viewPager != null) {
            // All page-change listeners go here; updateViewPager or the removal handlers add the
            // pager adapter back.
            viewPager.clearOnPageChangeListeners();
            // The pager position is turned into a section number for the next rebuild; a negative
            // value is clamped to 0.
            sTempCurrentPage = PagerAdapter.getSecNum(viewPager.getCurrentItem());
            if (sTempCurrentPage < 0) {
                sTempCurrentPage = 0;
            }
            Logger.logDebug("sTempCurrentPage saved: " + sTempCurrentPage);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the application's reference to this activity before it is destroyed.
        MyApplication application = (MyApplication) getApplication();
        application.setMainActivity(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Logger.logDebug("onBackPressed");
        Crashlytics.setString("MainActivity", "onBackPressed 1");
        handleBackPressed();
    }

    /**
     * Back first stops wobbling, then acts on what is open: an open folder in wobble mode leaves
     * edit mode, an open folder otherwise closes, a hidden-apps folder closes, and with nothing
     * open an ad is shown.
     */
    private void handleBackPressed() {
        Logger.logDebug("onBackPressedFlow");
        // Wobble is stopped on every adapter before the folder checks, and the flag itself is only
        // cleared at the end.
        stopAdapterWobble();
        View folderView = findViewById(R.id.enlarge_folder);
        if (folderView != null) {
            // sWobbleMode is still true here, because stopAdapterWobble does not clear it.
            if (sWobbleMode) {
                // In wobble mode, back takes an open folder out of edit mode instead of closing it.
                ((EnlargedFolderView) folderView).hideEditor(true);
            } else {
                // After closing the folder, a pager that sits on item 0 with infinite scroll on is
                // moved back into the offset range; with 3 sections and sTempCurrentPage 1 the new
                // item is 30001.
                closeOpenFolderOrHiddenFolder();
                // For Infinity scrolling
                boolean infinityScroll = PreferencesHelper.getBoolean(R.string.key_infinite_scroll, true);
                int currentItem = viewPager.getCurrentItem();
                if (infinityScroll && currentItem == 0) {
                    viewPager.setCurrentItem(sSectionCount * 10_000 + sTempCurrentPage);
                }
            }
        } else if (!closeOpenFolderOrHiddenFolder()) { //Folder view is closed
            // With no folder and no hidden-apps folder open, back leads only to the ad branch.
            if (interstitialAd.isAdLoaded()) {
                // The shown interstitial is used up, so a new one is created and loaded right
                // away.
                interstitialAd.show();
                loadInterstitialAd();
            } else {
                StartAppAd.showAd(this);
            }
        }
        // Wobble mode ends on every back press, whichever branch ran.
        sWobbleMode = false;
    }

    /**
     * Only does work while wobble mode is on; each adapter, dock included, stops wobbling.
     */
    private void stopAdapterWobble() {
        if (sWobbleMode) {
            for (AppAdapter adapter : sectionAdapters) {
                adapter.stopWobble(true);
            }
        }
    }

    //######################################### onNewIntent #######################################
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logDebug("onNewIntent");
        Crashlytics.setString("MainActivity", "onNewIntent");
        // A home press while already on the launcher closes folders, ends wobble mode and returns
        // to the first section.
        if (DeviceUtils.isHomeIntent(intent)) {
            Logger.logDebug("onHomeBtnPressed");
            closeOpenFolderOrHiddenFolder();
            if (sWobbleMode) {
                for (AppAdapter adapter : sectionAdapters) {
                    adapter.stopWobble(true);
                }
                sWobbleMode = false;
            }
            resetPagerPosition();
        }
        // The result is not used; only the call itself happens.
        IconThemeManager.isCurrentThemeInstalled();
        // A new intent can ask for a folder and a theme at the same time; both are checked.
        openFolderFromIntent(intent);
        readThemeFromIntent(intent);
        // Stores the new intent, so getIntent returns it from now on.
        setIntent(intent);
    }

    /**
     * Scrolls back one page at a time until the first section is shown.
     */
    private void resetPagerPosition() {
        Crashlytics.setString("MainActivity", "resetPagerPosition");
        if (viewPager != null) {
            PagerAdapter adapter = (PagerAdapter) viewPager.getAdapter();
            if (adapter != null) {
                int sectionAt = PagerAdapter.getSecNum(viewPager.getCurrentItem());
                // Same section count as sSectionCount: groups minus the dock group.
                int sectionCount = ((MyApplication) getApplication()).getAppGroups().size() -1;
                // Example: with 4 sections and the pager on section 2, sectionPos is 2, so the
                // pager steps back twice with smooth scrolling.
                int sectionPos = sectionAt % sectionCount;
                if (sectionPos > 0) {
                    // Each step reads the current item again, so the target moves one page further
                    // back every pass.
                    for (int i = 0; i < sectionPos; i++) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug("requestCode: " + requestCode);

        ///requests
        switch (requestCode) {
            // Codes 3 and 4 are the ones passed to showApplyThemeDialog; any other code is
            // ignored.
            case 2: onUninstallResult(resultCode);
                break;
            case 3: onPreInstalledThemeResult(resultCode);
                break;
            case 4: onThemeResult(resultCode);
                break;
        }
    }

    //################################### Buttons #################################################

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logger.logDebug("onKeyUp");
        try {
            // Menu opens settings and back runs the same handling as onBackPressed; other keys
            // return false, so the event is not marked as handled here.
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    Logger.logDebug("Settings clicked");
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                    return true;

                case KeyEvent.KEYCODE_BACK:
                    Logger.logDebug("back clicked");
                    handleBackPressed();
                    return true;
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException from starting settings or handling back is logged, and the
            // key is reported as not handled.
            CrashReporter.logException(e);
            return false;
        }
        return false;
    }

    //################################### Init views ##############################################
    private void initViews() {
        // The pager must exist before createPageIndicators and the dock view before any
        // updateViewPager call, since both use these fields.
        setupViewPager();
        createPageIndicators();
        initBottomRecyclerView();
    }

    /**
     * A non-null "themeid" extra is stored as the pending theme and triggers the apply dialog
     * under request 4.
     */
    private void readThemeFromIntent(Intent intent) {
        String themeId = null;
        Bundle bundle = intent.getExtras();
        // The extras bundle is read first; the hasExtra branch only runs when getExtras returned
        // null.
        if (bundle != null) {
            themeId = bundle.getString("themeid", null);
        } else if (intent.hasExtra("themeid")) {
            themeId = intent.getStringExtra("themeid");
        }
        if (themeId != null) {
            // Kept in a static field because onThemeResult needs it after the dialog returns.
            sThemePackageName = themeId;
            Logger.logDebug("sThemePackageName" + sThemePackageName);
            showApplyThemeDialog(4);
        } else {
            Logger.logDebug("sThemePackageName is null");
        }
    }

    /**
     * Reads "extra_folder_name" from the extras, then through getStringExtra if still null, and
     * opens the named folder when found.
     */
    private void openFolderFromIntent(Intent intent) {
        String folderName = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            folderName = extras.getString("extra_folder_name", null);
        }
        // Covers intents whose bundle exists but returned no folder name.
        if (folderName == null && intent.hasExtra("extra_folder_name")) {
            folderName = intent.getStringExtra("extra_folder_name");
        }
        Logger.logDebug("Open Folder: " + folderName);
        if (folderName != null) {
            openFolderByName(folderName);
        }
    }

    /**
     * Searches every group in order and opens the first category with this name that holds more
     * than one app, so single-app cells and empty names never match.
     */
    private void openFolderByName(String folderName) {
        Crashlytics.setString("MainActivity", "openFolderByName");
        if (folderName != null) {
            ArrayList<ArrayList<AppCategory>> allAppGroups = ((MyApplication) getApplication()).getAppGroups();
            for (ArrayList<AppCategory> appCategoryArrayList : allAppGroups) {
                for (AppCategory appCategory : appCategoryArrayList) {
                    // getName is checked for null before equals is called on it.
                    if (appCategory.getName() != null && appCategory.apps.size() > 1 && appCategory.getName().equals(folderName)) {
                        // Group indices include the dock at 0, so the index is one above the
                        // section number; a match in the dock group gives -1.
                        int pageNum = allAppGroups.indexOf(appCategoryArrayList);
                        int cellNum = appCategoryArrayList.indexOf(appCategory);
                        // Only the first match is opened; the search ends here.
                        openFolder(pageNum - 1, cellNum);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Moves the pager to the requested section and asks every adapter of that section to open the
     * cell.
     */
    private void openFolder(int pageNum, int cellNum) {
        Crashlytics.setString("MainActivity", "openFolder");
        Logger.logDebug("pageNum: " + pageNum);
        Logger.logDebug("cellNum: " + cellNum);
        if (viewPager != null) {
            int currentItem = viewPager.getCurrentItem();
            // With the infinite offset a multiple of sSectionCount, the remainder is the shown
            // section; with 3 sections, item 30001 gives section 1.
            int sectionNum = currentItem % sSectionCount;
            // Example: target section 2 from item 30001 gives a change of 1, so the pager moves to
            // item 30002.
            int change = pageNum - sectionNum;
            viewPager.setCurrentItem(change + viewPager.getCurrentItem());
            Logger.logDebug("realSecNum: " + sectionNum);
            // Every adapter whose sectionNum matches is asked, not only the first.
            for (AppAdapter adapter : sectionAdapters) {
                if (adapter.sectionNum == pageNum) {
                    adapter.openFolderAt(cellNum);
                }
            }
        }
    }

    /**
     * Listens for date, time and time-zone changes while started; a new receiver replaces the
     * field each time, and onStop unregisters it.
     */
    private void registerReceivers() {
        Crashlytics.setString("MainActivity", "registerReceivers");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeReceiver = new DateTimeReceiver();
        registerReceiver(timeChangeReceiver, filter);
    }

    /**
     * Result of request 2: a confirmed uninstall keeps the pending flag, while a cancel or a
     * failure clears it.
     */
    private void onUninstallResult(int resultCode) {
        Crashlytics.setString("MainActivity", "onUninstallResult");
        // RESULT_OK leaves sUserAcceptedRemoving unchanged, so onPostResume applies the removal if
        // it is set.
        if (resultCode == RESULT_OK) {
            Logger.logDebug("onActivityResult: user accepted the (un)install");
        } else if (resultCode == RESULT_CANCELED) {
            sUserAcceptedRemoving = false;
            Logger.logDebug("onActivityResult: user canceled the (un)install");
        } else if (resultCode == RESULT_FIRST_USER) {
            sUserAcceptedRemoving = false;
            Logger.logDebug("onActivityResult: failed to (un)install");
        }
        // A cancelled or failed removal gets back the page-change listener that onStop removed
        // while onStart skipped updateViewPager; an accepted one gets it in handleRemovalAccepted.
        if (!sUserAcceptedRemoving) {
            viewPager.removeOnPageChangeListener(pagerAdapter);
            viewPager.addOnPageChangeListener(pagerAdapter);
        }
    }

    /**
     * Result of request 3: an accepted dialog applies the first installed icon theme.
     */
    private void onPreInstalledThemeResult(int resultCode) {
        Crashlytics.setString("MainActivity", "onPreInstalledTheme");
        if (resultCode == RESULT_OK) {
            // The pager is rebuilt afterwards so every page is drawn again with the new icons.
            IconThemeManager.loadAndSaveTheme(getApplicationContext(), IconThemeManager.getFirstInstalledTheme());
            updateViewPager();
        }
    }

    /**
     * Result of request 4: an accepted dialog applies the theme named by the last "themeid" extra.
     */
    private void onThemeResult(int resultCode) {
        Crashlytics.setString("MainActivity", "onThemeClicked");
        if (resultCode == RESULT_OK) {
            Logger.logDebug("onThemeClicked, RESULT_OK");
            // Besides loading the theme, its package name is stored in the settings before the
            // pager is rebuilt.
            IconThemeManager.loadAndSaveTheme(getApplicationContext(), sThemePackageName);
            IconThemeManager.saveThemeInSettings(sThemePackageName);
            updateViewPager();
        }
    }

    /**
     * Asks whether to apply an icon theme; the answer comes back to onActivityResult as request 3
     * (the first installed theme) or 4 (the theme from the "themeid" extra).
     */
    private void showApplyThemeDialog(int requestCode) {
        Intent dialogIntent = new Intent(this, DialogActivity.class);
        dialogIntent.putExtra("title", getString(R.string.apply_theme_title));
        dialogIntent.putExtra("text", getString(R.string.apply_theme_text));
        startActivityForResult(dialogIntent, requestCode);
    }

    /**
     * On Lollipop or later the content frame is hidden and revealed after 500 ms; older versions
     * go straight to stage 2 without validation.
     */
    private void showAppsAnimation() {
        Crashlytics.setString("MainActivity", "showAppsAnimation");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // initViews has already run, so content_frame exists in the inflated layout.
            contentFrameRef = new WeakReference<>((ConstraintLayout) findViewById(R.id.content_frame));
            contentFrameRef.get().setVisibility(View.INVISIBLE);
            // Posting on the frame itself runs the runnable on the UI thread once the delay has
            // passed.
            contentFrameRef.get().postDelayed(showAppsRunnable, 500L);
        } else
            loadAppsStage2();
    }

    /**
     * Second stage of the first launch: asks the user about the default launcher and, when that
     * check passes and icon themes are installed, offers the first one.
     */
    private void loadAppsStage2() {
        Crashlytics.setString("MainActivity", "loadAppsStage2");
        TimingLogger.logElapsed("MainActivity, loadAppsStage2");
        // On the first launch of a default launcher, an icon theme installed before it is offered.
        if (checkIfLauncherIsDefault() && !IconThemeManager.getInstalledThemes().isEmpty()) {
            showApplyThemeDialog(3);
        }
        Logger.logDebug("XXX");
    }

    /**
     * Checks whether this launcher is the default one and, if not, asks the user to set it.
     */
    private boolean checkIfLauncherIsDefault() {
        Crashlytics.setString("MainActivity", "checkIfLauncherIsDefault");
        TimingLogger.logElapsed("MainActivity, checkIfLauncherIsDefault");
        Logger.logDebug("");
        // Starts as true and turns false only when the set-as-default dialog is started, so a
        // non-default launcher whose dialog count has reached 3 also returns true.
        boolean res = true;
        if (!DeviceUtils.isDefaultLauncher(getApplicationContext())) {
            // The dialog is started only while SetAsDefaultActivity.launchCount is below 3.
            if (SetAsDefaultActivity.launchCount < 3) {
                Logger.logDebug("Launcher isn't default");
                Intent launcherDialogIntent = new Intent(MainActivity.this, SetAsDefaultActivity.class);
                startActivity(launcherDialogIntent);
                res = false;
            }
        }

        return res;
    }


    /**
     * No thread mode is given, so EventBus delivers this on the posting thread; cells of view type
     * 100 are redrawn.
     */
    @Subscribe
    public void onEventDataChanged(Token token) {
        updateWidget(100);
    }

    /**
     * Delivered on the posting thread like the handler above; cells of view type 102 are redrawn.
     */
    @Subscribe
    public void onEventWeatherWidget(Placeholder placeholder) {
        Logger.logDebug("WeatherWidgetEvent");
        updateWidget(102);
    }

    /**
     * Sticky and delivered on the main thread, so an event posted while stopped still arrives on
     * the next register in onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    //Smart sorting
    public void onEventSmartSorting(final AppInfo info) {
        Logger.logDebug("onEvent SmartSortingEvent");
        // Clearing this flag lets the next onStart run data validation again.
        LauncherDataHelper.smartSortingShown = false;
        // Removing the sticky event stops it from being delivered again at every later register.
        EventBus.getDefault().removeStickyEvent(info);
        // The prompt is shown only when the app from the event can still be launched.
        if (LauncherDataHelper.isLaunchable(getPackageManager(), info.packageName)) {
            // The prompt starts one second after the event arrives.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug("onEvent SmartSortingEvent after delay");
                    startSmartSortingActivity(info.appName, info.appIcon, info.folderName, info.folderIcons);
                }
            }, 1000);
        }

    }

    /**
     * Walks every position of every adapter and redraws the cells whose view type matches.
     */
    private void updateWidget(int viewType) {
        Crashlytics.setString("MainActivity", "updateWidget");
        for (AppAdapter adapter : sectionAdapters) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Only matching cells are notified, so other cells keep their views and
                // animations.
                if (adapter.getItemViewType(i) == viewType) {
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Passes the app and folder details to SmartSortingActivity as extras.
     */
    private void startSmartSortingActivity(String appName, String appIconUri, String folderName, String[] folderIconUris) {
        Crashlytics.setString("MainActivity", "startSmartSortingActivity");
        Intent intent = new Intent(this, SmartSortingActivity.class);
        intent.putExtra("app_name", appName);
        intent.putExtra("app_icon", appIconUri);
        intent.putExtra("folder_name", folderName);
        intent.putExtra("apps_icons", folderIconUris);
        // NEW_TASK is added to the intent before it is started.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //######################################### Page indicators ###################################
    private void createPageIndicators() {
        // Creates one indicator per section for whatever sSectionCount holds now; when it is still
        // 0, updateIndicators adds the buttons later.
        Crashlytics.setString("MainActivity", "createPageIndicators");
        LinearLayout indicatorsLinLayout = findViewById(R.id.indicatorsLinLayout);
        // A tap on the indicator strip closes an open folder, following the same sSkipFolderClose
        // rule as onStop.
        indicatorsLinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("Indicators CLICK");
                closeFolderIfItOpen();
            }
        });
        RadioButton button;
        // The first button starts checked; updateIndicators later moves the check to the shown
        // section.
        for (int i = 0; i < sSectionCount; i++) {
            button = new AppCompatRadioButton(this);
            button.setButtonDrawable(getResources().getDrawable(R.drawable.custom_btn_radio));
            // Indicators only show the position and never react to taps themselves.
            button.setClickable(false);
            button.setPadding(10, 0, 10, 0);
            indicatorButtons.add(button);
            if (i == 0) {
                button.setChecked(true);
            }
            indicatorsLinLayout.addView(button);
        }
    }

    //######################################### ViewPager  ########################################
    private void setupViewPager() {
        // Finds the pager; its adapter is only set in updateViewPager, once the group data is
        // known.
        Crashlytics.setString("MainActivity", "setViewPager");
        viewPager = findViewById(R.id.container_view_pager);
        // One page is kept on each side of the shown one.
        viewPager.setOffscreenPageLimit(1);
    }

    /**
     * Rebuilds the pager from the current groups: page transformer, section count, a new
     * PagerAdapter, position, dock and indicators.
     */
    public void updateViewPager() {
        Crashlytics.setString("MainActivity", "updateViewPager");
        if (viewPager == null) {
            Logger.logError("mViewPager == null");
        } else {
            // The page transformer comes from the saved scroll-animation setting, 0 by default.
            viewPager.setPageTransformer(true, Transformers.getTransformerById(PreferencesHelper.getInt(R.string.key_scroll_animation, 0)));
            MyApplication application = (MyApplication) getApplication();
            // With the application or its groups missing the pager is built with 1 section.
            if (application != null && application.getAppGroups() != null) {
                sSectionCount = application.getAppGroups().size() - 1;
            } else {
                sSectionCount = 1;
            }
            boolean infiniteScroll = PreferencesHelper.getBoolean(R.string.key_infinite_scroll, true);
            pagerAdapter = null;
            // A new adapter is always created, so every page fragment is built again for the new
            // data.
            pagerAdapter = new PagerAdapter(getSupportFragmentManager(), sSectionCount, infiniteScroll);
            viewPager.setAdapter(pagerAdapter);
            // Added after setAdapter; onStop removes it again through clearOnPageChangeListeners.
            viewPager.addOnPageChangeListener(pagerAdapter);
            if (infiniteScroll) {
                // Example: with 4 sections and sTempCurrentPage 2 the offset is 40000 and the
                // pager opens at item 40002, which leaves 40000 pages to scroll back through.
                PagerAdapter.infiniteOffset = sSectionCount * 10_000;
                viewPager.setCurrentItem(sSectionCount * 10_000 + sTempCurrentPage);
            } else {
                viewPager.setCurrentItem(sTempCurrentPage);
            }
            // The dock adapter is rebuilt after the pager, then the indicator count is matched to
            // the new section count.
            showBottomIcons();
            updateIndicators();
        }
    }

    /**
     * Lighter refresh after data changes: it builds the whole pager only when no adapter exists
     * yet, otherwise it just updates the page count.
     */
    public void updatePagerAdapter() {
        Crashlytics.setString("MainActivity", "updatePagerAdapter");
        if (hasAppData()) {
            // An extra empty dock cell is dropped before the dock is redrawn below.
            removeEmptyBottomCellIfNeeded();

            if (pagerAdapter == null) {
                Logger.logDebug("====> Invoke updateViewPager");
                updateViewPager();
            } else {
                // The old count is kept to detect a pager that had a single section.
                int oldSectionNum = sSectionCount;
                sSectionCount = ((MyApplication) getApplication()).getAppGroups().size() - 1;
                // The existing adapter is told the new section count instead of being replaced.
                pagerAdapter.setPageCount(sSectionCount);
                // Coming from 1 section the pager jumps to the start of the range; with 3 sections
                // and infinite scroll that is item 30000.
                if (oldSectionNum == 1) {
                    if (PreferencesHelper.getBoolean(R.string.key_infinite_scroll, true)) {
                        viewPager.setCurrentItem(sSectionCount * 10000);
                    } else {
                        viewPager.setCurrentItem(0);
                    }
                }
            }
            // Indicators and dock are refreshed on both branches.
            updateIndicators();
            bottomRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    //######################################### BottomRecyclerView #################################
    private void initBottomRecyclerView() {
        // Sets up the dock strip: cell animator, grid layout manager and drop handling.
        Crashlytics.setString("MainActivity", "initBottomRecyclerView");
        bottomRecyclerView = findViewById(R.id.bottomRecyclerView);
        bottomRecyclerView.setItemAnimator(new CellItemAnimator());
        // Starts with 5 columns; updateBottomIconsNum sets the real count from the dock group.
        bottomLayoutManager = new CustomGridLayoutManager(MainActivity.this, 5);
        bottomRecyclerView.setLayoutManager(bottomLayoutManager);
        // Drops on the dock are passed to the drag listener of the dock's current adapter.
        bottomRecyclerView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DROP:
                        Logger.logDebug("ACTION_DROP");
                        ((AppAdapter) bottomRecyclerView.getAdapter()).dragListener.dispatchDrop(event);
                        break;
                }
                // Returning true for every action, including the drag start, keeps this view
                // receiving the later events of the drag, such as the drop.
                return true;
            }
        });
    }

    /**
     * Builds the dock adapter from group 0 and makes it slot 0 of sectionAdapters, replacing the
     * old dock adapter.
     */
    private void showBottomIcons() {
        Crashlytics.setString("MainActivity", "showBottomIcons");
        updateBottomIconsNum();
        // The dock adapter is created with -2 as its third argument.
        AppAdapter adapter = new AppAdapter(((MyApplication) getApplication()).getAppGroups().get(0), MainActivity.this, -2);
        bottomRecyclerView.setAdapter(adapter);
        // An empty list gets the dock as its first entry; otherwise the old dock adapter at slot 0
        // is overwritten.
        if (sectionAdapters.size() == 0) {
            sectionAdapters.add(adapter);
        } else {
            sectionAdapters.set(0, adapter);
        }
    }

    /**
     * Drops one empty dock cell when the dock has more than 4 cells and fewer than 5 of them hold
     * apps.
     */
    private void removeEmptyBottomCellIfNeeded() {
        Crashlytics.setString("MainActivity", "removeIconsAtBottomStripIfNeed");
        ArrayList<AppCategory> bottomGroup = ((MyApplication) getApplication()).getAppGroups().get(0);
        // A dock of 4 or fewer cells is left as it is.
        if (bottomGroup.size() > 4) {
            int emptyInd = 0;
            int counter = 0;
            // Counts filled cells and keeps the index of the last empty one found.
            for (AppCategory category : bottomGroup) {
                if (category.apps.size() > 0) {
                    counter++;
                } else {
                    // Cells are found again with indexOf, which returns the first element of the
                    // list equal to this category.
                    emptyInd = bottomGroup.indexOf(category);
                }
            }

            // Example: 5 cells with 4 filled and the empty one at index 2; index 2 is removed and
            // the grid drops to 4 columns.
            if (counter < 5) {
                Logger.logDebug("Remove empty cell");
                bottomGroup.remove(emptyInd);
                updateBottomIconsNum();
            }
        }
    }

    /**
     * Inserts an empty dock cell at the given index when the dock has fewer than 5 cells and none
     * of them is empty, so a moved item has a free place.
     */
    private void addBottomStripEmptyCellIfNeed(int index) {
        Crashlytics.setString("MainActivity", "addBottomStripEmptyCellIfNeed");
        ArrayList<AppCategory> bottomGroup = ((MyApplication) getApplication()).getAppGroups().get(0);
        // A dock of 5 or more cells never gets another empty cell.
        if (bottomGroup.size() < 5) {
            boolean hasEmpty = false;
            for (AppCategory category : bottomGroup) {
                if (category.apps.size() == 0) {
                    hasEmpty = true;
                }
            }
            // At most one empty cell exists at a time: the insert only happens when none is found.
            if (!hasEmpty) {
                // ArrayList.add needs the index between 0 and the current size.
                bottomGroup.add(index, new AppCategory());
                Logger.logDebug("Add empty cell");
                updateBottomIconsNum();
                // Remembers where the empty cell went; stays unchanged when nothing is inserted.
                sLastAddedCell = index;
            }
        }
    }

    /**
     * Sets the dock's column count to its number of cells, but never fewer than 4, and redraws the
     * dock.
     */
    private void updateBottomIconsNum() {
        Crashlytics.setString("MainActivity", "updateBottomIconsNum");
        // Example: a dock of 3 cells still gets 4 columns, and one of 5 cells gets 5 columns.
        int size = 4;
        ArrayList<ArrayList<AppCategory>> appGroups = ((MyApplication) getApplication()).getAppGroups();
        if (appGroups != null && appGroups.size() > 0) {
            size = ((MyApplication) getApplication()).getAppGroups().get(0).size();
        }
        // The floor of 4 also covers a missing or empty group list.
        if (size < 4) {
            size = 4;
        }
        bottomLayoutManager.setSpanCount(size);
        if (bottomRecyclerView.getAdapter() != null) {
            bottomRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Applies a pending removal or a cell redraw in the adapter whose section equals the point's
     * x; a null point clears the pending flag and refreshes the whole pager instead.
     */
    public void notifyAdapterAboutChangeAtPoint(final Point pointCellPosition) {
        Crashlytics.setString("MainActivity", "notifyAdapterAboutChangeAtPoint");
        Logger.logDebug("notifyAdapterAboutChangeAtPoint");
        // Without a point there is no cell to target, so updatePagerAdapter refreshes everything.
        if (pointCellPosition == null) {
            Logger.logDebug("pointCellPosition == null, so  updatePagerAdapter()");
            sUserAcceptedRemoving = false;
            updatePagerAdapter();
        } else {
            Logger.logDebug("pointCellPosition :" + pointCellPosition.x + " , " + pointCellPosition.y);
            for (final AppAdapter adapter : sectionAdapters) {
                Logger.logDebug("adapter.sectionNum: " + adapter.sectionNum);
                // Section adapters are matched on sectionNum, so x is the same kind of section
                // number that openFolder uses.
                if (adapter.sectionNum == pointCellPosition.x) {
                    // Only the first matching adapter removes the cell, since the flag is cleared
                    // right after; any later match with the same section only redraws that
                    // position.
                    if (sUserAcceptedRemoving) {
                        adapter.removeApp(pointCellPosition.y);
                        sUserAcceptedRemoving = false;
                    } else {
                        Logger.logDebug("notifyItemChanged at section: " + adapter.sectionNum + "  and position: " + pointCellPosition.y);
                        // The redraw is posted to the pager's message queue and so runs after the
                        // current callback has returned.
                        viewPager.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyItemChanged(pointCellPosition.y);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Adapters are only added while the activity is not finishing.
     */
    public void addAdapter(AppAdapter adapter) {
        Crashlytics.setString("MainActivity", "addAdapter");
        // isFinishing is checked first so adapters of a closing activity are not kept.
        if (!isFinishing()) {
            try {
                sectionAdapters.add(adapter);
            } catch (IndexOutOfBoundsException e) {
                CrashReporter.logException(e);
            }
        }
    }

    /**
     * Removes the adapter if listed; nothing happens while the activity is finishing.
     */
    public void removeAdapter(AppAdapter adapter) {
        Crashlytics.setString("MainActivity", "removeAdapter");
        if (!isFinishing()) {
            try {
                if (sectionAdapters.contains(adapter)) {
                    sectionAdapters.remove(adapter);
                }
            } catch (IllegalStateException e) {
                CrashReporter.logException(e);
            }
        }
    }

    /**
     * Gives other classes access to the pager.
     */
    public MainSectionsViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Starts wobbling on the given adapter and also on its partner: the dock wobbles with the
     * shown section, and the shown section wobbles with the dock.
     */
    public void startWobbleFlow(AppAdapter adapter) {
        Crashlytics.setString("MainActivity", "startWobbleFlow");
        adapter.startWobble(true);
        // Slot 0 is the dock adapter set by showBottomIcons.
        AppAdapter firstAdapter = sectionAdapters.get(0);
        if (firstAdapter.equals(adapter)) {
            int currentItem = viewPager.getCurrentItem();
            // The remainder of the current item gives the shown section, as in openFolder.
            int realSectionNumber = currentItem % sSectionCount;
            for (int i = 1; i < sectionAdapters.size(); i++) {
                AppAdapter appAdapter = sectionAdapters.get(i);
                if (appAdapter.sectionNum == realSectionNumber) {
                    appAdapter.startWobble(true);
                }
            }
        } else {
            firstAdapter.startWobble(true);
        }
    }

    /**
     * Grows or shrinks the indicator row to sSectionCount, then checks the button of the shown
     * section; nothing changes when the count already matches.
     */
    private void updateIndicators() {
        Crashlytics.setString("MainActivity", "updateIndicators");
        // Skipped while finishing, so no views are added to a closing activity.
        if (!isFinishing()) {
            int size = indicatorButtons.size();
            // The check marks below are only reset when the count changed.
            if (sSectionCount != size) {
                RadioButton button;
                if (sSectionCount > size) {
                    while (sSectionCount > indicatorButtons.size()) {
                        button = new AppCompatRadioButton(this);
                        button.setButtonDrawable(getResources().getDrawable(R.drawable.custom_btn_radio));
                        button.setClickable(false);
                        button.setPadding(10, 0, 10, 0);
                        indicatorButtons.add(button);
                        ViewGroup group = findViewById(R.id.indicatorsLinLayout);
                        if (group != null) {
                            group.addView(button);
                        }
                    }
                } else {
                    while (sSectionCount < indicatorButtons.size()) {
                        button = indicatorButtons.remove(indicatorButtons.size() - 1);
                        ViewGroup group = findViewById(R.id.indicatorsLinLayout);
                        if (group != null) {
                            group.removeView(button);
                        }
                    }
                }
                // All buttons are cleared first, so exactly one is checked afterwards.
                for (RadioButton btn : indicatorButtons) {
                    btn.setChecked(false);
                }
                // The section index is clamped into 0 .. sSectionCount - 1; with 3 sections a
                // value of 5 becomes 2.
                int position = PagerAdapter.getSecNum(viewPager.getCurrentItem());
                if (position < 0) {
                    position = 0;
                } else {
                    if (position >= sSectionCount) {
                        position = sSectionCount - 1;
                    }
                }
                // Guards the check with both a size test and a catch around it.
                try {
                    if (position < indicatorButtons.size()) {
                        indicatorButtons.get(position).setChecked(true);
                    }
                } catch (IndexOutOfBoundsException e) {
                    Logger.logError("IndexOutOfBoundsException. Shouldn't happen but it is.");
                }
            }
        }
    }

    /**
     * Runs on a background thread started from onStart or after the reveal; it checks the group
     * data and refreshes the UI only when the check returns true.
     */
    private Runnable dataValidationRunnable = new Runnable() {

        @Override
        public void run() {
            Crashlytics.setString("MainActivity", "dataValidation");
            TimingLogger.logElapsed("dataValidation start");
            Logger.logDebug("DataValidation");
            // Reads the shared group list from the application on this background thread.
            boolean res = LauncherDataHelper.checkDataValidation(((MyApplication) getApplication()).getAppGroups());
            TimingLogger.logElapsed("dataValidation end");
            // A false result ends the run without any UI work.
            if (res) {
                TimingLogger.logElapsed("updateUI start");
                runOnUiThread(updateUiRunnable);
            }
        }
    };

    /**
     * Runs on the UI thread after validation and refreshes the pager and dock from the checked
     * data.
     */
    public Runnable updateUiRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.logDebug("updateUI...");
            updatePagerAdapter();
            TimingLogger.logElapsed("updateUI end");
        }
    };

    /**
     * Called by DragListener after a drop on a cell: the changed layout is saved.
     */
    public void onCellDropped() {
        LauncherDataHelper.saveInBackground(((MyApplication) getApplication()).getAppGroups());
    }

    /**
     * Called by DragListener when a dock cell was dropped on a page: the dock is drawn again.
     */
    public void refreshDesktop() {
        updateBottomIconsNum();
    }

    /**
     * Resets the wobble on the dock adapter; nothing happens while the dock has no adapter.
     */
    public void restartDockWobbleAnimation() {
        Crashlytics.setString("MainActivity", "restartDockWobbleAnimation");
        // The dock's adapter is the one set by showBottomIcons.
        AppAdapter adapter = (AppAdapter) bottomRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.resetWobble();
        }
    }

    /**
     * Closes a folder unless sSkipFolderClose is set, in which case it only clears that flag.
     */
    private void closeFolderIfItOpen() {
        Crashlytics.setString("MainActivity", "closeFolderIfItOpen");
        // The skip flag is used up by one call.
        if (sSkipFolderClose) {
            sSkipFolderClose = false;
        } else {
            closeOpenFolderOrHiddenFolder();
        }
    }

    /**
     * Collapses the enlarged folder if shown, otherwise the hidden-apps folder, and returns true
     * when one was collapsed; returns false while finishing.
     */
    public boolean closeOpenFolderOrHiddenFolder() {
        Crashlytics.setString("MainActivity", "closeFolderOrHideFolderIfOpen");
        // A finishing activity reports nothing collapsed, so back takes the ad branch.
        if (isFinishing()) {
            return false;
        }
        boolean res = false;
        View view = findViewById(R.id.enlarge_folder);
        final View hiddenView = findViewById(R.id.enlarge_hidden_folder);
        // When both views exist, only the enlarged folder collapses on this call.
        if (view != null) {
            ((EnlargedFolderView) view).collapse(this);
            res = true;
        } else if (hiddenView != null) {
            ((HiddenAppsFolderView) hiddenView).collapse(this);
            res = true;
        }
        return res;
    }

    /**
     * Launches the selected package only when no folder view is set, wobble mode is off and a name
     * was given.
     */
    @Override
    public void onAppSelected(String name) {
        Crashlytics.setString("MainActivity", "onClick");
        Crashlytics.setString("name", name);
        // All three conditions must hold; in wobble mode a tap never starts an app.
        if (enlargedFolderView == null && !sWobbleMode && name != null) {
            // A NullPointerException from building or starting the launch intent is logged and the
            // tap does nothing.
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage(name);
                startActivity(intent);
            } catch (NullPointerException e) {
                CrashReporter.logException(e);
            }
        }
    }

    /**
     * Header items go through startActivityByName.
     */
    @Override
    public void onHeaderItemSelected(String name) {
        startActivityByName(name);
    }

    /**
     * Hands the package to LauncherDataHelper for uninstalling.
     */
    @Override
    public void onUninstallRequested(String name) {
        Crashlytics.setString("MainActivity", "onUninstall");
        Logger.logDebug("onUninstall");
        LauncherDataHelper.uninstallPackage(this, name);
    }

    /**
     * Opens a folder by clicking the cell's view on the shown page, so the cell's own click
     * handling does the opening.
     */
    @Override
    public void onOpenFolder(final int cellNum) {
        Crashlytics.setString("MainActivity", "onOpenFolder");
        Logger.logDebug("onOpenFolder");
        if (pagerAdapter != null) {
            // The fragment is looked up by the pager's current item.
            AppListFragment appListFragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (appListFragment != null && appListFragment.recyclerView != null) {
                RecyclerView.ViewHolder viewHolder = appListFragment.recyclerView.findViewHolderForAdapterPosition(cellNum);
                // findViewHolderForAdapterPosition returns null for a cell that is not laid out,
                // and then nothing is clicked.
                if (viewHolder != null) {
                    viewHolder.itemView.performClick();
                }
            } else {
                Logger.logError("appListFragment.mRecyclerView is null, check how it affect the openFolder flow");
            }
        }
    }

    /**
     * Moving an item can add an empty dock cell at its position.
     */
    @Override
    public void onItemMoved(int cellNum) {
        addBottomStripEmptyCellIfNeed(cellNum);
    }

    /**
     * Game categories need a network connection; otherwise the launch intent from
     * LauncherDataHelper is started.
     */
    private void startActivityByName(String name) {
        Crashlytics.setString("MainActivity", "startActivityByName");
        // Without a network a game category only shows a toast and nothing is launched.
        if (LauncherDataHelper.isGameCategory(name) && !DeviceUtils.isNetworkAvailable(this)) {
            DeviceUtils.showToast(getApplicationContext(), getResources().getString(R.string.no_internet));
        } else {
            Intent launchIntent = LauncherDataHelper.createLaunchIntent(name, getPackageManager(), this.getApplicationContext());
            // A missing launch intent is reported as a custom Answers event with the name.
            if (launchIntent == null) {
                Answers.getInstance().logCustom(new CustomEvent("AppsListFragment | startActivityByName: " + name));
            } else {
                // An activity that cannot be found shows a toast and is reported with the name.
                try {
                    startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                    DeviceUtils.showToast(getApplicationContext(), R.string.app_not_supported);
                    Answers.getInstance().logCustom(new CustomEvent("ActivityNotFoundException").putCustomAttribute("name", name));
                }
            }
        }
    }

}
