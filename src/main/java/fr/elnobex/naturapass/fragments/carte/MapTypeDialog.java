/*
 * Lets the user choose the map layer in a dialog themed after the screen that opened it. The
 * "from" constant picks the header colour, the row background and which of four SwitchButton views
 * acts as the parcel switch. Each layer row and its "selected" overlay report the same code to the
 * MapTypeListener and close the dialog, and the validate row reports VALIDATE. The parcel switch
 * state lives in a static flag, so all instances share it and other classes can read it after the
 * dialog is gone.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;

public class MapTypeDialog extends BaseDialog implements View.OnClickListener {

    /**
     * These are the layer codes sent to the listener; the first four have the same values as in
     * MapStatutDialog.
     */
    public static final int PLAN = 1, SATELLITE = 2, HYBRIDE = 3, RELIEF = 4, IGN = 5, PARCELLES = 6;
    /**
     * Zero is reported only by the validate row, so it never collides with a layer code.
     */
    public static final int VALIDATE = 0;
    private LinearLayout llRoot;
    private RelativeLayout rlClose;
    private RelativeLayout rlPlan;
    private RelativeLayout rlSatellite;
    private RelativeLayout rlHybride;
    private RelativeLayout rlRelief;
    private RelativeLayout rlIgn;
    private RelativeLayout rlParc;
    private RelativeLayout rlSwitchParc;
    private RelativeLayout annuler_layout;
    private TextView annuler_bottom_tv;
    private TextView title_dialog;
    private MapTypeListener listener;
    private int from;
    private RelativeLayout rl_top;
    private RelativeLayout validate_layout;
    private TextView validate_bottom_tv;
    /**
     * These are the overlays marking the current layer. Only the one matching mapType is made
     * visible, and each one is also clickable.
     */
    private View rl_plan_selected, rl_satellite_selected, rl_hybride_selected, rl_relief_selected, rl_ign_selected, rl_parcelles_selected;
    /**
     * Set only by the five-argument constructor; while it is false, the IGN, parcel and
     * parcel-switch rows are hidden.
     */
    private boolean isCalledFromMap = false;
    /**
     * Because it is static, it keeps the last switch state across every dialog instance and after
     * dismissal. Each onCreate overwrites it from isParc.
     */
    public static boolean switchParcOn;
    private SwitchButton switchParc;
    private boolean isParc;
    private int mapType;

    /**
     * This constructor leaves isParc false and mapType at 0, so no overlay is shown, the switch
     * starts off and the map-only rows are hidden.
     */
    public MapTypeDialog(Context context, MapTypeListener listener, int from) {
        super(context);
        this.listener = listener;
        this.from = from;
    }

    /**
     * Used from the map: it marks the dialog as called from the map and takes the current layer
     * and parcel state so they can be preselected.
     */
    public MapTypeDialog(Context context, MapTypeListener listener, int from, boolean isParc, int mapType) {
        super(context);
        this.listener = listener;
        this.from = from;
        this.isParc = isParc;
        this.isCalledFromMap = true;
        this.mapType = mapType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carte_type_map_dialog);
        llRoot = (LinearLayout) findViewById(R.id.root);
        title_dialog = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout) findViewById(R.id.close);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        rlPlan = (RelativeLayout) findViewById(R.id.rl_plan);
        rlSatellite = (RelativeLayout) findViewById(R.id.rl_satellite);
        rlHybride = (RelativeLayout) findViewById(R.id.rl_hybride);
        rlRelief = (RelativeLayout) findViewById(R.id.rl_relief);
        rlIgn = (RelativeLayout) findViewById(R.id.rl_ign);
        rlParc = (RelativeLayout) findViewById(R.id.rl_parcelles);
        rlSwitchParc = (RelativeLayout) findViewById(R.id.rl_switch_parc);
        rl_plan_selected = findViewById(R.id.rl_plan_selected);
        rl_satellite_selected = findViewById(R.id.rl_satellite_selected);
        rl_hybride_selected = findViewById(R.id.rl_hybride_selected);
        rl_relief_selected = findViewById(R.id.rl_relief_selected);
        rl_ign_selected = findViewById(R.id.rl_ign_selected);
        rl_parcelles_selected = findViewById(R.id.rl_parcelles_selected);
        annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
        rl_top = (RelativeLayout) findViewById(R.id.rl_top);
        validate_bottom_tv = (TextView) findViewById(R.id.validate_bottom_tv);
        validate_layout = (RelativeLayout) findViewById(R.id.validate_layout);
        rlClose.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);
        rlPlan.setOnClickListener(this);
        rlSatellite.setOnClickListener(this);
        rlHybride.setOnClickListener(this);
        rlRelief.setOnClickListener(this);
        rlIgn.setOnClickListener(this);
        rlParc.setOnClickListener(this);

        rl_plan_selected.setOnClickListener(this);
        rl_satellite_selected.setOnClickListener(this);
        rl_hybride_selected.setOnClickListener(this);
        rl_relief_selected.setOnClickListener(this);
        rl_ign_selected.setOnClickListener(this);
        rl_parcelles_selected.setOnClickListener(this);
        validate_layout.setOnClickListener(this);
        int resource = R.drawable.carte_bg_button;
        // colour theme depends on the calling screen
        switch (from) {
            // Group callers get the group colour, the group button background and the group switch
            // view; the next two cases do the same for agenda and live screens.
            case NPConstants.FROM_GROUP:
            case NPConstants.FROM_GROUP_MAP:
                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                resource = R.drawable.group_carte_bg_button;
                switchParc = (SwitchButton) findViewById(R.id.switch_parc_group);
                break;
            case NPConstants.FROM_CHASSE:
            case NPConstants.FROM_CHASSE_MAP:
                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                resource = R.drawable.chasses_carte_bg_button;
                switchParc = (SwitchButton) findViewById(R.id.switch_parc_agenda);
                break;
            case NPConstants.FROM_MAP_LIVE:
            case NPConstants.FROM_MUR_LIVE:
                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                resource = R.drawable.live_carte_bg_button;
                switchParc = (SwitchButton) findViewById(R.id.switch_parc_live);
                break;
            // Any other caller keeps the default carte_bg_button background and uses the plain
            // switch_parc view.
            default:
                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                switchParc = (SwitchButton) findViewById(R.id.switch_parc);
                break;
        }

        // A mapType outside 1 to 6, such as 0 from the three-argument constructor, matches no case
        // and leaves every overlay hidden.
        switch (mapType) {
            case PLAN:
                rl_plan_selected.setVisibility(View.VISIBLE);
                break;
            case SATELLITE:
                rl_satellite_selected.setVisibility(View.VISIBLE);
                break;
            case HYBRIDE:
                rl_hybride_selected.setVisibility(View.VISIBLE);
                break;
            case RELIEF:
                rl_relief_selected.setVisibility(View.VISIBLE);
                break;
            case IGN:
                rl_ign_selected.setVisibility(View.VISIBLE);
                break;
            case PARCELLES:
                rl_parcelles_selected.setVisibility(View.VISIBLE);
                break;
        }
        // Only the switch view picked for this theme is made visible.
        switchParc.setVisibility(View.VISIBLE);
        switchParc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click flips both the visible checked state and the static flag, keeping the
                // two in step; for example, an unchecked switch becomes checked and switchParcOn
                // becomes true.
                if (!switchParcOn) {
                    switchParc.setChecked(true);
                    switchParcOn = true;

                } else if (switchParcOn) {
                    switchParc.setChecked(false);
                    switchParcOn = false;
                }

            }
        });

        // The same drawable goes on all six layer rows so they match the caller's theme.
        rlPlan.setBackgroundResource(resource);
        rlSatellite.setBackgroundResource(resource);
        rlHybride.setBackgroundResource(resource);
        rlRelief.setBackgroundResource(resource);
        rlIgn.setBackgroundResource(resource);
        rlParc.setBackgroundResource(resource);

        overrideFonts(llRoot);
        annuler_bottom_tv.setTypeface(helevita_bold);
        validate_bottom_tv.setTypeface(helevita_bold);
        title_dialog.setTypeface(helevita_bold);
        setSizeforDialog(95, 1);

        // This runs after the theme setup, so hiding these rows does not change which switch view
        // was chosen.
        if (!isCalledFromMap) {
            rlIgn.setVisibility(View.GONE);
            rlParc.setVisibility(View.GONE);
            rlSwitchParc.setVisibility(View.GONE);
        }

        // The starting switch state comes from the constructor's isParc and is also written to the
        // static flag, so any value left by an earlier dialog is replaced.
        if (!isParc) {
            switchParc.setChecked(false);
            switchParcOn = false;
        } else if (isParc) {

            switchParc.setChecked(true);
            switchParcOn = true;
        }
    }

    @Override
    public void onClick(View v) {
        // Each layer row and its overlay share one case, so tapping either reports the same code.
        // The listener is always called before dismiss.
        switch (v.getId()) {
            case R.id.close:
                // Close and cancel dismiss without any callback, so the listener only hears about
                // a layer choice or VALIDATE.
                dismiss();
                break;
            case R.id.rl_plan:
            case R.id.rl_plan_selected:
                listener.onSelected(PLAN);
                dismiss();
                break;
            case R.id.rl_satellite:
            case R.id.rl_satellite_selected:
                listener.onSelected(SATELLITE);
                dismiss();
                break;
            case R.id.rl_hybride:
            case R.id.rl_hybride_selected:
                listener.onSelected(HYBRIDE);
                dismiss();
                break;
            case R.id.rl_relief:
            case R.id.rl_relief_selected:
                listener.onSelected(RELIEF);
                dismiss();
                break;
            case R.id.annuler_layout:
                dismiss();
                break;
            case R.id.rl_ign:
            case R.id.rl_ign_selected:
                listener.onSelected(IGN);
                dismiss();
                break;
            case R.id.rl_parcelles:
            case R.id.rl_parcelles_selected:
                listener.onSelected(PARCELLES);
                dismiss();
                break;
            case R.id.validate_layout:
                // The callback carries only VALIDATE; the parcel switch state is available only
                // through switchParcOn.
                listener.onSelected(VALIDATE);
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * onSelected receives a layer code from 1 to 6, or VALIDATE.
     */
    public interface MapTypeListener {
        void onSelected(int type);
    }
}
