/*
 * Asks the server to block a user, renewing the session once when it has expired, and tells the
 * listener on the main thread whether the block was accepted. onPreExecute shows a progress dialog
 * and seeds a 400 response, doInBackground runs getWebserviceDetails, and onPostExecute hides the
 * dialog and reports success as a final code of 200. The response code picks what else happens:
 * sign-out, maintenance screen, toast, or a fresh login followed by one retry.
 */
package fr.elnobex.naturapass.common.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

/**
 * Blocks a user (POST v2/users/{id}/lock): his publications no longer show. The listener gets
 * true when the server accepted it.
 */
public class AddBlacklistInBackround extends AsyncTask<Void, Void, Void> {

    private ProgressDialog mProgressDialog;
    /**
     * response holds the block request's answer, response1 the answer of the re-login.
     */
    private WebResponse response, response1;
    private MainActivity mActivity;
    private String userId;
    private AddBlacklistListener listener;
    /**
     * Set before the single retry after re-login, so a second 401 leads at most to another login
     * and no further retry.
     */
    private boolean retried;

    public AddBlacklistInBackround(String userId, MainActivity activity, AddBlacklistListener listener) {
        this.userId = userId;
        this.mActivity = activity;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        showProgressDialog(true);
        response = new WebResponse();
        // The 400 stands until a request answers, so an exception before the post still reports
        // false to the listener.
        response.code = 400;
    }

    @Override
    protected Void doInBackground(Void... params) {
        getWebserviceDetails();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        showProgressDialog(false);
        if (listener != null) {
            listener.finish(response.code == 200);
        }
    }

    public void getWebserviceDetails() {
        try {
            // Offline, no request is sent, and the default branch shows the no-internet text as a
            // toast.
            if (ConnectivityUtils.isConnected(mActivity)) {
                response = BaseWebService.getInstance().post("v2/users/" + userId + "/lock", null);
            } else {
                response.code = 400;
                response.content = mActivity.getString(R.string.no_internet);
            }

            String url;
            switch (response.code) {
                case 200:
                    break;
                case 401:
                    // Without saved credentials the session cannot be renewed: it is cleared, the
                    // activity signs out on the main thread, and the listener gets false.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                        break;
                    }

                    // Session expired: log in again with the saved credentials, then retry
                    if (PreferenceManager.isFBLogin(mActivity)) {
                        url = mActivity.getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                + Uri.encode(PreferenceManager.getFBUserId(mActivity)) + "&device="
                                + mActivity.getString(R.string.android) + "&identifier="
                                + Uri.encode(PreferenceManager.getDeviceToken(mActivity)) + "&authorized=1&name="
                                + Uri.encode(PreferenceManager.getDeviceName(mActivity));
                    } else {
                        url = mActivity.getString(R.string.login_url) + "email="
                                + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                + Uri.encode(PreferenceManager.getLoginPassword(mActivity)) + "&device="
                                + mActivity.getString(R.string.android) + "&identifier="
                                + Uri.encode(PreferenceManager.getDeviceToken(mActivity)) + "&authorized=1&name="
                                + Uri.encode(PreferenceManager.getDeviceName(mActivity));
                    }
                    // Sent without the expired session.
                    response1 = BaseWebService.getInstance().getWithoutSession(url);
                    if (response1.code == 503) {
                        showMaintenance();
                    } else if (response1.code == 200) {
                        if (!TextUtils.isEmpty(response1.content)) {
                            // The login answer is stored before the retry; an empty answer means
                            // no retry, so the listener gets false.
                            DataParseUtils.saveUserProfileData(response1.content, mActivity);
                            if (!retried) {
                                retried = true;
                                // The retry overwrites response, so the listener reports the
                                // retried request's result.
                                getWebserviceDetails();
                            }
                        }
                    } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                        // Credentials refused or account unknown: the session is cleared and the
                        // user is signed out.
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {
                        // Any other login answer only shows its text; the listener still sees the
                        // 401 as false.
                        mActivity.showToast(response1.content);
                    }
                    break;
                case 503:
                    showMaintenance();
                    break;
                default:
                    mActivity.showToast(response.content);
                    break;
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    private void showMaintenance() {
        // Finishes this activity and starts the maintenance screen as the only task, clearing the
        // back stack so back does not return into the app.
        mActivity.finish();
        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mActivity.startActivity(intent);
    }

    public void showProgressDialog(boolean show) {
        try {
            if (show) {
                // One dialog is created and reused by later calls.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mActivity, R.style.DialogTransparent);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.show();
                // The layout is set after show(), once the dialog has built its own content.
                mProgressDialog.setContentView(R.layout.progress_bar_layout);
            } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    public interface AddBlacklistListener {
        void finish(boolean isfinish);
    }
}
