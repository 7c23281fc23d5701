/*
 * Exercises the map's address search and its favourite addresses against the fake backend. Typed
 * text goes to the places autocomplete service, and the suggestions fill a list. Picking one moves
 * the camera there and reloads markers. Validating free text goes through the device geocoder,
 * which the PlacesGeocoder shadow replaces so that it answers from the same places the backend
 * knows. Favourites are written straight into AddressDB and then picked from their own screen,
 * which hands control back to the map.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;

import com.google.android.gms.maps.GoogleMap;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.database.AddressDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.mapOf;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.openMap;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.snippets;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The map's address search (places suggestions, then the device's geocoder) and favourite addresses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapDriver.PlacesGeocoder.class)
public class SearchAddressDialogTest {
    /**
     * Tours is used both as a place to search for and as the spot of a pin, so moving there must
     * bring that pin's marker in.
     */
    private static final double TOURS_LAT = 47.3941, TOURS_LON = 0.6848;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = MapDriver.start();
        // Two of the three places start with "tour", which the first test expects to see as
        // suggestions in the order they were added; Lyon must not match.
        backend.maps.place("Tours, Indre-et-Loire, France", TOURS_LAT, TOURS_LON);
        backend.maps.place("Tourcoing, Nord, France", 50.72, 3.16);
        backend.maps.place("Lyon, France", 45.76, 4.83);
    }

    private Dialog openSearch(MapFragment screen) {
        screen.getView().findViewById(R.id.action_search).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theTypedTextSuggestsPlacesAndTheMapGoesToTheChosenOne() throws Exception {
        // c_id identifies the pin, and its marker snippet is expected as "photo|" followed by that
        // id.
        int pin = backend.maps.pin(backend.addUser("marc@example.org", "x", "Marc", "Dubois"), "100",
                TOURS_LAT, TOURS_LON, "Chevreuil", 3).getInt("c_id");
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        Dialog search = openSearch(screen);
        ((EditText) search.findViewById(R.id.search_editext)).setText("tour");
        ListView places = search.findViewById(R.id.lv_places);
        // Suggestions arrive asynchronously; waiting for exactly two also rules out Lyon.
        waitUntil("the suggestions", () -> places.getAdapter().getCount() == 2);

        assertEquals(Arrays.asList("Tours, Indre-et-Loire, France", "Tourcoing, Nord, France"),
                Arrays.asList(places.getAdapter().getItem(0), places.getAdapter().getItem(1)));
        // The typed text goes out unchanged, with French results requested.
        assertTrue(backend.log.contains("GET /maps/api/place/autocomplete/json?input=tour&language=fr"));
        org.robolectric.Shadows.shadowOf(places).performItemClick(0);
        // Markers load for the new camera area, so the Tours pin showing up proves the map moved
        // there and reloaded.
        waitFor("the marker at Tours", () -> snippets(map).contains("photo|" + pin));
        assertEquals(TOURS_LAT, map.getCameraPosition().target.latitude, 1e-9);
        // Picking a suggestion also closes the search dialog.
        assertTrue(!search.isShowing());
    }

    @Test
    public void shortTextAsksNothingAndAnUnknownAddressIsSaid() throws Exception {
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        MapFragment screen = openMap(main);
        Dialog search = openSearch(screen);
        EditText text = search.findViewById(R.id.search_editext);
        text.setText("to");
        // Two characters fill no list and send no autocomplete request, whereas four characters
        // did in the test above.
        assertEquals(0, ((ListView) search.findViewById(R.id.lv_places)).getAdapter().getCount());
        assertTrue(backend.log.stream().noneMatch(call -> call.contains("autocomplete")));

        text.setText("Nulle part");
        // Validating sends the text to the geocoder, which knows no such place, so a toast says
        // the location was not found.
        search.findViewById(R.id.validate_layout).performClick();
        waitUntil("the message", () -> main.getString(R.string.location_not_found).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theFavouriteAddressesAreListedAndTheChosenOneCentresTheMap() throws Exception {
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        screen.getView().findViewById(R.id.action_favorite).performClick();
        // With no saved address, the favourites screen shows its empty state; going back returns
        // to the map.
        View empty = topScreen(main).getView().findViewById(R.id.rl_no_data);
        waitUntil("the empty list", () -> empty.getVisibility() == View.VISIBLE);
        main.onBackPressed();

        for (String[] saved : new String[][]{{"Chalet", "45.9237", "6.8694"}, {"Maison", "47.3941", "0.6848"}}) {
            AddressFavorite address = new AddressFavorite();
            // Ids follow the number of rows already stored, so the two entries get 1 and 2.
            address.id = AddressDB.getInstance().get().size() + 1;
            address.title = saved[0];
            // Coordinates are stored as strings and parsed when the map centres on them.
            address.latitude = saved[1];
            address.longitude = saved[2];
            AddressDB.getInstance().add(address);
        }
        screen.getView().findViewById(R.id.action_favorite).performClick();
        CarteAdressFavoriteFragment favourites = (CarteAdressFavoriteFragment) topScreen(main);
        ListView rows = favourites.getView().findViewById(R.id.lst_address_favoris);
        waitUntil("the addresses", () -> rows.getAdapter().getCount() == 2);
        assertTrue(visibleTexts(rows.getAdapter().getView(0, null, rows)).contains("Chalet"));
        // Choosing a row closes the favourites screen and centres the map on that address, so the
        // test waits for both.
        org.robolectric.Shadows.shadowOf(rows).performItemClick(0);
        waitUntil("the map at the chalet", () -> topScreen(main) == screen
                && map.getCameraPosition().target.latitude == 45.9237);
        assertEquals(6.8694, map.getCameraPosition().target.longitude, 1e-9);
    }
}
