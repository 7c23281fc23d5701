/*
 * Gathers static helpers shared across screens: alert and confirm dialogs, e-mail checking, new
 * media file names, an upload size check, turning a picked uri into a readable local path, bitmap
 * scaling and sampling, and reverse geocoding. The dialog methods funnel into showAlert, the
 * String showAlertMessage or the private showConfirm, each of which first checks canShow so
 * nothing is shown on a null or finishing activity. getPath tries the file uri, then a MediaStore
 * query, then copies the content into the app cache. Both address helpers share getAddress and
 * return an empty string when it finds nothing.
 */
package fr.elnobex.naturapass.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import fr.elnobex.naturapass.R;

public class CommonMethods {

    private static final String TAG = "CommonMethods";
    /** Largest photo, video or document accepted for upload. */
    private static final long MAX_UPLOAD_SIZE = 50L * 1024 * 1024;

    /**
     * False for null or for an Activity that is finishing, where showing a dialog would fail for
     * lack of a window; any other Context passes.
     */
    private static boolean canShow(Context context) {
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    /** An alert titled with the app's name, with an OK button. */
    public static void showAlert(Context context, String message) {
        if (!canShow(context)) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** OK calls listener; an empty title shows none. */
    public static void showAlertMessage(Activity activity, String title, String message,
                                        DialogInterface.OnClickListener listener) {
        if (!canShow(activity)) {
            return;
        }
        // Not cancelable, so back and outside taps do nothing and the dialog ends only through OK,
        // which runs listener when one is given.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, listener);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.show();
    }

    public static void showAlertMessage(Activity activity, int title, int message,
                                        DialogInterface.OnClickListener listener) {
        // A title id of 0 means no title: it becomes null, which the String version skips; the
        // message id is always resolved.
        showAlertMessage(activity, title == 0 ? null : activity.getString(title),
                activity.getString(message), listener);
    }

    /** With goBack, OK also goes back (activity.onBackPressed). */
    public static void showAlertMessage(final Activity activity, String title, String message, final boolean goBack) {
        showAlertMessage(activity, title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss first, then go back, so the dialog is closed before the activity may
                // finish.
                dialog.dismiss();
                if (goBack) {
                    activity.onBackPressed();
                }
            }
        });
    }

    public static void showAlertMessage(Activity activity, int title, int message, boolean goBack) {
        showAlertMessage(activity, title == 0 ? null : activity.getString(title),
                activity.getString(message), goBack);
    }

    public static void showAlertNoNetwork(Activity activity, boolean goBack) {
        if (activity != null) {
            showAlertMessage(activity, R.string.app_name, R.string.no_internet, goBack);
        }
    }

    public static void showToastNoNetwork(Context context) {
        if (context != null) {
            Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared by every confirm variant. With an onCancel listener the dialog is made
     * non-cancelable, so closing it always goes through one of the two buttons and a back press
     * cannot skip onCancel.
     */
    private static void showConfirm(Activity activity, String title, String message, int positive, int negative,
                                    DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        if (!canShow(activity)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positive, onOk)
                .setNegativeButton(negative, onCancel);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (onCancel != null) {
            builder.setCancelable(false);
        }
        builder.show();
    }

    /** OK / Annuler; onOk on OK, cancel just closes. A title of 0 or "" shows none. */
    public static void showConfirmMessage(Activity activity, String title, String message,
                                          DialogInterface.OnClickListener onOk) {
        showConfirm(activity, title, message, R.string.ok, R.string.cancel, onOk, null);
    }

    public static void showConfirmMessage(Activity activity, int title, String message,
                                          DialogInterface.OnClickListener onOk) {
        showConfirmMessage(activity, title == 0 ? null : activity.getString(title), message, onOk);
    }

    public static void showConfirmMessage(Activity activity, int title, int message,
                                          DialogInterface.OnClickListener onOk) {
        showConfirmMessage(activity, title, activity.getString(message), onOk);
    }

    public static void showConfirmMessage(Activity activity, int title, int message,
                                          DialogInterface.OnClickListener onOk,
                                          DialogInterface.OnClickListener onCancel) {
        showConfirm(activity, title == 0 ? null : activity.getString(title), activity.getString(message),
                R.string.ok, R.string.cancel, onOk, onCancel);
    }

    /** Oui / Non; onYes on Oui, Non just closes. */
    public static void showConfirmMessageYesNo(Activity activity, String title, String message,
                                               DialogInterface.OnClickListener onYes) {
        showConfirm(activity, title, message, R.string.yes, R.string.no, onYes, null);
    }

    /**
     * False for null or empty; otherwise the whole string must match Android's e-mail pattern.
     */
    public static boolean validateEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A file name from the current time, e.g. "20240131154500.jpg". */
    public static String getFileNameBaseOnTime() {
        // Second precision, so two calls within the same second return the same name.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".jpg";
    }

    /**
     * Creates the folder under Utils.ROOT_PATH when it is not already a directory, then returns a
     * File named prefix, millisecond stamp and extension; the file itself is not created here.
     */
    private static File newMediaFile(String folder, String prefix, String ext) {
        File dir = new File(Utils.ROOT_PATH, folder);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, prefix + stamp + ext);
    }

    /** A new photo file under ROOT_PATH/images. */
    public static File getOutputMediaFile() {
        return newMediaFile("images", "IMG_", ".jpg");
    }

    /** A new video file under ROOT_PATH/videos. */
    public static File getVideoOutputMediaFile() {
        return newMediaFile("videos", "VID_", ".mp4");
    }

    /** True when the file exists and is small enough to upload; otherwise says why. */
    public static boolean checkMediaSizeBeforeUpload(Activity activity, String path) {
        // A null path is treated like a missing file.
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            showAlert(activity, "Fichier introuvable.");
            return false;
        }
        // Compared in bytes: the limit is 52,428,800, so a file of 52,428,801 bytes is refused and
        // the message shows the limit as 50 Mo.
        if (file.length() > MAX_UPLOAD_SIZE) {
            showAlert(activity, "Ce fichier est trop volumineux (" + MAX_UPLOAD_SIZE / (1024 * 1024)
                    + " Mo maximum).");
            return false;
        }
        return true;
    }

    /**
     * Local path of a picked file: file uris give their path, media uris the MediaStore path;
     * other content is copied to the cache folder. Null when nothing can be read.
     */
    public static String getPath(Uri uri, Activity activity) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Any scheme other than file and content gives null without trying a copy.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String path = null;
        try {
            // Media provider documents have ids like "image:42": the part before the colon picks
            // the video table for "video" and the images table for anything else, and the part
            // after is the _ID row to look up. Other document providers leave path null and go on
            // to the copy.
            if (DocumentsContract.isDocumentUri(activity, uri)) {
                String[] parts = DocumentsContract.getDocumentId(uri).split(":");
                if ("com.android.providers.media.documents".equals(uri.getAuthority()) && parts.length == 2) {
                    Uri base = "video".equals(parts[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    path = queryData(activity, base, MediaStore.MediaColumns._ID + "=?", new String[]{parts[1]});
                }
            } else {
                // A plain content uri is asked for its DATA column directly.
                path = queryData(activity, uri, null, null);
            }
        } catch (Exception e) {
            // Query errors are logged and handled like a missing path, falling through to the
            // copy.
            Logger.e(TAG, "getPath " + e);
        }
        // A path that is missing or cannot be read is dropped in favour of copying the content, so
        // the caller gets a readable file path or null.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(uri, activity);
    }

    /**
     * Returns the DATA column of the first row, or null when the provider gives no cursor, lacks
     * the column or has no rows; the cursor is closed in every case.
     */
    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, args, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }

    private static String copyToCache(Uri uri, Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            // Extension taken from the content's MIME type; an unknown type gives a time-stamped
            // name without extension.
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            File file = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis()
                    + (ext == null ? "" : "." + ext));
            InputStream in = resolver.openInputStream(uri);
            // A provider that gives no stream yields null before any file is written.
            if (in == null) {
                return null;
            }
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    // Copies in 8 KiB chunks until read reports the end of the stream.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    // Both streams are closed in finally blocks, output before input, even when
                    // copying fails; the exception then reaches the catch and null is returned.
                    out.close();
                }
            } finally {
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logger.e(TAG, "copyToCache " + e);
            return null;
        }
    }

    /**
     * Stretches to exactly newWidth x newHeight with filtering, without keeping the aspect ratio;
     * null in gives null out.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        if (bm == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    /** The centre square of the bitmap, scaled to size x size. */
    public static Bitmap getResizedandCropBitmap(Bitmap bm, int size) {
        if (bm == null) {
            return null;
        }
        // The square side is the shorter edge, centred: a 400x300 bitmap gives a 300x300 square
        // starting at x 50, y 0, which is then scaled.
        int side = Math.min(bm.getWidth(), bm.getHeight());
        Bitmap square = Bitmap.createBitmap(bm, (bm.getWidth() - side) / 2, (bm.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, size, size, true);
    }

    /** Decodes the file at the largest power-of-two reduction still at least reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the dimensions into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while the next halving still meets both sizes: a 4000x3000 file asked
        // for 1000x700 goes to 2 (2000x1500), then 4 (1000x750), and stops since 8 would give
        // 500x375.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        // Second pass decodes the pixels at that sample size; null if the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    private static Address getAddress(Context context, double lat, double lng) {
        try {
            // Asks the geocoder for at most one result; a null or empty list, or any exception
            // such as having no network or no geocoder service, gives null.
            List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
            return list == null || list.isEmpty() ? null : list.get(0);
        } catch (Exception e) {
            Logger.e(TAG, "getAddress " + e);
            return null;
        }
    }

    /** The address lines at this position joined by ", ", or "". */
    public static String getCompleteAddressString(Context context, double lat, double lng) {
        Address address = getAddress(context, lat, lng);
        if (address == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // getMaxAddressLineIndex is inclusive, hence <=; it is -1 when there are no lines, so the
        // loop is skipped and "" comes back. Empty lines are skipped without leaving a double
        // separator.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (!TextUtils.isEmpty(line)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(line);
            }
        }
        return sb.toString();
    }

    /** The town at this position, or "". */
    public static String getCityName(Context context, double lat, double lng) {
        Address address = getAddress(context, lat, lng);
        // No address and no locality both give "".
        String city = address == null ? null : address.getLocality();
        return city == null ? "" : city;
    }

    public static int getNotificationIcon() {
        return R.drawable.ic_naturapass_logo;
    }
}
