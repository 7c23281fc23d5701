/*
 * Robolectric tests of a hunt's members screen as its administrator paul sees it. setUp gives
 * paul's hunt one person of each kind: anne MEMBER, luc INVITED and marc PENDING. It also adds
 * Jean Dupont, a participant without an account, who is held in hunt.notMembers. The tests tap
 * rows of the member, request and invitee lists, go through the participation and
 * fictitious-participant screens, and check the Hunt records afterwards. openMembers is static so
 * that ChasseInvitationTest reaches this screen the same way.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import backend.Hunts;
import backend.Hunts.Hunt;
import backend.Hunts.Member;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.click;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.confirm;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.dialogShows;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.openHunts;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.row;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The members of a hunt as its administrator sees them: participation, requests, fictitious participants. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class ChasseMembersManagementTest {
    private Backend backend;
    private MainActivity main;
    private Hunt hunt;
    private Backend.User anne, luc, marc;

    @Before
    public void setUp() {
        backend = Backend.start();
        main = signIn(backend, "paul@example.org", "secret1");
        anne = backend.addUser("anne@example.org", "x", "Anne", "Roux");
        luc = backend.addUser("luc@example.org", "x", "Luc", "Petit");
        marc = backend.addUser("marc@example.org", "x", "Marc", "Blanc");
        hunt = backend.hunts.add(backend.users.get("paul@example.org"), "Battue du Chêne", 1, 1, 2);
        backend.hunts.join(hunt, anne, Hunts.MEMBER);
        backend.hunts.join(hunt, luc, Hunts.INVITED);
        backend.hunts.join(hunt, marc, Hunts.PENDING);
        // A participant without an account is built by hand: it needs its own id from
        // backend.newId() and is added to notMembers instead of going through join.
        Member jean = new Member();
        jean.id = backend.newId();
        jean.fullname = "Jean Dupont";
        jean.participation = 1;
        hunt.notMembers.add(jean);
    }

    /** From my hunts into the hunt, then its members tab. */
    static Fragment openMembers(MainActivity main, String hunt, String member) {
        // The row's admin access button leads to the hunt's wall, whose members button opens the
        // screen; member is the name passed to waitFor with the screen class.
        click(row(openHunts(main, hunt), R.id.listView, hunt), R.id.admin_layout_access);
        click(waitFor(main, ChasseMurFragment.class, null).getView(), R.id.btn_chasse_member);
        return waitFor(main, ChasseMembersManagement.class, member);
    }

    /**
     * Goes through performItemClick rather than clicking a child view, so the list's item listener
     * runs as for a real tap.
     */
    private void tap(Fragment screen, int listId, String name) {
        ListView list = screen.getView().findViewById(listId);
        View item = row(screen, listId, name);
        // getPositionForView gives the row's position in the list as currently shown, so after
        // filtering it is the position within the filtered list.
        list.performItemClick(item, list.getPositionForView(item), 0);
    }

    @Test
    public void theAdministratorSetsAMembersParticipationWithAComment() {
        Fragment members = openMembers(main, "Battue du Chêne", "Anne Roux");
        assertTrue(visibleTexts(members.getView()).containsAll(java.util.Arrays.asList("Luc Petit", "Jean Dupont", "Marc Blanc")));
        // Two participants are counted before the change; setting anne as participating raises the
        // count to 3.
        assertEquals("2", ((TextView) members.getView().findViewById(R.id.participation_tv)).getText().toString());

        tap(members, R.id.member_listview, "Anne Roux");
        // participate_layout is expected to be stored as participation 1, the value asserted at
        // the end.
        click(waitFor(main, ModificationParticipateStep1.class, "Anne Roux").getView(), R.id.participate_layout);
        View comment = waitFor(main, ModificationParticipateStep2.class, "Anne Roux").getView();
        ((EditText) comment.findViewById(R.id.comment_tv)).setText("J'amène les chiens");
        click(comment, R.id.btn_suivant);
        waitUntil("the comment shown", () -> topScreen(main) == members
                && visibleTexts(members.getView()).contains("J'amène les chiens"));
        assertEquals("3", ((TextView) members.getView().findViewById(R.id.participation_tv)).getText().toString());
        assertEquals(1, hunt.member(anne).participation);
        assertEquals("J'amène les chiens", hunt.member(anne).publicComment);
    }

    /** After filtering the members who participate, tapping the one row left opens that member, not another. */
    @Test
    public void aMemberTappedInTheFilteredListIsTheOneOpened() {
        Backend.User zoe = backend.addUser("zoe@example.org", "x", "Zoé", "Lenoir");
        // join returns the new Member, whose participation is set to 1 so that zoe passes the
        // participants filter.
        backend.hunts.join(hunt, zoe, Hunts.MEMBER).participation = 1;
        Fragment members = openMembers(main, "Battue du Chêne", "Zoé Lenoir");
        // Filters the members down to those participating; the wait takes anne's absence as the
        // sign that the filter applied.
        click(members.getView(), R.id.ll_participe);
        waitUntil("only Zoé among the members", () -> !visibleTexts(members.getView().findViewById(R.id.member_listview))
                .contains("Anne Roux"));

        tap(members, R.id.member_listview, "Zoé Lenoir");
        Fragment step = waitFor(main, ModificationParticipateStep1.class, null);
        assertEquals("Zoé Lenoir", ((TextView) step.getView().findViewById(R.id.owner_name)).getText().toString());
    }

    @Test
    public void requestsAreValidatedOrRefusedAndAnInviteeIsValidated() {
        Backend.User zoe = backend.addUser("zoe@example.org", "x", "Zoé", "Lenoir");
        backend.hunts.join(hunt, zoe, Hunts.PENDING);
        Fragment members = openMembers(main, "Battue du Chêne", "Zoé Lenoir");
        // Validating marc's request moves him from the request list into the member list, with
        // MEMBER access.
        click(row(members, R.id.request_listview, "Marc Blanc"), R.id.valider_layout);
        waitUntil("Marc among the members", () -> visibleTexts(members.getView().findViewById(R.id.member_listview))
                .contains("Marc Blanc"));
        assertEquals(Hunts.MEMBER, hunt.member(marc).access);
        click(row(members, R.id.request_listview, "Zoé Lenoir"), R.id.refuser_layout);
        // A refused request leaves no membership at all.
        waitUntil("Zoé refused", () -> hunt.member(zoe) == null);

        tap(members, R.id.invite_listview, "Luc Petit");
        // An invitee is validated from the participation step screen, not from a button on its
        // row.
        click(waitFor(main, ModificationParticipateStep1.class, "Luc Petit").getView(), R.id.valider_invitee);
        waitUntil("Luc validated", () -> hunt.member(luc).access == Hunts.MEMBER);
    }

    @Test
    public void aFictitiousParticipantIsAddedAndAMemberRemoved() {
        Fragment members = openMembers(main, "Battue du Chêne", "Anne Roux");
        click(members.getView(), R.id.btn_invite_members);
        click(waitFor(main, ChasseInvitationFragment.class, null).getView(), R.id.invite_non_member_layout);
        // Among the ways of inviting people without an account, mes_group_layout is the one that
        // leads to creating a fictitious participant.
        click(waitFor(main, ChasseInviteNonNatiz.class, null).getView(), R.id.mes_group_layout);
        View form = waitFor(main, CreateParticipantFictifStep1.class, null).getView();
        ((EditText) form.findViewById(R.id.prename_tv)).setText("Pierre");
        ((EditText) form.findViewById(R.id.name_tv)).setText("Morel");
        ((EditText) form.findViewById(R.id.message_edt)).setText("Sans permis");
        click(form, R.id.btn_suivant);
        click(waitFor(main, CreateParticipantFictifStep2.class, null).getView(), R.id.perhap_participate);
        // Jean from setUp is the first entry of notMembers, so the new participant is the second;
        // first name and name are joined into fullname with a space.
        waitUntil("the participant stored", () -> hunt.notMembers.size() == 2);
        Member pierre = hunt.notMembers.get(1);
        assertEquals("Pierre Morel", pierre.fullname);
        // perhap_participate is stored as participation 2.
        assertEquals(2, pierre.participation);
        assertEquals("Sans permis", pierre.publicComment);

        // After creation the flow is back on ChasseInviteNonNatiz; the two back presses must leave
        // the members screen on top.
        waitFor(main, ChasseInviteNonNatiz.class, null);
        main.onBackPressed();
        main.onBackPressed();
        waitUntil("back to the members", () -> topScreen(main) == members);
        tap(members, R.id.member_listview, "Anne Roux");
        // delete_non_member removes a real member here, after a confirm dialog whose text is
        // formatted with her name.
        click(waitFor(main, ModificationParticipateStep1.class, "Anne Roux").getView(), R.id.delete_non_member);
        dialogShows(main.getString(R.string.delete_hunt_member_msg, "Anne Roux"));
        confirm();
        waitUntil("Anne removed", () -> hunt.member(anne) == null);
        // Waits for the reload before filtering, so the filter applies to the list without anne.
        waitUntil("the members reloaded", () -> members.getView().findViewById(R.id.member_layout).getVisibility() == View.GONE);
        click(members.getView(), R.id.ll_ne_sais_pas); // the answer Anne had given, "maybe"
        assertFalse(visibleTexts(members.getView()).contains("Anne Roux"));
    }
}
