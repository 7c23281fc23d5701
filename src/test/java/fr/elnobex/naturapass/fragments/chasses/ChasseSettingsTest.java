/*
 * Robolectric tests of a hunt's header tabs and settings, signed in as paul with anne added before
 * each test. tab walks from my hunts into the hunt's wall through the row's member or
 * administrator access button, opens one header tab, and returns the view of the expected screen.
 * The member test checks what is shown and the participation saved. The administrator tests check
 * the info counters, deletion, naming an administrator, banning and notification choices against
 * the Hunt records. The last test opens the common settings straight from the hunts list.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;
import backend.Hunts;
import backend.Hunts.Hunt;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.mur.MurFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.choose;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.click;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.confirm;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.openHunts;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.row;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A hunt's information and settings: a member's participation, the administrator's info, rights and notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class ChasseSettingsTest {
    private Backend backend;
    private MainActivity main;
    private Backend.User paul, anne;

    @Before
    public void setUp() {
        backend = Backend.start();
        main = signIn(backend, "paul@example.org", "secret1");
        paul = backend.users.get("paul@example.org");
        anne = backend.addUser("anne@example.org", "x", "Anne", "Roux");
    }

    /** Enters the hunt from my hunts and opens a tab of its header. */
    private View tab(String hunt, int access, int tab, Class<?> screen) {
        // access is the row's entry button: layout_access for a member and admin_layout_access for
        // an administrator.
        click(row(openHunts(main, hunt), R.id.listView, hunt), access);
        click(waitFor(main, ChasseMurFragment.class, null).getView(), tab);
        return waitFor(main, screen, null).getView();
    }

    @Test
    public void aMemberSeesTheHuntAndGivesHisParticipation() {
        // anne owns the hunt and paul is a plain member, so the info tab opens the non-admin info
        // screen.
        Hunt hunt = backend.hunts.add(anne, "Chasse aux canards", 2, 3, 4);
        hunt.address = "Étang de la Brosse";
        backend.hunts.join(hunt, paul, Hunts.MEMBER);
        View info = tab("Chasse aux canards", R.id.layout_access, R.id.btn_chasse_info, ChasseNonAdminInfoFragment.class);
        assertTrue(visibleTexts(info).contains("Étang de la Brosse"));

        ((EditText) info.findViewById(R.id.comment_tv)).setText("J'arrive à 8h");
        // The comment is typed before the participation choice, which saves both: participation 1
        // with that public comment.
        click(info, R.id.participate_layout);
        waitUntil("the participation saved", () -> hunt.member(paul).participation == 1);
        assertEquals("J'arrive à 8h", hunt.member(paul).publicComment);
        // Participating shows the first check mark and keeps the second one GONE.
        waitUntil("the check", () -> info.findViewById(R.id.checkbox1).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, info.findViewById(R.id.checkbox2).getVisibility());
    }

    @Test
    public void theAdministratorSeesTheInfoAndDeletesTheHunt() {
        Hunt hunt = backend.hunts.add(paul, "Battue du Chêne", 1, 1, 2);
        backend.hunts.join(hunt, anne, Hunts.PENDING);
        View settings = tab("Battue du Chêne", R.id.admin_layout_access, R.id.btn_setting_chasse, ChasseSettings.class);
        click(settings, R.id.info_layout);
        View info = waitFor(main, ChassseInfoFragment.class, "Battue du Chêne").getView();
        // With paul as owner and anne pending, the info counts one participant, one person waiting
        // and one administrator, each with its singular label.
        assertTrue(visibleTexts(info).containsAll(java.util.Arrays.asList("1 participant",
                "1 " + main.getString(R.string.person_en_attente_single), "1 " + main.getString(R.string.admin_single))));

        click(info, R.id.delete_chasse_tv);
        // Confirming the deletion returns to the wall and removes the hunt from the backend's map,
        // keyed by its id.
        confirm();
        waitUntil("back to the wall", () -> topScreen(main) instanceof MurFragment);
        assertFalse(backend.hunts.hunts.containsKey(hunt.id));
    }

    @Test
    public void theAdministratorNamesAnotherAdministrator() {
        Hunt hunt = backend.hunts.add(paul, "Battue du Chêne", 1, 1, 2);
        backend.hunts.join(hunt, anne, Hunts.MEMBER);
        View settings = tab("Battue du Chêne", R.id.admin_layout_access, R.id.btn_setting_chasse, ChasseSettings.class);
        click(settings, R.id.admin_layout);
        Fragment admins = waitFor(main, ChasseAdminBannirManagement.class, "Anne Roux");
        // paul's own row has an INVISIBLE box, so the owner cannot be unticked; ticking anne's box
        // makes her ADMIN.
        assertEquals(View.INVISIBLE, row(admins, R.id.members_listview, "Paul Martin").findViewById(R.id.check_box).getVisibility());
        click(row(admins, R.id.members_listview, "Anne Roux"), R.id.check_box);
        waitUntil("Anne administrator", () -> hunt.member(anne).access == Hunts.ADMIN);
    }

    @Test
    public void theAdministratorBansAMemberThenLetsHimBack() {
        Hunt hunt = backend.hunts.add(paul, "Battue du Chêne", 1, 1, 2);
        backend.hunts.join(hunt, anne, Hunts.MEMBER);
        View settings = tab("Battue du Chêne", R.id.admin_layout_access, R.id.btn_setting_chasse, ChasseSettings.class);
        click(settings, R.id.bannir_layout);
        Fragment banned = waitFor(main, ChasseAdminBannirManagement.class, "Anne Roux");
        // The same box toggles the ban: when selected, anne's id is in hunt.banned and she has no
        // membership; a second click makes her a MEMBER again.
        View box = row(banned, R.id.members_listview, "Anne Roux").findViewById(R.id.check_box);
        box.performClick();
        waitUntil("Anne banned", () -> box.isSelected());
        assertTrue(hunt.banned.contains(anne.id));
        assertNull(hunt.member(anne));
        box.performClick();
        waitUntil("Anne back", () -> !box.isSelected());
        assertEquals(Hunts.MEMBER, hunt.member(anne).access);
    }

    @Test
    public void notificationsOfTheHuntAreChosenByEmailAndSmartphone() {
        Hunt hunt = backend.hunts.add(paul, "Battue du Chêne", 1, 1, 2);
        View settings = tab("Battue du Chêne", R.id.admin_layout_access, R.id.btn_setting_chasse, ChasseSettings.class);
        click(settings, R.id.notification_layout);
        View notifications = waitFor(main, AgendaNotificationFragment.class, "À chaque nouveauté").getView();
        // Smartphone notifications start as "Oui" for the owner.
        assertEquals("Oui", ((TextView) notifications.findViewById(R.id.mobile_value)).getText().toString());

        click(notifications, R.id.select_email_value);
        // choose picks by index in the list dialog: index 2 for e-mail is expected to store
        // mailable 3, shown as "Jamais"; index 0 for smartphone stores wanted 0, shown as "Non".
        choose(2);
        waitUntil("never by e-mail", () -> hunt.member(paul).mailable == 3);
        click(notifications, R.id.select_mobile_value);
        choose(0);
        waitUntil("no smartphone notification", () -> hunt.member(paul).wanted == 0);
        waitUntil("the choices shown", () -> visibleTexts(notifications).containsAll(java.util.Arrays.asList("Jamais", "Non")));
    }

    @Test
    public void theCommonSettingsOpenTheirEmailAndSmartphoneScreens() {
        // The header hides this button (handleChasseHeaderBar); its handler still opens the screen.
        click(openHunts(main, null).getView(), R.id.btn_setting_chasse);
        View common = waitFor(main, ChasseCommonSettings.class, null).getView();
        click(common, R.id.email_layout);
        waitFor(main, ChasseCommonSettingEmail.class, null);
        click(common, R.id.smartphone_layout);
        waitFor(main, ChasseCommonSettingSmartphone.class, null);
        // The e-mail and smartphone screens were both opened from the same common settings view,
        // and both stay on the back stack.
        assertEquals(4, main.getSupportFragmentManager().getBackStackEntryCount());
    }
}
