/*
 * Exercises the hunts screens of MainActivity against the Backend that setUp starts, signed in as
 * paul with anne as a second user. Each test seeds hunts on the backend first, then opens the list
 * through the real options menu and acts on rows and dialogs. It then checks both what is shown
 * and the backend's state after the app's calls. The static helpers (openHunts, waitFor, row,
 * list, click, choose, confirm, dialogShows) find screens and rows by visible text, and the
 * live-map tests in other classes reuse them.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import backend.Hunts;
import backend.Hunts.Hunt;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static fr.elnobex.naturapass.AppDriver.latestDialogText;
import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My hunts, all hunts (search, asking to join), past hunts, leaving a hunt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class MesChasseFragmentTest {
    /**
     * Created fresh for every test by setUp, so hunts and members added in one test never reach
     * another.
     */
    private Backend backend;
    private MainActivity main;
    private Backend.User paul, anne;

    @Before
    public void setUp() {
        backend = Backend.start();
        // signIn returns the MainActivity it lands on, and every test drives that activity.
        main = signIn(backend, "paul@example.org", "secret1");
        paul = backend.users.get("paul@example.org");
        // anne owns the hunts that paul joins, leaves or searches for, so the member checks stay
        // apart from paul's own hunts.
        anne = backend.addUser("anne@example.org", "x", "Anne", "Roux");
    }

    /** Opens the hunts from the main menu and waits for the list to show the name. */
    public static Fragment openHunts(MainActivity main, String name) {
        // Builds the menu the activity would show, then selects each item whose title is the hunts
        // label, just as a tap would.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(main.getString(R.string.menu_chasses))) {
                main.onOptionsItemSelected(menu.getItem(i));
            }
        }
        // With a null name this only waits for MesChasseFragment to be on top.
        return waitFor(main, MesChasseFragment.class, name);
    }

    /** Waits for the screen of that class on top, showing the text (if not null). */
    static Fragment waitFor(MainActivity main, Class<?> screen, String text) {
        // The condition is checked again on every poll, so it holds only once the fragment is on
        // top and its view shows the text.
        waitUntil(screen.getSimpleName() + " showing " + text, () -> screen.isInstance(topScreen(main))
                && (text == null || visibleTexts(topScreen(main).getView()).contains(text)));
        return topScreen(main);
    }

    /** The list row showing the text. */
    static View row(Fragment screen, int listId, String text) {
        // getChildCount counts only the rows laid out on screen, and the tall h4000dp qualifier
        // keeps every seeded row among them.
        ListView list = list(screen, listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test when no laid-out row shows the text.
        throw new AssertionError("no row " + text);
    }

    static ListView list(Fragment screen, int id) {
        View view = screen.getView().findViewById(id);
        // PullToRefreshListView wraps the real ListView, which getRefreshableView unwraps; any
        // other view must already be a ListView or the cast throws.
        return view instanceof PullToRefreshListView ? ((PullToRefreshListView) view).getRefreshableView() : (ListView) view;
    }

    static void click(View parent, int id) {
        parent.findViewById(id).performClick();
    }

    @Test
    public void myHuntsAllHuntsWithJoiningAndPastHunts() {
        // With a third argument of 0 and paul as owner, the hunt shows in his list; the next two
        // lines add one he is a member of and one he is not.
        Hunt mine = backend.hunts.add(paul, "Battue du Chêne", 0, 1, 2);
        backend.hunts.join(backend.hunts.add(anne, "Chasse aux canards", 1, 3, 4), paul, Hunts.MEMBER);
        Hunt open = backend.hunts.add(anne, "Grande battue", 2, 5, 6);
        // Start and end values below zero put this hunt only in the history list, as the last
        // assertions of this test check.
        backend.hunts.add(paul, "Battue d'hiver", 0, -10, -9);

        Fragment list = openHunts(main, "Battue du Chêne");
        assertTrue(visibleTexts(list.getView()).contains("Chasse aux canards"));
        // A hunt paul has not joined stays out of his list and appears only in the list of all
        // hunts.
        assertFalse(visibleTexts(list.getView()).contains("Grande battue"));

        click(list.getView(), R.id.btn_search_chasse);
        Fragment all = waitFor(main, TousLesChasseFragment.class, "Grande battue");
        View row = row(all, R.id.tousListView, "Grande battue");
        // Before joining, the row's label reads the join text; the same row view is checked again
        // after the call.
        assertEquals(main.getString(R.string.rejoindre), ((TextView) row.findViewById(R.id.rejoin_tv)).getText());
        click(row, R.id.join_lounge_layout);
        // The alert text is formatted with the hunt's name, so it proves which hunt was joined.
        dialogShows(main.getString(R.string.joined_alert_text, "Grande battue"));
        // For a hunt added with 2, joining makes paul a full member at once, unlike the pending
        // request in the search test.
        assertEquals(Hunts.MEMBER, open.member(paul).access);
        assertEquals(main.getString(R.string.joined), ((TextView) row.findViewById(R.id.rejoin_tv)).getText());
        click(row, R.id.participant_layout);
        // Opening the participants fills the row with both names, anne's as owner and paul's as
        // the new member.
        waitUntil("its participants", () -> visibleTexts(row).containsAll(Arrays.asList("Anne Roux", "Paul Martin")));

        click(all.getView(), R.id.btn_history_chasse);
        Fragment past = waitFor(main, MesChasseHistoryFragment.class, "Battue d'hiver");
        // A current hunt of paul's must not appear among the past ones.
        assertFalse(visibleTexts(past.getView()).contains(mine.name));
    }

    static void dialogShows(String text) {
        // latestDialogText can be null before any dialog opens, so it is tested for null before
        // contains.
        waitUntil("a dialog showing " + text, () -> latestDialogText() != null && latestDialogText().contains(text));
    }

    /** Chooses an item of the list dialog on top. */
    static void choose(int item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may come from either the platform or the support AlertDialog class, and both
        // expose getListView.
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        // Position and id are both the item index, and no row view is passed.
        list.performItemClick(null, item, item);
    }

    /** Clicks the positive button of the question on screen. */
    static void confirm() {
        fr.elnobex.naturapass.fragments.pubication.PublierFragmentTest.answer(true);
    }

    @Test
    public void searchNeedsFourLettersAndASemiPrivateHuntWaitsForValidation() {
        backend.hunts.add(anne, "Grande battue", 2, 5, 6);
        // The third argument 1 makes a hunt whose join request waits for approval, as shown by the
        // PENDING check below.
        Hunt semi = backend.hunts.add(anne, "Battue des marais", 1, 5, 6);
        click(openHunts(main, null).getView(), R.id.btn_search_chasse);
        Fragment all = waitFor(main, TousLesChasseFragment.class, "Grande battue");
        EditText search = all.getView().findViewById(R.id.search_editext);
        search.performClick();
        // Robolectric does not move focus on performClick, so the focus is set by hand to match a
        // real tap.
        shadowOf(main).setCurrentFocus(search);
        // A three-letter query is refused with a toast, and the list is left unfiltered.
        search.setText("mar");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(main.getString(R.string.search_input_min_letter), ShadowToast.getTextOfLatestToast());
        search.setText("des marais");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only the matching hunt remains, so the filter ran on the full phrase.
        waitUntil("the filtered list", () -> !visibleTexts(all.getView()).contains("Grande battue")
                && visibleTexts(all.getView()).contains("Battue des marais"));

        View row = row(all, R.id.tousListView, "Battue des marais");
        click(row, R.id.join_lounge_layout);
        dialogShows(main.getString(R.string.join_alert_semi_prive));
        // The request is recorded as PENDING rather than MEMBER, and the row's label changes to
        // the awaiting-approval text.
        assertEquals(Hunts.PENDING, semi.member(paul).access);
        assertEquals(main.getString(R.string.tous_access_1_text), ((TextView) row.findViewById(R.id.rejoin_tv)).getText());
    }

    @Test
    public void aMemberLeavesAndTheAdministratorDeletes() {
        Hunt mine = backend.hunts.add(paul, "Battue du Chêne", 0, 1, 2);
        Hunt other = backend.hunts.add(anne, "Chasse aux canards", 1, 3, 4);
        backend.hunts.join(other, paul, Hunts.MEMBER);
        Fragment list = openHunts(main, "Chasse aux canards");

        // Leaving asks a question first; the backend changes only after confirm.
        click(row(list, R.id.listView, "Chasse aux canards"), R.id.layout_exit);
        assertTrue(latestDialogText().contains(main.getString(R.string.quit_lounge_message)));
        confirm();
        waitUntil("the hunt left", () -> !visibleTexts(list.getView()).contains("Chasse aux canards"));
        // Leaving removes paul's membership entirely rather than marking it.
        assertNull(other.member(paul));

        // paul owns this hunt, so its settings button opens a list dialog whose second item (index
        // 1) is delete.
        click(row(list, R.id.listView, "Battue du Chêne"), R.id.rl_setting_button);
        choose(1);
        assertTrue(latestDialogText().contains(main.getString(R.string.alert_lounge_delete)));
        confirm();
        waitUntil("the hunt deleted", () -> !visibleTexts(list.getView()).contains("Battue du Chêne"));
        // The hunt itself is gone from the backend map, not only paul's row.
        assertFalse(backend.hunts.hunts.containsKey(mine.id));
    }

    @Test
    public void aHuntLeftFromTheCachedRowLosesItsRowOnceTheServersListCame() {
        Hunt other = backend.hunts.add(anne, "Chasse aux canards", 1, 3, 4);
        backend.hunts.join(other, paul, Hunts.MEMBER);
        // Opening once and going back leaves a cached list for the second opening to show before
        // the server answers.
        openHunts(main, "Chasse aux canards");
        main.returnToDashboard();
        Fragment list;
        synchronized (backend) { // the stand-in answers nothing meanwhile: leaving is asked on the cached row
            list = openHunts(main, "Chasse aux canards");
            click(row(list, R.id.listView, "Chasse aux canards"), R.id.layout_exit);
            // Adding a hunt while the backend is held makes the server's list differ from the
            // cache, so seeing it below proves the fresh list has replaced the cached one.
            backend.hunts.add(paul, "Battue du Chêne", 0, 1, 2);
        }
        waitUntil("the server's list", () -> visibleTexts(list.getView()).contains("Battue du Chêne"));
        // Confirming only now sends the leave after the refresh; the row must still go from the
        // list that came from the server.
        confirm();
        waitUntil("the row gone", () -> other.member(paul) == null
                && !visibleTexts(list.getView()).contains("Chasse aux canards"));
    }

    @Test
    public void aPastHuntLeftFromTheCachedRowLosesItsRowOnceTheServersListCame() {
        // A past hunt that anne owns and paul has joined, so it shows in his history with a leave
        // button.
        Hunt past = backend.hunts.add(anne, "Battue d'hiver", 1, -10, -9);
        backend.hunts.join(past, paul, Hunts.MEMBER);
        // A null name only waits for the hunts screen, since paul has no current hunt.
        click(openHunts(main, null).getView(), R.id.btn_history_chasse);
        waitFor(main, MesChasseHistoryFragment.class, "Battue d'hiver");
        main.returnToDashboard();
        Fragment list;
        synchronized (backend) { // the stand-in answers nothing meanwhile: leaving is asked on the cached row
            click(openHunts(main, null).getView(), R.id.btn_history_chasse);
            list = waitFor(main, MesChasseHistoryFragment.class, "Battue d'hiver");
            click(row(list, R.id.listView, "Battue d'hiver"), R.id.layout_exit);
            // The added past hunt plays the same part as the new hunt in the test above: its
            // arrival marks the server's history list.
            backend.hunts.join(backend.hunts.add(anne, "Battue d'automne", 1, -20, -19), paul, Hunts.MEMBER);
        }
        waitUntil("the server's list", () -> visibleTexts(list.getView()).contains("Battue d'automne"));
        confirm();
        waitUntil("the row gone", () -> past.member(paul) == null
                && !visibleTexts(list.getView()).contains("Battue d'hiver"));
    }

    @Test
    public void aRefusedCallShowsTheServerMessageAndAnExpiredSessionSignsOut() {
        Hunt other = backend.hunts.add(anne, "Chasse aux canards", 2, 3, 4);
        backend.hunts.join(other, paul, Hunts.MEMBER);
        Fragment list = openHunts(main, "Chasse aux canards");
        // Removing paul on the server side only makes the leave call fail while the app still
        // shows him as a member.
        other.members.remove(paul.id);
        click(row(list, R.id.listView, "Chasse aux canards"), R.id.layout_exit);
        confirm();
        waitUntil("the refusal", () -> "Action non autorisée".equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the row stays, and the toast carries the server's message text.
        assertTrue(visibleTexts(list.getView()).contains("Chasse aux canards"));

        // With no sessions left, the next request is treated as expired and the app goes back to
        // LoginActivity.
        backend.sessions.clear();
        click(list.getView(), R.id.btn_search_chasse);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void aServerInMaintenanceOpensTheMaintenanceScreen() {
        // Every request now answers HTTP 503 (Service Unavailable), so merely opening the hunts
        // must start MaintenanceActivity.
        backend.forcedCode = 503;
        openHunts(main, null);
        assertEquals(MaintenanceActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
