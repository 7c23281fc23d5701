/*
 * Lets the user choose the map position of a publication, either a new one kept on the application
 * object or one being edited and passed in as an argument. Once the map is ready, initMap restores
 * the saved base type and tile overlays and centers the camera. Camera moves keep initialLat and
 * initialLon up to date. The next button runs GetTree, which fetches favorites for that point, and
 * then GetAdress, which reverse-geocodes it and either stores the point on the shared publication
 * or sends the edited one to the server. Typed text runs through PlacesTask and ParserTask to fill
 * the suggestion list, and GeocoderTask moves the camera to a place found by name.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.database.FavoriteDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.WorkaroundMapFragment;
import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;
import fr.elnobex.naturapass.fragments.carte.CarteAdressFavoriteFragment;
import fr.elnobex.naturapass.fragments.carte.MapTypeDialog;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick serves the back, cancel, next, map type and my-location buttons; the zoom, search
 * and favorite-address views get their own anonymous listeners.
 */
public class CarteFragment extends BaseFragment implements OnClickListener {

    /**
     * Null until the getMapAsync callback runs; zoomControl, setupMapType and the my-location code
     * check it before use.
     */
    private GoogleMap map;
    private WorkaroundMapFragment mapFragment;
    private TileOverlay mTileOverlay, mTileOverlayPC, mTileOverlayParc;
    /**
     * initialLat and initialLon hold the point that GetTree and GetAdress send and store. They are
     * set by setupMyLocation, by every camera change after the first, by the my-location actions,
     * by a favorite in onResume and by a geocoded search through the camera listener.
     */
    private double initialLat;
    private double initialLon;
    /**
     * Written only when a device location is used; with publication or default coordinates it
     * keeps its earlier value, 0.0 at first.
     */
    private double altitude;
    private PlaceAutoCompleteTextView search_editext;
    private ImageView imgsearch;
    private TextView txt_btn_suivant;
    private RelativeLayout btnBack, btnCancel, btnSuivant;
    private ImageView ivMapType, ivMyLocation, btn_zoom_in, btn_zoom_out, layout_address_favorite;
    /**
     * True until the first camera change, which comes from the initial positioning and is not
     * copied into initialLat and initialLon.
     */
    private boolean initial = true;
    /**
     * Caller code, FROM_MUR by default, passed on to the cancel alert, the map type dialog and the
     * next fragments.
     */
    private int from = NPConstants.FROM_MUR;
    private InputMethodManager imm;
    private PlacesTask placesTask;
    private ParserTask parserTask;
    /**
     * Starts at 17 and follows every camera change, so zoom buttons and recentering continue from
     * the user's current zoom.
     */
    private float zoomLevel = 17.0f;
    /**
     * mEditPublication being non-null puts the screen in edit mode; otherwise mPublications, read
     * from the application, receives the chosen point.
     */
    private Publications mPublications, mEditPublication;
    /**
     * One entry of R.array.search_map_keys picked at random in onCreateView and appended unchanged
     * to each autocomplete request.
     */
    String key;
    /**
     * tiling, parceling and tilingParc record whether the geo, pc and parc overlays are currently
     * on the map; setupMapType and GeocoderTask read them to decide what to remove or re-add.
     */
    private boolean tiling = false, parceling = false, tilingParc = false;

    /**
     * Stores the caller code under "from" and the publication under "post", the same keys onCreate
     * and onSaveInstanceState use.
     */
    public static CarteFragment createInstance(Publications publications, int from) {
        Bundle args = new Bundle();
        args.putInt("from", from);
        args.putParcelable("post", publications);

        CarteFragment frag = new CarteFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so a recreated fragment keeps the publication and
        // caller code it had before.
        if (savedInstanceState != null) {
            mEditPublication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
            mEditPublication = getArguments() != null ? getArguments().<Publications>getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Same keys as onCreate reads, so a restore gives back this exact pair.
        savedInstanceState.putParcelable("post", mEditPublication);
        savedInstanceState.putInt("from", from);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pub_carte, container, false);
        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
        btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        search_editext = (PlaceAutoCompleteTextView) rootView.findViewById(R.id.search_editext);
        imgsearch = (ImageView) rootView.findViewById(R.id.imgsearch);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        txt_btn_suivant = (TextView) rootView.findViewById(R.id.txt_btn_suivant);
        ivMapType = (ImageView) rootView.findViewById(R.id.hybrid_map_button);
        ivMyLocation = (ImageView) rootView.findViewById(R.id.carte_ic_ressentrer);
        btn_zoom_in = (ImageView) rootView.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = (ImageView) rootView.findViewById(R.id.btn_zoom_out);
        layout_address_favorite = (ImageView) rootView.findViewById(R.id.layout_address_favorite);

        // nextInt(keys.length) returns 0 to length-1; for three keys the index is 0, 1 or 2. The
        // array must not be empty, because nextInt(0) throws.
        String[] keys = getResources().getStringArray(R.array.search_map_keys);
        Random r = new Random();
        int index = r.nextInt(keys.length);
        key = keys[index];

        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);
        ivMapType.setOnClickListener(this);
        ivMyLocation.setOnClickListener(this);

        // In edit mode the start point comes from the edited publication and the next button shows
        // the R.string.valider text in upper case for the default locale.
        if (mEditPublication != null) {
            metaDataLatitude = mEditPublication.getLati();
            metaDataLongitude = mEditPublication.getLongi();
            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
        } else {
            // For a new post the point comes from the shared application publication; if that is
            // null, the metadata strings stay null and setupMyLocation falls back to the device
            // location.
            mPublications = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
            if (mPublications != null) {
                metaDataLatitude = mPublications.getLati();
                metaDataLongitude = mPublications.getLongi();
            }
        }

        if (mapFragment == null) {
            // The map fragment is nested in this layout, so it is looked up through the child
            // fragment manager; the touch listener does nothing.
            mapFragment = (WorkaroundMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
                @Override
                public void onTouch() {

                }
            });
        }

        // readyToGo returns true here, so the map is always requested; it is protected, so a
        // subclass can override it.
        if (readyToGo() && mapFragment != null) {
            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // map has to be assigned before initMap, which uses it at once.
                        map = googleMap;
                        initMap();
                    }
                });
            }
        }

        // A threshold of 1 lets suggestions show after the first typed character.
        search_editext.setThreshold(1);
        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed; other actions return false so the default
                // editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                    doSearchLocation();
                    handled = true;
                }
                return handled;
            }
        });

        imgsearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                doSearchLocation();
            }
        });
        search_editext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each text change starts a new PlacesTask on the thread pool. Earlier tasks are
                // not cancelled, and each one that finishes starts a ParserTask that replaces the
                // adapter.
                placesTask = new PlacesTask();
                placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,s.toString());

            }
        });

        search_editext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);

                // Picking a suggestion geocodes whatever text the field holds after the selection,
                // the same as the search button.
                doSearchLocation();
            }
        });
        layout_address_favorite.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The favorite address list is added on top of this screen and put on the back
                // stack, so this fragment stays alive underneath; onResume later reads any
                // favorite position the activity holds.
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                Bundle args = new Bundle();
                args.putBoolean("isSelectAddress", true);
                args.putInt("from", NPConstants.FROM_MUR);
                CarteAdressFavoriteFragment fg = new CarteAdressFavoriteFragment();
                fg.setArguments(args);
                ft.add(R.id.content_frame, fg, "CarteAdressFavoriteFragment");
                ft.addToBackStack("CarteAdressFavoriteFragment");
                ft.commit();

            }
        });

        checkWifiEnableorNot();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is shown again on each resume, which also covers coming back from
        // fragments added on top.
        mActivity.getSupportActionBar().show();
        setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);

        // Both strings must be non-empty; a favorite with only one coordinate is ignored and not
        // cleared.
        if(!TextUtils.isEmpty(mActivity.getmFavoriteLat())&&!TextUtils.isEmpty(mActivity.getmFavoriteLng())){

            if(map!=null){
                try {

                    // Double.valueOf throws on text that is not a number; the catch then leaves
                    // the camera where it was.
                    initialLat = Double.valueOf(mActivity.getmFavoriteLat());
                    initialLon = Double.valueOf(mActivity.getmFavoriteLng());
                    LatLng myLocation = new LatLng(initialLat,initialLon);
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Cleared whether or not the map existed, so one favorite is applied at most once.
            mActivity.setFavoriteAddress("","");
        }

    }

    /**
     * The trimmed text goes to the geocoder as it is, even when empty; an empty result shows the
     * location_not_found toast.
     */
    private void doSearchLocation() {
        String location = search_editext.getText().toString().trim();
        GeocoderTask ge = new GeocoderTask();
        ge.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,location);
    }

    /**
     * Always true in this class.
     */
    protected boolean readyToGo() {
        return true;
    }

    /**
     * Coordinates as text, taken from the publication in onCreateView; null or empty makes
     * setupMyLocation use the device location instead.
     */
    private String metaDataLatitude;
    private String metaDataLongitude;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:// -----------------------Click Cancel------------------------
                // The cancel alert comes from the base class; when the user confirms, the content
                // of the application's edit publication is copied into mEditPublication, but only
                // if that publication exists.
                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean isFinish) {
                        if (isFinish) {
                            Publications pubs = ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();

                            if (pubs != null) {
                                mEditPublication.setContent(pubs.getContent());
                            }
                        }
                    }
                });
                break;

            case R.id.btn_suivant://-------------------------Click Suivant------------------------
                // The next button starts GetTree, which shows a progress dialog and later chains
                // GetAdress.
                new GetTree().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case R.id.btn_back:// -----------------------Click Back------------------------
                onBackPress();
                break;

            case R.id.hybrid_map_button://---------------------Click ChangeMapType-------------------------
                showMapType();
                break;

            case R.id.carte_ic_ressentrer://---------------------Click MyLocation----------------------------------
                showMyLocation();
                break;
        }
    }

    private void initMap() {
        try {
            // -1 means no map type was ever saved. The default is stored as
            // GoogleMap.MAP_TYPE_SATELLITE, which is 2, and local code 2 is the satellite case of
            // setupMapType, so both agree.
            int mapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
            if (mapType==-1){
                PreferenceUtils.saveInt("MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
                mapType = 2;
            }
            // GOOGLE_MAP_TYPE holds the Maps SDK constant last applied, while MAP_TYPE holds this
            // screen's own code, 0 to 6 in setupMapType.
            int googleMapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
            // The parcel overlay is on by default when nothing has been saved.
            parceling = PreferenceUtils.getBoolean("MAP_PARACELING",true, mActivity);

            // The dialog's static switch is set from preferences so the checks in setupMapType see
            // the saved state.
            MapTypeDialog.switchParcOn=parceling;
            map.setMapType(googleMapType);

            // Because parceling is already true, setupMapType for codes 1 to 5 will not add a
            // second pc overlay on top of this one.
            if (parceling) {
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
            }

            // Applies the saved code; code 5 or 6 adds its tile layer here, and code 0 keeps the
            // old MAP_TYPE value in preferences.
            setupMapType(mapType);

            // The map's own zoom and location buttons are turned off; the layout's buttons call
            // zoomControl and showMyLocation instead.
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);
            btn_zoom_in.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    zoomControl(true);
                }
            });
            btn_zoom_out.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    zoomControl(false);
                }
            });

            // Throws SecurityException without location permission, and the catch here then shows
            // the permission request. Any other exception here skips the camera-change and
            // my-location listeners below.
            try {
                setupMyLocation();
            } catch (SecurityException e) {
                showPermissionDialog();
            }

            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    try {

                        Logger.d(this.getClass().getName(), "onCameraChange");
                        // Stored for every change, including the first, so the zoom buttons step
                        // from the real zoom.
                        zoomLevel = cameraPosition.zoom;

                        // the first camera change comes from the initial positioning
                        if (!initial) {
                            // The camera target becomes the point that will be saved, so panning
                            // the map is how the user picks the location.
                            LatLng curVal = cameraPosition.target;
                            initialLat = curVal.latitude;
                            initialLon = curVal.longitude;
                        } else {
                            initial = false;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Runs the same steps as showMyLocation for the map's built-in location button.
            map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {

                    LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager != null) {
                        // With the network provider off, a dialog offers to open the system
                        // location settings instead of moving the camera.
                        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                            alertDialogBuilder.setTitle(getString(R.string.app_name));
                            // set dialog message
                            alertDialogBuilder
                                    .setMessage(getString(R.string.settings_diabled))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent callGPSSettingIntent = new Intent(
                                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivity(callGPSSettingIntent);
                                        }
                                    });
                            alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                            AlertDialog alert = alertDialogBuilder.create();
                            alert.show();
                        } else {
                            if (map != null) {

                                if (checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                                        && checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    try {
                                        // getMyLocation is null until the map has a fix; the
                                        // camera then stays put with no message.
                                        if (map.getMyLocation() != null) {
                                            initialLat = map.getMyLocation().getLatitude();
                                            initialLon = map.getMyLocation().getLongitude();
                                            LatLng curVal = new LatLng(initialLat, initialLon);
                                            altitude = map.getMyLocation().getAltitude();
                                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(curVal, zoomLevel));
                                        }
                                    } catch (Exception ex) {
                                        Logger.d(this.getClass().getName(), "", ex);
                                    }

                                } else {
                                    showPermissionDialog();
                                }
                            }

                        }
                    }
                    // Returning true consumes the click, so the map does not also run its own
                    // recentering.
                    return true;
                }
            });

        } catch (SecurityException e) {
            showPermissionDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupMyLocation() throws SecurityException {
        super.setupMyLocation();

        map.setMyLocationEnabled(true);

        LatLng myLocation = null;
        if (!TextUtils.isEmpty(metaDataLatitude) && !TextUtils.isEmpty(metaDataLongitude)) {
            // parseDouble throws NumberFormatException on text that is not a number, and the
            // exception leaves this method.
            myLocation = new LatLng(Double.parseDouble(metaDataLatitude), Double.parseDouble(metaDataLongitude));
        } else {
            Location location = Utils.getCurrentLocation(mActivity);
            if (location != null) {
                myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                altitude = location.getAltitude();
            }
        }

        if (myLocation != null) {
            initialLat = myLocation.latitude;
            initialLon = myLocation.longitude;
        } else {
            initialLat = NPConstants.LAT_DEFAULT;
            initialLon = NPConstants.LON_DEFAULT;

            myLocation = new LatLng(initialLat, initialLon);
        }
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));
    }

    private void showPermissionDialog() {
        // Only the fine permission is checked; when it is missing, both coarse and fine are
        // requested under PERMISSION_LOCATION_MAP_REQUEST_CODE.
        if (!checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_LOCATION_MAP_REQUEST_CODE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment tagged "fragment_map" is looked up in the activity's manager but removed
        // through getFragmentManager.
        if (mActivity.getSupportFragmentManager().findFragmentByTag("fragment_map") != null) {
            getFragmentManager().beginTransaction().remove(mActivity.getSupportFragmentManager().findFragmentByTag("fragment_map")).commit();
        }
    }

    /**
     * Reads the whole response body line by line and joins the lines with no separator. Any
     * exception inside the try is logged and gives "", while closing the stream in finally can
     * still throw IOException to the caller.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch (Exception e) {
            Log.d("Exception", e.toString());
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    private void zoomControl(boolean isZoomIn) {
        if (map != null) {

            if (isZoomIn) {
                // The bound checks the current level, not the target: at 20.5 zoom-in asks for
                // 21.5 and at 2.5 zoom-out asks for 1.5, and the map clamps either to its own
                // limits.
                if (zoomLevel < 21) {
                    map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel + 1));
                }
            } else {
                if (zoomLevel > 2) {
                    map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel - 1));
                }

            }
        }
    }

    /**
     * Recenters on the map's current fix when the network provider is on and both location
     * permissions are granted; otherwise it shows the settings dialog or requests the permissions.
     */
    private void showMyLocation() {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                alertDialogBuilder.setTitle(getString(R.string.app_name));
                // set dialog message
                alertDialogBuilder
                        .setMessage(getString(R.string.settings_diabled))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
                alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            } else {
                if (map != null) {

                    if (checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                            && checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        try {
                            if (map.getMyLocation() != null) {
                                initialLat = map.getMyLocation().getLatitude();
                                initialLon = map.getMyLocation().getLongitude();
                                LatLng curVal = new LatLng(initialLat, initialLon);
                                altitude = map.getMyLocation().getAltitude();
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(curVal, zoomLevel));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        showPermissionDialog();
                    }
                }
            }
        }
    }

    private void showMapType() {
        // The dialog gets the caller code, the current parcel flag and the saved MAP_TYPE code,
        // and passes the user's choice to setupMapType.
        MapTypeDialog typeDialog = new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
            @Override
            public void onSelected(int mapType) {
                setupMapType(mapType);
            }
        }, from,parceling,PreferenceUtils.getInt("MAP_TYPE", -1, mActivity));
        typeDialog.show();
    }

    /**
     * Codes: 0 toggles the pc parcel overlay, 1 to 4 pick a Google base map, 5 shows geo tiles on
     * an empty base and 6 shows parc tiles. The old code is read before the new one is saved so
     * case 0 can put it back.
     */
    private void setupMapType(int mapType) {

        int oldType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
        PreferenceUtils.saveInt("MAP_TYPE", mapType, mActivity);

        switch (mapType) {
            case 0: // parcelaire
                // With the switch off, a shown pc overlay is removed; with it on, pc is added only
                // if neither it nor the parc layer is showing, so code 0 never adds pc while code
                // 6 is active.
                if (!MapTypeDialog.switchParcOn) {
                    if (parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    }
                } else if (MapTypeDialog.switchParcOn && !parceling && !tilingParc) {
                    mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                    parceling = true;
                }
                // only toggles the overlay, the previous map type stays selected
                PreferenceUtils.saveInt("MAP_TYPE", oldType, mActivity);
                break;

            case 1:// normal
                // Cases 1 to 4 share the same steps: remove geo and parc tiles, bring the pc
                // overlay in line with the switch, then save and apply the SDK map type.
                if (null != map) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }
                    if (!MapTypeDialog.switchParcOn) {
                        if (parceling) {
                            mTileOverlayPC.remove();
                            mTileOverlayPC.clearTileCache();
                            parceling = false;
                        }
                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }

                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL, mActivity);

                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;

            case 2:// satellite
                if (null != map) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }
                    if (!MapTypeDialog.switchParcOn) {
                        if (parceling) {
                            mTileOverlayPC.remove();
                            mTileOverlayPC.clearTileCache();
                            parceling = false;
                        }
                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }

                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);

                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                break;

            case 3:// hybrid
                if (null != map) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }
                    if (!MapTypeDialog.switchParcOn) {
                        if (parceling) {
                            mTileOverlayPC.remove();
                            mTileOverlayPC.clearTileCache();
                            parceling = false;
                        }
                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }

                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID, mActivity);

                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                break;

            case 4:// terrain
                if (null != map) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }
                    if (!MapTypeDialog.switchParcOn) {
                        if (parceling) {
                            mTileOverlayPC.remove();
                            mTileOverlayPC.clearTileCache();
                            parceling = false;
                        }
                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }

                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_TERRAIN, mActivity);

                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                break;

            case 5:// geo
                if (null != map) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }
                    if (!MapTypeDialog.switchParcOn) {
                        if (parceling) {
                            mTileOverlayPC.remove();
                            mTileOverlayPC.clearTileCache();
                            parceling = false;
                        }
                    } else if (MapTypeDialog.switchParcOn) {
                        if (!parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;
                        }
                        // z-index 1 draws the pc overlay above the geo tiles, which sit at -1.
                        mTileOverlayPC.setZIndex(1);

                    }

                    // MAP_TYPE_NONE hides the Google base tiles so only the custom tile layers
                    // show.
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1);

                    tiling = true;
                }
                break;
            // Code 6 removes all three overlays, pc included whatever the switch says, so
            // parceling is saved as false at the end.
            case 6:// parc
                if (null != map) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    if (parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    }
                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }

                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    // A new parc provider is created on every selection, after the old overlay and
                    // its cache were removed.
                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));

                    mTileOverlayParc.setZIndex(-1);

                    tilingParc = true;
                }
                break;
        }
        // Saved after every case so initMap restores the pc overlay state on the next start.
        PreferenceUtils.saveBoolean("MAP_PARACELING",parceling,mActivity);

    }

    /**
     * Parses the autocomplete JSON off the main thread and puts the suggestions into the search
     * field's adapter.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {
        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            List<HashMap<String, String>> places = null;
            PlaceJSONParser placeJsonParser = new PlaceJSONParser();
            try {
                jObject = new JSONObject(jsonData[0]);
                places = placeJsonParser.parse(jObject);
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            // Each suggestion map's "description" value is shown in the text1 view of the simple
            // list item.
            String[] from = new String[]{"description"};
            int[] to = new int[]{android.R.id.text1};
            if (null != result) {
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), result,
                        android.R.layout.simple_list_item_1, from, to);
                search_editext.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Builds the autocomplete request from the places_server string and the typed text, then hands
     * the response to a ParserTask.
     */
    private class PlacesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... place) {
            // For storing data from web service
            String data = "";
            String input = "";
            try {
                // URLEncoder uses form encoding, so "Le Mans" becomes input=Le+Mans; if encoding
                // fails, input stays "" and the query has no input.
                input = "input=" + URLEncoder.encode(place[0], "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            String types = "types=geocode";

            // Sensor
            String sensor = "sensor=false";

            // Building the parameters to the web service
            String parameters = input + "&" + types + "&" + sensor + "&" + key;

            String output = "json";

            // Building the url to the web service
            String url = getString(R.string.places_server) + "autocomplete/" + output + "?" + parameters;
            try {
                // Fetching the data from web service in background
                data = downloadUrl(url);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The parser is started from onPostExecute, on the main thread, for every finished
            // download.
            parserTask = new ParserTask();

            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,result);
        }
    }

    /**
     * Loads the favorites for the current position, then continues the publication flow.
     */
    class GetTree extends AsyncTask<Void, Void, Void> {
        /**
         * Replaced in onPreExecute; when offline it stays that fresh WebResponse, and
         * onPostExecute compares its code with NO_CONNECTION.
         */
        private WebResponse response;
        /**
         * Chooses the next screen: the favorite question when any favorites were written,
         * otherwise the legend screen.
         */
        private boolean isHasFavorite = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stays true when offline, on a non-200 or empty response, when "favorites" is missing
            // or empty, or on any exception, so local defaults are used in each of those cases.
            boolean isLoadDefault = true;
            if (ConnectivityUtils.isConnected(mActivity)) {
                try {
                    // Doubles are joined with their toString, for example lat=45.75&lng=4.85, read
                    // from the fields on the background thread.
                    String url = "v2/categories/geolocated?lat=" +initialLat+"&lng=" + initialLon;
                    response = BaseWebService.getInstance(10).get(url);

                    if (response.code == 200 && !TextUtils.isEmpty(response.content)) {

                        JSONObject json = new JSONObject(response.content);
                        if (json.has("favorites")) {
                            JSONArray arrayFavorites = json.getJSONArray("favorites");
                            if (arrayFavorites != null && arrayFavorites.length() > 0) {
                                isHasFavorite = true;
                                // Both branches write the same file name, so the next screen reads
                                // server favorites or local defaults from one place.
                                writeJsonfile("publication_favorite_tmp", arrayFavorites.toString());
                                isLoadDefault = false;

                            }

                        }
                    }
                } catch (Exception ex) {
                    Logger.e(this.getClass().getName(), "", ex);
                }
            }
            if (isLoadDefault) {
                try {
                    // Each local default becomes an object with only "id" and "name"; an empty
                    // list writes nothing and isHasFavorite stays false.
                    ArrayList<PublicationFavorite> list = FavoriteDB.getInstance().getDefault();
                    JSONArray arrayFavorite = new JSONArray();
                    for (PublicationFavorite favorite : list) {
                        JSONObject object = new JSONObject();
                        object.put("id", favorite.id);
                        object.put("name", favorite.name);
                        arrayFavorite.put(object);
                    }
                    if (arrayFavorite != null && arrayFavorite.length() > 0) {
                        isHasFavorite = true;
                        writeJsonfile("publication_favorite_tmp", arrayFavorite.toString());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mActivity != null) {
                // For NO_CONNECTION, the response content is shown as the toast text.
                if (response.code == BaseWebService.NO_CONNECTION) {
                    showToast(response.content);
                }

                // Started in both modes. For a new post the progress dialog closes and the next
                // fragment opens now, while the address arrives later. In edit mode the dialog
                // stays until GetAdress closes it.
                new GetAdress().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                if (mEditPublication == null) {
                    showProgressDialog(false);
                    // Values are stored as strings through + "", so 45.75 becomes "45.75".
                    mPublications.setLati(initialLat + "");
                    mPublications.setLongi(initialLon + "");
                    mPublications.setAltitude(altitude + "");
                    ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(mPublications);

                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    if (isHasFavorite) {
                        ft.add(R.id.content_frame, UseFavoriteQuestionFragment.getInstance(from), "UseFavoriteQuestionFragment").commit();
                    } else {
                        ft.add(R.id.content_frame, LegendeFragment.getInstance(null, null, from), "PartageFragment").commit();
                    }
                }
            }
        }
    }

    class GetAdress extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // A null address becomes "", so the setters below never receive null.
            String address = CommonMethods.getCompleteAddressString(mActivity, initialLat, initialLon);
            if (address == null) {
                address = "";
            }
            return address;
        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);
            // Closes the progress dialog in both modes, including the edit mode where GetTree left
            // it open.
            showProgressDialog(false);

            Logger.d(this.getClass().getName(), "Address: " + address);
            if (mEditPublication != null) {
                mEditPublication.setAddress(address);
                mEditPublication.setLati(initialLat + "");
                mEditPublication.setLongi(initialLon + "");
                mEditPublication.setAltitude(altitude + "");
                // GeoLoc is stored as the string "true", next to the new coordinates.
                mEditPublication.setGeoLoc("true");

                // Sends the edited publication with TYPE_CARTE; only when the update reports
                // success is the edit alert shown, and after it the back stack is unwound to the
                // edit list.
                new UpdatePublicationDoInBackground(mActivity, mEditPublication, new UpdatePublicationDoInBackground.UpdateListener() {
                    @Override
                    public void finish(boolean isfinish, Publications publications) {
                        if (isfinish) {
                            showAlertEditPublication(new AlertListener() {
                                @Override
                                public void finish(boolean isFinish) {
                                    int mainEditList = getIndex("EditListFragment");
                                    FragmentManager manager = mActivity.getSupportFragmentManager();
                                    int fragmentCount = manager.getBackStackEntryCount();
                                    // Pops from the top down to the index of EditListFragment
                                    // inclusive: with 5 entries and index 2 it pops for i = 4, 3
                                    // and 2, three times.
                                    for (int i = fragmentCount - 1; i >= mainEditList; i--) {
                                        manager.popBackStack();
                                    }
                                    ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                                    ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                                    ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
                                }
                            });
                        }
                    }
                }, UpdatePublicationDoInBackground.TYPE_CARTE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // For a new post the address is attached after the next fragment was opened, and
                // the publication is stored on the application again.
                mPublications.setAddress(address);
                ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(mPublications);
            }
        }
    }

    // Fetches latitude and longitude for entered location name using Geocoding
    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {
        @Override
        protected List<Address> doInBackground(String... locationName) {
            // Creating an instance of Geocoder class
            Geocoder geocoder = new Geocoder(getActivity());
            // Stays null on IOException, which onPostExecute treats like an empty result and shows
            // the location_not_found toast.
            List<Address> addresses = null;

            try {
                // Getting a maximum of 3 Address that matches the input text
                addresses = geocoder.getFromLocationName(locationName[0], 3);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(mActivity, R.string.location_not_found, Toast.LENGTH_SHORT).show();
            } else {
                // map.clear removes every overlay, so each active tile layer is added again by its
                // flag and the fields then point at the new overlays; the pc overlay is re-added
                // without a z-index.
                map.clear();
                if (tiling) {
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1);
                }
                if (tilingParc) {
                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                    mTileOverlayParc.setZIndex(-1);
                }
                if (parceling) {
                    mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                }
                // Only the first of up to three matches is used; the camera goes there at a fixed
                // zoom of 16, and the camera listener then copies that target into initialLat and
                // initialLon.
                Address address = addresses.get(0);
                LatLng curVal = new LatLng(address.getLatitude(),address.getLongitude());
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(curVal, 16));

            }
        }
    }

}
