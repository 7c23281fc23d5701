/*
 * Shows a member's friend list, or, when the expect_amis argument is false, the same endpoint
 * queried with mutual=1 under the common-title string, each row carrying an add-friend button.
 * onCreate reads the arguments, onCreateView builds the views and image options and starts
 * GetAmisDoInBackround, which fetches the list off the UI thread and then refills the values list
 * that MemberAdapter also holds. Tapping a row's add icon runs AddFriendDoInBackground, which
 * posts a friendship request; once the user confirms the alert, that row is marked as a friend so
 * its button hides. On a 401 both tasks log in again with the saved credentials and retry their
 * request once.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.net.Uri;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MurAmisFragment extends BaseFragment {

	/**
	 * Argument keys; getInstance and onCreate must use the same keys, as they also must for the
	 * literal "from" and "expect_amis" keys.
	 */
	public final static String ID = "member_id";
	public final static String NAME = "member_name";

	private String id, name;
	/**
	 * Origin code from the arguments, -1 when absent; it picks the back button colour and the
	 * add-friend icon, and any value other than the two constants gets the mur style.
	 */
	private int from;

	private RelativeLayout btnBack, rl_content;
	private ExpandableHeightListView lstMurAmis;
	private TextView tvTitle;
	/**
	 * One list shared with the adapter: the fetch task replaces its contents in place, so the
	 * adapter sees new rows after notifyDataSetChanged without being rebuilt.
	 */
	private ArrayList<FriendsList> values;
	/**
	 * True lists all friends; false adds mutual=1 to the request and switches the title string.
	 */
	private boolean isAllAmis;

	private MemberAdapter adapter;
	private DisplayImageOptions options;

	/**
	 * Packs the arguments into a Bundle so they are restored with the fragment; the values are
	 * read back in onCreate, not here.
	 */
	public static MurAmisFragment getInstance(String member_id, String member_name, boolean expect_amis, int from) {
		MurAmisFragment fragment = new MurAmisFragment();
		Bundle args = new Bundle();
		args.putString(MurAmisFragment.ID, member_id);
		args.putString(MurAmisFragment.NAME, member_name);
		args.putInt("from", from);
		args.putBoolean("expect_amis", expect_amis);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments id and name stay null, from becomes -1 and isAllAmis becomes true.
		id = getArguments() != null ? getArguments().getString(ID) : null;
		name = getArguments() != null ? getArguments().getString(NAME) : null;
		from = getArguments() != null ? getArguments().getInt("from", -1) : -1;
		isAllAmis = getArguments() != null ? getArguments().getBoolean("expect_amis", true) : true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.mur_amis, container, false);

		btnBack 		= (RelativeLayout) rootView.findViewById(R.id.btn_back);
		rl_content 		= (RelativeLayout) rootView.findViewById(R.id.rl_content);
		lstMurAmis 		= (ExpandableHeightListView) rootView.findViewById(R.id.lst_amis);
		tvTitle 		= (TextView) rootView.findViewById(R.id.pub_un_msg);

		lstMurAmis.setExpanded(false);

		// Content stays hidden until runPostExecute receives a 200 with at least one friend, so an
		// empty or failed load never shows an empty list.
		rl_content.setVisibility(View.GONE);

		String member_name = name.toUpperCase(Locale.getDefault());
		tvTitle.setText((isAllAmis) ? mActivity.getResources().getString(R.string.pub_amis_title, member_name) : mActivity.getResources().getString(R.string.pub_amis_common_title, member_name));

		// 101: opened from groups, 102: opened from chasse
		switch (from) {
			case NPConstants.FROM_GROUP:
				btnBack.setBackgroundColor(mActivity.getResources().getColor(R.color.group_blue));
				break;
			case NPConstants.FROM_CHASSE:
				btnBack.setBackgroundColor(mActivity.getResources().getColor(R.color.chasse_actionbar));
				break;
			default:
				btnBack.setBackgroundColor(mActivity.getResources().getColor(R.color.mur_green));
				break;
		}

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPress();
			}
		});

		// Corner radius is half the avatar dimension, so a square image is drawn as a circle; for
		// an 80 px image the radius is 40.
		RoundedBitmapDisplayer roundedDisplayer = new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2);
		options = new DisplayImageOptions.Builder()
				.displayer(roundedDisplayer)
				.showImageOnLoading(R.drawable.avatar_circle)
				.showImageForEmptyUri(R.drawable.avatar_circle)
				.showImageOnFail(R.drawable.avatar_circle)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// Created before the adapter so both hold the same list reference.
		values = new ArrayList<FriendsList>();

		adapter = new MemberAdapter(mActivity, values);
		lstMurAmis.setAdapter(adapter);

		setupViews(rootView, true);

		tvTitle.setTypeface(helevita_bold);

		// When offline no request is made, a toast is shown and the content area stays hidden.
		if (ConnectivityUtils.isConnected(mActivity)) {
			// The thread pool executor lets this task run alongside other AsyncTasks instead of
			// queuing behind them on the default serial executor.
			new GetAmisDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showToastNoNetwork();
		}

		return rootView;
	}

	/**
	 * Binds each FriendsList to a row with a round avatar, the full name and an add-friend button
	 * shown only for non-friends.
	 */
	public class MemberAdapter extends ArrayAdapter<FriendsList> {
		private Context context;
		private ArrayList<FriendsList> values;

		public MemberAdapter(Context context, ArrayList<FriendsList> values) {
			// The resource id is -1 because getView inflates its own row layout and never uses the
			// ArrayAdapter default.
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are inflated only when no recycled view is offered; the ViewHolder kept in the
			// tag avoids repeated findViewById calls on reuse.
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.mur_amis_row, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				viewHolder.rlAmis = (RelativeLayout) convertView.findViewById(R.id.rl_amis);
				viewHolder.ivAdd = (ImageView) convertView.findViewById(R.id.add_icon);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Final so the click listener below captures this row's item rather than the position.
			final FriendsList obs = values.get(position);

			// The profile picture path is appended to the base image URL; the loading, empty and
			// failure cases all show the circle avatar placeholder.
			imageLoader.displayImage(BaseWebService.getBaseImageUrl() + obs.getProfilepicture(), viewHolder.ivIcon, options);
			viewHolder.tvTitle.setText(obs.getFullname());

			viewHolder.rlAmis.setVisibility((obs.isfriendship()) ? View.GONE : View.VISIBLE);
			// Runs after the friendship check, so the current user's own row always hides the
			// button, even when isfriendship is false.
			if (obs.getId().equals(PreferenceManager.getUserId(context))) {
				viewHolder.rlAmis.setVisibility(View.GONE);
			}

			switch (from) {
				case NPConstants.FROM_GROUP:
					viewHolder.ivAdd.setImageResource(R.drawable.group_ic_add_friend);
					break;
				case NPConstants.FROM_CHASSE:
					viewHolder.ivAdd.setImageResource(R.drawable.chasse_ic_add_friend);
					break;
				default:
					viewHolder.ivAdd.setImageResource(R.drawable.mur_ic_amis_add_friend);
					break;
			}

			// Set on every bind so a recycled row always sends the request for the friend it now
			// shows.
			viewHolder.ivAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap while offline does nothing and shows no message.
					if(ConnectivityUtils.isConnected(mActivity)){
						new AddFriendDoInBackground(obs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			});

			return convertView;
		}

		class ViewHolder {
			ImageView ivIcon, ivAdd;
			TextView tvTitle;
			RelativeLayout rlAmis;
		}

	}

	/**
	 * Loads the friend list; network and parsing happen in doInBackground, list updates only in
	 * onPostExecute on the UI thread.
	 */
	private class GetAmisDoInBackround extends AsyncTask<Void, Void, Void> {
		private boolean showLoading;
		/**
		 * Filled on the background thread and copied into values only on the UI thread, so the
		 * adapter's list is never changed off that thread.
		 */
		private ArrayList<FriendsList> tmpFriends;
		private WebResponse response, response1;
		private JSONObject jsonObj;
		private Intent intent;
		/**
		 * Limits re-login retries to one, so a server that keeps answering 401 cannot cause
		 * endless recursion.
		 */
		private boolean retried;

		public GetAmisDoInBackround(boolean showLoading) {
			this.showLoading = showLoading;
		}

		@Override
		protected void onPreExecute() {
			if (showLoading) {
				showProgressDialog(true);
			}
			tmpFriends = new ArrayList<FriendsList>();
			response = new WebResponse();
			// Preset to 400 so that, if the request throws before a response is stored,
			// runPostExecute sees a non-200 code and leaves the list alone.
			response.code = 400;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skips UI work when the fragment is no longer attached, since resources and views may
			// be unavailable then.
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			try {
				// For id "42" and isAllAmis false the URL is "v2/users/42/friends?mutual=1"; with
				// isAllAmis true it ends at "/friends".
				String url = "v2/users/" + id + "/friends" + (isAllAmis ? "" : "?mutual=1");
				response = BaseWebService.getInstance().get(url);
				switch (response.code) {
					case 200:
						if (!TextUtils.isEmpty(response.content)) {

							// Expects an object with a "friends" array; entries for which
							// parseFriendsList returns null are skipped, not added.
							JSONArray jArr = new JSONObject(response.content).getJSONArray("friends");
							for (int i = 0; i < jArr.length(); i++) {
								JSONObject objFriend = jArr.getJSONObject(i);
								FriendsList friend = DataParseUtils.parseFriendsList(objFriend);
								if (friend != null) {
									tmpFriends.add(friend);
								}
							}
						}
						break;
					case 401:
						// With saved credentials the session is renewed through the Facebook login
						// URL or the email login URL, depending on how the user signed in.
						if (PreferenceManager.isSaveLogin(mActivity)) {
							if (PreferenceManager.isFBLogin(mActivity)) {
								String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
										+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							} else {
								String url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
										+ PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							}
						} else {
							// Without saved credentials the session is cleared and deConnect runs
							// on the UI thread, because this code runs on the background thread.
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
							break;
						}

						// The outcome of the re-login decides what follows: 503 opens maintenance,
						// 200 saves the profile and retries, 401, 403 or 404 log out, anything
						// else shows the server message.
						if (response1.code == 503) {
							mActivity.finish();
							// Finishes the activity and starts MaintenanceActivity with NEW_TASK
							// and CLEAR_TASK, so the back stack is cleared.
							intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else if (response1.code == 200) {
							if (!TextUtils.isEmpty(response1.content)) {
								DataParseUtils.saveUserProfileData(response1.content, mActivity);
								if (!retried) {
									retried = true;
									// The recursive call overwrites response and appends to
									// tmpFriends, so runPostExecute reflects the retried request,
									// not the 401.
									getWebserviceDetails();
								}
							}
						} else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							showToast(response1.content);
						}
						break;
					case 503:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					// For the service's no-connection code the response content is shown as a
					// toast; other codes fall to default and are ignored.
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

		public void runPostExecute() {
			// Only a 200 changes the screen; an empty 200 hides the content but keeps any earlier
			// entries in values.
			if (response.code == 200) {
				if (tmpFriends != null && tmpFriends.size() > 0) {
					values.clear();
					values.addAll(tmpFriends);
					adapter.notifyDataSetChanged();
					rl_content.setVisibility(View.VISIBLE);
				} else {
					rl_content.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Sends a friendship request for one row's FriendsList and, on success, asks the user to
	 * confirm before updating that row.
	 */
	public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {
		WebResponse response, response1;
		JSONObject jsonObj, jsonobj;
		FriendsList friend;
		private boolean retried;

		public AddFriendDoInBackground(FriendsList friend) {
			this.friend = friend;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				showDetails();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			try {
				// Built from string resources around the friend's id, in the form
				// users/{id}/friendship/ask under those resource values.
				String url = getString(R.string.users_url) + "/" + friend.getId() + "/" + getString(R.string.friendship_url) + "/"
						+ getString(R.string.ask_url);
				JSONObject data = new JSONObject();
				// The request body is the JSON object {"type":"1"}.
				data.put("type", "1");
				response = BaseWebService.getInstance().post(url, data.toString());
				switch (response.code) {
					case 200:
						break;
					case 401:
						if (PreferenceManager.isSaveLogin(mActivity)) {
							if (PreferenceManager.isFBLogin(mActivity)) {
								String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
										+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							} else {
								String url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
										+ PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							}
						} else {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
							break;
						}

						if (response1.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else if (response1.code == 200) {
							if (!TextUtils.isEmpty(response1.content)) {
								DataParseUtils.saveUserProfileData(response1.content, mActivity);
								if (!retried) {
									retried = true;
									getWebserviceDetails();
								}
							}
						} else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							showToast(response1.content);
						}
						break;
					case 503:
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					// Unlike the list task, any other code shows the response content as a toast.
					default:
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
		}

		/**
		 * Shows the alert only for a 200; since it cannot be cancelled, the OK button is the only
		 * way to close it.
		 */
		public void showDetails() {
			if (response.code == 200) {
				if (response.code == 200) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(getResources().getString(R.string.app_name));
					builder.setMessage(getResources().getString(R.string.add_friend_alert));
					builder.setCancelable(false);
					builder.setPositiveButton(getResources().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The flag changes only when OK is pressed; notifyDataSetChanged then
							// rebinds the rows, and getView hides this row's add button.
							friend.setIsfriendship(true);
							adapter.notifyDataSetChanged();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}
	}

}
