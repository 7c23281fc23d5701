/*
 * Lets the user choose whose content a filter shows. The first two option rows each set a
 * temporary preference flag and close the dialog, and each row is hidden while its flag is already
 * true. The other three rows each open a FilterSearchDialogFragment with a different mode number.
 * One shared dismiss listener resets the open-guards and closes this dialog when a search dialog
 * closes. The title (and, for two screens, the confirm button) is tinted by the calling screen
 * passed in as from.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;

/**
 * Every option row and both buttons are wired to this one listener, and onClick tells them apart
 * by view id.
 */
public class FilterQuiDialogFragment extends BaseDialog implements View.OnClickListener {
    private RelativeLayout moi_layout, amis_layout, personne_layout, agenda_layout, groupe_layout;
    private LinearLayout ll_content;
    private boolean isFilterQui = false;
    private RelativeLayout btn_valider;
    private LinearLayout llRoot;
    private RelativeLayout rlAnnuler;
    private TextView title;
    private RelativeLayout rlValider;

    /**
     * Calling-screen code, matched against the NPConstants FROM_* values for colours and forwarded
     * unchanged to each search dialog.
     */
    private int from;

    public FilterQuiDialogFragment(Context context, boolean mIsFilterQui, int theme, int from) {
        super(context, theme);
        this.isFilterQui = mIsFilterQui;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, which is why it comes ahead
        // of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_qui_dialog_fragment);
        // The window background is made transparent so only the inflated layout is drawn. The
        // status bar colour 0 is fully transparent, and that setter exists only from Lollipop on.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0);
        }

        rlAnnuler = (RelativeLayout) findViewById(R.id.btn_annuler);
        rlValider = (RelativeLayout) findViewById(R.id.btn_valider);
        btn_valider = (RelativeLayout) findViewById(R.id.btn_valider);
        llRoot = (LinearLayout) findViewById(R.id.root);
        title = (TextView) findViewById(R.id.title);
        moi_layout = (RelativeLayout) findViewById(R.id.moi_layout);
        amis_layout = (RelativeLayout) findViewById(R.id.amis_layout);
        personne_layout = (RelativeLayout) findViewById(R.id.personne_layout);
        agenda_layout = (RelativeLayout) findViewById(R.id.agenda_layout);
        groupe_layout = (RelativeLayout) findViewById(R.id.groupe_layout);
        ll_content = (LinearLayout) findViewById(R.id.content);

        btn_valider.setOnClickListener(this);
        moi_layout.setOnClickListener(this);
        amis_layout.setOnClickListener(this);
        personne_layout.setOnClickListener(this);
        agenda_layout.setOnClickListener(this);
        groupe_layout.setOnClickListener(this);
        rlValider.setOnClickListener(this);
        rlAnnuler.setOnClickListener(this);
        // A row disappears once its flag is true, which happens after the user picks it in
        // onClick, so a choice already made is not offered again. A missing preference reads as
        // false and shows the row.
        boolean moiFilter = PreferenceUtils.getBoolean("tmp_moi_displayshare", false, mContext);
        moi_layout.setVisibility(moiFilter ? View.GONE : View.VISIBLE);
        boolean amisFilter = PreferenceUtils.getBoolean("tmp_amis_displayshare", false, mContext);
        amis_layout.setVisibility(amisFilter ? View.GONE : View.VISIBLE);
        ll_content.setVisibility(View.VISIBLE);

        // Cancel always gets the map-live colour, whatever screen opened the dialog.
        rlAnnuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));

        // Tint the title (and the confirm button for some screens) by calling screen
        switch (from) {
            // A from value that matches no case leaves the colours from the layout.
            case NPConstants.FROM_MUR: {
                title.setTextColor(ContextCompat.getColor(mContext, R.color.mur_actionbar_background));
                break;
            }
            case NPConstants.FROM_MAP: {
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                break;
            }
            case NPConstants.FROM_MAP_LIVE: {
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                break;
            }
            case NPConstants.FROM_GROUP_MAP: {
                title.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;
            }
            case NPConstants.FROM_CHASSE_MAP: {
                title.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;
            }
        }
        // The bold face is set after the font pass over the root, so whatever that pass applied to
        // the title, the title ends up bold.
        overrideFonts(llRoot);
        title.setTypeface(helevita_bold);
    }

    /**
     * One guard per search row. Each guard stops repeated taps from stacking several copies of the
     * same search dialog while one is still open.
     */
    private boolean isShowSearchPeople = false;
    private boolean isShowSearchAgenda = false;
    private boolean isShowSearchGroup = false;
    /**
     * Shared by all three search dialogs. Closing any of them clears every guard and also
     * dismisses this dialog, so the user goes straight back to the calling screen rather than to
     * this menu.
     */
    private DialogInterface.OnDismissListener myOnDismissListener = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
            isShowSearchPeople = false;
            isShowSearchAgenda = false;
            isShowSearchGroup = false;
            FilterQuiDialogFragment.this.dismiss();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.moi_layout:
                // The flag is stored before closing. The next time this dialog is created it reads
                // the flag and hides this row.
                PreferenceUtils.saveBoolean("tmp_moi_displayshare", true, mContext);
                dismiss();
                break;
            case R.id.amis_layout:
                PreferenceUtils.saveBoolean("tmp_amis_displayshare", true, mContext);
                dismiss();

                break;
            case R.id.personne_layout:
                if (isShowSearchPeople == false) {
                    isShowSearchPeople = true;
                    // This row passes mode 1; the agenda and group rows pass 2 and 3. The guard is
                    // set before show() so a second tap during opening is ignored.
                    FilterSearchDialogFragment dFragment = new FilterSearchDialogFragment(mContext, 1, R.style.CustomDialog, from);
                    dFragment.setOnDismissListener(myOnDismissListener);
                    dFragment.show();
                }
                break;
            case R.id.agenda_layout:
                if (isShowSearchAgenda == false) {
                    isShowSearchAgenda = true;
                    FilterSearchDialogFragment dFragment = new FilterSearchDialogFragment(mContext, 2, R.style.CustomDialog, from);
                    dFragment.setOnDismissListener(myOnDismissListener);
                    dFragment.show();
                }
                break;
            case R.id.groupe_layout:
                if (isShowSearchGroup == false) {
                    isShowSearchGroup = true;
                    FilterSearchDialogFragment dFragment = new FilterSearchDialogFragment(mContext, 3, R.style.CustomDialog, from);
                    dFragment.setOnDismissListener(myOnDismissListener);
                    dFragment.show();
                }
                break;
            // Both buttons only close the dialog. The two flag rows have already saved their
            // choice on tap, and the search rows hand off to their own dialogs.
            case R.id.btn_annuler:
                dismiss();
                break;
            case R.id.btn_valider:
                dismiss();
                break;
        }
    }
}
