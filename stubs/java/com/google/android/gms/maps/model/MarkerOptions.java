// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps Android API).
package com.google.android.gms.maps.model;

/**
 * Unlike Google's, keeps only position and icon.
 */
public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
