package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;

import pl.droidsonroids.gif.GifImageView;

/**
 * Full-screen tutorial showing a GIF. The five RelativeLayout buttons all route to this activity's
 * onClick.
 */
public class TutorialActivity extends Activity implements OnClickListener {

    /**
     * Starts at MUR, the first STATE constant.
     */
    private STATE currentState = STATE.MUR;
    GifImageView gif_image;
    RelativeLayout btn_close, btn_prev, btn_next, btn_prev_2, btn_suiviant;
    View btn_prev_next, btn_prev_close, btn_next_mur;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which throws if a window feature is requested
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tutorial_activity);

        gif_image = (GifImageView) findViewById(R.id.gif_image);
        // These three are looked up as plain Views and get no click listener here.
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
    }

    @Override
    public void onClick(View v) {
    }

    public enum STATE {
        MUR, CARTE, DISCUSSION, GROUPE, AGENDA
    }
}
