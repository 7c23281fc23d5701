/*
 * Invitation step of the group create and edit flow, with four rows that open screens for inviting
 * groups, friends, members and non-members. Each screen receives the group id as "objectID", the
 * caller's "from" tag and the latest membersJSONString. When online, a background task loads the
 * local group count if it is still unknown and fetches the group's subscriber and friend list. It
 * keeps the raw response for later launches and refreshes the groups row count. The "from" value
 * chooses the flow. From group creation, the bottom button opens the success screen, Back is
 * hidden and cancel uses the base behaviour; otherwise the button calls onBackPress and cancel
 * returns to level 4.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group invitation step: lets the user invite groups, friends, members and
 * non-members to a group.
 */
public class InviteToGroupFragment extends CreateGroupBaseFragment {

	private TextView publier_tv;
	/**
	 * Taken from the "groupID" argument and passed on as "objectID"; stays 0 when there are no
	 * arguments.
	 */
	private int objectID = 0;
	/**
	 * Set to the number of entries in the response's "myfriends" array.
	 */
	private int TotalFriend = 0;
	private View rootView;

	private TextView amis_tv, invite_mes_group_tv, etape_title_tv, etape_desc_tv;
	private RelativeLayout amis_layout, mes_group_layout, layout_publier,
			invite_non_member_layout, invite_member_layout;

	/**
	 * Starts as an empty string so the comparisons in onCreateView work when no arguments are
	 * supplied.
	 */
	private String from = "";
	/**
	 * Stays empty until the fetch returns 200, so a row opened before then passes an empty string.
	 */
	private String membersJSONString = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.create_group_step_invite,
				container, false);

		etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
		etape_desc_tv = (TextView) rootView.findViewById(R.id.etape_desc_tv);

		amis_tv = (TextView) rootView.findViewById(R.id.invite_mes_amis);
		invite_mes_group_tv = (TextView) rootView
				.findViewById(R.id.invite_mes_group);
		amis_layout = (RelativeLayout) rootView
				.findViewById(R.id.amis_layout);
		mes_group_layout = (RelativeLayout) rootView
				.findViewById(R.id.mes_group_layout);

		invite_non_member_layout = (RelativeLayout) rootView
				.findViewById(R.id.invite_non_member_layout);
		invite_member_layout = (RelativeLayout) rootView
				.findViewById(R.id.invite_member_layout);

		TextView inviteNonMemberTv = (TextView) rootView
				.findViewById(R.id.invite_non_member_tv);
		TextView inviteMemberTv = (TextView) rootView
				.findViewById(R.id.invite_member_tv);

		publier_tv = (TextView) rootView.findViewById(R.id.continue_tv);
		layout_publier = (RelativeLayout) rootView
				.findViewById(R.id.btn_suivant);

		// TotalMyGroup comes from the base class and is shown only when positive; for example, 3
		// appends " (3)". runPostExecute repeats this after the count is loaded.
		if (TotalMyGroup > 0) {
			invite_mes_group_tv.setText(getString(R.string.mes_group_natura)
					+ " (" + TotalMyGroup + ")");
		}

		publier_tv.setTypeface(helevita_bold);

		mes_group_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showInviteGroup();

			}
		});

		amis_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				showInviteAmisToGroup();
			}
		});

		invite_member_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				showInviteMemberNaturapass();

			}
		});

		invite_non_member_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				showInviteNonMemberNaturapass();

			}
		});

		layout_publier.setSelected(true);

		layout_publier.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The button leads to the success screen only from the creation flow; in every
				// other case it calls onBackPress.
				if (!TextUtils.isEmpty(from)
						&& from.equalsIgnoreCase("CreateGroupOptionTypeFragment")) {
					showCreateSuccess();
				} else {
					onBackPress();
				}

			}
		});

		if (getArguments() != null) {
			objectID = getArguments().getInt("groupID");

			from = getArguments().getString("from");
			// From the edit list, the button text becomes the "termine" string upper-cased in the
			// device locale.
			if (!TextUtils.isEmpty(from)
					&& from.equalsIgnoreCase("EditGroupListFragment")) {
				publier_tv.setText(mActivity.getString(R.string.termine)
						.toUpperCase(Locale.getDefault()));
			}
		}
		// When offline, nothing is fetched and membersJSONString stays empty.
		if (InternetConnection.isConnected(mActivity)) {
			new GetMyFriendsDoInBackround()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// The flag is true unless the caller is CreateGroupOptionTypeFragment, the same condition
		// that shows btn_back below.
		handleHeaderBotton(rootView,
				!from.equalsIgnoreCase("CreateGroupOptionTypeFragment"));
		btn_cancel.setVisibility(View.GONE);
		btn_back.setVisibility(!from.equalsIgnoreCase(
				"CreateGroupOptionTypeFragment") ? View.VISIBLE : View.GONE);

		setupViews(rootView, true);

		etape_title_tv.setTypeface(helevita_bold);

		// When not updating an existing group, resets the application's alert-exist value to -1.
		if (!isUpdateGroup) {
			((NaturapassApplication) mActivity.getApplicationContext())
					.setShowAlertExist(-1);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void showInviteGroup() {
		Bundle args = new Bundle();
		args.putInt("objectID", objectID);
		args.putString("from", from);
		args.putString("membersJSONString", membersJSONString);

		FragmentTransaction ft = mActivity.getSupportFragmentManager()
				.beginTransaction();
		CreateGroupInviteGroupFragment fg = new CreateGroupInviteGroupFragment();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "CreateGroupInviteGroupFragment");
		ft.addToBackStack(null);
		ft.commit();

	}

	private void showInviteAmisToGroup() {
		Bundle args = new Bundle();
		args.putInt("objectID", objectID);
		args.putString("from", from);
		args.putString("membersJSONString", membersJSONString);

		FragmentTransaction ft = mActivity.getSupportFragmentManager()
				.beginTransaction();
		CreateGroupInviteAmisFragment fg = new CreateGroupInviteAmisFragment();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "CreateGroupInviteAmisFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	private void showInviteMemberNaturapass() {
		mActivity.getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putInt("objectID", objectID);
		args.putString("from", from);
		args.putString("membersJSONString", membersJSONString);

		CreateGroupInviteMemberFragment gf = new CreateGroupInviteMemberFragment();
		gf.setArguments(args);
		FragmentTransaction ft = mActivity.getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.content_frame, gf, "CreateGroupInviteMemberFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	private void showInviteNonMemberNaturapass() {
		mActivity.getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putInt("objectID", objectID);
		args.putString("from", from);
		args.putString("membersJSONString", membersJSONString);

		CreateGroupInviteNonMemberFragment gf = new CreateGroupInviteNonMemberFragment();
		gf.setArguments(args);
		FragmentTransaction ft = mActivity.getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.content_frame, gf, "CreateGroupInviteNonMemberFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * The success screen is added without arguments.
	 */
	private void showCreateSuccess() {

		CreateGroupSuccess gf = new CreateGroupSuccess();
		FragmentTransaction ft = mActivity.getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.content_frame, gf, "CreateGroupSuccess");
		ft.addToBackStack(null);
		ft.commit();

	}

	@Override
	protected void onCancelClick() {
		// Only the creation flow uses the base cancel; every other caller, including a null
		// "from", asks the activity to return to level 4.
		if (from != null
				&& from.equalsIgnoreCase("CreateGroupOptionTypeFragment")) {
			super.onCancelClick();
		} else {
			mActivity.returnToLevel(4);
		}
	}

	/**
	 * Background task to get friend list.
	 * 
	 * 
	 */
	private class GetMyFriendsDoInBackround extends
			AsyncTask<Void, Void, Void> {

		/**
		 * Created in onPreExecute and replaced by the result of the GET request.
		 */
		WebResponse response;

		public GetMyFriendsDoInBackround() {
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// The dialog is shown before the work starts and is hidden in onPostExecute only if
			// the fragment is still added.
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The group count is loaded before the fetch so runPostExecute can show it
				// afterwards.
				getWebserviceDetails();
				getMembersAndMyFriends();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The views are touched only while the fragment is attached.
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}

		}

		private void getMembersAndMyFriends() {
			// getString needs the fragment attached, so a detached fragment skips the request.
			if (isAdded()) {
				try {
					// For objectID 12, the URL is groupes_url + "/12/" + subscribers_url +
					// "/friend?all=1".
					String mURL = getString(R.string.groupes_url) + "/"
							+ objectID + "/"
							+ getString(R.string.subscribers_url)
							+ "/friend?all=1";
					response = BaseWebService.getInstance().get(mURL);
					if (response.code == 200) {

						// The raw body is stored before parsing, so it is kept even if reading
						// "myfriends" fails.
						membersJSONString = response.content;

						JSONObject jObj = new JSONObject(response.content);
						JSONArray jArr = new JSONArray(
								jObj.getString("myfriends"));
						TotalFriend = jArr.length();

					} else if (response.code == BaseWebService.NO_CONNECTION) {
						showToast(response.content);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void getWebserviceDetails() {
			try {
				// The value -1 marks the count as not loaded yet; any other value, including 0,
				// skips the database.
				if (TotalMyGroup == -1) {
					GroupDB db = GroupDB.getInstance();
					TotalMyGroup = db.getTotalRowsinTable();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public void runPostExecute() {
			try {
				// The label changes only for a positive count, so 0 leaves the original text.
				if (TotalMyGroup > 0) {
					invite_mes_group_tv
							.setText(getString(R.string.mes_group_natura)
									+ " (" + TotalMyGroup + ")");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
