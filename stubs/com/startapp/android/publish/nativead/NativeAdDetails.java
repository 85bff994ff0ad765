package com.startapp.android.publish.nativead;

import android.content.Context;

// Stand-in for StartApp's native ad data. A test builds it with its own values and reads the counters.
public class NativeAdDetails {

    private final String packageName;
    private final String title;
    private final String imageUrl;
    private final float rating;
    private final String category;

    public int clickCount;
    public int impressionCount;

    public NativeAdDetails(String packageName, String title, String imageUrl, float rating, String category) {
        this.packageName = packageName;
        this.title = title;
        this.imageUrl = imageUrl;
        this.rating = rating;
        this.category = category;
    }

    /**
     * Spelled as in the SDK.
     */
    public String getPackacgeName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public float getRating() {
        return rating;
    }

    public String getCategory() {
        return category;
    }

    public void sendClick(Context context) {
        clickCount++;
    }

    public void sendImpression(Context context) {
        impressionCount++;
    }
}
