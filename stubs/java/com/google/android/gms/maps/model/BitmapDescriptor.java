// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API):
// remembers the drawable resource a marker icon was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in only: the drawable resource id of the icon. */
    public int getResourceId() {
        return resourceId;
    }
}
