/*
 * Tests a group's map screen. The first test grants location, opens the map and feeds two fixes
 * through the map's location listener. It checks the position the backend stores for the signed-in
 * user: the latitude, and an altitude equal to Maps.elevation for the point. It then opens the
 * search dialog and the favourite-address screen from the menu. The second test seeds one pin
 * tagged with the group and one untagged, and expects only the tagged one as a marker. mapOf opens
 * the map and returns it; fix builds the locations.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.Manifest;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import backend.Backend;
import backend.Backend.User;
import backend.Groups;
import backend.Maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.carte.CarteAdressFavoriteFragment;
import fr.elnobex.naturapass.fragments.carte.MapDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.fragments.groups.GroupTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group's map: the group's publications, my position and its altitude (from the elevation server) shared with the server, the address tools. */
@RunWith(RobolectricTestRunner.class)
public class GroupMapFragmentTest {

    @Test
    public void myFirstFixAndLaterMovesAreSharedAndTheAddressToolsOpen() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend);
        // Location permission is granted up front, so the map screen can attach its location
        // listener.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        backend.groups.addGroup(backend.users.get(PAUL), "Chasse du Jura", 2);
        openGroup(main, "Chasse du Jura");
        GoogleMap map = mapOf(main);

        // The first fix, delivered straight to the listener the app registered on the map.
        map.onMyLocationChangeListener.onMyLocationChange(fix(46.90, 5.90));
        int paul = backend.users.get(PAUL).id;
        AppDriver.waitUntil("my position shared", () -> backend.groups.positions.containsKey(paul));
        assertEquals("46.9", backend.groups.positions.get(paul).getString("latitude"));
        // The shared altitude must equal the backend's elevation for the same point, within 0.001.
        assertEquals(Maps.elevation(46.90, 5.90), backend.groups.positions.get(paul).getDouble("altitude"), 0.001);
        // Waits until the AsyncTask pool is idle, so the first share is over before the move is
        // sent.
        AppDriver.waitUntil("the share done", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        map.onMyLocationChangeListener.onMyLocationChange(fix(46.91, 5.90));
        // optString is used because the latitude is read repeatedly while the position may still
        // hold the first value.
        AppDriver.waitUntil("my move shared", () -> "46.91".equals(backend.groups.positions.get(paul).optString("latitude")));

        click(main, R.id.menu_button, R.id.action_search);
        // The search action opens a dialog, dismissed so the next menu click reaches the screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        click(main, R.id.menu_button, R.id.action_favorite);
        assertTrue(topScreen(main) instanceof CarteAdressFavoriteFragment);
    }

    @Test
    public void theGroupsPublicationsAreItsMarkers() throws Exception {
        Backend backend = MapDriver.start();
        User anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        Groups.Group jura = backend.groups.addGroup(anne, "Chasse du Jura", 2);
        // The pin is tagged with the group through c_groups, a JSON array text holding the group's
        // id. Its c_id is kept to identify the expected marker.
        int mine = backend.maps.touch(backend.maps.pin(anne, "", MapDriver.LAT, MapDriver.LON, "Chevreuil", 3)
                .put("c_groups", "[" + jura.id + "]")).getInt("c_id");
        // A second pin slightly east of the first, with no group tag, so it must not become a
        // marker.
        backend.maps.pin(anne, "100", MapDriver.LAT, MapDriver.LON + 0.0002, "Hors du groupe", 3);
        MainActivity main = signIn(backend);
        backend.groups.join(jura, backend.users.get(PAUL), Groups.MEMBER);
        openGroup(main, "Chasse du Jura");
        GoogleMap map = mapOf(main);
        MapDriver.waitFor("the group's marker", () -> !MapDriver.snippets(map).isEmpty());
        // Exactly one marker, whose snippet is message followed by the tagged pin's id.
        assertEquals(Arrays.asList("message|" + mine), MapDriver.snippets(map));
    }

    /** Opens the group's map from its wall; returns the map once it is set up. */
    static GoogleMap mapOf(MainActivity main) {
        // Clicking the map button opens the map screen; its map lives in a SupportMapFragment
        // child.
        GroupMapFragment screen = (GroupMapFragment) click(main, R.id.btn_group_map);
        // A one-element array, because the callback lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        for (Fragment child : screen.getChildFragmentManager().getFragments()) {
            if (child instanceof SupportMapFragment) {
                ((SupportMapFragment) child).getMapAsync(ready -> map[0] = ready);
            }
        }
        // A ready map is not enough; the wait also needs the app's location listener set, which
        // the tests call directly.
        AppDriver.waitUntil("the map ready", () -> map[0] != null && map[0].onMyLocationChangeListener != null);
        return map[0];
    }

    private static Location fix(double latitude, double longitude) {
        // A fix with the gps provider and only latitude and longitude set.
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
