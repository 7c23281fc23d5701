/*
 * Robolectric tests that drive publishing from the wall through the main activity, by tapping
 * views on whichever fragment is on top and answering the place, observation and sharing steps. A
 * finished publication first lands as a row in the app's publications content provider. The sync
 * helper then builds the app's sync adapter by reflection and runs it on its own thread. Each test
 * checks what reached the Backend's publication list and files, and often that the wall shows the
 * text first. sync() waits for the app's own sync request, so it must come after the step that
 * queues the publication.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.view.ViewGroup;

import backend.Backend;
import backend.Hunts;
import backend.Publications.Pub;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.carte.MapDriver;
import fr.elnobex.naturapass.fragments.mur.EditListFragment;
import fr.elnobex.naturapass.fragments.mur.MurFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.syncadapter.accounts.GenericAccountService;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import fr.jaldalia.widget.CardCompletionView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.menu;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.pull;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.pulled;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.row;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.rows;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.pullView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Publishing from the wall: the steps, the pending publication, its upload by the sync adapter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapDriver.PlacesGeocoder.class)
public class PublierFragmentTest {
    /**
     * The backend these tests upload to; tests read its pubs, files and users and set forcedCode
     * to change its answers.
     */
    private Backend backend;
    /**
     * The activity signed in as paul in setUp; every helper finds its screens through it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // A new backend and sign-in before each test, so pubs.get(0) is read as the publication
        // the test just made.
        backend = MapDriver.start();
        main = signIn(backend, "paul@example.org", "secret1");
    }

    /** Taps the view of the screen on top. */
    static View tap(MainActivity main, int id) {
        // Searches only the top screen's view, so an id that exists only on an earlier fragment
        // gives null and performClick then throws NullPointerException; the view is returned so
        // callers can read it after the click.
        View view = topScreen(main).getView().findViewById(id);
        view.performClick();
        return view;
    }

    /** The publications waiting to be sent. */
    static int pending() {
        // No projection and no selection, so every row counts: the number of publications queued
        // but not yet uploaded; the cursor is closed before the count is returned.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(PublishcationEntry.Entry.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** Runs a sync as the system does once the app asked for one, on a thread of its own. */
    public static SyncResult sync() throws Exception {
        // Blocks until ShadowContentResolver holds a sync status for paul's account and the
        // publication authority, that is, until the app asked for a sync; the account address is
        // fixed, so this works only for paul.
        waitUntil("the app's sync request", () -> ShadowContentResolver.getStatus(GenericAccountService.GetAccount(
                "paul@example.org"), PublishcationEntry.CONTENT_AUTHORITY) != null);
        // The adapter class is loaded by name and its (Context, boolean) constructor opened with
        // setAccessible, so the test can build it whether or not that constructor is public.
        java.lang.reflect.Constructor<?> make = Class.forName("fr.elnobex.naturapass.syncadapter.SyncAdapter")
                .getDeclaredConstructor(Context.class, boolean.class);
        make.setAccessible(true);
        AbstractThreadedSyncAdapter adapter = (AbstractThreadedSyncAdapter) make.newInstance(RuntimeEnvironment.getApplication(), true);
        // The adapter fills this result; tests read stats.numDeletes, which is 1 when the one
        // pending row was uploaded and removed and 0 when it stayed.
        SyncResult result = new SyncResult();
        // The adapter gets a null account, a null provider client and an empty Bundle; the test
        // thread then polls until this thread ends, so the result is complete when it is returned.
        Thread thread = new Thread(() -> adapter.onPerformSync(null, new Bundle(), PublishcationEntry.CONTENT_AUTHORITY, null, result));
        thread.start();
        waitUntil("the sync", () -> !thread.isAlive());
        return result;
    }

    /** Taps the row of the list that shows the text. */
    static void choose(ListView list, String text) {
        // Retried until a laid-out row shows the text, since rows exist only once the adapter has
        // filled the list; the click's own result ends the wait, so an unhandled click is tried
        // again.
        waitUntil(text + " in the list", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (visibleTexts(list.getChildAt(i)).contains(text)) {
                    // The adapter position is the first visible position plus the child index:
                    // with first visible 3 and child 2, position 5 is clicked.
                    return list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                }
            }
            // No row shows the text yet, so waitUntil tries again.
            return false;
        });
    }

    /** Waits for the wall to show the text first. */
    static void onTheWall(MainActivity main, String text) {
        ListView list = pullView(main).getRefreshableView();
        // Only row 0 is checked; it is null until the wall has rows, hence the null test before
        // reading its texts.
        waitUntil(text + " on the wall", () -> row(list, 0) != null && visibleTexts(row(list, 0)).contains(text));
    }

    @Test
    public void aTextWrittenFromTheWallIsUploadedAndShowsOnTheWall() throws Exception {
        tap(main, R.id.action_publication);
        topScreen(main).getView().<EditText>findViewById(R.id.et_content).setText("Chevreuil au bois");
        tap(main, R.id.btn_suivant);
        // Each of the three "no" answers skips one optional step, so the fourth screen is the
        // validation.
        tap(main, R.id.btn_non); // no place
        tap(main, R.id.btn_non); // no observation
        tap(main, R.id.btn_non); // no sharing choice
        assertEquals(ValidationFragment.class, topScreen(main).getClass());
        // The publication is queued locally before any upload: one pending row.
        assertEquals(1, pending());
        // One sync uploads it and deletes the row, so the pending count falls from 1 to 0.
        assertEquals(1, sync().stats.numDeletes);
        assertEquals(0, pending());
        Pub pub = backend.publications.pubs.get(0);
        assertEquals("Chevreuil au bois", pub.content);
        // With no sharing choice the backend records share 0.
        assertEquals(0, pub.share);
        // Next on the validation screen leads back to the wall.
        tap(main, R.id.btn_suivant);
        assertEquals(MurFragment.class, topScreen(main).getClass());
        onTheWall(main, "Chevreuil au bois");
    }

    /** Starts a publication with this text and opens the gallery from the photo or video insert menu. */
    private PublierFragment fromGallery(String text, int insert) {
        // Storage permissions are granted through the shadow application before the insert menu
        // opens.
        shadowOf(main.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        tap(main, R.id.action_publication);
        PublierFragment publier = (PublierFragment) topScreen(main);
        publier.getView().<EditText>findViewById(R.id.et_content).setText(text);
        tap(main, insert);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 1, 1);
        return publier;
    }

    @Test
    public void aPhotoWithItsPlaceObservationAndSharingIsUploadedWithThem() throws Exception {
        // A group for paul, so the sharing step later has a second row to tick; the backend then
        // sends its name.
        backend.maps.group(backend.users.get("paul@example.org"), "Chasseurs du Vercors", 2);
        PublierFragment publier = fromGallery("Brocard au gagnage", R.id.insert_photo);
        File photo = new File(main.getCacheDir(), "brocard.png");
        // A 40x30 PNG is written to the cache dir, and the next started activity is answered with
        // its file URI, as a gallery pick returns one.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // The photo preview becomes visible only once the app has taken the picked file.
        waitUntil("the photo", () -> publier.getView().findViewById(R.id.rl_photo_selected).getVisibility() == View.VISIBLE);
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_oui); // a place
        AutoCompleteTextView search = topScreen(main).getView().findViewById(R.id.search_editext);
        search.setText("Pau");
        // The shadow geocoder set in @Config answers "Pau" with two places; popup item 1 fills
        // "Pauillac, France", and that place's latitude 45.1993 is checked after the upload.
        waitUntil("the suggestions", () -> search.getAdapter() != null && search.getAdapter().getCount() == 2);
        search.showDropDown();
        ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        suggestions.performItemClick(null, 1, 1);
        assertEquals("Pauillac, France", search.getText().toString());
        tap(main, R.id.btn_suivant);
        waitUntil("the legend", () -> topScreen(main) instanceof LegendeFragment);
        topScreen(main).getView().<EditText>findViewById(R.id.edit_legende).setText("Brocard");
        tap(main, R.id.btn_suivant);
        ViewGroup colors = topScreen(main).getView().findViewById(R.id.gridView1);
        // Three colour swatches; child 1 is clicked and the backend receives color "2", so the
        // sent value is not the child index.
        waitUntil("the colours", () -> colors.getChildCount() == 3);
        colors.getChildAt(1).performClick(); // blue
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_oui); // an observation
        ListView kinds = topScreen(main).getView().findViewById(R.id.lst_your_observation);
        // Four categories must be loaded before choose can find one.
        waitUntil("the categories", () -> kinds.getCount() == 4);
        choose(kinds, "Gibier observé");
        // One list serves each level: it is looked up once, and "Grand gibier" then "Chevreuil"
        // are picked in it in turn; the last pick opens the card.
        ListView next = topScreen(main).getView().findViewById(R.id.lst_choix_spec_niv2);
        choose(next, "Grand gibier");
        choose(next, "Chevreuil"); // with its card
        waitUntil("the card", () -> topScreen(main) instanceof ChoixSpecCardsFragment
                && topScreen(main).getView().<ViewGroup>findViewById(R.id.lst_choix_spec_niv5).getChildCount() == 2);
        ViewGroup card = topScreen(main).getView().findViewById(R.id.lst_choix_spec_niv5);
        // Two clicks on row 0's up arrow; row 1's spinner at index 1 arrives as attachment 1 with
        // value "Mâle", and the card's species as category 111.
        card.getChildAt(0).findViewById(R.id.arrow_up_int).performClick();
        card.getChildAt(0).findViewById(R.id.arrow_up_int).performClick();
        card.getChildAt(1).<Spinner>findViewById(R.id.spinner_30).setSelection(1);
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_oui); // sharing: friends and the group
        // The friends layout is tapped, then row 1 of the two group rows ticks the group made at
        // the start; the backend gets share 1 and that group's name.
        tap(main, R.id.amis_layout);
        ListView groups = topScreen(main).getView().findViewById(R.id.listGroup);
        waitUntil("the groups", () -> groups.getChildCount() == 2);
        groups.getChildAt(1).findViewById(R.id.text_layout).performClick();
        tap(main, R.id.btn_suivant);
        assertEquals(ValidationFragment.class, topScreen(main).getClass());
        assertEquals(1, sync().stats.numDeletes);
        Pub pub = backend.publications.pubs.get(0);
        assertEquals("Brocard au gagnage", pub.content);
        assertEquals("Brocard", pub.legend);
        assertEquals("2", pub.color);
        assertEquals(45.1993, pub.latitude, 1e-4);
        assertEquals("Pauillac, France", pub.address);
        assertEquals(1, pub.share);
        assertEquals(111, pub.category);
        assertEquals("Mâle", pub.observation.getJSONArray("attachments").getJSONObject(1).getString("value"));
        assertEquals("Chasseurs du Vercors", pub.groups.get(0).getString("name"));
        // The uploaded media is kept in backend.files under the publication's mediaPath and must
        // not be empty.
        assertTrue(backend.files.get(pub.mediaPath).length > 0);
        tap(main, R.id.btn_suivant);
        onTheWall(main, "Brocard au gagnage");
    }

    @Test
    public void aVideoFromTheGalleryIsUploadedAndShowsOnTheWall() throws Exception {
        PublierFragment publier = fromGallery("Battue au sanglier", R.id.insert_video);
        File video = new File(main.getCacheDir(), "battue.mp4");
        // Eight bytes make up the whole file; its metadata and a 40x30 frame are registered for
        // its path with the shadow retriever, which returns them when the app reads that path.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        for (int[] data : new int[][]{{18, 40}, {19, 30}, {9, 1000}}) { // width, height, duration (ms)
            ShadowMediaMetadataRetriever.addMetadata(video.getPath(), data[0], String.valueOf(data[1]));
        }
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 500000, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(video)));
        waitUntil("the video", () -> publier.getView().findViewById(R.id.rl_video_selected).getVisibility() == View.VISIBLE);
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_non);
        tap(main, R.id.btn_non);
        tap(main, R.id.btn_non);
        assertEquals(1, sync().stats.numDeletes);
        Pub pub = backend.publications.pubs.get(0);
        // Sent as a video: the media type the backend records is "101".
        assertEquals("101", pub.mediaType);
        // The stored file has the same eight-byte length as the one written.
        assertEquals(8, backend.files.get(pub.mediaPath).length);
        tap(main, R.id.btn_suivant);
        onTheWall(main, "Battue au sanglier");
        // The newest row on the wall shows its post layout.
        assertEquals(View.VISIBLE, row(pullView(main).getRefreshableView(), 0).findViewById(R.id.post_layout).getVisibility());
    }

    @Test
    public void aDocumentPickedOnTheDeviceShowsOnThePublication() {
        // A provider under the "media" authority in the shadow resolver; each query returns one
        // fixed row whatever it asks, and MatrixCursor.addRow throws unless the request names
        // exactly six columns.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() { // the device's media store
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor files = new MatrixCursor(columns);
                // The path points into the cache dir, where no file is written; the title "Plan de
                // chasse" shows as "Plan de chasse.pdf".
                files.addRow(new Object[]{7, main.getCacheDir() + "/plan.pdf", 1700000000, 0, "application/pdf", "Plan de chasse"});
                return files;
            }

            // The other provider methods do nothing: onCreate reports success, and insert, delete,
            // update and getType return null or 0.
            public boolean onCreate() {
                return true;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String where, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String where, String[] args) {
                return 0;
            }
        });
        tap(main, R.id.action_publication);
        PublierFragment publier = (PublierFragment) topScreen(main);
        tap(main, R.id.insert_document);
        // The album is a PullToRefreshListView; its rows are in the inner refreshable ListView.
        choose(topScreen(main).getView().<PullToRefreshListView>findViewById(R.id.gv_album).getRefreshableView(), "Plan de chasse.pdf");
        // Ends only when the same PublierFragment instance is back on top and its document line
        // shows the name.
        waitUntil("the document", () -> topScreen(main) == publier
                && visibleTexts(publier.getView().findViewById(R.id.rl_document_value)).contains("Plan de chasse.pdf"));
    }

    /** Writes the text, then chooses no place and an observation. */
    private void toTheObservations(String text) {
        tap(main, R.id.action_publication);
        topScreen(main).getView().<EditText>findViewById(R.id.et_content).setText(text);
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_non); // no place
        // Answering yes opens the observation categories; callers pick from there.
        tap(main, R.id.btn_oui);
    }

    @Test
    public void aTagPickedOnTheCardIsSent() throws Exception {
        toTheObservations("Chevreuil au tableau");
        choose(topScreen(main).getView().findViewById(R.id.lst_your_observation), "Tableau de chasse");
        choose(topScreen(main).getView().findViewById(R.id.lst_choix_spec_niv2), "Chevreuil");
        // This card has four rows; row 3 holds the tag completion view.
        waitUntil("the card", () -> topScreen(main) instanceof ChoixSpecCardsFragment
                && topScreen(main).getView().<ViewGroup>findViewById(R.id.lst_choix_spec_niv5).getChildCount() == 4);
        CardCompletionView tags = topScreen(main).getView().<ViewGroup>findViewById(R.id.lst_choix_spec_niv5)
                .getChildAt(3).findViewById(R.id.completionvalue_32);
        tags.append("bat"); // typed
        // One tag is offered for the typed "bat".
        waitUntil("the tag offered", () -> tags.getAdapter().getCount() == 1);
        tags.showDropDown();
        choose((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Battue");
        // The chosen token is a Type32Value named "Battue".
        assertEquals("Battue", ((Type32Value) tags.getObjects().get(0)).getName());
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_non); // no sharing choice
        sync();
        String sent = backend.publications.pubs.get(0).observation.toString();
        // The sent observation JSON is the failure message, so a miss shows what was sent.
        assertTrue(sent, sent.contains("\"value\":\"Battue\""));
    }

    @Test
    public void anHourPickedOnTheCardIsSent() throws Exception {
        toTheObservations("Chevreuil au lever");
        ListView kinds = topScreen(main).getView().findViewById(R.id.lst_your_observation);
        waitUntil("the categories", () -> kinds.getCount() == 4);
        // The cards JSON is changed after the categories load but before the card opens: the first
        // card gets a label of type 21. The same path then shows three rows instead of two, the
        // hour row at index 2.
        JSONArray cards = new JSONArray(Utils.loadCommonJsonFile(main, "cards")); // the card also asks for an hour
        cards.getJSONObject(0).getJSONArray("labels").put(new JSONObject().put("id", 7).put("name", "Heure").put("type", 21));
        Utils.writeCommonJsonfile(main, "cards", cards.toString());
        choose(kinds, "Gibier observé");
        ListView next = topScreen(main).getView().findViewById(R.id.lst_choix_spec_niv2);
        choose(next, "Grand gibier");
        choose(next, "Chevreuil");
        waitUntil("the card", () -> topScreen(main) instanceof ChoixSpecCardsFragment
                && topScreen(main).getView().<ViewGroup>findViewById(R.id.lst_choix_spec_niv5).getChildCount() == 3);
        topScreen(main).getView().<ViewGroup>findViewById(R.id.lst_choix_spec_niv5).getChildAt(2)
                .findViewById(R.id.value21).performClick();
        // The hour row opens a TimePickerDialog; 7:30 confirmed with the positive button is sent
        // zero-padded as "07:30" in attachment 2.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_non); // no sharing choice
        sync();
        assertEquals("07:30", backend.publications.pubs.get(0).observation.getJSONArray("attachments").getJSONObject(2).getString("value"));
    }

    @Test
    public void leavingTheCardWhileItsRowsAreStillAddedGoesBack() throws Exception {
        toTheObservations("Chevreuil au tableau");
        choose(topScreen(main).getView().findViewById(R.id.lst_your_observation), "Tableau de chasse");
        choose(topScreen(main).getView().findViewById(R.id.lst_choix_spec_niv2), "Chevreuil");
        // Running the pending transactions makes the card the fragment in content_frame, so its
        // back button can be clicked before the card's rows are all added.
        main.getSupportFragmentManager().executePendingTransactions(); // the card opens
        main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()
                .findViewById(R.id.btn_back).performClick(); // and is left at once
        // Lets the card's four rows finish being added; the test checks only that the screen goes
        // back to the kinds.
        Thread.sleep(300); // the time its four rows take
        waitUntil("the kinds", () -> topScreen(main) instanceof ChoixSpecFragment2);
    }

    /** Writes a text and validates it with no place, observation or sharing. */
    static void publishText(MainActivity main, String text) {
        // Same steps as the first test: text, then no place, no observation and no sharing choice.
        tap(main, R.id.action_publication);
        topScreen(main).getView().<EditText>findViewById(R.id.et_content).setText(text);
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_non);
        tap(main, R.id.btn_non);
        tap(main, R.id.btn_non);
    }

    /**
     * Reads retryCount from the first pending row; with no row, moveToFirst fails and getInt
     * throws, so it is read only while one publication is pending.
     */
    static int retries() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(PublishcationEntry.Entry.CONTENT_URI, new String[]{"retryCount"}, null, null, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    @Test
    public void aRefusedSendStaysPendingAndIsSentAtTheNextSyncAnExpiredSessionStopsTheSync() throws Exception {
        publishText(main, "Sanglier à la souille");
        // Answering 503 leaves the row pending and raises its retry count from 0 to 1.
        backend.forcedCode = 503;
        assertEquals(0, sync().stats.numDeletes);
        assertEquals(1, pending());
        assertEquals(1, retries());
        // An expired session (401) stops the sync without counting a retry: the count stays at 1.
        backend.forcedCode = 401;
        sync();
        assertEquals(1, retries());
        // Code 0 lets requests through: the same row is uploaded and removed.
        backend.forcedCode = 0;
        assertEquals(1, sync().stats.numDeletes);
        assertEquals(0, pending());
        assertEquals("Sanglier à la souille", backend.publications.pubs.get(0).content);
    }

    @Test
    public void anUnknownAddressShowsTheAppsMessage() {
        tap(main, R.id.action_publication);
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_oui);
        // No geocoder result for "Atlantide", so searching shows the app's toast.
        topScreen(main).getView().<EditText>findViewById(R.id.search_editext).setText("Atlantide");
        tap(main, R.id.imgsearch);
        waitUntil("the message", () -> "Adresse introuvable.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Answers the app's question on screen (not its progress dialog, also an AlertDialog). */
    public static void answer(boolean yes) {
        // A one-element array lets the lambda keep its find; among shown dialogs, the last one
        // showing whose class is exactly AlertDialog wins, so subclasses such as ProgressDialog
        // are skipped.
        AlertDialog[] question = new AlertDialog[1];
        waitUntil("the question", () -> {
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                question[0] = dialog.isShowing() && dialog.getClass() == AlertDialog.class ? (AlertDialog) dialog : question[0];
            }
            return question[0] != null;
        });
        // Yes clicks the positive button and no the negative one.
        question[0].getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void onesOwnPublicationGetsNewSharingAndObservationFromTheWall() {
        // Paul's publication is added in the backend; share is set to 0 so the change to 3 can be
        // seen.
        Pub pub = backend.publications.add(backend.users.get("paul@example.org"), "Brocard", null, null);
        pub.share = 0;
        menu(row(pulled(main, 1), 0), R.id.rl_editer);
        ListView choices = topScreen(main).getView().findViewById(R.id.lst_setting);
        // The row at position 3 of the edit choices opens the sharing step.
        choices.performItemClick(null, 3, 3); // Partage
        tap(main, R.id.natura_layout);
        tap(main, R.id.btn_suivant);
        // The backend records share 3 after the natura layout is tapped and validated.
        waitUntil("the new sharing", () -> pub.share == 3);
        answer(true); // continue editing: back to the list of what to change
        waitUntil("the list of changes", () -> topScreen(main) instanceof EditListFragment);
        // Position 2 of the same choices list opens the observation step.
        choices.performItemClick(null, 2, 2); // Observation
        ListView kinds = topScreen(main).getView().findViewById(R.id.lst_your_observation);
        waitUntil("the categories", () -> kinds.getCount() == 4);
        kinds.performItemClick(null, 2, 2); // Indices de présence
        topScreen(main).getView().<ListView>findViewById(R.id.lst_choix_spec_niv2).performItemClick(null, 0, 0);
        // Category 31 is saved for the publication.
        waitUntil("the new observation", () -> pub.category == 31);
        answer(false);
        waitUntil("the wall", () -> topScreen(main) instanceof MurFragment);
    }

    @Test
    public void aSharingEditThatPicksAHuntKeepsItForItsMembers() throws Exception {
        Backend.User paul = backend.users.get("paul@example.org");
        Hunts.Hunt hunt = backend.hunts.add(paul, "Battue du Val", 2, 0, 1);
        Pub pub = backend.publications.add(paul, "Brocard", null, null);
        // The hunt reaches the cache, as a new publication's first step brings it.
        new GetCacheDataInBackground(main, GetCacheDataInBackground.CacheDataType.GROUP_HUNT, null).execute();
        waitUntil("the cached hunt", () -> HuntDB.getInstance().get().size() == 1);
        menu(row(pulled(main, 1), 0), R.id.rl_editer);
        topScreen(main).getView().<ListView>findViewById(R.id.lst_setting).performItemClick(null, 3, 3); // Partage
        ListView hunts = topScreen(main).getView().findViewById(R.id.listGroup);
        waitUntil("the hunt", () -> hunts.getChildCount() == 2);
        // Row 1 of the two rows is the hunt; after Next the backend keeps it with the same id.
        hunts.getChildAt(1).findViewById(R.id.text_layout).performClick();
        tap(main, R.id.btn_suivant);
        waitUntil("the hunt kept", () -> pub.hunt != null && pub.hunt.optInt("id") == hunt.id);
    }

    /** Starts a publication "Croule" with the place, no legend and no colour, and picks the receiver's "Bécasse". */
    private void croulePickingTheReceiversBecasse() {
        tap(main, R.id.action_publication);
        topScreen(main).getView().<EditText>findViewById(R.id.et_content).setText("Croule");
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_oui);
        // Next with no text skips the legend; the second Next on the colours picks none.
        tap(main, R.id.btn_suivant);
        waitUntil("the legend", () -> topScreen(main) instanceof LegendeFragment);
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_suivant); // no colour
        tap(main, R.id.btn_oui);
        // "Bécasse" is offered only when the place falls under a receiver whose tree holds it.
        choose(topScreen(main).getView().findViewById(R.id.lst_your_observation), "Bécasse");
    }

    @Test
    public void theCategoriesOfTheReceiverWhereThePlaceIsAreOffered() throws Exception {
        // The backend gets a category tree for receiver "fdc33" and names it as the receiver for
        // the place; category 500 from that tree is what gets sent.
        backend.publications.trees.put("fdc33", new JSONArray("[{\"id\": 500, \"name\": \"Bécasse\", \"children\": []}]"));
        backend.publications.receiver = "fdc33";
        croulePickingTheReceiversBecasse();
        tap(main, R.id.btn_non);
        assertEquals(1, sync().stats.numDeletes);
        assertEquals(500, backend.publications.pubs.get(0).category);
    }

    @Test
    public void aFederationTickedAtTheSharingStepStaysTickedWhenTheStepIsTakenAgain() throws Exception {
        // The Bécasse category carries receiver 33, which comes ticked at the sharing step.
        backend.publications.trees.put("fdc33", new JSONArray("[{\"id\": 500, \"name\": \"Bécasse\", \"children\": [],"
                + " \"receivers\": [{\"id\": 33, \"name\": \"FDC 33\"}]}]"));
        backend.publications.receiver = "fdc33";
        backend.maps.group(backend.users.get("paul@example.org"), "Chasseurs du Vercors", 2); // the sharing list needs one
        croulePickingTheReceiversBecasse();
        tap(main, R.id.btn_oui); // sharing: the federation comes ticked
        ListView rows = topScreen(main).getView().findViewById(R.id.listGroup);
        waitUntil("the federation", () -> visibleTexts(rows).contains("FDC 33"));
        // The row count on the first visit, compared when the step is shown again.
        int count = rows.getChildCount();
        tap(main, R.id.btn_suivant);
        assertEquals(ValidationFragment.class, topScreen(main).getClass());
        // Two back presses return from the validation past the sharing list to the sharing
        // question.
        main.onBackPressed();
        main.onBackPressed(); // back to the sharing question
        tap(main, R.id.btn_oui);
        ListView again = topScreen(main).getView().findViewById(R.id.listGroup);
        waitUntil("the federation again", () -> again.getChildCount() == count);
        tap(main, R.id.btn_suivant);
        assertEquals(ValidationFragment.class, topScreen(main).getClass());
        // The observation kept in preferences under "obser_value" must still name receiver 33.
        String observation = PreferenceUtils.getString("obser_value", "", main);
        assertTrue(observation, observation.contains("\"receiver\":33"));
    }

    @Test
    public void aTextSharedWithAPersonFoundByNameTagsThem() throws Exception {
        // Jean is found by the surname part "Dup"; the search offers one person, and the upload
        // tags exactly him.
        Backend.User jean = backend.addUser("jean@example.org", "x", "Jean", "Dupont");
        tap(main, R.id.action_publication);
        topScreen(main).getView().<EditText>findViewById(R.id.et_content).setText("Rendez-vous au pont");
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_non);
        tap(main, R.id.btn_non);
        tap(main, R.id.btn_oui);
        tap(main, R.id.other_people_layout);
        AutoCompleteTextView search = topScreen(main).getView().findViewById(R.id.search_editext);
        search.setText("Dup");
        tap(main, R.id.imgsearch);
        waitUntil("the person found", () -> search.getAdapter() != null && search.getAdapter().getCount() == 1);
        choose((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Jean Dupont");
        tap(main, R.id.btn_suivant);
        sync();
        assertEquals(Arrays.asList(jean), backend.publications.pubs.get(0).tagged);
    }
}
