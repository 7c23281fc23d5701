/*
 * Builds the map filter dialog with three filter sections (Qui, Quoi, Quand) plus a search box,
 * all backed by values stored through PreferenceUtils. onCreate picks a layout from the origin,
 * binds the views and adds the three filter views. It then runs the init methods, which work out
 * each section's flag and copy the committed preference values into "tmp_"-prefixed working keys.
 * Each section's sub-dialog edits those values; when it is dismissed, the flag is recomputed and
 * the section is redrawn. Validate calls save() on the three views, stores the trimmed search text
 * and notifies the listener, while cancel only dismisses.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;

/**
 * The three isFilter flags record whether a section currently has a selection, and they drive both
 * its switch state and which of its views are visible.
 */
public class FilterDialogFragment extends BaseDialog implements View.OnClickListener {
    /**
     * Has no initializer, so it starts false; onCreate then loads it from "filter_value" and
     * initQuiData overwrites it from the underlying values.
     */
    private boolean isFilterQui;
    private boolean isFilterQuoi = false;
    private boolean isFilterQuand = false;
    private QuiFilterView mQuiFilterView;
    private QuoiFilterView mQuoiFilterView;
    private QuandFilterView mQuandFilterView;
    private RelativeLayout btn_annuler, btn_valider, rl_add_more,
            rl_add_more_quoi, rl_add_more_quand, rl_filter_qui, rl_search;
    private TextView title;
    private ImageView ivArrow1, ivArrow2, ivArrow3;
    private LinearLayout llRoot, ll_qui_content, ll_quoi_content,
            ll_quand_content;
    /**
     * Set only for the FROM_GROUP_MAP and FROM_CHASSE_MAP origins; it hides the Qui section once
     * everything is initialised.
     */
    private boolean isLockQui = false;
    private EditText searchPointText;
    private View filter_qui_view, filter_quoi_view, filter_quand_view, view21,
            view1122, line_quoi, line_qui, line_quand;
    private SwitchButton sb_qui, sb_quoi, sb_quand;
    private MapFilterListener listener;
    /**
     * Origin constant: it selects the layout in onCreate and is passed to QuoiFilterView and to
     * every sub-dialog.
     */
    private int from;
    /**
     * Initial search text, copied into the search box only when it is non-empty.
     */
    private String search;

    /**
     * Only stores its arguments; no view exists until onCreate runs.
     */
    public FilterDialogFragment(Context context, MapFilterListener listener,
                                int themeResId, int from, String search) {
        super(context, themeResId);
        this.listener = listener;
        this.from = from;
        this.search = search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Android window feature has to be requested before setContentView, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // the layout depends on the screen the filter is opened from
        switch (from) {
            case NPConstants.FROM_MUR:
                setContentView(R.layout.dialogfragment_mur);
                break;
            case NPConstants.FROM_GROUP_MAP:
                setContentView(R.layout.dialogfragment_group);
                // FROM_GROUP_MAP and FROM_CHASSE_MAP hide the whole Qui section; the hiding is done at the end of
                // onCreate, after the Qui data is initialised.
                isLockQui = true;
                break;
            case NPConstants.FROM_CHASSE_MAP:
                setContentView(R.layout.dialogfragment_agenda);
                isLockQui = true;
                break;
            case NPConstants.FROM_MAP_LIVE:
                setContentView(R.layout.dialogfragment_live);
                break;
            default:
                setContentView(R.layout.dialogfragment);
                break;
        }
        // The transparent window background lets the layout's own shape show, and the status bar
        // colour is set only on Lollipop and later because setStatusBarColor exists from API 21.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        view21 = findViewById(R.id.view21);
        view1122 = findViewById(R.id.view1122);
        rl_filter_qui = (RelativeLayout) findViewById(R.id.rl_filter_qui);
        filter_qui_view = findViewById(R.id.filter_qui_view);
        rl_add_more_quand = (RelativeLayout) findViewById(R.id.rl_add_more_quand);
        rl_add_more = (RelativeLayout) findViewById(R.id.rl_add_more);
        rl_add_more_quoi = (RelativeLayout) findViewById(R.id.rl_add_more_quoi);
        // Bound to the same id as view1122, so line_qui and view1122 are one view; hiding either
        // one hides the Qui divider.
        line_qui = findViewById(R.id.view1122);
        line_quoi = findViewById(R.id.view112);
        line_quand = findViewById(R.id.view123);
        llRoot = (LinearLayout) findViewById(R.id.root);

        title = (TextView) findViewById(R.id.title);

        ivArrow3 = (ImageView) findViewById(R.id.arrow3);

        btn_valider = (RelativeLayout) findViewById(R.id.btn_valider);

        ll_quoi_content = (LinearLayout) findViewById(R.id.content_tree);
        ll_quand_content = (LinearLayout) findViewById(R.id.time_filter);

        filter_quoi_view = findViewById(R.id.filter_quoi_view);
        sb_quoi = (SwitchButton) findViewById(R.id.filter_switch_quoi);
        sb_qui = (SwitchButton) findViewById(R.id.filter_switch_qui);
        sb_quand = (SwitchButton) findViewById(R.id.filter_switch_quand);

        ivArrow2 = (ImageView) findViewById(R.id.arrow2);
        ll_qui_content = (LinearLayout) findViewById(R.id.content_qui);
        ivArrow1 = (ImageView) findViewById(R.id.arrow1);
        filter_quand_view = findViewById(R.id.filter_quand_view);
        searchPointText = (EditText) findViewById(R.id.search_text);
        rl_search = (RelativeLayout) findViewById(R.id.rl_search);

        btn_annuler = (RelativeLayout) findViewById(R.id.btn_annuler);
        btn_annuler.setOnClickListener(this);

        btn_valider.setOnClickListener(this);

        rl_add_more.setOnClickListener(this);
        rl_add_more_quoi.setOnClickListener(this);

        // The Quand "add more" row is hidden and gets no click listener here, so the Quand
        // sub-dialog opens only from its header or its switch.
        rl_add_more_quand.setVisibility(View.GONE);
        // Called by the Qui view when it reports no data. The section collapses to its closed
        // state, and the header becomes clickable again so the sub-dialog can be reopened.
        mQuiFilterView = new QuiFilterView(mContext, new QuiFilterView.ViewListener() {
            @Override
            public void isFilterData(boolean isFilter) {
                if (!isFilter) {
                    isFilterQui = false;
                    PreferenceUtils.saveBoolean("tmp_filter_value", isFilterQui, mContext);
                    sb_qui.setChecked(isFilterQui);
                    filter_qui_view.setOnClickListener(FilterDialogFragment.this);
                    ivArrow1.setVisibility(View.VISIBLE);
                    ll_qui_content.setVisibility(View.GONE);
                    line_qui.setVisibility(View.GONE);
                    rl_add_more.setVisibility(View.GONE);
                }
            }
        });
        mQuoiFilterView = new QuoiFilterView(mContext, from);
        // When the Quand view reports no data, both time values are removed and the tmp flag is
        // cleared before the view redraws itself.
        mQuandFilterView = new QuandFilterView(mContext, new QuandFilterView.FilterQuandViewListener() {

            @Override
            public void isFilterData(boolean isFilter) {
                if (!isFilter) {
                    isFilterQuand = false;
                    PreferenceUtils.saveBoolean("tmp_filter_quand", isFilterQuand, mContext);
                    PreferenceUtils.remove("filter_time_value", mContext);
                    PreferenceUtils.remove("tmp_filter_time_value", mContext);
                    if (mQuandFilterView != null) {
                        mQuandFilterView.display();
                    }

                    // Detaching the old listener first stops the setChecked call inside
                    // enabledQuanData from firing it, which would otherwise delete keys or reopen
                    // the sub-dialog.
                    sb_quand.setOnCheckedChangeListener(null);
                    enabledQuanData(true);

                }

            }
        });

        if (!TextUtils.isEmpty(search)) {
            searchPointText.setText(search);
        }

        // The filter views are attached before the init methods run, so display() and
        // loadTreeData() act on views that are already in the layout.
        ll_qui_content.addView(mQuiFilterView);
        ll_quoi_content.addView(mQuoiFilterView);
        ll_quand_content.addView(mQuandFilterView);
        // Loaded from the committed keys. Qui and Quand are then recomputed from their actual
        // values by initQuiData and initQuandData, but Quoi keeps the stored
        // "filter_category_enabled" flag as it is.
        isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mContext);
        isFilterQui = PreferenceUtils.getBoolean("filter_value", false, mContext);
        isFilterQuoi = PreferenceUtils.getBoolean("filter_category_enabled", false, mContext);
        initQuiData();
        initQuoiData();
        initQuandData();
        overrideFonts(llRoot);

        title.setTypeface(helevita_bold);
        btn_annuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));

        // Runs after initQuiData, so the Qui tmp keys are still copied even though the whole Qui
        // section and its dividers are hidden.
        if (isLockQui) {

            rl_filter_qui.setVisibility(View.GONE);
            view21.setVisibility(View.GONE);
            view1122.setVisibility(View.GONE);

            ll_qui_content.setVisibility(View.GONE);
            rl_add_more.setVisibility(View.GONE);
        }

    }

    /**
     * -1 is the sentinel for "no time value stored". For example, a stored value of 2 makes
     * isFilterQuand true, and the method then writes true to both "filter_quand" and
     * "tmp_filter_quand" and displays the view. Any stored value other than -1 counts as active.
     */
    private void initQuandData() {
        int filteQuanValue = PreferenceUtils.getInt("filter_time_value", -1, mContext);

        if (filteQuanValue != -1) {
            isFilterQuand = true;
        } else {
            isFilterQuand = false;
        }

        PreferenceUtils.saveBoolean("filter_quand", isFilterQuand, mContext);
        PreferenceUtils.saveBoolean("tmp_filter_quand", isFilterQuand, mContext);
        if (isFilterQuand && mQuandFilterView != null) {
            mQuandFilterView.display();
        }
        enabledQuanData(true);
    }

    /**
     * The section counts as active when any of the three id strings is non-empty or either
     * display-share flag is true. For example, groups null, hunts "" and persons "x" gives true.
     * The string copies use "" as the default, so a missing key becomes an empty tmp string.
     */
    public void initQuiData() {
        String groups = PreferenceUtils.getString("group_filter_value", null, mContext);
        String hunts = PreferenceUtils.getString("hunt_filter_value", null, mContext);
        String persons = PreferenceUtils.getString("person_filter_value", null, mContext);
        boolean moiFilter = PreferenceUtils.getBoolean("moi_displayshare", false, mContext);
        boolean amisFilter = PreferenceUtils.getBoolean("amis_displayshare", false, mContext);

        if (TextUtils.isEmpty(groups) && TextUtils.isEmpty(hunts) && TextUtils.isEmpty(persons) && !moiFilter && !amisFilter) {
            isFilterQui = false;
        } else {
            isFilterQui = true;
        }
        PreferenceUtils.saveBoolean("filter_value", isFilterQui, mContext);
        PreferenceUtils.saveBoolean("tmp_filter_value", isFilterQui, mContext);

        PreferenceUtils.saveBoolean("tmp_moi_displayshare", PreferenceUtils.getBoolean("moi_displayshare", false, mContext), mContext);
        PreferenceUtils.saveBoolean("tmp_amis_displayshare", PreferenceUtils.getBoolean("amis_displayshare", false, mContext), mContext);

        PreferenceUtils.saveString("tmp_person_filter_value", PreferenceUtils.getString("person_filter_value", "", mContext), mContext);
        PreferenceUtils.saveString("tmp_hunt_filter_value", PreferenceUtils.getString("hunt_filter_value", "", mContext), mContext);
        PreferenceUtils.saveString("tmp_group_filter_value", PreferenceUtils.getString("group_filter_value", "", mContext), mContext);

        if (isFilterQui && mQuiFilterView != null) {
            mQuiFilterView.display();
        }
        enableQuiData(true);
    }

    /**
     * The enabled flag is copied as stored and is not derived from the value. A non-empty category
     * value still reloads the tree, but the section stays collapsed when the flag is false.
     */
    public void initQuoiData() {

        PreferenceUtils.saveBoolean("tmp_filter_category_enabled", isFilterQuoi, mContext);
        String oldData = PreferenceUtils.getString("filter_category_value", "", mContext);
        PreferenceUtils.saveString("tmp_filter_category_value", oldData, mContext);
        if (!TextUtils.isEmpty(oldData) && mQuoiFilterView != null) {
            mQuoiFilterView.removeAllViews();
            mQuoiFilterView.loadTreeData();
        }

        enableQuoiData(true);
    }

    /**
     * A section header and its "add more" row open the same sub-dialog. Cancel dismisses without
     * calling save(), so nothing is committed from here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_qui_view:
            case R.id.rl_add_more:
                showFilterQuiDialog();
                break;
            case R.id.filter_quoi_view:
            case R.id.rl_add_more_quoi:
                showFilterQuoiDialog();
                break;
            case R.id.filter_quand_view:
            case R.id.rl_add_more_quand:
                showFilterQuandDialog();
                break;
            case R.id.btn_annuler:
                dismiss();
                break;
            case R.id.btn_valider:
                if (mQuiFilterView != null) {
                    mQuiFilterView.save();
                }

                if (mQuoiFilterView != null) {
                    mQuoiFilterView.save();
                }

                if (mQuandFilterView != null) {
                    mQuandFilterView.save();
                }
                // The search text is trimmed before it is stored and before it is sent to the
                // listener, so whitespace-only input is passed on as "".
                String searchText = searchPointText.getText().toString().trim();
                PreferenceUtils.saveString("tmp_filter_search_value", searchText, mContext);

                listener.isFilterData(true, searchText);
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Guard against opening a second Quand sub-dialog, for example from a header click and a
     * switch change together; onDismiss resets it.
     */
    boolean isShowFilterQuanDialog = false;

    private void showFilterQuandDialog() {
        if (!isShowFilterQuanDialog) {
            isShowFilterQuanDialog = true;

            // The sub-dialog gets the current flag and the origin. Its result is read back from
            // preferences on dismiss, from the committed "filter_time_value" key rather than a tmp
            // key.
            Dialog dFragment = new FilterQuandDialogFragment(mContext, this.isFilterQuand, R.style.CustomDialog, from);
            dFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowFilterQuanDialog = false;
                    int selectedFilter = PreferenceUtils.getInt("filter_time_value", -1, mContext);
                    if (selectedFilter != -1) {
                        isFilterQuand = true;
                    } else {
                        isFilterQuand = false;
                    }
                    PreferenceUtils.saveBoolean("tmp_filter_quand", isFilterQuand, mContext);
                    if (mQuandFilterView != null) {
                        mQuandFilterView.display();
                        sb_quand.setOnCheckedChangeListener(null);
                        enabledQuanData(true);
                    }
                }
            });
            dFragment.show();

        }
    }

    /**
     * Same single-instance guard for the Quoi sub-dialog; its onDismiss clears it.
     */
    boolean isShowFilterQuoiDialog = false;

    private void showFilterQuoiDialog() {
        if (!isShowFilterQuoiDialog) {
            isShowFilterQuoiDialog = true;

            // On dismiss, the Quoi result comes from "tmp_filter_category_value", and any
            // non-empty string turns the section on.
            Dialog dFragment = new FilterQuoiDialogFragment(mContext, this.isFilterQuoi, R.style.CustomDialog, from);
            dFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowFilterQuoiDialog = false;
                    // The tree is cleared and rebuilt after the switch is resynced, so it reflects
                    // the category value just chosen.
                    String data = PreferenceUtils.getString("tmp_filter_category_value", null, mContext);
                    if (!TextUtils.isEmpty(data)) {
                        isFilterQuoi = true;
                    } else {
                        isFilterQuoi = false;
                    }
                    PreferenceUtils.saveBoolean("tmp_filter_category_enabled", isFilterQuoi, mContext);
                    if (mQuoiFilterView != null) {
                        sb_quoi.setOnCheckedChangeListener(null);
                        enableQuoiData(true);
                        mQuoiFilterView.removeAllViews();
                        mQuoiFilterView.loadTreeData();
                    }
                }
            });
            dFragment.show();

        }
    }

    /**
     * Same single-instance guard for the Qui sub-dialog.
     */
    boolean isShowFilterQuiDialog = false;

    private void showFilterQuiDialog() {
        if (!isShowFilterQuiDialog) {
            isShowFilterQuiDialog = true;
            // On dismiss, the five tmp keys are checked with the same any-non-empty rule as
            // initQuiData, so clearing every selection in the sub-dialog switches the section off.
            Dialog dFragment = new FilterQuiDialogFragment(mContext, this.isFilterQui, R.style.CustomDialog, from);

            dFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowFilterQuiDialog = false;
                    String groups = PreferenceUtils.getString("tmp_group_filter_value", null, mContext);
                    String hunts = PreferenceUtils.getString("tmp_hunt_filter_value", null, mContext);
                    String persons = PreferenceUtils.getString("tmp_person_filter_value", null, mContext);
                    boolean moiFilter = PreferenceUtils.getBoolean("tmp_moi_displayshare", false, mContext);
                    boolean amisFilter = PreferenceUtils.getBoolean("tmp_amis_displayshare", false, mContext);

                    if (TextUtils.isEmpty(groups) && TextUtils.isEmpty(hunts) && TextUtils.isEmpty(persons) && !moiFilter && !amisFilter) {
                        isFilterQui = false;
                    } else {
                        isFilterQui = true;
                    }
                    PreferenceUtils.saveBoolean("tmp_filter_value", isFilterQui, mContext);
                    if (mQuiFilterView != null) {
                        mQuiFilterView.display();
                    }
                    sb_qui.setOnCheckedChangeListener(null);
                    enableQuiData(true);
                }
            });
            dFragment.show();

        }
    }

    /**
     * With true, the switch is resynced to the flag and a fresh listener is attached. With false,
     * only visibility changes; the listener calls it that way so it does not re-set the switch it
     * is reacting to. Unchecking removes both the committed and the tmp category keys straight
     * away, without waiting for validate. Checking opens the sub-dialog, and if that closes with
     * no selection, onDismiss sets the switch back to off.
     */
    private void enableQuoiData(boolean setChecked) {
        if (setChecked) {
            sb_quoi.setChecked(isFilterQuoi);
            sb_quoi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        PreferenceUtils.remove("tmp_filter_category_enabled", mContext);
                        PreferenceUtils.remove("tmp_filter_category_value", mContext);
                        PreferenceUtils.remove("filter_category_enabled", mContext);
                        PreferenceUtils.remove("filter_category_value", mContext);
                        isFilterQuoi = false;
                        enableQuoiData(false);

                    } else {
                        showFilterQuoiDialog();
                    }
                }
            });
        }
        // While active, the header click is removed and the content, divider and "add more" row
        // are shown. While inactive, only the header arrow is shown and tapping the header opens
        // the sub-dialog.
        if (isFilterQuoi) {
            filter_quoi_view.setOnClickListener(null);
            ll_quoi_content.setVisibility(View.VISIBLE);
            ivArrow2.setVisibility(View.GONE);
            line_quoi.setVisibility(View.VISIBLE);
            rl_add_more_quoi.setVisibility(View.VISIBLE);

        } else {
            filter_quoi_view.setOnClickListener(FilterDialogFragment.this);

            ll_quoi_content.setVisibility(View.GONE);
            ivArrow2.setVisibility(View.VISIBLE);
            line_quoi.setVisibility(View.GONE);
            rl_add_more_quoi.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for Quand. Unchecking removes the committed and tmp flags and both time values,
     * and checking opens the time sub-dialog.
     */
    private void enabledQuanData(boolean setChecked) {
        if (setChecked) {
            sb_quand.setChecked(isFilterQuand);
            sb_quand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        PreferenceUtils.remove("filter_quand", mContext);
                        PreferenceUtils.remove("filter_time_value", mContext);
                        PreferenceUtils.remove("tmp_filter_time_value", mContext);
                        PreferenceUtils.remove("tmp_filter_quand", mContext);
                        isFilterQuand = false;
                        enabledQuanData(false);
                    } else {
                        showFilterQuandDialog();

                    }
                }
            });
        }
        // The arrow is made INVISIBLE rather than GONE here, so the header keeps its space when
        // the section is open. The Quand "add more" row is not touched because onCreate hides it
        // for good.
        if (isFilterQuand) {
            filter_quand_view.setOnClickListener(null);
            ll_quand_content.setVisibility(View.VISIBLE);
            ivArrow3.setVisibility(View.INVISIBLE);
            line_quand.setVisibility(View.VISIBLE);

        } else {
            filter_quand_view.setOnClickListener(FilterDialogFragment.this);
            ll_quand_content.setVisibility(View.GONE);
            ivArrow3.setVisibility(View.VISIBLE);
            line_quand.setVisibility(View.GONE);

        }
    }

    /**
     * Same pattern for Qui. Unchecking removes all six committed keys and their six tmp copies at
     * once, so the selection is lost even if the user then cancels.
     */
    private void enableQuiData(boolean setChecked) {
        if (setChecked) {
            sb_qui.setChecked(isFilterQui);
            sb_qui.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        PreferenceUtils.remove("filter_value", mContext);
                        PreferenceUtils.remove("moi_displayshare", mContext);
                        PreferenceUtils.remove("amis_displayshare", mContext);
                        PreferenceUtils.remove("person_filter_value", mContext);
                        PreferenceUtils.remove("group_filter_value", mContext);
                        PreferenceUtils.remove("hunt_filter_value", mContext);

                        PreferenceUtils.remove("tmp_filter_value", mContext);
                        PreferenceUtils.remove("tmp_moi_displayshare", mContext);
                        PreferenceUtils.remove("tmp_amis_displayshare", mContext);
                        PreferenceUtils.remove("tmp_person_filter_value", mContext);
                        PreferenceUtils.remove("tmp_group_filter_value", mContext);
                        PreferenceUtils.remove("tmp_hunt_filter_value", mContext);

                        isFilterQui = false;
                        enableQuiData(false);
                    } else {
                        showFilterQuiDialog();
                    }
                }
            });
        }
        // Shows or hides the Qui content and its "add more" row from the flag; the isLockQui
        // hiding in onCreate comes after the first call and overrides it.
        if (isFilterQui) {
            filter_qui_view.setOnClickListener(null);
            ivArrow1.setVisibility(View.INVISIBLE);
            ll_qui_content.setVisibility(View.VISIBLE);
            line_qui.setVisibility(View.VISIBLE);
            rl_add_more.setVisibility(View.VISIBLE);
        } else {
            filter_qui_view.setOnClickListener(FilterDialogFragment.this);
            ivArrow1.setVisibility(View.VISIBLE);
            ll_qui_content.setVisibility(View.GONE);
            line_qui.setVisibility(View.GONE);
            rl_add_more.setVisibility(View.GONE);
        }
    }

    /**
     * Invoked only from validate, always with true and the trimmed search text.
     */
    public interface MapFilterListener {
        void isFilterData(boolean isFilter, String search);
    }

}
