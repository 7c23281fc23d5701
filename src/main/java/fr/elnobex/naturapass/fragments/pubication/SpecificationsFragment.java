/*
 * Asks whether the user wants to add specifications to the publication being built, and sends
 * "yes" to ChoixSpecFragment1 and "no" to PartageFragment. The entry screen code "from" arrives
 * through createInstance's arguments and is kept across recreation by onSaveInstanceState. Each
 * forward screen receives it, so the final ValidationFragment can route back to where the flow
 * began. The "no" and cancel choices overwrite the "obser_value" preference that
 * ValidationFragment.savePendingPost later copies into the pending publication.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class SpecificationsFragment extends BaseFragment implements View.OnClickListener{
	
	private Button btnNON,btnOUI;
	private RelativeLayout btnBack,btnCancel;
	private TextView tvLine1;
	/**
	 * Entry screen code; stays FROM_MUR when neither saved state nor arguments supply a value.
	 */
	private int from = NPConstants.FROM_MUR;

	public static SpecificationsFragment createInstance(int from){
		final Bundle bundle = new Bundle();
		bundle.putInt("from", from);
		final SpecificationsFragment action = new SpecificationsFragment();
		action.setArguments(bundle);
		return action;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state is checked first, so the value written by onSaveInstanceState wins over the
		// original arguments after recreation.
		if (savedInstanceState != null){
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
		}else{
			from = (getArguments() != null) ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("from", from);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.specifications,
				container, false);
		
		
					
		btnNON = (Button) rootView.findViewById(R.id.btn_non);
		btnOUI = (Button) rootView.findViewById(R.id.btn_oui);
		btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
		btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
		tvLine1 = (TextView) rootView.findViewById(R.id.tv_line_1);
		
		btnOUI.setOnClickListener(this);
		btnNON.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		setupViews(rootView,true);
		tvLine1.setTypeface(helevita_bold);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		switch (v.getId()) {
		
		case R.id.btn_non:
			PreferenceUtils.saveString("obser_value", "", mActivity);
			// add plus addToBackStack keeps this fragment under the next one, so back pops back to
			// this question; only the two forward branches commit the transaction.
			ft.addToBackStack(null);
			ft.add(R.id.content_frame, PartageFragment.createInstance(null, from), "PartageFragment").commit();
			break;

		case R.id.btn_oui:
			ft.addToBackStack(null);
			ft.add(R.id.content_frame, ChoixSpecFragment1.getInstance(null, null, from), "ChoixSpecFragment1").commit();
			break;

		case R.id.btn_back:
			onBackPress();
			break;
		case R.id.btn_cancel:
			// Same preference overwrite as the "no" branch, done before the cancel prompt is
			// shown.
			PreferenceUtils.saveString("obser_value", "", mActivity);
			showAlertPublication(from,new AlertListener() {
				
				@Override
				public void finish(boolean isFinish) {
					
				}
			});
			break;
		default:
			break;
		}
		
	}

}
