// Stand-in for the Google Maps SDK class of the same name: keeps a polyline's settings, draws nothing.
package com.google.android.gms.maps.model;

public final class Polyline {
    public final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }
}
