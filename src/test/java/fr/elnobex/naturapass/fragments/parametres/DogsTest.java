/*
 * Drives the profile's dog screens on a simulated device against an in-process backend; each test
 * starts its own backend and signs the same user in. Each test opens the dog list from the fifth
 * profile menu row (index 4). It then works the form, dialogs and gallery through the shared
 * gesture helpers. Finally it checks what the list or view shows and the JSON objects the backend
 * holds for the user. The stored helper seeds one dog, Rex with id 80, into the map the backend
 * serves, and the tests read the app's later saves and deletions back from that map.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Spinner;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.parametres.ProfileScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The dogs of the profile: list, add with type, breed, sex, birthday and photo, view, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class DogsTest {

    /** A dog the server already holds for the user. */
    private static Map<Integer, JSONObject> stored(Backend backend) throws Exception {
        // The tests read saves and deletions back from this map, so it serves as the backend's
        // store of dogs for the user.
        Map<Integer, JSONObject> dogs = backend.profile.items("dog", backend.users.get("paul@example.org"));
        // Rex has sex 0, no medias and breed 2, Labrador; the edit test expects these to preselect
        // "Labrador" and "Mâle".
        dogs.put(80, new JSONObject().put("id", 80).put("name", "Rex").put("sex", 0).put("medias", new JSONArray())
                .put("breed", new JSONObject().put("id", 2).put("name", "Labrador")));
        return dogs;
    }

    @Test
    public void addsADogThenViewsIt() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Map<Integer, JSONObject> dogs = stored(backend);
        // Three arbitrary bytes in the app's cache directory; the same bytes are later compared
        // with what the backend received at upload.
        File photo = file(main, "fleche.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 9});
        ParamDogsFragment list = (ParamDogsFragment) openRow(main, 4);
        // Waits until the seeded dog is the only row, so the add below starts from a known list of
        // one.
        waitUntil("the stored dog", () -> rows(list, R.id.lst_vos_armes).equals(Collections.singletonList("Rex")));

        click(list, R.id.btn_add_new_weapon);
        ParamAddDogFragment form = waitFor(main, ParamAddDogFragment.class);
        type(form, R.id.et_name_weapon, "Flèche");
        ((Spinner) view(form, R.id.spinner_type_dog)).setSelection(1);
        ((Spinner) view(form, R.id.spinner_breed_dog)).setSelection(1);
        ((Spinner) view(form, R.id.spinner_sex_dog)).setSelection(2);
        // This view opens the birthday picker, which becomes the latest dialog.
        click(form, R.id.value20);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 3 is April. The server must receive
        // 2019-04-05 and the view must show 05/04/2019.
        picker.updateDate(2019, 3, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(form, R.id.insert_photo);
        // The second entry of the photo source list starts an activity; pick then answers it with
        // the file.
        inDialog(R.id.listview, 1);
        pick(main, photo);
        // Saving returns to the same list fragment instance, which the wait compares by identity.
        click(form, R.id.btn_suivant);
        waitUntil("the list with the new dog", () -> topScreen(main) == list && rows(list, R.id.lst_vos_armes).size() == 2);
        assertEquals(Arrays.asList("Rex", "Flèche"), rows(list, R.id.lst_vos_armes));
        // The new dog is the only entry whose id is not 80.
        JSONObject saved = dogs.values().stream().filter(d -> d.optInt("id") != 80).findFirst().get();
        // Spinner positions 1, 1 and 2 come back as type "Arrêt", breed "Épagneul breton" and sex
        // 1. Sex position 2 is stored as value 1.
        assertEquals(Arrays.asList("Arrêt", "Épagneul breton", 1), Arrays.asList(saved.getJSONObject("type").getString("name"),
                saved.getJSONObject("breed").getString("name"), saved.getInt("sex")));
        assertTrue(saved.getString("birthday").startsWith("2019-04-05T"));
        // The dog's photo path is a key into backend.files, which must hold exactly the bytes
        // written above.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 9}, backend.files.get(saved.getJSONObject("photo").getString("path")));

        // Tapping a row opens an action dialog; rl_voir is its view action.
        tapRow(list, R.id.lst_vos_armes, 1);
        inDialog(R.id.rl_voir, 0);
        ParamViewDogFragment shown = waitFor(main, ParamViewDogFragment.class);
        // Sex 1 is shown as "Femelle", and the birthday is shown day first.
        assertTrue(visibleTexts(shown.getView()).containsAll(Arrays.asList("Flèche", "Arrêt", "Épagneul breton", "Femelle", "05/04/2019")));
    }

    @Test
    public void editsADogThenDeletesIt() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        // The same seeded map is read after the edit and after the delete.
        Map<Integer, JSONObject> dogs = stored(backend);
        ParamDogsFragment list = (ParamDogsFragment) openRow(main, 4);
        waitUntil("the stored dog", () -> rows(list, R.id.lst_vos_armes).size() == 1);
        tapRow(list, R.id.lst_vos_armes, 0);
        inDialog(R.id.rl_modifier, 0);
        ParamAddDogFragment form = waitFor(main, ParamAddDogFragment.class);
        // The edit form must preselect the stored breed, and sex 0 as "Mâle".
        assertEquals(Arrays.asList("Labrador", "Mâle"), Arrays.asList(((Spinner) view(form, R.id.spinner_breed_dog)).getSelectedItem(),
                ((Spinner) view(form, R.id.spinner_sex_dog)).getSelectedItem()));
        type(form, R.id.et_name_weapon, "Rex II");
        ((Spinner) view(form, R.id.spinner_sex_dog)).setSelection(2);
        // Only the name and the sex were changed before saving.
        click(form, R.id.btn_suivant);
        waitUntil("the list renamed", () -> topScreen(main) == list
                && rows(list, R.id.lst_vos_armes).equals(Collections.singletonList("Rex II")));
        // The breed must survive the edit untouched, while the name and sex 1 replace Rex and 0.
        assertEquals(Arrays.asList("Rex II", 1, "Labrador"), Arrays.asList(dogs.get(80).getString("name"), dogs.get(80).getInt("sex"),
                dogs.get(80).getJSONObject("breed").getString("name")));

        tapRow(list, R.id.lst_vos_armes, 0);
        // Delete asks for confirmation; ok presses the positive button and idles the main looper.
        inDialog(R.id.rl_supprimer, 0);
        ok();
        waitUntil("the list emptied", () -> rows(list, R.id.lst_vos_armes).isEmpty());
        // The seeded map itself is empty, so the server removed id 80.
        assertTrue(dogs.isEmpty());
    }

    @Test
    public void editingADogsPhotoWithANewDocumentSavesBoth() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Map<Integer, JSONObject> dogs = stored(backend);
        File photo = file(main, "rex.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 5});
        File pedigree = file(main, "pedigree.pdf", "%PDF-1.4 pedigree".getBytes());
        // Registers a media provider listing only the PDF, so the album shows exactly one item.
        deviceHolds(pedigree);
        ParamDogsFragment list = (ParamDogsFragment) openRow(main, 4);
        waitUntil("the stored dog", () -> rows(list, R.id.lst_vos_armes).size() == 1);
        tapRow(list, R.id.lst_vos_armes, 0);
        inDialog(R.id.rl_modifier, 0);
        ParamAddDogFragment form = waitFor(main, ParamAddDogFragment.class);
        // The photo is replaced first, then a document is added to the same form.
        click(form, R.id.insert_photo);
        inDialog(R.id.listview, 1);
        pick(main, photo);
        click(form, R.id.insert_button);
        // The second entry of the document source list opens the album of the device's files.
        inDialog(R.id.listview, 1);
        WeaponAlbumFragment album = waitFor(main, WeaponAlbumFragment.class);
        // The album reads the media store asynchronously; a count of 1 is the pedigree.
        waitUntil("the device's files", () -> adapter(album, R.id.gv_album).getCount() == 1);
        tapRow(album, R.id.gv_album, 0);
        click(album, R.id.btn_suivant);
        // Confirming the album returns to the same form instance, still held in form.
        waitFor(main, ParamAddDogFragment.class);
        click(form, R.id.btn_suivant);
        waitUntil("the list again", () -> topScreen(main) == list);
        // One media entry holds the document, and the photo now holds the new bytes.
        assertEquals(1, dogs.get(80).getJSONArray("medias").length());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 5}, backend.files.get(dogs.get(80).getJSONObject("photo").getString("path")));
    }

    @Test
    public void aTooLargePhotoLeavesTheOneChosenBefore() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        // No dog is seeded here, so after saving, the only stored dog is Max.
        Map<Integer, JSONObject> dogs = backend.profile.items("dog", backend.users.get("paul@example.org"));
        File photo = file(main, "max.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 3});
        File large = file(main, "large.jpg", new byte[0]);
        // Extends the empty file to 60 × 1024 × 1024 = 62,914,560 bytes without writing any
        // content.
        new RandomAccessFile(large, "rw").setLength(60L * 1024 * 1024);
        ParamDogsFragment list = (ParamDogsFragment) openRow(main, 4);
        click(list, R.id.btn_add_new_weapon);
        ParamAddDogFragment form = waitFor(main, ParamAddDogFragment.class);
        type(form, R.id.et_name_weapon, "Max");
        click(form, R.id.insert_photo);
        inDialog(R.id.listview, 1);
        pick(main, photo);
        // rl_edit_photo replaces the photo chosen just before.
        click(form, R.id.rl_edit_photo);
        inDialog(R.id.listview, 1);
        pick(main, large);
        click(form, R.id.btn_suivant);
        waitUntil("the list with the new dog", () -> topScreen(main) == list && rows(list, R.id.lst_vos_armes).size() == 1);
        // The stored photo still holds Max's first bytes, so the large pick did not replace the
        // earlier choice.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 3}, backend.files.get(dogs.values().iterator().next().getJSONObject("photo").getString("path")));
    }

    @Test
    public void aNamelessDogIsRefusedByTheServerAndTheFormStays() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        ParamDogsFragment list = (ParamDogsFragment) openRow(main, 4);
        click(list, R.id.btn_add_new_weapon);
        ParamAddDogFragment form = waitFor(main, ParamAddDogFragment.class);
        // Submits the form with the name left empty.
        click(form, R.id.btn_suivant);
        // The server's refusal appears as the common request error toast.
        waitUntil("the error", () -> main.getString(R.string.common_request_error).equals(toast()));
        // The form stays on top and nothing is stored.
        assertEquals(form, topScreen(main));
        assertTrue(backend.profile.items("dog", backend.users.get("paul@example.org")).isEmpty());
    }

    @Test
    public void aDogRemovedOnAnotherDeviceLeavesTheList() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Map<Integer, JSONObject> dogs = stored(backend);
        ParamDogsFragment first = (ParamDogsFragment) openRow(main, 4);
        waitUntil("the stored dog", () -> rows(first, R.id.lst_vos_armes).equals(Collections.singletonList("Rex")));
        // Empties the server's dogs under the backend object's lock, as a removal on another
        // device would, without telling the app.
        synchronized (backend) {
            dogs.clear();
        }
        // Opening the list a second time must request the dogs again.
        ParamDogsFragment list = (ParamDogsFragment) openRow(main, 4);
        // Two logged dog list requests, one per opening, and no active AsyncTask mean the second
        // response was handled before the rows are read.
        waitUntil("the list asked again", () -> backend.log.stream().filter(call -> call.contains("v2/user/profile/dogs")).count() == 2
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        assertEquals(Collections.emptyList(), rows(list, R.id.lst_vos_armes));
    }
}
