package com.torleren.android.helpers;

import android.content.Context;

public class DimensionHelper {
    /** Pixels for the given density-independent pixels on this screen. */
    public static float pixelFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
