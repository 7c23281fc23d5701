/*
 * Robolectric tests of the hunt invitation screens of MainActivity, signed in as paul against the
 * Backend started in setUp. Each test seeds hunts and memberships directly through backend.hunts,
 * drives the screens with the shared helpers of MesChasseFragmentTest, AppDriver and
 * ChasseMembersManagementTest, and then checks the backend's records. Those records are membership
 * access, participation and comment, and the mails a hunt stored; some tests also check the dialog
 * or toast text shown. Invitations received are reached through invitations(). Invitations sent by
 * the administrator start from the hunt's members screen, directly or through inviteBy.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;
import backend.Groups;
import backend.Hunts;
import backend.Hunts.Hunt;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static fr.elnobex.naturapass.AppDriver.latestDialogText;
import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagementTest.openMembers;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.click;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.confirm;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.dialogShows;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.openHunts;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.row;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Invitations to hunts: answering them, join requests, inviting by e-mail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class ChasseInvitationTest {
    /**
     * Assigned by Backend.start() before every test; tests both seed it and read its records back
     * to check what the screens sent.
     */
    private Backend backend;
    private MainActivity main;
    /**
     * paul is the signed-in user, looked up by his e-mail; anne is added in setUp, so every test
     * can use her as owner, member or invitee.
     */
    private Backend.User paul, anne;

    @Before
    public void setUp() {
        backend = Backend.start();
        main = signIn(backend, "paul@example.org", "secret1");
        paul = backend.users.get("paul@example.org");
        anne = backend.addUser("anne@example.org", "x", "Anne", "Roux");
    }

    /**
     * Opens my hunts, taps the invitation button and returns the ChasseAcceptInviteFragment found
     * by waitFor, passing the given hunt name along with the screen class.
     */
    private Fragment invitations(String hunt) {
        click(openHunts(main, null).getView(), R.id.btn_invite_chasse);
        return waitFor(main, ChasseAcceptInviteFragment.class, hunt);
    }

    @Test
    public void anAcceptedInvitationAsksTheParticipationThenOpensTheHunt() {
        // anne owns the hunt and paul is only INVITED, so his row offers a validate button to
        // accept.
        Hunt hunt = backend.hunts.add(anne, "Chasse aux canards", 0, 3, 4);
        backend.hunts.join(hunt, paul, Hunts.INVITED);
        click(row(invitations("Chasse aux canards"), R.id.listView, "Chasse aux canards"), R.id.rl_valider);
        // Accepting does not open the hunt at once: the participation screen comes first, and only
        // its next button leads to the hunt's wall.
        View participate = waitFor(main, MesParticipateFragment.class, "Chasse aux canards").getView();
        click(participate, R.id.perhap_participate);
        ((EditText) participate.findViewById(R.id.comment_tv)).setText("Si je finis tôt");
        click(participate, R.id.btn_suivant);
        waitFor(main, ChasseMurFragment.class, null);
        // Choosing perhap_participate is expected to be stored as participation 2, with the typed
        // text as the public comment.
        assertEquals(Hunts.MEMBER, hunt.member(paul).access);
        assertEquals(2, hunt.member(paul).participation);
        assertEquals("Si je finis tôt", hunt.member(paul).publicComment);
    }

    @Test
    public void anInvitationIsRefusedAndARequestCancelled() {
        Hunt invited = backend.hunts.add(anne, "Chasse aux canards", 0, 3, 4);
        backend.hunts.join(invited, paul, Hunts.INVITED);
        // paul asked to join this second hunt himself (PENDING), so its row is a request of his
        // rather than an invitation.
        Hunt asked = backend.hunts.add(anne, "Battue des marais", 1, 3, 4);
        backend.hunts.join(asked, paul, Hunts.PENDING);
        Fragment list = invitations("Battue des marais");
        View request = row(list, R.id.listView, "Battue des marais");
        // A request row relabels the refuse button with the cancel text and makes the validate
        // button INVISIBLE, which keeps its space in the row.
        assertEquals(main.getString(R.string.annuler_caps), ((TextView) request.findViewById(R.id.tv_refuser)).getText());
        assertEquals(View.INVISIBLE, request.findViewById(R.id.rl_valider).getVisibility());
        click(row(list, R.id.listView, "Chasse aux canards"), R.id.rl_refuser);
        // Refusing removes paul's membership entirely; no refused state is kept on the hunt.
        waitUntil("the invitation refused", () -> invited.member(paul) == null);
        click(row(list, R.id.listView, "Battue des marais"), R.id.rl_refuser);
        // Cancelling the request leaves the list empty, which the fragment shows through its
        // no-data view.
        waitUntil("nothing left", () -> list.getView().findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE);
        assertNull(asked.member(paul));
    }

    @Test
    public void joinRequestsOpenedFromTheirNotificationAreAccepted() {
        Hunt hunt = backend.hunts.add(paul, "Battue du Chêne", 1, 1, 2);
        Backend.User marc = backend.addUser("marc@example.org", "x", "Marc", "Blanc");
        // paul administers this hunt, and both anne and marc are waiting for approval.
        backend.hunts.join(hunt, anne, Hunts.PENDING);
        backend.hunts.join(hunt, marc, Hunts.PENDING);
        // Opens the request screen as a notification would, from the notification type and the
        // hunt id as a string, not through the menus.
        main.navigateView("lounge.join.asked", String.valueOf(hunt.id), null, null);
        Fragment requests = waitFor(main, LoungeRequestFragment.class, "Marc Blanc");
        // Accepting one row changes only that member: marc stays PENDING until the accept-all
        // button is used.
        click(row(requests, R.id.friends_listview, "Anne Roux"), R.id.accepter_layout);
        waitUntil("Anne accepted", () -> hunt.member(anne).access == Hunts.MEMBER);
        assertEquals(Hunts.PENDING, hunt.member(marc).access);
        click(requests.getView(), R.id.layout_tout_accepter);
        waitUntil("Marc accepted", () -> hunt.member(marc).access == Hunts.MEMBER);
    }

    @Test
    public void theAdministratorInvitesByEmailOnceBothFieldsAreFilled() {
        Hunt hunt = backend.hunts.add(paul, "Battue du Chêne", 1, 1, 2);
        Backend.User luc = backend.addUser("luc@example.org", "x", "Luc", "Petit");
        click(openMembers(main, "Battue du Chêne", "Paul Martin").getView(), R.id.btn_invite_members);
        click(waitFor(main, ChasseInvitationFragment.class, null).getView(), R.id.invite_non_member_layout);
        click(waitFor(main, ChasseInviteNonNatiz.class, null).getView(), R.id.amis_layout);
        View form = waitFor(main, ChasseInviteNonMemberFragment.class, null).getView();
        ((EditText) form.findViewById(R.id.emails_edt)).setText("luc@example.org, jean@example.org");
        click(form, R.id.layout_send);
        assertTrue(latestDialogText().contains(main.getString(R.string.enter_all_fields)));
        ((EditText) form.findViewById(R.id.message_edt)).setText("Rejoignez-nous samedi");
        click(form, R.id.layout_send);
        dialogShows(main.getString(R.string.invitation_bravo));
        assertEquals(Arrays.asList("luc@example.org: Rejoignez-nous samedi", "jean@example.org: Rejoignez-nous samedi"),
                hunt.mails);
        assertEquals(Hunts.INVITED, hunt.member(luc).access);
    }

    @Test
    public void theAdministratorInvitesFriendsWhoAreNotInTheHuntYet() {
        Hunt hunt = backend.hunts.add(paul, "Battue du Chêne", 1, 1, 2);
        Backend.User luc = backend.addUser("luc@example.org", "x", "Luc", "Petit");
        Backend.User zoe = backend.addUser("zoe@example.org", "x", "Zoé", "Lenoir");
        backend.hunts.join(hunt, anne, Hunts.MEMBER);
        // Makes every user other than paul a friend of paul, so who is offered depends only on
        // membership in the hunt.
        backend.hunts.friends = (a, b) -> a == paul && b != paul;
        click(openMembers(main, "Battue du Chêne", "Anne Roux").getView(), R.id.btn_invite_members);
        View invite = waitFor(main, ChasseInvitationFragment.class, null).getView();
        waitUntil("the friends loaded", () -> latestDialogText() == null);
        click(invite, R.id.amis_layout);
        Fragment friends = waitFor(main, ChasseInviteAmisFragment.class, "Luc Petit");
        // anne is already a MEMBER, so she is left out of the friends offered, while zoe is
        // listed.
        assertTrue(visibleTexts(friends.getView()).contains("Zoé Lenoir"));
        assertFalse(visibleTexts(friends.getView()).contains("Anne Roux"));
        click(row(friends, R.id.friends_listview, "Luc Petit"), R.id.check_box);
        click(friends.getView(), R.id.layout_continue);
        // Only the ticked friend is invited: luc becomes INVITED and zoe gets no membership.
        dialogShows(main.getString(R.string.sent_invite_1_person));
        assertEquals(Hunts.INVITED, hunt.member(luc).access);
        assertNull(hunt.member(zoe));
    }

    /** From the hunt's members to one of the ways of inviting. */
    private Fragment inviteBy(int way, Class<?> screen, String text) {
        // Expects a hunt named "Battue du Chêne" whose members screen shows "Paul Martin", so each
        // caller creates that hunt with paul as owner first.
        click(openMembers(main, "Battue du Chêne", "Paul Martin").getView(), R.id.btn_invite_members);
        click(waitFor(main, ChasseInvitationFragment.class, null).getView(), way);
        return waitFor(main, screen, text);
    }

    @Test
    public void theAdministratorInvitesAUserFoundByNameAndAContactByEmail() {
        Hunt hunt = backend.hunts.add(paul, "Battue du Chêne", 1, 1, 2);
        Backend.User luc = backend.addUser("luc@example.org", "x", "Luc", "Petit");
        Backend.User zoe = backend.addUser("zoe@example.org", "x", "Zoé", "Lenoir");
        Fragment search = inviteBy(R.id.invite_member_layout, ChasseInviteMemberFragment.class, null);
        View form = search.getView();
        ((EditText) form.findViewById(R.id.search_editext)).setText("Pet");
        click(form, R.id.btn_search);
        assertEquals(main.getString(R.string.search_input_min_letter), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.search_editext)).setText("Petit");
        click(form, R.id.btn_search);
        waitFor(main, ChasseInviteMemberFragment.class, "Luc Petit");
        click(row(search, R.id.friends_listview, "Luc Petit"), R.id.check_box);
        click(form, R.id.layout_continue);
        dialogShows(main.getString(R.string.sent_invite_1_person));
        assertEquals(Hunts.INVITED, hunt.member(luc).access);

        ((EditText) form.findViewById(R.id.emails_edt)).setText("zoe@example.org");
        ((EditText) form.findViewById(R.id.message_edt)).setText("Venez samedi");
        // The e-mail and message fields are on the same search screen, so the same view is reused;
        // zoe is invited by address, not by search.
        click(form, R.id.layout_send);
        dialogShows(main.getString(R.string.invitation_bravo));
        assertEquals(Arrays.asList("zoe@example.org: Venez samedi"), hunt.mails);
        // Dismisses the success dialog before going back to the members screen.
        confirm();
        main.onBackPressed();
        // zoe, invited by e-mail while having an account, now appears on the members screen, and
        // luc shows in its invitee list.
        Fragment members = waitFor(main, ChasseMembersManagement.class, "Zoé Lenoir");
        assertTrue(visibleTexts(members.getView().findViewById(R.id.invite_listview)).contains("Luc Petit"));
    }

    @Test
    public void theAdministratorInvitesAMemberOfHisGroupThenTheWholeGroup() {
        Hunt hunt = backend.hunts.add(paul, "Battue du Chêne", 1, 1, 2);
        Backend.User luc = backend.addUser("luc@example.org", "x", "Luc", "Petit");
        Groups.Group group = backend.groups.addGroup(paul, "Amis du marais", 2);
        backend.groups.join(group, luc, Groups.MEMBER);
        backend.groups.join(group, anne, Groups.MEMBER);
        Fragment groups = inviteBy(R.id.mes_group_layout, ChasseInviteGroupFragment.class, "Amis du marais");
        // Expanding the group row loads its members into that row's members_dynamicview.
        click(row(groups, R.id.tousListView, "Amis du marais"), R.id.members_layout);
        waitUntil("its members", () -> visibleTexts(groups.getView()).contains("Luc Petit"));
        ViewGroup people = row(groups, R.id.tousListView, "Luc Petit").findViewById(R.id.members_dynamicview);
        // Each member of the group is a child view; only the one showing luc's name gets its send
        // button clicked.
        for (int i = 0; i < people.getChildCount(); i++) {
            if (visibleTexts(people.getChildAt(i)).contains("Luc Petit")) {
                click(people.getChildAt(i), R.id.send_layout);
            }
        }
        waitUntil("Luc invited", () -> hunt.member(luc) != null);
        // anne is in the same group but is not invited by the single send.
        assertNull(hunt.member(anne));
        // Sending to the whole group then invites anne, the member not yet in the hunt.
        click(row(groups, R.id.tousListView, "Amis du marais"), R.id.send_invite_layout);
        dialogShows(main.getString(R.string.send_invite_group_success));
        assertEquals(Hunts.INVITED, hunt.member(anne).access);
    }
}
