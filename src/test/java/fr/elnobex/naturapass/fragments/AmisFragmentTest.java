/*
 * Checks the friends list reached two ways, from the main menu and from the dashboard's friends
 * tab. It also covers a friend's mutual friends, ticking friends to leave them out of sharing,
 * name filtering, and the empty-list message. Setup creates Anne, Bruno and Chloe and signs in as
 * Paul. Friendships are added per test, so Chloe stays a stranger and must never appear.
 */
package fr.elnobex.naturapass.fragments;

import android.widget.EditText;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.mur.MurFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.Friendly.me;
import static fr.elnobex.naturapass.fragments.Friendly.menu;
import static fr.elnobex.naturapass.fragments.Friendly.person;
import static fr.elnobex.naturapass.fragments.Friendly.row;
import static fr.elnobex.naturapass.fragments.Friendly.shows;
import static fr.elnobex.naturapass.fragments.Friendly.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The friends list: from the menu (AmisFragment) and the friends tab, with a friend's mutual friends. */
@RunWith(RobolectricTestRunner.class)
public class AmisFragmentTest {
    private Backend backend;
    private MainActivity main;
    /**
     * Chloe is created but kept in no field, because no test befriends her.
     */
    private Backend.User anne, bruno;

    @Before
    public void setUp() {
        backend = Backend.start();
        anne = person(backend, "Anne", "Durand");
        bruno = person(backend, "Bruno", "Leroy");
        person(backend, "Chloe", "Petit");
        main = Friendly.signIn(backend);
    }

    @Test
    public void theFriendsShowInTheMenuListAndTheTabWhereAFriendShowsTheMutualOnes() {
        backend.friends.befriend(me(backend), bruno);
        backend.friends.befriend(me(backend), anne);
        // Anne and Bruno are also friends, so from Paul's side Anne has exactly one friend in
        // common with him.
        backend.friends.befriend(anne, bruno);
        menu(main, R.string.menu_amis);
        assertEquals(AmisFragment.class, shows(main, "Anne Durand").getClass());
        // The visible texts end with the two friends in this order and no Chloe; the closing
        // bracket is the list's toString end.
        assertTrue(visibleTexts(topScreen(main).getView()).toString().endsWith("Anne Durand, Bruno Leroy]"));

        // Returning to the dashboard lets the same friends be reached again through the friends
        // tab instead of the menu.
        main.returnToDashboard();
        topScreen(main).getView().findViewById(R.id.action_amis).performClick();
        tap(main, "Mes amis");
        shows(main, "Amis (2)");
        tap(main, "Anne Durand");
        // The count shown on Anne's wall is Bruno alone, the single common friend.
        assertEquals(FriendMurFragment.class, shows(main, "1 amis en commun").getClass());
        tap(main, "1 amis en commun");
        shows(main, "Amis en commun avec ANNE DURAND");
        shows(main, "Bruno Leroy");
        // The common friends are fetched from this exact API path with mutual=1.
        assertTrue(backend.log.contains("GET /api/v2/users/" + anne.id + "/friends?mutual=1"));
    }

    @Test
    public void friendsTickedInTheMenuListAreLeftOutOfSharingAndStayTicked() {
        backend.friends.befriend(me(backend), bruno);
        backend.friends.befriend(me(backend), anne);
        menu(main, R.string.menu_amis);
        // Tapping Bruno's row ticks him; Valider then saves the choice and returns to the wall.
        tap(main, "Bruno Leroy");
        tap(main, "Valider");
        waitUntil("the wall again", () -> topScreen(main) instanceof MurFragment);
        // The saved value is Bruno's id alone as text, since only he was ticked.
        assertEquals(String.valueOf(bruno.id), PreferenceManager.getWithOutID(main));
        menu(main, R.string.menu_amis);
        // On reopening, the tick is restored from the saved ids: Bruno's checkbox is selected and
        // Anne's is not.
        assertTrue(row(main, "Bruno Leroy").findViewById(R.id.checkbox).isSelected());
        assertFalse(row(main, "Anne Durand").findViewById(R.id.checkbox).isSelected());
    }

    @Test
    public void theFriendsTabFiltersByNameAndBothListsSayWhenThereIsNoFriend() {
        backend.friends.befriend(me(backend), bruno);
        backend.friends.befriend(me(backend), anne);
        topScreen(main).getView().findViewById(R.id.action_amis).performClick();
        tap(main, "Mes amis");
        ((EditText) shows(main, "Amis (2)").getView().findViewById(R.id.search_editext)).setText("bru");
        waitUntil("Anne filtered out", () -> !visibleTexts(topScreen(main).getView()).contains("Anne Durand"));
        assertTrue(visibleTexts(topScreen(main).getView()).contains("Bruno Leroy"));

        // With every friendship cleared, both the menu list and the tab must show the empty
        // message.
        backend.friends.reset();
        menu(main, R.string.menu_amis);
        shows(main, "Aucun ami");
        main.returnToDashboard();
        topScreen(main).getView().findViewById(R.id.action_amis).performClick();
        tap(main, "Mes amis");
        shows(main, "Aucun ami");
    }
}
