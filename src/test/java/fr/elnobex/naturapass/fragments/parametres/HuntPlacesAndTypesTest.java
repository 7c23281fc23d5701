/*
 * Covers the profile's hunt cities (menu row index 6), hunt countries (row 7) and liked and
 * practised hunt types (row 8). Each test seeds the backend's choice map for the user, keyed by
 * id. It then works the rows' add, delete and switch controls. It checks both the rows shown and
 * the keys left in the map. A forced 500 code shows that a refused switch returns to its former
 * state and leaves the map as it was.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.parametres.ProfileScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hunt places (cities and countries) and hunt types (practised, liked) of the profile. */
@RunWith(RobolectricTestRunner.class)
public class HuntPlacesAndTypesTest {

    @Test
    public void addsAHuntCityFoundBySearchAndRemovesAnother() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        // Chambord is seeded under id 2 before the screen loads.
        Map<Integer, Object> cities = backend.profile.choices("cities", backend.users.get("paul@example.org"));
        cities.put(2, "Chambord");
        ProfileCityFragment mine = (ProfileCityFragment) openRow(main, 6);
        waitUntil("the stored city", () -> rows(mine, R.id.lst_pub_favoris).equals(Collections.singletonList("Chambord")));

        click(mine, R.id.add_city);
        ProfileAddCityFragment all = waitFor(main, ProfileAddCityFragment.class);
        // Before any search, the add screen lists five cities.
        waitUntil("the cities", () -> rows(all, R.id.listView).size() == 5);
        EditText search = (EditText) view(all, R.id.search_editext);
        search.performClick();
        // Marks the field as the activity's focused view, as a real tap would.
        shadowOf(main).setCurrentFocus(search);
        search.setText("Par");
        // Three letters are refused with the minimum-letters toast.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(main.getString(R.string.search_input_min_letter), toast());
        search.setText("Pari");
        // Four letters run the search; its only match is Paris.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the found city", () -> rows(all, R.id.listView).equals(Collections.singletonList("Paris")));
        rowView(all, R.id.listView, 0).findViewById(R.id.rl_add).performClick();
        // Once a row is added, its add control is hidden.
        waitUntil("the city added", () -> rowView(all, R.id.listView, 0).findViewById(R.id.rl_add).getVisibility() == View.GONE);
        // Paris is stored under id 4.
        assertTrue(cities.containsKey(4));

        // Going back must show both cities, with Chambord first.
        all.onBackPress();
        waitUntil("my cities again", () -> topScreen(main) == mine && rows(mine, R.id.lst_pub_favoris).size() == 2);
        assertEquals(Arrays.asList("Chambord", "Paris"), rows(mine, R.id.lst_pub_favoris));
        // Deleting row 0 (Chambord, id 2) after confirmation leaves only id 4.
        rowView(mine, R.id.lst_pub_favoris, 0).findViewById(R.id.rl_delete).performClick();
        ok();
        waitUntil("the city removed", () -> rows(mine, R.id.lst_pub_favoris).equals(Collections.singletonList("Paris")));
        assertEquals(Collections.singleton(4), cities.keySet());
    }

    @Test
    public void addsAHuntCountry() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Map<Integer, Object> countries = backend.profile.choices("countries", backend.users.get("paul@example.org"));
        // France is seeded as id 4.
        countries.put(4, "France");
        ProfileAddCountryFragment screen = (ProfileAddCountryFragment) openRow(main, 7);
        waitUntil("the countries", () -> rows(screen, R.id.listView).size() == 5);
        // Row 3 is France, already chosen, so its add control is hidden.
        assertEquals(View.GONE, rowView(screen, R.id.listView, 3).findViewById(R.id.rl_add).getVisibility());
        // Adding row 2 must store Espagne under id 3.
        rowView(screen, R.id.listView, 2).findViewById(R.id.rl_add).performClick();
        waitUntil("the country added", () -> rowView(screen, R.id.listView, 2).findViewById(R.id.rl_add).getVisibility() == View.GONE);
        assertEquals("Espagne", countries.get(3));
    }

    @Test
    public void switchesAPractisedHuntTypeAndARefusedSwitchComesBack() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Map<Integer, Object> liked = backend.profile.choices("liked", backend.users.get("paul@example.org"));
        Map<Integer, Object> practised = backend.profile.choices("practised", backend.users.get("paul@example.org"));
        // Only type 3 is liked, and no type is practised.
        liked.put(3, true);
        ProfileHuntTypeListFragment kinds = (ProfileHuntTypeListFragment) openRow(main, 8);
        // my_photo_layout opens the liked types.
        click(kinds, R.id.my_photo_layout);
        ProfileHuntTypeFragment screen = waitFor(main, ProfileHuntTypeFragment.class);
        waitUntil("the liked types", () -> rows(screen, R.id.lst_hunt_type).size() == 4);
        // Row 2 is type 3, seeded as liked, so its switch is on.
        assertTrue(((CompoundButton) rowView(screen, R.id.lst_hunt_type, 2).findViewById(R.id.switch_btn)).isChecked());
        screen.onBackPress();

        // my_info_layout opens the practised list, where the same row is off.
        click(waitFor(main, ProfileHuntTypeListFragment.class), R.id.my_info_layout);
        ProfileHuntTypeFragment practise = waitFor(main, ProfileHuntTypeFragment.class);
        waitUntil("the practised types", () -> rows(practise, R.id.lst_hunt_type).size() == 4);
        assertFalse(((CompoundButton) rowView(practise, R.id.lst_hunt_type, 2).findViewById(R.id.switch_btn)).isChecked());
        ((CompoundButton) rowView(practise, R.id.lst_hunt_type, 0).findViewById(R.id.switch_btn)).setChecked(true);
        waitUntil("the type added", () -> ((CompoundButton) rowView(practise, R.id.lst_hunt_type, 0).findViewById(R.id.switch_btn)).isChecked());
        // Turning on row 0 stores type 1.
        assertTrue(practised.containsKey(1));

        // From here on, the backend answers each call with 500.
        backend.forcedCode = 500;
        ((CompoundButton) rowView(practise, R.id.lst_hunt_type, 0).findViewById(R.id.switch_btn)).setChecked(false);
        waitUntil("the refusal", () -> main.getString(R.string.common_request_error).equals(toast()));
        // After the refusal, the switch goes back on and type 1 stays practised.
        assertTrue(((CompoundButton) rowView(practise, R.id.lst_hunt_type, 0).findViewById(R.id.switch_btn)).isChecked());
        assertTrue(practised.containsKey(1));
    }
}
