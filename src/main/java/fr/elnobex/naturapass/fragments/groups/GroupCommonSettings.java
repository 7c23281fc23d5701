/*
 * Entry page of the group common settings. Two rows open the email or the smartphone notification
 * settings sub-page, and the header bar is shown with the settings tab active. Both header actions
 * start with onBackPress; "all groups" then stacks the all-groups list with the TotalMyGroup
 * count. onResume refreshes the pending request badge from the stored count.
 */
package fr.elnobex.naturapass.fragments.groups;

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

public class GroupCommonSettings extends BaseFragment {



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.group_common_settings_layout, container, false);

		TextView etape_one_tv = (TextView) rootView
				.findViewById(R.id.etape_title_tv);
		TextView email_tv = (TextView) rootView
				.findViewById(R.id.email_tv);
		TextView smartphone_tv = (TextView) rootView
				.findViewById(R.id.smartphone_tv);
		RelativeLayout email_layout = (RelativeLayout) rootView.findViewById(R.id.email_layout);
		RelativeLayout smartphone_layout = (RelativeLayout) rootView.findViewById(R.id.smartphone_layout);

		setupViews(rootView, false);

		// All three labels, the two row labels and the title, use the same bold typeface.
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
		int notifyCount = PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0,mActivity);
		showGroupRequestCount(notifyCount,false);
	}

	/**
	 * The inherited back handling is called before the new transaction is built. Any back stack
	 * change it makes therefore happens before the all-groups list is added and recorded.
	 */
	@Override
	protected void showAllGroup() {
        onBackPress();
		Bundle args = new Bundle();
		args.putInt("TotalGroup", TotalMyGroup);

		TousLesGroupFragment fg = new TousLesGroupFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "TousLesGroupFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void showMyGroup() {
        onBackPress();

	}


	/**
	 * When the back stack holds more than three entries, the top one is popped before the email
	 * page is added. For example, four entries drop to three and then return to four, so switching
	 * between the two sub-pages through this path does not keep growing the stack.
	 */
	private void showEmailSettings(){

		FragmentManager manager = mActivity.getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 3){
			manager.popBackStack();
		}
		GroupCommonSettingEmail fg = new GroupCommonSettingEmail();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "ChasseCommonSettingEmail");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Uses the same depth limit as showEmailSettings, so the two sub-page openers behave the same
	 * way on the back stack.
	 */
	private void showSmartphoneSettings(){
		FragmentManager manager = mActivity.getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 3){
			manager.popBackStack();
		}
		GroupCommonSettingSmartphone fg = new GroupCommonSettingSmartphone();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "ChasseCommonSettingSmartphone");
		ft.addToBackStack(null);
		ft.commit();
	}
}
