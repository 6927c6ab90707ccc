package com.torleren.android.helpers;

import android.app.Activity;
import android.content.Context;

public class RefreshHelper {
    /**
     * Whether a fragment's activity and context are still usable for updating its views after
     * an asynchronous answer: both present (the fragment is attached) and the activity not
     * finishing.
     */
    public static boolean isOkey(Activity activity, Context context) {
        return activity != null && context != null && !activity.isFinishing();
    }
}
