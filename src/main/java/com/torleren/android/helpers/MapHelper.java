package com.torleren.android.helpers;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.TextView;

import com.directions.route.Route;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.torleren.android.R;

import java.util.List;
import java.util.Locale;

/**
 * Map work shared by the map screens: markers, the route between two points (one drawn at a
 * time) and addresses through the platform Geocoder.
 */
public class MapHelper {
    /** Marker types of addMarker(map, type, ...). */
    public static final int ORIGIN = 1;

    /** The route line on the map, if one is drawn. */
    private static Polyline routePolyline;

    /** Told the route once it is calculated. */
    public interface RouteCallBack {
        void onRoutingSuccess(Route route);
    }

    /** The ISO country code of the point, or "" when the Geocoder knows none. */
    public static String getCountryCode(Context context, LatLng point) {
        Address address = getAddress(context, point);
        if (address == null || address.getCountryCode() == null)
            return "";
        return address.getCountryCode();
    }

    /**
     * Shows the point's address in the text view, or its coordinates when the Geocoder knows no
     * address, then hides the loader.
     */
    public static void setAddressText(Context context, LatLng point, TextView textView, View loader) {
        Address address = getAddress(context, point);
        String text;
        if (address != null && address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null)
            text = address.getAddressLine(0);
        else
            text = String.format(Locale.US, "%.5f, %.5f", point.latitude, point.longitude);
        textView.setText(text);
        LoadingGifHelper.LoadingKapa(loader);
    }

    private static Address getAddress(Context context, LatLng point) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(point.latitude, point.longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Places the origin (type 1) or destination (type 2) marker at the point, or moves the one
     * already there, and moves the camera to it. Returns the marker of that type.
     */
    public static Marker addMarker(GoogleMap map, int type, LatLng point, Marker fromMarker, Marker toMarker) {
        Marker marker = type == ORIGIN ? fromMarker : toMarker;
        if (marker == null) {
            int icon = type == ORIGIN ? R.drawable.marker_origin : R.drawable.marker_target;
            marker = map.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(icon)));
        } else {
            marker.setPosition(point);
        }
        map.animateCamera(CameraUpdateFactory.newLatLng(point));
        return marker;
    }

    /** Adds a marker with the drawable as icon and moves the camera to it. */
    public static Marker addMarker(GoogleMap map, LatLng point, int icon) {
        Marker marker = addMarkerWithoutAnimateCamera(map, point, icon);
        map.animateCamera(CameraUpdateFactory.newLatLng(point));
        return marker;
    }

    /** Adds a marker with the drawable as icon; the camera stays. */
    public static Marker addMarkerWithoutAnimateCamera(GoogleMap map, LatLng point, int icon) {
        return map.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(icon)));
    }

    /** Adds a taxi marker at each point. */
    public static void addMarkers(GoogleMap map, LatLng origin, LatLng target, List<LatLng> taxis) {
        for (LatLng taxi : taxis)
            addMarkerWithoutAnimateCamera(map, taxi, R.drawable.marker_taxi_map);
    }

    /** Calculates the route between the points and hands it to the callback. */
    public static void calculateRoute(LatLng from, LatLng to, RouteCallBack callBack) {
        Route route = new Route(from, to);
        if (callBack != null)
            callBack.onRoutingSuccess(route);
    }

    /**
     * Draws the route between the points in place of the one drawn before and hands it to the
     * callback (which may be null). Does nothing while either end is unknown. Type 1 is the
     * main screen's route (black), type 2 the trip's (dark grey).
     */
    public static void drawRoute(int type, Context context, GoogleMap map, LatLng from, LatLng to, RouteCallBack callBack) {
        if (from == null || to == null)
            return;
        Route route = new Route(from, to);

        ClearRoute();
        routePolyline = map.addPolyline(new PolylineOptions()
                .addAll(route.getPoints())
                .color(type == 2 ? Color.DKGRAY : Color.BLACK)
                .width(DimensionHelper.pixelFromDp(context, 4)));

        if (callBack != null)
            callBack.onRoutingSuccess(route);
    }

    /** Removes the drawn route, if any. */
    public static void ClearRoute() {
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
    }
}
