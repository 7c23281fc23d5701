/*
 * Robolectric tests of inviting contacts by e-mail: a ContentProvider registered under the
 * contacts authority supplies three contacts, and the signed-in user opens the friends tab, picks
 * contacts from the list or the autocompleting address field, writes a message and sends it. Each
 * test then checks which screen is on top and what invitations the Backend stored or refused.
 * openInvitation grants READ_CONTACTS first so the list loads; pick and send act on the screens it
 * opens, so they follow it. The qualifiers fix the screen size.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import backend.Backend;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.Friendly;
import fr.jaldalia.widget.ContactsCompletionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.Friendly.shows;
import static fr.elnobex.naturapass.fragments.Friendly.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Inviting phone contacts by e-mail: picking them, writing the message, the invitations sent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class AmisInviteTest {
    /** The phone's address book: e-mail rows as the screen queries them. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same three rows whatever the uri, selection or order;
            // MatrixCursor needs each row's length to equal the projection's column count, so the
            // screen must ask for five columns, read here by position.
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[]{1, "Claire Morel", null, "claire@example.org", 1});
            rows.addRow(new Object[]{2, "Denis Roux", null, "denis@example.org", 2});
            rows.addRow(new Object[]{3, "Eve Blanc", null, "eve@example.org", 3});
            return rows;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert gives no uri, delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Backend backend;
    private MainActivity main;

    @Before
    public void setUp() {
        backend = Backend.start();
        // Registers the provider under the contacts authority, so the app's contact queries reach
        // it instead of a device address book.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        main = Friendly.signIn(backend);
    }

    private ContactsCompletionView openInvitation() {
        // The permission is granted before the tab opens so the contacts load at once; the last
        // test covers granting it afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        topScreen(main).getView().findViewById(R.id.action_amis).performClick();
        shows(main, "Eve Blanc");
        return topScreen(main).getView().findViewById(R.id.receiver_ediitext);
    }

    /** Types in the address field, then picks the first suggestion, or the typed address when none. */
    private void pick(final ContactsCompletionView field, String typed, final int suggestions) {
        field.requestFocus();
        field.append(typed);
        // Waiting for the expected suggestion count keeps IME_ACTION_DONE from acting before the
        // filter has run; with 0 the typed text itself becomes the address.
        waitUntil("the suggestions", () -> field.getAdapter().getCount() == suggestions);
        field.onEditorAction(field, EditorInfo.IME_ACTION_DONE, null);
    }

    /**
     * Validates the list, moves to the message screen, writes the message and goes on to send it.
     */
    private void send(String message) {
        tap(main, "Valider la liste");
        tap(main, "Suivant");
        ((EditText) shows(main, "Inviter par e-mail").getView().findViewById(R.id.invite_text_ediitext)).setText(message);
        tap(main, "Suivant");
    }

    @Test
    public void contactsPickedFromTheListAndTheAddressFieldAreInvited() {
        ContactsCompletionView field = openInvitation();
        assertEquals(AmisInvitePrepareEmailFragment.class, topScreen(main).getClass());
        tap(main, "Claire Morel");
        pick(field, "deni", 1);
        // Only Denis is in the address field; Claire, tapped in the list, is held apart from it,
        // yet both are invited below.
        assertEquals(1, field.getObjects().size());
        send("Rejoins-nous !");
        assertEquals(AmisInviteEmailSuccess.class, shows(main, "claire@example.org\ndenis@example.org").getClass());
        // Invitations are stored in the order shown on the success screen: Claire first, Denis
        // second.
        assertEquals(2, backend.friends.invitations.size());
        assertEquals("denis@example.org", backend.friends.invitations.get(1).email);
        assertEquals("Rejoins-nous !", backend.friends.invitations.get(0).body);
        // The sender is the signed-in user, whose first name is Paul.
        assertEquals("Paul", backend.friends.invitations.get(0).from.firstname);
        tap(main, "Terminer");
        // Terminer brings back the contact picker.
        assertEquals(AmisInvitePrepareEmailFragment.class, topScreen(main).getClass());
    }

    @Test
    public void withoutAContactTheListIsNotValidatedAndAnEmptyMessageIsNotSent() {
        openInvitation();
        tap(main, "Valider la liste");
        // With no contact picked, validating leaves the picker on top.
        assertEquals(AmisInvitePrepareEmailFragment.class, topScreen(main).getClass());
        tap(main, "Eve Blanc");
        send("  ");
        // A blank message keeps the message screen on top, and the log shows no invitation call
        // from either step.
        assertEquals(AmisInviteByEmailFragment.class, topScreen(main).getClass());
        assertTrue(backend.log.stream().noneMatch(c -> c.contains("invitation")));
    }

    @Test
    public void aTypedAddressTheServerRefusesShowsItsMessage() {
        // No contact matches the address, so it is added as typed.
        pick(openInvitation(), "frank@nowhere", 0);
        send("Salut");
        // The server's refusal text appears as a toast, the message screen stays and no invitation
        // is stored.
        waitUntil("the refusal", () -> "Adresse e-mail invalide : frank@nowhere".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AmisInviteByEmailFragment.class, topScreen(main).getClass());
        assertTrue(backend.friends.invitations.isEmpty());
    }

    @Test
    public void theContactsLoadOnceTheirPermissionIsGranted() {
        topScreen(main).getView().findViewById(R.id.action_amis).performClick();
        assertEquals(AmisInvitePrepareEmailFragment.class, topScreen(main).getClass());
        // Without the permission, opening the tab requests READ_CONTACTS and lists no contacts.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(!visibleTexts(topScreen(main).getView()).contains("Eve Blanc"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // After the grant, the permission result is passed to the activity directly under request
        // code 1004, which loads the contacts.
        main.onRequestPermissionsResult(1004, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shows(main, "Eve Blanc");
    }
}
