package com.torleren.android.helpers;

import android.content.Context;

public class ResourcesHelper {
    /**
     * The text of the string resource with the given name, or the fallback when there is none.
     */
    public static String getResourcesString(Context context, String name, String fallback) {
        if (context == null || name == null || name.isEmpty()) return fallback;
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fallback;
    }
}
