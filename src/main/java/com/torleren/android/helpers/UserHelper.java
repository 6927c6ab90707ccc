package com.torleren.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The signed-in rider's cached data, kept in the same shared preferences as the token.
 */
public class UserHelper {
    private static final String KEY_FULL_NAME = "fullName";
    private static final String KEY_PROFILE_IMAGE = "profileImage";
    private static final String KEY_ACTIVATED = "activated";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_COMMENT_SHOW = "commentShow";
    private static final String KEY_NOTIF_COUNT = "notifCount";
    private static final String KEY_LOCALE = "locale";

    private static SharedPreferences prefs(Context context) {
        return TokenHelper.prefs(context);
    }

    public static String getFullName(Context context) {
        return prefs(context).getString(KEY_FULL_NAME, "");
    }

    public static void setFullName(Context context, String fullName) {
        prefs(context).edit().putString(KEY_FULL_NAME, fullName).apply();
    }

    /**
     * The profile image URL, or null when none is stored.
     */
    public static String getProfileImage(Context context) {
        return prefs(context).getString(KEY_PROFILE_IMAGE, null);
    }

    public static void setProfileImage(Context context, String url) {
        prefs(context).edit().putString(KEY_PROFILE_IMAGE, url).apply();
    }

    public static boolean getActivated(Context context) {
        return prefs(context).getBoolean(KEY_ACTIVATED, false);
    }

    public static void setActivated(Context context, boolean activated) {
        prefs(context).edit().putBoolean(KEY_ACTIVATED, activated).apply();
    }

    public static String getPhone(Context context) {
        return prefs(context).getString(KEY_PHONE, "");
    }

    public static void setPhone(Context context, String phone) {
        prefs(context).edit().putString(KEY_PHONE, phone).apply();
    }

    /**
     * Whether the rider's name is shown with the reviews they write. On by default.
     */
    public static boolean getCommentShow(Context context) {
        return prefs(context).getBoolean(KEY_COMMENT_SHOW, true);
    }

    public static void setCommentShow(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_COMMENT_SHOW, show).apply();
    }

    public static void setNotifCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_NOTIF_COUNT, count).apply();
    }

    /**
     * The app language: "en", "nl" or "tr". Until one is chosen it is the device language when
     * that is one of them, else "en".
     */
    public static String getLocale(Context context) {
        String locale = prefs(context).getString(KEY_LOCALE, null);
        if (isSupported(locale)) return locale;
        String device = Locale.getDefault().getLanguage();
        return isSupported(device) ? device : "en";
    }

    /**
     * Stores the language and makes it the one LocaleUtils applies to the next activities.
     */
    public static void setLocale(Context context, String locale) {
        prefs(context).edit().putString(KEY_LOCALE, locale).apply();
        LocaleUtils.setLocale(new Locale(locale));
    }

    /**
     * Clears the stored user data and token. The chosen language stays.
     */
    public static void logout(Context context) {
        prefs(context).edit()
                .remove(TokenHelper.KEY_TOKEN)
                .remove(KEY_FULL_NAME)
                .remove(KEY_PROFILE_IMAGE)
                .remove(KEY_ACTIVATED)
                .remove(KEY_PHONE)
                .remove(KEY_COMMENT_SHOW)
                .remove(KEY_NOTIF_COUNT)
                .apply();
    }

    private static boolean isSupported(String locale) {
        return "en".equals(locale) || "nl".equals(locale) || "tr".equals(locale);
    }
}
