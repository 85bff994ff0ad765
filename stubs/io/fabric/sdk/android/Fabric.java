package io.fabric.sdk.android;

import android.content.Context;

// Stand-in for the Fabric SDK entry point; it starts nothing.
public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
