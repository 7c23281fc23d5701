/*
 * onCreate checks the three extras, finishing at once if one is missing, then turns the cached
 * publications inside the box into Place entries sorted farthest first. It builds a black frame
 * with a camera preview, added only when camera permission is granted, beneath an overlay view.
 * Accelerometer and magnetometer listeners are registered in onResume and removed in onPause; each
 * reading is smoothed, and once both kinds have arrived the azimuth is recomputed and the overlay
 * redrawn. The camera opens when the preview surface is created and is released when it is
 * destroyed.
 */
package fr.elnobex.naturapass.fragments.carte.livecamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.database.PublicationDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Camera view of the publications around the user. The extras give the south-west and north-east
 * corners of the box ("southwest", "northeast", LatLng) and the user's position
 * ("currentLocation", Location); the publications in the box come from the local cache. Each is
 * drawn over the camera preview at its bearing from the user, relative to where the phone points
 * (accelerometer and magnetic field), lower on the screen when nearer.
 */
public class ARView extends Activity implements SensorEventListener, SurfaceHolder.Callback {

    /** Horizontal angle shown across the screen, in degrees. */
    private static final float FIELD_OF_VIEW = 60f;
    /** Distance shown at the top of the screen: the box corners are 1500 m from the user. */
    private static final float MAX_DISTANCE = 1500f;

    /**
     * Filled once in onCreate and only read afterwards, by onDraw.
     */
    private final ArrayList<Place> places = new ArrayList<>();
    /**
     * Smoothed sensor vectors; each has-flag stays false until its first reading, which is copied
     * without smoothing.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity, hasGeomagnetic;
    /**
     * Heading in degrees, from -180 to 180, converted from the radians given by getOrientation; it
     * stays 0 until both sensors have reported.
     */
    private float azimuth;

    private SensorManager sensorManager;
    private Camera camera;
    private OverlayView overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as window features require.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle extras = getIntent().getExtras();
        LatLng southwest = extras != null ? (LatLng) extras.getParcelable("southwest") : null;
        LatLng northeast = extras != null ? (LatLng) extras.getParcelable("northeast") : null;
        Location user = extras != null ? (Location) extras.getParcelable("currentLocation") : null;
        // With an extra missing, the activity finishes and returns before anything else is set up,
        // leaving sensorManager null; onResume and onPause check for that.
        if (southwest == null || northeast == null || user == null) {
            finish();
            return;
        }
        // Box arguments are south and north latitudes, then west and east longitudes.
        loadPlaces(PublicationDB.getInstance().getAllPublicationsOnMap(southwest.latitude, northeast.latitude,
                southwest.longitude, northeast.longitude, null), user);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // Without camera permission only the overlay is shown, on the black background.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            SurfaceView preview = new SurfaceView(this);
            preview.getHolder().addCallback(this);
            root.addView(preview);
        }
        overlay = new OverlayView(this);
        root.addView(overlay);
        setContentView(root);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    private void loadPlaces(ArrayList<CarteLocal> publications, Location user) {
        for (CarteLocal pub : publications) {
            Location target = new Location("");
            target.setLatitude(pub.lat);
            target.setLongitude(pub.lon);
            Place place = new Place();
            // bearingTo gives degrees east of true north (-180 to 180), and distanceTo gives
            // metres.
            place.bearing = user.bearingTo(target);
            place.distance = user.distanceTo(target);
            // Label falls back from legend to text to owner name; if it ends null, onDraw shows
            // only the distance.
            place.label = !TextUtils.isEmpty(pub.legend) ? pub.legend
                    : !TextUtils.isEmpty(pub.text) ? pub.text : pub.ownerName;
            places.add(place);
        }
        // Farthest first, so that the nearer ones are drawn on top.
        Collections.sort(places, new Comparator<Place>() {
            @Override
            public int compare(Place p1, Place p2) {
                // Arguments are swapped to sort in descending order of distance.
                return Float.compare(p2.distance, p1.distance);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {
            // If the device lacks either sensor, its has-flag never becomes true, so azimuth stays
            // 0.
            registerSensor(Sensor.TYPE_ACCELEROMETER);
            registerSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    private void registerSensor(int type) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) {
            // One call removes both listeners, so no readings arrive while paused.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The flag is set after smoothing, so the first reading is passed with false and
            // copied as is.
            smooth(event.values, gravity, hasGravity);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            smooth(event.values, geomagnetic, hasGeomagnetic);
            hasGeomagnetic = true;
        }
        // A rotation needs both gravity and magnetic field.
        if (!hasGravity || !hasGeomagnetic) {
            return;
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false when the readings give no usable matrix, and azimuth
        // then keeps its previous value.
        if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            // The phone is held upright: the camera looks along the device's -Z axis.
            float[] remapped = new float[9];
            SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
            float[] orientation = new float[3];
            SensorManager.getOrientation(remapped, orientation);
            // orientation[0] is the azimuth in radians.
            azimuth = (float) Math.toDegrees(orientation[0]);
            // Redraw the labels against the new heading.
            overlay.invalidate();
        }
    }

    /** A low-pass filter against the sensors' jitter. */
    private static void smooth(float[] input, float[] output, boolean started) {
        // Each reading moves the output 20% of the way toward the input; for example, output 10
        // and input 20 give 12.
        for (int i = 0; i < 3; i++) {
            output[i] = started ? output[i] + 0.2f * (input[i] - output[i]) : input[i];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open returns null on a device without a back-facing camera, and then nothing
            // is started.
            camera = Camera.open();
            if (camera != null) {
                // Turns the preview 90 degrees to suit a portrait screen.
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "camera", e);
            // A failed open or start releases whatever was acquired, so the camera is not left
            // locked.
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Resets camera to null, so a second call does nothing.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private static class Place {
        float bearing;
        float distance;
        String label;
    }

    private class OverlayView extends View {
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Translucent black (alpha 153 of 255) behind each label.
         */
        private final Paint boxPaint = new Paint();

        OverlayView(Context context) {
            super(context);
            // Sizes are in density-independent units, scaled to pixels.
            float density = getResources().getDisplayMetrics().density;
            dotPaint.setColor(Color.rgb(59, 122, 63));
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(14 * density);
            boxPaint.setColor(Color.argb(153, 0, 0, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            float density = getResources().getDisplayMetrics().density;
            for (Place place : places) {
                // Difference wrapped into -180 to 180. For example, bearing 170 with azimuth -170
                // gives 340, which wraps to -20.
                float angle = place.bearing - azimuth;
                while (angle > 180) angle -= 360;
                while (angle < -180) angle += 360;
                // Places outside half the field of view on either side (±30°) are skipped.
                if (Math.abs(angle) > FIELD_OF_VIEW / 2) {
                    continue;
                }
                // Maps -30° to the left edge, 0° to the centre and +30° to the right edge; with
                // width 1080 and angle 15, x = 540 + 270 = 810.
                float x = width / 2f + angle / FIELD_OF_VIEW * width;
                // Distances are capped at MAX_DISTANCE, giving y from 0.8 of the height at 0 m up
                // to 0.2 of the height at 1500 m or more; 750 m on a 1920 px screen gives 0.5 ×
                // 1920 = 960.
                float y = height * (0.2f + 0.6f * (1 - Math.min(place.distance, MAX_DISTANCE) / MAX_DISTANCE));
                // Whole metres with no decimals: 123.6 becomes "124 m".
                String text = (place.label != null ? place.label + " - " : "")
                        + String.format(Locale.FRANCE, "%.0f m", place.distance);
                float textWidth = textPaint.measureText(text);
                canvas.drawCircle(x, y, 8 * density, dotPaint);
                // Box runs from 30 to 10 units above the dot with 4 units of padding each side;
                // the text baseline sits 15 units above.
                canvas.drawRect(x - textWidth / 2 - 4 * density, y - 30 * density, x + textWidth / 2 + 4 * density,
                        y - 10 * density, boxPaint);
                canvas.drawText(text, x - textWidth / 2, y - 15 * density, textPaint);
            }
        }
    }
}
