/*
 * Static helpers shared across the app for file storage, map geometry, location, bitmaps and
 * filtering observations by group. JSON caches are plain UTF-8 files in the app's files folder,
 * named with the signed-in user's id for per-user data and by name alone for common data. Every
 * JSON read and write goes through readFile, readStream, writeFile and copy, and a missing or
 * unreadable file reads as an empty string rather than null. Map helpers work in metres on a
 * sphere of radius EARTH_RADIUS.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import fr.elnobex.naturapass.bean.Group;
import fr.elnobex.naturapass.bean.Observation;

public class Utils {

    private static final String TAG = "Utils";
    /**
     * Mean Earth radius in metres, used by destinationPoint; distances passed in must be metres
     * too.
     */
    private static final double EARTH_RADIUS = 6371000d;

    /** The app's folder on external storage, set by createRootFolder. */
    public static String ROOT_PATH = "";

    /** Sets ROOT_PATH to the app's external files folder (internal files folder if none) and creates it. */
    public static boolean createRootFolder(Context context) {
        // The external folder can be null when shared storage is not mounted; the internal files
        // folder then takes its place.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        ROOT_PATH = root.getAbsolutePath();
        // True when the folder already existed or was just created; ROOT_PATH is set either way.
        return root.isDirectory() || root.mkdirs();
    }

    public static String getApplicationVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure gives an empty string, so callers can show the result without a
            // null check.
            return "";
        }
    }

    // JSON caches: per signed-in user, or common to all users, in the app's files folder.

    private static File userFile(Context context, String name) {
        // Example: user id 42 and name "groups.json" give the file "42_groups.json", so each
        // account keeps its own copy and another user reads a different file.
        return new File(context.getFilesDir(), PreferenceManager.getUserId(context) + "_" + name);
    }

    private static File commonFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static String loadJsonFile(Context context, String name) {
        return readFile(userFile(context, name));
    }

    public static void writeJsonfile(Context context, String name, String content) {
        writeFile(userFile(context, name), content);
    }

    public static String loadCommonJsonFile(Context context, String name) {
        return readFile(commonFile(context, name));
    }

    public static void writeCommonJsonfile(Context context, String name, String content) {
        writeFile(commonFile(context, name), content);
    }

    /** Deletes the common JSON file of this name. */
    public static boolean deleteFile(Context context, String name) {
        // Only common files are reached; a per-user file with this name stays in place.
        return commonFile(context, name).delete();
    }

    public static String loadJsonFromResource(Context context, int rawId) {
        try {
            return readStream(context.getResources().openRawResource(rawId));
        } catch (Exception e) {
            Logger.e(TAG, "loadJsonFromResource " + e);
            return "";
        }
    }

    private static String readFile(File file) {
        // A missing file or a folder reads as empty, the same as a file with no content, so
        // callers cannot tell these cases apart.
        if (!file.isFile()) {
            return "";
        }
        try {
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            Logger.e(TAG, "readFile " + e);
            return "";
        }
    }

    private static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The whole stream is buffered in memory and decoded as UTF-8, the same charset
            // writeFile uses.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when copying fails, so readFile and loadJsonFromResource
            // need no close of their own.
            in.close();
        }
    }

    /**
     * Static synchronized locks on the Utils class, so writes through this method run one at a
     * time; reads are not locked.
     */
    private static synchronized void writeFile(File file, String content) {
        try {
            // Opening truncates the file first, and a null content leaves it empty.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write((content == null ? "" : content).getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, "writeFile " + e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    public static boolean copyFile(String src, String dst) {
        try {
            File to = new File(dst);
            // Missing parent folders of the destination are created first; an existing destination
            // is overwritten.
            if (to.getParentFile() != null) {
                to.getParentFile().mkdirs();
            }
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(to);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "copyFile " + e);
            return false;
        }
    }

    /** Radius in metres of the ring drawn on the map: a quarter of the visible width. */
    public static long getRadius(GoogleMap map) {
        // Returns 0 while the map or its projection is not ready yet.
        if (map == null || map.getProjection() == null) {
            return 0;
        }
        VisibleRegion region = map.getProjection().getVisibleRegion();
        if (region == null || region.nearLeft == null || region.nearRight == null) {
            return 0;
        }
        float[] result = new float[1];
        Location.distanceBetween(region.nearLeft.latitude, region.nearLeft.longitude,
                region.nearRight.latitude, region.nearRight.longitude, result);
        // Example: a visible width of 4000 m along the bottom edge gives a radius of 1000.
        return Math.round(result[0] / 4d);
    }

    /** The point at this distance (metres) and bearing (degrees from north) of the start, on a sphere. */
    public static LatLng destinationPoint(double bearing, double distance, double lat, double lon) {
        // Angular distance in radians: 1000 m over 6371000 m is about 0.000157.
        double d = distance / EARTH_RADIUS;
        double b = Math.toRadians(bearing);
        double lat1 = Math.toRadians(lat);
        double lon1 = Math.toRadians(lon);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b));
        double lon2 = lon1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        // Brings the longitude back into -180..180: a raw 190 gives (190 + 540) % 360 - 180 =
        // -170.
        double lonDeg = (Math.toDegrees(lon2) + 540) % 360 - 180;
        return new LatLng(Math.toDegrees(lat2), lonDeg);
    }

    /** The most recent last known position among the enabled providers, or null. */
    public static Location getCurrentLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        // getProviders(true) lists only enabled providers, and a provider with no fix yet gives
        // null.
        for (String provider : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                // Keeps the newest fix by its time stamp, not the most accurate one.
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                // A missing location permission is logged per provider, so the result can be null
                // even with providers enabled.
                Logger.e(TAG, "getCurrentLocation " + e);
            }
        }
        return best;
    }

    /** Whether the touch falls outside the view's area on screen. */
    public static boolean outSite(MotionEvent ev, View view) {
        if (ev == null || view == null) {
            return false;
        }
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        Rect rect = new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
        // Raw event coordinates are screen coordinates, matching getLocationOnScreen, so the test
        // holds whatever the view's parents are.
        return !rect.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    /** Shrinks the bitmap to fit in maxImageSize pixels on each side, keeping its ratio. */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        if (realImage == null) {
            return null;
        }
        // Example: a 2000 x 1000 image with maxImageSize 500 gives ratio min(0.25, 0.5) = 0.25 and
        // a 500 x 250 result.
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        if (ratio >= 1) {
            // An image already small enough comes back as the same object, not a copy.
            return realImage;
        }
        // At least one pixel per side, so a very thin image still gives a valid bitmap.
        int width = Math.max(1, Math.round(ratio * realImage.getWidth()));
        int height = Math.max(1, Math.round(ratio * realImage.getHeight()));
        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }

    /** Writes the bitmap as a JPEG to path. */
    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // JPEG at quality 90, which drops any transparency; the stream is closed before
                // compress's result is returned.
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, "saveBitmapToFile " + e);
            return false;
        }
    }

    /** A map label: the text in white with a black outline. */
    public static Bitmap makeBitmap(String text, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text size is 14 scaled by density, so labels keep the same physical size on every
        // screen.
        fill.setTextSize(14 * density);
        fill.setTypeface(Typeface.DEFAULT_BOLD);
        fill.setColor(Color.WHITE);
        Paint outline = new Paint(fill);
        outline.setColor(Color.BLACK);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(4);

        Paint.FontMetrics fm = fill.getFontMetrics();
        int pad = (int) (4 * density);
        // Padding of 4 dp on each side around the measured text width and the font's full
        // ascent-to-descent height.
        int width = (int) Math.ceil(fill.measureText(text)) + 2 * pad;
        int height = (int) Math.ceil(fm.descent - fm.ascent) + 2 * pad;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Ascent is negative, so the baseline lands below pad by the ascent's depth and the
        // tallest glyph's top sits at pad.
        float y = pad - fm.ascent;
        // Outline first, fill second: the white covers the stroke's inner half, leaving only a
        // black border around the letters.
        canvas.drawText(text, pad, y, outline);
        canvas.drawText(text, pad, y, fill);
        return bitmap;
    }

    /** Draws the view on a bitmap of its size, or returns null when it has no size. */
    public static Bitmap loadBitmapFromView(View view) {
        // A view not yet laid out has zero size, and createBitmap cannot make a bitmap of zero
        // size.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Removes, in place, the observations restricted to groups the user is not a member of, and
     * returns the same list.
     */
    public static ArrayList<Observation> getCheckedObservation(ArrayList<Observation> list) {
        if (list == null || list.isEmpty()) {
            return list;
        }
        // When this is null, every group-restricted observation is removed.
        ArrayList<Integer> myGroups = DataParseUtils.getIdofMyGroup();
        int i = 0;
        while (i < list.size()) {
            ArrayList<Group> groups = list.get(i).listGroups;
            // Observations with no group list, or an empty one, are kept.
            boolean remove = groups != null && !groups.isEmpty();
            if (remove) {
                for (Group group : groups) {
                    if (myGroups != null && myGroups.contains(group.id)) {
                        remove = false;
                        break;
                    }
                }
            }
            // The index moves on only when nothing was removed, since removal shifts the next item
            // into position i: with [A, B] and A removed, B moves to 0 and is checked next.
            if (remove) {
                list.remove(i);
            } else {
                i++;
            }
        }
        return list;
    }
}
