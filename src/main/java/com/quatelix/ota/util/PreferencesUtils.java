package com.quatelix.ota.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK settings kept in the private preferences file "rs_ota_prefs".
 */
public class PreferencesUtils {

    public static final String PREFERENCE_NAME = "rs_ota_prefs";

    private static SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key.
     */
    public static boolean putString(Context context, String key, String value) {
        return getSP(context).edit().putString(key, value).commit();
    }

    /**
     * Null when the key is not stored.
     */
    public static String getString(Context context, String key) {
        return getSP(context).getString(key, null);
    }

    public static boolean putInt(Context context, String key, int value) {
        return getSP(context).edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getSP(context).getInt(key, defaultValue);
    }
}
