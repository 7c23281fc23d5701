/*
 * Checks group and hunt invitations sent by Anne and reached through the notifications list. The
 * open helper stores the notification, opens the list from the menu, waits for the rows and taps
 * the invitation. Each test then accepts or refuses and checks the membership held by the backend.
 * The backend, Anne and the signed-in main screen are created afresh before each test, so no state
 * carries between tests.
 */
package fr.elnobex.naturapass.fragments;

import android.widget.ListView;

import backend.Backend;
import backend.Groups;
import backend.Hunts;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.mur.MurFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.Friendly.me;
import static fr.elnobex.naturapass.fragments.Friendly.person;
import static fr.elnobex.naturapass.fragments.Friendly.shows;
import static fr.elnobex.naturapass.fragments.Friendly.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** An invitation to a group or a hunt, opened from its notification in the notifications list, accepted or refused. */
@RunWith(RobolectricTestRunner.class)
public class AcceptInvitationChasseGroupTest {
    /**
     * Created in setUp and used by every test and by open.
     */
    private Backend backend;
    private MainActivity main;
    private Backend.User anne;

    @Before
    public void setUp() {
        backend = Backend.start();
        anne = person(backend, "Anne", "Durand");
        main = Friendly.signIn(backend);
    }

    /** Stores Anne's notification of the invitation, taps it in the notifications list, waits for the invitation shown. */
    private void open(String type, int objectId, String shown) throws Exception {
        // The notification's object id is the group or hunt id as text, so the tapped notification
        // leads to that invitation.
        backend.notifications.add(me(backend), anne, type, String.valueOf(objectId), "Invitation");
        Friendly.menu(main, R.string.menu_notifications);
        ListView list = topScreen(main).getView().<PullToRefreshListView>findViewById(R.id.notification_listview).getRefreshableView();
        // The expected row count is one more than the unread notifications, so an extra stored
        // notification, as in the first test, raises it.
        int rows = backend.notifications.unread(me(backend)) + 1;
        // Both the adapter count and the laid-out child count are awaited, so the rows exist as
        // views before tap searches them for the text.
        waitUntil("the notifications", () -> list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        tap(list, "Invitation");
        // The exact sentence, built from the inviter's name and the group or hunt name, shows the
        // right invitation was loaded.
        assertEquals(AcceptInvitationChasseGroup.class, shows(main, shown).getClass());
    }

    @Test
    public void aGroupInvitationFromAFriendIsAccepted() throws Exception {
        Groups.Group group = backend.groups.addGroup(anne, "Bécasses", 1);
        backend.groups.join(group, me(backend), Groups.INVITED);
        // An unrelated unread notification is stored so that, once the invitation is read, exactly
        // one unread remains to compare against.
        backend.notifications.add(me(backend), anne, "publication.liked", "7", "Anne aime votre publication");
        open("group.join.invited", group.id, "Anne Durand vous invite à rejoindre le groupe Bécasses.");
        tap(main, "Accepter");
        waitUntil("the wall again", () -> topScreen(main) instanceof MurFragment);
        assertEquals(Groups.MEMBER, group.access(me(backend)));
        // The invitation is read once: the menu's count is the server's.
        assertEquals(1, backend.notifications.unread(me(backend)));
        // The count kept in preferences for the menu must equal the backend's unread count of 1,
        // not 2 and not 0.
        assertEquals(1, PreferenceUtils.getInt("notification_count", 0, main));
    }

    @Test
    public void aGroupInvitationIsRefused() throws Exception {
        Groups.Group group = backend.groups.addGroup(anne, "Bécasses", 1);
        backend.groups.join(group, me(backend), Groups.INVITED);
        open("group.join.invited", group.id, "Anne Durand vous invite à rejoindre le groupe Bécasses.");
        tap(main, "Refuser");
        waitUntil("the wall again", () -> topScreen(main) instanceof MurFragment);
        // After a refusal, group.access gives -1 for Paul rather than INVITED or MEMBER.
        assertEquals(-1, group.access(me(backend)));
    }

    @Test
    public void aHuntInvitationIsRefused() throws Exception {
        Hunts.Hunt hunt = backend.hunts.add(anne, "Battue du 12", 0, 3, 4);
        backend.hunts.join(hunt, me(backend), Hunts.INVITED);
        open("lounge.join.invited", hunt.id, "Anne Durand vous invite à participer à la chasse Battue du 12.");
        tap(main, "Refuser");
        waitUntil("the wall again", () -> topScreen(main) instanceof MurFragment);
        // A refused hunt invitation leaves Paul with no member entry at all.
        assertNull(hunt.member(me(backend)));
    }
}
