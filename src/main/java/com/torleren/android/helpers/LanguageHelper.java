package com.torleren.android.helpers;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageHelper {
    /**
     * The given resources' configuration with its language changed to the given one ("en", "nl"
     * or "tr"). The caller applies it.
     */
    public static Configuration changeLocale(Resources res, String locale) {
        Configuration configuration = new Configuration(res.getConfiguration());
        configuration.setLocale(new Locale(locale));
        return configuration;
    }
}
