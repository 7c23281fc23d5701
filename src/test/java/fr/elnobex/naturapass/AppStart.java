/*
 * Runs one test that starts the backend, launches Splash, and follows each activity the current
 * one starts until none is left pending. It then prints the final activity's name and visible
 * texts, renders its window into a PNG, and checks that the sign-in screen was reached.
 */
package fr.elnobex.naturapass;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import backend.Backend;

import fr.elnobex.naturapass.activity.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the app from its launcher activity with the backend
 * stand-in running, follows the screens it opens, prints the one it reached with its visible texts,
 * and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend.start();
        Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
        // The first hop waits up to the driver's timeout, since Splash may start its next screen
        // from background work. Later hops are checked only once, after the looper has run.
        Intent next = AppDriver.nextStarted(screen);
        while (next != null) {
            screen = AppDriver.follow(next);
            // The condition is always true, so this runs the main looper once and returns.
            AppDriver.waitUntil("the screen to settle", () -> true);
            next = shadowOf(screen).getNextStartedActivity();
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppDriver.visibleTexts(root)) {
            System.out.println("  " + text);
        }
        // The size comes from the decor view as laid out by setup(). The class's NATIVE graphics
        // mode makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality argument has no effect for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The assertion comes after the output, so the picture and texts are kept even when it
        // fails.
        assertEquals("LoginActivity", screen.getClass().getSimpleName());
    }
}
