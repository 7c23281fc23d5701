/*
 * Shows the group email notification settings page. It inflates the page and looks up four toggle
 * switches, sets the title font, and marks the settings tab active in the shared group header bar.
 * The header's "all groups" and "my groups" actions are overridden so that they work on the
 * fragment back stack and the activity. onResume refreshes the pending group request badge from a
 * count kept in preferences.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class GroupCommonSettingEmail extends BaseFragment {



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_common_setting_email_layout, container, false);

        TextView etape_one_tv = (TextView) rootView
                .findViewById(R.id.etape_title_tv);

        ToggleButton comment_switch = (ToggleButton) rootView.findViewById(R.id.comment_switch);
        ToggleButton reply_comment_switch = (ToggleButton) rootView.findViewById(R.id.reply_comment_switch);
        ToggleButton invite_group_switch = (ToggleButton) rootView.findViewById(R.id.invite_group_switch);
        ToggleButton new_post_switch = (ToggleButton) rootView.findViewById(R.id.new_post_switch);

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


        new_post_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The header icons are set after handleGroupHeaderBar. Only the settings icon uses its
        // active drawable, which marks this tab as the current one.
        handleGroupHeaderBar(rootView);
        ic_my_group.setImageResource(R.drawable.ic_my_group_inactive);
        ic_group_setting.setImageResource(R.drawable.ic_group_setting_active);
        ic_search_group.setImageResource(R.drawable.ic_search_group);
        ic_invite_group.setImageResource(R.drawable.group_ic_invite_inactive);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen. The count defaults to 0 when none has been stored.
        int notifyCount = PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0,mActivity);
        showGroupRequestCount(notifyCount,false);
    }

    /**
     * Opens the list of all groups and passes the TotalMyGroup count to it. When the back stack
     * holds more than two entries, the top one is popped before the new list is added. For
     * example, three entries drop to two and then return to three, so repeated use through this
     * path does not keep growing the stack.
     */
    @Override
    protected void showAllGroup() {

        Bundle args = new Bundle();
        args.putInt("TotalGroup", TotalMyGroup);
        FragmentManager manager = mActivity.getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 2){
            manager.popBackStack();
        }
        TousLesGroupFragment fg = new TousLesGroupFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "TousLesGroupFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMyGroup() {
        mActivity.returnToLevel(2);
    }
}
