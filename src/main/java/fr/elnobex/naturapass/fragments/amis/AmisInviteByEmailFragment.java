/*
 * Lets the user write an invitation message for a set of email addresses and posts both to the
 * server's invitation endpoint. onCreateView reads the addresses from the "emails" argument, shows
 * the keyboard and wires the text field and the next button. A click starts
 * InviteFriendDoInBackround, which posts in the background. On a 401 it logs in again with the
 * stored credentials and reposts once, and on a 503 it opens the maintenance screen. Back on the
 * UI thread, a reply with success true pushes AmisInviteEmailSuccess with the same addresses.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class AmisInviteByEmailFragment extends AmisBaseFragment {

    private View rootView;
    private TextView intro_tv, title_tv;
    private RelativeLayout btn_suivant;
    /**
     * Address string taken from the "emails" argument; it stays "" when the fragment has no
     * arguments, and is sent as is in the JSON body and passed on to the success screen.
     */
    private String selected_val = "";
    private EditText invite_text_ediitext;
    private InputMethodManager imm;
    /**
     * Trimmed message captured at click time; the background post reads the edit text again
     * instead of this field.
     */
    private String textBody;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.invitebyemail_layout, null);

        setupMenuBar(rootView, AMIS_ADD);

        invite_text_ediitext = (EditText) rootView.findViewById(R.id.invite_text_ediitext);
        intro_tv = (TextView) rootView.findViewById(R.id.intro_tv);
        title_tv = (TextView) rootView.findViewById(R.id.title_tv);
        btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        // The button starts unselected because the field starts empty; the selected state is only
        // visual, since the click handler checks the text itself.
        btn_suivant.setSelected(false);

        if (getArguments() != null) {
            selected_val = getArguments().getString("emails");
        }

        imm = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open on entry, together with the focus request below, so the
        // user can type at once.
        imm.toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0);

        invite_text_ediitext.requestFocus();

        invite_text_ediitext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input counts as empty: "   " trims to length 0 and leaves the
                // button unselected.
                if (s.toString().trim().length() > 0) {
                    btn_suivant.setSelected(true);
                } else {
                    btn_suivant.setSelected(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btn_suivant.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                textBody = invite_text_ediitext.getText().toString().trim();
                // Clicking with empty or blank text does nothing, even though the listener is
                // always attached.
                if (!TextUtils.isEmpty(textBody)) {
                    if (InternetConnection
                            .isConnected(mActivity)) {
                        // THREAD_POOL_EXECUTOR runs this task in parallel instead of queueing it
                        // behind other AsyncTasks on the default serial executor.
                        new InviteFriendDoInBackround()
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                    }
                }
            }
        });

        setupViews(rootView, true);
        title_tv.setTypeface(helevita_bold);

        showRequestCount();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showSuccessResult() {

        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        AmisInviteEmailSuccess fg = new AmisInviteEmailSuccess();
        Bundle args = new Bundle();
        // The success screen splits this string on ";" to list one address per line.
        args.putString("emails", selected_val);
        fg.setArguments(args);
        // add (not replace) keeps this fragment underneath, and addToBackStack lets Back return to
        // it.
        ft.add(R.id.content_frame, fg,
                "AmisInviteEmailSuccess");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callAmisFragment() {
        super.callAmisFragment();
        FragmentManager manager = mActivity.getSupportFragmentManager();
        int fragmentCount = manager.getBackStackEntryCount();
        // Hands the activity the back-stack entry count minus one; for example, 3 entries gives
        // level 2.
        mActivity.returnToLevel(fragmentCount - 1);
    }

    @Override
    protected void callAmisAcceptFragment() {
        FragmentManager manager = mActivity.getSupportFragmentManager();
        int fragmentCount = manager.getBackStackEntryCount();
        mActivity.returnToLevel(fragmentCount - 1);
        // After unwinding the same way as callAmisFragment, it pushes the accept-invitation screen
        // on top as a new back-stack entry.
        AmisAcceptInvitationFragment fg = new AmisAcceptInvitationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg,
                "AmisAcceptInvitationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }


    private class InviteFriendDoInBackround extends
            AsyncTask<Void, Void, Void> {

        /**
         * response holds the invitation post's reply, which runPostExecute reads on the UI thread;
         * response1 holds only the reply to the re-login request.
         */
        WebResponse response, response1;
        /**
         * Caps the re-login-and-repost path at one repost, so a server that keeps answering 401
         * cannot cause endless recursion.
         */
        private boolean retried;

        @Override
        protected void onPreExecute() {
            // A fresh WebResponse gives runPostExecute an object to read even if the post throws
            // before assigning response.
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
            // Skips all UI work if the fragment was detached while the request ran, so no dialog
            // or transaction touches a dead fragment.
            if (isAdded()) {
                runPostExecute();
                // The dialog is hidden after runPostExecute in every case, because runPostExecute
                // catches its own exceptions.
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {

            if (isAdded()) {
                try {

                    // Endpoint is users_url, then "/", then invitation_url.
                    String url = getString(R.string.users_url) + "/"
                            + getString(R.string.invitation_url);
                    JSONObject data = new JSONObject();
                    data.put("emails", selected_val);
                    // The message is read again from the edit text here, on the background thread.
                    data.put("body", invite_text_ediitext.getText().toString().trim());
                    response = BaseWebService.getInstance().post(url, data.toString());
                    // The label lets the nested re-login branch leave the whole switch with break
                    // details.
                    details:
                    switch (response.code) {
                        // A 200 needs nothing here; the reply body is checked later in
                        // runPostExecute.
                        case 200:

                            break;

                        case 401:
                            // Without a saved login nothing can be replayed, so the session is
                            // cleared and deConnect runs on the UI thread.
                            if (!PreferenceManager
                                    .isSaveLogin(mActivity)) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity
                                        .runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                mActivity.deConnect();
                                            }
                                        });
                                break;
                            } else {
                                // Session expired: log in again with the saved credentials, then retry
                                if (PreferenceManager
                                        .isFBLogin(mActivity)) {
                                    // Facebook accounts log in again by their stored Facebook id,
                                    // device token and device name.
                                    String url1 = getString(R.string.getUserFacebookLoginAction_url)
                                            + "facebookid="
                                            + PreferenceManager
                                            .getFBUserId(mActivity)
                                            + "&device="
                                            + getString(R.string.android)
                                            + "&identifier="
                                            + PreferenceManager
                                            .getDeviceToken(mActivity)
                                            + "&authorized=1&name="
                                            + PreferenceManager
                                            .getDeviceName(mActivity);
                                    response1 = BaseWebService
                                            .getInstance()
                                            .getWithoutSession(url1);

                                } else {

                                    // Email accounts log in again with the stored user name and
                                    // password, each URL-encoded as UTF-8.
                                    String url1 = getString(R.string.login_url)
                                            + "email="
                                            + URLEncoder.encode(PreferenceManager
                                            .getLoginUserName(mActivity), "UTF-8")
                                            + "&password="
                                            + URLEncoder.encode(PreferenceManager
                                            .getLoginPassword(mActivity), "UTF-8")
                                            + "&device="
                                            + getString(R.string.android)
                                            + "&identifier="
                                            + PreferenceManager
                                            .getDeviceToken(mActivity)
                                            + "&authorized=1&name="
                                            + PreferenceManager
                                            .getDeviceName(mActivity);
                                    response1 = BaseWebService
                                            .getInstance()
                                            .getWithoutSession(url1);

                                }

                                // A 503 from the login request means maintenance: the activity
                                // finishes and MaintenanceActivity starts in a cleared task.
                                if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (response1.code == 200) {
                                    if (!TextUtils
                                            .isEmpty(response1.content)) {
                                        DataParseUtils
                                                .saveUserProfileData(
                                                        response1.content,
                                                        mActivity);
                                        if (!retried) {
                                            retried = true;
                                            getWebserviceDetails();
                                        }
                                    }
                                } else if (response1.code == 401
                                        || response1.code == 403
                                        || response1.code == 404) {
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity
                                            .runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    mActivity.deConnect();
                                                }
                                            });
                                } else
                                    showToast(response1.content);
                                break details;

                            }
                        // A 503 on the invitation post itself also sends the user to the
                        // maintenance screen and clears the task.
                        case HttpURLConnection.HTTP_UNAVAILABLE:
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;

                        // Any other code shows the server's reply content as a toast, and no
                        // success screen follows.
                        default:
                            showToast(response.content);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        public void runPostExecute() {

            try {
                // Only a final 200 whose JSON has success true opens the success screen; for
                // example, {"success":false} or a body that is not JSON shows nothing more.
                if (response.code == 200) {
                    JSONObject object = new JSONObject(response.content);
                    if (object.has("success") && object.getBoolean("success")) {
                        showSuccessResult();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
