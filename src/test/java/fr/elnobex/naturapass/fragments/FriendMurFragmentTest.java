/*
 * Checks actions on a friend's wall: removing and re-asking Anne, listing her friends and the
 * common ones, liking, signaling and deleting publications, and an expired session. openAnnesWall
 * goes through the friends tab and waits until the loading dialog closes. Later dialog lookups
 * therefore find the dialog the test expects. Anne becomes Paul's friend after sign-in in setUp,
 * so each wall opens with the "Supprimer" button.
 */
package fr.elnobex.naturapass.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;
import backend.Publications.Pub;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.mur.MurFragmentTest;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.Friendly.answer;
import static fr.elnobex.naturapass.fragments.Friendly.me;
import static fr.elnobex.naturapass.fragments.Friendly.person;
import static fr.elnobex.naturapass.fragments.Friendly.shows;
import static fr.elnobex.naturapass.fragments.Friendly.tap;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.menu;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.row;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A friend's wall: liking and signaling their publications, removing them as a friend and asking them again. */
@RunWith(RobolectricTestRunner.class)
public class FriendMurFragmentTest {
    private Backend backend;
    private MainActivity main;
    private Backend.User anne;

    @Before
    public void setUp() {
        backend = Backend.start();
        anne = person(backend, "Anne", "Durand");
        main = Friendly.signIn(backend);
        // The friendship is added only after sign-in, so it is loaded when a friends screen opens.
        backend.friends.befriend(me(backend), anne);
    }

    private void openAnnesWall() {
        topScreen(main).getView().findViewById(R.id.action_amis).performClick();
        tap(main, "Mes amis");
        tap(main, "Anne Durand");
        // "Supprimer" shows the wall has loaded Anne as a current friend.
        shows(main, "Supprimer");
        // Waiting for the latest dialog to close keeps the wall's loading dialog from being
        // mistaken for the confirmation dialogs answered later.
        waitUntil("the wall to load", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void onAFriendsWallTheFriendIsRemovedThenAskedAgain() {
        openAnnesWall();
        assertEquals(FriendMurFragment.class, topScreen(main).getClass());
        tap(main, "Supprimer");
        // The confirmation text is built from the delete_friend_msg string with Anne's full name.
        answer(main.getString(R.string.delete_friend_msg, "Anne Durand"), AlertDialog.BUTTON_POSITIVE);
        shows(main, "Ajouter");
        assertFalse(backend.friends.areFriends(me(backend), anne));

        tap(main, "Ajouter");
        // Adding sends a friend request rather than restoring the friendship: the backend then
        // records that Paul asked Anne.
        answer(main.getString(R.string.add_friend_alert), AlertDialog.BUTTON_POSITIVE);
        shows(main, "Supprimer");
        assertTrue(backend.friends.hasAsked(me(backend), anne));
    }

    @Test
    public void aFriendsFriendsAndCommonFriendsAreListedAndOneIsAskedAsAFriend() {
        Backend.User luc = person(backend, "Luc", "Bernard"), eve = person(backend, "Eve", "Petit");
        backend.friends.befriend(anne, luc);
        backend.friends.befriend(anne, eve);
        backend.friends.befriend(me(backend), eve);
        openAnnesWall();
        // Anne's friends are Paul, Luc and Eve, hence "3 amis".
        tap(main, "3 amis");
        shows(main, "Luc Bernard");
        assertTrue(visibleTexts(topScreen(main).getView()).containsAll(Arrays.asList("Amis de ANNE DURAND", "Paul Martin", "Eve Petit")));
        // Eve is already Paul's friend, so her add area is hidden.
        assertEquals(View.GONE, Friendly.row(main, "Eve Petit").findViewById(R.id.rl_amis).getVisibility());
        Friendly.row(main, "Luc Bernard").findViewById(R.id.add_icon).performClick();
        answer(main.getString(R.string.add_friend_alert), AlertDialog.BUTTON_POSITIVE);
        // After the request to Luc, his add area hides too.
        assertEquals(View.GONE, Friendly.row(main, "Luc Bernard").findViewById(R.id.rl_amis).getVisibility());
        assertTrue(backend.friends.hasAsked(me(backend), luc));

        topScreen(main).getView().findViewById(R.id.btn_back).performClick();
        // Eve is the one friend Anne and Paul share, hence "1 amis en commun".
        tap(main, "1 amis en commun");
        shows(main, "Eve Petit");
        // The whole visible text list is compared, so any extra row or label fails.
        assertEquals(Arrays.asList("< Retour", "Amis en commun avec ANNE DURAND", "Eve Petit"), visibleTexts(topScreen(main).getView()));
    }

    @Test
    public void aFriendWhoHidesTheirFriendsShowsTheirCountButNotTheList() throws Exception {
        backend.friends.befriend(anne, person(backend, "Luc", "Bernard"));
        // With Anne's friend setting at 0, her count shows but tapping it leaves the wall in place
        // instead of opening the list.
        backend.profile.info(anne).put("friend", 0); // Anne's wall setting, as her app saved it
        openAnnesWall();
        // Anne's friends are Paul and Luc, hence "2 amis".
        tap(main, "2 amis");
        assertEquals(FriendMurFragment.class, topScreen(main).getClass());
    }

    @Test
    public void onAFriendsWallTheirPublicationIsLikedThenSignaled() {
        Pub pub = backend.publications.add(anne, "Brame du cerf", null, null);
        openAnnesWall();
        // rows waits for the wall to hold one row, Anne's publication.
        ListView list = rows(main, 1);
        row(list, 0).findViewById(R.id.like_layout).performClick();
        waitUntil("the like", () -> visibleTexts(row(list, 0)).contains("1 J'aime"));
        assertTrue(pub.likes.contains(me(backend).id));
        menu(row(list, 0), R.id.rl_sigaler);
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.signaler_content).setText("Hors sujet");
        ShadowDialog.getLatestDialog().findViewById(R.id.valider_layout).performClick();
        // The row's menu hiding marks the signal as sent; only then is the stored reason checked.
        waitUntil("the menu hidden", () -> row(list, 0).findViewById(R.id.rl_setting_button).getVisibility() == View.GONE);
        assertEquals("Hors sujet", pub.signals.get(me(backend).id));
    }

    @Test
    public void aPublicationDeletedOnOnesOwnWallLeavesTheMainWall() {
        // Anne's publication is made 1000 ms older, so Paul's own one is row 0 of the main wall.
        backend.publications.add(anne, "Chez Anne", null, null).time -= 1000;
        backend.publications.add(me(backend), "La mienne", null, null);
        // Tapping the author name on Paul's own row opens his wall in the same wall screen.
        row(MurFragmentTest.pulled(main, 2), 0).findViewById(R.id.username_tv).performClick();
        assertEquals(FriendMurFragment.class, topScreen(main).getClass());
        menu(row(rows(main, 1), 0), R.id.rl_supprimer);
        MurFragmentTest.confirm();
        waitUntil("the publication deleted", () -> backend.publications.pubs.size() == 1);
        // Paul's own wall must now be empty.
        rows(main, 0);
        main.onBackPressed();
        // Back on the main wall, the one remaining row is Anne's; its third visible text is the
        // content.
        assertEquals("Chez Anne", visibleTexts(row(rows(main, 1), 0)).get(2));
    }

    @Test
    public void anExpiredSessionWithoutKeptSignInLeadsToTheSignInScreen() {
        openAnnesWall();
        // Clearing the sessions makes the next call fail as unauthenticated; this test signed in
        // without keeping sign-in.
        backend.sessions.clear();
        tap(main, "Supprimer");
        // Matching on the name alone finds the removal confirmation whatever the rest of its
        // wording.
        answer("Anne Durand", AlertDialog.BUTTON_POSITIVE);
        Intent next = nextStarted(main);
        // Intents with no component are skipped until a screen intent comes.
        while (next.getComponent() == null) {
            next = nextStarted(main); // the contacts permission asked by the friends screens
        }
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The removal never reached the backend, so Anne stays a friend.
        assertTrue(backend.friends.areFriends(me(backend), anne));
    }
}
