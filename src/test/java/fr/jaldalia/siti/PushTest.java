/*
 * Drives the app's push handling under Robolectric against an in-process Backend. The device token
 * reaches the server at sign-in and again when it is refreshed. Pushes the server recorded for a
 * device are then replayed into the messaging service as RemoteMessages. The tests check the shown
 * notifications through the NotificationManager shadow, the notification_count preference and the
 * options menu, and follow each notification's saved intent through AppDriver to see which screen
 * opens. The second test covers a push delivered twice and a push arriving after sign-out.
 */
package fr.jaldalia.siti;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import backend.Backend;
import backend.Groups;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.Splash;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.AcceptInvitationChasseGroup;
import fr.elnobex.naturapass.fragments.FriendRequestFragment;
import fr.elnobex.naturapass.fragments.Friendly;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.Map;

import static android.os.Looper.getMainLooper;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: the token is registered with the server, and a message shows a notification that opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** The broadcast manager outlives Robolectric's per-test application: earlier tests' screens stay registered. */
    @Before
    public void setUp() throws Exception {
        // Clearing the private static singleton makes the next getInstance build a manager on this
        // test's application, so receivers left behind by earlier tests get none of this test's
        // broadcasts.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // The token is static and the first test sets it, so without this reset later tests would
        // begin with it.
        FirebaseInstanceId.token = null;
    }

    @Test
    public void aNewTokenIsRegisteredAndPushesOpenTheirScreens() throws Exception {
        Backend backend = Backend.start();
        // Stored before sign-in so that signing in sends it; the assertion below checks that the
        // server keyed it by Paul's user id.
        PreferenceManager.setDeviceToken("first-token-0123456789", RuntimeEnvironment.getApplication());
        MainActivity main = AppDriver.signIn(backend, "paul@example.org", "secret1");
        Backend.User paul = backend.users.get("paul@example.org");
        assertEquals("first-token-0123456789", backend.notifications.devices.get(paul.id));

        FirebaseInstanceId.token = "device-token-0123456789";
        // Only the refresh callback is run; the assertion after it checks that the server now maps
        // Paul to the new token.
        Robolectric.buildService(FCMInstanceIdService.class).create().get().onTokenRefresh();
        assertEquals("device-token-0123456789", backend.notifications.devices.get(paul.id));

        Backend.User anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        // In this test, the pushes read back below as index 0, 1 and 2 are this notification, the
        // invitation and the publication comment, in the order they were added.
        backend.notifications.add(paul, anne, "user.friendship.asked", String.valueOf(anne.id), "vous demande en ami");
        Groups.Group group = backend.groups.addGroup(anne, "Bécasses", 1);
        // Paul is joined as INVITED, so the group that the invitation names holds a pending
        // invitation for him.
        backend.groups.join(group, paul, Groups.INVITED);
        backend.notifications.add(paul, anne, "group.join.invited", String.valueOf(group.id), "vous invite dans Bécasses");
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(push(backend, "device-token-0123456789", 0)));
        service.onMessageReceived(new RemoteMessage(push(backend, "device-token-0123456789", 1)));

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification asked = shown(manager, "vous demande en ami"), invited = shown(manager, "vous invite dans Bécasses");
        // The title is the sender's first name and last name.
        assertEquals("Anne Durand", shadowOf(asked).getContentTitle().toString());
        // The count is waited for rather than read at once, because it is not written by the time
        // onMessageReceived returns.
        waitUntil("the count", () -> PreferenceUtils.getInt("notification_count", 0, main) == 2);
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Menu item 4 is the notifications entry, and its title carries the unread count in
        // parentheses: here 2, one for each push.
        assertEquals(main.getString(R.string.menu_notifications) + " (2)", menu.getItem(4).getTitle().toString());

        // Each notification opens its own screen; the invitation's screen marks its notification read.
        MainActivity again = AppDriver.follow(shadowOf(asked.contentIntent).getSavedIntent());
        assertEquals(FriendRequestFragment.class, topScreen(again).getClass());
        MainActivity invitation = AppDriver.follow(shadowOf(invited.contentIntent).getSavedIntent());
        assertEquals(AcceptInvitationChasseGroup.class, Friendly.shows(invitation, "Accepter").getClass());
        // The server and the local count must both fall from 2 to 1, because only the invitation
        // was read; the friend request opened before it stays unread.
        waitUntil("read on the server", () -> backend.notifications.unread(paul) == 1
                && PreferenceUtils.getInt("notification_count", 0, main) == 1);

        // Shown by the system while the app is in the background: the tap starts the launcher with the message's data.
        int pub = backend.publications.add(anne, "Un beau brocard", null, null).id;
        backend.notifications.add(paul, anne, "publication.commented", String.valueOf(pub), "a commenté");
        Intent tapped = new Intent(main, Splash.class).putExtras(push(backend, "device-token-0123456789", 2));
        // Splash starts another activity, so nextStarted takes the intent Splash started and
        // follow builds the MainActivity it leads to.
        MainActivity landed = AppDriver.follow(AppDriver.nextStarted(Robolectric.buildActivity(Splash.class, tapped).setup().get()));
        waitUntil("the publication", () -> topScreen(landed) instanceof PostDetaiFragment);
        // The detail screen must show the publication whose id the push carried.
        assertTrue(AppDriver.visibleTexts(topScreen(landed).getView()).contains("Un beau brocard"));
    }

    @Test
    public void aRepeatedPushCountsOnceAndNothingShowsSignedOut() throws Exception {
        Backend backend = Backend.start();
        PreferenceManager.setDeviceToken("first-token-0123456789", RuntimeEnvironment.getApplication());
        MainActivity main = AppDriver.signIn(backend, "paul@example.org", "secret1");
        Backend.User paul = backend.users.get("paul@example.org");
        Backend.User anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        backend.notifications.add(paul, anne, "chat.new_message", "5", "Salut Paul");
        backend.notifications.add(paul, anne, "user.friendship.asked", String.valueOf(anne.id), "vous demande en ami");
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        // The same push, index 0, arrives twice; both the count and the notification list must
        // hold it only once.
        service.onMessageReceived(new RemoteMessage(push(backend, "first-token-0123456789", 0)));
        service.onMessageReceived(new RemoteMessage(push(backend, "first-token-0123456789", 0)));
        waitUntil("the count", () -> PreferenceUtils.getInt("notification_count", 0, main) == 1);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());

        // After sign-out, the next push (the friend request) must neither show a notification nor
        // change the count.
        main.deConnect();
        service.onMessageReceived(new RemoteMessage(push(backend, "first-token-0123456789", 1)));
        // Idling the main looper first runs any work the push posted, so a notification that
        // arrived late would still be caught by the checks.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).size());
        assertEquals(1, PreferenceUtils.getInt("notification_count", 0, main));
    }

    /**
     * Matches on the content text, and throws an AssertionError naming the text when no shown
     * notification has it, which fails the test.
     */
    private static Notification shown(NotificationManager manager, String text) {
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            if (text.equals(shadowOf(shown).getContentText().toString())) {
                return shown;
            }
        }
        throw new AssertionError("no notification " + text);
    }

    /** The device's push message of that index, as the app receives it. */
    private static Bundle push(Backend backend, String device, int index) {
        // Each entry of the recorded payload becomes a string extra, the form that the
        // RemoteMessage constructor reads its data from.
        Bundle message = new Bundle();
        for (Map.Entry<String, String> entry : backend.notifications.pushes.get(device).get(index).entrySet()) {
            message.putString(entry.getKey(), entry.getValue());
        }
        return message;
    }
}
