/*
 * Ends the publication flow. On display, a new post is built from the publication held by the
 * application object, inserted into the publication content provider and handed to the sync
 * adapter. The user is then told whether upload is under way or deferred for lack of network. When
 * a Publications object was passed in, nothing is queued and only an edit-finished message is
 * shown. The "from" code decides where the "suivant" button returns to. onDetach clears the
 * application's shared publication objects.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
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
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.syncadapter.SyncUtils;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

public class ValidationFragment extends BaseFragment implements View.OnClickListener{
	
	private Button btnAddToFavoris;
	private RelativeLayout btnSuivant;
	private TextView tvLine1,tv_line_2;
	/**
	 * Guards against inserting the same pending post twice. It is kept in saved state because
	 * onCreateView can run again on a recreated fragment.
	 */
	private boolean isCahcedPending = false ;
	/**
	 * Null means a new post to queue; non-null means a publication passed in through
	 * createInstance, and only the edit message is shown.
	 */
	private Publications publication;
	private int from = NPConstants.FROM_MUR;

	public static ValidationFragment createInstance(Publications publications, int from){
		final Bundle bundle = new Bundle();
		bundle.putParcelable("post",publications);
		bundle.putInt("from", from);
		final ValidationFragment action = new ValidationFragment();
		action.setArguments(bundle);
		return action;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null){
			publication = (Publications) savedInstanceState.getParcelable("post");
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
			isCahcedPending = savedInstanceState.getBoolean("isCahcedPending", false);
		}else{
			// Without arguments this stays null, which sends onCreateView down the
			// queue-and-upload path.
			publication = (getArguments() != null) ? (Publications) getArguments().getParcelable("post") : null;
			from = (getArguments() != null) ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("post", publication);
		outState.putInt("from", from);
		outState.putBoolean("isCahcedPending", isCahcedPending);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,final ViewGroup container, final Bundle savedInstanceState) {
		((NaturapassApplication)mActivity.getApplicationContext()).setShowAlertExist(-1);
		final View rootView = inflater.inflate(R.layout.validation,container, false);
		tvLine1 = (TextView) rootView.findViewById(R.id.tv_line_1);
		tv_line_2 = (TextView) rootView.findViewById(R.id.tv_line_2);
		btnAddToFavoris = (Button) rootView.findViewById(R.id.add_to_favoris);
		btnSuivant = (RelativeLayout)rootView.findViewById(R.id.btn_suivant);
		final TextView message_tv = (TextView) rootView.findViewById(R.id.message_tv);
		
		btnAddToFavoris.setOnClickListener(this);
		btnSuivant.setOnClickListener(this);
		
		Logger.i("ValidationFragment","from = "+from);
				
		setupViews(rootView,true);
		tvLine1.setTypeface(helevita_bold);
		// Connectivity only chooses the message text; the post is queued in both cases.
		boolean isOfflineMode = !InternetConnection.isConnected(mActivity);

		if(publication == null){
			// The pending post is built from the application-held Publications, since this
			// fragment's own field is null on this path.
			Publications mPublications = ((NaturapassApplication)mActivity.getApplicationContext()).getPublications();
			PendingPublication pendingPost = PublierHelper.createPublicationObject(mActivity,mPublications);
			savePendingPost(pendingPost);
			
			if(isOfflineMode){
				message_tv.setText(R.string.publish_without_network);
			}else{
				message_tv.setText(R.string.upload_in_progress_alert);
			}	
			
		}else{
			tv_line_2.setText(R.string.edit_publication_finish);
		}
		
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.add_to_favoris:
			// For a new post the field is still null, so the favorite is built from the
			// application-held publication. This read must happen before onDetach clears that
			// object.
			if(publication == null){
				publication = ((NaturapassApplication)mActivity.getApplicationContext()).getPublications();
			}

			final FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.addToBackStack("AjoutFavorisFragment");
			ft.add(R.id.content_frame, AjoutFavorisFragment.createInstance(publication, from), "AjoutFavorisFragment").commit();
			break;
			
		case R.id.btn_suivant:
			
			// Return to the screen the publication flow was started from
			switch (from) {
			// Example: a flow started from the wall (FROM_MUR) or the map (FROM_MAP) pops back two
			// levels.
			case NPConstants.FROM_MUR:
			case NPConstants.FROM_MAP:
				mActivity.returnToLevel(2);
				break;
			case NPConstants.FROM_MAP_LIVE:
				mActivity.returnFragmentByName("HMapFragment");
				break;
			// Group and hunt maps share one target and pop back four levels.
			case NPConstants.FROM_GROUP_MAP:
			case NPConstants.FROM_CHASSE_MAP:
				mActivity.returnToLevel(4);
				break;
			case NPConstants.FROM_DASHBOARD:
				mActivity.returnToDashboard();
				break;
			// Any code not listed above pops back three levels.
			default:
				mActivity.returnToLevel(3);
				break;
			}			
			break;
			
		default:
			break;
		}
			
	}

	@Override
	public void savePendingPost(PendingPublication post) {
		// isCahcedPending is set only after insert returns. If building or inserting the row
		// throws, the exception is printed, no sync is triggered and a later call will try again.
		if(isCahcedPending == false){
			try {
				Logger.d(" savePendingPost ","savePendingPost OBSER_VALUE=\n "+PreferenceUtils.getString("obser_value", "", mActivity));
				ContentResolver cr = mActivity.getContentResolver();
				ContentValues values = new ContentValues();
				values.put("entry_id", post.getId());
				values.put("address", post.getAddress());
				values.put("content", post.getContent());
				// The observation comes from the "obser_value" preference that the question
				// screens overwrite, not from the PendingPublication.
				values.put("observation",PreferenceUtils.getString("obser_value", "", mActivity));
				values.put("fileName", post.getFileName());
				values.put("lat", post.getLat());
				values.put("legend",post.getLegend());
				values.put("lng", post.getLon());
				values.put("altitude", post.getAltitude());
				values.put("publicationGroup",post.getPublicationGroup());
				values.put("chasses",post.getPublicationChasse());
				values.put("share", post.getShare());
				values.put("tags", post.getTags());
				values.put("urlString",post.getUrlString());
				values.put("withouts", post.getWithouts());
				values.put("mediaType", post.getType());
				values.put("retryCount", post.getRetryCount());
				// The row is tagged with the signed-in email, the same account passed to
				// TriggerRefresh.
				values.put("accountName", PreferenceManager.getEmail(mActivity));
				values.put("createdTime", post.getCreatedTime());
				values.put("color", post.getColor());
				cr.insert(PublishcationEntry.Entry.CONTENT_URI, values);
				isCahcedPending = true ;
				SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDetach() {
		// After detaching, the application's edit and new publication objects are both set to
		// null, ending the shared state this flow read from.
		super.onDetach();
		((NaturapassApplication)mActivity.getApplicationContext()).setmEditPublications(null);
		((NaturapassApplication)mActivity.getApplicationContext()).setPublications(null);
	}

}
