/*
 * Reads and writes values in the default SharedPreferences of the Context stored in AppContext, so
 * AppContext.setContext must have run before any call. Each int-key overload turns a string
 * resource id into the key text and otherwise behaves like its String-key twin. Writes choose the
 * typed put from the value's runtime class and commit synchronously.
 */
package com.selsarix.i7launcher.helpers.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.core.logging.Logger;

/**
 * A helper to simplify the work with SharedPreferences
 */
public class PreferencesHelper {

    /**
     * The resource id is resolved first; an unknown id makes getString throw
     * Resources.NotFoundException before anything is written.
     */
    public static void putPref(int pPreferenceKey, Object pValue) {
        Context context = AppContext.getInstance().getContext();
        String preferenceKey = context.getString(pPreferenceKey);
        putPref(preferenceKey, pValue);
    }

    public static void putPref(String pPreferenceKey, Object pValue) {
        Context context = AppContext.getInstance().getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The branches are checked in this order; a null value or any other type, such as Double,
        // matches none of them, so nothing is stored and the call only reaches Logger.logError.
        if (pValue instanceof String) {
            // commit writes synchronously and its boolean result is ignored; each branch opens its
            // own editor.
            preferences.edit().putString(pPreferenceKey, (String) pValue).commit();
        } else if (pValue instanceof Integer) {
            preferences.edit().putInt(pPreferenceKey, (Integer) pValue).commit();
        } else if (pValue instanceof Boolean) {
            preferences.edit().putBoolean(pPreferenceKey, (Boolean) pValue).commit();
        } else if (pValue instanceof Float) {
            preferences.edit().putFloat(pPreferenceKey, (Float) pValue).commit();
        } else if (pValue instanceof Long) {
            preferences.edit().putLong(pPreferenceKey, (Long) pValue).commit();
        } else {
            Logger.logError("UNKNOWN TYPE OF VALUE");
        }
    }

    /**
     * Returns pDefaultValue when the key is absent; a value stored under that key with another
     * type makes SharedPreferences throw ClassCastException.
     */
    public static String getString(int pPreferenceKey, String pDefaultValue) {
        Context context = AppContext.getInstance().getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(pPreferenceKey), pDefaultValue);
    }

    public static String getString(String pKey, String pDefaultValue) {
        Context context = AppContext.getInstance().getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getString(pKey, pDefaultValue);
    }

    /**
     * The overloads taking an int use a string resource id for the key; those taking a String take
     * the key text directly.
     */
    public static int getInt(int pPreferenceKey, int pDefaultValue) {
        Context context = AppContext.getInstance().getContext();
        // Example: with nothing saved under the key, getInt(id, -1) returns -1, which callers can
        // read as no setting.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(pPreferenceKey), pDefaultValue);
    }

    public static int getInt(String pKey, int pDefaultValue) {
        Context context = AppContext.getInstance().getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(pKey, pDefaultValue);
    }

    public static boolean getBoolean(int pPreferenceKey, boolean pDefaultValue) {
        Context context = AppContext.getInstance().getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(pPreferenceKey), pDefaultValue);
    }

    public static boolean getBoolean(String pKey, boolean pDefaultValue) {
        Context context = AppContext.getInstance().getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(pKey, pDefaultValue);
    }

    public static long getLong(int pPreferenceKey, long pDefaultValue) {
        Context context = AppContext.getInstance().getContext();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Only a resource lookup failure is caught, and the result is then pDefaultValue; a
        // ClassCastException from a value of the wrong type still propagates.
        try {
            pDefaultValue = pref.getLong(context.getString(pPreferenceKey), pDefaultValue);
        } catch (Resources.NotFoundException pE) {
        }
        return pDefaultValue;
    }

    public static long getLong(String pKey, long pDefaultValue) {
        Context context = AppContext.getInstance().getContext();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // With a String key no resource is resolved, and an absent key yields pDefaultValue.
            pDefaultValue = pref.getLong(pKey, pDefaultValue);
        } catch (Resources.NotFoundException pE) {
        }
        return pDefaultValue;
    }

    /**
     * Removing a key that does not exist leaves the preferences unchanged; the removal is
     * committed synchronously.
     */
    public static void removePref(String pRemoveKey) {
        PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext())
                .edit()
                .remove(pRemoveKey)
                .commit();
    }
}
