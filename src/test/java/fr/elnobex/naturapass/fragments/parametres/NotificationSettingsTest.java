/*
 * Tests the profile's e-mail and smartphone notification screens, reached from the first menu row
 * (index 0). A group screen gets the settings from the server and keeps them in a JSON file read
 * back through Utils. A group's list then shows each label with a switch, and toggling one sends
 * the change and updates that file. The switches helper reads each row as "label=on|off" so a
 * whole list compares in one assertion. Tests where the server answers 500 check the list the app
 * falls back on, and that a refused toggle returns to its former state.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.widget.CompoundButton;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.parametres.ProfileScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The e-mail and smartphone notification settings: loaded from the server, switched, shown again. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    /** The switch of each row, as "label=on|off". */
    private static List<String> switches(ParamBaseFragment screen, int listId) {
        // Reads the rows again on each pass; rows idles the main looper, so counts and labels
        // reflect the adapter's current state.
        List<String> states = new ArrayList<>();
        for (int i = 0; i < rows(screen, listId).size(); i++) {
            // Pairs each row's label with the switch state of the row at the same index.
            states.add(rows(screen, listId).get(i) + "=" + (switchOf(screen, listId, i).isChecked() ? "on" : "off"));
        }
        return states;
    }

    private static CompoundButton switchOf(ParamBaseFragment screen, int listId, int row) {
        // Builds the row through the adapter, so the state is what a freshly drawn row shows.
        return (CompoundButton) rowView(screen, listId, row).findViewById(R.id.switch_btn);
    }

    @Test
    public void emailSettingsFromTheServerAreSwitchedAndShownAgain() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        // The backend keeps wanted settings per user id, keyed like "emails:2", with 0 meaning
        // off.
        Map<String, Integer> wanted = backend.publications.wanted.computeIfAbsent(
                backend.users.get("paul@example.org").id, k -> new HashMap<>());
        // Setting 2 is off before the screen loads, so the second row starts off.
        wanted.put("emails:2", 0);
        click(openRow(main, 0), R.id.btn_param_email);
        GeneralEmailFragment groups = waitFor(main, GeneralEmailFragment.class);
        // Waits until the group screen has written the server's settings into the EMAIL_SETTING
        // file.
        waitUntil("the server's settings", () -> Utils.loadJsonFile(main, GeneralEmailFragment.EMAIL_SETTING).contains("wanted"));
        click(groups, R.id.noti_publication_layout);
        // first is a separate variable for the lambda, because screen is reassigned further down.
        ParamEmailFragment screen = waitFor(main, ParamEmailFragment.class), first = screen;
        waitUntil("the switches", () -> switches(first, R.id.lst_email_setting).equals(Arrays.asList(
                "Un ami commente ma publication=on", "Un ami aime ma publication=off", "Un ami me cite dans une publication=off")));
        switchOf(screen, R.id.lst_email_setting, 0).toggle();
        // Toggling row 0 must send 0 for id 1 and write the same value into the file. getOrDefault
        // gives 1 until the server holds the key.
        waitUntil("the setting saved and kept", () -> wanted.getOrDefault("emails:1", 1) == 0 && Utils.loadJsonFile(main, GeneralEmailFragment.EMAIL_SETTING)
                .contains("\"id\":1,\"label\":\"Un ami commente ma publication\",\"wanted\":0"));

        // Reopening the list must show row 0 off, read back from the kept settings.
        screen.onBackPress();
        click(waitFor(main, GeneralEmailFragment.class), R.id.noti_publication_layout);
        screen = waitFor(main, ParamEmailFragment.class);
        assertEquals(Arrays.asList("Un ami commente ma publication=off", "Un ami aime ma publication=off",
                "Un ami me cite dans une publication=off"), switches(screen, R.id.lst_email_setting));
    }

    @Test
    public void withoutTheServerTheAppsOwnEmailSettingsShow() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        ParamProfileFragment profile = (ParamProfileFragment) openRow(main, 0);
        // From here, the server refuses every call, including the settings load.
        backend.forcedCode = 500;
        click(profile, R.id.btn_param_email);
        waitUntil("the refused call", () -> backend.log.contains("GET /api/v2/user/profile/email/parametersbygroup"));
        click(waitFor(main, GeneralEmailFragment.class), R.id.noti_groupe_layout);
        ParamEmailFragment screen = waitFor(main, ParamEmailFragment.class);
        // The group list falls back on the app's own two settings.
        waitUntil("the app's own switches", () -> switches(screen, R.id.lst_email_setting).equals(
                Arrays.asList("Invitation à rejoindre un groupe=on", "Nouvelle publication dans un groupe=off")));
    }

    @Test
    public void aSmartphoneSettingIsSwitchedAndARefusedSwitchComesBack() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Map<String, Integer> wanted = backend.publications.wanted.computeIfAbsent(
                backend.users.get("paul@example.org").id, k -> new HashMap<>());
        click(openRow(main, 0), R.id.btn_param_smartphone);
        GeneralSmartPhoneFragment groups = waitFor(main, GeneralSmartPhoneFragment.class);
        waitUntil("the server's settings", () -> Utils.loadJsonFile(main, GeneralSmartPhoneFragment.PHONE_SETTING).contains("wanted"));
        click(groups, R.id.noti_discussion_layout);
        ParamPhoneFragment screen = waitFor(main, ParamPhoneFragment.class);
        // With nothing seeded, setting 7 starts on.
        waitUntil("the switch", () -> switches(screen, R.id.lst_phone_setting).equals(Arrays.asList("Nouveau message=on")));
        switchOf(screen, R.id.lst_phone_setting, 0).toggle();
        // The toggle sends 0 for notifications:7.
        waitUntil("the setting saved", () -> wanted.getOrDefault("notifications:7", 1) == 0);
        assertEquals(Arrays.asList("Nouveau message=off"), switches(screen, R.id.lst_phone_setting));

        backend.forcedCode = 500;
        switchOf(screen, R.id.lst_phone_setting, 0).toggle();
        // The second call ending in /wanted is the refused one.
        waitUntil("the refused call", () -> backend.log.stream().filter(c -> c.endsWith("/wanted")).count() == 2);
        // After the refusal, the switch returns to off.
        waitUntil("the switch back", () -> switches(screen, R.id.lst_phone_setting).equals(Arrays.asList("Nouveau message=off")));
        assertEquals(0, (int) wanted.get("notifications:7"));
        // The server still holds 0, and no third /wanted call is made.
        assertFalse(backend.log.stream().filter(c -> c.endsWith("/wanted")).count() > 2);
    }

    @Test
    public void withoutTheServerASwitchedSmartphoneSettingIsKept() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        ParamProfileFragment profile = (ParamProfileFragment) openRow(main, 0);
        backend.forcedCode = 500;
        click(profile, R.id.btn_param_smartphone);
        waitUntil("the refused call", () -> backend.log.contains("GET /api/v2/user/profile/notification/parametersbygroup"));
        click(waitFor(main, GeneralSmartPhoneFragment.class), R.id.noti_discussion_layout);
        ParamPhoneFragment screen = waitFor(main, ParamPhoneFragment.class), first = screen;
        waitUntil("the app's own switch", () -> switches(first, R.id.lst_phone_setting).equals(Arrays.asList("Nouveau message=on")));
        // Code 0 lets calls through again.
        backend.forcedCode = 0;
        switchOf(screen, R.id.lst_phone_setting, 0).toggle();
        // The toggle is kept in PHONE_SETTING as wanted 0 for id 7.
        waitUntil("the setting kept", () -> Utils.loadJsonFile(main, GeneralSmartPhoneFragment.PHONE_SETTING)
                .contains("\"id\":7,\"label\":\"Nouveau message\",\"wanted\":0"));

        screen.onBackPress();
        click(waitFor(main, GeneralSmartPhoneFragment.class), R.id.noti_discussion_layout);
        ParamPhoneFragment again = waitFor(main, ParamPhoneFragment.class);
        // Reopening the list shows the kept off state.
        waitUntil("the switch shown again", () -> switches(again, R.id.lst_phone_setting).equals(Arrays.asList("Nouveau message=off")));
    }
}
