/*
 * Tests a group's settings area. setUp creates a group owned by the signed-in user, with one
 * member and one pending request. info() opens a group's information screen through its settings.
 * The tests check the information counts and labels, the mail checkbox, and deleting the group.
 * They also check that a plain member of another user's group gets neither admin rows nor admin
 * information. Finally they cover notification choices read from and saved to the backend, and the
 * common settings reached from the invitations screen.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import backend.Backend;
import backend.Backend.User;
import backend.Groups;

import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.fragments.groups.GroupTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A group's settings tab: its information, e-mails, notifications; what members see. */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingsTest {
    private Backend backend;
    private MainActivity main;
    private User paul, anne;
    private Groups.Group jura;

    @Before
    public void setUp() {
        backend = Backend.start();
        main = signIn(backend);
        paul = backend.users.get(PAUL);
        anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        jura = backend.groups.addGroup(paul, "Chasse du Jura", 1);
        backend.groups.join(jura, anne, Groups.MEMBER);
        backend.groups.join(jura, backend.addUser("luc@example.org", "x", "Luc", "Roy"), Groups.ASKED);
    }

    /**
     * Opens the named group, then settings, then its information row, and waits until the screen
     * shows the group's name.
     */
    private GroupInfoFragment info(String group) {
        openGroup(main, group);
        click(main, R.id.btn_setting_group, R.id.info_layout);
        return waitFor(main, GroupInfoFragment.class, group);
    }

    @Test
    public void theInformationShowsTheGroupTheMailChoiceIsSavedAndTheAdminDeletesTheGroup() {
        GroupInfoFragment screen = info("Chasse du Jura");
        List<String> texts = texts(screen.getView());
        // Two members means the owner and the member; the pending requester is not counted.
        assertTrue(texts.toString(), texts.contains("2 membres") && texts.contains("1 administrateur")
                && texts.contains("Semi-privée") && texts.contains("Groupe Chasse du Jura"));
        View mail = screen.getView().findViewById(R.id.chbox_get_email);
        // E-mails start selected, and one click must switch them off both on screen and for this
        // member on the backend.
        assertTrue(mail.isSelected());
        mail.performClick();
        AppDriver.waitUntil("e-mails stopped", () -> !mail.isSelected());
        assertEquals(0, jura.members.get(paul.id).mailable);

        click(main, R.id.close_group_layout);
        // The delete confirmation must name the group.
        assertTrue(AppDriver.latestDialogText().contains(main.getString(R.string.delete_group_content, "Chasse du Jura")));
        answer(DialogInterface.BUTTON_POSITIVE);
        // After deletion the backend has no groups left, and the settings screen is on top.
        AppDriver.waitUntil("the group deleted", () -> backend.groups.groups.isEmpty() && topScreen(main) instanceof GroupSettings);
    }

    @Test
    public void aMemberSeesNeitherTheAdminRowsNorTheAdminInformation() {
        // A group owned by another user in which the signed-in user is only a member.
        Groups.Group doubs = backend.groups.addGroup(anne, "Battue du Doubs", 2);
        backend.groups.join(doubs, paul, Groups.MEMBER);
        openGroup(main, "Battue du Doubs");
        View settings = click(main, R.id.btn_setting_group).getView();
        // Both admin rows are gone, not merely hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.admin_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.bannir_layout).getVisibility());
        click(main, R.id.info_layout);
        View info = waitFor(main, GroupInfoFragment.class, "Battue du Doubs").getView();
        assertEquals(View.GONE, info.findViewById(R.id.waiting_layout).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.access_admin_layout).getVisibility());
    }

    @Test
    public void notificationsShowTheServersChoicesAndSaveTheNewOnes() {
        openGroup(main, "Chasse du Jura");
        click(main, R.id.btn_setting_group, R.id.notification_layout);
        // Waiting on this choice text shows the screen has loaded the server's current
        // notification settings.
        GroupNotificationFragment screen = waitFor(main, GroupNotificationFragment.class, "À chaque nouveauté");
        assertEquals("Oui", ((TextView) screen.getView().findViewById(R.id.mobile_value)).getText().toString());

        // Entry 2 of the e-mail picker stores mailable 0, shown as Jamais.
        choose(R.id.select_email_value, 2);
        AppDriver.waitUntil("e-mails never", () -> jura.members.get(paul.id).mailable == 0);
        choose(R.id.select_mobile_value, 0);
        // Entry 0 of the smartphone picker stores mobile 0 and must show Non.
        AppDriver.waitUntil("no smartphone notice", () -> jura.members.get(paul.id).mobile == 0
                && texts(screen.getView()).contains("Jamais") && texts(screen.getView()).contains("Non"));
    }

    /**
     * Opens the row's picker dialog and picks the entry at the given position.
     */
    private void choose(int row, int position) {
        click(main, row);
        pick(position);
    }

    @Test
    public void theCommonSettingsOpenTheirMailAndSmartphoneScreens() {
        // The common settings are reached from the invitations screen, whose settings button opens
        // GroupCommonSettings.
        openMyGroups(main).getView().findViewById(R.id.btn_invite_group).performClick();
        waitFor(main, GroupAcceptInviteFragment.class, "Luc Roy");
        assertTrue(click(main, R.id.btn_setting_group) instanceof GroupCommonSettings);
        assertTrue(click(main, R.id.email_layout) instanceof GroupCommonSettingEmail);
        main.onBackPressed();
        assertTrue(click(main, R.id.smartphone_layout) instanceof GroupCommonSettingSmartphone);
        // The smartphone screen, opened after going back from the e-mail screen, must render some
        // text.
        assertFalse(texts(topScreen(main).getView()).isEmpty());
    }
}
