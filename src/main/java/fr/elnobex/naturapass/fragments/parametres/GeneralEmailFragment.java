/*
 * Shows the smartphone-notification counterpart is in GeneralSmartPhoneFragment; this screen lists
 * email-notification categories as rows, each opening a ParamEmailFragment for that category, and
 * refreshes the locally cached email settings from the server while online. onCreateView wires the
 * rows, hides the discussion row, and starts GettSettingDoInBackround only when connected, with a
 * progress dialog only if nothing is cached under EMAIL_SETTING. The task fetches on a background
 * thread and caches the raw JSON when it holds an "emails" key. On a 401 it logs in again with
 * stored credentials and repeats the request once. The callParam* overrides call onBackPress and
 * then add a sibling settings screen.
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
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GeneralEmailFragment extends ParamBaseFragment implements View.OnClickListener {
    private TextView tvTitle;
    private RelativeLayout noti_publication_layout, noti_amis_layout, noti_agenda_layout, noti_groupe_layout,
            noti_discussion_layout;
    /**
     * Key of the cached JSON: read in onCreateView to choose whether to show the progress dialog,
     * and written by the task after a successful fetch.
     */
    public static final String EMAIL_SETTING = "email_setting_value";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_general_email, container, false);
        setupMenuBar(rootView, 2);

        noti_publication_layout = (RelativeLayout) rootView.findViewById(R.id.noti_publication_layout);
        noti_amis_layout = (RelativeLayout) rootView.findViewById(R.id.noti_amis_layout);
        noti_agenda_layout = (RelativeLayout) rootView.findViewById(R.id.noti_agenda_layout);
        noti_groupe_layout = (RelativeLayout) rootView.findViewById(R.id.noti_groupe_layout);
        noti_discussion_layout = (RelativeLayout) rootView.findViewById(R.id.noti_discussion_layout);

        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        tvTitle.setText(mActivity.getString(R.string.pub_setting_email_title));

        // The discussion row is hidden here, so onClick has no case for it; the same layout is
        // shared with GeneralSmartPhoneFragment, where that row stays visible and clickable.
        noti_discussion_layout.setVisibility(View.GONE);
        noti_publication_layout.setOnClickListener(this);
        noti_amis_layout.setOnClickListener(this);
        noti_agenda_layout.setOnClickListener(this);
        noti_groupe_layout.setOnClickListener(this);

        setupViews(rootView, true);
        tvTitle.setTypeface(helevita_bold);

        // When offline no task is started and no dialog appears; the screen keeps whatever was
        // cached before.
        if (ConnectivityUtils.isConnected(mActivity)) {
            String cacheEmail = loadJsonFile(EMAIL_SETTING);
            // With no cached settings the user sees a progress dialog; with a cache the refresh
            // runs silently behind the already usable rows.
            boolean showProgress = TextUtils.isEmpty(cacheEmail);
            new GettSettingDoInBackround(showProgress).execute();
        }

        return rootView;
    }

    /**
     * Each handled row maps to one category constant for ParamEmailFragment.getInstance; the
     * result is added over this fragment rather than replacing it, so Back pops it and returns
     * here. An unknown id leaves fragment null and the begun transaction is never committed.
     */
    @Override public void onClick(View v) {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ParamEmailFragment fragment = null;
        switch (v.getId()) {
        case R.id.noti_publication_layout: {
            fragment = ParamEmailFragment.getInstance(NPConstants.FROM_MUR);
        }
            break;
        case R.id.noti_amis_layout: {
            fragment = ParamEmailFragment.getInstance(NPConstants.FROM_AMIS);
        }
            break;

        case R.id.noti_agenda_layout: {
            fragment = ParamEmailFragment.getInstance(NPConstants.FROM_CHASSE);
        }
            break;

        case R.id.noti_groupe_layout: {
            fragment = ParamEmailFragment.getInstance(NPConstants.FROM_GROUP);
        }
            break;

        default:
            break;
        }
        if (fragment != null) {
            ft.add(R.id.content_frame, fragment, "ParamEmailFragment");
            ft.addToBackStack("ParamEmailFragment");
            ft.commit();
        }
    }

    /**
     * Each navigation override follows the same order: base implementation, onBackPress, then add
     * the target into content_frame. Publication and profile use a null back-stack name while the
     * others use their tag.
     */
    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        onBackPress();
        ParamPublicationFragment fg = new ParamPublicationFragment();

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "ParamPublicationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        onBackPress();
        GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "GeneralSmartPhoneFragment");
        ft.addToBackStack("GeneralSmartPhoneFragment");
        ft.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        onBackPress();
        ParamFavoriteFragment fg = new ParamFavoriteFragment();

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "ParamFavoriteFragment");
        ft.addToBackStack("ParamFavoriteFragment");
        ft.commit();
    }

    @Override
    protected void callParamProfile() {
        super.callParamProfile();
        onBackPress();
        MyProfileListFragment fg = new MyProfileListFragment();

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "MyProfileListFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /*********
     * For Async task *
     **************************/
    private class GettSettingDoInBackround extends AsyncTask<Void, Void, Void> {
        /**
         * response begins as an empty WebResponse from onPreExecute and is replaced by the
         * settings reply; response1 holds only the re-login reply.
         */
        WebResponse response, response1;
        JSONObject jsonObj;
        boolean showLoading;
        /**
         * Set before the recursive retry, which caps the task at two settings requests: a second
         * 401 after a successful re-login triggers login again but no third fetch.
         */
        private boolean retried;

        public GettSettingDoInBackround(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showLoading) {
                showProgressDialog(true, true);
            }
            response = new WebResponse();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissal runs whether or not the dialog was shown; an exception from it is printed
            // and ignored.
            super.onPostExecute(result);
            try {
                showProgressDialog(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The boolean from getWebserviceDetails is not used; nothing reaches
                // onPostExecute.
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        /**
         * Runs on the background thread and branches on the HTTP code: 200 caches, 401
         * re-authenticates, 503 opens maintenance, anything else shows the body as a toast.
         * Exceptions, including malformed JSON, are logged and swallowed.
         */
        public boolean getWebserviceDetails() {
            boolean result = false;
            try {
                String url = "v2/user/profile/email/parametersbygroup";
                response = BaseWebService.getInstance(5).get(url);
                switch (response.code) {
                case HttpURLConnection.HTTP_OK: {
                    jsonObj = new JSONObject(response.content);
                    // A 200 body without "emails" leaves the previous cache untouched; a body that
                    // is not JSON throws in the constructor and ends in the outer catch.
                    if (jsonObj.has("emails")) {
                        writeJsonfile(EMAIL_SETTING, response.content);
                    }
                }
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED: {
                    // Re-login needs a live activity, since preferences, finish and deConnect all
                    // go through mActivity.
                    if (mActivity != null && !mActivity.isFinishing()) {
                        // Saved login rebuilds the login request from either the stored Facebook
                        // id or the stored email and password, plus device token and name; without
                        // saved login the session is dropped at once.
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            String url1;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }
                            else {
                                url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }
                            // A 503 from the login call is handled like a 503 from the settings
                            // call: this activity finishes and MaintenanceActivity starts.
                            if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else if (response1.code == HttpURLConnection.HTTP_OK) {
                                // Example: GET returns 401, login returns 200 with a body, profile
                                // data is saved, retried becomes true and the GET runs again with
                                // the refreshed data; an empty login body stops here without
                                // retrying.
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        result = getWebserviceDetails();
                                    }
                                }
                            }
                            else {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                        }
                        else {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                    }
                }
                    break;
                case HttpURLConnection.HTTP_UNAVAILABLE: {
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    // NEW_TASK with CLEAR_TASK removes the existing activity stack, so Back from
                    // the maintenance screen cannot return into the app.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                    break;
                default:
                    // Any other code, for example a 500 with an error message body, shows that
                    // body text as a toast.
                    showToast(response.content);
                    break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return result;
        }

    }
}
