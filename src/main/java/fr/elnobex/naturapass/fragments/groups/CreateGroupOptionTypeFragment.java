/*
 * Lets the user choose a group's access level as the step after name and description, then creates
 * or edits the group on a background task. onCreateView reads the name, description, photo and
 * permission flags from the arguments; a parcelable group object, when present, switches the
 * screen into update mode and supplies the group ID, name and description. Each of the three
 * access rows calls submitGroup with 2, 1 or 0, which stores the level and starts
 * UpdateLoungeDoInBackround if a network connection exists. After a 200 reply, update mode goes
 * back and create mode opens the invite step with the new group ID.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.net.Uri;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroupOptionTypeFragment extends CreateGroupBaseFragment {

	private final String TAG = CreateGroupOptionTypeFragment.class.getName();
	private TextView etape_one_tv;
	/**
	 * Access level sent to the server; submitGroup overwrites it before each request with 2 from
	 * the public row, 1 from the semi-private row or 0 from the private row.
	 */
	private int access = 2;
	private String name = "";
	private String description = "";
	private String photo = "";

	/**
	 * Permission flags sent as allow_add, allow_show, allow_add_chat and allow_show_chat when
	 * creating a group; update mode sends the group object's own values instead.
	 */
	private int allow_add_pub = 1;
	private int allow_show_pub = 1;
	private int allow_add_discussion = 1;
	private int allow_show_discussion = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.create_group_step2_layout, container, false);

		if (getArguments() != null) {
			name = getArguments().getString("name");
			description = getArguments().getString("description");

			photo = getArguments().getString("photo");

			// Bundle.getInt returns 0 for a missing key, so when arguments exist but lack a flag
			// it becomes 0 rather than the field default of 1.
			allow_add_pub = getArguments().getInt("allow_add_pub");
			allow_show_pub = getArguments().getInt("allow_show_pub");
			allow_add_discussion = getArguments().getInt("allow_add_discussion");
			allow_show_discussion = getArguments().getInt("allow_show_discussion");

			groupObject = getArguments().getParcelable("groupObject");

			// A passed group object means editing: its name and description replace the values
			// read just above, and isUpdateGroup selects the photo upload and PUT path in the
			// background task.
			if (groupObject != null) {
				groupID = groupObject.getGroupID();
				isUpdateGroup = true;

				name = groupObject.getGroupName();
				description = groupObject.getDesc();
			}
		}

		etape_one_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
		TextView public_tv = (TextView) rootView.findViewById(R.id.public_tv);
		TextView semi_private_tv = (TextView) rootView.findViewById(R.id.semi_private_tv);
		TextView private_tv = (TextView) rootView.findViewById(R.id.private_tv);

		RelativeLayout public_layout = (RelativeLayout) rootView.findViewById(R.id.public_layout);
		RelativeLayout semi_private_layout = (RelativeLayout) rootView.findViewById(R.id.semi_private_layout);
		RelativeLayout private_layout = (RelativeLayout) rootView.findViewById(R.id.private_layout);

		setupViews(rootView, true);

		private_tv.setTypeface(helevita_bold);
		public_tv.setTypeface(helevita_bold);
		semi_private_tv.setTypeface(helevita_bold);
		etape_one_tv.setTypeface(helevita_bold);

		public_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitGroup(2);
			}
		});
		semi_private_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitGroup(1);
			}
		});
		private_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitGroup(0);
			}
		});
		// In this method groupID is set only in update mode, so this choice of header follows
		// whether the group is being edited.
		handleHeaderBotton(rootView, (groupID > 0));

		return rootView;
	}

	/**
	 * Webservice method
	 *
	 * Creates or updates the group in background
	 */
	private class UpdateLoungeDoInBackround extends AsyncTask<Void, String, Void> {
		/**
		 * response holds the main request's reply and is read later by runPostExecute on the UI
		 * thread; response1 holds the re-login reply.
		 */
		WebResponse response, response1;
		JSONObject jsonObj;
		/**
		 * Limits the automatic repeat after a successful re-login to one, so a second 401 does not
		 * start another round.
		 */
		private boolean retried;

		@Override
		protected void onPreExecute() {
			// A fresh response object exists before the request runs, so runPostExecute has
			// something to read even if getWebserviceDetails throws before assigning one.
			response = new WebResponse();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if ((values != null) && (values.length > 0)) {
				showToast(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// The UI work is skipped if the fragment was detached while the request ran, since
			// both steps use the fragment and its activity.
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		/**
		 * Runs on the worker thread. In update mode it first posts the new photo, if any, to the
		 * group's photos endpoint and reports a failure through publishProgress, then sends the
		 * fields as a JSON body with PUT; in create mode it posts one form that includes the
		 * photo. The reply code then decides between caching the result, logging in again, opening
		 * maintenance or showing the server text.
		 */
		public void getWebserviceDetails() {
			try {
				String url = "v2/groupnews";

				if (isUpdateGroup) {
					if (!TextUtils.isEmpty(photo)) {

						url = getString(R.string.groupes_url) + "/" + groupID + "/photos";

						HashMap<String, String> values = new LinkedHashMap<String, String>();
						values.put("group[photo]", CommonMethods.getFileNameBaseOnTime() + "--" + photo);

						response = BaseWebService.getInstance().postFile(url, values);
						if (response.code != 200) {
							publishProgress(getString(R.string.photo_upload_failed));
						}
					}

					// The group URL is rebuilt here because url still points at the photos
					// endpoint when a photo was uploaded.
					url = getString(R.string.groupes_url) + "/" + groupID;

					JSONObject group = new JSONObject();
					JSONObject groupParam = new JSONObject();
					groupParam.put("name", name);
					groupParam.put("description", description);
					groupParam.put("access", access + "");
					// The permissions come from groupObject, not from the allow fields read from
					// the arguments.
					groupParam.put("allow_add", groupObject.getAllowAdd() + "");
					groupParam.put("allow_show", groupObject.getAllowshow() + "");
					groupParam.put("allow_add_chat", groupObject.getAllowAddChat() + "");
					groupParam.put("allow_show_chat", groupObject.getAllowshowChat() + "");
					group.put("group", groupParam);

					response = BaseWebService.getInstance().put(url, group.toString());
				} else {
					HashMap<String, String> values = new LinkedHashMap<String, String>();
					values.put("group[name]", name);
					values.put("group[description]", description);
					values.put("group[access]", String.valueOf(access));

					values.put("group[allow_add]", allow_add_pub + "");
					values.put("group[allow_show]", allow_show_pub + "");
					values.put("group[allow_add_chat]", allow_add_discussion + "");
					values.put("group[allow_show_chat]", allow_show_discussion + "");

					if (!TextUtils.isEmpty(photo)) {
						values.put("group[photo][file]", CommonMethods.getFileNameBaseOnTime() + "--" + photo);
					}
					response = BaseWebService.getInstance().postFile(url, values);
				}

				if (response.code == 200) {
					jsonObj = new JSONObject(response.content);

					CommonCacheDB db = CommonCacheDB.getInstance();

					// On update, groupObject gets the name, description and access that were sent
					// plus the photo the server returned; on create, the server's group replaces
					// groupObject so showStep3 can pass its ID on.
					if (isUpdateGroup) {
						if (jsonObj.has("group")) {
							PreferenceManager.setUpdateGroupInfo(true, mActivity);
							MesGroupItem updatedGroup = DataParseUtils.parseGroupItem(jsonObj.getJSONObject("group"));

							groupObject.setGroupName(name);
							groupObject.setDesc(description);
							groupObject.setAccess(access);
							groupObject.setPhoto(updatedGroup.getPhoto());
						}
					} else {
						PreferenceManager.setUpdateGroupes(true, mActivity);
						jsonObj = new JSONObject(response.content);
						if (jsonObj.has("group")) {
							groupObject = DataParseUtils.parseGroupItem(jsonObj.getJSONObject("group"));

							if (groupObject != null)
								groupID = groupObject.getGroupID();
						}
					}

					// A non-empty sqlite array in the reply goes to the local cache after both
					// create and update.
					if (jsonObj.has("sqlite")) {
						JSONArray sqlite = jsonObj.getJSONArray("sqlite");
						if ((sqlite != null) && (sqlite.length() > 0)) {
							db.updateAllGroup(sqlite);
						}
					}

				} else if (response.code == 401) {

					// Without saved credentials the session is cleared and deConnect runs on the
					// UI thread, since it works on the activity.
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						// With saved credentials the app logs in again, by Facebook ID or by email
						// and password, with a request that carries no session.
						if (PreferenceManager.isFBLogin(mActivity)) {
							url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
									+ PreferenceManager.getFBUserId(mActivity) + "&device="
									+ getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
									+ PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(url);
						} else {
							url = getString(R.string.login_url) + "email="
									+ Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
									+ PreferenceManager.getLoginPassword(mActivity) + "&device="
									+ getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
									+ PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(url);
						}

						// 503 means maintenance: the current activity closes and
						// MaintenanceActivity opens as the only activity of a new task.
						if (response1.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);

						} else {
							if (response1.code == 200) {
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									// After the new profile is stored, the whole request is
									// repeated once; the nested call overwrites response, so
									// runPostExecute sees the repeated result.
									if (!retried) {
										retried = true;
										getWebserviceDetails();
									}
								}

							} else if ((response1.code == 401) || (response1.code == 403) || (response1.code == 404)) {
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {
									public void run() {
										mActivity.deConnect();
									}
								});
							} else {
								showToast(response1.content);
							}
						}
					}
				} else if (response.code == 503) {
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);

				} else {
					// Any other code shows the server's reply body as a toast.
					showToast(response.content);
				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		/**
		 * Make whatever you want to be make on the UI thread
		 */
		public void runPostExecute() {
			try {
				// Only a 200 reply leaves this screen: editing returns to the previous one,
				// creating opens the invite step; any other code keeps the user here.
				if (response.code == 200) {
					if (isUpdateGroup) {
						onBackPress();
					} else {
						showStep3();
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}
	}

	/**
	 * Submit Group
	 * 
	 * @param access the access level of the group
	 */
	private void submitGroup(int access) {
		this.access = access;

		// Offline, no request starts and a no-network toast is shown instead.
		if (InternetConnection.isConnected(mActivity)) {
			// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
			// waiting on the default serial executor.
			new UpdateLoungeDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			CommonMethods.showToastNoNetwork(mActivity);
		}
	}

	/**
	 * Show Step3 fragment
	 */
	private void showStep3() {
		// The invite fragment gets the group ID and a from tag naming this screen; it is added
		// over this one and put on the back stack, so back returns here.
		Bundle args = new Bundle();
		args.putInt("groupID", groupID);
		args.putString("from", "CreateGroupOptionTypeFragment");
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		InviteToGroupFragment fg = new InviteToGroupFragment();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "InviteToGroupFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

}
