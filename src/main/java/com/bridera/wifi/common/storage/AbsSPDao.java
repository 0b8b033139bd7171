/*
 * Provides typed get and put methods over one private SharedPreferences file. Subclasses pick the
 * file name, so two stores with the same name share their keys.
 */
package com.bridera.wifi.common.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the preference stores: one private SharedPreferences file per name, written with apply.
 */
public abstract class AbsSPDao {
    private SharedPreferences preferences;

    public AbsSPDao(Context context, String name) {
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // Each put opens its own editor. apply makes the new value visible to later gets at once
        // but writes it to disk in the background, so nothing reports a failed write.
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
