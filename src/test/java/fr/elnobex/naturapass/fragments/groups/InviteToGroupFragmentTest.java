/*
 * Drives the invite step that a group's admin reaches from the group's information screen, through
 * the real screens under Robolectric and against a Backend started for each test. setUp gives Paul
 * two friends, a group of his own (jura) and membership in Luc's group (doubs). Every test enters
 * through inviteStep, uses one way of inviting, then checks both what the app shows (dialog or
 * toast text) and the access the backend records in jura. Server answers arrive asynchronously, so
 * each result is awaited with AppDriver.waitUntil before it is asserted.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.Manifest;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;
import backend.Backend.User;
import backend.Groups;

import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.Person;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.jaldalia.widget.ContactsCompletionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.fragments.groups.GroupTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Later invitations to a group: friends, another group's members, people by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class InviteToGroupFragmentTest {
    private Backend backend;
    private MainActivity main;
    private User paul, anne, luc;
    /**
     * jura is the group every invitation targets; doubs only supplies people, and is listed
     * because Paul is one of its members.
     */
    private Groups.Group jura, doubs;

    /**
     * Users, friendships and groups are added after sign-in and are still seen, since the group
     * screens ask the backend for them when they open.
     */
    @Before
    public void setUp() {
        backend = Backend.start();
        main = signIn(backend);
        paul = backend.users.get(PAUL);
        anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        luc = backend.addUser("luc@example.org", "x", "Luc", "Roy");
        // Two friends make the friends step read "2 amis"; Eve is left unselected to show that
        // only tapped rows are invited.
        backend.friends.befriend(paul, anne);
        backend.friends.befriend(paul, backend.addUser("eve@example.org", "x", "Eve", "Blanc"));
        jura = backend.groups.addGroup(paul, "Chasse du Jura", 1);
        doubs = backend.groups.addGroup(luc, "Battue du Doubs", 2);
        backend.groups.join(doubs, paul, Groups.MEMBER);
    }

    /** The way in for a group's admin: wall, settings, information, invite. */
    private InviteToGroupFragment inviteStep() {
        // Each click acts on whatever screen is on top, so the settings button must come before
        // info_layout, and the information screen is awaited before invite_friend_layout is looked
        // up on it.
        openGroup(main, "Chasse du Jura");
        click(main, R.id.btn_setting_group, R.id.info_layout);
        waitFor(main, GroupInfoFragment.class, "Chasse du Jura");
        click(main, R.id.invite_friend_layout);
        // Returning only once the label with " (2)" shows means the invite screen has its data
        // before callers tap its sections.
        return waitFor(main, InviteToGroupFragment.class, main.getString(R.string.mes_group_natura) + " (2)");
    }

    @Test
    public void friendsAndTheMembersOfAnotherGroupAreInvitedFromTheGroupsInformation() {
        inviteStep();
        click(main, R.id.amis_layout);
        CreateGroupInviteAmisFragment friends = waitFor(main, CreateGroupInviteAmisFragment.class, "2 amis");
        ListView list = friends.getView().findViewById(R.id.friends_listview);
        // row throws an AssertionError when no row holds the text, so this line alone checks that
        // Eve is listed.
        row(list, "Eve Blanc");
        row(list, "Anne Durand").performClick();
        click(main, R.id.layout_continue);
        // String.valueOf turns a missing dialog into the text "null", so the condition stays false
        // instead of throwing until the dialog appears.
        AppDriver.waitUntil("the invitation sent", () -> String.valueOf(AppDriver.latestDialogText())
                .contains(main.getString(R.string.sent_invite_1_person)));
        assertEquals(Groups.INVITED, jura.access(anne));
        // -1 is the access the backend reports for a user with no link to the group.
        assertEquals(-1, jura.access(backend.users.get("eve@example.org")));

        // The success dialog is closed first so the invite screen is back on top for the next
        // click.
        answer(DialogInterface.BUTTON_POSITIVE);
        click(main, R.id.mes_group_layout);
        CreateGroupInviteGroupFragment groups = waitFor(main, CreateGroupInviteGroupFragment.class, "Battue du Doubs");
        // send_invite_layout in the group's row invites that group's members at once; Luc, its
        // creator, ends up invited, while Paul, also a member, keeps his admin access.
        row(list(groups.getView(), R.id.tousListView), "Battue du Doubs").findViewById(R.id.send_invite_layout).performClick();
        AppDriver.waitUntil("the group invited", () -> String.valueOf(AppDriver.latestDialogText())
                .contains(main.getString(R.string.send_invite_group_success)));
        assertEquals(Groups.INVITED, jura.access(luc));
        assertEquals(Groups.ADMIN, jura.access(paul));
    }

    @Test
    public void usersFoundByNameAreInvitedOnceTheSearchHasFourLetters() {
        inviteStep();
        click(main, R.id.invite_member_layout);
        EditText search = topScreen(main).getView().findViewById(R.id.search_editext);
        search.setText("Roy");
        click(main, R.id.btn_search);
        assertEquals(main.getString(R.string.search_input_min_letter), ShadowToast.getTextOfLatestToast());
        search.setText("Luc R");
        click(main, R.id.btn_search);
        ListView found = topScreen(main).getView().findViewById(R.id.friends_listview);
        // Rows exist only after layout, so the list is laid out again on each check.
        AppDriver.waitUntil("Luc found", () -> texts(laidOut(found)).contains("Luc Roy"));
        row(found, "Luc Roy").performClick();
        click(main, R.id.layout_continue);
        AppDriver.waitUntil("the invitation sent", () -> String.valueOf(AppDriver.latestDialogText())
                .contains(main.getString(R.string.sent_invite_1_person)));
        assertEquals(Groups.INVITED, jura.access(luc));
    }

    @Test
    public void anInvitationSentAgainAfterTheSessionRenewalCountsTheUserOnce() {
        PreferenceManager.saveLogin(true, main);
        PreferenceManager.setLoginPassword(LoginActivity.encryptPassword(main.getString(R.string.password_key) + "secret1"), main);
        inviteStep();
        click(main, R.id.invite_member_layout);
        ((EditText) topScreen(main).getView().findViewById(R.id.search_editext)).setText("Luc R");
        click(main, R.id.btn_search);
        ListView found = topScreen(main).getView().findViewById(R.id.friends_listview);
        AppDriver.waitUntil("Luc found", () -> texts(laidOut(found)).contains("Luc Roy"));
        row(found, "Luc Roy").performClick();

        // Clearing the sessions just before sending makes the invitation meet an expired session,
        // so it has to be sent again after the renewal.
        backend.sessions.clear();
        click(main, R.id.layout_continue);
        // The wait uses a short fragment so that a different final text fails in the assertion
        // below, which prints the whole dialog.
        AppDriver.waitUntil("the invitation sent", () -> String.valueOf(AppDriver.latestDialogText()).contains("envoy"));
        assertTrue(AppDriver.latestDialogText(), AppDriver.latestDialogText().contains(main.getString(R.string.sent_invite_1_person)));
        assertEquals(Groups.INVITED, jura.access(luc));
        // Exactly one session shows that the renewal signed in once.
        assertEquals(1, backend.sessions.size());
    }

    @Test
    public void nonMembersAreInvitedByMailOnceBothFieldsAreFilled() {
        inviteStep();
        click(main, R.id.invite_non_member_layout);
        EditText emails = topScreen(main).getView().findViewById(R.id.emails_edt);
        emails.setText("marc@example.org");
        click(main, R.id.layout_send);
        assertTrue(AppDriver.latestDialogText().contains(main.getString(R.string.enter_all_fields)));
        assertTrue(backend.groups.mails.isEmpty());

        ((EditText) topScreen(main).getView().findViewById(R.id.message_edt)).setText("Viens chasser !");
        click(main, R.id.layout_send);
        AppDriver.waitUntil("the mail sent", () -> String.valueOf(AppDriver.latestDialogText())
                .contains(main.getString(R.string.invitation_bravo)));
        // The backend keeps each mail as address|message.
        assertEquals("[marc@example.org|Viens chasser !]", backend.groups.mails.toString());
    }

    @Test
    public void aBannedMemberOfAnotherGroupCannotBeInvited() {
        User marc = backend.addUser("marc@example.org", "x", "Marc", "Petit");
        backend.groups.join(doubs, marc, Groups.MEMBER);
        jura.banned.add(marc.id);
        inviteStep();
        click(main, R.id.mes_group_layout);
        CreateGroupInviteGroupFragment groups = waitFor(main, CreateGroupInviteGroupFragment.class, "Battue du Doubs");
        ListView list = list(groups.getView(), R.id.tousListView);
        // members_layout expands the row to list doubs's members; the loop taps the send button of
        // every child that shows Marc.
        row(list, "Battue du Doubs").findViewById(R.id.members_layout).performClick();
        AppDriver.waitUntil("the members shown", () -> texts(list).contains("Marc Petit"));
        ViewGroup members = row(list, "Battue du Doubs").findViewById(R.id.members_dynamicview);
        for (int i = 0; i < members.getChildCount(); i++) {
            if (texts(members.getChildAt(i)).contains("Marc Petit")) {
                members.getChildAt(i).findViewById(R.id.send_layout).performClick();
            }
        }
        AppDriver.waitUntil("the refusal", () -> "Cet utilisateur est banni du groupe.".equals(
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, jura.access(marc));
    }

    @Test
    public void contactsAreInvitedByMailFromTheMembersStep() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        inviteStep();
        // Sending with no address shows enter_all_fields before any mail is recorded.
        click(main, R.id.invite_member_layout, R.id.layout_send);
        assertTrue(AppDriver.latestDialogText().contains(main.getString(R.string.enter_all_fields)));

        ContactsCompletionView contacts = topScreen(main).getView().findViewById(R.id.emails_edt);
        // Each Person becomes an address token in the field; no message is typed, so the second
        // mail is recorded with nothing after the bar.
        contacts.addObject(new Person("Marc Petit", "marc@example.org", null));
        contacts.addObject(new Person("Zoé", "zoe@example.org", null));
        click(main, R.id.layout_send);
        AppDriver.waitUntil("the mails sent", () -> backend.groups.mails.size() == 2);
        assertEquals("zoe@example.org|", backend.groups.mails.get(1));
    }
}
