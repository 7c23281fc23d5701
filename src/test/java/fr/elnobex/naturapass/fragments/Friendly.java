package fr.elnobex.naturapass.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import backend.Backend;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import fr.elnobex.naturapass.AppDriver;
import fr.elnobex.naturapass.activity.MainActivity;


import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import static fr.elnobex.naturapass.AppDriver.topScreen;
import static fr.elnobex.naturapass.AppDriver.visibleTexts;
import static fr.elnobex.naturapass.AppDriver.waitUntil;

/** Steps the friends tests share: people on the stand-in, menu entries, taps on shown texts, dialogs. */
public final class Friendly {
    private Friendly() {
    }

    public static MainActivity signIn(Backend backend) {
        return AppDriver.signIn(backend, "paul@example.org", "secret1");
    }

    /** Signs in with "keep me signed in" ticked, so that an expired session is renewed. */
    public static MainActivity signInKept(Backend backend) {
        return AppDriver.signIn(backend, "paul@example.org", "secret1", true);
    }

    public static Backend.User me(Backend backend) {
        return backend.users.get("paul@example.org");
    }

    public static Backend.User person(Backend backend, String first, String last) {
        return backend.addUser(first.toLowerCase() + "@example.org", "x", first, last);
    }

    /** Picks the main menu's entry with that title and returns the screen it opens. */
    public static Fragment menu(MainActivity main, int title) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().startsWith(main.getString(title))) {
                main.onOptionsItemSelected(menu.getItem(i));
            }
        }
        return topScreen(main);
    }

    /** The top screen once it shows the text. */
    public static Fragment shows(final MainActivity main, final String text) {
        try {
            waitUntil("the screen to show " + text, () -> topScreen(main).getView() != null
                    && visibleTexts(topScreen(main).getView()).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on " + topScreen(main) + ": " + visibleTexts(topScreen(main).getView()));
        }
        return topScreen(main);
    }

    /** Taps the shown text on the top screen. */
    public static void tap(MainActivity main, String text) {
        tap(shows(main, text).getView(), text);
    }

    /** Taps the text under the view: the nearest view that listens to clicks, or the list row holding it. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners()) {
            ViewParent parent = view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) parent;
        }
        view.performClick();
    }

    /** The list row of the top screen that shows the text. */
    public static View row(MainActivity main, String text) {
        View view = find(shows(main, text).getView(), text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Calls the stand-in's API as that user, in a session of its own, and returns the answer. */
    public static String call(Backend backend, Backend.User as, String method, String path) throws IOException {
        HttpURLConnection call = (HttpURLConnection) new URL("http://127.0.0.1:" + Backend.PORT + "/api/" + path).openConnection();
        call.setRequestMethod(method);
        call.setRequestProperty("Cookie", "sid=" + backend.openSession(as));
        try (InputStream in = call.getResponseCode() < 400 ? call.getInputStream() : call.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the dialog showing the text, then presses its button (AlertDialog.BUTTON_...). */
    public static void answer(final String text, int button) {
        final AlertDialog[] shown = new AlertDialog[1];
        waitUntil("a dialog saying " + text, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog
                        && String.join(" ", visibleTexts(d.getWindow().getDecorView())).contains(text)) {
                    shown[0] = (AlertDialog) d;
                }
            }
            return shown[0] != null;
        });
        shown[0].getButton(button).performClick();
    }
}
