/*
 * Drives a first sign-in and checks that the tutorial starts ahead of the main screen, that its
 * button bars change as taps step forward and back through its pages, and that its close button
 * finishes it. A second sign-in must go straight to the main screen. The bar helper reports which
 * of the three bars is visible, and the test joins these indexes into one string after each tap.
 */
package fr.elnobex.naturapass.activity;

import android.view.View;

import backend.Backend;

import fr.elnobex.naturapass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static fr.elnobex.naturapass.AppDriver.follow;
import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.activity.LoginActivityTest.addUser;
import static fr.elnobex.naturapass.activity.LoginActivityTest.signInScreen;
import static fr.elnobex.naturapass.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tutorial over the main screen at the first sign-in. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /** Which button bar shows: 0 next only (first page), 1 previous and next, 2 previous and close (last). */
    private static int bar(TutorialActivity tutorial) {
        // The array order is the index bar returns, so it must match the digits in the expected
        // string.
        int[] bars = {R.id.btn_next_mur, R.id.btn_prev_next, R.id.btn_prev_close};
        for (int i = 0; i < bars.length; i++) {
            if (tutorial.findViewById(bars[i]).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        // If no bar is visible the result is -1, which puts "-1" into the recorded string and
        // fails the comparison.
        return -1;
    }

    @Test
    public void theFirstSignInShowsTheTutorialWhoseButtonsStepThroughItsPagesOnce() {
        Backend backend = Backend.start();
        addUser(backend, "paul@example.org", "secret1");
        LoginActivity login = signInScreen();
        type(login, "paul@example.org", "secret1");
        TutorialActivity tutorial = follow(nextStarted(login));
        // The first started intent was the tutorial's, so the main screen must be the next one
        // started.
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());

        StringBuilder bars = new StringBuilder().append(bar(tutorial));
        // Traced from bar 0: btn_suivant gives 1, btn_prev 0, btn_suivant 1, btn_next 1, 1 and
        // then 2, btn_prev_2 back to 1, btn_next 2; with the starting 0 that spells 010111212.
        int[] taps = {R.id.btn_suivant, R.id.btn_prev, R.id.btn_suivant, R.id.btn_next, R.id.btn_next,
                R.id.btn_next, R.id.btn_prev_2, R.id.btn_next};
        for (int tap : taps) {
            tutorial.findViewById(tap).performClick();
            bars.append(bar(tutorial));
        }
        assertEquals("010111212", bars.toString());
        tutorial.findViewById(R.id.btn_close).performClick();
        assertTrue(tutorial.isFinishing());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(again, "paul@example.org", "secret1");
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        // Nothing is started after the main screen, so the tutorial appears only at the first
        // sign-in.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
