package fr.elnobex.naturapass.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;

/**
 * The signed-in screen: a toolbar over R.id.content_frame, where the fragments of every area are
 * added on a back stack whose first entry is the wall.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /** Shows the area's colour and title in the toolbar. */
    public void setToolbarColorTitle(int toolbarColor, int title) {
        toolbar.setBackgroundColor(ContextCompat.getColor(this, toolbarColor));
        toolbar.setTitle(title);
    }

    /** Pops the back stack until it holds `level` entries. */
    public void returnToLevel(int level) {
        FragmentManager manager = getSupportFragmentManager();
        while (manager.getBackStackEntryCount() > Math.max(level, 0)) {
            manager.popBackStackImmediate();
        }
    }

    /** Pops back to the screen added under that tag, if it is on the stack. */
    public void returnFragmentByName(String name) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentByTag(name) == null) {
            return;
        }
        Fragment top = manager.findFragmentById(R.id.content_frame);
        while (manager.getBackStackEntryCount() > 0 && (top == null || !name.equals(top.getTag()))) {
            manager.popBackStackImmediate();
            top = manager.findFragmentById(R.id.content_frame);
        }
    }

    /** Back to the first screen. */
    public void returnToDashboard() {
        returnToLevel(0);
    }

    /** Signs out: the session is forgotten and the sign-in screen replaces this one. */
    public void deConnect() {
        PreferenceManager.setSessionID(null, this);
        startLoginActivity();
    }
}
