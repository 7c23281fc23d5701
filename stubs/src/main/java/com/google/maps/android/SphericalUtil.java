// Stand-in for the android-maps-utils class of the same name: the spherical math the app uses.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

public final class SphericalUtil {
    /** Mean earth radius in meters, as the library uses. */
    private static final double EARTH_RADIUS = 6371009;

    private SphericalUtil() {
    }

    /** Great-circle distance in meters (haversine). */
    public static double computeDistanceBetween(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double h = hav(lat1 - lat2) + hav(Math.toRadians(from.longitude - to.longitude)) * Math.cos(lat1) * Math.cos(lat2);
        return 2 * Math.asin(Math.sqrt(Math.min(1, h))) * EARTH_RADIUS;
    }

    private static double hav(double x) {
        double s = Math.sin(x / 2);
        return s * s;
    }
}
