/*
 * Sends a group invitation by e-mail to addresses typed by the user, together with a message.
 * onCreateView reads the group id and origin ("from") from the arguments, colours and wires the
 * send bar, and sets the header button for creation versus edit. executeInviteByEmail checks both
 * fields and connectivity before starting InviteToGroupByMailDoInBackround. That task POSTs the
 * mail and, on a 401 with saved login, logs in again and repeats the request once. onPostExecute
 * shows a success alert only when the answer is 200 and its JSON has "success" true.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.net.Uri;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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

/**
 * Invites people who are not members of the app to the group, by e-mail. Opened from
 * InviteToGroupFragment with "objectID" (the group) and "from".
 */
public class CreateGroupInviteNonMemberFragment extends CreateGroupBaseFragment {

    private EditText emails_edt, message_edt;
    /**
     * Name of the opening screen; kept non-null so the equalsIgnoreCase checks cannot throw.
     */
    private String from = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hunts' form, in the group colour.
        View rootView = inflater.inflate(R.layout.create_chasse_invite_non_member_layout, container, false);

        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView envoyer_tv = (TextView) rootView.findViewById(R.id.envoyer_tv);
        emails_edt = (EditText) rootView.findViewById(R.id.emails_edt);
        message_edt = (EditText) rootView.findViewById(R.id.message_edt);
        LinearLayout layout_send = (LinearLayout) rootView.findViewById(R.id.layout_send);

        if (getArguments() != null) {
            // groupID comes from CreateGroupBaseFragment; it is 0 when the argument is missing.
            groupID = getArguments().getInt("objectID", 0);
            from = getArguments().getString("from");
        }
        if (from == null)
            from = "";

        layout_send.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        // The selected state and the group colour show the send bar as active.
        layout_send.setSelected(true);
        layout_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeInviteByEmail();
            }
        });

        // As in InviteToGroupFragment: the creation flow cancels the creation, any other flow is an edit.
        handleHeaderBotton(rootView, !from.equalsIgnoreCase("CreateGroupOptionTypeFragment"));
        setupViews(rootView, true);

        envoyer_tv.setTypeface(helevita_bold);
        etape_title_tv.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Inside the creation flow the base class cancel runs; from any other screen this one only
     * goes back.
     */
    @Override
    protected void onCancelClick() {
        if (from.equalsIgnoreCase("CreateGroupOptionTypeFragment"))
            super.onCancelClick();
        else
            onBackPress();
    }

    private void executeInviteByEmail() {
        // Both the addresses and the message need non-blank text; input of only spaces counts as
        // empty.
        if (emails_edt.getText().toString().trim().length() == 0
                || message_edt.getText().toString().trim().length() == 0) {
            CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.enter_all_fields, false);
        } else if (InternetConnection.isConnected(getActivity())) {
            new InviteToGroupByMailDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showAlertNoNetwork(getActivity(), false);
        }
    }

    private class InviteToGroupByMailDoInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        /**
         * Guards the re-login so that a second 401 after logging in again ends without another
         * try.
         */
        boolean reloginDone = false;
        WebResponse loginResponse;

        @Override
        protected void onPreExecute() {
            // A fresh WebResponse keeps runPostExecute from reading null if the request throws
            // before response is assigned.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                // Shows the result before closing the progress dialog; both steps are skipped when
                // the fragment is detached.
                runPostExecute();
                showProgressDialog(false);
            }
        }

        /**
         * Sends the invitation mail, logging in again when the session has expired
         */
        public void getWebserviceDetails() {
            // getString and the activity need an attached fragment; returning early leaves
            // response as set in onPreExecute.
            if (!isAdded())
                return;
            try {
                // The URL joins the groups path, the group id, the invites path and the mail path,
                // all taken from string resources.
                String urlStr = getString(R.string.groupes_url) + "/" + groupID + "/"
                        + getString(R.string.invites_url) + "/" + getString(R.string.lounge_invite_mail_url);

                // Body shape: {"email":{"to":…,"subject":"Invitation","body":…}}; "to" holds the
                // typed addresses as one string.
                JSONObject email = new JSONObject();
                email.put("to", emails_edt.getText().toString().trim());
                email.put("subject", "Invitation");
                email.put("body", message_edt.getText().toString().trim());
                JSONObject data = new JSONObject();
                data.put("email", email);
                response = BaseWebService.getInstance().post(urlStr, data.toString());

                switch (response.code) {
                    case 200:
                        // Success is judged later, in runPostExecute, from the JSON body.
                        return;

                    case 401:
                        // Without saved login there is no way to authenticate again, so the
                        // session is cleared and the user is disconnected on the UI thread.
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String did = PreferenceManager.getDeviceToken(mActivity);
                            String os = PreferenceManager.getDeviceName(mActivity);
                            String urlLogin;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                urlLogin = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + did + "&authorized=1&name="
                                        + os;
                            } else {
                                urlLogin = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + did + "&authorized=1&name="
                                        + os;
                            }
                            // Logs in without a session; the result code selects the branch below.
                            loginResponse = BaseWebService.getInstance().getWithoutSession(urlLogin);

                            if (loginResponse.code == 503) {
                                showMaintenance();
                            } else if (loginResponse.code == 200) {
                                // Only the first successful re-login stores the profile and
                                // repeats the POST; the repeat replaces response, which
                                // runPostExecute then reads.
                                if (!TextUtils.isEmpty(loginResponse.content) && !reloginDone) {
                                    reloginDone = true;
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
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
                                showToast(loginResponse.content);
                            }
                        }
                        // Returns instead of falling through, so the 401 body is never shown as a
                        // toast.
                        return;

                    case 503:
                        showMaintenance();
                        break;

                    default:
                        showToast(response.content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Parses the 200 body; a missing or false "success" shows nothing, and content that is not
         * JSON is caught and only printed.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    JSONObject object = new JSONObject(response.content);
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

    /**
     * Closes the current activity and starts MaintenanceActivity as a new task with the old stack
     * cleared.
     */
    private void showMaintenance() {
        mActivity.finish();
        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
