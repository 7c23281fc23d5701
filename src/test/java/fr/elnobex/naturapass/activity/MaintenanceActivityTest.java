/*
 * Forces the backend's answer code to 503 at two moments: during sign-in, and after a good sign-in
 * but before the main screen opens. In both cases the screen that made the call must start
 * MaintenanceActivity and finish itself. forcedCode is set and reset around each step, so the
 * second sign-in itself succeeds.
 */
package fr.elnobex.naturapass.activity;

import android.content.Intent;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static fr.elnobex.naturapass.AppDriver.follow;
import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.activity.LoginActivityTest.addUser;
import static fr.elnobex.naturapass.activity.LoginActivityTest.signInScreen;
import static fr.elnobex.naturapass.activity.LoginActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A server in maintenance (503): at sign-in, or at a later call. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceActivityTest {

    @Test
    public void a503AtSignInOrAtALaterCallShowsTheMaintenanceScreen() {
        Backend backend = Backend.start();
        addUser(backend, "paul@example.org", "secret1");
        LoginActivity login = signInScreen();
        // Set only once the sign-in screen is open, so the launcher's call is answered normally
        // and only the sign-in is refused.
        backend.forcedCode = 503;
        signIn(login, "paul@example.org", "secret1", true);
        Intent next = nextStarted(login);
        assertEquals(MaintenanceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        MaintenanceActivity maintenance = follow(next);
        // The maintenance text is searched among the visible texts of the whole window.
        assertTrue(visibleTexts(maintenance.getWindow().getDecorView()).contains("Maintenance en cours"));

        // 0 turns the forced answer off so the second sign-in goes through.
        backend.forcedCode = 0;
        LoginActivity again = signInScreen();
        signIn(again, "paul@example.org", "secret1", true);
        Intent toMain = nextStarted(again);
        // Set between the sign-in and opening the main screen, so the main screen's first call
        // gets the 503.
        backend.forcedCode = 503;
        MainActivity main = follow(toMain);
        assertEquals(MaintenanceActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
