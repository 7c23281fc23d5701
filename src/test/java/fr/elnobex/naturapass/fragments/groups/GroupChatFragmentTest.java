/*
 * Exercises a group's discussion against a simulated backend. setUp creates a group owned by
 * another user, adds the signed-in user as a member, and posts one message from each. chat() opens
 * the discussion and waits for the first message; send() types a text and taps send. The tests
 * cover listing and sending, a message written offline and synced later, and live delivery of
 * messages and rights changes through the chat room. They also cover deleting a message after
 * confirmation, a server refusal when writing is restricted, and a discussion hidden or read-only
 * depending on the group's flags.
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
import fr.elnobex.naturapass.syncadapter.SyncDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.fragments.groups.GroupTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A group's discussion: its messages, sending, deleting mine, who may write and read. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatFragmentTest {
    private Backend backend;
    private MainActivity main;
    private User paul, anne;
    private Groups.Group doubs;

    @Before
    public void setUp() {
        backend = Backend.start();
        main = signIn(backend);
        paul = backend.users.get(PAUL);
        anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        doubs = backend.groups.addGroup(anne, "Battue du Doubs", 2);
        backend.groups.join(doubs, paul, Groups.MEMBER);
        backend.groups.say(doubs, anne, "Rendez-vous à 7h");
        backend.groups.say(doubs, paul, "J'apporte le café");
    }

    /**
     * Waits on the owner's seeded message, so the list has loaded before the caller reads it.
     */
    private GroupChatFragment chat() {
        openGroup(main, "Battue du Doubs");
        click(main, R.id.btn_group_chat);
        return waitFor(main, GroupChatFragment.class, "Rendez-vous à 7h");
    }

    /**
     * Types into the input and taps send. The caller waits for whatever result it expects.
     */
    private void send(GroupChatFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.comment_ediitext)).setText(text);
        click(main, R.id.envoyer_tv);
    }

    @Test
    public void theDiscussionListsTheMessagesAndSendsMine() {
        GroupChatFragment chat = chat();
        assertTrue(texts(chat.getView()).contains("Anne Durand"));
        assertTrue(texts(chat.getView()).contains("J'apporte le café"));
        send(chat, "Je serai là");
        ListView list = list(chat.getView(), R.id.discussionListView);
        AppDriver.waitUntil("my message shown", () -> texts(laidOut(list)).contains("Je serai là"));
        // The new message is the third on the backend and is owned by the signed-in user.
        assertEquals(3, doubs.messages.size());
        assertEquals(paul, doubs.messages.get(2).owner);
        // A successful send clears the input.
        assertEquals("", ((EditText) chat.getView().findViewById(R.id.comment_ediitext)).getText().toString());
    }

    @Test
    public void aFirstMessageWrittenOfflineDoesNotCrashTheAppOnLeavingAndIsSentOnceOnline() {
        openGroup(main, "Battue du Doubs");
        // Connectivity is cut after the wall opens but before the discussion, so the discussion
        // itself is opened offline.
        fr.elnobex.naturapass.fragments.mur.MurFragmentTest.online(main, false);
        click(main, R.id.btn_group_chat);
        // Waits on the fragment class rather than a message text, since this test never checks
        // that the list loads offline.
        AppDriver.waitUntil("the discussion", () -> topScreen(main) instanceof GroupChatFragment);
        GroupChatFragment chat = (GroupChatFragment) topScreen(main);
        send(chat, "Je serai là");
        // The unsent message must already show in the list while it is pending.
        AppDriver.waitUntil("my pending message shown", () -> texts(laidOut(list(chat.getView(), R.id.discussionListView))).contains("Je serai là"));
        // Leaving with a pending first message must land on the wall instead of failing.
        main.onBackPressed();
        AppDriver.waitUntil("the wall", () -> topScreen(main) instanceof GroupMurFragment);

        fr.elnobex.naturapass.fragments.mur.MurFragmentTest.online(main, true);
        // After connectivity returns, a sync run delivers the pending message, which then becomes
        // the backend's latest.
        SyncDriver.sync(main);
        assertEquals("Je serai là", doubs.messages.get(doubs.messages.size() - 1).content);
    }

    @Test
    public void anotherMembersMessageAndTheAdminsChangesArriveLive() throws Exception {
        GroupChatFragment chat = chat();
        // Waits until the app has joined the room named group- plus the id. Without that, the
        // message posted next could be pushed before anyone listens.
        AppDriver.waitUntil("the group's room joined", () -> backend.chat.inRoom("group-" + doubs.id) > 0);
        backend.groups.say(doubs, anne, "Les chiens sont prêts");
        ListView list = list(chat.getView(), R.id.discussionListView);
        AppDriver.waitUntil("Anne's message shown", () -> texts(laidOut(list)).contains("Les chiens sont prêts"));
        // This rights change is pushed live. The open discussion must lock its input and show the
        // limit hint without reloading.
        backend.groups.allow(doubs, 1, 1, 0, 1);
        EditText input = chat.getView().findViewById(R.id.comment_ediitext);
        AppDriver.waitUntil("the input locked", () -> !input.isEnabled());
        assertEquals(main.getString(R.string.chasses_chat_hint_limit_chat), input.getHint().toString());

        main.onBackPressed();
        AppDriver.waitUntil("the wall", () -> topScreen(main) instanceof GroupMurFragment);
        // The wall's publish button starts visible, and a later rights change hides it. This shows
        // the wall reacts to live changes too.
        View publish = topScreen(main).getView().findViewById(R.id.action_publication);
        assertEquals(View.VISIBLE, publish.getVisibility());
        backend.groups.allow(doubs, 0, 1, 0, 1);
        AppDriver.waitUntil("the wall's publish button hidden", () -> publish.getVisibility() == View.GONE);
    }

    @Test
    public void myMessageIsDeletedAfterConfirming() {
        GroupChatFragment chat = chat();
        ListView list = list(chat.getView(), R.id.discussionListView);
        // Only the signed-in user's message is targeted; deletion asks for confirmation first.
        row(list, "J'apporte le café").findViewById(R.id.delete).performClick();
        assertTrue(AppDriver.latestDialogText().contains(main.getString(R.string.dis_delete_message)));
        answer(DialogInterface.BUTTON_POSITIVE);
        // After confirming, only the other member's message remains, both on the backend and in
        // the list.
        AppDriver.waitUntil("my message gone", () -> doubs.messages.size() == 1 && !texts(laidOut(list)).contains("J'apporte le café"));
    }

    @Test
    public void whenOnlyAdminsMayWriteTheServersRefusalLocksTheInput() {
        GroupChatFragment chat = chat();
        // The limit is set on the backend after the screen loaded, so the app still offers writing
        // and only the server's refusal can lock the input.
        doubs.allowAddChat = 0;
        send(chat, "Je serai là");
        AppDriver.waitUntil("the refusal", () -> main.getString(R.string.chasse_discussion_limit_chat).equals(ShadowToast.getTextOfLatestToast()));
        EditText input = chat.getView().findViewById(R.id.comment_ediitext);
        assertFalse(input.isEnabled());
        assertEquals(main.getString(R.string.chasses_chat_hint_limit_chat), input.getHint().toString());
        // The refused message was not stored, so the count stays at the two seeded messages.
        assertEquals(2, doubs.messages.size());
    }

    @Test
    public void aMemberNeitherWritesNorReadsWhenTheGroupSaysSo() {
        // Set before any screen opens, so the discussion opened later starts read-only.
        doubs.allowAddChat = 0;
        Groups.Group closed = backend.groups.addGroup(anne, "Cercle fermé", 2);
        // A group whose allowShowChat is 0; its wall must hide the discussion button entirely.
        closed.allowShowChat = 0;
        backend.groups.join(closed, paul, Groups.MEMBER);
        openGroup(main, "Cercle fermé");
        assertEquals(View.GONE, topScreen(main).getView().findViewById(R.id.btn_group_chat).getVisibility());

        // Returns to the dashboard so chat() can open the other group from the start.
        main.returnToDashboard();
        GroupChatFragment chat = chat();
        assertFalse(chat.getView().findViewById(R.id.comment_ediitext).isEnabled());
    }
}
