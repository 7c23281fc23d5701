/*
 * Edits a comment and sends it to the server as a public or private comment on one lounge
 * subscriber. onCreateView reads the lounge, subscriber, starting text and type from the
 * arguments, fills the field and forces the soft keyboard open. Tapping the publish layout checks
 * the connection and that the text is not empty, then starts PostCommentDoInBackround. Its
 * background step PUTs the text as JSON, re-logs in and retries once on 401, and opens the
 * maintenance screen on 503. Back on the UI thread, a 200 result sets a preference flag and goes
 * back.
 */
package fr.elnobex.naturapass.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

import java.net.URLEncoder;

public class UserCommentFragment extends BaseFragment {
    private EditText comment_editext;
    private LinearLayout layout_publier;
    private TextView valider_tv;
    private InputMethodManager imm;
    private String commentText;
    private String loungeID;
    private String subscriberId;
    private String commentType;
    /**
     * Stays -1 only when the fragment has no arguments; the URL builder knows only 1 (public) and
     * 0 (private).
     */
    private int type = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_comment_layout, null);
        comment_editext = (EditText) rootView
                .findViewById(R.id.desc_ediitext);
        layout_publier = (LinearLayout) rootView
                .findViewById(R.id.layout_publier);
        valider_tv = (TextView) rootView
                .findViewById(R.id.valider_tv);

        if (getArguments() != null) {
            loungeID = getArguments().getString("loungeID");
            subscriberId = getArguments().getString("subscriberId");
            commentText = getArguments().getString("commentText");
            commentType = getArguments().getString("commentType");
            // Bundle.getInt returns 0 when the key is missing, so arguments without "Type" give a
            // private comment.
            type = getArguments().getInt("Type");
        }

        imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
        comment_editext.setCursorVisible(true);
        comment_editext.requestFocus();
        comment_editext.setText(commentText);
        // Moves the cursor to the end of the prefilled text so typing appends to it.
        comment_editext.setSelection(comment_editext.getText().length());
        // Forces the keyboard open; onDestroyView hides it again with the field's window token.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        layout_publier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (InternetConnection.isConnected(mActivity)) {
                    // Only length is tested, so text made of spaces still counts as filled.
                    if (comment_editext.getText().toString().length() != 0) {
                        // Uses the thread pool executor, so the post runs alongside other
                        // AsyncTasks instead of waiting behind them in the default serial queue.
                        new PostCommentDoInBackround().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    } else {
                        CommonMethods.showAlert(mActivity,
                                getString(R.string.enter_all_fields));
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            mActivity);
                    builder.setTitle(getResources().getString(R.string.app_name));
                    builder.setMessage(getString(R.string.no_internet));
                    // The dialog cannot be dismissed by back or an outside tap, so its only way
                    // out is the button, which closes the whole host activity.
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.ok).toUpperCase(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mActivity.finish();
                                }

                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        setupViews(rootView, true);
        valider_tv.setTypeface(helevita_bold);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        comment_editext.setCursorVisible(false);
        imm.hideSoftInputFromWindow(comment_editext.getWindowToken(), 0);
    }

    private class PostCommentDoInBackround extends AsyncTask<Void, Void, Void> {
        public PostCommentDoInBackround() {
        }

        /**
         * Read by runPostExecute on the UI thread after doInBackground fills it on the worker
         * thread.
         */
        private WebResponse response;
        private WebResponse loginResponse;
        private JSONObject jsonObj;
        private Intent intent;
        /**
         * Limits the re-login retry to one per task, so a second 401 after re-login does not
         * recurse again.
         */
        private boolean retried;

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            // Starts as 400 so that if the background work throws before a reply is stored,
            // runPostExecute sees a non-200 code and does not leave the screen.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.d(this.getClass().getName(), "", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the UI work when the fragment is no longer attached, because runPostExecute
            // touches the activity.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        /**
         * Runs on the worker thread and puts the server reply in response. If a 401 is followed by
         * a successful re-login, it calls itself once more, and that second PUT's code overwrites
         * response.
         */
        public void getWebserviceDetails() {
            try {
                String url = "";
                // Type 1 targets the public-comment path and type 0 the private one; both share
                // the lounges/{loungeID}/subscribers/{subscriberId} prefix.
                if (type == 1) {
                    url = getString(R.string.lounges_url) + "/"
                            + loungeID + "/"
                            + getString(R.string.subscribers_url) + "/"
                            + subscriberId + "/"
                            + getString(R.string.publiccomment_url);
                } else if (type == 0) {
                    url = getString(R.string.lounges_url) + "/"
                            + loungeID + "/"
                            + getString(R.string.subscribers_url) + "/"
                            + subscriberId + "/"
                            + getString(R.string.privatecomment_url);
                }
                // The body is a single JSON object whose "content" key holds the current field
                // text.
                JSONObject data = new JSONObject();
                data.put("content", comment_editext.getText()
                        .toString());
                response = BaseWebService.getInstance().put(url, data.toString());

                // check reponse status , if 401 the relogin
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        // Without saved credentials no silent re-login is possible, so the session
                        // is cleared and deConnect is posted to the UI thread, since this code
                        // runs on a worker thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mActivity.deConnect();
                                                        }
                                                    }

                            );
                        } else {
                            String loginUrl = "";
                            // The re-login request uses either the stored Facebook id or the
                            // stored email and password, plus the same device fields in both
                            // cases. Only the email is URL-encoded.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url)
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
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {
                                loginUrl = getString(R.string.login_url)
                                        + "email="
                                        + URLEncoder.encode(PreferenceManager
                                        .getLoginUserName(mActivity), "UTF-8")
                                        + "&password="
                                        + PreferenceManager
                                        .getLoginPassword(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager
                                        .getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager
                                        .getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);

                            }
                            // The login service returned 503, so the user is sent to the
                            // maintenance screen, with the task cleared, instead of retrying.
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                // A 200 reply with an empty body is not saved and not retried, so
                                // response keeps the 401 and the screen stays open.
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    // save User profile data
                                    DataParseUtils.saveUserProfileData(
                                            loginResponse.content, mActivity);
                                    // Trace: the PUT returns 401, re-login returns 200, and
                                    // retried becomes true. The second PUT returns 200, so
                                    // runPostExecute goes back. If it returns 401 again, the
                                    // re-login runs but no third PUT follows.
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (loginResponse.code == 401
                                    || loginResponse.code == 403 || loginResponse.code == 404) {
                                // clear the session id
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mActivity.deConnect();
                                                            }
                                                        }

                                );
                            } else {
                                showToast(loginResponse.content);
                            }
                        }
                        break;
                    case 503:
                        // The comment service itself returned 503. The current activity finishes
                        // and the maintenance activity starts as a new, cleared task.
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any code other than 200, 401 or 503 shows the server's reply body as a
                        // toast and leaves the screen open.
                        showToast(response.content);
                }
            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }
        }

        public void runPostExecute() {
            try {

                // Only a final 200 counts as success. Every other outcome keeps the user on this
                // screen with the text in place.
                if (response.code == 200) {
                    PreferenceManager.setCommentAddedInMembres(true, mActivity);
                    mActivity.onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
