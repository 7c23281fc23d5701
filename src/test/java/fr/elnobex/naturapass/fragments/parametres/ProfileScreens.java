package fr.elnobex.naturapass.fragments.parametres;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.database.WeaponCalibreDB;

import org.robolectric.fakes.RoboMenu;
import backend.Profile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static android.os.Looper.getMainLooper;
import static fr.elnobex.naturapass.AppDriver.topScreen;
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

    /** The gallery the screen opened answers with the file. */
    static void pick(MainActivity main, File file) {
        Intent request = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}
