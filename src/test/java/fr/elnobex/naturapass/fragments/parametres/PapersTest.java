/*
 * Tests the profile's paper screens, reached from menu row index 5. The stored helper seeds the
 * hunting licence under id 70, with deletable 0, into the backend's map for the user. The tests
 * add a paper with a scan and view it, edit the licence, and delete a user's paper. They check
 * both the rows shown and the JSON left in that map. For the licence, the delete action is hidden
 * and the name field is disabled, so only its text changes.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.view.View;
import android.widget.EditText;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The papers of the profile: the server's own (not deletable) and the user's, with their scan. */
@RunWith(RobolectricTestRunner.class)
public class PapersTest {

    /** The hunting licence the server keeps for every hunter: only its text can change. */
    private static Map<Integer, JSONObject> stored(Backend backend) throws Exception {
        // The tests read saves and deletions back from this map.
        Map<Integer, JSONObject> papers = backend.profile.items("paper", backend.users.get("paul@example.org"));
        // deletable 0 is the value under which the second test expects no delete action and a
        // locked name.
        papers.put(70, new JSONObject().put("id", 70).put("name", "Permis de chasser").put("title", "Validation")
                .put("text", "2023-2024").put("type", 3).put("deletable", 0).put("medias", new JSONArray()));
        return papers;
    }

    @Test
    public void addsAPaperWithItsScanThenViewsIt() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Map<Integer, JSONObject> papers = stored(backend);
        // Three arbitrary bytes, compared later with what the backend stored for the scan.
        File scan = file(main, "assurance.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 4});
        ParamPaperFragment list = (ParamPaperFragment) openRow(main, 5);
        waitUntil("the licence", () -> rows(list, R.id.lst_vos_armes).equals(Collections.singletonList("Permis de chasser")));

        click(list, R.id.btn_add_new_weapon);
        ParamAddPaperFragment form = waitFor(main, ParamAddPaperFragment.class);
        type(form, R.id.et_name_pager, "Assurance");
        type(form, R.id.et_des, "Contrat 42");
        click(form, R.id.insert_photo);
        inDialog(R.id.listview, 1);
        pick(main, scan);
        click(form, R.id.btn_suivant);
        // Saving returns to the same list instance, now with two rows.
        waitUntil("the list with the new paper", () -> topScreen(main) == list && rows(list, R.id.lst_vos_armes).size() == 2);
        assertEquals(Arrays.asList("Permis de chasser", "Assurance"), rows(list, R.id.lst_vos_armes));
        // The new paper is the only entry whose id is not 70.
        JSONObject saved = papers.values().stream().filter(p -> p.optInt("id") != 70).findFirst().get();
        assertEquals("Contrat 42", saved.getString("text"));
        // The scan is stored as the first entry of medias, and its path must hold the written
        // bytes.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 4}, backend.files.get(saved.getJSONArray("medias").getJSONObject(0).getString("path")));

        tapRow(list, R.id.lst_vos_armes, 1);
        inDialog(R.id.rl_voir, 0);
        ParamViewPaperFragment shown = waitFor(main, ParamViewPaperFragment.class);
        assertTrue(visibleTexts(shown.getView()).containsAll(Arrays.asList("Assurance", "Contrat 42")));
        // The view shows the scan's image.
        assertEquals(View.VISIBLE, view(shown, R.id.image).getVisibility());
    }

    @Test
    public void theLicenceKeepsItsNameAndStaysWhileTheUsersPaperIsDeleted() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Map<Integer, JSONObject> papers = stored(backend);
        // A user's paper, deletable 1, listed after the licence.
        papers.put(71, new JSONObject().put("id", 71).put("name", "Assurance").put("type", 0).put("deletable", 1)
                .put("medias", new JSONArray()));
        ParamPaperFragment list = (ParamPaperFragment) openRow(main, 5);
        waitUntil("the papers", () -> rows(list, R.id.lst_vos_armes).size() == 2);
        tapRow(list, R.id.lst_vos_armes, 0);
        // The licence's row dialog hides the delete action.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.rl_supprimer).getVisibility());
        inDialog(R.id.rl_modifier, 0);
        ParamAddPaperFragment form = waitFor(main, ParamAddPaperFragment.class);
        // The name is locked, and the text field is preloaded with the stored 2023-2024.
        assertFalse(view(form, R.id.et_name_pager).isEnabled());
        assertEquals("2023-2024", ((EditText) view(form, R.id.et_des)).getText().toString());
        type(form, R.id.et_des, "2024-2025");
        click(form, R.id.btn_suivant);
        waitUntil("back to the list", () -> topScreen(main) == list);
        // The name is unchanged and the text is replaced.
        assertEquals(Arrays.asList("Permis de chasser", "2024-2025"), Arrays.asList(papers.get(70).getString("name"),
                papers.get(70).getString("text")));

        tapRow(list, R.id.lst_vos_armes, 1);
        // Deleting row 1 after confirmation leaves only id 70.
        inDialog(R.id.rl_supprimer, 0);
        ok();
        waitUntil("the list without the paper", () -> rows(list, R.id.lst_vos_armes).equals(Collections.singletonList("Permis de chasser")));
        assertEquals(Collections.singleton(70), papers.keySet());
    }
}
