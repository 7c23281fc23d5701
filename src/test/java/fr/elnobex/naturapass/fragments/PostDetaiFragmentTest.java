/*
 * Checks a publication's detail screen, opened by tapping a wall row's description. It covers
 * paged comments, sending, liking and deleting comments, photo, video, map and directions,
 * signaling, deleting and blocking, and opening from a push notification or the author's wall.
 * detail waits for the wall to list every stored publication, opens row 0 and waits for the detail
 * layout. Ordering relies on publication and comment times, which tests shift by whole seconds so
 * the newest item is known.
 */
package fr.elnobex.naturapass.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;
import backend.Publications.Pub;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.Splash;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.fragments.mur.MurFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static fr.elnobex.naturapass.AppDriver.follow;
import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.confirm;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.menu;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.online;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.row;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A publication's detail: content, media, place, likes and comments. */
@RunWith(RobolectricTestRunner.class)
public class PostDetaiFragmentTest {
    private Backend backend;
    private Backend.User jean;

    @Before
    public void setUp() {
        backend = Backend.start();
        jean = backend.addUser("jean@example.org", "x", "Jean", "Dupont");
    }

    /** Signs in and opens the detail of the wall's first publication. */
    private View detail(MainActivity main) {
        // Waiting for as many rows as stored publications means row 0 is the newest.
        rows(main, backend.publications.pubs.size());
        row(MurFragmentTest.pullView(main).getRefreshableView(), 0).findViewById(R.id.desc_tv).performClick();
        assertEquals(PostDetaiFragment.class, topScreen(main).getClass());
        View screen = topScreen(main).getView();
        // The whole layout stays hidden until the publication is loaded, so its visibility marks
        // the end of loading.
        waitUntil("the detail", () -> screen.findViewById(R.id.whole_layout).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static List<String> comments(View screen) {
        // Only the comment list's texts are returned, so the publication's own texts can't match.
        return visibleTexts(screen.findViewById(R.id.commentListView));
    }

    @Test
    public void theDetailShowsThePublicationAndItsLatestCommentsThenOlderOnesOnDemand() {
        Pub pub = backend.publications.add(jean, "Sanglier au gagnage", null, null);
        pub.likes.add(jean.id);
        pub.tagged.add(backend.addUser("luc@example.org", "x", "Luc", "Bernard"));
        for (int i = 0; i < 7; i++) {
            // Comment i is made 1000 × (7 − i) ms older: Avis 0 is 7000 ms old, Avis 6 1000 ms, so
            // Avis 6 is newest.
            backend.publications.comment(pub, jean, "Avis " + i).time -= 1000 * (7 - i);
        }
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        View screen = detail(main);
        waitUntil("the comments", () -> comments(screen).contains("Avis 6"));
        List<String> texts = visibleTexts(screen);
        assertTrue(texts.containsAll(Arrays.asList("Jean Dupont", "Sanglier au gagnage", "Luc Bernard",
                "1 J'aime    7 commentaires")));
        assertTrue(comments(screen).containsAll(Arrays.asList("Avis 2", "Avis 6")));
        // Only the five newest, Avis 2 to Avis 6, are shown; Avis 1 is not.
        assertFalse(comments(screen).contains("Avis 1"));

        ListView list = screen.findViewById(R.id.commentListView);
        // Tapping the list's first row asks for older comments.
        list.getChildAt(0).performClick();
        waitUntil("the older comments", () -> comments(screen).contains("Avis 0"));
        // The older page is asked with limit=5 and loaded=5, the number already shown.
        assertTrue(backend.log.contains("GET /api/publications/" + pub.id + "/comments?limit=5&loaded=5"));
        // Avis 0, the oldest, becomes the first row; index 1 skips the row's first text.
        assertEquals("Avis 0", visibleTexts(list.getChildAt(0)).get(1));
    }

    @Test
    public void commentingLikingAndDeletingACommentShowHereOnTheServerAndOnTheWall() {
        Pub pub = backend.publications.add(jean, "Battue de dimanche", null, null);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        View screen = detail(main);
        // Each comment is sent and awaited in turn, so the second can't overtake the first.
        for (String text : new String[]{"J'y serai", "Moi aussi"}) {
            screen.<EditText>findViewById(R.id.comment_ediitext).setText(text);
            screen.findViewById(R.id.envoyer_tv).performClick();
            waitUntil("the new comment", () -> comments(screen).contains(text));
        }
        // The first stored comment's author is the signed-in Paul.
        assertEquals("Paul", pub.comments.get(0).owner.firstname);

        ListView list = screen.findViewById(R.id.commentListView);
        list.getChildAt(0).findViewById(R.id.total_likes_tv).performClick();
        // The label and the stored like count are awaited together, so the screen and the backend
        // agree.
        waitUntil("the comment's like", () -> comments(screen).contains("1 J'aime") && pub.comments.get(0).likes.size() == 1);
        list.getChildAt(0).findViewById(R.id.total_likes_tv).performClick();
        waitUntil("the comment's unlike", () -> !comments(screen).contains("1 J'aime") && pub.comments.get(0).likes.isEmpty());
        online(main, false);
        list.getChildAt(0).findViewById(R.id.total_likes_tv).performClick();
        // Offline, tapping like shows the network error alert instead of sending.
        assertEquals(main.getString(R.string.network_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        online(main, true);

        // Row 1 holds "Moi aussi", sent second, so comments run oldest first.
        menu(list.getChildAt(1), R.id.rl_supprimer);
        assertEquals(main.getString(R.string.delete_comment), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        waitUntil("the comment removed", () -> !comments(screen).contains("Moi aussi"));
        assertEquals(1, pub.comments.size());
        main.onBackPressed();
        // The wall row's count drops to "1 commentaire" after returning.
        waitUntil("the wall's count", () -> visibleTexts(row(MurFragmentTest.pullView(main).getRefreshableView(), 0))
                .contains("1 commentaire"));
    }

    /** A publication whose shown comments were all deleted, older ones remaining, opens again. */
    @Test
    public void aPublicationWhoseShownCommentsWereDeletedOpensAgain() {
        Pub pub = backend.publications.add(jean, "Battue de dimanche", null, null);
        // "Premier" is 10000 ms old, older than the five comments added below.
        backend.publications.comment(pub, jean, "Premier").time -= 10000;
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        for (int i = 0; i < 5; i++) {
            // Avis i is 1000 × (5 − i) ms old, so Avis 0 to Avis 4 are the five newest shown and
            // "Premier" stays out of view.
            backend.publications.comment(pub, backend.users.get("paul@example.org"), "Avis " + i).time -= 1000 * (5 - i);
        }
        View screen = detail(main);
        waitUntil("the comments", () -> comments(screen).contains("Avis 0"));
        ListView list = screen.findViewById(R.id.commentListView);
        for (int i = 0; i < 5; i++) {
            // The last row is deleted each time: Avis 4 first, then Avis 3 down to Avis 0, as text
            // computes.
            menu(list.getChildAt(list.getChildCount() - 1), R.id.rl_supprimer);
            confirm();
            String text = "Avis " + (4 - i);
            waitUntil("the comment removed", () -> !comments(screen).contains(text));
        }
        main.onBackPressed();
        View again = detail(main);
        // With all shown comments gone, reopening must still load the older "Premier".
        waitUntil("the older comment", () -> comments(again).contains("Premier"));
    }

    /** A publication whose comment was emptied opens without fetching itself again and again. */
    @Test
    public void aPublicationWithAnEmptiedCommentIsNotFetchedOverAndOver() {
        Pub pub = backend.publications.add(jean, "Affût du soir", null, null);
        // A comment with empty text is stored.
        backend.publications.comment(pub, jean, "");
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        View screen = detail(main);
        String fetch = "GET /api/v2/publications/" + pub.id;
        // Up to two seconds are allowed; the wait also stops as soon as more than three fetches
        // are seen.
        long end = System.currentTimeMillis() + 2000;
        waitUntil("more fetches or two seconds", () -> fetches(fetch) > 3 || System.currentTimeMillis() > end);
        // At most two fetches of the publication may happen.
        assertTrue(fetches(fetch) + " fetches", fetches(fetch) <= 2);
        assertTrue(visibleTexts(screen).contains("Affût du soir"));
    }

    private int fetches(String call) {
        // The log is counted inside a lock on the backend object.
        synchronized (backend) {
            return Collections.frequency(backend.log, call);
        }
    }

    @Test
    public void thePhotoOpensFullScreenThePlaceOnTheMapAndYAllerInAMapsApp() {
        Pub pub = backend.publications.add(jean, "Brame", null, null);
        pub.mediaType = "100";
        pub.mediaPath = "/uploads/resize/brame.jpg";
        pub.latitude = 45.1234567;
        pub.longitude = 5.7654321;
        pub.address = "Col de Porte";
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        View screen = detail(main);
        screen.findViewById(R.id.post_image).performClick();
        Intent photo = nextStarted(main);
        // The photo URL is the image_server string followed by the media path.
        assertEquals(main.getString(R.string.image_server) + "/uploads/resize/brame.jpg", photo.getStringExtra("postImgUrl"));
        ViewPhotoActivity viewer = follow(photo);
        // The viewer shows the author's name.
        assertTrue(visibleTexts(viewer.getWindow().getDecorView()).contains("Jean Dupont"));
        // the original size is asked first; it is missing here, so the given size is shown
        waitUntil("the photo loads", () -> backend.log.contains("GET /uploads/original/brame.jpg")
                && backend.log.lastIndexOf("GET /uploads/resize/brame.jpg") > backend.log.indexOf("GET /uploads/original/brame.jpg"));

        screen.findViewById(R.id.layout_geolocation_address).performClick();
        // Tapping the address opens the map screen.
        assertEquals(ViewMapFragment.class, topScreen(main).getClass());
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) topScreen(main).getChildFragmentManager().findFragmentById(R.id.viewMapFragment))
                .getMapAsync(m -> map[0] = m);
        waitUntil("the marker", () -> map[0] != null && map[0].markers.size() == 1);
        // The marker's latitude must match the stored one to within 1e-9.
        assertEquals(45.1234567, map[0].markers.get(0).position.latitude, 1e-9);
        main.onBackPressed();

        screen.findViewById(R.id.layout_button_aller).performClick();
        // The directions dialog shows the stored address.
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Col de Porte"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_view_by_gps_app).performClick();
        // The maps intent ends with daddr set to latitude,longitude as stored.
        assertTrue(nextStarted(main).getDataString().endsWith("daddr=45.1234567,5.7654321"));
    }

    @Test
    public void theVideoPlaysInThePlayer() {
        Pub pub = backend.publications.add(jean, "Passage de sangliers", null, null);
        pub.mediaType = "101";
        pub.mediaPath = "/uploads/resize/sangliers.jpeg";
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        detail(main).findViewById(R.id.post_image).performClick();
        Intent video = nextStarted(main);
        // The video URL comes from the media path: /uploads/resize/sangliers.jpeg becomes
        // /uploads/mp4/sangliers.mp4 under image_server.
        assertEquals(main.getString(R.string.image_server) + "/uploads/mp4/sangliers.mp4", video.getStringExtra("url"));
        VideoActivity player = follow(video);
        // The player stays open, so it accepted the intent.
        assertFalse(player.isFinishing());
    }

    @Test
    public void signalingDeletingAndBlockingFromTheDetailShowOnTheWall() {
        Pub other = backend.publications.add(jean, "Chez Jean", null, null);
        // Luc's publication is 1000 ms older than Jean's, so Jean's is above it.
        backend.publications.add(backend.addUser("luc@example.org", "x", "Luc", "Bernard"), "Chez Luc", null, null)
                .time -= 1000;
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Backend.User paul = backend.users.get("paul@example.org");
        rows(main, 2); // the first load, whose late answer could replace the pull's
        // Paul's own publication is made newest, then a pull refreshes the wall so it becomes row
        // 0.
        backend.publications.add(paul, "La mienne", null, null).time += 1000;
        MurFragmentTest.pull(MurFragmentTest.pullView(main), true);
        View screen = detail(main);
        menu(screen, R.id.rl_supprimer);
        confirm();
        // Deleting Paul's publication brings the wall back to Jean's and Luc's.
        rows(main, 2);
        assertEquals(2, backend.publications.pubs.size());

        // Row 0 is now Jean's "Chez Jean", the one signaled below.
        screen = detail(main);
        menu(screen, R.id.rl_sigaler);
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.signaler_content).setText("Doublon");
        ShadowDialog.getLatestDialog().findViewById(R.id.valider_layout).performClick();
        // screen is reassigned, so the lambda needs this fixed copy.
        View detail = screen;
        waitUntil("the menu hidden", () -> detail.findViewById(R.id.rl_setting_button).getVisibility() == View.GONE);
        assertEquals("Doublon", other.signals.get(paul.id));

        main.onBackPressed();
        screen = detail(main);
        menu(screen, R.id.rl_blacklist);
        // Blocking Jean hides his publication: only Luc's is left, content at text index 2.
        confirm();
        assertEquals("Chez Luc", visibleTexts(row(rows(main, 1), 0)).get(2));
        // The backend records Jean among the authors Paul blocked.
        assertTrue(backend.publications.locked.get(paul.id).contains(jean.id));
    }

    @Test
    public void aNotificationAndTheAuthorsWallOpenThePublication() {
        Pub pub = backend.publications.add(jean, "Retour de chasse", null, null);
        // Signing in first gives the splash screen a session to continue with.
        signIn(backend, "paul@example.org", "secret1");
        // A push intent for a new comment carries the publication id as text in object_id.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), Splash.class)
                .putExtra("type", "publication.comment.new").putExtra("object_id", String.valueOf(pub.id));
        // The splash screen hands on to the main screen, which opens the detail by itself.
        MainActivity main = follow(nextStarted(Robolectric.buildActivity(Splash.class, push).setup().get()));
        waitUntil("the detail", () -> topScreen(main) instanceof PostDetaiFragment);
        assertTrue(visibleTexts(topScreen(main).getView()).contains("Retour de chasse"));

        main.returnToDashboard();
        // Tapping the author name on Jean's row opens his wall.
        row(rows(main, 1), 0).findViewById(R.id.username_tv).performClick();
        assertEquals(FriendMurFragment.class, topScreen(main).getClass());
        rows(main, 1);
        // Jean's wall loads his publications through this path, first page of 20.
        assertTrue(backend.log.contains("GET /api/v2/publications/" + jean.id + "/user?limit=20&offset=0"));
        row(MurFragmentTest.pullView(main).getRefreshableView(), 0).findViewById(R.id.desc_tv).performClick();
        assertEquals(PostDetaiFragment.class, topScreen(main).getClass());
    }
}
