/*
 * Shows one group's publications and drawn shapes on a Google map, with filters, map-type and
 * tile-overlay choices, a compass mode, and position sharing. onCreateView builds the controls and
 * parses the group arguments, then requests the map, and onMapReady hands it to initMapView, which
 * installs the location, camera, click and long-click listeners. Camera changes and drag releases
 * schedule mUpDateMediaTimerTask after DELAY_UPDATE; it calls loadMapData, which saves the visible
 * bounds in the sw_/ne_ strings and starts GetMediaLocal. That task queries the local publication
 * database off the UI thread and publishes post ids back so that setUpMapMarker can build markers;
 * on completion it starts GetShapeInBackground for the group's shapes. The maps mediaMapList,
 * markerList, shapes and shapeMarkerList, keyed by id, are shared by these tasks, the click
 * handlers and onResume, and a reset load empties them before redrawing.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.SphericalUtil;
import com.kyleduo.switchbutton.SwitchButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.CircleShape;
import fr.elnobex.naturapass.bean.MapPoint;
import fr.elnobex.naturapass.bean.PolygonShape;
import fr.elnobex.naturapass.bean.PolylineShape;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.RectangleShape;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.database.ShapeDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;
import fr.elnobex.naturapass.fragments.carte.CarteAdressFavoriteFragment;
import fr.elnobex.naturapass.fragments.carte.FilterDialogFragment;
import fr.elnobex.naturapass.fragments.carte.ListMarkerDialog;
import fr.elnobex.naturapass.fragments.carte.MapTypeDialog;
import fr.elnobex.naturapass.fragments.carte.MeteoDialog;
import fr.elnobex.naturapass.fragments.carte.SearchAddressDialog;
import fr.elnobex.naturapass.fragments.carte.VentDialog;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ScaleBarView;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for most buttons through onClick, as the rotation-sensor listener
 * that drives the camera in compass mode, and as the callback that receives the GoogleMap from the
 * child SupportMapFragment.
 */
public class GroupMapFragment extends BaseFragment implements View.OnClickListener, SensorEventListener, OnMapReadyCallback {
    /**
     * Tag under which readyToGo shows ErrorDialogFragment in the activity's fragment manager.
     */
    protected final String TAG_ERROR_DIALOG_FRAGMENT = "errorDialog";
    /**
     * Milliseconds to wait after a zoom change, forced camera move, long enough drag or geocoded
     * jump before mUpDateMediaTimerTask runs; each new schedule first removes the pending
     * runnable, so a burst of moves leads to one reload.
     */
    public static final long DELAY_UPDATE = 3000;

    public static final long FASTEST_INTERVAL = 1000;
    /**
     * startX
     */
    private float startX;

    /**
     * startY
     */
    private float startY;
    /**
     * detal x
     */
    private float deltaX;

    /**
     * detalY
     */
    private float deltaY;

    /**
     * delta in milliseconds
     */
    private static final long UPDATE_INTERVAL = 5000;

    /**
     * Shown while GetMediaLocal runs, if isNeedLoadingIndicator is set, and while refreshData
     * fetches the cache; each task's completion, cancel or failure path hides it again.
     */
    private ProgressBar progressBar;
    /**
     * PublicationDB singleton, queried from GetMediaLocal's background thread with the visible
     * bounds and the current filters.
     */
    private PublicationDB db;

    /**
     * Recreated every time a reload is scheduled; removeCallbacks on the previous instance drops
     * the older pending run of mUpDateMediaTimerTask first, and onDestroyView removes the last
     * one.
     */
    private Handler mHandler = null;
    /**
     * Read from the arguments; an admin may add publications even when the group's allow-add flag
     * is 0, and socket permission updates are not applied to the group object for admins.
     */
    private boolean isAdmin = false;
    /**
     * Publications loaded for the current view, by post id. GetMediaLocal fills it off the UI
     * thread; marker clicks, multipleMarker and the picto callbacks read it, and a post's presence
     * here decides whether a late image still updates its marker.
     */
    private HashMap<String, Publications> mediaMapList = new HashMap<String, Publications>();
    /**
     * Location-button state: NORMAL, then MY_LOCATION once the camera is centred on the user, then
     * COMPASS while the rotation sensor steers the camera; a drag of 30 px or more in either
     * follow mode returns it to NORMAL.
     */
    private int viewMode;
    /**
     * Zoom of the last handled camera change, updated in onCameraChange; it is reused for camera
     * moves and bucketed by getZoomLevel to size markers.
     */
    private float zoomLevel = 18;
    /**
     * Zoom used by onSensorChanged when it rebuilds the camera. The zoom buttons change it at
     * once, before onCameraChange updates zoomLevel, so sensor-driven moves keep the zoom the user
     * asked for.
     */
    private float zoomLevelCompass = 18;
    /**
     * Stays null until onMapReady; the meteo, wind and vent handlers read its camera without a
     * null check, so they rely on the map being ready.
     */
    private GoogleMap map;

    private ImageView hybrid_map_button;
    private ImageView btn_refresh;
    /**
     * Compared case-insensitively with each publication's owner id to choose the "my" variant of
     * the marker icons.
     */
    private String currentUserId = "";

    /**
     * Holds only the loads started by the filter switch and filter dialog, so a new filter load
     * can cancel the previous one; loads started by loadMapData are not stored here.
     */
    private GetMediaLocal getMediaLocalTask;

    /**
     * Camera centre at the last loadMapData call, or the start position from setupMyLocation;
     * multipleMarker also uses it for the cosine that converts kilometres to degrees of longitude.
     */
    private double currentlatitude;

    private double currentlongitude;
    /**
     * Image-loader options for marker pictograms: cached in memory and on disk, sampled down by
     * powers of two and decoded as RGB_565 to keep bitmaps small.
     */
    private DisplayImageOptions markerEmpty;
    /**
     * Visible-region bounds saved as strings by loadMapData and parsed back with
     * Double.parseDouble by both background loaders, which read them rather than the live camera.
     */
    private String sw_Lat;
    private String sw_Lng;
    private String ne_Lat;
    private String ne_Lng;
    /**
     * Set by TouchableWrapper between ACTION_DOWN and ACTION_UP; the reload runnable does nothing
     * while a finger is on the map.
     */
    private boolean mMapIsTouched = false;
    /**
     * Set on each ACTION_MOVE and cleared on ACTION_UP; it tells a drag from a tap when leaving
     * follow mode and also blocks the reload runnable.
     */
    private boolean mMapIsMoving = false;
    /**
     * True while GetShapeInBackground runs, so a scheduled reload is skipped rather than
     * overlapping the shape pass; GetMediaLocal clears it again on completion.
     */
    private boolean isLoading = false;
    /**
     * White ring of the current map radius drawn around the user's position by drawCircleOnMap; it
     * is replaced on each redraw and removed when the view zooms out past MAX_LEVEL_SHOW_POINT.
     */
    private Circle mCircle;

    /**
     * Last known user position. It is the centre of the radius ring and the camera target for
     * compass and recentre moves, and is updated by the location listener, setupMyLocation,
     * setupMyLocationButton and the geolocation upload task.
     */
    private double userLat;
    private double userLon;
    /**
     * Two draggable label markers showing the radius text, placed due south and due north of the
     * user at the ring's distance.
     */
    private Marker mRadiusTop;
    private Marker mRadiusBottom;

    /**
     * Created on the first drawCircleOnMap and added to ll_scale_bar; later redraws refresh it
     * with the new radius instead of adding another view.
     */
    private ScaleBarView scaleBarView;
    /**
     * Makes the next onCameraChange schedule a reload even when the zoom is unchanged, as after
     * jumping to a favourite or to the user's position; the reload runnable clears it when it
     * runs.
     */
    private boolean isForceLoadData = true;
    /**
     * Makes the first location fix be sent to the server whatever its distance from the previous
     * position; it is cleared only after the geolocation post completes without an exception.
     */
    private boolean isFirstTime = true;
    /**
     * Set by the location listener and cleared after a successful upload, so
     * UpdateUserGeoLocationDoInBackround knows to copy the new fix before sending it.
     */
    private boolean isLocationChanged = false;
    private ImageView btn_zoom_in;
    private ImageView btn_zoom_out;

    private InputMethodManager imm;
    private String TAG = GroupMapFragment.class.getName();

    private SensorManager mSensorManager;  // Used if you are listening to the hardware sensors.

    private float[] mRotationMatrix = new float[16];  // Only if you are going to use the matrix.
    /**
     * Magnetic declination in degrees for the last fix, added to the sensor azimuth so that the
     * compass bearing is measured from true north instead of magnetic north.
     */
    private float mDeclination;
    private double changedLat;
    private double changedLon;

    /**
     * Map markers of publications, keyed by post id; generateMarkerOnMap updates an existing
     * entry's icon in place instead of adding a second marker at the same post.
     */
    private HashMap<String, Marker> markerList = new HashMap<String, Marker>();
    /**
     * Shapes loaded for the view, keyed by shape id; GetShapeInBackground stores a shape here
     * before publishing its id so the UI thread can look it up.
     */
    private HashMap<Integer, Shape> shapes = new HashMap<Integer, Shape>();
    /**
     * Title markers of drawn shapes, keyed by the shape id as a string; a key here means the shape
     * has already been drawn, so later passes only redraw its title marker.
     */
    private HashMap<String, Marker> shapeMarkerList = new HashMap<String, Marker>();
    /**
     * Prefix of shape title-marker snippets ("shape|id"); publication markers carry "photo",
     * "video" or "message" in that position, and onMarkerClick uses it to pick the right handler.
     */
    private final String SHAPE_MARKER = "shape";

    /**
     * Whether publication legends are shown; set from the current map radius against
     * MAX_LEVEL_SHOW_LEGEND before markers are built.
     */
    private boolean isShowLegend = true;
    private View rootView;
    /**
     * Wraps the inflated layout and is returned as the fragment's root view, so every touch passes
     * through its dispatchTouchEvent before reaching the map.
     */
    private TouchableWrapper mTouchView;
    private int mFilterOption = 3;
    /**
     * Whether GetMediaLocal shows the progress bar; a drag sets it from how far the finger moved,
     * and a geocoded jump sets it to true.
     */
    private boolean isNeedLoadingIndicator = true;

    /**
     * Returns true when Google Play services are available. Otherwise it shows the resolution
     * dialog if the error is recoverable, or a toast and a back navigation if not, and returns
     * false.
     */
    protected boolean readyToGo() {
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        boolean hasGoogleServicesAvailable = statusCode == ConnectionResult.SUCCESS;
        if (!hasGoogleServicesAvailable) {
            if (GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
                ErrorDialogFragment.newInstance(statusCode).show(mActivity.getSupportFragmentManager(), TAG_ERROR_DIALOG_FRAGMENT);
            } else {
                Toast.makeText(mActivity, "No Maps", Toast.LENGTH_LONG).show();
                mActivity.onBackPressed();
            }
            return false;
        }
        return true;
    }

    /**
     * Puts the Play services status in its arguments so onCreateDialog can read it back when the
     * dialog is rebuilt, for example after a configuration change.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        static final String ARG_STATUS = "status";

        static ErrorDialogFragment newInstance(int status) {
            final Bundle args = new Bundle();
            args.putInt(ARG_STATUS, status);
            ErrorDialogFragment result = new ErrorDialogFragment();
            result.setArguments(args);
            return result;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int status = getArguments().getInt(ARG_STATUS);
            // Request code 0 is passed for the resolution activity that the error dialog may
            // start.
            return GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 0);
        }
    }

    /**
     * Recomputed from preferences by updateFilterStatus; only the count and the detail text shown
     * under the filter switch depend on them.
     */
    private boolean isFilterQuoi;
    private boolean isFilterQuand;
    private String search;
    /**
     * Number of active filters among category, time and keyword search, from 0 to 3; above 1 the
     * plural status text is shown.
     */
    private int filterCount = 0;
    private View filter_status;
    private SwitchButton filter_enabled;
    private TextView tvfilter_detail;
    private TextView tvfilter_text_status;
    private FloatingActionButton fabMenuButton;
    private FloatingActionButton fabButtonSearch;
    private FloatingActionButton fabButtonPrinter;
    private FloatingActionButton fabButtonType;
    private FloatingActionButton fabButtonFavorite;
    private FloatingActionButton fabButtonMeteo;
    private FloatingActionButton fabButtonVent;
    private FloatingActionButton fabButtonCamera;
    private FloatingActionMenu fabMenu;
    private RelativeLayout bg_alpha;
    private ImageView ivMyLocation;
    private FloatingActionMenu fabMenuMain;
    /**
     * Swallows one onCheckedChanged call: updateFilterStatus sets it when it has just flipped the
     * switch itself, so that change is not treated as a user action that clears or opens filters.
     */
    private boolean isFirstLoadButton = true;
    /**
     * Tile overlays built by CacheTileProviderFactory with the keys "geo", "pc" and "parc"; the
     * flags tiling, parceling and tilingParc record which ones are on the map, and each overlay is
     * removed only when its flag is set.
     */
    private TileOverlay mTileOverlay;
    private TileOverlay mTileOverlayPC;
    private TileOverlay mTileOverlayParc;
    /**
     * Prevents a second filter dialog from opening while one is shown; the dialog's dismiss
     * listener clears it.
     */
    private boolean isShowDialogFragment = false;

    private ImageView mBtnSearchAddress;

    private ImageView mBtnFavoriteAddress;
    /**
     * Position of the first geocoder result, used as the camera target after an address search.
     */
    LatLng latLng;
    private ImageView carte_ic_meteo;
    private ImageView carte_ic_type_contenu;
    private boolean tiling = false;
    private boolean parceling = false;
    private boolean tilingParc = false;
    private LinearLayout ll_scale_bar;
    private FloatingActionButton fabActionAmis;
    private FloatingActionButton fabActionAgenda;
    private FloatingActionButton fabActionGroup;
    private FloatingActionButton fabActionDiscussion;
    private FloatingActionButton fabActionPublication;

    private ImageView iv_carte_ic_vent;
    private FloatingActionButton fabActionFavoritePlace;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A map fragment already registered under this id in the child manager is removed
        // synchronously with commitNow before the layout is inflated, so the inflation does not
        // meet an existing fragment with the same id.
        SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment);
        if (f != null) {
            getChildFragmentManager().beginTransaction().remove(f).commitNow();
        }
        rootView = inflater.inflate(R.layout.group_carte_fragment, container, false);
        db = PublicationDB.getInstance();
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        /* Disable map Category */
        PreferenceUtils.saveBoolean("filter_category_group_enabled", false, mActivity);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        progressBar = ((ProgressBar) rootView.findViewById(R.id.progressBar));
        hybrid_map_button = ((ImageView) rootView.findViewById(R.id.hybrid_map_button));
        ivMyLocation = (ImageView) rootView.findViewById(R.id.carte_ic_ressentrer);
        mBtnSearchAddress = (ImageView) rootView.findViewById(R.id.btn_search_address);
        mBtnSearchAddress.setImageResource(R.drawable.group_search_address_selector);
        btn_refresh = (ImageView) rootView.findViewById(R.id.btn_refresh);
        btn_refresh.setImageResource(R.drawable.btn_refresh_map_group);
        mBtnFavoriteAddress = (ImageView) rootView.findViewById(R.id.btn_favorite_address);
        mBtnFavoriteAddress.setImageResource(R.drawable.ic_favorite_map_group);
        iv_carte_ic_vent = (ImageView) rootView.findViewById(R.id.carte_ic_vent);
        carte_ic_meteo = (ImageView) rootView.findViewById(R.id.carte_ic_meteo);
        btn_zoom_in = (ImageView) rootView.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = (ImageView) rootView.findViewById(R.id.btn_zoom_out);
        carte_ic_type_contenu = (ImageView) rootView.findViewById(R.id.carte_ic_type_contenu);
        ll_scale_bar = (LinearLayout) rootView.findViewById(R.id.ll_scale_bar);

        filter_enabled = (SwitchButton) rootView.findViewById(R.id.filter_enabled_group);
        tvfilter_detail = (TextView) rootView.findViewById(R.id.filter_detail);
        tvfilter_text_status = (TextView) rootView.findViewById(R.id.filter_text_status);
        filter_status = rootView.findViewById(R.id.filter_status);
        bg_alpha = (RelativeLayout) rootView.findViewById(R.id.bg_alpha);
        fabMenuButton = (FloatingActionButton) rootView.findViewById(R.id.menu_button);
        fabButtonSearch = (FloatingActionButton) rootView.findViewById(R.id.action_search);
        fabButtonPrinter = (FloatingActionButton) rootView.findViewById(R.id.action_print);
        fabButtonType = (FloatingActionButton) rootView.findViewById(R.id.action_map_type);
        fabButtonFavorite = (FloatingActionButton) rootView.findViewById(R.id.action_favorite);
        fabButtonMeteo = (FloatingActionButton) rootView.findViewById(R.id.action_meteo);
        fabButtonVent = (FloatingActionButton) rootView.findViewById(R.id.action_vent);
        fabButtonCamera = (FloatingActionButton) rootView.findViewById(R.id.action_camera);
        fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
        fabMenu.setVisibility(View.INVISIBLE);
        bg_alpha.setVisibility(View.GONE);
        // Closing the secondary menu hides it and restores the single menu button and the dimmed
        // backdrop's visibility; opening is done in onClick under menu_button.
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (!opened) {
                    fabMenu.setVisibility(View.INVISIBLE);
                    fabMenuButton.setVisibility(View.VISIBLE);
                    bg_alpha.setVisibility(View.GONE);
                }
            }
        });
        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setAnimated(true);
        fabMenuButton.setOnClickListener(this);
        fabMenuButton.setImageResource(R.drawable.map_ic_menu_group);
        fabMenu.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        fabMenu.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        fabButtonSearch.setOnClickListener(this);
        fabButtonType.setOnClickListener(this);
        fabButtonFavorite.setOnClickListener(this);
        fabButtonMeteo.setOnClickListener(this);
        fabButtonVent.setOnClickListener(this);

        filter_enabled.setVisibility(View.VISIBLE);
        // When the user unchecks the switch, every stored filter preference is removed, the search
        // text is emptied and a resetting load replaces any running filter load; checking it opens
        // the filter dialog. A call that updateFilterStatus caused is swallowed through
        // isFirstLoadButton.
        filter_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (!isFirstLoadButton) {
                    if (!isChecked) {
                        PreferenceUtils.remove("filter_category_enabled", mActivity);
                        PreferenceUtils.remove("filter_category_value", mActivity);
                        PreferenceUtils.remove("filter_quand", mActivity);
                        PreferenceUtils.remove("filter_time_value", mActivity);
                        PreferenceUtils.remove("tmp_filter_time_value", mActivity);
                        PreferenceUtils.remove("tmp_filter_search_value", mActivity);
                        search = "";
                        updateFilterStatus(true);
                        if (getMediaLocalTask != null) {
                            getMediaLocalTask.cancel(true);
                        }
                        // The previous filter load is cancelled before a new resetting one starts,
                        // so two loads do not clear and fill the map at the same time.
                        getMediaLocalTask = new GetMediaLocal(true);
                        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showFilterDialogFragment();
                    }
                } else {
                    isFirstLoadButton = false;
                }
            }
        });
        filter_status.setOnClickListener(this);

        fabActionAmis = (FloatingActionButton) rootView.findViewById(R.id.action_amis);
        fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.action_agenda);
        fabActionGroup = (FloatingActionButton) rootView.findViewById(R.id.action_groupe);
        fabActionDiscussion = (FloatingActionButton) rootView.findViewById(R.id.action_discussion);
        fabActionPublication = (FloatingActionButton) rootView.findViewById(R.id.action_publication);
        fabActionFavoritePlace = (FloatingActionButton) rootView.findViewById(R.id.action_favorite_1);
        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionPublication.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);

        fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float_main);
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity, opened ? R.color.alpha_menu_bg : android.R.color.transparent));
            }
        });
        fabMenuMain.setClosedOnTouchOutside(true);
        fabMenuMain.setAnimated(true);

        // Adding the inflated layout to the wrapper makes the wrapper the parent of the whole map
        // screen, so drags are seen before the map handles them.
        mTouchView = new TouchableWrapper(mActivity);
        mTouchView.addView(rootView);

        // Built once per view and reused for every pictogram download in setUpMapMarker.
        markerEmpty = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        currentUserId = PreferenceManager.getUserId(mActivity);

        // Wind and weather dialogs receive the current camera centre, not the user's position.
        iv_carte_ic_vent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng center = map.getCameraPosition().target;
                VentDialog ventDialog = new VentDialog(mActivity, center.latitude, center.longitude, NPConstants.FROM_GROUP_MAP);
                ventDialog.show();
            }
        });
        carte_ic_meteo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng center = map.getCameraPosition().target;
                MeteoDialog meteoDialog = new MeteoDialog(mActivity, center.latitude, center.longitude, NPConstants.FROM_GROUP_MAP);
                meteoDialog.show();
            }
        });

        hybrid_map_button.setOnClickListener(this);
        mBtnSearchAddress.setOnClickListener(this);
        ivMyLocation.setOnClickListener(this);

        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData();
            }
        });

        mBtnFavoriteAddress.setOnClickListener(this);

        // Check if we were passed in parameters to this fragment
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");

            // parseArguments delivers the group JSON through a callback; getMapAsync is called in
            // both the success and the failure branch, so when arguments exist the map is
            // requested only after the group has been parsed or failed.
            parseArguments(1, new GetObjectListener() {
                @Override
                public void onCompleted(String jsonobj) {
                    if (jsonobj != null) {
                        parseObject(1, jsonobj);
                    }
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        // The publish button is shown when the group allows members to add content
                        // (allowAdd == 1) or the user is an admin of this group.
                        if (groupObject.getAllowAdd() == 1 || isAdmin) {
                            fabActionPublication.setVisibility(View.VISIBLE);
                        } else {
                            fabActionPublication.setVisibility(View.GONE);
                        }
                        updateFilterStatus(true);
                    }
                    getMapAsync();

                }

                @Override
                public void onFailed(String message) {
                    getMapAsync();
                }
            });

        } else {
            updateFilterStatus(true);
        }


        //setup bottom bar
        handleInsideGroupHeaderBar(rootView);
        setActiveInsideGroupBar(2);

        // The agenda and group entries of the main menu depend on the app-wide admin flag stored
        // in preferences, not on the group's isAdmin argument.
        boolean isAdminUser = PreferenceManager.getIsAdminUser(getActivity());
        if (isAdminUser) {
            fabActionAgenda.setVisibility(View.VISIBLE);
            fabActionGroup.setVisibility(View.VISIBLE);
        } else {
            fabActionAgenda.setVisibility(View.GONE);
            fabActionGroup.setVisibility(View.GONE);
        }
        // setupViews runs after the filter status has been set, once the bottom group bar is
        // configured.
        setupViews(rootView, true);

        overrideBoldFonts(fabMenuMain);
        carte_ic_type_contenu.setOnClickListener(this);

        return mTouchView;
    }

    /**
     * show filter dialog fragment
     */
    private void showFilterDialogFragment() {
        // The flag keeps a second tap from stacking dialogs; it is reset only by the dismiss
        // listener.
        if (!isShowDialogFragment) {
            isShowDialogFragment = true;
            FilterDialogFragment dFragment = new FilterDialogFragment(mActivity, new FilterDialogFragment.MapFilterListener() {

                @Override
                public void isFilterData(boolean isFilter, String searchText) {
                    // The search text is taken from the dialog even when it reports no filter
                    // change, so a later updateFilterStatus or load uses it.
                    search = searchText;
                    if (isFilter) {
                        updateFilterStatus(true);
                        if (getMediaLocalTask != null) {
                            getMediaLocalTask.cancel(true);
                        }
                        getMediaLocalTask = new GetMediaLocal(true);
                        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }, R.style.CustomDialog, NPConstants.FROM_GROUP_MAP, search);
            // On dismiss, the temporary "tmp_" choices made in the dialog are discarded, except
            // tmp_filter_search_value, which updateFilterStatus reads next;
            // updateFilterStatus(false) then clears isFirstLoadButton.
            dFragment.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowDialogFragment = false;
                    PreferenceUtils.remove("tmp_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_moi_displayshare", mActivity);
                    PreferenceUtils.remove("tmp_amis_displayshare", mActivity);
                    PreferenceUtils.remove("tmp_person_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_group_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_hunt_filter_value", mActivity);

                    PreferenceUtils.remove("tmp_filter_category_enabled", mActivity);
                    PreferenceUtils.remove("tmp_filter_category_value", mActivity);
                    PreferenceUtils.remove("tmp_filter_quand", mActivity);
                    updateFilterStatus(false);
                }
            });
            dFragment.show();
        }
    }

    /**
     * Counts the active filters from preferences, sets the switch and the status texts to match,
     * and decides whether the next switch callback is swallowed. Example: category and keyword
     * set, time off gives filterCount 2, the plural status text and the detail "QUOI ? MOTS-CLES".
     */
    private void updateFilterStatus(boolean updateStatus) {
        tvfilter_detail.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        // The count starts from 0 on every call; the three flags and the search text are re-read
        // from preferences each time.
        filterCount = 0;
        isFilterQuoi = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity);
        isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mActivity);
        search = PreferenceUtils.getString("tmp_filter_search_value", "", mActivity);
        if (isFilterQuoi) filterCount += 1;
        if (isFilterQuand) filterCount += 1;
        if (!TextUtils.isEmpty(search)) filterCount += 1;

        // Switch state before this call, compared below to detect a flip made here rather than by
        // the user.
        boolean isButtonStatus = filter_enabled.isChecked();
        if (filterCount > 0) {
            filter_enabled.setChecked(true);
            if (filterCount > 1) {
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled_many));
            } else {
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled));
            }
            // Each active filter label is appended in the fixed order category, time, keywords,
            // with " ? " between labels after the first.
            String detail = "";
            if (isFilterQuoi) {
                if (TextUtils.isEmpty(detail)) {
                    detail += "QUOI";
                } else {
                    detail += " ? QUOI";
                }
            }
            if (isFilterQuand) {
                if (TextUtils.isEmpty(detail)) {
                    detail += "QUAND";
                } else {
                    detail += " ? QUAND";
                }
            }
            if (!TextUtils.isEmpty(search)) {
                if (TextUtils.isEmpty(detail)) {
                    detail += "MOTS-CLES";
                } else {
                    detail += " ? MOTS-CLES";
                }
            }
            tvfilter_detail.setText(detail);
            tvfilter_detail.setVisibility(View.VISIBLE);
        } else {
            filter_enabled.setChecked(false);
            tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_disabled));
            tvfilter_detail.setVisibility(View.GONE);
        }
        // With updateStatus true, isFirstLoadButton ends up true only if this call changed the
        // switch, so the next onCheckedChanged is ignored and resets it; with false it is always
        // cleared, as after the filter dialog closes.
        if (updateStatus) {
            if (isButtonStatus != filter_enabled.isChecked()) {
                isFirstLoadButton = true;
            } else {
                isFirstLoadButton = false;
            }
        } else {
            isFirstLoadButton = false;
        }
    }

    /**
     * Looks up the map fragment declared in the layout under groupMapFragment and asks for the
     * map; onMapReady on this fragment receives it.
     */
    private void getMapAsync() {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.groupMapFragment);
        mapFragment.getMapAsync(this);
    }


    /**
     * The map must be stored before initMapView, since every setup step there goes through the map
     * field.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        initMapView();
    }

    /**
     * The socket listener is registered once the view exists and removed again in onDestroyView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //setup socket io receiver

        initSocketIO();

    }

    /**
     * Applies changes made on other screens through shared state: a favourite position chosen in
     * the activity, then at most one of an added, deleted or edited publication, in that order of
     * priority, and finally the compass sensor and the category icon.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "call onResume");
        setToolbarColorTitle(R.color.group_actionbar, R.string.group);
        // The favourite position is stored as strings; a parse failure is caught, and the activity
        // values are cleared even when the map is not ready yet, so the jump is then dropped.
        if (!TextUtils.isEmpty(mActivity.getmFavoriteLat()) && !TextUtils.isEmpty(mActivity.getmFavoriteLng())) {
            if (map != null) {
                try {
                    double latitude = Double.valueOf(mActivity.getmFavoriteLat());
                    double longitude = Double.valueOf(mActivity.getmFavoriteLng());
                    LatLng myLocation = new LatLng(latitude, longitude);
                    // Forces the following camera change to schedule a reload even if the zoom
                    // stays the same.
                    isForceLoadData = true;
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mActivity.setFavoriteAddress("", "");
        }

        // An added publication is read from preferences by updatePublicationLocally and drawn
        // without reloading the whole view.
        if (PreferenceManager.isPostMessageAdded(mActivity)) {
            PreferenceManager.setPostMessageAdded(false, mActivity);
            updatePublicationLocally();
        } else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {

            // A deleted post is removed from the loaded list, from the map and from the group wall
            // cache file named from groupID; the id preference is then reset so this is done once.
            String postId = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
            try {
                if (mediaMapList.containsKey(postId)) {
                    mediaMapList.remove(postId);
                }
                if (markerList.containsKey(postId)) {
                    Marker marker = markerList.get(postId);
                    if (marker != null) {
                        marker.remove();
                    }
                    markerList.remove(postId);
                }
                String cacheFileName = getString(R.string.group_mur_cache_file, groupID);
                removePubFromCommonJsonCacheFile(cacheFileName, postId);
                PreferenceUtils.saveBoolean("delete_publication_on_map", true, mActivity);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);

        } else if (PreferenceManager.isPostMessageEdited(mActivity)) {
            // An edited post with an id is redrawn in place from the Publications object already
            // held in mediaMapList; without an id the whole view is reloaded with a reset.
            PreferenceManager.setPostMessageEdited(false, mActivity);
            String postId = PreferenceUtils.getString("updated_publication_id", null, mActivity);
            if (TextUtils.isEmpty(postId)) {
                loadMapData(true);
            } else {
                if (mediaMapList.containsKey(postId)) {
                    Publications publications = mediaMapList.get(postId);
                    if (publications != null) {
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
        // The sensor listener is registered again because onPause unregistered it.
        if (viewMode == NPConstants.MAP_MODE_COMPASS) {
            registerSensor();
        }

        // isFilterCategoryOn is set from the group category key that onCreateView resets, and only
        // selects the icon here; GetMediaLocal later overwrites it from the general category key.
        isFilterCategoryOn = PreferenceUtils.getBoolean("filter_category_group_enabled", false, mActivity);
        if (isFilterCategoryOn) {
            carte_ic_type_contenu.setImageResource(R.drawable.group_ic_filter_category_on);
        } else {
            carte_ic_type_contenu.setImageResource(R.drawable.carte_filtre_repere);
        }

    }

    /**
     * Setup map view
     */

    private void initMapView() {
        try {
            // MAP_TYPE holds the dialog's type constant; on first use (-1) it becomes SATELLITE
            // and is saved, so later starts restore the user's choice.
            int mapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);

            if (mapType == -1) {
                PreferenceUtils.saveInt("MAP_TYPE", MapTypeDialog.SATELLITE, mActivity);
                mapType = MapTypeDialog.SATELLITE;
            }

            // The Google base map type is stored separately from the dialog type, because IGN and
            // PARCELLES use MAP_TYPE_NONE under a tile overlay.
            int googleMapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
            parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);
            // The static switch in MapTypeDialog is set to match the stored parcel setting,
            // because setupMapType reads that switch to decide whether the "pc" overlay stays.
            MapTypeDialog.switchParcOn = parceling;
            map.setMapType(googleMapType);

            // The "pc" overlay is added here before setupMapType runs, so setupMapType finds
            // parceling already true and does not add a second copy.
            if (parceling) {
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
            }

            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);

            // Throws SecurityException without a location permission; the catch at the end of this
            // method turns that into a permission request.
            map.setMyLocationEnabled(true);
            // Every fix updates the declination, the user position and the radius ring; a fix of
            // 15 m or more from the previous one, or the first fix, also starts the upload task.
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    if (isAdded()) {
                        Log.d(TAG, "onLocationChanged ");
                        if (location != null) {

                            changedLat = location.getLatitude();
                            changedLon = location.getLongitude();
                            isLocationChanged = true;

                            // GeomagneticField takes latitude, longitude, altitude and a time in
                            // milliseconds; its declination feeds onSensorChanged.
                            GeomagneticField geoField = new GeomagneticField(Double.valueOf(location.getLatitude()).floatValue(), Double.valueOf(location.getLongitude()).floatValue(), Double.valueOf(
                                    location.getAltitude()).floatValue(), System.currentTimeMillis());
                            mDeclination = geoField.getDeclination();
                            // Distance in metres from the previous user position to the new fix.
                            // Example: a fix 20 m away gives met = 20, which is at least 15 and
                            // starts an upload.
                            double met = SphericalUtil.computeDistanceBetween(new LatLng(userLat, userLon), new LatLng(changedLat, changedLon));
                            Log.d(TAG, "onLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", " + changedLon + ", " + met);
                            userLat = changedLat;
                            userLon = changedLon;
                            // Utils.getRadius(map) measures the visible map; the ring is drawn
                            // only below MAX_LEVEL_SHOW_POINT, the same limit that gates loading
                            // points.
                            long radius = Utils.getRadius(map);
                            isShowLegend = radius <= NPConstants.MAX_LEVEL_SHOW_LEGEND;
                            if (radius < NPConstants.MAX_LEVEL_SHOW_POINT) {
                                drawCircleOnMap();
                            }

                            // The first fix, then each move of 15 m or more, is shared with the server.
                            if (met >= 15 || isFirstTime) {
                                Log.d(TAG, "onLocationChanged update location to server");
                                new UpdateUserGeoLocationDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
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

            setupMyLocation();

            // Reacts only to zoom changes or a forced reload; pans at a constant zoom are detected
            // by TouchableWrapper instead.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition arg0) {
                    // zoomLevel is saved before the radius check, so getZoomLevel and the marker
                    // sizing see the new zoom in the load that follows.
                    if (zoomLevel != arg0.zoom || isForceLoadData) {

                        // save current zoom level
                        zoomLevel = arg0.zoom;
                        zoomLevelCompass = zoomLevel;
                        Log.d(TAG, "onCameraChange >> zoomLevel = " + zoomLevel);
                        long radius = Utils.getRadius(map);
                        isShowLegend = radius <= NPConstants.MAX_LEVEL_SHOW_LEGEND;
                        if (radius < NPConstants.MAX_LEVEL_SHOW_POINT) {
                            // Debounces reloads: the pending run is removed and a fresh one is
                            // posted DELAY_UPDATE ms later.
                            if (mHandler != null) {
                                mHandler.removeCallbacks(mUpDateMediaTimerTask);
                            }
                            mHandler = new Handler();
                            mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);
                            if (scaleBarView != null) {
                                scaleBarView.setVisibility(View.VISIBLE);
                            }

                            drawCircleOnMap();
                        } else {
                            // Above the point threshold no reload is scheduled and the ring, its
                            // two labels and the scale bar are cleared; markers already on the map
                            // stay.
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
                            if (mCircle != null) {
                                mCircle.remove();
                                mCircle = null;
                            }

                        }

                    }
                }
            });

            initMapClickListener();

            // A long press opens publication creation at the camera centre, not at the pressed
            // point, when the group allows adding or the user is admin.
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    if ((groupObject != null && groupObject.getAllowAdd() == 1) || isAdmin) {
                        double geoLati = map.getCameraPosition().target.latitude;
                        double geoLongi = map.getCameraPosition().target.longitude;
                        addNewPublicationOnMap(geoLati, geoLongi, NPConstants.FROM_GROUP_MAP);
                        // The group id is saved as a string so the publication screen can attach
                        // the new post to this group.
                        PreferenceUtils.saveString("publication_group_ids", "" + groupID, mActivity);
                    }
                }
            });

            // Re-applies the stored map type last, after the "pc" overlay may have been added
            // above, so the tile overlays match the saved choice.
            setupMapType(mapType);

        } catch (SecurityException e) {
            // A missing location permission is treated as coming from map setup, so the request
            // code tells the result handler to resume setup.
            showPermissionDialog(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Setup my location
     */
    @Override
    public void setupMyLocation() throws SecurityException {
        // Starts from the position saved by the last loadMapData; without one it uses the device
        // location and saves it, and without that the default constants. The camera is then
        // animated there at zoomLevel.
        super.setupMyLocation();
        // Last_Lat and Last_Lng are written as ""+double by loadMapData and here, so
        // Double.valueOf can read them back.
        if (PreferenceUtils.getString("Last_Lat", null, mActivity) != null && PreferenceUtils.getString("Last_Lng", null, mActivity) != null) {
            currentlatitude = Double.valueOf(PreferenceUtils.getString("Last_Lat", null, mActivity));
            currentlongitude = Double.valueOf(PreferenceUtils.getString("Last_Lng", null, mActivity));
        } else {
            map.setMyLocationEnabled(true);

            Location location = Utils.getCurrentLocation(mActivity);
            if (location != null) {
                userLat = location.getLatitude();
                userLon = location.getLongitude();
            }

            if (location != null) {
                currentlatitude = userLat;
                currentlongitude = userLon;
                PreferenceUtils.saveString("Last_Lat", "" + currentlatitude, mActivity);
                PreferenceUtils.saveString("Last_Lng", "" + currentlongitude, mActivity);
            } else {
                // Default Locaton = Paris
                currentlatitude = NPConstants.LAT_DEFAULT;
                currentlongitude = NPConstants.LON_DEFAULT;
            }
        }
        Log.i("Latitude", "" + currentlatitude);
        Log.i("Longitude", "" + currentlongitude);
        // The camera move that follows triggers onCameraChange, which schedules the first reload
        // when the zoom differs or isForceLoadData is still true.
        LatLng myLocation = new LatLng(currentlatitude, currentlongitude);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));
        zoomLevelCompass = zoomLevel;
    }

    /**
     * Ask for the location permissions if the fine location one is missing
     *
     * @param fromMain true when asked while setting up the map
     */
    private void showPermissionDialog(boolean fromMain) {
        // Asks only when fine location is missing. The request code tells the result handler
        // whether the request came from map setup or the location button.
        if (!checkPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"},
                    fromMain ? PERMISSION_LOCATION_MAP_REQUEST_CODE : PERMISSION_LOCATION_BUTTON_REQUEST_CODE);
        }
    }

    /**
     * get zoom level
     */
    private float getZoomLevel(boolean isPub) {
        // Rounds the camera zoom down to the sizes the markers and legends know. For publications,
        // 20, 18, 16, 14 and 12 are kept and anything below 12 gives 0; otherwise only 18, 14 and
        // 0 exist. Example: zoom 17.4 gives 16 for publications and 14 otherwise.
        float zoomLevelTmp = 18.0f;
        if (isPub) {
            if (zoomLevel >= 20) {
                zoomLevelTmp = 20.0f;
            } else if (zoomLevel >= 18) {
                zoomLevelTmp = 18.0f;
            } else if (zoomLevel >= 16) {
                zoomLevelTmp = 16.0f;
            } else if (zoomLevel >= 14) {
                zoomLevelTmp = 14.0f;
            } else if (zoomLevel >= 12) {
                zoomLevelTmp = 12.0f;
            } else {
                zoomLevelTmp = 0f;
            }
        } else {
            if (zoomLevel >= 18) {
                zoomLevelTmp = 18.0f;
            } else if (zoomLevel >= 14) {
                zoomLevelTmp = 14.0f;
            } else {
                zoomLevelTmp = 0f;
            }
        }
        return zoomLevelTmp;
    }

    /**
     * Setup map marker
     *
     * @param mediaPost Publications
     */
    private void setUpMapMarker(final Publications mediaPost) {
        // Builds a marker view sized for the post's zoom bucket, draws it first with a built-in
        // icon and, if the post has a pictogram, downloads it and draws the marker again with that
        // image.
        if (isAdded() && mediaPost != null) {

            // Owner match decides between the "my" and the generic icon for each of the three post
            // kinds.
            final boolean isMyPub = mediaPost.getOwnerId().equalsIgnoreCase(currentUserId);

            try {
                // add marker
                int viewResId = R.layout.custom_marker_layout1;
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final View marker = inflater.inflate(viewResId, null);
                final ImageView map_image = (ImageView) marker.findViewById(R.id.image);

                final TextView tv_legende = (TextView) marker.findViewById(R.id.tv_legende);
                tv_legende.setVisibility(isShowLegend ? View.VISIBLE : View.GONE);
                final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The coordinates are stored as strings; a value that does not parse throws, is
                // caught below, and the post gets no marker.
                final LatLng markerLatLng = new LatLng(Double.parseDouble(mediaPost.getLati()), Double.parseDouble(mediaPost.getLongi()));


                /* set view size, text and text size */
                Resources res = mActivity.getResources();
                int w = 0;
                RelativeLayout.LayoutParams imgParams = null;
                RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // This local zoomLevel hides the field; it is the bucket stored on the post by
                // GetMediaLocal or by updatePublicationLocally, not the live camera zoom.
                int zoomLevel = (int) mediaPost.getZoomlevel();
                // Each bucket sets the icon width w, the legend text size, a left padding of w/2
                // and a left margin of 3/5 of w. Example: for w = 60 px the margin is 36 px and
                // the padding 30 px, so the text starts under the icon; unknown buckets, including
                // 0, get the smallest icon.
                switch (zoomLevel) {
                    case 12:
                        w = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_16dp);
                        tv_legende.setTextSize(7);
                        tv_legende.setPadding(w / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        txtParams.setMargins(w * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;
                    case 14:
                        w = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_20dp);
                        tv_legende.setTextSize(8);
                        tv_legende.setPadding(w / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        txtParams.setMargins(w * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;
                    case 16:
                        w = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_24dp);
                        tv_legende.setTextSize(9);
                        tv_legende.setPadding(w / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        txtParams.setMargins(w * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;
                    case 18:
                        w = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_28dp);
                        tv_legende.setTextSize(10);
                        tv_legende.setPadding(w / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        txtParams.setMargins(w * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;
                    case 20:
                        w = res.getDimensionPixelOffset(R.dimen.marker_width_heigh);
                        tv_legende.setTextSize(11);
                        tv_legende.setPadding(w / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        txtParams.setMargins(w * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;
                    default:
                        w = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_12dp);
                        tv_legende.setTextSize(6);
                        tv_legende.setPadding(w / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        txtParams.setMargins(w * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;
                }
                // The icon is square, w by w pixels.
                imgParams = new RelativeLayout.LayoutParams(w, w);
                map_image.setLayoutParams(imgParams);
                tv_legende.setLayoutParams(txtParams);

                /* legend, marker type and icon */
                if (!TextUtils.isEmpty(mediaPost.getLegend())) {
                    tv_legende.setText(mediaPost.getLegend());
                } else {
                    tv_legende.setVisibility(View.GONE);
                }

                // A media id marks a photo or video post, told apart by comparing the type with
                // the resource strings; other media types get no marker, and posts without a media
                // id are drawn as text posts.
                if (mediaPost.getMediaId() != null) {
                    // video and photo post
                    if (mediaPost.getMediaType().equals(getString(R.string.photo_type))) {

                        map_image.setImageResource(isMyPub ? R.drawable.ic_my_photo_on_map : R.drawable.ic_photo_on_map);
                        // The marker appears at once with the built-in icon; generateMarkerOnMap
                        // stores it in markerList, so the later pictogram render only replaces its
                        // icon.
                        generateMarkerOnMap(mediaPost, "photo", marker, markerLatLng, params, map_image);

                        if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
                            imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    // A pictogram that arrives after the post was dropped, for
                                    // example by a reset load, does not redraw it.
                                    if (mediaMapList.containsKey(mediaPost.getPostId())) {
                                        map_image.setImageBitmap(bitmap);
                                        generateMarkerOnMap(mediaPost, "photo", marker, markerLatLng, params, map_image);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });
                        }

                    } else if (mediaPost.getMediaType().equals(getString(R.string.video_type))) {

                        map_image.setImageResource(isMyPub ? R.drawable.ic_my_video_on_map : R.drawable.ic_video_on_map);
                        generateMarkerOnMap(mediaPost, "video", marker, markerLatLng, params, map_image);


                        if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
                            imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    if (mediaMapList.containsKey(mediaPost.getPostId())) {
                                        map_image.setImageBitmap(bitmap);
                                        generateMarkerOnMap(mediaPost, "video", marker, markerLatLng, params, map_image);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });
                        }
                    }

                } else {
                    // message only post
                    map_image.setImageResource(isMyPub ? R.drawable.ic_my_text_on_map : R.drawable.ic_text_on_map);
                    generateMarkerOnMap(mediaPost, "message", marker, markerLatLng, params, map_image);

                    if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
                        imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                if (mediaMapList.containsKey(mediaPost.getPostId())) {
                                    map_image.setImageBitmap(bitmap);
                                    generateMarkerOnMap(mediaPost, "message", marker, markerLatLng, params, map_image);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // On running out of memory, freeMemory(true) is asked to release memory and this
                // post stays without a marker.
                freeMemory(true);
            }
        }

    }

    /**
     * Generate marker on the map
     *
     * @param mediaPost
     * @param markerType
     * @param marker
     * @param markerLatLng
     * @param params
     */
    private void generateMarkerOnMap(Publications mediaPost, String markerType, View marker, LatLng markerLatLng, ViewGroup.LayoutParams params, ImageView map_image) {
        // Renders the marker view to a bitmap and anchors it at the icon's horizontal centre and
        // bottom edge, so the legend extends to the right of the point. Example: a 60 px icon in a
        // 200 px view gives u = 30 / 200 = 0.15; a view measured as 0 wide keeps u = 0.2.
        Bitmap markerIcon = createDrawableFromView(mActivity, marker, params);
        if (markerIcon != null) {
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(markerIcon);
            float u = 0.2f;
            if (marker.getMeasuredWidth() > 0) {
                u = (map_image.getMeasuredWidth() / 2f) / (float) marker.getMeasuredWidth();
            }
            // An existing marker for the post only has its icon and anchor replaced, which is how
            // pictogram loads and zoom-bucket changes update markers without duplicates.
            Marker customMarker = markerList.get(mediaPost.getPostId());
            if (customMarker != null) {
                customMarker.setIcon(bitmapDescriptor);
                customMarker.setAnchor(u, 1f);
            } else {
                // The snippet "type|postId" is split on "|" in onMarkerClick to find the post
                // again.
                MarkerOptions markerOptions = new MarkerOptions().position(markerLatLng).snippet(markerType + "|" + mediaPost.getPostId()).icon(bitmapDescriptor);
                markerOptions.anchor(u, 1f);
                customMarker = map.addMarker(markerOptions);
                markerList.put(mediaPost.getPostId(), customMarker);
            }

        }

    }

    /**
     * Create bitmap from view
     *
     * @param context
     * @param view
     * @param layoutParams
     * @return the rendered bitmap, or null when out of memory
     */
    public Bitmap createDrawableFromView(Context context, View view, ViewGroup.LayoutParams layoutParams) {
        Bitmap bitmap = null;

        try {
            // The screen size is read to measure and lay out the detached view, which has no
            // parent window.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            view.setLayoutParams(layoutParams);
            // Screen pixel counts passed as MeasureSpec values have the mode bits clear, which the
            // platform reads as UNSPECIFIED, so a wrap_content view takes its natural size.
            view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);

            view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);

            view.buildDrawingCache();

            // The bitmap has the measured size, and a view drawn on its Canvas ends up in it; null
            // is returned only when an OutOfMemoryError was caught.
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            freeMemory(true);
        }
        return bitmap;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the socket listener and disconnects a socket this fragment opened itself before
        // the view goes away.
        destroySocketIO();
        try {
            // A reload posted earlier would otherwise run against a fragment whose view is gone.
            if (mHandler != null) {
                mHandler.removeCallbacks(mUpDateMediaTimerTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment);
            if (f != null) {
                // commitAllowingStateLoss is used because onDestroy can run after the activity's
                // state was saved, when a plain commit would throw.
                getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clear map instance
     */
    public void clearMapInstance() {
        // Removes the child map fragment and asks it for its map once more; only the map field is
        // replaced, no listener is set up again.
        try {
            SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment);
            if (f != null) {
                getChildFragmentManager().beginTransaction().remove(f).commit();
                f.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                    }
                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Reloads the map data once the map is idle.
    private Runnable mUpDateMediaTimerTask = new Runnable() {
        @Override
        public void run() {
            // The reload is skipped while the map is touched or moving, the fragment is detached,
            // or the shape pass is running; a skipped run is not rescheduled here.
            if (!mMapIsMoving && !mMapIsTouched && isAdded() && !isLoading) {
                if (isForceLoadData) {
                    isForceLoadData = false;
                }
                // Loads without reset: posts already in mediaMapList are kept and only new posts
                // or posts with a changed zoom bucket are redrawn.
                loadMapData(false);
            }
        }
    };

    /**
     * Load map data
     *
     * @param isReset
     */
    public void loadMapData(final boolean isReset) {
        // The camera target and the visible bounds are read on the UI thread, because the
        // background task cannot touch the map.
        LatLng userPosition = map.getCameraPosition().target;

        currentlatitude = userPosition.latitude;
        currentlongitude = userPosition.longitude;

        // latLngBounds covers the visible region; its southwest and northeast corners become the
        // query box.
        final LatLngBounds curScreen = map.getProjection().getVisibleRegion().latLngBounds;

        final LatLng neLatLng = curScreen.northeast;
        final LatLng swLatLng = curScreen.southwest;

        final double swLat = swLatLng.latitude;
        final double swLng = swLatLng.longitude;

        final double neLat = neLatLng.latitude;
        final double neLng = neLatLng.longitude;

        // Stored as strings in fields, which GetMediaLocal and GetShapeInBackground parse back as
        // their query box.
        sw_Lat = Double.toString(swLat);
        sw_Lng = Double.toString(swLng);
        ne_Lat = Double.toString(neLat);
        ne_Lng = Double.toString(neLng);

        Log.d("Values", Double.toString(swLat) + "---" + Double.toString(swLng) + "---" + Double.toString(neLat) + "---" + Double.toString(neLng));

        // The centre is saved as the start position for the next setupMyLocation; this load is not
        // stored in getMediaLocalTask and cannot be cancelled through it.
        if (mActivity != null && isAdded()) {
            PreferenceUtils.saveString("Last_Lat", "" + currentlatitude, getActivity());
            PreferenceUtils.saveString("Last_Lng", "" + currentlongitude, getActivity());
            new GetMediaLocal(isReset).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void initMapClickListener() {
        // A click first collects the posts within about 10 m of the marker; two or more open a
        // list dialog, otherwise the snippet decides between a shape's description and the post
        // detail screen.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Shape title markers go through the same proximity check, so a shape title among
                // several nearby posts also opens the list.
                List<Publications> markerSamePosList = multipleMarker(Double.toString(marker.getPosition().latitude), Double.toString(marker.getPosition().longitude));
                // A size of 0 occurs for shape titles with no post nearby and falls through to the
                // snippet handling.
                if (markerSamePosList.size() <= 1) {
                    if (marker.getSnippet() != null) {
                        String[] val = marker.getSnippet().split("\\|");
                        if (val != null && val.length >= 2) {
                            // The snippet prefix chooses the action; shape ids are stored as
                            // integers, so the second part is parsed with Integer.parseInt.
                            if (val[0].equalsIgnoreCase(SHAPE_MARKER)) {
                                Logger.i(TAG, SHAPE_MARKER);
                                Shape shape = shapes.get(Integer.parseInt(val[1]));
                                if (shape != null) {
                                    CommonMethods.showAlertMessage(mActivity, shape.getTitle(), shape.getDescription(), false);
                                }
                            } else {
                                // The post is found by id in the loaded list and opened in a
                                // detail screen added on top with a back-stack entry.
                                Publications post = mediaMapList.get(val[1]);
                                PostDetaiFragment frag = PostDetaiFragment.getInstance(post, groupObject, null, NPConstants.FROM_GROUP_MAP, false);
                                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                                ft.addToBackStack(null);
                                ft.add(R.id.content_frame, frag, "DetailFragment").commit();
                            }
                        }
                    }
                } else {
                    showListMarker(markerSamePosList);
                }
                // Returning false lets the map also run its default marker-click behaviour.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The transaction is begun for every click but used only by the two favourite-address
        // cases.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {

            case R.id.action_amis:
                /* go to amis fragment */
                addAmis(fabMenuMain);
                break;
            case R.id.action_agenda:
                /* go to agenda activity */
                addAgenda(fabMenuMain);
                break;
            case R.id.action_groupe:
                /* go to groupes fragment */
                addGroup(fabMenuMain);
                break;
            case R.id.action_discussion:
                /* go to discussion fragment */
                addDiscussion(fabMenuMain);
                break;

            case R.id.action_favorite_1:
                /* go to favorite place fragment */
                addFavoritePlace(fabMenuMain);
                break;

            case R.id.action_publication:
                // create Publications group_map_publication
                if (map != null) {
                    // With a map the new publication is placed at the camera centre; without one
                    // the plain creation screen is opened.
                    addNewPublicationOnMap(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, NPConstants.FROM_GROUP_MAP);
                } else {
                    addNewPublication(NPConstants.FROM_GROUP_MAP);
                }
                PreferenceUtils.saveString("publication_group_ids", groupID + "", mActivity);
                fabMenuMain.close(true);
                break;
            case R.id.hybrid_map_button:
                showMapType();
                break;

            case R.id.carte_ic_ressentrer:
                // The location button cycles through the modes: COMPASS goes back to NORMAL with
                // bearing and tilt reset at the user position, NORMAL asks showMyLocation to
                // centre on the user, and MY_LOCATION switches the rotation sensor on.
                if (viewMode == NPConstants.MAP_MODE_COMPASS) {
                    unregisterSensor();
                    viewMode = NPConstants.MAP_MODE_NORMAL;
                    ivMyLocation.setImageResource(R.drawable.carte_ic_ressentrer);
                    // Bearing 0 and tilt 0 at userLat/userLon undo the rotated and tilted compass
                    // view.
                    updateCamera(0, 0, zoomLevel);

                } else if (viewMode == NPConstants.MAP_MODE_NORMAL) {
                    // The mode changes to MY_LOCATION only inside setupMyLocationButton, after a
                    // fix is available.
                    showMyLocation();
                } else if (viewMode == NPConstants.MAP_MODE_MY_LOCATION) {
                    registerSensor();
                    viewMode = NPConstants.MAP_MODE_COMPASS;
                    ivMyLocation.setImageResource(R.drawable.ic_compass_group);
                }
                break;

            case R.id.filter_status:

                try {
                    showFilterDialogFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case R.id.btn_favorite_address:
                // The favourite-address list is opened in selection mode; onResume moves the
                // camera when the activity holds a favourite position.
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                Bundle args = new Bundle();
                args.putBoolean("isSelectAddress", true);
                args.putInt("from", NPConstants.FROM_GROUP_MAP);
                CarteAdressFavoriteFragment fg = new CarteAdressFavoriteFragment();
                fg.setArguments(args);
                ft.add(R.id.content_frame, fg, "CarteAdressFavoriteFragment");
                ft.addToBackStack("CarteAdressFavoriteFragment");
                ft.commit();
                break;

            case R.id.menu_button:
                // Opens the secondary menu only when closed; the toggle listener set in
                // onCreateView handles closing.
                if (!fabMenu.isOpened()) {
                    fabMenu.setVisibility(View.VISIBLE);
                    fabMenuButton.setVisibility(View.INVISIBLE);
                    fabMenu.open(true);
                    bg_alpha.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.action_vent:
                // The dialog uses the camera centre, like the vent icon on the map.
                LatLng center = map.getCameraPosition().target;
                VentDialog ventDialog = new VentDialog(mActivity, center.latitude, center.longitude, NPConstants.FROM_GROUP_MAP);
                ventDialog.show();
                fabMenu.close(true);
                break;
            case R.id.action_meteo:
                LatLng centermeteo = map.getCameraPosition().target;
                MeteoDialog meteoDialog = new MeteoDialog(mActivity, centermeteo.latitude, centermeteo.longitude, NPConstants.FROM_GROUP_MAP);
                meteoDialog.show();
                fabMenu.close(true);
                break;

            case R.id.action_search:

                // The typed address is geocoded by GeocoderTask off the UI thread.
                SearchAddressDialog searchAddressDialog = new SearchAddressDialog(mActivity, NPConstants.FROM_GROUP_MAP, new SearchAddressDialog.SearchAddressListener() {

                    @Override
                    public void onSearchAddress(String address) {
                        doSearchLocation(address);
                    }
                });
                searchAddressDialog.show();
                fabMenu.close(true);
                break;

            case R.id.action_favorite:

                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                Bundle args1 = new Bundle();
                args1.putBoolean("isSelectAddress", true);
                args1.putInt("from", NPConstants.FROM_GROUP_MAP);
                CarteAdressFavoriteFragment cf = new CarteAdressFavoriteFragment();
                cf.setArguments(args1);
                ft.add(R.id.content_frame, cf, "CarteAdressFavoriteFragment");
                ft.addToBackStack("CarteAdressFavoriteFragment");
                ft.commit();
                fabMenu.close(true);

                break;
            case R.id.action_map_type:
                showMapType();
                fabMenu.close(true);
                break;

            default:
                break;
        }
    }

    /* Searh address and back to carte */
    private void doSearchLocation(String location) {
        // Geocoder lookups can block on the network, so they run on the thread-pool executor.
        GeocoderTask task = new GeocoderTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
    }

    /**
     * Add publication for groups locally
     */
    public void updatePublicationLocally() {
        // Reads a new post saved under "added_publications" as JSON with a "publication" object.
        // It is drawn only when geolocated ("true") and shared with this group, the local cache is
        // updated, and the preference is cleared even when parsing failed.
        String pub = PreferenceUtils.getString("added_publications", null, getActivity());
        if (pub != null) {
            try {
                final JSONObject jsonObject = new JSONObject(pub);
                final JSONObject pubJson = jsonObject.getJSONObject("publication");
                Publications publication = DataParseUtils.parsePublication(pubJson);
                // The geolocation flag is stored as the string "true" and compared
                // case-insensitively.
                if (publication != null && publication.getGeoLoc().equalsIgnoreCase("true")) {
                    final String[] groupIds = publication.getGroupIDs();
                    if (groupIds != null && groupIds.length > 0) {
                        final ArrayList<String> shareGroup = new ArrayList<String>(Arrays.asList(groupIds));
                        // Group ids are strings, so groupID is turned into a string before the
                        // membership check.
                        if (shareGroup.contains("" + groupID)) {
                            if (map != null) {
                                // The raw camera zoom is stored, not a getZoomLevel bucket;
                                // setUpMapMarker truncates it, so 16.0 uses the 16 case while 15.3
                                // falls to the default size.
                                publication.setZoomlevel(map.getCameraPosition().zoom);
                            }
                            mediaMapList.put(publication.getPostId(), publication);
                            setUpMapMarker(publication);
                        }
                    }

                    // A "sqlite" array is used to update the cache when present; otherwise the
                    // parsed publication itself is added to the database.
                    if (jsonObject.has("sqlite")) {
                        CommonCacheDB.getInstance().updateAllPublicationsOnMap(jsonObject.getJSONArray("sqlite"), false);
                    } else {
                        addPublicationToDB(publication);
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            PreferenceUtils.saveString("added_publications", null, getActivity());
        }
    }

    @Override
    protected void showMurTab() {
        // If the wall fragment is still in the manager, a back navigation returns to it; otherwise
        // a new wall fragment is added with the group arguments.
        GroupMurFragment currFrag = (GroupMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment");
        if (currFrag != null) {
            onBackPress();
        } else {
            Bundle args = new Bundle();
            args.putInt("groupID", groupID);
            args.putString("from", "GroupChatFragment");
            args.putBoolean("isAdmin", isAdmin);
            args.putParcelable("groupObject", groupObject);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            GroupMurFragment fg = new GroupMurFragment();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, "GroupMurFragment");
            ft.addToBackStack(null);
            ft.commit();
        }

    }

    @Override
    protected void showAgendaTab() {
        // The map is popped first, so the agenda replaces it instead of stacking on top of it.
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupAgendaFragment fg = new GroupAgendaFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupAgendaFragment");
        ft.addToBackStack("GroupAgendaFragment");
        ft.commit();
    }

    @Override
    protected void showInsideGroupSetting() {
        // TotalMyGroup is passed on to the settings screen together with the group and admin
        // arguments.
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalGroup", TotalMyGroup);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupSettings fg = new GroupSettings();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showGroupChat() {
        // The base implementation runs first, then the map is popped and the chat fragment is
        // added for this group.
        super.showGroupChat();
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupChatFragment fg = new GroupChatFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupChatFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    public void showMyLocation() {
        // If no location provider is on, the user is offered the system location settings; if
        // permissions are missing, they are requested with the button request code; otherwise the
        // camera moves only when the map already has a fix.
        if (map != null) {
            final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getString(R.string.app_name));
                    alertDialogBuilder.setMessage(getString(R.string.settings_diabled)).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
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

                    // Both coarse and fine location must be granted before the map's own location
                    // is used.
                    if (!checkPermission(mActivity, "android.permission.ACCESS_COARSE_LOCATION") || !checkPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
                        showPermissionDialog(false);
                    } else {
                        try {
                            if (map.getMyLocation() != null) {
                                setupMyLocationButton(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setupMyLocationButton(boolean isShowVR) throws SecurityException {
        // Takes the position from the map's location layer, forces a reload, enters MY_LOCATION
        // mode and animates there; without a fix only a toast is shown and the mode stays the
        // same.
        super.setupMyLocationButton(isShowVR);
        map.setMyLocationEnabled(true);

        if (map.getMyLocation() != null) {
            userLat = map.getMyLocation().getLatitude();
            userLon = map.getMyLocation().getLongitude();
            currentlatitude = userLat;
            currentlongitude = userLon;
            LatLng curVal = new LatLng(currentlatitude, currentlongitude);
            // Forces onCameraChange to schedule a reload even at the same zoom.
            isForceLoadData = true;
            Logger.d(TAG, "showMyLocation >> isForceLoadData = " + isForceLoadData);
            viewMode = NPConstants.MAP_MODE_MY_LOCATION;
            ivMyLocation.setImageResource(R.drawable.ic_my_location_group);

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(curVal, zoomLevel));
        } else {
            showToast(mActivity.getString(R.string.cannot_get_location));
        }
    }

    private void updateCamera(double bearing, float tilt, float zoomLev) {
        Logger.i(TAG, "updateCamera");
        // Targets the user's position with the given bearing, tilt and zoom, using moveCamera so
        // that frequent sensor updates do not queue animations.
        CameraPosition pos = CameraPosition.builder().target(new LatLng(userLat, userLon)).bearing((float) bearing).tilt(tilt).zoom(zoomLev).build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    private void updateCamera(double lat, double lng, double bearing, float tilt) {
        Logger.i(TAG, "updateCamera");
        // Keeps the given centre and the current zoomLevel; used when leaving compass mode after a
        // drag, so the map stays where the user dragged it.
        CameraPosition pos = CameraPosition.builder().target(new LatLng(lat, lng)).bearing((float) bearing).tilt(tilt).zoom(zoomLevel).build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    private void zoomControl(boolean isZoomIn) {
        if (map != null) {
            if (isZoomIn) {
                // Zoom is kept within 2 to 21. Example: at zoomLevel 18 a zoom-in animates to 19
                // and sets zoomLevelCompass to 19 at once; zoomLevel follows in onCameraChange.
                if (zoomLevel < 21) {
                    zoomLevelCompass += 1;
                    map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel + 1));
                }
            } else {
                if (zoomLevel > 2) {
                    zoomLevelCompass -= 1;
                    map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel - 1));
                }
            }
        }
    }

    private void registerSensor() {
        Logger.d("", "registerSensor()");
        if (mSensorManager != null) {
            // The rotation-vector sensor is read at UI rate; each event moves the camera through
            // onSensorChanged.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void unregisterSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The sensor stops whenever the fragment pauses; onResume restarts it in compass mode.
        unregisterSensor();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Converts the rotation vector into a matrix and then into orientation angles;
        // orientation[0] is the azimuth in radians. Example: -0.5 rad is about -28.6°, plus a
        // declination of 1.2° gives a bearing of about -27.4°, applied with a 30° tilt.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            float[] orientation = new float[3];
            SensorManager.getOrientation(mRotationMatrix, orientation);
            double bearing = Math.toDegrees(orientation[0]) + mDeclination;
            updateCamera(bearing, 30f, zoomLevelCompass);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void refreshData() {
        // Without a connection only a toast is shown; otherwise the cache of publications and
        // shapes is fetched before the view is reloaded.
        if (ConnectivityUtils.isConnected(mActivity)) {
            progressBar.setVisibility(View.VISIBLE);
            // PUBLICATION_SHAPE is asked for first; the completion handler below fetches further
            // batches with the publication-only type.
            getCachePublications(mActivity, GetCacheDataInBackground.CacheDataType.PUBLICATION_SHAPE);
        } else {
            showToast(R.string.no_internet);
        }
    }

    /* Get cache public and show to the map */
    public void getCachePublications(final Context context, final GetCacheDataInBackground.CacheDataType type) {
        GetCacheDataInBackground task = new GetCacheDataInBackground(context, type, new GetCacheDataInBackground.GetDataListener() {

            @Override
            public void onCompleted(int pubCount, int shapeCount) {
                // A batch of LIMIT_REQUEST or more publications means more may remain, so another
                // request is made recursively until a smaller batch arrives.
                if (pubCount >= GetCacheDataInBackground.LIMIT_REQUEST) {
                    getCachePublications(context, GetCacheDataInBackground.CacheDataType.PUBLICATION);
                } else {
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        // After the last batch the view is reloaded with a reset only when zoomed
                        // in below the point threshold.
                        long radius = Utils.getRadius(map);
                        if (radius < NPConstants.MAX_LEVEL_SHOW_POINT) {
                            loadMapData(true);
                        }
                    }
                }
            }

            @Override
            public void onFailed(String error) {
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    showToast(error);
                }
            }


        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void drawCircleOnMap() {
        // Redraws the ring around the user at the current map radius, the two radius labels and
        // the scale bar. Example: a radius of 2500 m gives " 2.0 km" because the long division
        // happens before Math.floor, and 800 gives " 800.0 m".
        long radius = Utils.getRadius(map);
        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }
        // The ring is white with a 3 px stroke and a transparent fill, so the map stays visible
        // inside it.
        mCircle = map.addCircle(new CircleOptions().center(new LatLng(userLat, userLon)).radius(radius).strokeWidth(3).strokeColor(Color.WHITE).fillColor(Color.TRANSPARENT));
        String strRadius = " ";
        if (radius > 1000) {
            strRadius += Math.floor(radius / 1000) + " km";
        } else {
            strRadius += Math.floor(radius) + " m";
        }
        Bitmap bitmap = Utils.makeBitmap(strRadius, mActivity);

        if (mRadiusTop != null) {
            mRadiusTop.remove();
            mRadiusTop = null;
        }

        if (mRadiusBottom != null) {
            mRadiusBottom.remove();
            mRadiusBottom = null;
        }
        // The labels are placed radius metres from the user at bearings 180 and 0, so they sit at
        // the bottom and top of the ring.
        mRadiusBottom = map.addMarker(new MarkerOptions().position(Utils.destinationPoint(180, radius, userLat, userLon)).draggable(true).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
        mRadiusTop = map.addMarker(new MarkerOptions().position(Utils.destinationPoint(0, radius, userLat, userLon)).draggable(true).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

        // The scale bar view is added to its container only once; later calls refresh it.
        if (scaleBarView == null) {
            scaleBarView = new ScaleBarView(mActivity, radius, map);
            ll_scale_bar.addView(scaleBarView);
        } else {
            scaleBarView.refresh(radius, map);
        }

    }

    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected List<Address> doInBackground(String... locationName) {

            List<Address> addresses = null;
            // Asks for up to three matches for the address; an IOException leaves the list null.
            Geocoder geocoder = new Geocoder(getActivity());
            try {
                addresses = geocoder.getFromLocationName(locationName[0], 3);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {

            // A null or empty list shows "not found" and leaves the camera where it is.
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(mActivity, R.string.location_not_found, Toast.LENGTH_SHORT).show();
            } else {
                // Each active tile overlay is removed and added again before the jump; "geo" and
                // "parc" go back below the base map at z-index -1.
                if (tiling) {
                    mTileOverlay.remove();
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1);
                }
                if (tilingParc) {
                    mTileOverlayParc.remove();
                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                    mTileOverlayParc.setZIndex(-1);
                }
                if (parceling) {
                    mTileOverlayPC.remove();
                    mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                }
                // Only the first match is used; the camera animates there at the current zoom.
                Address address = addresses.get(0);
                latLng = new LatLng(address.getLatitude(), address.getLongitude());

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                long radius = Utils.getRadius(map);
                // A reload is scheduled with the loading indicator, but only when zoomed in below
                // the point threshold.
                if (radius < NPConstants.MAX_LEVEL_SHOW_POINT) {
                    isNeedLoadingIndicator = true;
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mUpDateMediaTimerTask);
                    }
                    mHandler = new Handler();
                    mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);
                }
            }
        }

    }

    private class GetShapeInBackground extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            // The flag makes the reload runnable skip while shapes are being drawn.
            isLoading = true;

        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isAdded()) {
                getWebserviceDetails();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Cancellation clears the flag and hides the progress bar, so later reloads are not
            // blocked.
            isLoading = false;
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                progressBar.setVisibility(View.GONE);
                // Cleared only while attached, so mUpDateMediaTimerTask runs again after the shape
                // pass.
                isLoading = false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (isAdded() && !isCancelled()) {
                // A shape whose title marker already exists has that marker removed and is redrawn
                // title-only (isDrawShape false), so its geometry is not added a second time; a
                // new shape gets geometry and title.
                boolean isDrawShape = true;
                int shapeId = shapes.get(values[0]).getId();
                // shapeMarkerList uses string keys, so the integer id is turned into a string for
                // the lookup.
                if (shapeMarkerList.containsKey("" + shapeId)) {
                    Marker marker = shapeMarkerList.get("" + shapeId);
                    if (marker != null) {
                        marker.remove();
                        shapeMarkerList.remove("" + shapeId);
                        isDrawShape = false;
                    }
                }
                drawShape(shapes.get(values[0]), isDrawShape);
            }
        }

        public void getWebserviceDetails() {
            try {
                if (isAdded()) {
                    ShapeDB db = ShapeDB.getInstance();
                    // Shapes in the saved box for this group are read from ShapeDB; the argument
                    // order here is sw lat, sw lng, ne lat, ne lng, unlike the publication query.
                    ArrayList<Shape> shapeList = db.getAllShapeOnMapFilter(Double.parseDouble(sw_Lat), Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lat), Double.parseDouble(ne_Lng), false, false, "" + groupID, null, null);

                    if (shapeList != null && shapeList.size() > 0) {
                        float zoom = getZoomLevel(true);
                        for (Shape shape : shapeList) {
                            if (shape != null) {
                                // New shapes are stored with the current bucket and published; a
                                // drawn shape is published again only when the zoom bucket
                                // changed, so its title size can be updated.
                                if (!shapeMarkerList.containsKey("" + shape.getId())) {
                                    shape.zoomLevel = zoom;
                                    shapes.put(shape.getId(), shape);
                                    publishProgress(shape.getId());
                                    try {
                                        // The short pause between publishes lets the UI thread
                                        // draw shapes one at a time.
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Shape mShape = shapes.get(shape.getId());
                                    if (mShape.zoomLevel != zoom) {
                                        mShape.zoomLevel = zoom;
                                        publishProgress(mShape.getId());
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                        }
                    }
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Sends the user's position and altitude to the server
     */
    private class UpdateUserGeoLocationDoInBackround extends AsyncTask<Void, Void, Void> {
        /**
         * Elevation text from the lookup. It stays null when the lookup fails, and JSONObject.put
         * with a null value removes the key, so "altitude" is then left out of the post.
         */
        private String height;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // With a new fix, the position copied by the listener is used; on the first run
                // without a move flag, the current userLat/userLon are sent.
                if (isLocationChanged) {
                    Log.d(TAG, "UpdateUserGeoLocationDoInBackround >> isLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", " + changedLon);
                    userLat = changedLat;
                    userLon = changedLon;
                    getWebserviceDetails();
                } else if (isFirstTime) {
                    Log.d(TAG, "UpdateUserGeoLocationDoInBackround >> isFirstTime ");
                    getWebserviceDetails();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            runPostExecute();
        }

        public void getWebserviceDetails() {
            try {
                if (isAdded()) {
                    // The elevation service URL comes from resources, with the position appended
                    // as "json?locations=lat,lng".
                    String url = getString(R.string.elevation_server) + "json?locations=" + Double.toString(userLat) + "," + Double.toString(userLon);
                    WebResponse altitudeResponse = BaseWebService.getInstance().getOtherServer(url);
                    if (altitudeResponse.code == 200) {
                        JSONObject jObj = new JSONObject(altitudeResponse.content);
                        // Only a "status" of "OK" is accepted; if several results carry an
                        // elevation, the last one is kept.
                        if (jObj.has("status") && jObj.getString("status").equals("OK")) {
                            JSONArray jArr = jObj.getJSONArray("results");
                            for (int i = 0; i < jArr.length(); i++) {
                                if (jArr.getJSONObject(i).has("elevation")) {
                                    height = jArr.getJSONObject(i).getString("elevation");
                                }
                            }
                        }
                    } else if (altitudeResponse.code == BaseWebService.NO_CONNECTION) {
                        showToast(altitudeResponse.content);
                    }

                    // The position, altitude and the city name from CommonMethods are sent under
                    // "geolocation" in one JSON body.
                    url = getString(R.string.postUserGeolocationAction_url);
                    JSONObject data = new JSONObject();
                    JSONObject param = new JSONObject();
                    param.put("latitude", Double.toString(userLat));
                    param.put("longitude", Double.toString(userLon));
                    param.put("altitude", height);
                    param.put("address", CommonMethods.getCityName(mActivity, userLat, userLon));
                    data.put("geolocation", param);
                    BaseWebService.getInstance().post(url, data.toString());
                    // The flags are cleared only when the post returns without an exception, so a
                    // failed upload is tried again on the next qualifying fix.
                    isFirstTime = false;
                    isLocationChanged = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void runPostExecute() {
        }
    }

    /**
     * Tracks touches on the map to detect drags and schedule data reloads
     */
    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // ACTION_DOWN records the start point; ACTION_UP compares it with the end point;
            // ACTION_MOVE marks a drag. The event is always passed on to the map afterwards.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mMapIsTouched = true;
                    startX = ev.getX();
                    startY = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    mMapIsTouched = false;
                    deltaX = Math.abs(ev.getX() - startX);
                    deltaY = Math.abs(ev.getY() - startY);
                    // In a follow mode, a drag of 30 px or more on either axis leaves that mode;
                    // compass mode also stops the sensor and straightens the camera at its current
                    // centre.
                    if ((viewMode == NPConstants.MAP_MODE_MY_LOCATION || viewMode == NPConstants.MAP_MODE_COMPASS) && mMapIsMoving && (deltaX >= 30 || deltaY >= 30)) {
                        // the map was dragged away from the followed location
                        Logger.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " viewMode = " + viewMode);
                        mMapIsMoving = false;
                        Logger.i(TAG, "updateCamera");
                        if (viewMode == NPConstants.MAP_MODE_COMPASS) {
                            unregisterSensor();
                            updateCamera(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, 0, 0);
                        }
                        viewMode = NPConstants.MAP_MODE_NORMAL;
                        ivMyLocation.setImageResource(R.drawable.carte_ic_ressentrer);
                    } else {
                        // Outside follow mode, a drag of more than 90 px horizontally or 100 px
                        // vertically counts as a pan. Example: dx 100, dy 20 counts as moved but
                        // stays under the 120/150 indicator limits, so the reload runs without the
                        // progress bar.
                        boolean mMapIsMoved = deltaX > 90 || deltaY > 100;
                        Log.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " mMapIsMoved = " + mMapIsMoved);
                        if (mMapIsMoved) {
                            long radius = Utils.getRadius(map);
                            if (radius < NPConstants.MAX_LEVEL_SHOW_POINT) {
                                // Only long drags show the progress bar during the reload.
                                isNeedLoadingIndicator = deltaX > 120 || deltaY > 150;
                                if (mHandler != null) {
                                    mHandler.removeCallbacks(mUpDateMediaTimerTask);
                                }
                                mHandler = new Handler();
                                mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);
                            }
                        }
                    }
                    mMapIsMoving = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    mMapIsMoving = true;
                    break;
                default:
                    break;
            }
            // Calling the superclass keeps the gestures working; the wrapper only observes events.
            return super.dispatchTouchEvent(ev);
        }
    }

    private void drawShape(Shape shape, boolean isDrawShape) {
        if (shape != null) {
            if (map != null) {
                try {
                    if (isDrawShape) {

                        // Fill colour "#73" + shape colour puts those two hex digits in the alpha
                        // position of #AARRGGBB for a translucent fill, while the stroke uses the
                        // plain colour; a colour that is not 6 hex digits makes parseColor throw,
                        // which the catch below absorbs.
                        String color = "#73" + shape.getColor();
                        Log.d(TAG, "drawShape  color = " + color + " type = " + shape.getType());

                        // Polygons and rectangles become polygons, circles get a centre and radius
                        // in metres, and polylines only a 3 px line; the geometry objects are not
                        // stored, so only map.clear during a reset removes them.
                        if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON)) {
                            PolygonOptions polygonOptions = new PolygonOptions();
                            for (MapPoint point : ((PolygonShape) shape).getPaths()) {
                                polygonOptions.add(new LatLng(point.getLat(), point.getLng()));
                            }
                            polygonOptions.fillColor(Color.parseColor(color));
                            polygonOptions.strokeColor(Color.parseColor("#" + shape.getColor()));
                            polygonOptions.strokeWidth(2f);
                            map.addPolygon(polygonOptions);

                        } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
                            CircleOptions circleOptions = new CircleOptions();
                            circleOptions.center(new LatLng(((CircleShape) shape).getCenter().getLat(), ((CircleShape) shape).getCenter().getLng()));
                            circleOptions.radius(((CircleShape) shape).getRadius());
                            circleOptions.fillColor(Color.parseColor(color));
                            circleOptions.strokeColor(Color.parseColor("#" + shape.getColor()));
                            circleOptions.strokeWidth(2f);
                            map.addCircle(circleOptions);
                        } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
                            PolygonOptions polygonOptions = new PolygonOptions();
                            for (MapPoint point : ((RectangleShape) shape).getBounds()) {
                                polygonOptions.add(new LatLng(point.getLat(), point.getLng()));
                            }
                            polygonOptions.fillColor(Color.parseColor(color));
                            polygonOptions.strokeColor(Color.parseColor("#" + shape.getColor()));
                            polygonOptions.strokeWidth(2f);
                            map.addPolygon(polygonOptions);
                        } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
                            PolylineOptions polylineOptions = new PolylineOptions();
                            polylineOptions.color(Color.parseColor("#" + shape.getColor()));
                            polylineOptions.width(3f);
                            for (MapPoint point : ((PolylineShape) shape).getPaths()) {
                                polylineOptions.add(new LatLng(point.getLat(), point.getLng()));
                            }
                            map.addPolyline(polylineOptions);
                        }
                    }

                    // A shape without a title gets no title marker and so no entry in
                    // shapeMarkerList.
                    if (!TextUtils.isEmpty(shape.getTitle())) {
                        // add marker
                        int viewResId = R.layout.shape_legend_layout;
                        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        final View marker = inflater.inflate(viewResId, null);
                        final TextView tv_legend = (TextView) marker.findViewById(R.id.tv_legend);

                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        // The title text size follows the same zoom buckets as the publication
                        // legends, one point smaller for each bucket.
                        int zoomLevel = (int) getZoomLevel(true);
                        switch (zoomLevel) {
                            case 12:
                                tv_legend.setTextSize(6);
                                break;
                            case 14:
                                tv_legend.setTextSize(7);
                                break;
                            case 16:
                                tv_legend.setTextSize(8);
                                break;
                            case 18:
                                tv_legend.setTextSize(9);
                                break;
                            case 20:
                                tv_legend.setTextSize(10);
                                break;
                            default:
                                tv_legend.setTextSize(6);
                                break;
                        }
                        tv_legend.setText(shape.getTitle());

                        // The title marker sits at the shape's centre coordinates, and its snippet
                        // lets onMarkerClick show the shape's title and description.
                        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(shape.getLatCenter(), shape.getLngCenter())).snippet(SHAPE_MARKER + "|" + shape.getId()).icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mActivity, marker, params)));
                        Marker customMarker = map.addMarker(markerOptions);
                        // This entry marks the shape as drawn for later passes of
                        // GetShapeInBackground.
                        shapeMarkerList.put("" + shape.getId(), customMarker);

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the publications of the visible area from the local database and shows them on the map
     */
    private class GetMediaLocal extends AsyncTask<Void, String, Void> {
        /**
         * Sentinel published instead of a post id to make onProgressUpdate clear the map before
         * the posts of a reset load are drawn.
         */
        private final String RESET_MAP = "-1";
        /**
         * True for loads that start from an empty map, as after a filter change, a cache refresh
         * or an edit without an id.
         */
        private boolean isResetMap = false;

        public GetMediaLocal(boolean isResetMap) {
            this.isResetMap = isResetMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The indicator is optional, so short drags reload silently.
            if (isNeedLoadingIndicator) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // On reset the lists are emptied here on the UI thread, before the background work
            // starts.
            if (isResetMap) {
                markerList.clear();
                mediaMapList.clear();
                shapes.clear();
                shapeMarkerList.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (isAdded()) {
                    getWebserviceDetails();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // Only the progress bar is hidden on cancel; isLoading is left as it is.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                progressBar.setVisibility(View.GONE);
                // After the posts, the shapes for the same box are loaded in a separate task.
                isLoading = false;

                //Process get All Shape here
                new GetShapeInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread, where the map may be changed.
            String postId = values[0];
            if (postId.equalsIgnoreCase(RESET_MAP)) {
                // map.clear also removes the tile overlays, the radius ring and every shape, so
                // the active overlays are added again and the ring redrawn.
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

                // Legend visibility and the ring are recomputed for the cleared map.
                long radius = Utils.getRadius(map);
                isShowLegend = radius <= NPConstants.MAX_LEVEL_SHOW_LEGEND;
                if (radius < NPConstants.MAX_LEVEL_SHOW_POINT) {
                    drawCircleOnMap();
                }
            } else {
                // The post was put in mediaMapList before its id was published, so the lookup
                // finds it.
                Publications mediaPost = mediaMapList.get(postId);
                setUpMapMarker(mediaPost);
            }
        }

        public void getWebserviceDetails() {
            try {
                // On reset the lists were emptied in onPreExecute, and the map itself is cleared
                // on the UI thread when RESET_MAP arrives. Posts published after it are drawn on
                // the fresh map.
                if (isResetMap) {
                    publishProgress(RESET_MAP);
                }

                // The query is limited to this group's id, passed as a string.
                String groups = "" + groupID;

                long startTime = 0;
                long endTime = 0;
                // Each load reads the category and time filters from preferences, so a change made
                // in the filter dialog applies to the next load.
                isFilterCategoryOn = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity);
                isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mActivity);
                String filterCategoryValue = null;
                if (isFilterCategoryOn) {
                    filterCategoryValue = PreferenceUtils.getString("filter_category_value", null, mActivity);
                }
                // Each time option gives a start and end in milliseconds; cases that leave endTime
                // 0 set no end bound, and an unknown option leaves both at 0.
                if (isFilterQuand) {
                    int type = PreferenceUtils.getInt("filter_time_value", -1, mActivity);
                    Calendar c = Calendar.getInstance();
                    // Day, month and year are read in the Europe/Paris time zone before
                    // getFranceTimeMillis builds the bounds.
                    c.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                    switch (type) {
                        // Option 0 starts at 00:00 today.
                        case 0:
                            startTime = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                            endTime = 0;
                            break;
                        // Option 1 covers yesterday from 00:00 to 23:59.
                        case 1:
                            c.add(Calendar.DATE, -1);
                            startTime = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                            endTime = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 23, 59, true);
                            break;
                        // Option 2 starts on the first day of the current month.
                        case 2:
                            startTime = DateUtils.getFranceTimeMillis(1, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                            endTime = 0;
                            break;
                        // Option 3 covers the previous calendar month. Example: in March, the
                        // calendar moves to February, so the range runs from 1 February 00:00 to
                        // the last day of February, 28 or 29, at 23:59.
                        case 3:
                            int numMonth = -1;
                            c.add(Calendar.MONTH, numMonth);
                            int monthMaxDays = c.getActualMaximum(Calendar.DATE);
                            startTime = DateUtils.getFranceTimeMillis(1, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                            endTime = DateUtils.getFranceTimeMillis(monthMaxDays, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 23, 59, true);
                            break;
                        // Option 4 runs from 1 July of the season year given by
                        // DateUtils.seasonYear to 30 June of the following year.
                        case 4:
                            int seasonYear = DateUtils.seasonYear(c);
                            startTime = DateUtils.getFranceTimeMillis(1, Calendar.JULY, seasonYear, 0, 0, true);
                            endTime = DateUtils.getFranceTimeMillis(30, Calendar.JUNE, seasonYear + 1, 23, 59, true);
                            break;
                        // Option 5 is the season before option 4's, one year earlier.
                        case 5:
                            int prevSeasonYear = DateUtils.seasonYear(c) - 1;
                            startTime = DateUtils.getFranceTimeMillis(1, Calendar.JULY, prevSeasonYear, 0, 0, true);
                            endTime = DateUtils.getFranceTimeMillis(30, Calendar.JUNE, prevSeasonYear + 1, 23, 59, true);
                            break;
                        case 6:
                            // between
                            String time = PreferenceUtils.getString("tmp_filter_time_value", "", mActivity);
                            // The custom range is stored as "start_end" in milliseconds. Example:
                            // "1000_2000" gives start 1000 and end 2000; a value without "_"
                            // throws and the outer catch stops the load.
                            if (!TextUtils.isEmpty(time)) {
                                int index = time.indexOf("_");
                                startTime = Long.parseLong(time.substring(0, index));
                                endTime = Long.parseLong(time.substring(index + 1, time.length()));
                            }
                            break;
                        // Option 7 starts at 00:00 thirty days ago.
                        case 7:
                            //1 month
                            c.add(Calendar.DATE, -30);
                            startTime = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                            endTime = 0;
                            break;
                    }
                }
                // query the local publications of the visible area
                ArrayList<CarteLocal> carteList = db.getAllPublicationsOnMapFilter(Double.parseDouble(sw_Lat), Double.parseDouble(ne_Lat), Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lng), false, false,
                        filterCategoryValue, groups, "", "", search, startTime, endTime);

                // Every post is bucketed at the same zoom, read once before the loop.
                if (carteList != null && carteList.size() > 0) {
                    float zoom = getZoomLevel(true);
                    for (CarteLocal carte : carteList) {
                        Publications pub = DataParseUtils.parsePublicationOnMap(carte);
                        if (pub != null) {
                            // New posts are stored and published; known posts are published again
                            // only when their zoom bucket changed, so the icon is resized in
                            // place.
                            if (!mediaMapList.containsKey(pub.getPostId())) {
                                pub.setZoomlevel(zoom);
                                mediaMapList.put(pub.getPostId(), pub);
                                publishProgress(pub.getPostId());
                                try {
                                    // The pause spaces out the UI updates; an interrupt, as from
                                    // cancel(true), ends the load.
                                    Thread.sleep(80);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    return;
                                }
                            } else {
                                Publications mediaPost = mediaMapList.get(pub.getPostId());
                                if (mediaPost.getZoomlevel() != zoom) {
                                    mediaPost.setZoomlevel(zoom);
                                    publishProgress(mediaPost.getPostId());
                                    try {
                                        Thread.sleep(60);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    private void showMapType() {
        try {
            // The dialog receives the parcel setting and the stored type, and hands the chosen
            // type back to setupMapType.
            MapTypeDialog typeDialog = new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
                @Override
                public void onSelected(int mapType) {
                    setupMapType(mapType);
                }
            }, NPConstants.FROM_GROUP_MAP, parceling, PreferenceUtils.getInt("MAP_TYPE", -1, mActivity));
            typeDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * setup map type
     *
     * @param mapType
     */
    private void setupMapType(int mapType) {
        // Saves the chosen type first, then switches overlays and the base map for it; the parcel
        // flag is saved at the end in every case.
        int oldType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
        PreferenceUtils.saveInt("MAP_TYPE", mapType, mActivity);
        switch (mapType) {
            // VALIDATE only applies the parcel switch: the "pc" overlay is removed, or added when
            // the "parc" layer is not shown, and the previous MAP_TYPE is written back so VALIDATE
            // is not kept as the type.
            case MapTypeDialog.VALIDATE:
                if (!MapTypeDialog.switchParcOn) {
                    if (parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    }
                } else {
                    if (MapTypeDialog.switchParcOn && !parceling && !tilingParc) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }
                }
                PreferenceUtils.saveInt("MAP_TYPE", oldType, mActivity);
                break;
            // PLAN, SATELLITE, HYBRIDE and RELIEF share one pattern: drop the "geo" and "parc"
            // layers, make "pc" match the switch, then save and apply the matching Google map
            // type.
            case MapTypeDialog.PLAN:

                if (map != null) {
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
                    } else {
                        if (MapTypeDialog.switchParcOn && !parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;
                        }
                    }
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL, mActivity);

                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;

            case MapTypeDialog.SATELLITE:
                if (map != null) {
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
                    } else {
                        if (MapTypeDialog.switchParcOn && !parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;

                        }
                    }
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                break;

            case MapTypeDialog.HYBRIDE:
                if (map != null) {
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
                    } else {
                        if (MapTypeDialog.switchParcOn && !parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;
                        }
                    }
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                break;

            case MapTypeDialog.RELIEF:
                if (map != null) {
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
                    } else {
                        if (MapTypeDialog.switchParcOn && !parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;
                        }

                    }
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_TERRAIN, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                break;
            // IGN uses no Google base map, puts the "geo" tiles under everything at z-index -1
            // and, with the switch on, raises "pc" to z-index 1 above them.
            case MapTypeDialog.IGN:
                if (map != null) {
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
                    } else {
                        if (MapTypeDialog.switchParcOn) {
                            if (!parceling) {
                                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                                parceling = true;
                            }
                            mTileOverlayPC.setZIndex(1);
                        }
                    }

                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1);
                    tiling = true;
                }
                break;
            // PARCELLES removes every overlay, including "pc" whatever the switch says, and shows
            // only the "parc" tiles over an empty base map.
            case MapTypeDialog.PARCELLES:
                if (map != null) {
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
                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                    mTileOverlayParc.setZIndex(-1);
                    tilingParc = true;
                }
                break;
            default:
                break;
        }

        // Saving parceling lets initMapView restore the "pc" layer on the next start.
        PreferenceUtils.saveBoolean("MAP_PARACELING", parceling, mActivity);

    }

    //socket io functions

    private Socket mSocket;

    /**
     * init socket io
     */
    public void initSocketIO() {
        // Reuses the activity's socket when it has one; otherwise a socket is opened for the chat
        // URL and marked as owned here, so only that socket is connected now and disconnected
        // later.
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        if (mSocket != null) {
            mSocket.on("npevent-group:change-allow", onGroupChangedEvent);
            // Only a socket created here is connected by this fragment; a shared socket is assumed
            // to be managed by the activity.
            if (isNeedToReleaseSocket) {
                mSocket.connect();
            }
        }
    }

    public void destroySocketIO() {
        if (mSocket != null) {
            if (isNeedToReleaseSocket) {
                mSocket.disconnect();
            }
            // The listener is removed whether or not the socket was owned, so a shared socket
            // stops calling into this fragment.
            mSocket.off("npevent-group:change-allow", onGroupChangedEvent);
        }
    }

    /**
     * Called on the socket's thread. A change for this group, for a non-admin user, copies the
     * four permission flags into groupObject and refreshes the header bar on the UI thread; a
     * missing key throws and is caught.
     */
    private Emitter.Listener onGroupChangedEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                Object data = args[0];
                Log.i("npevent-group:change ", data.toString());
                if (data instanceof JSONObject) {
                    JSONObject change = (JSONObject) data;
                    int id = change.getInt("id");
                    int allow_add = change.getInt("allow_add");
                    int allow_show_chat = change.getInt("allow_show_chat");
                    int allow_show = change.getInt("allow_show");
                    int allow_add_chat = change.getInt("allow_add_chat");

                    if (id == groupID && !isAdmin) {
                        groupObject.setAllowAdd(allow_add);
                        groupObject.setAllowAddChat(allow_add_chat);
                        groupObject.setAllowshow(allow_show);
                        groupObject.setAllowshowChat(allow_show_chat);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleInsideGroupHeaderBar(rootView);
                            }
                        });

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    private boolean isNeedToReleaseSocket = false;

    /**
     * pop up dialog containing list marker
     *
     * @param markerSamePosList
     */
    private void showListMarker(List<Publications> markerSamePosList) {
        Log.d("show list marker", "begin");
        // The list dialog shows every post found at the clicked spot.
        ListMarkerDialog listMarkerDialog = new ListMarkerDialog(mActivity, markerSamePosList);
        listMarkerDialog.show();

    }


    /**
     * get multiple marker in the near distance
     *
     * @param lat
     * @param lng
     */
    private List<Publications> multipleMarker(String lat, String lng) {
        // Returns the loaded posts inside a box of about 10 m around the given point, bounds
        // included, in HashMap iteration order.
        Log.d("multiple marker", "begin");

        List<Publications> markerSamePosList = new ArrayList<>();

        // Kilometres per degree of longitude shrink with the cosine of the latitude; it is taken
        // at currentlatitude. Example: at 45°, 111.32 × 0.7071 ≈ 78.7 km.
        double kmInLongitudeDegree = 111.32 * Math.cos(currentlatitude / 180.0 * Math.PI);
        double radiusInKm = 0.01;
        // 0.01 km / 111.1 ≈ 0.00009° of latitude; at 45° the longitude margin is 0.01 / 78.7 ≈
        // 0.000127°.
        double deltaLat = radiusInKm / 111.1;
        double deltaLong = radiusInKm / kmInLongitudeDegree;
        double minLat = Double.valueOf(lat) - deltaLat;
        double maxLat = Double.valueOf(lat) + deltaLat;
        double minLng = Double.valueOf(lng) - deltaLong;
        double maxLng = Double.valueOf(lng) + deltaLong;

        int i = 0;
        // Each post's stored coordinate strings are parsed again for every comparison.
        for (Map.Entry<String, Publications> entry : mediaMapList.entrySet()) {
            if (((Double.valueOf(entry.getValue().getLati()) <= maxLat) && ((Double.valueOf(entry.getValue().getLati()) >= minLat))) && ((Double.valueOf(entry.getValue().getLongi()) <= maxLng) && ((Double
                    .valueOf(entry.getValue().getLongi()) >= minLng)))) {

                // Index i always equals the list size, so the add simply appends.
                markerSamePosList.add(i, entry.getValue());
                i++;

            }
        }
        Log.d("multiple marker", "end");
        return markerSamePosList;
    }

}
