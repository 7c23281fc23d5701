/*
 * Shows the app's map screen: a child Google Maps fragment with markers for publications, hunt
 * agendas, distributors and drawn shapes read from local databases for the visible area, plus a
 * circle around the user, filter controls stored in preferences, compass and AR modes, and
 * printing. Camera changes and long drags post mUpDateMediaTimerTask after DELAY_UPDATE. It calls
 * loadMapData, which stores the visible bounds in the sw_/ne_ strings and starts GetMediaLocal.
 * GetMediaLocal queries publications and agendas off the UI thread, puts them in mediaMapList and
 * publishes their ids so markers are built on the UI thread, then starts
 * GetDistributorDoInBackground and GetShapeInBackground. Items are keyed by id in concurrent maps
 * shared between the tasks and the UI, and each keeps the zoom bucket from getZoomLevel, so a
 * later pass redraws it only when that bucket changes. Printing runs the same chain with print
 * layouts and ends in a map snapshot sent to the system print dialog.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.print.PrintHelper;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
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
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.CircleShape;
import fr.elnobex.naturapass.bean.Distributor;
import fr.elnobex.naturapass.bean.DistributorBrand;
import fr.elnobex.naturapass.bean.MapPoint;
import fr.elnobex.naturapass.bean.MesLounges;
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
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.DistributorDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.database.ShapeDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.carte.livecamera.ARView;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ScaleBarView;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered with the map through getMapAsync so that onMapReady can finish setup. Every floating
 * button and icon sends its clicks to the single onClick switch, and rotation-vector readings
 * arrive in onSensorChanged while compass mode is on.
 */
public class MapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener,
		SensorEventListener {
	/**
	 * Milliseconds that mUpDateMediaTimerTask waits after a camera change or drag. Each new post
	 * first removes the pending one, so a burst of changes leads to a single reload three seconds
	 * after the last one.
	 */
	public static final long		DELAY_UPDATE					= 3000;
	public static final long		FASTEST_INTERVAL				= 1000;
	private static final long		UPDATE_INTERVAL					= 5000;

	private GoogleMap				map;
	/**
	 * Loaded publications and agendas, keyed by post id, with agendas stored under "AGENDA_TYPE"
	 * plus their id to keep the two sets of ids apart. It is a concurrent map because
	 * GetMediaLocal fills it on a worker thread while click handlers and image callbacks read it
	 * on the UI thread.
	 */
	private ConcurrentHashMap<String, Publications>	mediaMapList 			= new ConcurrentHashMap<String, Publications>();
	/**
	 * Distributors in view, keyed by their id as a string. GetDistributorDoInBackground fills it
	 * and the info window adapter reads it; a key already present is redrawn only when its zoom
	 * bucket changes.
	 */
	private ConcurrentHashMap<String, Distributor>	distributorList 			= new ConcurrentHashMap<String, Distributor>();// distributor list
	private HashMap<String, Publications>	agendaMapList 			= new HashMap<String, Publications>();// hunt agenda
	/**
	 * Set in onDestroyView. The location listener and the distributor task check it so they stop
	 * touching the map once the view is gone.
	 */
	private boolean								isDestroyed 					= false;
	private InputMethodManager					imm;
	private ImageView								ivMyLocation;
	private ImageView								ivFilterFriend, ivFilterAmis;
	private ImageView								ivMonStatut;
	private ImageView								carte_ic_type_contenu, btn_menu, btn_refresh;
	/**
	 * Map markers for the entries of mediaMapList, under the same keys. generateMarkerOnMap looks
	 * a key up here and swaps the icon of an existing marker instead of adding a second one.
	 */
	private HashMap<String, Marker>			markerList					= new HashMap<String, Marker>();
	private CustomInfoWindowAdapter				infoWindowAdapter;
	/**
	 * Set on finger down and cleared on finger up by TouchableWrapper; mUpDateMediaTimerTask does
	 * not load while it is true.
	 */
	private boolean								mMapIsTouched			= false;
	/**
	 * True once a move event arrives during the current touch, and reset on finger up. It blocks
	 * the delayed reload while set, and it decides whether a drag leaves follow mode.
	 */
	private boolean								mMapIsMoving				= false;
	/**
	 * Set when GetMediaLocal, GetShapeInBackground or the network receiver starts a load. Cleared
	 * when the distributor or shape pass finishes, or when any pass is cancelled. The delayed
	 * reload and the network receiver skip their work while it is set.
	 */
	private boolean								isLoading 					= false;
	/**
	 * Makes onCameraChange reload even when the zoom did not change. It starts true so the first
	 * camera move after setup loads data, and it is set again before jumping to a favourite
	 * address or to the user's position.
	 */
	private boolean								isForceLoadData 				= true;
	private String								TAG 							= MapFragment.class.getName();
	private PublicationDB						db;
	private HuntDB								huntDB;
	/**
	 * Camera target of the last load, or the point the camera is being sent to. Saved as the
	 * Last_Lat and Last_Lng string preferences so the next start opens there; multipleMarker also
	 * uses latitude for its longitude scale.
	 */
	private double								latitude, longitude;
	/**
	 * Visible bounds captured as strings on the UI thread by loadMapData or the network receiver.
	 * The background tasks parse them back to doubles, so every query of one pass uses the same
	 * bounds.
	 */
	private String								sw_Lat, sw_Lng, ne_Lat, ne_Lng;
	private RelativeLayout						bg_alpha;
	private FloatingActionButton 				fabButtonSearch, fabButtonPrinter, fabButtonType,
	fabButtonFavorite, fabButtonMeteo, fabButtonVent,
	fabActionAmis, fabActionAgenda, fabActionGroup,
	fabActionDiscussion, fabActionFavorite,
	fabActionFavoritePlace, fabActionPublication,fabButtonCamera,fabMenuButton;
	private FloatingActionMenu 					fabMenuMain,fabMenu;

	private View								filter_status;
	private SwitchButton						filter_enabled;
	private TextView							tvfilter_detail,
	tvfilter_text_status,
	tvNoFilterSelected, tvMinZoom;
	private LinearLayout						ll_scale_bar;
	private ProgressBar							progressBar;
	/**
	 * Absolute finger travel in pixels between down and up, computed by TouchableWrapper and
	 * compared against its drag thresholds.
	 */
	private float								deltaX							= 0;
	private float								deltaY							= 0;
	private ImageView							btn_zoom_in, btn_zoom_out;
	/**
	 * Main-thread handler that carries the pending mUpDateMediaTimerTask. Every scheduler removes
	 * the callback from the old handler before creating a new one and posting again.
	 */
	private Handler								mHandler						= null;

	/**
	 * Snippet prefixes. A marker snippet is written as a prefix, a pipe and a key, and the click
	 * listener and info window split on the pipe to choose what to open. Publication markers use
	 * their media type word instead of one of these.
	 */
	private final String						DISTRIBUTOR_MARKER			= "distributor";
	private final String						SHAPE_MARKER				= "shape";
	private final String						AGENDA_MARKER				= "agenda";
	private TouchableWrapper					mTouchView;
	/**
	 * Universal Image Loader options, cached in memory and on disk and decoded as RGB_565 at a
	 * power-of-two sample size. optionEmpty serves the synchronous logo loads and markerEmpty the
	 * marker picto loads.
	 */
	private DisplayImageOptions					optionEmpty, markerEmpty;
	/**
	 * Set when a distributor marker is clicked. getInfoContents starts the logo task only while it
	 * is true and then clears it, so the re-shows done by that task do not start it again.
	 */
	private boolean								isFirstShowDistributor			= false;
	/**
	 * Decides whether a GetMediaLocal pass shows the progress bar. TouchableWrapper sets it true
	 * only for long drags and false for shorter ones, and a geocoded search always sets it true.
	 */
	private boolean								isNeedLoadingIndicator			= true;
	/**
	 * Last zoom seen by onCameraChange, and the zoom used when the camera is moved to a point; it
	 * is 18 until the first camera change. zoomLevelCompass is the zoom used by compass camera
	 * updates and is kept in step with the zoom buttons.
	 */
	private float								zoomLevel 						= 18;
	private float								zoomLevelCompass 				= 18;
	/**
	 * Marker whose info window was built last; GetDistributorBrandLogos hides and re-shows it
	 * after each change to the shared info view.
	 */
	private Marker								showingDistributor;
	private boolean								isPenddingFilter 				= false;
	private String								currentUserId 					= "";
	/**
	 * Last known device position. It is the centre of the radius circle, the target of compass
	 * camera updates and the start of the distance logged on each fix; changedLat and changedLon
	 * hold the newest fix before it is copied in.
	 */
	private double								userLat, userLon, changedLat,
	changedLon;
	/**
	 * Set when a drag leaves follow or compass mode; the next camera change that neither changes
	 * the zoom nor is forced clears it.
	 */
	private boolean								isTriggerMyPosition 			= false;
	/**
	 * Location button state: 0 is the free map, 1 is centred on the user, 2 is compass. The button
	 * moves 0 to 1 through showMyLocation, 1 to 2 by starting the sensor, and 2 back to 0; a drag
	 * from 1 or 2 also returns to 0.
	 */
	private int									viewMode 						= 0;
	private SensorManager						mSensorManager;
	/**
	 * Magnetic declination in degrees at the last fix. It is added to the sensor azimuth so the
	 * compass camera bearing points to true north.
	 */
	private float								mDeclination;
	/**
	 * Rotation matrix buffer reused by every sensor event; SensorManager accepts this 16-element
	 * form as well as the 9-element one.
	 */
	private float[]								mRotationMatrix 				= new float[16];
	/**
	 * Position used to open AR mode, stored by setupMyLocationButton whenever it finds a location.
	 */
	private Location							currentLocation;

	/**
	 * Draggable label markers placed due north and due south of the user at the circle's radius,
	 * showing its length; they are removed and recreated on every draw.
	 */
	private Marker								mRadiusTop;
	private Marker 								mRadiusBottom;
	/**
	 * Circle of the current screen radius around the user's position, removed and redrawn on each
	 * location or zoom change while the radius is under 200 km.
	 */
	private Circle 								mCircle;
	/**
	 * Shapes in view, keyed by their integer id. GetShapeInBackground fills it and a click on a
	 * shape's legend marker reads it.
	 */
	private ConcurrentHashMap<Integer, Shape>				shapes							= new ConcurrentHashMap<Integer, Shape>();
	/**
	 * Distributor markers keyed by distributor id as a string, so a zoom bucket change updates the
	 * icon of the existing marker.
	 */
	private HashMap<String, Marker>			distributorMarkerList		= new HashMap<String, Marker>();

	/**
	 * Legend markers of shapes, keyed by shape id as a string. An entry present here tells
	 * GetShapeInBackground that the outline is already drawn.
	 */
	private HashMap<String, Marker>			shapeMarkerList				= new HashMap<String, Marker>();
	/**
	 * Cleared while a print pass runs so that drawCircleOnMap draws nothing into the snapshot. It
	 * is set again after the snapshot, or when printing stops early.
	 */
	private boolean								drawCircle						= true;
	private ScaleBarView scaleBarView;
	/**
	 * The one publication load in flight. Every starter cancels it before replacing it, so markers
	 * from two passes do not interleave.
	 */
	private GetMediaLocal							getMediaLocalTask				= null;
	private GetCacheDataInBackground			refreshTask 						= null;
	// tiling google map
	private TileOverlay							mTileOverlay;
	/**
	 * Tile overlays for the custom base layers and for the parcel layer. tiling, tilingParc and
	 * parceling record which are on the map, so each can be removed, or added again after
	 * map.clear() wipes every overlay.
	 */
	private TileOverlay							mTileOverlayParc;
	private TileOverlay							mTileOverlayPC;
	private boolean								tiling 							= false;
	/**
	 * Parcel overlay on or off. It is saved as MAP_PARACELING and read at setup, with true as the
	 * default.
	 */
	private boolean								parceling 						= false;// map type 0
	private boolean								tilingParc 						= false;
	/**
	 * True when the screen radius is at most 550 m; legends under publication markers are shown
	 * only then, so they do not crowd a wide view.
	 */
	private boolean								isShowLegend 					= true;
	private boolean								isOnVRMode 						= false;
	/**
	 * While true, the filter switch listener ignores the next change and clears the flag. It
	 * starts true, is set by updateFilterStatus, and is cleared after each completed publication
	 * load.
	 */
	private boolean								isFirstLoadButton 				= true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Removes a SupportMapFragment left over from an earlier view. commitNow runs
		// synchronously, so the inflate below starts from a fresh map fragment and onMapReady sets
		// up a fresh map.
		SupportMapFragment existingMapFragment = (SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.mapFragment);
		if (existingMapFragment != null) {// clear old map instances
			getChildFragmentManager().beginTransaction().remove(existingMapFragment).commitNow();
		}
		View rootView = inflater.inflate(R.layout.map_fragment, container, false);
		mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		// Resets the category filter flag on every view creation; updateFilterStatus and onResume
		// then read it as off.
		PreferenceUtils.saveBoolean("filter_category_enabled", false, mActivity);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		filter_enabled = (SwitchButton) rootView.findViewById(R.id.filter_enabled);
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
		// When the user turns the switch off, every stored filter key is cleared and the map
		// reloads with a reset. Turning it on opens the filter dialog instead of enabling anything
		// directly.
		filter_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isFirstLoadButton){
					if(!isChecked){
						// Removes the saved filter values and their working copies, so
						// updateFilterStatus counts zero filters and the next query is limited
						// only by the bounds.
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

						// The keyword is held in a field as well as in preferences, so it is
						// cleared here too.
						search = "";
						updateFilterStatus(true);
						tvNoFilterSelected.setVisibility(View.GONE);
						// Clean marker existing on map
						if (getMediaLocalTask != null) {
							getMediaLocalTask.cancel(true);
						}
						// Cancels the running pass with an interrupt and starts a reset pass, so
						// the markers of the old filter are cleared before the unfiltered ones
						// arrive.
						getMediaLocalTask = new GetMediaLocal(true, false);
						getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else{
						showFilterDialogFragment();
					}
				}else{
					isFirstLoadButton = false;
				}
			}
		});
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
		fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.map_actionbar));
		fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.map_actionbar));
		// Opening the main menu shows the dim background and closes the tools menu, so only one
		// menu is open at a time.
		fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
			@Override
			public void onMenuToggle(boolean opened) {
				bg_alpha.setVisibility(opened?View.VISIBLE:View.GONE);
				if(opened){
					fabMenu.close(false);
				}

			}
		});
		fabMenu.setClosedOnTouchOutside(true);
		fabMenu.setAnimated(true);

		btn_menu = (ImageView) rootView.findViewById(R.id.btn_menu);
		btn_refresh = (ImageView) rootView.findViewById(R.id.btn_refresh);

		currentUserId = PreferenceManager.getUserId(mActivity);
		db = PublicationDB.getInstance();
		huntDB = HuntDB.getInstance();
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		ivMyLocation = (ImageView) rootView.findViewById(R.id.carte_ic_ressentrer);
		ivFilterFriend = (ImageView) rootView.findViewById(R.id.carte_ic_filtre_les_participants);
		ivFilterAmis = (ImageView) rootView.findViewById(R.id.carte_ic_filtre_partage);
		ivMonStatut = (ImageView) rootView.findViewById(R.id.carte_ic_mon_statut);
		carte_ic_type_contenu = (ImageView) rootView.findViewById(R.id.carte_ic_type_contenu);
		ll_scale_bar = (LinearLayout) rootView.findViewById(R.id.ll_scale_bar);
		btn_zoom_in = (ImageView) rootView.findViewById(R.id.btn_zoom_in);
		btn_zoom_out = (ImageView) rootView.findViewById(R.id.btn_zoom_out);
		tvNoFilterSelected = (TextView) rootView.findViewById(R.id.no_filter_selected);
		tvMinZoom = (TextView) rootView.findViewById(R.id.min_zoom);
		tvMinZoom.setVisibility(View.GONE);
		tvNoFilterSelected.setVisibility(View.GONE);
		filter_status.setOnClickListener(this);
		fabButtonSearch.setOnClickListener(this);
		fabButtonPrinter.setOnClickListener(this);
		fabButtonType.setOnClickListener(this);
		fabButtonFavorite.setOnClickListener(this);
		fabButtonMeteo.setOnClickListener(this);
		fabButtonVent.setOnClickListener(this);
		fabMenuButton.setOnClickListener(this);
		fabButtonCamera.setOnClickListener(this);
		// Closing the tools menu hides it again and brings back the single button that opens it.
		fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
			@Override
			public void onMenuToggle(boolean opened) {
				if(!opened){
					fabMenu.setVisibility(View.INVISIBLE);
					fabMenuButton.setVisibility(View.VISIBLE);
					bg_alpha.setVisibility(View.GONE);
				}
			}
		});
		fabMenu.setClosedOnTouchOutside(true);
		fabMenu.setAnimated(true);
		ivMonStatut.setOnClickListener(this);
		ivMyLocation.setOnClickListener(this);
		ivFilterFriend.setOnClickListener(this);
		ivFilterAmis.setOnClickListener(this);
		carte_ic_type_contenu.setOnClickListener(this);

		btn_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The confirm dialog appears for the first three taps, counted in the
				// refresh_count preference whether or not the user confirms. From the fourth tap
				// on, data is refreshed at once. Example: a count of 2 shows the dialog and stores
				// 3.
				int count = PreferenceUtils.getInt("refresh_count", 0, mActivity);
				if (count < 3) {
					String title = mActivity.getString(R.string.refresh_map_dialog_title);
					String message = mActivity.getString(R.string.refresh_map_dialog_content);
					CommonMethods.showConfirmMessageYesNo(mActivity, title, message,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									refreshData();
								}
							});
					count++;
					PreferenceUtils.saveInt("refresh_count",count,mActivity);
				}else{
					refreshData();
				}

			}
		});
		// Every touch on the screen passes through TouchableWrapper.dispatchTouchEvent first,
		// which is why the wrapper is returned and not rootView.
		mTouchView = new TouchableWrapper(mActivity);
		mTouchView.addView(rootView);
		optionEmpty = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		markerEmpty = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Only admin users see the agenda and group creation buttons.
		boolean isAdminUser = PreferenceManager.getIsAdminUser(getActivity());
		if (isAdminUser) {
			fabActionAgenda.setVisibility(View.VISIBLE);
			fabActionGroup.setVisibility(View.VISIBLE);
		} else {
			fabActionAgenda.setVisibility(View.GONE);
			fabActionGroup.setVisibility(View.GONE);
		}
		setupViews(rootView, false);
		FlurryAgent.logEvent(MapFragment.class.getName(), true);

		// Sets the switch and the status texts from stored preferences before the first load.
		updateFilterStatus(true);

		return mTouchView;
	}

	/**
	 * Keyword search text, shared with the filter dialog and passed to every publication query.
	 */
	private String	search;
	private int		filterCount	= 0;

	/**
	 * Counts the active filters from preferences, one each for who, what, when and a non-empty
	 * keyword, and sets the switch and labels from that count. Example: who plus a keyword gives a
	 * count of 2, the "many" text and the detail QUI ? MOTS-CLES. At the end it sets
	 * isFirstLoadButton: with updateStatus true it becomes true only when this call changed the
	 * switch state; otherwise it becomes false.
	 */
	private void updateFilterStatus(boolean updateStatus) {
		filterCount = 0;
		isFilterQui = PreferenceUtils.getBoolean("filter_value", false, mActivity);
		isFilterQuoi = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity);
		isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mActivity);
		search = PreferenceUtils.getString("tmp_filter_search_value", "", mActivity);
		if (isFilterQui)
			filterCount++;
		if (isFilterQuoi)
			filterCount++;
		if (isFilterQuand)
			filterCount++;
		if (!TextUtils.isEmpty(search))
			filterCount++;
		// Switch state before this call, compared at the end to tell whether setChecked changed
		// it.
		boolean isButtonStatus = filter_enabled.isChecked();
		if (filterCount > 0) {
			filter_enabled.setChecked(true);
			if (filterCount > 1) {
				tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled_many));
			} else {
				tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled));
			}
			String detail = "";
			if (isFilterQui)
				detail += "QUI";
			if (isFilterQuoi) {
				if (TextUtils.isEmpty(detail))
					detail += "QUOI";
				else detail += " ? QUOI";
			}
			if (isFilterQuand) {
				if (TextUtils.isEmpty(detail))
					detail += "QUAND";
				else detail += " ? QUAND";
			}
			if (!TextUtils.isEmpty(search)) {
				if (TextUtils.isEmpty(detail))
					detail += "MOTS-CLES";
				else detail += " ? MOTS-CLES";
			}
			tvfilter_detail.setText(detail);
			tvfilter_detail.setVisibility(View.VISIBLE);
		} else {
			filter_enabled.setChecked(false);
			tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_disabled));
			tvfilter_detail.setVisibility(View.GONE);
		}
		if(updateStatus){
			if(isButtonStatus != filter_enabled.isChecked()){
				isFirstLoadButton = true ;
			}else{
				isFirstLoadButton = false;
			}
		}else{
			isFirstLoadButton = false;
		}

	}

	/**
	 * Who, what and when filter flags, read from preferences.
	 */
	private boolean	isFilterQui, isFilterQuoi, isFilterQuand;

	/**
	 * The map arrives asynchronously after getMapAsync. Until this point map is null, and all map
	 * setup waits for initMapView.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		initMapView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		btn_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPress();
			}
		});
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		final DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		final SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.mapFragment));
		// getMapAsync delivers the map to onMapReady on the main thread.
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the filter icons from preferences, which may have changed while the fragment
		// was paused.
		isFilterOn = PreferenceUtils.getBoolean("filter_value", false, mActivity);
		if (isFilterOn)
			ivFilterAmis.setImageResource(R.drawable.carte_ic_type_contenu_on);
		else ivFilterAmis.setImageResource(R.drawable.carte_ic_type_contenu);
		isFilterCategoryOn = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity);
		if (isFilterCategoryOn)
			carte_ic_type_contenu.setImageResource(R.drawable.carte_filtre_repere_on);
		else carte_ic_type_contenu.setImageResource(R.drawable.carte_filtre_repere);
		Logger.i(getClass().getName(), "call onResume");
		// A favourite address picked on another screen is left on the activity. The camera jumps
		// to it with a forced reload, and the address is cleared so it applies only once, even
		// when map is still null.
		if (!TextUtils.isEmpty(mActivity.getmFavoriteLat()) && !TextUtils.isEmpty(mActivity.getmFavoriteLng())) {
			if (map != null) {
				try {
					latitude = Double.valueOf(mActivity.getmFavoriteLat());
					longitude = Double.valueOf(mActivity.getmFavoriteLng());
					LatLng myLocation = new LatLng(latitude, longitude);
					isForceLoadData = true;
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			mActivity.setFavoriteAddress("", "");
		}
		// Only one pending change from other screens is handled per resume, checked in this order:
		// a new publication, a deleted id, an edited post. Each flag or id is cleared after use so
		// it is not applied again.
		if (PreferenceManager.isPostMessageAdded(mActivity)) {
			PreferenceManager.setPostMessageAdded(false, mActivity);
			updatePublicationLocally();
		} else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
			String postId = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
			try {
				// Removes the deleted post's data and its marker without reloading the map.
				if (mediaMapList.containsKey(postId)) {
					mediaMapList.remove(postId);
				}
				if (markerList.containsKey(postId)) {
					Marker marker = markerList.get(postId);
					if (marker != null)
						marker.remove();
					markerList.remove(postId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
		} else if (PreferenceManager.isPostMessageEdited(mActivity)) {
			PreferenceManager.setPostMessageEdited(false, mActivity);
			String postId = PreferenceUtils.getString("updated_publication_id", null, mActivity);
			// Without an id the whole view reloads with a reset. With an id, only that marker is
			// removed and rebuilt from the cached Publications object.
			if (TextUtils.isEmpty(postId)) {
				loadMapData(true);
			} else {
				if (mediaMapList.containsKey(postId)) {
					Publications mediaPost = mediaMapList.get(postId);
					if (mediaPost != null && markerList.containsKey(postId)) {
						Marker marker = markerList.get(postId);
						marker.remove();
						markerList.remove(postId);
						setUpMapMarker(mediaPost, false);
					}
				}
				PreferenceUtils.saveString("updated_publication_id", null, mActivity);
			}
		}
		// onPause unregisters the sensor, so compass mode is resumed here.
		if (viewMode == 2) {
			registerSensor();
		}
	}

	/**
	 * Applies the saved map settings, controls and listeners to the new map. MAP_TYPE defaults to
	 * SATELLITE on first run and is stored, and the parcel overlay is on by default. A
	 * SecurityException from enabling the location layer leads to a permission request.
	 */
	private void initMapView() {
		try {
			int mapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
			if (mapType == -1) {
				PreferenceUtils.saveInt("MAP_TYPE", MapTypeDialog.SATELLITE, mActivity);
				mapType = MapTypeDialog.SATELLITE;
			}
			int googleMapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
			parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);
			MapTypeDialog.switchParcOn = parceling;
			map.setMapType(googleMapType);
			if (parceling) {
				// The parcel layer is added on top of the Google base map here; setupMapType below
				// adds or removes it again to match the switch.
				mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory(
						"pc", mActivity)));
			}
			// A top padding of 70 pixels shifts the map's own controls and its centre point down
			// by that amount.
			map.setPadding(0, 70, 0, 0);
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setCompassEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.getUiSettings().setAllGesturesEnabled(true);
			map.getUiSettings().setRotateGesturesEnabled(true);
			map.getUiSettings().setTiltGesturesEnabled(true);
			map.getUiSettings().setMapToolbarEnabled(false);
			map.setMyLocationEnabled(true);
			map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

				@Override
				public void onMyLocationChange(Location location) {
					// Fixes can arrive after the view is destroyed, so they are ignored once
					// isDestroyed is set.
					if (!isDestroyed) {
						Logger.d(TAG, "onLocationChanged ");
						if (location != null) {
							changedLat = location.getLatitude();
							changedLon = location.getLongitude();
							// GeomagneticField takes floats and the time in milliseconds; its
							// declination feeds the compass bearing.
							GeomagneticField geoField = new GeomagneticField(
									Double.valueOf(location.getLatitude()).floatValue(),
									Double.valueOf(location.getLongitude()).floatValue(),
									Double.valueOf(location.getAltitude()).floatValue(), System.currentTimeMillis());

							mDeclination = geoField.getDeclination();
							double met = SphericalUtil.computeDistanceBetween(new LatLng(userLat, userLon), new LatLng(
									changedLat, changedLon));
							Logger.d(TAG, "onLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", "
									+ changedLon + ", " + met);
							// The new fix becomes the circle centre before the circle is redrawn.
							userLat = changedLat;
							userLon = changedLon;
							long radius = Utils.getRadius(map);
							isShowLegend = radius <= 550.0F;
							// Beyond a screen radius of 200000 m, that is 200 km, nothing is drawn
							// or loaded. The same 200 km limit recurs throughout the class.
							if (radius < 200000) {
								drawCircleOnMap(radius);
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
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					Logger.d(TAG, "onCameraChange >> current zoomLevel = " + zoomLevel + " isForceLoadData ="
							+ isForceLoadData);
					// Only a zoom change or a forced load triggers a reload from here. A pan at
					// constant zoom is detected by TouchableWrapper on finger up instead.
					if (zoomLevel != cameraPosition.zoom || isForceLoadData) {

						zoomLevel = cameraPosition.zoom;
						zoomLevelCompass = zoomLevel;
						long radius = Utils.getRadius(map);
						isShowLegend = radius <= 550.0F;
						System.out.println("Radius: " + radius + " ,Zoom:" + cameraPosition.zoom);
						if (radius < 200000) {
							// Debounce: removing the pending runnable before posting again means
							// only the last change within DELAY_UPDATE loads.
							if (mHandler != null) {
								mHandler.removeCallbacks(mUpDateMediaTimerTask);
							}
							mHandler = new Handler();

							mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);
							tvMinZoom.setVisibility(View.GONE);
							if (scaleBarView != null)
								scaleBarView.setVisibility(View.VISIBLE);
							drawCircleOnMap(radius);

						} else {
							// When zoomed too far out, shows the zoom-in hint and removes the
							// circle, its labels and the scale bar.
							tvMinZoom.setVisibility(View.VISIBLE);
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
					} else if (isTriggerMyPosition) {
						Logger.d(TAG, "onCameraChange >> no zoom change");
						isTriggerMyPosition = false;
						if (viewMode == 2) {
						}
					}
				}
			});

			initMapClickListener();
			// A long press opens a new publication at the camera's centre position.
			map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng latLng) {
					addNewPublicationOnMap(map.getCameraPosition().target.latitude,
							map.getCameraPosition().target.longitude,
							NPConstants.FROM_MAP);
				}
			});
			// Switches to the saved map type, which also adds or removes the custom tile overlays.
			setupMapType(mapType);
		} catch (SecurityException e) {
			showPermissionDialog(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the start position: the saved Last_Lat and Last_Lng first, then the device position
	 * (which is then saved), then a fixed point in Paris. userLat and userLon come from the device
	 * position whichever start is chosen, so the circle still centres on the user.
	 */
	@Override
	public void setupMyLocation() throws SecurityException {
		super.setupMyLocation();
		map.setMyLocationEnabled(true);
		Location location = map.getMyLocation();
		if (location == null) {
			location = Utils.getCurrentLocation(mActivity);
		}
		if (location != null) {
			userLat = location.getLatitude();
			userLon = location.getLongitude();
		}
		if (PreferenceUtils.getString("Last_Lat", null, mActivity) != null
				&& PreferenceUtils.getString("Last_Lng", null, mActivity) != null) {
			// loadMapData wrote these strings as the latitude plus an empty string, so
			// Double.valueOf reads them back.
			latitude = Double.valueOf(PreferenceUtils.getString("Last_Lat", null, mActivity));
			longitude = Double.valueOf(PreferenceUtils.getString("Last_Lng", null, mActivity));

		} else if (location != null) {
			latitude = userLat;
			longitude = userLon;
			PreferenceUtils.saveString("Last_Lat", latitude + "", mActivity);
			PreferenceUtils.saveString("Last_Lng", longitude + "", mActivity);

		} else {// Paris

			latitude = 48.8588589;
			longitude = 2.3470599;
		}
		Logger.i(TAG, "Latitude = " + latitude);
		Logger.i(TAG, "Longitude = " + longitude);
		LatLng myLocation = new LatLng(latitude, longitude);
		// Animates to the start point at zoomLevel, which is 18 on first open.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));
		zoomLevelCompass = zoomLevel;
	}

	/**
	 * The two request codes tell a request from map setup (PERMISSION_LOCATION_MAP_REQUEST_CODE) apart from one made by the
	 * location button (PERMISSION_LOCATION_BUTTON_REQUEST_CODE).
	 */
	private void showPermissionDialog(boolean fromMain) {
		// Asks for coarse and fine location together, and only when fine location is not yet
		// granted.
		if (!checkPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
			ActivityCompat.requestPermissions(
					mActivity,
					new String[] {
							"android.permission.ACCESS_COARSE_LOCATION",
							"android.permission.ACCESS_FINE_LOCATION"
					},
					fromMain ? PERMISSION_LOCATION_MAP_REQUEST_CODE : PERMISSION_LOCATION_BUTTON_REQUEST_CODE);
		}

	}

	/**
	 * Keeps a second filter dialog from opening while one is shown; cleared on dismiss.
	 */
	private boolean	isShowDialogFragment	= false;

	private void showFilterDialogFragment() {
		if (!isShowDialogFragment) {
			isShowDialogFragment = true;
			// On apply, the keyword is stored, the status is refreshed and a reset load starts
			// with the new filter. When isFilter is false, only the keyword field changes.
			FilterDialogFragment dFragment = new FilterDialogFragment(mActivity,
					new FilterDialogFragment.MapFilterListener() {
				@Override
				public void isFilterData(boolean isFilter, String searchText) {
					search = searchText;
					if (isFilter) {
						updateFilterStatus(true);
						tvNoFilterSelected.setVisibility(View.GONE);
						if (getMediaLocalTask != null) {
							getMediaLocalTask.cancel(true);
						}
						getMediaLocalTask = new GetMediaLocal(true, false);
						getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}, R.style.CustomDialog, NPConstants.FROM_MAP, search);

			dFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The dialog's working copies under tmp_ keys are removed on every close,
					// whether applied or not. tmp_filter_time_value and tmp_filter_search_value
					// are kept because the load and updateFilterStatus read them. The status is
					// then refreshed with false, which clears isFirstLoadButton.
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

	@Override
	public void onClick(View v) {
		// Every button and icon click is routed by view id; the fragment transaction and the
		// bundle are used only by the favourites case.
		final FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		final Bundle args = new Bundle();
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
		case R.id.action_publication:
			// Creates a publication at the map centre only while the tools menu is closed; before
			// the map is ready it falls back to addNewPublication.
			if (!fabMenu.isOpened()) {
				if (map != null) {
					addNewPublicationOnMap(map.getCameraPosition().target.latitude,
							map.getCameraPosition().target.longitude,
							NPConstants.FROM_MAP);
				} else {
					addNewPublication(NPConstants.FROM_MAP);
				}
			}
			fabMenuMain.close(true);
			break;
		case R.id.carte_ic_ressentrer:
			// Leaving compass mode stops the sensor and resets bearing and tilt to zero at the
			// user's position.
			if (viewMode == 2) {// Compass
				unregisterSensor();
				viewMode = 0;
				ivMyLocation.setImageResource(R.drawable.carte_ic_ressentrer);
				updateCamera(0, 0, zoomLevel);
			} else if (viewMode == 0) { // GPS mode
				// In free mode, centres on the user through showMyLocation, which checks providers
				// and permissions first and then sets viewMode to 1.
				showMyLocation(false);
			} else if (viewMode == 1) {// Centered on location
				// In centred mode, starts rotation updates, which turn the camera to the device
				// heading.
				registerSensor();
				viewMode = 2;
				ivMyLocation.setImageResource(R.drawable.carte_ic_compass_active);
			}
			break;
		case R.id.filter_status:
			showFilterDialogFragment();
			break;

		case R.id.menu_button:
			// Opening the tools menu hides its launcher button and shows the dim background; the
			// menu toggle listener handles closing.
			if (!fabMenu.isOpened()) {
				fabMenu.setVisibility(View.VISIBLE);
				fabMenuButton.setVisibility(View.INVISIBLE);
				fabMenu.open(true);
				bg_alpha.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.action_vent:
			// The wind and weather dialogs are given the current camera centre.
			LatLng center = map.getCameraPosition().target;
			new VentDialog(mActivity, center.latitude, center.longitude, NPConstants.FROM_MAP).show();
			fabMenu.close(true);
			break;
		case R.id.action_meteo:
			LatLng centerMeteo = map.getCameraPosition().target;
			new MeteoDialog(mActivity, centerMeteo.latitude, centerMeteo.longitude,
					NPConstants.FROM_MAP).show();
			fabMenu.close(true);
			break;
		case R.id.action_print:
			// Printing runs a reset pass with print layouts; GetShapeInBackground ends that chain
			// with the snapshot and the print job.
			if (PrintHelper.systemSupportsPrint()) {
				Log.d(TAG, "before snapshot");
				if (getMediaLocalTask != null) {
					getMediaLocalTask.cancel(true);
				}
				getMediaLocalTask = new GetMediaLocal(true, true);
				getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				showToast(R.string.cannot_support_print);
			}
			fabMenu.close(true);
			break;
		case R.id.action_search:
			new SearchAddressDialog(mActivity, NPConstants.FROM_MAP, new SearchAddressDialog.SearchAddressListener() {
				@Override
				public void onSearchAddress(String address) {
					doSearchLocation(address);
				}
			}).show();
			fabMenu.close(true);
			break;
		case R.id.action_favorite:
			ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
			args.putBoolean("isSelectAddress", true);
			args.putInt("from", NPConstants.FROM_MAP);
			CarteAdressFavoriteFragment fg = new CarteAdressFavoriteFragment();
			fg.setArguments(args);
			ft.add(R.id.content_frame, fg, "CarteAdressFavoriteFragment");
			ft.addToBackStack("CarteAdressFavoriteFragment");
			ft.commit();
			fabMenu.close(true);
			break;
		case R.id.action_map_type:
			showMapType();
			fabMenu.close(true);
			break;
		case R.id.action_camera:
			fabMenu.hideMenu(false);
			// In free mode, showMyLocation(true) checks providers and permission and reads the
			// position before the AR screen opens. Modes 1 and 2 are only reached after
			// setupMyLocationButton has stored currentLocation, so showVRMode can use it.
			if (viewMode == 0) {
				showMyLocation(true);
			} else {
				showVRMode();
			}
			break;
		case R.id.carte_ic_filtre_les_participants:
			FilterParticipantsDialog dialogStatus = new FilterParticipantsDialog(mActivity);
			dialogStatus.show();
			break;
		case R.id.carte_ic_mon_statut:
			MapStatutDialog filterDialog = new MapStatutDialog(mActivity, new MapStatutDialog.MapStatutListener() {
				@Override
				public void onSelected(int mapType) {
				}
			});
			filterDialog.show();
			break;
		}
	}

	/**
	 * Buckets the current zoom into the marker size classes used by the layout switches. For
	 * publications and shapes the buckets are 20, 18 (from 17), 16, 14, 12 (from 11), else 0. For
	 * distributors they are 18 (from 17), 14 (from 13), else 0. Example: zoom 15.7 gives 16 for
	 * publications and 14 for distributors. Items keep their bucket, so a load redraws them only
	 * when it changes; a bucket of 0 falls to the smallest default sizes.
	 */
	private float getZoomLevel(boolean isPub) {
		float zoomLevel = 18;
		if (isPub) {
			if (MapFragment.this.zoomLevel >= 20) {
				zoomLevel = 20;
			} else if (MapFragment.this.zoomLevel >= 17) {
				zoomLevel = 18;
			} else if (MapFragment.this.zoomLevel >= 15) {
				zoomLevel = 16;
			} else if (MapFragment.this.zoomLevel >= 13) {
				zoomLevel = 14;
			} else if (MapFragment.this.zoomLevel >= 11) {
				zoomLevel = 12;
			} else {
				zoomLevel = 0;
			}
		} else {
			if (MapFragment.this.zoomLevel >= 17) {
				zoomLevel = 18;
			} else if (MapFragment.this.zoomLevel >= 13) {
				zoomLevel = 14;
			} else {
				zoomLevel = 0;
			}
		}
		return zoomLevel;
	}

	/**
	 * Builds one publication or agenda marker. It inflates the marker layout, sizes the icon and
	 * legend from the post's zoom bucket, picks the icon by media type and ownership, and renders
	 * it through generateMarkerOnMap. When the post has a picto, that image loads asynchronously
	 * and the same view is rendered again with it, but only if the post is still in mediaMapList,
	 * so a reset in between drops the late image.
	 */
	private void setUpMapMarker(Publications mediaPost, boolean isPrint) {

		if (!(isAdded()) || mediaPost == null) {
			System.out.println("Mediapost null");
			return;
		}

		boolean isMyPub = mediaPost.getOwnerId().equalsIgnoreCase(currentUserId);
		try {
			System.out.println("setUpMapMarker post Id " + mediaPost.getPostId() + " legend "
					+ mediaPost.getLegend());
			int viewResId = R.layout.custom_marker_layout1;
			if (isPrint)
				viewResId = R.layout.custom_marker_layout_print;
			View marker = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					viewResId, null);

			ImageView map_image = (ImageView) marker.findViewById(R.id.image);
			TextView tv_legende = (TextView) marker.findViewById(R.id.tv_legende);
			// The legend is shown only at close zoom, and is hidden further down when the post has
			// no legend text.
			tv_legende.setVisibility(isShowLegend ? View.VISIBLE : View.GONE);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			LatLng markerLatLng = new LatLng(Double.parseDouble(mediaPost.getLati()),
					Double.parseDouble(mediaPost.getLongi()));
			// Print layouts keep their own sizes; only the screen layout is resized.
			if (!isPrint) {
				Resources res = mActivity.getResources();
				RelativeLayout.LayoutParams imgParams;
				RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The bucket from getZoomLevel picks the icon and text size; 0 and any other value
				// use the smallest. The legend's left padding is half the icon size and its left
				// margin three fifths of it in whole pixels, so a 28 px icon gives a padding of 14
				// and a margin of 16.
				int size = (int) mediaPost.getZoomlevel();
				switch (size) {
				case 12:
					size = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_16dp);
					tv_legende.setTextSize(7);
					tv_legende.setPadding(size / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
					txtParams.setMargins(size * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
					break;
				case 14:
					size = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_20dp);
					tv_legende.setTextSize(8);
					tv_legende.setPadding(size / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
					txtParams.setMargins(size * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
					break;
				case 16:
					size = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_24dp);
					tv_legende.setTextSize(9);
					tv_legende.setPadding(size / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
					txtParams.setMargins(size * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
					break;
				case 18:
					size = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_28dp);
					tv_legende.setTextSize(10);
					tv_legende.setPadding(size / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
					txtParams.setMargins(size * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
					break;
				case 20:
					size = res.getDimensionPixelOffset(R.dimen.marker_width_heigh);
					tv_legende.setTextSize(11);
					tv_legende.setPadding(size / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
					txtParams.setMargins(size * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
					break;
				default:
					size = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_12dp);
					tv_legende.setTextSize(6);
					tv_legende.setPadding(size / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
					txtParams.setMargins(size * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
					break;
				}
				imgParams = new RelativeLayout.LayoutParams(size, size);
				map_image.setLayoutParams(imgParams);
				tv_legende.setLayoutParams(txtParams);
			}
			if (!TextUtils.isEmpty(mediaPost.getLegend())) {
				tv_legende.setText(mediaPost.getLegend());
			} else {
				tv_legende.setVisibility(View.GONE);
			}

			if (mediaPost.getMediaType().equals(getString(R.string.photo_type))) {
				// The user's own posts get distinct icons. The default icon is drawn first so the
				// marker appears before any picto has loaded.
				map_image.setImageResource(isMyPub?R.drawable.ic_my_photo_on_map:R.drawable.ic_photo_on_map);
				generateMarkerOnMap(mediaPost, "photo", marker, markerLatLng, params, map_image);
				if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
					imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty,
							new ImageLoadingListener() {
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
										generateMarkerOnMap(mediaPost, "photo", marker, markerLatLng, params, map_image);
									}

								}

								@Override
								public void onLoadingCancelled(String s, View view) {
								}
							});
				}
			} else if (mediaPost.getMediaType().equals(getString(R.string.video_type))) {
				map_image.setImageResource(isMyPub?R.drawable.ic_my_video_on_map:R.drawable.ic_video_on_map);
				generateMarkerOnMap(mediaPost, "video", marker, markerLatLng, params, map_image);

				if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
					imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty,
							new ImageLoadingListener() {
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

			} else if (mediaPost.getMediaType().equals("AGENDA_TYPE")) {
				// Agenda entries use a fixed icon and never load a picto.
				map_image.setImageResource(R.drawable.ic_agenda_on_map);
				generateMarkerOnMap(mediaPost, "agenda", marker, markerLatLng, params, map_image);
			} else {

				// Any other media type is drawn as a text message.
				map_image.setImageResource(isMyPub?R.drawable.ic_my_text_on_map:R.drawable.ic_text_on_map);
				generateMarkerOnMap(mediaPost, "message", marker, markerLatLng, params, map_image);
				if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
					imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty,
							new ImageLoadingListener() {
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
			// When memory runs out during rendering, freeMemory(true) releases what it can and
			// this marker is skipped.
			e.printStackTrace();
			freeMemory(true);
		}
	}

	/**
	 * Renders a detached view into a bitmap sized to the view's own content. Screen pixel counts
	 * passed straight to measure carry no mode bits, that is MeasureSpec.UNSPECIFIED, so
	 * wrap-content views take their natural size. The layout pass then places the children, and
	 * draw paints them into an ARGB_8888 bitmap. Returns null when memory runs out.
	 */
	public Bitmap createDrawableFromView(Context context, View view, ViewGroup.LayoutParams parms) {
		Bitmap bitmap = null;
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			view.setLayoutParams(parms);
			view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
			view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
			view.buildDrawingCache();
			bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			view.draw(canvas);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			freeMemory(true);
		}
		return bitmap;
	}

	/**
	 * Puts a rendered marker view on the map, or refreshes an existing one. The anchor x is half
	 * the icon's width divided by the whole view's width, so the point sits under the icon centre
	 * and not under the legend: a 28 px icon in a 140 px view gives 0.1. The anchor y is 1, the
	 * bottom edge, and the fallback x of 0.2 applies when the view measured zero wide. The snippet
	 * is the type word, a pipe and the key used in markerList.
	 */
	private void generateMarkerOnMap(Publications mediaPost, String typeSnippet, View marker, LatLng markerLatLng,
			ViewGroup.LayoutParams params, ImageView map_image) {
		Bitmap markerIcon = createDrawableFromView(mActivity, marker, params);
		if (markerIcon != null) {
			BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(markerIcon);
			float anchorX = 0.2f;
			if (marker.getMeasuredWidth() > 0) {
				anchorX = (1 / 2f * map_image.getMeasuredWidth()) / marker.getMeasuredWidth();
			}
			Marker customMarker;
			// Clear multiple agenda with the same agenda ID
			if (mediaPost.getMediaType().contains("AGENDA_TYPE")) {
				// Agendas are keyed with the AGENDA_TYPE prefix, the same key that getHunt uses in
				// mediaMapList, so repeated passes update one marker per agenda.
				String agendaId = "AGENDA_TYPE" + mediaPost.getPostId();
				customMarker = markerList.get(agendaId);
				if (customMarker != null) {
					customMarker.setIcon(bitmapDescriptor);
					customMarker.setAnchor(anchorX, 1);
				} else {
					MarkerOptions markerOptions = new MarkerOptions().position(markerLatLng)
							.snippet(typeSnippet + "|" + agendaId).icon(bitmapDescriptor);
					markerOptions.anchor(anchorX, 1);
					customMarker = map.addMarker(markerOptions);
					markerList.put(agendaId, customMarker);
				}
			} else {
				customMarker = markerList.get(mediaPost.getPostId());
				if (customMarker != null) {
					customMarker.setIcon(bitmapDescriptor);
					customMarker.setAnchor(anchorX, 1);
				} else {
					MarkerOptions markerOptions = new MarkerOptions().position(markerLatLng)
							.snippet(typeSnippet + "|" + mediaPost.getPostId()).icon(bitmapDescriptor);
					markerOptions.anchor(anchorX, 1);

					customMarker = map.addMarker(markerOptions);
					markerList.put(mediaPost.getPostId(), customMarker);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops both tasks and the pending reload so that none of them runs against the destroyed
		// view; isDestroyed covers callbacks that are already queued.
		isDestroyed = true;
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
		if (getMediaLocalTask != null) {
			getMediaLocalTask.cancel(true);
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpDateMediaTimerTask);
		}
		FlurryAgent.endTimedEvent(MapFragment.class.getName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the map child fragment with commitAllowingStateLoss, because state may already
		// be saved when onDestroy runs; failures are only logged.
		try {
			// remove all resources
			SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.mapFragment);
			if (mapFragment != null) {
				getChildFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the map child fragment and points map at the instance that fragment delivers;
	 * failures are only logged.
	 */
	public void clearMapInstance() {
		try {
			// remove all resources
			SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.mapFragment);

			if (mapFragment != null) {
				getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
				mapFragment.getMapAsync(new OnMapReadyCallback() {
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
	 * Records the visible bounds and the camera centre on the UI thread, saves the centre for the
	 * next start, and starts a publication pass for them. isFirstLoad true makes that pass a reset
	 * that clears the map first; false adds or resizes markers on top of what is shown. The
	 * previous pass is cancelled without interrupting its thread, and its isCancelled checks stop
	 * it.
	 */
	public void loadMapData(boolean isFirstLoad) {
		LatLng cameraTarget = map.getCameraPosition().target;

		LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;

		LatLng neLatLng = visibleBounds.northeast;
		LatLng swLatLng = visibleBounds.southwest;
		double sw_lat = swLatLng.latitude;
		double sw_lng = swLatLng.longitude;
		double ne_lat = neLatLng.latitude;
		double ne_lng = neLatLng.longitude;
		sw_Lat = Double.toString(sw_lat);
		sw_Lng = Double.toString(sw_lng);
		ne_Lat = Double.toString(ne_lat);
		ne_Lng = Double.toString(ne_lng);
		latitude = cameraTarget.latitude;
		longitude = cameraTarget.longitude;
		Logger.d("Values", Double.toString(sw_lat) + "---" + Double.toString(sw_lng) + "---" + Double.toString(ne_lat)
				+ "---" + Double.toString(ne_lng) + " isFirstLoad = " + isFirstLoad);
		// Skipped when the fragment is detached, although the bounds are still updated.
		if (getActivity() != null && isAdded()) {
			PreferenceUtils.saveString("Last_Lat", latitude + "", mActivity);
			PreferenceUtils.saveString("Last_Lng", longitude + "", mActivity);

			if (getMediaLocalTask != null) {
				getMediaLocalTask.cancel(false);
			}
			getMediaLocalTask = new GetMediaLocal(isFirstLoad, false);
			getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Installs the info window adapter and the marker click routing. A click first gathers the
	 * posts within about ten metres, and more than one opens a list. Otherwise the snippet prefix
	 * decides: distributor sets the flag that lets the info window load logos, shape shows the
	 * title and description, agenda opens the hunt info screen, and anything else opens the post
	 * detail. Returning false keeps the map's default click behaviour, which centres on the marker
	 * and opens its info window.
	 */
	public void initMapClickListener() {
		infoWindowAdapter = new CustomInfoWindowAdapter();
		map.setInfoWindowAdapter(infoWindowAdapter);
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				List<Publications> markerSamePosList = multipleMarker(Double.toString(marker.getPosition().latitude), Double.toString(marker.getPosition().longitude));
				if (markerSamePosList.size() <= 1) {
					if (marker.getSnippet() != null) {
						// Snippets are a type, a pipe and a key; the distributor form adds a third
						// field.
						final String val[] = marker.getSnippet().split("\\|");
						if (val != null && val.length >= 2) {
							if (val[0].equalsIgnoreCase(DISTRIBUTOR_MARKER)) {
								Logger.i(TAG, DISTRIBUTOR_MARKER);
								isFirstShowDistributor = true;
							} else if (val[0].equalsIgnoreCase(SHAPE_MARKER)) {
								Logger.i(TAG, "shape clicked Id " + val[1]);

								Shape shape = shapes.get(Integer.parseInt(val[1]));
								if (shape != null) {
									CommonMethods.showAlertMessage(mActivity, shape.getTitle(), shape.getDescription(), false);
								}
							} else if (val[0].equalsIgnoreCase(AGENDA_MARKER)) {
								Logger.i(TAG, "agenda clicked Id " + val[1]);

								// val[1] is the AGENDA_TYPE-prefixed key, and the post id of that
								// entry is passed to the hunt database as the agenda id.
								Publications post = mediaMapList.get(val[1]);

								MesLounges agenda = huntDB.getAgenda(Integer.parseInt(post.getPostId()));
								if (agenda != null) {
									Bundle args = new Bundle();
									args.putInt("chasseID", agenda.getLoungeId());
									args.putInt("from", NPConstants.FROM_MAP);
									args.putParcelable("chasseObject", agenda);
									args.putBoolean("isAdmin", agenda.getIsAdmin() == 1);
									FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
									((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(
											NPConstants.FROM_MAP);
									ChasseNonAdminInfoFragment fg = new ChasseNonAdminInfoFragment();
									fg.setArguments(args);
									ft.add(R.id.content_frame, fg, "ChasseNonAdminInfoFragment");
									ft.addToBackStack(null);
									ft.commit();
								}
								System.out.println("show agenda info here");
							} else {
								Logger.i(TAG, "Clicked publication Id:" + val[1]);
								PostDetaiFragment frag = PostDetaiFragment.getInstance(mediaMapList.get(val[1]), null, null, NPConstants.FROM_MAP, false);
								FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
								ft.addToBackStack(null);
								ft.add(R.id.content_frame, frag, "DetailFragment").commit();
							}
						}
					}
				} else {
					showListMarker(markerSamePosList);
				}
				return false;
			}
		});
	}

	/**
	 * Adds a publication created on another screen, read as JSON with a publication object from
	 * the added_publications preference. Only posts whose geolocation is "true" are drawn, at the
	 * current camera zoom. If the JSON carries a sqlite array it is written to the cache database
	 * as given; otherwise the post itself is stored. The preference is cleared afterwards even
	 * when parsing failed, so it is handled only once.
	 */
	public void updatePublicationLocally() {
		String pub = PreferenceUtils.getString("added_publications", null, getActivity());
		if (pub != null) {
			try {
				JSONObject jsonObject = new JSONObject(pub);
				JSONObject pubJson = jsonObject.getJSONObject("publication");
				Publications mediaPost = DataParseUtils.parsePublication(pubJson);
				if (mediaPost != null && mediaPost.getGeoLoc().equalsIgnoreCase("true")) {
					if (map != null)
						mediaPost.setZoomlevel(map.getCameraPosition().zoom);
					mediaMapList.put(mediaPost.getPostId(), mediaPost);
					setUpMapMarker(mediaPost, false);
					if(jsonObject.has("sqlite")){
						CommonCacheDB.getInstance().updateAllPublicationsOnMap(jsonObject.getJSONArray("sqlite"),false);
					}else{
						addPublicationToDB(mediaPost);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			PreferenceUtils.saveString("added_publications", null, getActivity());
		}
	}

	/**
	 * Centres on the user when a provider is on and both location permissions are granted. With
	 * the network and GPS providers both off, a dialog offers the system location settings;
	 * without permission, a request is made with the button request code.
	 */
	public void showMyLocation(boolean showVR) {
		if (map != null) {
			LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			if (locManager != null) {
				if (!locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
						&& !locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setTitle(getString(R.string.app_name));
					alertDialogBuilder.setMessage(getString(R.string.settings_diabled)).setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent callGPSSettingIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
							startActivity(callGPSSettingIntent);
						}
					});
					alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = alertDialogBuilder.create();
					alert.show();
				} else {
					if (map != null) {
						if (checkPermission(mActivity, "android.permission.ACCESS_COARSE_LOCATION")
								&& checkPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
							try {
								setupMyLocationButton(showVR);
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
	}

	@Override
	public void setupMyLocationButton(boolean isShowVR) throws SecurityException {
		// Reads the position from the map's location layer, falling back to
		// Utils.getCurrentLocation. With a position it either opens AR mode or moves the camera
		// there with a forced reload and sets viewMode to 1; without one it shows a toast.
		super.setupMyLocationButton(isShowVR);
		map.setMyLocationEnabled(true);
		Location location = map.getMyLocation();
		if (location == null) {
			location = Utils.getCurrentLocation(mActivity);
		}

		if (location != null) {
			isOnVRMode = isShowVR;

			currentLocation = location;
			if (isOnVRMode) {
				showVRMode();
			} else {
				userLat = location.getLatitude();
				userLon = location.getLongitude();
				latitude = userLat;
				longitude = userLon;
				LatLng curVal = new LatLng(latitude, longitude);
				isForceLoadData = true;
				Logger.d(TAG, "showMyLocation >> isForceLoadData = " + isForceLoadData);
				viewMode = 1;
				ivMyLocation.setImageResource(R.drawable.carte_ic_ressentrer_on);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(curVal, zoomLevel));
			}
		} else {
			isOnVRMode = false;
			showToast(mActivity.getString(R.string.cannot_get_location));
		}
	}

	/**
	 * Redraws the white circle and its two labels around the user; a radius of 0 means the radius
	 * is computed from the map. Labels use whole kilometres above 1000 m and metres otherwise. The
	 * long division runs before Math.floor, and the double it returns prints with a decimal: 2500
	 * gives " 2.0 km" and 750 gives " 750.0 m". The scale bar is created once and refreshed
	 * afterwards.
	 */
	private void drawCircleOnMap(long radius) {
		if (drawCircle) {
			if (radius == 0)
				radius = Utils.getRadius(map);
			Log.d(TAG, "drawCircleOnMap");
			if (mCircle != null) {
				mCircle.remove();
				mCircle = null;
			}
			mCircle = map.addCircle(new CircleOptions().center(new LatLng(userLat, userLon)).radius(radius)
					.strokeWidth(3).strokeColor(Color.WHITE).fillColor(Color.TRANSPARENT).zIndex(1));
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
			// The labels go at bearings 180 and 0, due south and due north, at the radius
			// distance.
			mRadiusBottom = map.addMarker(new MarkerOptions()
					.position(Utils.destinationPoint(180, radius, userLat, userLon)).draggable(true)
					.icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
			mRadiusTop = map.addMarker(new MarkerOptions().position(Utils.destinationPoint(0, radius, userLat, userLon))
					.draggable(true).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
			if (scaleBarView == null) {
				scaleBarView = new ScaleBarView(mActivity, radius, map);
				ll_scale_bar.addView(scaleBarView);
			} else {
				scaleBarView.refresh(radius, map);
			}
		}
	}

	/**
	 * Compass camera: centres on the user with the given bearing, tilt and zoom, moving without
	 * animation so each sensor event replaces the last position.
	 */
	private void updateCamera(double bearing, float tilt, float zoomLev) {
		Logger.i(TAG, "updateCamera");
		CameraPosition pos = CameraPosition.builder().target(new LatLng(userLat, userLon)).bearing((float) bearing)
				.tilt(tilt).zoom(zoomLev).build();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));

	}

	/**
	 * Moves to a given point at the current zoomLevel with the given bearing and tilt; used to
	 * flatten the camera when a drag leaves compass mode.
	 */
	private void updateCamera(double lat, double lng, double bearing, float tilt) {
		Logger.i(TAG, "updateCamera");
		CameraPosition pos = CameraPosition.builder().target(new LatLng(lat, lng)).bearing((float) bearing).tilt(tilt)
				.zoom(zoomLevel).build();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
	}

	private void registerSensor() {
		// Rotation-vector readings at the UI rate drive the compass camera; nothing is registered
		// when the sensor service is missing.
		if (mSensorManager != null) {
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
					SensorManager.SENSOR_DELAY_UI);
		}

	}

	private void unregisterSensor() {
		if (mSensorManager != null) {
			// Unregisters this listener from every sensor.
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops sensor updates while paused; onResume starts them again in compass mode.
		unregisterSensor();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// orientation[0] is the azimuth in radians. Converted to degrees and added to the
		// declination, it gives the bearing: 0.5 rad is about 28.6 degrees, and adding 1.5 gives
		// about 30.1. The camera is tilted 30 degrees at zoomLevelCompass.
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

	/**
	 * Zooms by one level, within the range 2 to 21. onCameraChange updates zoomLevel itself once
	 * the camera settles, so zoomLevelCompass is stepped here to keep compass mode at the new
	 * zoom.
	 */
	private void zoomControl(boolean isZoomIn) {
		if (map != null) {
			if (isZoomIn) {
				if (zoomLevel < 21f) {
					zoomLevelCompass += 1f;
					map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel + 1));

				}
			} else {
				if (zoomLevel > 2f) {
					zoomLevelCompass -= 1f;
					map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel - 1));
				}
			}

		}
	}

	private void refreshData() {
		// Fetches fresh publications and shapes into the local cache; offline, it only shows a
		// toast.
		if (ConnectivityUtils.isConnected(mActivity)) {
			progressBar.setVisibility(View.VISIBLE);
			getCachePublications(mActivity, GetCacheDataInBackground.CacheDataType.PUBLICATION_SHAPE);
		} else {
			showToast(R.string.no_internet);
		}
	}

	/**
	 * Runs the cache download task. When a batch reports 1000 or more publications, the task
	 * starts again with the PUBLICATION type, so downloading repeats until a batch comes back
	 * smaller. Then, if the fragment is still attached and the radius is under 200 km, the view
	 * reloads with a reset from the updated cache.
	 */
	public void getCachePublications(final Context context, final GetCacheDataInBackground.CacheDataType type) {
		// launch data task
		GetCacheDataInBackground task = new GetCacheDataInBackground(context, type,
				new GetCacheDataInBackground.GetDataListener() {
			@Override
			public void onCompleted(int sizePubs, int sizeSqlite) {
				if (sizePubs >= 1000) {
					getCachePublications(context, GetCacheDataInBackground.CacheDataType.PUBLICATION);
				} else if (isAdded()) {
					progressBar.setVisibility(View.GONE);
					long radius = Utils.getRadius(map);
					isShowLegend = radius <= 550.0F;
					if (radius < 200000) {
						loadMapData(true);// load new data on screen
					}
				}
			}
			@Override
			public void onFailed(String mssg) {
				if (isAdded()) {
					progressBar.setVisibility(View.GONE);
					showToast(mssg);
				}
			}
		});
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/***
	 * draw shapes on map
	 */
	private void drawShape(Shape shape, boolean isDrawShape) {
		// Draws one shape's outline and, when the shape has a title, a legend marker at its
		// centre. With isDrawShape false only the legend is drawn, because the outline from an
		// earlier pass is still on the map and is not tracked for removal.
		if (shape != null) {
			try {
				if (map != null) {
					if (isDrawShape) {
						// The stored colour is six hex digits. Putting the 73 byte in front makes
						// the ARGB fill translucent, while the stroke uses the colour as given,
						// fully opaque.
						final String color = "#" + "73" + shape.getColor();
						Log.d(TAG, "drawShape " + " color = " + color + " type = " + shape.getType());

						if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON)) {
							PolygonOptions polygonOptions = new PolygonOptions();
							for (MapPoint marker : ((PolygonShape) shape).getPaths()) {
								polygonOptions.add(new LatLng(marker.getLat(), marker.getLng()));
							}
							polygonOptions.fillColor(Color.parseColor(color));
							polygonOptions.strokeColor(Color.parseColor("#" + shape.getColor()));
							polygonOptions.strokeWidth(2f);
							map.addPolygon(polygonOptions);
						} else if (shape.getType().equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
							CircleOptions circleOptions = new CircleOptions();
							circleOptions.center(new LatLng(((CircleShape) shape).getCenter().getLat(),
									((CircleShape) shape).getCenter().getLng()));
							circleOptions.radius(((CircleShape) shape).getRadius());
							circleOptions.fillColor(Color.parseColor(color));
							circleOptions.strokeColor(Color.parseColor("#" + shape.getColor()));
							circleOptions.strokeWidth(2f);
							map.addCircle(circleOptions);
						} else if (shape.getType().equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
							PolygonOptions polygonOptions = new PolygonOptions();
							for (MapPoint marker : ((RectangleShape) shape).getBounds()) {
								polygonOptions.add(new LatLng(marker.getLat(), marker.getLng()));
							}
							polygonOptions.fillColor(Color.parseColor(color));
							polygonOptions.strokeColor(Color.parseColor("#" + shape.getColor()));
							polygonOptions.strokeWidth(2f);
							map.addPolygon(polygonOptions);
						} else if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
							// Polylines have a stroke only, three pixels wide.
							PolylineOptions polylineOptions = new PolylineOptions();
							polylineOptions.color(Color.parseColor("#" + shape.getColor()));
							polylineOptions.width(3);
							for (MapPoint marker : ((PolylineShape) shape).getPaths()) {
								polylineOptions.add(new LatLng(marker.getLat(), marker.getLng()));
							}
							map.addPolyline(polylineOptions);
						}
					}
					if (!TextUtils.isEmpty(shape.getTitle())) {
						View marker = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.shape_legend_layout, null);
						TextView tv_legend = (TextView) marker.findViewById(R.id.tv_legend);

						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						// Legend text size follows the publication zoom bucket, from 6 for far
						// views up to 10 at bucket 20.
						int size = (int) getZoomLevel(true);
						switch (size) {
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

						// The shape snippet lets a click on the legend show the shape's title and
						// description.
						MarkerOptions markerOptions = new MarkerOptions()
								.position(new LatLng(shape.getLatCenter(), shape.getLngCenter()))
								.snippet(SHAPE_MARKER + "|" + shape.getId())
								.icon(BitmapDescriptorFactory
										.fromBitmap(createDrawableFromView(mActivity, marker, params)));

						Marker customMarker = map.addMarker(markerOptions);
						shapeMarkerList.put(shape.getId() + "", customMarker);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void doSearchLocation(final String location) {
		// Geocoding blocks, so it runs in GeocoderTask off the UI thread.
		GeocoderTask task = new GeocoderTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { location });
	}

	/**
	 * Applies a choice from the map type dialog and stores it. VALIDATE only turns the parcel
	 * overlay on or off according to MapTypeDialog.switchParcOn, then restores the previous
	 * MAP_TYPE so VALIDATE is never stored as a type. PLAN, SATELLITE, HYBRIDE and RELIEF remove
	 * the custom base layers, set the parcel overlay from the switch and set the matching Google
	 * type. IGN and PARCELLES set the Google type to none and add their own tile layer. The parcel
	 * state is saved at the end.
	 */
	private void setupMapType(int mapType) {
		int oldType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
		PreferenceUtils.saveInt("MAP_TYPE", mapType, mActivity);

		switch (mapType) {
		case MapTypeDialog.VALIDATE:
			if (!MapTypeDialog.switchParcOn) {
				if (parceling) {
					mTileOverlayPC.remove();
					mTileOverlayPC.clearTileCache();
					parceling = false;
				}
			} else if (MapTypeDialog.switchParcOn) {
				// No parcel overlay is added while the PARCELLES layer is active.
				if (!parceling && !tilingParc) {
					mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory(
							"pc", mActivity)));
					parceling = true;
				}
			}
			// return to previous map type
			PreferenceUtils.saveInt("MAP_TYPE", oldType, mActivity);
			break;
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
			} else if (MapTypeDialog.switchParcOn) {

				if (!parceling) {
					mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
					.tileProvider(new CacheTileProviderFactory("pc",
							mActivity)));
					parceling = true;
				}

			}
			// GOOGLE_MAP_TYPE is the type that initMapView applies on the next start.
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
			} else if (MapTypeDialog.switchParcOn) {

				if (!parceling) {
					mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
					.tileProvider(new CacheTileProviderFactory("pc",
							mActivity)));
					parceling = true;
				}
			}
			PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE,
					mActivity);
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
			} else if (MapTypeDialog.switchParcOn) {

				if (!parceling) {
					mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
					.tileProvider(new CacheTileProviderFactory("pc",
							mActivity)));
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
			} else if (MapTypeDialog.switchParcOn) {

				if (!parceling) {
					mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
					.tileProvider(new CacheTileProviderFactory("pc",
							mActivity)));
					parceling = true;
				}
			}
			PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_TERRAIN, mActivity);
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		}
		break;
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
			} else if (MapTypeDialog.switchParcOn) {

				if (!parceling) {
					mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
					.tileProvider(new CacheTileProviderFactory("pc",
							mActivity)));
					parceling = true;
				}
				// Keeps the parcel overlay above the base layer.
				mTileOverlayPC.setZIndex(1);
			}
			// With no Google tiles, the geo tile layer becomes the base at z-index -1, below the
			// parcel overlay.
			map.setMapType(GoogleMap.MAP_TYPE_NONE);
			mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory(
					"geo", mActivity)));
			mTileOverlay.setZIndex(-1);
			tiling = true;
		}
		break;
		case MapTypeDialog.PARCELLES:
		if (map != null) {
			if (tiling) {
				mTileOverlay.remove();
				mTileOverlay.clearTileCache();
				tiling = false;
			}
			// PARCELLES removes every overlay, including the parcel one, so the parc layer is
			// shown alone.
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
			mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory(
					"parc", mActivity)));
			mTileOverlayParc.setZIndex(-1);
			tilingParc = true;
		}
		break;
		}
		// Saved for the next initMapView, which adds the parcel overlay again when this is true.
		PreferenceUtils.saveBoolean("MAP_PARACELING", parceling, mActivity);
	}

	private void showMapType() {
		// Opens the dialog with the current parcel state and the saved type; the choice comes back
		// through setupMapType.
		MapTypeDialog typeDialog = new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
			@Override
			public void onSelected(int mapType) {
				setupMapType(mapType);
			}
		}, NPConstants.FROM_MAP, parceling,
				PreferenceUtils.getInt("MAP_TYPE", -1, mActivity));
		typeDialog.show();
	}

	private void showVRMode() {
		isOnVRMode = false;
		try {
			// Builds a box reaching 1500 m from the user in each diagonal direction, with bearing
			// 225 for the south-west corner and 45 for the north-east. Opens the AR screen with
			// that box and the current location; any failure is only logged.
			LatLng sw = Utils.destinationPoint(225, 1500, currentLocation.getLatitude(),
					currentLocation.getLongitude());
			LatLng ne = Utils.destinationPoint(45, 1500, currentLocation.getLatitude(), currentLocation.getLongitude());
			Intent intent = new Intent(mActivity, ARView.class);
			Bundle b = new Bundle();
			b.putParcelable("southwest", sw);
			b.putParcelable("northeast", ne);
			b.putParcelable("currentLocation", currentLocation);
			intent.putExtras(b);
			mActivity.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//Check multiple marker
	private List<Publications> multipleMarker(String curLatitude, String curLongitude) {
		// Collects the loaded posts inside a box of about 10 m around the clicked marker. Latitude
		// uses 111.1 km per degree, and longitude shrinks with the cosine of the latitude field,
		// the last loaded camera centre. Example at latitude 48.86: a degree of longitude is about
		// 73.2 km, so the box extends about 0.00009 degrees north and south and 0.000137 east and
		// west. A result of zero or one entries takes the single-marker path.
		Log.d("multiple marker","begin");
		List<Publications> markerSamePosList = new ArrayList();
		double kmInLongitudeDegree = 111.32 * Math.cos( latitude / 180.0 * Math.PI );
		double radiusInKm = 0.01;
		double deltaLat = radiusInKm / 111.1;
		double deltaLong = radiusInKm / kmInLongitudeDegree;
		double minLat = Double.valueOf(curLatitude) - deltaLat;
		double maxLat = Double.valueOf(curLatitude) + deltaLat;
		double minLong = Double.valueOf(curLongitude) - deltaLong;
		double maxLong = Double.valueOf(curLongitude) + deltaLong;
		int i = 0;
		for (Map.Entry<String, Publications> mediaPost : mediaMapList.entrySet()) {
			if ((Double.valueOf(mediaPost.getValue().getLati()) <= maxLat
					&& Double.valueOf(mediaPost.getValue().getLati()) >= minLat)
					&& (Double.valueOf(mediaPost.getValue().getLongi()) <= maxLong && Double.valueOf(mediaPost.getValue().getLongi()) >= minLong)) {
				markerSamePosList.add(i, mediaPost.getValue());
				i++;
			}
		}
		Log.d("multiple marker", "end");
		return markerSamePosList;
	}

	//Show all retrieve marker in Dialog
	private void showListMarker(List<Publications> markerSamePosList){
		Log.d("show list marker", "begin");
		// Lets the user pick among several posts that share one spot.
		ListMarkerDialog listMarkerDialog = new ListMarkerDialog(mActivity, markerSamePosList);
		listMarkerDialog.show();
	}

	/**
	 * Frame around the whole fragment view that sees touches before passing every event on to the
	 * map. On finger up, a drag of 30 px or more in either axis while centred or in compass mode
	 * returns to free mode, stops the compass, flattens the camera at its current centre and
	 * schedules a reload. Otherwise, a drag of more than 90 px across or 100 px down schedules a
	 * reload, with the spinner only beyond 110 or 150. Example: 100 px across and 20 down reloads
	 * without the spinner.
	 */
	private class TouchableWrapper extends FrameLayout {

		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mMapIsTouched = true;
				startX = event.getX();
				startY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				mMapIsTouched = false;
				deltaX = Math.abs(event.getX() - startX);
				deltaY = Math.abs(event.getY() - startY);
				if ((viewMode == 1 || viewMode == 2) && mMapIsMoving && (deltaX >= 30f || deltaY >= 30f)) {
					Logger.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY
							+ " viewMode = " + viewMode);
					mMapIsMoving = false;
					// Lets the next camera change at an unchanged zoom clear this flag.
					isTriggerMyPosition = true;
					Logger.i(TAG, "updateCamera");
					if (viewMode == 2) {
						unregisterSensor();
						updateCamera(map.getCameraPosition().target.latitude,
								map.getCameraPosition().target.longitude, 0, 0);
					}
					viewMode = 0;
					ivMyLocation.setImageResource(R.drawable.carte_ic_ressentrer);
					scheduleMediaUpdate();

				} else {

					boolean mMapIsMoved = false;
					if (deltaX > 90f || deltaY > 100f) {
						mMapIsMoved = true;
					}

					Logger.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " mMapIsMoved = "
							+ mMapIsMoved);
					if (mMapIsMoved) {
						if (deltaX > 110f || deltaY > 150f) {
							isNeedLoadingIndicator = true;
						} else {
							isNeedLoadingIndicator = false;
						}

						// Load data
						scheduleMediaUpdate();
					}
				}
				mMapIsMoving = false;

				break;
			case MotionEvent.ACTION_MOVE:
				mMapIsMoving = true;
				break;
			}
			// Always forwarded, so the map still receives every gesture.
			return super.dispatchTouchEvent(event);
		}
	}

	private float	startX	= 0;
	private float	startY	= 0;

	/** Reloads the map's data after DELAY_UPDATE, unless the radius is 200 km or more. */
	private void scheduleMediaUpdate() {
		if (Utils.getRadius(map) < 200000) {
			if (mHandler != null) {
				mHandler.removeCallbacks(mUpDateMediaTimerTask);
			}
			// A fresh handler is created on the UI thread after the old callback is removed, as in
			// onCameraChange.
			mHandler = new Handler();
			mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);
		}
	}

	/**
	 * Looks up a typed address and moves the camera to the first match. Up to three results are
	 * requested; an IOException leaves the result null, and a null or empty result shows a
	 * not-found toast.
	 */
	private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {
		@Override
		protected List<Address> doInBackground(String... locationName) {
			// Creating an instance of Geocoder class
			Geocoder geocoder = new Geocoder(getContext());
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
				Toast.makeText(getContext(), R.string.location_not_found, Toast.LENGTH_SHORT).show();
			} else {
				if (tiling) {// current map type none
					mTileOverlay.remove();
					mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory(
							"geo", mActivity)));
					mTileOverlay.setZIndex(-1);
				}

				if (tilingParc) {// current map type 6
					mTileOverlayParc.remove();
					mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions()
					.tileProvider(new CacheTileProviderFactory("parc",
							mActivity)));
					mTileOverlayParc.setZIndex(-1);
				}

				if (parceling) {// current map type 0
					mTileOverlayPC.remove();
					mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory(
							"pc", mActivity)));
				}
				// The camera animates to the first result at the current zoom. When the view is
				// under 200 km, a reload with the spinner follows three seconds later.
				Address address = addresses.get(0);
				LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
				long radius = Utils.getRadius(map);
				if (radius < 200000) {
					isNeedLoadingIndicator = true;
					if (mHandler != null) {
						mHandler.removeCallbacks(mUpDateMediaTimerTask);
					}
					mHandler = new Handler();
					mHandler.postDelayed(mUpDateMediaTimerTask, 3 * 1000);
				}

			}
		}
	}

	/**
	 * Loads the publications and agendas of the current bounds off the UI thread, draws each one
	 * as its id is published, then starts the distributor and shape passes. isResetMap empties the
	 * data maps first and clears the map itself on the first progress update. isPrint keeps tile
	 * overlays and outlines and draws print layouts for the snapshot.
	 */
	private class GetMediaLocal extends AsyncTask<Void, String, Void> {
		/**
		 * Progress value meaning "clear the map" rather than a post id.
		 */
		private final String	RESET_MAP 		= "-1";
		/**
		 * Cleared when the who filter is on but nothing is chosen in it. Only agendas are then
		 * drawn, the shape pass is skipped and the no-selection hint is shown.
		 */
		private boolean isSelectedFilter 		= true;
		private boolean isResetMap 			= false;
		private boolean isPrint 				= false;

		public GetMediaLocal(boolean isResetMap, boolean isPrint) {
			super();
			this.isResetMap = isResetMap;
			this.isPrint = isPrint;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// isLoading blocks the delayed reload until a follow-up pass finishes or this pass is
			// cancelled.
			isLoading = true;
			long radius = Utils.getRadius(map);
			isShowLegend = radius <= 550.0F;
			// freeMemory(false) runs only when data will be drawn, that is under 200 km.
			if (radius < 200000) {
				freeMemory(false);
			}
			if (isPrint)
				drawCircle = false;
			if (isNeedLoadingIndicator) {
				progressBar.setVisibility(View.VISIBLE);
			}
			// A reset empties the data maps here on the UI thread, before the background work
			// starts.
			if (isResetMap) {
				if(!isPrint) {
					// When printing, the marker maps are kept so that onProgressUpdate can still
					// find and remove each marker.
					markerList.clear();
					distributorMarkerList.clear();
				}
				mediaMapList.clear();
				distributorList.clear();
				shapes.clear();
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
			// Cancel path: clears isLoading so the delayed reload can start a new pass, and hides
			// the spinner.
			isLoading = false;
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs only when this pass completed, so a cancelled pass never starts the follow-up
			// tasks.
			if (isAdded() && !isCancelled()) {
				isFirstLoadButton = false;
				progressBar.setVisibility(View.GONE);
				tvNoFilterSelected.setVisibility(isSelectedFilter ? View.GONE : View.VISIBLE);
				if (!isCancelled()) {
					// Distributors are left out of prints.
					if(!isPrint)
					new GetDistributorDoInBackground(isPrint).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					// Shapes start only after the publications finish, and in a print they trigger
					// the snapshot.
					if (isSelectedFilter)
						new GetShapeInBackground(isPrint).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);// wait medialist finished
					// A print with no filter selected starts no shape pass and so takes no
					// snapshot; the loading and circle flags are restored here.
					if (isPrint && !isSelectedFilter) {
						isLoading = false;
						drawCircle = true;
					}
				}
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if (!isCancelled()) {
				String postId = values[0];
				if (postId.equalsIgnoreCase(RESET_MAP)) {

					/* Remove old data on map */
					if (!isPrint){
						// map.clear() removes every marker, shape and tile overlay, so the
						// overlays that are switched on are added again at once. The data maps
						// were already emptied in onPreExecute.
						map.clear();
						if (tiling) {// current map type none
							mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory(
									"geo", mActivity)));
							mTileOverlay.setZIndex(-1);
						}

						if (tilingParc) {// current map type 6
							mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions()
							.tileProvider(new CacheTileProviderFactory("parc",
									mActivity)));
							mTileOverlayParc.setZIndex(-1);
						}

						if (parceling) {// current map type 0
							mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory(
									"pc", mActivity)));
						}
					}else if(isPrint){
						// For printing, the map is not cleared. Only the tracked publication,
						// distributor and shape-legend markers are removed one by one, so tile
						// overlays and shape outlines stay in the snapshot. The marker maps are
						// emptied here because onPreExecute leaves them alone when
						// printing.
						for (Map.Entry<String, Marker> marker : markerList.entrySet()) {
							marker.getValue().remove();
						}
						markerList.clear();

						for (Map.Entry<String, Marker> marker : distributorMarkerList.entrySet()) {
							marker.getValue().remove();
						}
						distributorMarkerList.clear();

						for (Map.Entry<String, Marker> marker : shapeMarkerList.entrySet()) {
							marker.getValue().remove();
						}
						shapeMarkerList.clear();
					}
					// The circle is redrawn after a clear, except in prints.
					long radius = Utils.getRadius(map);
					isShowLegend = radius <= 550.0F;
					if (radius < 200000) {

						if (!isPrint)
						drawCircleOnMap(radius);
					}

				} else {
					// update data
					Publications mediaPost = mediaMapList.get(postId);
					setUpMapMarker(mediaPost, isPrint);
					try {
						Thread.sleep(60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Adds every agenda from the hunt database under AGENDA_TYPE keys, without limiting them
		 * to the visible bounds. A new agenda is stored and published; a known one is published
		 * again only when its zoom bucket changed. Cancellation is checked before each agenda.
		 */
		private void getHunt() {
			ArrayList<MesLounges> listAgenda = huntDB.getAllAgenda();

			if (listAgenda != null && listAgenda.size() > 0) {
				Publications mediaPost;
				float zoomLevel = getZoomLevel(true);

				for (MesLounges agenda : listAgenda) {
					if (isCancelled())
						return;
					mediaPost = DataParseUtils.parseAgendaOnMap(agenda);
					if (mediaPost != null) {
						String id = "AGENDA_TYPE" + mediaPost.getPostId();
						if (!mediaMapList.containsKey(id)) {
							mediaPost.setZoomlevel(zoomLevel);
							mediaMapList.put(id, mediaPost);
							System.out.println("publishProgress agenda Id " + mediaPost.getPostId());
							publishProgress(id);

							try {
								Thread.sleep(80);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							mediaPost = mediaMapList.get(id);

							if (mediaPost.getZoomlevel() != zoomLevel) {

								mediaPost.setZoomlevel(zoomLevel);
								System.out.println("publishProgress agenda Id " + mediaPost.getPostId());
								publishProgress(id);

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
		}

		/**
		 * Reads the filter preferences, runs the plain or the filtered publication query on the
		 * captured bounds, publishes new or re-bucketed posts, and ends with the agendas. Example:
		 * when the zoom rises from 16.5 to 17.2, the bucket moves from 16 to 18, so every known
		 * post is published again and drawn larger; posts whose bucket is unchanged are skipped.
		 */
		public void getWebserviceDetails() {
			try {
				// A reset emptied the data maps in onPreExecute and now posts RESET_MAP.
				// Progress updates run in order on the UI thread, so the map is cleared before any
				// marker of the new pass is drawn.
				if (isResetMap) {
					// reset map
					publishProgress(RESET_MAP);
				}

				// The filter flags are read fresh here on the worker thread, so the pass uses the
				// preferences as they are when it runs.
				isFilterCategoryOn = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity);
				isFilterOn = PreferenceUtils.getBoolean("filter_value", false, mActivity);
				isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mActivity);

				ArrayList<CarteLocal> listMap;
				// With no filter on, only the bounds and the keyword limit the query.
				if (!isFilterOn && !isFilterCategoryOn && !isFilterQuand) {
					listMap = db.getAllPublicationsOnMap(Double.parseDouble(sw_Lat),
							Double.parseDouble(ne_Lat), Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lng), search);
				} else {
					String group = null;
					String hunt = null;
					String person = null;
					boolean moiFilter = false;
					boolean amisFilter = false;
					long start_time = 0, end_time = 0;
					if (isFilterOn) {
						// Who filter: reads the group, hunt and person selections through getIds,
						// and the two share flags.
						group = getIds(PreferenceUtils.getString("group_filter_value", null, mActivity));
						hunt = getIds(PreferenceUtils.getString("hunt_filter_value", null, mActivity));
						person = getIds(PreferenceUtils.getString("person_filter_value", null, mActivity));
						moiFilter = PreferenceUtils.getBoolean("moi_displayshare", false, mActivity);
						amisFilter = PreferenceUtils.getBoolean("amis_displayshare", false, mActivity);
						if (TextUtils.isEmpty(group) && !amisFilter && !moiFilter && TextUtils.isEmpty(hunt)
								& TextUtils.isEmpty(person)) {
							// When nothing is selected in the who filter, isSelectedFilter is
							// cleared, agendas are still drawn, and the pass ends without
							// publications.
							isSelectedFilter = false;
							getHunt();// get hunt lounge/agenda onMap
							return;
						}
					}
					String filter_category_value = null;
					if (isFilterCategoryOn) {
						filter_category_value = PreferenceUtils.getString("filter_category_value", null,  mActivity);
					}

					if (isFilterQuand) {
						int position = PreferenceUtils.getInt("filter_time_value", -1,  mActivity);
						Calendar cal = Calendar.getInstance();
						// Times are computed on the Europe/Paris calendar.
						cal.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));

						// Time filter positions: 0 since midnight today, 1 all of yesterday, 2
						// since the first of this month, 3 all of last month, 4 and 5 this and
						// last season (July to June) counted from today, 6 a custom
						// range, 7 the last 30 days from midnight. end_time stays 0 wherever no
						// end is set.
						switch (position) {
						case 0: {
							start_time = DateUtils.getFranceTimeMillis(cal.get(Calendar.DAY_OF_MONTH),
									cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), 0, 0, true);
							end_time = 0;
						}
						break;
						case 1: {

							cal.add(Calendar.DAY_OF_MONTH, -1);
							start_time = DateUtils.getFranceTimeMillis(cal.get(Calendar.DAY_OF_MONTH),
									cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), 0, 0, true);
							end_time = DateUtils.getFranceTimeMillis(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 23, 59, true);
						}
						break;
						case 2: {
							// Months are passed 0-based, as Calendar.MONTH gives them; the season
							// ranges below use the same numbering.
							start_time = DateUtils.getFranceTimeMillis(1, cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), 0,
									0, true);
							end_time = 0;
						}
						break;
						case 3: {
							cal.add(Calendar.MONTH, -1);
							int maxDay = cal.getActualMaximum(Calendar.DATE);
							start_time = DateUtils.getFranceTimeMillis(1, cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), 0,
									0, true);
							end_time = DateUtils.getFranceTimeMillis(maxDay, cal.get(Calendar.MONTH), cal.get(Calendar.YEAR),
									23, 59, true);
						}
						break;
						case 4: {
							// A season runs from 1 July (month 6, counted from 0) to 30 June of
							// the next year, starting in the year DateUtils.seasonYear returns.
							int seasonYear = DateUtils.seasonYear(cal);
							start_time = DateUtils.getFranceTimeMillis(1, 6, seasonYear, 0, 0, true);
							end_time = DateUtils.getFranceTimeMillis(30, 5, seasonYear + 1, 23, 59, true);
						}
						break;
						case 5: {
							// The same range, one season earlier.
							int prevSeasonYear = DateUtils.seasonYear(cal) - 1;
							start_time = DateUtils.getFranceTimeMillis(1, 6, prevSeasonYear, 0, 0, true);
							end_time = DateUtils.getFranceTimeMillis(30, 5, prevSeasonYear + 1, 23, 59, true);
						}
						break;
						case 6: {
							String time = PreferenceUtils.getString(
									"tmp_filter_time_value", "",  mActivity);
							int index;
							if (!TextUtils.isEmpty(time)) {
								// A custom range is stored as start and end milliseconds joined by
								// an underscore, so 1000_2000 gives a start of 1000 and an end of
								// 2000. An empty value leaves both at 0.
								index = time.indexOf("_");
								start_time = Long.parseLong(time.substring(0, index));
								end_time = Long.parseLong(time.substring(index + 1, time.length()));
							}
						}
						break;
						case 7:
							// Thirty days back from today, starting at midnight, with no end.
							cal.add(Calendar.DAY_OF_MONTH, -30);
							start_time = DateUtils.getFranceTimeMillis(cal.get(Calendar.DAY_OF_MONTH),
									cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), 0, 0, true);
							end_time = 0;
							break;

						default:
							break;
						}
					}
					listMap = db.getAllPublicationsOnMapFilter(Double.parseDouble(sw_Lat), Double.parseDouble(ne_Lat),
							Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lng), moiFilter, amisFilter,
							filter_category_value, group, hunt, person, search, start_time, end_time);
				}

				if (listMap != null && listMap.size() > 0) {
					Publications mediaPost;
					// One bucket is used for the whole pass, taken from the zoom when the pass
					// ran.
					float zoomLevel = getZoomLevel(true);
					for (CarteLocal post : listMap) {
						if (isCancelled()) {
							return;
						}
						mediaPost = DataParseUtils.parsePublicationOnMap(post);
						if (mediaPost != null) {
							if (!mediaMapList.containsKey(mediaPost.getPostId())) {
								// A new post is stored at the current bucket and published so the
								// UI thread draws it.
								mediaPost.setZoomlevel(zoomLevel);
								mediaMapList.put(mediaPost.getPostId(), mediaPost);
								System.out.println("publishProgress post Id " + mediaPost.getPostId());
								publishProgress(mediaPost.getPostId());
								try {
									Thread.sleep(80);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								mediaPost = mediaMapList.get(mediaPost.getPostId());
								// A known post is published again only when its bucket changed, so
								// an unchanged view adds no work.
								if (mediaPost.getZoomlevel() != zoomLevel) {
									mediaPost.setZoomlevel(zoomLevel);
									System.out.println("publishProgress post Id " + mediaPost.getPostId());
									publishProgress(mediaPost.getPostId());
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
				getHunt(); // get hunt lounge/agenda onMap
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}
	}

	/**
	 * Draws the distributors of the current bounds. The worker thread fills a marker view for each
	 * distributor, loading partner logos synchronously, and hands it to the UI thread, which
	 * renders it and adds or updates the marker.
	 */
	private class GetDistributorDoInBackground extends AsyncTask<Void, BrandViewContent, Void> {
		private boolean isPrint = false;

		public GetDistributorDoInBackground(boolean isPrint) {
			super();
			this.isPrint = isPrint;
		}

		WebResponse	responseDistributors	= new WebResponse();

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (!isDestroyed) {
					getDistributors();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			isLoading = false;
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(BrandViewContent... values) {
			super.onProgressUpdate(values);
			BrandViewContent content = values[0];
			try {
				if (content != null && content.marker != null) {

					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					LatLng markerLatLng = new LatLng(Double.parseDouble(content.distributor.getLatitude()),
							Double.parseDouble(content.distributor.getLongitude()));
					Bitmap markerIcon = createDrawableFromView(getActivity(), content.marker, params);
					if (markerIcon != null) {
						BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(markerIcon);
						// Anchor x puts the point under the icon, using half the icon's width over
						// the whole view's width. The y anchor comes from the layout: 1, 0.6 or
						// 0.3 depending on the zoom bucket.
						float anchorX = 1 / 2f;
						if (content.marker.getMeasuredWidth() > 0) {
							anchorX = (1 / 2f * content.disWidthDimen) / content.marker.getMeasuredWidth();
						}
						// An existing marker for this id is updated in place, so a re-bucketed
						// distributor does not get a second marker.
						Marker customMarker = distributorMarkerList.get(content.distributor.getId() + "");
						if (customMarker != null) {
							customMarker.setAnchor(anchorX, content.disHeighDimen);
							customMarker.setIcon(bitmapDescriptor);
						} else {
							MarkerOptions markerOptions = new MarkerOptions().position(markerLatLng)
									.snippet(DISTRIBUTOR_MARKER + "|" + content.distributor.getId() + "|" + DISTRIBUTOR_MARKER)
									.icon(bitmapDescriptor);
							markerOptions.anchor(anchorX, content.disHeighDimen);
							customMarker = map.addMarker(markerOptions);
							distributorMarkerList.put(content.distributor.getId() + "", customMarker);
						}
					}
				}
			} catch (Exception e) {

			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				if (responseDistributors == null) {
					responseDistributors = new WebResponse();
					responseDistributors.code = 400;
				}
				if (responseDistributors.code == 200) {
				}
				// Ends the load by hiding the spinner and clearing isLoading.
				progressBar.setVisibility(View.GONE);
				isLoading = false;
			}
		}

		/**
		 * Queries the distributors inside the captured bounds. For a new distributor, the brand
		 * JSON is parsed into brands (name, partner flag and an optional logo), its bucket is
		 * recorded and its marker is built. A known distributor is rebuilt only when its bucket
		 * changed.
		 */
		private void getDistributors() {
			try {
				if (isAdded()) {
					DistributorDB distributorDB = DistributorDB.getInstance();
					ArrayList<Distributor> distributors = distributorDB.get(Double.parseDouble(sw_Lat),
							Double.parseDouble(ne_Lat), Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lng));
					Distributor distributor;
					float zoomLevel = getZoomLevel(false);
					if (distributors != null && distributors.size() > 0) {
						for (int i = 0; i < distributors.size(); i++) {
							distributor = distributors.get(i);
							if (!distributorList.containsKey(distributor.getId() + "")) {
								if (!TextUtils.isEmpty(distributor.getBandJson())) {
									JSONArray brandJson = new JSONArray(distributor.getBandJson());
									if (brandJson != null && brandJson.length() > 0) {
										for (int k = 0; k < brandJson.length(); k++) {
											JSONObject jsonBrand = brandJson.getJSONObject(k);
											DistributorBrand distributorBrand = new DistributorBrand();
											distributorBrand.setBrandName(jsonBrand.getString("name"));
											distributorBrand.setPartner(jsonBrand.getInt("partner"));
											if (jsonBrand.has("logo")) {
												distributorBrand.setLogo(jsonBrand.getString("logo"));
											}
											distributor.getBrands().add(distributorBrand);
										}
									}
								}

								distributor.zoomLevel = zoomLevel;

								distributorList.put(distributor.getId() + "", distributor);
								setupDistributorOnMap(distributor);
							} else {
								Distributor mDistributor = distributorList.get(distributor.getId() + "");
								if (mDistributor.zoomLevel != zoomLevel) {
									mDistributor.zoomLevel = zoomLevel;
									setupDistributorOnMap(mDistributor);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		/**
		 * Builds the marker view on the worker thread, using either a print layout or a layout
		 * chosen by bucket (18, 14 or other) with a matching icon width and y anchor. Up to three
		 * partner brands (partner 1) fill the slots tagged partnerLogo0 to 2 and brandName0 to 2:
		 * a logo when it loads, or the brand name when the logo fails or is absent. Non-partner
		 * brands are skipped, and the filled view goes to onProgressUpdate.
		 */
		void setupDistributorOnMap(final Distributor distributor) {
			// Stops quietly once the view is gone or the task is cancelled.
			if (isDestroyed || !isAdded() || isCancelled())
				return;
			int count = 0;
			float disWidthDimen = 0;
			float disHeighDimen = 1f;
			try {

				View marker = null;

				if (isPrint) {
					marker = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.print_distributor_marker_layout, null);

				} else {
					int size = (int) distributor.zoomLevel;
					switch (size) {
					case 18:
						marker = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.distributor_marker_layout, null);
						disWidthDimen = getResources().getDimension(R.dimen.distributor_icon_width);
						disHeighDimen = 1f;
						break;
					case 14:
						marker = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.distributor_marker_layout_2, null);
						disWidthDimen = getResources().getDimension(R.dimen.distributor_icon_width2);
						disHeighDimen = 0.6f;
						break;
					default:
						marker = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.distributor_marker_layout3, null);
						disWidthDimen = getResources().getDimension(R.dimen.distributor_icon_width3);
						disHeighDimen = 0.3f;
						break;
					}
				}
				for (int i = 0; i < distributor.getBrands().size(); i++) {
					if (isCancelled())
						return;
					DistributorBrand brand = distributor.getBrands().get(i);
					if (brand.getPartner() == 1) {
						if (count >= 3)
							break;
						if (!TextUtils.isEmpty(brand.getLogo())) {
							ImageView PartnerLogo = (ImageView) marker.findViewWithTag("partnerLogo" + count);
							if (PartnerLogo != null) {
								String imgUrl = BaseWebService.getBaseImageUrl() + brand.getLogo();
								Bitmap bitmap = imageLoader.loadImageSync(imgUrl, optionEmpty);

								if (bitmap != null) {
									PartnerLogo.setVisibility(View.VISIBLE);
									PartnerLogo.setImageBitmap(bitmap);
								} else {
									PartnerLogo.setVisibility(View.GONE);
									TextView txtPartnerName = (TextView) marker.findViewWithTag("brandName" + count);
									if (txtPartnerName != null) {
										txtPartnerName.setVisibility(View.VISIBLE);
										txtPartnerName.setText(Html.fromHtml(brand.getBrandName()));

									}
								}
							}
						} else {
							TextView txtPartnerName = (TextView) marker.findViewWithTag("brandName" + count);
							if (txtPartnerName != null) {
								txtPartnerName.setVisibility(View.VISIBLE);
								txtPartnerName.setText(Html.fromHtml(brand.getBrandName()));

							}
						}
						// The slot index advances for each partner brand, even when no slot with
						// that tag exists.
						count++;
					}
				}
				BrandViewContent viewContent = new BrandViewContent();
				viewContent.distributor = distributor;
				viewContent.marker = marker;
				viewContent.disWidthDimen = disWidthDimen;
				viewContent.disHeighDimen = disHeighDimen;
				publishProgress(viewContent);
				Thread.sleep(60);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Carries one filled marker view and its anchor values from the worker thread to
	 * onProgressUpdate.
	 */
	private class BrandViewContent {
		Distributor distributor;
		float disWidthDimen;
		float disHeighDimen;
		View marker;
	}

	/**
	 * Fills the shared distributor info-window view with the distributor's thumbnail and brand
	 * logos, loading the images synchronously on the worker thread. Each publishProgress re-shows
	 * the open info window, because the map draws an info window once as an image and redraws it
	 * only when it is shown again.
	 */
	private class GetDistributorBrandLogos extends AsyncTask<Void, Void, Void> {
		Distributor	distributor;
		View		distributorLayout;

		GetDistributorBrandLogos(Distributor distributor, View distributorLayout) {
			this.distributor = distributor;
			this.distributorLayout = distributorLayout;
		}

		private void loadBrandLogo() {
			Logger.i(TAG, "displayBrandLogo");
			// distributor logo
			View view1 = distributorLayout.findViewById(R.id.view1);
			LinearLayout brandLayout1 = (LinearLayout) distributorLayout.findViewById(R.id.brandLayout1);
			LinearLayout brandLayout2 = (LinearLayout) distributorLayout.findViewById(R.id.brandLayout2);
			LinearLayout brandLayout3 = (LinearLayout) distributorLayout.findViewById(R.id.brandLayout3);

			RelativeLayout partner_title_layout = (RelativeLayout) distributorLayout
					.findViewById(R.id.partner_title_layout);
			LinearLayout partner_layout = (LinearLayout) distributorLayout.findViewById(R.id.partner_layout);
			LinearLayout partner_layout1 = (LinearLayout) distributorLayout.findViewById(R.id.partner_layout1);
			LinearLayout partner_layout2 = (LinearLayout) distributorLayout.findViewById(R.id.partner_layout2);

			ImageView map_image = (ImageView) distributorLayout.findViewById(R.id.imageThumbnail);

			// All sections start hidden and appear only when a logo for them loads, so logos of
			// the previously shown distributor do not remain.
			view1.setVisibility(View.GONE);
			brandLayout1.setVisibility(View.GONE);
			brandLayout2.setVisibility(View.GONE);
			brandLayout3.setVisibility(View.GONE);
			map_image.setVisibility(View.GONE);
			partner_title_layout.setVisibility(View.GONE);
			partner_layout.setVisibility(View.GONE);
			partner_layout1.setVisibility(View.GONE);
			partner_layout2.setVisibility(View.GONE);

			publishProgress();
			if (distributor.getThubmnail() != null && distributor.getThubmnail().length() > 0) {
				String imgUrl = BaseWebService.getBaseImageUrl() + distributor.getThubmnail();
				Bitmap bmp = imageLoader.loadImageSync(imgUrl, optionEmpty);
				if (bmp != null) {
					if (isCancelled())
						return;
					map_image.setVisibility(View.VISIBLE);
					map_image.setImageBitmap(bmp);
					publishProgress();
				}
			}

			if (distributor.getBrands().size() > 0) {

				// Up to 15 brand slots and 6 partner slots are cleared by tag before filling.
				for (int i = 0; i < 15; i++) {
					if (isCancelled())
						return;
					ImageView brandLogo = (ImageView) distributorLayout.findViewWithTag("brandLogo" + i);
					if (brandLogo != null) {
						brandLogo.setVisibility(View.GONE);
					}
				}
				for (int i = 0; i < 6; i++) {
					if (isCancelled())
						return;
					ImageView PartnerLogo = (ImageView) distributorLayout.findViewWithTag("partnerLogo" + i);
					if (PartnerLogo != null) {
						PartnerLogo.setVisibility(View.GONE);
					}
				}
				publishProgress();
				int bLogo = 0, pLogo = 0;
				for (int i = 0; i < distributor.getBrands().size(); i++) {
					if (isCancelled())
						return;
					DistributorBrand brand = distributor.getBrands().get(i);
					if (!TextUtils.isEmpty(brand.getLogo())) {
						// Partner logos fill the partnerLogo and partnerName slots in order, and a
						// logo that fails to load does not use up a slot.
						if (brand.getPartner() == 1) {
							ImageView PartnerLogo = (ImageView) distributorLayout.findViewWithTag("partnerLogo"
									+ pLogo);
							TextView txtPartnerName = (TextView) distributorLayout
									.findViewWithTag("partnerName" + pLogo);
							if (PartnerLogo != null && txtPartnerName != null) {
								String imgUrl = BaseWebService.getBaseImageUrl() + brand.getLogo();
								Bitmap bmp = imageLoader.loadImageSync(imgUrl, optionEmpty);
								if (isCancelled())
									return;
								if (bmp != null) {
									PartnerLogo.setVisibility(View.VISIBLE);
									PartnerLogo.setImageBitmap(bmp);
									txtPartnerName.setText(brand.getBrandName());
									txtPartnerName.setVisibility(View.VISIBLE);
									if (partner_layout1.getVisibility() == View.GONE) {
										partner_layout.setVisibility(View.VISIBLE);
										partner_title_layout.setVisibility(View.VISIBLE);
										partner_layout1.setVisibility(View.VISIBLE);
									}
									publishProgress();
									pLogo++;
								}
							} else {

								Logger.e(TAG, "Out of display area for partner logos");
							}

						} else {
							ImageView imageLogoView = (ImageView) distributorLayout.findViewWithTag("brandLogo"
									+ bLogo);
							if (imageLogoView == null) {
								Logger.e(TAG, "Out of display area for logos");
							} else {

								String imgUrl = BaseWebService.getBaseImageUrl() + brand.getLogo();
								Bitmap bmp = imageLoader.loadImageSync(imgUrl, optionEmpty);
								if (isCancelled())
									return;
								if (bmp != null) {
									imageLogoView.setVisibility(View.VISIBLE);
									imageLogoView.setImageBitmap(bmp);

									if (brandLayout1.getVisibility() == View.GONE) {
										view1.setVisibility(View.VISIBLE);
										brandLayout1.setVisibility(View.VISIBLE);
									}
									// Brand logos fill rows of five: the second row appears with
									// the sixth logo (index 5), and the third row with the
									// eleventh (index 10).
									if (brandLayout2.getVisibility() == View.GONE && bLogo >= 5)
										brandLayout2.setVisibility(View.VISIBLE);
									if (brandLayout3.getVisibility() == View.GONE && bLogo >= 10)
										brandLayout3.setVisibility(View.VISIBLE);
									publishProgress();
									bLogo++;
								}
							}
						}
					}

				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				loadBrandLogo();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			if (isAdded()) {
				// Hiding and showing again makes the map call getInfoContents and capture the
				// updated view.
				if (showingDistributor != null && showingDistributor.isInfoWindowShown()) {
					showingDistributor.hideInfoWindow();
					showingDistributor.showInfoWindow();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isAdded()) {
			}
		}
	}

	/**
	 * Supplies info-window content for distributor markers only, using one inflated view that is
	 * reused for every distributor. getInfoWindow returns null so the map keeps its default frame
	 * around getInfoContents; markers that are not distributors get null contents.
	 */
	private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private View	markerView			= ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.distributor_detail_marker_infowindow_layout,
						null);

		GetDistributorBrandLogos	loadTask	= null;

		public CustomInfoWindowAdapter() {
		}

		@Override
		public View getInfoWindow(Marker marker) {

			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			if (marker.getSnippet() != null) {
				// Remembered so the logo task can re-show this marker's window.
				showingDistributor = marker;
				Distributor distributor;
				final String val[] = marker.getSnippet().split("\\|");
				if (val != null && val.length >= 2) {

					if (val[0].equalsIgnoreCase(DISTRIBUTOR_MARKER)) {
						distributor = distributorList.get(val[1]);
						TextView tvName = (TextView) markerView.findViewById(R.id.textName);

						TextView textAddress1 = (TextView) markerView.findViewById(R.id.textAddress1);
						TextView textAddress2 = (TextView) markerView.findViewById(R.id.textAddress2);
						TextView textTel = (TextView) markerView.findViewById(R.id.textTel);
						TextView textEmail = (TextView) markerView.findViewById(R.id.textEmail);
						TextView textTelLabel = (TextView) markerView.findViewById(R.id.textTelLabel);
						TextView textEmailLabel = (TextView) markerView.findViewById(R.id.textEmailLabel);
						tvName.setTypeface(helevita_bold);
						textAddress1.setTypeface(helevita_regular);
						textAddress2.setTypeface(helevita_regular);
						tvName.setText(Html.fromHtml(distributor.getName()));

						textAddress1.setText(Html.fromHtml(distributor.getAddress()));
						textAddress2.setText(Html.fromHtml(distributor.getCp() + " " + distributor.getCity()));
						if (!TextUtils.isEmpty(distributor.getTelephone())) {
							textTelLabel.setVisibility(View.VISIBLE);
							textTel.setText(distributor.getTelephone() + "");
						} else {
							textTelLabel.setVisibility(View.GONE);
							textTel.setText("");
						}
						if (!TextUtils.isEmpty(distributor.getEmail())) {
							textEmailLabel.setVisibility(View.VISIBLE);
							textEmail.setText(distributor.getEmail() + "");
						} else {
							textEmail.setText("");
							textEmailLabel.setVisibility(View.GONE);
						}
						// The logo task starts only on the first content request after a click;
						// its re-shows request content again and would otherwise start it again
						// each time. A running task for another distributor is cancelled first.
						if (showingDistributor != null && isFirstShowDistributor) {
							if (loadTask != null) {
								loadTask.cancel(true);
							}
							loadTask = new GetDistributorBrandLogos(distributor, markerView);
							loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							isFirstShowDistributor = false;

						}

						return markerView;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Draws the shapes of the captured bounds, optionally limited by the who filter. In a print
	 * pass it then waits, takes the map snapshot, stamps the logo and scale bar on it, and sends
	 * it to the print dialog.
	 */
	private class GetShapeInBackground extends AsyncTask<Void, Integer, Void> {

		private boolean isPrint = false;

		public GetShapeInBackground(boolean isPrint) {
			super();
			this.isPrint = isPrint;
		}

		@Override
		protected void onPreExecute() {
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
			isLoading = false;
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				progressBar.setVisibility(View.GONE);
				isLoading = false;
				// Waits 300 ms so the shapes just drawn are on the map before the snapshot is
				// taken.
				if (isPrint) {// Wait until shapes are drawn

					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					map.snapshot(new GoogleMap.SnapshotReadyCallback() {
						@Override
						public void onSnapshotReady(Bitmap bitmap) {

							Log.d(TAG, "snapshot");
							Canvas canvas = new Canvas(bitmap);
							Bitmap bmpLogo = imageLoader.loadImageSync("drawable://" + R.drawable.ic_naturapass_logo);
							Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
							// Puts the logo in the top-right corner, 10 px from the top and right
							// edges.
							canvas.drawBitmap(bmpLogo, (bitmap.getWidth() - bmpLogo.getWidth() - 10), 10, paint);
							long radius = Utils.getRadius(map);
							if (scaleBarView == null) {
								scaleBarView = new ScaleBarView(mActivity, radius, map);
								ll_scale_bar.addView(scaleBarView);
							} else {
								scaleBarView.refresh(radius, map);
							}
							if (scaleBarView != null) {
								// The scale bar view is rendered to a bitmap and drawn at the
								// bottom edge, starting 200 px left of the centre.
								Bitmap bitmapScale = Utils.loadBitmapFromView(scaleBarView);
								if (bitmapScale != null)
									canvas.drawBitmap(bitmapScale, (bitmap.getWidth() / 2 - 200), (bitmap.getHeight() - bitmapScale
											.getHeight()), paint);
							}

							if (bitmap != null) {
								PrintHelper photoPrinter = new PrintHelper(mActivity);
								// Scaled to fit the page; the job name carries the local date and
								// time.
								photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
								photoPrinter.printBitmap("Map_snapshot_" +DateUtils.getCurrentLocalDateTimeShort(), bitmap);
							} else {
								Logger.d(getClass().getName(), "cannot get bitmap");
							}
							// After printing, the circle is allowed again. Under 200 km, a reset
							// load after 500 ms replaces the print-layout markers with screen
							// ones.
							drawCircle = true;

							if (radius < 200000) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								loadMapData(true);// load new data on screen
							}
						}
					});

				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (isAdded() && !isCancelled()) {
				// A shape whose legend marker already exists keeps its outline; only the legend is
				// removed and drawn again at the new size. A new shape draws both.
				boolean isDrawShape = true;
				int id = shapes.get(values[0]).getId();

				if (shapeMarkerList.containsKey(id + "")) {
					Marker marker = shapeMarkerList.get(id + "");
					if (marker != null) {
						marker.remove();
						shapeMarkerList.remove(id + "");
						isDrawShape = false;
					}
				}
				drawShape(shapes.get(values[0]), isDrawShape);
			}
		}

		/**
		 * Queries shapes with the who filter when it is on, and unfiltered otherwise. Unlike the
		 * publication query, the bounds are passed as south-west latitude, south-west longitude,
		 * north-east latitude, north-east longitude. New shapes and re-bucketed ones are published
		 * by id.
		 */
		public void getWebserviceDetails() {
			try {
				if (isAdded()) {
					ShapeDB shapeDB = ShapeDB.getInstance();
					ArrayList<Shape> listMap;
					isFilterOn = PreferenceUtils.getBoolean("filter_value", false, mActivity);
					if (isFilterOn) {
						String group = null;
						String hunt = null;
						String person = null;
						boolean moiFilter = false;
						boolean amisFilter = false;
						if (isFilterOn) {
							group = getIds(PreferenceUtils.getString("group_filter_value", null, mActivity));
							hunt = getIds(PreferenceUtils.getString("hunt_filter_value", null, mActivity));
							person = getIds(PreferenceUtils.getString("person_filter_value", null, mActivity));
							moiFilter = PreferenceUtils.getBoolean("moi_displayshare", false, mActivity);
							amisFilter = PreferenceUtils.getBoolean("amis_displayshare", false, mActivity);

							// With no group, hunt or share selection, no shapes are drawn.
							if (TextUtils.isEmpty(group) && !amisFilter && !moiFilter && TextUtils.isEmpty(hunt)) {
								return;
							}
						}
						listMap = shapeDB.getAllShapeOnMapFilter(Double.parseDouble(sw_Lat),
								Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lat), Double.parseDouble(ne_Lng),
								moiFilter, amisFilter, group, hunt, person);
					} else {
						listMap = shapeDB.getAllShapeOnMapFilter(Double.parseDouble(sw_Lat),
								Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lat), Double.parseDouble(ne_Lng),
								false, false, null, null, null);
					}
					if (listMap != null && listMap.size() > 0) {
						Shape shape, mShape;
						float zoomLevel = getZoomLevel(true);
						for (int i = 0; i < listMap.size(); i++) {
							shape = listMap.get(i);
							if (shape != null) {
								if (!shapes.containsKey(shape.getId())) {
									shape.zoomLevel = zoomLevel;
									shapes.put(shape.getId(), shape);
									publishProgress(shape.getId());
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else {
									mShape = shapes.get(shape.getId());
									if (mShape.zoomLevel != zoomLevel) {
										mShape.zoomLevel = zoomLevel;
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
	 * Delayed reload posted by camera changes, drags and searches. It is skipped while a finger is
	 * down or moving, while a load runs, or when the fragment is detached. Otherwise it clears the
	 * force flag and loads without a reset, so markers already shown stay and only new or
	 * re-bucketed ones are drawn.
	 */
	private Runnable	mUpDateMediaTimerTask	= new Runnable() {

		@Override
		public void run() {
			Logger.i("mUpDateMediaTimerTask ", "isForceLoadData = " + isForceLoadData + " mMapIsMoving= " + mMapIsMoving +
					" isLoading = " + isLoading + " mMapIsTouched =" + mMapIsTouched);
			if (!mMapIsMoving && !mMapIsTouched && isAdded() && !isLoading) {
				if (isForceLoadData) {
					isForceLoadData = false;
				}
				loadMapData(false);

			}
		}
	};

	/**
	 * On a connectivity change, when the pending flag is set, the device is online again and the
	 * radius is under 200 km, captures the current bounds and redraws the shapes, unless a load is
	 * already running.
	 */
	private BroadcastReceiver	networkStateChange		= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("android.net.conn.CONNECTIVITY_CHANGE".equalsIgnoreCase(action)) {
				long radius = Utils.getRadius(map);
				if (radius < 200000) {
					if (InternetConnection.isConnected(context) && isPenddingFilter)// recheck connectivity
					{
						isPenddingFilter = false;

						if (!isLoading) {
							// isLoading is set here and cleared when the shape pass finishes or is
							// cancelled.
							isLoading = true;

							LatLng cameraTarget = map.getCameraPosition().target;

							LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;

							LatLng neLatLng = visibleBounds.northeast;
							LatLng swLatLng = visibleBounds.southwest;

							double sw_lat = swLatLng.latitude;
							double sw_lng = swLatLng.longitude;

							double ne_lat = neLatLng.latitude;
							double ne_lng = neLatLng.longitude;

							sw_Lat = Double.toString(sw_lat);
							sw_Lng = Double.toString(sw_lng);
							ne_Lat = Double.toString(ne_lat);
							ne_Lng = Double.toString(ne_lng);
							latitude = cameraTarget.latitude;
							longitude = cameraTarget.longitude;
							PreferenceUtils.saveString("Last_Lat", latitude + "",  mActivity);
							PreferenceUtils.saveString("Last_Lng", longitude + "",  mActivity);
							new GetShapeInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
		}
	};
}
