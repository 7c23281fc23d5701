/*
 * Shows the group smartphone notification settings page. It looks up eight toggle switches and
 * attaches click listeners to the first four. It sets the title font and marks the settings tab
 * active in the shared group header bar. The header's "all groups" action asks the activity to
 * return to level 2 and then stacks the all-groups list. "My groups" only returns to level 2.
 * onResume refreshes the pending request badge from the stored count.
 */
package fr.elnobex.naturapass.fragments.groups;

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

public class GroupCommonSettingSmartphone extends BaseFragment {



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.group_common_setting_smartphone_layout, container, false);

		TextView etape_one_tv = (TextView) rootView
				.findViewById(R.id.etape_title_tv);

		ToggleButton ic_group_common_setting_smartphone_1 = (ToggleButton) rootView
				.findViewById(R.id.group_common_setting_smartphone_1);

		ToggleButton ic_group_common_setting_smartphone_2 = (ToggleButton) rootView
				.findViewById(R.id.group_common_setting_smartphone_2);

		ToggleButton ic_group_common_setting_smartphone_3 = (ToggleButton) rootView
				.findViewById(R.id.group_common_setting_smartphone_3);

		ToggleButton ic_group_common_setting_smartphone_4 = (ToggleButton) rootView
				.findViewById(R.id.group_common_setting_smartphone_4);

        ToggleButton ic_group_common_setting_smartphone_5 = (ToggleButton) rootView
                .findViewById(R.id.group_common_setting_smartphone_5);

        ToggleButton ic_group_common_setting_smartphone_6 = (ToggleButton) rootView
                .findViewById(R.id.group_common_setting_smartphone_6);

        ToggleButton ic_group_common_setting_smartphone_7 = (ToggleButton) rootView
                .findViewById(R.id.group_common_setting_smartphone_7);

        ToggleButton ic_group_common_setting_smartphone_8 = (ToggleButton) rootView
                .findViewById(R.id.group_common_setting_smartphone_8);

		setupViews(rootView, false);

		etape_one_tv.setTypeface(helevita_bold);

		ic_group_common_setting_smartphone_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});


		ic_group_common_setting_smartphone_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});


		ic_group_common_setting_smartphone_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});


		ic_group_common_setting_smartphone_4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// The header icons are set after handleGroupHeaderBar, with only the settings icon shown
		// as active.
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
		// Re-read on each resume and defaults to 0 when no count is stored.
		int notifyCount = PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0,mActivity);
		showGroupRequestCount(notifyCount,false);
	}

	/**
	 * Unlike the email page, this does not check the back stack depth. It asks the activity to
	 * return to level 2 first and only then adds the list, so the list is stacked above whatever
	 * that level leaves in place.
	 */
	@Override
	protected void showAllGroup() {

		// The arguments carry the current TotalMyGroup value, read before returnToLevel runs.
		Bundle args = new Bundle();
		args.putInt("TotalGroup", TotalMyGroup);
        mActivity.returnToLevel(2);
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
