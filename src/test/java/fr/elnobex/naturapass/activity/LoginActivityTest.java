/*
 * Tests Facebook sign-in and holds the helpers the other activity tests import: signInScreen,
 * addUser, signIn, type and picture. The Facebook profile answer is set through
 * GraphRequest.meProfile before the Facebook button is tapped. The backend's recorded Facebook
 * ids, files, log and devices are then checked against what the app saved in its preferences. The
 * tests depend on the order of started activities: an unseen tutorial comes before the main
 * screen.
 */
package fr.elnobex.naturapass.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.EditText;

import backend.Backend;

import com.facebook.GraphRequest;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import static fr.elnobex.naturapass.AppDriver.follow;
import static fr.elnobex.naturapass.AppDriver.latestDialogText;
import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facebook sign-in, through the Facebook stand-in into the server's Facebook paths. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** The sign-in screen, reached from the launcher. */
    static LoginActivity signInScreen() {
        // Builds Splash and follows the first activity it starts; with no saved session that is
        // the sign-in screen, as StartTest asserts.
        return follow(nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));
    }

    /**
     * Stores the password the way the app sends it: the resource key is put before the plain
     * password and the result goes through LoginActivity.encryptPassword. A later sign-in that
     * types the plain password then matches. Returns the backend's user so tests can compare ids
     * and fields.
     */
    static Backend.User addUser(Backend backend, String email, String password) {
        String key = RuntimeEnvironment.getApplication().getString(R.string.password_key);
        return backend.addUser(email, LoginActivity.encryptPassword(key + password), "Paul", "Martin");
    }

    /** Signs in on the sign-in screen; with tutorialSeen, not for the first time on this device. */
    static void signIn(LoginActivity login, String email, String password, boolean tutorialSeen) {
        // Both flags are set before the click, so where the sign-in leads does not depend on
        // earlier tests. The tutorial is skipped only when tutorialSeen is true, and the game fair
        // is never launched.
        PreferenceUtils.saveBoolean(PreferenceUtils.IS_DISPLAY_TUTS, tutorialSeen, login);
        PreferenceUtils.saveBoolean(PreferenceUtils.NEED_TO_SHOW_GAME_FAIR, false, login);
        type(login, email, password);
    }

    /**
     * Makes no checks of its own, so empty or malformed values reach the screen's own validation.
     */
    static void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_username_etxt)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_etxt)).setText(password);
        login.findViewById(R.id.login_connection_btn).performClick();
    }

    /**
     * The path is relative to the working directory, so tests using it must run from the module
     * root.
     */
    static byte[] picture() throws Exception {
        return Files.readAllBytes(Paths.get("src/main/res/drawable/avatar_1.png"));
    }

    private LoginActivity facebookSignIn(String email) throws Exception {
        // The profile id is 777. putOpt leaves the email out when it is null, which is how the
        // no-email case is built.
        GraphRequest.meProfile = new JSONObject().put("id", "777").put("first_name", "Jean")
                .put("last_name", "Dupont").putOpt("email", email);
        LoginActivity login = signInScreen();
        // Both storage permissions are granted before the tap, so the flow does not depend on a
        // permission answer.
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login.findViewById(R.id.login_fb_btn_txt).performClick();
        return login;
    }

    @Test
    public void aNewFacebookUserGetsAnAccountWithItsPictureAndReachesTheMainScreen() throws Exception {
        Backend backend = Backend.start();
        // The backend serves the picture path for id 777 with real image bytes, so the new
        // account's photo can be checked as non-empty.
        backend.files.put("/graph/777/picture", picture());
        LoginActivity login = facebookSignIn("jean@example.org");
        // The tutorial flag is left unset in this test, so the tutorial starts before the main
        // screen.
        assertEquals(TutorialActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());

        // The account is looked up by its Facebook id, which shows the sign-in created and linked
        // it.
        Backend.User user = backend.accounts.facebookIds.get("777");
        assertEquals("jean@example.org", user.email);
        assertEquals("Dupont", user.lastname);
        assertTrue(backend.files.get(user.photo).length > 0);
        assertEquals(String.valueOf(user.id), PreferenceManager.getUserId(login));
        assertEquals("777", PreferenceManager.getFBUserId(login));
    }

    @Test
    public void facebookSignInJoinsTheAccountOfItsEmailOrAsksToRegisterWithoutOne() throws Exception {
        Backend backend = Backend.start();
        backend.files.put("/graph/777/picture", picture());
        final LoginActivity noEmail = facebookSignIn(null);
        // String.valueOf keeps the wait from failing while no dialog exists yet and
        // latestDialogText gives null.
        waitUntil("the alert", () -> String.valueOf(latestDialogText()).contains(noEmail.getString(R.string.signup_fb_no_email)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted(noEmail).getComponent().getClassName());

        // Second half: an account with the profile's email now exists, so the Facebook sign-in
        // must join it rather than create another.
        Backend.User paul = addUser(backend, "paul@example.org", "secret1");
        // Marking the tutorial as seen makes the main screen the first activity started.
        PreferenceUtils.saveBoolean(PreferenceUtils.IS_DISPLAY_TUTS, true, noEmail);
        // The device token saved here must reach the backend for this account.
        PreferenceManager.setDeviceToken("paul-phone-0123456789", noEmail);
        LoginActivity login = facebookSignIn("paul@example.org");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(paul, backend.accounts.facebookIds.get("777"));
        // The join is made through a PUT on the Facebook email path.
        assertTrue(backend.log.contains("PUT /api/facebook/email"));
        assertEquals("paul-phone-0123456789", backend.notifications.devices.get(paul.id)); // for its pushes
    }
}
