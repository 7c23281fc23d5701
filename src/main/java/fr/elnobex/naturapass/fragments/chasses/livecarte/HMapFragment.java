package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.kyleduo.switchbutton.SwitchButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.jaldalia.widget.ScaleBarView;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live hunt map that also shows a chat and publication feed pushed over a socket. Incoming items
 * update both the feed list and a cached live JSON file per lounge.
 */
public class HMapFragment extends HMapBaseFragment implements View.OnClickListener, SensorEventListener,
        OnMapReadyCallback {

    public final static long DELAY_UPDATE = 3000L;
    public final static long FASTEST_INTERVAL = 1000L;

    private static final long UPDATE_INTERVAL = 5000;
    private Handler mHandler;
    private boolean isNeedLoadingIndicator = true;
    private LinearLayout comment_layout;
    private RelativeLayout bg_alpha;
    private View bg_transparent;
    private Location currentLocation;

    private int viewMode = 0;
    private boolean isOpen = false;

    private PullToRefreshListView lsDiscussion;
    private ListView listView;

    /**
     * Holds Discussion and Publications objects mixed together, in arrival order.
     */
    private ArrayList<Object> listDiscussion = new ArrayList<Object>();
    private InputMethodManager imm;
    private TextView no_data_tv;
    private EditText comment_ediitext;
    private ImageButton btn_messenger_send;
    private ProgressBar progressBar;
    private String loungeTag = null;
    private String currentUserID = "";
    private PublicationDB db;

    private ImageView btn_menu;
    private ImageView btn_rdv;
    private ImageView btn_refresh;
    private ImageView btn_zoom_in;
    private ImageView btn_zoom_out;
    private ImageView ivMyLocation;
    private RelativeLayout rl_menu;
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

    private double changedLat;
    private double changedLon;
    private LatLng latLng;
    private double latitude;
    private double longitude;
    private double userLat;
    private double userLon;
    private String ne_Lat;
    private String ne_Lng;
    private String sw_Lat;
    private String sw_Lng;

    private LinearLayout ll_scale_bar;
    private ScaleBarView scaleBarView;
    private Circle mCircle;
    private Marker mRadiusBottom;
    private Marker mRadiusTop;
    private float mDeclination;
    private SensorManager mSensorManager;
    private TouchableWrapper mTouchView;
    private GoogleMap map;
    private DisplayImageOptions markerEmpty;
    private DisplayImageOptions options_avatar;
    private DisplayImageOptions options_photo;
    private float startX;
    private float startY;

    /**
     * Keyed by post id, the same key markerList is checked with before a marker is added.
     */
    private HashMap<String, Publications> mediaMapList = new HashMap<>();
    private boolean isDestroyed = false;
    private HashMap<String, Marker> markerList = new HashMap<>();
    private boolean mMapIsTouched = false;
    private boolean mMapIsMoving = false;
    private boolean isLoading = false;
    private boolean isForceLoadData = true;
    private String TAG = HMapFragment.class.getName();
    private float deltaX = 0.0F;
    private float deltaY = 0.0F;
    private float zoomLevel = 18.0F;
    private float zoomLevelCompass = 18.0F;
    private String currentUserId = "";
    private boolean isTriggerMyPosition = false;
    private float[] mRotationMatrix = new float[16];
    private HashMap<Integer, Shape> shapes = new HashMap<>();
    private HashMap<String, Marker> shapeMarkerList = new HashMap<>();
    private GetMediaLocal getMediaLocalTask = null;
    private final String SHAPE_MARKER = "shape";
    private boolean isLocked = false;
    private boolean isShowLegend = true;
    private boolean isOnVRMode = false;
    private String search = "";
    private boolean isFirstLoadButton = true;
    private int filterCount = 0;
    private boolean tiling = false;
    private boolean parceling = false;
    private boolean tilingParc = false;

    private TileOverlay mTileOverlay, mTileOverlayPC, mTileOverlayParc;

    /**
     * Id of the last accepted chat message, used to drop an immediate repeat.
     */
    private String mLastMessageId = "";
    private boolean isShowDialogFragment = false;

    // Reloads map data when the map is idle and no load is running
    private Runnable mUpDateMediaTimerTask = new Runnable() {
        @Override
        public void run() {
            Logger.i("mUpDateMediaTimerTask ", "isForceLoadData = " + isForceLoadData + " mMapIsMoving= "
                    + mMapIsMoving + " isLoading = " + isLoading + " mMapIsTouched =" + mMapIsTouched);
            // Runs only when the map is still, untouched, the fragment is attached, and no load is
            // in progress. A skipped run is not rescheduled here.
            if (!mMapIsMoving && !mMapIsTouched && isAdded() && !isLoading) {
                // The force flag is consumed by the first run that passes the checks above.
                if (isForceLoadData) {
                    isForceLoadData = false;
                }
                loadMapData(false);
            }
        }
    };

    private boolean isNeedToReleaseSocket = false;
    private Socket mSocket;

    /**
     * Only logs the error. No retry or reconnect happens in this listener.
     */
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
            MesLounges mesLounges = HuntDB.getInstance().get(loungeID);
            // Chat is shown when the lounge is not in the local database, when chat display is
            // allowed, or when the user is an admin.
            if (mesLounges == null || mesLounges.getAllowshowChat() != 0 || mesLounges.getIsAdmin() != 0) {
                // Socket callbacks arrive off the main thread, so all view and list changes are
                // posted to the UI thread. This also keeps every change to listDiscussion and
                // adapter on that thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Assumes the first argument is a JSONObject. Any other payload fails the
                        // cast inside the UI runnable.
                        JSONObject data = (JSONObject) args[0];
                        System.out.println("HMapFragment ===> onNewMessage " + data.toString());
                        Discussion discussion = DataParseUtils.parseLoungeMessage(data);
                        // Drops messages the current user sent (ids compared without regard to
                        // case) and an immediate repeat of the last accepted message id. Only the
                        // single previous id is tracked, so an older duplicate would still be
                        // added.
                        if (discussion != null && !currentUserID.equalsIgnoreCase(discussion.getOwnerId())
                                && !mLastMessageId.equalsIgnoreCase(discussion.getMessageId())) {
                            mLastMessageId = discussion.getMessageId();
                            no_data_tv.setVisibility(View.GONE);
                            lsDiscussion.setVisibility(View.VISIBLE);
                            listDiscussion.add(discussion);
                            // The adapter is created on the first item from either listener and
                            // refilled afterwards. Both listeners share this one field.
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
                            // Refreshes the menu icon to match the open state after the count
                            // changes.
                            btn_menu.setImageResource(isOpen ? R.drawable.icon_menu_close : R.drawable.icon_menu_start);
                            //save to the live json file
                            String json = loadJsonFile("live_" + loungeID);
                            try {
                                // Messages and publications share one live file, so each entry
                                // carries a "type". An existing type from the server is kept.
                                if (!data.has("type")) {
                                    data.put("type", "message");
                                }
                                JSONArray array = new JSONArray();
                                array.put(data);

                                // A missing or empty file starts a new array that holds only this
                                // entry.
                                if (!TextUtils.isEmpty(json)) {
                                    JSONArray jsonArray = new JSONArray(json);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        array.put(jsonArray.getJSONObject(i));
                                    }
                                }
                                // The file is rewritten only after every step above succeeds. Any
                                // parse or put failure is swallowed and leaves the file as it was,
                                // while the on-screen list has already been updated.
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
                    // All five keys are read with getInt, so a missing or non-numeric one throws.
                    // The catch below then ignores the whole event.
                    int id = change.getInt("id");
                    final int allow_add_chat = change.getInt("allow_add_chat");
                    final int allow_add = change.getInt("allow_add");
                    int allow_show = change.getInt("allow_show");
                    int allow_show_chat = change.getInt("allow_show_chat");
                    // Events for other lounges are ignored.
                    if (id == loungeID) {
                        // When subscriber access is 3, the local lounge object and the controls
                        // are left unchanged.
                        if (loungeObject.getSubscriberAccess() != 3) {
                            loungeObject.setAllowAdd(allow_add);

                            loungeObject.setAllowAddChat(allow_add_chat);
                            // The show flags are only stored here. They take effect through the
                            // checks in the new-message and new-publication listeners.
                            loungeObject.setAllowshow(allow_show);
                            loungeObject.setAllowshowChat(allow_show_chat);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 0 locks the chat input and shows the limit hint. Any other
                                    // value unlocks it.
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

                                    // 0 hides the publication action. Any other value shows it.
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
    private LiveDiscussionAdapter adapter;
    private Emitter.Listener onNewPublication = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            MesLounges mesLounges = HuntDB.getInstance().get(loungeID);
            // Same rule as for chat, but using the publication display flag instead of the chat
            // one.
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

                                // Only publications whose geo flag is the text "true", in any
                                // case, get a map marker and a database copy.
                                if (publications.getGeoLoc().equalsIgnoreCase("true")) {
                                    // A marker is created at most once per post id. The database
                                    // save below still runs for a post that already has a marker.
                                    if (!markerList.containsKey(publications.getPostId())) {
                                        if (map != null) {
                                            // Stamps the publication with the zoom the camera has
                                            // at arrival time.
                                            CameraPosition pos = map.getCameraPosition();
                                            publications.setZoomlevel(pos.zoom);
                                        }
                                        mediaMapList.put(publications.getPostId(), publications);
                                        setUpMapMarker(publications);
                                    }
                                    addPublicationToDB(publications);
                                }

                                // Any incoming publication clears the post-added flag and the
                                // saved "added_publications" value.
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
     * Puts the lounge and its id into the fragment arguments under "chasseObject" and "chasseID",
     * so they survive the fragment being recreated.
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
        // Read once at creation and used to filter the user's own incoming chat messages.
        currentUserID = PreferenceManager.getUserId(mActivity);
    }


}
