package com.google.android.gms.common;

import android.content.Context;

// Stand-in for Google Play services' availability check; it always answers that Play services are missing.
public class GoogleApiAvailability {

    /**
     * The SDK's SERVICE_MISSING code.
     */
    private static final int SERVICE_MISSING = 1;

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
