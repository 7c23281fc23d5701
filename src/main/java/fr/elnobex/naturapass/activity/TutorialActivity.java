/*
 * Shows five full-screen tutorial pages in STATE order. Each page gets its own picture and one of
 * three button groups: one for the first page, one for the middle pages and one for the last. Each
 * click other than close steps one page back or forward and redraws through showState.
 * startOnFirstRun saves a preference flag before opening the tutorial, so through that method it
 * opens only once.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;

import pl.droidsonroids.gif.GifImageView;

public class TutorialActivity extends Activity implements OnClickListener {

    /**
     * PICTURES is indexed by STATE ordinal, so the two must keep the same order and length.
     */
    private STATE currentState = STATE.MUR;
    private static final int[] PICTURES = {R.drawable.tuto_mur, R.drawable.tuto_carte, R.drawable.tuto_discussion,
            R.drawable.tuto_groupe, R.drawable.tuto_agenda};
    GifImageView gif_image;
    RelativeLayout btn_close, btn_prev, btn_next, btn_prev_2, btn_suiviant;
    View btn_prev_next, btn_prev_close, btn_next_mur;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tutorial_activity);

        gif_image = (GifImageView) findViewById(R.id.gif_image);
        btn_next_mur = findViewById(R.id.btn_next_mur);
        btn_prev_next = findViewById(R.id.btn_prev_next);
        btn_prev_close = findViewById(R.id.btn_prev_close);
        btn_suiviant = (RelativeLayout) findViewById(R.id.btn_suivant);
        btn_prev = (RelativeLayout) findViewById(R.id.btn_prev);
        btn_next = (RelativeLayout) findViewById(R.id.btn_next);
        btn_prev_2 = (RelativeLayout) findViewById(R.id.btn_prev_2);
        btn_close = (RelativeLayout) findViewById(R.id.btn_close);


        btn_suiviant.setOnClickListener(this);
        btn_prev.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        btn_prev_2.setOnClickListener(this);
        btn_close.setOnClickListener(this);
        showState();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close) {
            finish();
            return;
        }
        boolean back = v.getId() == R.id.btn_prev || v.getId() == R.id.btn_prev_2;
        // Back buttons step -1 and every other registered button steps +1. The result stays inside
        // values() only while no back click reaches MUR and no forward click reaches AGENDA; a
        // back click on MUR would ask for index -1.
        currentState = STATE.values()[currentState.ordinal() + (back ? -1 : 1)];
        showState();
    }

    /** The page's picture and its buttons: next on the first, previous and close on the last. */
    private void showState() {
        btn_next_mur.setVisibility(currentState == STATE.MUR ? View.VISIBLE : View.GONE);
        btn_prev_close.setVisibility(currentState == STATE.AGENDA ? View.VISIBLE : View.GONE);
        // CARTE, DISCUSSION and GROUPE get the previous/next group.
        btn_prev_next.setVisibility(currentState != STATE.MUR && currentState != STATE.AGENDA ? View.VISIBLE : View.GONE);
        gif_image.setImageDrawable(getResources().getDrawable(PICTURES[currentState.ordinal()]));
    }

    /** Shows the tutorial over the main screen at the first sign-in on this device. */
    public static void startOnFirstRun(Activity from) {
        // The flag is saved before the start, so even a tutorial closed at once is not opened
        // again here.
        if (!PreferenceUtils.getBoolean(PreferenceUtils.IS_DISPLAY_TUTS, false, from)) {
            PreferenceUtils.saveBoolean(PreferenceUtils.IS_DISPLAY_TUTS, true, from);
            from.startActivity(new Intent(from, TutorialActivity.class));
        }
    }

    public enum STATE {
        MUR, CARTE, DISCUSSION, GROUPE, AGENDA
    }
}
