/*
 * Ties a Google Maps Marker to an id, a token and a distance value.
 */
package com.torleren.android.entities;

import com.google.android.gms.maps.model.Marker;

public class VehicleMarkerModel {
    public Marker marker;
    public int id;
    public String token;
    public double distance;
}
