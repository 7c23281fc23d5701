/*
 * Asks the user a yes/no question during publication entry and routes to the next step. Yes pushes
 * a map screen carrying the current publication, and no pushes a specifications screen. The
 * publication and the origin code "from" come from the arguments built by getInstance, or from
 * saved state after re-creation, and are passed on to the next screen.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class GeolocalisationFragment extends BaseFragment implements
		View.OnClickListener {

	private Button btnNON, btnOUI;
	private Publications publication;
	private RelativeLayout btnBack, btnCancel;
	private TextView tvLine1;
	private int from = NPConstants.FROM_MUR;

	/**
	 * Packs the publication and origin code under the "post" and "from" keys that onCreate reads
	 * back; a null publication is allowed and stays null.
	 */
	public static GeolocalisationFragment getInstance(Publications publications,int from) {
		Bundle _args = new Bundle();
		_args.putInt("from", from);
		_args.putParcelable("post", publications);

		GeolocalisationFragment _fragment = new GeolocalisationFragment();
		_fragment.setArguments(_args);
		return _fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes priority over arguments, so values written by onSaveInstanceState
		// survive re-creation. Missing arguments fall back to a null publication and FROM_MUR.
		if (savedInstanceState != null) {
			publication = savedInstanceState.getParcelable("post");
			from = savedInstanceState.getInt("from",NPConstants.FROM_MUR);
		} else {
			publication = getArguments() != null ? getArguments().getParcelable("post") : null;
			from = getArguments() != null ? getArguments().getInt("from",NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("post", publication);
		outState.putInt("from", from);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.geolocalisation,container, false);

		btnNON = (Button) rootView.findViewById(R.id.btn_non);
		btnOUI = (Button) rootView.findViewById(R.id.btn_oui);
		btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
		btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
		tvLine1 = (TextView) rootView.findViewById(R.id.tv_line_1);

		btnOUI.setOnClickListener(this);
		btnNON.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		// Each time the view is built, the stored "obser_value" preference is reset to an empty
		// string, so observation data saved earlier in this flow is discarded.
		PreferenceUtils.saveString("obser_value", "", mActivity);

		setupViews(rootView, true);

		tvLine1.setTypeface(helevita_bold);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		// A transaction is begun on every click but committed only in the yes and no branches.
		// Each of those adds the next screen over this one in content_frame with a back stack
		// entry, so back returns here.
		final FragmentTransaction _transaction = mActivity.getSupportFragmentManager().beginTransaction();
		switch (v.getId()) {
		case R.id.btn_cancel:
			showAlertPublication(
					from, new AlertListener() {
						@Override
						public void finish(boolean isFinish) {
							if (isFinish) {
								Publications publications	 = 	((NaturapassApplication)	mActivity.getApplicationContext()).getmEditPublications();
								if( publications != null ) {
									// On confirmation, the application's edit publication is
									// written to a Parcel and rewound to position 0 so reading
									// starts at the beginning. It is then rebuilt through CREATOR
									// into this fragment's field, and the Parcel is recycled and
									// not used again.
									Parcel tempParcel = Parcel.obtain();
									publications.writeToParcel(tempParcel, 0);
									tempParcel.setDataPosition(0);
									publication = Publications.CREATOR.createFromParcel(tempParcel);
									tempParcel.recycle();
								}
							}

						}
					});
			break;
		case R.id.btn_back:
			onBackPress();
			break;
		case R.id.btn_non:
			_transaction.addToBackStack(null);
			_transaction.add(R.id.content_frame,SpecificationsFragment.createInstance(from),"SpecificationsFragment").commit();
			break;
		case R.id.btn_oui:
			_transaction.addToBackStack(null);
			_transaction.add(R.id.content_frame,CarteFragment.createInstance(publication,from),"CarteFragment").commit();
			break;
		}
	}
}
