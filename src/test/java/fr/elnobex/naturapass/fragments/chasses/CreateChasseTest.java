/*
 * Robolectric tests of the hunt creation wizard and of the hunt edition screen, signed in as paul.
 * Each test moves screen by screen, using step to wait until the expected fragment class is on top
 * before touching its view. Date fields are filled through the app's date and time dialogs with
 * pick. The created or edited hunt is then read back from backend.hunts to check its name, dates,
 * access flags, address, linked groups and imported publication categories. addGroup puts the
 * group used by the wizard and the imports, id 77, straight into the GroupDB cache.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;
import backend.Hunts.Hunt;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.database.GroupDB;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static fr.elnobex.naturapass.AppDriver.latestDialogText;
import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.click;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.openHunts;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.row;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a hunt step by step from the wall's floating menu, then editing it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class CreateChasseTest {
    private Backend backend;
    private MainActivity main;
    private Backend.User paul;

    @Before
    public void setUp() {
        backend = Backend.start();
        main = signIn(backend, "paul@example.org", "secret1");
        paul = backend.users.get("paul@example.org");
    }

    /** Picks the date and the time of a date field through the app's dialogs. */
    static void pick(View field, Calendar when) {
        // Clicking the field opens the app's date dialog, taken as the latest dialog; any other
        // dialog there would fail the cast.
        field.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so that the time dialog following the date is shown before it is
        // fetched.
        shadowOf(getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the chosen time reaches the field before the caller goes on.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns today plus days, at hour:00:00.000; for example inDays(10, 8) is ten days ahead at
     * 08:00. Clearing minutes, seconds and milliseconds lets tests compare the stored Date exactly
     * with getTime().
     */
    static Calendar inDays(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private View step(Class<?> screen) {
        // The class's simple name labels the wait, and only that class on top is accepted; the
        // method then returns that fragment's view.
        waitUntil(screen.getSimpleName(), () -> screen.isInstance(topScreen(main)));
        return topScreen(main).getView();
    }

    /** Fills the first step: name, description and dates. */
    private View firstStep(String name, Calendar begin, Calendar end) {
        View v = step(CreateChasseFragmentStep1.class);
        ((EditText) v.findViewById(R.id.lounge_name_tv)).setText(name);
        ((EditText) v.findViewById(R.id.lounge_desc_tv)).setText("Rendez-vous au relais");
        pick(v.findViewById(R.id.date_debut_layout), begin);
        pick(v.findViewById(R.id.date_fin_layout), end);
        return v;
    }

    /** A group of the user, as the cache holds it. */
    static void addGroup() {
        // Id 77 is the value later expected in hunt.groups and as the key of hunt.imports.
        MesGroupItem group = new MesGroupItem();
        group.setGroupID(77);
        group.setGroupName("Amis du marais");
        group.setSubscriberAccess(3);
        GroupDB.getInstance().add(group);
    }

    @Test
    public void aHuntCreatedFromTheWallIsSavedAndShownInMyHunts() {
        addGroup();
        // action_agenda on the wall's floating menu starts the wizard at step 1.
        topScreen(main).getView().findViewById(R.id.action_agenda).performClick();
        // Same day, 08:00 to 18:00, ten days ahead, so the end follows the beginning.
        Calendar begin = inDays(10, 8), end = inDays(10, 18);
        click(firstStep("Battue de la Saint-Hubert", begin, end), R.id.btn_suivant);
        View limits = step(CreateChasseFragmentStep1_1.class);
        // add_admin_layout is the only option changed on this step before going on.
        click(limits, R.id.add_admin_layout);
        click(limits, R.id.btn_suivant);
        click(step(CreateChasseFragmentStep1_2.class), R.id.btn_suivant);
        // Choosing semi_private moves on without a next button, and is expected to give access 1.
        click(step(CreateChasseFragmentStep2.class), R.id.semi_private_layout);
        click(step(CreateChasseFragmentStep3.class), R.id.btn_suivant);
        View map = step(CreateChasseFragmentStep4.class);
        ((EditText) map.findViewById(R.id.search_editext)).setText("Sologne");
        // The typed place becomes the hunt's address, which my hunts then shows.
        click(map, R.id.layout_continue);
        // The invitation screen is passed without inviting anyone.
        click(step(ChasseInvitationFragment.class), R.id.btn_suivant);
        click(step(CreateChasseSelectGroupAgendaStep1.class), R.id.btn_oui);
        View groups = step(CreateChasseSelectGroupAgendaStep2.class);
        ListView list = groups.findViewById(R.id.lst_groups);
        // Clicks the first group, the one addGroup cached, so hunt.groups ends as [77].
        list.performItemClick(list.getChildAt(0), 0, 0);
        click(groups, R.id.btn_suivant);
        click(step(CreateChasseChoiceGroupStep1.class), R.id.btn_suivant);
        click(step(CreateChasseSuccess.class), R.id.layout_continue);
        Fragment mine = waitFor(main, MesChasseFragment.class, "Battue de la Saint-Hubert");
        assertTrue(visibleTexts(mine.getView()).contains("Sologne"));

        // The test adds no hunt itself, so the first hunt in the backend is taken as the created
        // one.
        Hunt hunt = backend.hunts.hunts.values().iterator().next();
        assertEquals("Battue de la Saint-Hubert", hunt.name);
        assertEquals("Rendez-vous au relais", hunt.description);
        assertEquals(begin.getTime(), hunt.begin);
        assertEquals(end.getTime(), hunt.end);
        assertEquals(1, hunt.access);
        assertEquals(0, hunt.allowAdd);
        assertEquals(1, hunt.allowShow);
        assertEquals("Sologne", hunt.address);
        assertEquals(Arrays.asList(77), hunt.groups);
        assertTrue(hunt.isAdmin(paul));
    }

    @Test
    public void theEndMustNotPrecedeTheBeginning() {
        openHunts(main, null).getView().findViewById(R.id.action_agenda).performClick();
        // The end at 07:00 precedes the beginning at 09:00 on the same day, so next shows the date
        // error and the wizard stays on step 1.
        View v = firstStep("Battue", inDays(3, 9), inDays(3, 7));
        click(v, R.id.btn_suivant);
        assertTrue(latestDialogText().contains(main.getString(R.string.startdate_must_before_endate)));
        assertEquals(CreateChasseFragmentStep1.class, topScreen(main).getClass());
    }

    @Test
    public void theAdministratorRenamesTheHuntAndChangesItsAccess() {
        Hunt hunt = backend.hunts.add(paul, "Battue du Chêne", 2, 1, 2);
        // The dates are kept to check that editing the name or the access leaves them unchanged.
        Date begin = hunt.begin, end = hunt.end;
        Fragment list = openHunts(main, "Battue du Chêne");
        click(row(list, R.id.listView, "Battue du Chêne"), R.id.admin_layout_administer);
        // The edition reuses step 1 for the info; its next button returns to the edition screen
        // with the new name saved.
        click(step(EditChasseMainFragment.class), R.id.info_layout);
        View info = step(CreateChasseFragmentStep1.class);
        ((EditText) info.findViewById(R.id.lounge_name_tv)).setText("Battue du Vieux Chêne");
        click(info, R.id.btn_suivant);
        click(step(EditChasseMainFragment.class), R.id.access_layout);
        // Choosing private is expected to store access 0 and allowAdd 1.
        click(step(CreateChasseFragmentStep2.class), R.id.private_layout);
        step(EditChasseMainFragment.class);
        assertEquals("Battue du Vieux Chêne", hunt.name);
        assertEquals(0, hunt.access);
        assertEquals(1, hunt.allowAdd);
        assertEquals(begin, hunt.begin);
        assertEquals(end, hunt.end);
    }

    @Test
    public void movingTheMeetingPlaceKeepsTheHoursOfTheHunt() {
        Hunt hunt = backend.hunts.add(paul, "Battue du Chêne", 2, 1, 2);
        // Editing the place reuses steps 3 and 4 of the wizard; the dates captured here must come
        // back unchanged.
        Date begin = hunt.begin, end = hunt.end;
        click(row(openHunts(main, "Battue du Chêne"), R.id.listView, "Battue du Chêne"), R.id.admin_layout_administer);
        click(step(EditChasseMainFragment.class), R.id.geo_layout);
        click(step(CreateChasseFragmentStep3.class), R.id.btn_suivant);
        View map = step(CreateChasseFragmentStep4.class);
        ((EditText) map.findViewById(R.id.search_editext)).setText("Sologne");
        click(map, R.id.layout_continue);
        step(EditChasseMainFragment.class);
        assertEquals("Sologne", hunt.address);
        assertEquals(begin, hunt.begin);
        assertEquals(end, hunt.end);
    }

    @Test
    public void theAdministratorImportsAGroupsPublicationsOfChosenCategories() throws Exception {
        addGroup();
        // A category tree stored under "fdc33": category 1 with children 11 and 12, and category 2
        // without children.
        backend.publications.trees.put("fdc33", new JSONArray("[{\"id\": 1, \"name\": \"Gibier observé\", \"children\": "
                + "[{\"id\": 11, \"name\": \"Chevreuil\"}, {\"id\": 12, \"name\": \"Sanglier\"}]}, {\"id\": 2, \"name\": \"Tableau\"}]"));
        backend.publications.receiver = "fdc33";
        Hunt hunt = backend.hunts.add(paul, "Battue du Chêne", 2, 1, 2);
        click(row(openHunts(main, "Battue du Chêne"), R.id.listView, "Battue du Chêne"), R.id.admin_layout_administer);
        Fragment kinds = importFrom();
        // Opening category 1 lists its children; only Sanglier, id 12, is ticked, so the import
        // stored for group 77 is [12].
        click(row(kinds, R.id.lst_your_observation, "Gibier observé"), R.id.rl_content);
        Fragment game = waitFor(main, CreateChasseChoiceGroupStep3.class, "Sanglier");
        click(row(game, R.id.lst_your_observation, "Sanglier"), R.id.rl_checkbox);
        click(game.getView(), R.id.btn_suivant);
        step(EditChasseMainFragment.class);
        assertEquals(Arrays.asList(12), hunt.imports.get(77));
        // btn_tous imports the whole group, which is stored as an empty list of categories for 77.
        click(importFrom().getView(), R.id.btn_tous);
        waitUntil("the whole group imported", () -> hunt.imports.get(77).isEmpty());
        step(EditChasseMainFragment.class); // back on the hunt's edition
    }

    /** From the hunt's edition, the import of the group's publications: its categories. */
    private Fragment importFrom() {
        click(step(EditChasseMainFragment.class), R.id.import_layout);
        // The first group row is the one addGroup cached, id 77.
        ListView groups = step(CreateChasseChoiceGroupStep1.class).findViewById(R.id.lst_groups);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        return waitFor(main, CreateChasseChoiceGroupStep2.class, "Gibier observé");
    }
}
