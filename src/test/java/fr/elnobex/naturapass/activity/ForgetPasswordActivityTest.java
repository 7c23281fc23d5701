/*
 * Drives the password reset request end to end: each test starts the backend, may add an account,
 * and uses resetScreen to go from the launcher's sign-in screen to a submitted reset form. The
 * tests then compare what the screen shows with the reset requests the backend recorded in
 * backend.accounts.resets. That screen can show the confirmation layout, a dialog or a toast.
 */
package fr.elnobex.naturapass.activity;

import android.view.View;
import android.widget.EditText;

import backend.Backend;

import fr.elnobex.naturapass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static fr.elnobex.naturapass.AppDriver.follow;
import static fr.elnobex.naturapass.AppDriver.latestDialogText;
import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.activity.LoginActivityTest.addUser;
import static fr.elnobex.naturapass.activity.LoginActivityTest.signInScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forgotten password: the reset request from the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

    /**
     * Opens the reset screen through the sign-in screen's link, types the address and presses
     * send. It returns without waiting for any answer, so each test decides what to wait for.
     */
    private static ForgetPasswordActivity resetScreen(String email) {
        LoginActivity login = signInScreen();
        login.findViewById(R.id.forget_password_tv).performClick();
        ForgetPasswordActivity screen = follow(nextStarted(login));
        EditText field = screen.findViewById(R.id.username_editxt);
        shadowOf(screen).setCurrentFocus(field);
        field.setText(email);
        screen.findViewById(R.id.publier_tv).performClick();
        return screen;
    }

    @Test
    public void aKnownEmailGetsTheResetAndTheScreenSaysSoThenLeadsBackToSignIn() {
        Backend backend = Backend.start();
        addUser(backend, "paul@example.org", "secret1");
        final ForgetPasswordActivity screen = resetScreen("paul@example.org");
        final View sent = screen.findViewById(R.id.after_email_sent_layout);
        // The confirmation depends on the server's answer, so the test waits for it rather than
        // asserting at once.
        waitUntil("the confirmation", () -> sent.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.before_email_sent_layout).getVisibility());
        // Exactly one reset request, for the typed address, must have reached the backend.
        assertEquals(Arrays.asList("paul@example.org"), backend.accounts.resets);
        // publier_tv1 is on the confirmation layout; tapping it must start the sign-in screen.
        screen.findViewById(R.id.publier_tv1).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void anEmptyFieldIsRefusedAndAnUnknownEmailShowsTheServersAnswer() {
        Backend backend = Backend.start();
        // A single space counts as empty. The dialog is checked with no wait because the refusal
        // comes before any call.
        ForgetPasswordActivity screen = resetScreen(" ");
        assertTrue(latestDialogText().contains(screen.getString(R.string.enter_all_fields)));
        ((EditText) screen.findViewById(R.id.username_editxt)).setText("nobody@example.org");
        screen.findViewById(R.id.publier_tv).performClick();
        waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the server's refusal text as received.
        assertEquals("Aucun compte n'utilise cette adresse e-mail.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.before_email_sent_layout).getVisibility());
        // Neither attempt was recorded as a reset, and the form stayed visible.
        assertEquals(Collections.emptyList(), backend.accounts.resets);
    }
}
