package com.branovel.copy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads text values from the app's default preferences. A key that was never stored reads as "".
 */
public class PrefsManager {
    private final SharedPreferences prefs;

    public PrefsManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getStringPreference(Context context, String key) {
        return prefs.getString(key, "");
    }
}
