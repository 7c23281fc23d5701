/*
 * Lets the user invite people to a hunt by email: it collects addresses and a message, checks that
 * neither is blank and that the network is up, then posts both in a background task to the hunt's
 * invite-mail endpoint. The hunt id comes from the "chasseID" argument into the inherited
 * loungeID. When the server answers 401, the task either logs the user out or logs in again with
 * the saved credentials and sends once more. The task writes its response field on the background
 * thread, and onPostExecute reads it to show a success alert only for a 200 answer whose JSON has
 * success true.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

import java.net.URLEncoder;

public class ChasseInviteNonMemberFragment extends CreateChasseBaseFragment {


    private TextView envoyer_tv;
    private EditText emails_edt, message_edt;
    private LinearLayout layout_send;
    /**
     * Origin tag from the "from" argument; it keeps its empty default when the fragment has no
     * arguments.
     */
    private String from = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_invite_non_member_layout, container, false);

        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView etape_desc_tv = (TextView) rootView.findViewById(R.id.etape_desc_tv);

        envoyer_tv = (TextView) rootView.findViewById(R.id.envoyer_tv);
        emails_edt = (EditText) rootView.findViewById(R.id.emails_edt);
        message_edt = (EditText) rootView.findViewById(R.id.message_edt);

        layout_send = (LinearLayout) rootView.findViewById(R.id.layout_send);

        if (getArguments() != null) {
            // Defaults to 0 when "chasseID" is absent, and then the header is set up with the
            // loungeID > 0 flag false.
            loungeID = getArguments().getInt("chasseID", 0);
            from = getArguments().getString("from");
        }

        // Puts the send row into the selected state, which any state-list drawables on it can
        // react to.
        layout_send.setSelected(true);

        layout_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                executeInviteByEmail();

            }
        });


        // Common interfaces
        handleHeaderBotton(rootView, loungeID > 0);
        setupViews(rootView, true);

        envoyer_tv.setTypeface(helevita_bold);
        etape_title_tv.setTypeface(helevita_bold);


        return rootView;
    }

    /**
     * Execute invite by mail
     */
    private void executeInviteByEmail() {
        // Both fields are trimmed before the check, so input made only of spaces counts as empty
        // and blocks sending.
        if (this.emails_edt.getText().toString().trim().length() == 0
                || this.message_edt.getText().toString().trim().length() == 0) {
            CommonMethods.showAlertMessage(getActivity(), R.string.app_name,
                    R.string.enter_all_fields, false);
        } else {
            if (InternetConnection.isConnected(getActivity())) {
                // Running on THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks
                // instead of waiting in the default serial queue.
                new InviteToGroupByMailDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                CommonMethods.showAlertNoNetwork(getActivity(), false);
            }
        }
    }

    /**
     * Holds the last server response as a field so that doInBackground can fill it and
     * onPostExecute can read it on the UI thread.
     */
    private class InviteToGroupByMailDoInBackround extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObj;
        WebResponse response;
        WebResponse loginResponse;
        /**
         * Per task instance, this limits the log-in-and-resend path to a single extra attempt, so
         * a second 401 cannot recurse again.
         */
        private boolean retried;

        public InviteToGroupByMailDoInBackround() {

        }

        @Override
        protected void onPreExecute() {
            // Gives response a fresh object before the request runs, so runPostExecute still has
            // an object to read if the post never happens or throws.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                // Any failure is only printed; the user sees no alert from this path.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the request ran; in that case no alert is
            // shown and the progress dialog is not hidden here.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        /**
         * Send the invitation mail, logging in again when the session has expired
         */
        public void getWebserviceDetails() {
            // getString and the field reads need an attached fragment, so a detached one skips the
            // request entirely.
            if (!isAdded())
                return;
            try {
                // Built as lounges_url/<id>/invites_url/lounge_invite_mail_url; for example,
                // loungeID 42 puts "/42/" between the first two parts.
                final String urlStr = getString(R.string.lounges_url) + "/" + loungeID + "/"
                        + getString(R.string.invites_url) + "/" + getString(R.string.lounge_invite_mail_url);

                JSONObject data = new JSONObject();
                // The address field is sent as one trimmed string under "to", without being split,
                // next to the message under "body".
                data.put("to", emails_edt.getText().toString().trim());
                data.put("body", message_edt.getText().toString().trim());
                response = BaseWebService.getInstance().post(urlStr, data.toString());

                switch (response.code) {
                    case 200:
                        // Leaves response in place for runPostExecute to check.
                        return;

                    case 401:
                        // Without a saved login the session is dropped; deConnect is posted to the
                        // UI thread because this method runs on the background thread.
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String deviceToken = PreferenceManager.getDeviceToken(mActivity);
                            String deviceName = PreferenceManager.getDeviceName(mActivity);
                            String urlLogin = "";
                            // A Facebook account logs in again by its Facebook id. Otherwise the
                            // stored email and password are sent, each URL-encoded as UTF-8.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                urlLogin = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + deviceToken + "&authorized=1&name="
                                        + deviceName;
                                loginResponse = BaseWebService.getInstance().getWithoutSession(urlLogin);
                            } else {
                                urlLogin = getString(R.string.login_url) + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device="
                                        + getString(R.string.android) + "&identifier=" + deviceToken + "&authorized=1&name="
                                        + deviceName;
                                loginResponse = BaseWebService.getInstance().getWithoutSession(urlLogin);
                            }

                            if (loginResponse.code == 503) {
                                // A 503 during re-login closes the current activity and starts
                                // MaintenanceActivity with CLEAR_TASK|NEW_TASK, so it becomes the
                                // only screen in the task.
                                mActivity.finish();
                                Intent iNotifyMaintenance = new Intent(mActivity, MaintenanceActivity.class);
                                iNotifyMaintenance.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(iNotifyMaintenance);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    // Stores the new login data, then repeats the post once. The
                                    // recursive call overwrites response, so runPostExecute
                                    // reports the result of the second attempt.
                                    DataParseUtils.saveUserProfileData(loginResponse.content,
                                            ChasseInviteNonMemberFragment.this.mActivity);
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403
                                    || loginResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Any other login status shows the server's text as a toast.
                                showToast(loginResponse.content);
                            }
                        }
                        return;

                    case 503:
                        mActivity.finish();
                        Intent iNotifyMaintenance = new Intent(mActivity, MaintenanceActivity.class);
                        iNotifyMaintenance.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(iNotifyMaintenance);
                        break;

                    default:
                        // Any other status for the invite shows the server's body as a toast.
                        showToast(response.content);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the success alert only for code 200 with "success": true. A non-JSON body or a
         * missing key shows nothing, and parse errors are only printed.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    final JSONObject object = new JSONObject(response.content);
                    if (object.has("success") && object.getBoolean("success")) {
                        CommonMethods.showAlertMessage(getActivity(), R.string.app_name,
                                R.string.invitation_bravo, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


}
