package fr.elnobex.naturapass.fragments.amis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;

public class AmisInviteEmailSuccess extends AmisBaseFragment {

	private View rootView;
	private TextView intro_tv, title_tv;
	private RelativeLayout layout_publier;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.invite_email_result_layout, null);
		
		setupMenuBar(rootView, AMIS_ADD);
		intro_tv = (TextView) rootView.findViewById(R.id.intro_tv);
		// Requires the "emails" argument that AmisInviteByEmailFragment always supplies.
		intro_tv.setText(getArguments().getString("emails").replace(";", "\n"));
		title_tv = (TextView) rootView.findViewById(R.id.title_tv);
		layout_publier = (RelativeLayout) rootView
				.findViewById(R.id.btn_suivant);
		layout_publier.setSelected(true);

		layout_publier.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.returnFragmentByName("AmisInvitePrepareEmailFragment");
			}
		});

		setupViews(rootView, true);
		title_tv.setTypeface(helevita_bold);
		
		showRequestCount();

		// Set to true on every creation of this screen.
		PreferenceUtils.saveBoolean("refresh_inviter_amis", true, mActivity);

		return rootView;
	}

}
