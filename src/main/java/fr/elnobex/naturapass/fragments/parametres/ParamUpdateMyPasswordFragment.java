/*
 * Lets the user change their password from a settings screen. A click on the submit layout checks
 * the three fields, then an AsyncTask posts the old, new and confirmation values to
 * v2/users/changepasswords and reacts to the status code. The click listener stores the field text
 * in instance fields that the background task reads later, so the listener must run before the
 * task. A 401 triggers one re-login from the saved credentials and a retry, a 503 opens the
 * maintenance screen, and a 200 shows a dialog that clears the fields and goes back. The menu
 * overrides open sibling settings fragments on top of MyProfileListFragment.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.net.Uri;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

public class ParamUpdateMyPasswordFragment extends ParamBaseFragment {

	private TextView top_title_txt;
	private String old_password;
	private String new_password;
	private String conform_password;
	private EditText new_password_ediText;
	private EditText confirm_password_ediText;
	private EditText old_password_ediText;
	private RelativeLayout layout_publier;
	private LinearLayout password_layout;

	private final String TAG = ParamUpdateMyPasswordFragment.class.getName();
	boolean isPasswordChanged = false;
	
	public ParamUpdateMyPasswordFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.edit_password_layout, container, false);

		setupMenuBar(rootView, 5);

		top_title_txt = (TextView) rootView.findViewById(R.id.edit_title_tv);

        old_password_ediText = (EditText) rootView.findViewById(R.id.old_password_ediText);
        new_password_ediText = (EditText) rootView.findViewById(R.id.new_password_ediText);
        confirm_password_ediText = (EditText) rootView.findViewById(R.id.confirm_password_ediText);
        
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        password_layout = (LinearLayout) rootView.findViewById(R.id.password_layout);

		// Keeps this fragment instance, and with it the password fields, across configuration
		// changes such as rotation.
		setRetainInstance(true);

		layout_publier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The texts are copied into fields because postData reads them later on a
				// background thread instead of reading the EditTexts.
				old_password = old_password_ediText.getText().toString();
				new_password = new_password_ediText.getText().toString();
				conform_password = confirm_password_ediText.getText().toString();
				// Checks run in order and stop at the first failure, so only one toast appears;
				// with an empty old password and mismatched new values, only the old-password
				// message is shown.
				if (TextUtils.isEmpty(old_password)) {
					showToast(getString(R.string.observation_require, getString(R.string.old_password_text)));
				} else if (TextUtils.isEmpty(new_password)) {
					showToast(getString(R.string.observation_require, getString(R.string.new_password_text)));
				} else if (TextUtils.isEmpty(conform_password)) {
					showToast(getString(R.string.observation_require, getString(R.string.conform_password_text)));
				} else if(!new_password.equals(conform_password)){
					showToast(getString(R.string.wrong_password_alert));
				} else {
                    // Reached only when all three values are non-empty and the new password equals
                    // the confirmation.
                    updateProfile();
				}
			}	
		});
        setupViews(rootView,true);
        top_title_txt.setTypeface(helevita_bold);
		return rootView;
	}

    public void updateProfile(){
        // Without a connection no task is created and only the no-network toast is shown.
        if(InternetConnection.isConnected(mActivity))
        {
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
            // AsyncTasks on the serial default executor.
            new UpdateProfileDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            showToastNoNetwork();
        }
    }
    
	/**
	 * Sends the password change to the web service and shows a confirmation on success.
	 */
	class UpdateProfileDoInBackgrd extends AsyncTask<Void, Void, Void>
	{
		/**
		 * response holds the change-password result that runPostExecute reads on the UI thread;
		 * loginResponse holds the result of the re-login request.
		 */
		WebResponse response,loginResponse;
		/**
		 * Limits the 401 handling to a single re-login and retry per task.
		 */
		boolean reloggedIn = false;
		
		@Override
  		protected void onPreExecute() 
  		{
			showProgressDialog(true);
			// A fresh object means runPostExecute never reads null, even when postData throws
			// before the post returns.
			response = new WebResponse();
  		}
		
		
		@Override
		protected Void doInBackground(Void... unused)
		{
			try {
				postData();
			} catch (Exception e) {
                Logger.e(TAG, "", e);
			}
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void unused)
		{
			showProgressDialog(false);
			// Runs on the UI thread after the progress dialog is hidden.
			runPostExecute();
		}
		
		// check session expire
		public void postData(){
			try {
				String url = "v2/users/changepasswords";
				JSONObject jsonPut = new JSONObject();
				JSONObject userParam = new JSONObject();
				JSONObject password = new JSONObject();
				
				// After the click-listener checks all three values are non-empty, so this branch
				// always runs on that path; if it were skipped the body would be "{}".
				if( new_password.length()!=0 || old_password.length()!=0 || conform_password.length()!=0 ){
					
					isPasswordChanged = true;
					

					String encOldPassword = old_password;
					String encNewPassword = new_password;
					String encConformPassword = conform_password;

					// Each non-empty value gets the password_key string resource as a prefix and
					// is then passed through LoginActivity.encryptPassword; an empty value would
					// be sent unchanged.
					if (old_password.length()!=0) {
						encOldPassword = getString(R.string.password_key) + old_password;
						encOldPassword = LoginActivity.encryptPassword(encOldPassword);
					}

					if (new_password.length()!=0) {
						encNewPassword = getString(R.string.password_key) + new_password;
						encNewPassword = LoginActivity.encryptPassword(encNewPassword);
					}

					if (conform_password.length()!=0) {
						encConformPassword = getString(R.string.password_key) + conform_password;
						encConformPassword = LoginActivity.encryptPassword(encConformPassword);
					}
					
					// Resulting body:
					// {"user":{"new":{"first":new,"second":confirmation},"current_password":old}}.
					password.put("first", encNewPassword);
					password.put("second", encConformPassword);
					
					userParam.put("new", password);
					userParam.put("current_password", encOldPassword);
					
					jsonPut.put("user", userParam);
				}

				// Replaces the placeholder from onPreExecute; on a retry, the second attempt's
				// response replaces it again.
				response = BaseWebService.getInstance().post(url, jsonPut.toString());

				switch (response.code) {
				case 200:
					break;
				case 503:
					// Finishes the current activity and starts MaintenanceActivity with NEW_TASK
					// and CLEAR_TASK, which leaves it alone in a new task.
					mActivity.finish();
					final Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				case 401:
					// /check whether login has been saved or not
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null,mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});

					} else {
						// login has been saved
						// call login web service to get new session id

						if (PreferenceManager.isFBLogin(mActivity)) {
							// The query string is built by concatenation; in these URLs only the
							// email is passed through Uri.encode.
							String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" 
									+ PreferenceManager.getFBUserId(mActivity)
									+ "&device=" + getString(R.string.android)
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1" + "&name="
									+ PreferenceManager.getDeviceName(mActivity);

							loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);

						} else {
							String loginUrl = getString(R.string.login_url) + "email="
									+ Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
									+ PreferenceManager.getLoginPassword(mActivity) + "&device="
									+ getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1" + "&name="
									+ PreferenceManager.getDeviceName(mActivity);

							loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);

						}
						if (loginResponse.code == 503) {
							mActivity.finish();
							final Intent intent2 = new Intent(mActivity,MaintenanceActivity.class);
							intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent2);
						} else if (loginResponse.code == 200) {
							// On the first successful re-login the profile data is saved and
							// postData runs again. If that retry also gets a 401, reloggedIn stops
							// further retries and response keeps the 401, so no success dialog
							// appears.
							if (!reloggedIn) {
								reloggedIn = true;
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								postData();
							}
						}else{
							// Any re-login status other than 200 or 503 clears the session and
							// disconnects, the same as having no saved login.
							PreferenceManager.setSessionID(null,mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						}

					}
					break;
				default:
					// For any other status the server's response content is shown as a toast.
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
                Logger.e(TAG, "", e);
			}
		}
		
		public void runPostExecute() {
			try {
				// The dialog appears only for 200; all other statuses were already handled in
				// postData.
				if (response.code == 200) {

					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(mActivity.getResources().getString(R.string.app_name));
					builder.setMessage(getResources().getString(R.string.info_update_success));
					builder.setCancelable(true);
					builder.setPositiveButton(mActivity.getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Pressing OK clears all three fields before dismissing the
									// dialog and leaving the screen.
									old_password_ediText.setText("");
									new_password_ediText.setText("");
									confirm_password_ediText.setText("");
									dialog.dismiss();
									onBackPress();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();

				}
			} catch (Exception e) {
                Logger.e(TAG, "", e);
			}
		}
	}

	@Override
	protected void callParamEmail() {
		super.callParamEmail();
		
		// Each menu override first returns to MyProfileListFragment. It then adds the target
		// fragment over it with a named back-stack entry, so Back returns to the profile list.
		mActivity.returnFragmentByName("MyProfileListFragment");

		GeneralEmailFragment fg = new GeneralEmailFragment();

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "GeneralEmailFragment");
		ft.addToBackStack("GeneralEmailFragment");

		ft.commit();
	}
	
	@Override
	protected void callParamSmartphone() {

		super.callParamSmartphone();
		
		mActivity.returnFragmentByName("MyProfileListFragment");

		GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "GeneralSmartPhoneFragment");
		ft.addToBackStack("GeneralSmartPhoneFragment");

		ft.commit();

	}
	
	@Override
	protected void callParamAddress() {

		super.callParamAddress();
		
		mActivity.returnFragmentByName("MyProfileListFragment");

		ParamFavoriteFragment fg = new ParamFavoriteFragment();

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "ParamFavoriteFragment");
		ft.addToBackStack("ParamFavoriteFragment");

		ft.commit();

	}
	
	@Override
	protected void callParamPublication() {

		super.callParamPublication();
		
		mActivity.returnFragmentByName("MyProfileListFragment");

		ParamPublicationFragment fg = new ParamPublicationFragment();

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "ParamPublicationFragment");
		// Unlike the other overrides, this back-stack entry has a null name, so it cannot be
		// popped by name.
		ft.addToBackStack(null);

		ft.commit();
	}

}
