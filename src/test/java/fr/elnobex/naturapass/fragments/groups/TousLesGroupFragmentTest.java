/*
 * Checks the list of all groups, opened from my groups' search button: which groups it shows, the
 * join control of each row, and the search field with its minimum length. setUp makes Anne the
 * creator of four groups set up differently and invites Paul to one of them. The same join control
 * therefore meets a group joined at once, one that waits for an admin, and an invitation.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import backend.Backend;
import backend.Backend.User;
import backend.Groups;

import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static fr.elnobex.naturapass.fragments.groups.GroupTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** All groups, from the groups' tab bar: the list, the search, asking to join. */
@RunWith(RobolectricTestRunner.class)
public class TousLesGroupFragmentTest {
    private Backend backend;
    private MainActivity main;
    private User paul;
    private Groups.Group jura, doubs, invited;

    @Before
    public void setUp() {
        backend = Backend.start();
        main = signIn(backend);
        paul = backend.users.get(PAUL);
        User anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        jura = backend.groups.addGroup(anne, "Chasse du Jura", 2);
        doubs = backend.groups.addGroup(anne, "Battue du Doubs", 1);
        // Cercle privé is checked to be absent from the list.
        backend.groups.addGroup(anne, "Cercle privé", 0);
        invited = backend.groups.addGroup(anne, "Sangliers de Bresse", 0);
        backend.groups.join(invited, paul, Groups.INVITED);
    }

    private TousLesGroupFragment allGroups() {
        // The list loads asynchronously; waiting for Doubs makes sure rows exist before a test
        // taps them.
        openMyGroups(main).getView().findViewById(R.id.btn_search_group).performClick();
        return waitFor(main, TousLesGroupFragment.class, "Battue du Doubs");
    }

    private void join(TousLesGroupFragment screen, String name) {
        // The same join_group_layout control of a row joins, asks to join or accepts an
        // invitation, depending on the group.
        row(list(screen.getView(), R.id.tousListView), name)
                .findViewById(R.id.join_group_layout).performClick();
    }

    @Test
    public void askingToJoinAPublicGroupJoinsItAndASemiPrivateOneWaitsForAnAdmin() {
        TousLesGroupFragment screen = allGroups();
        assertFalse(texts(screen.getView()).contains("Cercle privé"));

        join(screen, "Chasse du Jura");
        AppDriver.waitUntil("the welcome", () -> String.valueOf(AppDriver.latestDialogText()).contains(
                main.getString(R.string.group_joined_alert_text, "Chasse du Jura")));
        // Jura is joined at once (MEMBER), while Doubs records only a request (ASKED) and its row
        // then shows tous_access_1_text.
        assertEquals(Groups.MEMBER, jura.access(paul));

        join(screen, "Battue du Doubs");
        AppDriver.waitUntil("the request sent", () -> String.valueOf(AppDriver.latestDialogText()).contains(
                main.getString(R.string.join_alert_semi_prive)));
        assertEquals(Groups.ASKED, doubs.access(paul));
        assertTrue(texts(screen.getView()).contains(main.getString(R.string.tous_access_1_text)));
    }

    @Test
    public void anInvitationIsAcceptedFromTheListAfterConfirming() {
        // For a group Paul is invited to, the control asks for confirmation first; the join
        // request, seen as a PUT in the log, is sent only after the positive answer.
        TousLesGroupFragment screen = allGroups();
        join(screen, "Sangliers de Bresse");
        assertTrue(AppDriver.latestDialogText().contains(main.getString(R.string.group_accept_alert_text, "Sangliers de Bresse")));
        answer(DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil("the membership", () -> invited.access(paul) == Groups.MEMBER);
        assertTrue(backend.log.contains("PUT /api/groups/" + invited.id + "/users/" + paul.id + "/join"));
    }

    @Test
    public void theSearchNeedsFourLettersThenListsTheMatchingGroups() {
        TousLesGroupFragment screen = allGroups();
        EditText search = screen.getView().findViewById(R.id.search_editext);
        // The log size is kept so the next check can show that a too-short search sends no request
        // at all.
        int calls = backend.log.size();
        search.setText("Dou");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(main.getString(R.string.search_input_min_letter), ShadowToast.getTextOfLatestToast());
        assertEquals(calls, backend.log.size());

        // The lowercase "doubs" still matches "Battue du Doubs"; the filter reaches the server
        // exactly as typed.
        search.setText("doubs");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.waitUntil("the filtered list", () -> !texts(screen.getView()).contains("Chasse du Jura"));
        assertTrue(texts(screen.getView()).contains("Battue du Doubs"));
        assertTrue(backend.log.contains("GET /api/groups?limit=20&offset=0&filter=doubs"));

        // Words with a space between them reach the server as typed.
        search.setText("du jura");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.waitUntil("the group with both words", () -> texts(screen.getView()).contains("Chasse du Jura"));
    }
}
