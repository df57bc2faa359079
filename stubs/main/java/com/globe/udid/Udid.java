package com.globe.udid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the outside com.globe.udid library, which can't be had here: gives the device a
 * stable id, made once and kept in the app's preferences (32 hex characters).
 */
public class Udid {
    public static synchronized String getUdid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("udid", Context.MODE_PRIVATE);
        String id = sp.getString("udid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("udid", id).apply();
        }
        return id;
    }
}
