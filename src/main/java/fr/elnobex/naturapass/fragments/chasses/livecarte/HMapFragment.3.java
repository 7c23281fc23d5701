package fr.elnobex.naturapass.fragments.chasses.livecarte;
import android.content.DialogInterface;
import android.hardware.GeomagneticField;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.SphericalUtil;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;
import fr.elnobex.naturapass.fragments.carte.FilterDialogFragment;
import fr.elnobex.naturapass.fragments.carte.MapTypeDialog;
import fr.jaldalia.widget.ScaleBarView;
import java.util.HashMap;

/**
 * Live map of a hunt's publications. It recenters on a favorite or on the user, debounces data
 * reloads after camera moves, and keeps markers in step with edits and deletions made on other
 * screens.
 */
public class HMapFragment extends HMapBaseFragment implements View.OnClickListener, SensorEventListener,
        OnMapReadyCallback {

    private ImageView btn_zoom_in;
    private ImageView btn_zoom_out;
    private GoogleMap map;
    private double latitude, longitude;
    private double changedLat;
    private double changedLon;
    private double userLat, userLon; // save user current location
    private TextView tvNoFilterSelected;
    private String search;
    /**
     * Keyed by publication id, with the same keys as markerList, so a deletion or an edit must
     * update both maps.
     */
    private HashMap<String, Publications> mediaMapList = new HashMap<>();
    private boolean isDestroyed = false;
    private HashMap<String, Marker> markerList = new HashMap<>();
    private boolean isForceLoadData = true;
    private String TAG = HMapFragment.class.getName();
    private Handler mHandler = null;
    private float zoomLevel = 18;
    private float zoomLevelCompass = 18;
    private boolean isTriggerMyPosition = false;
    /**
     * Only mode 2 registers the sensor listener again in onResume.
     */
    private int viewMode = 0;

    private ScaleBarView scaleBarView;
    private TileOverlay mTileOverlayPC;
    private boolean parceling;

    private TextView tvMinZoom;
    private GetMediaLocal getMediaLocalTask = null;

    private boolean isShowLegend;
    private boolean isShowDialogFragment;
    private Circle mCircle;
    private Marker mRadiusTop, mRadiusBottom;
    private float mDeclination;
    private Runnable mUpDateMediaTimerTask;

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "call onResume");
        if (viewMode == 2) {
            registerSensor();
        }

        if (!TextUtils.isEmpty(mActivity.getmFavoriteLat()) && !TextUtils.isEmpty(mActivity.getmFavoriteLng())) {
            if (map != null) {
                try {
                    latitude = Double.valueOf(mActivity.getmFavoriteLat());
                    longitude = Double.valueOf(mActivity.getmFavoriteLng());
                    LatLng myLocation = new LatLng(latitude, longitude);

                    // onCameraChange skips loading while the zoom is unchanged, so this flag is
                    // what lets a pure recenter reload data.
                    isForceLoadData = true; // set up load data ignore LatLng comparing conditions

                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared even when the map is not ready yet, so a favorite position is applied at
            // most once.
            mActivity.setFavoriteAddress("", "");
        }

        if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) { // handle delete publication
            String postId = PreferenceUtils.getString("deleted_publication_id", null, mActivity);

            try {

                if (mediaMapList.containsKey(postId)) { // if content contains pub. will remove object in content
                    mediaMapList.remove(postId);
                }
                // remove the marker of the deleted publication
                if (markerList.containsKey(postId)) {
                    Marker marker = markerList.get(postId);
                    if (marker != null) {
                        marker.remove();
                    }
                    markerList.remove(postId);
                }
                String cacheFileName = getString(R.string.chasse_mur_cache_file, loungeID);
                removePubFromCommonJsonCacheFile(cacheFileName, postId);

                PreferenceUtils.saveBoolean("delete_publication_on_map", true, mActivity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared outside the try, so a failed removal does not run again on every resume.
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
            new GetLiveDiscussion(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else if (PreferenceManager.isPostMessageEdited(mActivity)) { // handle edit pub

            // Reset first so this edit is handled once, even if the steps below throw.
            PreferenceManager.setPostMessageEdited(false, mActivity);
            String postId = PreferenceUtils.getString("updated_publication_id", null, mActivity);
            // Without an id the edited publication cannot be found, so the whole map is reloaded.
            if (TextUtils.isEmpty(postId)) {
                loadMapData(true);
            } else {

                if (mediaMapList.containsKey(postId)) {
                    Publications publications = mediaMapList.get(postId);
                    if (publications != null) {
                        // Only a publication that already has a marker is redrawn from the cached
                        // object.
                        if (markerList.containsKey(postId)) {
                            Marker marker = markerList.get(postId);
                            marker.remove();
                            markerList.remove(postId);

                            setUpMapMarker(publications);
                        }
                    }
                }
                PreferenceUtils.saveString("updated_publication_id", null, mActivity);
            }
        }
    }

    private void initMapView() {
        try {
            // On first run, type 2 is stored so later reads get the same default.
            int mapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
            if (mapType == -1) {
                PreferenceUtils.saveInt("MAP_TYPE", 2, mActivity);
                mapType = 2;
            }
            int googleMapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
            parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);
            // Static flag kept in step so the map type dialog shows the current overlay state.
            MapTypeDialog.switchParcOn = parceling;

            map.setMapType(googleMapType);
            // set map and parceling
            if (parceling) {
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
            }
            // setup zoom controls
            map.setPadding(0, 70, 0, 0);//(int left, int topView, int right, int bottom)
            // The built-in zoom and location buttons are off because this screen uses its own
            // buttons and setupMyLocation.
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            // enable my location
            map.setMyLocationEnabled(true);
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    // Ignores location callbacks that arrive after the fragment is destroyed.
                    if (isDestroyed) return;
                    Logger.d(TAG, "onLocationChanged ");
                    if (location != null) {
                        changedLat = location.getLatitude();
                        changedLon = location.getLongitude();

                        // GeomagneticField takes floats, so the coordinates are narrowed, and it
                        // returns the magnetic declination at this place and time.
                        GeomagneticField geoField = new GeomagneticField(Double
                                .valueOf(location.getLatitude()).floatValue(), Double
                                .valueOf(location.getLongitude()).floatValue(),
                                Double.valueOf(location.getAltitude()).floatValue(),
                                System.currentTimeMillis());
                        mDeclination = geoField.getDeclination();

                        // The distance uses the previous position, so it must run before userLat
                        // and userLon are overwritten. It is only logged.
                        double met = SphericalUtil.computeDistanceBetween(new LatLng(userLat, userLon),
                                new LatLng(changedLat, changedLon));
                        Logger.d(TAG, "onLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", " + changedLon + ", " + met);
                        // save class users current location
                        userLat = changedLat;
                        userLon = changedLon;

                        long radius = Utils.getRadius(map);
                        // Same legend threshold as in onCameraChange; both must change together.
                        isShowLegend = (radius <= 550.0F);

                        // re-draw current location circle when user change location
                        if (radius < 200000.0F) {
                            drawCircleOnMap();
                        }
                    }
                }
            });

            btn_zoom_in.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomControl(true);
                }
            });
            btn_zoom_out.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomControl(false);
                }
            });
            // setup my location button
            setupMyLocation();
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    //setup zoom control
                    Logger.d(TAG, "onCameraChange >> current zoomLevel = " + zoomLevel + " isForceLoadData =" + isForceLoadData);
                    // A pan that keeps the same zoom does nothing unless isForceLoadData is set.
                    if (zoomLevel != cameraPosition.zoom || isForceLoadData) {
                        zoomLevel = cameraPosition.zoom;
                        zoomLevelCompass = zoomLevel;
                        Logger.d(TAG, "onCameraChange >> new zoomLevel = " + zoomLevel + " isForceLoadData =" + isForceLoadData);

                        long radius = Utils.getRadius(map);
                        isShowLegend = (radius <= 550.0F);

                        if (radius < 200000.0F) {
                            // restart the timer that loads updated data
                            if (mHandler != null) {
                                // Debounce: the pending load is cancelled and a new one is posted
                                // 3000 ms later. Repeated camera moves therefore trigger one load,
                                // 3 s after the last move.
                                mHandler.removeCallbacks(mUpDateMediaTimerTask);
                            }
                            mHandler = new Handler();
                            mHandler.postDelayed(mUpDateMediaTimerTask, 3000);

                            tvMinZoom.setVisibility(View.GONE);
                            if (scaleBarView != null) {
                                scaleBarView.setVisibility(View.VISIBLE);
                            }

                            // redraw the current location circle
                            drawCircleOnMap();

                        } else {
                            tvMinZoom.setVisibility(View.VISIBLE);

                            // Fields are set to null after removal so that drawCircleOnMap builds
                            // new ones when the user zooms back in.
                            if (mRadiusTop != null) {
                                mRadiusTop.remove();
                                mRadiusTop = null;
                            }
                            if (mRadiusBottom != null) {
                                mRadiusBottom.remove();
                                mRadiusBottom = null;
                            }

                            if (scaleBarView != null) {
                                scaleBarView.setVisibility(View.GONE);
                            }

                            // remove drawing circle on map when zoom below
                            if (mCircle != null) {
                                mCircle.remove();
                                mCircle = null;
                            }

                        }
                    } else {
                        // The flag is only reset when the zoom did not change.
                        if (isTriggerMyPosition) {
                            Logger.d(TAG, "onCameraChange >> no zoom change");
                            isTriggerMyPosition = false;
                        }
                    }
                }
            });
            initMapClickListener();

            // add new publication on map
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    if (loungeObject == null) return;
                    // Adding is allowed if the lounge allows it or if the subscriber access is 3.
                    // The camera center is passed, not latLng.
                    if (loungeObject.getAllowAdd() == 1 || loungeObject.getSubscriberAccess() == 3) {
                        addNewPublicationOnMap(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, 105);
                    }
                }
            });
            setupMapType(mapType);

        } catch (SecurityException e) {
            showPermissionDialog(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the start position in this order: stored Last_Lat/Last_Lng, then the current fix
     * (which is stored), then a fixed default. The user position is updated whenever a fix exists.
     * A stored value that does not parse throws NumberFormatException to the caller.
     */
    @Override
    public void setupMyLocation() throws SecurityException {
        super.setupMyLocation();
        map.setMyLocationEnabled(true);

        Location location = Utils.getCurrentLocation(mActivity);
        if (location != null) {
            userLat = location.getLatitude();
            userLon = location.getLongitude();
        }

        if (PreferenceUtils.getString("Last_Lat", null, mActivity) != null
                && PreferenceUtils.getString("Last_Lng", null, mActivity) != null) {
            latitude = Double.valueOf(PreferenceUtils.getString("Last_Lat", null, mActivity));
            longitude = Double.valueOf(PreferenceUtils.getString("Last_Lng", null, mActivity));
        } else if (location != null) {
            latitude = userLat;
            longitude = userLon;

            // Stored so later launches open here even before a location fix exists.
            PreferenceUtils.saveString("Last_Lat", "" + latitude, mActivity);
            PreferenceUtils.saveString("Last_Lng", "" + longitude, mActivity);
        } else {
            // default to Paris location
            latitude = 48.8588589;
            longitude = 2.3470599;
        }

        Logger.i(TAG, "Latitude = " + latitude);
        Logger.i(TAG, "Longitude = " + longitude);
        LatLng myLocation = new LatLng(latitude, longitude);
        // Animates with the current zoomLevel, so a zoom already chosen by the user is kept.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));
        zoomLevelCompass = zoomLevel;
    }

    private void showPermissionDialog(boolean fromMain) {
        // Nothing is requested once fine location is granted. The request code tells the caller
        // which path asked: 1008 from initMapView, 1007 otherwise.
        if (!checkPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"},
                    fromMain ? 1008 : 1007);
        }
    }

    private void showFilterDialogFragment() {

        // Guard against stacking dialogs. onDismiss resets it.
        if (!isShowDialogFragment) {
            isShowDialogFragment = true;
            final FilterDialogFragment dFragment = new FilterDialogFragment(mActivity, new FilterDialogFragment.MapFilterListener() {
                @Override
                public void isFilterData(boolean isFilter, String searchText) {
                    search = searchText;
                    if (isFilter) {
                        updateFilterStatus(true);
                        tvNoFilterSelected.setVisibility(View.GONE);
                        // Cancels the running load so results from an older filter cannot arrive
                        // after the new one.
                        if (getMediaLocalTask != null) { // check current task running and cancel
                            getMediaLocalTask.cancel(true);
                        }
                        getMediaLocalTask = new GetMediaLocal(true);
                        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }, R.style.CustomDialog, 109, search);

            dFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowDialogFragment = false;
                    // clear tmp filter
                    PreferenceUtils.remove("tmp_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_moi_displayshare", mActivity);
                    PreferenceUtils.remove("tmp_amis_displayshare", mActivity);
                    PreferenceUtils.remove("tmp_person_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_group_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_hunt_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_filter_category_enabled", mActivity);
                    PreferenceUtils.remove("tmp_filter_category_value", mActivity);
                    PreferenceUtils.remove("tmp_filter_quand", mActivity);

                    // Runs on every dismiss, including right after an applied filter set the
                    // status to true.
                    updateFilterStatus(false);
                }
            });
            dFragment.show();
        }
    }

}
