/*
 * Records whether a fictitious participant attends a chasse and sends it to the server.
 * onCreateView reads the chasse id and the names passed from step 1. Each of the three answer
 * buttons sets mParticipation and starts UpdateParticipateDoInBackground. The task shows a
 * progress dialog and posts a JSON body to the lounge's notmembers URL off the UI thread. It
 * handles an expired session, maintenance and error codes, and after a 200 it flags the member
 * list for refresh and calls onBackPress twice.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Checkbox Yes No Maybe
 */
public class CreateParticipantFictifStep2 extends CreateChasseBaseFragment {

	private TextView participate_tv, perhap_participate_tv, non_participate_tv;
	private RelativeLayout participate_layout,  perhap_participate, non_participate_layout;
	/**
	 * Written on the UI thread by a button click just before the task starts, then read in
	 * doInBackground.
	 */
	private int mParticipation = 0;
	private String firstname, lastname, comment;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.create_participant_fictif_step2, container, false);

		participate_tv = (TextView) rootView.findViewById(R.id.participate_tv);
		perhap_participate_tv = (TextView) rootView.findViewById(R.id.perhap_participate_tv);
		non_participate_tv = (TextView) rootView.findViewById(R.id.non_participate_tv);
		participate_layout = (RelativeLayout) rootView.findViewById(R.id.participate_layout);
		perhap_participate = (RelativeLayout) rootView.findViewById(R.id.perhap_participate);
		non_participate_layout = (RelativeLayout) rootView.findViewById(R.id.non_participate_layout);

		if (getArguments() != null) {
			// No default is given here, so a missing chasseID reads as 0.
			loungeID = getArguments().getInt("chasseID");
			firstname = getArguments().getString("firstname");
			lastname = getArguments().getString("lastname");
			comment = getArguments().getString("comment");
		}

		// participation: 0 = no, 1 = yes, 2 = maybe
		non_participate_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mParticipation = 0;
				showNextStep();
			}
		});

		participate_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mParticipation = 1;
				showNextStep();
			}
		});

		perhap_participate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mParticipation = 2;
				showNextStep();
			}
		});

		setupViews(rootView, true);
		
		return rootView;
	}

	private void showNextStep() {
		UpdateParticipateDoInBackground mUpdateParticipateDoInBackground = new UpdateParticipateDoInBackground();
		// Each click creates and starts a new task, and the thread pool executor lets several run
		// at once.
		mUpdateParticipateDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Sends the participation of the fictitious participant to the server
	 */
	private class UpdateParticipateDoInBackground extends AsyncTask<Void, Void, Void> {

		private WebResponse response;
		private Intent intent;
		private WebResponse response1;
		/**
		 * Limits the re-login path to a single repeat of the request per task.
		 */
		private boolean retried;

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// Presetting 400 means that if the request throws before response is reassigned,
			// showDetails sees a non-200 code and stays on this screen.
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				getWebserviceDetails();
			} catch (Exception ex) {
				Logger.e(getClass().getName(), "", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread before the dialog is hidden, so the navigation in showDetails
			// happens first.
			showDetails();
			showProgressDialog(false);
		}

		public void getWebserviceDetails() {
			try {
				JSONObject json = new JSONObject();
				json.put("participation", mParticipation);
				json.put("firstname", firstname);
				json.put("lastname", lastname);
				json.put("publicComment", comment);
				json.put("privateComment", "");

				// For example, loungeID 42 posts to lounges_url followed by "/42/notmembers".
				String url = getString(R.string.lounges_url) + "/" + loungeID + "/notmembers";

				response = BaseWebService.getInstance().post(url, json.toString());
				switch (response.code) {
					// A 200 needs no work here; showDetails acts on it in onPostExecute.
					case 200:
	
						break;
					case 401:
						// Without a saved login, a 401 clears the session ID, and deConnect is
						// posted to the UI thread because this code runs in the background.
						if (!PreferenceManager.isSaveLogin(mActivity)) {
	
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
	
						} else {
							// Session expired: log in again with the saved credentials
							if (PreferenceManager.isFBLogin(mActivity)) {
								// Facebook accounts log in again with the Facebook id and device
								// token; other accounts use the stored email and password.
								String url1;
								url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) +
										"&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							} else {
								String url1;
								// The credentials are URL-encoded as UTF-8, so characters such as
								// & or + do not split the query string.
								url1 = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") +
										"&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							}
							// A 503 from the login call leads to the maintenance screen, the same
							// as a 503 from the main request.
							if (response1.code == 503) {
								mActivity.finish();
								intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (response1.code == 200) {
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									// After the profile is saved, the post is repeated once by
									// recursion, and the recursive call reassigns response, so
									// showDetails sees the retried result.
									if (!retried) {
										retried = true;
										getWebserviceDetails();
									}
								}
							} else {
								// These login failures are handled like a 401 without a saved
								// login: the session is cleared and the user is disconnected.
								if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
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
						break;
					case 503:
						// Finishes the activity and starts MaintenanceActivity in a new task that
						// clears the existing one.
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					default:
						// Any other code shows the server's response content as a toast.
						showToast(response.content);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void showDetails() {
			try {
				// Only a 200 sets the refresh flag and goes back twice, the same double back as
				// onCancelClick.
				if (response.code == 200) {
					PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
					onBackPress();
					onBackPress();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCancelClick() {
		onBackPress();
		onBackPress();
	}
}
