package com.torleren.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the rider's API token in the app's shared preferences.
 */
public class TokenHelper {
    static final String PREFS = "TutusPrefs";
    static final String KEY_TOKEN = "token";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored token, or null when there is none.
     */
    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public static void setToken(Context context, String token) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
    }
}
