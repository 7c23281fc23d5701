/*
 * Marker item for the Google Maps clustering library: an immutable position built from a latitude
 * and a longitude, with a bitmap and a string carried alongside it. All three fields are final and
 * set once in the constructor.
 */
package fr.elnobex.naturapass.bean;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class DistribItem implements ClusterItem {
    private final LatLng mPosition;
    private final Bitmap bmp;
    private final String pos;

    public DistribItem(double lat, double lng, Bitmap bmp, String pos) {
        mPosition = new LatLng(lat, lng);
        this.bmp = bmp;
        this.pos = pos;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    public Bitmap getBmp() {
        return bmp;
    }

    public String getPos() {
        return pos;
    }
}
