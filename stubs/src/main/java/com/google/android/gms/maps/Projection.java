// Stand-in for the Google Maps SDK class of the same name: plain Web Mercator math from the camera (no bearing/tilt).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LAT = 85.05112878;
    private final LatLng target;
    private final double worldSize;
    private final int left, top, right, bottom;
    private final double centerX, centerY;

    /** padding is left, top, right, bottom in pixels; the camera target is the padded area's center. */
    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        target = camera.target;
        worldSize = 256.0 * density * Math.pow(2, camera.zoom);
        left = padding[0];
        top = padding[1];
        right = width - padding[2];
        bottom = height - padding[3];
        centerX = (left + right) / 2.0;
        centerY = (top + bottom) / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        double x = centerX + (location.longitude - target.longitude) / 360.0 * worldSize;
        double y = centerY + (mercatorY(location.latitude) - mercatorY(target.latitude)) * worldSize;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(left, bottom);
        LatLng nearRight = fromScreen(right, bottom);
        LatLng farLeft = fromScreen(left, top);
        LatLng farRight = fromScreen(right, top);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    private LatLng fromScreen(double x, double y) {
        double lng = target.longitude + (x - centerX) / worldSize * 360.0;
        double my = mercatorY(target.latitude) + (y - centerY) / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), lng);
    }

    /** Distance from the top of the world square, in world widths. */
    private static double mercatorY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
