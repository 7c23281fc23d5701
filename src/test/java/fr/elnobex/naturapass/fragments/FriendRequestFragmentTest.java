/*
 * Checks received friend requests from Anne and Bruno, reached from the menu or from the friends
 * tab. Requests are accepted singly or all at once, or refused. It also covers a request withdrawn
 * before the accept and an accept repeated after the session is renewed. Every test asks both
 * requests right after signing in and then checks friendships and requests held by the backend,
 * sometimes through the API as another user.
 */
package fr.elnobex.naturapass.fragments;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.amis.AmisAcceptInvitationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.Friendly.call;
import static fr.elnobex.naturapass.fragments.Friendly.me;
import static fr.elnobex.naturapass.fragments.Friendly.menu;
import static fr.elnobex.naturapass.fragments.Friendly.person;
import static fr.elnobex.naturapass.fragments.Friendly.row;
import static fr.elnobex.naturapass.fragments.Friendly.shows;
import static fr.elnobex.naturapass.fragments.Friendly.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Friend requests received: listed, accepted one by one or all at once, refused. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestFragmentTest {
    private Backend backend;
    private Backend.User anne, bruno;

    @Before
    public void setUp() {
        backend = Backend.start();
        anne = person(backend, "Anne", "Durand");
        bruno = person(backend, "Bruno", "Leroy");
    }

    /**
     * Both requests are stored after sign-in and before any requests screen opens, so the screens
     * load them fresh.
     */
    private MainActivity asked(MainActivity main) {
        backend.friends.ask(anne, me(backend));
        backend.friends.ask(bruno, me(backend));
        return main;
    }

    @Test
    public void anAcceptedRequestMakesBothUsersFriends() throws Exception {
        MainActivity main = asked(Friendly.signIn(backend));
        menu(main, R.string.menu_demandes);
        assertEquals(FriendRequestFragment.class, shows(main, "Bruno Leroy").getClass());
        tap(row(main, "Anne Durand"), "Accepter");
        waitUntil("Anne's request accepted", () -> visibleTexts(row(main, "Anne Durand")).contains("Accepté"));
        // Accepting Anne leaves Bruno's row still offering "Accepter".
        assertTrue(visibleTexts(row(main, "Bruno Leroy")).contains("Accepter"));
        // The friendship is checked from Anne's side, through her own API session, which must list
        // Paul.
        assertTrue(call(backend, anne, "GET", "users/" + anne.id + "/friends").contains("\"Paul Martin\""));
        // Bruno's request stays pending.
        assertTrue(backend.friends.hasAsked(bruno, me(backend)));

        menu(main, R.string.menu_amis);
        shows(main, "Anne Durand");
        // Only accepted requests become friends, so Bruno is absent from the friends list.
        assertFalse(visibleTexts(topScreen(main).getView()).contains("Bruno Leroy"));
    }

    @Test
    public void theFriendsTabRefusesOneRequestAndAcceptsTheOther() {
        MainActivity main = asked(Friendly.signIn(backend));
        topScreen(main).getView().findViewById(R.id.action_amis).performClick();
        tap(main, "Demandes");
        assertEquals(AmisAcceptInvitationFragment.class, shows(main, "Anne Durand").getClass());
        // "Non" refuses: Bruno's row goes and he is left with neither a pending request nor a
        // friendship.
        tap(row(main, "Bruno Leroy"), "Non");
        waitUntil("Bruno's row to go", () -> !visibleTexts(topScreen(main).getView()).contains("Bruno Leroy"));
        assertFalse(backend.friends.hasAsked(bruno, me(backend)) || backend.friends.areFriends(bruno, me(backend)));
        tap(row(main, "Anne Durand"), "Oui");
        // Once both rows are handled, the empty message replaces the list.
        shows(main, "Aucune demande d'ami");
        assertTrue(backend.friends.areFriends(anne, me(backend)));
    }

    @Test
    public void acceptAllMakesEveryAskerAFriend() {
        MainActivity main = asked(Friendly.signIn(backend));
        menu(main, R.string.menu_demandes);
        shows(main, "Bruno Leroy");
        tap(main, "Tout accepter");
        // Both rows must reach "Accepté"; waiting for one alone could pass before the other's
        // answer arrives.
        waitUntil("both rows accepted", () -> visibleTexts(row(main, "Bruno Leroy")).contains("Accepté")
                && visibleTexts(row(main, "Anne Durand")).contains("Accepté"));
        assertTrue(backend.friends.areFriends(anne, me(backend)) && backend.friends.areFriends(bruno, me(backend)));
    }

    @Test
    public void aWithdrawnRequestShowsTheServersMessage() throws Exception {
        MainActivity main = asked(Friendly.signIn(backend));
        menu(main, R.string.menu_demandes);
        shows(main, "Bruno Leroy");
        // Bruno withdraws his request through the API while Paul's screen still shows it.
        call(backend, bruno, "DELETE", "v2/users/" + me(backend).id + "/friendship");
        tap(row(main, "Bruno Leroy"), "Accepter");
        // The error text shown is the backend's own message, not one from the app.
        waitUntil("the server's message", () -> "Aucune demande de cet utilisateur.".equals(ShadowToast.getTextOfLatestToast()));
        // The failed accept leaves the button in place, and no friendship is made.
        assertTrue(visibleTexts(row(main, "Bruno Leroy")).contains("Accepter"));
        assertFalse(backend.friends.areFriends(bruno, me(backend)));
    }

    @Test
    public void anExpiredSessionIsRenewedWhenSignInIsKeptAndTheAcceptRepeated() {
        // Keeping sign-in lets the app renew an expired session by itself.
        MainActivity main = asked(Friendly.signInKept(backend));
        menu(main, R.string.menu_demandes);
        shows(main, "Anne Durand");
        backend.sessions.clear();
        tap(row(main, "Anne Durand"), "Accepter");
        waitUntil("Anne's request accepted", () -> visibleTexts(row(main, "Anne Durand")).contains("Accepté"));
        assertTrue(backend.friends.areFriends(anne, me(backend)));
        // There are two login calls: the first sign-in and the renewal after the sessions were
        // cleared, before the accept is sent again.
        assertEquals(2, backend.log.stream().filter(c -> c.startsWith("GET /api/v2/users/login")).count());
    }
}
