/*
 * Offers an init hook for the Application; its body is empty, so calling it has no effect.
 */
package com.selsarix.i7launcher.helpers.core.logging;

import android.app.Application;

public class AppInitializer {

    public static void init(Application pApplication) {
    }
}
