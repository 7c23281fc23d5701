/*
 * Serves a picture at the backend path, then runs Splash once so it fetches and caches the sponsor
 * data. A second Splash should then start the ad activity and LoginActivity, in that order, and
 * finish. The ad activity is then opened three times from the same intent to check each way out: a
 * click on the picture opens the partner link, the close button finishes it, and left alone it
 * finishes when its display time ends.
 */
package fr.elnobex.naturapass.activity;

import android.content.Intent;
import android.widget.ImageView;

import backend.Backend;

import fr.elnobex.naturapass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static fr.elnobex.naturapass.AppDriver.follow;
import static fr.elnobex.naturapass.AppDriver.nextStarted;
import static fr.elnobex.naturapass.AppDriver.waitUntil;
import static fr.elnobex.naturapass.activity.LoginActivityTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sponsor picture: fetched and cached at the start, shown over the next screen. */
@RunWith(RobolectricTestRunner.class)
public class AdSplashActivityTest {

    @Test
    public void theCachedSponsorPictureShowsOverTheNextScreenClosesAndOpensItsLink() throws Exception {
        Backend backend = Backend.start();
        backend.files.put("/uploads/interstice.png", picture());
        Splash first = Robolectric.buildActivity(Splash.class).setup().get();
        // The first launch only fills the cache; the cached file in the external cache directory
        // is the sign that it is done.
        waitUntil("the sponsor cached", () -> new java.io.File(first.getExternalCacheDir(), "cachedAdJson.json").exists());
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The second launch finds the cache, which is what makes it start the ad.
        waitUntil("the next screen and the picture started", splash::isFinishing);
        Intent toAd = nextStarted(splash);
        assertEquals(AdSplashActivity.class.getName(), toAd.getComponent().getClassName());
        // getNextStartedActivity takes started intents in the order they were started, so the ad
        // comes first and the sign-in screen second.
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // The backend log records each request as method and path.
        assertTrue(backend.log.contains("GET /api/users/interstice"));

        final AdSplashActivity ad = follow(toAd);
        final ImageView image = ad.findViewById(R.id.adImage);
        // The picture loads in the background, so the test waits until the image view has a
        // drawable.
        waitUntil("the picture", () -> image.getDrawable() != null);
        image.performClick();
        // The click starts the link at once, so there is no need to wait.
        Intent link = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:" + Backend.PORT + "/partenaire", link.getDataString());
        assertTrue(ad.isFinishing());

        // The same intent builds a fresh instance each time, so each exit is tested on its own.
        AdSplashActivity closed = follow(toAd);
        closed.findViewById(R.id.btnClose).performClick();
        assertTrue(closed.isFinishing());
        final AdSplashActivity timed = follow(toAd);
        // The driver's timeout of 30 seconds bounds the display time this test can accept.
        waitUntil("the end of its display time", timed::isFinishing);
    }
}
