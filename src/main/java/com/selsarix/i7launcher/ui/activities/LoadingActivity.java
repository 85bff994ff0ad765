/*
 * Runs the launcher's first-launch setup screen, then hands over to its home activity. onCreate
 * jumps straight to home when app groups are already loaded and the install-finished preference is
 * set. Otherwise it builds a full-screen layout and starts a chained welcome animation and a
 * three-second ad timer. onResume starts a background CategoryLoader once, and tapping Go fades
 * the intro out, sets the wallpaper and starts a looping message animation. Home opens only after
 * the loader has finished and the message loop has shown every entry; whichever of the two ends
 * last triggers the launch.
 */
package com.selsarix.i7launcher.ui.activities;

import android.animation.Animator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.categories.CategoryLoader;
import com.selsarix.i7launcher.helpers.AnimationHelper;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.core.logging.TimingLogger;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.List;

public class LoadingActivity extends AppCompatActivity implements InterstitialAdListener {
    private String[] loadingMessages;
    private TextView loadingMessageView;
    /**
     * Guards loadInstalledApps so that resuming the activity again does not start a second loader
     * thread.
     */
    private boolean loadingStarted;
    /**
     * True while a message is sliding in or shown; messageAnimListener reads it to tell whether
     * the animation that just ended was an in-slide or an out-slide.
     */
    private boolean messageShowing;
    /**
     * Set by openHomeRunnable on the UI thread once CategoryLoader reports completion.
     */
    private boolean appsLoaded;
    /**
     * Set by finishIfReady when the message loop has shown its last entry; together with
     * appsLoaded it decides which side starts the home activity.
     */
    private boolean animationFinished;
    /**
     * Position in loadingMessages for the current loop round; it counts from 0 up to
     * loadingMessages.length, where the loop stops.
     */
    private int messageIndex;
    private LinearLayout firstScreen;
    private RelativeLayout secondScreen;
    private TextView initTitleView;
    private ImageView houseImage;
    private ImageView logoImage;
    private Button initGoButton;
    private TextView termsTextView;
    private TextView welcomeTextView;
    private ImageView backBackgroundImage;
    private ImageView frontBackgroundImage;
    private ImageView newImageView;
    private TextView termsTextSecond;
    private Button goButton;
    private RelativeLayout firstStageLayout;
    private TextView secondStageTextView;
    /**
     * Key for the Crashlytics strings and Logger entries written by this activity.
     */
    private final String tag = "LoadingActivity";
    private StartAppAd startAppAd = new StartAppAd(this);


    private InterstitialAd interstitialAd;
    /**
     * Limits the splash timer to showing at most one interstitial per activity instance.
     */
    boolean interstitialShown = false;

    CountDownTimer splashTimer;

    /**
     * Creates a fresh interstitial and starts loading it; the splash timer polls isAdLoaded
     * instead of waiting for a callback, and calls this again right after showing one.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        interstitialAd.setAdListener(null);
        interstitialAd.loadAd();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
    }

    @Override
    public void onAdLoaded(Ad ad) {
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the shortcut check below, so an ad request starts even when the activity
        // forwards straight to home.
        loadInterstitialAd();

        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);

        Logger.logDebug(" ====== onCreate ====== ");

        // Setup is skipped only when the in-memory app groups exist and the install-finished flag
        // written in loadInstalledApps is stored; if either is missing, the full setup runs again.
        if (((MyApplication) getApplicationContext()).getAppGroups() != null && PreferencesHelper.getBoolean(R.string.key_install_finished, false)) {
            Logger.logDebug("getApps != null, GOTO MainActivity ");
            launchHomeActivity();
            return;
        } else {
            Logger.logDebug("getApps == null, Install");
        }

        new ScreenParams(LoadingActivity.this);

        TimingLogger.start();

        setFullScreen();
        setSystemUiFlags();


        setContentView(R.layout.activity_loading);
        // Loaded before any animation starts so that messageAnimListener can index into it once
        // the loop begins.
        loadingMessages = getResources().getStringArray(R.array.loading_msgs);
        setBackgroundImage();
        findFirstScreenViews();
        findSecondStageViews();
        // Both find methods must run first, because the animation chain uses welcomeTextView and
        // the later views directly.
        startWelcomeAnimation();

        // Ticks about every 500 ms for 3 seconds; the first tick that finds a loaded interstitial
        // shows it, and if none was shown by the end, a StartApp ad is shown instead.
        splashTimer = new CountDownTimer(3000, 500) {

            public void onTick(long millisUntilFinished) {

                if (!interstitialShown) {
                    if (interstitialAd.isAdLoaded()) {

                        interstitialAd.show();
                        loadInterstitialAd();
                        interstitialShown = true;

                    }
                }
            }

            public void onFinish() {
                if (!interstitialShown) {
                    StartAppAd.showAd(LoadingActivity.this);
                }
            }
        }.start();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Crashlytics.setString(tag, "onResume");

        // onResume runs again after every return to this activity; the flag keeps loading to one
        // run per instance.
        if (!loadingStarted) {
            loadingStarted = true;
            loadInstalledApps();
        }
    }


    /**
     * Below API 16 the window fullscreen flag is used; from API 16 on, the decor view's system UI
     * flag does it, and setSystemUiFlags then overwrites that value with a fuller set.
     */
    private void setFullScreen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private void setSystemUiFlags() {
        View decorView = getWindow().getDecorView();
        int newUiOptions = 0;

        // ICE_CREAM_SANDWICH_MR1 is API 15, so this branch covers APIs 16 to 18, which only hide
        // navigation; API 19 and up add sticky immersive mode; older versions return with no
        // change.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        else
            return;

        // Fullscreen is added to either set because setSystemUiVisibility replaces the whole flag
        // value that setFullScreen put there rather than adding to it.
        newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(newUiOptions);
    }


    /**
     * From API 16 the image is decoded at an eighth of each side; a 1080 by 1920 image becomes 135
     * by 240, one sixty-fourth of the pixels. Older versions use setBackgroundResource because
     * View.setBackground only exists from API 16.
     */
    private void setBackgroundImage() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_bg2, options);
            // If decoding returns no usable bitmap, the layout keeps the background it already
            // had.
            if (bitmap != null && !bitmap.isRecycled()) {
                Drawable basicDrawable = new BitmapDrawable(getResources(), bitmap);
                this.findViewById(R.id.main_layout).setBackground(basicDrawable);
            }
        } else {
            this.findViewById(R.id.main_layout).setBackgroundResource(R.drawable.main_bg2);
        }
    }

    private void findFirstScreenViews() {
        firstScreen = findViewById(R.id.first_screen);
        secondScreen = findViewById(R.id.second_screen);
        houseImage = findViewById(R.id.initHouse);
        initTitleView = findViewById(R.id.initTitle);
        setupTermsText();
        initGoButton = findViewById(R.id.initBtnGo);
        loadingMessageView = findViewById(R.id.loading_msg);
        // Starts fully transparent, so no message text shows before the message loop runs.
        loadingMessageView.setAlpha(0);
        logoImage = findViewById(R.id.img);
    }

    private void setupTermsText() {
        termsTextView = findViewById(R.id.init_terms_text);


        // The links use the app's own URI scheme; their hosts, terms and privacy, are the page
        // names WebViewActivity checks when it is started with intent data.
        termsTextView.setText(Html.fromHtml("By continuing you accept our <a href=\"com.selsarix.i7launcher://terms\">terms</a>  and <a href=\"com.selsarix.i7launcher://privacy\">privacy policy</a> "));
        // Without LinkMovementMethod the link spans from Html.fromHtml would be drawn, but tapping
        // them would do nothing.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setLinksClickable(true);
    }

    /**
     * Each step starts from the end callback of the one before: welcome text slide, back
     * background slide, front background scale, new image scale, terms fade-in, then Go button
     * fade-in.
     */
    private void startWelcomeAnimation() {
        AnimationHelper.slideWithDelay(welcomeTextView, 0, 800, 0, 50, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                AnimationHelper.slideWithDelay(backBackgroundImage, 600, 800, 0, 50, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        AnimationHelper.createScaleAnimator(frontBackgroundImage, 400, 0, 1f, new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // The back image becomes visible only when the front scale starts,
                                // which is after the back slide has ended.
                                backBackgroundImage.setVisibility(View.VISIBLE);

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                AnimationHelper.createScaleAnimator(newImageView, 300, 0, 1f, new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        termsTextSecond.setVisibility(View.VISIBLE);
                                        // termsTextSecond is the view with ID init_terms_text, the
                                        // same one setupTermsText filled with the terms links.
                                        AnimationHelper.animateAlpha(termsTextSecond, 0, 300, 0f, 1f, new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                goButton.setVisibility(View.VISIBLE);
                                                AnimationHelper.fadeIn(goButton, 0, 600);
                                                // The click handler is attached only at the end of
                                                // the chain, so in this class a tap on Go does
                                                // nothing before the animations finish.
                                                goButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        AnimationHelper.fadeOut(firstStageLayout, 0, 300);
                                                        // Hidden straight after the fade call rather than in
                                                        // a callback; onIntroFadedOut hides it again later.
                                                        firstStageLayout.setVisibility(View.INVISIBLE);

                                                        fadeOutIntro();
                                                        // Sets the wallpaper at once without waiting for the
                                                        // intro fade to end.
                                                        startInstallTasks();

                                                    }
                                                });

                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }, new float[]{1.35f, 1f}).start();


                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }, new float[]{0.85f, 1f}).start();

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }, 0);
    }

    /**
     * Fades out four intro views; only the house image fade has a listener, so its end alone
     * triggers the switch to the second screen.
     */
    private void fadeOutIntro() {
        AnimationHelper.startAlphaAnimation(houseImage, 400, 1f, 0f, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onIntroFadedOut();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // initGoButton has the same ID as goButton, so this fades the button that was just tapped.
        AnimationHelper.startAlphaAnimation(initTitleView, 400, 1f, 0f, null);
        AnimationHelper.startAlphaAnimation(termsTextView, 400, 1f, 0f, null);
        AnimationHelper.startAlphaAnimation(initGoButton, 400, 1f, 0f, null);
    }


    private void onIntroFadedOut() {
        firstStageLayout.setVisibility(View.INVISIBLE);
        showSecondScreen();
    }

    private void showSecondScreen() {

        AnimationHelper.startFade(secondScreen, 500, 0f, 1f);

        AnimationHelper.slideWithDelay(secondStageTextView, 0, 800, 0, 150, null, 0);
        // Starts the message loop; messageAnimListener then keeps it going until every message has
        // been shown.
        animateMessageIn();
    }

    // Cycles through the loading messages: each one slides in, then out, then the next one follows
    private Animator.AnimatorListener messageAnimListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        // Trace with three messages: in and out at index 0, index becomes 1, in and out, index 2,
        // in and out, then index 3 equals the length and the loop ends in finishIfReady.
        @Override
        public void onAnimationEnd(Animator animation) {
            if (messageShowing) {
                animateMessageOut();
            } else {
                messageIndex++;
                if (messageIndex < loadingMessages.length) {
                    loadingMessageView.setText(loadingMessages[messageIndex]);
                    animateMessageIn();
                } else {
                    // Resets the message view to no extra layer now that no more slides will run
                    // on it.
                    loadingMessageView.setLayerType(View.LAYER_TYPE_NONE, null);
                    finishIfReady();
                }
            }
        }


        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * The flag is set before the slide starts, so the end callback sees true and follows with
     * animateMessageOut.
     */
    private void animateMessageIn() {
        messageShowing = true;
        AnimationHelper.slideIn(loadingMessageView, 200, 500, -100, 0, messageAnimListener);
    }

    private void animateMessageOut() {
        // Clearing the flag makes the next end callback move to the following message instead of
        // sliding out again.
        messageShowing = false;
        AnimationHelper.slideOut(loadingMessageView, 700, 300, 100, 0, messageAnimListener);
    }


    private void startInstallTasks() {
        DeviceUtils.setWallpaper(getApplicationContext());
    }

    /**
     * Queries the activities that appear in a launcher on the UI thread, then hands that list to
     * CategoryLoader on a new thread.
     */
    private void loadInstalledApps() {
        Crashlytics.setString(tag, "startLoadingAps");
        Logger.logAll(tag, "startLoadingAps");
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> intentApps = getPackageManager().queryIntentActivities(launcherIntent, 0);

        new Thread(new CategoryLoader(intentApps, new CategoryLoader.CategoryLoaderListener() {
            @Override
            public void onFinished() {
                Logger.logAll(tag, "onFinish");
                // Stored before home opens, so the next onCreate can take the shortcut to home
                // when the app groups are also present.
                PreferencesHelper.putPref(getString(R.string.key_install_finished), true);
                // appsLoaded is set on the UI thread, where finishIfReady reads it, so the two
                // sides cannot miss each other.
                runOnUiThread(openHomeRunnable);
            }
        })).start();
    }

    /**
     * Runs on the UI thread when the message loop ends. If the apps are already loaded, the logo
     * slides out before home opens; otherwise openHomeRunnable opens home later, without the logo
     * slide.
     */
    private void finishIfReady() {

        animationFinished = true;
        if (appsLoaded) {
            fadeLogoThenGoHome();
        }
    }

    /**
     * Runs on the UI thread from the loader callback and is the counterpart of finishIfReady: if
     * the message loop has already ended, home opens at once.
     */
    private Runnable openHomeRunnable = new Runnable() {
        @Override
        public void run() {
            appsLoaded = true;
            if (animationFinished) {
                launchHomeActivity();
            }
        }
    };

    /**
     * Home opens only from the slide's end callback, and the logo's layer type is cleared first.
     */
    private void fadeLogoThenGoHome() {
        Logger.logDebug("Go back");
        AnimationHelper.slideOut(logoImage, 0, 500, 500, 0, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                logoImage.setLayerType(View.LAYER_TYPE_NONE, null);
                launchHomeActivity();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Returns the themeid extra of the starting intent, or null when there is no intent or no such
     * extra; launchHomeActivity forwards it unchanged.
     */
    private String getThemeId() {
        String themeId = null;

        Intent intent = getIntent();
        if (intent == null) {
            Logger.logDebug("intent is null");
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                themeId = extras.getString("themeid", null);
            } else if (intent.hasExtra("themeid")) {
                themeId = intent.getStringExtra("themeid");
            }
        }

        return themeId;
    }

    private void launchHomeActivity() {
        // A HOME intent limited by setPackage to this package, so the app's own home activity is
        // chosen over any other installed launcher.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        homeIntent.putExtra("themeid", getThemeId());
        try {
            homeIntent.setPackage(getPackageName());
            startActivity(homeIntent);
        } catch (Exception e) {
            homeIntent.setComponent(new ComponentName(getApplicationContext(), MainActivity.class));
            startActivity(homeIntent);
        } finally {
            // finish runs in both cases, even if the fallback start throws, so this activity does
            // not remain behind home.
            finish();
        }
    }

    /**
     * init_terms_text and initBtnGo are also looked up in findFirstScreenViews, so termsTextSecond
     * and goButton are the same views as termsTextView and initGoButton.
     */
    private void findSecondStageViews() {
        welcomeTextView = findViewById(R.id.welcomeText);
        termsTextSecond = findViewById(R.id.init_terms_text);
        backBackgroundImage = findViewById(R.id.backBackground);
        frontBackgroundImage = findViewById(R.id.frontBackgrond);
        newImageView = findViewById(R.id.newImage);
        goButton = findViewById(R.id.initBtnGo);
        firstStageLayout = findViewById(R.id.firstStageLoadingLayout);
        secondStageTextView = findViewById(R.id.secondAnimationMainTextView);
    }

}
