package com.quatelix.ota.util;

import android.os.SystemProperties;

/**
 * Reads system properties (android.os.SystemProperties, a hidden platform API).
 */
public class RsSystemProperties {

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }
}
