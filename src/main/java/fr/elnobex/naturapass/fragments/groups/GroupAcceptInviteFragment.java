/*
 * Shows a list of the user's pending group items and lets them act on each one.
 * GetPenddingGroupsDoInBackground fetches the list once when the view is created and fills
 * groupList. The list holds an optional "validations" section of GroupValidation rows, then an
 * optional "access" section of MesGroupItem rows, and each section starts with a SectionItem
 * header. GroupeAdapter draws these rows, and its buttons start AccpetPenddingGroupsDoInBackground
 * or ValidateRefuserDoInBackground. Those tasks call the server and, on a 200 reply, remove the
 * row from groupList. They also keep sectionCount, validationCount and penddingCount in step, so
 * the header badge shows only real rows.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.GroupValidation;
import fr.elnobex.naturapass.bean.Item;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupAcceptInviteFragment extends BaseFragment {

	private GroupeAdapter adapter;
	/**
	 * Backing list for the adapter. It is replaced only on the UI thread in showDetails and
	 * changed only in the tasks' onPostExecute.
	 */
	private ArrayList<Item> groupList;
	private DisplayImageOptions options;
	private LinearLayout llContent;
	private RelativeLayout rlNodata;
	private ListView mListView;
	/**
	 * Number of SectionItem headers in groupList, from 0 to 2. Subtracting it from
	 * groupList.size() gives the count of real rows.
	 */
	private int sectionCount = 0;
	/**
	 * Counts the GroupValidation rows in the first section. When it drops to 0, the header at
	 * index 0 is removed.
	 */
	private int validationCount = 0;
	/**
	 * Counts the MesGroupItem rows in the last section. When it drops to 0, the header at the end
	 * of the list is removed.
	 */
	private int penddingCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.accept_invite_group_fragment, container, false);

		mListView = (ListView) rootView.findViewById(R.id.listView);
		llContent = (LinearLayout) rootView.findViewById(R.id.ll_content);
		rlNodata = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
		// Both the content area and the empty-state area stay hidden until the fetch result is
		// known.
		llContent.setVisibility(View.GONE);
		rlNodata.setVisibility(View.GONE);

		// Image options shared by every row: one placeholder for loading, empty URI and failure,
		// caching in memory and on disk, and corners rounded with a 90-pixel radius.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_circle_placeholder)
				.showImageForEmptyUri(R.drawable.empty_circle_placeholder)
				.showImageOnFail(R.drawable.empty_circle_placeholder)
				.cacheInMemory(true)
				.displayer(new RoundedBitmapDisplayer(90))
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// The list and adapter must exist before the task starts, because showDetails fills
		// groupList and notifies this adapter.
		groupList = new ArrayList<Item>();
		adapter = new GroupeAdapter(mActivity);
		mListView.setAdapter(adapter);
		setupViews(rootView, true);
		handleGroupHeaderBar(rootView);


		// With no connection, no request is made and the empty state is shown at once.
		if (ConnectivityUtils.isConnected(mActivity))
			new GetPenddingGroupsDoInBackground().execute();
		else {
			showToastNoNetwork();
			llContent.setVisibility(View.GONE);
			rlNodata.setVisibility(View.VISIBLE);
		}


		setActiveGroupBar(3);

		return rootView;
	}

	/**
	 * Leaving this screen only pops the current fragment off the back stack.
	 */
	@Override
	protected void showMyGroup() {
		onBackPress();
	}

	/**
	 * Pops this fragment first, then adds the settings fragment on content_frame with a back-stack
	 * entry, so Back returns to the screen below.
	 */
	@Override
	protected void showGroupCommonSettings() {
		onBackPress();
		GroupCommonSettings fg = new GroupCommonSettings();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "ChasseCommonSettings");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Same pop-then-add order as showGroupCommonSettings, here for TousLesGroupFragment.
	 */
	@Override
	protected void showAllGroup() {
		onBackPress();
		TousLesGroupFragment fg = new TousLesGroupFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "TousLesGroupFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Loads the invitation lists from the server on a background thread. It parses them into
	 * tempGroupsList, which is copied into groupList on the UI thread only after the task ends.
	 */
	private class GetPenddingGroupsDoInBackground extends AsyncTask<Void, Void, Void> {

		private WebResponse response;
		private WebResponse response1;
		private Intent intent;
		private ArrayList<Item> tempGroupsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is dismissed in onPostExecute. The default code of 400 stands
			// for any non-200 result when the request throws before response is assigned.
			showProgressDialog(true);
			tempGroupsList = new ArrayList<Item>();
			response = new WebResponse();
			response.code = 400;
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;

		}

		@Override
		protected void onPostExecute(Void params) {
			// The fragment may have been detached while the request ran. In that case no view or
			// adapter is touched.
			if (GroupAcceptInviteFragment.this.isAdded()) {
				showProgressDialog(false);
				showDetails();
			}
		}

		/**
		 * GETs the relative path "v2/group/invitation" and branches on the HTTP code. A 200 reply
		 * is parsed straight into tempGroupsList, and a 401 reply may trigger a re-login and a
		 * second call of this same method. Exceptions are logged, which leaves tempGroupsList
		 * empty so that showDetails shows the empty state.
		 */
		public void getWebserviceDetails() {
			try {
				String url = "v2/group/invitation";
				response = BaseWebService.getInstance().get(url);
				switch (response.code) {
				case HttpURLConnection.HTTP_OK:
					parseData();
					break;

				case HttpURLConnection.HTTP_UNAUTHORIZED: //401
					// Session expired: log in again with the saved credentials, then retry
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						// Without a saved login there is no way to sign in again, so the session
						// id is cleared. deConnect runs on the UI thread because this code runs in
						// doInBackground.
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						// The re-login request is built from stored preferences, using either the
						// saved Facebook id or the saved email and password. Only the email is
						// URI-encoded.
						if (PreferenceManager.isFBLogin(mActivity)) {
							url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(url);
						} else {
							url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(url);
						}

						// Server maintenance: the current activity finishes, and
						// MaintenanceActivity starts in a new task that clears the old one.
						if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) { //503
							mActivity.finish();
							intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else if (response1.code == HttpURLConnection.HTTP_OK) {//200
							// The retry happens only when the login reply has a body. The profile
							// data is saved first, so the repeated GET uses the refreshed session.
							if (!TextUtils.isEmpty(response1.content)) {
								DataParseUtils.saveUserProfileData(response1.content, mActivity);
								getWebserviceDetails();
							}
						} else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN || response1.code == HttpURLConnection.HTTP_NOT_FOUND) { //401 or 404 or 403
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							// Any other login result shows the server's reply body as a toast. The
							// list stays empty.
							showToast(response1.content);
						}
					}

					break;
				case HttpURLConnection.HTTP_UNAVAILABLE: //503
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				// For the service's no-connection code, the toast text comes from the response
				// content.
				case BaseWebService.NO_CONNECTION:
					showToast(response.content);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

		/**
		 * Builds tempGroupsList in a fixed order: a validations header and rows, then an access
		 * header and rows. For example, 2 validations and 3 access entries give header, V, V,
		 * header, A, A, A, with sectionCount 2, validationCount 2 and penddingCount 3. A parse
		 * error stops at the failing point and keeps whatever was already added.
		 */
		private void parseData() {

			try {
				// The counters are fragment fields shared with the other tasks, so each parse
				// starts them from zero.
				sectionCount = 0;
				validationCount = 0;
				penddingCount = 0;
				JSONObject jsonobj = new JSONObject(response.content);
				if (jsonobj.has("validations")) {
					JSONArray validationsArray = jsonobj.getJSONArray("validations");
					int size = validationsArray.length();
					if (size > 0) {
						sectionCount++;
						// A header is added only when the array is non-empty. An empty or missing
						// array adds no section and no sectionCount.
						tempGroupsList.add(new SectionItem(mActivity.getString(R.string.group_waiting_validation)));
						for (int i = 0; i < size; i++) {
							JSONObject jObj = validationsArray.getJSONObject(i);
							GroupValidation validation = DataParseUtils.parseGroupValidation(jObj);
							// Entries that the parser returns as null are skipped and not counted.
							// A section can therefore keep its header with zero rows.
							if (validation != null) {
								validationCount++;
								tempGroupsList.add(validation);
							}
						}
					}
				}

				if (jsonobj.has("access")) {
					JSONArray accessArray = jsonobj.getJSONArray("access");
					int size = accessArray.length();
					if (size > 0) {
						sectionCount++;
						tempGroupsList.add(new SectionItem(mActivity.getString(R.string.group_pending_request)));
						for (int k = 0; k < size; k++) {
							JSONObject jObj = accessArray.getJSONObject(k);
							MesGroupItem group = DataParseUtils.parseGroupItem(jObj);
							if (group != null) {
								penddingCount++;
								tempGroupsList.add(group);
							}
						}
					}
				}

			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

		/**
		 * Copies the parsed rows into the adapter's list. The badge count excludes headers: in the
		 * 2+3 example above, 7 items minus 2 headers shows 5.
		 */
		public void showDetails() {
			if (tempGroupsList != null && tempGroupsList.size() > 0) {
				groupList.clear();
				groupList.addAll(tempGroupsList);
				adapter.notifyDataSetChanged();
				llContent.setVisibility(View.VISIBLE);
				rlNodata.setVisibility(View.GONE);
				showGroupRequestCount(groupList.size() - sectionCount, true);
			} else {
				llContent.setVisibility(View.GONE);
				rlNodata.setVisibility(View.VISIBLE);
				// With nothing parsed, whether from an error, a non-200 reply or empty arrays, the
				// empty state shows and the badge is set to 0.
				showGroupRequestCount(0, true);
			}
		}
	}

	/**
	 * Accepts or removes one MesGroupItem row. isDelete selects a PUT join request (false) or a
	 * DELETE request (true), and position is the row's index in groupList.
	 */
	private class AccpetPenddingGroupsDoInBackground extends AsyncTask<Void, Void, Void> {

		private WebResponse response;
		private MesGroupItem groupItem;
		private boolean isDelete;
		private int position;
		private Intent intent;

		/**
		 * position is the index captured when the row was bound. onPostExecute removes groupList
		 * at that index.
		 */
		public AccpetPenddingGroupsDoInBackground(MesGroupItem groupItem, boolean isDelete, int position) {
			this.groupItem = groupItem;
			this.isDelete = isDelete;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
			response = new WebResponse();
			// Keeps the code non-200 unless the request succeeds, so onPostExecute changes nothing
			// after a failure.
			response.code = 400;
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			if (GroupAcceptInviteFragment.this.isAdded()) {
				showProgressDialog(false);
				// On success the row is removed and penddingCount goes down. Example: with list H,
				// V, V, H, A, accepting A leaves penddingCount 0. The access section is last, so
				// its header is now the final item, and it is removed too. The list becomes H, V,
				// V, with sectionCount 1 and a badge of 3 - 1 = 2.
				if (response.code == 200) {
					groupList.remove(position);
					penddingCount--;
					if (penddingCount <= 0 && groupList.size() > 0) //zero accept invite group
					{
						groupList.remove(groupList.size() - 1);
						sectionCount--;
					}
					adapter.notifyDataSetChanged();
					showGroupRequestCount(groupList.size() - sectionCount, true);
					if (groupList.size() == 0) {
						rlNodata.setVisibility(View.VISIBLE);
						llContent.setVisibility(View.GONE);
					}
					// Only an accept marks the group data for update and opens the joined group.
					if (!isDelete) {
						PreferenceManager.setUpdateGroupes(true, mActivity);
						enterGroup(groupItem, groupItem.getGroupID());
					}
				}
			}
		}

		public void getWebserviceDetails() {
			try {
				String url = "";
				if (!isDelete) {
					// The accept PUT path puts the group id before the current user's id.
					url = getString(R.string.groupes_url) + "/" + groupItem.getGroupID() + "/" + getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url_1);
					response = BaseWebService.getInstance().put(url, null);
				} else {
					// The delete path puts the user id before the group id.
					url = "v1/groups/" + PreferenceManager.getUserId(mActivity) + "/joins/" + groupItem.getGroupID();
					response = BaseWebService.getInstance().delete(url);
				}

				switch (response.code) {
				case HttpURLConnection.HTTP_OK: //200
					// The accepted group is also stored locally through GroupDB, while still off
					// the UI thread.
					if (!isDelete) {
						GroupDB.getInstance().add(groupItem);
					}
					break;
				case HttpURLConnection.HTTP_UNAVAILABLE: //503
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				// Every code other than 200 and 503 shows the response content as a toast.
				default:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Accepts (isValidate true) or refuses another user's request to join a group, for one
	 * GroupValidation row. On success it removes that row and, when no validations remain, the
	 * section header.
	 */
	public class ValidateRefuserDoInBackground extends AsyncTask<Void, Integer, Void> {

		private WebResponse response;
		private WebResponse response1;
		private boolean isValidate;
		private GroupValidation validation;
		private int position;

		public ValidateRefuserDoInBackground(GroupValidation validation, boolean isValidate, int position) {
			this.validation = validation;
			this.isValidate = isValidate;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The method below already catches its own exceptions. This outer catch only
				// prints any that escape it.
				getWebserviceDetails();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			if (GroupAcceptInviteFragment.this.isAdded()) {
				showProgressDialog(false);
				// The REFRESH_GROUP_DATA flag is saved before the list update. The validations
				// section always comes first, so its header sits at index 0. Example: list H, V,
				// H, A becomes H, H, A after the removal, then H, A once the header is dropped,
				// with a badge of 2 - 1 = 1.
				if (response.code == 200) {
					PreferenceUtils.saveBoolean(NPConstants.REFRESH_GROUP_DATA, true, mActivity);
					groupList.remove(position);
					validationCount--;
					if (validationCount <= 0 && groupList.size() > 0) //zero group validation
					{
						groupList.remove(0);
						sectionCount--;
					}
					adapter.notifyDataSetChanged();
					showGroupRequestCount(groupList.size() - sectionCount, true);
					if (groupList.size() == 0) {
						rlNodata.setVisibility(View.VISIBLE);
						llContent.setVisibility(View.GONE);
					}
				}
			}
		}

		/**
		 * Sends the join or refuse request for validation.userId and validation.groupId. Its 401
		 * handling matches the invitation fetch: re-login from saved credentials, then a recursive
		 * retry of this same request.
		 */
		public void getWebserviceDetails() {
			try {
				String url = "";
				if (isValidate) {
					// Accept: a PUT with the group id first and the user id second.
					url = getString(R.string.groupes_url) + "/" + validation.groupId + "/" + getString(R.string.users_url) + "/" + validation.userId + "/" + getString(R.string.join_url_1);
					response = BaseWebService.getInstance().put(url, null);
				} else {
					// Refuse: a DELETE with the user id first and the group id last.
					url = getString(R.string.groupes_url) + "/" + validation.userId + "/" + getString(R.string.joins_url_1) + "/" + validation.groupId;
					response = BaseWebService.getInstance().delete(url);
				}
				switch (response.code) {
				// Nothing is done here on success. All list changes happen in onPostExecute.
				case HttpURLConnection.HTTP_OK:
					break;

				case HttpURLConnection.HTTP_UNAUTHORIZED:
					// Session expired: log in again with the saved credentials, then retry
					if (!PreferenceManager.isSaveLogin(getActivity())) {
						PreferenceManager.setSessionID(null, getActivity());
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						if (PreferenceManager.isFBLogin(mActivity)) {
							url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(url);
						} else {
							url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(url);
						}

						if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) { //503
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);

						} else if (response1.code == HttpURLConnection.HTTP_OK) {//200
							if (!TextUtils.isEmpty(response1.content)) {
								DataParseUtils.saveUserProfileData(response1.content, mActivity);
								getWebserviceDetails();
							}
						} else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN || response1.code == HttpURLConnection.HTTP_NOT_FOUND) { //401 or 404 or 403
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							showToast(response1.content);
						}
					}

					break;

				// Same maintenance handling as in the other tasks.
				case HttpURLConnection.HTTP_UNAVAILABLE:
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;

				default:
					showToast(response.content);
					break;
				}

			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Adapter over groupList that draws two row layouts, headers and group rows. It reuses
	 * recycled views only when the view holder in their tag matches the needed kind.
	 */
	public class GroupeAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		public GroupeAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return groupList.size();
		}

		/**
		 * Returns the position index itself, not the Item. Callers that want the row data must
		 * read groupList directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Item i = groupList.get(position);
			if (i != null) {
				// Type 0 marks a SectionItem header. Every other type is drawn with the invite row
				// layout.
				if (i.getItemType() == 0) {
					final SectionItem si = (SectionItem) i;
					HeaderViewHolder headerViewHolder;
					// A recycled view is reinflated when it holds a row ViewHolder, because a
					// header needs its own layout.
					if (convertView == null || convertView.getTag() instanceof ViewHolder) {
						convertView = inflater.inflate(R.layout.discussion_list_header2, null);
						headerViewHolder = new HeaderViewHolder();
						headerViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.text);
						convertView.setTag(headerViewHolder);
					} else
						headerViewHolder = (HeaderViewHolder) convertView.getTag();

					// Headers get no click or long-click handling, in case a reused view had
					// listeners set.
					convertView.setOnClickListener(null);
					convertView.setOnLongClickListener(null);
					convertView.setLongClickable(false);

					headerViewHolder.tvTitle.setTypeface(helevita_bold);
					headerViewHolder.tvTitle.setText(si.title);

				} else {
					ViewHolder viewHolder;
					// The reverse check from the header case: a recycled header view is never
					// reused for a row.
					if (convertView == null || convertView.getTag() instanceof HeaderViewHolder) {
						convertView = inflater.inflate(R.layout.invite_group_listitem, null);
						viewHolder = new ViewHolder();
						viewHolder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
						viewHolder.tv_group_title = (TextView) convertView.findViewById(R.id.tv_group_title);
						viewHolder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
						viewHolder.share_tv = (TextView) convertView.findViewById(R.id.share_tv);
						viewHolder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
						viewHolder.members_tv = (TextView) convertView.findViewById(R.id.members_tv);
						viewHolder.rl_valider = (RelativeLayout) convertView.findViewById(R.id.rl_valider);
						viewHolder.rl_refuser = (RelativeLayout) convertView.findViewById(R.id.rl_refuser);
						viewHolder.tv_refuser = (TextView) convertView.findViewById(R.id.tv_refuser);
						viewHolder.tv_valider = (TextView) convertView.findViewById(R.id.tv_valider);

						// Fonts are set once, when the view is inflated. Reused views keep them.
						overrideFonts(convertView);
						viewHolder.user_name_tv.setTypeface(helevita_bold);
						viewHolder.tv_refuser.setTypeface(helevita_bold);
						viewHolder.tv_valider.setTypeface(helevita_bold);
						viewHolder.share_tv.setTypeface(helevita_regular);
						viewHolder.desc_tv.setTypeface(helevita_regular);
						viewHolder.members_tv.setTypeface(helevita_regular);
						viewHolder.tv_group_title.setTypeface(helevita_bold);

						convertView.setTag(viewHolder);
					} else
						viewHolder = (ViewHolder) convertView.getTag();

					// Pending access row: the group name is in the top line, and the separate
					// group title line is hidden.
					if (i instanceof MesGroupItem) {
						final MesGroupItem groupItem = (MesGroupItem) i;
						viewHolder.tv_group_title.setVisibility(View.GONE);
						viewHolder.user_name_tv.setVisibility(View.VISIBLE);
						String groupName = groupItem.getGroupName();
						String groupDesc = groupItem.getDesc();
						// An empty name, or the literal text "null", leaves the name view
						// unchanged.
						if (!TextUtils.isEmpty(groupName) && !groupName.equals("null"))
							viewHolder.user_name_tv.setText(groupName);

						if (groupDesc != null) {
							viewHolder.desc_tv.setText(groupDesc);
							viewHolder.desc_tv.setVisibility(View.VISIBLE);
						} else {
							viewHolder.desc_tv.setVisibility(View.GONE);
						}
						// Access values 0, 1 and 2 map to the private, semi-private and public
						// labels. Any other value sets no text.
						if (groupItem.getAccess() == 0) {
							viewHolder.share_tv.setText(getString(R.string.mes_private));
						} else if (groupItem.getAccess() == 1) {
							viewHolder.share_tv.setText(getString(R.string.mes_semi_private));
						} else if (groupItem.getAccess() == 2) {
							viewHolder.share_tv.setText(getString(R.string.mes_public));
						}

						// The member label is singular for exactly 1 and plural above 1. Counts of
						// 0 or below hide it.
						if (groupItem.getNbSubscribers() > 1) {
							viewHolder.members_tv.setVisibility(View.VISIBLE);
							viewHolder.members_tv.setText(groupItem.getNbSubscribers() + " " + getString(R.string.members_plur));
						} else if (groupItem.getNbSubscribers() == 1) {
							viewHolder.members_tv.setVisibility(View.VISIBLE);
							viewHolder.members_tv.setText(groupItem.getNbSubscribers() + " " + getString(R.string.member_single));
						} else {
							viewHolder.members_tv.setVisibility(View.GONE);
						}

						imageLoader.displayImage(groupItem.getPhoto(), viewHolder.profile_image, options);
						// When subscriber access is 1, the accept button is hidden but keeps its
						// space, and the refuse button is relabelled with the annuler_caps string.
						// Other values show both buttons.
						if (groupItem.getSubscriberAccess() == 1) {
							viewHolder.rl_valider.setVisibility(View.INVISIBLE);
							viewHolder.tv_refuser.setText(mActivity.getString(R.string.annuler_caps));
						} else {
							viewHolder.rl_valider.setVisibility(View.VISIBLE);
							viewHolder.tv_refuser.setText(mActivity.getString(R.string.amis_refuser));
						}
						// Listeners are set again on every bind, so a reused view always acts on
						// the current item and the current position.
						viewHolder.rl_valider.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (ConnectivityUtils.isConnected(mActivity))
									new AccpetPenddingGroupsDoInBackground(groupItem, false, position).execute();
								else
									showToastNoNetwork();
							}
						});
						viewHolder.rl_refuser.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (ConnectivityUtils.isConnected(mActivity))
									new AccpetPenddingGroupsDoInBackground(groupItem, true, position).execute();
								else
									showToastNoNetwork();
							}
						});
					} else if (i instanceof GroupValidation) {
						// Validation row: the requesting user's name goes in the top line and the
						// group name in the title line. The description is not used.
						viewHolder.desc_tv.setVisibility(View.GONE);
						viewHolder.tv_group_title.setVisibility(View.VISIBLE);
						final GroupValidation validation = (GroupValidation) i;
						String groupName = validation.userFullname;
						if (!TextUtils.isEmpty(groupName) && !groupName.equals("null")) {
							viewHolder.user_name_tv.setText(validation.userFullname);
							viewHolder.user_name_tv.setVisibility(View.VISIBLE);
						} else
							viewHolder.user_name_tv.setVisibility(View.GONE);

						// The title is hidden when the group name is empty or the literal text
						// "null". It was made visible just above, so a reused view shows it again.
						if (!TextUtils.isEmpty(validation.groupName) && !validation.groupName.equals("null"))
							viewHolder.tv_group_title.setText(validation.groupName);
						else
							viewHolder.tv_group_title.setVisibility(View.GONE);

						if (validation.groupAccess == 0) {
							viewHolder.share_tv.setText(getString(R.string.mes_private));
						} else if (validation.groupAccess == 1) {
							viewHolder.share_tv.setText(getString(R.string.mes_semi_private));
						} else if (validation.groupAccess == 2) {
							viewHolder.share_tv.setText(getString(R.string.mes_public));
						}

						if (validation.groupNbSubscribers > 1) {
							viewHolder.members_tv.setVisibility(View.VISIBLE);
							viewHolder.members_tv.setText(validation.groupNbSubscribers + " " + getString(R.string.members_plur));
						} else if (validation.groupNbSubscribers == 1) {
							viewHolder.members_tv.setVisibility(View.VISIBLE);
							viewHolder.members_tv.setText(validation.groupNbSubscribers + " " + getString(R.string.member_single));
						} else {
							viewHolder.members_tv.setVisibility(View.GONE);
						}

						imageLoader.displayImage(validation.groupPhoto, viewHolder.profile_image, options);

						// Both buttons are made visible again because a reused view may have had
						// the accept button hidden by an access row.
						viewHolder.rl_valider.setVisibility(View.VISIBLE);
						viewHolder.rl_refuser.setVisibility(View.VISIBLE);

						// Both buttons run the same task on this row's validation and position;
						// isValidate chooses the PUT accept or the DELETE refuse.
						viewHolder.rl_valider.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (ConnectivityUtils.isConnected(mActivity))
									new ValidateRefuserDoInBackground(validation, true, position).execute();
								else
									showToastNoNetwork();
							}
						});

						viewHolder.rl_refuser.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (ConnectivityUtils.isConnected(mActivity))
									new ValidateRefuserDoInBackground(validation, false, position).execute();
								else
									showToastNoNetwork();
							}
						});
					}
				}
			}
			return convertView;
		}

		/**
		 * Header view holder. Its type is also the tag that getView checks when reusing views.
		 */
		class HeaderViewHolder {
			TextView tvTitle;
		}

		/**
		 * Row view holder, shared by access rows and validation rows.
		 */
		class ViewHolder {
			TextView user_name_tv, tv_group_title, desc_tv, share_tv, members_tv, tv_refuser, tv_valider;
			ImageView profile_image;
			RelativeLayout rl_valider, rl_refuser;
		}
	}

	/**
	 * List header row. getItemType returning 0 is how the adapter and the counting logic tell it
	 * apart from data rows.
	 */
	class SectionItem implements Item {
		public String title;

		public SectionItem(String title) {
			this.title = title;
		}

		@Override
		public int getItemType() {
			return 0;
		}

	}

	/**
	 * On each resume, the badge is set from the stored GROUP_NOTIFY_COUNT preference, with 0 when
	 * none is saved. Here false is passed as the second argument, unlike the true used after
	 * loading or removing rows.
	 */
	@Override
	public void onResume() {
		super.onResume();
		int notifyCount = PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0, mActivity);
		showGroupRequestCount(notifyCount, false);

	}
}
