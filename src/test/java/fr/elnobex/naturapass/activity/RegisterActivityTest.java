/*
 * Goes through registration from the sign-in screen: the form with its pop-up choices and city
 * suggestions, the avatar screen or a gallery photo, then the stored account and the sign-in that
 * follows. Pop-ups are driven by pick, which searches every window Robolectric's window manager
 * holds for the last shown ListView. Results of started activities are passed back by hand with
 * receiveResult. The order is start, follow, act on the child, then give its result code and
 * intent to the register screen.
 */
package fr.elnobex.naturapass.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static fr.elnobex.naturapass.AppDriver.follow;
import static fr.elnobex.naturapass.AppDriver.latestDialogText;
import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.activity.LoginActivityTest.addUser;
import static fr.elnobex.naturapass.activity.LoginActivityTest.picture;
import static fr.elnobex.naturapass.activity.LoginActivityTest.signInScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration from the sign-in screen: the form, the photo or avatar, the account, the sign-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private static RegisterActivity registerScreen() {
        LoginActivity login = signInScreen();
        login.findViewById(R.id.login_register_btn).performClick();
        return follow(nextStarted(login));
    }

    /** Taps an entry of the list shown last in a window of its own (pop-up menu, suggestions, dialog). */
    private static void pick(Activity activity, int position) {
        // Idles first so a pop-up opened by the previous click is attached before the windows are
        // searched.
        shadowOf(getMainLooper()).idle();
        ListView list = null;
        // Windows are scanned in the window manager's order, keeping the last one that holds a
        // shown list, so the newest pop-up wins. If none is found, list stays null and the click
        // below throws a NullPointerException.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            ListView found = findList(view);
            list = found == null ? list : found;
        }
        // getChildAt takes the visible child index, which equals the adapter position only while
        // the list is unscrolled; callers use positions 0 to 2.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Idles again so the selection's callbacks have run before the caller reads the result.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first shown ListView; isShown also rules out lists under
     * a hidden parent.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Fills the form; the city is the first suggestion for "Pa", which is returned. */
    private static String fill(final RegisterActivity register, String email) {
        register.findViewById(R.id.reg_sex_select).performClick();
        // Position 1 of the sex choices, which the first test expects to show Mme.
        pick(register, 1);
        ((EditText) register.findViewById(R.id.reg_name_etxt)).setText("Marie");
        ((EditText) register.findViewById(R.id.reg_prenom_etxt)).setText("Durand");
        ((EditText) register.findViewById(R.id.reg_email_etxt)).setText(email);
        ((EditText) register.findViewById(R.id.reg_password_etxt)).setText("secret2");
        register.findViewById(R.id.reg_statut_select).performClick();
        // Position 2 of the status choices, shown as Collectivité and stored as status 2.
        pick(register, 2);
        final AutoCompleteTextView city = register.findViewById(R.id.address_etxt);
        city.setText("Pa");
        // City suggestions arrive asynchronously after typing, so the test waits until the adapter
        // has at least one.
        waitUntil("the cities", () -> city.getAdapter() != null && city.getAdapter().getCount() > 0);
        // Each suggestion is a map, and its description is the text the field must hold after the
        // pick.
        String first = ((Map<?, ?>) city.getAdapter().getItem(0)).get("description").toString();
        // The dropdown is shown explicitly so that pick finds its list among the windows.
        city.showDropDown();
        pick(register, 0);
        assertEquals(first, city.getText().toString());
        return first;
    }

    @Test
    public void aNewAccountWithAnAvatarIsCreatedSignedInAndOpensTheMainScreen() throws Exception {
        Backend backend = Backend.start();
        RegisterActivity register = registerScreen();
        String city = fill(register, "marie@example.org");
        assertEquals("Mme", ((TextView) register.findViewById(R.id.reg_sex_select)).getText().toString());
        assertEquals("Collectivité", ((TextView) register.findViewById(R.id.reg_statut_select)).getText().toString());
        // A valid form leads to the avatar screen next.
        register.findViewById(R.id.reg_suivant_btn).performClick();

        Intent toAvatars = nextStarted(register);
        AvatarActivity avatars = follow(toAvatars);
        GridView grid = avatars.findViewById(R.id.avatar_gridView);
        // Six avatars are offered. Tapping the third finishes the avatar screen with a result.
        assertEquals(6, grid.getAdapter().getCount());
        grid.getChildAt(2).performClick();
        assertTrue(avatars.isFinishing());
        // Robolectric does not deliver activity results by itself, so the result is handed back
        // here, and only then does registration go on.
        shadowOf(register).receiveResult(toAvatars, shadowOf(avatars).getResultCode(), shadowOf(avatars).getResultIntent());

        // As for any new account, the tutorial comes before the main screen.
        assertEquals(TutorialActivity.class.getName(), nextStarted(register).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), nextStarted(register).getComponent().getClassName());
        Backend.User user = backend.users.get("marie@example.org");
        assertEquals("Marie Durand", user.firstname + " " + user.lastname);
        assertTrue(backend.files.get(user.photo).length > 0);
        JSONObject details = backend.accounts.details.get(user.id);
        // Picking 1 for sex gives courtesy 1 and picking 2 for status gives status 2, so the
        // stored details read "1 2 " followed by the first city suggestion.
        assertEquals("1 2 " + city, details.get("courtesy") + " " + details.get("status") + " "
                + details.get("addresscomplete"));
        assertEquals(String.valueOf(user.id), PreferenceManager.getUserId(register));
        // The session saved on the device must be one the backend holds.
        assertTrue(backend.sessions.containsKey(PreferenceManager.getSessionID(register)));
    }

    @Test
    public void emptyFieldsOrAMalformedEmailAreRefusedBeforeAnyCall() {
        Backend backend = Backend.start();
        RegisterActivity register = registerScreen();
        // On an empty form the empty-fields check fires first.
        register.findViewById(R.id.reg_suivant_btn).performClick();
        assertTrue(latestDialogText().contains(register.getString(R.string.enter_all_fields)));
        // An address without @ passes the empty check but fails the email check.
        fill(register, "marie.example.org");
        register.findViewById(R.id.reg_suivant_btn).performClick();
        assertTrue(latestDialogText().contains(register.getString(R.string.enter_valid_email)));
        ((EditText) register.findViewById(R.id.reg_password_etxt)).setText("");
        register.findViewById(R.id.reg_suivant_btn).performClick();
        assertTrue(latestDialogText().contains(register.getString(R.string.enter_all_fields)));
        assertNull(shadowOf(register).getNextStartedActivity());
        // None of the three attempts sent a POST to the backend.
        assertFalse(backend.log.toString().contains("POST"));
    }

    @Test
    public void aUsedEmailIsRefusedThenAGalleryPhotoIsUploadedWithTheAccount() throws Exception {
        Backend backend = Backend.start();
        addUser(backend, "paul@example.org", "secret1");
        RegisterActivity register = registerScreen();
        fill(register, "paul@example.org");
        register.findViewById(R.id.reg_suivant_btn).performClick();
        Intent toAvatars = nextStarted(register);
        AvatarActivity avatars = follow(toAvatars);
        // Leaving the avatar screen with back still returns a result. Once it is passed on,
        // registration reaches the server, which refuses the used email.
        avatars.onBackPressed();
        shadowOf(register).receiveResult(toAvatars, shadowOf(avatars).getResultCode(), shadowOf(avatars).getResultIntent());
        waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Cette adresse e-mail est déjà utilisée.", ShadowToast.getTextOfLatestToast());
        // Only the account added at the start exists.
        assertEquals(1, backend.users.size());

        shadowOf(register.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Tapping the photo opens a choice list, and position 1 starts the gallery pick.
        register.findViewById(R.id.reg_image_imgview).performClick();
        pick(register, 1);
        Intent gallery = nextStarted(register);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A real image file in the cache directory is returned as the picked Uri, so the app reads
        // actual image bytes.
        File photo = new File(register.getCacheDir(), "gallery.png");
        Files.write(photo.toPath(), picture());
        shadowOf(register).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) register.findViewById(R.id.reg_email_etxt)).setText("marie@example.org");
        register.findViewById(R.id.reg_suivant_btn).performClick();
        assertEquals(TutorialActivity.class.getName(), nextStarted(register).getComponent().getClassName());
        // The photo uploaded with the new account is stored in the backend and is non-empty.
        assertTrue(backend.files.get(backend.users.get("marie@example.org").photo).length > 0);
    }
}
