package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class HMapFragment extends HMapBaseFragment implements View.OnClickListener, SensorEventListener, OnMapReadyCallback {
    private PullToRefreshListView lsDiscussion;
    private ListView listView;
    private LiveDiscussionAdapter adapter;
    private TextView no_data_tv;

    private double userLat;
    private double userLon; // current user loc
    private ImageView ivMyLocation;
    private Location currentLocation;
    private double latitude;
    private double longitude;
    private String sw_Lat;
    private String sw_Lng;
    private String ne_Lat;
    private String ne_Lng;
    private GoogleMap map;

    private HashMap<String, Publications> mediaMapList = new HashMap<String, Publications>();

    private HashMap<String, Marker> markerList = new HashMap<String, Marker>();

    private boolean isForceLoadData = true;
    private DisplayImageOptions markerEmpty;
    private String TAG = HMapFragment.class.getName();
    private Handler mHandler = null;
    private Runnable mUpDateMediaTimerTask;
    private float zoomLevel = 18;
    private String currentUserId = "";

    private int viewMode = 0;

    private boolean isOnVRMode;
    private ArrayList<Object> listDiscussion = new ArrayList<Object>();

    private HashMap<Integer, Shape> shapes = new HashMap<Integer, Shape>();

    private GetMediaLocal getMediaLocalTask = null;

    private boolean isShowLegend;

    /**
     * Builds a marker icon from the inflated layout for one publication and adds it to the map, or
     * updates the existing marker for the same post id. A lat/long that fails to parse is caught
     * below, so that post simply gets no marker.
     */
    private void setUpMapMarker(final Publications media) {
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
            // The zoom is truncated to an int, so only exactly 12, 14, 16, 18 or 20 pick a size;
            // anything else, such as 13.5 or 21, takes the smallest (default) size.
            switch ((int) media.getZoomlevel()) {
                case 12:
                    widthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_16dp);

                    tv_legende.setTextSize(7);
                    // Left padding is half the icon size and the left margin three fifths of it.
                    // For example, a 40px icon gives 20px padding and a 24px margin, so the legend
                    // starts under the icon's right half.
                    tv_legende.setPadding((int) (widthHeight / 2), 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    txtParam.setMargins(3 * widthHeight / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 14:
                    widthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_20dp);

                    tv_legende.setTextSize(8);
                    tv_legende.setPadding((int) (widthHeight / 2), 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    txtParam.setMargins(3 * widthHeight / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 16:
                    widthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_24dp);

                    tv_legende.setTextSize(9);
                    tv_legende.setPadding((int) (widthHeight / 2), 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    txtParam.setMargins(3 * widthHeight / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 18:
                    widthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_28dp);

                    tv_legende.setTextSize(10);
                    tv_legende.setPadding((int) (widthHeight / 2), 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    txtParam.setMargins(3 * widthHeight / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 20:
                    widthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh);

                    tv_legende.setTextSize(11);
                    tv_legende.setPadding((int) (widthHeight / 2), 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    txtParam.setMargins(3 * widthHeight / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                default:
                    widthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_12dp);

                    tv_legende.setTextSize(6);
                    tv_legende.setPadding((int) (widthHeight / 2), 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    txtParam.setMargins(3 * widthHeight / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthHeight, widthHeight);
            map_image.setLayoutParams(layoutParams);
            tv_legende.setLayoutParams(txtParam);
            // Hides the legend when it has no text, even when isShowLegend is on.
            if (!TextUtils.isEmpty(media.getLegend())) {
                tv_legende.setText(media.getLegend());
            } else {
                tv_legende.setVisibility(View.GONE);
            }

            if (media.getMediaId() != null) {
                if (media.getMediaType().equals(getString(R.string.photo_type))) {

                    map_image.setImageResource(isMyPost ? R.drawable.ic_my_photo_on_map : R.drawable.ic_photo_on_map);

                    // The default drawable is drawn first so the post shows at once; if a picto
                    // loads, the same post id is rendered again and the existing marker's icon is
                    // swapped.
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
                                        // Skips the redraw when the post has left mediaMapList
                                        // while the image was loading, so a removed post does not
                                        // get its marker back.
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
            // The marker is dropped on out-of-memory, and freeMemory(true) is called before later
            // markers are built.
            freeMemory(true);
        }
    }

    /**
     * Renders a view that is not attached to any window into a bitmap sized to its measured size.
     * The context must be an Activity because of the cast. Returns null on out-of-memory, so
     * callers must check for null.
     */
    public Bitmap createDrawableFromView(Context context, View view, ViewGroup.LayoutParams params) {
        Bitmap bitmap = null;
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();

            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            view.setLayoutParams(params);
            // The raw pixel counts are passed as measure specs. Their mode bits are zero, which
            // means UNSPECIFIED, so the view measures to its wrap-content size rather than to the
            // screen.
            view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);

            // The view has no parent, so it must be laid out by hand before draw() paints
            // anything.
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
     * Adds a marker for a post, or, if markerList already holds one for its post id, only replaces
     * its icon and anchor. This keeps one marker per post when the icon is redrawn.
     */
    private void generateMarkerOnMap(Publications media, String typeSnippet, View marker_view, LatLng lat_Lng, ViewGroup.LayoutParams params,
                                     ImageView map_image) {
        Bitmap bitmap = createDrawableFromView(mActivity, marker_view, params);
        if (bitmap != null) {
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

            // The anchor sits under the centre of the icon image, not the centre of the whole view
            // with its legend. For example, a 40px image in a 120px-wide view gives u = 20 / 120 ≈
            // 0.17. The value 0.2 is used when the view measured to zero width, which avoids
            // dividing by zero.
            float u = 0.2f;
            if (marker_view.getMeasuredWidth() > 0)
                u = map_image.getMeasuredWidth() / (float) 2 / marker_view.getMeasuredWidth();

            Marker oldMarker = markerList.get(media.getPostId());
            if (oldMarker != null) {
                oldMarker.setIcon(bitmapDescriptor);
                oldMarker.setAnchor(u, 1.0f);
            } else {
                // The snippet format "type|postId" is what the marker click listener splits and
                // dispatches on.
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
        // Removing the pending update task stops it from running after the view is gone.
        super.onDestroyView();
        try {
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
            // Removes the map fragment when this fragment is destroyed. Any exception is only
            // logged.
            SupportMapFragment f = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment));
            if (f != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(f).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearMapInstance() {
        try {
            SupportMapFragment f = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment));
            if (f != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(f).commit();
                // After removal, map is reassigned whenever this map fragment reports ready.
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
        LatLng currentMapLoc = map.getCameraPosition().target;
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;

        double swLat = sw.latitude;
        double swLng = sw.longitude;

        double neLat = ne.latitude;
        double neLng = ne.longitude;

        // The corners are kept as strings for the request made by GetMediaLocal.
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

        // Saves the last camera centre so it can be restored on a later visit.
        PreferenceUtils.saveString("Last_Lat", "" + latitude, mActivity);
        PreferenceUtils.saveString("Last_Lng", "" + longitude, mActivity);

        isFilterCategoryOn = PreferenceUtils.getBoolean("filter_category_hunt_enabled", false,
                mActivity);

        // cancel(false) lets a running background step finish without interrupting it. A cancelled
        // AsyncTask then gets onCancelled instead of onPostExecute, so only the newest load
        // delivers its result.
        if (getMediaLocalTask != null)
            getMediaLocalTask.cancel(false);
        getMediaLocalTask = new GetMediaLocal(isFirstLoad);
        // Runs on the thread pool, not the default serial executor, so a new load does not wait
        // behind other AsyncTasks.
        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Marker click listener
     */
    public void initMapClickListener() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {

                List<Publications> markerSamePosList = multipleMarker(Double.toString(marker.getPosition().latitude),
                        Double.toString(marker.getPosition().longitude));

                // When several publications share the exact marker position, a list is shown
                // instead of opening a single post.
                if (markerSamePosList.size() <= 1) {
                    if (marker.getSnippet() != null) {
                        // split takes a regex, and a bare "|" would match the empty string, so the
                        // pipe is escaped.
                        String[] val = marker.getSnippet().split("\\|");
                        // Snippets without a "type|id" pair fall back to the map's default click
                        // behaviour.
                        if (val == null || val.length < 2)
                            return false;
                        if (val[0].equalsIgnoreCase("shape")) {
                            Logger.i(TAG, "shape");
                            // For shapes, the id part of the snippet is the integer key into
                            // shapes.
                            Shape shape = shapes.get(Integer.parseInt(val[1]));
                            if (shape != null) {
                                CommonMethods.showAlertMessage(mActivity, shape.getTitle(), shape.getDescription(),
                                        false);
                            }

                        } else {

                            try {
                                Logger.i(TAG, "Clicked publication Id:" + val[1]);
                                Publications post = mediaMapList.get(val[1]);
                                PostDetaiFragment frag = PostDetaiFragment
                                        .getInstance(post, null, loungeObject, 109, false);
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
                // Returning false lets the map also apply its default marker handling, such as
                // showing the info window and centring on the marker.
                return false;
            }

        });

    }

    /**
     * Takes the publication JSON left in preferences under "added_publications" (expected to hold
     * a "publication" object), then shows it as a marker, saves it to the DB and adds it to the
     * discussion list.
     */
    public void updatePublicationLocally() {
        String pub = PreferenceUtils.getString("added_publications", null, getActivity());
        if (pub != null) {
            try {
                JSONObject pubJson = new JSONObject(pub).getJSONObject("publication");
                Publications publication = DataParseUtils.parsePublication(pubJson);
                if (publication != null) {
                    // The publication gets the current zoom so setUpMapMarker sizes its icon for
                    // the current view.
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

                    // The selection is posted so it runs after the list has laid out the new row;
                    // the list then scrolls to the newest entry.
                    listView.post(new Runnable() {
                        public void run() {
                            listView.setSelection(adapter.getCount() - 1);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The pending publication is cleared whether or not parsing succeeded, so it is
            // handled at most once.
            PreferenceUtils.saveString("added_publications", null, getActivity());
        }
    }

    private void doSearchLocation(String tv_search) {
        GeocoderTask task = new GeocoderTask();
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
        Location location = map.getMyLocation();
        if (location == null)
            location = Utils.getCurrentLocation(mActivity);

        if (location != null) {
            isOnVRMode = isShowVR;

            this.currentLocation = location;

            if (this.isOnVRMode) {
                showVRMode();
            } else {
                userLat = location.getLatitude();
                userLon = location.getLongitude();

                // The camera is centred on the stored map centre from the last load, at zoomLevel.
                // The user's own fix is kept in userLat/userLon.
                LatLng curVal = new LatLng(this.latitude, this.longitude);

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

    /**
     * Centres on the stored user position, userLat/userLon, with the given bearing, tilt and zoom.
     * It moves the camera at once, with no animation.
     */
    private void updateCamera(double bearing, float tilt, float zoomLev) {
        Logger.i(TAG, "updateCamera");

        CameraPosition currentPlace = CameraPosition.builder().target(new LatLng(userLat, userLon))
                .bearing((float) bearing).tilt(tilt).zoom(zoomLev).build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
    }
}
