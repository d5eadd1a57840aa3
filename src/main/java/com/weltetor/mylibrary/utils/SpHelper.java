/*
 * Holds one process-wide handle to the app's private "mylibrary_sp" preferences file, opened by
 * init, and wraps boolean and string reads and writes on it.
 */
package com.weltetor.mylibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences, kept in one SharedPreferences file of the app.
 */
public class SpHelper {

    private static final SpHelper INSTANCE = new SpHelper();

    private SharedPreferences sp;

    public static SpHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before any getter or setter, because they all use sp; calling it again reopens the
     * same file.
     */
    public void init(Context context) {
        sp = context.getSharedPreferences("mylibrary_sp", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void setString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
}
