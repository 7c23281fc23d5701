/*
 * Signs in with AppDriver.signIn and checks the main screen's navigation by the class of the
 * fragment on top, read through topScreen. The first test returns to the dashboard before each
 * floating menu entry, so every click starts from the wall. The second test inflates the options
 * menu into a RoboMenu and selects its items in order. It relies on the menu order matching the
 * screens array, with one more item after those ten that signs out.
 */
package fr.elnobex.naturapass.activity;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.amis.AmisInvitePrepareEmailFragment;
import fr.elnobex.naturapass.fragments.chasses.CreateChasseFragmentStep1;
import fr.elnobex.naturapass.fragments.discussion.DiscussionFragment;
import fr.elnobex.naturapass.fragments.groups.CreateGroupFragmentStep1;
import fr.elnobex.naturapass.fragments.mur.MurFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamCarteAddressFragment;
import fr.elnobex.naturapass.fragments.pubication.PublierFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static org.junit.Assert.assertEquals;

/** The main screen after sign-in: the wall first, and each entry of its floating action menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theWallComesFirstAndEachFloatingMenuEntryOpensItsScreen() {
        MainActivity main = signIn(Backend.start(), "paul@example.org", "secret1");
        // The wall fragment is the first screen after sign-in.
        assertEquals(MurFragment.class, topScreen(main).getClass());

        // entries and screens are parallel arrays, where entries[i] must open screens[i], so both
        // must change together.
        int[] entries = {R.id.action_publication, R.id.action_amis, R.id.action_groupe, R.id.action_agenda,
                R.id.action_discussion, R.id.action_favorite};
        Class<?>[] screens = {PublierFragment.class, AmisInvitePrepareEmailFragment.class,
                CreateGroupFragmentStep1.class, CreateChasseFragmentStep1.class, DiscussionFragment.class,
                ParamCarteAddressFragment.class};
        for (int i = 0; i < entries.length; i++) {
            // The floating menu is looked up in the top fragment's view, so the wall is brought
            // back before each entry.
            main.returnToDashboard();
            topScreen(main).getView().findViewById(entries[i]).performClick();
            assertEquals(screens[i], topScreen(main).getClass());
        }
    }

    @Test
    public void eachMenuEntryOpensItsAreaAndTheLastSignsOut() {
        MainActivity main = signIn(Backend.start(), "paul@example.org", "secret1");
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Item i of the menu must show screens[i]. Classes are compared by simple name, so
        // renaming a fragment class breaks this test.
        String[] screens = {"MurFragment", "MapFragment", "AmisFragment", "SearchFragment", "NotificationFragment",
                "FriendRequestFragment", "DiscussionFragment", "MesGroupFragment", "MesChasseFragment",
                "MyProfileListFragment"};
        for (int i = 0; i < screens.length; i++) {
            main.onOptionsItemSelected(menu.getItem(i));
            assertEquals(screens[i], topScreen(main).getClass().getSimpleName());
        }
        // Index 10, the item right after the ten screens, signs out and starts the sign-in screen.
        main.onOptionsItemSelected(menu.getItem(screens.length));
        assertEquals(LoginActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
