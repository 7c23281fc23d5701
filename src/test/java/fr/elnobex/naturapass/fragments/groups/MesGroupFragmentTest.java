/*
 * Checks the list of groups Paul belongs to, opened from the main menu, against a Backend started
 * in each test. It covers the member counts, the sign-out on an expired session, and how rows kept
 * from the last visit give way to the server's list, even while an action is under way on one of
 * them.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.DialogInterface;
import android.widget.ListView;

import backend.Backend;
import backend.Backend.User;
import backend.Groups;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static fr.elnobex.naturapass.fragments.groups.GroupTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** My groups, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MesGroupFragmentTest {

    @Test
    public void myGroupsListTheGroupsIBelongToWithTheirCounts() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend);
        User paul = backend.users.get(PAUL), anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        Groups.Group jura = backend.groups.addGroup(paul, "Chasse du Jura", 2);
        backend.groups.join(jura, anne, Groups.MEMBER);
        backend.groups.join(jura, backend.addUser("luc@example.org", "x", "Luc", "Roy"), Groups.MEMBER);
        backend.groups.join(backend.groups.addGroup(anne, "Battue du Doubs", 1), paul, Groups.MEMBER);
        backend.groups.addGroup(anne, "Amis d'Anne", 2);

        openMyGroups(main);
        // The wait is on Doubs, which Paul joined rather than created, so joined groups are listed
        // as well.
        MesGroupFragment screen = waitFor(main, MesGroupFragment.class, "Battue du Doubs");
        List<String> texts = texts(screen.getView().findViewById(R.id.listView));
        assertTrue(texts.toString(), texts.contains("Chasse du Jura") && texts.contains("3 membres"));
        assertTrue(texts.contains("2 membres"));
        assertFalse(texts.contains("Amis d'Anne"));
        // The first page is asked for with limit 20 at offset 0.
        assertTrue(backend.log.contains("GET /api/groups/owning?limit=20&offset=0"));
    }

    @Test
    public void anExpiredSessionSignsOutWhenTheSignInIsNotKept() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend);
        backend.sessions.clear();
        openMyGroups(main);
        assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted(main).getComponent().getClassName());
        assertNull(PreferenceManager.getSessionID(main));
    }

    @Test
    public void aLaterVisitShowsTheCachedGroupsThenTheServersList() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend);
        User paul = backend.users.get(PAUL);
        backend.groups.addGroup(paul, "Chasse du Jura", 2);
        openMyGroups(main);
        waitFor(main, MesGroupFragment.class, "Chasse du Jura");
        backend.groups.addGroup(paul, "Battue du Doubs", 2);

        main.returnToDashboard();
        ListView list = list(openMyGroups(main).getView(), R.id.listView);
        AppDriver.waitUntil("both groups", () -> texts(laidOut(list)).containsAll(java.util.Arrays.asList("Chasse du Jura", "Battue du Doubs")));
    }

    @Test
    public void aGroupLeftFromTheCachedRowLosesItsRowOnceTheServersListCame() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend);
        User paul = backend.users.get(PAUL), anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        Groups.Group doubs = backend.groups.addGroup(anne, "Battue du Doubs", 2);
        backend.groups.join(doubs, paul, Groups.MEMBER);
        openMyGroups(main);
        waitFor(main, MesGroupFragment.class, "Battue du Doubs");
        main.returnToDashboard();
        ListView list;
        synchronized (backend) { // the stand-in answers nothing meanwhile: the actions are asked on the cached row
            list = list(openMyGroups(main).getView(), R.id.listView);
            AppDriver.waitUntil("the cached row", () -> texts(laidOut(list)).contains("Battue du Doubs"));
            row(list, "Battue du Doubs").findViewById(R.id.setting_button).performClick();
            backend.groups.addGroup(paul, "Chasse du Jura", 2);
        }
        AppDriver.waitUntil("the server's list", () -> texts(laidOut(list)).contains("Chasse du Jura"));
        // The first entry of the action list is picked and confirmed; the wait then needs both
        // Paul out of Doubs on the server and its row gone from the list.
        pick(0);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil("the row gone", () -> doubs.access(paul) == -1 && !texts(laidOut(list)).contains("Battue du Doubs"));
    }
}
