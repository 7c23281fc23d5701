package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CircleShape;
import fr.elnobex.naturapass.bean.MapPoint;
import fr.elnobex.naturapass.bean.PolygonShape;
import fr.elnobex.naturapass.bean.PolylineShape;
import fr.elnobex.naturapass.bean.RectangleShape;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;
import fr.elnobex.naturapass.fragments.carte.MapTypeDialog;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.SyncUtils;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import fr.jaldalia.widget.ScaleBarView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.net.URISyntaxException;
import java.util.HashMap;

public class HMapFragment extends HMapBaseFragment implements View.OnClickListener,
        SensorEventListener, OnMapReadyCallback {


    private String TAG = HMapFragment.class.getName();

    private GoogleMap map;
    private TileOverlay mTileOverlay, mTileOverlayParc, mTileOverlayPC;
    private Circle mCircle;
    private Marker mRadiusTop, mRadiusBottom;
    private boolean tiling,parceling, tilingParc;
    private float zoomLevel = 18, zoomLevelCompass = 18;

    private SensorManager mSensorManager;
    private float mDeclination;
    private float[] mRotationMatrix = new float[16];

    private ScaleBarView scaleBarView;
    private LinearLayout ll_scale_bar;

    private TextView tvCount;
    private ProgressBar progressBar;
    private Socket mSocket;
    private InputMethodManager imm;
    private EditText comment_ediitext;
    private LinearLayout comment_layout;
    private String loungeTag = null;

    private double userLat, userLon;
    private HashMap<String, Marker> shapeMarkerList = new HashMap<>();

    private boolean isNeedToReleaseSocket;

    private Emitter.Listener onNewMessage;
    private Emitter.Listener onHuntChangedEvent;
    private Emitter.Listener onNewPublication;

    private void updateCamera(double lat, double lng, double bearing, float tilt) {
        Logger.i(TAG, "updateCamera");
        CameraPosition pos = CameraPosition.builder()
                .target(new LatLng(lat, lng))
                .bearing((float) bearing)
                .tilt(tilt)
                .zoom(zoomLevel)
                .build();
        // moveCamera jumps without animation, so each sensor update repositions the camera at
        // once.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    private void registerSensor() {
        if (mSensorManager != null) {
            // SENSOR_DELAY_UI keeps the update rate moderate. This does nothing until the sensor
            // manager has been set.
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
        // The sensor is unregistered on pause so rotation updates stop while the fragment is not
        // visible.
        unregisterSensor();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // The rotation vector becomes a 4x4 matrix, and orientation[0] is the azimuth in
            // radians. For example, 0.5 rad is about 28.6 degrees, and a declination of 2 gives a
            // bearing of about 30.6.
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            float[] orientation = new float[3];
            SensorManager.getOrientation(mRotationMatrix, orientation);
            // azimuth in degrees, corrected by the magnetic declination
            double bearing = Math.toDegrees(orientation[0]) + mDeclination;
            updateCamera(bearing, 30, zoomLevelCompass);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void zoomControl(boolean isZoomIn) {
        if (map != null) {
            if (isZoomIn) {
                // Zoom steps are bounded to the range 2 to 21. The compass zoom moves in step, so
                // compass mode keeps the zoom level chosen here.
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
        // A touch outside the comment area hides the keyboard and clears focus from the comment
        // field.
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

        // The activity's shared socket is reused when it exists. Only a socket created here is
        // flagged for disconnection in destroySocketIO.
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
            System.out.println("HMap initSocketIO on callback");
            // These listener fields must be the same instances when passed to off() in
            // destroySocketIO, or the handlers stay attached to the shared socket.
            mSocket.on("npevent-lounge:message", onNewMessage);
            mSocket.on("npevent-lounge:publication", onNewPublication);
            mSocket.on("npevent-lounge:change-allow", onHuntChangedEvent);

            Logger.i("initSocketIO  ", "loungeTag = " + loungeTag);
            // The join is emitted only when a lounge tag is set; without one the listeners are
            // registered but no lounge is joined.
            if (!TextUtils.isEmpty(loungeTag)) {
                attemptLogin();
            }
        }
    }

    public void destroySocketIO() {

        System.out.println("HMap destroySocketIO");


        if (mSocket != null) {

            // A socket owned by the activity is left connected; only this fragment's handlers are
            // detached.
            if (isNeedToReleaseSocket) {
                mSocket.disconnect();
            }

            System.out.println("HMap destroySocketIO off callback");
            mSocket.off("npevent-lounge:message", onNewMessage);
            mSocket.off("npevent-lounge:publication", onNewPublication);
            mSocket.off("npevent-lounge:change-allow", onHuntChangedEvent);

        }
    }

    private void attemptLogin() {
        mSocket.emit("npevent-map-live:join", loungeTag);
    }

    private void refreshData() {

        // When offline, only a toast is shown and no loading task is started.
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

                        // With 1000 or more publications the task runs again with the PUBLICATION
                        // type, and the progress bar stays visible until a smaller result comes
                        // back.
                        if (totalPublication >= 1000) {
                            getCachePublications(context, GetCacheDataInBackground.CacheDataType.PUBLICATION);
                        } else {
                            // The callback can arrive after the fragment is detached, so views are
                            // touched only while it is added.
                            if (isAdded()) {
                                progressBar.setVisibility(View.GONE);
                                long radius = Utils.getRadius(map);
                                // Map data is only loaded while the visible radius is under
                                // 200000, as returned by Utils.getRadius.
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

        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    public void savePendingMessage(PendingPublication post) {

        try {
            Logger.d(" savePendingMessage ", "save Pending message start");
            ContentResolver resolver = mActivity.getContentResolver();

            ContentValues values = new ContentValues();
            values.put("entry_id", post.getId());
            values.put("content", post.getContent());
            values.put("chasses", post.getPublicationChasse());
            values.put("mediaType", post.getType());
            values.put("accountName", PreferenceManager.getEmail(mActivity));
            values.put("createdTime", post.getCreatedTime());

            // The pending post is stored locally first, and the sync for the account email is only
            // triggered after the insert succeeds. Any exception is swallowed, so no sync is
            // triggered on failure.
            resolver.insert(PublishcationEntry.Entry.CONTENT_URI, values);

            SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void drawCircleOnMap() {

        long radius = Utils.getRadius(map);

        // The old circle and both labels are removed first, so only one radius ring is ever on the
        // map.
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
        if (radius > 1000) {
            // The radius is a long, so dividing by 1000 truncates before floor. For example, 2500
            // shows " 2.0 km", and exactly 1000 shows " 1000.0 m".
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


        // Bearings 180 and 0 put the two radius labels on opposite sides of the ring, through the
        // user's position.
        mRadiusBottom = map.addMarker(new MarkerOptions()
                .position(Utils.destinationPoint(180, radius, userLat, userLon))
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

        mRadiusTop = map.addMarker(new MarkerOptions()
                .position(Utils.destinationPoint(0, radius, userLat, userLon))
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

        // The scale bar view is created and added once, then refreshed on later calls so it is not
        // added twice.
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

                if (isDrawShape) {

                    // The 0x73 alpha prefix makes the fill translucent, while the stroke uses the
                    // opaque color. This assumes getColor() gives six hex digits, e.g. "FF0000"
                    // becomes "#73FF0000". Any other form makes Color.parseColor throw, and the
                    // catch below skips this shape.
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

                // The legend marker is added even when isDrawShape is false, so a titled shape
                // always gets its label.
                if (!TextUtils.isEmpty(shape.getTitle())) {
                    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View convertView = inflater.inflate(R.layout.shape_legend_layout, null);

                    TextView tv_legend = (TextView) convertView.findViewById(R.id.tv_legend);

                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // The zoom is truncated before the switch, e.g. 14.7 becomes 14 and gets size
                    // 7. Only the even levels 12 to 20 get their own size; every other level falls
                    // back to 6.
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
        if (isShow) {
            // Each call while shown increments the counter by one, and hiding resets it to 0.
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
        // The map view is set up only once the map instance exists, since the drawing methods use
        // the map field.
        map = googleMap;
        initMapView();
    }

    private void setupMapType(int maptype) {

        final int oldtype = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
        PreferenceUtils.saveInt("MAP_TYPE", maptype, mActivity);
        // The cases are this menu's own numbering and do not all match the GoogleMap constants: 3
        // selects hybrid and 4 selects terrain, while 5 and 6 pick cached tile sets over an empty
        // base map.
        switch (maptype) {
            case 0:
                //Aucune Tile: only toggles the parcel overlay, then restores the saved type
                if (!MapTypeDialog.switchParcOn) {
                    if (parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    }
                } else {
                    // The parcel overlay is not added while the "parc" base tiles are shown, so
                    // the two parcel layers never stack.
                    if (MapTypeDialog.switchParcOn && parceling == false && tilingParc == false) {

                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;

                    }
                }
                // Case 0 only toggles the parcel layer, so the previous choice is written back
                // over the 0 saved above. If no type had been stored, -1 is written back.
                PreferenceUtils.saveInt("MAP_TYPE", oldtype, mActivity);
                break;
            case GoogleMap.MAP_TYPE_NORMAL:
                //Google Map:
                if (map != null) {
                    // Each flag is true only while its overlay is on the map, so it guards the
                    // field from being null. An overlay is removed before its tile cache is
                    // cleared, and the flag is reset so the next case can add a fresh one.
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

                    // Cases 5 and 6 do not write GOOGLE_MAP_TYPE, so the last Google base type
                    // stays stored while tile sets are shown.
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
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
            case 5:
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
                            // The parcel layer sits at z-index 1, above the "geo" base tiles at
                            // -1, so it stays visible once they load.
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
            case 6:
                //"parc" tile overlay under an empty base map
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    // The "parc" base tiles replace the parcel overlay outright, whatever the
                    // switch says; the saved MAP_PARACELING flag below then records false.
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

        // This is saved after the switch, so it holds the final parcel state for every case,
        // including case 0.
        PreferenceUtils.saveBoolean("MAP_PARACELING", parceling, mActivity);

    }

}
