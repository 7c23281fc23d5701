/*
 * Checks the game fair screen both as launched from the main screen and on its own. The first test
 * signs in and sets the preference saying the fair is still to be shown. It launches the app twice
 * and expects the fair, started for a result, only the first time. It then runs the fair screen on
 * the main looper's test clock, sampling both pictures' alpha every 250 ms until the screen
 * finishes. The second test switches connectivity with MurFragmentTest.online and checks that a
 * tap closes the screen with RESULT_OK only when online.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.view.View;

import backend.Backend;

import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game fair screen: shown once over the main screen, its two pictures in turn, then it closes. */
@RunWith(RobolectricTestRunner.class)
public class GameFairActivityTest {

    /**
     * Launches Splash and follows the activity it starts, which here must be the main screen,
     * since a session is already saved.
     */
    private static MainActivity start() {
        return AppDriver.follow(AppDriver.nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));
    }

    @Test
    public void shownOnceItsPicturesAlternateThenItCloses() {
        MainActivity main = AppDriver.signIn(Backend.start(), "paul@example.org", "secret1");
        // The main screen reads this preference to decide whether to launch the fair.
        PreferenceUtils.saveBoolean(PreferenceUtils.NEED_TO_SHOW_GAME_FAIR, true, main); // not yet seen here
        ShadowActivity shadow = shadowOf(start());
        ShadowActivity.IntentForResult fair = shadow.getNextStartedActivityForResult();
        assertEquals(NPConstants.GAME_FAIR_ID, fair.requestCode);
        assertEquals(fair.intent, shadow.getNextStartedActivity()); // the same start, in the plain list too
        // A second launch must start nothing, so having shown the fair once is remembered across
        // launches.
        assertNull(shadowOf(start()).getNextStartedActivity());

        Activity screen = Robolectric.buildActivity(GameFairActivity.class, fair.intent).setup().get();
        View pic1 = screen.findViewById(R.id.rl_pic1), pic2 = screen.findViewById(R.id.rl_pic2);
        List<String> seen = new ArrayList<>(); // the still states between fades, until it closes
        // At most 200 steps of 250 ms, which is 50 s of test clock; the loop stops as soon as the
        // screen finishes.
        for (int t = 0; t < 200 && !screen.isFinishing(); t++) {
            String state = pic1.getAlpha() + "/" + pic2.getAlpha();
            // Only whole alphas on both pictures are recorded, and only when they differ from the
            // last recorded state. For example, samples 0.0/1.0, 0.4/0.6, 0.0/1.0, 1.0/0.0 record
            // 0.0/1.0 and then 1.0/0.0.
            if (pic1.getAlpha() % 1 == 0 && pic2.getAlpha() % 1 == 0 && !state.equals(seen.isEmpty() ? "" : seen.get(seen.size() - 1))) {
                seen.add(state);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // pic1 over pic2 first (its hold may pass during setup on the test clock), then pic2, pic1, pic2
        assertEquals(Arrays.asList("0.0/1.0", "1.0/0.0", "0.0/1.0"), seen.subList(seen.size() - 3, seen.size()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTapOnAPictureAnswersOkOnlyOnline() {
        // Built without the main screen's intent, so no request code is involved.
        Activity screen = Robolectric.buildActivity(GameFairActivity.class).setup().get();
        online(screen, false);
        screen.findViewById(R.id.rl_pic1).performClick();
        // Idles the main looper so anything the tap posted has run before the toast is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(screen.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        online(screen, true);
        screen.findViewById(R.id.rl_pic2).performClick();
        // Once online, the result is set and the screen finishes at once, without idling the
        // looper.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
