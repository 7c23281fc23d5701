/*
 * Drives the signed-in app against a Backend started by each test: it opens the notifications
 * screen from the main menu and checks the server side (unread counts, pushes, request log)
 * against the phone side (the notification_count preference, NotificationDB, the screen on top).
 * Each test seeds users and notifications on the backend first, then polls with waitUntil because
 * loads run on AsyncTask threads. Rows are reached by adapter position, where the notifications
 * start at position 1, so n notifications give an adapter count of n + 1.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import backend.Backend;

import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.NotificationDB;
import fr.elnobex.naturapass.fragments.AcceptInvitationChasseGroup;
import fr.elnobex.naturapass.fragments.FriendRequestFragment;
import fr.elnobex.naturapass.fragments.Friendly;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.discussion.ChatFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The notifications list: unread count, a tap marks one read and opens what it is about, mark all read. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    @Test
    public void theListShowsTheUnreadCountAndATapOpensTheRequestAndMarksItRead() throws Exception {
        Backend backend = Backend.start();
        final MainActivity main = AppDriver.signIn(backend, "paul@example.org", "secret1");
        Backend.User paul = backend.users.get("paul@example.org");
        Backend.User anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        backend.notifications.add(paul, anne, "publication.liked", "7", "Anne aime votre publication");
        backend.notifications.add(paul, anne, "user.friendship.asked", String.valueOf(anne.id), "Anne vous demande en ami");

        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // The fifth menu item opens the notifications screen, as the cast on the next line
        // requires.
        main.onOptionsItemSelected(menu.getItem(4));
        NotificationFragment screen = (NotificationFragment) topScreen(main);
        final ListView list = ((PullToRefreshListView) screen.getView().findViewById(R.id.notification_listview))
                .getRefreshableView();
        // The adapter holds one row more than there are notifications, so the two seeded
        // notifications give a count of 3.
        waitUntil("two notifications", () -> list.getAdapter().getCount() == 3);
        assertTrue(AppDriver.visibleTexts(list).contains("Anne vous demande en ami"));
        // Both seeded notifications are unread, so the locally stored count must reach 2 once the
        // load is done.
        waitUntil("the unread count", () -> PreferenceUtils.getInt("notification_count", 0, main) == 2);

        // Position 1 must hold the friend request: the test then expects FriendRequestFragment,
        // and the unread count drops from 2 to 1 on both the server and the phone.
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitUntil("the friend requests", () -> topScreen(main) instanceof FriendRequestFragment);
        assertEquals(1, backend.notifications.unread(paul));
        assertEquals(1, PreferenceUtils.getInt("notification_count", 0, main));

        // Reopens the notifications screen, because the tap moved to the friend requests;
        // mark_all_read is then taken from the fresh screen.
        main.onOptionsItemSelected(menu.getItem(4));
        View markAll = topScreen(main).getView().findViewById(R.id.mark_all_read);
        MurFragmentTest.online(main, false);
        // While offline the click only shows the no_internet toast, so the server still has 1
        // unread.
        markAll.performClick();
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(1, backend.notifications.unread(paul));
        MurFragmentTest.online(main, true);
        markAll.performClick();
        // Both sides must agree, with 0 unread on the server and 0 in the notification_count
        // preference.
        waitUntil("all read", () -> backend.notifications.unread(paul) == 0
                && PreferenceUtils.getInt("notification_count", 0, main) == 0);
    }

    @Test
    public void anotherUsersFriendRequestIsListedAndPushedToTheSignedInDevice() throws Exception {
        Backend backend = Backend.start();
        // The token is stored before signing in, and the push lookup below reads the backend's
        // pushes by this same token.
        PreferenceManager.setDeviceToken("paul-phone-0123456789", RuntimeEnvironment.getApplication());
        MainActivity main = AppDriver.signIn(backend, "paul@example.org", "secret1");
        Backend.User paul = backend.users.get("paul@example.org");
        Backend.User anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        // Anne asks through the API herself, so the backend builds the notification and its text
        // uses her full name.
        Friendly.call(backend, anne, "POST", "users/" + paul.id + "/friendship/ask");
        ListView list = ((PullToRefreshListView) Friendly.menu(main, R.string.menu_notifications).getView()
                .findViewById(R.id.notification_listview)).getRefreshableView();
        waitUntil("the request", () -> AppDriver.visibleTexts(list).contains("Anne Durand vous demande en ami"));
        // The first push sent to Paul's token must carry the notification type and Anne's id as
        // object_id.
        Map<String, String> push = backend.notifications.pushes.get("paul-phone-0123456789").get(0);
        assertEquals(Arrays.asList("user.friendship.asked", String.valueOf(anne.id)), Arrays.asList(push.get("type"), push.get("object_id")));
    }

    /** Each kind of notification, tapped in the list, opens what it is about through MainActivity.navigateView. */
    @Test
    public void eachKindOpensItsScreen() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = AppDriver.signIn(backend, "paul@example.org", "secret1");
        Backend.User paul = backend.users.get("paul@example.org");
        Backend.User anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        // The ids of these created objects become the notification object ids, so each tap has
        // something real to open.
        String pub = String.valueOf(backend.publications.add(anne, "Un beau brocard", null, null).id);
        backend.chat.post(backend.chat.conversationWith(Arrays.asList(anne, paul)), anne, "Rendez-vous à 7 h");
        String con = String.valueOf(backend.chat.conversationWith(Arrays.asList(anne, paul)).id);
        String group = String.valueOf(backend.groups.addGroup(anne, "Bécasses", 0).id);
        String hunt = String.valueOf(backend.hunts.add(anne, "Battue du 12", 0, 1, 2).id);
        // Each row holds the type, the object id, a text that identifies its list row, and a text
        // the opened screen must show (null to skip that check).
        String[][] kinds = {{"publication.commented", pub, "a commenté", "Un beau brocard"},
                {"user.friendship.asked", String.valueOf(anne.id), "vous demande en ami", null},
                {"group.join.invited", group, "vous invite dans Bécasses", "Anne Durand vous invite à rejoindre le groupe Bécasses."},
                {"lounge.join.invited", hunt, "vous invite à la battue", "Accepter"},
                {"chat.new_message", con, "vous a écrit", "Rendez-vous à 7 h"}};
        // Parallel to kinds by index: screens[i] is the fragment that the tap on kinds[i] must
        // bring on top.
        Class<?>[] screens = {PostDetaiFragment.class, FriendRequestFragment.class, AcceptInvitationChasseGroup.class,
                AcceptInvitationChasseGroup.class, ChatFragment.class};
        for (String[] kind : kinds) {
            backend.notifications.add(paul, anne, kind[0], kind[1], kind[2]);
        }
        for (int i = 0; i < kinds.length; i++) {
            // The list is reopened on each round because the previous tap navigated away from it.
            ListView list = ((PullToRefreshListView) Friendly.menu(main, R.string.menu_notifications).getView()
                    .findViewById(R.id.notification_listview)).getRefreshableView();
            // Five notifications plus the extra row give 6.
            waitUntil("the list", () -> list.getAdapter().getCount() == kinds.length + 1);
            int row = 1; // the row of this kind (those of the same second may come in any order from the cache)
            // Renders each adapter position off-screen and joins its texts, stopping at the first
            // row whose text contains this kind's identifying fragment.
            while (!String.join(" ", AppDriver.visibleTexts(list.getAdapter().getView(row, null, list))).contains(kinds[i][2])) {
                row++;
            }
            // Taps by position alone; no child view is passed.
            list.performItemClick(null, row, 0);
            Class<?> screen = screens[i];
            waitUntil(kinds[i][0], () -> screen.isInstance(topScreen(main)));
            if (kinds[i][3] != null) {
                Friendly.shows(main, kinds[i][3]);
            }
        }
        // Every one of the five taps marked its notification read.
        assertEquals(0, backend.notifications.unread(paul));
    }

    /** A load that fails (server error) keeps the unread count and the notifications kept on the phone. */
    @Test
    public void aFailedLoadKeepsTheUnreadCountAndTheKeptList() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = AppDriver.signIn(backend, "paul@example.org", "secret1");
        Backend.User paul = backend.users.get("paul@example.org");
        Backend.User anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        backend.notifications.add(paul, anne, "publication.liked", "7", "Anne aime votre publication");
        // The first load succeeds, so it fills the preference count and the local table with the
        // one notification.
        Friendly.menu(main, R.string.menu_notifications);
        waitUntil("the unread count and the kept list", () -> PreferenceUtils.getInt("notification_count", 0, main) == 1
                && NotificationDB.getInstance().getTotalRowsinTable() == 1);

        // From here the backend answers with a 500 server error.
        backend.forcedCode = 500;
        Fragment screen = Friendly.menu(main, R.string.menu_notifications);
        // The status request must be logged twice (the good load and the failed one) and no
        // AsyncTask may still be running, so the failed answer has been handled before the checks.
        // The log is read under the backend's lock.
        waitUntil("the failed load", () -> {
            synchronized (backend) {
                return backend.log.stream().filter(line -> line.startsWith("GET /api/v2/notification/all/status?limit=20")).count() == 2
                        && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
            }
        });
        topScreen(main);
        // After the failure, the count, the unread rows in NotificationDB and the shown text are
        // still those of the first load.
        assertEquals(1, PreferenceUtils.getInt("notification_count", 0, main));
        assertEquals(1, NotificationDB.getInstance().getNotReadedNotification().size());
        assertTrue(AppDriver.visibleTexts(screen.getView()).contains("Anne aime votre publication"));
    }

    /** A publication that loads while the app is away (its state saved) opens when the app comes back. */
    @Test
    public void aPublicationLoadedWhileTheAppIsAwayOpensWhenItComesBack() throws Exception {
        Backend backend = Backend.start();
        // A separate controller is built from the signed-in activity's intent, so the test can
        // pause, stop and restart this activity itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                AppDriver.signIn(backend, "paul@example.org", "secret1").getIntent()).setup();
        MainActivity main = controller.get();
        Backend.User anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        String pub = String.valueOf(backend.publications.add(anne, "Un beau brocard", null, null).id);
        synchronized (backend) { // the stand-in answers once the app is away
            // navigateView starts loading the publication. The activity is then paused, its state
            // saved and stopped, all while the backend's lock is held.
            main.navigateView("publication.liked", pub, null, null);
            controller.pause().saveInstanceState(new Bundle()).stop();
        }
        // Waits until the publication request is logged and every background task has finished, so
        // the answer came while the activity was stopped.
        waitUntil("the publication loaded while away", () -> {
            synchronized (backend) {
                return backend.log.toString().contains("GET /api/v2/publications/" + pub)
                        && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
            }
        });
        AppDriver.topScreen(main); // its answer reaches the stopped screen
        // Restarting and resuming must then bring PostDetaiFragment on top with the publication's
        // text.
        controller.start().resume();
        waitUntil("the publication", () -> topScreen(main) instanceof PostDetaiFragment);
        Friendly.shows(main, "Un beau brocard");
    }
}
