/*
 * Checks the augmented-camera screen that the map opens with a box around the user. The map sends
 * the box corners in the intent. ARView then opens the camera once its preview surface exists. It
 * draws a label and a circle for each publication inside the box that lies in the direction the
 * phone faces. The x position follows bearing and the y position follows distance. Sensor events
 * sent through Robolectric turn the phone, and the overlay is redrawn onto a recording canvas to
 * read what was placed where.
 */
package fr.elnobex.naturapass.fragments.carte.livecamera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import backend.Backend;

import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.carte.MapDriver;
import fr.elnobex.naturapass.fragments.carte.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Locale;

import static fr.elnobex.naturapass.AppDriver.follow;
import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LAT;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera view of the publications around the user, opened from the map. */
@RunWith(RobolectricTestRunner.class)
public class ARViewTest {

    /**
     * Location.distanceBetween puts the distance in metres in result[0] and the initial bearing in
     * degrees in result[1].
     */
    private static float[] between(double lat, double lon, LatLng to) {
        float[] result = new float[2];
        Location.distanceBetween(lat, lon, to.latitude, to.longitude, result);
        return result;
    }

    /** What the overlay draws on a 600 x 1000 screen. */
    private static ShadowCanvas draw(View overlay) {
        // The view needs a size before drawing, since positions are worked out from its width and
        // height.
        overlay.layout(0, 0, 600, 1000);
        Canvas canvas = new Canvas();
        overlay.draw(canvas);
        // The shadow records every text and circle drawn, in order.
        return (ShadowCanvas) org.robolectric.shadow.api.Shadow.extract(canvas);
    }

    @Test
    public void thePublicationsInTheBoxArePlacedByBearingAndDistanceAsThePhoneTurns() throws Exception {
        Backend backend = MapDriver.start();
        Backend.User marc = backend.addUser("marc@example.org", "x", "Marc", "Dubois");
        // 0.0009° of latitude is about 100 m north, inside the box.
        backend.maps.pin(marc, "100", LAT + 0.0009, LON, "Mirador", 3);
        backend.maps.pin(marc, "", LAT, LON + 0.0027, "Agrainoir", 3);
        // 0.03° of latitude is about 3.3 km north, outside the 1500 m box, so it must never be
        // drawn.
        backend.maps.pin(marc, "", LAT + 0.03, LON, "Loin", 3);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        MapFragment map = MapDriver.openMap(main);

        map.getView().findViewById(R.id.action_camera).performClick();
        Intent intent = nextStarted(main);
        float[] southwest = between(LAT, LON, (LatLng) intent.getParcelableExtra("southwest"));
        float[] northeast = between(LAT, LON, (LatLng) intent.getParcelableExtra("northeast"));
        // Both corners lie 1500 m from the user, one to the south-west (-135°) and one to the
        // north-east (45°).
        assertEquals(1500, southwest[0], 5);
        assertEquals(-135, southwest[1], 0.5);
        assertEquals(1500, northeast[0], 5);
        assertEquals(45, northeast[1], 0.5);

        ARView camera = follow(intent);
        ViewGroup root = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceView preview = (SurfaceView) root.getChildAt(0);
        // Robolectric never creates the preview surface itself; calling the callbacks by hand is
        // what makes the view open the camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        float[] north = between(LAT, LON, new LatLng(LAT + 0.0009, LON));
        ShadowCanvas facingNorth = draw(root.getChildAt(1));
        // Before any sensor event the view faces north, so only the Mirador ahead is labelled, and
        // the pin to the east is not.
        assertEquals(1, facingNorth.getTextHistoryCount());
        assertEquals(String.format(Locale.FRANCE, "Mirador - %.0f m", north[0]), facingNorth.getDrawnTextEvent(0).text);
        // The Mirador is straight ahead, so it sits at the middle of the 600 px width.
        assertEquals(300, facingNorth.getDrawnCircle(0).centerX, 1);
        // Nearer pins sit lower: at about 100 m, y = 1000 × (0.2 + 0.6 × (1 − 100/1500)), which is
        // about 760.
        assertEquals(1000 * (0.2 + 0.6 * (1 - north[0] / 1500)), facingNorth.getDrawnCircle(0).centerY, 1);

        // Held upright towards the east: gravity along the phone's y, the field's north part along its x.
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 9.81f, 0}).build());
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{-20, -40, 0}).build());
        // Once turned east, only the Agrainoir is in view and is drawn near the centre.
        ShadowCanvas facingEast = draw(root.getChildAt(1));
        assertEquals(1, facingEast.getTextHistoryCount());
        assertTrue(facingEast.getDrawnTextEvent(0).text.startsWith("Agrainoir - "));
        assertEquals(300, facingEast.getDrawnCircle(0).centerX, 10);

        // Started without the box extras, ARView finishes at once.
        assertTrue(Robolectric.buildActivity(ARView.class).setup().get().isFinishing());
    }
}
