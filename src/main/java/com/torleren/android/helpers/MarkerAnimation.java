package com.torleren.android.helpers;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves and turns map markers.
 */
public class MarkerAnimation {
    /** How long a move takes, in milliseconds. */
    static final long DURATION = 1000;
    /** About 60 frames a second. */
    static final long FRAME = 16;

    /**
     * Moves the marker to finalPosition over DURATION, along the given interpolator, on the main
     * thread; the last frame puts it exactly on finalPosition.
     */
    public static void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        final LatLng startPosition = marker.getPosition();
        final Handler handler = new Handler(Looper.getMainLooper());
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) DURATION);
                if (t < 1) {
                    marker.setPosition(latLngInterpolator.interpolate(interpolator.getInterpolation(t), startPosition, finalPosition));
                    handler.postDelayed(this, FRAME);
                } else {
                    marker.setPosition(finalPosition);
                }
            }
        });
    }

    /** Turns the marker to the bearing (degrees clockwise from north) on the given map. */
    public static void rotateMarker(Marker marker, float bearing, GoogleMap googleMap) {
        if (marker == null)
            return;
        marker.setRotation(((bearing % 360) + 360) % 360);
    }
}
