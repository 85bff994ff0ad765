/*
 * Shows a boost-complete dialog with the amount of freed memory, then animates it in three chained
 * steps: background fade, top panel slide, bottom ad panel scale. While that runs, loadAd requests
 * a Facebook native ad for the bottom panel. If that ad errors, or has not loaded within 1300 ms,
 * showStartAppAd swaps the bottomDialog field to a StartApp container. The flags facebookAdLoaded
 * and startAppShown decide which network keeps the panel. animationStep tells onAnimationEnd which
 * step just finished.
 */
package com.selsarix.i7launcher.ui.activities.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.AnimationHelper;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.startapp.android.publish.nativead.NativeAdDetails;

import java.util.ArrayList;
import java.util.Random;

/**
 * Acts as its own animator listener, banner click listener and Facebook ad listener, so every
 * callback shares the fields below.
 */
public class BoosterDialogActivity extends AppCompatActivity implements Animator.AnimatorListener, View.OnClickListener, AdListener {
    private View topDialog;
    private View bottomDialog;
    /**
     * Holds 0 while the background fade runs, 1 while the top panel slides, and 2 once the
     * sequence is done.
     */
    private int animationStep;
    private NativeAd facebookAd;
    private Handler handler;
    private boolean facebookAdLoaded;
    private AdChoicesView adChoicesView;
    private boolean startAppShown;
    private View closeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "BoosterDialogActivity");
        setContentView(R.layout.activity_boost_complete);

        String receivedFreedMemory = getIntent().getStringExtra("extraStringFreed");
        if (receivedFreedMemory == null) {
            // When the extra is missing, shows a random figure: nextInt(50) yields 0..49, so the
            // text reads 200..249.
            receivedFreedMemory = Integer.toString(new Random().nextInt(50) + 200);
        }
        ((TextView) findViewById(R.id.text_view_freed_ram)).setText(receivedFreedMemory + " ");

        closeView = findViewById(R.id.helper_x);
        // Four seconds after creation, closes the activity if the current bottom panel is GONE, as
        // the no-network branch of loadAd leaves it; otherwise it only reveals the close button.
        closeView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bottomDialog.getVisibility() == View.GONE) closeBanner(null);
                else closeView.setVisibility(View.VISIBLE);
            }
        }, 4000);

        // The handler must exist before loadAd, which posts the StartApp fallback to it.
        handler = new Handler();
        topDialog = findViewById(R.id.top_dialog);
        bottomDialog = findViewById(R.id.bottom_dialog);
        // loadAd runs before the animation starts, so a GONE bottom panel is already known when
        // step 1 of onAnimationEnd checks it.
        loadAd();
        fadeInBackground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Counts each time this activity stops, starting from 0 when the preference is absent.
        PreferencesHelper.putPref(R.string.key_booster_clicked, PreferencesHelper.getInt(R.string.key_booster_clicked, 0) + 1);
        // Drops the StartApp fallback posted by loadAd. The 4 s timer was posted on closeView,
        // not this handler, so it is not removed here.
        handler.removeCallbacksAndMessages(null);
    }

    private void fadeInBackground() {
        ObjectAnimator animator;
        animationStep = 0;
        animator = ObjectAnimator
                .ofPropertyValuesHolder(findViewById(R.id.root).getBackground(), PropertyValuesHolder
                        .ofInt("alpha", 0, 178)).setDuration(500);
        animator.addListener(this);
        animator.start();
    }

    /**
     * Takes a View so it fits a click handler; the 4 s timer calls it with null.
     */
    public void closeBanner(View view) {
        setResult(RESULT_OK);
        finish();
    }

    private void loadAd() {
        if (DeviceUtils.isNetworkAvailable(this)) {
            facebookAd = new NativeAd(this, "1726339430911471_1726549880890426");
            facebookAd.setAdListener(this);
            facebookAd.loadAd();
            // Falls back to StartApp after 1300 ms unless Facebook has loaded or StartApp is
            // already shown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!facebookAdLoaded && !startAppShown) showStartAppAd();
                }
            }, 1300L);
        } else { // no internet
            Logger.logDebug("no internet");
            // Without a network, no ad is requested: the bottom panel is hidden for good and the
            // top panel uses its no-internet background.
            bottomDialog.setVisibility(View.GONE);
            topDialog.setBackgroundDrawable(getResources().getDrawable(R.drawable.boost_dialog_top_no_internt));
        }
    }

    private void showStartAppAd() {
        Logger.logDebug("switching to startApp");
        startAppShown = true;
        // Reads the old panel's visibility before the field is repointed. The StartApp container
        // shows at once only if the entrance animation already revealed the old panel. Otherwise
        // it stays INVISIBLE (not GONE), so step 1 still reveals and scales it.
        boolean visible = (bottomDialog.getVisibility() == View.VISIBLE);
        bottomDialog = findViewById(R.id.start_app_container);
        bottomDialog.setVisibility(visible? View.VISIBLE : View.INVISIBLE);
        ArrayList<NativeAdDetails> nativeAdDetails = AdManager.getNativeAds(this, 1);
        // Fills the banner only when exactly one StartApp ad comes back; otherwise the container
        // stays empty.
        if (nativeAdDetails.size() == 1) {
            NativeAdDetails nativeAd = nativeAdDetails.get(0);
            ImageView banner = bottomDialog.findViewById(R.id.start_app_banner);
            // onClick reads this tag to report the click to StartApp.
            banner.setTag(R.string.tag_banner_click, nativeAd);
            banner.setOnClickListener(this);
            Picasso.with(this).load(nativeAd.getImageUrl() == null ? null : Uri.parse(nativeAd.getImageUrl())).into(banner, new Callback() {
                @Override
                public void onSuccess() {
                    // Looks up the Facebook panel by id, because the bottomDialog field now points
                    // at the StartApp container.
                    findViewById(R.id.bottom_dialog).setVisibility(View.GONE);
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    //*******************************  Facebook ***************************************************//
    @Override
    public void onError(Ad ad, AdError adError) {
        ad.destroy();
        if (!startAppShown) showStartAppAd();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Logger.logDebug("Facebook ad loaded");
        // If StartApp already took the panel, a late Facebook ad is discarded.
        if (startAppShown) ad.destroy();
        else if (facebookAd != null && facebookAd == ad) {
            facebookAdLoaded = true;
            // Clears any earlier registration before the panel is registered again below.
            facebookAd.unregisterView();

            MediaView nativeAdMedia = bottomDialog.findViewById(R.id.native_ad_media);
            ImageView nativeAdIcon = bottomDialog.findViewById(R.id.native_ad_icon);
            TextView nativeAdTitle = bottomDialog.findViewById(R.id.native_ad_title);

            nativeAdIcon.bringToFront();
            nativeAdTitle.setText(facebookAd.getAdBody());

            NativeAd.downloadAndDisplayImage(facebookAd.getAdIcon(), nativeAdIcon);

            if (nativeAdMedia != null) {
                nativeAdMedia.setAutoplay(false);
                nativeAdMedia.setNativeAd(facebookAd);
            }
            // Adds the AdChoices view only once, at index 0 of the top panel, which therefore must
            // be a ViewGroup.
            if (adChoicesView == null) {
                adChoicesView = new AdChoicesView(this, facebookAd, true);
                ((ViewGroup) topDialog).addView(adChoicesView, 0);
            }

            facebookAd.registerViewForInteraction(bottomDialog);
        } else {
            ad.destroy();
            showStartAppAd();
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        ad.destroy();
    }

    //********************************* Animation ************************************************//
    @Override
    public void onAnimationStart(Animator animation) {
        switch (animationStep) {
            case 0:
                break;
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Step 0 reveals the top panel and starts its slide, which reports back here. Step 1
        // reveals and scales the bottom panel unless it is GONE; that animator has no listener, so
        // step 2 is final.
        switch (animationStep) {
            case 0:
                animationStep = 1;
                topDialog.setVisibility(View.VISIBLE);
                AnimatorSet set = AnimationHelper.translateXY(topDialog, 150, 0, 1, 1, 50, 1);
                set.addListener(this);
                set.start();
                break;
            case 1:
                animationStep = 2;
                if (bottomDialog.getVisibility() != View.GONE) {
                    bottomDialog.setVisibility(View.VISIBLE);
                    AnimationHelper.scaleYFromPivot(bottomDialog, 300, 0, 0, 0, 1).start();
                }
                break;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onClick(View v) {
        // Only the StartApp banner carries this tag; other views are ignored.
        Object tag = v.getTag(R.string.tag_banner_click);
        if (tag instanceof NativeAdDetails) {
            ((NativeAdDetails) tag).sendClick(v.getContext());
        }
    }
}
