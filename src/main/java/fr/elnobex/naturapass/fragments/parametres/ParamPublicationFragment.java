/*
 * Settings screen where the user picks a default publication sharing level from a spinner and
 * turns visibility to friends on or off with a switch. Each change is sent to the server with a
 * PUT from a background AsyncTask. On a 401 the task either disconnects or logs in again with
 * stored Facebook or email credentials and retries once; on a 503 it opens the maintenance screen.
 * A successful change is saved to preferences, and a failed one puts the control back to the
 * stored value. The share, isInit and isVisibleFriend fields are shared between the UI listeners
 * and the tasks, and the remaining overrides swap this screen for other settings fragments.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.fragments.mur.SettingBlacklistFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

public class ParamPublicationFragment extends ParamBaseFragment {

    private Spinner mSpinner;
    private String[] values;
    /**
     * Sharing level sent to the server; values handled here are 0, 1 and 3. Spinner position 0
     * writes 1 and position 1 writes 3; after a failed request it is reloaded from preferences.
     */
    private int share = 0;
    /**
     * True while the next onItemSelected callback must be ignored: at first layout, and again just
     * before runPostExecute moves the spinner back itself.
     */
    private boolean isInit = true;
    private RelativeLayout rl_blacklist;
    private TextView tvTitle;
    private SwitchButton tgVisibleFriend;
    /**
     * Last visibility state the server accepted. The switch listener compares against it, the task
     * sends its inverse, and it flips only after a 200 response.
     */
    boolean isVisibleFriend ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.param_publication_layout,
                container, false);

        setupMenuBar(rootView, 1);
        rl_blacklist = (RelativeLayout) rootView.findViewById(R.id.rl_blacklist);
        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        mSpinner = (Spinner) rootView.findViewById(R.id.spinnerstate);
        tgVisibleFriend = (SwitchButton) rootView.findViewById(R.id.amis_switch);
        // Reads the stored default sharing level and copies it as text into the publication share
        // option; for example, 3 is stored as "3".
        share = PreferenceManager.getDefaultSharing(mActivity);
        PreferenceManager.setPublicationSettingShareOption(share + "",
				mActivity);
        setupViews(rootView, true);

        values = mActivity.getResources().getStringArray(
                R.array.publication_spinner_display);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity,
                android.R.layout.simple_spinner_item, values);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);

        // Share values 0 and 1 map to the first entry, 3 to the second
        if (share == 0 || share == 1) {

            mSpinner.setSelection(0);
        } else if (share == 3) {

            // Any other stored value, such as 2, selects nothing here, so the spinner keeps its
            // default first position.
            mSpinner.setSelection(1);
        }

        // Setting the adapter fires one selection callback, which isInit swallows. Each later user
        // pick maps the position to a share level and starts a request.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                // Ignore the selection fired while the spinner is first set up
                if (isInit) {
                    isInit = false;
                } else {
                    if (position == 0) {
                        share = 1;
                    } else if (position == 1) {
                        share = 3;
                    }
                    // share is written before the task starts because the task reads the field
                    // from its background thread instead of taking a parameter.
                    new ShareDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Opens the blacklist screen on top of content_frame, with a back stack entry so Back
        // returns to this screen.
        rl_blacklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingBlacklistFragment fg = new SettingBlacklistFragment();
                FragmentTransaction ft = mActivity.getSupportFragmentManager()
                        .beginTransaction();
                ft.add(R.id.content_frame, fg, "ParamBlacklistFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // Defaults to false when the key has never been saved.
        isVisibleFriend = PreferenceUtils.getBoolean("st_pub_visible_friend",false,mActivity);
        // Set before the listener is attached, so restoring the saved state does not trigger a
        // request.
        tgVisibleFriend.setChecked(isVisibleFriend);
        tgVisibleFriend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Returns early when the switch already matches the confirmed state. This also
                // absorbs the setChecked(isVisibleFriend) calls made by runPostExecute. Example:
                // the flag is false and the user turns the switch on, so true != false and a
                // request starts. If it fails, setChecked(false) fires with false == false and
                // stops here.
                if (isChecked == isVisibleFriend) {
                    return;
                }
                new VisibleAmisDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        tvTitle.setTypeface(helevita_bold);

        return rootView;
    }

    /**
     * Sends the current share value to the parameters endpoint and keeps the spinner consistent
     * with the result.
     */
    private class ShareDoInBackground extends
            AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private JSONObject jsonObj;
        private Intent intent;
        private WebResponse response1;
        private boolean reloggedIn = false;

        @Override
        protected void onPreExecute() {

            // Preset to 400 so that if the PUT throws before response is reassigned,
            // runPostExecute treats the change as failed and reverts the spinner.
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                getWebserviceDetails();
            } catch (Exception e) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Logger.e(getClass().getName(), "", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the progress dialog on the UI thread, then saves or reverts depending on the
            // final response code.
            showProgressDialog(false);
            runPostExecute();
        }

        /**
         * doInBackground code
         */
        public void getWebserviceDetails() {

            try {
                // The endpoint is the users path and the parameters path, both string resources,
                // joined by "/".
                String url = getString(R.string.users_url)
                        + "/" + getString(R.string.parameters_url);

                // The request body nests as {"parameters":{"publication_sharing":{"share":N}}},
                // for example share 3 for spinner position 1.
                JSONObject data = new JSONObject();

                JSONObject parameters = new JSONObject();

                JSONObject publication_sharing = new JSONObject();

                publication_sharing.put("share", share);

                parameters.put("publication_sharing", publication_sharing);

                data.put("parameters", parameters);

                response = BaseWebService.getInstance().put(url, data.toString());

                switch (response.code) {
                    case 200:

                        break;
                    case 401:
                        // Without saved credentials the session is cleared and the user is
                        // disconnected. deConnect runs through runOnUiThread because this code
                        // runs on the background thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null,
                                    mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Saved credentials: logs in again without a session, through the
                            // Facebook action when that login type is stored, or otherwise with
                            // the email and password.
                            String url1;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url1 = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(url1);

                            } else {
                                // Only the email goes through Uri.encode; the other values are
                                // appended as stored.
                                url1 = getString(R.string.login_url)
                                        + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }

                            // Server in maintenance: this activity is finished and the maintenance
                            // activity starts as the root of a new task.
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity,
                                        MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                // Retries the PUT once after saving the new profile data;
                                // reloggedIn stops a second recursion. The retry overwrites
                                // response, so runPostExecute sees the retry's code. A 200 with
                                // empty content does not retry, and response stays 401, so the
                                // spinner is reverted.
                                if (!TextUtils.isEmpty(response1.content) && !reloggedIn) {
                                    reloggedIn = true;
                                    DataParseUtils.saveUserProfileData(
                                            response1.content, mActivity);
                                    // If the retry returns 401 again, this branch logs in once
                                    // more, but because reloggedIn is now true it does not recurse
                                    // again, so the 401 stands.
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401
                                    || response1.code == 403
                                    || response1.code == 404) {
                                PreferenceManager.setSessionID(null,
                                        mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Any other login status shows the server's reply content to the
                                // user.
                                showToast(response1.content);
                            }

                        }

                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity,
                                MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Every status other than 200, 401 and 503 shows the response content, and
                        // runPostExecute then reverts the spinner.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }


        /**
         * On 200 the sent level becomes the stored default. Otherwise share is reloaded from
         * preferences and the spinner is put back. Example: stored 1, user picks position 1 (share
         * 3), server answers 500. share becomes 1, which maps to position 0; the current position
         * is 1, so isInit is set and setSelection(0) fires a callback that is swallowed.
         */
        public void runPostExecute() {

            try {
                if (response.code == 200) {
                    PreferenceManager.setDefaultSharing(
                            share, mActivity);
                } else {
                    share = PreferenceManager.getDefaultSharing(mActivity);
                    // Maps a share level to a spinner position: 3 becomes 1, and every other value
                    // (0, 1, ...) becomes 0. The selection is changed only when it differs, so
                    // isInit is not left set with no callback to clear it.
                    if (mSpinner.getSelectedItemPosition() != (share == 3 ? 1 : 0)) {
                        isInit = true;
                        mSpinner.setSelection(share == 3 ? 1 : 0);
                    }
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        // Returns the activity to level 2 after the base class's handling.
        mActivity.returnToLevel(2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        // Returns to level 2 before adding the filter screen, so the filter sits on top of that
        // level.
        mActivity.returnToLevel(2);
        FilterFragment fg = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callParamProfile() {
        super.callParamProfile();
        // Pops this screen first, so the profile list replaces it instead of stacking over it.
        onBackPress();
        MyProfileListFragment fg = new MyProfileListFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, "MyProfileListFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        // Same pop-then-add pattern, but the back stack entry is named after the fragment tag.
        onBackPress();
        GeneralEmailFragment fg = new GeneralEmailFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, "GeneralEmailFragment");
        ft.addToBackStack("GeneralEmailFragment");
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        // Pops this screen, then adds the smartphone settings under a named back stack entry.
        onBackPress();
        GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, "GeneralSmartPhoneFragment");
        ft.addToBackStack("GeneralSmartPhoneFragment");
        ft.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        // Pops this screen, then adds the favorites screen under a named back stack entry.
        onBackPress();

        ParamFavoriteFragment fg = new ParamFavoriteFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, "ParamFavoriteFragment");
        ft.addToBackStack("ParamFavoriteFragment");
        ft.commit();
    }

    /**
     * Sends the opposite of the confirmed friend-visibility state and, when the server accepts it,
     * makes that the new state.
     */
    private class VisibleAmisDoInBackground extends
            AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private JSONObject jsonObj;
        private Intent intent;
        private WebResponse response1;
        private boolean reloggedIn = false;

        @Override
        protected void onPreExecute() {

            // Preset to 400 so a PUT that throws leaves a failure code, and runPostExecute resets
            // the switch.
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                getWebserviceDetails();
            } catch (Exception e) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Logger.e(getClass().getName(), "", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showProgressDialog(false);
            runPostExecute();
        }

        /**
         * doInBackground code
         */
        public void getWebserviceDetails() {

            try {
                // A fixed relative path, unlike the share task, which builds its URL from string
                // resources.
                String url = "v2/user/parameters/friends";
                JSONObject data = new JSONObject();
                // Computed from the confirmed flag, not from the switch position, so the body is
                // {"friend":0} when currently visible and {"friend":1} otherwise.
                int on_off = isVisibleFriend ? 0  //current state is on then set off
                                             : 1; //current state is off then set on
                data.put("friend",on_off);

                response = BaseWebService.getInstance().put(url, data.toString());

                switch (response.code) {
                    case 200:

                        break;
                    case 401:
                        // Same handling as the share task: clear the session and disconnect on the
                        // UI thread when no login is saved.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null,
                                    mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String url1 ;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url1 = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(url1);

                            } else {
                                // Email login path: only the email goes through Uri.encode.
                                url1 = getString(R.string.login_url)
                                        + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1  = BaseWebService.getInstance().getWithoutSession(url1);
                            }
                            // Here only 503 and a usable 200 act on the login reply. Any other
                            // code does nothing, response keeps 401, and the switch is reset in
                            // runPostExecute.
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity,
                                        MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200
                                    && !TextUtils.isEmpty(response1.content) && !reloggedIn) {
                                reloggedIn = true;
                                DataParseUtils.saveUserProfileData(
                                        response1.content, mActivity);
                                getWebserviceDetails();
                            }

                        }

                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity,
                                MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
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


        /**
         * Runs on the UI thread after the request, so it can update the switch and the saved
         * preference directly.
         */
        public void runPostExecute() {

            try {
                if (response.code == 200) {
                    // On success the flag flips, the switch is set to match, and the value is
                    // saved under the same key onCreateView reads.
                    isVisibleFriend =!isVisibleFriend ;
                    tgVisibleFriend.setChecked(isVisibleFriend);
                    PreferenceUtils.saveBoolean("st_pub_visible_friend", isVisibleFriend, mActivity);
                }else{
                    // On failure the switch goes back to the confirmed state; the listener sees
                    // equality and sends nothing.
                    tgVisibleFriend.setChecked(isVisibleFriend);

                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

}
