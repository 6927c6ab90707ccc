package com.torleren.android.helpers;

import android.content.Context;

public class EnumHelper {
    private static final int PHOTO_COLUMNS = 3;

    /** Side in pixels of a square photo tile: the screen width shared by the grid's columns. */
    public static int WidthGonder(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels / PHOTO_COLUMNS;
    }
}
