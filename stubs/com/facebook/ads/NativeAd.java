package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

// Stand-in for Facebook Audience Network's NativeAd; the letters are obfuscated names. It never loads an ad.
public class NativeAd implements Ad {

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Load request: no ad ever arrives, so the listener hears nothing.
     */
    public void c() {
    }

    public void p() {
    }

    /**
     * Title text.
     */
    public String g() {
        return null;
    }

    /**
     * Title text.
     */
    public String h() {
        return null;
    }

    /**
     * Icon.
     */
    public Image e() {
        return null;
    }

    public void registerViewForInteraction(View view) {
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    @Override
    public void a() {
    }

    public static class Image {

        /**
         * Image url.
         */
        public String a() {
            return null;
        }
    }
}
