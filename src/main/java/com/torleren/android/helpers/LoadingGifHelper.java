package com.torleren.android.helpers;

import android.view.View;

/**
 * Shows and hides a screen's loader overlay (the gif* layouts).
 */
public class LoadingGifHelper {
    public static void LoadingAc(View loader) {
        loader.setVisibility(View.VISIBLE);
    }

    public static void LoadingKapa(View loader) {
        loader.setVisibility(View.GONE);
    }
}
