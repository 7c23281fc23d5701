/*
 * Edits one person's participation comment for a hunt and sends it to the server. onCreateView
 * reads the member, hunt and participation value from the fragment arguments and fills the form.
 * The "suivant" button starts UpdateParticipateDoInBackground, which reads the fields set here on
 * a background thread and sends a PUT. On a 401 it logs in again with the stored credentials and
 * repeats the PUT once. Only a 200 reaches showDetails, which raises refresh flags and pops two
 * screens.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

import java.net.URLEncoder;

public class ModificationParticipateStep2 extends BaseFragment {

	/**
	 * Taken from the arguments and sent unchanged as the "participation" field of the PUT body.
	 */
	private int mParticipation;

	private RelativeLayout btn_cancel, btn_back, btn_suivant, owner_layout;

	private EditText comment_tv;

	private MesLounges lounges;

	private String memberID = "";

	private DisplayImageOptions avatarOptions;

	/**
	 * Stays -1 when the argument is absent. The value -1 changes the title, skips the avatar and
	 * sends the PUT to the "notmembers" path instead of "subscribers".
	 */
	int MemberAccess = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.modify_participate_step2_layout, container, false);

		comment_tv = (EditText) rootView.findViewById(R.id.comment_tv);
		btn_cancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
		btn_back = (RelativeLayout) rootView.findViewById(R.id.btn_previous);
		btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
		owner_layout = (RelativeLayout) rootView.findViewById(R.id.owner_layout);

		ImageView owner_avatar = (ImageView) rootView.findViewById(R.id.owner_avatar);
		TextView owner_name = (TextView) rootView.findViewById(R.id.owner_name);

		TextView title_name = (TextView) rootView.findViewById(R.id.etape_title_tv);

		ImageView img_crow = (ImageView) rootView.findViewById(R.id.img_crow);

		boolean MemberAdmin = false;

		// The same circular placeholder covers loading, empty URI and failure. RGB_565 stores two
		// bytes per pixel instead of four, since avatars need no alpha.
		avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// With no arguments, lounges stays null, so the buttons get no listeners below, and
		// MemberAdmin stays false, so the crown is hidden.
		if (getArguments() != null) {
			lounges = getArguments().getParcelable("chasseObject");
			mParticipation = getArguments().getInt("Participation");
			memberID = getArguments().getString("MemberID");
			String MemberName = getArguments().getString("MemberName");
			String comment = getArguments().getString("Comment");
			String MemberPhoto = getArguments().getString("MemberPhoto");
			MemberAdmin = getArguments().getBoolean("MemberAdmin", false);
			MemberAccess = getArguments().getInt("MemberAccess", -1);

			if (MemberAccess == -1) {

				title_name.setText(R.string.modify_non_member);
			} else {
				imageLoader.displayImage(BaseWebService.getBaseImageUrl() + MemberPhoto, owner_avatar, avatarOptions);
			}
			// A null or empty comment leaves the EditText as the layout defines it.
			if (!TextUtils.isEmpty(comment)) {
				comment_tv.setText(comment);
			}
			owner_name.setText(MemberName);
		}

		if (MemberAdmin) {
			img_crow.setVisibility(View.VISIBLE);
		} else {
			img_crow.setVisibility(View.GONE);
		}

		// The buttons only work when a hunt was passed, because the request URL is built from its
		// lounge id.
		if (lounges != null) {
			btn_suivant.setSelected(true);
			btn_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPress();

				}
			});
			btn_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mActivity.returnToLevel(4);
				}
			});
			btn_suivant.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The thread pool executor keeps this request from waiting behind other
					// AsyncTasks on the default serial executor.
					new UpdateParticipateDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}
			});
		}
		setupViews(rootView, true);
		title_name.setTypeface(helevita_bold);

		return rootView;
	}

	/**
	 * Runs the update off the UI thread. onPreExecute shows progress, doInBackground calls the
	 * network code, and onPostExecute hides progress and acts only on a 200.
	 */
	private class UpdateParticipateDoInBackground extends AsyncTask<Void, Void, Void> {

		private WebResponse response;
		private WebResponse response1;
		private Intent intent;
		/**
		 * Caps the re-login path at one repeat of the PUT, so a session that keeps failing cannot
		 * recurse without end.
		 */
		private boolean retried;

		public UpdateParticipateDoInBackground() {
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// Preset to 400 so that, if getWebserviceDetails throws before assigning response,
			// showDetails sees a non-200 and stays on this screen.
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			showProgressDialog(false);
			showDetails();
		}

		/**
		 * Runs on the background thread. It may call itself once after a re-login, and that call
		 * overwrites response with the second PUT's result.
		 */
		public void getWebserviceDetails() {
			try {

				JSONObject json = new JSONObject();
				json.put("participation", mParticipation);
				json.put("content", comment_tv.getText().toString().trim());

				if (MemberAccess == -1) {
					String url = "v2/hunts/" + lounges.getLoungeId() + "/notmembers/" + memberID + "/participationcomment";

					response = BaseWebService.getInstance().put(url, json.toString());

				} else {
					String url = "v2/hunts/" + lounges.getLoungeId() + "/subscribers/" + memberID + "/participationcomment";

					response = BaseWebService.getInstance().put(url, json.toString());
				}

				// A 200 needs nothing here. The UI work for success happens later in showDetails
				// on the main thread.
				switch (response.code) {
					case 200:
						break;
					// 503 closes the current activity and starts the maintenance screen in a fresh
					// task with the old one cleared.
					case 503:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					case 401:
						// Without a saved login there is nothing to log in again with: the session
						// is cleared and deConnect runs on the UI thread, because this code is on
						// a worker thread.
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							// The saved login is replayed either by Facebook id or by email and
							// password. The email and password are URL-encoded as UTF-8, and the
							// device token and name are appended in both cases.
							if (PreferenceManager.isFBLogin(mActivity)) {
								String url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url);
							} else {
								String url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

								response1 = BaseWebService.getInstance().getWithoutSession(url);
							}

							if (response1.code == 503) {
								mActivity.finish();
								intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);

							} else if (response1.code == 200) {
								// Example: the PUT returns 401, the login returns 200 with a body,
								// the profile is saved, retried becomes true and the PUT is sent
								// again. If that returns 200, response.code is 200 and showDetails
								// proceeds. If it returns 401 again, a second login happens but no
								// third PUT, and response stays 401.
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
									@Override
									public void run() {
										mActivity.deConnect();
									}
								});
							} else {
								// Any other login result only shows the server's message, and
								// response keeps the original 401.
								showToast(response1.content);
							}
						}

						break;
					default:
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

		public void showDetails() {
			try {
				// The two saved flags are set for other screens to read. The two back presses
				// leave both this step and the step before it.
				if (response.code == 200) {
					PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
					PreferenceManager.setSubscriberParticipationUpdated(true, mActivity);
					onBackPress();
					onBackPress();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
