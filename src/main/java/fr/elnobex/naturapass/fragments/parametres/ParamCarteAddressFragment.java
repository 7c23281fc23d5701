/*
 * Takes a title from an edit field and a position from the centre of a Google map, then posts them
 * to the server as a new favourite address. The map is attached as a child fragment and starts at
 * startPosition. save checks the title and connectivity, then hands the title and the camera
 * target to PostAddressDoInBackground. That task stores the server's copy in AddressDB and goes
 * back on success; a ParamAdressFragment underneath reloads from AddressDB when it is uncovered,
 * which is how the new address appears there.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.AddressDB;
import fr.elnobex.naturapass.services.BaseWebService;

/**
 * Adds a favourite address: the user names it and moves the map until the centre mark is on the
 * place. Opened from the floating menus ("from" 113) and from ParamAdressFragment ("from" 108).
 */
public class ParamCarteAddressFragment extends ParamBaseFragment {

    /**
     * Stays null until onMapReady runs; save does nothing while it is null, so a tap on validate
     * before the map has loaded is ignored.
     */
    private GoogleMap map;
    private EditText etTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_carte_address_layout, container, false);
        etTitle = (EditText) rootView.findViewById(R.id.edit_title);

        rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });
        rootView.findViewById(R.id.btn_validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Reuses a map fragment already held by the child fragment manager and adds a new one only
        // when none is found, so the container never gets a second map.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();
        }
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // Zoom 15 opens at street level around the start position.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(startPosition(), 15));
            }
        });

        setupViews(rootView, true);
        return rootView;
    }

    /** The last map centre the app saved, else the device's location, else Paris. */
    private LatLng startPosition() {
        // Preferences store the coordinates as strings. A value that does not parse throws and,
        // like any other failure here, falls through to the fixed default below.
        try {
            String lat = PreferenceUtils.getString(PreferenceUtils.LAST_LAT, null, mActivity);
            String lng = PreferenceUtils.getString(PreferenceUtils.LAST_LNG, null, mActivity);
            if (lat != null && lng != null) {
                return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
            }
            Location location = Utils.getCurrentLocation(mActivity);
            if (location != null) {
                return new LatLng(location.getLatitude(), location.getLongitude());
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
        return new LatLng(48.8588589, 2.3470599);
    }

    private void save() {
        // The title is trimmed first, so a title made only of spaces counts as empty and is
        // rejected.
        String title = etTitle.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            showToast(R.string.carte_address_not_empty);
        } else if (!InternetConnection.isConnected(mActivity)) {
            showToastNoNetwork();
        } else if (map != null) {
            // The camera target is the point under the centre of the map, which is where the user
            // placed the mark.
            new PostAddressDoInBackground(title, map.getCameraPosition().target).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * POST v2/user/addresses with {"address": {title, latitude, longitude, favorite}}; the reply's
     * "address" object is stored in AddressDB.
     */
    private class PostAddressDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        String title;
        LatLng position;

        PostAddressDoInBackground(String title, LatLng position) {
            this.title = title;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // For a title "Home" at 48.85, 2.35 the body sent holds
                // {"address":{"title":"Home","latitude":48.85,"longitude":2.35,"favorite":1}},
                // though key order may vary.
                JSONObject address = new JSONObject();
                address.put("title", title);
                address.put("latitude", position.latitude);
                address.put("longitude", position.longitude);
                address.put("favorite", 1);
                response = BaseWebService.getInstance().post(getString(R.string.user_addresses_url),
                        new JSONObject().put("address", address).toString());
                switch (response.code) {
                    case 200:
                        // The reply's "address" object is parsed and added to AddressDB. A null
                        // parse result is skipped. A reply that is not JSON, or has no "address",
                        // throws and is only logged.
                        AddressFavorite saved = DataParseUtils.parseJsonAddressFavorite(
                                new JSONObject(response.content).getJSONObject("address"), mActivity);
                        if (saved != null) {
                            AddressDB.getInstance().add(saved);
                        }
                        break;
                    // Same maintenance handling as a delete: the activity finishes and
                    // MaintenanceActivity starts in a cleared task.
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                // The screen closes only after a 200. On any other code or an exception it stays
                // open with the title kept, so the user can try again.
                if (response.code == 200) {
                    onBackPress();
                }
            }
        }
    }
}
