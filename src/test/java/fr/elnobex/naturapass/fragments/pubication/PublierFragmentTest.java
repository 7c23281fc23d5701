package fr.elnobex.naturapass.fragments.pubication;

import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;
import backend.Publications.Pub;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.mur.MurFragment;
import fr.elnobex.naturapass.syncadapter.accounts.GenericAccountService;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

import static fr.elnobex.naturapass.AppDriver.signIn;
import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.row;
import static fr.elnobex.naturapass.fragments.mur.MurFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Publishing from the wall: the steps, the pending publication, its upload by the sync adapter. */
@RunWith(RobolectricTestRunner.class)
public class PublierFragmentTest {
    private Backend backend;
    private MainActivity main;

    @Before
    public void setUp() {
        backend = Backend.start();
        main = signIn(backend, "paul@example.org", "secret1");
    }

    /** Taps the view of the screen on top. */
    static View tap(MainActivity main, int id) {
        View view = topScreen(main).getView().findViewById(id);
        view.performClick();
        return view;
    }

    /** The publications waiting to be sent. */
    static int pending() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(PublishcationEntry.Entry.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** Runs a sync as the system does once the app asked for one, on a thread of its own. */
    static SyncResult sync() throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(
                GenericAccountService.GetAccount("paul@example.org"), PublishcationEntry.CONTENT_AUTHORITY);
        assertTrue(status != null && status.syncRequests > 0);
        java.lang.reflect.Constructor<?> make = Class.forName("fr.elnobex.naturapass.syncadapter.SyncAdapter")
                .getDeclaredConstructor(Context.class, boolean.class);
        make.setAccessible(true);
        AbstractThreadedSyncAdapter adapter = (AbstractThreadedSyncAdapter) make.newInstance(RuntimeEnvironment.getApplication(), true);
        SyncResult result = new SyncResult();
        Thread thread = new Thread(() -> adapter.onPerformSync(null, new Bundle(), PublishcationEntry.CONTENT_AUTHORITY, null, result));
        thread.start();
        waitUntil("the sync", () -> !thread.isAlive());
        return result;
    }

    @Test
    public void aTextWrittenFromTheWallIsUploadedAndShowsOnTheWall() throws Exception {
        tap(main, R.id.action_publication);
        topScreen(main).getView().<EditText>findViewById(R.id.et_content).setText("Chevreuil au bois");
        tap(main, R.id.btn_suivant);
        tap(main, R.id.btn_non); // no place
        tap(main, R.id.btn_non); // no observation
        tap(main, R.id.btn_non); // no sharing choice
        assertEquals(ValidationFragment.class, topScreen(main).getClass());
        assertEquals(1, pending());
        assertEquals(1, sync().stats.numDeletes);
        assertEquals(0, pending());
        Pub pub = backend.publications.pubs.get(0);
        assertEquals("Chevreuil au bois", pub.content);
        assertEquals(0, pub.share);
        tap(main, R.id.btn_suivant);
        assertEquals(MurFragment.class, topScreen(main).getClass());
        List<String> texts = visibleTexts(row(rows(main, 1), 0));
        assertTrue(texts.contains("Chevreuil au bois"));
    }
}
