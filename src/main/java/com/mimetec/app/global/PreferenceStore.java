/*
 * Wraps a named SharedPreferences file in typed getters and setters; the shared instance uses
 * app_prefs and subclasses pass their own file name. Each call looks the file up again through the
 * context in AppContextHolder, so no call may come before the Application has set that context.
 */
package com.mimetec.app.global;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences. Other stores reuse it over a SharedPreferences file of their own.
 */
public class PreferenceStore {

    private static final PreferenceStore instance = new PreferenceStore("app_prefs");

    private final String name;

    protected PreferenceStore(String name) {
        this.name = name;
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    /**
     * Writes use apply(), so a later read in this process sees the value at once while the disk
     * write finishes in the background.
     */
    private SharedPreferences prefs() {
        return AppContextHolder.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
