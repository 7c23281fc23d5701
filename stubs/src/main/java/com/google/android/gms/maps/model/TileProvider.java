// Stand-in for the Google Maps SDK interface of the same name: gives the tile at x, y, zoom.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
