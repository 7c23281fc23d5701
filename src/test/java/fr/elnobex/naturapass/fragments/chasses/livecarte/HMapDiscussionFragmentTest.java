/*
 * Tests the discussion screen of a hunt in progress, opened from a chat push. The first test
 * follows one message each way: one arrives live from anne and one is typed and sent by paul.
 * Then, with the network off, a message is kept on screen, a sync is requested for the account,
 * and SyncDriver later delivers it. The second test turns chat off on the backend's hunt, then
 * checks the refusal toast, the local HuntDB record and the disabled field on the live map.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import backend.Backend;
import backend.Hunts;
import backend.Hunts.Hunt;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.carte.MapDriver;
import fr.elnobex.naturapass.syncadapter.SyncDriver;
import fr.elnobex.naturapass.syncadapter.accounts.GenericAccountService;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.openHunts;
import static fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragmentTest.openFromPush;
import static fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragmentTest.waitForScreen;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The live discussion of a hunt in progress: received live, sent, and kept pending offline until the sync sends it. */
@RunWith(RobolectricTestRunner.class)
public class HMapDiscussionFragmentTest {

    @Test
    public void messagesArriveLiveAreSentAndAnOfflineOneIsSentByTheSync() throws Exception {
        Backend backend = MapDriver.start();
        signIn(backend, "paul@example.org", "secret1");
        Backend.User anne = backend.addUser("anne@example.org", "x", "Anne", "Roux");
        // Start -1 and end 1 make a hunt that is running now, which the live screens need.
        Hunt hunt = backend.hunts.add(anne, "Battue du matin", 2, -1, 1);
        backend.hunts.join(hunt, backend.users.get("paul@example.org"), Hunts.MEMBER);
        backend.hunts.message(hunt, anne, "Rendez-vous au relais");
        // The chat push type opens the app straight on the discussion rather than on the map.
        MainActivity main = openFromPush(hunt, "live.hunt.chat");
        Fragment chat = waitForScreen(main, HMapDiscussionFragment.class, "Rendez-vous au relais");

        // Both the live map and the discussion join the room named lounge-<hunt id>, so the count
        // must reach 2 before a live message can reach them.
        waitUntil("the map and the discussion in the hunt's room", () -> backend.chat.inRoom("lounge-" + hunt.id) == 2);
        backend.hunts.message(hunt, anne, "Sanglier vers la route");
        waitUntil("the live message", () -> visibleTexts(chat.getView()).contains("Sanglier vers la route"));

        EditText field = chat.getView().findViewById(R.id.comment_ediitext);
        field.setText("J'arrive");
        chat.getView().findViewById(R.id.btn_messenger_send).performClick();
        // One message was seeded and one came live, so the sent one is the third, at index 2.
        waitUntil("the message sent", () -> hunt.messages.size() == 3);
        assertEquals("J'arrive", hunt.messages.get(2).getString("content"));
        waitUntil("the sent message shown", () -> visibleTexts(chat.getView()).contains("J'arrive"));

        // online is a helper from MurFragmentTest; false cuts the network for the sends that
        // follow.
        online(main, false);
        field.setText("Je suis en retard");
        chat.getView().findViewById(R.id.btn_messenger_send).performClick();
        assertEquals(main.getString(R.string.send_message_without_network), ShadowToast.getTextOfLatestToast());
        waitUntil("the pending message shown", () -> visibleTexts(chat.getView()).contains("Je suis en retard"));
        // Offline, the backend still has only the three messages: the new one is shown but not yet
        // sent.
        assertEquals(3, hunt.messages.size());
        // Sending offline asks the sync framework for a sync of paul's account at the publication
        // authority, as the request count shows.
        assertTrue(ShadowContentResolver.getStatus(GenericAccountService.GetAccount("paul@example.org"),
                PublishcationEntry.CONTENT_AUTHORITY).syncRequests > 0);

        online(main, true);
        // Running the sync by hand sends the pending message, which becomes the fourth (index 3).
        SyncDriver.sync(main);
        assertEquals("Je suis en retard", hunt.messages.get(3).getString("content"));
    }

    @Test
    public void whenTheHuntKeepsTheChatToItsAdministratorsTheMapLocksItAndAMessageIsRefused() throws Exception {
        Backend backend = MapDriver.start();
        MainActivity first = signIn(backend, "paul@example.org", "secret1");
        Hunt hunt = backend.hunts.add(backend.addUser("anne@example.org", "x", "Anne", "Roux"), "Battue du matin", 2, -1, 1);
        backend.hunts.join(hunt, backend.users.get("paul@example.org"), Hunts.MEMBER);
        // Set on the backend's hunt before the app loads it, so the app sees chat as closed to
        // non-administrators.
        hunt.allowAddChat = 0;
        // Listing the hunts once in the first activity makes the app fetch this hunt before the
        // push opens it again.
        openHunts(first, "Battue du matin");
        MainActivity main = openFromPush(hunt, "live.hunt.chat");
        Fragment chat = waitForScreen(main, HMapDiscussionFragment.class, "Battue du matin");
        ((EditText) chat.getView().findViewById(R.id.comment_ediitext)).setText("J'arrive");
        chat.getView().findViewById(R.id.btn_messenger_send).performClick();
        waitUntil("the refusal", () -> main.getString(R.string.chasse_discussion_limit_chat).equals(ShadowToast.getTextOfLatestToast()));
        // The refusal happens without any message reaching the backend.
        assertTrue(hunt.messages.isEmpty());
        // The hunt record in the local HuntDB holds 1 for getAllowAdd after the refusal.
        assertEquals(1, HuntDB.getInstance().get(hunt.id).getAllowAdd());

        main.onBackPressed();
        // Going back lands on the live map, whose own message field is disabled and shows the
        // limited-chat hint.
        EditText field = waitForScreen(main, HMapFragment.class, null).getView().findViewById(R.id.comment_ediitext);
        assertFalse(field.isEnabled());
        assertEquals(main.getString(R.string.chasses_chat_hint_limit_chat), field.getHint().toString());
    }
}
