/*
 * Collects a caption for a publication and applies it in one of three ways when the next button is
 * pressed. For a publication being edited, it sends an update in the background and then unwinds
 * the back stack to the edit list. For a saved favorite, it stores the caption on the favorite and
 * goes back. Otherwise it writes the caption into the application's in-progress publication and
 * pushes colour selection. The mode depends on which of the "post" and "favorite" values is
 * non-null, with the edited publication taking priority.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;

import java.util.Locale;

public class LegendeFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Used only to compute the remaining-characters counter shown next to the field.
	 */
	private final int maxLengthofEditText = 13;
	private RelativeLayout btnBack, btnCancel, btnSuivant;
	private EditText etLegende;
	private TextView tvCount, tvLine1, txt_btn_suivant;
	private Publications mEditPublication;
	private PublicationFavorite publicationFavorite;
	private int from = NPConstants.FROM_MUR;

    /**
     * Either parcelable may be null; onCreate restores all three values under the same keys,
     * preferring saved state over arguments.
     */
    public static LegendeFragment getInstance(Publications publications,PublicationFavorite publicationFavorite, int from) {
        Bundle _args = new Bundle();
        _args.putInt("from", from);
        _args.putParcelable("favorite", publicationFavorite);
        _args.putParcelable("post", publications);

        LegendeFragment _fragment = new LegendeFragment();
        _fragment.setArguments(_args);
        return _fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			from		 = savedInstanceState.getInt("from",NPConstants.FROM_MUR);
			mEditPublication	 = savedInstanceState.getParcelable("post");
			publicationFavorite	 = savedInstanceState.getParcelable("favorite");
		} else {
			from		 = getArguments() != null ? getArguments().getInt("from",NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
			mEditPublication	 = getArguments() != null ? getArguments().getParcelable("post") : null;
			publicationFavorite	 = getArguments() != null ? getArguments().getParcelable("favorite") : null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("from", from);
		outState.putParcelable("post", mEditPublication);
		outState.putParcelable("favorite", publicationFavorite);
		super.onSaveInstanceState(outState);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.legende_carte,
				container, false);

		btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
		btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
		tvLine1 = (TextView) rootView.findViewById(R.id.tv_line_1);
		etLegende = (EditText) rootView.findViewById(R.id.edit_legende);
		tvCount = (TextView) rootView.findViewById(R.id.text_count);
		btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
		txt_btn_suivant = (TextView) rootView.findViewById(R.id.txt_btn_suivant);

		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnSuivant.setOnClickListener(this);

		setupViews(rootView, true);

		tvLine1.setTypeface(helevita_bold);

		// In either edit mode the field is prefilled with the existing caption, and the button
		// label becomes the "valider" string upper-cased in the device locale. A new publication
		// keeps the layout's defaults.
		if( mEditPublication != null ) {
			etLegende.setText(mEditPublication.getLegend());
			txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
		} else if(publicationFavorite != null) {
			etLegende.setText(publicationFavorite.legend);
			txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
		}

		etLegende.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the characters left out of 13; for example, a 6-character caption shows
				// "(7)".
				tvCount.setText("(" + (maxLengthofEditText - s.toString().length()) + ")");
			}
		});

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			showAlertPublication(
					from, new AlertListener() {
						@Override
						public void finish(boolean isFinish) {
							// If the application holds an edit publication, a new instance is
							// rebuilt from it through a Parcel rewound to position 0 and replaces
							// mEditPublication. The Parcel is recycled once it has been read.
							Publications publications	 = 	((NaturapassApplication)	mActivity.getApplicationContext()).getmEditPublications();
							if( publications != null) {
								Parcel tempParcel = Parcel.obtain();
								publications.writeToParcel(tempParcel, 0);
								tempParcel.setDataPosition(0);
								mEditPublication = Publications.CREATOR.createFromParcel(tempParcel);
								tempParcel.recycle();
							}

						}
					});

			break;
		case R.id.btn_back:
			onBackPress();
			break;
		case R.id.btn_suivant:
			// Surrounding whitespace is trimmed, so a caption made only of spaces is stored as an
			// empty string.
			String _legend = etLegende.getText().toString().trim();

			if (mEditPublication != null) {
				mEditPublication.setLegend(_legend);
				// Runs the legend update on the thread pool executor with TYPE_LEGEND. The
				// confirmation alert is shown only when the listener reports success, and nothing
				// here reacts to a failure.
				new UpdatePublicationDoInBackground(
						mActivity,
						mEditPublication,
						new UpdatePublicationDoInBackground.UpdateListener() {
							@Override
							public void finish(boolean isfinish, Publications publications) {
								if (isfinish) {
									showAlertEditPublication(new AlertListener() {
										@Override
										public void finish(boolean isFinish) {
											int _mainEditList = getIndex("EditListFragment");
											FragmentManager _manager = mActivity.getSupportFragmentManager();
											int count = _manager.getBackStackEntryCount();
											// Pops one entry per pass, from the top down to the
											// index getIndex returns for EditListFragment, so that
											// entry is removed too. For example, 5 entries with
											// index 2 gives i = 4, 3, 2 and three pops. Afterwards
											// the application's alert flag is set to -1 and both
											// its edit and new publications are cleared.
											for (int i = count - 1; i >= _mainEditList; i--) {
												_manager.popBackStack();
											}
											((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
											((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
											((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
										}
									});
								}
							}
						}, UpdatePublicationDoInBackground.TYPE_LEGEND)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// This path requires the application to hold an in-progress publication, because a
				// null here would throw when the legend is set.
				Publications mPublications = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
				mPublications.setLegend(_legend);
				((NaturapassApplication)mActivity.getApplicationContext()).setPublications(mPublications);

				// Without a favorite, this is the creation flow and the next step is pushed. With
				// a favorite, the caption is stored on it, the "fav_legende_change" flag is saved
				// as true, and the fragment goes back instead.
				if( publicationFavorite == null ) {
					FragmentTransaction _transaction = mActivity.getSupportFragmentManager().beginTransaction();
					_transaction.addToBackStack(null);
					_transaction.add(R.id.content_frame,ColorSelectFragment.getInstance(null, null, from), "ColorSelectFragment").commit();
				}else{
					publicationFavorite.legend	=	_legend;
					PreferenceUtils.saveBoolean("fav_legende_change", true, mActivity);
					onBackPress();
				}
			}
			break;
		}
	}

	/**
	 * Hides the soft keyboard and clears focus from the caption field when Utils.outSite reports
	 * the touch outside it. This is not an override of any Fragment method, so it runs only when
	 * something calls it.
	 */
	public void dispatchTouchEvent(MotionEvent event) {
		if( Utils.outSite(event, etLegende) ) {
			InputMethodManager _imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (etLegende != null) {
				_imm.hideSoftInputFromWindow(etLegende.getWindowToken(), 0);
				etLegende.clearFocus();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On each resume, the action bar is shown again and the toolbar gets the
		// mur_actionbar_background colour and the mur title.
		mActivity.getSupportActionBar().show();
		setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);
	}
}
