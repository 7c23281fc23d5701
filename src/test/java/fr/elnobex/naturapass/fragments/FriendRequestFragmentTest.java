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
import static fr.elnobex.naturapass.fragments.Friendly.get;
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
        assertTrue(visibleTexts(row(main, "Bruno Leroy")).contains("Accepter"));
        assertTrue(get(backend, anne, "users/" + anne.id + "/friends").contains("\"Paul Martin\""));
        assertTrue(backend.friends.hasAsked(bruno, me(backend)));

        menu(main, R.string.menu_amis);
        shows(main, "Anne Durand");
        assertFalse(visibleTexts(topScreen(main).getView()).contains("Bruno Leroy"));
    }
}
