/*
 * Robolectric tests drive the signed-in main activity through the user search screens against an
 * in-process Backend, then check the friend requests and call log the backend records. setUp
 * creates three users and two friendships so that Anne and the signed-in user have exactly one
 * friend in common, Bruno. search types a term on whichever screen is on top and fires its search
 * action. expiresOnceWithNoBody swaps one backend route handler through reflection so that its
 * next call gets an empty 401, which lets a test count the extra logins made to renew the session.
 * Each test opens its screen from the menu or the friends tab before searching.
 */
package fr.elnobex.naturapass.fragments;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.amis.AmisSearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.Friendly.answer;
import static fr.elnobex.naturapass.fragments.Friendly.me;
import static fr.elnobex.naturapass.fragments.Friendly.menu;
import static fr.elnobex.naturapass.fragments.Friendly.person;
import static fr.elnobex.naturapass.fragments.Friendly.row;
import static fr.elnobex.naturapass.fragments.Friendly.shows;
import static fr.elnobex.naturapass.fragments.Friendly.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Searching users by name, and asking one as a friend. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    private Backend backend;
    private MainActivity main;
    private Backend.User anne, annette;

    @Before
    public void setUp() {
        backend = Backend.start();
        anne = person(backend, "Anne", "Durand");
        annette = person(backend, "Annette", "Dupuis");
        Backend.User bruno = person(backend, "Bruno", "Leroy");
        main = Friendly.signInKept(backend);
        // Bruno is befriended by both the signed-in user and Anne, which is what makes Anne's
        // result row read one friend in common.
        backend.friends.befriend(me(backend), bruno);
        backend.friends.befriend(anne, bruno);
    }

    /**
     * Sets the term in the field with the given id on the top screen, then fires IME_ACTION_SEARCH
     * as the keyboard's search key would; the top screen must already hold that field, or
     * findViewById gives null.
     */
    private void search(int field, String term) {
        EditText text = topScreen(main).getView().findViewById(field);
        text.setText(term);
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Has the server answer the next call to that route 401 with no body, as for an expired session, then as usual. */
    private void expiresOnceWithNoBody(String method, String route) throws Exception {
        // Reads Backend's private route list; a route matches only on the exact regex source text
        // and HTTP method, so the route must be written as the backend declares it, e.g.
        // "users/(\\d+)/friendship/ask". If nothing matches, every call is answered as usual.
        Field routes = Backend.class.getDeclaredField("routes");
        routes.setAccessible(true);
        for (Object r : (Iterable<?>) routes.get(backend)) {
            Field pattern = r.getClass().getDeclaredField("pattern"), way = r.getClass().getDeclaredField("method");
            pattern.setAccessible(true);
            way.setAccessible(true);
            if (route.equals(((Pattern) pattern.get(r)).pattern()) && method.equals(way.get(r))) {
                Field handler = r.getClass().getDeclaredField("handler");
                handler.setAccessible(true);
                Backend.Handler usual = (Backend.Handler) handler.get(r);
                // The replacement puts the usual handler back before answering, so only the first
                // matching call gets the 401 and the retry after renewal reaches the real handler.
                handler.set(r, (Backend.Handler) call -> {
                    handler.set(r, usual);
                    return new Backend.Reply(401, "");
                });
            }
        }
    }

    @Test
    public void aUserFoundByNameIsAskedAsAFriendFromTheirWall() {
        menu(main, R.string.menu_recherche);
        search(R.id.et_search, "anne");
        shows(main, "Annette Dupuis");
        // Anne and the user both have Bruno as a friend, hence "1 amis en commun".
        assertTrue(visibleTexts(row(main, "Anne Durand")).contains("1 amis en commun"));
        assertFalse(visibleTexts(topScreen(main).getView()).contains("Paul Martin"));
        tap(main, "Anne Durand");
        // shows returns the fragment displaying the text, here the user's wall with its Ajouter
        // button.
        assertEquals(FriendMurFragment.class, shows(main, "Ajouter").getClass());
        tap(main, "Ajouter");
        answer(main.getString(R.string.add_friend_alert), AlertDialog.BUTTON_POSITIVE);
        assertTrue(backend.friends.hasAsked(me(backend), anne));
        // Once asked, the same wall offers Supprimer instead of Ajouter.
        shows(main, "Supprimer");
    }

    @Test
    public void aTermOfLessThanFourLettersIsRefusedBeforeAnyCall() {
        menu(main, R.string.menu_recherche);
        search(R.id.et_search, "ann");
        // Three letters are refused with a toast; the log having no search entry shows that no
        // request reached the backend.
        assertEquals(main.getString(R.string.search_input_min_letter), ShadowToast.getTextOfLatestToast());
        assertFalse(backend.log.toString().contains("search"));
    }

    @Test
    public void theFriendsTabOffersToAskOnlyNonFriendsAndShowsARefusal() throws Exception {
        topScreen(main).getView().findViewById(R.id.action_amis).performClick();
        tap(main, "Rechercher");
        assertEquals(AmisSearchFragment.class, topScreen(main).getClass());
        search(R.id.search_editext, "leroy");
        // Bruno is already a friend, so his row has no add button.
        assertEquals(View.GONE, row(main, "Bruno Leroy").findViewById(R.id.adduser).getVisibility());

        search(R.id.search_editext, "anne");
        shows(main, "Annette Dupuis");
        row(main, "Anne Durand").findViewById(R.id.adduser).performClick();
        answer(main.getString(R.string.add_friend_alert), AlertDialog.BUTTON_POSITIVE);
        // The button hides only after the server answers, so the test waits instead of checking at
        // once.
        waitUntil("Anne's add button to go", () -> row(main, "Anne Durand").findViewById(R.id.adduser).getVisibility() == View.GONE);
        assertTrue(backend.friends.hasAsked(me(backend), anne));

        // Annette asks first, so the user's own request to her is refused with the server's
        // message and none is recorded.
        backend.friends.ask(annette, me(backend));
        row(main, "Annette Dupuis").findViewById(R.id.adduser).performClick();
        waitUntil("the refusal", () -> "Une demande est déjà en cours.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(backend.friends.hasAsked(me(backend), annette));
    }

    @Test
    public void anExpiredSessionAnsweredWithNoBodyIsRenewedAndTheSearchAndTheRequestMadeAgain() throws Exception {
        topScreen(main).getView().findViewById(R.id.action_amis).performClick();
        tap(main, "Rechercher");
        expiresOnceWithNoBody("GET", "users/search");
        search(R.id.search_editext, "anne");
        shows(main, "Annette Dupuis");
        // The empty 401 makes the app log in again and repeat the search, which then shows
        // Annette.
        assertEquals(2, backend.log.stream().filter(c -> c.startsWith("GET /api/v2/users/login")).count());

        expiresOnceWithNoBody("POST", "users/(\\d+)/friendship/ask");
        row(main, "Anne Durand").findViewById(R.id.adduser).performClick();
        answer(main.getString(R.string.add_friend_alert), AlertDialog.BUTTON_POSITIVE);
        assertTrue(backend.friends.hasAsked(me(backend), anne));
        // The count rising from 2 to 3 shows the second expiry also renewed the session once
        // before the request went through.
        assertEquals(3, backend.log.stream().filter(c -> c.startsWith("GET /api/v2/users/login")).count());
    }
}
