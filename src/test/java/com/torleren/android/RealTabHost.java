package com.torleren.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list and finds the TabWidget only through an
 * Activity context, so a TabHost inflated in a fragment (trip, offer detail) gets none. This shadow
 * replaces it and lets the real TabHost run (registered in robolectric.properties).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /** Likewise for TabSpec, whose Robolectric shadow keeps the indicator to itself. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
