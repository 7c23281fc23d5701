/*
 * Shows one hunt lounge on a live map, with the publications and shapes stored on the device
 * inside the visible area, the user's position inside a radius circle, and a side panel of chat
 * messages and publications that a socket updates. onCreateView builds the views and wraps them in
 * a TouchableWrapper, and onMapReady then calls initMapView, which sets up the map and its
 * listeners. Camera changes and finished drags restart a 3-second timer whose task calls
 * loadMapData; that records the visible bounds and starts GetMediaLocal, which draws markers
 * through publishProgress and then starts GetShapeInBackground. The map tasks and the UI thread
 * share mediaMapList, markerList, shapes and shapeMarkerList, along with flags such as isLoading,
 * mMapIsTouched and isForceLoadData. The chat panel first loads the cached JSON file
 * "live_<loungeID>", then refreshes it from the server, and every live message or publication is
 * written to the front of that file.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.net.Uri;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.print.PrintHelper;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.flurry.android.FlurryAgent;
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
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.CircleShape;
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.bean.MapPoint;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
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
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.HuntDB;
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
import fr.elnobex.naturapass.fragments.carte.livecamera.ARView;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.SyncUtils;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import fr.jaldalia.widget.ScaleBarView;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button registered in onCreateView, the listener for the
 * rotation-vector sensor used in compass mode, and the callback that receives the GoogleMap from
 * getMapAsync.
 */
public class HMapFragment extends HMapBaseFragment implements View.OnClickListener, SensorEventListener,
        OnMapReadyCallback {

    public final static long DELAY_UPDATE = 3000L;
    public final static long FASTEST_INTERVAL = 1000L;

    private static final long UPDATE_INTERVAL = 5000;
    /**
     * Replaced by a new Handler each time the reload timer restarts. The pending
     * mUpDateMediaTimerTask on the old one is removed first, so only one delayed reload is queued
     * at a time; onDestroyView removes it as well.
     */
    private Handler mHandler;
    /**
     * Decides whether GetMediaLocal shows progressBar. TouchableWrapper sets it from how far a
     * drag went, and the meeting-point button and address search set it to true.
     */
    private boolean isNeedLoadingIndicator = true;
    private LinearLayout comment_layout;
    private RelativeLayout bg_alpha;
    private View bg_transparent;
    private Location currentLocation;

    /**
     * Location mode: 0 is a free map, 1 means centred on the user (set by setupMyLocationButton),
     * 2 means compass mode driven by the rotation sensor. The location button cycles 0 to 1
     * (through showMyLocation), 1 to 2 and 2 to 0, and a long enough drag in mode 1 or 2 returns
     * to 0.
     */
    private int viewMode = 0;
    /**
     * True while the side chat panel is slid open. It selects the menu icon and whether
     * bg_transparent blocks clicks under the panel.
     */
    private boolean isOpen = false;

    private PullToRefreshListView lsDiscussion;
    private ListView listView;

    /**
     * Holds Publications and Discussion objects together, oldest first, so the newest item is at
     * the end where the list scrolls. The adapter is given this same list object, and every path
     * that changes it calls refill or creates the adapter afterwards.
     */
    private ArrayList<Object> listDiscussion = new ArrayList<Object>();
    private InputMethodManager imm;
    private TextView no_data_tv;
    private EditText comment_ediitext;
    private ImageButton btn_messenger_send;
    private ProgressBar progressBar;
    /**
     * Room name sent in the socket join. It stays null until the lounge object is known, so
     * initSocketIO joins only when it is non-empty.
     */
    private String loungeTag = null;
    /**
     * User id compared with the owner of each incoming socket message, so that this user's own
     * messages, already added locally when sent, are not listed twice.
     */
    private String currentUserID = "";
    private PublicationDB db;

    private ImageView btn_menu;
    private ImageView btn_rdv;
    private ImageView btn_refresh;
    private ImageView btn_zoom_in;
    private ImageView btn_zoom_out;
    private ImageView ivMyLocation;
    private RelativeLayout rl_menu;
    /**
     * True when the arguments carry a lounge id but no lounge object. Once the lounge has been
     * loaded, the discussion fragment is opened a single time and the flag is cleared.
     */
    private boolean isFromPush = false;
    private FloatingActionMenu fabMenu;
    private FloatingActionMenu fabMenuMain;
    private FloatingActionButton fabMenuButton;
    private FloatingActionButton fabActionAgenda;
    private FloatingActionButton fabActionAmis;
    private FloatingActionButton fabActionDiscussion;
    private FloatingActionButton fabActionFavorite;
    private FloatingActionButton fabActionFavoritePlace;
    private FloatingActionButton fabActionGroup;
    private FloatingActionButton fabActionPublication;
    private FloatingActionButton fabButtonCamera;
    private FloatingActionButton fabButtonFavorite;
    private FloatingActionButton fabButtonMeteo;
    private FloatingActionButton fabButtonPrinter;
    private FloatingActionButton fabButtonSearch;
    private FloatingActionButton fabButtonType;
    private FloatingActionButton fabButtonVent;

    private SwitchButton filter_enabled;
    private View filter_status;
    private boolean isFilterQuand;
    private boolean isFilterQui;
    private boolean isFilterQuoi;
    private TextView tvCount;
    private TextView tvMinZoom;
    private TextView tvNoFilterSelected;
    private TextView tvfilter_detail;
    private TextView tvfilter_text_status;

    /**
     * Latest fix from the map's location listener, copied into userLat and userLon right after it
     * is logged.
     */
    private double changedLat;
    private double changedLon;
    private LatLng latLng;
    /**
     * Camera target recorded by loadMapData and saved as Last_Lat/Last_Lng. It also reopens the
     * map in setupMyLocation, is the target of setupMyLocationButton, and scales the longitude box
     * in multipleMarker.
     */
    private double latitude;
    private double longitude;
    /**
     * Centre of the radius circle and its labels, and the camera target in compass mode.
     */
    private double userLat;
    private double userLon; // current user loc
    /**
     * Visible-region corners kept as strings. loadMapData writes them on the UI thread, and the
     * background work in GetMediaLocal and GetShapeInBackground parses them. If a task starts
     * before any loadMapData call, parseDouble fails and the task's catch only logs it.
     */
    private String ne_Lat;
    private String ne_Lng;
    private String sw_Lat;
    private String sw_Lng;

    private LinearLayout ll_scale_bar;
    private ScaleBarView scaleBarView;
    /**
     * Radius circle and its two distance labels. drawCircleOnMap replaces them, and they are
     * removed once the radius reaches the 200000 threshold in onCameraChange.
     */
    private Circle mCircle;
    private Marker mRadiusBottom;
    private Marker mRadiusTop;
    /**
     * Magnetic declination at the last location fix, added to the sensor azimuth so the compass
     * bearing refers to true north.
     */
    private float mDeclination;
    private SensorManager mSensorManager;
    /**
     * View returned from onCreateView, so every touch passes through its dispatchTouchEvent before
     * reaching the map or the buttons.
     */
    private TouchableWrapper mTouchView;
    private GoogleMap map;
    private DisplayImageOptions markerEmpty;
    private DisplayImageOptions options_avatar;
    private DisplayImageOptions options_photo;
    private float startX;
    private float startY;

    /**
     * Maps a post id to the publication that has, or is getting, a marker. It is concurrent
     * because GetMediaLocal fills it on a background thread while the UI thread reads it.
     * Image-load callbacks also check that their id is still present before redrawing.
     */
    private ConcurrentHashMap<String, Publications> mediaMapList = new ConcurrentHashMap<>();
    private boolean isDestroyed = false;
    /**
     * Maps a post id to its Marker. It is read and written only on the UI thread: in onPreExecute,
     * in progress updates and in click handlers.
     */
    private HashMap<String, Marker> markerList = new HashMap<>();
    /**
     * Touch and load state. The reload task runs only when the finger is up, no drag is in
     * progress and isLoading is false; isLoading is set while GetShapeInBackground runs.
     */
    private boolean mMapIsTouched = false;
    private boolean mMapIsMoving = false;
    private boolean isLoading = false;
    /**
     * Makes onCameraChange act as if the zoom had changed, so the reload timer starts even when
     * the camera keeps the same zoom. It starts true so that the first camera move schedules a
     * load, and the timer task clears it.
     */
    private boolean isForceLoadData = true;
    private String TAG = HMapFragment.class.getName();
    private float deltaX = 0.0F;
    private float deltaY = 0.0F;
    /**
     * Last camera zoom seen by onCameraChange, starting at 18. zoomLevelCompass is the zoom used
     * by sensor-driven camera updates, and zoomControl changes it at once so compass updates do
     * not pull the zoom back.
     */
    private float zoomLevel = 18.0F;
    private float zoomLevelCompass = 18.0F;
    private String currentUserId = "";
    /**
     * Set when a drag leaves a tracking mode; onCameraChange clears it the next time the zoom has
     * not changed.
     */
    private boolean isTriggerMyPosition = false;
    /**
     * Sixteen entries, the 4x4 form that getRotationMatrixFromVector fills and getOrientation
     * reads.
     */
    private float[] mRotationMatrix = new float[16];
    /**
     * Shape id to Shape, including the zoom bucket each shape was last drawn for, so
     * GetShapeInBackground redraws only when the bucket changes.
     */
    private ConcurrentHashMap<Integer, Shape> shapes = new ConcurrentHashMap<>();
    /**
     * Shape id, as a string, to the marker showing the shape's title. A key here means the shape
     * has already been drawn.
     */
    private ConcurrentHashMap<String, Marker> shapeMarkerList = new ConcurrentHashMap<>();
    /**
     * The one map-loading task this fragment tracks. Every start cancels the previous task before
     * replacing it.
     */
    private GetMediaLocal getMediaLocalTask = null;
    /**
     * Same text that drawShape puts before the id in a shape marker's snippet, and that the marker
     * click listener checks.
     */
    private final String SHAPE_MARKER = "shape";
    /**
     * True while sending chat is switched off for this user; the send button then does nothing
     * even if it is enabled.
     */
    private boolean isLocked = false;
    /**
     * True when Utils.getRadius(map) is at most 550. setUpMapMarker reads it to show or hide
     * marker captions.
     */
    private boolean isShowLegend = true;
    private boolean isOnVRMode = false;
    /**
     * Keyword filter passed to both publication queries. updateFilterStatus reloads it from
     * tmp_filter_search_value.
     */
    private String search = "";
    /**
     * When true, the next callback from the filter switch is ignored, because updateFilterStatus
     * is about to change the switch itself.
     */
    private boolean isFirstLoadButton = true;
    private int filterCount = 0;
    /**
     * tiling means the "geo" overlay is on the map, parceling means the "pc" overlay is, and
     * tilingParc means the "parc" overlay is. map.clear() removes all overlays, so these flags
     * alone decide which overlays the reset step adds back.
     */
    private boolean tiling = false;
    private boolean parceling = false;
    private boolean tilingParc = false;

    private TileOverlay mTileOverlay, mTileOverlayPC, mTileOverlayParc;

    /**
     * Id of the last socket message shown, so the same message delivered twice is listed once.
     */
    private String mLastMessageId = "";
    /**
     * Blocks a second filter dialog while one is showing; the dialog's dismiss listener clears it.
     */
    private boolean isShowDialogFragment = false;

    // Reloads map data when the map is idle and no load is running
    private Runnable mUpDateMediaTimerTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread 3000 ms after the last qualifying camera change or drag.
            Logger.i("mUpDateMediaTimerTask ", "isForceLoadData = " + isForceLoadData + " mMapIsMoving= "
                    + mMapIsMoving + " isLoading = " + isLoading + " mMapIsTouched =" + mMapIsTouched);
            // If the user is touching or dragging the map, or shapes are still loading, the run is
            // dropped. The next touch-up or camera change schedules a new one.
            if (!mMapIsMoving && !mMapIsTouched && isAdded() && !isLoading) {
                if (isForceLoadData) {
                    isForceLoadData = false;
                }
                // Passes false so existing markers are kept; only new publications, or those whose
                // zoom bucket changed, are drawn.
                loadMapData(false);
            }
        }
    };

    /**
     * True only when initSocketIO created the socket itself. destroySocketIO then disconnects it;
     * a socket borrowed from the activity is left connected and only loses this fragment's
     * listeners.
     */
    private boolean isNeedToReleaseSocket = false;
    private Socket mSocket;

    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (args != null && args.length > 0) {
                Log.e("HMapFragment", "onConnectError " + args[0].toString());
            } else {
                Log.e("HMapFragment", "onConnectError");
            }
        }
    };


    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Runs on the socket's thread. The lookup reads the local lounge copy to decide
            // whether chat may be shown.
            MesLounges mesLounges = HuntDB.getInstance().get(loungeID);
            // The message is shown when the lounge is not stored locally, when chat display is
            // allowed, or when the user is an admin of it.
            if (mesLounges == null || mesLounges.getAllowshowChat() != 0 || mesLounges.getIsAdmin() != 0) {
                // Views can only be changed on the UI thread, so the parsing and list update run
                // there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];
                        System.out.println("HMapFragment ===> onNewMessage " + data.toString());
                        Discussion discussion = DataParseUtils.parseLoungeMessage(data);
                        // Messages from this user are skipped, because sending adds them locally;
                        // a message id equal to the last one shown is also skipped.
                        if (discussion != null && !currentUserID.equalsIgnoreCase(discussion.getOwnerId())
                                && !mLastMessageId.equalsIgnoreCase(discussion.getMessageId())) {
                            mLastMessageId = discussion.getMessageId();
                            no_data_tv.setVisibility(View.GONE);
                            lsDiscussion.setVisibility(View.VISIBLE);
                            listDiscussion.add(discussion);
                            if (adapter == null) {
                                adapter = new LiveDiscussionAdapter(mActivity, listDiscussion);
                                lsDiscussion.setAdapter(adapter);
                            } else {
                                adapter.refill(listDiscussion);
                            }
                            // scroll down
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelection(adapter.getCount() - 1);
                                }
                            });
                            // Adds one to the unread badge; opening the panel resets it to zero.
                            showCount(true);
                            btn_menu.setImageResource(isOpen ? R.drawable.icon_menu_close : R.drawable.icon_menu_start);
                            //save to the live json file
                            String json = loadJsonFile("live_" + loungeID);
                            try {
                                // The readers of the cache skip entries without "type", so an
                                // untagged socket payload would otherwise be lost when the file is
                                // reloaded.
                                if (!data.has("type")) {
                                    data.put("type", "message");
                                }
                                JSONArray array = new JSONArray();
                                array.put(data);

                                if (!TextUtils.isEmpty(json)) {
                                    JSONArray jsonArray = new JSONArray(json);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        array.put(jsonArray.getJSONObject(i));
                                    }
                                }
                                writeJsonfile("live_" + loungeID, array.toString());
                            } catch (Exception e) {
                            }
                        }
                    }
                });

            }


        }
    };

    private Emitter.Listener onHuntChangedEvent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                final Object data = args[0];
                Log.i("npevent-lounge:change ", data.toString());
                if (data instanceof JSONObject) {
                    JSONObject change = (JSONObject) data;
                    // getInt throws if any of the four permission keys is missing; the catch below
                    // then ignores the whole event.
                    int id = change.getInt("id");
                    final int allow_add_chat = change.getInt("allow_add_chat");
                    final int allow_add = change.getInt("allow_add");
                    int allow_show = change.getInt("allow_show");
                    int allow_show_chat = change.getInt("allow_show_chat");
                    // Events for other lounges on the same socket are ignored.
                    if (id == loungeID) {
                        // Subscriber access 3 is treated as admin elsewhere in this class, and
                        // such users keep their current flags.
                        if (loungeObject.getSubscriberAccess() != 3) {
                            loungeObject.setAllowAdd(allow_add);

                            loungeObject.setAllowAddChat(allow_add_chat);
                            loungeObject.setAllowshow(allow_show);
                            loungeObject.setAllowshowChat(allow_show_chat);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the two "add" flags change the UI here; the two "show"
                                    // flags are stored on loungeObject, while the socket listeners
                                    // read the show flags from HuntDB.
                                    if (allow_add_chat == 0) {
                                        //disable chat
                                        isLocked = true;
                                        btn_messenger_send.setEnabled(false);
                                        comment_ediitext.setEnabled(false);
                                        comment_ediitext.setHint(R.string.chasses_chat_hint_limit_chat);
                                    } else {
                                        isLocked = false;
                                        btn_messenger_send.setEnabled(true);
                                        comment_ediitext.setEnabled(true);
                                        comment_ediitext.setHint(R.string.chat_edit_text_hint);
                                    }

                                    if (allow_add == 0) {
                                        fabActionPublication.setVisibility(View.GONE);
                                    } else {
                                        fabActionPublication.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Created lazily by whichever path first has items to show, so every path checks for null
     * before calling refill.
     */
    private LiveDiscussionAdapter adapter;
    private Emitter.Listener onNewPublication = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Same visibility rule as chat messages, but using the publication display flag.
            MesLounges mesLounges = HuntDB.getInstance().get(loungeID);
            if (mesLounges == null || mesLounges.getAllowshow() != 0 || mesLounges.getIsAdmin() != 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];
                        Logger.i("onNewPublication ", data.toString());
                        try {
                            Publications publications = DataParseUtils.parsePublication(data);
                            if (publications != null) {
                                no_data_tv.setVisibility(View.GONE);
                                lsDiscussion.setVisibility(View.VISIBLE);
                                listDiscussion.add(publications);
                                if (adapter == null) {
                                    adapter = new LiveDiscussionAdapter(mActivity, listDiscussion);
                                    lsDiscussion.setAdapter(adapter);
                                } else {
                                    adapter.refill(listDiscussion);
                                }
                                // scroll down
                                listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.setSelection(adapter.getCount() - 1);
                                    }
                                });

                                showCount(true);
                                btn_menu.setImageResource(isOpen ? R.drawable.icon_menu_close : R.drawable.icon_menu_start);

                                // Only geolocated publications get a marker, and only if none
                                // exists yet for that post id.
                                if (publications.getGeoLoc().equalsIgnoreCase("true")) {
                                    if (!markerList.containsKey(publications.getPostId())) {
                                        if (map != null) {
                                            CameraPosition pos = map.getCameraPosition();
                                            // The raw camera zoom is stored, and setUpMapMarker
                                            // switches on its integer part. For example, 17.6
                                            // becomes 17, which matches no case and gives the
                                            // smallest marker size, while GetMediaLocal stores
                                            // bucketed values such as 16.
                                            publications.setZoomlevel(pos.zoom);
                                        }
                                        // Stored before setUpMapMarker, because the image-load
                                        // callbacks check for this id before redrawing.
                                        mediaMapList.put(publications.getPostId(), publications);
                                        setUpMapMarker(publications);
                                    }
                                    addPublicationToDB(publications);
                                }

                                // If this device had flagged a freshly added post, the flag and
                                // the saved "added_publications" JSON are cleared here, so
                                // updatePublicationLocally does not add the same post a second
                                // time.
                                if (PreferenceManager.isPostMessageAdded(mActivity)) {
                                    PreferenceManager.setPostMessageAdded(false, mActivity);
                                    PreferenceUtils.saveString("added_publications", null, getActivity());
                                }
                                //save to the live json file
                                String json = loadJsonFile("live_" + loungeID);
                                try {
                                    if (!data.has("type")) {
                                        data.put("type", "publication");
                                    }
                                    JSONArray array = new JSONArray();
                                    array.put(data);
                                    if (!TextUtils.isEmpty(json)) {
                                        JSONArray jsonArray = new JSONArray(json);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            array.put(jsonArray.getJSONObject(i));
                                        }
                                    }
                                    writeJsonfile("live_" + loungeID, array.toString());
                                } catch (Exception e) {

                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

        }
    };

    /**
     * Both values go into the arguments bundle, which onCreateView reads. A zero or missing id
     * with a null object means no lounge is loaded.
     */
    public static HMapFragment getInstance(MesLounges mesLounges, int chasseID) {
        Bundle arg = new Bundle();
        arg.putParcelable("chasseObject", mesLounges);
        arg.putInt("chasseID", chasseID);

        HMapFragment frag = new HMapFragment();
        frag.setArguments(arg);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment instance, before any socket message can arrive.
        currentUserID = PreferenceManager.getUserId(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // A map fragment left over from an earlier view would share the id declared in the layout.
        // commitNow removes it synchronously, before inflate runs.
        SupportMapFragment f = (SupportMapFragment) this
                .getChildFragmentManager().findFragmentById(R.id.mapFragment);
        if (f != null)
            getChildFragmentManager().beginTransaction().remove(f)
                    .commitNow();


        final View rootView = inflater.inflate(R.layout.live_map_fragment,
                container, false);

        mSensorManager = (SensorManager) mActivity
                .getSystemService(Context.SENSOR_SERVICE);


        filter_enabled = (SwitchButton) rootView.findViewById(R.id.filter_enabled);
        tvfilter_detail = (TextView) rootView.findViewById(R.id.filter_detail);
        tvfilter_text_status = (TextView) rootView.findViewById(R.id.filter_text_status);
        filter_status = rootView.findViewById(R.id.filter_status);


        fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
        fabMenuButton = (FloatingActionButton) rootView
                .findViewById(R.id.menu_button);

        fabButtonSearch = (FloatingActionButton) rootView.findViewById(R.id.action_search);
        fabButtonPrinter = (FloatingActionButton) rootView.findViewById(R.id.action_print);
        fabButtonType = (FloatingActionButton) rootView.findViewById(R.id.action_map_type);

        fabButtonFavorite = (FloatingActionButton) rootView
                .findViewById(R.id.action_favorite);

        fabButtonMeteo = (FloatingActionButton) rootView.findViewById(R.id.action_meteo);
        fabButtonVent = (FloatingActionButton) rootView.findViewById(R.id.action_vent);
        fabButtonCamera = (FloatingActionButton) rootView.findViewById(R.id.action_camera);

        // isFirstLoadButton filters out callbacks caused by updateFilterStatus calling setChecked,
        // so only user toggles get here.
        filter_enabled.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isFirstLoadButton) {
                    // Switching off removes every saved filter key, empties the keyword and
                    // reloads with a full map reset.
                    if (!isChecked) {
                        PreferenceUtils.remove("filter_value", mActivity);
                        PreferenceUtils.remove("moi_displayshare", mActivity);
                        PreferenceUtils.remove("amis_displayshare", mActivity);
                        PreferenceUtils.remove("person_filter_value", mActivity);
                        PreferenceUtils.remove("group_filter_value", mActivity);
                        PreferenceUtils.remove("hunt_filter_value", mActivity);
                        PreferenceUtils.remove("filter_category_enabled", mActivity);
                        PreferenceUtils.remove("filter_category_value", mActivity);
                        PreferenceUtils.remove("filter_quand", mActivity);
                        PreferenceUtils.remove("filter_time_value", mActivity);
                        PreferenceUtils.remove("tmp_filter_time_value", mActivity);
                        PreferenceUtils.remove("tmp_filter_search_value", mActivity);
                        search = "";
                        updateFilterStatus(true);
                        tvNoFilterSelected.setVisibility(View.GONE);

                        // A running load is cancelled so that its markers do not land on the map
                        // after the reset.
                        if (getMediaLocalTask != null) {
                            getMediaLocalTask.cancel(true);
                        }
                        getMediaLocalTask = new GetMediaLocal(true);
                        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        // Switching on does not apply a filter by itself; it opens the filter
                        // dialog, and that dialog's result triggers the reload.
                        showFilterDialogFragment();
                    }
                } else {
                    isFirstLoadButton = false;
                }
            }
        });
        fabMenu.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
        fabMenu.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
        // The tool menu is hidden until menu_button opens it, and the toggle listener below hides
        // it again when it closes.
        fabMenu.setVisibility(View.INVISIBLE);
        fabMenuButton.setOnClickListener(this);
        fabButtonSearch.setOnClickListener(this);
        fabButtonPrinter.setOnClickListener(this);
        fabButtonType.setOnClickListener(this);
        fabButtonFavorite.setOnClickListener(this);
        fabButtonMeteo.setOnClickListener(this);
        fabButtonVent.setOnClickListener(this);
        fabMenuButton.setOnClickListener(this);

        filter_status.setOnClickListener(this);

        fabButtonCamera.setOnClickListener(this);

        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (!opened) {
                    fabMenu.setVisibility(View.INVISIBLE);
                    fabMenuButton.setVisibility(View.VISIBLE);
                }
                bg_alpha.setVisibility(opened ? View.VISIBLE : View.GONE);
            }
        });
        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setAnimated(true);

        bg_alpha = (RelativeLayout) rootView.findViewById(R.id.bg_alpha);
        fabActionAmis = (FloatingActionButton) rootView.findViewById(R.id.action_amis);
        fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.action_agenda);
        fabActionGroup = (FloatingActionButton) rootView.findViewById(R.id.action_groupe);
        fabActionDiscussion = (FloatingActionButton) rootView.findViewById(R.id.action_discussion);
        fabActionFavorite = (FloatingActionButton) rootView.findViewById(R.id.action_favorite);
        fabActionPublication = (FloatingActionButton) rootView.findViewById(R.id.action_publication);
        fabActionFavoritePlace = (FloatingActionButton) rootView.findViewById(R.id.action_favorite_1);
        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionFavorite.setOnClickListener(this);
        fabActionPublication.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);
        fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_map);
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
        // Opening the main action menu closes the tool menu, so at most one menu and one dimming
        // overlay is visible.
        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                bg_alpha.setVisibility(opened ? View.VISIBLE : View.GONE);
                if (opened) {
                    fabMenu.close(false);
                }
            }
        });
        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setAnimated(true);

        // Reset to false each time the view is created.
        PreferenceUtils.saveBoolean("live_filter_value",
                false, mActivity);
        comment_layout = (LinearLayout) rootView
                .findViewById(R.id.comment_layout);
        comment_ediitext = (EditText) rootView
                .findViewById(R.id.comment_ediitext);
        btn_messenger_send = (ImageButton) rootView
                .findViewById(R.id.btn_messenger_send);
        bg_transparent = rootView.findViewById(R.id.bg_transparent);
        btn_menu = (ImageView) rootView.findViewById(R.id.button);
        rl_menu = (RelativeLayout) rootView.findViewById(R.id.view);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        btn_refresh = (ImageView) rootView.findViewById(R.id.btn_refresh);
        btn_rdv = (ImageView) rootView.findViewById(R.id.btn_rdv);

        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);


        lsDiscussion = (PullToRefreshListView) rootView
                .findViewById(R.id.discussion);
        listView = lsDiscussion.getRefreshableView();


        // Swallows clicks so they don't reach the views underneath
        bg_transparent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        ll_scale_bar = (LinearLayout) rootView.findViewById(R.id.ll_scale_bar);

        imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);


        ivMyLocation = (ImageView) rootView
                .findViewById(R.id.carte_ic_ressentrer);
        btn_zoom_in = (ImageView) rootView.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = (ImageView) rootView.findViewById(R.id.btn_zoom_out);

        tvNoFilterSelected = (TextView) rootView
                .findViewById(R.id.no_filter_selected);
        tvMinZoom = (TextView) rootView.findViewById(R.id.min_zoom);
        tvCount = (TextView) rootView.findViewById(R.id.hotlist);
        // count comes from the base class. The badge is hidden while it is zero.
        tvCount.setVisibility(count == 0 ? View.GONE : View.VISIBLE);

        bg_transparent.setVisibility(View.GONE);
        tvMinZoom.setVisibility(View.GONE);
        tvNoFilterSelected.setVisibility(View.GONE);
        currentUserId = PreferenceManager.getUserId(mActivity);
        db = PublicationDB.getInstance();
        // Reset here; loadMapData copies it into isFilterCategoryOn, and GetMediaLocal then
        // overwrites that from filter_category_enabled.
        PreferenceUtils.saveBoolean(
                "filter_category_hunt_enabled", false,
                mActivity);

        ivMyLocation.setOnClickListener(this);
        btn_menu.setOnClickListener(this);
        btn_messenger_send.setOnClickListener(this);
        comment_ediitext.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        options_avatar = new DisplayImageOptions.Builder()
                .displayer(
                        new RoundedBitmapDisplayer((int) mActivity.getResources()
                                .getDimension(
                                        R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        options_photo = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.transparn)
                .showImageForEmptyUri(R.drawable.transparn)
                .showImageOnFail(R.drawable.transparn).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        btn_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshData();
            }
        });


        // Wrapping the root lets TouchableWrapper see every touch before the map does, which is
        // how drags are measured.
        mTouchView = new TouchableWrapper(mActivity);
        mTouchView.addView(rootView);

        markerEmpty = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        btn_rdv.setOnClickListener(HMapFragment.this);

        // Admin users also get the agenda and group actions.
        final boolean isAdminUser = PreferenceManager.getIsAdminUser(getActivity());
        if (isAdminUser) {
            fabActionAgenda.setVisibility(View.VISIBLE);
            fabActionGroup.setVisibility(View.VISIBLE);
        } else {
            fabActionAgenda.setVisibility(View.GONE);
            fabActionGroup.setVisibility(View.GONE);
        }

        setupViews(rootView, true);
        setupViews(rl_menu, false);
        overrideBoldFonts(fabMenu);
        if (getArguments() != null) {
            loungeObject = getArguments().getParcelable("chasseObject");
            loungeID = getArguments().getInt("chasseID", 0);
            // A lounge id with no lounge object means the fragment was opened from a notification;
            // the lounge is then loaded through parseArguments.
            if (loungeObject == null && loungeID > 0)
                isFromPush = true;
            parseArguments(0, new BaseFragment.GetObjectListener() {

                @Override
                public void onFailed(String message) {
                }

                @Override
                public void onCompleted(String jsonobj) {
                    if (jsonobj != null) {
                        // If parseArguments returned JSON, it is parsed into loungeObject before
                        // the checks below.
                        parseObject(0, jsonobj);
                    }
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        setupHeaderView(rootView, loungeObject);
                        loungeTag = loungeObject.getLoungeTag();
                        //Verify limit chat
                        MesLounges lounges = HuntDB.getInstance().get(loungeID);
                        if (lounges != null) {
                            if (lounges.getIsAdmin() == 0 && lounges.getAllowAddChat() == 0) {
                                isLocked = true;
                                btn_messenger_send.setEnabled(false);
                                comment_ediitext.setEnabled(false);
                                comment_ediitext.setHint(R.string.chasses_chat_hint_limit_chat);
                            }
                            if (lounges.getIsAdmin() == 0 && lounges.getAllowAdd() == 0) {
                                fabActionPublication.setVisibility(View.GONE);
                            } else {
                                fabActionPublication.setVisibility(View.VISIBLE);
                            }
                            loungeObject.setAllowAdd(lounges.getAllowAdd());
                            loungeObject.setAllowAddChat(lounges.getAllowAddChat());
                        }
                        //Load local live discussion
                        new GetLiveDiscussionInLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // Runs after loungeTag is set, so the socket can join the lounge room
                        // immediately.
                        initSocketIO();
                        if (isFromPush) {
                            isFromPush = false;
                            callLiveDiscussionFragment();
                        }
                        // This check runs last, so it decides the final visibility of the publish
                        // action: shown for allowAdd 1 or subscriber access 3.
                        boolean isAdmin = false;
                        if (loungeObject.getSubscriberAccess() == 3) {
                            isAdmin = true;
                        }
                        if (loungeObject.getAllowAdd() == 1 || isAdmin) {
                            fabActionPublication.setVisibility(View.VISIBLE);
                        } else {
                            fabActionPublication.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        // Pulling down loads the next older page (offset is the current list size) and puts it at
        // the top. Pulling up reloads the first page.
        lsDiscussion.setMode(PullToRefreshBase.Mode.BOTH);
        lsDiscussion
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
                        refresh(false);
                    }

                    @Override
                    public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
                        refresh(true);
                    }

                    public void refresh(boolean isResetData) {
                        // Offline, the pull indicator is just stopped, so it does not spin
                        // forever.
                        if (!ConnectivityUtils.isConnected(mActivity)) {
                            lsDiscussion.onRefreshComplete();
                        } else {
                            new GetLiveDiscussion(false, isResetData)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    }

                });
        // Timed event ended in onDestroyView.
        FlurryAgent.logEvent(HMapFragment.class.getName(), true);
        // Syncs the switch and status labels with whatever filters were already saved.
        updateFilterStatus(true);
        overrideBoldFonts(fabMenuMain);
        return mTouchView;
    }

    private void updateFilterStatus(boolean updateStatus) {
        // Counts the active filter kinds: person/group (QUI), category (QUOI), date (QUAND) and
        // keyword. For example, QUI plus a keyword gives 2, the plural status text and a detail
        // reading QUI followed by MOTS-CLES.
        filterCount = 0;
        isFilterQui = PreferenceUtils.getBoolean("filter_value", false, mActivity);
        isFilterQuoi = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity);
        isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mActivity);
        search = PreferenceUtils.getString("tmp_filter_search_value", "", mActivity);
        if (isFilterQui) {
            filterCount++;
        }
        if (isFilterQuoi) {
            filterCount++;
        }
        if (isFilterQuand) {
            filterCount++;
        }
        if (!TextUtils.isEmpty(search)) {
            filterCount++;
        }
        // When updateStatus is true and setChecked below will really flip the switch, the callback
        // it fires is ignored. With updateStatus false nothing is ignored: if the dialog closes
        // with no filter saved while the switch is on, setChecked(false) reaches the listener,
        // which clears the filters and reloads.
        boolean isButtonStatus = filter_enabled.isChecked();
        // Ignore the next switch callback when this update changes the switch state itself
        if (updateStatus) {
            if (isButtonStatus != (filterCount > 0)) {
                isFirstLoadButton = true;
            } else {
                isFirstLoadButton = false;
            }
        } else {
            isFirstLoadButton = false;
        }
        if (filterCount > 0) {
            filter_enabled.setChecked(true);
            if (filterCount > 1) {
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled_many));
            } else {
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled));
            }
            String detail = "";
            if (isFilterQui) {
                detail += "QUI";
            }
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
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain mapFragment; onMapReady is called once the map is available.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "call onResume");
        // The sensor is unregistered in onPause, so compass mode has to register it again.
        if (viewMode == 2) {
            registerSensor();
        }

        // A favourite address picked in CarteAdressFavoriteFragment comes back through the
        // activity. It is used once here and then cleared.
        if (!TextUtils.isEmpty(mActivity.getmFavoriteLat()) && !TextUtils.isEmpty(mActivity.getmFavoriteLng())) {
            if (map != null) {
                try {
                    latitude = Double.valueOf(mActivity.getmFavoriteLat());
                    longitude = Double.valueOf(mActivity.getmFavoriteLng());
                    LatLng myLocation = new LatLng(latitude, longitude);

                    isForceLoadData = true; // set up load data ignore LatLng comparing conditions

                    // The camera moves without changing zoom, so isForceLoadData is what makes
                    // onCameraChange schedule the reload.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mActivity.setFavoriteAddress("", "");
        }

        // Another screen deleted a publication. Its marker, its entry in mediaMapList and its
        // entry in the wall cache file are removed, another screen is told through
        // delete_publication_on_map, and the chat list is reloaded from its first page.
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
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
            new GetLiveDiscussion(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else if (PreferenceManager.isPostMessageEdited(mActivity)) { // handle edit pub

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
    }

    private void initMapView() {
        try {
            // The first run stores SATELLITE as the chosen type. The underlying GoogleMap type is
            // stored separately under GOOGLE_MAP_TYPE.
            int mapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
            if (mapType == -1) {
                PreferenceUtils.saveInt("MAP_TYPE", MapTypeDialog.SATELLITE, mActivity);
                mapType = MapTypeDialog.SATELLITE;
            }
            int googleMapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
            parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);
            // The saved parcel setting is published to MapTypeDialog through its static field.
            MapTypeDialog.switchParcOn = parceling;

            map.setMapType(googleMapType);
            // set map and parceling
            if (parceling) {
                // setupMapType below adds the "pc" overlay only when parceling is false, so this
                // overlay is not added twice.
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
            }
            // setup zoom controls
            map.setPadding(0, 70, 0, 0);//(int left, int topView, int right, int bottom)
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
                    if (isDestroyed) return;
                    Logger.d(TAG, "onLocationChanged ");
                    if (location != null) {
                        changedLat = location.getLatitude();
                        changedLon = location.getLongitude();

                        // GeomagneticField needs latitude, longitude, altitude and time. Its
                        // declination is what onSensorChanged adds to the azimuth.
                        GeomagneticField geoField = new GeomagneticField(Double
                                .valueOf(location.getLatitude()).floatValue(), Double
                                .valueOf(location.getLongitude()).floatValue(),
                                Double.valueOf(location.getAltitude()).floatValue(),
                                System.currentTimeMillis());
                        mDeclination = geoField.getDeclination();

                        // The distance moved is computed only for the log line.
                        double met = SphericalUtil.computeDistanceBetween(new LatLng(userLat, userLon),
                                new LatLng(changedLat, changedLon));
                        Logger.d(TAG, "onLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", " + changedLon + ", " + met);
                        // save class users current location
                        userLat = changedLat;
                        userLon = changedLon;

                        // Recomputed on each fix, because the fix may arrive without any camera
                        // change.
                        long radius = Utils.getRadius(map);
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
                    // Only a zoom change, or a forced load, does anything here; a pure pan is
                    // handled when TouchableWrapper sees the finger lift.
                    if (zoomLevel != cameraPosition.zoom || isForceLoadData) {
                        zoomLevel = cameraPosition.zoom;
                        zoomLevelCompass = zoomLevel;
                        Logger.d(TAG, "onCameraChange >> new zoomLevel = " + zoomLevel + " isForceLoadData =" + isForceLoadData);

                        long radius = Utils.getRadius(map);
                        isShowLegend = (radius <= 550.0F);

                        // Below the threshold the reload timer restarts and the radius overlay is
                        // drawn again. At or above it, the too-far-out message shows and the
                        // circle, labels and scale bar are removed.
                        if (radius < 200000.0F) {
                            // restart the timer that loads updated data
                            if (mHandler != null) {
                                mHandler.removeCallbacks(mUpDateMediaTimerTask);
                            }
                            mHandler = new Handler();
                            // The 3000 ms delay lets several camera callbacks from one gesture
                            // collapse into one reload.
                            mHandler.postDelayed(mUpDateMediaTimerTask, 3000);

                            tvMinZoom.setVisibility(View.GONE);
                            if (scaleBarView != null) {
                                scaleBarView.setVisibility(View.VISIBLE);
                            }

                            // redraw the current location circle
                            drawCircleOnMap();

                        } else {
                            tvMinZoom.setVisibility(View.VISIBLE);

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
                    // Long presses are ignored until the lounge is loaded.
                    if (loungeObject == null) return;
                    // Requires allowAdd 1 or subscriber access 3. The new publication is placed at
                    // the current camera target.
                    if (loungeObject.getAllowAdd() == 1 || loungeObject.getSubscriberAccess() == 3) {
                        addNewPublicationOnMap(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, NPConstants.FROM_MAP);
                    }
                }
            });
            // Applies the saved map type, which also decides which tile overlays are present.
            setupMapType(mapType);

        } catch (SecurityException e) {
            showPermissionDialog(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupMyLocation() throws SecurityException {
        super.setupMyLocation();
        map.setMyLocationEnabled(true);

        // The device location only feeds userLat and userLon for the radius circle; the camera
        // start point comes from the checks below.
        Location location = Utils.getCurrentLocation(mActivity);
        if (location != null) {
            userLat = location.getLatitude();
            userLon = location.getLongitude();
        }

        // The map reopens where it last loaded data. Otherwise it opens at the device location,
        // which is saved so the next start uses it. With neither, it uses fixed fallback
        // coordinates.
        if (PreferenceUtils.getString("Last_Lat", null, mActivity) != null
                && PreferenceUtils.getString("Last_Lng", null, mActivity) != null) {
            latitude = Double.valueOf(PreferenceUtils.getString("Last_Lat", null, mActivity));
            longitude = Double.valueOf(PreferenceUtils.getString("Last_Lng", null, mActivity));
        } else if (location != null) {
            latitude = userLat;
            longitude = userLon;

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
        // This camera move reaches onCameraChange while isForceLoadData is still true, so it
        // schedules the first data load.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));
        zoomLevelCompass = zoomLevel;
    }

    private void showPermissionDialog(boolean fromMain) {
        // Nothing is requested once fine location is granted. The request code tells the caller
        // which path asked: PERMISSION_LOCATION_MAP_REQUEST_CODE from initMapView, PERMISSION_LOCATION_BUTTON_REQUEST_CODE otherwise.
        if (!checkPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
            // Both location permissions are requested together, and the request code tells the
            // result handler which path asked.
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"},
                    fromMain ? PERMISSION_LOCATION_MAP_REQUEST_CODE : PERMISSION_LOCATION_BUTTON_REQUEST_CODE);
        }
    }

    private void showFilterDialogFragment() {

        // A dialog already showing blocks a second one until its dismiss listener resets the flag.
        if (!isShowDialogFragment) {
            isShowDialogFragment = true;
            final FilterDialogFragment dFragment = new FilterDialogFragment(mActivity, new FilterDialogFragment.MapFilterListener() {
                @Override
                public void isFilterData(boolean isFilter, String searchText) {
                    // The keyword is taken whether or not a filter was applied; only an applied
                    // filter refreshes the status and reloads with a map reset.
                    search = searchText;
                    if (isFilter) {
                        updateFilterStatus(true);
                        tvNoFilterSelected.setVisibility(View.GONE);
                        if (getMediaLocalTask != null) { // check current task running and cancel
                            getMediaLocalTask.cancel(true);
                        }
                        getMediaLocalTask = new GetMediaLocal(true);
                        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }, R.style.CustomDialog, NPConstants.FROM_MAP_LIVE, search);

            dFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The dialog works on tmp_ copies of the filter keys, and dismissing removes
                    // them. tmp_filter_search_value and tmp_filter_time_value stay, because
                    // updateFilterStatus and GetMediaLocal read them.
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

                    // Passes false so the switch callback is not ignored; see updateFilterStatus.
                    updateFilterStatus(false);
                }
            });
            dFragment.show();
        }
    }

	@Override
	public void onClick(final View v) {

		// Created for every click, but only the favourite-address case commits it.
		FragmentTransaction ft = mActivity.getSupportFragmentManager()
				.beginTransaction();
		switch (v.getId()) {
			case R.id.filter_status: {
				showFilterDialogFragment();
				break;
			}
			case R.id.action_print: {
				// When printing is supported, this case only restarts the map load with a full
				// reset.
				if (PrintHelper.systemSupportsPrint()) {
					Log.d(TAG, "before snapshot");
					if (getMediaLocalTask != null) {
						getMediaLocalTask.cancel(true);
					}
					getMediaLocalTask = new GetMediaLocal(true);
					getMediaLocalTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				} else {
					showToast(R.string.cannot_support_print);
				}
				fabMenu.hideMenu(true);
				break;
			}
			case R.id.action_map_type: {
				showMapType();
				fabMenu.hideMenu(true);
				break;
			}
			case R.id.action_meteo: {
				// The weather and wind dialogs use the centre of the current camera, not the
				// user's position.
				LatLng center = map.getCameraPosition().target;
				MeteoDialog dialog = new MeteoDialog(mActivity,
						center.latitude, center.longitude, NPConstants.FROM_MAP_LIVE);
				dialog.show();
				fabMenu.hideMenu(true);
				break;
			}
			case R.id.action_vent: {
				final LatLng center = map.getCameraPosition().target;
				VentDialog dialog = new VentDialog(mActivity, center.latitude,
						center.longitude, NPConstants.FROM_MAP_LIVE);
				dialog.show();
				fabMenu.hideMenu(true);
				break;
			}
			case R.id.action_camera: {
				fabMenu.hideMenu(false);
				// In free mode the location lookup runs first and opens the camera view. In the
				// tracking modes, showVRMode uses the location stored earlier.
				if (viewMode == 0) {
					showMyLocation(true);
				} else {
					showVRMode();
				}
				break;
			}
			case R.id.action_favorite: {
				ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
				Bundle args = new Bundle();
				args.putBoolean("isSelectAddress", true);
				args.putInt("from", NPConstants.FROM_MAP_LIVE);
				CarteAdressFavoriteFragment fg = new CarteAdressFavoriteFragment();
				fg.setArguments(args);
				ft.add(R.id.content_frame, fg, "CarteAdressFavoriteFragment");
				ft.addToBackStack("CarteAdressFavoriteFragment");
				ft.commit();
				fabMenu.hideMenu(true);
				break;
			}
			case R.id.action_search: {
				SearchAddressDialog dialog = new SearchAddressDialog(mActivity,
						NPConstants.FROM_MAP_LIVE,
						new SearchAddressDialog.SearchAddressListener() {
							@Override
							public void onSearchAddress(String searchString) {
								doSearchLocation(searchString);
							}
						});
				dialog.show();
				fabMenu.hideMenu(true);
				break;
			}
			case R.id.menu_button: {
				// The tool menu is hidden while closed, so it is made visible before opening and
				// the trigger button is hidden.
				if (!fabMenu.isOpened()) {
					fabMenu.setVisibility(View.VISIBLE);
					fabMenuButton.setVisibility(View.INVISIBLE);
					fabMenu.open(true);
				}
				break;
			}
			case R.id.carte_ic_ressentrer: {
				// Cycles the location modes: compass mode returns to free mode with a north-up,
				// flat camera on the user; free mode tries to centre on the user; centred mode
				// switches the compass on.
				if (viewMode == 2) {
					unregisterSensor();
					viewMode = 0;
					ivMyLocation
							.setImageResource(R.drawable.carte_ic_ressentrer);
					updateCamera(0, 0f, zoomLevel);
				} else if (viewMode == 0) {
					showMyLocation(false);
				} else if (viewMode == 1) {
					registerSensor();
					viewMode = 2;
					ivMyLocation
							.setImageResource(R.drawable.live_carte_ic_compass_active);
				}
				break;
			}
			case R.id.btn_rdv: {
				// Both meeting coordinates must be numeric strings for Double.valueOf.
				latLng = new LatLng(Double
						.valueOf(loungeObject.getMeetingLat()), Double
						.valueOf(loungeObject.getMeetingLon()));
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
						zoomLevel));
				// The animation keeps the zoom, so onCameraChange will not schedule a reload; it
				// is scheduled here instead, for zoom 9 and above.
				if (zoomLevel >= 9.0F) {
					isNeedLoadingIndicator = true;
					if (mHandler != null) {
						mHandler.removeCallbacks(mUpDateMediaTimerTask);
					}
					mHandler = new Handler();
					mHandler.postDelayed(mUpDateMediaTimerTask, 3000);
				}
				break;
			}
			case R.id.action_agenda: {
				addAgenda(fabMenuMain);
				break;
			}
			case R.id.action_discussion: {
				addDiscussion(fabMenuMain);
				break;
			}
			case R.id.action_groupe: {
				addGroup(fabMenuMain);
				break;
			}
			case R.id.action_amis: {
				addAmis(fabMenuMain);
				break;
			}
			case R.id.action_publication: {
				if (map != null) {
					// Without a map, the publication is created without a position.
					addNewPublicationOnMap(map.getCameraPosition().target.latitude,
						map.getCameraPosition().target.longitude, NPConstants.FROM_MAP_LIVE);
				}else{
					addNewPublication(NPConstants.FROM_MAP_LIVE);
				}
				
				// Saves the lounge id, presumably so the publication screen attaches the post to
				// this hunt.
				PreferenceUtils.saveString(
						"publication_hunt_ids",
						String.valueOf(loungeID), mActivity);
				fabMenuMain.close(true);
				break;
			}
			case R.id.action_favorite_1: {
				addFavoritePlace(fabMenuMain);
				break;
			}
			case R.id.btn_messenger_send: {
				final String content = comment_ediitext.getText().toString();
				// Empty text, or chat locked for this user, sends nothing and keeps the text.
				if (!TextUtils.isEmpty(content) && !isLocked) {
					// Offline messages become pending entries that the sync adapter sends later.
					// They are shown and cached at once, but have no server message id.
					if (InternetConnection.isConnected(mActivity)) {
						new SendMessageDoInBackround(content)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new Void[] {});
					} else {
						showToast(R.string.send_message_without_network);

						// A random UUID is the pending entry's id.
						final String identifer = UUID.randomUUID().toString();
						PendingPublication post = new PendingPublication();
						post.setId(identifer);
						post.setContent(EmojiTextUtils.encodeEmoji(content));
						post.setType("CHAT_MESSAGE_TYPE");
						post.setCreatedTime(DateUtils.getCurrentFrDateTime());
						post.setPublicationChasse("" + loungeID);

						savePendingMessage(post);

						Discussion message = new Discussion();
						message.setContent(content);
						message.setOwnerId(PreferenceManager
								.getUserId(mActivity));
						message.setOwnerFullName(PreferenceManager
								.getFirstName(getActivity())
								+ " "
								+ PreferenceManager.getLastName(getActivity()));
						message.setOwnerUserTag(PreferenceManager
								.getUsertag(getActivity()));
						message.setCreated(post.getCreatedTime());
						message.setOwnerProfilePicture(PreferenceManager
								.getProfilePhoto(mActivity));

						no_data_tv.setVisibility(View.GONE);
						lsDiscussion.setVisibility(View.VISIBLE);

						listDiscussion.add(message);
						if (adapter == null) {
							adapter = new LiveDiscussionAdapter(mActivity,
									listDiscussion);
							lsDiscussion.setAdapter(adapter);
						} else {
							adapter.refill(listDiscussion);
						}

						listView.post(new Runnable() {
							@Override
							public void run() {
								// Select the last row so it will scroll into
								// view...
								listView.setSelection(adapter.getCount() - 1);
							}
						});

						String loadJsonFile = loadJsonFile("live_" + loungeID);

						// Store message
						try {
							// Builds the same shape the server returns (content, created, owner),
							// tagged "message", and writes it to the front of the newest-first
							// cache file.
							JSONObject json_new = new JSONObject();
							JSONObject message_json = new JSONObject();
							message_json.put("content", message.getContent());
							message_json.put("created", message.getCreated());

							JSONObject ownerJson = new JSONObject();
							ownerJson.put("id", message.getOwnerId());
							ownerJson.put("usertag", message.getOwnerUserTag());
							ownerJson.put("fullname",
									message.getOwnerFullName());
							ownerJson.put("profilepicture",
									message.getOwnerProfilePicture());

							message_json.put("owner", ownerJson);

							json_new.put("message", message_json);

							if (json_new.has("message")) {
								json_new.getJSONObject("message").put("type",
										"message");

								JSONArray json_arr = new JSONArray();
								json_arr.put(json_new.getJSONObject("message"));

								if (!TextUtils.isEmpty(loadJsonFile)) {
									JSONArray json_arr_old = new JSONArray(
											loadJsonFile);
									for (int i = 0; i < json_arr_old.length(); i++) {
										json_arr.put(json_arr_old
												.getJSONObject(i));
									}
								}

								writeJsonfile("live_" + loungeID,
										json_arr.toString());
							}

						} catch (Exception e) {
						}

					}
					// Clears the input right away. On success, runPostExecute clears it again.
					comment_ediitext.setText("");
				}
				break;
			}
			case R.id.button:
				// A hardware layer during the slide avoids redrawing the panel contents on every
				// frame; onAnimationEnd removes it.
				rl_menu.setLayerType(View.LAYER_TYPE_HARDWARE, null);

				ObjectAnimator mover = null;

				// Slides the panel by layout_menu_with over 500 ms. Opening also resets the unread
				// badge.
				if (!isOpen) {
					isOpen = true;
					mover = ObjectAnimator.ofFloat(rl_menu, "translationX",
							0f, mActivity
									.getResources()
									.getDimension(R.dimen.layout_menu_with));
					showCount(false);
				} else {
					isOpen = false;
					mover = ObjectAnimator
							.ofFloat(rl_menu, "translationX", mActivity
									.getResources()
									.getDimension(R.dimen.layout_menu_with),
									0f);
				}
				mover.setDuration(500);
				mover.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						// bg_transparent appears as opening starts and is hidden when closing
						// ends, so clicks behind the panel are blocked for the whole time it is
						// visible.
						if (isOpen) {
							bg_transparent.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onAnimationRepeat(Animator arg0) {

					}

					@Override
					public void onAnimationEnd(Animator arg0) {
						btn_menu.setImageResource(isOpen ? R.drawable.icon_menu_close
								: R.drawable.live_menu_white);
						rl_menu.setLayerType(View.LAYER_TYPE_NONE, null);
						if (!isOpen) {
							bg_transparent.setVisibility(View.GONE);
						}
					}

					@Override
					public void onAnimationCancel(Animator arg0) {
					}
				});
				mover.start();
				break;
		}
	}

	private void showVRMode() {
		// Calling showVRMode directly clears the flag set by setupMyLocationButton.
		isOnVRMode = false;
		try {
			// Two points 1500 units away at bearings 225 and 45 give the southwest and northeast
			// corners of a box around the user for ARView. A null currentLocation throws here, the
			// catch prints it and nothing opens.
			LatLng southwest = Utils.destinationPoint(225, 1500,
					currentLocation.getLatitude(),
					currentLocation.getLongitude());
			LatLng northeast = Utils.destinationPoint(45, 1500,
					currentLocation.getLatitude(),
					currentLocation.getLongitude());

			Intent intent = new Intent(mActivity, ARView.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("southwest", southwest);
			bundle.putParcelable("northeast", northeast);
			bundle.putParcelable("currentLocation", currentLocation);
			intent.putExtras(bundle);
			mActivity.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public String getIds(String XMLString) {
		// Keeps the text before the first underscore of each comma-separated entry: "12_a,34_b"
		// becomes "12,34". An entry with no underscore makes substring throw, and the exception
		// goes to the caller.
		String result = "";
		if (!TextUtils.isEmpty(XMLString)) {
			String[] ids = XMLString.split(",");
			if (ids.length > 0) {
				for (int i = 0; i < ids.length; i++) {
					String tmp = ids[i];
					int index = tmp.indexOf("_");
					String id = tmp.substring(0, index);
					if (i < (ids.length - 1)) {
						result = result + id + ",";
					} else {
						result = result + id;
					}
				}
			}
		}
		return result;
	}

	private float getZoomLevel(boolean isPub) {
		// With isPub, buckets the zoom to 20, 18, 16, 14 or 12, and anything below 12 to 0; for
		// example 17.4 gives 16. Without it, only 18, 14 or 0 are returned.
		float zoom = 18;
		if (isPub) {
			if (zoomLevel >= 20) {
				zoom = 20;
			} else if (zoomLevel >= 18) {
				// keeps the default level
			} else if (zoomLevel >= 16) {
				zoom = 16;
			} else if (zoomLevel >= 14) {
				zoom = 14;
			} else if (zoomLevel >= 12) {
				zoom = 12;
			} else {
				zoom = 0;
			}
		} else {
			if (zoomLevel >= 18) {
				// keeps the default level
			} else if (zoomLevel >= 14) {
				zoom = 14;
			} else {
				zoom = 0;
			}
		}
		return zoom;
	}

    private void setUpMapMarker(final Publications media) {
        // Returns before isAdded checks anything for a detached fragment or a missing publication;
        // mediaMapList.get can return null for an id removed by a reset.
        if (!isAdded() || media == null) return;
        boolean isMyPost = media.getOwnerId().equalsIgnoreCase(currentUserId);
        try {
            int idRes = R.layout.custom_marker_layout1;

            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View marker_view = inflater.inflate(idRes, null);
            final ImageView map_image = (ImageView) marker_view.findViewById(R.id.image);
            final TextView tv_legende = (TextView) marker_view.findViewById(R.id.tv_legende);
            tv_legende.setVisibility(isShowLegend ? View.VISIBLE : View.GONE);
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            final LatLng lat_Lng = new LatLng(Double.parseDouble(media.getLati()), Double.parseDouble(media.getLongi()));

            Resources res = mActivity.getResources();

            RelativeLayout.LayoutParams txtParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int widthHeight;
            // Marker size and caption size follow the stored zoom bucket. Any value other than 12
            // through 20, including bucket 0, gets the smallest size. For example, at the 28dp
            // size, with that dimension being 28 px, the caption is padded 14 px and offset 16 px,
            // since 3 * 28 / 5 is 16 in integer arithmetic.
            switch ((int) media.getZoomlevel()) {
                case 12:
                    widthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_16dp);

                    tv_legende.setTextSize(7);
                    tv_legende.setPadding((widthHeight / 2), 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    txtParam.setMargins(3 * widthHeight / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 14:
                    widthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_20dp);

                    tv_legende.setTextSize(8);
                    tv_legende.setPadding((widthHeight / 2), 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    txtParam.setMargins(3 * widthHeight / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 16:
                    widthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_24dp);

                    tv_legende.setTextSize(9);
                    tv_legende.setPadding((widthHeight / 2), 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    txtParam.setMargins(3 * widthHeight / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 18:
                    widthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_28dp);

                    tv_legende.setTextSize(10);
                    tv_legende.setPadding((widthHeight / 2), 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    txtParam.setMargins(3 * widthHeight / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 20:
                    widthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh);

                    tv_legende.setTextSize(11);
                    tv_legende.setPadding((widthHeight / 2), 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    txtParam.setMargins(3 * widthHeight / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                default:
                    widthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_12dp);

                    tv_legende.setTextSize(6);
                    tv_legende.setPadding((widthHeight / 2), 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    txtParam.setMargins(3 * widthHeight / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthHeight, widthHeight);
            map_image.setLayoutParams(layoutParams);
            tv_legende.setLayoutParams(txtParam);
            // A publication without a legend has no caption, even when captions are enabled.
            if (!TextUtils.isEmpty(media.getLegend())) {
                tv_legende.setText(media.getLegend());
            } else {
                tv_legende.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(media.getMediaType())) {
                if (media.getMediaType().equals(getString(R.string.photo_type))) {

                    // A default icon, chosen by media type and by whether the post is the user's
                    // own, is drawn at once; a custom marker picture, if any, replaces it when
                    // loaded.
                    map_image.setImageResource(isMyPost ? R.drawable.ic_my_photo_on_map : R.drawable.ic_photo_on_map);

                    generateMarkerOnMap(media, "photo", marker_view, lat_Lng, params, map_image);

                    // load marker image if available
                    if (!TextUtils.isEmpty(media.getMarkerPicto()))
                        imageLoader.loadImage(BaseWebService.getBaseImageUrl() + media.getMarkerPicto(), markerEmpty,
                                new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        // A reset may have cleared mediaMapList while the image
                                        // loaded; the check keeps the picture from bringing back a
                                        // marker for a discarded publication.
                                        if (mediaMapList.containsKey(media.getPostId())) {
                                            map_image.setImageBitmap(loadedImage);
                                            generateMarkerOnMap(media, "photo", marker_view, lat_Lng, params, map_image);
                                        }

                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {

                                    }
                                });

                } else if (media.getMediaType().equals(getString(R.string.video_type))) {

                    map_image.setImageResource(isMyPost ? R.drawable.ic_my_video_on_map : R.drawable.ic_video_on_map);

                    generateMarkerOnMap(media, "video", marker_view, lat_Lng, params, map_image);

                    // load marker image if available
                    if (!TextUtils.isEmpty(media.getMarkerPicto()))
                        imageLoader.loadImage(BaseWebService.getBaseImageUrl() + media.getMarkerPicto(), markerEmpty,
                                new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        if (mediaMapList.containsKey(media.getPostId())) {
                                            map_image.setImageBitmap(loadedImage);
                                            generateMarkerOnMap(media, "video", marker_view, lat_Lng, params, map_image);
                                        }
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {

                                    }
                                });
                }
            } else {
                map_image.setImageResource(isMyPost ? R.drawable.ic_my_text_on_map : R.drawable.ic_text_on_map);

                generateMarkerOnMap(media, "message", marker_view, lat_Lng, params, map_image);

                // load marker image if available
                if (!TextUtils.isEmpty(media.getMarkerPicto()))
                    imageLoader.loadImage(BaseWebService.getBaseImageUrl() + media.getMarkerPicto(), markerEmpty,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (mediaMapList.containsKey(media.getPostId())) {
                                        map_image.setImageBitmap(loadedImage);
                                        generateMarkerOnMap(media, "message", marker_view, lat_Lng, params, map_image);
                                    }

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // OutOfMemoryError is caught separately because it is not an Exception;
            // freeMemory(true) is called before giving up on this marker.
            freeMemory(true);
        }
    }

    public Bitmap createDrawableFromView(Context context, View view, ViewGroup.LayoutParams params) {
        Bitmap bitmap = null;
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();

            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            view.setLayoutParams(params);
            // Raw pixel counts passed as measure specs carry the UNSPECIFIED mode bits, so the
            // view measures to its own content size, not the screen size.
            view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);

            view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);

            view.buildDrawingCache();

            // ARGB_8888 keeps the transparent areas of the marker view; the bitmap has the view's
            // measured size.
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            freeMemory(true);
        }
        return bitmap;
    }

    private void generateMarkerOnMap(Publications media, String typeSnippet, View marker_view, LatLng lat_Lng, ViewGroup.LayoutParams params,
                                     ImageView map_image) {
        // A null bitmap (after running out of memory) leaves any existing marker as it is.
        Bitmap bitmap = createDrawableFromView(mActivity, marker_view, params);
        if (bitmap != null) {
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

            // The horizontal anchor is half the icon width over the whole view width, so the
            // icon's centre, not the centre of icon plus caption, sits on the point; a 28 px icon
            // in a 100 px view gives 0.14. The value 0.2 is used only when the view measured zero
            // width.
            float u = 0.2f;
            if (marker_view.getMeasuredWidth() > 0)
                u = map_image.getMeasuredWidth() / (float) 2 / marker_view.getMeasuredWidth();

            Marker oldMarker = markerList.get(media.getPostId());
            // A marker that already exists gets the new icon in place, which is how a loaded
            // picture replaces the default icon without a second marker.
            if (oldMarker != null) {
                oldMarker.setIcon(bitmapDescriptor);
                oldMarker.setAnchor(u, 1.0f);
            } else {
                // The snippet "type|postId" is what the marker click listener splits to find the
                // publication.
                MarkerOptions markerOptions = new MarkerOptions().position(lat_Lng).snippet(typeSnippet + "|" + media.getPostId())
                        .icon(bitmapDescriptor);
                markerOptions.anchor(u, 1.0f);

                Marker marker = map.addMarker(markerOptions);
                markerList.put(media.getPostId(), marker);
            }
        }
    }

    /*
     * Stop the media update timer and remove socket events on view destroy
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // No reload should run after the view is gone; the socket listeners are removed too,
            // and initSocketIO adds them again with the next view.
            if (mHandler != null) {
                mHandler.removeCallbacks(mUpDateMediaTimerTask);
            }

            destroySocketIO();
        } catch (Exception e) {
            e.printStackTrace();
        }
        FlurryAgent.endTimedEvent(HMapFragment.class.getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // commitAllowingStateLoss because the state may already be saved this late in the
            // lifecycle.
            SupportMapFragment f = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment));
            if (f != null) {
                getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearMapInstance() {
        try {
            // Removes the map fragment, then points map at whatever GoogleMap that fragment later
            // hands back.
            SupportMapFragment f = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment));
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
     * Load map data using extent
     *
     * @param isFirstLoad
     */
    public void loadMapData(final boolean isFirstLoad) {
        // map must already be ready; the camera and the visible region are read before any other
        // check.
        LatLng currentMapLoc = map.getCameraPosition().target;
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;

        double swLat = sw.latitude;
        double swLng = sw.longitude;

        double neLat = ne.latitude;
        double neLng = ne.longitude;

        // The bounds are stored as strings for GetMediaLocal and GetShapeInBackground to parse on
        // their own thread.
        this.sw_Lat = Double.toString(swLat);
        this.sw_Lng = Double.toString(swLng);
        this.ne_Lat = Double.toString(neLat);
        this.ne_Lng = Double.toString(neLng);
        this.latitude = currentMapLoc.latitude;
        this.longitude = currentMapLoc.longitude;

        Logger.d("Values",
                Double.toString(swLat) + "---" + Double.toString(swLng) + "---" + Double.toString(neLat) + "---"
                        + Double.toString(neLng) + " isFirstLoad = " + isFirstLoad);
        if (this.getActivity() == null || !isAdded())
            return;

        // Saving the camera target makes setupMyLocation reopen the map here next time.
        PreferenceUtils.saveString("Last_Lat", "" + latitude, mActivity);
        PreferenceUtils.saveString("Last_Lng", "" + longitude, mActivity);

        isFilterCategoryOn = PreferenceUtils.getBoolean("filter_category_hunt_enabled", false,
                mActivity);

        // cancel(false) does not interrupt the running task; its loop checks isCancelled before
        // each item and stops, and its onPostExecute is not called, so it starts no shape load.
        if (getMediaLocalTask != null)
            getMediaLocalTask.cancel(false);
        getMediaLocalTask = new GetMediaLocal(isFirstLoad);
        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Marker click listener
     */
    public void initMapClickListener() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {

                // Publications within a few metres of the tapped marker are gathered first; more
                // than one opens a list to choose from.
                List<Publications> markerSamePosList = multipleMarker(Double.toString(marker.getPosition().latitude),
                        Double.toString(marker.getPosition().longitude));

                if (markerSamePosList.size() <= 1) {
                    if (marker.getSnippet() != null) {
                        // The pipe must be escaped because split takes a regular expression.
                        // Markers without a snippet, such as the radius labels, do nothing here.
                        String[] val = marker.getSnippet().split("\\|");
                        if (val == null || val.length < 2)
                            return false;
                        if (val[0].equalsIgnoreCase("shape")) {
                            Logger.i(TAG, "shape");
                            // A shape marker's snippet holds the shape id, which is looked up in
                            // shapes to show its title and description.
                            Shape shape = shapes.get(Integer.parseInt(val[1]));
                            if (shape != null) {
                                CommonMethods.showAlertMessage(mActivity, shape.getTitle(), shape.getDescription(),
                                        false);
                            }

                        } else {

                            try {
                                Logger.i(TAG, "Clicked publication Id:" + val[1]);
                                // Opens the post detail for the publication. If the id is not in
                                // mediaMapList, post is null and goes to PostDetaiFragment as is.
                                Publications post = mediaMapList.get(val[1]);
                                PostDetaiFragment frag = PostDetaiFragment
                                        .getInstance(post, null, loungeObject, NPConstants.FROM_MAP_LIVE, false);
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ft.addToBackStack(null);
                                ft.add(R.id.content_frame, frag, "DetailFragment").commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    showListMarker(markerSamePosList);
                }
                // Returning false lets the map do its default marker handling after this listener.
                return false;
            }

        });

    }

    public void updatePublicationLocally() {
        // Expects JSON of the form {"publication": {...}} saved by the screen that created the
        // post.
        String pub = PreferenceUtils.getString("added_publications", null, getActivity());
        if (pub != null) {
            try {
                JSONObject pubJson = new JSONObject(pub).getJSONObject("publication");
                Publications publication = DataParseUtils.parsePublication(pubJson);
                if (publication != null) {
                    if (map != null)
                        publication.setZoomlevel(map.getCameraPosition().zoom);
                    mediaMapList.put(publication.getPostId(), publication);
                    setUpMapMarker(publication);
                    addPublicationToDB(publication);

                    no_data_tv.setVisibility(View.GONE);
                    lsDiscussion.setVisibility(View.VISIBLE);

                    listDiscussion.add(publication);

                    if (adapter == null) {
                        adapter = new LiveDiscussionAdapter(mActivity, listDiscussion);
                        lsDiscussion.setAdapter(adapter);
                    } else {
                        adapter.refill(listDiscussion);
                    }

                    listView.post(new Runnable() {
                        public void run() {
                            listView.setSelection(adapter.getCount() - 1);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when parsing failed, so a bad entry is not retried.
            PreferenceUtils.saveString("added_publications", null, getActivity());
        }
    }

    private void doSearchLocation(String tv_search) {
        GeocoderTask task = new GeocoderTask();
        // The geocoder does network work, so it runs on the thread pool; the result comes back in
        // onPostExecute.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tv_search);
    }

    /**
     * Show my location
     */
    public void showMyLocation(boolean isShowVR) {
        if (map == null)
            return;
        LocationManager service = (LocationManager) getActivity().getSystemService(Activity.LOCATION_SERVICE);
        if (service != null) {
            // Check if enabled and if not offer to open the location settings
            if (!service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    && !service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(getString(R.string.app_name));
                alertDialogBuilder
                        .setMessage(getString(R.string.settings_diabled))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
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
            } else {
                if (map != null) {
                    // Both permissions must be granted; otherwise they are requested with the
                    // button's request code.
                    if (checkPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            && checkPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                        try {
                            setupMyLocationButton(isShowVR);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        showPermissionDialog(false);
                    }
                }

            }
        }
    }

    @Override
    public void setupMyLocationButton(boolean isShowVR) throws SecurityException {
        super.setupMyLocationButton(isShowVR);

        map.setMyLocationEnabled(true);
        // The map's own location is preferred; Utils.getCurrentLocation is used only when the map
        // has none yet.
        Location location = map.getMyLocation();
        if (location == null)
            location = Utils.getCurrentLocation(mActivity);

        if (location != null) {
            // Stored so that showVRMode and the camera button have a location to use later.
            isOnVRMode = isShowVR;

            this.currentLocation = location;

            if (this.isOnVRMode) {
                showVRMode();
            } else {
                userLat = location.getLatitude();
                userLon = location.getLongitude();

                // The camera goes to the stored latitude and longitude, with the zoom unchanged.
                LatLng curVal = new LatLng(this.latitude, this.longitude);

                // Needed because the camera move below keeps the zoom, and onCameraChange would
                // otherwise not schedule a reload.
                isForceLoadData = true;
                Logger.d(TAG, "showMyLocation >> isForceLoadData = " + isForceLoadData);

                viewMode = 1;
                ivMyLocation.setImageResource(R.drawable.live_carte_ic_ressentrer_on);

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(curVal, zoomLevel));
            }
        } else {
            showToast(mActivity.getString(R.string.cannot_get_location));
        }
    }

    private void updateCamera(double bearing, float tilt, float zoomLev) {
        Logger.i(TAG, "updateCamera");

        // Centres on the user with a given bearing, tilt and zoom; compass updates and the switch
        // back to free mode both use it.
        CameraPosition currentPlace = CameraPosition.builder().target(new LatLng(userLat, userLon))
                .bearing((float) bearing).tilt(tilt).zoom(zoomLev).build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
    }

    private void updateCamera(double lat, double lng, double bearing, float tilt) {
        Logger.i(TAG, "updateCamera");
        // Keeps the current zoomLevel at a given point; used when a drag leaves compass mode, with
        // bearing and tilt reset to 0.
        CameraPosition pos = CameraPosition.builder()
                .target(new LatLng(lat, lng))
                .bearing((float) bearing)
                .tilt(tilt)
                .zoom(zoomLevel)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    private void registerSensor() {
        if (mSensorManager != null) {
            // SENSOR_DELAY_UI limits updates to a rate suited to moving the camera.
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
        // Stops the sensor while the fragment is not visible; onResume registers it again when
        // viewMode is 2.
        unregisterSensor();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            float[] orientation = new float[3];
            SensorManager.getOrientation(mRotationMatrix, orientation);
            // azimuth in degrees, corrected by the magnetic declination
            double bearing = Math.toDegrees(orientation[0]) + mDeclination;
            // A tilt of 30 degrees and zoomLevelCompass are applied on every sensor event, so the
            // zoom used in compass mode is zoomLevelCompass, not the camera's.
            updateCamera(bearing, 30, zoomLevelCompass);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void zoomControl(boolean isZoomIn) {
        if (map != null) {
            if (isZoomIn) {
                // Limits the zoom to the range 2 to 21. zoomLevel itself is updated by
                // onCameraChange once the animation moves the camera.
                if (zoomLevel < 21) {
                    zoomLevelCompass += 1;
                    //animate zoom for in
                    map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel + 1));
                }
            } else {
                if (zoomLevel > 2) {
                    zoomLevelCompass -= 1;
                    //animate zoom for out
                    map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel - 1));
                }
            }
        }
    }

    public void dispatchTouchEvent(MotionEvent ev) {
        // Called from outside with each touch; a touch outside the comment bar hides the keyboard
        // and removes focus from the input.
        if (Utils.outSite(ev, comment_layout)) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (comment_ediitext != null) {
                imm.hideSoftInputFromWindow(
                        comment_ediitext.getWindowToken(),
                        0);

                comment_ediitext.clearFocus();
            }
        }
    }

    public void initSocketIO() {

        System.out.println("HMap initSocketIO");

        // The activity's shared socket is used when there is one; otherwise this fragment creates,
        // connects and later releases its own.
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
                mSocket.connect();
                isNeedToReleaseSocket = true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (mSocket != null) {
            System.out.println("HMap initSocketIO on callback");
            // The same listener objects are passed to off in destroySocketIO, which is why they
            // are fields.
            mSocket.on("npevent-lounge:message", onNewMessage);
            mSocket.on("npevent-lounge:publication", onNewPublication);
            mSocket.on("npevent-lounge:change-allow", onHuntChangedEvent);

            Logger.i("initSocketIO  ", "loungeTag = " + loungeTag);
            if (!TextUtils.isEmpty(loungeTag)) {
                attemptLogin();
            }
        }
    }

    public void destroySocketIO() {

        System.out.println("HMap destroySocketIO");


        if (mSocket != null) {

            // Only a socket created here is disconnected; the shared one stays connected for the
            // activity.
            if (isNeedToReleaseSocket) {
                mSocket.disconnect();
                mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
            }

            System.out.println("HMap destroySocketIO off callback");
            mSocket.off("npevent-lounge:message", onNewMessage);
            mSocket.off("npevent-lounge:publication", onNewPublication);
            mSocket.off("npevent-lounge:change-allow", onHuntChangedEvent);

        }
    }

    private void attemptLogin() {
        // Joins the room for this lounge so its message, publication and permission events reach
        // this socket.
        mSocket.emit("npevent-map-live:join", loungeTag);
    }

    private void refreshData() {

        // Offline, only a toast is shown and the map is left as it is.
        if (ConnectivityUtils.isConnected(mActivity)) {

            progressBar.setVisibility(View.VISIBLE);
            getCachePublications(mActivity, GetCacheDataInBackground.CacheDataType.PUBLICATION_SHAPE);

        } else {
            showToast(R.string.no_internet);
        }

    }

    public void getCachePublications(final Context context, final GetCacheDataInBackground.CacheDataType type) {

        final GetCacheDataInBackground task = new GetCacheDataInBackground(
                context,
                type,
                new GetCacheDataInBackground.GetDataListener() {
                    @Override
                    public void onCompleted(int totalPublication, int totalShape) {

                        // A batch of 1000 or more publications is taken to mean more may follow,
                        // so another pass fetches publications only. This repeats until a pass
                        // reports fewer than 1000.
                        if (totalPublication >= 1000) {
                            getCachePublications(context, GetCacheDataInBackground.CacheDataType.PUBLICATION);
                        } else {
                            if (isAdded()) {
                                progressBar.setVisibility(View.GONE);
                                // After the download, a full reset reload redraws the map from the
                                // fresh data, unless the view is zoomed out past the threshold.
                                long radius = Utils.getRadius(map);
                                if (radius < 200000) {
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

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    public void savePendingMessage(PendingPublication post) {

        try {
            Logger.d(" savePendingMessage ", "save Pending message start");
            ContentResolver resolver = mActivity.getContentResolver();

            // Column names of the pending-publication provider table. The lounge id goes in
            // chasses and the chat type in mediaType.
            ContentValues values = new ContentValues();
            values.put("entry_id", post.getId());
            values.put("content", post.getContent());
            values.put("chasses", post.getPublicationChasse());
            values.put("mediaType", post.getType());
            values.put("accountName", PreferenceManager.getEmail(mActivity));
            values.put("createdTime", post.getCreatedTime());

            resolver.insert(PublishcationEntry.Entry.CONTENT_URI, values);

            // Asks the sync adapter for this account to run, so the pending message is sent once a
            // connection is available.
            SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void drawCircleOnMap() {

        // Both the circle and its labels are removed and re-added, so only one set is on the map.
        long radius = Utils.getRadius(map);

        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }
        mCircle = map.addCircle(new CircleOptions()
                .center(new LatLng(userLat, userLon))
                .radius(radius)
                .strokeWidth(3f)
                .strokeColor(Color.WHITE)
                .fillColor(Color.TRANSPARENT));

        String strRadius = " ";
        // radius is a long, so radius / 1000 is integer division: 2500 gives " 2.0 km" and 800
        // gives " 800.0 m".
        if (radius > 1000) {
            strRadius += (Math.floor((radius) / 1000)) + " km";
        } else {
            strRadius += Math.floor((radius)) + " m";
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


        // Labels sit at bearings 180 and 0 from the user, at the circle's bottom and top.
        mRadiusBottom = map.addMarker(new MarkerOptions()
                .position(Utils.destinationPoint(180, radius, userLat, userLon))
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

        mRadiusTop = map.addMarker(new MarkerOptions()
                .position(Utils.destinationPoint(0, radius, userLat, userLon))
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

        // The scale bar view is created once and then only refreshed.
        if (scaleBarView == null) {
            scaleBarView = new ScaleBarView(mActivity, radius, map);
            ll_scale_bar.addView(scaleBarView);
        } else {
            scaleBarView.refresh(radius, map);
        }

    }

    private void drawShape(Shape shape, boolean isDrawShape) {

        if (shape != null && map != null) {

            try {

                // With isDrawShape false the geometry already on the map is kept and only the
                // title marker below is rebuilt, as when the zoom bucket changes.
                if (isDrawShape) {

                    // The fill puts an alpha byte before the shape's six-digit colour, and the
                    // stroke uses the colour without alpha. A colour that is not six hex digits
                    // makes parseColor throw, and the catch skips the shape.
                    String color = "#73" + shape.getColor();
                    Log.d(TAG, "drawShape  color = " + color + " type = " + shape.getType());

                    if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON)) {
                        PolygonOptions opt = new PolygonOptions();
                        for (MapPoint mapPoint : ((PolygonShape) shape).getPaths()) {
                            opt.add(new LatLng(mapPoint.getLat(), mapPoint.getLng()));
                        }
                        opt.fillColor(Color.parseColor(color));
                        opt.strokeColor(Color.parseColor("#" + shape.getColor()));
                        opt.strokeWidth(2);

                        map.addPolygon(opt);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
                        CircleOptions circleOpt = new CircleOptions();
                        circleOpt.center(new LatLng(((CircleShape) shape).getCenter().getLat(), ((CircleShape) shape).getCenter().getLng()));
                        circleOpt.radius(((CircleShape) shape).getRadius());
                        circleOpt.fillColor(Color.parseColor(color));
                        circleOpt.strokeColor(Color.parseColor("#" + shape.getColor()));
                        circleOpt.strokeWidth(2);

                        map.addCircle(circleOpt);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
                        PolygonOptions opt = new PolygonOptions();
                        for (MapPoint mapPoint : ((RectangleShape) shape).getBounds()) {
                            opt.add(new LatLng(mapPoint.getLat(), mapPoint.getLng()));
                        }
                        opt.fillColor(Color.parseColor(color));
                        opt.strokeColor(Color.parseColor("#" + shape.getColor()));
                        opt.strokeWidth(2);
                        map.addPolygon(opt);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYLINE)) {

                        PolylineOptions opt = new PolylineOptions();
                        opt.color(Color.parseColor("#" + shape.getColor()));
                        opt.width(3);

                        for (MapPoint mapPoint : ((PolylineShape) shape).getPaths()) {
                            opt.add(new LatLng(mapPoint.getLat(), mapPoint.getLng()));
                        }

                        map.addPolyline(opt);
                    }

                }

                if (!TextUtils.isEmpty(shape.getTitle())) {
                    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View convertView = inflater.inflate(R.layout.shape_legend_layout, null);

                    TextView tv_legend = (TextView) convertView.findViewById(R.id.tv_legend);

                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // The title text size follows the publication zoom buckets; bucket 0 uses the
                    // smallest size.
                    int curentZoom = (int) getZoomLevel(true);
                    switch (curentZoom) {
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

                    // The "shape|id" snippet is how the click listener recognises a title marker
                    // and finds its shape.
                    MarkerOptions op = new MarkerOptions()
                            .position(new LatLng(shape.getLatCenter(), shape.getLngCenter()))
                            .snippet("shape|" + shape.getId())
                            .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mActivity, convertView, lp)));

                    Marker marker = map.addMarker(op);

                    //shape marker list
                    shapeMarkerList.put("" + shape.getId(), marker);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    public void showCount(boolean isShow) {
        // Each incoming item adds one to the badge; false, used when the panel opens, resets it to
        // zero.
        if (isShow) {
            count++;

            tvCount.setVisibility(View.VISIBLE);
            tvCount.setText(String.valueOf(count));
        } else {
            count = 0;
            tvCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // map must be set before initMapView, which uses it throughout.
        map = googleMap;
        initMapView();
    }

    private void setupMapType(int maptype) {

        // The old value is read first because VALIDATE is not a base map type and puts it back at
        // the end.
        final int oldtype = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
        PreferenceUtils.saveInt("MAP_TYPE", maptype, mActivity);
        switch (maptype) {
            case MapTypeDialog.VALIDATE:
                //Aucune Tile: only toggles the parcel overlay, then restores the saved type
                if (!MapTypeDialog.switchParcOn) {
                    if (parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    }
                } else {
                    if (MapTypeDialog.switchParcOn && parceling == false && tilingParc == false) {

                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;

                    }
                }
                PreferenceUtils.saveInt("MAP_TYPE", oldtype, mActivity);
                break;
            // The four Google base types (plan, satellite, hybrid, relief) follow one pattern:
            // remove the "geo" and "parc" overlays, match the "pc" overlay to the dialog switch,
            // then set and save the base type.
            case MapTypeDialog.PLAN:
                //Google Map:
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
                        if (MapTypeDialog.switchParcOn && parceling == false) {

                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                    .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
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
                        if (MapTypeDialog.switchParcOn && parceling == false) {

                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                    .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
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
                        if (MapTypeDialog.switchParcOn && parceling == false) {

                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                    .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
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
                        if (MapTypeDialog.switchParcOn && parceling == false) {

                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                    .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;

                        }
                    }
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_TERRAIN, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                break;
            case MapTypeDialog.IGN:
                //"geo" tile overlay under an empty base map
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
                            if (parceling == false) {
                                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                        .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                                parceling = true;

                            }
                            // In IGN mode the parcel overlay is raised to z-index 1, above the
                            // "geo" overlay at -1, under an empty base map.
                            mTileOverlayPC.setZIndex(1);
                        }
                    }
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);

                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1);
                    tiling = true;
                }
                break;
            case MapTypeDialog.PARCELLES:
                //"parc" tile overlay under an empty base map
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    // PARCELLES removes every overlay, including the parcel overlay, and shows
                    // only the "parc" tiles on an empty base.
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
                    mTileOverlayParc.setZIndex(-1);
                    tilingParc = true;
                }
                break;
        }

        // Saves the final parcel state so initMapView restores it next time.
        PreferenceUtils.saveBoolean("MAP_PARACELING", parceling, mActivity);

    }

    private void showMapType() {
        // The dialog gets the current parcel state and saved type to show as selected; its choice
        // goes to setupMapType.
        MapTypeDialog typeDialog = new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
            @Override
            public void onSelected(int mapType) {
                setupMapType(mapType);
            }
        }, NPConstants.FROM_MAP_LIVE, parceling, PreferenceUtils.getInt("MAP_TYPE", -1, mActivity));
        typeDialog.show();
    }

    private List<Publications> multipleMarker(String lat, String longi) {
        Log.d("multiple marker", "begin");
        List<Publications> markerSamePosList = new ArrayList();
        // Half-width of 0.01 km. Latitude uses about 111.1 km per degree; longitude is scaled by
        // the cosine of the field latitude, the last camera target, not the tapped marker's
        // latitude. At latitude 48, cos is about 0.669, giving about 74.5 km per degree, so the
        // box is about 0.00009 by 0.000134 degrees.
        double raidus = 0.01;//km
        double longDegrees = 111.32; // each longitude degree has 111.32 km (at the equator) , varies as you get closer to the poles
        double kmInLongitudeDegree = longDegrees * (Math.cos(latitude / 180.0 * Math.PI)); // 111.32 x Cosine (Latitude)
        double deltLatDegree = raidus / 111.1;
        double deltLongDegree = raidus / kmInLongitudeDegree;
        double minLati = Double.valueOf(lat) - deltLatDegree;
        double maxLati = Double.valueOf(lat) + deltLatDegree;
        double minLongi = Double.valueOf(longi) - deltLongDegree;
        double maxLongi = Double.valueOf(longi) + deltLongDegree;
        int j = 0;
        for (Map.Entry<String, Publications> entry : mediaMapList.entrySet()) {
            // Every publication in mediaMapList is tested, and the tapped one is included when it
            // is a publication, so a lone marker gives a list of one.
            if (Double.valueOf(entry.getValue().getLati()) <= maxLati &&
                    Double.valueOf(entry.getValue().getLati()) >= minLati &&
                    Double.valueOf(entry.getValue().getLongi()) <= maxLongi &&
                    Double.valueOf(entry.getValue().getLongi()) >= minLongi
                    ) {
                markerSamePosList.add(j, entry.getValue());
                j++;
            }
        }
        Log.d("multiple marker", "end");
        return markerSamePosList;
    }

    private void showListMarker(List<Publications> markerSamePosList) {
        Log.d("show list marker", "begin");
        ListMarkerDialog listMarkerDialog = new ListMarkerDialog(mActivity, markerSamePosList);
        listMarkerDialog.show();
    }

    private class SendMessageDoInBackround extends AsyncTask<Void, Void, Void> {
        /**
         * response is preset to code 400 in onPreExecute, so runPostExecute does not mistake a
         * request that never ran for the 403 chat-limit case.
         */
        private String postCommentText;
        private WebResponse response;
        private Discussion discussion;
        private Intent intent;
        private WebResponse response1;
        /**
         * Allows one repost after a renewed login; a second 401 ends without another attempt.
         */
        private boolean retried;

        public SendMessageDoInBackround(String postCommentText) {
            this.postCommentText = postCommentText;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {

                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.messages_url_post);
                JSONObject data = new JSONObject();

                // A fresh UUID is sent as guid with each attempt.
                String identifer = UUID.randomUUID().toString();

                data.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
                data.put("create_time", DateUtils.getCurrentFrDateTime());
                data.put("guid", identifer);

                // Blocking call on the task's thread; response is overwritten by the retry, if one
                // runs.
                response = BaseWebService.getInstance().post(url, data.toString());
                switch (response.code) {

                    case 200:

                        JSONObject jsonObject = new JSONObject(response.content);

                        if (jsonObject.has("message")) {
                            JSONObject jObj = jsonObject.getJSONObject("message");
                            discussion = DataParseUtils.parseLoungeMessage(jObj);
                        }

                        break;

                    case 401:

                        // Without saved credentials the session is dropped and the user is logged
                        // out on the UI thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            break;
                        } else {
                            String url1;
                            // With saved credentials the login is replayed, through the social
                            // login or the email login; either response is handled below.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }
                        }

                        // Code 503 closes the activity and opens the maintenance screen in a new,
                        // cleared task.
                        if (response1.code == 503) {

                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (response1.code == 200) {
                            if (!TextUtils.isEmpty(response1.content)) {
                                DataParseUtils.saveUserProfileData(response1.content, mActivity);

                                // Retry the post once the session has been renewed
                                if (!retried) {
                                    retried = true;
                                    // Reposts the same text on this background thread now that the
                                    // profile and session are saved.
                                    getWebserviceDetails();
                                }

                            }
                        } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            showToast(response1.content);

                        }

                        break;
                    case 503:

                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }
        }

        public void runPostExecute() {
            // Only a parsed server message with content counts as sent. It is appended to the list
            // and written to the front of the cache file from the raw response.
            if (discussion != null && !TextUtils.isEmpty(discussion.getContent())) {
                comment_ediitext.setText("");
                no_data_tv.setVisibility(View.GONE);
                lsDiscussion.setVisibility(View.VISIBLE);
                listDiscussion.add(discussion);
                if (adapter == null) {
                    adapter = new LiveDiscussionAdapter(mActivity, listDiscussion);
                    lsDiscussion.setAdapter(adapter);
                } else {
                    adapter.refill(listDiscussion);
                }
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(adapter.getCount() - 1);
                    }
                });

                String json = loadJsonFile("live_" + loungeID);

                try {
                    JSONObject json_new = new JSONObject(response.content);
                    if (json_new.has("message")) {
                        JSONObject data = json_new.getJSONObject("message");

                        data.put("type", "message");
                        JSONArray array = new JSONArray();
                        array.put(data);

                        // Prepend the new message to the cached live history
                        if (!TextUtils.isEmpty(json)) {
                            JSONArray jsonArray = new JSONArray(json);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                array.put(jsonArray.getJSONObject(i));
                            }
                        }
                        writeJsonfile("live_" + loungeID, array.toString());
                    }
                } catch (Exception e) {

                }
            } else if (response.code == 403) {

                showToast(R.string.chasse_discussion_limit_chat);
                comment_ediitext.setText("");
                comment_ediitext.setHint(R.string.chasses_chat_hint_limit_chat);

                MesLounges huntObject = HuntDB.getInstance().get(loungeID);
                if (huntObject != null) {
                    huntObject.setAllowAddChat(0);
                    HuntDB.getInstance().update(huntObject);
                }
            }
        }

    }

    private class GetShapeInBackground extends AsyncTask<Void, Integer, Void> {
        public GetShapeInBackground() {
        }

        @Override
        protected void onPreExecute() {
            // isLoading blocks the reload timer until shapes are drawn, or until the task is
            // cancelled.
            isLoading = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isAdded()) getWebserviceDetails();
            return null;
        }

        @Override
        protected void onCancelled() {
            isLoading = false;
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isAdded()) {
                progressBar.setVisibility(View.GONE);
                isLoading = false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (isAdded() && !this.isCancelled()) {
                boolean isDrawShape = true;
                Marker marker;
                // The id from publishProgress is looked up again in shapes on the UI thread.
                int shapeId = shapes.get(values[0]).getId();
                // An existing title marker means the geometry is already on the map, so only the
                // title is rebuilt for the new zoom bucket.
                if (shapeMarkerList.containsKey("" + shapeId)) {
                    marker = shapeMarkerList.get("" + shapeId);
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
                    // Shapes use only the person/group filter; category, date and keyword filters
                    // do not apply to them.
                    isFilterOn = PreferenceUtils.getBoolean("filter_value", false, mActivity);
                    ArrayList<Shape> shapeList;

                    if (isFilterOn) {
                        String groups = null;
                        String hunts = null;
                        String persons = null;
                        boolean moiFilter = false;
                        boolean amisFilter = false;

                        if (isFilterOn) {
                            groups = getIds(PreferenceUtils.getString("group_filter_value", null, mActivity));
                            hunts = getIds(PreferenceUtils.getString("hunt_filter_value", null, mActivity));
                            persons = getIds(PreferenceUtils.getString("person_filter_value", null, mActivity));
                            moiFilter = PreferenceUtils.getBoolean("moi_displayshare", false, mActivity);
                            amisFilter = PreferenceUtils.getBoolean("amis_displayshare", false, mActivity);
                            // A person/group filter with no group, no hunt and neither "me" nor
                            // "friends" selected shows no shapes.
                            if (TextUtils.isEmpty(groups) && !amisFilter && !moiFilter && TextUtils.isEmpty(hunts))
                                return;
                        }

                        // Unlike the publication queries, this one takes the corners as swLat,
                        // swLng, neLat, neLng.
                        shapeList = db.getAllShapeOnMapFilter(Double.parseDouble(sw_Lat), Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lat), Double.parseDouble(ne_Lng), moiFilter, amisFilter, groups, hunts, persons);
                    } else {
                        shapeList = db.getAllShapeOnMapFilter(Double.parseDouble(sw_Lat), Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lat), Double.parseDouble(ne_Lng), false, false, null, null, null);
                    }

                    if (shapeList != null && shapeList.size() > 0) {
                        float zoom = getZoomLevel(true);
                        for (Shape shape : shapeList) {
                            if (shape != null) {
                                if (!shapeMarkerList.containsKey("" + shape.getId())) {
                                    // New shapes are stored with the current bucket before
                                    // publishProgress, so the UI thread finds them in shapes.
                                    shape.zoomLevel = zoom;
                                    shapes.put(shape.getId(), shape);
                                    publishProgress(shape.getId());
                                    try {
                                        // The 50 ms pause spreads the drawing over many UI-thread
                                        // turns, so the map stays responsive.
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Already drawn: redraw only when the zoom level changed
                                    Shape mShape = shapes.get(shape.getId());
                                    // An already drawn shape is redrawn only when the zoom bucket
                                    // changed.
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

    public class LiveDiscussionAdapter extends ArrayAdapter<Object> {
        private ArrayList<Object> items;
        private LayoutInflater inflater;

        public LiveDiscussionAdapter(Context context, ArrayList<Object> items) {
            // Resource id 0 is passed because getView inflates its own layouts.
            super(context, 0, items);
            this.items = items;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void refill(ArrayList<Object> newList) {
            // Every caller passes listDiscussion itself, so this mainly triggers
            // notifyDataSetChanged.
            this.items = newList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = items.get(position);
            Object previousItem = null;
            if(position > 0)
                previousItem = items.get(position - 1);

            if (item == null) {
                return convertView;
            } else if (item instanceof Publications) {
                final Publications publications = (Publications) item;
                PublicationViewHolder holder = null;
                // A recycled row built for the other item type is not reused; a new row of the
                // right layout is inflated.
                if (convertView == null || convertView.getTag() instanceof DiscussionViewHolder) {
                    convertView = inflater.inflate(R.layout.live_publication_item, null);
                    holder = new PublicationViewHolder();
                    holder.image = (ImageView) convertView.findViewById(R.id.image);
                    holder.username_tv = (TextView) convertView.findViewById(R.id.username_tv);
                    holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                    holder.time = (TextView) convertView.findViewById(R.id.time);
                    holder.ll_obs = (LinearLayout) convertView.findViewById(R.id.ll_obs);
                    holder.tv_obs = (TextView) convertView.findViewById(R.id.tv_obs);
                    holder.ll_obs_attachments = (LinearLayout) convertView.findViewById(R.id.ll_obs_attachments);
                    holder.ll_obs_content = (LinearLayout) convertView.findViewById(R.id.ll_obs_content);
                    holder.ll_title = (LinearLayout) convertView.findViewById(R.id.ll_title);
                    holder.line = convertView.findViewById(R.id.line);
                    holder.header = (TextView) convertView.findViewById(R.id.txt_title);
                    holder.ll_root = (RelativeLayout)convertView.findViewById(R.id.publication_item);
                    holder.post_layout = (RelativeLayout)convertView.findViewById(R.id.post_layout);
                    holder.post_image = (ImageView)convertView.findViewById(R.id.post_image);
                    holder.title_photo = (TextView)convertView.findViewById(R.id.title_photo);

                    holder.username_tv.setTypeface(helevita_bold);
                    holder.desc_tv.setTypeface(helevita_regular);
                    holder.time.setTypeface(helevita_regular);
                    holder.tv_obs.setTypeface(helevita_regular);
                    holder.header.setTypeface(helevita_regular);
                    holder.title_photo.setTypeface(helevita_regular);
                    convertView.setTag(holder);
                } else {
                    holder = (PublicationViewHolder) convertView.getTag();
                }

                // A new click listener is set on each bind, so a recycled row opens the
                // publication it now shows.
                holder.ll_root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PostDetaiFragment frag = PostDetaiFragment.getInstance(publications, null, loungeObject, NPConstants.FROM_MAP_LIVE, false);
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, frag, "DetailFragment").commit();
                    }
                });

                holder.ll_title.setVisibility(View.GONE);
                holder.line.setVisibility(View.GONE);

                // The section header is shown only where the item type changes
                if(previousItem != null) {
                    if (previousItem instanceof Publications) {
                        holder.ll_title.setVisibility(View.GONE);
                        holder.line.setVisibility(View.VISIBLE);
                    } else {
                        holder.ll_title.setVisibility(View.VISIBLE);
                        holder.line.setVisibility(View.GONE);
                    }
                }else{
                    holder.ll_title.setVisibility(View.VISIBLE);
                    holder.line.setVisibility(View.GONE);
                }

                String imagePath = publications.getOwnerProfilePicture();
                if (!TextUtils.isEmpty(imagePath)) {
                    imagePath = BaseWebService.getBaseImageUrl() + imagePath;
                    holder.image.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(imagePath, holder.image, options_avatar);
                }else{
                    holder.image.setVisibility(View.GONE);
                }

                String firstName = publications.getOwnerFirstName();
                String lastName = publications.getOwnerLastName();
                String fullName = "";
                if (!TextUtils.isEmpty(firstName)) {
                    fullName = firstName;
                }

                if (!TextUtils.isEmpty(lastName)) {
                    fullName = fullName + " " + lastName;
                }
                if (!TextUtils.isEmpty(fullName)) {
                    holder.username_tv.setText(fullName);
                } else {
                    holder.username_tv.setText("");
                }

                if (publications.getContent() != null) {
                    String content = publications.getContent();
                    // Line breaks become <br/> before Java escapes are undone and the HTML is
                    // rendered, so multi-line posts keep their breaks.
                    content = content.replaceAll("\n", "<br/>");
                    holder.desc_tv.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(content)));
                }

                // Any media path shows the photo or video placeholder; a type other than photo is
                // shown as video.
                if(publications.getMediaPath() != null && publications.getMediaPath().length() > 0) {
                    if (publications.getMediaType().equals(Publications.PHOTO_TYPE)) {
                        holder.post_image.setImageResource(R.drawable.icon_photo);
                        holder.title_photo.setText(mActivity.getString(R.string.live_txt_photo));
                    }
                    else {
                        holder.post_image.setImageResource(R.drawable.icon_video);
                        holder.title_photo.setText(mActivity.getString(R.string.live_txt_video));
                    }

                    holder.post_layout.setVisibility(View.VISIBLE);
                }else{
                    holder.post_layout.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(publications.getCreated())) {
                    // Server timestamps are parsed with a numeric time zone and shown as
                    // day-month-year hours:minutes.
                    long createdDate = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", publications.getCreated());
                    String time = DateUtils.longToStringDateTime("dd-MM-yyyy HH:mm", createdDate);
                    holder.time.setText(time);
                }

                if (publications.getObservation() != null && publications.getObservation().size() > 0) {
                    holder.ll_obs.setVisibility(View.VISIBLE);
                    holder.ll_obs_content.setVisibility(View.VISIBLE);

                    // Only the first observation is shown. Its tree entries are joined with " / ",
                    // so ["a","b","c"] gives "a / b / c".
                    Observation observation = publications.getObservation().get(0);

                    String obsText = "";
                    int treesSize = observation.trees.size();
                    for (int i = 0; i < treesSize; i++) {
                        if (i == treesSize - 1) {
                            obsText += observation.trees.get(i);
                        } else {
                            obsText += observation.trees.get(i) + " / ";
                        }
                    }

                    if (!TextUtils.isEmpty(obsText)) {
                        holder.tv_obs.setText(obsText);
                        if (observation.attachments.size() > 0) {
                            // Attachment rows are rebuilt from scratch each time there are any,
                            // one text view per key and value pair.
                            holder.ll_obs_content.removeAllViews();
                            holder.ll_obs_attachments.setVisibility(View.VISIBLE);
                            for (Map.Entry<String, String> entry : observation.attachments.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                TextView tv = new TextView(mActivity);
                                tv.setText(Html.fromHtml(mActivity.getString(R.string.obs_live_hunt, key, value)));
                                holder.ll_obs_content.addView(tv);
                            }
                        } else {
                            holder.ll_obs_attachments.setVisibility(View.GONE);
                        }
                    } else {
                        holder.ll_obs.setVisibility(View.GONE);
                        holder.ll_obs_content.setVisibility(View.GONE);
                    }
                } else {
                    holder.ll_obs.setVisibility(View.GONE);
                    holder.ll_obs_content.setVisibility(View.GONE);
                }

            } else if (item instanceof Discussion) {
                Discussion discussion = (Discussion) item;
                DiscussionViewHolder holder = null;
                if (convertView == null || convertView.getTag() instanceof PublicationViewHolder) {
                    convertView = inflater.inflate(R.layout.live_discussion_item, null);
                    holder = new DiscussionViewHolder();
                    holder.image = (ImageView) convertView.findViewById(R.id.dis_image);
                    holder.username_tv = (TextView) convertView.findViewById(R.id.dis_username_tv);
                    holder.desc_tv = (TextView) convertView.findViewById(R.id.dis_desc_tv);
                    holder.time = (TextView) convertView.findViewById(R.id.dis_time);
                    holder.ll_title = (LinearLayout) convertView.findViewById(R.id.ll_title);
                    holder.line = convertView.findViewById(R.id.line);
                    holder.header = (TextView) convertView.findViewById(R.id.txt_title);

                    holder.username_tv.setTypeface(helevita_bold);
                    holder.desc_tv.setTypeface(helevita_regular);
                    holder.time.setTypeface(helevita_regular);
                    holder.header.setTypeface(helevita_regular);
                    convertView.setTag(holder);
                } else {
                    holder = (DiscussionViewHolder) convertView.getTag();

                }

                holder.ll_title.setVisibility(View.GONE);
                holder.line.setVisibility(View.GONE);
                if(previousItem != null) {
                    if (previousItem instanceof Discussion) {
                        holder.ll_title.setVisibility(View.GONE);
                        holder.line.setVisibility(View.VISIBLE);
                    } else {
                        holder.ll_title.setVisibility(View.VISIBLE);
                        holder.line.setVisibility(View.GONE);
                    }
                }else{
                    holder.ll_title.setVisibility(View.VISIBLE);
                    holder.line.setVisibility(View.GONE);
                }

                String imagePath = discussion.getOwnerProfilePicture();
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + imagePath, holder.image, options_avatar);

                // The literal text "null" is treated as a missing name.
                if (!TextUtils.isEmpty(discussion.getOwnerFullName()) && !discussion.getOwnerFullName().equals("null")) {
                    holder.username_tv.setText(discussion.getOwnerFullName());
                }
                holder.desc_tv.setText(StringEscapeUtils.unescapeJava(discussion.getContent()));

                if (!TextUtils.isEmpty(discussion.getCreated())) {
                    long createdDate = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", discussion.getCreated());
                    String time = DateUtils.longToStringDateTime("dd-MM-yyyy HH:mm", createdDate);
                    holder.time.setText(time);
                }
            }

            return convertView;
        }

        class PublicationViewHolder {
            ImageView image;
            TextView username_tv;
            TextView desc_tv;
            TextView time;
            TextView header;

            LinearLayout ll_obs;
            TextView tv_obs;
            LinearLayout ll_obs_attachments;
            LinearLayout ll_obs_content;
            LinearLayout ll_title;
            View line;

            RelativeLayout ll_root;
            RelativeLayout post_layout;
            ImageView post_image;
            TextView title_photo;
        }

        class DiscussionViewHolder {
            ImageView image;
            TextView username_tv;
            TextView desc_tv;
            TextView time;
            TextView header;
            LinearLayout ll_title;
            View line;
        }
    }

    class GetLiveDiscussion extends AsyncTask<Void, Void, ArrayList<Object>> {
        private WebResponse response;
        private boolean isShowLoading = false;
        private boolean reloadList = false;

        public GetLiveDiscussion(boolean isShowLoading, boolean reloadList) {
            this.isShowLoading = isShowLoading;
            this.reloadList = reloadList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            if (isShowLoading) {
                showProgressDialog(true);
            }
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params) {
            // Pages of 20. A reload starts at offset 0; a pull for older items uses the list size
            // as the offset.
            String url = "v2/hunts/" + loungeID + "/publication/discussion?limit=20&offset=";
            if (reloadList) {
                url += "0";
            } else {
                url += listDiscussion.size();
            }

            ArrayList<Object> tmp = new ArrayList<>();
            boolean connected = ConnectivityUtils.isConnected(mActivity);
            try {
                if (connected) {
                    // Only items with a known type are kept, and the raw first page replaces the
                    // cache file, so the offline copy holds the newest page.
                    response = BaseWebService.getInstance().get(url);
                    if (response.code == 200) {
                        JSONArray array = new JSONArray(response.content);
                        int size = array.length();
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                JSONObject object = array.getJSONObject(i);
                                if (object.has("type")) {
                                    String type = object.getString("type");
                                    if (type.equalsIgnoreCase("publication")) {
                                        Publications item = DataParseUtils.parsePublication(object);
                                        tmp.add(item);
                                    } else if (type.equalsIgnoreCase("message")) {
                                        Discussion item = DataParseUtils.parseLoungeMessage(object);
                                        tmp.add(item);
                                    }
                                }
                            }
                        }

                        // Only the first page is cached for offline display
                        if (reloadList)
                            writeJsonfile("live_" + loungeID, response.content);
                    }
                }
            } catch (Exception e) {
            }

            return tmp;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            super.onPostExecute(result);
            showProgressDialog(false);
            lsDiscussion.onRefreshComplete();
                if (result != null) {
                    if (result.size() > 0) {
                        no_data_tv.setVisibility(View.GONE);
                        lsDiscussion.setVisibility(View.VISIBLE);
                        if (reloadList)
                            listDiscussion.clear();
                        // The page is reversed and inserted at the front. For a list [c, d] and an
                        // older page [b, a], the result is [a, b, c, d].
                        Collections.reverse(result);
                        listDiscussion.addAll(0, result);
                        if (adapter == null) {
                            adapter = new LiveDiscussionAdapter(mActivity, listDiscussion);
                            lsDiscussion.setAdapter(adapter);
                        } else {
                            adapter.refill(listDiscussion);
                        }


                        // After a reload the list scrolls to the newest item; after loading older
                        // items it scrolls to the top, where they were added.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                if(reloadList)
                                    listView.setSelection(adapter.getCount() - 1);
                                else {
                                    listView.setSelection(0);
                                }
                            }
                        });
                    }else{
                        // A successful reload with no items empties the list and shows the no-data
                        // text.
                        if (reloadList && response.code == 200) {
                            listDiscussion.clear();
                            try {
                                if (adapter == null) {
                                    adapter = new LiveDiscussionAdapter(mActivity, listDiscussion);
                                    lsDiscussion.setAdapter(adapter);
                                } else {
                                    adapter.refill(listDiscussion);
                                }
                                no_data_tv.setVisibility(View.VISIBLE);
                                lsDiscussion.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    if (reloadList && response.code == 200) {
                        listDiscussion.clear();
                        try {
                            if (adapter == null) {
                                adapter = new LiveDiscussionAdapter(mActivity, listDiscussion);
                                lsDiscussion.setAdapter(adapter);
                            } else {
                                adapter.refill(listDiscussion);
                            }
                            no_data_tv.setVisibility(View.VISIBLE);
                            lsDiscussion.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        }
    }

    class GetLiveDiscussionInLocal extends AsyncTask<Void, Void, ArrayList<Object>> {
        @Override
        protected ArrayList<Object> doInBackground(Void... params) {
            // Reads the newest-first file written by the socket, send and reload paths; a bad file
            // gives an empty list.
            String json = loadJsonFile("live_" + loungeID);
            ArrayList<Object> tmp = new ArrayList<>();
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONArray array = new JSONArray(json);
                    int size = array.length();
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            JSONObject object = array.getJSONObject(i);
                            if (object.has("type")) {
                                String type = object.getString("type");
                                if (type.equalsIgnoreCase("publication")) {
                                    Publications item = DataParseUtils.parsePublication(object);
                                    tmp.add(item);
                                } else if (type.equalsIgnoreCase("message")) {
                                    Discussion item = DataParseUtils.parseLoungeMessage(object);
                                    tmp.add(item);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            return tmp;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            super.onPostExecute(result);
            showProgressDialog(false);
            if (result != null) {
                if (result.size() > 0) {
                    no_data_tv.setVisibility(View.GONE);
                    lsDiscussion.setVisibility(View.VISIBLE);
                    // The cached history replaces the list, reversed to oldest first, with a new
                    // adapter.
                    listDiscussion.clear();
                    Collections.reverse(result);
                    listDiscussion.addAll(result);
                    adapter = new LiveDiscussionAdapter(mActivity, listDiscussion);
                    lsDiscussion.setAdapter(adapter);
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(adapter.getCount() - 1);
                        }
                    });
                }
            }

            // Refresh the cached list from the server when online
            if (ConnectivityUtils.isConnected(mActivity))
                new GetLiveDiscussion(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else{
                // Offline with nothing cached, the no-data text is shown.
                if(listDiscussion.size() == 0) {
                    no_data_tv.setVisibility(View.VISIBLE);
                    lsDiscussion.setVisibility(View.GONE);
                }
            }
        }
    }

    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected List<Address> doInBackground(String... locationName) {
            // Creating an instance of Geocoder class
            Geocoder geocoder = new Geocoder(getActivity());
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
                // Each active tile overlay is removed and added again before the camera moves.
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

                if (parceling){
                    mTileOverlayPC.remove();
                    mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                }

                Address address = addresses.get(0);
                latLng = new LatLng(address.getLatitude(), address
                        .getLongitude());
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                // The radius is read from the camera as it is when the call runs, and the
                // animation has only started, so the check uses the previous view.
                long radiusThreshold = Utils.getRadius(map);
                if (radiusThreshold < 200000) {
                    isNeedLoadingIndicator = true;
                    if (mHandler != null)
                        mHandler.removeCallbacks(mUpDateMediaTimerTask);

                    mHandler = new Handler();
                    mHandler.postDelayed(mUpDateMediaTimerTask, 3000);
                }
            }
        }
    }

    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records where the finger went down, so the drag distance can be measured on
                    // release.
                    mMapIsTouched = true;
                    startX = ev.getX();
                    startY = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    mMapIsTouched = false;
                    deltaX = Math.abs(ev.getX() - startX);
                    deltaY = Math.abs(ev.getY() - startY);

                    // In the centred or compass mode, a drag of 30 px or more on either axis
                    // returns to free mode. Leaving compass mode stops the sensor and flattens the
                    // camera around its current centre.
                    if ((viewMode == 1 || viewMode == 2) && mMapIsMoving && (deltaX >= 30 || deltaY >= 30)) {

                        Logger.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " viewMode = " + viewMode);
                        mMapIsMoving = false;
                        isTriggerMyPosition = true;
                        Logger.i(TAG, "updateCamera");
                        if (viewMode == 2) {
                            unregisterSensor();
                            updateCamera(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, 0, 0);
                        }
                        viewMode = 0;
                        ivMyLocation.setImageResource(R.drawable.carte_ic_ressentrer);
                    } else {

                        boolean mMapIsMoved = false;
                        // In free mode, only a drag longer than 90 px across or 100 px down
                        // restarts the reload timer. For example, dx 95 and dy 20 count as a move,
                        // and since neither passes the 120 or 150 px limits, it reloads without
                        // the progress bar.
                        if (deltaX > 90 || deltaY > 100)
                            mMapIsMoved = true;

                        Logger.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " mMapIsMoved = " + mMapIsMoved);
                        if (mMapIsMoved) {

                            if (deltaX > 120 || deltaY > 150)
                                isNeedLoadingIndicator = true;
                            else
                                isNeedLoadingIndicator = false;

                            long radiusThreshold = Utils.getRadius(map);
                            if (radiusThreshold < 200000) {
                                if (mHandler != null)
                                    mHandler.removeCallbacks(mUpDateMediaTimerTask);

                                mHandler = new Handler();
                                mHandler.postDelayed(mUpDateMediaTimerTask, 3000);
                            }
                        }
                    }
                    // Cleared after every release, so the next gesture starts without movement.
                    mMapIsMoving = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    mMapIsMoving = true;
                // ACTION_MOVE falls through to the empty default case.
                default:
                    break;
            }
            // The touch still goes on to the map and the other children; the wrapper only watches.
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void callLiveDiscussionFragment() {
        Bundle args = new Bundle();
        // Uses the same argument keys as getInstance, so the discussion fragment reads them the
        // same way.
        args.putInt("chasseID", loungeObject.getLoungeId());
        args.putParcelable("chasseObject", loungeObject);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        HMapDiscussionFragment fg = new HMapDiscussionFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "HMapDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private class GetMediaLocal extends AsyncTask<Void, String, Void> {
        // Progress value that asks the UI thread to clear and redraw the map base layers
        private final String RESET_MAP = "-1";
        private boolean isResetMap = false;
        /**
         * Set to false when the person/group filter is on but nothing is selected; the "no filter
         * selected" text then shows and shapes are skipped.
         */
        private boolean isSelectedFilter = true;

        public GetMediaLocal(boolean resetMap) {
            isResetMap = resetMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            long radiusThreshold = Utils.getRadius(map);
            if (radiusThreshold < 200000) {
                // Frees memory before drawing only when the view is close enough for markers to be
                // drawn.
                freeMemory(false);
            }
            if (isNeedLoadingIndicator)
                progressBar.setVisibility(View.VISIBLE);
            // On a reset the collections are cleared here on the UI thread, before the background
            // work starts.
            if (isResetMap) {
                // Clearing here, on the UI thread, before doInBackground starts, means no marker
                // from an earlier task can be found again after the reset.
                markerList.clear();
                mediaMapList.clear();
                shapes.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (HMapFragment.this.isAdded()) {
                    getWebserviceDetails();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // A cancelled task hides the progress bar and leaves isLoading as it was.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!HMapFragment.this.isAdded()) {
                return;
            }

            if (isCancelled()) {
                return;
            }


            progressBar.setVisibility(View.GONE);

            // isLoading is reset here because a reload may have started while shapes were still
            // loading.
            tvNoFilterSelected.setVisibility(isSelectedFilter ? View.GONE : View.VISIBLE);
            isLoading = false;

            if (isSelectedFilter) {
                if (isCancelled())
                    return;

                // Shapes are loaded only after the publications, and only when a filter selection
                // exists.
                new GetShapeInBackground().executeOnExecutor(THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (isCancelled()) {
                return;
            }
            String postId = values[0];
            if (postId.equalsIgnoreCase(RESET_MAP)) {
                // map.clear() also removes the tile overlays, the radius circle and the shape
                // geometry, which is why the active overlays are added again below and the shape
                // marker registry is emptied.
                map.clear();
                shapeMarkerList.clear();
                if (tiling) {
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1);
                }

                if (tilingParc) {
                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                    mTileOverlayParc.setZIndex(-1);
                }

                if (parceling){
                    mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                }

                long radiusThreshold = Utils.getRadius(map);
                // Legend visibility is recalculated before any marker of this load is drawn.
                isShowLegend = (radiusThreshold <= 550) ? true : false;
                if (radiusThreshold < 200000)
                    drawCircleOnMap();
            } else {
                Publications mediaPost = mediaMapList.get(postId);
                // The publication is already in mediaMapList, because the background loop stores
                // it before publishing its id.
                setUpMapMarker(mediaPost);
            }
        }

        public void getWebserviceDetails() {
            try {
                if (isResetMap) {
                    // The collections were cleared in onPreExecute before the reset is
                    // published. Any marker published after this point is drawn on the freshly
                    // cleared map, never under the old one.
                    publishProgress(RESET_MAP);
                }

                ArrayList<CarteLocal> carteList;
                isFilterCategoryOn = PreferenceUtils.getBoolean(
                        "filter_category_enabled",
                        false, mActivity);
                isFilterOn = PreferenceUtils.getBoolean("filter_value",
                        false, mActivity);
                isFilterQuand = PreferenceUtils.getBoolean("filter_quand",
                        false, mActivity);

                // With no person/group, category or date filter, only the bounds and the keyword
                // limit the query.
                if (!isFilterOn && !isFilterCategoryOn && !isFilterQuand) {
                    // The query takes the corners as swLat, neLat, swLng, neLng, an order
                    // different from the shape query.
                    carteList = db.getAllPublicationsOnMap(
                            Double.parseDouble(sw_Lat),
                            Double.parseDouble(ne_Lat),
                            Double.parseDouble(sw_Lng),
                            Double.parseDouble(ne_Lng), search);
                } else {

                    boolean moiFilter = false;
                    boolean amisFilter = false;
                    long mFilterBegindate = 0;
                    long mFilterEnddate = 0;

                    String filteredGroupId = null;
                    String filteredHuntId = null;
                    String filteredFriendId = null;
                    String filterCategoryValue = null;
                    if (isFilterOn) {
                        filteredGroupId = PreferenceUtils.getString("group_filter_value", null, mActivity);
                        filteredGroupId = getIds(filteredGroupId);
                        filteredHuntId = PreferenceUtils.getString("hunt_filter_value", null, mActivity);
                        filteredHuntId = getIds(filteredHuntId);
                        filteredFriendId = PreferenceUtils.getString("person_filter_value", null, mActivity);
                        filteredFriendId = getIds(filteredFriendId);

                        moiFilter = PreferenceUtils.getBoolean("moi_displayshare", false, mActivity);
                        amisFilter = PreferenceUtils.getBoolean("amis_displayshare", false, mActivity);

                        // A person/group filter with nothing selected ends the load without
                        // drawing any publication.
                        if (TextUtils.isEmpty(filteredGroupId) && !amisFilter && !moiFilter && TextUtils.isEmpty(filteredHuntId)) {
                            isSelectedFilter = false;
                            return;
                        }
                    }

                    if (isFilterCategoryOn) {
                        filterCategoryValue = PreferenceUtils.getString(
                                "filter_category_value", null,
                                mActivity);
                    }

                    if (isFilterQuand) {
                        int time = PreferenceUtils.getInt("filter_time_value", -1, mActivity);
                        Calendar c = Calendar.getInstance();
                        // The calendar is set to the Europe/Paris zone, so "today", "yesterday"
                        // and month limits follow Paris days. Cases that set no end leave it at 0.
                        TimeZone tz = TimeZone.getTimeZone("Europe/Paris");
                        c.setTimeZone(tz);
                        switch (time) {
                            // Case 0 starts at today's midnight.
                            case 0:
                                mFilterBegindate = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                                break;
                            case 1:
                                // Case 1 covers all of yesterday, from 00:00 to 23:59.
                                c.add(Calendar.DATE, -1);
                                mFilterBegindate = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                                mFilterEnddate = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 23, 59, true);
                                break;
                            case 2:
                                // Case 2 starts on the first day of the current month.
                                mFilterBegindate = DateUtils.getFranceTimeMillis(1, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                                break;
                            case 3:
                                // Case 3 covers all of the previous month, ending on its last day
                                // from getActualMaximum.
                                c.add(Calendar.MONTH, -1);
                                int lastDay = c.getActualMaximum(Calendar.DATE);
                                mFilterBegindate = DateUtils.getFranceTimeMillis(1, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                                mFilterEnddate = DateUtils.getFranceTimeMillis(lastDay, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 23, 59, true);
                                break;
                            case 4:
                                // Cases 4 and 5 are this and last season, running from the first
                                // of July to the thirtieth of June of the next year.
                                int seasonYear = DateUtils.seasonYear(c);
                                mFilterBegindate = DateUtils.getFranceTimeMillis(1, Calendar.JULY, seasonYear, 0, 0, true);
                                mFilterEnddate = DateUtils.getFranceTimeMillis(30, Calendar.JUNE, seasonYear + 1, 23, 59, true);
                                break;
                            case 5:
                                int prevSeasonYear = DateUtils.seasonYear(c) - 1;
                                mFilterBegindate = DateUtils.getFranceTimeMillis(1, Calendar.JULY, prevSeasonYear, 0, 0, true);
                                mFilterEnddate = DateUtils.getFranceTimeMillis(30, Calendar.JUNE, prevSeasonYear + 1, 23, 59, true);
                                break;
                            case 6:
                                // Custom range stored as "<start>_<end>"
                                String duaration = PreferenceUtils.getString("tmp_filter_time_value", "", mActivity);
                                if (!TextUtils.isEmpty(duaration)) {
                                    // The custom range is two millisecond values joined by an
                                    // underscore; a value without an underscore makes substring
                                    // throw and ends the load in the outer catch.
                                    int pos = duaration.indexOf("_");
                                    mFilterBegindate = Long.parseLong(duaration.substring(0, pos));
                                    mFilterEnddate = Long.parseLong(duaration.substring(pos + 1, duaration.length()));
                                }
                                break;
                            case 7:
                                // Case 7 starts at midnight 30 days ago.
                                c.add(Calendar.DATE, -30);
                                mFilterBegindate = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                                break;
                        }
                    }
                    carteList = db.getAllPublicationsOnMapFilter(
                            Double.parseDouble(sw_Lat),
                            Double.parseDouble(ne_Lat),
                            Double.parseDouble(sw_Lng),
                            Double.parseDouble(ne_Lng), moiFilter, amisFilter,
                            filterCategoryValue, filteredGroupId,
                            filteredHuntId, filteredFriendId, search, mFilterBegindate, mFilterEnddate);
                }

                if (carteList != null && carteList.size() > 0) {
                    // One zoom bucket is used for the whole pass, so every marker of this load has
                    // the same size.
                    float zoomLev = getZoomLevel(true);
                    for (CarteLocal carte : carteList) {
                        // Checked before each item, so a superseded task stops quickly; markers it
                        // already drew stay on the map.
                        if (isCancelled()) {
                            return;
                        }
                        Publications media = DataParseUtils.parsePublicationOnMap(carte);
                        if (media != null) {
                            // New publications are stored and published. Known ones are published
                            // again only when their zoom bucket changed, so an unchanged view
                            // draws nothing new.
                            if (!mediaMapList.containsKey(media.getPostId())) {
                                media.setZoomlevel(zoomLev);
                                mediaMapList.put(media.getPostId(), media);
                                System.out.println("publishProgress post Id " + media.getPostId());
                                publishProgress(media.getPostId());
                                try {
                                    // The pauses (100 ms for new markers, 60 ms for resized ones)
                                    // spread marker drawing over many UI-thread turns.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Publications tmpMedia = mediaMapList.get(media.getPostId());
                                if (tmpMedia.getZoomlevel() != zoomLev) {
                                    tmpMedia.setZoomlevel(zoomLev);
                                    System.out.println("publishProgress post Id " + tmpMedia.getPostId());
                                    publishProgress(tmpMedia.getPostId());
                                    try {
                                        Thread.sleep(60);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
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

}
