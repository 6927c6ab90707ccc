// Stand-in for com.directions.route.Route (the "Google-Directions-Android" routing library, which
// asked Google's Directions service; neither is served): the route is computed here, as the
// great-circle path between the two points. Distance in metres along the great circle; duration in
// seconds at a city speed of 30 km/h; points interpolated along the great circle about every 100 m.
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Route {
    /** Mean earth radius in metres. */
    static final double EARTH_RADIUS = 6371009;
    /** City speed: 30 km/h in metres per second. */
    static final double SPEED = 30 * 1000 / 3600d;
    /** About one point each this many metres, at most MAX_POINTS points. */
    static final double POINT_SPACING = 100;
    static final int MAX_POINTS = 500;

    private final int distanceValue;
    private final int durationValue;
    private final List<LatLng> points;

    /** The route from one point to the other. */
    public Route(LatLng from, LatLng to) {
        double angle = angleBetween(from, to);
        double metres = angle * EARTH_RADIUS;
        distanceValue = (int) Math.round(metres);
        durationValue = (int) Math.round(metres / SPEED);

        int segments = (int) Math.max(1, Math.min(MAX_POINTS - 1, Math.ceil(metres / POINT_SPACING)));
        points = new ArrayList<>(segments + 1);
        points.add(from);
        for (int i = 1; i < segments; i++)
            points.add(interpolate(from, to, angle, (double) i / segments));
        points.add(to);
    }

    /** Metres. */
    public int getDistanceValue() {
        return distanceValue;
    }

    /** Seconds. */
    public int getDurationValue() {
        return durationValue;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    /** Central angle in radians (haversine). */
    static double angleBetween(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The point at fraction f of the great circle from a to b, angle being their central angle. */
    static LatLng interpolate(LatLng a, LatLng b, double angle, double f) {
        double sinAngle = Math.sin(angle);
        if (sinAngle < 1E-9)
            return a;
        double lat1 = Math.toRadians(a.latitude), lng1 = Math.toRadians(a.longitude);
        double lat2 = Math.toRadians(b.latitude), lng2 = Math.toRadians(b.longitude);
        double ka = Math.sin((1 - f) * angle) / sinAngle;
        double kb = Math.sin(f * angle) / sinAngle;
        double x = ka * Math.cos(lat1) * Math.cos(lng1) + kb * Math.cos(lat2) * Math.cos(lng2);
        double y = ka * Math.cos(lat1) * Math.sin(lng1) + kb * Math.cos(lat2) * Math.sin(lng2);
        double z = ka * Math.sin(lat1) + kb * Math.sin(lat2);
        return new LatLng(Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))), Math.toDegrees(Math.atan2(y, x)));
    }
}
