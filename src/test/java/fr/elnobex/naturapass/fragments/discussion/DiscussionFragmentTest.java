/*
 * Tests the discussions overview reached through the toolbar menu, against an in-process backend
 * under Robolectric: its sections of latest private, group and hunt conversations, the row leading
 * to every conversation, the unread count kept in preferences, and the reactions to failed
 * requests. The helper discussions waits for an exact adapter count that includes the list's extra
 * rows, and the tests then click rows by adapter position, so those positions follow from the row
 * order that the first tests check. Each test builds its own backend state before opening the
 * screen.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import backend.Backend;
import backend.Chat;
import backend.Groups;
import backend.Hunts;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.common.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The conversations: the latest of each kind, all of them, and their unread count. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionFragmentTest {
    private Backend backend;
    private Backend.User paul, jean;
    private MainActivity main;

    @Before
    public void setUp() {
        backend = Backend.start();
        jean = backend.addUser("jean@example.org", "x", "Jean", "Dupont");
        main = signIn(backend, "paul@example.org", "secret1");
        paul = backend.users.get("paul@example.org");
    }

    /** The toolbar menu's Discussions; the list, once it holds that many rows (with the pull header) if any. */
    private ListView discussions(int rows) {
        // The options menu is built into a Robolectric fake menu so an item can be selected
        // without a toolbar; index 6 is the seventh item, so this depends on the menu's order.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.getItem(6));
        ListView list = topScreen(main).getView().findViewById(android.R.id.list);
        // A count of 0 skips the wait, for tests whose request fails and leaves the list without
        // rows.
        waitUntil("the conversations", () -> rows == 0 || list.getAdapter().getCount() == rows);
        return list;
    }

    private int unreadShown() {
        // Reads the unread count the app stored in preferences; -1 means nothing was stored.
        return PreferenceUtils.getInt("DISCUSSION_NOTIFY_COUNT", -1, main);
    }

    private long refreshes() {
        // Counts the conversation-list requests logged so far, reading the log while holding the
        // backend's lock.
        synchronized (backend) {
            return backend.log.stream().filter(call -> call.contains("v2/user/conversations")).count();
        }
    }

    @Test
    public void theConversationsShowTheirLastMessageAndOpeningOneMarksItRead() throws Exception {
        Backend.User luc = backend.addUser("luc@example.org", "x", "Luc", "Petit");
        Chat.Conversation two = backend.chat.conversationWith(Arrays.asList(jean, paul));
        backend.chat.post(two, jean, "Bonjour Paul");
        Chat.Conversation three = backend.chat.conversationWith(Arrays.asList(paul, jean, luc));
        backend.chat.post(three, paul, "Qui vient samedi ?");
        backend.chat.post(three, luc, "Moi");

        // Five entries: the header, the section title, the two conversations with the newest
        // first, and the row leading to all of them; the group conversation is named after its
        // last sender plus the count of other members besides the signed-in user.
        ListView list = discussions(5);
        String shown = String.join("|", visibleTexts(list));
        assertTrue(shown, shown.matches("Discussions\\|.*\\|Luc et 1 autre\\|Moi\\|.*\\|Jean Dupont\\|Bonjour Paul\\|Voir toutes les discussions"));
        // Two unread: the friend's greeting in the first conversation and the last reply in the
        // other, since the signed-in user's own message does not count.
        assertEquals(2, unreadShown());

        // Position 3 is the two-person conversation; opening it clears its unread message, so the
        // stored count falls from 2 to 1 while the other conversation keeps its one.
        list.performItemClick(null, 3, 3);
        waitUntil("the chat", () -> visibleTexts(topScreen(main).getView()).contains("Bonjour Paul"));
        waitUntil("the conversation read", () -> unreadShown() == 1);
        assertEquals(0, (int) two.unread.get(paul.id));
        assertEquals(1, (int) three.unread.get(paul.id));
    }

    /** A message with a backslash not starting an escape (a Windows path) shows as written, in the list and in the chat. */
    @Test
    public void aMessageWithAWindowsPathShowsAsWritten() throws Exception {
        // The Java literal holds single backslashes at run time, so the text contains sequences
        // that look like escapes but are not.
        String path = "Le plan est dans C:\\users\\jean";
        backend.chat.post(backend.chat.conversationWith(Arrays.asList(jean, paul)), jean, path);

        // Four entries: header, title, the single conversation and the row leading to all;
        // position 2 is the conversation.
        ListView list = discussions(4);
        assertTrue(visibleTexts(list).toString(), visibleTexts(list).contains(path));
        list.performItemClick(null, 2, 2);
        waitUntil("the chat", () -> topScreen(main) instanceof ChatFragment
                && visibleTexts(topScreen(main).getView()).contains(path));
    }

    @Test
    public void seeAllListsEveryConversationWithItsMembers() throws Exception {
        for (int i = 1; i <= 6; i++) {
            Backend.User friend = backend.addUser("ami" + i + "@example.org", "x", "Ami" + i, "Martin");
            backend.chat.post(backend.chat.conversationWith(Arrays.asList(paul, friend)), friend, "Salut " + i);
        }
        // With six conversations the overview holds eight entries, the last being the row leading
        // to every conversation, clicked here at position 7.
        ListView list = discussions(8);
        list.performItemClick(null, 7, 7);
        DiscussionDetailFragment all = (DiscussionDetailFragment) topScreen(main);
        ListView rows = all.getView().findViewById(android.R.id.list);
        // The full list holds the six conversations plus one more entry, newest first, so position
        // 6 below is the oldest conversation.
        waitUntil("every conversation", () -> rows.getAdapter().getCount() == 7);
        assertTrue(visibleTexts(rows).containsAll(Arrays.asList("Ami6 Martin", "Salut 6", "Ami5 Martin", "Salut 5")));

        rows.performItemClick(null, 6, 6);
        waitUntil("the oldest conversation", () -> visibleTexts(topScreen(main).getView()).contains("Salut 1"));
    }

    /** A server error while all the conversations refresh leaves those kept from the last visit shown. */
    @Test
    public void seeAllKeepsTheConversationsShownWhenTheServerFails() throws Exception {
        backend.chat.post(backend.chat.conversationWith(Arrays.asList(jean, paul)), jean, "Bonjour Paul");
        // The first visit to the full list loads the conversation so it is kept for the next
        // visit; back then returns to the overview.
        ListView list = discussions(4);
        list.performItemClick(null, 3, 3);
        ListView first = topScreen(main).getView().findViewById(android.R.id.list);
        waitUntil("every conversation", () -> first.getAdapter().getCount() == 2);
        main.onBackPressed();

        // From here the backend answers with a server error, so the second visit's refresh fails.
        backend.forcedCode = 500;
        list.performItemClick(null, 3, 3);
        DiscussionDetailFragment all = (DiscussionDetailFragment) topScreen(main);
        // Waits until two conversation-list requests are logged and no AsyncTask is running, so
        // the failed refresh has been fully handled before the checks.
        waitUntil("the refresh failed", () -> refreshes() == 2
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // The list area stays visible and still shows the message kept from the first visit.
        assertEquals(View.VISIBLE, all.getView().findViewById(R.id.discussion).getVisibility());
        assertTrue(visibleTexts(all.getView()).contains("Bonjour Paul"));
    }

    @Test
    public void groupAndHuntDiscussionsShowTheirLastMessageAndOpenTheirChat() throws Exception {
        Groups.Group group = backend.groups.addGroup(jean, "Les Bécasses", 0);
        backend.groups.join(group, paul, Groups.MEMBER);
        backend.groups.say(group, jean, "Rendez-vous à 8h");
        Hunts.Hunt hunt = backend.hunts.add(jean, "Battue du bois", 0, 3, 4);
        backend.hunts.join(hunt, paul, Hunts.MEMBER);
        backend.hunts.message(hunt, jean, "Prenez vos gilets");

        // Seven entries, with a group section then a hunt section, each titled and followed by its
        // conversation and last message.
        ListView list = discussions(7);
        String shown = String.join("|", visibleTexts(list));
        assertTrue(shown, shown.matches("Discussions de groupes\\|.*\\|Les Bécasses\\|Rendez-vous à 8h\\|.*"
                + "Discussions de chasses\\|.*\\|Battue du bois\\|Prenez vos gilets\\|.*"));
        // Position 2 is the group; after going back, position 6 opens the hunt discussions list,
        // whose position 1 is the hunt's chat.
        list.performItemClick(null, 2, 2);
        waitUntil("the group chat", () -> topScreen(main) instanceof GroupChatFragment
                && visibleTexts(topScreen(main).getView()).contains("Rendez-vous à 8h"));

        main.onBackPressed();
        list.performItemClick(null, 6, 6);
        ListView rows = topScreen(main).getView().findViewById(android.R.id.list);
        waitUntil("the hunt discussions", () -> rows.getAdapter().getCount() == 2);
        rows.performItemClick(null, 1, 1);
        waitUntil("the hunt chat", () -> topScreen(main) instanceof ChasseDiscussionFragment
                && visibleTexts(topScreen(main).getView()).contains("Prenez vos gilets"));
    }

    @Test
    public void anExpiredSessionReturnsToTheSignInScreen() {
        // With no sessions on the backend the request is refused, so the app must start the
        // sign-in screen and clear its stored session ID.
        backend.sessions.clear();
        discussions(0);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertNull(PreferenceManager.getSessionID(main));
    }

    @Test
    public void maintenanceShowsItsScreen() {
        // A 503 answer from the backend must start the maintenance screen instead.
        backend.forcedCode = 503;
        discussions(0);
        assertEquals(MaintenanceActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
