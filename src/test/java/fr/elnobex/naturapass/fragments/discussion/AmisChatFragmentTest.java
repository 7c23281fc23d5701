/*
 * Drives the new-discussion flow under Robolectric against an in-process backend: each test signs
 * in a user with two friends, opens the people picker from the discussions screen, picks a row and
 * sends a message through the chat screen. The assertions read the backend's conversations,
 * members and messages directly, so the screens and the server state are checked together. The
 * helpers people and pick must run in that order, because pick clicks the next button on the
 * screen that people opened. Sending and reading messages reuse the static helpers of
 * ChatFragmentTest.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import backend.Backend;
import backend.Chat;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A new discussion: friends or found users picked, then the first message. */
@RunWith(RobolectricTestRunner.class)
public class AmisChatFragmentTest {
    private Backend backend;
    /**
     * paul is the signed-in account; the other two are befriended with it in setUp, so in these
     * tests the picker first lists exactly two people.
     */
    private Backend.User paul, jean, luc;
    private MainActivity main;

    @Before
    public void setUp() {
        backend = Backend.start();
        jean = backend.addUser("jean@example.org", "x", "Jean", "Dupont");
        luc = backend.addUser("luc@example.org", "x", "Luc", "Petit");
        main = signIn(backend, "paul@example.org", "secret1");
        // The signed-in account is looked up by its address only after signIn returns, because the
        // befriending below needs that user object.
        paul = backend.users.get("paul@example.org");
        // Both friendships exist before any screen asks for friends, so the picker opened by
        // people(2) can reach its count of two.
        backend.friends.befriend(paul, jean);
        backend.friends.befriend(paul, luc);
    }

    /** The new discussion button of the discussions; the screen once it lists that many people. */
    private RecyclerView people(int count) {
        // Clicks the add button of whatever screen is on top, so callers must already be on the
        // discussions list; the wait keeps later reads of the adapter from running before its rows
        // are loaded.
        topScreen(main).getView().findViewById(R.id.btn_add_new_chat).performClick();
        RecyclerView list = topScreen(main).getView().findViewById(R.id.lst_amis_chat);
        waitUntil("the friends", () -> list.getAdapter().getItemCount() == count);
        return list;
    }

    /** Picks the person at that row and goes on to the chat. */
    private ChatFragment pick(RecyclerView list, int row) {
        // A row's view holder only exists once the RecyclerView has laid that row out, so the
        // click waits for it; the next button then replaces the top screen, and the cast expects a
        // ChatFragment there.
        waitUntil("the rows", () -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        topScreen(main).getView().findViewById(R.id.btn_suivant).performClick();
        return (ChatFragment) topScreen(main);
    }

    @Test
    public void aDiscussionWithAFriendStartsWithTheFirstMessage() {
        // The wall's discussion action leads to the discussions list, from which people opens the
        // picker.
        topScreen(main).getView().findViewById(R.id.action_discussion).performClick();
        RecyclerView list = people(2);
        // containsAll ignores order, so this passes whichever friend is listed first.
        assertTrue(visibleTexts(list).containsAll(Arrays.asList("Jean Dupont", "Luc Petit")));
        ChatFragment chat = pick(list, 0);

        ChatFragmentTest.send(chat, "Salut Jean");
        waitUntil("the message", () -> ChatFragmentTest.shown(chat).contains("Salut Jean"));
        // No conversation existed before this send, so the first value in the map is the one the
        // message created, with the signed-in user first and the picked friend second.
        Chat.Conversation con = backend.chat.conversations.values().iterator().next();
        assertEquals(Arrays.asList(paul, jean), con.members);
        assertEquals("Salut Jean", con.messages.get(0).content);
        // After the first message the app must also have joined the new conversation's live room
        // on the backend.
        waitUntil("the room joined", () -> backend.chat.inRoom(paul, con));
    }

    @Test
    public void aFriendAlreadyTalkedToContinuesThatConversation() throws Exception {
        Chat.Conversation con = backend.chat.conversationWith(Arrays.asList(jean, paul));
        backend.chat.post(con, jean, "Bonjour Paul");
        // Opening the existing conversation at row 2 of the discussions list and pressing back
        // returns to that list, where people(2) can open the picker.
        ChatFragmentTest.open(main, 2, "Bonjour Paul").getView().findViewById(R.id.btn_back).performClick();
        ChatFragment chat = pick(people(2), 0);
        waitUntil("the earlier messages", () -> ChatFragmentTest.shown(chat).contains("Bonjour Paul"));

        ChatFragmentTest.send(chat, "Tu viens ?");
        waitUntil("the message", () -> ChatFragmentTest.shown(chat).contains("Tu viens ?"));
        // Still a single conversation holding two messages: picking a friend already talked to
        // reuses that conversation rather than creating another.
        assertEquals(1, backend.chat.conversations.size());
        assertEquals(2, con.messages.size());
    }

    @Test
    public void aLiveMessageOfAnotherConversationLeavesANewOneWithItsFriend() throws Exception {
        Chat.Conversation con = backend.chat.conversationWith(Arrays.asList(jean, paul));
        backend.chat.post(con, jean, "Bonjour Paul");
        ChatFragmentTest.open(main, 2, "Bonjour Paul").getView().findViewById(R.id.btn_back).performClick();
        // The live message posted below can only reach the app once it is in that conversation's
        // room.
        waitUntil("the room joined", () -> backend.chat.inRoom(paul, con));
        // Row 1 is the second friend, with whom no conversation exists yet.
        ChatFragment chat = pick(people(2), 1);
        AtomicInteger arrived = new AtomicInteger();
        // Counts incoming chat events on the app's socket, so the test knows the other
        // conversation's message has arrived before it sends in the new one.
        main.getSocketIO().on("npevent-chat-message:incoming", args -> arrived.incrementAndGet());
        backend.chat.post(con, jean, "Tu viens ?");
        waitUntil("the live message", () -> arrived.get() == 1);

        ChatFragmentTest.send(chat, "Salut Luc");
        waitUntil("the message", () -> ChatFragmentTest.shown(chat).contains("Salut Luc"));
        ChatFragmentTest.send(chat, "Tu es là ?");
        waitUntil("the second message", () -> ChatFragmentTest.shown(chat).contains("Tu es là ?"));
        // The live message belongs to the earlier conversation and must not show here; that
        // conversation stays at two messages and the new one holds the two sent on this screen.
        assertFalse(ChatFragmentTest.shown(chat).contains("Tu viens ?"));
        assertEquals(2, con.messages.size());
        assertEquals(2, backend.chat.conversationWith(Arrays.asList(paul, luc)).messages.size());
    }

    @Test
    public void theSearchWantsFourLettersAndFindsOtherUsers() {
        // This user is not a friend, so only the search can list them.
        backend.addUser("marie@example.org", "x", "Marie", "Dupont");
        topScreen(main).getView().findViewById(R.id.action_discussion).performClick();
        RecyclerView list = people(2);
        EditText search = topScreen(main).getView().findViewById(R.id.et_search);
        // Three letters gets the minimum-letter toast instead of a search; six letters then
        // searches the backend.
        search.setText("Dup");
        topScreen(main).getView().findViewById(R.id.icon_search).performClick();
        assertEquals(main.getString(R.string.search_input_min_letter), ShadowToast.getTextOfLatestToast());

        search.setText("Dupont");
        topScreen(main).getView().findViewById(R.id.icon_search).performClick();
        waitUntil("the users found", () -> visibleTexts(list).contains("Marie Dupont"));
        // After the search the list holds exactly the friend whose surname matches, followed by
        // the user found; the friend who does not match is gone.
        assertEquals(Arrays.asList("Jean Dupont", "Marie Dupont"), visibleTexts(list));
        assertTrue(backend.log.contains("GET /api/users/search?q=Dupont"));
    }
}
