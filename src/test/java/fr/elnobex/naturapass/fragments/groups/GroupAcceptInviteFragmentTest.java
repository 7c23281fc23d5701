/*
 * Drives the invitations screen against a simulated backend. Each test seeds users, groups and
 * join states, then opens the screen from the my-groups list with its invite button and waits for
 * a known row. It then clicks row buttons and waits until both the backend state and the
 * re-laid-out list change. The first test validates a request to a group the signed-in user owns,
 * withdraws that user's own request, refuses one invitation and accepts another. The second test
 * clears the backend's sessions before a click and checks that the action still succeeds with one
 * new session and no activity started.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import backend.Backend.User;
import backend.Groups;

import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static fr.elnobex.naturapass.fragments.groups.GroupTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The invitations tab: invitations and my requests to answer, requests to my groups to validate. */
@RunWith(RobolectricTestRunner.class)
public class GroupAcceptInviteFragmentTest {

    @Test
    public void invitationsAreAcceptedOrRefusedAndRequestsValidated() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend);
        User paul = backend.users.get(PAUL), anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        User luc = backend.addUser("luc@example.org", "x", "Luc", "Roy");
        Groups.Group bresse = backend.groups.addGroup(anne, "Sangliers de Bresse", 0);
        Groups.Group doubs = backend.groups.addGroup(anne, "Battue du Doubs", 1);
        Groups.Group jura = backend.groups.addGroup(paul, "Chasse du Jura", 1);
        Groups.Group ain = backend.groups.addGroup(anne, "Plaine de l'Ain", 2);
        // Four pending entries are seeded here: two invitations, one request by the signed-in user
        // and one request to a group that user owns. They match the count of 4 asserted below.
        backend.groups.join(bresse, paul, Groups.INVITED);
        backend.groups.join(ain, paul, Groups.INVITED);
        backend.groups.join(doubs, paul, Groups.ASKED);
        backend.groups.join(jura, luc, Groups.ASKED);

        openMyGroups(main).getView().findViewById(R.id.btn_invite_group).performClick();
        // Waiting on the requester's name, which comes from the owned group's request, ensures the
        // list has loaded before anything is read from it.
        GroupAcceptInviteFragment screen = waitFor(main, GroupAcceptInviteFragment.class, "Luc Roy");
        List<String> texts = texts(screen.getView());
        // Both section headers and the owned group's name must appear. The rendered texts go into
        // the failure message so a miss shows what was on screen.
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.group_waiting_validation))
                && texts.contains(main.getString(R.string.group_pending_request)) && texts.contains("Chasse du Jura"));
        assertEquals("4", ((TextView) screen.getView().findViewById(R.id.tvGroupInviteCount)).getText().toString());

        ListView list = screen.getView().findViewById(R.id.listView);
        // Valider on a request to the owned group admits the requester.
        row(list, "Luc Roy").findViewById(R.id.rl_valider).performClick();
        // Checks both the backend membership and the row leaving the laid-out list, so the test
        // cannot pass on the server change alone before the list refreshes.
        AppDriver.waitUntil("Luc a member", () -> jura.access(luc) == Groups.MEMBER && !texts(laidOut(list)).contains("Luc Roy"));
        // On the signed-in user's own request, the refuse button withdraws it; the backend then
        // reports -1 for that user in the group.
        row(list, "Battue du Doubs").findViewById(R.id.rl_refuser).performClick();
        AppDriver.waitUntil("my request withdrawn", () -> doubs.access(paul) == -1 && !texts(laidOut(list)).contains("Battue du Doubs"));
        View refused = row(list, "Plaine de l'Ain");
        // On an invitation row the refuse label must read the amis_refuser string. It is checked
        // before the click removes the row.
        assertEquals(main.getString(R.string.amis_refuser), ((TextView) refused.findViewById(R.id.tv_refuser)).getText().toString());
        refused.findViewById(R.id.rl_refuser).performClick();
        AppDriver.waitUntil("the invitation refused", () -> ain.access(paul) == -1 && !texts(laidOut(list)).contains("Plaine de l'Ain"));
        // Accepting an invitation leaves this screen for the group's wall, so the wait is on the
        // top screen rather than on the list.
        row(list, "Sangliers de Bresse").findViewById(R.id.rl_valider).performClick();
        AppDriver.waitUntil("the group's wall", () -> AppDriver.topScreen(main) instanceof GroupMurFragment);
        assertEquals(Groups.MEMBER, bresse.access(paul));
        // The withdrawal has to reach the server as a DELETE on the user's joins path for that
        // group, as shown in the backend's request log.
        assertTrue(backend.log.contains("DELETE /api/v1/groups/" + paul.id + "/joins/" + doubs.id));
    }

    @Test
    public void anExpiredSessionIsRenewedWhenTheSignInIsKeptAndNothingLeftToAnswerSaysSo() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend);
        // Keeps the sign-in and stores the password as encryptPassword produces it, prefixed with
        // the password_key resource. This is the saved form the session renewal in this test
        // depends on.
        PreferenceManager.saveLogin(true, main);
        PreferenceManager.setLoginPassword(LoginActivity.encryptPassword(main.getString(R.string.password_key) + "secret1"), main);
        User luc = backend.addUser("luc@example.org", "x", "Luc", "Roy");
        Groups.Group jura = backend.groups.addGroup(backend.users.get(PAUL), "Chasse du Jura", 1);
        backend.groups.join(jura, luc, Groups.ASKED);
        openMyGroups(main).getView().findViewById(R.id.btn_invite_group).performClick();
        GroupAcceptInviteFragment screen = waitFor(main, GroupAcceptInviteFragment.class, "Luc Roy");

        // Clearing every backend session expires the current one, so the click below has to get a
        // new session before its request can succeed.
        backend.sessions.clear();
        row(screen.getView().findViewById(R.id.listView), "Luc Roy").findViewById(R.id.rl_valider).performClick();
        // With the only request validated nothing is left to answer, so the rl_no_data empty state
        // must become visible.
        AppDriver.waitUntil("the empty state", () -> screen.getView().findViewById(R.id.rl_no_data).isShown());
        assertEquals(Groups.MEMBER, jura.access(luc));
        // Exactly one session afterwards and no started activity show that the session was renewed
        // in place, without sending the user to the login screen.
        assertEquals(1, backend.sessions.size());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
