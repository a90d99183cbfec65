/*
 * Wraps the default shared preferences for string settings. Each getInstance call builds a new
 * wrapper over the same preferences, so instances need not be kept.
 */
package com.zennotec.voicecalculator.gcm_notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * String settings in the default shared preferences; an unset key reads as "".
 */
public class PreferencesUtils {
    private final SharedPreferences preferences;

    private PreferencesUtils(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PreferencesUtils getInstance(Context context) {
        return new PreferencesUtils(context);
    }

    public String getPrefString(String key) {
        return preferences.getString(key, "");
    }

    public void setPrefString(String key, String value) {
        // apply updates memory at once and saves to disk in the background.
        preferences.edit().putString(key, value).apply();
    }
}
