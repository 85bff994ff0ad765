/*
 * Shows one Facebook native ad in its own layout and closes itself when none arrives. onCreate
 * starts loading with this activity as the listener and posts a 1.5-second check, which finishes
 * the activity unless onAdLoaded has set adLoaded first. An error finishes it at once. On load,
 * the title, rounded icon, media and AdChoices view are filled in, and the banner container is
 * registered so that taps reach the ad.
 */
package com.selsarix.i7launcher.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.ui.transform.picasso.RoundedPaletteTransformation;

public class FacebookActivity extends AppCompatActivity implements View.OnClickListener, AdListener {

    /**
     * Only onAdLoaded sets this, and the delayed check reads it to decide whether to close.
     */
    private boolean adLoaded;
    private Handler handler;

    private NativeAd nativeAd;
    private AdChoicesView adChoicesView;
    private ViewGroup bannerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "FACEBOOK_AD");
        setContentView(R.layout.activity_facebook);
        handler = new Handler();
        loadAd();
        findViewById(R.id.button_x).setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the pending timeout keeps it from finishing the activity after it has stopped.
        handler.removeCallbacksAndMessages(null);
    }

    public void closeBanner(View view) {
        // Reports RESULT_OK to a caller that started this activity for a result; the other ways
        // out leave the default result.
        setResult(RESULT_OK);
        finish();
    }

    private void loadAd() {
        // Create a native ad request with a unique placement ID.
        nativeAd = new NativeAd(this, "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(this);

        // Request an ad
        nativeAd.loadAd();
        // after 1.5 seconds if ad was not loaded, close the activity
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!adLoaded) {
                    finish();
                }
            }
        }, 1500);
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Ad error callback
        ad.destroy();
        finish();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        adLoaded = true;
        // Prepare the Icon ImageView
        bannerContainer = findViewById(R.id.banner_container);
        MediaView nativeAdMedia = bannerContainer.findViewById(R.id.native_ad_media);
        ImageView nativeAdIcon = findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = findViewById(R.id.native_ad_title);

        // Setting the Text
        nativeAdTitle.setText(nativeAd.getAdTitle());

        // Downloading and setting the ad icon.
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        Picasso
                .with(this)
                .load(adIcon.getUrl())
                .transform(new RoundedPaletteTransformation(10, 0))
                .into(nativeAdIcon);

        // Downloading and setting the ad media.
        if (nativeAdMedia != null) {
            // With autoplay off, the media does not play by itself.
            nativeAdMedia.setAutoplay(false);
            nativeAdMedia.setNativeAd(nativeAd);
        }

        // Creating the AdChoices view and adding it as first element of the container
        if (adChoicesView == null) {
            adChoicesView = new AdChoicesView(this, nativeAd, true);
            bannerContainer.addView(adChoicesView, 0);
            adChoicesView.bringToFront();
        }
        // Register the container for ad interaction
        nativeAd.registerViewForInteraction(bannerContainer);
    }

    @Override
    public void onAdClicked(Ad ad) {
        ad.destroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_x) {
            finish();
        } else {
            // Clicks from any view other than the close button are passed on to the registered
            // container.
            bannerContainer.callOnClick();
        }
    }
}
