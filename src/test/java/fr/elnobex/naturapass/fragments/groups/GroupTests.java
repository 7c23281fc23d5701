package fr.elnobex.naturapass.fragments.groups;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import backend.Backend;

import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

import org.robolectric.fakes.RoboMenu;

import java.util.List;

/** What the group tests share: the way in, and waits on screens. */
final class GroupTests {
    static final String PAUL = "paul@example.org";

    private GroupTests() {
    }

    /** Signs Paul in and opens the groups area from the main menu. */
    static MainActivity signIn(Backend backend) {
        return AppDriver.signIn(backend, PAUL, "secret1");
    }

    static MesGroupFragment openMyGroups(MainActivity main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.getItem(7));
        return (MesGroupFragment) AppDriver.topScreen(main);
    }

    /** Opens the group from my groups: its wall. */
    static GroupMurFragment openGroup(MainActivity main, String name) {
        ListView groups = list(openMyGroups(main).getView(), R.id.listView);
        AppDriver.waitUntil("my groups showing " + name, () -> texts(laidOut(groups)).contains(name));
        tap(groups, name);
        return (GroupMurFragment) AppDriver.topScreen(main);
    }

    /** Clicks the views of the top screen one after the other; returns the top screen then. */
    static Fragment click(MainActivity main, int... ids) {
        for (int id : ids) {
            AppDriver.topScreen(main).getView().findViewById(id).performClick();
        }
        return AppDriver.topScreen(main);
    }

    /** Waits until the top screen is of the type and its texts hold the text; returns it. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitFor(final MainActivity main, final Class<T> type, final String text) {
        AppDriver.waitUntil(type.getSimpleName() + " showing " + text, () -> {
            Fragment top = AppDriver.topScreen(main);
            return type.isInstance(top) && top.getView() != null && texts(top.getView()).contains(text);
        });
        return (T) AppDriver.topScreen(main);
    }

    static List<String> texts(View view) {
        return AppDriver.visibleTexts(view);
    }

    /** The list of a pull-to-refresh view. */
    static ListView list(View screen, int id) {
        return ((fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
    }

    /** Lays the list out so its rows exist, then returns the row showing the text. */
    static View row(ListView list, String text) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the latest dialog, or taps its list entry. */
    static void answer(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
    }

    /** Picks an entry of the latest dialog's list. */
    static void pick(int position) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView choices = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
    }

    /** The list, laid out so its rows exist (for its texts). */
    static ListView laidOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    static void tap(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        AdapterView.OnItemClickListener listener = list.getOnItemClickListener();
        listener.onItemClick(list, row, position, position);
    }
}
