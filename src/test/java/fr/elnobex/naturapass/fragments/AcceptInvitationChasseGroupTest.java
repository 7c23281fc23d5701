package fr.elnobex.naturapass.fragments;

import backend.Backend;

import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.fragments.mur.MurFragment;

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
import static org.junit.Assert.assertTrue;

/** An invitation to a group or a hunt, opened from its notification, accepted or refused. */
@RunWith(RobolectricTestRunner.class)
public class AcceptInvitationChasseGroupTest {
    private Backend backend;
    private MainActivity main;
    private Backend.User anne;

    @Before
    public void setUp() {
        backend = Backend.start();
        anne = person(backend, "Anne", "Durand");
        main = Friendly.signIn(backend);
    }

    /** Opens the notification as the notifications list does. */
    private void open(String type, String objectId, String message, Backend.User sender) {
        Notifications notification = new Notifications();
        notification.setId(40);
        notification.setType(type);
        notification.setContent(message);
        if (sender != null) {
            notification.setSenderId(String.valueOf(sender.id));
            notification.setSenderFirstName(sender.firstname);
            notification.setSendLastName(sender.lastname);
        }
        main.navigateView(type, objectId, null, notification);
        assertEquals(AcceptInvitationChasseGroup.class, shows(main, message).getClass());
    }

    private void waitForTheWall() {
        waitUntil("the wall again", () -> topScreen(main) instanceof MurFragment);
    }

    @Test
    public void aGroupInvitationFromAFriendIsAccepted() {
        open("group.join.invited", "12", "Anne Durand vous invite dans le groupe Bécasses", anne);
        assertTrue(backend.log.contains("GET /api/groups/12"));
        tap(main, "Accepter");
        waitForTheWall();
        assertTrue(backend.log.contains("PUT /api/groups/12/users/" + me(backend).id + "/join"));
        assertTrue(backend.log.contains("PUT /api/users/40/notification/read"));
    }

    @Test
    public void aHuntInvitationIsRefused() {
        open("lounge.join.invited", "7", "Vous êtes invité à la battue du 12", null);
        tap(main, "Refuser");
        waitForTheWall();
        assertTrue(backend.log.contains("DELETE /api/lounges/7/users/" + me(backend).id + "/join"));
    }
}
