// Stand-in for the Google Maps SDK class of the same name: keeps a polygon's settings, draws nothing.
package com.google.android.gms.maps.model;

public final class Polygon {
    public final PolygonOptions options;

    public Polygon(PolygonOptions options) {
        this.options = options;
    }
}
