package com.selsarix.i7launcher.helpers;

import android.content.Context;

import com.selsarix.i7launcher.helpers.util.PreferencesHelper;

/**
 * Install-time facts and the hide-apps intro flag.
 */
public class LauncherSetup {

    private static final String INSTALL_TIME = "installTime";

    /**
     * Stores the time of the first start; later starts keep it.
     */
    public static void recordInstallTime() {
        if (PreferencesHelper.getLong(INSTALL_TIME, -1L) == -1L) {
            PreferencesHelper.putPref(INSTALL_TIME, System.currentTimeMillis());
        }
    }

    /**
     * True while the hide-apps intro is still due: HideAppsIntroActivity stores
     * "isHideAppsTutorial" false once it was seen.
     */
    public static boolean isAppsTutorialHidden(Context context) {
        return PreferencesHelper.getBoolean("isHideAppsTutorial", true);
    }
}
