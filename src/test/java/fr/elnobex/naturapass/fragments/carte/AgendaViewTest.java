/*
 * Robolectric tests of groups and hunts as the map shows them, against a Backend prepared by
 * MapDriver. Marc owns the groups, hunts and publications; a circles predicate on the backend
 * decides membership, and setUp makes Paul, who signs in in each test, a member of all of Marc's.
 * Tests open the map, wait for markers by their snippets, "photo|" plus a publication id or
 * "agenda|AGENDA_TYPE" plus a hunt id, and click them through the map's listener. They then check
 * the publication's detail screen, the marker list dialog, or how AgendaView and GroupView handle
 * lists shown again and null.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import backend.Backend;
import backend.Backend.User;

import com.google.android.gms.maps.GoogleMap;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static android.os.Looper.getMainLooper;
import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LAT;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LON;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.mapOf;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.marker;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.openMap;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.snippets;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Groups and hunts on the map: a publication's groups and hunts, and the hunts of the user's agenda. */
@RunWith(RobolectricTestRunner.class)
public class AgendaViewTest {
    private Backend backend;
    private User marc;

    @Before
    public void setUp() throws Exception {
        backend = MapDriver.start();
        marc = backend.addUser("marc@example.org", "x", "Marc", "Dubois");
        // Paul, signed in next, is in every group and hunt of Marc.
        backend.maps.circles = (user, kind, id) -> user.email.equals("paul@example.org");
    }

    @Test
    public void aPublicationSharedWithGroupsAndAHuntShowsThemAndOpensTheirInfo() throws Exception {
        int val = backend.maps.group(marc, "Les chasseurs du val", 1).getInt("c_id");
        int acca = backend.maps.group(marc, "ACCA de Sologne", 2).getInt("c_id");
        int secret = backend.maps.group(marc, "Groupe secret", 0).getInt("c_id");
        int hunt = backend.maps.hunt(marc, "Battue de Noël", LAT + 1, LON, "Ferme des Bois", 2, 3).getInt("c_id");
        // The publication's c_groups and c_hunts are strings of bracketed ids joined by commas,
        // e.g. ids 1, 2 and 3 give "[1],[2],[3]".
        int pin = backend.maps.touch(backend.maps.pin(marc, "100", LAT, LON, "Rendez-vous", 0)
                .put("c_groups", "[" + val + "],[" + acca + "],[" + secret + "]").put("c_hunts", "[" + hunt + "]")).getInt("c_id");
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        GoogleMap map = mapOf(openMap(main));
        waitFor("the marker", () -> snippets(map).contains("photo|" + pin));

        // Clicking the publication's marker through the map's listener opens its detail screen.
        map.onMarkerClickListener.onMarkerClick(marker(map, "photo|" + pin));
        View detail = topScreen(main).getView();
        assertEquals(PostDetaiFragment.class, topScreen(main).getClass());
        // Opening the agenda card lists the hunt's name and meeting place.
        detail.findViewById(R.id.agenda_button).performClick();
        assertTrue(visibleTexts(detail.findViewById(R.id.agenda_value)).containsAll(
                Arrays.asList("Battue de Noël", "Ferme des Bois")));
        detail.findViewById(R.id.group_button).performClick();
        View groups = detail.findViewById(R.id.group_value).findViewById(R.id.more_items);
        // A private group is listed only to its administrators.
        waitUntil("the groups", () -> ((android.view.ViewGroup) groups).getChildCount() == 2);
        assertEquals(Arrays.asList("Les chasseurs du val", "ACCA de Sologne"), Arrays.asList(
                visibleTexts(((android.view.ViewGroup) groups).getChildAt(0)).get(0),
                visibleTexts(((android.view.ViewGroup) groups).getChildAt(1)).get(0)));
        // Opening the group card closes the agenda card.
        assertEquals(View.GONE, detail.findViewById(R.id.agenda_value).getVisibility());

        ((android.view.ViewGroup) groups).getChildAt(1).performClick();
        // Clicking the second group row opens that group's info screen, titled with its name.
        assertEquals(ShowAgendaInfoFragment.class, topScreen(main).getClass());
        assertTrue(visibleTexts(topScreen(main).getView()).contains("ACCA de Sologne"));
    }

    @Test
    public void theComingHuntsOfMyAgendaAreMarkersThatOpenTheHunt() throws Exception {
        // Of the three hunts only this one is expected as a marker: Luc's is left out by circles
        // below, and the one named "Battue passée" is not shown either.
        int coming = backend.maps.hunt(marc, "Battue de Noël", LAT, LON + 0.0003, "Ferme des Bois", 2, 3).getInt("c_id");
        backend.maps.hunt(marc, "Battue passée", LAT, LON - 0.0003, "Étang", -3, -2);
        int other = backend.maps.hunt(backend.addUser("luc@example.org", "x", "Luc", "Petit"), "Battue d'un autre",
                LAT + 0.0002, LON, "Bois", 2, 3).getInt("c_id");
        // From here Paul is a member of everything except Luc's hunt.
        backend.maps.circles = (user, kind, id) -> id != other;
        // The publication has the coming hunt's coordinates, so the two markers share a spot.
        int pin = backend.maps.pin(marc, "100", LAT, LON + 0.0003, "Poste", 3).getInt("c_id");
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        GoogleMap map = mapOf(openMap(main));
        // Exactly two markers are expected: the publication and the coming hunt.
        waitFor("the markers", () -> snippets(map).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("photo|" + pin, "agenda|AGENDA_TYPE" + coming)), new HashSet<>(snippets(map)));

        // The hunt meets where the publication is: both are listed, and the hunt opens.
        map.onMarkerClickListener.onMarkerClick(marker(map, "agenda|AGENDA_TYPE" + coming));
        Dialog list = ShadowDialog.getLatestDialog();
        ListView rows = list.findViewById(R.id.lv_markers);
        assertEquals(2, rows.getAdapter().getCount());
        // The test does not rely on the dialog's row order, so it finds the hunt's row by its
        // name: 0 if the first row shows it, else 1.
        int agendaRow = visibleTexts(rows.getAdapter().getView(0, null, rows)).contains("Battue de Noël") ? 0 : 1;
        shadowOf(rows).performItemClick(agendaRow);
        // Clicking the hunt's row opens its info screen.
        assertEquals(ChasseNonAdminInfoFragment.class, topScreen(main).getClass());
    }

    @Test
    public void theGroupsAndHuntsOfAPublicationShownAgainAreListedOnceEvenIfANullListFollows() throws Exception {
        int val = backend.maps.group(marc, "Les chasseurs du val", 1).getInt("c_id");
        int acca = backend.maps.group(marc, "ACCA de Sologne", 2).getInt("c_id");
        int hunt = backend.maps.hunt(marc, "Battue de Noël", LAT + 1, LON, "Ferme des Bois", 2, 3).getInt("c_id");
        int pin = backend.maps.touch(backend.maps.pin(marc, "100", LAT, LON, "Rendez-vous", 0)
                .put("c_groups", "[" + val + "],[" + acca + "]").put("c_hunts", "[" + hunt + "]")).getInt("c_id");
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        GoogleMap map = mapOf(openMap(main));
        waitFor("the marker", () -> snippets(map).contains("photo|" + pin));
        map.onMarkerClickListener.onMarkerClick(marker(map, "photo|" + pin));
        View detail = topScreen(main).getView();
        ViewGroup agendaValue = detail.findViewById(R.id.agenda_value), groupValue = detail.findViewById(R.id.group_value);
        ViewGroup huntRows = agendaValue.findViewById(R.id.more_items), groupRows = groupValue.findViewById(R.id.more_items);
        // Two hunts and two groups named after each other, e.g. "Battue A" and "Groupe Battue A".
        ArrayList<MesLounges> hunts = new ArrayList<>();
        ArrayList<MesGroupItem> groups = new ArrayList<>();
        for (String name : Arrays.asList("Battue A", "Battue B")) {
            MesLounges lounge = new MesLounges();
            lounge.setLoungeName(name);
            hunts.add(lounge);
            MesGroupItem group = new MesGroupItem();
            group.setGroupName("Groupe " + name);
            groups.add(group);
        }
        // The publication has one hunt: the hunts card is given two, like the groups card.
        ((AgendaView) agendaValue.getChildAt(0)).display(hunts);
        // Rows are added asynchronously, so the test waits for both cards to hold two rows; the
        // group card already has the publication's two groups.
        waitUntil("the rows", () -> huntRows.getChildCount() == 2 && groupRows.getChildCount() == 2);

        // Both cards shown again with new lists, then with none while the rows are still being added.
        ((AgendaView) agendaValue.getChildAt(0)).display(hunts);
        ((GroupView) groupValue.getChildAt(0)).display(groups);
        // The sleep lets the row adding from the displays above start, so the null lists arrive
        // while it is still running.
        Thread.sleep(300);
        ((AgendaView) agendaValue.getChildAt(0)).display(null);
        ((GroupView) groupValue.getChildAt(0)).display(null);
        // Runs every queued main-looper task before the rows are counted.
        shadowOf(getMainLooper()).idle();
        // Each card still has two rows: showing a list again replaced the rows instead of adding
        // to them, and a null list kept the last ones.
        assertEquals(Arrays.asList(2, 2), Arrays.asList(huntRows.getChildCount(), groupRows.getChildCount()));
        // The group rows hold the new names, not the publication's own groups, so the later list
        // replaced the first.
        assertEquals(Arrays.asList("Battue A", "Battue B", "Groupe Battue A", "Groupe Battue B"), Arrays.asList(
                visibleTexts(huntRows.getChildAt(0)).get(0), visibleTexts(huntRows.getChildAt(1)).get(0),
                visibleTexts(groupRows.getChildAt(0)).get(0), visibleTexts(groupRows.getChildAt(1)).get(0)));
    }
}
