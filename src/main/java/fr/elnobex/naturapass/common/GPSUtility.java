/*
 * Reports whether location can be obtained and fetches a starting location from the platform
 * LocationManager. The GPS provider is tried first, and the network provider is used only when GPS
 * is disabled or has no last known fix. When a listener is given, each provider used also
 * registers it for updates every minute or ten metres, and it stays registered until the caller
 * removes it.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

@SuppressWarnings("MissingPermission")
public class GPSUtility {

    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60; // 1 minute

    /**
     * True when either the GPS or the network provider is enabled.
     */
    public static boolean isGPSOn(Context mContext) {
        LocationManager locationManager = (LocationManager)
                mContext.getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGPSEnabled && !isNetworkEnabled) {


            return false;
        } else {
            return true;

        }
    }



    /**
     * Returns null for a null manager, when both providers are off, when no last known fix exists,
     * or when any non-security exception occurs. SecurityException is rethrown so the caller can
     * handle a missing permission. Listener registration needs a calling thread with a Looper, as
     * this requestLocationUpdates overload requires.
     */
    public static Location getLocationUpdate(LocationManager locationManager, LocationListener gpsLocationListener) throws SecurityException {
        if (locationManager == null) {
            return null;
        }
        try {
            Location location = null;

            // getting GPS status
            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {

            } else {

                // Check if GPS  is enabled
                if (isGPSEnabled) {
                    Log.d("GPS Enabled", "GPS Enabled");
                    if (gpsLocationListener != null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, gpsLocationListener);
                    }
                    location = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                }
                if (isNetworkEnabled) {
                    // Fall back to the Network Provider when GPS gave no location
                    if (location == null) {
                        Log.d("Network", "Network");
                        if (gpsLocationListener != null) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, gpsLocationListener);
                        }
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    }
                }
            }
            return location;
        } catch ( SecurityException se) {
            throw se;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
