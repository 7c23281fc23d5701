/*
 * Shows a single publication's position on a Google map, or the device's current position when the
 * publication has no coordinates, inside a fragment with a selectable base map and tile overlays.
 * createInstance packs the publication and an origin code into arguments, onCreate unpacks them,
 * and onCreateView builds the header, tinted by origin, and wires the back and map-type buttons.
 * onActivityCreated waits for the map asynchronously, restores the saved map type and overlays,
 * then centres the camera or builds a custom marker. The map field stays null until onMapReady
 * runs, so every map operation depends on that callback having fired. setupMapType is shared by
 * startup and the type dialog, and it keeps the three overlay flags and the MAP_TYPE,
 * GOOGLE_MAP_TYPE and MAP_PARACELING preferences in step.
 */
package fr.elnobex.naturapass.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;
import fr.elnobex.naturapass.fragments.carte.MapTypeDialog;
import fr.elnobex.naturapass.services.BaseWebService;

public class ViewMapFragment extends BaseFragment {

    protected final String TAG = ViewMapFragment.class.getSimpleName();
    Publications publications;
    /**
     * Assigned only in onMapReady; null before the asynchronous map callback has run, which is why
     * most setupMapType branches check it.
     */
    private GoogleMap map;
    /**
     * Image-loader options for the marker pictogram, built in onCreateView: cached in memory and
     * on disk, decoded as RGB_565.
     */
    private DisplayImageOptions markerEmpty;
    private ImageView hybrid_map_button;
    /**
     * Overlay handles created by setupMapType and onMapReady: mTileOverlay uses the "geo"
     * provider, mTileOverlayPC the "pc" provider, and mTileOverlayParc the "parc" provider.
     */
    private TileOverlay mTileOverlay;
    private TileOverlay mTileOverlayPC;
    private TileOverlay mTileOverlayParc;
    /**
     * Each flag records whether its matching overlay is currently on the map: tiling for
     * mTileOverlay, parceling for mTileOverlayPC, tilingParc for mTileOverlayParc. The code
     * removes an overlay only when its flag is set and adds one only when the flag is clear, so at
     * most one of each is present.
     */
    private boolean tiling = false;
    private boolean parceling = false;
    private boolean tilingParc = false;
    /**
     * Origin code used to tint the header and passed on to MapTypeDialog; it stays FROM_MUR when
     * no arguments were supplied.
     */
    private int from = NPConstants.FROM_MUR;

    /**
     * Stores the publication under "post" and the origin under "from"; onCreate reads these same
     * keys back.
     */
    public static ViewMapFragment createInstance(Publications publications, int from) {
        Bundle args = new Bundle();
        args.putParcelable("post", publications);
        args.putInt("from", from);
        ViewMapFragment frag = new ViewMapFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the publication is null, and onMapReady then centres on the device
        // location. If arguments exist but have no "from" key, Bundle.getInt returns 0.
        publications = getArguments() != null ? getArguments().getParcelable("post") : null;
        from = (getArguments() != null) ? getArguments().getInt("from") : NPConstants.FROM_MUR;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes any map fragment left under the tag "view_map_fragment" before a fresh layout is
        // inflated.
        SupportMapFragment oldFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("view_map_fragment");
        if (oldFragment != null) {
            mActivity.getSupportFragmentManager().beginTransaction().remove(oldFragment).commit();
        }
        View rootView = inflater.inflate(R.layout.view_map_fragment, container, false);

        markerEmpty = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        hybrid_map_button = (ImageView) rootView.findViewById(R.id.hybrid_map_button);


        Button add_post_button = (Button) rootView.findViewById(R.id.add_post_button);
        // This screen only displays a location, so the add-post button is hidden.
        add_post_button.setVisibility(View.GONE);
        RelativeLayout rl_back = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });
        RelativeLayout top_content = (RelativeLayout) rootView.findViewById(R.id.top_content);

        // Header colour follows the origin: hunt origins, group origins and live origins each get
        // their own action-bar colour. Any other origin keeps the colour set by the layout.
        if (from == NPConstants.FROM_CHASSE_MAP || from == NPConstants.FROM_CHASSE) {
            top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        } else if (from == NPConstants.FROM_GROUP || from == NPConstants.FROM_GROUP_MAP) {
            top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        } else if (from == NPConstants.FROM_MUR_LIVE || from == NPConstants.FROM_MAP_LIVE) {
            top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Opens MapTypeDialog; the choice made there comes back through setupMapType.
        hybrid_map_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapType();
            }
        });

        setupViews(rootView, true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The map fragment is looked up in the child manager by its layout id. If it is absent,
        // getMapAsync is never called and map stays null.
        SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.viewMapFragment));

        if (mapFragment != null)
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    try {

                        // A missing MAP_TYPE, read as -1, becomes type 2 and is saved right away,
                        // so a first launch starts on the satellite branch of setupMapType.
                        int mapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
                        if (mapType == -1) {
                            PreferenceUtils.saveInt("MAP_TYPE", 2, mActivity);
                            mapType = 2;
                        }

                        // Restores the last Google base type that setupMapType saved, defaulting
                        // to satellite. The static MapTypeDialog.switchParcOn is seeded from the
                        // saved overlay choice, and setupMapType reads it.
                        int googleMapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
                        parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);
                        MapTypeDialog.switchParcOn = parceling;

                        map.setMapType(googleMapType);

                        // The "pc" overlay is added before setupMapType runs. Because parceling is
                        // already true, branches 1–5 see it as present and do not add a second
                        // copy.
                        if (parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        }

                        // Re-applies the stored type, for example type 5 sets the base to NONE and
                        // adds the "geo" layer on top of the Google type applied above.
                        setupMapType(mapType);

                        map.getUiSettings().setZoomControlsEnabled(true);
                        map.getUiSettings().setCompassEnabled(true);
                        map.getUiSettings().setMyLocationButtonEnabled(true);
                        map.getUiSettings().setAllGesturesEnabled(true);

                        // With no publication, or with a null latitude or longitude, the map falls
                        // back to the my-location layer. When a location is available, it zooms to
                        // level 16 on it.
                        if (publications == null || (publications.getLati() == null || publications.getLongi() == null)) {
                            map.setMyLocationEnabled(true);
                            Location location = Utils.getCurrentLocation(mActivity);
                            // A null location leaves the camera at the map's default position;
                            // only the my-location layer and button remain.
                            if (location != null) {
                                Logger.i("Latitude", Double.toString(location.getLatitude()));
                                Logger.i("Longitude", Double.toString(location.getLongitude()));
                                LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));
                            }
                        } else {
                            // Lati and longi are both non-null here, but they may still be empty
                            // or non-numeric. A resulting NumberFormatException is caught by the
                            // catch below.
                            setUpMapMarker();
                        }

                    } catch (SecurityException ex) {
                        ex.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Enables the my-location layer on the map.
     */
    private void showCurrentLocation() throws SecurityException {
        map.setMyLocationEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the child map fragment on destroy. commitAllowingStateLoss lets the commit
        // proceed even when the state has already been saved by this point in the lifecycle.
        SupportMapFragment oldFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.viewMapFragment);
        if (oldFragment != null) {
            getChildFragmentManager().beginTransaction().remove(oldFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Drops a standard marker titled with the address, opens its info window, and animates to zoom
     * 16 with no bearing or tilt. It must run after onMapReady has set map. Both strings must
     * parse as doubles, otherwise parseDouble throws before any marker is added.
     */
    public void loadDefaultMapData(String latitude, String longitude, String addressValue) {
        double dlatitude = Double.parseDouble(latitude);
        double dlongitude = Double.parseDouble(longitude);

        LatLng latLng = new LatLng(dlatitude, dlongitude);
        map.addMarker(new MarkerOptions().position(latLng).title(addressValue)).showInfoWindow();

        // The null check only guards the camera move; the marker is added regardless.
        if (mActivity != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).bearing(0).tilt(0).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Show map marker.
     */
    private void setUpMapMarker() {
        // A publication with no owner gets the plain titled marker. It is called when there is an
        // address or when both coordinates are present. An address alone still passes empty
        // coordinates to parseDouble, and on this call path that exception ends in onMapReady's
        // catch.
        if (TextUtils.isEmpty(publications.getOwnerId())) {
            if ((!TextUtils.isEmpty(publications.getAddress()) || (!TextUtils.isEmpty(publications.getLati()) && !TextUtils.isEmpty(publications.getLongi())))) {
                loadDefaultMapData(publications.getLati(), publications.getLongi(), publications.getAddress());
            }
        } else {

            // The owner is compared with the stored user id ignoring case; the result picks the
            // "my" variant of each icon below.
            boolean isMyPub = publications.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity));

            try {

                final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Coordinates are parsed before any view work; a bad value throws into the catch
                // at the end of this method, so no marker appears.
                final LatLng markerLatLng = new LatLng(Double.parseDouble(publications.getLati()), Double.parseDouble(publications.getLongi()));

                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the view is only ever drawn to a bitmap in
                // createDrawableFromView and never attached to the screen.
                final View marker = inflater.inflate(R.layout.custom_marker_layout1, null);
                final ImageView map_image = (ImageView) marker.findViewById(R.id.image);
                final TextView tv_legende = (TextView) marker.findViewById(R.id.tv_legende);
                Resources res = mActivity.getResources();
                RelativeLayout.LayoutParams paramsLegende = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The image is a square of marker_width_heigh pixels. The legend is shifted right
                // by three fifths of that size and padded left by half. For example, with 50 px
                // the legend gets a 30 px left margin and 25 px of left padding, so its text
                // starts past the icon's centre.
                final int marker_width_heigh = res.getDimensionPixelOffset(R.dimen.marker_width_heigh);
                tv_legende.setTextSize(12);
                tv_legende.setPadding(marker_width_heigh / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                paramsLegende.setMargins(marker_width_heigh * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(
                        marker_width_heigh,
                        marker_width_heigh);
                map_image.setLayoutParams(paramsImage);
                tv_legende.setLayoutParams(paramsLegende);
                // An empty legend is hidden, which leaves the marker as just the icon.
                if (!TextUtils.isEmpty(publications.getLegend())) {
                    tv_legende.setText(publications.getLegend());
                } else {
                    tv_legende.setVisibility(View.GONE);
                }

                // Icon choice: with a media id, a media type equal to the photo_type string gives
                // the photo icon, and any other type gives the video icon. Without a media id the
                // text icon is used. Each has a separate drawable for the user's own publications.
                if (!TextUtils.isEmpty(publications.getMediaId())) {
                    if (publications.getMediaType().equals(getString(R.string.photo_type))) {
                        map_image.setImageResource(isMyPub ? R.drawable.ic_my_photo_on_map : R.drawable.ic_photo_on_map);
                    } else {
                        map_image.setImageResource(isMyPub ? R.drawable.ic_my_video_on_map : R.drawable.ic_video_on_map);
                    }
                } else {
                    map_image.setImageResource(isMyPub ? R.drawable.ic_my_text_on_map : R.drawable.ic_text_on_map);
                }

                // When a pictogram path exists, the marker waits for the asynchronous load.
                // Success, failure and cancellation all call showMarker, so the marker still
                // appears; only a success replaces the default icon with the loaded bitmap.
                if (!TextUtils.isEmpty(publications.getMarkerPicto()))
                    imageLoader.loadImage(BaseWebService.getBaseImageUrl() + publications.getMarkerPicto(), markerEmpty, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            map_image.setImageBitmap(loadedImage);
                            showMarker(markerLatLng, map_image, marker, params);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            showMarker(markerLatLng, map_image, marker, params);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            showMarker(markerLatLng, map_image, marker, params);
                        }
                    });
                else
                    showMarker(markerLatLng, map_image, marker, params);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Renders the inflated marker view to a bitmap, anchors it so the icon rather than the legend
     * sits on the position, adds it, and centres the camera at zoom 16.
     */
    private void showMarker(LatLng markerLatLng, ImageView map_image, View marker, ViewGroup.LayoutParams params) {
        // createDrawableFromView is called while the options are built. This measures the marker
        // view, so the measured widths read below are already set.
        MarkerOptions markerOptions = new MarkerOptions().position(markerLatLng)
                .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mActivity, marker, params)));

        // Fallback horizontal anchor, used only when the marker view measured to zero width.
        float anchorU = 0.2f;

        // The anchor is half the icon width as a fraction of the whole marker width. For example,
        // a 40 px icon in a 200 px marker gives 20 / 200 = 0.1. Combined with v = 1.0, the point
        // under the icon's horizontal centre at the bottom edge lands on the coordinates.
        if (marker.getMeasuredWidth() > 0)
            anchorU = map_image.getMeasuredWidth() / 2.0f / marker.getMeasuredWidth();

        markerOptions.anchor(anchorU, 1.0f);

        map.addMarker(markerOptions);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(markerLatLng).zoom(16).bearing(0).tilt(0).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Lays out a detached view at screen size and draws it onto a new ARGB_8888 bitmap sized to
     * the view's measured width and height. The context must be an Activity, because it is cast to
     * reach the window manager.
     */
    public Bitmap createDrawableFromView(Context context, View view, ViewGroup.LayoutParams params) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(params);
        // Raw pixel counts are passed as measure specs. Their mode bits are zero, which is
        // MeasureSpec.UNSPECIFIED, so the view measures to the size its content wants rather than
        // to the screen size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // The bitmap takes the measured size, not the laid-out screen size, so it fits the marker
        // content tightly.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The dialog receives the origin, the current overlay state and the stored MAP_TYPE as its
     * current selection; the chosen type is routed back into setupMapType.
     */
    private void showMapType() {
        MapTypeDialog typeDialog = new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
            @Override
            public void onSelected(int type) {
                setupMapType(type);
            }
        }, from, parceling, (PreferenceUtils.getInt("MAP_TYPE", -1, mActivity)));
        typeDialog.show();
    }

    /**
     * Applies a map type chosen by index, 0 to 6, keeping the overlay flags, the base map and the
     * preferences consistent. Indexes outside 0 to 6 change no layers, but the index is still
     * stored as MAP_TYPE.
     */
    private void setupMapType(int type) {
        // The previous type is read before the new one is saved; case 0 needs it to restore
        // MAP_TYPE.
        int oldType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
        PreferenceUtils.saveInt("MAP_TYPE", type, mActivity);
        switch (type) {
            case 0:

                // Type 0 only toggles the "pc" overlay to match switchParcOn and leaves the base
                // map and other layers untouched.
                if (!MapTypeDialog.switchParcOn) {
                    if (parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    }
                } else if (MapTypeDialog.switchParcOn) {
                    if (map != null && !parceling && !tilingParc) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }
                }
                // Writing oldType back means 0 is never left stored as MAP_TYPE, so startup and
                // the dialog keep seeing the real base type.
                PreferenceUtils.saveInt("MAP_TYPE", oldType, mActivity);
                break;

            case 1:
                // Types 1 to 4 share one pattern: remove the "geo" and "parc" layers, add or
                // remove the "pc" layer to match switchParcOn, then set the Google base type. That
                // type is also saved to GOOGLE_MAP_TYPE so that onMapReady restores it next time.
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
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;
                        }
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
                    } else if (MapTypeDialog.switchParcOn) {
                        if (!parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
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
                    } else if (MapTypeDialog.switchParcOn) {
                        if (!parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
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
                    } else if (MapTypeDialog.switchParcOn) {
                        if (!parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;
                        }
                    }
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_TERRAIN, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                break;
            case 5:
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
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;
                        }
                        // Set z index to be drawn above geographic map
                        mTileOverlayPC.setZIndex(1f);
                    }

                    // Type 5 does not save GOOGLE_MAP_TYPE. On the next start, onMapReady first
                    // applies the last saved Google type, then this branch sets the base to NONE
                    // and adds "geo" again.
                    map.setMapType(GoogleMap.MAP_TYPE_NONE); // Clear the base map then add new tile layer
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    // Set z index to negative so gmaps ui elements are drawn above the tile layer
                    mTileOverlay.setZIndex(-1f);
                    tiling = true;
                }
                break;
            // Type 6 removes all three overlays, including "pc" whatever switchParcOn says, and
            // shows only the "parc" layer at z-index -1.
            case 6:
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    // Clearing parceling here means MAP_PARACELING is saved as false below, so the
                    // next onMapReady starts without the "pc" layer.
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

                    map.setMapType(GoogleMap.MAP_TYPE_NONE); // Clear the base map then add new tile layer
                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                    // Set z index to negative so gmaps ui elements are drawn above the tile layer
                    mTileOverlayParc.setZIndex(-1f);
                    tilingParc = true;
                }

                break;

        }

        // Saved after every branch, so the next onMapReady restores the same "pc" overlay state.
        PreferenceUtils.saveBoolean("MAP_PARACELING", parceling, mActivity);
    }

}
