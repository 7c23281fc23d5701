/*
 * Shows the hub of the chasse common settings, with one row for email and one for smartphone
 * notifications. Tapping a row pushes the matching settings fragment into content_frame on the
 * back stack. Unlike the two sub-screens, its header overrides call onBackPress() first and then,
 * except for showMyChasse, add the chosen list, history or accept-invite fragment. onResume
 * refreshes the request badge from the stored CHASSE_NOTIFY_COUNT value.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class ChasseCommonSettings extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chasse_common_settings_layout, container, false);
        TextView etape_one_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView email_tv = (TextView) rootView.findViewById(R.id.email_tv);
        TextView smartphone_tv = (TextView) rootView.findViewById(R.id.smartphone_tv);

        RelativeLayout email_layout = (RelativeLayout) rootView.findViewById(R.id.email_layout);
        RelativeLayout smartphone_layout = (RelativeLayout) rootView.findViewById(R.id.smartphone_layout);

        setupViews(rootView, false);
        email_tv.setTypeface(helevita_bold);
        smartphone_tv.setTypeface(helevita_bold);
        etape_one_tv.setTypeface(helevita_bold);

        email_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmailSettings();
            }
        });

        smartphone_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSmartphoneSettings();
            }
        });

        // The header icon fields are set after handleChasseHeaderBar(rootView), and only the
        // settings icon is shown active.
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

        int count = PreferenceUtils.getInt("CHASSE_NOTIFY_COUNT", 0, mActivity);

        showChasseRequestCount(count, false);
    }

    @Override
    protected void showAllChasse() {
        // Here the header actions call onBackPress() before pushing, where the two sub-screens
        // call returnToLevel(2) instead.
        onBackPress();

        Bundle args = new Bundle();
        TousLesChasseFragment fg = new TousLesChasseFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "TousLesChasseFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMyChasse() {
        // The back press alone is the action; no fragment is pushed.
        onBackPress();

    }

    private void showEmailSettings() {

        // Replace a settings screen already stacked on top instead of piling another one
        FragmentManager manager = mActivity.getSupportFragmentManager();
        // Worked example: with 3 entries nothing is popped and the email screen makes 4. With 4
        // entries one is popped first and then the new one is added, so the count stays at 4.
        // popBackStack is queued rather than run at once, and it executes before the commit below
        // because both go through the same manager.
        if (manager.getBackStackEntryCount() > 3) {
            manager.popBackStack();
        }

        ChasseCommonSettingEmail fg = new ChasseCommonSettingEmail();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "ChasseCommonSettingEmail");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same pop-then-add rule as showEmailSettings, with the same threshold of more than 3 back
     * stack entries, applied to the smartphone screen.
     */
    private void showSmartphoneSettings() {

        FragmentManager manager = mActivity.getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 3) {
            manager.popBackStack();
        }

        ChasseCommonSettingSmartphone fg = new ChasseCommonSettingSmartphone();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "ChasseCommonSettingSmartphone");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showHistoryChasse() {
        onBackPress();

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new MesChasseHistoryFragment(), "MesChasseHistoryFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showChasseIntiveScreen() {
        // Back press first, then the accept-invite fragment is added on the back stack under its
        // class-name tag.
        onBackPress();

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new ChasseAcceptInviteFragment(), "ChasseAcceptInviteFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

}
