package com.blankj.utilcode.util;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * Stand-in for utilcode (com.blankj:utilcode), which is not served before AndroidX: only the
 * members this app calls.
 */
public final class SPUtils {

    private final SharedPreferences sp;

    private SPUtils() {
        sp = Utils.getApp().getSharedPreferences("spUtils", Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a new wrapper over the same file, whereas utilcode caches one per name.
     */
    public static SPUtils getInstance() {
        return new SPUtils();
    }

    public void put(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return sp.getLong(key, defaultValue);
    }
}
