package com.torleren.android.helpers;

import android.content.Context;

import com.torleren.android.R;

public class ErrorHelper {
    /**
     * The text for a server error: string resource error_<code>, else the given message, else
     * the general error. Shown in an alert when show is true, and returned.
     */
    public static String getErrorString(Context context, int code, String message, boolean show) {
        String text = ResourcesHelper.getResourcesString(context, "error_" + code, null);
        if (text == null) text = message;
        if (text == null || text.trim().isEmpty()) text = context.getString(R.string.error_general);
        if (show) {
            AlertHelper.show(context, context.getString(R.string.dikkat), text);
        }
        return text;
    }
}
