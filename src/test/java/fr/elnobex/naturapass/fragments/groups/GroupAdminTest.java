/*
 * Exercises a group's administration screens against a simulated backend. setUp signs in and
 * creates a group owned by the signed-in user, with one member, two pending requests and one
 * invitation. Each test reaches a screen through the group's settings or the my-groups list,
 * clicks, and waits until the backend and the screen agree. The tests cover validating and
 * refusing requests, promoting an admin, banning then unbanning, and editing details with an
 * empty-name check. They also cover changing rights, discussion and access from the edit list,
 * leaving a joined group and deleting an owned one.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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

import java.util.List;

import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.fragments.groups.GroupTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A group's administration: members and requests, admins and bans, its details, leaving and deleting. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminTest {
    /**
     * Fixtures rebuilt by setUp before every test, so no test sees another's changes.
     */
    private Backend backend;
    private MainActivity main;
    private User paul, anne, luc, marc;
    /**
     * The group under test. The signed-in user owns it, which is why its admin-only controls are
     * expected to be available.
     */
    private Groups.Group jura;

    @Before
    public void setUp() {
        backend = Backend.start();
        main = signIn(backend);
        paul = backend.users.get(PAUL);
        anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        luc = backend.addUser("luc@example.org", "x", "Luc", "Roy");
        marc = backend.addUser("marc@example.org", "x", "Marc", "Petit");
        jura = backend.groups.addGroup(paul, "Chasse du Jura", 1);
        // One member, two requesters and one invitee: the member list, request list and invitation
        // views each get content.
        backend.groups.join(jura, anne, Groups.MEMBER);
        backend.groups.join(jura, luc, Groups.ASKED);
        backend.groups.join(jura, marc, Groups.ASKED);
        backend.groups.join(jura, backend.addUser("eve@example.org", "x", "Eve", "Blanc"), Groups.INVITED);
    }

    /**
     * Opens the group's wall, then its settings, then the given settings row, as one click
     * sequence.
     */
    private void settings(int row) {
        openGroup(main, "Chasse du Jura");
        click(main, R.id.btn_setting_group, row);
    }

    @Test
    public void membersAreListedByAccessAndRequestsValidatedOrRefused() {
        settings(R.id.member_layout);
        GroupMembersManagement screen = waitFor(main, GroupMembersManagement.class, "Luc Roy");
        List<String> texts = texts(screen.getView());
        assertTrue(texts.toString(), texts.contains("Anne Durand") && texts.contains("Eve Blanc") && texts.contains("Paul Martin"));
        // The invite-members button is shown to the owner.
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.btn_invite_members).getVisibility());

        ListView requests = screen.getView().findViewById(R.id.request_listview);
        row(requests, "Luc Roy").findViewById(R.id.valider_layout).performClick();
        // Waits for both the backend membership and the row's removal from the request list.
        AppDriver.waitUntil("Luc a member", () -> jura.access(luc) == Groups.MEMBER && !texts(laidOut(requests)).contains("Luc Roy"));
        row(requests, "Marc Petit").findViewById(R.id.refuser_layout).performClick();
        // A refusal is only checked on the backend: the requester's access drops to -1.
        AppDriver.waitUntil("Marc refused", () -> jura.access(marc) == -1);
        // The validated requester must then appear in the separate member list, which refreshes
        // independently of the request list.
        AppDriver.waitUntil("Luc among the members", () -> texts(laidOut(screen.getView().findViewById(R.id.member_listview))).contains("Luc Roy"));
    }

    @Test
    public void aMemberIsMadeAdminAnotherBannedThenLetBack() {
        // Turns the request seeded in setUp into a membership before the screen opens, so this
        // user can be banned below.
        backend.groups.join(jura, luc, Groups.MEMBER);
        settings(R.id.admin_layout);
        GroupAdminBannirManagement admins = waitFor(main, GroupAdminBannirManagement.class, "Anne Durand");
        ListView list = admins.getView().findViewById(R.id.members_listview);
        // The owner's own checkbox is invisible, so the owner cannot be toggled on this screen.
        assertEquals(View.INVISIBLE, row(list, "Paul Martin").findViewById(R.id.check_box).getVisibility());
        // Ticking a member's box on the admin screen promotes that member.
        row(list, "Anne Durand").findViewById(R.id.check_box).performClick();
        AppDriver.waitUntil("Anne an admin", () -> jura.access(anne) == Groups.ADMIN);

        // Goes back to the settings and reuses the same fragment class, now opened from the ban
        // row.
        main.onBackPressed();
        click(main, R.id.bannir_layout);
        GroupAdminBannirManagement banned = waitFor(main, GroupAdminBannirManagement.class, "Luc Roy");
        // The member just made admin is not offered for banning.
        assertFalse(texts(banned.getView()).contains("Anne Durand"));
        ListView members = banned.getView().findViewById(R.id.members_listview);
        row(members, "Luc Roy").findViewById(R.id.check_box).performClick();
        // A ban both records the user's id in the group's banned set and removes the membership.
        AppDriver.waitUntil("Luc banned", () -> jura.banned.contains(luc.id) && jura.access(luc) == -1);
        // The row is fetched again on every check, because the list rebuilds its rows after the
        // server answers.
        AppDriver.waitUntil("the box checked", () -> row(members, "Luc Roy").findViewById(R.id.check_box).isSelected());
        row(members, "Luc Roy").findViewById(R.id.check_box).performClick();
        // Clicking the selected box again lifts the ban and restores the membership.
        AppDriver.waitUntil("Luc back", () -> !jura.banned.contains(luc.id) && jura.access(luc) == Groups.MEMBER);
    }

    @Test
    public void theAdminScreenSavesTheDetailsAndRefusesAnEmptyName() {
        settings(R.id.info_layout);
        waitFor(main, GroupInfoFragment.class, "Chasse du Jura");
        View screen = click(main, R.id.admin_group_layout).getView();
        EditText name = screen.findViewById(R.id.lounge_name_tv);
        // The publish click comes right after clearing the name. The dialog is asserted without
        // any wait, so it must be shown by the click itself.
        name.setText("");
        click(main, R.id.layout_publier);
        assertTrue(AppDriver.latestDialogText().contains(main.getString(R.string.enter_all_fields)));

        name.setText("Chasse du Haut-Jura");
        // Clicking imageView3 before publishing changes the stored access to 2 along with the new
        // name. Success returns to the information screen.
        click(main, R.id.imageView3, R.id.layout_publier);
        AppDriver.waitUntil("back on the information", () -> topScreen(main) instanceof GroupInfoFragment);
        // Name and access are joined into one string, so a single failure message shows both.
        assertEquals("Chasse du Haut-Jura|2", jura.name + "|" + jura.access);
    }

    @Test
    public void theEditListChangesTheRightsTheDiscussionAndTheAccess() {
        MesGroupFragment my = openMyGroups(main);
        waitFor(main, MesGroupFragment.class, "Chasse du Jura");
        row(list(my.getView(), R.id.listView), "Chasse du Jura").findViewById(R.id.setting_button).performClick();
        // For a group the user owns, menu entry 0 opens the edit list; entry 1 deletes, as used at
        // the end of this class.
        pick(0);
        EditGroupListFragment edit = (EditGroupListFragment) topScreen(main);
        ListView rows = edit.getView().findViewById(R.id.lst_setting);

        tap(rows, "Publications");
        click(main, R.id.publier_admin_layout, R.id.publier_consulter_admin_layout, R.id.btn_suivant);
        // Waiting for this same edit fragment instance to be on top again shows the save finished
        // before the next row is opened.
        AppDriver.waitUntil("the rights saved", () -> topScreen(main) == edit);
        tap(rows, "Affichage");
        click(main, R.id.publier_admin_layout, R.id.btn_suivant);
        AppDriver.waitUntil("the discussion saved", () -> topScreen(main) == edit);
        tap(rows, "Type d'accès");
        click(main, R.id.private_layout);
        AppDriver.waitUntil("the access saved", () -> topScreen(main) == edit);
        // Five fields are compared at once, covering everything the three screens touched.
        // allowShowChat is the only one expected at 1.
        assertEquals("0|0|0|1|0", jura.allowAdd + "|" + jura.allowShow + "|" + jura.allowAddChat + "|"
                + jura.allowShowChat + "|" + jura.access);
    }

    @Test
    public void aMemberLeavesAGroupAndTheAdminDeletesHis() {
        // A group owned by another user, so the settings menu offers leaving instead of editing.
        Groups.Group doubs = backend.groups.addGroup(anne, "Battue du Doubs", 2);
        backend.groups.join(doubs, paul, Groups.MEMBER);
        MesGroupFragment my = openMyGroups(main);
        waitFor(main, MesGroupFragment.class, "Battue du Doubs");
        ListView list = list(my.getView(), R.id.listView);

        row(list, "Battue du Doubs").findViewById(R.id.setting_button).performClick();
        pick(0);
        // The quit dialog must name the group being left.
        assertTrue(AppDriver.latestDialogText().contains(main.getString(R.string.group_quit_message, "Battue du Doubs")));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The group must vanish from both the backend and the my-groups list.
        AppDriver.waitUntil("Paul gone", () -> doubs.access(paul) == -1 && !texts(list).contains("Battue du Doubs"));

        row(list, "Chasse du Jura").findViewById(R.id.setting_button).performClick();
        // On the owned group, entry 1 deletes it after confirmation.
        pick(1);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The list ends empty because the signed-in user belongs to no other group by then.
        AppDriver.waitUntil("the group deleted", () -> !backend.groups.groups.containsKey(jura.id) && texts(list).isEmpty());
    }
}
