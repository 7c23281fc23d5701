/*
 * Shows the confirmation screen at the end of group creation or editing, whose single button hands
 * the name MesGroupFragment to the activity to return to the groups list.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;

public class CreateGroupSuccess extends CreateGroupBaseFragment {

	private View rootView;
	private TextView publier_tv;
	private TextView title_tv;
	private RelativeLayout layout_publier;
	private TextView intro_tv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.create_group_success_layout, null);
		((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);

		publier_tv = (TextView) rootView.findViewById(R.id.return_tv);
		intro_tv = (TextView) rootView.findViewById(R.id.intro_tv);
		title_tv = (TextView) rootView.findViewById(R.id.title_tv);
		layout_publier = (RelativeLayout) rootView.findViewById(R.id.layout_continue);
		layout_publier.setSelected(true);

		layout_publier.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getGrupesView();
			}
		});
		setupViews(rootView, true);

		// The update-group-info preference is set by the options step after a successful edit, so
		// this selects the update message instead of the layout's default text.
		if (PreferenceManager.isUpdateGroupInfo(mActivity))
			intro_tv.setText(R.string.update_group_success);

		title_tv.setTypeface(helevita_bold);
		publier_tv.setTypeface(helevita_bold);

		return rootView;
	}

	/**
	 * Returns to my groups, the screen every creation starts from
	 */
	public void getGrupesView() {
		// Navigation is left to the activity, which is given only the fragment's name.
		mActivity.returnFragmentByName("MesGroupFragment");
	}
}
