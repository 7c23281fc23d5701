/*
 * Shows the smartphone notification settings screen of the chasse section and is built the same
 * way as the email settings screen. onCreateView inflates its layout, looks up nine toggles,
 * attaches click listeners to the first four, sets up the header bar and marks the settings icon
 * active. onResume reloads the request badge count from the stored value. The header overrides all
 * call returnToLevel(2) on the activity; for the full list and the history they then add that
 * fragment to content_frame on the back stack.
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

public class ChasseCommonSettingSmartphone extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chasse_common_setting_smartphone_layout, container, false);

        TextView etape_one_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);

        ToggleButton chasse_common_setting_smartphone_1 = (ToggleButton) rootView.findViewById(R.id.chasse_common_setting_smartphone_1);
        ToggleButton chasse_common_setting_smartphone_2 = (ToggleButton) rootView.findViewById(R.id.chasse_common_setting_smartphone_2);
        ToggleButton chasse_common_setting_smartphone_3 = (ToggleButton) rootView.findViewById(R.id.chasse_common_setting_smartphone_3);
        ToggleButton chasse_common_setting_smartphone_4 = (ToggleButton) rootView.findViewById(R.id.chasse_common_setting_smartphone_4);
        ToggleButton chasse_common_setting_smartphone_5 = (ToggleButton) rootView.findViewById(R.id.chasse_common_setting_smartphone_5);
        ToggleButton chasse_common_setting_smartphone_6 = (ToggleButton) rootView.findViewById(R.id.chasse_common_setting_smartphone_6);
        ToggleButton chasse_common_setting_smartphone_7 = (ToggleButton) rootView.findViewById(R.id.chasse_common_setting_smartphone_7);
        ToggleButton chasse_common_setting_smartphone_8 = (ToggleButton) rootView.findViewById(R.id.chasse_common_setting_smartphone_8);
        ToggleButton chasse_common_setting_smartphone_9 = (ToggleButton) rootView.findViewById(R.id.chasse_common_setting_smartphone_9);

        setupViews(rootView, false);

        etape_one_tv.setTypeface(helevita_bold);


        // Only toggles 1 to 4 get a listener here; toggles 5 to 9 are looked up but not wired.
        chasse_common_setting_smartphone_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        chasse_common_setting_smartphone_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        chasse_common_setting_smartphone_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        chasse_common_setting_smartphone_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // handleChasseHeaderBar is called before the icon fields are used. The settings icon is
        // then switched to its active drawable and the other four to inactive.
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

        // Stored count under CHASSE_NOTIFY_COUNT, or 0 if absent. It is read on each resume so the
        // badge is current when returning from another screen.
        int count = PreferenceUtils.getInt("CHASSE_NOTIFY_COUNT", 0, mActivity);
        showChasseRequestCount(count, false);
    }

    @Override
    protected void showAllChasse() {

        // Building the empty arguments bundle before returnToLevel(2) makes no difference, since
        // it is local and only attached to the new fragment afterwards.
        Bundle args = new Bundle();
        mActivity.returnToLevel(2);
        TousLesChasseFragment fg = new TousLesChasseFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "TousLesChasseFragment");
        // Added, not replaced, into content_frame and kept on the back stack so that Back pops it.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMyChasse() {
        // Returning to level 2 is the whole action; no fragment is added.
        mActivity.returnToLevel(2);
    }

    @Override
    protected void showHistoryChasse() {
        mActivity.returnToLevel(2);

        // Same sequence as the full list: level 2 first, then the history fragment is added under
        // its class-name tag on the back stack.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new MesChasseHistoryFragment(), "MesChasseHistoryFragment");
        ft.addToBackStack(null);
        ft.commit();
    }


}
