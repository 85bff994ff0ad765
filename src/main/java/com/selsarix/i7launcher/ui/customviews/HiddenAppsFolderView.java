/*
 * Opens the hidden-apps folder as an overlay. The constructor gathers the flagged apps from the
 * application's app groups; when that yields a folder, initViews inflates the layout, adds the
 * view to the main activity's content_frame and calls enlarge. enlarge registers the view with the
 * activity right away, fills a three-column grid through HideAppsAdapter and animates the overlay
 * out from the source cell while fading the pager, indicators and bottom bar. Grid taps launch
 * apps through appLaunchListener, the two buttons open the hide-apps list or flip the passcode
 * setting, and collapse reverses the animations before finishCollapse removes the view. A timed
 * analytics event runs from initViews until collapse.
 */
package com.selsarix.i7launcher.ui.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.core.logging.TimingLogger;
import com.selsarix.i7launcher.helpers.AnimationHelper;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.ui.adapters.HideAppsAdapter;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.activities.hideapps.HideAppsListActivity;

/**
 * Handles the hidden app drawer group that can be locked
 */
public class HiddenAppsFolderView extends FrameLayout implements View.OnClickListener {

    /**
     * Class-wide flag, set true by enlarge and false by collapse.
     */
    public static Boolean isEnlarged = false;
    private View sourceView;
    private MainActivity mainActivity;
    private RecyclerView hiddenAppsRecycler;
    private ImageButton lockButton;
    /**
     * Flagged apps collected in the constructor; when this is null, no views are built and the
     * view is never attached.
     */
    private AppCategory folderData;
    /**
     * Set in the constructor before initViews, which needs it for inflation; setupGrid and
     * appLaunchListener read it, and finishCollapse sets it to null.
     */
    private Context context;
    /**
     * Shrink target: the source location shifted left by 1.7 item widths and up by 2.25 item
     * heights, recomputed when the open animation ends; it is null if enlarge never ran.
     */
    private int[] position;


    public HiddenAppsFolderView(Context context, View source) {
        super(context);
        this.context = context;
        mainActivity = ((MyApplication) context.getApplicationContext()).getMainActivity();
        folderData = LauncherDataHelper.collectFlaggedApps(((MyApplication) context.getApplicationContext()).getAppGroups());
        Logger.logDebug("Hide Apps 3");
        //Check if folder data is not empty to show folder
        if (folderData != null) {
            Logger.logDebug("Hide Apps 4");
            initViews(source);
            // updateLockIcon checks lockButton first, because it stays null when initViews
            // returned before finding the buttons.
            updateLockIcon();
        }
    }

    private void initViews(View source) {
        TimingLogger.start();
        // Starts a timed event that collapse ends.
        FlurryAgent.logEvent(this.getContext().getString(R.string.hide_apps_event),true);
        inflate(context, R.layout.enlarge_hide_folder, this);
        MyApplication appContext = (MyApplication) this.getContext().getApplicationContext();
        MainActivity mainActivity = appContext.getMainActivity();
        Logger.logDebug("Hide Apps 5");
        // With no main activity the layout is inflated, but the view is not attached and nothing
        // is animated; the validation preference is written only when an activity exists.
        if (mainActivity == null) {
            Logger.logDebug("Hide Apps 6");
            return;
        } else {
            PreferencesHelper.putPref(this.getContext().getString(R.string.validatehideappskey), true);
        }

        if (mainActivity != null) {
            //Adds enlarge group view to be seen on Main Activity
            if (mainActivity.findViewById(R.id.content_frame) != null) {
                ViewGroup vg = mainActivity.findViewById(R.id.content_frame);
                if (vg != null) {
                    Logger.logDebug("Hide Apps 7");
                    vg.addView(this);
                }
                hiddenAppsRecycler = findViewById(R.id.hidden_recycler_view);
                ImageButton addHiddenAppsButton = findViewById(R.id.add_remove_hidden_apps);
                lockButton = findViewById(R.id.lock_unlock_hidden_apps);

                addHiddenAppsButton.setOnClickListener(this);
                lockButton.setOnClickListener(this);

                // initialize source position
                final int[] source_location = new int[2];
                // Read once here; enlarge then offsets this same array in place.
                source.getLocationOnScreen(source_location);
                setId(R.id.enlarge_hidden_folder);

                sourceView = source;
                enlarge(source_location);
            }
        }
    }

    private void enlarge(int[] source_location) {

        isEnlarged = true;
        mainActivity = ((MyApplication) getContext().getApplicationContext()).getMainActivity();
        // The activity references this view from the start of the opening, not from the end of the
        // animation.
        mainActivity.enlargedFolderView = this;
        final MainSectionsViewPager pager = mainActivity.getViewPager();
        pager.setSwipeEnabled(false);
        setupGrid();
        position = source_location;

        // Example: a cell at (400, 800) with items 100 by 120 pixels gives x = 400 - 170 = 230 and
        // y = 800 - 270 = 530.
        position[0] = (int) (position[0] - ScreenParams.getItemWidthPx() * 1.7);
        position[1] = (int) (position[1] - ScreenParams.getItemHeightPx() * 2.25);

        final int x = position[0];
        final int y = position[1];

        // This call passes 0 where the set below passes 250, placing the overlay at the cell point
        // at 0.2 scale before the open animation runs.
        AnimationHelper.translateAndScaleUniform(this, 0, 0, x, y, 0.2f).start();

        //fade animations on viewpager fragments
        Animator fadeViewPager = AnimationHelper.createFadeAnimator(pager, 250, 0, 1F, 0F);
        fadeViewPager.start();
        Animator fadeIndicators = AnimationHelper.createFadeAnimator(mainActivity.findViewById(R.id.indicatorsLinLayout), 250, 0, 1F, 0F);
        fadeIndicators.start();
        // The bottom bar fades out over 400 ms here, while collapse fades it back in over 250 ms.
        Animator fadeRecycler = AnimationHelper.createFadeAnimator(mainActivity.findViewById(R.id.bottomRecyclerView), 400, 0, 1F, 0F);
        fadeRecycler.start();

        AnimatorSet set = AnimationHelper.translateAndScaleXY(HiddenAppsFolderView.this, 250, 0, x, 1, y, 1, 0.2f, 1);
        // Recomputes the shrink target from the source cell's current screen location once the
        // open animation ends.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                int[] source_location = new int[2];
                sourceView.getLocationOnScreen(source_location);
                position = source_location;
                position[0] = (int) (position[0] - ScreenParams.getItemWidthPx() * 1.7);
                position[1] = (int) (position[1] - ScreenParams.getItemHeightPx() * 2.25);
            }
        });
        set.start();
    }

    private void setupGrid() {
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        hiddenAppsRecycler.setLayoutManager(layoutManager);
        // The hidden-apps grid always uses the general ad category, whatever apps it holds.
        AdManager.AdCategory adCategory = AdManager.AdCategory.GENERAL;

        HideAppsAdapter adapter = new HideAppsAdapter
                (folderData, appLaunchListener, adCategory);
        hiddenAppsRecycler.setAdapter(adapter);
    }

    /**
     * The fades start at once; the view is detached only after the shrink toward position ends, or
     * immediately when position is null, and the timed analytics event ends here.
     */
    public void collapse(final MainActivity activity) {
        {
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
                AnimatorSet shrink = AnimationHelper.translateAndScaleUniform(HiddenAppsFolderView.this, 250, 0, position[0], position[1], 0f);
                shrink.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        finishCollapse(activity);
                    }
                });
                shrink.start();
            } else {
                finishCollapse(activity);
            }

            pager.setEnabled(true);
            FlurryAgent.endTimedEvent(getResources().getString(R.string.hide_apps_event));


        }
    }

    private void finishCollapse(MainActivity activity) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(HiddenAppsFolderView.this);
        }
        MainSectionsViewPager pager = activity.getViewPager();
        // The activity keeps its reference while the pager has a drag in progress, and the
        // reference is cleared only when there is none.
        if (!pager.hasDragEvent()) {
            activity.enlargedFolderView = null;
        }
        context = null;

    }

    /**
     * Handles the add and lock buttons.
     */
    @Override
    public void onClick(View view) {

        Intent launchIntent;
        switch (view.getId()) {

            case R.id.add_remove_hidden_apps:

                // Opens the hide-apps list in a new task, then collapses using the mainActivity
                // field that enlarge refreshed.
                launchIntent = new Intent(view.getContext(), HideAppsListActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(launchIntent);
                collapse(mainActivity);

                break;


            case R.id.lock_unlock_hidden_apps:


                // Flips the stored passcode preference and the icon together; unlocked means
                // key_use_passcode is false.
                if (PreferencesHelper.getBoolean(R.string.key_use_passcode, true)) {
                    PreferencesHelper.putPref(R.string.key_use_passcode, false);
                    //change icon to be unlocked
                    DeviceUtils.showToast(getContext(), view.getResources().getString(R.string.folderUnlock));
                    lockButton.setImageResource(R.drawable.btn_lock_open_hide_app);

                } else {
                    PreferencesHelper.putPref(R.string.key_use_passcode, true);
                    //change icon to be locked
                    DeviceUtils.showToast(getContext(), view.getResources().getString(R.string.folderLock));
                    lockButton.setImageResource(R.drawable.btn_lock_close_hide_app);

                }

        }


    }

    /**
     * Shows the lock icon matching the saved passcode setting.
     */
    private void updateLockIcon() {

        if (lockButton != null) {

            // The passcode setting counts as on when it has never been stored, the same default
            // that onClick reads.
            if (PreferencesHelper.getBoolean(R.string.key_use_passcode, true)) {
                lockButton.setImageResource(R.drawable.btn_lock_close_hide_app);
            } else {
                lockButton.setImageResource(R.drawable.btn_lock_open_hide_app);
            }

        }


    }


    /**
     * Launches tapped hidden apps unless wobble mode is on; "Messages" and "Photos" are package
     * names handled separately from real packages.
     */
    private HideAppsAdapter.HideAppsListener appLaunchListener = new HideAppsAdapter.HideAppsListener() {

        @Override
        public void onItemClicked(String packageName, boolean isAndroid) {
            if (!MainActivity.sWobbleMode) {
                Intent intentAppLaunch;

                switch (packageName) {
                    case "Messages":
                        // From KitKat on, the default SMS app is looked up by package; when no
                        // default is set, or before KitKat, a main intent typed for SMS and MMS is
                        // started instead.
                        PackageManager packageManager = context.getPackageManager();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            String defaultSMSPackageName = Telephony.Sms.getDefaultSmsPackage(context);

                            if (defaultSMSPackageName != null) {
                                intentAppLaunch = packageManager.getLaunchIntentForPackage(defaultSMSPackageName);
                            } else {
                                intentAppLaunch = new Intent(Intent.ACTION_MAIN);
                                intentAppLaunch.setType("vnd.android-dir/mms-sms");
                            }

                            context.startActivity(intentAppLaunch);
                        } else {
                            Intent startIntent = new Intent(Intent.ACTION_MAIN);
                            startIntent.setType("vnd.android-dir/mms-sms");
                            context.startActivity(startIntent);                        }
                        break;

                    case "Photos":
                        // Opens the device's internal image media collection in a chosen viewer.
                        Uri data = Uri.parse("content://media/internal/images/media");
                        Intent gallery = new Intent(Intent.ACTION_VIEW, data);
                        gallery = Intent.createChooser(gallery, "Open gallery");
                        gallery.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(gallery);

                        break;

                    default:
                        // Normal apps start through their launch intent, in a new task with
                        // CLEAR_TOP; an app with none (uninstalled meanwhile) is not started.
                        intentAppLaunch = context.getPackageManager()
                                .getLaunchIntentForPackage(packageName);
                        if (intentAppLaunch != null) {
                            intentAppLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intentAppLaunch);
                        }
                        break;
                }
            }
        }
    };
}
