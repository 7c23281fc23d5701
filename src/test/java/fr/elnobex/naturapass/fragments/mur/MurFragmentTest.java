/*
 * Exercises the wall screen (MurFragment) under Robolectric against a Backend started for each
 * test. Publications are added with their times shifted back to set their order, newest first,
 * then Paul signs in and the wall's rows are awaited and read. The public static helpers find,
 * pull, read and act on wall rows and switch the network, and their waits cover the asynchronous
 * loads. rows waits for a count, pulled keeps pulling until the count is reached, and row maps a
 * publication index to its child view. The tests cover what a row shows, paging, the copy kept
 * from an earlier start, likes, signal, delete, edit, blacklist and the wall's filters.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;
import backend.Publications.Pub;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wall: the feed, likes, signal, delete, blacklist. */
@RunWith(RobolectricTestRunner.class)
public class MurFragmentTest {
    /**
     * Paul's account exists as soon as the backend starts, since the tests read it without adding
     * it; Jean is the author of most publications.
     */
    private Backend backend;
    private Backend.User jean;

    @Before
    public void setUp() {
        backend = Backend.start();
        jean = backend.addUser("jean@example.org", "x", "Jean", "Dupont");
    }

    public static PullToRefreshListView pullView(MainActivity main) {
        // Reads the list from whatever screen is on top, so it is meant for use while the wall is
        // shown.
        return topScreen(main).getView().findViewById(R.id.listView);
    }

    /** The wall's list once it shows that many publications (the first row is the pull header). */
    public static ListView rows(MainActivity main, int count) {
        // The first wait covers the time before the wall is on top and its view exists.
        waitUntil("the wall", () -> topScreen(main).getView().findViewById(R.id.listView) != null);
        final ListView list = pullView(main).getRefreshableView();
        // The adapter counts the pull header too, so count publications mean count + 1 items.
        // Requiring more than min(count, 1) children waits for the first publication's row to be
        // laid out, or only for the header when count is 0. For count 3 this means 4 items and at
        // least 2 children.
        waitUntil(count + " publications", () -> list.getCount() == count + 1 && list.getChildCount() > Math.min(count, 1));
        return list;
    }

    /**
     * Pulls the wall until it shows that many publications: the first load, asked at sign-in, can answer
     * after a pull and replace its rows.
     */
    public static ListView pulled(MainActivity main, int count) {
        // A one-element array lets the lambda keep the time of the last pull. Starting at 0 makes
        // the first check pull at once, and later pulls come at most every 3000 ms so that each
        // refresh can answer.
        long[] pulled = {0};
        waitUntil(count + " publications pulled", () -> {
            if (System.currentTimeMillis() - pulled[0] > 3000) {
                pulled[0] = System.currentTimeMillis();
                pull(pullView(main), true);
            }
            return pullView(main).getRefreshableView().getCount() == count + 1;
        });
        // rows then also waits for the rows to be laid out.
        return rows(main, count);
    }

    public static View row(ListView list, int i) {
        // Child views cover only the visible positions, so adapter position 1 + i (past the
        // header) is shifted by the first visible position. For i = 2 with position 2 first
        // visible, this is child 1; an index outside the visible children gives null.
        return list.getChildAt(1 + i - list.getFirstVisiblePosition());
    }

    /** Pulls the list down (refresh) or up (more). */
    public static void pull(View view, boolean down) {
        // Down moves from y 100 to 400 and up from 400 to 100. The events are DOWN, a move a tenth
        // of the way, a move to the end, then UP, all with the same time, so a pull down passes
        // 100, 130, 400, 400.
        float from = down ? 100 : 400, to = down ? 400 : 100;
        long t = SystemClock.uptimeMillis();
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, from + (to - from) / 10},
                {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}}) {
            view.onTouchEvent(MotionEvent.obtain(t, t, (int) e[0], 0, e[1], 0));
        }
    }

    /** Opens the row's action menu and taps one of its entries. */
    public static View menu(View row, int entry) {
        row.findViewById(R.id.rl_setting_button).performClick();
        // The menu is a popup window, so its entries are found through the latest popup of the
        // shadowed application; the popup is returned so tests can check which entries it hides.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(entry).performClick();
        return popup;
    }

    public static void confirm() {
        fr.elnobex.naturapass.fragments.pubication.PublierFragmentTest.answer(true);
    }

    public static void online(Context context, boolean on) {
        // With no active network the app sees itself offline; on sets a connected Wi-Fi network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    @Test
    public void theWallShowsAuthorTextPhotoVideoPlaceDateAndCounts() throws Exception {
        // The video is moved back 2 hours and the older post 1 hour, so the wall lists newer,
        // older and video in rows 0, 1 and 2.
        Pub video = backend.publications.add(jean, "Passage de sangliers", null, null);
        video.time -= 7200000;
        video.mediaType = "101";
        video.mediaPath = "/uploads/sangliers.mp4";
        backend.publications.thumbnail(video);
        Pub older = backend.publications.add(jean, "Premier brocard", null, null);
        older.time -= 3600000;
        older.mediaType = "100";
        older.mediaPath = "/uploads/brocard.jpg";
        older.latitude = 45.1234567;
        older.longitude = 5.7654321;
        older.address = "Col de Porte";
        Pub newer = backend.publications.add(jean, "Belle compagnie de perdreaux", null, null);
        newer.likes.add(jean.id);
        backend.publications.comment(newer, jean, "Superbe");
        backend.publications.comment(newer, jean, "Vraiment");

        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        ListView list = rows(main, 3);
        // In a row, the author's name is text 0, the date text 1 and the publication text 2, as
        // read here and in later tests.
        List<String> first = visibleTexts(row(list, 0)), second = visibleTexts(row(list, 1));
        assertEquals("Jean Dupont", first.get(0));
        assertTrue(first.containsAll(Arrays.asList("Belle compagnie de perdreaux", "1 J'aime", "2 commentaires")));
        assertTrue(second.containsAll(Arrays.asList("Premier brocard", "Col de Porte", "0 J'aime", "0 commentaire")));
        // Both coordinates are shown with seven significant digits: 45.1234567 becomes 45.12345
        // and 5.7654321 becomes 5.765432.
        assertTrue(second.contains("Lat. 45.12345  Lng. 5.765432"));
        assertTrue(second.get(1).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d"));
        // post_layout shows on the row with a media path and is gone on the row without one.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.post_layout).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.post_layout).getVisibility());
        // Selecting position 3 scrolls the third publication into view; its play button shows once
        // its picture has arrived.
        list.setSelection(3);
        waitUntil("the video's picture", () -> list.getLastVisiblePosition() == 3
                && row(list, 2).findViewById(R.id.play_btn).getVisibility() == View.VISIBLE);
        assertTrue(backend.log.contains("GET /api/v2/publication/filteroff?limit=20&offset=0"));
    }

    @Test
    public void pullingLoadsNewerAndMoreAndTheWallOfTheLastStartShowsWhenTheServerFails() {
        // Sortie i is moved back 1000 × (21 − i) ms, so Sortie 20 is the newest and Sortie 0 the
        // oldest, and a first page of 20 leaves Sortie 0 out.
        for (int i = 0; i < 21; i++) {
            backend.publications.add(jean, "Sortie " + i, null, null).time -= 1000 * (21 - i);
        }
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        ListView list = rows(main, 20);
        backend.publications.add(jean, "Toute fraîche", null, null);
        pull(pullView(main), true);
        waitUntil("the newer one", () -> visibleTexts(row(list, 0)).contains("Toute fraîche"));
        // The pull down replaces the page with the 20 newest, Toute fraîche first, so the count
        // stays at 20 plus the header.
        assertEquals(21, list.getCount());

        list.setSelection(20);
        waitUntil("the end of the list", () -> list.getLastVisiblePosition() == 20);
        // Pulling up at the end asks for offset 20 and appends the two oldest, Sortie 1 and Sortie
        // 0, giving 22 rows with Sortie 0 at index 21.
        pull(pullView(main), false);
        rows(main, 22);
        assertTrue(backend.log.contains("GET /api/v2/publication/filteroff?limit=20&offset=20"));
        list.setSelection(22);
        waitUntil("the new end", () -> list.getLastVisiblePosition() == 22);
        assertEquals("Sortie 0", visibleTexts(row(list, 21)).get(2));

        // With every answer failing, a new activity shows the kept copy. Sortie 20 comes first,
        // not Toute fraîche, so the copy is the wall of the first load and not of the later pull.
        backend.forcedCode = 500;
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView cached = rows(again, 20);
        assertEquals("Sortie 20", visibleTexts(row(cached, 0)).get(2));
    }

    @Test
    public void likeAndUnlikeChangeTheCountHereAndOnTheServer() {
        Pub pub = backend.publications.add(jean, "Chevreuil", null, null);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        ListView list = rows(main, 1);
        // Each tap toggles the like; both the row's count and the server's likes are checked.
        row(list, 0).findViewById(R.id.like_layout).performClick();
        waitUntil("the like", () -> visibleTexts(row(list, 0)).contains("1 J'aime"));
        assertEquals(1, pub.likes.size());
        row(list, 0).findViewById(R.id.like_layout).performClick();
        waitUntil("the unlike", () -> visibleTexts(row(list, 0)).contains("0 J'aime"));
        assertTrue(pub.likes.isEmpty());

        // Offline, the tap shows the no_internet toast and sends nothing, so the likes stay empty.
        online(main, false);
        row(list, 0).findViewById(R.id.like_layout).performClick();
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(pub.likes.isEmpty());
    }

    @Test
    public void signalingAnotherOnesPublicationSendsTheReasonAndHidesItsMenu() {
        Pub pub = backend.publications.add(jean, "Publicité", null, null);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        ListView list = rows(main, 1);
        // On another author's publication the menu hides the delete entry, and the signal dialog
        // takes the reason.
        View popup = menu(row(list, 0), R.id.rl_sigaler);
        assertEquals(View.GONE, popup.findViewById(R.id.rl_supprimer).getVisibility());
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.signaler_content).setText("Hors sujet");
        ShadowDialog.getLatestDialog().findViewById(R.id.valider_layout).performClick();
        // After the signal, the row's menu button is hidden and the backend stores the reason
        // under Paul's id.
        waitUntil("the menu hidden", () -> row(list, 0).findViewById(R.id.rl_setting_button).getVisibility() == View.GONE);
        assertEquals("Hors sujet", pub.signals.get(backend.users.get("paul@example.org").id));
    }

    @Test
    public void deletingOnesOwnPublicationAfterConfirmingRemovesIt() {
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Backend.User paul = backend.users.get("paul@example.org");
        // These publications come after sign-in, so pulled is used; A garder is a second older and
        // is therefore row 1.
        backend.publications.add(paul, "A effacer", null, null);
        backend.publications.add(jean, "A garder", null, null).time -= 1000;
        ListView list = pulled(main, 2);
        View popup = menu(row(list, 0), R.id.rl_supprimer);
        // On Paul's own publication the signal entry is hidden, and the confirmation asks
        // delete_publication.
        assertEquals(View.GONE, popup.findViewById(R.id.rl_sigaler).getVisibility());
        assertEquals(main.getString(R.string.delete_publication), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        rows(main, 1);
        assertEquals("A garder", visibleTexts(row(list, 0)).get(2));
        assertEquals(1, backend.publications.pubs.size());
    }

    @Test
    public void editingOnesOwnTextFromTheWallSavesItAndShowsIt() {
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Pub pub = backend.publications.add(backend.users.get("paul@example.org"), "Brocard", null, null);
        ListView list = pulled(main, 1);
        menu(row(list, 0), R.id.rl_editer);
        assertEquals(EditListFragment.class, topScreen(main).getClass());
        // The first entry of the edit list opens the text editor, filled with the current text.
        topScreen(main).getView().<ListView>findViewById(R.id.lst_setting).performItemClick(null, 0, 0);
        View editor = topScreen(main).getView();
        assertEquals("Brocard", editor.<EditText>findViewById(R.id.et_content).getText().toString());
        editor.<EditText>findViewById(R.id.et_content).setText("Brocard de six ans");
        editor.findViewById(R.id.btn_suivant).performClick();
        waitUntil("the saved text", () -> pub.content.equals("Brocard de six ans"));
        // The dialog shown after saving is answered with false; the wall must then come back on
        // top with the new text in row 0.
        fr.elnobex.naturapass.fragments.pubication.PublierFragmentTest.answer(false);
        // row can be null until the wall's list is laid out again, hence the check before its
        // texts are read.
        waitUntil("the wall's new text", () -> topScreen(main) instanceof MurFragment
                && row(pullView(main).getRefreshableView(), 0) != null
                && visibleTexts(row(pullView(main).getRefreshableView(), 0)).contains("Brocard de six ans"));
    }

    @Test
    public void aBlockedAuthorLeavesTheWallUntilUnblockedInTheBlacklist() {
        backend.publications.add(jean, "Chez Jean", null, null);
        Backend.User luc = backend.addUser("luc@example.org", "x", "Luc", "Bernard");
        backend.publications.add(luc, "Chez Luc", null, null).time -= 1000;
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        ListView list = rows(main, 2);
        menu(row(list, 0), R.id.rl_blacklist);
        // The confirmation names the author in upper case.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("JEAN DUPONT"));
        confirm();
        rows(main, 1);
        assertEquals("Chez Luc", visibleTexts(row(list, 0)).get(2));
        // The backend's locked map, keyed by Paul's id, holds the blocked author's id.
        assertTrue(backend.publications.locked.get(backend.users.get("paul@example.org").id).contains(jean.id));

        // Menu item 4, its settings button and settings entry 5 lead to the screen that lists
        // blocked members; removing Jean and confirming empties it, and the wall then shows both
        // publications again.
        main.onOptionsItemSelected(new RoboMenuItem(4));
        topScreen(main).getView().findViewById(R.id.btn_setting).performClick();
        ListView settings = topScreen(main).getView().findViewById(R.id.lst_setting);
        settings.performItemClick(null, 5, 5);
        View screen = topScreen(main).getView();
        waitUntil("the blocked member", () -> visibleTexts(screen).contains("Jean Dupont"));
        screen.findViewById(R.id.rl_delete).performClick();
        confirm();
        waitUntil("the empty blacklist", () -> visibleTexts(screen).contains("Aucun utilisateur bloqué"));
        assertFalse(backend.publications.locked.get(backend.users.get("paul@example.org").id).contains(jean.id));
        main.returnToDashboard();
        rows(main, 2);
    }

    @Test
    public void blockingTheOnlyAuthorOfTheWallEmptiesIt() {
        backend.publications.add(jean, "Chez Jean", null, null);
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        menu(row(rows(main, 1), 0), R.id.rl_blacklist);
        confirm();
        // Only the header is left: rows(main, 0) needs one item and at least one child.
        rows(main, 0);
    }

    @Test
    public void theFilterAsksTheServerForWhatItKeepsUntilSwitchedOff() {
        backend.publications.add(jean, "Brocard de Jean", null, null);
        backend.publications.add(jean, "Perdreaux", null, null).time -= 1000;
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        rows(main, 2); // the first load is over: the pull's answer is the last
        // Paul's own publication, 2 s older, appears only after the pull, which makes 3 rows.
        backend.publications.add(backend.users.get("paul@example.org"), "Mon brocard", null, null).time -= 2000;
        pull(pullView(main), true);
        ListView list = rows(main, 3);
        View wall = topScreen(main).getView();
        // Filtering on "brocard" keeps Jean's Brocard and Paul's own and drops Perdreaux; it is
        // sent as filter=brocard on the filteroff query.
        wall.findViewById(R.id.filter_status).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.<EditText>findViewById(R.id.search_text).setText("brocard");
        filter.findViewById(R.id.btn_valider).performClick();
        rows(main, 2);
        assertTrue(backend.log.contains("GET /api/v2/publication/filteroff?limit=20&offset=0&filter=brocard"));
        assertTrue(visibleTexts(wall).contains(main.getString(R.string.txt_map_filter_enabled)));

        wall.findViewById(R.id.filter_status).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // Switching the who filter on and choosing moi_layout moves the query to the publications
        // endpoint with sharing=0, which leaves only Paul's publication.
        again.<CompoundButton>findViewById(R.id.filter_switch_qui).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.moi_layout).performClick();
        // Idling the main looper runs what the tap queued before the dialog is validated.
        shadowOf(Looper.getMainLooper()).idle();
        again.findViewById(R.id.btn_valider).performClick();
        rows(main, 1);
        assertEquals("Mon brocard", visibleTexts(row(list, 0)).get(2));
        assertTrue(backend.log.contains("GET /api/v2/publications?limit=20&offset=0&sharing=0&filter=brocard"));
        assertTrue(visibleTexts(wall).contains(main.getString(R.string.txt_map_filter_enabled_many)));

        // Unchecking filter_enabled reloads all three publications and shows
        // txt_map_filter_disabled.
        wall.<CompoundButton>findViewById(R.id.filter_enabled).setChecked(false);
        rows(main, 3);
        assertTrue(visibleTexts(wall).contains(main.getString(R.string.txt_map_filter_disabled)));
    }

    @Test
    public void aFilterKeptFromTheLastStartIsSwitchedOffAtTheFirstTap() {
        backend.publications.add(jean, "Brocard de Jean", null, null);
        backend.publications.add(jean, "Perdreaux", null, null).time -= 1000;
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        rows(main, 2);
        topScreen(main).getView().findViewById(R.id.filter_status).performClick();
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.search_text).setText("brocard");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_valider).performClick();
        rows(main, 1);
        // A new activity in the same application starts with the kept filter on and shows 1 row;
        // the first uncheck brings back both.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        rows(again, 1);
        topScreen(again).getView().<CompoundButton>findViewById(R.id.filter_enabled).setChecked(false);
        rows(again, 2);
    }

    @Test
    public void theLikesCountListsWhoLikedAndOpensTheirWall() {
        Backend.User luc = backend.addUser("luc@example.org", "x", "Luc", "Bernard");
        Pub pub = backend.publications.add(jean, "Doublé de bécasses", null, null);
        pub.likes.add(jean.id);
        pub.likes.add(luc.id);
        backend.publications.add(luc, "Chez Luc", null, null).time -= 1000;
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        ListView list = rows(main, 2);
        // Row 1 has no likes, so tapping its count leaves the wall on top; row 0's two likes open
        // the list of who liked it.
        row(list, 1).findViewById(R.id.total_likes_tv).performClick();
        assertEquals(MurFragment.class, topScreen(main).getClass());

        row(list, 0).findViewById(R.id.total_likes_tv).performClick();
        assertEquals(LikesAmisFragment.class, topScreen(main).getClass());
        ListView likers = topScreen(main).getView().findViewById(R.id.lst_amis);
        waitUntil("who liked", () -> visibleTexts(likers).containsAll(Arrays.asList("Jean Dupont", "Luc Bernard")));
        // Luc is the second liker, so child 1 opens his wall, which holds only his publication.
        likers.getChildAt(1).findViewById(R.id.title).performClick();
        assertEquals(FriendMurFragment.class, topScreen(main).getClass());
        assertEquals("Chez Luc", visibleTexts(row(rows(main, 1), 0)).get(2));
    }
    /** Opens the wall's filter screen from the menu bar of the notifications, once it lists the groups. */
    private static View filterScreen(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(4));
        topScreen(main).getView().findViewById(R.id.btn_filter).performClick();
        View filter = topScreen(main).getView();
        // filter_switch is turned on to show the group choices; chkState exists only once the
        // groups are listed, so the screen is returned at that point.
        filter.<CompoundButton>findViewById(R.id.filter_switch).setChecked(true);
        waitUntil("the groups", () -> filter.findViewById(R.id.chkState) != null);
        return filter;
    }

    @Test
    public void theWallsFilterScreenKeepsTheChosenGroupAndFriendsOnTheWallUntilSwitchedOff() throws Exception {
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Backend.User paul = backend.users.get("paul@example.org"), luc = backend.addUser("luc@example.org", "x", "Luc", "Bernard");
        backend.friends.befriend(paul, luc);
        // The group's id comes from the c_id of the created map group; Jean's first publication is
        // tied to it, Hors groupe is not, and Luc is Paul's friend.
        int id = backend.maps.group(paul, "Les Chamois", 0).getInt("c_id");
        backend.publications.add(jean, "Battue des Chamois", new org.json.JSONObject().put("id", id), null);
        backend.publications.add(jean, "Hors groupe", null, null).time -= 1000;
        backend.publications.add(luc, "Chez Luc", null, null).time -= 2000;
        View filter = filterScreen(main);
        assertTrue(visibleTexts(filter).contains("Les Chamois"));
        // Choosing the group and friends and then btn_mur shows the wall with a filter dialog
        // naming the group. Validating keeps Jean's group publication and Luc's and leaves Hors
        // groupe out, with the group id and sharing=6 in the query.
        filter.findViewById(R.id.text_layout).performClick();
        filter.findViewById(R.id.amis_layout).performClick();
        filter.findViewById(R.id.btn_mur).performClick();
        waitUntil("the wall's filter", () -> ShadowDialog.getLatestDialog().isShowing()
                && visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Les Chamois"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_valider).performClick();
        ListView list = rows(main, 2);
        assertEquals("Chez Luc", visibleTexts(row(list, 1)).get(2));
        String query = "GET /api/v2/publications?limit=20&offset=0&groups[]=" + id + "&sharing=6";
        assertTrue(backend.log.contains(query));

        filter = filterScreen(main); // seen again and left as it was: the same filter
        assertTrue(filter.findViewById(R.id.chkState).isSelected());
        filter.findViewById(R.id.btn_mur).performClick();
        pull(pullView(main), true);
        // A later log entry of the same query shows that the kept filter was sent again on the
        // pull.
        waitUntil("the same query", () -> backend.log.lastIndexOf(query) > backend.log.indexOf(query));
        rows(main, 2);

        filter = filterScreen(main);
        // Switching the filter off brings back all three publications.
        filter.<CompoundButton>findViewById(R.id.filter_switch).setChecked(false);
        filter.findViewById(R.id.btn_mur).performClick();
        rows(main, 3);
    }

    @Test
    public void leavingTheFilterScreenBeforeItListsTheGroupsKeepsTheChosenGroup() throws Exception {
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        backend.maps.group(backend.users.get("paul@example.org"), "Les Chamois", 0);
        View filter = filterScreen(main);
        // The wait lets the group list finish loading: no AsyncTask still running and nothing left
        // on the main looper.
        waitUntil("the groups refreshed", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
        filter.findViewById(R.id.text_layout).performClick();
        filter.findViewById(R.id.btn_mur).performClick();
        waitUntil("the wall's filter", () -> ShadowDialog.getLatestDialog().isShowing()
                && visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Les Chamois"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_valider).performClick();

        // The screen is shown again and left at once, before its list loads; the group chosen
        // earlier must still be selected afterwards.
        main.onOptionsItemSelected(new RoboMenuItem(4));
        topScreen(main).getView().findViewById(R.id.btn_filter).performClick();
        main.getSupportFragmentManager().executePendingTransactions(); // shown, its list not loaded yet
        main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.btn_mur).performClick();
        main.getSupportFragmentManager().executePendingTransactions();

        assertTrue(filterScreen(main).findViewById(R.id.chkState).isSelected());
    }
}
