/*
 * Lets the user pick a hunt's meeting place on a map and then creates that hunt on the server, or
 * updates it when an existing one is being edited. onCreateView reads the values passed in by the
 * earlier steps and wires the buttons. The map loads asynchronously, and its ready callback calls
 * setupMyLocation to choose a starting point. Every camera move stores the map centre in userLat
 * and userLon, so the centre at publish time becomes the meeting coordinates. Typing in the search
 * field runs PlacesTask and then ParserTask to fill the suggestions, and a search action runs
 * GeocoderTask to move the camera. The publish button runs PostLoungeDoInBackround, which sends
 * the request, retries once after a re-login, and then goes back or opens the invitation screen.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.net.Uri;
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
import android.provider.Settings;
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
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CommonCacheDB;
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
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the map, the search widgets and the hunt values taken from the arguments; the map centre
 * fields are shared by the camera listener, the geocoder result and the upload task.
 */
public class CreateChasseFragmentStep4 extends CreateChasseBaseFragment {

    private RelativeLayout layout_publier;
    private ImageView hybrid_map_button, imgsearch, layout_address_favorite;
    private ImageView ivMyLocation, btn_zoom_out, btn_zoom_in;
    private TextView return_tv;
    private InputMethodManager imm;

    private GoogleMap map;
    private View rootView;
    /**
     * Set once per view creation from a random entry of search_map_keys and appended as is to
     * every autocomplete query.
     */
    String key;
    private PlaceAutoCompleteTextView search_editext;
    private PlacesTask placesTask;
    private ParserTask parserTask;
    /**
     * userLat and userLon track the current camera target and are sent as the meeting coordinates;
     * setupMyLocation treats the pair 0,0 as "not set yet".
     */
    private double userLat;
    private double userLon;

    /**
     * Defaults that apply only when the fragment has no arguments; with a bundle present, getInt
     * returns 0 for a missing key, so these can end up as 0 rather than 2.
     */
    private int access = 2;
    private String name = "", description = "", photo = "";
    private String meetDate = "";
    private String endDate = "";

    LatLng latLng;
    MarkerOptions markerOptions;
    /**
     * Starting zoom for recentring; the camera listener overwrites it on every move, so recentre
     * and the zoom buttons keep the user's current zoom.
     */
    private float zoomLevel = 17;

    /**
     * Permission flags for the new hunt, sent as "1" or "0" strings on the create path only; the
     * update path reads its flags from loungeObject instead.
     */
    private int allow_add_pub = 1;
    private int allow_show_pub = 1;
    private int allow_add_discussion = 1;
    private int allow_show_discussion = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_chasse_step4_layout, null);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.layout_continue);
        layout_address_favorite = (ImageView) rootView.findViewById(R.id.layout_address_favorite);
        search_editext = (PlaceAutoCompleteTextView) rootView.findViewById(R.id.search_editext);

        // The key array must not be empty, because Random.nextInt throws for a bound of 0.
        String[] keys = getResources().getStringArray(R.array.search_map_keys);
        Random random = new Random();
        int index = random.nextInt(keys.length);
        key = keys[index];

        hybrid_map_button = (ImageView) rootView.findViewById(R.id.hybrid_map_button);
        imgsearch = (ImageView) rootView.findViewById(R.id.imgsearch);
        return_tv = (TextView) rootView.findViewById(R.id.return_tv);
        ivMyLocation = (ImageView) rootView.findViewById(R.id.carte_ic_ressentrer);
        btn_zoom_in = (ImageView) rootView.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = (ImageView) rootView.findViewById(R.id.btn_zoom_out);

        layout_publier.setSelected(true);
        layout_publier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The upload starts only when a connection is available; otherwise only the
                // no-network alert is shown.
                if (InternetConnection.isConnected(mActivity)) {
                    PostLoungeDoInBackround loungeBackround = new PostLoungeDoInBackround();
                    // Runs on the thread pool rather than the default serial executor, so it does
                    // not wait behind pending autocomplete or geocoder tasks.
                    loungeBackround.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    CommonMethods.showAlertNoNetwork(mActivity, false);
            }
        });

        // Values come from the previous creation step; getString returns null for a missing key,
        // which replaces the "" defaults.
        if (getArguments() != null) {
            name = getArguments().getString("name");
            description = getArguments().getString("description");
            photo = getArguments().getString("photo");
            access = getArguments().getInt("access");
            meetDate = getArguments().getString("meetingDate");
            endDate = getArguments().getString("endDate");

            allow_add_pub = getArguments().getInt("allow_add_pub");
            allow_show_pub = getArguments().getInt("allow_show_pub");
            allow_add_discussion = getArguments().getInt("allow_add_discussion");
            allow_show_discussion = getArguments().getInt("allow_show_discussion");

            // When an existing hunt is passed in, its id switches the upload to the update path
            // (loungeID > 0) and the button text changes to the validate label.
            loungeObject = getArguments().getParcelable("chasseObject");
            if (loungeObject != null) {
                loungeID = loungeObject.getLoungeId();
                return_tv.setText(R.string.valider);
            }
        }

        ivMyLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If both the network and GPS providers are disabled, a dialog offers to open the
                // system location settings; otherwise the camera recentres on the device position,
                // provided the map is ready.
                LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                        alertDialogBuilder.setTitle(getString(R.string.app_name));
                        alertDialogBuilder.setMessage(getString(R.string.settings_diabled))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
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
                    } else if (map != null) {

                        // Both location permissions are needed; if either is missing, a permission
                        // request is made instead of recentring.
                        if (checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) && checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            try {
                                // getMyLocation can be null before the map has a fix, and in that
                                // case the tap does nothing.
                                if (map.getMyLocation() != null) {
                                    LatLng curVal = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(curVal, zoomLevel));
                                }
                            } catch (Exception e) {
                                Logger.d(getClass().getName(), "", e);
                            }
                        } else {
                            showPermissionDialog();
                        }
                    }
                }
            }
        });

        hybrid_map_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MapTypeDialog typeDialog = new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
                    @Override
                    public void onSelected(int mapType) {
                        // Dialog choices: 1 normal, 2 satellite, 3 hybrid, 4 terrain
                        switch (mapType) {
                            case 1:
                                if (map != null)
                                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                break;

                            case 2:
                                if (map != null)
                                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                break;

                            case 3:
                                if (map != null)
                                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                break;

                            case 4:
                                if (map != null)
                                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                                break;

                            default:
                                break;
                        }
                    }
                }, NPConstants.FROM_CHASSE_MAP);
                typeDialog.show();
            }
        });

        // map stays null until onMapReady runs, which is why every listener above checks map
        // before using it.
        initMapView();
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A threshold of 1 shows suggestions from the first typed character.
        search_editext.setThreshold(1);
        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for any other action leaves
                // the default keyboard handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                    doSearchLocation();
                    return true;
                }
                return false;
            }
        });

        imgsearch.setOnClickListener(new View.OnClickListener() {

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
                // Each edit starts its own request and no earlier one is cancelled, so the list
                // shown comes from whichever ParserTask finishes last.
                placesTask = new PlacesTask();
                placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString());
            }
        });
        search_editext.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion geocodes whatever text the field holds after the selection,
                // in the same way as the search button.
                imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                doSearchLocation();
            }
        });

        layout_address_favorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the favourite address list on top of this screen with the select flag set;
                // onResume picks up any favourite coordinates left on mActivity.
                FragmentManager fm = mActivity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                Bundle args = new Bundle();
                args.putBoolean("isSelectAddress", true);
                args.putInt("from", NPConstants.FROM_CHASSE_MAP);
                CarteAdressFavoriteFragment fg = new CarteAdressFavoriteFragment();
                fg.setArguments(args);
                ft.add(R.id.content_frame, fg, "CarteAdressFavoriteFragment");
                ft.addToBackStack("CarteAdressFavoriteFragment");
                ft.commit();
            }
        });

        // The header is built in edit mode when an existing hunt id was supplied.
        handleHeaderBotton(rootView, loungeID > 0);
        setupViews(rootView, true);
        return_tv.setTypeface(helevita_bold);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both favourite coordinates must be non-empty; a value that is not a number is caught and
        // leaves the camera where it is.
        if (!TextUtils.isEmpty(mActivity.getmFavoriteLat()) && !TextUtils.isEmpty(mActivity.getmFavoriteLng())) {
            if (map != null) {
                try {
                    userLat = Double.valueOf(mActivity.getmFavoriteLat());
                    userLon = Double.valueOf(mActivity.getmFavoriteLng());
                    LatLng myLocation = new LatLng(userLat, userLon);
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The favourite is cleared even when the map is not ready yet, so each stored
            // favourite is consumed at most once.
            mActivity.setFavoriteAddress("", "");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Removes the nested map fragment when the view goes away; commitAllowingStateLoss
            // avoids an exception if the state has already been saved.
            SupportMapFragment f = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment));
            if (f != null)
                getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMapView() {
        // If the map fragment is not in the layout, map stays null and every map action in this
        // class is skipped.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment);
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    try {
                        map = googleMap;
                        // The map opens in hybrid mode; the type dialog can change this later.
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        map.getUiSettings().setMyLocationButtonEnabled(false);
                        map.getUiSettings().setZoomControlsEnabled(false);
                        map.getUiSettings().setZoomGesturesEnabled(true);
                        map.getUiSettings().setCompassEnabled(true);
                        map.getUiSettings().setAllGesturesEnabled(true);
                        // Throws SecurityException without location permission; the catch below
                        // turns that into a permission request, and the zoom buttons and camera
                        // listener are then not attached.
                        map.setMyLocationEnabled(true);

                        // The zoom buttons are wired only here, so they do nothing until the map
                        // is ready.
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

                        setupMyLocation();
                        // On every pan or zoom this stores the zoom and the centre, clears the
                        // drawn markers and publishes the centre as the application's current
                        // location, which setupMyLocation reads next time.
                        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition arg0) {
                                zoomLevel = arg0.zoom;
                                map.clear();
                                LatLng curVal = arg0.target;
                                userLon = curVal.longitude;
                                userLat = curVal.latitude;
                                ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentLocation(curVal);
                            }
                        });
                    } catch (SecurityException e) {
                        showPermissionDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void setupMyLocation() throws SecurityException {
        super.setupMyLocation();
        map.setMyLocationEnabled(true);

        if (loungeObject != null) {
            try {
                // Both stored coordinates must be non-empty; if only one is present, neither is
                // used and the 0,0 check below applies.
                if (!TextUtils.isEmpty(loungeObject.getMeetingLat()) && !TextUtils.isEmpty(loungeObject.getMeetingLon())) {
                    userLat = Double.valueOf(loungeObject.getMeetingLat());
                    userLon = Double.valueOf(loungeObject.getMeetingLon());
                }
            } catch (Exception e) {
                // A coordinate that is not a number resets both to 0 so that the fallbacks below
                // take over.
                e.printStackTrace();
                userLat = 0;
                userLon = 0;
            }
        }

        // A real position of exactly 0,0 is also treated as unset and replaced.
        if (userLat == 0 && userLon == 0) {
            LatLng latLng = ((NaturapassApplication) mActivity.getApplicationContext()).getCurrentLocation();
            if (latLng != null) {
                userLat = latLng.latitude;
                userLon = latLng.longitude;
            } else {
                Location location = Utils.getCurrentLocation(mActivity);
                if (location != null) {
                    userLat = location.getLatitude();
                    userLon = location.getLongitude();
                } else {
                    // Fixed fallback used when no stored or device location exists.
                    userLat = 48.85885890;
                    userLon = 2.34705990;
                }
            }
        }

        Log.i("Latitude", "" + userLat);
        Log.i("Longitude", "" + userLon);

        LatLng myLocation = new LatLng(userLat, userLon);
        // Animates to the chosen point at the current zoomLevel, 17 on first load.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));
    }

    private void showPermissionDialog() {
        // The request is skipped when fine location is already granted; the result arrives with
        // PERMISSION_LOCATION_MAP_REQUEST_CODE.
        if (!checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION_MAP_REQUEST_CODE);
        }
    }

    private void doSearchLocation() {
        // The text is trimmed; an empty string is still passed to the geocoder, which then finds
        // nothing and the not-found toast appears.
        String location = search_editext.getText().toString().trim();
        GeocoderTask task = new GeocoderTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
    }

    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected List<Address> doInBackground(String... locationName) {
            Geocoder geocoder = new Geocoder(getActivity());
            List<Address> addresses = null;
            try {
                // Asks for at most three matches; an IOException leaves the list null, which
                // onPostExecute reports as not found.
                addresses = geocoder.getFromLocationName(locationName[0], 3);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            // Only the first match is used; the camera moves there at zoom 16, and the camera
            // listener then records it as the meeting point.
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(mActivity, R.string.location_not_found, Toast.LENGTH_SHORT).show();
            } else {
                map.clear();
                Address address = addresses.get(0);
                latLng = new LatLng(address.getLatitude(), address.getLongitude());
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            }
        }
    }

    private class PlacesTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... place) {
            String data = "";
            String input = "";

            try {
                // If encoding fails, input stays empty and the query is sent without an input
                // parameter.
                input = "input=" + URLEncoder.encode(place[0], "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            String types = "types=geocode";
            String sensor = "sensor=false";
            // For the text "Lyon" the query becomes "input=Lyon&types=geocode&sensor=false&"
            // followed by the key entry, so each key entry must already be a complete query
            // parameter.
            String parameters = input + "&" + types + "&" + sensor + "&" + key;
            String output = "json";
            // The address is the places_server resource followed by "autocomplete/json?" and the
            // parameters.
            String url = mActivity.getString(R.string.places_server) + "autocomplete/" + output + "?" + parameters;
            try {
                // Any failure is logged and the result stays "", which the parser then rejects.
                data = downloadUrl(url);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The parser always runs, even on an empty download; JSONObject("") throws, the task
            // returns null and the suggestions stay unchanged.
            parserTask = new ParserTask();
            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    /**
     * Reads the whole response body as one string; exceptions raised while connecting or reading
     * are logged, and "" is returned.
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

            // Lines are joined without separators, which is harmless for a JSON body.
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
            iStream.close();
            urlConnection.disconnect();
        }
        return data;
    }

    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {
        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            List<HashMap<String, String>> places = null;
            PlaceJSONParser placeJsonParser = new PlaceJSONParser();
            try {
                jObject = new JSONObject(jsonData[0]);
                // The parser output is a list of maps; the adapter below reads only each map's
                // "description" entry.
                places = placeJsonParser.parse(jObject);
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            // Binds each suggestion's "description" to the single text view of simple_list_item_1.
            String[] from = new String[]{"description"};
            int[] to = new int[]{android.R.id.text1};

            // A null result keeps the previous adapter, so old suggestions stay visible after a
            // failed lookup.
            if (result != null) {
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), result, android.R.layout.simple_list_item_1, from, to);
                search_editext.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * response holds the result of the create or update call and response1 the result of a
     * re-login; retried limits the re-login retry to one.
     */
    private class PostLoungeDoInBackround extends AsyncTask<Void, String, Void> {
        WebResponse response;
        WebResponse response1;
        JSONObject jsonObj, jsonObj1;
        private boolean retried;

        public PostLoungeDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            // A fresh WebResponse is created so that runPostExecute always reads a non-null
            // object, even when the request never ran because of an exception.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Navigation and hiding the progress dialog happen only while the fragment is still
            // attached.
            if (CreateChasseFragmentStep4.this.isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length > 0) {
                showToast(values[0]);
            }
        }

        /**
         * Runs on the background thread; it chooses create or update, interprets the status code
         * and calls itself again after a successful re-login.
         */
        public void getWebserviceDetails() {

            try {
                // Path used for creation; the update branch replaces it with the lounges URL plus
                // the id.
                String url = "v2/huntnews";
                // The meeting address text is the city name derived from the map centre, or the
                // search field text if no city name is found.
                String mapmeetPlace = CommonMethods.getCityName(mActivity, userLat, userLon);
                if (mapmeetPlace == null || mapmeetPlace.length() == 0) {
                    mapmeetPlace = search_editext.getText().toString().trim();
                }

                // Update path: sends a JSON body built mostly from loungeObject, with the new
                // meeting address taken from the map centre, and uses PUT.
                if (loungeID > 0) {
                    isUpdateChasse = true;
                    url = getString(R.string.lounges_url) + "/" + loungeID;
                    JSONObject lounge = new JSONObject();
                    JSONObject loungeParam = new JSONObject();
                    JSONObject mettingAddress = new JSONObject();

                    loungeParam.put("name", loungeObject.getLoungeName());
                    loungeParam.put("description", loungeObject.getDescription());
                    loungeParam.put("geolocation", "1");
                    loungeParam.put("access", loungeObject.getAccess());

                    // Each date is parsed with sdf_input, reformatted with sdf_output and
                    // converted to France time; a parse failure throws, skips the request and
                    // leaves response unchanged.
                    Date parsedDate = DateUtils.sdf_input.parse(loungeObject.getMeetingDate());
                    String meetingDate = DateUtils.convertLocalToFranceTime(DateUtils.sdf_output.format(parsedDate));

                    Date parsedEndDate = DateUtils.sdf_input.parse(loungeObject.getEndDate());
                    String endDate = DateUtils.convertLocalToFranceTime(DateUtils.sdf_output.format(parsedEndDate));

                    loungeParam.put("meetingDate", meetingDate);
                    loungeParam.put("endDate", endDate);

                    mettingAddress.put("address", mapmeetPlace);
                    mettingAddress.put("latitude", userLat + "");
                    mettingAddress.put("longitude", userLon + "");
                    loungeParam.put("meetingAddress", mettingAddress);

                    loungeParam.put("allow_add", "" + loungeObject.getAllowAdd());
                    loungeParam.put("allow_show", "" + loungeObject.getAllowshow());
                    loungeParam.put("allow_add_chat", "" + loungeObject.getAllowAddChat());
                    loungeParam.put("allow_show_chat", "" + loungeObject.getAllowshowChat());
                    // The fields are nested under a "lounge" key in the PUT body.
                    lounge.put("lounge", loungeParam);
                    response = BaseWebService.getInstance().put(url, lounge.toString());
                } else {
                    isUpdateChasse = false;
                    // LinkedHashMap keeps the form fields in insertion order for the multipart
                    // post.
                    HashMap<String, String> values = new LinkedHashMap<String, String>();
                    values.put("lounge[name]", name);
                    values.put("lounge[description]", description);
                    values.put("lounge[geolocation]", "1");
                    values.put("lounge[access]", access + "");
                    values.put("lounge[meetingAddress][address]", mapmeetPlace);
                    values.put("lounge[meetingAddress][latitude]", userLat + "");
                    values.put("lounge[meetingAddress][longitude]", userLon + "");
                    // On the create path the dates are sent exactly as received from the previous
                    // step, without the conversion used by the update path.
                    values.put("lounge[meetingDate]", meetDate);
                    values.put("lounge[endDate]", endDate);

                    values.put("lounge[allow_add]", "" + allow_add_pub);
                    values.put("lounge[allow_show]", "" + allow_show_pub);
                    values.put("lounge[allow_add_chat]", "" + allow_add_discussion);
                    values.put("lounge[allow_show_chat]", "" + allow_show_discussion);

                    // The photo field is added only when a photo value was passed; its value is a
                    // time-based name joined to the photo string with "--".
                    if (!TextUtils.isEmpty(photo)) {
                        values.put("lounge[photo][file]", CommonMethods.getFileNameBaseOnTime() + "--" + photo);
                    }
                    response = BaseWebService.getInstance().postFile(url, values);
                }

                // On 200, an update copies the returned "lounge" into the existing object in
                // place, while a create takes the new object and id from "hunt" for showStep5.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    jsonObj = new JSONObject(response.content);
                    CommonCacheDB db = CommonCacheDB.getInstance();
                    if (isUpdateChasse) {
                        if (jsonObj.has("lounge")) {
                            loungeObject.copy(DataParseUtils.parseLounges(jsonObj.getJSONObject("lounge")));
                            PreferenceManager.setLoungeUpdated(true, mActivity);
                        }
                    } else {
                        PreferenceManager.setLoungeCreated(true, mActivity);
                        if (jsonObj.has("hunt")) {
                            loungeObject = DataParseUtils.parseLounges(jsonObj.getJSONObject("hunt"));
                            if (loungeObject != null)
                                loungeID = loungeObject.getLoungeId();
                        }
                    }

                    // Both the "sqlite" and the "sqlite_agenda" arrays are passed to updateAllHunt
                    // when they are non-empty.
                    if (jsonObj.has("sqlite")) {
                        JSONArray sqlite = jsonObj.getJSONArray("sqlite");
                        if (sqlite != null && sqlite.length() > 0) {
                            db.updateAllHunt(sqlite);
                        }
                    }
                    if (jsonObj.has("sqlite_agenda")) {
                        if (jsonObj.has("sqlite_agenda")) {
                            JSONArray sqlite = jsonObj.getJSONArray("sqlite_agenda");
                            if (sqlite != null && sqlite.length() > 0) {
                                db.updateAllHunt(sqlite);
                            }
                        }
                    }
                } else if (response.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                    // A 503 closes this activity and opens the maintenance screen as a new task.
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Session expired: log in again with the saved credentials, then retry
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, (mActivity));
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {
                        // With a saved login, the user logs in again through Facebook or with
                        // email and password, using values stored in preferences.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                            response1 = BaseWebService.getInstance().getWithoutSession(url);

                        } else {
                            url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                        }
                        // The re-login result is handled like the main call: 503 leads to
                        // maintenance, 200 saves the profile, and 401, 403 or 404 disconnects.
                        if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (response1.code == HttpURLConnection.HTTP_OK) {
                            if (!TextUtils.isEmpty(response1.content)) {
                                DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                // For example, the first call gets 401, the re-login gets 200,
                                // retried becomes true and the call repeats; if that call also
                                // gets 401, one more re-login runs but no third call is made, and
                                // response keeps the last call's result.
                                if (!retried) {
                                    retried = true;
                                    getWebserviceDetails();
                                }
                            }
                        } else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
                            PreferenceManager.setSessionID(null, (mActivity));
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Any other re-login status shows the server body as a toast.
                            showToast(response1.content);
                        }
                    }
                } else {
                    // Any other status from the main call shows the server body as a toast.
                    showToast(response.content);
                }
            } catch (Exception e) {
                // JSON, date and network errors end here, so response keeps whatever value it last
                // received.
                e.printStackTrace();
            }
        }

        /**
         * Acts only on a 200: an update pops the back stack twice, and a create opens the
         * invitation step. Other codes were already reported in the background.
         */
        public void runPostExecute() {
            try {
                if (response.code == HttpURLConnection.HTTP_OK) {
                    if (isUpdateChasse) {
                        onBackPress();
                        onBackPress();
                    } else
                        showStep5();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the invitation step with the id and object returned by the create call, added on top
     * of this screen and kept on the back stack.
     */
    private void showStep5() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putParcelable("chasseObject", loungeObject);
        args.putString("from", "CreateChasseFragmentStep4");

        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ChasseInvitationFragment fg = new ChasseInvitationFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "InviteToChasseFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * zoomLevel comes from the camera listener; the check is made before stepping, so from 20.5 a
     * zoom-in still targets 21.5, and zoom-out stops once the level is 2 or below.
     */
    private void zoomControl(boolean isZoomIn) {
        if (map != null) {
            if (isZoomIn) {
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
}
