/*
 * Covers the start of the app with a fresh backend and one account in each test. setUp marks the
 * tutorial as seen and the game fair as not needed, so a good sign-in goes straight to the main
 * screen. The local signInScreen also asserts that the launcher goes to the sign-in screen. The
 * tests then check a good sign-in, a wrong password, and the form checks made before any call.
 */
package fr.elnobex.naturapass.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static fr.elnobex.naturapass.AppDriver.follow;
import static fr.elnobex.naturapass.AppDriver.latestDialogText;
import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: launcher, sign-in screen, sign-in, main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Recreated in setUp for each test, and its log and users are what the tests read.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        String key = RuntimeEnvironment.getApplication().getString(R.string.password_key);
        // The stored password is the resource key plus "secret1" passed through encryptPassword,
        // so typing "secret1" matches.
        backend.addUser("paul@example.org", LoginActivity.encryptPassword(key + "secret1"), "Paul", "Martin");
        PreferenceUtils.saveBoolean(PreferenceUtils.IS_DISPLAY_TUTS, true, RuntimeEnvironment.getApplication());
        PreferenceUtils.saveBoolean(PreferenceUtils.NEED_TO_SHOW_GAME_FAIR, false, RuntimeEnvironment.getApplication());
    }

    private LoginActivity signInScreen() {
        // With no session saved yet, the launcher must start the sign-in screen.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return follow(next);
    }

    private void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_username_etxt)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_etxt)).setText(password);
        login.findViewById(R.id.login_connection_btn).performClick();
    }

    @Test
    public void signInFromTheLauncherReachesTheMainScreenAndTheNextStartSkipsSignIn() {
        LoginActivity login = signInScreen();
        type(login, "paul@example.org", "secret1");
        Intent main = nextStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The profile from the sign-in answer is saved, including the first name the backend
        // holds.
        assertEquals("Paul", PreferenceManager.getFirstName(login));
        follow(main);

        // A second launch after the main screen finds the saved session and skips sign-in.
        Splash again = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndStays() {
        final LoginActivity login = signInScreen();
        type(login, "paul@example.org", "wrong");
        final TextView error = login.findViewById(R.id.error_alert_text);
        // The error text only appears after the server answers, so the test waits for it.
        waitUntil("the error text", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.login_error_info), error.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused sign-in saves no session.
        assertNull(PreferenceManager.getSessionID(login));
    }

    @Test
    public void emptyOrMalformedFieldsAreRefusedBeforeAnyCall() {
        LoginActivity login = signInScreen();
        // An empty password brings up the dialog at once, with no call.
        type(login, "paul@example.org", "");
        assertTrue(latestDialogText().contains(login.getString(R.string.enter_all_fields)));
        type(login, "paul.example.org", "secret1");
        assertTrue(latestDialogText().contains(login.getString(R.string.enter_valid_email)));
        // The log holds only the launcher's interstice call, so neither refused attempt reached
        // the server.
        assertEquals("[GET /api/users/interstice]", backend.log.toString());
    }
}
