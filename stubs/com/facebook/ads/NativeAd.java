package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

// Stand-in for Facebook Audience Network's NativeAd. It never loads an ad.
public class NativeAd implements Ad {

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * No ad ever arrives, so the listener hears nothing.
     */
    public void loadAd() {
    }

    public void unregisterView() {
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public void registerViewForInteraction(View view) {
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    @Override
    public void destroy() {
    }

    public static class Image {

        public String getUrl() {
            return null;
        }
    }
}
