package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class HMapFragment extends HMapBaseFragment  implements View.OnClickListener, SensorEventListener, OnMapReadyCallback {

    private TextView tvNoFilterSelected;
    private HashMap<String, Publications> mediaMapList = new HashMap<String, Publications>();
    private float startX, startY;
    private String ne_Lat, ne_Lng, sw_Lat, sw_Lng;
    private boolean isFilterQuand;
    private HashMap<String, Marker> markerList = new HashMap<String, Marker>();
    private ImageView ivMyLocation;
    private boolean parceling;
    private boolean tiling;
    private boolean tilingParc;
    private boolean mMapIsTouched = false, mMapIsMoving = false;
    private TileOverlay mTileOverlay, mTileOverlayParc, mTileOverlayPC;
    private PublicationDB db;
    private boolean isLoading = false;
    private String TAG = HMapFragment.class.getName();
    private float deltaX = 0;
    private float deltaY = 0;
    private ProgressBar progressBar;
    private Handler mHandler = null;
    private boolean isNeedLoadingIndicator = true;
    private Runnable mUpDateMediaTimerTask;
    private float zoomLevel = 18;
    private boolean isTriggerMyPosition = false;
    private int viewMode = 0;
    private double latitude, longitude;
    private HashMap<Integer, Shape> shapes = new HashMap<Integer, Shape>();
    private boolean isShowLegend;
    private String search;
    private GoogleMap map;
    private LatLng latLng;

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

            // Null covers a geocoder IOException as well as an empty result.
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(mActivity, R.string.location_not_found, Toast.LENGTH_SHORT).show();
            } else {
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

                // Up to three matches are requested, but only the first is used.
                Address address = addresses.get(0);
                latLng = new LatLng(address.getLatitude(), address
                        .getLongitude());
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                long radiusThreshold = Utils.getRadius(map);
                // A radius of 200000 or more schedules no refresh, so a wide view loads no
                // publications.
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
                    mMapIsTouched = true;
                    startX = ev.getX();
                    startY = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    mMapIsTouched = false;
                    deltaX = Math.abs(ev.getX() - startX);
                    deltaY = Math.abs(ev.getY() - startY);

                    // In modes 1 and 2, a real drag of at least 30 px on either axis leaves follow
                    // mode and sets the button back to the re-centre icon. Mode 2 also stops the
                    // sensor updates.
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
                        // A lift counts as a pan only past 90 px horizontally or 100 px
                        // vertically. Smaller movements are treated as taps and do not reload.
                        if (deltaX > 90 || deltaY > 100)
                            mMapIsMoved = true;

                        Logger.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " mMapIsMoved = " + mMapIsMoved);
                        if (mMapIsMoved) {

                            // Only a larger pan, past 120 px or 150 px, shows the progress bar
                            // during the reload.
                            if (deltaX > 120 || deltaY > 150)
                                isNeedLoadingIndicator = true;
                            else
                                isNeedLoadingIndicator = false;

                            long radiusThreshold = Utils.getRadius(map);
                            if (radiusThreshold < 200000) {
                                // The pending refresh is removed from the old handler before a new
                                // one is created. A burst of pans therefore yields a single load,
                                // 3 s after the last one.
                                if (mHandler != null)
                                    mHandler.removeCallbacks(mUpDateMediaTimerTask);

                                mHandler = new Handler();
                                mHandler.postDelayed(mUpDateMediaTimerTask, 3000);
                            }
                        }
                    }
                    mMapIsMoving = false;
                    break;
                // ACTION_MOVE falls through to default, which only breaks.
                case MotionEvent.ACTION_MOVE:
                    mMapIsMoving = true;
                default:
                    break;
            }
            // The event is always passed on, so the map still receives every gesture this wrapper
            // observes.
            return super.dispatchTouchEvent(ev);
        }
    }

    private class GetMediaLocal extends AsyncTask<Void, String, Void> {
        // Progress value that asks the UI thread to clear and redraw the map base layers
        private final String RESET_MAP = "-1";
        private boolean isResetMap = false;
        private boolean isSelectedFilter = true;

        public GetMediaLocal(boolean resetMap) {
            isResetMap = resetMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            long radiusThreshold = Utils.getRadius(map);
            // Memory is freed only when the view is small enough for the load to place markers.
            if (radiusThreshold < 200000) {
                freeMemory(false);
            }
            if (isNeedLoadingIndicator)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The fragment may be detached by the time this runs. getWebserviceDetails reads
                // preferences through mActivity.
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
            // A cancelled load skips onPostExecute, so the progress bar is hidden here instead.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Views are touched only while the fragment is still attached.
            if (!HMapFragment.this.isAdded()) {
                return;
            }

            if (isCancelled()) {
                return;
            }


            progressBar.setVisibility(View.GONE);

            tvNoFilterSelected.setVisibility(isSelectedFilter ? View.GONE : View.VISIBLE);
            isLoading = false;

            if (isSelectedFilter) {
                if (isCancelled())
                    return;

                // The shape load runs on the thread pool, not the default serial executor, so it
                // does not wait behind other serial tasks.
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
            // RESET_MAP clears everything, including tile overlays, so the enabled overlays must
            // be re-added. Geo and parc sit at z-index -1, below pc, which keeps the default 0.
            if (postId.equalsIgnoreCase(RESET_MAP)) {
                map.clear();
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
                // The legend is shown only at a radius of 550 or less. Circles are drawn only
                // below 200000, the same limit that gates refreshes elsewhere.
                isShowLegend = (radiusThreshold <= 550) ? true : false;
                if (radiusThreshold < 200000)
                    drawCircleOnMap();
            } else {
                Publications mediaPost = mediaMapList.get(postId);
                setUpMapMarker(mediaPost);
            }
        }

        public void getWebserviceDetails() {
            try {
                if (isResetMap) {
                    markerList.clear();
                    mediaMapList.clear();
                    shapes.clear();
                    // The collections are cleared here on the worker thread before the reset is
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

                // With no filter switched on, the unfiltered query runs. The bounding-box strings
                // must already hold parseable numbers: a null or malformed value throws, and the
                // outer catch then ends the load without adding markers.
                if (!isFilterOn && !isFilterCategoryOn && !isFilterQuand) {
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

                        // Only group, hunt, "moi" and "amis" are checked. With all of them empty,
                        // isSelectedFilter becomes false: the query is skipped, and onPostExecute
                        // shows the no-filter text and starts no shape load.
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
                        // The default -1 matches no case, so begin and end both stay 0. Dates are
                        // taken in Europe/Paris time.
                        int time = PreferenceUtils.getInt("filter_time_value", -1, mActivity);
                        Calendar c = Calendar.getInstance();
                        TimeZone tz = TimeZone.getTimeZone("Europe/Paris");
                        c.setTimeZone(tz);
                        switch (time) {
                            // Case 0 starts at today's midnight and leaves the end at 0. Case 2
                            // does the same from the first of the current month, and case 7 from
                            // midnight 30 days ago.
                            case 0:
                                mFilterBegindate = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                                break;
                            case 1:
                                // Case 1 covers the whole of yesterday, from 00:00 to 23:59.
                                c.add(Calendar.DATE, -1);
                                mFilterBegindate = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                                mFilterEnddate = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 23, 59, true);
                                break;
                            case 2:
                                mFilterBegindate = DateUtils.getFranceTimeMillis(1, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                                break;
                            case 3:
                                // The calendar is moved back first, so lastDay belongs to the
                                // previous month. In March this gives 28 or 29, for February.
                                c.add(Calendar.MONTH, -1);
                                int lastDay = c.getActualMaximum(Calendar.DATE);
                                mFilterBegindate = DateUtils.getFranceTimeMillis(1, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                                mFilterEnddate = DateUtils.getFranceTimeMillis(lastDay, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 23, 59, true);
                                break;
                            case 4:
                                // Cases 4 and 5 are fixed ranges running from the first of July to
                                // the thirtieth of June of the next year.
                                mFilterBegindate = DateUtils.getFranceTimeMillis(1, Calendar.JULY, 2016, 0, 0, true);
                                mFilterEnddate = DateUtils.getFranceTimeMillis(30, Calendar.JUNE, 2017, 23, 59, true);
                                break;
                            case 5:
                                mFilterBegindate = DateUtils.getFranceTimeMillis(1, Calendar.JULY, 2015, 0, 0, true);
                                mFilterEnddate = DateUtils.getFranceTimeMillis(30, Calendar.JUNE, 2016, 23, 59, true);
                                break;
                            case 6:
                                // Custom range stored as "<start>_<end>"
                                String duaration = PreferenceUtils.getString("tmp_filter_time_value", "", mActivity);
                                // The stored value must contain "_" with a number of milliseconds
                                // on each side. Without "_", indexOf returns -1, substring throws,
                                // and the outer catch ends the load.
                                if (!TextUtils.isEmpty(duaration)) {
                                    int pos = duaration.indexOf("_");
                                    mFilterBegindate = Long.parseLong(duaration.substring(0, pos));
                                    mFilterEnddate = Long.parseLong(duaration.substring(pos + 1, duaration.length()));
                                }
                                break;
                            case 7:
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
                    float zoomLev = getZoomLevel(true);
                    for (CarteLocal carte : carteList) {
                        if (isCancelled()) {
                            return;
                        }
                        Publications media = DataParseUtils.parsePublicationOnMap(carte);
                        if (media != null) {
                            // Publications are keyed by post id, so a post returned twice is added
                            // once. An already known post is republished only when the zoom level
                            // has changed, so its marker can be redrawn for the new zoom.
                            if (!mediaMapList.containsKey(media.getPostId())) {
                                media.setZoomlevel(zoomLev);
                                mediaMapList.put(media.getPostId(), media);
                                System.out.println("publishProgress post Id " + media.getPostId());
                                publishProgress(media.getPostId());
                                // Each new marker adds a 100 ms pause, so 50 new posts take at
                                // least 5 s to appear. Cancellation is checked once per item, so a
                                // cancel takes effect within one pause.
                                try {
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
