/*
 * Wraps one private SharedPreferences file in static helpers; init must run before any getter or
 * setter, or preferences is still null.
 */
package com.bravovio.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored preferences. The app's Application hands over its context once at start.
 */
public class PreferenceUtils {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("bravovio_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        // apply saves asynchronously, and getString sees the new value right away.
        preferences.edit().putString(key, value).apply();
    }
}
