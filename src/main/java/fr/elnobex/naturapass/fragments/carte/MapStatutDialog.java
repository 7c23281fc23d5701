/*
 * Offers four base map styles in a dialog. Tapping a style passes PLAN, SATELLITE, HYBRIDE or
 * RELIEF to the MapStatutListener given at construction and then closes the dialog; the close and
 * cancel rows close it without calling the listener. onCreate wires every row to this class's
 * onClick, applies the fonts and then widens the window.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

public class MapStatutDialog extends BaseDialog implements View.OnClickListener {

    /**
     * These are the style codes handed to the listener; their values 1 to 4 match the first four
     * codes of MapTypeDialog.
     */
    public static final int PLAN = 1, SATELLITE = 2, HYBRIDE = 3, RELIEF = 4;
    private LinearLayout llRoot;
    private RelativeLayout rlClose;
    private RelativeLayout rlPlan;
    private RelativeLayout rlSatellite;
    private RelativeLayout rlHybride;
    private RelativeLayout rlRelief;
    private RelativeLayout annuler_layout;
    private TextView annuler_bottom_tv;
    private TextView title_dialog;
    private MapStatutListener listener;

    public MapStatutDialog(Context context, MapStatutListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carte_statut_map_dialog);
        llRoot = (LinearLayout) findViewById(R.id.root);
        title_dialog = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout) findViewById(R.id.close);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        rlPlan = (RelativeLayout) findViewById(R.id.rl_plan);
        rlSatellite = (RelativeLayout) findViewById(R.id.rl_satellite);
        rlHybride = (RelativeLayout) findViewById(R.id.rl_hybride);
        rlRelief = (RelativeLayout) findViewById(R.id.rl_relief);
        annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
        rlClose.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);
        rlPlan.setOnClickListener(this);
        rlSatellite.setOnClickListener(this);
        rlHybride.setOnClickListener(this);
        rlRelief.setOnClickListener(this);
        overrideFonts(llRoot);
        annuler_bottom_tv.setTypeface(helevita_bold);
        title_dialog.setTypeface(helevita_bold);
        setSizeforDialog();

    }

    /**
     * mContext must be a MainActivity, because it is cast to reach the window manager; any other
     * context throws ClassCastException.
     */
    public void setSizeforDialog() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((MainActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        // The width is 95 percent of the screen width in pixels, computed with integer math: a
        // 1080-pixel screen gives 1080 * 95 / 100 = 1026. The height copied from the current
        // attributes is left unchanged.
        lp.width = displayMetrics.widthPixels * 95 / 100;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
            // Close and cancel share this case and dismiss the dialog without notifying the
            // listener.
            case R.id.annuler_layout:
                dismiss();
                break;
            case R.id.rl_plan:
                // The listener is called before dismiss, so its callback runs while the dialog is
                // still showing.
                listener.onSelected(PLAN);
                dismiss();
                break;
            case R.id.rl_satellite:
                listener.onSelected(SATELLITE);
                dismiss();
                break;
            case R.id.rl_hybride:
                listener.onSelected(HYBRIDE);
                dismiss();
                break;
            case R.id.rl_relief:
                listener.onSelected(RELIEF);
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface MapStatutListener {
        void onSelected(int type);
    }
}
