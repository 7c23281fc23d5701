/*
 * Shows the success message after a chasse is created or updated, then sends the user back to an
 * earlier screen. onCreateView inflates the layout and sets the application's alert value to -1.
 * It swaps the intro text when PreferenceManager reports an update and wires the continue button
 * to getLoungeView. getLoungeView reads the application's current screen to decide where to
 * return.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;

/**
 * Success screen shown after creating or updating a chasse
 */
public class CreateChasseSuccess extends CreateChasseBaseFragment {

	private TextView intro_tv, title_tv;
	private TextView publier_tv;
	private RelativeLayout layout_publier;
	private View rootView;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.create_chasse_success_layout, null);
		((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
		publier_tv = (TextView) rootView.findViewById(R.id.return_tv);
		intro_tv = (TextView) rootView.findViewById(R.id.intro_tv);
		title_tv = (TextView) rootView.findViewById(R.id.title_tv);
		layout_publier = (RelativeLayout) rootView.findViewById(R.id.layout_continue);
		// The continue button is selected from the start, since no input on this screen gates it.
		layout_publier.setSelected(true);
		layout_publier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getLoungeView();
			}
		});

		setupViews(rootView, true);

		// The intro text from the layout stays for a creation; it is replaced only when the
		// lounge-updated preference is set.
		if (PreferenceManager.isLoungeUpdated(mActivity)) {
			intro_tv.setText(R.string.update_chasse_success);
		}

		title_tv.setTypeface(helevita_bold);
		publier_tv.setTypeface(helevita_bold);
		
		return rootView;
	}
	
	public void getLoungeView()	{
		int currentScreen = ((NaturapassApplication) mActivity.getApplicationContext()).getCurrentScreen();
		// the flow was started from the group agenda
		if(currentScreen==NPConstants.FROM_GROUP)	{
			mActivity.returnFragmentByName("GroupAgendaFragment");
		}else{
			mActivity.returnToLevel(2);
		}
	}

}
