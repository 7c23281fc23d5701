package fr.elnobex.naturapass.fragments.mur;

import android.widget.ListView;

import backend.Backend;

import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.FriendRequestFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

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
        main.onOptionsItemSelected(menu.getItem(4));
        NotificationFragment screen = (NotificationFragment) topScreen(main);
        final ListView list = ((PullToRefreshListView) screen.getView().findViewById(R.id.notification_listview))
                .getRefreshableView();
        waitUntil("two notifications", () -> list.getAdapter().getCount() == 3);
        assertTrue(AppDriver.visibleTexts(list).contains("Anne vous demande en ami"));
        waitUntil("the unread count", () -> PreferenceUtils.getInt("notification_count", 0, main) == 2);

        list.performItemClick(list.getChildAt(1), 1, 1);
        waitUntil("the friend requests", () -> topScreen(main) instanceof FriendRequestFragment);
        assertEquals(1, backend.notifications.unread(paul));
        assertEquals(1, PreferenceUtils.getInt("notification_count", 0, main));

        main.onOptionsItemSelected(menu.getItem(4));
        topScreen(main).getView().findViewById(R.id.mark_all_read).performClick();
        waitUntil("all read", () -> backend.notifications.unread(paul) == 0);
    }
}
