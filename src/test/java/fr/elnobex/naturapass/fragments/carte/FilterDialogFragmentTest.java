/*
 * Drives the map's filter dialog the way a user does and checks which markers remain. Each test
 * seeds publications in the backend through MapDriver, signs in as paul, opens the map and waits
 * until every seeded marker is drawn. Only then does it open the filter, make a who, what, when or
 * keyword choice, validate, and wait for the marker snippets to match. Sub-dialogs are reached
 * with ShadowDialog.getLatestDialog, so each one must be fetched right after the click that opens
 * it. The main looper is idled after a sub-dialog choice so the result reaches the filter dialog
 * before it is validated.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import backend.Backend.User;

import com.google.android.gms.maps.GoogleMap;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.GroupDB;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LAT;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LON;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.mapOf;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.openMap;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.refresh;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.row;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.snippets;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The map's filter: who, what, when and keywords choose the markers shown. */
@RunWith(RobolectricTestRunner.class)
public class FilterDialogFragmentTest {
    /**
     * A fresh backend for each test, returned by MapDriver.start in setUp.
     */
    private Backend backend;
    /**
     * Marc is the author of most seeded publications; paul is the one signed in.
     */
    private User marc;

    @Before
    public void setUp() throws Exception {
        // Must run before any user or publication is added, because it resets the map cache
        // helper, the location and the backend itself.
        backend = MapDriver.start();
        marc = backend.addUser("marc@example.org", "x", "Marc", "Dubois");
    }

    /**
     * Clicking the status bar shows the filter dialog synchronously, so the latest dialog is that
     * filter; the screen's view must already exist.
     */
    private Dialog openFilter(MapFragment screen) {
        screen.getView().findViewById(R.id.filter_status).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Joins the status text with the detail only while the detail is visible, e.g. the enabled
     * text plus " QUAND"; a disabled filter hides the detail and yields the status text alone.
     */
    private String status(MapFragment screen) {
        TextView detail = screen.getView().findViewById(R.id.filter_detail);
        return ((TextView) screen.getView().findViewById(R.id.filter_text_status)).getText()
                + (detail.getVisibility() == android.view.View.VISIBLE ? " " + detail.getText() : "");
    }

    @Test
    public void aPeriodKeepsTheRecentPublicationsAndStaysOnWhenTheMapIsOpenedAgain() throws Exception {
        // Created now, so any recent period keeps it.
        int recent = backend.maps.pin(marc, "100", LAT, LON, "Chevreuil", 3).getInt("c_id");
        // Backdated 40 days (40 × 86400 seconds, since c_created is in seconds) and touched so the
        // backend records the change; a 30-day period drops it.
        backend.maps.touch(backend.maps.pin(marc, "101", LAT, LON + 0.0003, "Sanglier", 3)
                .put("c_created", System.currentTimeMillis() / 1000 - 40 * 86400));
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        // Waiting for both markers first means a single marker later can only come from the
        // filter, not from a load still in progress.
        waitFor("both markers", () -> snippets(map).size() == 2);

        Dialog filter = openFilter(screen);
        filter.findViewById(R.id.filter_quand_view).performClick();
        // The "when" sub-dialog is now the latest dialog; the choice is made there, not in the
        // filter.
        ShadowDialog.getLatestDialog().findViewById(R.id.last_month_30_layout).performClick();
        // Lets the chosen period reach the filter dialog before its validate button is pressed.
        shadowOf(getMainLooper()).idle();
        filter.findViewById(R.id.btn_valider).performClick();
        waitFor("the recent marker", () -> snippets(map).equals(Collections.singletonList("photo|" + recent)));
        assertEquals(main.getString(R.string.txt_map_filter_enabled) + " QUAND", status(screen));

        // Leaving and reopening the map shows that the period was kept, along with its status
        // text.
        main.onBackPressed();
        MapFragment again = openMap(main);
        GoogleMap shown = mapOf(again);
        waitFor("the recent marker again", () -> snippets(shown).equals(Collections.singletonList("photo|" + recent)));
        assertEquals(main.getString(R.string.txt_map_filter_enabled) + " QUAND", status(again));
    }

    @Test
    public void aPeriodTappedInTheFilterReplacesTheOneChosenInThePicker() throws Exception {
        // Created now, so it lies within the 30-day period that gets replaced.
        backend.maps.pin(marc, "100", LAT, LON, "Chevreuil", 3);
        // One year back in Paris time; the test expects the last-season choice to keep this one
        // alone.
        Calendar yearAgo = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
        yearAgo.add(Calendar.YEAR, -1);
        int old = backend.maps.touch(backend.maps.pin(marc, "100", LAT, LON + 0.0003, "Sanglier", 3)
                .put("c_created", yearAgo.getTimeInMillis() / 1000)).getInt("c_id");
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        waitFor("both markers", () -> snippets(map).size() == 2);

        Dialog filter = openFilter(screen);
        filter.findViewById(R.id.filter_quand_view).performClick();
        // The picker's 30-day choice comes first, then the period tapped in the filter itself; the
        // test expects only the year-old marker, so the later tap wins.
        ShadowDialog.getLatestDialog().findViewById(R.id.last_month_30_layout).performClick();
        shadowOf(getMainLooper()).idle();
        filter.findViewById(R.id.last_season_layout).performClick();
        filter.findViewById(R.id.btn_valider).performClick();
        waitFor("last season's marker", () -> snippets(map).equals(Collections.singletonList("photo|" + old)));
    }

    @Test
    public void aChosenRangeIsTakenInParisTimeOnAPhoneAbroad() throws Exception {
        // The JVM default time zone is global, so it is saved here and restored in finally;
        // otherwise New York time would leak into later tests.
        TimeZone home = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Yesterday at noon and at 17:00 in Paris. A 10:00–14:00 range read in Paris time
            // keeps only noon. Read in New York time, five or six hours behind Paris, the same
            // range would begin at 15:00 or 16:00 Paris time, drop noon and keep 17:00 instead.
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
            day.add(Calendar.DAY_OF_MONTH, -1);
            day.set(Calendar.HOUR_OF_DAY, 12);
            int noon = backend.maps.touch(backend.maps.pin(marc, "100", LAT, LON, "Chevreuil", 3)
                    .put("c_created", day.getTimeInMillis() / 1000)).getInt("c_id");
            // The same day is reused for the second pin; pick reads only its year, month and day,
            // so this hour does not affect the range.
            day.set(Calendar.HOUR_OF_DAY, 17);
            backend.maps.touch(backend.maps.pin(marc, "100", LAT, LON + 0.0003, "Sanglier", 3)
                    .put("c_created", day.getTimeInMillis() / 1000));
            MainActivity main = signIn(backend, "paul@example.org", "secret1");
            MapFragment screen = openMap(main);
            GoogleMap map = mapOf(screen);
            waitFor("both markers", () -> snippets(map).size() == 2);

            // Yesterday from 10:00 to 14:00, French time as the other periods.
            Dialog filter = openFilter(screen);
            filter.findViewById(R.id.filter_quand_view).performClick();
            Dialog quand = ShadowDialog.getLatestDialog();
            // The custom-range choice enables the start and end fields picked below.
            quand.findViewById(R.id.customize_layout).performClick();
            pick(quand.findViewById(R.id.date_debut_layout), day, 10);
            pick(quand.findViewById(R.id.date_fin_layout), day, 14);
            quand.findViewById(R.id.btn_valider).performClick();
            shadowOf(getMainLooper()).idle();
            // The start field shows day-month-year and the hour just chosen, e.g. 05-03-2024 10:00
            // for the fifth of March.
            assertEquals(String.format("%1$td-%1$tm-%1$tY 10:00", day),
                    ((TextView) filter.findViewById(R.id.meet_date_tv)).getText().toString());
            filter.findViewById(R.id.btn_valider).performClick();
            waitFor("the noon marker", () -> snippets(map).equals(Collections.singletonList("photo|" + noon)));
        } finally {
            TimeZone.setDefault(home);
        }
    }

    /**
     * Fills a date-then-time field: the click opens a date picker, and confirming it opens a time
     * picker. The looper is idled after each confirmation so the next dialog becomes the latest
     * and the result reaches the field. A field that opens another kind of dialog fails the cast.
     */
    private static void pick(android.view.View field, Calendar day, int hour) {
        field.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as the date picker expects, so they are passed without
        // adjustment.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are always zero, which gives the ":00" in the expected start text.
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void keywordsThenMyOwnPublicationsAndTheSwitchClearsTheFilter() throws Exception {
        // Its legend, Sanglier, starts with the keyword "sang" used below.
        int boar = backend.maps.pin(marc, "100", LAT, LON, "Sanglier", 3).getInt("c_id");
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        // Paul's own private message is added after the map has opened, so a refresh is needed to
        // load it.
        int mine = backend.maps.pin(backend.users.get("paul@example.org"), "", LAT, LON + 0.0003, "Affût", 0)
                .getInt("c_id");
        // refresh sets the refresh counter to 3, which skips the confirmation, and then presses
        // the button.
        refresh(screen);
        waitFor("both markers", () -> snippets(map).size() == 2);

        Dialog filter = openFilter(screen);
        ((EditText) filter.findViewById(R.id.search_text)).setText("sang");
        filter.findViewById(R.id.btn_valider).performClick();
        waitFor("the boar", () -> snippets(map).equals(Collections.singletonList("photo|" + boar)));
        assertEquals(main.getString(R.string.txt_map_filter_enabled) + " MOTS-CLES", status(screen));

        ((CompoundButton) screen.getView().findViewById(R.id.filter_enabled)).setChecked(false);
        waitFor("both markers again", () -> snippets(map).size() == 2);
        assertEquals(main.getString(R.string.txt_map_filter_disabled), status(screen));

        // After the switch, choosing "me" keeps paul's Affût alone; a keyword still set would have
        // dropped it, so the switch cleared the keywords too.
        filter = openFilter(screen);
        filter.findViewById(R.id.filter_qui_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.moi_layout).performClick();
        shadowOf(getMainLooper()).idle();
        filter.findViewById(R.id.btn_valider).performClick();
        // A publication of type "" is drawn as a message marker.
        waitFor("my publication", () -> snippets(map).equals(Collections.singletonList("message|" + mine)));
        assertEquals(main.getString(R.string.txt_map_filter_enabled) + " QUI", status(screen));
    }

    @Test
    public void theCheckedKindsOfTheCategoryTreeChooseThePublications() throws Exception {
        // Kinds 111 and 121; the test expects the "Grand gibier" choice to keep only kind 111.
        int deer = backend.maps.touch(backend.maps.pin(marc, "100", LAT, LON, "Chevreuil", 3)
                .put("c_category_id", 111)).getInt("c_id");
        backend.maps.touch(backend.maps.pin(marc, "100", LAT, LON + 0.0003, "Lièvre", 3).put("c_category_id", 121));
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        // The category tree the publishing screens keep once a publication was made.
        DataParseUtils.parserAndSaveObservation(Utils.loadJsonFromResource(main, R.raw.category_pro), main);
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        waitFor("both markers", () -> snippets(map).size() == 2);

        Dialog filter = openFilter(screen);
        filter.findViewById(R.id.filter_quoi_view).performClick();
        Dialog tree = ShadowDialog.getLatestDialog();
        // Clicking the parent row expands it so its child row exists, and the child's selector is
        // then checked.
        row(tree.getWindow().getDecorView(), "Gibier observé").performClick();
        row(tree.getWindow().getDecorView(), "Grand gibier").findViewById(R.id.node_selector).performClick();
        tree.findViewById(R.id.btn_valider).performClick();
        shadowOf(getMainLooper()).idle();
        filter.findViewById(R.id.btn_valider).performClick();
        waitFor("the deer", () -> snippets(map).equals(Arrays.asList("photo|" + deer)));
        assertEquals(main.getString(R.string.txt_map_filter_enabled) + " QUOI", status(screen));
    }

    @Test
    public void theTreeShowsTheKindsOfMyGroupsOnly() throws Exception {
        // Kind 9 is the kind added below for paul's group 77.
        int mine = backend.maps.touch(backend.maps.pin(marc, "100", LAT, LON, "Bécasse", 3)
                .put("c_category_id", 9)).getInt("c_id");
        backend.maps.touch(backend.maps.pin(marc, "100", LAT, LON + 0.0003, "Lièvre", 3).put("c_category_id", 121));
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        waitFor("both markers", () -> snippets(map).size() == 2);
        // Registers group 77 as one of paul's groups in the local database.
        MesGroupItem group = new MesGroupItem();
        group.setGroupID(77);
        GroupDB.getInstance().add(group);
        // The tree as the server sends it: a kind of my group 77, and one whose id is 77 but of group 78.
        JSONObject tree = new JSONObject(Utils.loadJsonFromResource(main, R.raw.category_pro));
        // The tree comes from the raw resource with two extra kinds, written as lenient JSON with
        // unquoted keys and single quotes.
        tree.getJSONObject("tree").getJSONArray("default")
                .put(new JSONObject("{id:9,name:'Suivi du groupe',groups:[{id:77}],children:[]}"))
                .put(new JSONObject("{id:77,name:'Suivi des voisins',groups:[{id:78}],children:[]}"));
        DataParseUtils.parserAndSaveObservation(tree.toString(), main);

        Dialog filter = openFilter(screen);
        filter.findViewById(R.id.filter_quoi_view).performClick();
        Dialog kinds = ShadowDialog.getLatestDialog();
        // The kind whose id is 77 belongs to group 78, so it is hidden: rows are chosen by the
        // groups they list, not by a kind id matching a group id.
        assertNull(row(kinds.getWindow().getDecorView(), "Suivi des voisins"));
        row(kinds.getWindow().getDecorView(), "Suivi du groupe").findViewById(R.id.node_selector).performClick();
        kinds.findViewById(R.id.btn_valider).performClick();
        shadowOf(getMainLooper()).idle();
        filter.findViewById(R.id.btn_valider).performClick();
        waitFor("my group's kind", () -> snippets(map).equals(Arrays.asList("photo|" + mine)));
    }

    @Test
    public void theFriendsChosenInThePeopleSearchKeepOnlyTheirPublications() throws Exception {
        // Luc's public publication is the one the people choice must drop.
        User luc = backend.addUser("luc@example.org", "x", "Luc", "Martin");
        // Shared with friends only, so it appears once paul and marc are friends.
        int marcs = backend.maps.pin(marc, "100", LAT, LON, "Chevreuil", 1).getInt("c_id");
        backend.maps.pin(luc, "100", LAT, LON + 0.0003, "Sanglier", 3);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        // The friendship is made after sign-in, so the map is refreshed to pick it up.
        backend.friends.befriend(backend.users.get("paul@example.org"), marc);
        MapFragment screen = openMap(main);
        GoogleMap map = mapOf(screen);
        refresh(screen);
        waitFor("both markers, my friend's shared with friends", () -> snippets(map).size() == 2);

        Dialog filter = openFilter(screen);
        filter.findViewById(R.id.filter_qui_view).performClick();
        // The "person" choice opens a people-search dialog on top, which becomes the latest
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.personne_layout).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.search_text)).setText("Dubois");
        search.findViewById(R.id.search_button).performClick();
        ListView found = search.findViewById(R.id.lst_result);
        // The search result arrives asynchronously; only Marc Dubois matches "Dubois", since Luc
        // is a Martin.
        waitFor("Marc found", () -> found.getAdapter().getCount() == 1);
        // Selects the first result row; the idle that follows lets the choice reach the filter.
        found.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        filter.findViewById(R.id.btn_valider).performClick();
        waitFor("Marc's marker", () -> snippets(map).equals(Collections.singletonList("photo|" + marcs)));
        assertEquals(main.getString(R.string.txt_map_filter_enabled) + " QUI", status(screen));
    }
}
