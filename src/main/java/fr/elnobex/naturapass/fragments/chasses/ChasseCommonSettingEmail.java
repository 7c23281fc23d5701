/*
 * Shows the email notification settings screen of the chasse section. onCreateView inflates the
 * layout, looks up six toggles and wires click listeners on four of them, then sets up the shared
 * header bar and highlights its settings icon. onResume refreshes the request badge from a stored
 * count each time the screen comes back. The three header overrides first call returnToLevel(2) on
 * the activity; two of them then push a list fragment into content_frame on the back stack.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class ChasseCommonSettingEmail extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chasse_common_setting_email_layout, container, false);

        TextView etape_one_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);

        ToggleButton comment_switch = (ToggleButton) rootView.findViewById(R.id.comment_switch);
        ToggleButton reply_comment_switch = (ToggleButton) rootView.findViewById(R.id.reply_comment_switch);
        ToggleButton invite_group_switch = (ToggleButton) rootView.findViewById(R.id.invite_chasse_switch);
        ToggleButton relance_invite_switch = (ToggleButton) rootView.findViewById(R.id.relance_invite_switch);
        ToggleButton changement_participant_switch = (ToggleButton) rootView.findViewById(R.id.changement_participant_switch);
        ToggleButton recapitulatif_switch = (ToggleButton) rootView.findViewById(R.id.recapitulatif_switch);

        setupViews(rootView, false);

        etape_one_tv.setTypeface(helevita_bold);

        comment_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        reply_comment_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        invite_group_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        relance_invite_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The header icon fields are assigned after handleChasseHeaderBar(rootView) runs. The
        // settings icon gets its active drawable and the other four their inactive ones, which
        // marks the settings tab as current.
        handleChasseHeaderBar(rootView);

        ic_my_chasse.setImageResource(R.drawable.ic_mes_chasse_inactive);
        ic_search_chasse.setImageResource(R.drawable.ic_search_chasse_inactive);
        ic_history_chasse.setImageResource(R.drawable.ic_chasse_history_inactive);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_active);
        ic_chasse_invite.setImageResource(R.drawable.ic_invite_chasse_inactive);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The count is read again on every resume under the key CHASSE_NOTIFY_COUNT, falling back
        // to 0 when nothing is stored, so the badge follows changes made while this screen was
        // hidden.
        int count = PreferenceUtils.getInt("CHASSE_NOTIFY_COUNT", 0, mActivity);
        showChasseRequestCount(count, false);
    }

    @Override
    protected void showAllChasse() {
        mActivity.returnToLevel(2);

        Bundle args = new Bundle();
        TousLesChasseFragment fg = new TousLesChasseFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // The arguments bundle is empty, so the list fragment sees non-null arguments that hold no
        // keys.
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "TousLesChasseFragment");
        // Pushed on the back stack so that Back removes the list fragment again.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMyChasse() {
        // Returning to level 2 is the whole action; nothing is added on top.
        mActivity.returnToLevel(2);
    }

    @Override
    protected void showHistoryChasse() {
        mActivity.returnToLevel(2);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new MesChasseHistoryFragment(), "MesChasseHistoryFragment");
        ft.addToBackStack(null);
        ft.commit();
    }


}
