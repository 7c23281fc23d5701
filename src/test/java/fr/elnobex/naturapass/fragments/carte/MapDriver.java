package fr.elnobex.naturapass.fragments.carte;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.CacheDatabaseHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Opens the map as a person does and follows its timed reloads. */
public final class MapDriver {
    public static final double LAT = 48.8566, LON = 2.3522;

    private static Backend backend;

    private MapDriver() {
    }

    /** The device's print service: the jobs asked, by name. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        public static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            return null;
        }
    }

    /** The device's geocoder (a Google service): it finds the stand-in's places by their description. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws Exception {
            List<Address> found = new ArrayList<>();
            for (JSONObject place : backend.maps.places) {
                if (found.size() < max && place.getString("description").equalsIgnoreCase(name)) {
                    Address address = new Address(Locale.FRANCE);
                    address.setLatitude(place.getDouble("lat"));
                    address.setLongitude(place.getDouble("lng"));
                    found.add(address);
                }
            }
            return found;
        }

        /** The places within about a kilometre, by their description. */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws Exception {
            List<Address> found = new ArrayList<>();
            for (JSONObject place : backend.maps.places) {
                if (found.size() < max && Math.abs(place.getDouble("lat") - lat) + Math.abs(place.getDouble("lng") - lng) < 0.01) {
                    Address address = new Address(Locale.FRANCE);
                    address.setAddressLine(0, place.getString("description"));
                    found.add(address);
                }
            }
            return found;
        }
    }

    /**
     * A fresh start: the stand-in emptied, a new device's map cache (the app keeps its database
     * helper in a static, which outlives a test here), location allowed and at (LAT, LON).
     */
    public static Backend start() {
        CacheDatabaseHelper.instance = null;
        RecordingPrintManager.jobs.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        return backend = Backend.start();
    }

    /** Waits for the background tasks started so far on the serial executor (the start sync). */
    static void backgroundDone() throws Exception {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return null;
            }
        }.execute().get(15, TimeUnit.SECONDS);
    }

    /** The toolbar menu's "Carte", once the start sync is done. */
    public static MapFragment openMap(MainActivity main) throws Exception {
        backgroundDone();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.getItem(1));
        return (MapFragment) AppDriver.topScreen(main);
    }

    public static GoogleMap mapOf(android.support.v4.app.Fragment screen) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapFragment))
                .getMapAsync(m -> map[0] = m);
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    /** Lets time pass on the main thread until the condition holds. */
    public static void waitFor(String what, AppDriver.Condition condition) {
        AppDriver.waitUntil(what, () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.met();
        });
    }

    /** The kinds and ids of the markers (snippets "kind|id"), the radius labels left out. */
    public static List<String> snippets(GoogleMap map) {
        List<String> snippets = new ArrayList<>();
        for (Marker marker : new ArrayList<>(map.markers)) {
            if (marker.getSnippet() != null) {
                snippets.add(marker.getSnippet());
            }
        }
        return snippets;
    }

    /** The refresh button, past its first three confirmations. */
    static void refresh(MapFragment screen) {
        PreferenceUtils.saveInt("refresh_count", 3, screen.getActivity());
        screen.getView().findViewById(R.id.btn_refresh).performClick();
    }

    /** The row of a tree (or list) whose text is given, found under the view. */
    static View row(View under, String text) {
        if (under instanceof TextView && text.equals(((TextView) under).getText().toString())) {
            return (View) under.getParent();
        }
        for (int i = 0; under instanceof ViewGroup && i < ((ViewGroup) under).getChildCount(); i++) {
            View found = row(((ViewGroup) under).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static Marker marker(GoogleMap map, String snippet) {
        for (Marker marker : map.markers) {
            if (snippet.equals(marker.getSnippet())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + snippet + " in " + snippets(map));
    }
}
