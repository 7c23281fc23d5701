// Stand-in for the Google Maps SDK class of the same name: keeps provider and z-index; fetches and draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
    private final GoogleMap map;
    public final TileProvider tileProvider;
    public float zIndex;

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        tileProvider = options.tileProvider;
        zIndex = options.zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /** Nothing is cached here, so there is nothing to clear. */
    public void clearTileCache() {
    }

    public void remove() {
        map.tileOverlays.remove(this);
    }
}
