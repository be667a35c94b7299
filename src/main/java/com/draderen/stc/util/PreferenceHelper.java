/*
 * Static helpers that store and read boolean and long values in the app's default
 * SharedPreferences; the overload used follows the value's type.
 */
package com.draderen.stc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putToPreference(Context context, String key, boolean value) {
        // apply writes to disk in the background, but a get that follows sees the new value at
        // once.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putToPreference(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * If the key was stored with the long setter, SharedPreferences throws ClassCastException here
     * instead of returning the default; the long getter does the same for a boolean.
     */
    public static boolean getFromPreference(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static long getFromPreference(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }
}
