/*
 * Tests the chat screen of one two-person conversation under Robolectric against an in-process
 * backend, and exposes open, shown and send as static helpers that AmisChatFragmentTest also uses.
 * open walks from the top screen through the discussions list to a row and waits for a given text,
 * so callers must pass a text the conversation already shows or the wait cannot succeed. Each test
 * posts messages on the backend, reaches the chat through open, then acts on the screen and checks
 * both the texts shown and the backend's message list.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;
import backend.Chat;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A conversation: its messages, older ones, sending, deleting, and the other side's arriving live. */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {
    private Backend backend;
    private Backend.User jean, paul;
    private Chat.Conversation con;
    private MainActivity main;

    @Before
    public void setUp() {
        backend = Backend.start();
        jean = backend.addUser("jean@example.org", "x", "Jean", "Dupont");
        main = signIn(backend, "paul@example.org", "secret1");
        paul = backend.users.get("paul@example.org");
        // The conversation exists with no messages yet; each test posts its own before opening the
        // chat.
        con = backend.chat.conversationWith(Arrays.asList(jean, paul));
    }

    /** From the wall's floating menu to the discussions, then the conversation at that row. */
    static ChatFragment open(MainActivity main, int row, String text) {
        topScreen(main).getView().findViewById(R.id.action_discussion).performClick();
        ListView rows = topScreen(main).getView().findViewById(android.R.id.list);
        // The adapter must hold more entries than the row index before clicking; performItemClick
        // receives the same value as position and id, and no view.
        waitUntil("the conversations", () -> rows.getAdapter().getCount() > row);
        rows.performItemClick(null, row, row);
        ChatFragment chat = (ChatFragment) topScreen(main);
        waitUntil("the messages", () -> shown(chat).contains(text));
        return chat;
    }

    /** The texts of the messages shown. */
    static List<String> shown(ChatFragment chat) {
        // Reads whatever the message list currently shows, so callers wait on it rather than
        // expecting a sent message right away.
        return visibleTexts(chat.getView().findViewById(android.R.id.list));
    }

    /**
     * Types the text and taps send without waiting; callers wait on shown for the result.
     */
    static void send(ChatFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.comment_ediitext)).setText(text);
        chat.getView().findViewById(R.id.envoyer_tv).performClick();
    }

    @Test
    public void aMessageIsSentAndTheAnswerArrivesLive() throws Exception {
        backend.chat.post(con, jean, "Bonjour Paul");
        ChatFragment chat = open(main, 2, "Bonjour Paul");

        send(chat, "On chasse samedi ?");
        waitUntil("the message sent", () -> shown(chat).contains("On chasse samedi ?"));
        // A successful send empties the input, and the text becomes the conversation's second
        // message after the one posted before opening.
        assertEquals("", ((EditText) chat.getView().findViewById(R.id.comment_ediitext)).getText().toString());
        assertEquals("On chasse samedi ?", con.messages.get(1).content);

        // Messages from the other side only arrive live once the app has joined the room, so the
        // answer is posted after this wait.
        waitUntil("the room joined", () -> backend.chat.inRoom(paul, con));
        backend.chat.post(con, jean, "Oui, à 8h");
        waitUntil("the live message", () -> shown(chat).contains("Oui, à 8h"));
    }

    @Test
    public void pullingDownLoadsOlderMessages() throws Exception {
        for (int i = 1; i <= 12; i++) {
            backend.chat.post(con, jean, "Message " + i);
        }
        ChatFragment chat = open(main, 2, "Message 12");
        ListView list = chat.getView().findViewById(android.R.id.list);
        // The first load gives the adapter one entry beyond the Chat.PAGE newest messages; once
        // the older ones arrive it holds all twelve plus that entry, which makes 13.
        assertEquals(1 + Chat.PAGE, list.getAdapter().getCount());

        // Scrolls up half a screen at a time until the first row sits fully at the top, so the
        // list is at its start before the pull.
        while (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0) {
            list.scrollListBy(-list.getHeight() / 2);
        }
        View pull = chat.getView().findViewById(R.id.discussionListView);
        long t = SystemClock.uptimeMillis();
        // A synthetic drag at x 100 from y 50 down to y 400, all with one timestamp: down, two
        // moves, then up, dispatched to the view holding the list.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 80},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        waitUntil("the older messages", () -> list.getAdapter().getCount() == 13);
        assertTrue(visibleTexts(list).contains("Message 1"));
        // The older page is asked for with reverse=1 and an offset of 10, the number of messages
        // already loaded.
        assertTrue(backend.log.contains("GET /api/v1/conversation/messages?conversationId=" + con.id
                + "&reverse=1&offset=10"));
    }

    @Test
    public void anOwnMessageIsDeletedAndARefusedOneStaysTyped() throws Exception {
        backend.chat.post(con, jean, "Bonjour Paul");
        backend.chat.post(con, paul, "Message en trop");
        ChatFragment chat = open(main, 2, "Message en trop");
        ListView list = chat.getView().findViewById(android.R.id.list);
        // Only rows of the user's own messages show my_layout, so the loop taps delete on those;
        // here that is the single message sent by the signed-in user.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.my_layout) != null
                    && list.getChildAt(i).findViewById(R.id.my_layout).getVisibility() == View.VISIBLE) {
                list.getChildAt(i).findViewById(R.id.delete).performClick();
            }
        }
        // Confirms the deletion in the dialog that the delete tap opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the message gone", () -> !shown(chat).contains("Message en trop"));
        assertEquals(1, con.messages.size());

        // Removing the conversation on the backend makes the next send fail; the test then expects
        // the error toast, the typed text still in the field and no new row in the list.
        backend.chat.conversations.remove(con.id);
        send(chat, "Tu es là ?");
        waitUntil("the refusal", () -> "Discussion introuvable".equals(ShadowToast.getTextOfLatestToast()));
        EditText field = chat.getView().findViewById(R.id.comment_ediitext);
        assertEquals("Tu es là ?", field.getText().toString());
        assertFalse(shown(chat).contains("Tu es là ?"));
    }
}
