// Stand-in for com.google.android.gms.location.places.Place (Google Places API for Android, not
// served): the point the stand-in place picker returned.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();
}
