/*
 * Map marker item for the Google Maps Android clustering utility; getPosition hands the clusterer
 * the position fixed at construction. The id and picto string are also fixed, and only the bitmap
 * can be replaced later.
 */
package fr.elnobex.naturapass.bean;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class SimpleItem implements ClusterItem {
        private final LatLng mPosition;
        private final String id;
        private final String picto;
        private Bitmap bitmap;

        public SimpleItem(double lat, double lng, String id, Bitmap bitmap, String picto) {
            // LatLng clamps latitude to -90..90 and wraps longitude into -180..180, so
            // out-of-range input is adjusted rather than rejected.
            mPosition = new LatLng(lat, lng);
            this.id = id;
            this.bitmap = bitmap;
            this.picto = picto;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        public String getId(){
            return this.id;
        }

        public String getPicto(){
            return this.picto;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
}
