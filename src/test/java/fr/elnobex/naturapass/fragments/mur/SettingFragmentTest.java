/*
 * Tests the wall's settings screen, reached through the notifications screen. The open helper
 * navigates there only when needed and taps a settings row by position, and switchOf finds a
 * labelled switch in the e-mail or phone list. Each test changes a setting through the views,
 * polls until the backend's stored values and the local preferences or database agree, then
 * reopens the row to check that the screen reads them back. Used rows: 0 sharing and friends, 1
 * e-mails, 2 phone, 3 addresses, 4 favourites.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.FavoriteDB;
import fr.elnobex.naturapass.fragments.parametres.ParamAdressFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The wall's settings: default sharing, friends shown, notification switches, addresses. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /** From the wall: the notifications screen's bar leads to the settings; opens the row. */
    static View open(MainActivity main, int row) {
        // Navigation is skipped when the settings list is already on top, as after a back press
        // from a row.
        if (!(topScreen(main) instanceof SettingFragment)) {
            main.onOptionsItemSelected(new RoboMenuItem(4));
            topScreen(main).getView().findViewById(R.id.btn_setting).performClick();
        }
        // The view is returned after the tap, so callers get the screen that the row opened.
        ListView list = topScreen(main).getView().findViewById(R.id.lst_setting);
        list.performItemClick(null, row, row);
        return topScreen(main).getView();
    }

    /**
     * Searches the e-mail list, then the phone list; either may be absent from the screen. It
     * returns the switch of the first row whose texts contain the label, or null, so callers poll
     * until the rows have loaded.
     */
    static CompoundButton switchOf(View screen, String label) {
        for (ListView list : new ListView[]{screen.findViewById(R.id.lst_email_setting),
                screen.findViewById(R.id.lst_phone_setting)}) {
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (visibleTexts(list.getChildAt(i)).contains(label)) {
                    return list.getChildAt(i).findViewById(R.id.switch_btn);
                }
            }
        }
        return null;
    }

    @Test
    public void theDefaultSharingAndFriendsShownAreSavedAndShownAgain() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        JSONObject saved = backend.profile.info(backend.users.get("paul@example.org"));
        View screen = open(main, 0);
        Spinner sharing = screen.findViewById(R.id.spinnerstate);
        // The screen shows the server's initial sharing as position 1.
        waitUntil("the screen", () -> sharing.getSelectedItemPosition() == 1);
        sharing.setSelection(0);
        // Selecting position 0 is saved on the server as share 1.
        waitUntil("the sharing saved", () -> saved.optInt("share") == 1);
        screen.<CompoundButton>findViewById(R.id.amis_switch).setChecked(true);
        // The friends flag must be saved both on the server and in the local preference.
        waitUntil("the friends shown", () -> saved.optInt("friend") == 1
                && PreferenceUtils.getBoolean(PreferenceUtils.ST_PUB_VISIBLE_FRIEND, false, main));

        main.onBackPressed();
        View again = open(main, 0);
        waitUntil("the screen again", () -> again.<Spinner>findViewById(R.id.spinnerstate).getSelectedItemPosition() == 0);
        assertTrue(again.<CompoundButton>findViewById(R.id.amis_switch).isChecked());

        main.onBackPressed();
        for (SettingFragment.Setting row : ((SettingFragment) topScreen(main)).getSettings()) {
            assertTrue(main.getResources().getResourceEntryName(
                    Integer.parseInt(row.imagePath.substring("drawable://".length()))).startsWith("mur_st_ic_"));
        }
        // Row 3 uses the same image as a new AddressFavorite.
        assertEquals(((SettingFragment) topScreen(main)).getSettings().get(3).imagePath, new AddressFavorite().imagePath);
        open(main, 3);
        assertEquals(ParamAdressFragment.class, topScreen(main).getClass());
    }

    @Test
    public void notificationSwitchesComeFromTheServerAndAChangeIsKept() {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        int paul = backend.users.get("paul@example.org").id;
        View emails = open(main, 1);
        waitUntil("the e-mail switches", () -> switchOf(emails, "Un ami me cite dans une publication") != null);
        // The server starts with this e-mail setting off.
        assertFalse(switchOf(emails, "Un ami me cite dans une publication").isChecked());
        switchOf(emails, "Un ami me cite dans une publication").setChecked(true);
        // Turning it on stores "emails:3" = 1 for Paul on the backend.
        waitUntil("the switch saved", () -> backend.publications.wanted.get(paul).getOrDefault("emails:3", 0) == 1);
        main.onBackPressed();
        View again = open(main, 1);
        waitUntil("the switch shown again", () -> switchOf(again, "Un ami me cite dans une publication") != null
                && switchOf(again, "Un ami me cite dans une publication").isChecked());

        main.onBackPressed();
        View phone = open(main, 2);
        waitUntil("the phone switches", () -> switchOf(phone, "Un ami commente ma publication") != null);
        switchOf(phone, "Un ami commente ma publication").setChecked(false);
        // The default of 1 means a missing key counts as on, so only a stored 0 passes.
        waitUntil("the phone switch saved", () -> backend.publications.wanted.get(paul).getOrDefault("notifications:1", 1) == 0);

        online(main, false);
        // Offline, the change shows the no_internet toast and the switch springs back to checked.
        switchOf(phone, "Un ami aime ma publication").setChecked(false);
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(switchOf(phone, "Un ami aime ma publication").isChecked());
    }

    @Test
    public void favouritesKeptOnTheServerAreListedAndOneIsRemovedThere() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend, "paul@example.org", "secret1");
        Backend.User paul = backend.users.get("paul@example.org");
        // saved from another device, once the sign-in's syncs were asked (a late answer would bring back the removed one)
        waitUntil("the sign-in's syncs", () -> backend.log.stream().filter(c -> c.startsWith("PUT /api/v2/user/sqliteex")).count() == 2);
        // Both favourites are added on the server only, so the list must fetch them.
        backend.publications.favorite(paul, new JSONObject().put("name", "Affût du soir"));
        backend.publications.favorite(paul, new JSONObject().put("name", "Battue"));
        View screen = open(main, 4);
        ListView list = screen.findViewById(R.id.lst_pub_favoris);
        waitUntil("the favourites", () -> visibleTexts(list).containsAll(Arrays.asList("Affût du soir", "Battue")));
        // The delete button sits on the second visible row, and the following confirm accepts the
        // dialog it opens.
        list.getChildAt(1).findViewById(R.id.rl_delete).performClick();
        MurFragmentTest.confirm();
        waitUntil("the favourite removed", () -> !visibleTexts(list).contains("Battue"));
        // One favourite is left both on the server and in the local FavoriteDB.
        assertEquals(1, backend.publications.favorites.get(paul.id).size());
        assertEquals(1, FavoriteDB.getInstance().get().size());
    }
}
