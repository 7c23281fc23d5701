/*
 * Checks the map screen end to end in Robolectric: which publications become markers, what a tap
 * opens, how refresh behaves when confirmed or refused, the location permission request, map types
 * with their tile overlay, the position and compass button, shops and drawn shapes, and printing.
 * setUp resets everything through MapDriver.start. Each test then seeds the backend, signs in as
 * paul and opens the map. Loading runs on main-looper time, so results are awaited with waitFor
 * before any assertion. Assertions read the map's recorded markers, shapes, tile overlays, camera
 * and listeners, and the backend's request log.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ListView;

import backend.Backend;
import backend.Backend.User;
import backend.Hunts;
import backend.Publications;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Arrays;
import java.util.HashSet;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LAT;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LON;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.mapOf;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.marker;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.openMap;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.snippets;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map of publications, shops and shapes, its type, tiles, position and compass. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    /**
     * Recreated for each test by MapDriver.start.
     */
    private Backend backend;
    /**
     * Author of the publications most tests seed.
     */
    private User marc;

    @Before
    public void setUp() throws Exception {
        backend = MapDriver.start();
        marc = backend.addUser("marc@example.org", "x", "Marc", "Dubois");
    }

    /**
     * Pins a publication by marc and returns its c_id; the marker snippets below use that id.
     */
    private int pin(String type, double lat, double lon, String legend, int share) throws Exception {
        return backend.maps.pin(marc, type, lat, lon, legend, share).getInt("c_id");
    }

    @Test
    public void theVisiblePublicationsAreMarkersOfTheirKindAndATapOpensOne() throws Exception {
        // As asserted below, type "100" becomes a photo marker, "101" a video marker and "" a
        // message marker.
        int photo = pin("100", LAT, LON, "Chevreuil", 3);
        int video = pin("101", LAT + 0.0002, LON, "Sanglier", 3);
        int text = pin("", LAT, LON + 0.0003, "Mirador", 3);
        // Share 0 by another user is not shown to paul, so it is not among the three expected
        // markers.
        pin("100", LAT, LON + 0.0001, "Privé", 0);
        // One degree north, outside the area shown, so it is not expected either.
        pin("100", LAT + 1, LON, "Loin", 3);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        GoogleMap map = mapOf(openMap(main));
        // Exactly three markers: the private pin and the distant pin stay off the map.
        waitFor("the markers", () -> snippets(map).size() == 3);

        assertEquals(new HashSet<>(Arrays.asList("photo|" + photo, "video|" + video, "message|" + text)),
                new HashSet<>(snippets(map)));
        // Calls the map's recorded click listener directly, as a tap on the marker would.
        map.onMarkerClickListener.onMarkerClick(marker(map, "photo|" + photo));
        assertEquals(PostDetaiFragment.class, topScreen(main).getClass());
        // The test expects the tap to send this request to the backend.
        assertTrue(backend.log.contains("PUT /api/v2/user/sqliteex2"));
    }

    @Test
    public void aNewUsersMapShowsNoPublicationThatNobodyMade() throws Exception {
        // A place far from the device location; only this publication is seeded.
        int near = pin("100", 47.3941, 0.6849, "Brocard", 3);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        GoogleMap map = mapOf(openMap(main));
        // Moves the camera next to that place at zoom 16, so its area is the one loaded.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.3941, 0.6848), 16));
        waitFor("the marker", () -> snippets(map).contains("photo|" + near));
        // Equality rather than contains: any other marker in this area would fail the test.
        assertEquals(Arrays.asList("photo|" + near), snippets(map));
    }

    @Test
    public void aFriendsPublicationWithAPlaceIsAMarkerOnMyMap() throws Exception {
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        User ines = backend.addUser("ines@example.org", "x", "Inès", "Martin");
        backend.friends.befriend(backend.users.get("paul@example.org"), ines);
        // The friend's publication goes through the publications store and gets a place and
        // friends-only sharing by setting its fields.
        Publications.Pub pub = backend.publications.add(ines, "Chevreuil au gagnage", null, null);
        pub.share = 1;
        pub.latitude = LAT;
        pub.longitude = LON;
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        // The refresh skips its confirmation and reloads the markers from the backend.
        MapDriver.refresh(screen);
        waitFor("my friend's marker", () -> snippets(map).contains("message|" + pub.id));
    }

    @Test
    public void aPublicationSharedWithAHuntIsAMarkerOnTheMapOfItsMembers() throws Exception {
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Hunts.Hunt hunt = backend.hunts.add(marc, "Battue du Val", 2, 0, 1);
        // Paul joins the hunt as a member, which is what lets him see the publication.
        backend.hunts.join(hunt, backend.users.get("paul@example.org"), Hunts.MEMBER);
        // Attached to the hunt by its id and shared with nobody (share 0); the marker appears only
        // through the hunt.
        Publications.Pub pub = backend.publications.add(marc, "Sanglier", null, new JSONObject().put("id", hunt.id));
        pub.share = 0;
        pub.latitude = LAT;
        pub.longitude = LON;
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        MapDriver.refresh(screen);
        waitFor("the hunt's marker", () -> snippets(map).contains("message|" + pub.id));
    }

    @Test
    public void aPublicationDeletedByItsOwnerLeavesTheMapAtTheNextRefresh() throws Exception {
        // Keeps the author's id so this publication can be removed from the backend below.
        int deleted = pin("", LAT, LON + 0.0003, "Mirador", 3); // its marker comes first when the map redraws
        int kept = pin("100", LAT, LON, "Chevreuil", 3);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        waitFor("the markers", () -> snippets(map).size() == 2);
        // The removal holds the publications object's monitor, so it does not interleave with
        // other code synchronized on that object.
        synchronized (backend.publications) {
            backend.publications.pubs.remove(backend.publications.find(deleted));
        }
        MapDriver.refresh(screen);
        // Equality means the deleted marker is gone and the kept one remains.
        waitFor("the deleted one gone", () -> snippets(map).equals(Arrays.asList("photo|" + kept)));
    }

    @Test
    public void severalPublicationsAtOnePlaceAreListedAndEachOpens() throws Exception {
        // Both publications sit at exactly the same coordinates.
        int first = pin("100", LAT, LON, "Chevreuil", 3);
        pin("101", LAT, LON, "Brocard", 3);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        GoogleMap map = mapOf(openMap(main));
        waitFor("the markers", () -> snippets(map).size() == 2);

        // A tap on one of two markers at the same place opens a list dialog instead of a
        // publication.
        map.onMarkerClickListener.onMarkerClick(marker(map, "photo|" + first));
        Dialog list = ShadowDialog.getLatestDialog();
        ListView rows = list.findViewById(R.id.lv_markers);
        assertEquals(2, rows.getAdapter().getCount());
        // The first row shows the author's full name.
        assertTrue(visibleTexts(rows.getAdapter().getView(0, null, rows)).contains("Marc Dubois"));
        // Choosing a row opens that publication and closes the list.
        shadowOf(rows).performItemClick(1);
        assertEquals(PostDetaiFragment.class, topScreen(main).getClass());
        assertTrue(!list.isShowing());
    }

    @Test
    public void refreshBringsNewPublicationsAndDropsTheOnesNoLongerShared() throws Exception {
        // Kept as a JSON object so its sharing can be changed after the map has loaded.
        JSONObject shared = backend.maps.pin(marc, "100", LAT, LON, "Chevreuil", 3);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        waitFor("the marker", () -> snippets(map).size() == 1);
        // Paul's own private video, added after the first load, so only a refresh shows it.
        int mine = backend.maps.pin(backend.users.get("paul@example.org"), "101", LAT, LON + 0.0003, "Affût", 0)
                .getInt("c_id");
        // Sharing 0 withdraws marc's publication, so a refresh must drop it.
        backend.maps.touch(shared.put("c_sharing", 0));

        // With the refresh counter below three, the button asks for confirmation first, and that
        // alert is confirmed.
        screen.getView().findViewById(R.id.btn_refresh).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refreshed markers", () -> snippets(map).equals(Arrays.asList("video|" + mine)));
        // The test expects the refresh to send this request.
        assertTrue(backend.log.contains("PUT /api/v2/user/sqliteex"));

        // After three confirmations the refresh starts at once; a refused one leaves the map as it was.
        fr.elnobex.naturapass.common.PreferenceUtils.saveInt("refresh_count", 3, main);
        // From here on the backend answers with status 500, so the next refresh is refused.
        backend.forcedCode = 500;
        // The latest alert is taken before the click, so comparing it afterwards shows that no new
        // confirmation appeared.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        screen.getView().findViewById(R.id.btn_refresh).performClick();
        // The refused refresh is over once the progress bar is gone and a second sqliteex request
        // is logged; lastIndexOf past indexOf means at least two entries.
        waitFor("the refused refresh", () -> screen.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE
                && backend.log.lastIndexOf("PUT /api/v2/user/sqliteex") > backend.log.indexOf("PUT /api/v2/user/sqliteex"));
        assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
        // The markers are still those of the successful refresh.
        assertEquals(Arrays.asList("video|" + mine), snippets(map));
    }

    @Test
    public void withoutLocationPermissionTheMapAsksForIt() throws Exception {
        // Location is denied before the map opens, so the screen must ask for it.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        mapOf(openMap(main));
        // The test expects the permission request to carry code 1008.
        assertEquals(1008, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void theMapTypeChangesTheBaseMapAndTheTilesComeFromTheTileServerOnce() throws Exception {
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        // The map opens in satellite type with one tile overlay.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType);
        assertEquals(1, map.tileOverlays.size());

        screen.getView().findViewById(R.id.action_map_type).performClick();
        // The rl_ign choice sets type NONE, and its tiles come from the overlay at z-index -1,
        // which the loop below finds; the last match wins.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_ign).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.mapType);
        TileOverlay ign = null;
        for (TileOverlay overlay : map.tileOverlays) {
            ign = overlay.zIndex == -1 ? overlay : ign;
        }
        // The log size before the fetch marks where the new request will be logged.
        int calls = backend.log.size();
        // getTile takes x, y, zoom; the logged request carries y as TILEROW and x as TILECOL.
        Tile tile = ign.tileProvider.getTile(16598, 11273, 15);
        assertTrue(tile.data.length > 0);
        assertTrue(backend.log.get(calls).startsWith("GET /tiles/"));
        assertTrue(backend.log.get(calls).contains("TILEMATRIX=15&TILEROW=11273&TILECOL=16598"));
        // The same tile asked again gives the same bytes without a new request, as the log size
        // check below confirms.
        assertTrue(Arrays.equals(tile.data, ign.tileProvider.getTile(16598, 11273, 15).data));
        assertEquals(calls + 1, backend.log.size());

        screen.getView().findViewById(R.id.action_map_type).performClick();
        // The plan choice sets type NORMAL and leaves a single tile overlay.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_plan).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType);
        assertEquals(1, map.tileOverlays.size());

        // The status dialog: a choice closes it; the map's listener of it does nothing.
        screen.getView().findViewById(R.id.carte_ic_mon_statut).performClick();
        Dialog statut = ShadowDialog.getLatestDialog();
        statut.findViewById(R.id.rl_satellite).performClick();
        assertFalse(statut.isShowing());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType);
    }

    @Test
    public void thePositionButtonCentresOnTheUserThenFollowsTheCompass() throws Exception {
        // The rotation-vector sensor is added before the map opens, so the screen can register for
        // it.
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        // Moves the camera 0.1 degree north at zoom 18, so centring on the user is visible.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.1, LON), 18));
        View position = screen.getView().findViewById(R.id.carte_ic_ressentrer);

        // The first press centres on the device location at LAT.
        position.performClick();
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        // The second press starts following the compass.
        position.performClick();
        float half = (float) Math.sqrt(0.5);
        // A rotation vector of (0, 0, √½, √½) is a quarter turn about the vertical axis; the test
        // expects a bearing of 270 within half a degree and a tilt of 30.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, half, half})
                .build());
        assertEquals(270, map.getCameraPosition().bearing, 0.5);
        assertEquals(30, map.getCameraPosition().tilt, 0);
        // The third press sets the bearing back to 0 and unregisters the screen from the sensor.
        position.performClick();
        assertEquals(0, map.getCameraPosition().bearing, 0);
        assertTrue(!shadowOf(sensors).hasListener(screen));
    }

    @Test
    public void shopsAndShapesAreDrawnAndTellWhatTheyAre() throws Exception {
        // One partner brand and one other, for the shop markers below.
        JSONArray brands = new JSONArray().put(new JSONObject().put("name", "Beretta").put("partner", 1))
                .put(new JSONObject().put("name", "Browning").put("partner", 0));
        // A shop beside LAT, LON; the one in Marseille below is too far away to be drawn.
        int shop = backend.maps.distributor("Armurerie Dupont", "3 rue de Rivoli", "75004", "Paris",
                LAT + 0.0001, LON - 0.0002, brands).getInt("c_id");
        backend.maps.distributor("Armurerie Loin", "1 place", "13001", "Marseille", 43.3, 5.4, brands);
        JSONObject color = new JSONObject().put("color", "FF0000");
        // A circle of radius 10 with a label; its id is used to tap its marker later.
        int post = backend.maps.shape(marc, "circle", "Poste 1", new JSONObject().put("options", color)
                .put("center", point(LAT, LON + 0.0002)).put("radius", 10), 3).getInt("c_id");
        backend.maps.shape(marc, "polygon", "Enclos", new JSONObject().put("options", color).put("paths",
                new JSONArray().put(point(LAT, LON)).put(point(LAT + 0.0002, LON)).put(point(LAT, LON + 0.0002))), 3);
        backend.maps.shape(marc, "polyline", "Chemin", new JSONObject().put("options", color).put("paths",
                new JSONArray().put(point(LAT, LON)).put(point(LAT - 0.0002, LON))), 3);
        backend.maps.shape(marc, "rectangle", "Parc", new JSONObject().put("options", color).put("bounds",
                new JSONArray().put(point(LAT - 0.0001, LON - 0.0001)).put(point(LAT + 0.0001, LON + 0.0001))), 3);
        // A polygon two degrees across, far larger than the view around LAT, LON.
        backend.maps.shape(marc, "polygon", "Territoire", new JSONObject().put("options", color).put("paths",
                new JSONArray().put(point(LAT - 1, LON - 1)).put(point(LAT + 1, LON - 1)).put(point(LAT, LON + 1))), 3);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        GoogleMap map = mapOf(openMap(main));
        // Six snippets: the nearby shop plus the five shapes; the Marseille shop is not among
        // them.
        waitFor("shop and shapes", () -> snippets(map).size() == 6);

        // Three polygons come from the two polygon shapes and the rectangle. The two circles are
        // the circle shape plus one more, which matches the single circle the printing test finds
        // with no shapes at all.
        assertEquals(3, map.polygons.size());
        assertEquals(1, map.polylines.size());
        assertEquals(2, map.circles.size());
        // A shop's snippet is "distributor|id|distributor".
        com.google.android.gms.maps.model.Marker shopMarker = marker(map, "distributor|" + shop + "|distributor");
        map.onMarkerClickListener.onMarkerClick(shopMarker);
        // The tap fills the info window with the name, the street, and the postcode joined to the
        // city.
        assertTrue(visibleTexts(map.infoWindowAdapter.getInfoContents(shopMarker)).containsAll(
                Arrays.asList("Armurerie Dupont", "3 rue de Rivoli", "75004 Paris")));
        // Tapping a shape's marker opens an alert that shows the shape's label.
        map.onMarkerClickListener.onMarkerClick(marker(map, "shape|" + post));
        assertTrue(visibleTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains("Poste 1"));
    }

    /**
     * Records print jobs by name instead of printing, so the test can read them.
     */
    @Test
    @Config(shadows = MapDriver.RecordingPrintManager.class)
    public void printingSendsASnapshotOfThePublicationsThenTheMapComesBack() throws Exception {
        int photo = pin("100", LAT, LON, "Chevreuil", 3);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        waitFor("the marker", () -> snippets(map).size() == 1);

        // Printing captures a snapshot of the publications on the map and sends it as a print job.
        screen.getView().findViewById(R.id.action_print).performClick();
        waitFor("the print job", () -> MapDriver.RecordingPrintManager.jobs.size() == 1);
        assertTrue(MapDriver.RecordingPrintManager.jobs.get(0).startsWith("Map_snapshot_"));
        // After printing, the map shows its marker and its single circle again.
        waitFor("the map again", () -> map.circles.size() == 1 && snippets(map).equals(Arrays.asList("photo|" + photo)));
    }

    /**
     * Builds one {lat, lng} point for the shapes' centers, paths and bounds.
     */
    private static JSONObject point(double lat, double lng) throws Exception {
        return new JSONObject().put("lat", lat).put("lng", lng);
    }
}
