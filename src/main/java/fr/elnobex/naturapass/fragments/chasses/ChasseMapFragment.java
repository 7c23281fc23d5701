/*
 * Shows one hunt's geolocated publications and drawn shapes on a Google map, with controls for map
 * layers, filters, address search, weather dialogs, a radius circle and a compass-follow mode. The
 * view is built in onCreateView, the arguments are parsed, and only then is the map requested;
 * onMapReady runs initMapView, which sets up the map and all of its listeners. Camera zoom changes
 * and long touch drags arm a 3-second debounced Runnable that calls loadMapData; that method
 * stores the visible bounds and starts GetMediaLocal, which chains into GetShapeInBackground. The
 * two tasks fill the shared maps mediaMapList, markerList, shapes and shapeMarkerList and push
 * each item to the UI thread one at a time. Separately, location fixes are sent to the server with
 * an elevation lookup, and a Socket.IO listener applies permission changes for this hunt as they
 * arrive.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.Manifest;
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
import fr.elnobex.naturapass.fragments.carte.FilterByCategoryDialog;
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
 * Every button that registers `this` as its click listener is routed through the single onClick
 * switch below. The rotation-vector sensor feeds onSensorChanged while the screen is in compass
 * mode, and the SupportMapFragment calls onMapReady once the map is ready.
 */
public class ChasseMapFragment extends BaseFragment implements View.OnClickListener, SensorEventListener, OnMapReadyCallback {

    private View rootView;

    private ScaleBarView scaleBarView;
    private ImageView hybrid_map_button;
    private ImageView ivMyLocation, btn_refresh, btn_favorite_address, iv_carte_ic_vent;
    private ImageView carte_ic_meteo;
    private ImageView btn_zoom_in, btn_zoom_out;
    private ImageView carte_ic_type_contenu;
    private TextView tvfilter_text_status, tvfilter_detail;
    private SwitchButton filter_enabled;
    private View filter_status;
    private ProgressBar progressBar;
    private RelativeLayout bg_alpha;
    private LinearLayout ll_scale_bar;
    /**
     * Holds the position of the last address found by GeocoderTask; the camera is animated to this
     * point.
     */
    LatLng latLng;

    /**
     * Each overlay has a flag that says whether it is currently on the map: mTileOverlay (the
     * "geo" provider, map type 5) uses tiling, mTileOverlayParc (the "parc" provider, type 6) uses
     * tilingParc, and mTileOverlayPC (the "pc" provider, the parcel layer) uses parceling.
     * setupMapType relies on these flags to decide whether an overlay must be removed before
     * another one is added.
     */
    private TileOverlay mTileOverlay, mTileOverlayParc, mTileOverlayPC;
    /**
     * onCreateView returns this wrapper, so it sees every touch on the screen, including touches
     * on the map, before they are passed on.
     */
    private TouchableWrapper mTouchView;
    private PublicationDB db;
    /**
     * Only the two filter paths keep a handle here, so they can cancel a load that is still
     * running before they start a new one. The GetMediaLocal tasks started from loadMapData and
     * from the category dialog are not tracked.
     */
    private GetMediaLocal getMediaLocalTask;
    private Socket mSocket;
    private String search;
    /**
     * Visible-region corners, stored as strings by loadMapData on the UI thread and parsed again
     * inside both background tasks. They therefore always describe the bounds from the most recent
     * loadMapData call, not the camera at the moment the task runs.
     */
    private String sw_Lat, sw_Lng, ne_Lat, ne_Lng;
    /**
     * The center picked by setupMyLocation or by the my-location button. multipleMarker uses
     * currentlatitude to scale its longitude tolerance.
     */
    private double currentlatitude, currentlongitude;
    /**
     * userLat/userLon are the user's last known position; they center the radius circle and serve
     * as the compass camera target. changedLat/changedLon hold the newest fix from the map
     * listener until the upload task copies it into userLat/userLon.
     */
    private double userLat, userLon, changedLat, changedLon;
    private boolean isFilterQuoi, isFilterQuand;

    protected final String TAG_ERROR_DIALOG_FRAGMENT = "errorDialog";
    private GoogleMap map;
    private FloatingActionButton fabActionPublication, fabActionAgenda, fabActionAmis, fabActionGroup, fabActionDiscussion, fabActionFavoritePlace;
    private FloatingActionButton fabButtonPrinter, fabButtonType, fabButtonSearch, fabButtonFavorite, fabButtonMeteo, fabButtonVent, fabButtonCamera;
    private FloatingActionButton fabMenuButton;
    private FloatingActionMenu fabMenu, fabMenuMain;
    private InputMethodManager imm;
    /**
     * Maps post id to publication for every publication currently on the map. GetMediaLocal writes
     * to it from its background thread under a lock on the map itself, and multipleMarker reads it
     * under the same lock. The image callbacks check whether an id is still present, so a reset
     * can drop markers that were still loading.
     */
    private HashMap<String, Publications> mediaMapList = new HashMap<String, Publications>();
    /**
     * mMapIsTouched and mMapIsMoving are set by TouchableWrapper and block timed loads while a
     * gesture is in progress. isLoading is true while shapes load. isForceLoadData makes the next
     * camera change reload even when the zoom has not changed. isFirstTime forces the first
     * location upload. isLocationChanged marks a fix that has not yet been uploaded.
     */
    private boolean mMapIsTouched = false, mMapIsMoving = false, isLoading = false, isForceLoadData = true, isFirstTime = true, isLocationChanged = false;
    /**
     * markerEmpty is the image-loader configuration used for marker pictograms; options is the
     * avatar configuration built with placeholder images.
     */
    private DisplayImageOptions options, markerEmpty;
    private ImageView btn_search_address;
    /**
     * Text markers placed due north and due south of mCircle at its radius; they display the
     * circle's radius.
     */
    private Marker mRadiusTop, mRadiusBottom;
    private Circle mCircle;
    private String TAG = ChasseMapFragment.class.getName();
    /**
     * The point where the current touch went down, and the absolute x/y distance to where it was
     * released. TouchableWrapper uses these to tell a drag from a tap.
     */
    private float startY, startX, deltaY = 0.0f, deltaX = 0.0f;
    /**
     * Replaced each time a load is scheduled. The pending Runnable is removed from the old handler
     * first, so at most one delayed load is waiting at any moment, and each new trigger pushes the
     * load back by DELAY_UPDATE.
     */
    private Handler mHandler = null;
    /**
     * Decides whether GetMediaLocal shows the progress bar. TouchableWrapper clears it for short
     * drags, so small pans reload quietly.
     */
    private boolean isAdmin = false, isNeedLoadingIndicator = true;
    private String currentUserId = "";

    private SensorManager mSensorManager;
    /**
     * zoomLevel follows the camera through the camera listener. zoomLevelCompass is the zoom used
     * for compass camera updates; the zoom buttons step it directly so compass mode keeps up with
     * them.
     */
    private float zoomLevel = 18.0f, zoomLevelCompass = 18.0f;
    /**
     * 0 means free map, 1 means centered on the user, 2 means compass follow. The my-location
     * button moves through these modes, and a drag in mode 1 or 2 drops back to 0.
     */
    private int viewMode = 0;
    /**
     * A 4x4 rotation matrix, reused for every sensor event so no array is allocated per event.
     */
    private float[] mRotationMatrix = new float[16];
    /**
     * Magnetic declination at the last location fix. It is added to the sensor heading so the
     * bearing is measured from true north.
     */
    private float mDeclination;

    /**
     * markerList maps post id to its publication marker. shapes maps shape id to shape.
     * shapeMarkerList maps shape id, as a string, to the shape's legend marker.
     */
    private HashMap<String, Marker> markerList = new HashMap<>();
    private HashMap<Integer, Shape> shapes = new HashMap<>();
    private HashMap<String, Marker> shapeMarkerList = new HashMap<>();
    /**
     * Prefix written into legend marker snippets; the marker click handler uses it to tell shape
     * legends from publication markers, whose snippets start with photo, video or message.
     */
    private final String SHAPE_MARKER = "shape";
    private boolean isShowLegend = true;
    /**
     * Number of active filter kinds, from 0 to 3: category, date and keyword search.
     */
    private int filterCount = 0;
    /**
     * While true, the next checked-change callback of the filter switch is swallowed and the flag
     * is reset. This keeps programmatic setChecked calls from clearing filters or opening the
     * dialog.
     */
    private boolean isFirstLoadButton = true;
    /**
     * Prevents the filter dialog from being opened twice; the dismiss listener resets it.
     */
    private boolean isShowDialogFragment = false;
    private boolean tiling = false;
    private boolean parceling = false;
    private boolean tilingParc = false;

    /**
     * Debounce delay in milliseconds between the last camera or touch trigger and the data load.
     */
    public static final long DELAY_UPDATE = 3 * 1000;
    public static final long FASTEST_INTERVAL = 1 * 1000;
    private static final long UPDATE_INTERVAL = 5000;

    /**
     * Runs DELAY_UPDATE after the last trigger. It does nothing while the map is being touched or
     * dragged, while the fragment is detached, or while shapes are still loading. It clears
     * isForceLoadData, so later camera changes reload only when the zoom changes, and it loads
     * without a reset so markers already shown are kept.
     */
    private Runnable mUpDateMediaTimerTask = new Runnable() {
        public void run() {
            if (!mMapIsMoving && !mMapIsTouched && isAdded() && !isLoading) {
                if (isForceLoadData) {
                    isForceLoadData = false;
                }
                loadMapData(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes any map fragment left in the child manager from an earlier view before the
        // layout is inflated again with the same id. commitNow runs the removal immediately rather
        // than later on the main thread.
        SupportMapFragment f = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment));
        if (f != null)
            getChildFragmentManager().beginTransaction().remove(f).commitNow();

        db = PublicationDB.getInstance();

        // The hunt category filter flag is reset each time the view is built, so the category icon
        // always starts in its off state.
        PreferenceUtils.saveBoolean("filter_category_hunt_enabled", false, mActivity);
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        rootView = inflater.inflate(R.layout.chasse_carte_fragment, container, false);
        ll_scale_bar = (LinearLayout) rootView.findViewById(R.id.ll_scale_bar);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        hybrid_map_button = (ImageView) rootView.findViewById(R.id.hybrid_map_button);
        ivMyLocation = (ImageView) rootView.findViewById(R.id.carte_ic_ressentrer);
        btn_refresh = (ImageView) rootView.findViewById(R.id.btn_refresh);
        btn_favorite_address = (ImageView) rootView.findViewById(R.id.btn_favorite_address);
        iv_carte_ic_vent = (ImageView) rootView.findViewById(R.id.carte_ic_vent);
        carte_ic_meteo = (ImageView) rootView.findViewById(R.id.carte_ic_meteo);
        btn_zoom_in = (ImageView) rootView.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = (ImageView) rootView.findViewById(R.id.btn_zoom_out);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        btn_search_address = (ImageView) rootView.findViewById(R.id.btn_search_address);
        carte_ic_type_contenu = (ImageView) rootView.findViewById(R.id.carte_ic_type_contenu);
        filter_enabled = (SwitchButton) rootView.findViewById(R.id.filter_enabled_agenda);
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
        // The secondary menu stays hidden until fabMenuButton is tapped. The toggle listener hides
        // it again and shows the button once the menu closes.
        fabMenu.setVisibility(View.INVISIBLE);
        bg_alpha.setVisibility(View.GONE);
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
        fabMenuButton.setImageResource(R.drawable.map_ic_menu_agenda);
        fabMenu.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        fabMenu.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));

        fabButtonSearch.setOnClickListener(this);
        fabButtonType.setOnClickListener(this);
        fabButtonFavorite.setOnClickListener(this);
        fabButtonMeteo.setOnClickListener(this);
        fabButtonVent.setOnClickListener(this);

        filter_enabled.setVisibility(View.VISIBLE);
        // Turning the switch off clears every stored filter preference and reloads with a reset;
        // turning it on opens the filter dialog. Both branches are skipped once when
        // isFirstLoadButton is armed.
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
                        search = "";            //Clear search box
                        // The filter status is refreshed before the reload so the header shows
                        // "disabled" straight away. Any running tracked load is cancelled so its
                        // results cannot mix with the unfiltered reset.
                        updateFilterStatus(true);
                        if (getMediaLocalTask != null)
                            getMediaLocalTask.cancel(true);
                        getMediaLocalTask = new GetMediaLocal(true);
                        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showFilterDialogFragment();
                    }
                } else
                    isFirstLoadButton = false;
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
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        // The main menu darkens its background while open and goes back to transparent when it
        // closes.
        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity, opened ? R.color.alpha_black_bg : android.R.color.transparent));
            }
        });
        fabMenuMain.setClosedOnTouchOutside(true);
        fabMenuMain.setAnimated(true);

        // Pictograms are cached in memory and on disk and decoded with subsampling in RGB_565, two
        // bytes per pixel, to keep marker bitmaps small.
        markerEmpty = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        currentUserId = PreferenceManager.getUserId(mActivity);
        // The inflated layout goes inside the touch wrapper, and the wrapper, not rootView, is
        // what the fragment returns.
        mTouchView = new TouchableWrapper(mActivity);
        mTouchView.addView(rootView);
        hybrid_map_button.setOnClickListener(this);

        btn_search_address.setOnClickListener(this);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // isAdmin first comes from the arguments and is replaced once the lounge object is parsed:
        // subscriber access 3 counts as admin. The map is requested only inside this callback, so
        // initMapView and every load run after loungeID and loungeObject are known.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            parseArguments(0, new GetObjectListener() {
                @Override
                public void onCompleted(String jsonobj) {
                    if (jsonobj != null)
                        parseObject(0, jsonobj);
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        isAdmin = loungeObject.getSubscriberAccess() == 3;
                        // authorize creating publication on huntlounge
                        if (loungeObject.getAllowAdd() == 1 || isAdmin)
                            fabActionPublication.setVisibility(View.VISIBLE);
                        else
                            fabActionPublication.setVisibility(View.GONE);
                        updateFilterStatus(true);
                    }
                    getMapAsync();
                }

                @Override
                public void onFailed(String message) {

                }
            });
        }

        ivMyLocation.setOnClickListener(this);

        // Both weather dialogs use the current camera center as their forecast point.
        iv_carte_ic_vent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraPosition cp = map.getCameraPosition();
                LatLng center = cp.target;
                VentDialog ventDialog = new VentDialog(mActivity, center.latitude, center.longitude, NPConstants.FROM_CHASSE_MAP);
                ventDialog.show();
            }
        });

        carte_ic_meteo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraPosition cp = map.getCameraPosition();
                LatLng center1 = cp.target;
                MeteoDialog meteoDialog = new MeteoDialog(mActivity, center1.latitude, center1.longitude, NPConstants.FROM_CHASSE_MAP);
                meteoDialog.show();
            }

        });

        btn_favorite_address.setOnClickListener(this);

        // The header bar takes the id from the parsed lounge object when it exists, and falls back
        // to the loungeID field otherwise.
        if (loungeObject != null)
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeObject.getLoungeId());
        else
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
        // Highlights the map tab in the header and greys out the other tabs.
        ic_chasse_mur.setImageResource(R.drawable.ic_chasse_mur_inactive);
        ic_chasse_map.setImageResource(R.drawable.ic_chasse_map_active);
        ic_chasse_chat.setImageResource(R.drawable.ic_chasse_chat_inactive);
        ic_chasse_member.setImageResource(R.drawable.ic_chasse_member_inactive);
        ic_chasse_info.setImageResource(R.drawable.ic_non_admin_info_inactive);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);
        tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));

        // The app-level admin preference, which is separate from hunt admin isAdmin, decides
        // whether the agenda and group create actions are shown.
        boolean isAdminUser = PreferenceManager.getIsAdminUser(getActivity());
        if (isAdminUser) {
            fabActionAgenda.setVisibility(View.VISIBLE);
            fabActionGroup.setVisibility(View.VISIBLE);
        } else {
            fabActionAgenda.setVisibility(View.GONE);
            fabActionGroup.setVisibility(View.GONE);
        }

        setupViews(rootView, true);

        overrideBoldFonts(fabMenuMain);
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData();
            }
        });

        carte_ic_type_contenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the dialog closes, the icon is refreshed from the hunt category flag, and a
                // stale category value is removed when that flag is off. A reset load starts only
                // when the dialog reports isFilter, after the selected values are saved. This load
                // is not stored in getMediaLocalTask, so it cannot be cancelled by the filter
                // paths.
                FilterByCategoryDialog filterByCategoryDialog = new FilterByCategoryDialog(mActivity, new FilterByCategoryDialog.MapFilterCategoryListener() {
                    @Override
                    public void isFilterData(boolean isFilter, String values) {
                        isFilterCategoryOn = PreferenceUtils.getBoolean("filter_category_hunt_enabled", false, mActivity);
                        if (isFilterCategoryOn)
                            carte_ic_type_contenu.setImageResource(R.drawable.chasses_ic_filter_category_on);
                        else {
                            PreferenceUtils.remove("filter_category_value", mActivity);
                            carte_ic_type_contenu.setImageResource(R.drawable.carte_filtre_repere);
                        }
                        if (isFilter) {
                            // update to preference
                            PreferenceUtils.saveString("filter_category_value", values, mActivity);
                            new GetMediaLocal(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }, NPConstants.FROM_CHASSE_MAP);
                filterByCategoryDialog.show();
            }
        });

        // Registers the hunt-permission listener on a socket. The listener stays active until
        // onDestroyView calls destroySocketIO.
        initSocketIO();

        return mTouchView;
    }

    /**
     * Opens the filter dialog with the current keyword search. A confirmed filter updates the
     * status and restarts the tracked load with a reset. Dismissing the dialog removes every tmp_
     * working preference and refreshes the status without arming isFirstLoadButton.
     */
    private void showFilterDialogFragment() {
        if (!isShowDialogFragment) {
            isShowDialogFragment = true;

            FilterDialogFragment dFragment = new FilterDialogFragment(mActivity, new FilterDialogFragment.MapFilterListener() {
                @Override
                public void isFilterData(boolean isFilter, String searchText) {
                    search = searchText;
                    if (isFilter) {
                        updateFilterStatus(true);
                        if (getMediaLocalTask != null)
                            getMediaLocalTask.cancel(true);
                        getMediaLocalTask = new GetMediaLocal(true);
                        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }, R.style.CustomDialog, NPConstants.FROM_CHASSE_MAP, search);

            dFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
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
     * Rebuilds the filter header from preferences. Example: category on, date off, search empty
     * gives filterCount 1, the singular "enabled" text and detail "QUOI". With category and date
     * both on, the count is 2, the plural text is used, and the detail becomes "QUOI", a
     * separator, then "QUAND".
     */
    private void updateFilterStatus(boolean updateStatus) {
        tvfilter_detail.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        filterCount = 0;
        isFilterQuoi = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity);
        isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mActivity);
        // search is always replaced by the stored tmp_filter_search_value, so the keyword search
        // shown and counted here comes from preferences, not from the last dialog callback.
        search = PreferenceUtils.getString("tmp_filter_search_value", "", mActivity);
        if (isFilterQuoi)
            filterCount++;
        if (isFilterQuand)
            filterCount++;
        if (!TextUtils.isEmpty(search))
            filterCount++;

        // The switch state is captured before setChecked so the code can detect whether this call
        // actually flipped the switch.
        boolean isButtonStatus = filter_enabled.isChecked();
        if (filterCount > 0) {
            filter_enabled.setChecked(true);
            if (filterCount > 1)
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled_many));
            else
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled));
            String detail = "";
            if (isFilterQuoi) {
                if (TextUtils.isEmpty(detail))
                    detail += "QUOI";
                else
                    detail += " ? QUOI";
            }
            if (isFilterQuand) {
                if (TextUtils.isEmpty(detail))
                    detail += "QUAND";
                else
                    detail += " ? QUAND";
            }
            if (!TextUtils.isEmpty(search)) {
                if (TextUtils.isEmpty(detail))
                    detail += "MOTS-CLES";
                else
                    detail += " ? MOTS-CLES";
            }
            tvfilter_detail.setText(detail);
            tvfilter_detail.setVisibility(View.VISIBLE);
        } else {
            filter_enabled.setChecked(false);
            tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_disabled));
            tvfilter_detail.setVisibility(View.GONE);
        }

        // When updateStatus is true and setChecked flipped the switch, the flag is armed so the
        // checked-change callback caused by that flip is ignored. In every other case it is
        // cleared, so the user's next toggle is handled.
        if (updateStatus) {
            if (isButtonStatus != filter_enabled.isChecked())
                isFirstLoadButton = true;
            else
                isFirstLoadButton = false;
        } else
            isFirstLoadButton = false;
    }

    /**
     * Looks up the map fragment inflated from the layout. getMapAsync later calls onMapReady on
     * this fragment, which stores the map and runs initMapView.
     */
    private void getMapAsync() {
        SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment));
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        initMapView();
    }

    /**
     * Applies changes made on other screens while this one was hidden. A favourite address chosen
     * elsewhere moves the camera. Then at most one pending publication change is handled, in this
     * order: added, then deleted, then edited. The compass sensor is registered again because
     * onPause always unregisters it.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "call onResume");
        setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
        if (!TextUtils.isEmpty(mActivity.getmFavoriteLat()) && !TextUtils.isEmpty(mActivity.getmFavoriteLng())) {
            if (map != null) {
                try {
                    // A malformed favourite coordinate throws NumberFormatException here, and the
                    // catch below ignores it, so the camera does not move.
                    double latitude = Double.valueOf(mActivity.getmFavoriteLat());
                    double longitude = Double.valueOf(mActivity.getmFavoriteLng());
                    LatLng myLocation = new LatLng(latitude, longitude);
                    isForceLoadData = true;
                    // isForceLoadData makes the camera listener reload even when the favourite is
                    // shown at the same zoom.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The favourite is cleared even when the map was not ready yet, so it is used at most
            // once.
            mActivity.setFavoriteAddress("", "");
        }

        // update marker when user create publication
        if (PreferenceManager.isPostMessageAdded(mActivity)) {
            // The flag is cleared before the marker is added so the same publication is not
            // processed on the next resume.
            PreferenceManager.setPostMessageAdded(false, mActivity);
            updatePublicationLocally();
        }
        // remove marker
        else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
            // The publication is removed from the in-memory list, from the map and from this
            // hunt's wall cache file. A flag is stored under delete_publication_on_map, and the id
            // is then cleared so the delete is applied only once.
            String postId = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
            try {
                if (mediaMapList.containsKey(postId))
                    mediaMapList.remove(postId);

                if (markerList.containsKey(postId)) {
                    Marker marker = markerList.get(postId);
                    if (marker != null)
                        marker.remove();
                    markerList.remove(postId);
                }
                String cacheFileName = getString(R.string.chasse_mur_cache_file, loungeID);
                removePubFromCommonJsonCacheFile(cacheFileName, postId);
                PreferenceUtils.saveBoolean("delete_publication_on_map", true, mActivity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
        }
        // update marker when user edit publication
        else if (PreferenceManager.isPostMessageEdited(mActivity)) {
            // An edit with no stored id falls back to a full reset load. Otherwise only that
            // post's marker is rebuilt, using the publication object already held in mediaMapList.
            PreferenceManager.setPostMessageEdited(false, mActivity);
            String postId = PreferenceUtils.getString("updated_publication_id", null, mActivity);
            if (TextUtils.isEmpty(postId))
                loadMapData(true);
            else {
                if (mediaMapList.containsKey(postId)) {
                    Publications publications = mediaMapList.get(postId);
                    if (publications != null) {
                        if (markerList.containsKey(postId)) {
                            Marker marker = markerList.get(postId);
                            marker.remove();
                            markerList.remove(postId);
                            // The marker is removed from markerList before setUpMapMarker runs, so
                            // generateMarkerOnMap adds a new marker instead of updating the one
                            // just removed.
                            setUpMapMarker(publications);
                        }
                    }
                }
                PreferenceUtils.saveString("updated_publication_id", null, mActivity);
            }
        }

        if (viewMode == 2)
            registerSensor();
        // The category icon reflects the hunt category flag, which the category dialog may have
        // changed.
        isFilterCategoryOn = PreferenceUtils.getBoolean("filter_category_hunt_enabled", false, mActivity);
        if (isFilterCategoryOn)
            carte_ic_type_contenu.setImageResource(R.drawable.chasses_ic_filter_category_on);
        else
            carte_ic_type_contenu.setImageResource(R.drawable.carte_filtre_repere);
    }

    /**
     * MAP_TYPE holds this screen's layer index from 0 to 6, defaulting to 2. GOOGLE_MAP_TYPE holds
     * the base Google type, defaulting to satellite. MAP_PARACELING, which defaults to true,
     * controls the parcel overlay and is copied into the static MapTypeDialog.switchParcOn that
     * setupMapType reads. A SecurityException from the location calls leads to a permission
     * request.
     */
    private void initMapView() {
        try {
            // get map type from preference
            int mapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
            if (mapType == -1) {
                PreferenceUtils.saveInt("MAP_TYPE", 2, mActivity);
                mapType = 2;
            }
            int googleMapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
            parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);
            MapTypeDialog.switchParcOn = parceling;
            map.setMapType(googleMapType);

            if (parceling) {
                // The parcel overlay is added here and parceling stays true, so the later
                // setupMapType call sees it and does not add a second copy.
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
            }
            // Top padding of 70 pixels moves the map's own controls and camera center below the
            // overlaid header.
            map.setPadding(0, 70, 0, 0);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.setMyLocationEnabled(true);

            // Each fix updates the compass declination and the radius circle. The distance from
            // the previously stored position decides whether to upload. Example: the stored
            // position is 20 m away from the new fix, so met is 20, which is at least 15, and an
            // upload starts. Moves of 10 m are not uploaded after the first fix.
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {

                    if (isAdded()) {
                        Log.d(TAG, "onLocationChanged ");
                        if (location != null) {
                            changedLat = location.getLatitude();
                            changedLon = location.getLongitude();
                            isLocationChanged = true;
                            GeomagneticField geoField = new GeomagneticField(
                                    Double.valueOf(location.getLatitude()).floatValue(),
                                    Double.valueOf(location.getLongitude()).floatValue(),
                                    Double.valueOf(location.getAltitude()).floatValue(),
                                    System.currentTimeMillis());
                            mDeclination = geoField.getDeclination();
                            LatLng before = new LatLng(userLat, userLon);
                            LatLng after = new LatLng(changedLat, changedLon);
                            // Measures the distance in metres with the spherical-earth formula
                            // from SphericalUtil.
                            double met = SphericalUtil.computeDistanceBetween(before, after);
                            Log.d(TAG, "onLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", " + changedLon + ", " + met);
                            userLat = changedLat;
                            userLon = changedLon;
                            // The radius is in metres, the same value drawCircleOnMap passes to
                            // CircleOptions.radius. Legends show at 550 m or less, and the circle
                            // is drawn only below 200 km.
                            long radius = Utils.getRadius(map);         //  radius in map
                            isShowLegend = radius <= 550;
                            if (radius < 200000) {
                                drawCircleOnMap();
                            }
                            // The first fix and moves of 15 m or more are sent to the server.
                            if (met >= 15 || isFirstTime) {
                                Log.d(TAG, "onLocationChanged update location to server");
                                // The task checks isLocationChanged and isFirstTime again on its
                                // background thread before calling the servers.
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
            // Reacts only to zoom changes or to a forced reload; plain pans are picked up by
            // TouchableWrapper when the finger lifts. Below 200 km a debounced load is scheduled
            // and the circle is redrawn. Above that, the circle, its labels and the scale bar are
            // removed and nothing is loaded.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition arg0) {
                    if (zoomLevel != arg0.zoom || isForceLoadData) {
                        zoomLevel = arg0.zoom;
                        zoomLevelCompass = zoomLevel;
                        Log.d(TAG, "onCameraChange >> zoomLevel = " + zoomLevel);
                        long radius = Utils.getRadius(map);         //  radius in map
                        isShowLegend = radius <= 550;
                        if (radius < 200000) {
                            // The previous pending load is cancelled so a burst of camera changes
                            // leads to a single load DELAY_UPDATE after the last one.
                            if (mHandler != null)
                                mHandler.removeCallbacks(mUpDateMediaTimerTask);
                            mHandler = new Handler();
                            mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);

                            if (scaleBarView != null)
                                scaleBarView.setVisibility(View.VISIBLE);
                            drawCircleOnMap();
                        } else {
                            if (mRadiusTop != null) {
                                mRadiusTop.remove();
                                mRadiusTop = null;
                            }

                            if (mRadiusBottom != null) {
                                mRadiusBottom.remove();
                                mRadiusBottom = null;
                            }
                            if (scaleBarView != null)
                                scaleBarView.setVisibility(View.GONE);

                            if (mCircle != null) {
                                mCircle.remove();
                                mCircle = null;
                            }
                        }
                    }
                }
            });

            initMapClickListener();
            // A long press creates a publication at the camera center, not at the pressed point.
            // It is allowed for hunt admins, or when the hunt allows additions. The hunt id is
            // saved under publication_hunt_ids at the same time.
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    // authorize creating publication on huntlounge
                    if ((loungeObject != null && loungeObject.getAllowAdd() == 1) || isAdmin) {
                        addNewPublicationOnMap(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, NPConstants.FROM_CHASSE_MAP);
                        PreferenceUtils.saveString("publication_hunt_ids", String.valueOf(loungeID), mActivity);
                    }
                }
            });

            // Applies the stored layer index. Types 1 to 4 also set the Google type again and
            // store it.
            setupMapType(mapType);
        } catch (SecurityException e) {
            // Location access was refused, so the permission request is shown with the map-setup
            // request code.
            showPermissionDialog(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupMyLocation() throws SecurityException {
        // A stored last center takes priority, so reopening the map returns to where the user last
        // loaded data. Without one, the current location is used and saved; without that either,
        // fixed fallback coordinates are used and not saved. When a stored center exists,
        // userLat/userLon are left unchanged here and the radius circle waits for a location fix.
        super.setupMyLocation();
        // If a last position is recorded, center the map on it.
        // Otherwise use the current location, or a default position
        if (PreferenceUtils.getString("Last_Lat", null, mActivity) != null
                && PreferenceUtils.getString("Last_Lng", null, mActivity) != null) {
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
                currentlatitude = 48.8588589;
                currentlongitude = 2.3470599;
            }
        }
        Log.i("Latitude", "" + userLat);
        Log.i("Longitude", "" + userLon);

        LatLng myLocation = new LatLng(currentlatitude, currentlongitude);
        // animateCamera triggers the camera listener, which schedules the first data load once the
        // zoom is known.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));
        zoomLevelCompass = zoomLevel;
    }

    private void showPermissionDialog(boolean fromMain) {
        if (!checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The request code tells apart a request made during map setup from one made by the
            // my-location button.
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    fromMain ? PERMISSION_LOCATION_MAP_REQUEST_CODE : PERMISSION_LOCATION_BUTTON_REQUEST_CODE);
        }
    }

    protected boolean readyToGo() {
        // Returns true only when Google Play services report SUCCESS. A recoverable status shows
        // the Play services error dialog; otherwise a toast is shown and the screen closes. Both
        // failure paths return false.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                ErrorDialogFragment.newInstance(status).show(mActivity.getSupportFragmentManager(),
                        TAG_ERROR_DIALOG_FRAGMENT);
            } else {
                Toast.makeText(mActivity, "No Maps", Toast.LENGTH_LONG).show();
                mActivity.onBackPressed();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rounds the current zoom down to a coarse bucket. For publications the buckets are 20, 18,
     * 16, 14 and 12; otherwise only 18 and 14. Example: zoomLevel 17.3 gives 16 for publications
     * and 14 otherwise. Below the lowest bucket the result is 0, which the marker and legend size
     * switches handle with their default case.
     */
    private float getZoomLevel(boolean isPub) {
        float zoom = 0;
        if (isPub) {
            if (zoomLevel >= 20)
                zoom = 20;
            else if (zoomLevel >= 18)
                zoom = 18;
            else if (zoomLevel >= 16)
                zoom = 16;
            else if (zoomLevel >= 14)
                zoom = 14;
            else if (zoomLevel >= 12)
                zoom = 12;
        } else {
            if (zoomLevel >= 18)
                zoom = 18;
            else if (zoomLevel >= 14)
                zoom = 14;
        }
        return zoom;
    }

    /**
     * Builds a marker icon from a layout whose image size and legend text size depend on the
     * publication's zoom bucket. A default icon chosen by media type and ownership is added first.
     * If a pictogram is set, it is loaded asynchronously and replaces the icon on the same marker,
     * but only if the post is still in mediaMapList.
     */
    private void setUpMapMarker(Publications mediaPost) {
        int imageSize;
        int needLong, needLat;
        boolean isMyPub;
        if (isAdded() && mediaPost != null) {
            // Ownership is tested with a case-insensitive id comparison and only changes the "my"
            // variant of the default icon.
            isMyPub = mediaPost.getOwnerId().equalsIgnoreCase(currentUserId);
            try {
                int viewResId = R.layout.custom_marker_layout1;
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View marker = inflater.inflate(viewResId, null);
                final ImageView map_image = (ImageView) marker.findViewById(R.id.image);
                final TextView tv_legende = (TextView) marker.findViewById(R.id.tv_legende);
                tv_legende.setVisibility(isShowLegend ? View.VISIBLE : View.GONE);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The coordinates are stored as strings. A value that cannot be parsed throws, the
                // catch below logs it, and no marker is added for that post.
                final LatLng markerLatLng = new LatLng(Double.parseDouble(mediaPost.getLati()), Double.parseDouble(mediaPost.getLongi()));

                Resources resource = mActivity.getResources();
                RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The stored zoom is truncated to an int, so only exact bucket values 20, 18, 16,
                // 14 and 12 select a size; any other value uses the smallest size.
                switch ((int) mediaPost.getZoomlevel()) {
                    case 20:
                        imageSize = resource.getDimensionPixelOffset(R.dimen.marker_width_heigh);
                        tv_legende.setTextSize(11);
                        tv_legende.setPadding(imageSize / 2, 0, resource.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        needLat = resource.getDimensionPixelOffset(R.dimen.line);
                        // The legend starts three-fifths of the image width to the right, using
                        // integer division. Example: imageSize 40 px gives a margin of 24 px and a
                        // left padding of 20 px, so the text overlaps the right half of the image.
                        needLong = imageSize * 3 / 5;
                        txtParams.setMargins(needLong, needLat, 0, 0);
                        break;
                    case 18:
                        imageSize = resource.getDimensionPixelOffset(R.dimen.marker_width_heigh_28dp);
                        tv_legende.setTextSize(10);
                        tv_legende.setPadding(imageSize / 2, 0, resource.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        needLat = resource.getDimensionPixelOffset(R.dimen.line);
                        needLong = imageSize * 3 / 5;
                        txtParams.setMargins(needLong, needLat, 0, 0);
                        break;
                    case 16:
                        imageSize = resource.getDimensionPixelOffset(R.dimen.marker_width_heigh_24dp);
                        tv_legende.setTextSize(9);
                        tv_legende.setPadding(imageSize / 2, 0, resource.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        needLat = resource.getDimensionPixelOffset(R.dimen.line);
                        needLong = imageSize * 3 / 5;
                        txtParams.setMargins(needLong, needLat, 0, 0);
                        break;
                    case 14:
                        imageSize = resource.getDimensionPixelOffset(R.dimen.marker_width_heigh_20dp);
                        tv_legende.setTextSize(8);
                        tv_legende.setPadding(imageSize / 2, 0, resource.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        needLat = resource.getDimensionPixelOffset(R.dimen.line);
                        needLong = imageSize * 3 / 5;
                        txtParams.setMargins(needLong, needLat, 0, 0);
                        break;
                    case 12:
                        imageSize = resource.getDimensionPixelOffset(R.dimen.marker_width_heigh_16dp);
                        tv_legende.setTextSize(7);
                        tv_legende.setPadding(imageSize / 2, 0, resource.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        needLat = resource.getDimensionPixelOffset(R.dimen.line);
                        needLong = imageSize * 3 / 5;
                        txtParams.setMargins(needLong, needLat, 0, 0);
                        break;
                    default:
                        imageSize = resource.getDimensionPixelOffset(R.dimen.marker_width_heigh_12dp);
                        tv_legende.setTextSize(6);
                        tv_legende.setPadding(imageSize / 2, 0, resource.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        needLat = resource.getDimensionPixelOffset(R.dimen.line);
                        needLong = imageSize * 3 / 5;
                        txtParams.setMargins(needLong, needLat, 0, 0);
                        break;
                }

                RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
                map_image.setLayoutParams(imgParams);
                tv_legende.setLayoutParams(txtParams);

                // An empty legend hides the label even when isShowLegend is true.
                if (!TextUtils.isEmpty(mediaPost.getLegend()))
                    tv_legende.setText(mediaPost.getLegend());
                else
                    tv_legende.setVisibility(View.GONE);
                // A post with no media id is a text message. A media post whose type matches
                // neither the photo nor the video string gets no marker.
                if (mediaPost.getMediaId() != null) {
                    if (mediaPost.getMediaType().equals(getString(R.string.photo_type))) {
                        if (isMyPub)
                            map_image.setImageResource(R.drawable.ic_my_photo_on_map);
                        else
                            map_image.setImageResource(R.drawable.ic_photo_on_map);
                        generateMarkerOnMap(mediaPost, "photo", marker, markerLatLng, params, map_image);
                        // load marker picto
                        if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
                            // Pictogram URLs are relative to the image base URL. Only a successful
                            // load changes the marker; failed and cancelled loads keep the default
                            // icon.
                            imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    // A reset or delete may have removed the post while the image
                                    // was loading; this check stops a stale marker from being
                                    // recreated.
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
                        if (isMyPub)
                            map_image.setImageResource(R.drawable.ic_my_video_on_map);
                        else
                            map_image.setImageResource(R.drawable.ic_video_on_map);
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
                    if (isMyPub)
                        map_image.setImageResource(R.drawable.ic_my_text_on_map);
                    else
                        map_image.setImageResource(R.drawable.ic_text_on_map);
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
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // An out-of-memory error while building the icon frees memory and skips this
                // marker instead of crashing.
                freeMemory(true);
            }
        }
    }

    /**
     * Renders an off-screen view into a bitmap sized to the view's measured content. Returns null
     * on OutOfMemoryError after freeing memory; generateMarkerOnMap then adds no marker. drawShape
     * passes the result straight to fromBitmap.
     */
    public Bitmap createDrawableFromView(Context context, View view, ViewGroup.LayoutParams layoutParams) {
        Bitmap returnedBitmap = null;
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            view.setLayoutParams(layoutParams);
            // Raw pixel counts used as measure specs have zero mode bits, which means UNSPECIFIED,
            // so the view is measured at its wrap-content size and the screen size does not clip
            // it.
            view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
            view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            view.buildDrawingCache();
            returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                    view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            view.draw(canvas);

        } catch (OutOfMemoryError e) {
            returnedBitmap = null;
            e.printStackTrace();
            freeMemory(true);
        }
        return returnedBitmap;
    }

    /**
     * Adds a marker for the post, or updates the icon and anchor of the existing marker with the
     * same post id. The position is not changed on update. The snippet "type|postId" is what the
     * click handler splits to find the publication.
     */
    private void generateMarkerOnMap(Publications mediaPost, String typeSnippet, View marker, LatLng markerLatLng, ViewGroup.LayoutParams params, ImageView map_image) {
        Bitmap markerIcon = createDrawableFromView(mActivity, marker, params);
        if (markerIcon != null) {
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(markerIcon);
            // The anchor's horizontal fraction sits under the center of the image, not the center
            // of the whole icon. Example: a 40 px image in a 200 px wide marker gives u = 20 / 200
            // = 0.1; the vertical anchor 1.0 is the bottom edge. 0.2 is kept when the marker has
            // no measured width.
            float u = 0.2f;
            if (marker.getMeasuredWidth() > 0)
                u = (map_image.getMeasuredWidth() / 2f) / (float) marker.getMeasuredWidth();
            Marker customMarker = markerList.get(mediaPost.getPostId());
            if (customMarker != null) {
                customMarker.setIcon(bitmapDescriptor);
                customMarker.setAnchor(u, 1.0f);
            } else {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(markerLatLng)
                        .snippet(typeSnippet + "|" + mediaPost.getPostId())
                        .icon(bitmapDescriptor);
                markerOptions.anchor(u, 1.0f);
                customMarker = map.addMarker(markerOptions);
                markerList.put(mediaPost.getPostId(), customMarker);
            }
        }
    }

    /**
     * Cancels the pending debounced load, removes the map fragment, and releases the socket
     * listener. State loss is allowed because this can run after the activity has saved its state.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (mHandler != null)
                mHandler.removeCallbacks(mUpDateMediaTimerTask);
            SupportMapFragment f = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment));
            if (f != null)
                getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
            destroySocketIO();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the map fragment and then asks it for its map again, which refreshes the map field
     * through the callback.
     */
    public void clearMapInstance() {
        try {
            SupportMapFragment f = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment));
            if (f != null) {
                getChildFragmentManager().beginTransaction().remove(f).commit();
                f.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a ready map. The visible region's corners are stored as strings for the background
     * queries. The camera center is saved as Last_Lat/Last_Lng, so setupMyLocation reopens here.
     * The load starts only while the fragment is attached.
     */
    public void loadMapData(boolean isReset) {
        LatLng userPosition = map.getCameraPosition().target;
        double latitude = userPosition.latitude;
        double longitude = userPosition.longitude;
        LatLngBounds curScreen = map.getProjection().getVisibleRegion().latLngBounds;
        LatLng neLatLng = curScreen.northeast;
        LatLng swLatLng = curScreen.southwest;
        double swLat = swLatLng.latitude;
        double swLng = swLatLng.longitude;
        double neLat = neLatLng.latitude;
        double neLng = neLatLng.longitude;
        sw_Lat = Double.toString(swLat);
        sw_Lng = Double.toString(swLng);
        ne_Lat = Double.toString(neLat);
        ne_Lng = Double.toString(neLng);
        Log.d("Values", Double.toString(swLat) + "---" + Double.toString(swLng) + "---" + Double.toString(neLat) + "---" + Double.toString(neLng));
        if (mActivity != null && this.isAdded()) {
            PreferenceUtils.saveString("Last_Lat", latitude + "", getActivity());
            PreferenceUtils.saveString("Last_Lng", longitude + "", getActivity());
            new GetMediaLocal(isReset).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void initMapClickListener() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // First collects publications within about 10 m of the tapped marker. The tapped
                // publication is counted too, so a size of 1 or less means it stands alone and its
                // own snippet is used.
                List<Publications> markerSamePosList = multipleMarker(Double.toString(marker.getPosition().latitude), Double.toString(marker.getPosition().longitude));
                if (markerSamePosList.size() <= 1) {
                    if (marker.getSnippet() != null) {
                        String[] val = marker.getSnippet().split("\\|");
                        if (val != null && val.length >= 2) {
                            // Legend markers carry "shape|id" and open an alert with the shape's
                            // title and description; every other snippet is "type|postId" and
                            // opens the detail screen.
                            if (val[0].equalsIgnoreCase(SHAPE_MARKER)) {
                                Logger.i(TAG, "shape");
                                Shape shape = shapes.get(Integer.parseInt(val[1]));
                                if (shape != null) {
                                    CommonMethods.showAlertMessage(mActivity, shape.getTitle(), shape.getDescription(), false);
                                }
                            }
                            // show publication detail
                            else {
                                Publications post = mediaMapList.get(val[1]);
                                PostDetaiFragment frag = PostDetaiFragment.getInstance(post, null, loungeObject, NPConstants.FROM_CHASSE_MAP, false);
                                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                                ft.addToBackStack(null);
                                ft.add(R.id.content_frame, frag, "DetailFragment").commit();
                            }
                        }
                    }
                } else
                    showListMarker(markerSamePosList);
                // Returning false keeps the map's default marker handling, which moves the camera
                // to the marker and opens its info window.
                return false;
            }
        });
    }

    private void doSearchLocation(String location) {
        GeocoderTask task = new GeocoderTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
    }

    /**
     * Geocodes a typed address in the background, asking for at most three matches and using the
     * first. An IOException or an empty result shows "location not found".
     */
    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected List<Address> doInBackground(String... locationName) {
            Geocoder geocoder = new Geocoder(getActivity());
            List<Address> addresses = null;
            try {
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
                Address address = addresses.get(0);

                latLng = new LatLng(address.getLatitude(), address.getLongitude());
                // The camera keeps the current zoom. A debounced load is scheduled with the
                // progress bar, because moving to a new address is a large jump.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                long radius = Utils.getRadius(map);         //  radius in map
                if (radius < 200000) {
                    isNeedLoadingIndicator = true;
                    if (mHandler != null)
                        mHandler.removeCallbacks(mUpDateMediaTimerTask);
                    mHandler = new Handler();
                    mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);
                }
            }
        }
    }

    /**
     * Reads the publication just created, stored as JSON under added_publications with a
     * "publication" object. A marker is added only when the publication is geolocated and shared
     * with this hunt. The local database is updated either way, and the preference is cleared
     * afterwards, even when parsing failed.
     */
    public void updatePublicationLocally() {
        String pub = PreferenceUtils.getString("added_publications", null, getActivity());
        if (pub != null) {
            try {
                JSONObject jsonObject = new JSONObject(pub);
                JSONObject pubJson = jsonObject.getJSONObject("publication");
                Publications publication = DataParseUtils.parsePublication(pubJson);
                // The geolocation flag is a string, compared case-insensitively with "true".
                if (publication != null && publication.getGeoLoc().equalsIgnoreCase("true")) {
                    String[] shareAgenda = publication.getHuntIDs();
                    if (shareAgenda != null && shareAgenda.length > 0) {
                        List<String> huntLists = new ArrayList<>(Arrays.asList(shareAgenda));
                        if (huntLists.contains(String.valueOf(loungeID))){
                            // The raw camera zoom is stored as the marker's zoom, not a bucket
                            // from getZoomLevel.
                            if (map != null)
                                publication.setZoomlevel(map.getCameraPosition().zoom);
                            mediaMapList.put(publication.getPostId(), publication);
                            setUpMapMarker(publication);
                        }
                    }
                    // When the response carries a "sqlite" array, it updates the common cache in
                    // one call; otherwise only this publication is added to the database.
                    if (jsonObject.has("sqlite"))
                        CommonCacheDB.getInstance().updateAllPublicationsOnMap(jsonObject.getJSONArray("sqlite"), false);
                    else
                        addPublicationToDB(publication);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PreferenceUtils.saveString("added_publications", null, getActivity());
        }
    }

    @Override
    protected void showMurTab() {
        // If the wall fragment already exists in the manager, going back returns to it; otherwise
        // a new one is added for this hunt. This path reads the id from loungeObject, not from
        // loungeID.
        ChasseMurFragment currFrag = (ChasseMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");
        if (currFrag == null) {
            Bundle args = new Bundle();
            args.putInt("chasseID", loungeObject.getLoungeId());
            args.putBoolean("isAdmin", isAdmin);
            FragmentTransaction ft1 = mActivity.getSupportFragmentManager().beginTransaction();
            ChasseMurFragment fg = new ChasseMurFragment();
            fg.setArguments(args);
            ft1.add(R.id.content_frame, fg, "ChasseMurFragment");
            ft1.addToBackStack(null);
            ft1.commit();
        } else
            onBackPress();
    }

    @Override
    protected void showDiscussion() {
        // The map screen is popped first, so the discussion replaces it instead of stacking on top
        // of it. The settings and members screens do the same and receive the same argument set.
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalMyChasse", TotalMyChasse);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment fg = new ChasseDiscussionFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ChasseDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showInsideChasseSetting() {
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalMyChasse", TotalMyChasse);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseSettings fg = new ChasseSettings();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ChasseSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMembers() {
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalMyChasse", TotalMyChasse);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // Hunt admins open member management; everyone else opens the read-only info screen.
        if (isAdmin) {
            ChasseMembersManagement fg = new ChasseMembersManagement();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, "ChasseMembersManagement");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            ChasseNonAdminInfoFragment fg = new ChasseNonAdminInfoFragment();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, "ChasseNonAdminInfoFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /*Location Menu*/

    public void showMyLocation() {
        if (map != null) {
            // With both network and GPS providers disabled, the user is offered the system
            // location settings instead of a recentering. Otherwise the map recenters when both
            // location permissions are granted, or requests them when they are not.
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            if (locationManager == null) {
            } else if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getString(R.string.app_name));
                alertDialogBuilder.setMessage(getString(R.string.settings_diabled))
                        .setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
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
            } else {
                if (map != null) {
                    if (checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                            && checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        try {
                            setupMyLocationButton(false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else
                        showPermissionDialog(false);
                }
            }
        }
    }

    @Override
    public void setupMyLocationButton(boolean isShowVR) throws SecurityException {
        super.setupMyLocationButton(isShowVR);
        // The map's own fix is preferred; when it has none yet, the utility's last known location
        // is used. Without any fix a toast is shown and viewMode stays unchanged.
        map.setMyLocationEnabled(true);
        Location location = map.getMyLocation();
        if (location == null)
            location = Utils.getCurrentLocation(mActivity);

        if (location != null) {
            userLat = location.getLatitude();
            userLon = location.getLongitude();
            currentlatitude = userLat;
            currentlongitude = userLon;
            LatLng curVal = new LatLng(currentlatitude, currentlongitude);

            // Forcing the reload makes the camera listener load data even though moving to the
            // user keeps the same zoom. The mode switches to 1, so the next tap on the button
            // enters compass mode.
            isForceLoadData = true;
            Logger.d(TAG, "showMyLocation >> isForceLoadData = " + isForceLoadData);
            viewMode = 1;
            ivMyLocation.setImageResource(R.drawable.ic_my_location_hunt);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(curVal, zoomLevel));
        } else
            showToast(mActivity.getString(R.string.cannot_get_location));
    }

    @Override
    public void onClick(View v) {
        // This transaction is used only by the action_favorite case; the other cases either do not
        // need one or begin their own.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {
            case R.id.action_amis:
                addAmis(fabMenuMain);
                break;
            case R.id.action_agenda:
                addAgenda(fabMenuMain);
                break;
            case R.id.action_groupe:
                addGroup(fabMenuMain);
                break;
            case R.id.action_discussion:
                addDiscussion(fabMenuMain);
                break;
            case R.id.action_favorite_1:
                addFavoritePlace(fabMenuMain);
                break;
            // With no map yet, the generic publication screen opens without coordinates; otherwise
            // the camera center is passed in. Both paths store this hunt's id under
            // publication_hunt_ids.
            case R.id.action_publication:
                if (map != null)
                    addNewPublicationOnMap(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, NPConstants.FROM_CHASSE_MAP);
                else
                    addNewPublication(NPConstants.FROM_CHASSE_MAP);
                PreferenceUtils.saveString("publication_hunt_ids", String.valueOf(loungeID), mActivity);
                fabMenuMain.close(true);
                break;
            case R.id.hybrid_map_button:
                showMapType();
                break;
            // The button cycles through modes. In mode 0, showMyLocation moves to mode 1 only when
            // a location is found. Mode 1 starts the compass and goes to 2. Mode 2 stops the
            // compass and returns to 0 with a north-up, flat camera over the user.
            case R.id.carte_ic_ressentrer:
                if (viewMode == 2) {
                    unregisterSensor();
                    viewMode = 0;
                    ivMyLocation.setImageResource(R.drawable.carte_ic_ressentrer);
                    updateCamera(0, 0, zoomLevel);
                } else if (viewMode == 0) {
                    showMyLocation();
                } else if (viewMode == 1) {
                    registerSensor();
                    viewMode = 2;
                    ivMyLocation.setImageResource(R.drawable.ic_compass_hunt);
                }
                break;
            case R.id.filter_status:
                try {
                    showFilterDialogFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.btn_favorite_address:
                ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                Bundle args = new Bundle();
                args.putBoolean("isSelectAddress", true);
                args.putInt("from", NPConstants.FROM_CHASSE_MAP);
                CarteAdressFavoriteFragment fg = new CarteAdressFavoriteFragment();
                fg.setArguments(args);
                ft.add(R.id.content_frame, fg, "CarteAdressFavoriteFragment");
                ft.addToBackStack("CarteAdressFavoriteFragment");
                ft.commit();
                break;
            // Opening the secondary menu hides its trigger button and shows the dimmed background;
            // the toggle listener set in onCreateView reverses this when the menu closes.
            case R.id.menu_button:
                if (!fabMenu.isOpened()) {
                    fabMenu.setVisibility(View.VISIBLE);
                    fabMenuButton.setVisibility(View.INVISIBLE);
                    fabMenu.open(true);
                    bg_alpha.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.action_vent:
                CameraPosition cp1 = map.getCameraPosition();
                LatLng center = cp1.target;
                VentDialog ventDialog = new VentDialog(mActivity, center.latitude, center.longitude, NPConstants.FROM_CHASSE_MAP);
                ventDialog.show();
                fabMenu.close(true);
                break;
            case R.id.action_meteo:
                CameraPosition cp2 = map.getCameraPosition();
                LatLng center1 = cp2.target;
                MeteoDialog meteoDialog = new MeteoDialog(mActivity, center1.latitude, center1.longitude, NPConstants.FROM_CHASSE_MAP);
                meteoDialog.show();
                fabMenu.close(true);
                break;
            case R.id.action_search:
                SearchAddressDialog searchAddressDialog = new SearchAddressDialog(mActivity, NPConstants.FROM_CHASSE_MAP, new SearchAddressDialog.SearchAddressListener() {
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
                Bundle arg = new Bundle();
                arg.putBoolean("isSelectAddress", true);
                arg.putInt("from", NPConstants.FROM_CHASSE_MAP);
                CarteAdressFavoriteFragment cf = new CarteAdressFavoriteFragment();
                cf.setArguments(arg);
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

    /**
     * Used by compass mode and when leaving it: the camera targets the user's position with the
     * given bearing, tilt and zoom. moveCamera is instant, which suits a sensor update rate.
     */
    private void updateCamera(double bearing, float tilt, float zoomLev) {
        Logger.i(TAG, "updateCamera");
        CameraPosition pos =
                CameraPosition.builder()
                        .target(new LatLng(userLat, userLon))
                        .bearing((float) bearing)
                        .tilt(tilt)
                        .zoom(zoomLev)
                        .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    /**
     * Used when a drag ends compass mode: keeps the point the user dragged to, resets bearing and
     * tilt, and uses the current zoomLevel.
     */
    private void updateCamera(double lat, double lng, double bearing, float tilt) {
        Logger.i(TAG, "updateCamera");
        CameraPosition pos =
                CameraPosition.builder()
                        .target(new LatLng(lat, lng))
                        .bearing((float) bearing)
                        .tilt(tilt)
                        .zoom(zoomLevel)
                        .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only rotation-vector events matter here; the azimuth, orientation[0], is returned in
        // radians.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);

            float[] orientation = new float[3];
            SensorManager.getOrientation(mRotationMatrix, orientation);
            // Convert the heading (which is relative to magnetic north) to one that is
            // relative to true north, using the declination at the user's location.
            double bearing = Math.toDegrees(orientation[0]) + mDeclination;
            // Example: an azimuth of 0.5 rad is about 28.6 degrees; with a declination of 1.5 the
            // bearing is about 30.1. The camera is tilted 30 degrees at the compass zoom.
            updateCamera(bearing, 30, zoomLevelCompass);
        }
    }

    /**
     * Zoom steps by one between 2 and 21. zoomLevelCompass is stepped directly because compass
     * updates would otherwise reset the zoom. Once the animation ends, the camera listener copies
     * the real zoom into both fields.
     */
    private void zoomControl(boolean isZoomIn) {
        if (map != null) {
            // Zoom in the Google Map
            if (isZoomIn) {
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
        // Sensor events arrive at the UI delay rate. Registering the same listener again while it
        // is already registered is handled by the SensorManager.
        if (mSensorManager != null)
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
    }

    private void unregisterSensor() {
        if (mSensorManager != null)
            mSensorManager.unregisterListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The sensor is released whenever the screen is paused; onResume registers it again if
        // compass mode is still on.
        unregisterSensor();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Works only online. It refreshes the local cache of publications and shapes from the server,
     * and then reloads the map with a reset.
     */
    private void refreshData() {
        if (ConnectivityUtils.isConnected(mActivity)) {
            progressBar.setVisibility(View.VISIBLE);
            getCachePublications(mActivity, GetCacheDataInBackground.CacheDataType.PUBLICATION_SHAPE);
        } else {
            showToast(R.string.no_internet);
        }
    }

    public void getCachePublications(final Context context, GetCacheDataInBackground.CacheDataType type) {
        GetCacheDataInBackground task = new GetCacheDataInBackground(context, type, new GetCacheDataInBackground.GetDataListener() {
            @Override
            public void onCompleted(int pubCount, int shapeCount) {
                // A full page of LIMIT_REQUEST or more publications means more may be waiting, so
                // the next page is requested for publications only. The map reloads after the
                // first page that returns fewer.
                if (pubCount >= GetCacheDataInBackground.LIMIT_REQUEST) {
                    getCachePublications(context, GetCacheDataInBackground.CacheDataType.PUBLICATION);
                } else {
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        // The reset reload runs only below 200 km, matching the camera listener's
                        // limit.
                        long radius = Utils.getRadius(map);         //  radius in map
                        if (radius < 200000)
                            loadMapData(true);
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

    /**
     * Redraws the white radius circle around the user, with the radius set to the current visible
     * radius, and places a label at its north and south edges. Example: radius 2500 gives " 2.0
     * km", because the long division 2500/1000 is 2 before Math.floor turns it into a double.
     * Radius 750 gives " 750.0 m".
     */
    private void drawCircleOnMap() {
        long radius = Utils.getRadius(map);         //  radius in map
        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }
        mCircle = map.addCircle(new CircleOptions()
                .center(new LatLng(userLat, userLon))
                .radius(radius)
                .strokeWidth(3)
                .strokeColor(Color.WHITE)
                .fillColor(Color.TRANSPARENT));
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
        // Bearing 180 puts the bottom label due south of the user at the radius distance; bearing
        // 0 below puts the top label due north.
        mRadiusBottom = map.addMarker(new MarkerOptions()
                .position(Utils.destinationPoint(180, radius, userLat, userLon))
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

        mRadiusTop = map.addMarker(new MarkerOptions()
                .position(Utils.destinationPoint(0, radius, userLat, userLon))
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

        // The scale bar view is created once and refreshed on later calls.
        if (scaleBarView == null) {
            scaleBarView = new ScaleBarView(mActivity, radius, map);
            ll_scale_bar.addView(scaleBarView);
        } else
            scaleBarView.refresh(radius, map);
    }

    /**
     * Index 0 toggles the parcel overlay only. Indexes 1 to 4 select a Google base map. Index 5
     * draws "geo" tiles on an empty base with the parcel layer above them. Index 6 draws "parc"
     * tiles alone. The index is saved first, and parceling is saved at the end, so both survive a
     * restart.
     */
    private void setupMapType(int mapType) {
        int oldType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
        PreferenceUtils.saveInt("MAP_TYPE", mapType, mActivity);
        switch (mapType) {
            case 0:
                // only toggles the parcel overlay, the stored layer is kept
                if (!MapTypeDialog.switchParcOn) {
                    if (parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    }
                } else if (MapTypeDialog.switchParcOn && !parceling && !tilingParc) {
                    // The parcel layer is not added over the "parc" layer, which case 6 draws
                    // alone.
                    mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                    parceling = true;
                }
                // Example: stored index 3, toggle chosen: 0 is saved above and 3 is restored here,
                // so the next start keeps the hybrid base.
                PreferenceUtils.saveInt("MAP_TYPE", oldType, mActivity);
                break;
            // Cases 1 to 4 share the same steps: remove any custom tile layer, match the parcel
            // overlay to the dialog switch, then set and store the Google type.
            case 1:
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
                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;
            case 2:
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
                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                break;
            case 3:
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
                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                break;
            case 4:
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
                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_TERRAIN, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                break;
            case 5:
                // "geo" tile layer drawn under the parcel overlay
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
                    } else if (MapTypeDialog.switchParcOn) {
                        if (!parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                    .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;
                        }
                        // The parcel overlay is given z-index 1 so it draws above the "geo" tiles
                        // at -1.
                        mTileOverlayPC.setZIndex(1.0f);
                    }
                    // MAP_TYPE_NONE removes the Google base imagery, so only the tile layers are
                    // visible. GOOGLE_MAP_TYPE is not updated, so a later start with index 5 still
                    // loads the last Google type before setupMapType reapplies this layer.
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1.0f);
                    tiling = true;
                }
                break;
            case 6:
                // "parc" tile layer, replaces every other overlay
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    // The parcel overlay is removed even when the switch is on, and parceling
                    // saved as false, so the "parc" layer is the only overlay.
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
                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                    mTileOverlayParc.setZIndex(-1.0f);
                    tilingParc = true;
                }
                break;
            default:
                break;
        }
        PreferenceUtils.saveBoolean("MAP_PARACELING", parceling, mActivity);
    }

    private void showMapType() {
        MapTypeDialog typeDialog = new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
            @Override
            public void onSelected(int mapType) {
                // Whatever the dialog returns is applied straight away through setupMapType.
                setupMapType(mapType);
            }
        }, NPConstants.FROM_CHASSE_MAP, parceling, PreferenceUtils.getInt("MAP_TYPE", -1, mActivity));
        typeDialog.show();
    }

    /**
     * Loads the publications inside the stored bounds for this hunt from the local database and
     * streams them to the UI one post id at a time. When it finishes without being cancelled, it
     * starts the shape load.
     */
    private class GetMediaLocal extends AsyncTask<Void, String, Void> {
        /**
         * A progress value that means "clear the map" instead of a post id.
         */
        private final String RESET_MAP = "-1";
        private boolean isResetMap = false;

        public GetMediaLocal(boolean isResetMap) {
            this.isResetMap = isResetMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            long radius = Utils.getRadius(map);         //  radius in map
            // Memory is freed only when a load will actually draw markers, which is below the 200
            // km limit.
            if (radius < 200000)
                freeMemory(false);
            if (isNeedLoadingIndicator)
                progressBar.setVisibility(View.VISIBLE);
            // On a reset the caches are emptied here on the UI thread, before the background work
            // starts.
            if (isResetMap) {
                // On a reset, every cache is emptied here on the UI thread, so no marker from
                // before the reset is updated after the clear.
                markerList.clear();
                synchronized (mediaMapList) {
                    mediaMapList.clear();
                }
                shapes.clear();
                shapeMarkerList.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Exceptions from the query are logged and the task still finishes normally, so
                // shapes load even after a publication error.
                if (isAdded())
                    getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Only the progress bar is hidden; isLoading is not touched because only the shape task
         * sets it.
         */
        @Override
        protected void onCancelled() {
            // hide progressbar
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (isAdded()) {
                progressBar.setVisibility(View.GONE);
                isLoading = false;
                // Shapes load after publications, and isLoading stays true while they do, which
                // holds off timed loads until both are done.
                new GetShapeInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            String postId = values[0];
            // The clear removes everything drawn on the map, so the radius circle is redrawn
            // immediately with a legend setting that matches the current radius.
            if (postId.equalsIgnoreCase(RESET_MAP)) {
                map.clear();
                long radius = Utils.getRadius(map);         //  radius in map
                isShowLegend = radius <= 550;
                if (radius < 200000)
                    drawCircleOnMap();  //draw Circle Radius
            } else {
                // The post was put into mediaMapList before its id was published, so the lookup
                // finds it unless a later reset removed it, in which case setUpMapMarker gets null
                // and does nothing.
                Publications mediaPost = mediaMapList.get(postId);
                setUpMapMarker(mediaPost);
            }
        }

        public void getWebserviceDetails() {
            try {
                // On a reset the caches were emptied in onPreExecute, before the clear is
                // published, so markers added afterwards start from empty lists.
                if (isResetMap) {
                    publishProgress(RESET_MAP);
                }

                // Publications on this hunt
                String hunts = loungeID + "";
                // Filters come from preferences: category value when the category filter is on,
                // and a time range when the date filter is on. startTime and endTime stay 0 when
                // the date filter is off or the type is unknown.
                String filterCategoryValue = null;
                long startTime = 0, endTime = 0;
                isFilterCategoryOn = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity);
                isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mActivity);
                if (isFilterCategoryOn)
                    filterCategoryValue = PreferenceUtils.getString("filter_category_value", null, mActivity);
                if (isFilterQuand) {
                    int type = PreferenceUtils.getInt("filter_time_value", -1, mActivity);
                    Calendar c = Calendar.getInstance();
                    // All ranges are computed from the current date in the Europe/Paris time zone.
                    c.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                    switch (type) {
                        // Today starts at midnight; endTime stays 0.
                        case 0:      // today
                            startTime = DateUtils.getFranceTimeMillis(c.get(Calendar.DATE), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                            endTime = 0;
                            break;
                        // Yesterday runs from 00:00 to 23:59 on the previous day.
                        case 1:      // yesterday
                            c.add(Calendar.DATE, -1);
                            startTime = DateUtils.getFranceTimeMillis(c.get(Calendar.DATE), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                            endTime = DateUtils.getFranceTimeMillis(c.get(Calendar.DATE), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 23, 59, true);
                            break;
                        case 2:      // current month
                            startTime = DateUtils.getFranceTimeMillis(1, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                            endTime = 0;
                            break;
                        // Example: in March the calendar moves back to February and monthMaxDays
                        // is 28 or 29, giving 1 February 00:00 to the last day of February 23:59.
                        case 3:      // last month
                            c.add(Calendar.MONTH, -1);
                            int monthMaxDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                            startTime = DateUtils.getFranceTimeMillis(1, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                            endTime = DateUtils.getFranceTimeMillis(monthMaxDays, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 23, 59, true);
                            break;
                        // A season runs from month 6 of seasonYear to day 30 of month 5 the year
                        // after. Months here are zero-based like Calendar.MONTH, so these are 1
                        // July and 30 June. Case 5 is the season before.
                        case 4:
                            int seasonYear = DateUtils.seasonYear(c);
                            startTime = DateUtils.getFranceTimeMillis(1, 6, seasonYear, 0, 0, true);
                            endTime = DateUtils.getFranceTimeMillis(30, 5, seasonYear + 1, 23, 59, true);
                            break;
                        case 5:
                            int prevSeasonYear = DateUtils.seasonYear(c) - 1;
                            startTime = DateUtils.getFranceTimeMillis(1, 6, prevSeasonYear, 0, 0, true);
                            endTime = DateUtils.getFranceTimeMillis(30, 5, prevSeasonYear + 1, 23, 59, true);
                            break;
                        case 6:      // custom range "start_end"
                            String time = PreferenceUtils.getString("tmp_filter_time_value", "", mActivity);
                            if (!TextUtils.isEmpty(time)) {
                                // Example: "1000_2000" splits at the underscore into start 1000
                                // and end 2000. A stored value without an underscore makes indexOf
                                // return -1 and substring throw, and the catch below ends the
                                // load.
                                int index = time.indexOf("_");
                                startTime = Long.parseLong(time.substring(0, index));
                                endTime = Long.parseLong(time.substring(index + 1, time.length()));
                            }
                            break;
                        // The last 30 days start at midnight 30 days ago; endTime stays 0.
                        case 7:      // last thirty days
                            c.add(Calendar.DATE, -30);
                            startTime = DateUtils.getFranceTimeMillis(c.get(Calendar.DATE), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                            endTime = 0;
                            break;
                        default:
                            break;
                    }
                }
                // Bounds are passed in the order south lat, north lat, west lng, east lng, with
                // this hunt's id in the hunts slot and the keyword search. The shape query below
                // takes its bounds in a different order.
                ArrayList<CarteLocal> carteList = db.getAllPublicationsOnMapFilter(Double.parseDouble(sw_Lat), Double.parseDouble(ne_Lat), Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lng), false, false, filterCategoryValue, "", hunts, "", search, startTime, endTime);
                if (carteList != null && carteList.size() > 0) {
                    Publications pub;
                    Publications mediaPost;
                    // The bucket is computed once per load, so every marker in this pass gets the
                    // same size.
                    float zoom = getZoomLevel(true);
                    for (CarteLocal carte : carteList) {
                        pub = DataParseUtils.parsePublicationOnMap(carte);
                        if (pub != null) {
                            // add
                            if (!mediaMapList.containsKey(pub.getPostId())) {
                                // New posts get the current bucket, are stored under the lock that
                                // multipleMarker also takes, and are published. The 80 ms pause
                                // spreads the marker work out on the UI thread.
                                pub.setZoomlevel(zoom);
                                synchronized (mediaMapList) {
                                    mediaMapList.put(pub.getPostId(), pub);
                                }
                                publishProgress(pub.getPostId());
                                try {
                                    Thread.sleep(80);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    // cancel(true) interrupts the sleep, and returning here stops
                                    // the load immediately.
                                    return;
                                }
                            }
                            // update
                            else {
                                mediaPost = mediaMapList.get(pub.getPostId());
                                // A known post is published again only when its bucket changed,
                                // which resizes its existing marker with the new zoom. Unchanged
                                // posts are skipped entirely.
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

    /**
     * Loads the shapes inside the stored bounds for this hunt and draws their geometry and title
     * legends. isLoading stays true from start to finish, which holds off the timed loads.
     */
    private class GetShapeInBackground extends AsyncTask<Void, Integer, Void> {
        public GetShapeInBackground() {
        }

        @Override
        protected void onPreExecute() {
            isLoading = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isAdded())
                getWebserviceDetails();
            return null;
        }

        @Override
        protected void onCancelled() {
            isLoading = false;
            // hide progressbar
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (isAdded()) {
                progressBar.setVisibility(View.GONE);
                isLoading = false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // A cancelled or detached task stops updating the map, even for progress values that
            // are already queued.
            if (!isAdded() || isCancelled())
                return;
            boolean isDrawShape = true;
            int shapeId = shapes.get(values[0]).getId();
            // When a legend marker already exists for the shape, its geometry is already on the
            // map, so only the legend is removed and rebuilt with the new zoom-based text size.
            if (shapeMarkerList.containsKey("" + shapeId)) {
                Marker marker = shapeMarkerList.get("" + shapeId);
                if (marker != null) {
                    marker.remove();
                    shapeMarkerList.remove("" + shapeId);
                    isDrawShape = false;
                }
            }
            // draw shape
            drawShape(shapes.get(values[0]), isDrawShape);
        }

        public void getWebserviceDetails() {
            try {
                if (isAdded()) {
                    ShapeDB db = ShapeDB.getInstance();
                    String huntsVisible = null;
                    // This hunt's id goes in the huntsInvisible argument, and the visible-hunts
                    // argument is null.
                    String huntsInvisible = "" + loungeID;
                    // Bounds order here is south lat, west lng, north lat, east lng.
                    ArrayList<Shape> shapeList = db.getAllShapeOnMapFilter(Double.parseDouble(sw_Lat), Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lat), Double.parseDouble(ne_Lng), false, false, huntsVisible, huntsInvisible, null);
                    if (shapeList != null && shapeList.size() > 0) {
                        float zoom = getZoomLevel(true);
                        for (Shape shape : shapeList) {
                            if (shape != null) {
                                // add
                                if (!shapeMarkerList.containsKey("" + shape.getId())) {
                                    // A shape counts as new while it has no legend marker. It is
                                    // stored with the current bucket before its id is published,
                                    // so onProgressUpdate can look it up.
                                    shape.zoomLevel = zoom;
                                    shapes.put(shape.getId(), shape);
                                    publishProgress(shape.getId());
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // update
                                else {
                                    Shape mShape = shapes.get(shape.getId());
                                    // Known shapes are published again only when the bucket
                                    // changed, which rebuilds their legend at the new text size.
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
     * Watches every touch on the screen without consuming it. It marks gestures so timed loads
     * wait, ends follow and compass modes on a real drag, and schedules a load after a long pan.
     */
    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                // The down position is kept so the drag distance can be measured when the finger
                // lifts.
                case MotionEvent.ACTION_DOWN:
                    mMapIsTouched = true;
                    startX = event.getX();
                    startY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    mMapIsTouched = false;
                    boolean mMapIsMoved;
                    deltaX = Math.abs(event.getX() - startX);
                    deltaY = Math.abs(event.getY() - startY);
                    // In follow or compass mode, a drag of 30 px or more on either axis returns to
                    // free mode. Compass mode also stops the sensor and levels the camera at the
                    // point the user dragged to.
                    if ((viewMode == 1 || viewMode == 2) && mMapIsMoving && (deltaX >= 30 || deltaY >= 30)) {
                        Logger.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " viewMode = " + viewMode);
                        mMapIsMoving = false;
                        Logger.i(TAG, "updateCamera");
                        if (viewMode == 2) {
                            unregisterSensor();
                            updateCamera(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, 0, 0);
                        }
                        viewMode = 0;
                        ivMyLocation.setImageResource(R.drawable.carte_ic_ressentrer);
                    } else {
                        // Example: a 100 px horizontal and 10 px vertical drag counts as moved
                        // (100 > 90), but stays under 120 and 150, so the load runs without the
                        // progress bar. A 200 px drag shows it.
                        mMapIsMoved = deltaX > 90 || deltaY > 100;
                        Log.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " mMapIsMoved = " + mMapIsMoved);
                        if (mMapIsMoved) {
                            long radius = Utils.getRadius(map);         //  radius in map
                            if (radius < 200000) {
                                // if User move map is longer, need loading indicatior
                                isNeedLoadingIndicator = deltaX > 120 || deltaY > 150;

                                // Each qualifying drag pushes the pending load back, so a series
                                // of pans loads once, DELAY_UPDATE after the last one.
                                if (mHandler != null)
                                    mHandler.removeCallbacks(mUpDateMediaTimerTask);
                                mHandler = new Handler();
                                mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);
                            }
                        }
                    }
                    // Cleared on every release, so a later tap does not look like a drag.
                    mMapIsMoving = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    mMapIsMoving = true;
                    break;
                default:
                    break;
            }
            // Passing the event on keeps normal map gestures working.
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Sends the user's position to the server, with an elevation looked up first. It runs only for
     * an unsent location change or for the first upload; the flags are cleared only after the post
     * call returns.
     */
    private class UpdateUserGeoLocationDoInBackround extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null if the elevation lookup fails.
         */
        private String height;

        public UpdateUserGeoLocationDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (isLocationChanged) {
                    Log.d(TAG, "UpdateUserGeoLocationDoInBackround >> isLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", " + changedLon);
                    // The newest fix becomes the user position before the URL is built, so the
                    // elevation and the post use the same coordinates.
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
        protected void onPostExecute(Void unused) {
            runPostExecute();
        }

        public void getWebserviceDetails() {
            try {
                if (isAdded()) {
                    // The elevation service is queried with "json?locations=lat,lng" appended to a
                    // configured base URL.
                    String url = getString(R.string.elevation_server) + "json?locations=" + Double.toString
                            (userLat) + "," + Double.toString(userLon);
                    WebResponse altitudeResponse = BaseWebService.getInstance().getOtherServer(url);
                    if (altitudeResponse.code == 200) {
                        JSONObject jObj = new JSONObject(altitudeResponse.content);
                        // Only a response with status "OK" is read. If several results carry an
                        // elevation, the last one is kept.
                        if (jObj.has("status") && jObj.getString("status").equals("OK")) {
                            JSONArray jArr = jObj.getJSONArray("results");
                            for (int i = 0; i < jArr.length(); i++) {
                                if (jArr.getJSONObject(i).has("elevation"))
                                    height = jArr.getJSONObject(i).getString("elevation");
                            }
                        }
                    } else if (altitudeResponse.code == BaseWebService.NO_CONNECTION) {
                        showToast(altitudeResponse.content);
                    }
                    // The position is posted even when the elevation lookup failed. The city name
                    // comes from reverse geocoding the same coordinates.
                    url = getString(R.string.postUserGeolocationAction_url);
                    JSONObject data = new JSONObject();
                    JSONObject param = new JSONObject();
                    param.put("latitude", Double.toString(userLat));
                    param.put("longitude", Double.toString(userLon));
                    // When height is null, JSONObject.put removes the key, so the request carries
                    // no altitude.
                    param.put("altitude", height);
                    param.put("address", CommonMethods.getCityName(mActivity, userLat, userLon));
                    data.put("geolocation", param);
                    BaseWebService.getInstance().post(url, data.toString());
                    // The flags are cleared only after the post call returns; an exception before
                    // this point leaves them set.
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
     * Draws one shape's geometry when isDrawShpae is true, then a legend marker for any shape with
     * a title. The geometry objects are not kept, so only a full map clear removes them. The
     * legend marker is stored in shapeMarkerList so later loads can replace it.
     */
    private void drawShape(Shape shape, boolean isDrawShpae) {
        if (shape != null && map != null) {
            try {
                if (isDrawShpae) {
                    // Shape colors are six hex digits. Adding an alpha byte in front gives the
                    // #AARRGGBB form that Color.parseColor accepts, so fills are translucent while
                    // strokes, which use "#" plus the color, are opaque.
                    String color = "#73" + shape.getColor();
                    Log.d(TAG, "drawShape  color = " + color + " type = " + shape.getType());
                    if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON)) {
                        PolygonOptions mPoly = new PolygonOptions();
                        // Polygon vertices are added in the order the shape stores them.
                        for (MapPoint point : ((PolygonShape) shape).getPaths())
                            mPoly.add(new LatLng(point.getLat(), point.getLng()));
                        mPoly.fillColor(Color.parseColor(color));
                        mPoly.strokeColor(Color.parseColor("#" + shape.getColor()));
                        mPoly.strokeWidth(2);
                        map.addPolygon(mPoly);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
                        CircleOptions circleOptions = new CircleOptions();
                        circleOptions.center(new LatLng(((CircleShape) shape).getCenter().getLat(), ((CircleShape) shape).getCenter().getLng()));
                        circleOptions.radius(((CircleShape) shape).getRadius());
                        circleOptions.fillColor(Color.parseColor(color));
                        circleOptions.strokeColor(Color.parseColor("#" + shape.getColor()));
                        circleOptions.strokeWidth(2);
                        map.addCircle(circleOptions);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
                        // A rectangle is drawn as a polygon through its stored bound points.
                        PolygonOptions mPolygonOptions = new PolygonOptions();
                        for (MapPoint point : ((RectangleShape) shape).getBounds())
                            mPolygonOptions.add(new LatLng(point.getLat(), point.getLng()));
                        mPolygonOptions.fillColor(Color.parseColor(color));
                        mPolygonOptions.strokeColor(Color.parseColor("#" + shape.getColor()));
                        mPolygonOptions.strokeWidth(2);
                        map.addPolygon(mPolygonOptions);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
                        // Polylines have no fill; only the opaque color and a 3 px width are
                        // applied.
                        PolylineOptions mPolylineOptions = new PolylineOptions();
                        mPolylineOptions.color(Color.parseColor("#" + shape.getColor()));
                        mPolylineOptions.width(3);
                        for (MapPoint point : ((PolylineShape) shape).getPaths())
                            mPolylineOptions.add(new LatLng(point.getLat(), point.getLng()));
                        map.addPolyline(mPolylineOptions);
                    }
                }

                // add legend
                if (!TextUtils.isEmpty(shape.getTitle())) {
                    int viewResId = R.layout.shape_legend_layout;
                    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View marker = inflater.inflate(viewResId, null);
                    final TextView tv_legend = (TextView) marker.findViewById(R.id.tv_legend);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Legend text runs from 10 sp at bucket 20 down to 6 sp at bucket 12 and
                    // below.
                    switch ((int) getZoomLevel(true)) {
                        case 20:
                            tv_legend.setTextSize(10);
                            break;
                        case 18:
                            tv_legend.setTextSize(9);
                            break;
                        case 16:
                            tv_legend.setTextSize(8);
                            break;
                        case 14:
                            tv_legend.setTextSize(7);
                            break;
                        case 12:
                            tv_legend.setTextSize(6);
                            break;
                        default:
                            tv_legend.setTextSize(6);
                            break;
                    }
                    tv_legend.setText(shape.getTitle());
                    // The legend sits at the shape's stored center and carries the "shape|id"
                    // snippet that the click handler reads.
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(shape.getLatCenter(), shape.getLngCenter()))
                            .snippet(SHAPE_MARKER + "|" + shape.getId())
                            .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mActivity, marker, params)));

                    Marker customMarker = map.addMarker(markerOptions);
                    shapeMarkerList.put("" + shape.getId(), customMarker);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // publications located around the given position
    private List<Publications> multipleMarker(String lat , String lng){
        // Collects every shown publication inside a small box around the given point; the tapped
        // publication itself is included.
        Log.d("multiple marker", "begin");
        List<Publications> markerSamePosList = new ArrayList<>();
        // One degree of longitude is 111.32 km times the cosine of the latitude. currentlatitude
        // is used, not the tapped point's latitude.
        double kmInLongitudeDegree = 111.32 * Math.cos(currentlatitude / 180 * Math.PI);
        double radiusInKm = 0.01;
        // Example: a 0.01 km box gives a latitude tolerance of 0.01 / 111.1, about 0.00009
        // degrees. At a currentlatitude of 60 degrees the cosine is 0.5, a degree of longitude is
        // 55.66 km, and the longitude tolerance is about 0.00018 degrees.
        double deltaLat = radiusInKm / 111.1;
        double deltaLong = radiusInKm / kmInLongitudeDegree;
        double minLat = Double.valueOf(lat) - deltaLat;
        double maxLat = Double.valueOf(lat) + deltaLat;
        double minLng = Double.valueOf(lng) - deltaLong;
        double maxLng = Double.valueOf(lng) + deltaLong;
        int i= 0;
        // The lock matches the one GetMediaLocal takes while adding entries from its background
        // thread.
        synchronized (mediaMapList) {
            for (Map.Entry<String,Publications> entry: mediaMapList.entrySet()){
                if(Double.valueOf(entry.getValue().getLati()) <= maxLat && Double.valueOf(entry.getValue().getLati()) >= minLat
                        && Double.valueOf(entry.getValue().getLongi()) <= maxLng && Double.valueOf(entry.getValue().getLongi()) >= minLng) {
                    markerSamePosList.add(i, entry.getValue());
                    i++;
                }
            }
        }
        Log.d("multiple marker", "end");
        return markerSamePosList;
    }

    // show a list dialog when several markers share the same position
    private void showListMarker(List<Publications> markerSamePosList){
        Log.d("show list marker", "begin");
        // The dialog receives the publications that share the tapped position.
        ListMarkerDialog listMarkerDialog = new ListMarkerDialog(mActivity,markerSamePosList);
        listMarkerDialog.show();
    }

    /**
     * Shows the Google Play services error dialog for the given status.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        static final String ARG_STATUS = "status";

        /**
         * The Play services status is passed through the fragment arguments, so onCreateDialog can
         * rebuild the error dialog after the fragment is recreated.
         */
        static ErrorDialogFragment newInstance(int status) {

            final Bundle args = new Bundle();
            args.putInt(ARG_STATUS, status);

            final ErrorDialogFragment result = new ErrorDialogFragment();
            result.setArguments(args);
            return result;
        }

        // Return a Dialog to the DialogFragment.
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the arguments passed to this fragment
            final Bundle args = getArguments();
            // Request code 0 is passed to the Play services error dialog.
            return GooglePlayServicesUtil.getErrorDialog(
                    args.getInt(ARG_STATUS),
                    getActivity(),
                    0);
        }
    }

    public void initSocketIO() {
        // The activity's shared socket is reused when it has one. Otherwise a socket to the chat
        // URL is created, connected and marked as owned, so destroySocketIO disconnects it. A
        // malformed URL leaves mSocket null and no listener is registered.
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
                mSocket.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (mSocket != null)
            mSocket.on("npevent-lounge:change-allow", onHuntChangedEvent);
    }

    public void destroySocketIO() {
        if (mSocket != null) {
            // Only a socket created here is disconnected; the activity's shared socket stays
            // connected. The listener is always removed.
            if (isNeedToReleaseSocket)
                mSocket.disconnect();
            mSocket.off("npevent-lounge:change-allow", onHuntChangedEvent);
        }
    }

    /**
     * True only when initSocketIO created its own socket.
     */
    private boolean isNeedToReleaseSocket = false;

    /**
     * Called on the socket's thread. A payload missing any of the five integer fields throws, and
     * the event is ignored. Changes apply only to this hunt and only for users who are not admins,
     * because admins keep all rights.
     */
    private Emitter.Listener onHuntChangedEvent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                Object data = args[0];
                Log.i("npevent-lounge:change ", data.toString());
                if (data instanceof JSONObject) {
                    JSONObject change = (JSONObject) data;
                    final int id = change.getInt("id");
                    final int allow_add = change.getInt("allow_add");
                    final int allow_show_chat = change.getInt("allow_show_chat");
                    final int allow_show = change.getInt("allow_show");
                    final int allow_add_chat = change.getInt("allow_add_chat");
                    // The lounge object is updated before the UI is refreshed, so the long-press
                    // check and the header bar read the new permissions.
                    if (id == loungeID && !isAdmin) {
                        loungeObject.setAllowAdd(allow_add);
                        loungeObject.setAllowAddChat(allow_add_chat);
                        loungeObject.setAllowshow(allow_show);
                        loungeObject.setAllowshowChat(allow_show_chat);
                        // View changes are posted to the UI thread: the publication action follows
                        // allow_add, and the header bar is rebuilt from the updated lounge object.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (allow_add == 0)
                                    fabActionPublication.setVisibility(View.GONE);
                                else
                                    fabActionPublication.setVisibility(View.VISIBLE);
                                handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
