/*
 * Tests the live map of a hunt in progress, reached by a push that opens on the discussion and
 * then going back. setUp makes anne's running hunt with paul as a member and one message;
 * openFromPush starts Splash with the push extras and follows the activity it starts. The first
 * test checks publication markers, the marker list dialog, a live message and a sent one. The
 * second checks the map type and tile layer, zoom, centring, compass follow and address search.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;
import backend.Hunts;
import backend.Hunts.Hunt;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.Splash;
import fr.elnobex.naturapass.fragments.carte.MapDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import static fr.elnobex.naturapass.AppDriver.follow;
import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LAT;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LON;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.mapOf;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.marker;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.snippets;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A hunt in progress, opened from its live push: the live map, its markers and messages arriving live. */
@RunWith(RobolectricTestRunner.class)
public class HMapFragmentTest {
    Backend backend;
    Backend.User paul, anne;
    Hunt hunt;

    @Before
    public void setUp() throws Exception {
        backend = MapDriver.start();
        signIn(backend, "paul@example.org", "secret1");
        paul = backend.users.get("paul@example.org");
        anne = backend.addUser("anne@example.org", "x", "Anne", "Roux");
        // Start -1 and end 1 make the hunt running now, and the seeded message is what the screens
        // wait on.
        hunt = backend.hunts.add(anne, "Battue du matin", 2, -1, 1);
        backend.hunts.join(hunt, paul, Hunts.MEMBER);
        backend.hunts.message(hunt, anne, "Rendez-vous au relais");
    }

    /** The app opened from a push about the live hunt (type and live id), as the push extras give them. */
    static MainActivity openFromPush(Hunt hunt, String type) {
        // The live id is passed as a string, as push extras carry it; Splash reads both extras and
        // decides where to go.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), Splash.class)
                .putExtra("type", type).putExtra("live", String.valueOf(hunt.id));
        // setup runs Splash through its lifecycle; nextStarted takes the intent it started, and
        // follow launches that intent as the MainActivity returned.
        return follow(nextStarted(Robolectric.buildActivity(Splash.class, push).setup().get()));
    }

    /** Waits for the screen of that class on top, showing the text (if not null). */
    static Fragment waitForScreen(MainActivity main, Class<?> screen, String text) {
        // Same check as MesChasseFragmentTest.waitFor, kept here for the live screens.
        waitUntil(screen.getSimpleName() + " showing " + text, () -> screen.isInstance(topScreen(main))
                && (text == null || visibleTexts(topScreen(main).getView()).contains(text)));
        return topScreen(main);
    }

    @Test
    public void theLiveMapShowsThePublicationsAndTheMessagesArrivingLive() throws Exception {
        // Both pins are placed at the same point, and c_id is the id their marker snippets end
        // with.
        int first = backend.maps.pin(anne, "100", LAT, LON, "Chevreuil", 3).getInt("c_id");
        int second = backend.maps.pin(anne, "101", LAT, LON, "Brocard", 3).getInt("c_id");
        MainActivity main = openFromPush(hunt, "live.hunt.chat");
        waitForScreen(main, HMapDiscussionFragment.class, "Rendez-vous au relais");
        // The chat push opens on the discussion, so back is needed to reach the map.
        main.onBackPressed();
        Fragment live = waitForScreen(main, HMapFragment.class, "Rendez-vous au relais");
        GoogleMap map = mapOf(live);
        waitFor("the markers", () -> snippets(map).size() == 2);

        // Clicking one of two markers at the same point opens a dialog that lists both, hence a
        // count of 2.
        map.onMarkerClickListener.onMarkerClick(marker(map, "photo|" + first));
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.lv_markers);
        assertEquals(2, rows.getAdapter().getCount());

        // Live messages reach the map only after it has joined the hunt's room.
        waitUntil("the map in the hunt's room", () -> backend.chat.inRoom("lounge-" + hunt.id) > 0);
        backend.hunts.message(hunt, anne, "Sanglier vers la route");
        waitUntil("the live message", () -> visibleTexts(live.getView()).contains("Sanglier vers la route"));
        // The second pin's marker snippet starts with video followed by its c_id.
        assertTrue(snippets(map).contains("video|" + second));

        EditText field = live.getView().findViewById(R.id.comment_ediitext);
        field.setText("Je poste au carrefour");
        live.getView().findViewById(R.id.btn_messenger_send).performClick();
        // One message was seeded and one came live, so the sent one is the third, at index 2.
        waitUntil("the message sent", () -> hunt.messages.size() == 3);
        assertEquals("Je poste au carrefour", hunt.messages.get(2).getString("content"));
        waitUntil("the message shown", () -> visibleTexts(live.getView()).contains("Je poste au carrefour"));
    }

    @Test
    @Config(shadows = MapDriver.PlacesGeocoder.class)
    public void theLiveMapChangesTypeAndTilesZoomsCentresOnMeFollowsTheCompassAndFindsAnAddress() throws Exception {
        // Registers the address that the PlacesGeocoder shadow will resolve when the search runs
        // below.
        backend.maps.place("Tours, Indre-et-Loire, France", 47.3941, 0.6848);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A rotation vector sensor must exist before the map opens, so the compass mode has a
        // sensor to listen to.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        MainActivity main = openFromPush(hunt, "live.hunt.chat");
        waitForScreen(main, HMapDiscussionFragment.class, null);
        main.onBackPressed();
        Fragment screen = waitForScreen(main, HMapFragment.class, null);
        View live = screen.getView();
        GoogleMap map = mapOf(screen);
        // Waiting for the scale bar's single child shows that the map is laid out before any
        // control is used.
        waitFor("the scale bar", () -> ((ViewGroup) live.findViewById(R.id.ll_scale_bar)).getChildCount() == 1);

        live.findViewById(R.id.action_map_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_ign).performClick();
        // The IGN choice hides the base map and draws its own tiles in an overlay below the
        // markers (zIndex -1); the check only asks that the provider returns data for one tile.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.mapType);
        assertTrue(map.tileOverlays.stream().anyMatch(tiles -> tiles.zIndex == -1 && tiles.tileProvider.getTile(16598, 11273, 15).data.length > 0));
        live.findViewById(R.id.action_map_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_plan).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType);
        float zoom = map.getCameraPosition().zoom;
        live.findViewById(R.id.btn_zoom_in).performClick();
        // One press of zoom in raises the zoom level by exactly 1.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01);

        // Moves the map 0.1 degree north of the device position so that centring has a visible
        // effect.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.1, LON), 15));
        View position = live.findViewById(R.id.carte_ic_ressentrer);
        // The first press recentres on the position at LAT; the second press starts following the
        // compass.
        position.performClick();
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        position.performClick();
        float half = (float) Math.sqrt(0.5);
        // A rotation vector of (0, 0, √0.5, √0.5) is a quarter turn about the vertical axis, since
        // z is sin(45°) and w is cos(45°); the map shows it as bearing 270, that is -90 taken
        // modulo 360.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, half, half}).build());
        assertEquals(270, map.getCameraPosition().bearing, 0.5);

        live.findViewById(R.id.action_search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.search_editext)).setText("Tours, Indre-et-Loire, France");
        search.findViewById(R.id.validate_layout).performClick();
        // The camera moves once the geocoder's answer comes back, so the latitude is polled rather
        // than read at once.
        waitUntil("the map at Tours", () -> Math.abs(map.getCameraPosition().target.latitude - 47.3941) < 1e-6);
    }
}
