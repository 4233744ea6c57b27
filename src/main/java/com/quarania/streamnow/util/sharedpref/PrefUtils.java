package com.quarania.streamnow.util.sharedpref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences. The sign-in, which is not part of this code, stores the user's
 * userId, session_token, name and picture here.
 */
public class PrefUtils {
    public static final String PREF_NAME = "streamnow_prefs";
    private final SharedPreferences preferences;

    private PrefUtils(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static PrefUtils getInstance(Context context) {
        return new PrefUtils(context);
    }

    public int getIntValue(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String getStringValue(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
