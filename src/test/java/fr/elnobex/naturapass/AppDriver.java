package fr.elnobex.naturapass;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.Splash;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.CacheDatabaseHelper;
import fr.elnobex.naturapass.database.DatabaseHelper;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a person would: starts activities, follows the ones they start, waits for
 * background work (the server calls run on real threads) while the main looper runs.
 */
public final class AppDriver {
    private static final long TIMEOUT_MS = 30000;

    private AppDriver() {
    }

    public interface Condition {
        boolean met();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one, and returns the intent it used. */
    public static Intent nextStarted(final Activity from) {
        final Intent[] started = new Intent[1];
        waitUntil("an activity started from " + from.getClass().getSimpleName(), () ->
                (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Starts the activity of the intent (as the system would) and returns it, set up and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new user's way in: the stand-in gets an account, the app starts from its launcher, signs in
     * on the sign-in screen and reaches the main screen, which is returned.
     */
    public static MainActivity signIn(Backend backend, String email, String password) {
        return signIn(backend, email, password, false);
    }

    /** The same, with "keep me signed in" ticked when kept, so that an expired session is renewed. */
    public static MainActivity signIn(Backend backend, String email, String password, boolean kept) {
        if (DatabaseHelper.instance != null) { // a fresh install: no database left by an earlier test
            DatabaseHelper.instance.getHelper().close();
            DatabaseHelper.instance = null;
        }
        if (CacheDatabaseHelper.instance != null) {
            CacheDatabaseHelper.instance.getHelper().close();
            CacheDatabaseHelper.instance = null;
        }
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        LoginActivity login = follow(nextStarted(splash));
        PreferenceUtils.saveBoolean(PreferenceUtils.IS_DISPLAY_TUTS, true, login); // the tutorial was seen
        PreferenceUtils.saveBoolean(PreferenceUtils.NEED_TO_SHOW_GAME_FAIR, false, login); // and the game fair
        String key = login.getString(R.string.password_key);
        backend.addUser(email, LoginActivity.encryptPassword(key + password), "Paul", "Martin");
        ((EditText) login.findViewById(R.id.login_username_etxt)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_etxt)).setText(password);
        if (kept) {
            login.findViewById(R.id.check_box).performClick();
        }
        login.findViewById(R.id.login_connection_btn).performClick();
        return follow(nextStarted(login));
    }

    /** The screen on top of the main screen's container. */
    public static android.support.v4.app.Fragment topScreen(MainActivity main) {
        shadowOf(getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The texts of the visible text views under the view, in screen order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The text of the latest dialog shown, or null. */
    public static String latestDialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return String.join(" | ", visibleTexts(dialog.getWindow().getDecorView()));
    }
}
