/*
 * Tests a group's wall and agenda. The first test stubs the backend's hunts provider with two
 * hunts and seeds two publications, one shared with the group and one without a group. It checks
 * the wall shows only the group's publication, opens the agenda, and checks that creating a hunt
 * from it stores the group id in preferences. The second test loads the wall once, then forces
 * server failures and checks the reopened wall still shows the earlier post instead of its empty
 * state. feedCalls counts logged feed requests; groupOf and hunt build the JSON the backend takes.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.AsyncTask;
import android.view.View;

import backend.Backend;
import backend.Groups;

import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.chasses.CreateChasseFragmentStep1;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static fr.elnobex.naturapass.fragments.groups.GroupTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Inside a group: its wall opens and asks for its feed; the agenda lists its hunts and creates one. */
@RunWith(RobolectricTestRunner.class)
public class GroupMurFragmentTest {

    @Test
    public void theWallOpensAndTheAgendaListsTheGroupsHuntsAndCreatesOne() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend);
        Groups.Group jura = backend.groups.addGroup(backend.users.get(PAUL), "Chasse du Jura", 2);
        // The stub ignores the group and user it receives and always returns the same two hunts.
        backend.groups.hunts = (g, u) -> new JSONArray().put(hunt(1, "Battue de Noël", "Forêt de la Joux"))
                .put(hunt(2, "Chasse du nouvel an", "Champagnole"));

        Backend.User anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        // Shared with the group only (not public): its members see it on the group's wall.
        backend.publications.add(anne, "Compagnie de sangliers", groupOf(jura), null).share = 0;
        // Without a group this publication must stay off the group's wall.
        backend.publications.add(anne, "Hors du groupe", null, null);
        GroupMurFragment wall = (GroupMurFragment) openGroup(main, "Chasse du Jura");
        // Waits on the laid-out list, so rows built from the loaded feed are counted.
        AppDriver.waitUntil("the group's publication", () -> texts(laidOut(list(wall.getView(), R.id.listView)))
                .contains("Compagnie de sangliers"));
        assertFalse(texts(list(wall.getView(), R.id.listView)).contains("Hors du groupe"));

        click(main, R.id.btn_group_event);
        GroupAgendaFragment agenda = waitFor(main, GroupAgendaFragment.class, "Battue de Noël");
        List<String> texts = texts(laidOut(list(agenda.getView(), R.id.listView)));
        assertTrue(texts.toString(), texts.contains("Chasse du nouvel an") && texts.contains("Forêt de la Joux"));

        // click returns the screen it leads to. Creating a hunt from the agenda must store the
        // group's id under group_id.
        assertTrue(click(main, R.id.btn_add_new_chasse) instanceof CreateChasseFragmentStep1);
        assertEquals(jura.id, PreferenceUtils.getInt("group_id", 0, main));
    }

    @Test
    public void thePostsShownFromTheCacheStayWhenTheServerThenFails() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend);
        Groups.Group jura = backend.groups.addGroup(backend.users.get(PAUL), "Chasse du Jura", 2);
        Backend.User anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        backend.publications.add(anne, "Compagnie de sangliers", groupOf(jura), null).share = 0;
        GroupMurFragment wall = (GroupMurFragment) openGroup(main, "Chasse du Jura");
        // Also waits for the AsyncTask pool to be idle, so the first load has fully finished
        // before the wall is left.
        AppDriver.waitUntil("the group's publication kept", () -> texts(laidOut(list(wall.getView(), R.id.listView)))
                .contains("Compagnie de sangliers") && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        main.onBackPressed();

        // From here every backend answer uses code 500.
        backend.forcedCode = 500;
        String feed = "/groups/" + jura.id + "/publications";
        // The count before reopening lets the wait tell apart a new feed request from the earlier
        // one.
        int asked = feedCalls(backend, feed);
        GroupMurFragment again = (GroupMurFragment) openGroup(main, "Chasse du Jura");
        // Waits for a new feed request and an idle pool, so the failure has been handled before
        // the screen is checked.
        AppDriver.waitUntil("the feed asked again and refused", () -> feedCalls(backend, feed) > asked
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        AppDriver.waitUntil("the loads over", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // Despite the failure, the list stays visible, the no_data view stays hidden, and the
        // earlier post is still listed.
        assertEquals(View.VISIBLE, again.getView().findViewById(R.id.listView).getVisibility());
        assertFalse(again.getView().findViewById(R.id.no_data).isShown());
        assertTrue(texts(laidOut(list(again.getView(), R.id.listView))).contains("Compagnie de sangliers"));
    }

    private static int feedCalls(Backend backend, String feed) {
        // Holds the backend's monitor while iterating its log, so the loop does not overlap other
        // code that synchronizes on the backend.
        synchronized (backend) {
            int n = 0;
            for (String call : backend.log) {
                if (call.contains(feed)) {
                    n++;
                }
            }
            return n;
        }
    }

    private static JSONObject groupOf(Groups.Group g) {
        // JSON errors become an AssertionError, so callers need no throws clause.
        try {
            return new JSONObject().put("id", g.id).put("name", g.name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject hunt(int id, String name, String place) {
        try {
            // The place shown in the agenda sits two levels down, under meeting then address,
            // beside the latitude and longitude.
            return new JSONObject().put("id", id).put("name", name).put("description", "").put("access", 1)
                    .put("meeting", new JSONObject().put("date_begin", "2026-12-24T08:00:00+0100")
                            .put("date_end", "2026-12-24T17:00:00+0100")
                            .put("address", new JSONObject().put("address", place).put("latitude", "46.7").put("longitude", "6.0")));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
