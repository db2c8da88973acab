/*
 * Wraps one SharedPreferences file, "PyzePrefs", opened in private mode from PyzeCore's context,
 * behind typed get and put overloads. The file is looked up on every call, so PyzeCore must
 * already hold a context before first use. Writes use apply, which updates the in-memory values at
 * once and saves them to disk in the background.
 */
package com.valravik.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravik.android.PyzeCore;

/**
 * The SDK's persisted key-value store: the SharedPreferences of the core context.
 */
public class PrefsStore {
    private static final PrefsStore instance = new PrefsStore();

    public static PrefsStore getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return PyzeCore.getContext().getSharedPreferences("PyzePrefs", Context.MODE_PRIVATE);
    }

    /**
     * The overload is picked by the static type of the default: get(key, 0) calls the int version.
     * A value stored with put(key, 5L) must therefore be read with a long default, or
     * SharedPreferences throws ClassCastException.
     */
    public long get(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public int get(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public boolean get(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public float get(String key, float defaultValue) {
        return prefs().getFloat(key, defaultValue);
    }

    public String get(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public void put(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public void put(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void put(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * Removes every key, including the "setUserOptOut" flag that PyzePost checks before sending.
     */
    public void clear() {
        prefs().edit().clear().apply();
    }
}
