/*
 * Lets the user set their participation in a hunt (1, 2 or 0) and a public comment. It sends both
 * with a PUT and, on success, stores them on the passed lounge object and moves into that hunt.
 * onCreateView reads the "chasseObject" argument, pre-fills the choice and comment from it, and
 * wires the three choice rows to mParticipation, which showParticipation mirrors onto the three
 * check images. The next button starts PostParticipateDoInBackground, whose background step reads
 * mParticipation and the comment captured in onPreExecute. On a 401 with saved login the task logs
 * in again and repeats the request once; without saved login it clears the session.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

/**
 * Shown once a hunt invitation is accepted: the user gives his participation (1 participates,
 * 2 maybe, 0 not) and a public comment, then enters the hunt.
 */
public class MesParticipateFragment extends BaseFragment {

    /**
     * Hunt passed in the "chasseObject" argument; it stays null when there are no arguments or no
     * such entry, and then the next button only goes back.
     */
    private MesLounges lounge;
    /**
     * Current choice: 1 participates, 2 maybe, 0 not. It defaults to 1 and is shared by the click
     * handlers, showParticipation and the background request.
     */
    private int mParticipation = 1;
    private ImageView checkbox1, checkbox2, checkbox3;
    private EditText comment_tv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mes_participate_layout, container, false);

        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView chassename_tv = (TextView) rootView.findViewById(R.id.chassename_tv);
        TextView valider_tv = (TextView) rootView.findViewById(R.id.valider_tv);
        checkbox1 = (ImageView) rootView.findViewById(R.id.checkbox1);
        checkbox2 = (ImageView) rootView.findViewById(R.id.checkbox2);
        checkbox3 = (ImageView) rootView.findViewById(R.id.checkbox3);
        comment_tv = (EditText) rootView.findViewById(R.id.comment_tv);

        if (getArguments() != null) {
            lounge = getArguments().getParcelable("chasseObject");
        }
        if (lounge != null) {
            chassename_tv.setText(lounge.getLoungeName());
            // Only stored values 0 to 2 replace the default, so a stored -1 or 3 leaves choice 1
            // selected.
            if (lounge.getSubscriberparticipation() >= 0 && lounge.getSubscriberparticipation() <= 2) {
                mParticipation = lounge.getSubscriberparticipation();
            }
            // A comment stored as the literal text "null" is treated like an empty one and is not
            // shown.
            if (!TextUtils.isEmpty(lounge.getSubscriberPublicComment()) && !"null".equals(lounge.getSubscriberPublicComment())) {
                comment_tv.setText(lounge.getSubscriberPublicComment());
            }
        }
        // Must run after the images are bound and the stored value is read, so that the selection
        // matches the starting choice.
        showParticipation();

        View.OnClickListener choiceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.participate_layout:
                        mParticipation = 1;
                        break;
                    case R.id.perhap_participate:
                        mParticipation = 2;
                        break;
                    // Any other view using this listener, here the non-participation row, means 0.
                    default:
                        mParticipation = 0;
                        break;
                }
                showParticipation();
            }
        };
        rootView.findViewById(R.id.participate_layout).setOnClickListener(choiceListener);
        rootView.findViewById(R.id.perhap_participate).setOnClickListener(choiceListener);
        rootView.findViewById(R.id.non_participate_layout).setOnClickListener(choiceListener);

        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        };
        rootView.findViewById(R.id.btn_previous).setOnClickListener(backListener);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(backListener);

        rootView.findViewById(R.id.btn_suivant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a hunt there is no id for the request URL, so the screen just closes.
                if (lounge == null) {
                    onBackPress();
                } else if (InternetConnection.isConnected(mActivity)) {
                    new PostParticipateDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    CommonMethods.showToastNoNetwork(mActivity);
                }
            }
        });

        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        valider_tv.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Selects only the image whose value equals mParticipation; the other two are cleared on every
     * call.
     */
    private void showParticipation() {
        checkbox1.setSelected(mParticipation == 1);
        checkbox2.setSelected(mParticipation == 2);
        checkbox3.setSelected(mParticipation == 0);
    }

    /**
     * PUTs participation and comment to the current user's subscriber entry of the hunt, and
     * handles expired-session and maintenance answers.
     */
    private class PostParticipateDoInBackground extends AsyncTask<Void, Void, Void> {

        /**
         * response holds the PUT result and drives onPostExecute; response1 holds the re-login
         * result.
         */
        private WebResponse response, response1;
        private Intent intent;
        private String comment;
        /**
         * Set on the first re-login, so a second 401 does not start another retry.
         */
        private boolean retried;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Starts as 400 so that if the request throws before response is assigned,
            // onPostExecute sees a failure and does nothing.
            response.code = 400;
            // Read here on the UI thread so the background step works from a plain string instead
            // of the EditText.
            comment = comment_tv.getText().toString().trim();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the request ran; its views and activity
            // are then left untouched.
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    // The lounge object is updated only on 200, so a later opening pre-fills the
                    // saved values; the preference flag records that a participation changed.
                    lounge.setSubscriberparticipation(mParticipation);
                    lounge.setSubscriberPublicComment(comment);
                    PreferenceManager.setSubscriberParticipationUpdated(true, mActivity);
                    // Closes this screen first, then opens the hunt wall for the same lounge id.
                    onBackPress();
                    enterMurChasse(lounge, lounge.getLoungeId());
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                JSONObject json = new JSONObject();
                json.put("participation", mParticipation);
                json.put("content", comment);

                // Example: hunt 12 and user 34 give
                // "v2/hunts/12/subscribers/34/participationcomment".
                String url = "v2/hunts/" + lounge.getLoungeId() + "/subscribers/" + PreferenceManager.getUserId(mActivity) + "/participationcomment";
                response = BaseWebService.getInstance().put(url, json.toString());

                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        // Without saved credentials there is nothing to log in again with, so the
                        // session is dropped and the user is disconnected on the UI thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                // Builds the login query from the stored credentials and device
                                // data, each value Uri-encoded.
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + Uri.encode(PreferenceManager.getFBUserId(mActivity))
                                        + "&device=" + getString(R.string.android) + "&identifier=" + Uri.encode(PreferenceManager.getDeviceToken(mActivity))
                                        + "&authorized=1&name=" + Uri.encode(PreferenceManager.getDeviceName(mActivity));
                            } else {
                                url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password=" + Uri.encode(PreferenceManager.getLoginPassword(mActivity)) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + Uri.encode(PreferenceManager.getDeviceToken(mActivity)) + "&authorized=1&name="
                                        + Uri.encode(PreferenceManager.getDeviceName(mActivity));
                            }
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                            // 503 means maintenance: the current activity closes and
                            // MaintenanceActivity starts in a new task with the old one cleared.
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                // Saving the profile stores the new login data, after which the
                                // PUT is sent once more; the repeat call replaces response, so
                                // onPostExecute sees the retry's code.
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
                                showToast(response1.content);
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                // Network or JSON errors end here; response keeps its last value, so with the 400
                // default no success step runs.
                Logger.e(getClass().getName(), "", e);
            }
        }
    }
}
