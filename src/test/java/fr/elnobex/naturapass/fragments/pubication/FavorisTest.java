/*
 * Follows publication favourites through the whole app against the backend from MapDriver, with
 * the places geocoder replaced by a shadow. A favourite is saved at the end of a publication,
 * offered when the next one is placed, edited there and removed from the settings. Each test signs
 * in during setUp and builds a publication step by step by tapping views on the top screen. It
 * calls sync() from PublierFragmentTest before reading what the backend received. placed() stops
 * right after the map step, which is where a saved favourite is offered.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;
import backend.Publications.Pub;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.carte.MapDriver;
import fr.elnobex.naturapass.fragments.mur.MurFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.pubication.PublierFragmentTest.choose;
import static fr.elnobex.naturapass.fragments.pubication.PublierFragmentTest.onTheWall;
import static fr.elnobex.naturapass.fragments.pubication.PublierFragmentTest.sync;
import static fr.elnobex.naturapass.fragments.pubication.PublierFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Publication favourites: saved at validation, used for a new publication, changed there, deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapDriver.PlacesGeocoder.class)
public class FavorisTest {
    private Backend backend;
    private MainActivity main;

    @Before
    public void setUp() {
        // Each test gets a fresh backend from MapDriver.start and its own signed-in activity.
        backend = MapDriver.start();
        main = signIn(backend, "paul@example.org", "secret1");
    }

    /** Writes a text and picks the map's place, up to the step after it. */
    private void placed(String text) {
        tap(main, R.id.action_publication);
        topScreen(main).getView().<EditText>findViewById(R.id.et_content).setText(text);
        tap(main, R.id.btn_suivant);
        // btn_oui accepts the place on the map step, and the wait covers the move to the next
        // screen.
        tap(main, R.id.btn_oui);
        tap(main, R.id.btn_suivant);
        waitUntil("the step after the map", () -> !(topScreen(main) instanceof CarteFragment));
    }

    @Test
    public void aSavedFavouriteFillsTheNextPublicationAndIsDeletedFromTheSettings() throws Exception {
        placed("Affût au bord du bois");
        topScreen(main).getView().<EditText>findViewById(R.id.edit_legende).setText("Affût");
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_suivant); // no colour
        tap(main, R.id.btn_non); // no observation
        // Accepting the sharing question lets the audience be chosen; the choice below is what the
        // favourite records as share "3".
        tap(main, R.id.btn_oui);
        tap(main, R.id.natura_layout); // every member
        tap(main, R.id.btn_suivant);
        // add_to_favoris and btn_enregister save the current choices as a favourite, and the app
        // then asks for its name.
        tap(main, R.id.add_to_favoris);
        tap(main, R.id.btn_enregister);
        topScreen(main).getView().<EditText>findViewById(R.id.edit_address).setText("Affût du soir");
        tap(main, R.id.btn_suivant);
        waitUntil("the wall", () -> topScreen(main) instanceof MurFragment);
        // The favourite is read from the backend's per-user list, keyed by the user's id.
        JSONObject saved = backend.publications.favorites.get(backend.users.get("paul@example.org").id).get(0);
        assertEquals("Affût du soir", saved.getString("name"));
        assertEquals("Affût", saved.getString("legend"));
        assertEquals("3", saved.getJSONObject("sharing").getString("share"));
        // sync() lets the first publication reach the backend before the next one starts.
        sync();

        placed("Deuxième affût");
        // Once a favourite exists, the step after the map asks whether to use one.
        assertEquals(UseFavoriteQuestionFragment.class, topScreen(main).getClass());
        tap(main, R.id.btn_oui);
        ListView favourites = topScreen(main).getView().findViewById(R.id.lst_address_favoris);
        waitUntil("the favourite", () -> favourites.getCount() == 1);
        // Choosing the favourite fills in the steps with its values, seen by its legend appearing
        // in the summary.
        favourites.performItemClick(null, 0, 0);
        waitUntil("the favourite's choices", () -> visibleTexts(topScreen(main).getView()).contains("Affût"));
        // rl_legende reopens the legend step from the summary; after the change, the
        // EditFavorisFragment summary must show the new legend.
        tap(main, R.id.rl_legende);
        topScreen(main).getView().<EditText>findViewById(R.id.edit_legende).setText("Affût du matin");
        tap(main, R.id.btn_suivant);
        waitUntil("the changed legend", () -> topScreen(main) instanceof EditFavorisFragment
                && visibleTexts(topScreen(main).getView()).contains("Affût du matin"));
        tap(main, R.id.btn_enregister);
        sync();
        // Index 1 is the second publication; its legend is the edited one, and its share 3 comes
        // from the favourite.
        Pub pub = backend.publications.pubs.get(1);
        assertEquals("Deuxième affût", pub.content);
        assertEquals("Affût du matin", pub.legend);
        assertEquals(3, pub.share);
        tap(main, R.id.btn_suivant);
        onTheWall(main, "Deuxième affût");

        // Menu item 4 and btn_setting open the settings, whose row 4 is the favourite publications
        // list.
        main.onOptionsItemSelected(new RoboMenuItem(4));
        tap(main, R.id.btn_setting);
        topScreen(main).getView().<ListView>findViewById(R.id.lst_setting).performItemClick(null, 4, 4);
        ListView list = topScreen(main).getView().findViewById(R.id.lst_pub_favoris);
        waitUntil("the saved favourite", () -> list.getChildCount() == 1);
        List<String> texts = visibleTexts(list.getChildAt(0));
        assertTrue(texts.toString(), texts.contains("Affût du soir"));
        list.getChildAt(0).findViewById(R.id.rl_delete).performClick();
        // answer(true) confirms the deletion dialog. The wait then needs both the server list to
        // be empty and the row to be gone.
        PublierFragmentTest.answer(true);
        waitUntil("the deletion", () -> backend.publications.favorites.get(backend.users.get("paul@example.org").id).isEmpty()
                && !visibleTexts(list).contains("Affût du soir"));
    }

    @Test
    public void aFavouritesCardValueChangedInTheCardEditorIsSentWithThePublication() throws Exception {
        placed("Chevreuil au gagnage");
        tap(main, R.id.btn_suivant); // no legend
        tap(main, R.id.btn_suivant); // no colour
        tap(main, R.id.btn_oui);
        // Walks the observation tree down to a card with two fields.
        choose(topScreen(main).getView().findViewById(R.id.lst_your_observation), "Gibier observé");
        ListView next = topScreen(main).getView().findViewById(R.id.lst_choix_spec_niv2);
        choose(next, "Grand gibier");
        choose(next, "Chevreuil");
        waitUntil("the card", () -> topScreen(main) instanceof ChoixSpecCardsFragment
                && topScreen(main).getView().<ViewGroup>findViewById(R.id.lst_choix_spec_niv5).getChildCount() == 2);
        // The first card field's up arrow is pressed once.
        topScreen(main).getView().<ViewGroup>findViewById(R.id.lst_choix_spec_niv5).getChildAt(0)
                .findViewById(R.id.arrow_up_int).performClick(); // Nombre: 1
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_non); // no sharing choice
        tap(main, R.id.add_to_favoris);
        tap(main, R.id.btn_enregister);
        topScreen(main).getView().<EditText>findViewById(R.id.edit_address).setText("Chevreuils");
        tap(main, R.id.btn_suivant);
        waitUntil("the wall", () -> topScreen(main) instanceof MurFragment);
        sync();

        placed("Deux chevreuils");
        tap(main, R.id.btn_oui);
        ListView favourites = topScreen(main).getView().findViewById(R.id.lst_address_favoris);
        waitUntil("the favourite", () -> favourites.getCount() == 1);
        favourites.performItemClick(null, 0, 0);
        ListView card = topScreen(main).getView().findViewById(R.id.lst_fiche_value);
        // The favourite's card shows its stored value.
        waitUntil("the favourite's card", () -> visibleTexts(card).contains("Nombre : 1"));
        // Opening the first card row and pressing up once more raises the value from 1 to 2 before
        // returning.
        card.performItemClick(null, 0, 0);
        tap(main, R.id.arrow_up_int);
        tap(main, R.id.btn_suivant);
        waitUntil("the changed value", () -> visibleTexts(card).contains("Nombre : 2"));
        tap(main, R.id.btn_enregister);
        sync();
        Pub pub = backend.publications.pubs.get(1);
        assertEquals(111, pub.category);
        // The value sent with the publication is the edited 2, not the favourite's stored 1.
        assertEquals("2", pub.observation.getJSONArray("attachments").getJSONObject(0).getString("value"));
    }

    @Test
    public void aBlankNameShowsTheAppsMessageAndSavesNothing() {
        // publishText goes as far as the step where a favourite can be added.
        PublierFragmentTest.publishText(main, "Pierre à sel");
        tap(main, R.id.add_to_favoris);
        tap(main, R.id.btn_enregister);
        topScreen(main).getView().<EditText>findViewById(R.id.edit_address).setText("   ");
        tap(main, R.id.btn_suivant);
        // The refusal text is the app's own, and nothing reaches the backend's favourites.
        assertEquals("Veuillez saisir un nom pour cette adresse.", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.publications.favorites.isEmpty());
    }
}
