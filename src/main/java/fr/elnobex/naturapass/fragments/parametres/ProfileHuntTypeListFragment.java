/*
 * Shows a profile settings screen with two entries, each opening ProfileHuntTypeFragment with a
 * different "from" value, and refreshes the connected user's profile in the background. The
 * refresh runs when the view is built, and again on resume whenever the "profile_refresh"
 * preference flag is set. GetUserInfoDoInBackground requests "v2/user/connected" off the UI
 * thread. On a 401 it either disconnects or logs in again with stored Facebook or email
 * credentials, then retries. A final 200 reply is saved as profile data in onPostExecute. The four
 * callParam overrides return to MyProfileListFragment and push a settings screen over it.
 */
package fr.elnobex.naturapass.fragments.parametres;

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
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

public class ProfileHuntTypeListFragment extends ParamBaseFragment {

	private final String TAG = this.getClass().getName();
	private View rootView;
	private TextView etape_title_tv;
	private RelativeLayout my_info_layout, my_photo_layout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.profile_hunt_types_list, container, false);
		setupMenuBar(rootView,5);

		etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
		my_info_layout = (RelativeLayout) rootView.findViewById(R.id.my_info_layout);
		my_photo_layout = (RelativeLayout) rootView.findViewById(R.id.my_photo_layout);

		my_info_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showMyHuntType(NPConstants.FROM_HUNT_PRACTISE);
			}
		});

		my_photo_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showMyHuntType(NPConstants.FROM_HUNT_LIKED);

			}
		});

		setupViews(rootView, true);
		etape_title_tv.setTypeface(helevita_bold);
		// The first load is skipped when offline, and nothing here retries it later; only onResume
		// can start another load.
		if(ConnectivityUtils.isConnected(mActivity)){
			new GetUserInfoDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return rootView;
	}



	@Override
	public void onResume() {
		super.onResume();
		// The flag is removed before the connectivity check, so one set flag causes at most one
		// reload attempt, even when offline.
		boolean isReresh = PreferenceUtils.getBoolean("profile_refresh", false,mActivity);
		if(isReresh){
			PreferenceUtils.remove("profile_refresh", mActivity);
			if(ConnectivityUtils.isConnected(mActivity)){
				new GetUserInfoDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * The fragment is added over content_frame rather than replacing it. The unnamed back stack
	 * entry makes Back pop it and show this list again. Here the "from" argument is either
	 * FROM_HUNT_PRACTISE or FROM_HUNT_LIKED.
	 */
	protected void showMyHuntType(int type) {
		Bundle args = new Bundle();
		args.putInt("from", type);
		ProfileHuntTypeFragment fg = new ProfileHuntTypeFragment();
		fg.setArguments(args);

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "ProfileHuntTypeFragment");
		ft.addToBackStack(null);
		ft.commit();
		
	}

	@Override
	protected void callParamEmail() {
		super.callParamEmail();
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralEmailFragment fg = new GeneralEmailFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg,"GeneralEmailFragment");
		ft.addToBackStack("GeneralEmailFragment");
		ft.commit();
	}

	@Override
	protected void callParamSmartphone() {
		super.callParamSmartphone();
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg,"GeneralSmartPhoneFragment");
		ft.addToBackStack("GeneralSmartPhoneFragment");
		ft.commit();
	}
	
	@Override
	protected void callParamAddress() {
		super.callParamAddress();
		
		mActivity.returnFragmentByName("MyProfileListFragment");
		
		ParamFavoriteFragment fg = new ParamFavoriteFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg,"ParamFavoriteFragment");
		ft.addToBackStack("ParamFavoriteFragment");
		ft.commit();
	}
	
	@Override
	protected void callParamPublication() {
		super.callParamPublication();
		
		mActivity.returnFragmentByName("MyProfileListFragment");
		
		ParamPublicationFragment fg = new ParamPublicationFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg,"ParamPublicationFragment");
		ft.addToBackStack(null);  
        ft.commit();
	}
	
	/**
	 * The fields are written in doInBackground and read in onPostExecute, which AsyncTask runs
	 * afterwards on the UI thread. response1 holds the re-login reply, and reloggedIn lets a
	 * successful re-login repeat the request only once.
	 */
	private class GetUserInfoDoInBackground extends AsyncTask<Void, Void, Void> {
		WebResponse response, response1;
		boolean reloggedIn = false;

		@Override
		protected void onPreExecute() {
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
		protected void onPostExecute(Void unused) {
			runPostExecute();
		}

		public void getWebserviceDetails() {

			try {

				String url = "v2/user/connected";

				response = BaseWebService.getInstance().get(url);

				// A 200 is left in response for runPostExecute to save. A 401 means the session
				// was rejected. A 503 opens the maintenance screen. Any other code shows the
				// server's content as a toast.
				switch (response.code) {
				case 200:
					break;
				case 401:

					// Without a saved login the session id is cleared, and deConnect is posted to
					// the UI thread because this code runs on the worker thread.
					if (PreferenceManager.isSaveLogin(mActivity) == false) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mActivity.deConnect();

							}
						});
					} else {
						String urlLogin = null;

						// The login request is rebuilt from stored data. The Facebook path sends
						// the stored Facebook id; the email path sends the URL-encoded user name
						// and the password. Both also send the device token and device name.
						if (PreferenceManager.isFBLogin(mActivity) == true) {
							urlLogin = getString(R.string.getUserFacebookLoginAction_url)
									+ "facebookid="
									+ PreferenceManager.getFBUserId(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(urlLogin);
						} else {
							urlLogin = getString(R.string.login_url)
									+ "email="
									+ Uri.encode(PreferenceManager.getLoginUserName(mActivity))
									+ "&password="
									+ PreferenceManager.getLoginPassword(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(urlLogin);
						}

						if (response1.code == 503) {

							// Maintenance during re-login ends this activity and starts
							// MaintenanceActivity in a cleared task, as the 503 case below does.
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);

							return;
						} else if (response1.code == 200) {
							// Trace: the first call gets 401, re-login gets 200, reloggedIn
							// becomes true, and the method recurses. If the second call also gets
							// 401, re-login runs again without recursing. So at most two requests
							// reach v2/user/connected, and response keeps the last reply.
							if (!TextUtils.isEmpty(response1.content) && !reloggedIn) {
								reloggedIn = true;
								DataParseUtils.saveUserProfileData(response1.content, mActivity);
								getWebserviceDetails();
							}
						} else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
							// A rejected re-login clears the session and disconnects, as the
							// no-saved-login case does.
							PreferenceManager.setSessionID(null, mActivity);

							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mActivity.deConnect();

								}
							});
						} else {
							// An unexpected re-login code shows the server content and stops.
							showToast(response1.content);
							return;
						}

					}
					break;

				case 503:
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);

					return;

				default:
					showToast(response.content);
					return;
				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		/**
		 * Runs on the UI thread. Only a final reply with code 200 and a non-empty body is saved;
		 * any exception is logged.
		 */
		public void runPostExecute() {
			try {
				if (response.code == 200) {
					if (!TextUtils.isEmpty(response.content)) {
						DataParseUtils.saveUserProfileData(response.content, mActivity);
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}
	}

}
