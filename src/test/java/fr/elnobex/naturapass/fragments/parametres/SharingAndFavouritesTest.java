/*
 * Exercises the profile's settings tabs against the in-process Backend: default sharing, the
 * blacklist link, the favourite publications link and favourite addresses. Each test signs in,
 * reaches a tab through a button on the profile screen and waits for the target fragment with
 * waitFor. It then checks the backend's stored info or address map alongside the screen. Default
 * sharing has no save button, so the test waits for the backend's info to change after each
 * control is set.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.widget.CompoundButton;
import android.widget.Spinner;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.mur.SettingBlacklistFragment;

import org.json.JSONObject;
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
import static org.junit.Assert.assertTrue;

/**
 * The settings tabs of the profile: default sharing of publications, the blacklist and favourite
 * publications screens (their data is the wall's), favourite addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingAndFavouritesTest {

    @Test
    public void theDefaultSharingIsSavedAndShownAgain() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        JSONObject info = backend.profile.info(backend.users.get("paul@example.org"));
        // The profile screen from row 0 carries the buttons that open the other settings tabs.
        click(openRow(main, 0), R.id.btn_param_publication);
        ParamPublicationFragment screen = waitFor(main, ParamPublicationFragment.class);
        ((Spinner) view(screen, R.id.spinnerstate)).setSelection(1);
        ((CompoundButton) view(screen, R.id.amis_switch)).setChecked(true);
        // Changing the spinner and the switch each sends its own update; the test waits until both
        // keys appear in the stored info.
        waitUntil("both saved", () -> info.has("share") && info.has("friend"));
        // Spinner position 1 is stored as share 3, and the switch turned on is stored as friend 1.
        assertEquals(Arrays.asList(3, 1), Arrays.asList(info.getInt("share"), info.getInt("friend")));
        // The same choices are also kept locally: default sharing 3 and the friends-visibility
        // flag true.
        waitUntil("both kept", () -> PreferenceManager.getDefaultSharing(main) == 3
                && PreferenceUtils.getBoolean(PreferenceUtils.ST_PUB_VISIBLE_FRIEND, false, main));

        // Leaving for the profile and coming back builds a new screen, which must show position 1
        // and the switch on from the saved values.
        click(screen, R.id.btn_param_profile);
        click(waitFor(main, MyProfileListFragment.class), R.id.btn_param_publication);
        screen = waitFor(main, ParamPublicationFragment.class);
        assertEquals(1, ((Spinner) view(screen, R.id.spinnerstate)).getSelectedItemPosition());
        assertTrue(((CompoundButton) view(screen, R.id.amis_switch)).isChecked());
        click(screen, R.id.rl_blacklist);
        waitFor(main, SettingBlacklistFragment.class);
    }

    @Test
    public void favouriteAddressesAreListedAddedAndDeleted() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Map<Integer, Object> addresses = backend.profile.choices("addresses", backend.users.get("paul@example.org"));
        // Address id 60, already on the server, must appear in the list by its title.
        addresses.put(60, new JSONObject().put("id", 60).put("title", "Palombière").put("latitude", 44.5).put("longitude", -0.6));
        click(openRow(main, 0), R.id.btn_param_address);
        ParamFavoriteFragment favourites = waitFor(main, ParamFavoriteFragment.class);
        click(favourites, R.id.rl_publication_favorite);
        // The favourite publications screen opens, and onBackPress returns to the favourites menu.
        waitFor(main, ParamFavoritePubFragment.class).onBackPress();
        click(waitFor(main, ParamFavoriteFragment.class), R.id.rl_address_favorite);
        ParamAdressFragment list = waitFor(main, ParamAdressFragment.class);
        waitUntil("the stored address", () -> rows(list, R.id.lst_address_favoris).equals(Collections.singletonList("Palombière")));

        click(list, R.id.add_address);
        ParamCarteAddressFragment map = waitFor(main, ParamCarteAddressFragment.class);
        // Validating with an empty title is refused by a toast.
        click(map, R.id.btn_validate);
        assertEquals(main.getString(R.string.carte_address_not_empty), toast());
        type(map, R.id.edit_title, "Cabane");
        click(map, R.id.btn_validate);
        // After the save, the map screen closes back to the same list instance, which then holds
        // the stored address and the new one in that order.
        waitUntil("the list with the new address", () -> topScreen(main) == list && rows(list, R.id.lst_address_favoris).size() == 2);
        assertEquals(Arrays.asList("Palombière", "Cabane"), rows(list, R.id.lst_address_favoris));
        assertEquals(2, addresses.size());

        // Deleting row 0 asks for confirmation; ok() confirms it, and the server's map shrinks to
        // the one address left.
        rowView(list, R.id.lst_address_favoris, 0).findViewById(R.id.rl_delete).performClick();
        ok();
        waitUntil("the list without it", () -> rows(list, R.id.lst_address_favoris).equals(Collections.singletonList("Cabane")));
        assertEquals(1, addresses.size());
    }

    @Test
    public void anAddressIsKeptWhenAnotherUserOfTheDeviceHasOneWithTheSameId() throws Exception {
        Backend backend = Backend.start();
        MainActivity first = signIn(backend, "marie@example.org", "secret2");
        backend.profile.choices("addresses", backend.users.get("marie@example.org"))
                .put(1000, new JSONObject().put("id", 1000).put("title", "Palombière").put("latitude", 44.5).put("longitude", -0.6));
        click(openRow(first, 0), R.id.btn_param_address);
        click(waitFor(first, ParamFavoriteFragment.class), R.id.rl_address_favorite);
        ParamAdressFragment hers = waitFor(first, ParamAdressFragment.class);
        waitUntil("her address", () -> rows(hers, R.id.lst_address_favoris).equals(Collections.singletonList("Palombière")));
        // After the first user signs out, the next user's list must neither show her address nor
        // mix his up with hers.
        first.deConnect();

        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        click(openRow(main, 0), R.id.btn_param_address);
        click(waitFor(main, ParamFavoriteFragment.class), R.id.rl_address_favorite);
        ParamAdressFragment list = waitFor(main, ParamAdressFragment.class);
        click(list, R.id.add_address);
        ParamCarteAddressFragment map = waitFor(main, ParamCarteAddressFragment.class);
        type(map, R.id.edit_title, "Cabane");
        // Only the loop condition does work: it draws ids from the backend until one reaches 999,
        // so the address saved next is numbered after them.
        while (backend.newId() < 999) { // the server numbers his new address as hers
        }
        click(map, R.id.btn_validate);
        waitUntil("the list again", () -> topScreen(main) == list);
        // The list must hold exactly his new address, with neither hers under the same id nor
        // nothing at all.
        waitUntil("his new address", () -> rows(list, R.id.lst_address_favoris).equals(Collections.singletonList("Cabane")));
    }
}
