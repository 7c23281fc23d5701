/*
 * Covers the weapons tab of the profile against the in-process Backend: listing, adding with a
 * photo and a document, viewing, opening a document, editing, removing a document and deleting.
 * The stored helper seeds the backend with one weapon and its PDF file, so the list and the view
 * have data before the screen opens. Tests drive the list, the add form and the album through the
 * ProfileScreens helpers. They then compare the backend's weapon map and file store with what the
 * screens show.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Intent;
import android.widget.Spinner;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.parametres.ProfileScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weapons of the profile: list, add with photo and documents, view, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class WeaponsTest {
    /**
     * These bytes are served for the stored document and written to the device's file, so both the
     * upload and the viewer can be checked byte for byte.
     */
    private static final byte[] PDF = "%PDF-1.4 permis".getBytes();

    /** A weapon the server already holds for the user, with a PDF document. */
    private static Map<Integer, JSONObject> stored(Backend backend) throws Exception {
        // Weapon 90's single media entry points at the path registered in backend.files, so the
        // view and the edit form can fetch its bytes.
        Map<Integer, JSONObject> weapons = backend.profile.items("weapon", backend.users.get("paul@example.org"));
        backend.files.put("/uploads/weapons/91/permis.pdf", PDF);
        weapons.put(90, new JSONObject().put("id", 90).put("name", "Fusil").put("type", 0)
                .put("brand", new JSONObject().put("id", 2).put("name", "Browning"))
                .put("medias", new JSONArray().put(new JSONObject().put("id", "91").put("type", 102)
                        .put("path", "/uploads/weapons/91/permis.pdf"))));
        return weapons;
    }

    @Test
    public void addsAWeaponWithPhotoAndDocumentThenViewsIt() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Map<Integer, JSONObject> weapons = stored(backend);
        File photo = file(main, "carabine.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 7});
        File notice = file(main, "notice.pdf", PDF);
        // Makes the PDF visible to the album, which the wait below expects to show exactly one
        // file.
        deviceHolds(notice);
        ParamWeaponFragment list = (ParamWeaponFragment) openRow(main, 3);
        waitUntil("the stored weapon", () -> rows(list, R.id.lst_vos_armes).equals(Collections.singletonList("Fusil")));

        click(list, R.id.btn_add_new_weapon);
        ParamAddWeaponFragment form = waitFor(main, ParamAddWeaponFragment.class);
        type(form, R.id.et_name_weapon, "Carabine de battue");
        ((Spinner) view(form, R.id.spinner_type_arme)).setSelection(2);
        ((Spinner) view(form, R.id.spinner_calibre)).setSelection(3);
        ((Spinner) view(form, R.id.spinner_brand)).setSelection(1);
        // Item 1 of the photo source dialog leads to pick(), which hands the photo file back to
        // the form.
        click(form, R.id.insert_photo);
        inDialog(R.id.listview, 1);
        pick(main, photo);
        // In the insert button's dialog, item 1 opens the album of device files instead.
        click(form, R.id.insert_button);
        inDialog(R.id.listview, 1);
        WeaponAlbumFragment album = waitFor(main, WeaponAlbumFragment.class);
        waitUntil("the device's files", () -> adapter(album, R.id.gv_album).getCount() == 1);
        tapRow(album, R.id.gv_album, 0);
        // Confirming the tapped file returns to the form, whose documents list now shows that
        // file's name.
        click(album, R.id.btn_suivant);
        assertEquals(Collections.singletonList("notice.pdf"), rows(waitFor(main, ParamAddWeaponFragment.class), R.id.lst_documents));

        click(form, R.id.btn_suivant);
        // The add form closes back to the same list instance once the server has stored the
        // weapon.
        waitUntil("the list with the new weapon", () -> topScreen(main) == list && rows(list, R.id.lst_vos_armes).size() == 2);
        assertEquals(Arrays.asList("Fusil", "Carabine de battue"), rows(list, R.id.lst_vos_armes));
        // The new weapon is the one whose id is not the seeded 90.
        JSONObject saved = weapons.values().stream().filter(w -> w.optInt("id") != 90).findFirst().get();
        // Spinner positions map to server values: type position 2 becomes type 1, calibre position
        // 3 becomes "7x64" and brand position 1 becomes "Beretta".
        assertEquals(Arrays.asList("Carabine de battue", 1, "7x64", "Beretta"), Arrays.asList(saved.getString("name"),
                saved.getInt("type"), saved.getJSONObject("calibre").getString("name"), saved.getJSONObject("brand").getString("name")));
        // Photo and document bytes must reach the backend unchanged.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 7}, backend.files.get(saved.getJSONObject("photo").getString("path")));
        assertArrayEquals(PDF, backend.files.get(saved.getJSONArray("medias").getJSONObject(0).getString("path")));

        tapRow(list, R.id.lst_vos_armes, 1);
        // The row's dialog holds view, edit and delete entries; rl_voir opens the view.
        inDialog(R.id.rl_voir, 0);
        ParamViewWeaponFragment shown = waitFor(main, ParamViewWeaponFragment.class);
        // The view shows type 1 by its label "Carabine".
        assertTrue(visibleTexts(shown.getView()).containsAll(Arrays.asList("Carabine de battue", "Carabine", "7x64", "Beretta")));
        assertEquals(1, adapter(shown, R.id.lst_documents).getCount());
    }

    @Test
    public void theViewOpensAPdfDocumentInTheDevicesViewer() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        stored(backend);
        ParamWeaponFragment list = (ParamWeaponFragment) openRow(main, 3);
        waitUntil("the stored weapon", () -> rows(list, R.id.lst_vos_armes).size() == 1);
        tapRow(list, R.id.lst_vos_armes, 0);
        inDialog(R.id.rl_voir, 0);
        ParamViewWeaponFragment shown = waitFor(main, ParamViewWeaponFragment.class);
        assertTrue(visibleTexts(shown.getView()).contains("Browning"));
        rowView(shown, R.id.lst_documents, 0).findViewById(R.id.grid_item_image).performClick();
        // A one-slot array lets the lambda store the intent, because a captured local variable
        // must be effectively final.
        Intent[] viewer = new Intent[1];
        waitUntil("the PDF viewer", () -> (viewer[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("application/pdf", viewer[0].getType());
        // The viewer receives a local file holding the downloaded PDF bytes, not the server path.
        assertArrayEquals(PDF, Files.readAllBytes(new File(viewer[0].getData().getPath()).toPath()));
    }

    @Test
    public void editsAWeaponRemovesItsDocumentThenDeletesIt() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Map<Integer, JSONObject> weapons = stored(backend);
        ParamWeaponFragment list = (ParamWeaponFragment) openRow(main, 3);
        waitUntil("the stored weapon", () -> rows(list, R.id.lst_vos_armes).size() == 1);
        tapRow(list, R.id.lst_vos_armes, 0);
        inDialog(R.id.rl_modifier, 0);
        ParamAddWeaponFragment form = waitFor(main, ParamAddWeaponFragment.class);
        assertEquals(Collections.singletonList("permis.pdf"), rows(form, R.id.lst_documents));
        rowView(form, R.id.lst_documents, 0).findViewById(R.id.rl_delete).performClick();
        ok();
        waitUntil("the document removed", () -> rows(form, R.id.lst_documents).isEmpty());
        // Removing a document is sent at once: the server's media list is already empty before the
        // form is saved.
        assertEquals(0, weapons.get(90).getJSONArray("medias").length());

        type(form, R.id.et_name_weapon, "Fusil juxtaposé");
        click(form, R.id.btn_suivant);
        waitUntil("the list renamed", () -> topScreen(main) == list
                && rows(list, R.id.lst_vos_armes).equals(Collections.singletonList("Fusil juxtaposé")));
        assertEquals("Fusil juxtaposé", weapons.get(90).getString("name"));
        // Fields left untouched in the form, such as the brand, are kept by the save.
        assertEquals("Browning", weapons.get(90).getJSONObject("brand").getString("name"));

        tapRow(list, R.id.lst_vos_armes, 0);
        inDialog(R.id.rl_supprimer, 0);
        // Deleting asks for confirmation, after which both the list and the server's map are
        // empty.
        ok();
        waitUntil("the list emptied", () -> rows(list, R.id.lst_vos_armes).isEmpty());
        assertTrue(weapons.isEmpty());
    }

    @Test
    public void aNamelessWeaponIsRefusedAndAServerFailureKeepsTheForm() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        ParamWeaponFragment list = (ParamWeaponFragment) openRow(main, 3);
        click(list, R.id.btn_add_new_weapon);
        ParamAddWeaponFragment form = waitFor(main, ParamAddWeaponFragment.class);
        type(form, R.id.et_name_weapon, "  ");
        // A name made only of spaces counts as missing, so no POST is made.
        click(form, R.id.btn_suivant);
        assertEquals(main.getString(R.string.param_add_name_weapon), toast());
        assertTrue(backend.log.stream().noneMatch(call -> call.startsWith("POST")));

        type(form, R.id.et_name_weapon, "Arc");
        // forcedCode makes the backend answer with status 500. That shows common_request_error,
        // and the form stays on top.
        backend.forcedCode = 500;
        click(form, R.id.btn_suivant);
        waitUntil("the error", () -> main.getString(R.string.common_request_error).equals(toast()));
        assertEquals(form, topScreen(main));
    }
}
