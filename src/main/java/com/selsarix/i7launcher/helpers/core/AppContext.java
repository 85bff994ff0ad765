/*
 * Keeps a single shared instance, created on the first getInstance call, that holds a Context;
 * getContext returns null until setContext has been called.
 */
package com.selsarix.i7launcher.helpers.core;

import android.content.Context;
import android.util.Log;

public class AppContext {
    private static AppContext instance;
    private Context context;

    public static AppContext getInstance() {
        if (instance == null) {
            Log.d("ZAQ", "creating MyApllication context");
            instance = new AppContext();
        }
        return instance;
    }

    public void setContext(Context pContext) {
        // Replaces any Context set earlier.
        context = pContext;
    }

    public Context getContext() {
        return context;
    }
}
