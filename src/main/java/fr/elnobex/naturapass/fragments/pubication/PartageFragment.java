/*
 * Asks whether the publication should be shared. Yes pushes the share-choice screen with the
 * current publication. No, for a new publication only, resets the sharing settings and goes
 * straight to validation. The publication and origin code come from createInstance's arguments or
 * from saved state and are forwarded to the next screen.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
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
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

import org.json.JSONObject;

public class PartageFragment extends BaseFragment implements
		View.OnClickListener {

	private Button btnNON, btnOUI;
	private Publications publication;
	private RelativeLayout btnBack, btnCancel;
	private TextView tvLine1;
	private int from = NPConstants.FROM_MUR;

	public static PartageFragment createInstance(Publications publications,int from) {
		Bundle args = new Bundle();
		args.putParcelable("post", publications);
		args.putInt("from", from);
		PartageFragment fragment = new PartageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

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
		final View rootView = inflater.inflate(R.layout.partage, container, false);

		btnNON = (Button) rootView.findViewById(R.id.btn_non);
		btnOUI = (Button) rootView.findViewById(R.id.btn_oui);
		btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
		btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
		tvLine1 = (TextView) rootView.findViewById(R.id.tv_line_1);

		btnOUI.setOnClickListener(this);
		btnNON.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		setupViews(rootView, true);

		tvLine1.setTypeface(helevita_bold);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		final FragmentTransaction _transaction = mActivity.getSupportFragmentManager().beginTransaction();
		switch (v.getId()) {
		case R.id.btn_cancel:
			showAlertPublication(
					from, new AlertListener() {
						@Override
						public void finish(boolean isFinish) {
							// On confirmation, the application's edit publication, if present, is
							// rebuilt into this fragment's field through a Parcel rewound to
							// position 0 and then recycled.
							if (isFinish) {
								Publications publications	 = 	((NaturapassApplication)	mActivity.getApplicationContext()).getmEditPublications();
								if( publications != null ) {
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

			// The no answer acts only when there is no publication, that is, during creation; with
			// a publication set, this click does nothing.
			if( publication == null ) {
				try{
					// Removes the "receivers" entry from the "observation" object of the stored
					// JSON. The preference is rewritten only when that entry existed, so declining
					// to share also drops any stored receivers.
					String _value =	PreferenceUtils.getString("obser_value", null, mActivity);
					if( !TextUtils.isEmpty(_value) ){
						JSONObject _jObj    =   new JSONObject(_value);
						if( _jObj.has("observation")) {
							JSONObject _obser    =   _jObj.getJSONObject("observation");
							if( _obser.has("receivers") ){
								_obser.remove("receivers");
								PreferenceUtils.saveString("obser_value", _jObj.toString(), mActivity);
							}
						}
					}
				}catch (Exception e){
					// a malformed stored observation is left as it is
				}

				// Sharing is set to option "0" and the group and hunt id lists are emptied.
				// PublierHelper then writes "0" and "[]" for these. Validation is then pushed
				// under the named back stack entry "ValidationFragment".
				PreferenceManager.setPublicationSettingShareOption("0", mActivity);

				PreferenceUtils.saveString("publication_group_ids", "", mActivity);
				PreferenceUtils.saveString("publication_hunt_ids", "", mActivity);
				_transaction.addToBackStack("ValidationFragment");
				_transaction.add(R.id.content_frame,ValidationFragment.createInstance(null, from), "ValidationFragment").commit();
			}
			break;
		case R.id.btn_oui:
			_transaction.addToBackStack(null);
			// The yes answer passes the publication, which is null for a new one, on to the
			// share-choice screen.
			_transaction.add(R.id.content_frame,ChoixPartageFragment.getInstance(publication, null, from), "ChoixPartageFragment").commit();
			break;
		}
	}
}
