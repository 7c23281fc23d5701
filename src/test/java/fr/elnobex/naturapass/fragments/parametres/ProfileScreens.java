package fr.elnobex.naturapass.fragments.parametres;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.database.WeaponCalibreDB;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;

import org.robolectric.fakes.RoboMenu;
import backend.Profile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/** The way to the profile screens from the main screen, and the user's gestures on them. */
final class ProfileScreens {
    private ProfileScreens() {
    }

    /**
     * Opens the profile menu from the main screen's menu, waits for the reference lists it loads
     * (weapon calibres last), then taps its row. The device lets the app use its storage and camera.
     */
    static Fragment openRow(MainActivity main, int row) {
        shadowOf(main.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(main.getString(R.string.menu_profil))) {
                main.onOptionsItemSelected(menu.getItem(i));
            }
        }
        waitUntil("the reference lists", () -> WeaponCalibreDB.getInstance().get().size() == Profile.CALIBRES.length);
        ListView rows = topScreen(main).getView().findViewById(R.id.lst_profile);
        rows.performItemClick(null, row, row);
        return topScreen(main);
    }

    static View view(Fragment screen, int id) {
        return screen.getView().findViewById(id);
    }

    static void type(Fragment screen, int id, String text) {
        ((EditText) view(screen, id)).setText(text);
    }

    static void click(Fragment screen, int id) {
        view(screen, id).performClick();
    }

    /** Waits for the screen of that class to be on top, and returns it. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitFor(final MainActivity main, final Class<T> type) {
        waitUntil(type.getSimpleName() + " on top", () -> type.isInstance(topScreen(main)));
        return (T) topScreen(main);
    }

    /** Taps the row of the list shown in the latest popup (suggestions, menus). */
    static void choose(int row) {
        shadowOf(getMainLooper()).idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        list.performItemClick(null, row, row);
    }

    /** The rows of a list of the screen (a list view, a grid, or one that refreshes when pulled). */
    static Adapter adapter(Fragment screen, int listId) {
        View list = view(screen, listId);
        if (list instanceof PullToRefreshBase) {
            list = ((PullToRefreshBase<?>) list).getRefreshableView();
        }
        Adapter rows = ((AdapterView<?>) list).getAdapter();
        return rows instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) rows).getWrappedAdapter() : rows;
    }

    /** The view of a row of a list of the screen, as the list shows it. */
    static View rowView(Fragment screen, int listId, int row) {
        return adapter(screen, listId).getView(row, null, (ViewGroup) view(screen, listId));
    }

    /** Taps the row of a list of the screen. */
    static void tapRow(Fragment screen, int listId, int row) {
        rowView(screen, listId, row).performClick();
    }

    /** The titles (R.id.title, else the texts) of the rows of a list of the screen. */
    static List<String> rows(Fragment screen, int listId) {
        shadowOf(getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter(screen, listId).getCount(); i++) {
            View row = rowView(screen, listId, i);
            View title = row.findViewById(R.id.title);
            texts.add(title != null ? ((TextView) title).getText().toString() : String.join(" ", visibleTexts(row)));
        }
        return texts;
    }

    /** Taps the view of the latest dialog (a row of a choice list, an action). */
    static void inDialog(int id, int row) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        if (view instanceof ListView) {
            ((ListView) view).performItemClick(null, row, row);
        } else {
            view.performClick();
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the OK (positive) button of the latest alert. */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A file of the device, as the gallery or the camera leave them. */
    static File file(MainActivity main, String name, byte[] content) throws IOException {
        File file = new File(main.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    /** The files the device's media store lists (images, videos, PDFs), newest first. */
    static void deviceHolds(File... files) {
        DeviceMedia.files = files;
        ShadowContentResolver.registerProviderInternal("media", new DeviceMedia());
    }

    /** The device's media store, as the documents album reads it. */
    public static class DeviceMedia extends ContentProvider {
        static File[] files = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "date_added", "media_type", "mime_type", "title"});
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                boolean pdf = name.endsWith(".pdf");
                cursor.addRow(new Object[]{100 + i, files[i].getPath(), 1700000000 - i, pdf ? 0 : 1,
                        pdf ? "application/pdf" : "image/jpeg", name.substring(0, name.lastIndexOf('.'))});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The gallery the screen opened answers with the file. */
    static void pick(MainActivity main, File file) {
        Intent request = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}
