/*
 * Tests group creation through its screens: the first step with name, description and photo, two
 * option steps, the access type, invitations and the success screen, then the new group's use when
 * sharing a publication and on its map. The helpers firstStep, fill and click act on whatever
 * screen is on top, so each call depends on the previous one having moved to the expected screen.
 * click returns the top screen's view after its clicks, which lets a test tap through one step and
 * read the next.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;
import backend.Groups;
import backend.Publications;

import com.google.android.gms.maps.GoogleMap;

import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.carte.MapDriver;
import fr.elnobex.naturapass.fragments.pubication.LegendeFragment;
import fr.elnobex.naturapass.fragments.pubication.PublierFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.fragments.groups.GroupTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a group from the wall's floating menu: name, description, photo, options, access. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

    /**
     * Starts from the wall's group action; the cast expects the first creation step on top.
     */
    private static CreateGroupFragmentStep1 firstStep(MainActivity main) {
        topScreen(main).getView().findViewById(R.id.action_groupe).performClick();
        return (CreateGroupFragmentStep1) topScreen(main);
    }

    /**
     * Types both fields and taps next; when validation refuses them the same screen stays on top.
     */
    private static void fill(View step, String name, String description) {
        ((EditText) step.findViewById(R.id.lounge_name_tv)).setText(name);
        ((EditText) step.findViewById(R.id.lounge_desc_tv)).setText(description);
        step.findViewById(R.id.btn_suivant).performClick();
    }

    /**
     * Every id is looked up in the view taken before the first click, so all ids of one call must
     * belong to one screen, even when a click changes the top screen; the returned view is taken
     * again afterwards.
     */
    private static View click(MainActivity main, int... ids) {
        View screen = topScreen(main).getView();
        for (int id : ids) {
            screen.findViewById(id).performClick();
        }
        return topScreen(main).getView();
    }

    @Test
    public void aGroupIsCreatedWithItsPhotoOptionsAccessAndInvitedFriendThenTheSuccessLeadsToMyGroups() throws Exception {
        Backend backend = Backend.start();
        MainActivity main = signIn(backend);
        Backend.User anne = backend.addUser("anne@example.org", "x", "Anne", "Durand");
        backend.friends.befriend(backend.users.get(PAUL), anne);
        // Storage permissions are granted up front because the photo step below picks an image
        // file.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreateGroupFragmentStep1 step1 = firstStep(main);

        // A small 40 by 40 JPEG written to a temporary file serves as the picked photo.
        File picture = File.createTempFile("groupe", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        step1.getView().findViewById(R.id.insert_photo).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        ListView choices = choice.findViewById(R.id.listview);
        // The second choice of the photo dialog starts an ACTION_PICK request, answered with the
        // temporary file's URI; the selected-photo area then becomes visible.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(View.VISIBLE, step1.getView().findViewById(R.id.rl_photo_selected).getVisibility());

        fill(step1.getView(), "Chasse du Jura", "Les battues du dimanche");
        assertTrue(topScreen(main) instanceof CreateGroupOptionPostFragment);
        click(main, R.id.public_layout, R.id.publier_consulter_admin_layout, R.id.btn_suivant);
        assertTrue(topScreen(main) instanceof CreateGroupOptionShowFragment);
        click(main, R.id.publier_admin_layout, R.id.public_consulter_layout, R.id.btn_suivant);
        assertTrue(topScreen(main) instanceof CreateGroupOptionTypeFragment);
        // Choosing the semi-private access moves on to the invitation step, by which point the
        // group has been created on the backend.
        click(main, R.id.semi_private_layout);
        AppDriver.waitUntil("the invitation step", () -> topScreen(main) instanceof InviteToGroupFragment);

        Groups.Group group = backend.groups.groups.values().iterator().next();
        // The only group created holds the typed name and description and the option and access
        // values the clicks produced, joined with bars in a fixed order for one comparison.
        assertEquals("Chasse du Jura|Les battues du dimanche|1|1|0|0|1", group.name + "|" + group.description + "|"
                + group.access + "|" + group.allowAdd + "|" + group.allowShow + "|" + group.allowAddChat + "|" + group.allowShowChat);
        // The creator is the group's admin, and the chosen photo was stored among the backend's
        // files.
        assertEquals(Groups.ADMIN, group.access(backend.users.get(PAUL)));
        assertNotNull(backend.files.get(group.photo));

        // The friends screen only counts once its list has laid out the befriended user's row.
        click(main, R.id.amis_layout);
        AppDriver.waitUntil("my friend listed", () -> topScreen(main) instanceof CreateGroupInviteAmisFragment
                && texts(laidOut(topScreen(main).getView().findViewById(R.id.friends_listview))).contains("Anne Durand"));
        row(topScreen(main).getView().findViewById(R.id.friends_listview), "Anne Durand").performClick();
        click(main, R.id.layout_continue);
        // Inviting one friend shows a confirmation dialog; its positive answer leaves the friend
        // invited and the invitation step still on top.
        AppDriver.waitUntil("the invitation sent", () -> String.valueOf(AppDriver.latestDialogText())
                .contains(main.getString(R.string.sent_invite_1_person)));
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(Groups.INVITED, group.access(anne));
        assertTrue(topScreen(main) instanceof InviteToGroupFragment);
        click(main, R.id.btn_suivant);
        assertTrue(topScreen(main) instanceof CreateGroupSuccess);
        click(main, R.id.layout_continue);
        // The success screen's continue leads to the user's groups, which must list the new group.
        MesGroupFragment myGroups = waitFor(main, MesGroupFragment.class, "Chasse du Jura");
        assertSame(myGroups, topScreen(main));
    }

    @Test
    public void theNewGroupIsOfferedWhenSharingAndItsPublicationKeepsItAndIsOnItsMapWhenOpened() throws Exception {
        Backend backend = MapDriver.start();
        MainActivity main = signIn(backend);
        // Same creation path as the first test, without photo or invitations.
        fill(firstStep(main).getView(), "Chasse du Jura", "Les battues du dimanche");
        click(main, R.id.public_layout, R.id.publier_consulter_admin_layout, R.id.btn_suivant);
        click(main, R.id.publier_admin_layout, R.id.public_consulter_layout, R.id.btn_suivant);
        click(main, R.id.semi_private_layout);
        AppDriver.waitUntil("the invitation step", () -> topScreen(main) instanceof InviteToGroupFragment);
        click(main, R.id.btn_suivant);
        click(main, R.id.layout_continue);
        waitFor(main, MesGroupFragment.class, "Chasse du Jura");

        // Shares a publication: text, next, the current place, then through the following steps to
        // the group choice.
        click(main, R.id.action_publication);
        ((EditText) topScreen(main).getView().findViewById(R.id.et_content)).setText("Chamois au col");
        click(main, R.id.btn_suivant);
        click(main, R.id.btn_oui); // a place: where I am
        click(main, R.id.btn_suivant);
        AppDriver.waitUntil("the legend", () -> topScreen(main) instanceof LegendeFragment);
        click(main, R.id.btn_suivant);
        click(main, R.id.btn_suivant); // no colour
        click(main, R.id.btn_non); // no observation
        ListView groups = click(main, R.id.btn_oui).findViewById(R.id.listGroup);
        // The group list must hold two children before the second one, the new group, is tapped.
        AppDriver.waitUntil("the group offered", () -> groups.getChildCount() == 2);
        groups.getChildAt(1).findViewById(R.id.text_layout).performClick();
        click(main, R.id.btn_suivant);
        // Once the upload completes, the first publication on the backend must carry the new
        // group.
        PublierFragmentTest.sync();
        Publications.Pub pub = backend.publications.pubs.get(0);
        assertEquals("Chasse du Jura", pub.groups.get(0).getString("name"));

        openGroup(main, "Chasse du Jura");
        GoogleMap map = GroupMapFragmentTest.mapOf(main);
        // The group's map must show a marker whose snippet names this publication.
        MapDriver.waitFor("the publication's marker", () -> MapDriver.snippets(map).contains("message|" + pub.id));
    }

    @Test
    public void aMissingNameOrDescriptionOrUnchosenOptionStopsTheCreation() {
        MainActivity main = signIn(Backend.start());
        CreateGroupFragmentStep1 step1 = firstStep(main);
        // An empty description brings up the fill-all-fields dialog and keeps the first step on
        // top.
        fill(step1.getView(), "Chasse du Jura", "");
        assertTrue(AppDriver.latestDialogText().contains(main.getString(R.string.enter_all_fields)));
        assertSame(step1, topScreen(main));

        fill(step1.getView(), "Chasse du Jura", "Les battues");
        // Only one of the two options on this step is chosen, so next stays on the same screen.
        click(main, R.id.public_layout, R.id.btn_suivant);
        assertTrue(topScreen(main) instanceof CreateGroupOptionPostFragment);
    }
}
