/*
 * Typed get and put calls for int and boolean keys, each fetching the default SharedPreferences
 * again from the given context.
 */
package com.bribenor.android.lwpfavorite.wallpaper.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default shared preferences, where LiveService listens for them.
 */
public final class Prefs {

    private Prefs() {
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        // defaultValue comes back only when the key is absent.
        return preferences(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        // apply updates the in-memory values at once and writes to disk later, so a getInt right
        // after sees the new value.
        preferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
