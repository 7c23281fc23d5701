/*
 * Drives the profile screens of the app under Robolectric against an in-process Backend. Each test
 * starts a backend, signs in and opens a row of the profile list with openRow. It then acts on
 * views through the ProfileScreens helpers and checks both what the screen shows and what the
 * backend stored or logged. Results that arrive later are awaited with waitUntil, so checks after
 * a send first wait for the confirmation dialog or the toast. An expired session is simulated by
 * clearing backend.sessions between opening a screen and sending. The outcome then depends on
 * whether the sign-in was made with the extra true argument.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import static fr.elnobex.naturapass.AppDriver.latestDialogText;
import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.parametres.ProfileScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The profile: its fields with the city from the address search, the photo, the password. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void editsTheProfileWithACityFromTheAddressSearch() throws Exception {
        Backend backend = Backend.start();
        // Every test signs in as the same stored user; the record read below is the backend's own,
        // so its fields show what the server saved.
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Backend.User user = backend.users.get("paul@example.org");
        // Row 0 of the profile list is the profile form; the first-name check confirms it is
        // filled from the server before any edit.
        ParamProfileFragment screen = (ParamProfileFragment) openRow(main, 0);
        assertEquals("Paul", ((TextView) view(screen, R.id.first_name_ediText)).getText().toString());
        click(screen, R.id.sex_select_tv);
        // Choice 1 of the civility list is saved as courtesy "1" and shown again as "Mme", as the
        // checks at the end show.
        choose(1);
        click(screen, R.id.reg_statut_select);
        // Choice 3 of the status list becomes status "3", shown later as "Organisme".
        choose(3);

        AutoCompleteTextView city = (AutoCompleteTextView) view(screen, R.id.address_etxt);
        city.setText("Pa");
        // Suggestions only exist once the autocomplete request has returned, so the test waits for
        // at least two before reading item 1.
        waitUntil("the suggestions", () -> city.getAdapter() != null && city.getAdapter().getCount() > 1);
        // Each suggestion is a map whose "description" entry is the full place text that the field
        // and the backend later hold.
        String place = String.valueOf(((Map<?, ?>) city.getAdapter().getItem(1)).get("description"));
        // Checks both that the suggestion matches the typed prefix and that the app queried the
        // places autocomplete service with input=Pa.
        assertTrue(place.startsWith("Pa") && backend.log.stream().anyMatch(c -> c.startsWith("GET /maps/api/place/autocomplete/json?input=Pa&")));
        city.showDropDown();
        // Picking row 1 of the open drop-down must copy that same description into the field.
        choose(1);
        assertEquals(place, city.getText().toString());
        type(screen, R.id.first_name_ediText, "Pierre");
        click(screen, R.id.btn_suivant);
        // The save is asynchronous, so the success dialog is the sign that the server answered.
        // Dismissing it with ok() returns to the profile list.
        waitUntil("the confirmation", () -> String.valueOf(latestDialogText()).contains(main.getString(R.string.info_update_success)));
        ok();
        assertEquals(MyProfileListFragment.class, topScreen(main).getClass());
        assertEquals("Pierre", user.firstname);
        assertEquals("1", backend.profile.info(user).getString("courtesy"));
        assertEquals("3", backend.profile.info(user).getString("status"));
        // Reopening the form shows that the saved civility and status are read back from the
        // server and shown as labels, not codes.
        screen = (ParamProfileFragment) openRow(main, 0);
        assertEquals(Arrays.asList("Mme", "Organisme"), Arrays.asList(((TextView) view(screen, R.id.sex_select_tv)).getText().toString(),
                ((TextView) view(screen, R.id.reg_statut_select)).getText().toString()));
        assertEquals(place, backend.profile.info(user).getString("addresscomplete"));
        // The chosen address is also kept in the app's preferences, not only on the server.
        assertEquals(place, PreferenceManager.getAddress(main));
    }
    @Test
    public void savesTheProfileWhenTheExpiredSessionIsRenewed() {
        Backend backend = Backend.start();
        // The fourth argument true gives the remembered sign-in that the session-renewal tests
        // rely on.
        MainActivity main = signIn(backend, "paul@example.org", "secret1", true);
        ParamProfileFragment screen = (ParamProfileFragment) openRow(main, 0);
        // After the sessions are cleared, the next request meets an expired session, so the save
        // below succeeds only if the app signs in again and retries.
        backend.sessions.clear();
        click(screen, R.id.sex_select_tv);
        choose(0);
        type(screen, R.id.first_name_ediText, "Pierre");
        click(screen, R.id.btn_suivant);
        waitUntil("the confirmation", () -> String.valueOf(latestDialogText()).contains(main.getString(R.string.info_update_success)));
        assertEquals("Pierre", backend.users.get("paul@example.org").firstname);
    }

    @Test
    public void aMissingNameOrCivilityIsRefusedBeforeAnyCall() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        ParamProfileFragment screen = (ParamProfileFragment) openRow(main, 0);
        // The call count taken here proves that neither refusal below reaches the server.
        int calls = backend.log.size();
        // The first refusal comes from the missing civility, the second from an emptied last name
        // once civility is set.
        click(screen, R.id.btn_suivant);
        assertEquals(main.getString(R.string.enter_all_fields), toast());
        click(screen, R.id.sex_select_tv);
        choose(0);
        type(screen, R.id.last_name_ediText, "");
        click(screen, R.id.btn_suivant);
        assertEquals(main.getString(R.string.enter_all_fields), toast());
        assertEquals(calls, backend.log.size());
    }

    @Test
    public void uploadsAPhotoFromTheGalleryAndTheMenuReloadsIt() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Backend.User user = backend.users.get("paul@example.org");
        ParamUpdateMyPhotoFragment screen = (ParamUpdateMyPhotoFragment) openRow(main, 1);
        // Sending with no photo chosen ends in the photo_upload_failed toast, which the test waits
        // for.
        click(screen, R.id.btn_suivant);
        waitUntil("the refusal", () -> main.getString(R.string.photo_upload_failed).equals(toast()));

        // The file's bytes are arbitrary; the check later only compares them with what the backend
        // received.
        File photo = file(main, "moi.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        click(screen, R.id.edit_image_txt);
        // Item 1 of the source dialog leads to pick(), which returns the file as the test's
        // gallery choice.
        inDialog(R.id.listview, 1);
        pick(main, photo);
        click(screen, R.id.btn_suivant);
        waitUntil("the confirmation", () -> String.valueOf(latestDialogText()).contains(main.getString(R.string.photo_upload_success)));
        ok();
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}, backend.files.get(user.photo));
        // After the upload the menu's stored photo changes to the server's new path; this is
        // awaited because it happens asynchronously.
        waitUntil("the menu's new photo", () -> user.photo.equals(PreferenceManager.getProfilePhoto(main)));
    }

    @Test
    public void changesThePassword() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        // Row 2 of the profile list opens the password form.
        ParamUpdateMyPasswordFragment screen = (ParamUpdateMyPasswordFragment) openRow(main, 2);
        type(screen, R.id.old_password_ediText, "secret1");
        type(screen, R.id.new_password_ediText, "secret2");
        type(screen, R.id.confirm_password_ediText, "secret2");
        click(screen, R.id.btn_suivant);
        waitUntil("the confirmation", () -> String.valueOf(latestDialogText()).contains(main.getString(R.string.info_update_success)));
        ok();
        assertEquals(MyProfileListFragment.class, topScreen(main).getClass());
        // The server holds encryptPassword of the password_key resource prefixed to the plain
        // text, so the check rebuilds that value for secret2.
        assertEquals(LoginActivity.encryptPassword(main.getString(R.string.password_key) + "secret2"),
                backend.users.get("paul@example.org").password);
    }

    @Test
    public void changesThePasswordWhenTheExpiredSessionIsRenewed() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1", true);
        ParamUpdateMyPasswordFragment screen = (ParamUpdateMyPasswordFragment) openRow(main, 2);
        // As with the profile form, the change must get through an expired session by way of a
        // renewed sign-in.
        backend.sessions.clear();
        type(screen, R.id.old_password_ediText, "secret1");
        type(screen, R.id.new_password_ediText, "secret2");
        type(screen, R.id.confirm_password_ediText, "secret2");
        click(screen, R.id.btn_suivant);
        waitUntil("the confirmation", () -> String.valueOf(latestDialogText()).contains(main.getString(R.string.info_update_success)));
        assertEquals(LoginActivity.encryptPassword(main.getString(R.string.password_key) + "secret2"),
                backend.users.get("paul@example.org").password);
    }

    @Test
    public void aWrongCurrentPasswordOrAMismatchIsRefused() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Backend.User user = backend.users.get("paul@example.org");
        String before = user.password;
        ParamUpdateMyPasswordFragment screen = (ParamUpdateMyPasswordFragment) openRow(main, 2);
        // With every field empty, the first refusal names the old password field through the
        // observation_require format string.
        click(screen, R.id.btn_suivant);
        assertEquals(main.getString(R.string.observation_require, main.getString(R.string.old_password_text)), toast());
        type(screen, R.id.old_password_ediText, "wrong");
        type(screen, R.id.new_password_ediText, "secret2");
        type(screen, R.id.confirm_password_ediText, "secret3");
        // A new password that differs from its confirmation is refused locally, even with a wrong
        // old password, and no changepasswords request is sent.
        click(screen, R.id.btn_suivant);
        assertEquals(main.getString(R.string.wrong_password_alert), toast());
        assertTrue(backend.log.stream().noneMatch(call -> call.contains("changepasswords")));

        // Once the two match, the wrong old password reaches the server. Its own message is shown
        // as is, the password is unchanged and the form stays on top.
        type(screen, R.id.confirm_password_ediText, "secret2");
        click(screen, R.id.btn_suivant);
        waitUntil("the refusal", () -> "Le mot de passe actuel est incorrect".equals(toast()));
        assertEquals(before, user.password);
        assertEquals(screen, topScreen(main));
    }
    @Test
    public void anExpiredSessionIsRenewedWhenTheSignInIsRemembered() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1", true);
        // Weapon id 90 is stored so that the weapons list has one row to wait for.
        backend.profile.items("weapon", backend.users.get("paul@example.org")).put(90, new JSONObject().put("id", 90).put("name", "Fusil"));
        // Opening the profile first makes a request with the still-valid session.
        openRow(main, 0);
        backend.sessions.clear();
        ParamWeaponFragment list = (ParamWeaponFragment) openRow(main, 3);
        waitUntil("the weapons", () -> rows(list, R.id.lst_vos_armes).size() == 1);
        // More than one login call means the initial sign-in plus at least one renewal made
        // without the user's help.
        assertTrue(backend.log.stream().filter(call -> call.contains("v2/users/login")).count() > 1);
    }

    @Test
    public void anExpiredSessionSignsOutWhenTheSignInIsNotRemembered() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        openRow(main, 0);
        backend.sessions.clear();
        // Without the remembered sign-in, the request after the sessions are cleared sends the
        // user to LoginActivity instead of signing in again.
        openRow(main, 0);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
