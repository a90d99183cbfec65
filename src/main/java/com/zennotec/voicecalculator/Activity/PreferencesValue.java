/*
 * Reads and writes boolean settings in the app's default shared preferences. An unset key reads as
 * false, and writes use apply, which updates memory at once and saves to disk in the background.
 */
package com.zennotec.voicecalculator.Activity;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Boolean settings, such as "SPEECH", in the default shared preferences.
 */
public class PreferencesValue {

    public static boolean getbooleanItem(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void setbooleanItem(String key, boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
