/*
 * Asks whether the user wants to reuse a saved favorite for the publication, and sends "yes" to
 * SelectFavoriteFragment and "no" to LegendeFragment. As in SpecificationsFragment, the entry
 * screen code "from" is read from saved state or arguments and forwarded to the next screen.
 * Building the view overwrites the "obser_value" preference. As a result, an observation value
 * from an earlier flow is not carried into the pending publication that ValidationFragment saves.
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

public class UseFavoriteQuestionFragment extends BaseFragment implements View.OnClickListener{
	private Button btnNON,btnOUI;
	private RelativeLayout btnBack,btnCancel;
	private TextView tvLine1;
	/**
	 * Defaults to FROM_MUR when the fragment is created without arguments.
	 */
	private int from = NPConstants.FROM_MUR;

	public static UseFavoriteQuestionFragment getInstance(int from){
		final Bundle bundle = new Bundle();
		bundle.putInt("from", from);
		final UseFavoriteQuestionFragment action = new UseFavoriteQuestionFragment();
		action.setArguments(bundle);
		return action;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes priority over arguments, keeping "from" stable across recreation.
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
		final View rootView = inflater.inflate(R.layout.favorite_question_layout,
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
		// Runs on each view creation, before any choice is made, so both branches continue from
		// the overwritten value.
		PreferenceUtils.saveString("obser_value", "", mActivity);
		setupViews(rootView,true);
		tvLine1.setTypeface(helevita_bold);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		switch (v.getId()) {
		
		case R.id.btn_non:
			// Each forward branch adds the next screen on top and records it on the back stack, so
			// back returns here.
			ft.addToBackStack(null);
			ft.add(R.id.content_frame, LegendeFragment.getInstance(null, null, from), "LegendeFragment").commit();
			break;

		case R.id.btn_oui:
			ft.addToBackStack(null);
			ft.add(R.id.content_frame, SelectFavoriteFragment.getInstance(from), "SelectFavoriteFragment").commit();
			break;

		case R.id.btn_back:
			onBackPress();
			break;
		case R.id.btn_cancel:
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
