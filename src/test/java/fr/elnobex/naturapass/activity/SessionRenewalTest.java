/*
 * Makes the backend drop every session between sign-in and the main screen, so the wall's first
 * call is refused for an expired session. With "remember me" ticked, the app must sign in again
 * with the saved credentials and repeat the call. If the account is gone too, it must return to
 * the sign-in screen and clear the saved session. The log is cleared along with the sessions, so
 * only the main screen's calls are inspected.
 */
package fr.elnobex.naturapass.activity;

import android.content.Intent;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static fr.elnobex.naturapass.AppDriver.follow;
import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.activity.LoginActivityTest.addUser;
import static fr.elnobex.naturapass.activity.LoginActivityTest.signInScreen;
import static fr.elnobex.naturapass.activity.LoginActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A call refused for an expired session (401): renewed with the saved sign-in, or back to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionRenewalTest {

    /** Signs in with "remember me", lets the session expire, and opens the main screen, whose wall calls the server. */
    private static MainActivity mainWithExpiredSession(Backend backend, String email, boolean accountGone) {
        LoginActivity login = signInScreen();
        // Ticks "remember me" so the credentials are kept for the renewal.
        login.findViewById(R.id.check_box).performClick();
        signIn(login, email, "secret1", true);
        Intent toMain = nextStarted(login);
        // Clearing sessions after sign-in but before the main screen opens expires the session
        // just received.
        backend.sessions.clear();
        backend.log.clear();
        if (accountGone) {
            // With the users gone as well, the renewal sign-in itself fails.
            backend.users.clear();
        }
        return follow(toMain);
    }

    @Test
    public void anExpiredSessionIsRenewedWithTheSavedSignInAndTheCallIsMadeAgain() {
        renewed("paul@example.org");
    }

    /** A '+' in the address reaches the server as it was typed, at sign-in and at the renewal. */
    @Test
    public void anAddressWithAPlusSignsInAndItsSessionIsRenewed() {
        // The account is added with this exact address, so any change to the '+' on the way would
        // make the renewal fail.
        renewed("paul+chasse@example.org");
    }

    private static void renewed(String email) {
        final Backend backend = Backend.start();
        addUser(backend, email, "secret1");
        final MainActivity main = mainWithExpiredSession(backend, email, false);
        waitUntil("the wall's call, the renewal, the call again", () -> {
            String log;
            // The log is copied while holding the backend's monitor, so the read does not overlap
            // writers that lock the same object.
            synchronized (backend) {
                log = backend.log.toString();
            }
            // For a log of the wall call, the login call and the wall call again, renewal is the
            // index of the login entry, and the second search finds the later wall call, so the
            // wait ends.
            int renewal = log.indexOf("GET /api/v2/users/login", log.indexOf("GET /api/v2/publication"));
            return renewal > 0 && log.indexOf("GET /api/v2/publication", renewal) > 0;
        });
        assertTrue(backend.sessions.containsKey(PreferenceManager.getSessionID(main)));
        // The renewal happened without leaving the main screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aRefusedRenewalReturnsToTheSignInScreen() {
        Backend backend = Backend.start();
        addUser(backend, "paul@example.org", "secret1");
        MainActivity main = mainWithExpiredSession(backend, "paul@example.org", true);
        // The refused renewal leads back to sign-in and leaves no session stored.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertNull(PreferenceManager.getSessionID(main));
    }
}
