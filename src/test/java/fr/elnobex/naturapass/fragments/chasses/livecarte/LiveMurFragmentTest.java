/*
 * Tests the live wall of a hunt in progress, opened from a publication push through the discussion
 * screen. Only publications whose hunt JSON names this hunt are shown, newest first. A like and
 * the comment screen work from a row. Back on the live map, a publication sent live to the hunt's
 * room appears both as a marker and as text.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import backend.Backend;
import backend.Hunts;
import backend.Hunts.Hunt;
import backend.Publications.Pub;

import com.google.android.gms.maps.GoogleMap;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.carte.MapDriver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LAT;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LON;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.mapOf;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.snippets;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.waitFor;
import static fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragmentTest.openFromPush;
import static fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragmentTest.waitForScreen;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.row;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The live wall of a hunt in progress: its publications, a like, the comments; a new one arrives live on the live map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class LiveMurFragmentTest {

    @Test
    public void theLiveWallShowsTheHuntsPublicationsAndANewOneArrivesLive() throws Exception {
        Backend backend = MapDriver.start();
        signIn(backend, "paul@example.org", "secret1");
        Backend.User paul = backend.users.get("paul@example.org");
        Backend.User anne = backend.addUser("anne@example.org", "x", "Anne", "Roux");
        Hunt hunt = backend.hunts.add(anne, "Battue du matin", 2, -1, 1);
        backend.hunts.join(hunt, paul, Hunts.MEMBER);
        // Publications carrying this id and name are tied to the hunt; the one added with null
        // stays off the wall.
        JSONObject inHunt = new JSONObject().put("id", hunt.id).put("name", hunt.name);
        backend.publications.add(anne, "Premier brocard", null, inHunt);
        backend.publications.add(anne, "Hors de la chasse", null, null);
        // The newest publication, kept to check the like on the first row.
        Pub latest = backend.publications.add(anne, "Deux chevreuils", null, inHunt);
        MainActivity main = openFromPush(hunt, "live.hunt.publication");
        // Even this push opens on the discussion; the wall is reached through its btn_mur button.
        waitForScreen(main, HMapDiscussionFragment.class, null).getView().findViewById(R.id.btn_mur).performClick();
        Fragment wall = waitForScreen(main, LiveMurFragment.class, "Premier brocard");
        ListView list = rows(main, 2);
        assertFalse(visibleTexts(wall.getView()).contains("Hors de la chasse"));

        // Row 0 is the newest publication, since the like lands in latest's likes.
        row(list, 0).findViewById(R.id.like_layout).performClick();
        waitUntil("the like", () -> visibleTexts(row(list, 0)).contains("1 J'aime"));
        assertEquals(1, latest.likes.size());
        row(list, 0).findViewById(R.id.publication_comment_layout).performClick();
        // The comment area opens the detail screen of that same publication.
        waitForScreen(main, PostDetaiFragment.class, "Deux chevreuils");
        main.onBackPressed();

        wall.getView().findViewById(R.id.btn_map).performClick();
        Fragment live = waitForScreen(main, HMapFragment.class, null);
        GoogleMap map = mapOf(live);
        Pub fresh = backend.publications.add(anne, "Sanglier au gagnage", null, inHunt);
        // Coordinates are set after add so the live event carries a position and can place a
        // marker.
        fresh.latitude = LAT;
        fresh.longitude = LON;
        // sendLive reaches only screens already in the room, so this wait must come first.
        waitUntil("the map in the hunt's room", () -> backend.chat.inRoom("lounge-" + hunt.id) > 0);
        backend.publications.sendLive(fresh);
        // A live publication's marker snippet is message followed by its id.
        waitFor("the live marker", () -> snippets(map).contains("message|" + fresh.id));
        waitUntil("the live publication", () -> visibleTexts(live.getView()).contains("Sanglier au gagnage"));
    }
}
