package com.torleren.android.helpers;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import java.util.Locale;

/**
 * Applies the app language (set at start from UserHelper) to the application and to every
 * activity, which calls updateConfig(this) from its constructor.
 */
public class LocaleUtils {
    private static Locale sLocale;

    /** The app language, with the device's country kept (the register form's dial code follows it). */
    public static void setLocale(Locale locale) {
        sLocale = new Locale(locale.getLanguage(), Locale.getDefault().getCountry());
        Locale.setDefault(sLocale);
    }

    /**
     * Must run before the activity's resources are first used, hence from its constructor.
     */
    public static void updateConfig(ContextThemeWrapper wrapper) {
        if (sLocale != null) {
            Configuration configuration = new Configuration();
            configuration.setLocale(sLocale);
            wrapper.applyOverrideConfiguration(configuration);
        }
    }

    public static void updateConfig(Application app, Configuration configuration) {
        if (sLocale != null) {
            Configuration config = new Configuration(configuration);
            config.setLocale(sLocale);
            Resources res = app.getBaseContext().getResources();
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
