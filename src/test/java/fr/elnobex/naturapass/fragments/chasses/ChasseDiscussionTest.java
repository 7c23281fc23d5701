/*
 * Exercises a hunt's wall, map and discussion against the fake backend. setUp makes Anne's hunt,
 * adds Paul as a member and posts one message by Anne. Every test then opens the wall through
 * wall() from Paul's hunt list. From there, buttons lead to the discussion and to the map. The
 * tests change the hunt's rights in the backend, before or while the screens are open, and check
 * what the discussion and the wall allow. Helpers from MesChasseFragmentTest handle rows, clicks,
 * confirmations and waiting for a fragment that shows a given text.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import backend.Backend;
import backend.Hunts;
import backend.Hunts.Hunt;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.carte.MapDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LAT;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.LON;
import static fr.elnobex.naturapass.fragments.carte.MapDriver.snippets;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.click;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.confirm;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.openHunts;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.row;
import static fr.elnobex.naturapass.fragments.chasses.MesChasseFragmentTest.waitFor;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Inside a hunt: its wall shows its publications, its map those shared there; its discussion is read and written as its rights allow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class ChasseDiscussionTest {
    /**
     * A fresh fake server for each test; setUp signs Paul in against it.
     */
    private Backend backend;
    private MainActivity main;
    /**
     * Anne owns the hunt and Paul is a plain member, so the rights tested are a member's.
     */
    private Backend.User paul, anne;
    private Hunt hunt;

    @Before
    public void setUp() throws Exception {
        backend = MapDriver.start();
        main = signIn(backend, "paul@example.org", "secret1");
        paul = backend.users.get("paul@example.org");
        anne = backend.addUser("anne@example.org", "x", "Anne", "Roux");
        hunt = backend.hunts.add(anne, "Chasse aux canards", 2, 3, 4);
        backend.hunts.join(hunt, paul, Hunts.MEMBER);
        // The one message the discussion must show on opening.
        backend.hunts.message(hunt, anne, "Rendez-vous à 7h");
    }

    private View wall() {
        // Opens the hunt list, finds the hunt's row and taps its access area, which leads to the
        // hunt's wall.
        click(row(openHunts(main, "Chasse aux canards"), R.id.listView, "Chasse aux canards"), R.id.layout_access);
        return waitFor(main, ChasseMurFragment.class, null).getView();
    }

    @Test
    public void aMemberReadsTheDiscussionWritesAndDeletesHisMessage() {
        click(wall(), R.id.btn_chasse_chat);
        Fragment chat = waitFor(main, ChasseDiscussionFragment.class, "Rendez-vous à 7h");
        assertTrue(visibleTexts(chat.getView()).contains("Anne Roux"));
        EditText field = chat.getView().findViewById(R.id.comment_ediitext);
        field.setText("J'apporte le café");
        click(chat.getView(), R.id.btn_messenger_send);
        // The field is emptied once the message has been sent, which the test uses as the sign
        // that sending is done.
        waitUntil("the message sent", () -> field.getText().length() == 0);
        assertTrue(visibleTexts(chat.getView()).contains("J'apporte le café"));
        assertEquals(2, hunt.messages.size());
        // The new message is the backend's second, and its owner is Paul.
        assertEquals(String.valueOf(paul.id), hunt.messages.get(1).optJSONObject("owner").optString("id"));

        click(row(chat, R.id.discussionListView, "J'apporte le café"), R.id.delete);
        // Deleting asks for confirmation first; the message leaves both the screen and the
        // backend.
        confirm();
        waitUntil("the message deleted", () -> !visibleTexts(chat.getView()).contains("J'apporte le café"));
        assertEquals(1, hunt.messages.size());
    }

    @Test
    public void leavingTheDiscussionAfterAFirstMessageWrittenOffline() {
        hunt.messages.clear();
        click(wall(), R.id.btn_chasse_chat);
        Fragment chat = waitFor(main, ChasseDiscussionFragment.class, null);
        // With no messages, the discussion shows its empty-state text.
        waitUntil("the empty discussion", () -> chat.getView().findViewById(R.id.no_data_tv).getVisibility() == View.VISIBLE);
        online(main, false);
        EditText field = chat.getView().findViewById(R.id.comment_ediitext);
        field.setText("Je serai en retard");
        click(chat.getView(), R.id.btn_messenger_send);
        // Written offline, the message is still shown at once as pending.
        waitUntil("the pending message shown", () -> visibleTexts(chat.getView()).contains("Je serai en retard"));
        main.onBackPressed();
        // Going back must close the discussion even with a message still pending.
        waitUntil("the discussion closed", () -> !chat.isAdded());
    }

    @Test
    public void theDiscussionIsHiddenOrReadOnlyAsTheAdministratorsChose() {
        hunt.allowAddChat = 0;
        click(wall(), R.id.btn_chasse_chat);
        Fragment chat = waitFor(main, ChasseDiscussionFragment.class, "Rendez-vous à 7h");
        EditText field = chat.getView().findViewById(R.id.comment_ediitext);
        // With adding turned off, the field is disabled and its hint explains the limit.
        assertFalse(field.isEnabled());
        assertEquals(main.getString(R.string.chasses_chat_hint_limit_chat), field.getHint().toString());

        // Going back to the dashboard and reopening the wall makes the wall read the rights again;
        // with showing turned off, the chat button is gone.
        main.returnToDashboard();
        hunt.allowShowChat = 0;
        assertEquals(View.GONE, wall().findViewById(R.id.btn_chasse_chat).getVisibility());
    }

    @Test
    public void theWallShowsTheHuntsPublicationsAndItsMapTheOnesSharedThereAndSharesMyPosition() throws Exception {
        // Only the first publication is tied to the hunt, through its id and name, so only it
        // belongs on the wall.
        backend.publications.add(anne, "Canards en vol", null, new JSONObject().put("id", hunt.id).put("name", hunt.name));
        backend.publications.add(anne, "Hors de la chasse", null, null);
        // This pin is shared with the hunt through its c_hunts list; the next one is not, so only
        // the first may show on the hunt's map.
        int shared = backend.maps.touch(backend.maps.pin(anne, "", LAT, LON, "Chevreuil", 3)
                .put("c_hunts", "[" + hunt.id + "]")).getInt("c_id");
        int other = backend.maps.pin(anne, "", LAT, LON, "Brocard", 3).getInt("c_id");
        View wall = wall();
        waitFor(main, ChasseMurFragment.class, "Canards en vol");
        assertFalse(visibleTexts(wall).contains("Hors de la chasse"));
        click(wall, R.id.btn_chasse_map);
        Fragment screen = waitFor(main, ChasseMapFragment.class, null);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.groupMapFragment)).getMapAsync(m -> map[0] = m);
        // Refreshing loads the hunt's markers, and their snippets carry the "message|" kind and
        // the pin id.
        click(screen.getView(), R.id.btn_refresh);
        MapDriver.waitFor("the hunt's publication", () -> snippets(map[0]).contains("message|" + shared));
        assertFalse(snippets(map[0]).contains("message|" + other));

        Location here = new Location("gps");
        here.setLatitude(LAT);
        here.setLongitude(LON);
        // A location fix fed to the map's listener sends Paul's position to the backend, which
        // stores it as a string.
        map[0].onMyLocationChangeListener.onMyLocationChange(here);
        waitUntil("my position shared", () -> backend.groups.positions.containsKey(paul.id));
        assertEquals(String.valueOf(LAT), backend.groups.positions.get(paul.id).getString("latitude"));
    }

    @Test
    public void theAdministratorsNewChoiceReachesTheOpenWall() throws Exception {
        View wall = wall();
        click(wall, R.id.btn_chasse_chat);
        // Opening the discussion joins the hunt's chat room, which is needed before the backend
        // can push changes to this device.
        waitUntil("the hunt's room joined", () -> backend.chat.inRoom("lounge-" + hunt.id) > 0);
        main.onBackPressed();
        waitUntil("the publish button", () -> wall.findViewById(R.id.action_publication).getVisibility() == View.VISIBLE);
        // New rights pushed while the wall is open hide its publish button without reopening the
        // wall.
        backend.hunts.allow(hunt, 0, 1, 1, 1);
        waitUntil("the publish button hidden", () -> wall.findViewById(R.id.action_publication).getVisibility() == View.GONE);
    }
}
