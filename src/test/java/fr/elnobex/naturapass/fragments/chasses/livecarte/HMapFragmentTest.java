package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;
import backend.Hunts;
import backend.Hunts.Hunt;

import com.google.android.gms.maps.GoogleMap;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.Splash;
import fr.elnobex.naturapass.fragments.carte.MapDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static fr.elnobex.naturapass.AppDriver.follow;
import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LAT;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LON;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.mapOf;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.marker;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.snippets;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A hunt in progress, opened from its live push: the live map, its markers and messages arriving live. */
@RunWith(RobolectricTestRunner.class)
public class HMapFragmentTest {
    Backend backend;
    Backend.User paul, anne;
    Hunt hunt;

    @Before
    public void setUp() throws Exception {
        backend = MapDriver.start();
        signIn(backend, "paul@example.org", "secret1");
        paul = backend.users.get("paul@example.org");
        anne = backend.addUser("anne@example.org", "x", "Anne", "Roux");
        hunt = backend.hunts.add(anne, "Battue du matin", 2, -1, 1);
        backend.hunts.join(hunt, paul, Hunts.MEMBER);
        backend.hunts.message(hunt, anne, "Rendez-vous au relais");
    }

    /** The app opened from a push about the live hunt (type and live id), as the push extras give them. */
    static MainActivity openFromPush(Hunt hunt, String type) {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), Splash.class)
                .putExtra("type", type).putExtra("live", String.valueOf(hunt.id));
        return follow(nextStarted(Robolectric.buildActivity(Splash.class, push).setup().get()));
    }

    /** Waits for the screen of that class on top, showing the text (if not null). */
    static Fragment waitForScreen(MainActivity main, Class<?> screen, String text) {
        waitUntil(screen.getSimpleName() + " showing " + text, () -> screen.isInstance(topScreen(main))
                && (text == null || visibleTexts(topScreen(main).getView()).contains(text)));
        return topScreen(main);
    }

    @Test
    public void theLiveMapShowsThePublicationsAndTheMessagesArrivingLive() throws Exception {
        int first = backend.maps.pin(anne, "100", LAT, LON, "Chevreuil", 3).getInt("c_id");
        int second = backend.maps.pin(anne, "101", LAT, LON, "Brocard", 3).getInt("c_id");
        MainActivity main = openFromPush(hunt, "live.hunt.chat");
        waitForScreen(main, HMapDiscussionFragment.class, "Rendez-vous au relais");
        main.onBackPressed();
        Fragment live = waitForScreen(main, HMapFragment.class, "Rendez-vous au relais");
        GoogleMap map = mapOf(live);
        waitFor("the markers", () -> snippets(map).size() == 2);

        map.onMarkerClickListener.onMarkerClick(marker(map, "photo|" + first));
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.lv_markers);
        assertEquals(2, rows.getAdapter().getCount());

        backend.hunts.message(hunt, anne, "Sanglier vers la route");
        waitUntil("the live message", () -> visibleTexts(live.getView()).contains("Sanglier vers la route"));
        assertTrue(snippets(map).contains("video|" + second));

        EditText field = live.getView().findViewById(R.id.comment_ediitext);
        field.setText("Je poste au carrefour");
        live.getView().findViewById(R.id.btn_messenger_send).performClick();
        waitUntil("the message sent", () -> hunt.messages.size() == 3);
        assertEquals("Je poste au carrefour", hunt.messages.get(2).getString("content"));
        waitUntil("the message shown", () -> visibleTexts(live.getView()).contains("Je poste au carrefour"));
    }
}
