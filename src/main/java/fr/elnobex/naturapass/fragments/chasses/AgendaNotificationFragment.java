/*
 * Shows two notification settings for one lounge, mobile and email, and keeps them in sync with a
 * web service. onCreateView seeds the email choices from a cached JSON array or from resource
 * defaults, then starts GetSettingDoInBackround. That task shows any cached settings first and
 * then fetches fresh ones, writing the shared fields emailValue, mobileValue, arrayEmailValue and
 * listEmailValue. Picking an entry in a single-choice dialog starts a PUT task, which on success
 * updates the index, the label and the cached settings file. All three tasks answer 401 by logging
 * in again once from saved credentials or by disconnecting, and answer 503 by opening the
 * maintenance screen.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.EmailItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaNotificationFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Views bound in onCreateView; the tasks' UI-thread callbacks write the current labels into
     * email_value and mobile_value.
     */
    private TextView mobile_value;
    private TextView email_value;
    private RelativeLayout select_mobile_value;
    private RelativeLayout select_email_value;
    private TextView tv_notification_mobile;
    private TextView tv_notification_email;
    private TextView tv_notification_mobile_detail;
    private TextView tv_notification_email_detail;
    /**
     * Labels for the mobile dialog, read from R.array.group_mobile_value; mobileValue is an index
     * into this array.
     */
    private CharSequence[] arrayMobileValue;
    /**
     * Labels for the email dialog, rebuilt from cached or server JSON, or from resource defaults;
     * label i belongs to listEmailValue entry i, which is how a dialog position is mapped to its
     * server val.
     */
    private CharSequence[] arrayEmailValue;
    private ArrayList<EmailItem> listEmailValue;
    /**
     * Starts from the "isAdmin" argument; the lounge-object callback replaces it with subscriber
     * access level 3. It is passed to the header bar and to every sibling fragment opened from the
     * tabs.
     */
    private boolean isAdmin = false;

    /**
     * Position of the active email option, used as the checked item in the email dialog and as the
     * index for its label.
     */
    private int emailValue = 0;
    /**
     * Position of the mobile option. parseSetting copies the server's "wanted" number straight
     * into it, so a wanted of 1 shows arrayMobileValue[1].
     */
    private int mobileValue = 0;

    /**
     * Sent as the user segment of the mobile PUT path in PutSettingDoInBackround.
     */
    private final String AGENDA_MOBILE_NOTIFICATION_ID = "lounge.publication.new";
    private final String AGENDA_EMAIL_NOTIFICATION_ID = "";
    /**
     * File name for the email option array alone; it is written after a successful GET whose
     * "email" array is non-empty, and read by the next onCreateView.
     */
    public final String AGENDA_EMAIL_VALUE = "agenda_email_value";
    /**
     * File name for the whole settings JSON from the GET. It is written only when parseSetting
     * found something, and the PUT tasks patch it in place after a successful change.
     */
    public final String AGENDA_SETTING_CACHE = "agenda_setting_cache";

    /**
     * Binds the views, reads the arguments and seeds the email choices, then marks the settings
     * tab and wires the click handlers. The settings load starts last, so every field its
     * callbacks touch already exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.group_notification_fragment,
                container, false);

        select_email_value = (RelativeLayout) rootView.findViewById(R.id.select_email_value);
        select_mobile_value = (RelativeLayout) rootView.findViewById(R.id.select_mobile_value);
        email_value = (TextView) rootView.findViewById(R.id.email_value);
        mobile_value = (TextView) rootView.findViewById(R.id.mobile_value);
        tv_notification_email_detail = (TextView) rootView.findViewById(R.id.tv_notification_email_detail);
        tv_notification_mobile_detail = (TextView) rootView.findViewById(R.id.tv_notification_mobile_detail);
        tv_notification_email = (TextView) rootView.findViewById(R.id.tv_notification_email);
        tv_notification_mobile = (TextView) rootView.findViewById(R.id.tv_notification_mobile);

        //No Header Group
        View headerView = rootView.findViewById(R.id.group_header);
        // The header is detached from its parent instead of hidden, so it takes no space in this
        // shared layout; the layout must contain group_header, or getParent fails on null.
        ViewGroup parent = (ViewGroup) headerView.getParent();
        parent.removeView(headerView);


        setupViews(rootView, true);

        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            // The callback may set loungeID and isAdmin from the parsed lounge object; admin there
            // means subscriber access equal to 3, and this overrides the argument flag.
            parseArguments(0, new GetObjectListener() {
                @Override
                public void onCompleted(String jsonobj) {
                    if (jsonobj != null)
                        parseObject(0, jsonobj);
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        isAdmin = loungeObject
                                .getSubscriberAccess() == 3;
                    }


                }

                @Override
                public void onFailed(String message) {

                }
            });

        }

        // Cached email options let the dialog show real labels before the network answer arrives.
        String emailMenu = loadJsonFile(AGENDA_EMAIL_VALUE);
        boolean showLoading = true;
        // Each cached entry gives a val and label; entries with active true set the shown label
        // and emailValue, and the last active one wins. For example
        // [{val:1,label:"A"},{val:2,label:"B",active:true}] gives emailValue 1 and the text "B".
        if (!TextUtils.isEmpty(emailMenu)) {

            try {
                JSONArray arrMenu = new JSONArray(emailMenu);
                listEmailValue = new ArrayList<EmailItem>();
                arrayEmailValue = new CharSequence[arrMenu.length()];
                for (int i = 0; i < arrMenu.length(); i++) {
                    JSONObject obj = arrMenu.getJSONObject(i);
                    if (obj != null) {
                        EmailItem item = new EmailItem();
                        item.val = obj.getInt("val");
                        item.label = obj.getString("label");

                        arrayEmailValue[i] = item.label;

                        if (obj.has("active")) {
                            item.active = obj.getBoolean("active");
                            if (item.active) {
                                email_value.setText(item.label);
                                emailValue = i;
                            }

                        }
                        listEmailValue.add(item);


                    }

                }
                // Reached only when the whole cached array parsed, so the background load then
                // runs without a spinner.
                showLoading = false;
            } catch (Exception ex) {
                // On any parse error the partly built arrays are replaced by resource defaults,
                // and showLoading stays true.
                initEmailValue();
                ex.printStackTrace();
            }
        } else {
            initEmailValue();


        }


        if (loungeObject != null) {
            // Prefers the lounge object's id when the object exists; otherwise the loungeID held
            // by the base class is used.
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeObject.getLoungeId());

        } else {
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
        }

        // The settings icon is set active and the other four inactive, so the header bar shows
        // this screen as the settings tab.
        ic_chasse_mur.setImageResource(R.drawable.ic_chasse_mur_inactive);
        ic_chasse_map.setImageResource(R.drawable.ic_chasse_map_inactive);
        ic_chasse_chat.setImageResource(R.drawable.ic_chasse_chat_inactive);
        ic_chasse_member.setImageResource(R.drawable.ic_chasse_member_inactive);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_active);


        // Mobile labels come only from resources; the mobile text is filled in later by the tasks
        // once mobileValue is known.
        arrayMobileValue = mActivity.getResources().getStringArray(R.array.group_mobile_value);
        String textAgenda = mActivity.getResources().getString(R.string.txt_noti_agenda);
        // Both detail lines use the same format string, with the agenda text inserted.
        tv_notification_email_detail.setText(mActivity.getResources().getString(R.string.group_setting_email_detail, textAgenda));
        tv_notification_mobile_detail.setText(mActivity.getResources().getString(R.string.group_setting_mobile_detail, textAgenda));
        email_value.setTextColor(ContextCompat.getColor(mActivity,R.color.chasse_actionbar));
        mobile_value.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        select_mobile_value.setOnClickListener(this);

        select_email_value.setOnClickListener(this);
        tv_notification_email.setTypeface(helevita_bold);
        tv_notification_mobile.setTypeface(helevita_bold);
        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
        // default serial executor.
        new GetSettingDoInBackround(showLoading).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;


    }



    /**
     * Builds default email options from R.array.group_email_value: the first entry is active and
     * each val is its position plus one, so three labels give vals 1, 2, 3. emailValue and the
     * shown text are left as they are.
     */
    public void initEmailValue() {

        arrayEmailValue = mActivity.getResources().getStringArray(R.array.group_email_value);
        listEmailValue = new ArrayList<EmailItem>();
        for (int i = 0; i < arrayEmailValue.length; i++) {
            EmailItem item = new EmailItem();
            item.label = arrayEmailValue[i].toString();
            item.active = (i == 0);
            item.val = (i == arrayEmailValue.length) ? 0 : (i + 1);
            listEmailValue.add(item);
        }
    }
    /**
     * One dialog builder per click. The dialog pre-checks the current index and closes at once
     * after a pick; the index and label change only when the started task reports success.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder= new AlertDialog.Builder(mActivity);
        switch (v.getId()) {
            case R.id.select_mobile_value:
                builder.setTitle(mActivity.getString(R.string.group_setting_value_title))
                        .setSingleChoiceItems(arrayMobileValue, mobileValue, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int selected) {
                                // The chosen position is sent as the setting number in the URL
                                // path, so a dialog position and the server's "wanted" value share
                                // the same numbering.
                                new PutSettingDoInBackround(AGENDA_MOBILE_NOTIFICATION_ID, selected)
                                        .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR);
                                dialog.dismiss();

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            case R.id.select_email_value:
                builder.setTitle(mActivity.getString(R.string.group_setting_value_title))
                        .setSingleChoiceItems(arrayEmailValue, emailValue, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int selected) {

                                        // The task maps the position to its EmailItem in its
                                        // constructor, on the UI thread, before any background
                                        // work runs.
                                        new PutSettingEmailDoInBackround(selected).executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR);
                                        dialog.dismiss();
                                    }
                                }


                        );
                AlertDialog alert1 = builder.create();
                alert1.show();
                break;
        }
    }


    @Override
    protected void showMurTab() {
        // If no fragment is tagged "ChasseMurFragment", a new one is pushed with the lounge id and
        // admin flag; otherwise returnToParent unwinds back to it.
        ChasseMurFragment currFrag = (ChasseMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");
        if (currFrag == null) {
            Bundle args = new Bundle();
            args.putInt("chasseID", loungeID);
            args.putBoolean("isAdmin", isAdmin);
            FragmentTransaction ft1 = mActivity.getSupportFragmentManager()
                    .beginTransaction();
            ChasseMurFragment fg = new ChasseMurFragment();
            fg.setArguments(args);
            ft1.add(R.id.content_frame, fg, "ChasseMurFragment");
            ft1.addToBackStack(null);
            ft1.commit();
        } else {
            returnToParent();
        }
    }

    @Override
    protected void showCarteTab() {
        // Unwinds one level before pushing the map, so this screen is not left beneath the new
        // fragment.
        returnToParent();
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupInfoFragment");
        args.putBoolean("isAdmin", isAdmin);
        args.putParcelable("chasseObject", loungeObject);

        ChasseMapFragment currFrag1 = (ChasseMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        if (currFrag1 != null) {
            // An existing tagged map fragment has its map instance cleared before a new one is
            // added under the same tag.
            currFrag1.clearMapInstance();

        }
        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        ChasseMapFragment fg = new ChasseMapFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ChasseMapFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMembers() {
        returnToParent();
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupSettings");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        // Admins get the members management screen; other users get ChasseNonAdminInfoFragment,
        // with the same arguments either way.
        if (isAdmin) {

            ChasseMembersManagement fg = new ChasseMembersManagement();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, "ChasseMembersManagement");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            ChasseNonAdminInfoFragment fg = new ChasseNonAdminInfoFragment();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, "ChasseNonAdminInfoFragment");
            ft.addToBackStack(null);
            ft.commit();

        }
    }

    @Override
    protected void showDiscussion() {
        returnToParent();
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupMur");

        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ChasseDiscussionFragment fg = new ChasseDiscussionFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ChasseDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Passes the back stack count minus one to the activity's returnToLevel; with three entries it
     * asks for level 2, and with an empty stack it passes -1.
     */
    public void returnToParent() {
        FragmentManager manager = mActivity.getSupportFragmentManager();
        int fragmentCount = manager.getBackStackEntryCount();
        mActivity.returnToLevel(fragmentCount - 1);
    }


    /**
     * Loads settings in two phases: the cached JSON is applied and shown through publishProgress,
     * then the server copy is fetched and parsed over it.
     */
    private class GetSettingDoInBackround extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        WebResponse response1;
        JSONObject jsonObj;
        boolean showLoading = true;
        /**
         * Limits the re-login retry to one per task instance, so a second 401 after logging in
         * does not recurse again.
         */
        private boolean retried;

        public GetSettingDoInBackround(boolean show) {

            showLoading = show;


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showLoading) {
                showProgressDialog(true, true);
            }
            // Cleared before the request so every run starts with an empty response object.
            response = new WebResponse();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The fragment may be detached by the time the task ends, so views are touched only
            // while it is added.
            if (isAdded()) {
                try {


                    // The catch absorbs errors such as an index outside the label arrays, which
                    // leaves the previous text in place.
                    showProgressDialog(false);
                    email_value.setText(arrayEmailValue[emailValue]);
                    mobile_value.setText(arrayMobileValue[mobileValue]);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Shows the cached values while the network request is still running.
            email_value.setText(arrayEmailValue[emailValue]);
            mobile_value.setText(arrayMobileValue[mobileValue]);

        }

        public void getWebserviceDetails() {
            try {
                // Cache phase: when a cached settings file exists, it is parsed into the shared
                // fields and pushed to the screen before any request is made.
                String cache = loadJsonFile(AGENDA_SETTING_CACHE);
                if (!TextUtils.isEmpty(cache)) {
                    jsonObj = new JSONObject(cache);

                    parseSetting();
                    publishProgress();


                }

                // The server phase runs only when connected; the offline branch below handles the
                // case without a cache.
                if (ConnectivityUtils.isConnected(mActivity)) {


                    //DO REQUEST
                    String url = "v2/lounges/" + loungeID + "/parameters/user";

                    response = BaseWebService.getInstance(10).get(url);

                    switch (response.code) {
                        case 200:
                            jsonObj = new JSONObject(response.content);
                            // The email array is also stored under its own file, but only when
                            // non-empty, so an empty answer keeps the previous choices for the
                            // next onCreateView.
                            if (jsonObj.has("email")) {
                                JSONArray arrEmail = jsonObj.getJSONArray("email");
                                if (arrEmail != null) {
                                    if (arrEmail.length() > 0) {
                                        writeJsonfile(AGENDA_EMAIL_VALUE, arrEmail.toString());
                                    }
                                }
                            }

                            // The settings cache is written only when parseSetting found a mobile
                            // entry or an active email entry, so an answer without either keeps
                            // the older cache.
                            boolean isSaveFile = parseSetting();

                            if (isSaveFile) {
                                writeJsonfile(AGENDA_SETTING_CACHE, jsonObj.toString());
                            }


                            break;

                        case 401:
                            // With no live activity there is nothing to log in with or navigate
                            // from, so the 401 is dropped.
                            if (mActivity == null || mActivity.isFinishing())
                                break;

                            // Si l'utilisateur a selectionné "Se souvenir de moi" lors de la connexion, on appelle le service de connexion, sinon on se
                            // déconnecte.
                            if (!PreferenceManager.isSaveLogin(mActivity)) {
                                // Without "remember me" the session is cleared and the user is
                                // disconnected; deConnect runs on the UI thread because this code
                                // is on a background thread.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        mActivity.deConnect();
                                    }
                                });

                                break;

                            }
                            String url1;
                            // Logs in again with the stored Facebook id or the stored email and
                            // password, plus device details; only the email is URI-encoded.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);

                            } else {
                                url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)

                                        + "&device=" + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }

                            // Maintenance: the current activity is finished and
                            // MaintenanceActivity starts in a new, cleared task.
                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    // After the new profile and session are saved, the whole
                                    // method runs once more, including the cache phase.
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else {
                                // Any other login answer ends the session and disconnects the
                                // user.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                            break;
                        case 503:
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        default:
                            // Every other status shows the response body as a toast.
                            showToast(response.content);
                            break;
                    }
                } else {
                    // Offline with no cache: the defaults are email index 0 and mobile index 1.
                    if (TextUtils.isEmpty(cache)) {
                        emailValue = 0;
                        mobileValue = 1;
                    }

                }


            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "Exception", e);
                e.printStackTrace();
            }
        }

        /**
         * Reads "wanted" from the first "mobile" entry, then rebuilds the email options into
         * locals and assigns them only at the end. A JSONException midway therefore leaves the old
         * arrays untouched, although mobileValue may already have changed. It returns true when a
         * mobile entry or an active email entry was found.
         */
        private boolean parseSetting() throws JSONException {
            boolean isSaveFile = false;
            if (jsonObj.has("mobile")) {
                JSONArray parameters = jsonObj.getJSONArray("mobile");
                if (parameters != null) {
                    if (parameters.length() > 0) {
                        JSONObject jsMobile = parameters.getJSONObject(0);
                        if (jsMobile != null) {
                            mobileValue = jsMobile.getInt("wanted");
                            isSaveFile = true;
                        }
                    }
                }
            }
            if (jsonObj.has("email")) {
                JSONArray arrEmail = jsonObj.getJSONArray("email");
                ArrayList<EmailItem> newListEmailValue = new ArrayList<EmailItem>();
                // The current labels and index are the starting values, so an email array with no
                // active entry keeps the previous emailValue.
                CharSequence[] newArrayEmailValue = arrayEmailValue;
                int newEmailValue = emailValue;
                if (arrEmail != null) {
                    if (jsonObj.length() > 0) {
                        newArrayEmailValue = new CharSequence[arrEmail.length()];
                        for (int i = 0; i < arrEmail.length(); i++) {
                            JSONObject obj = arrEmail.getJSONObject(i);
                            if (obj != null) {
                                EmailItem item = new EmailItem();
                                item.val = obj.getInt("val");
                                item.label = obj.getString("label");

                                newArrayEmailValue[i] = item.label;

                                if (obj.has("active")) {
                                    item.active = obj.getBoolean("active");
                                    if (item.active) {
                                        // If several entries are active, the last one wins, as in
                                        // onCreateView.
                                        newEmailValue = i;

                                        isSaveFile = true;
                                    }

                                }
                                newListEmailValue.add(item);


                            }

                        }
                    }
                }
                arrayEmailValue = newArrayEmailValue;
                listEmailValue = newListEmailValue;
                emailValue = newEmailValue;
            }
            return isSaveFile;
        }
    }


    /**
     * Sends the chosen mobile setting with a PUT. On success it updates the index, the label and
     * the "wanted" field in the settings cache.
     */
    private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {
        WebResponse response;
        WebResponse response1;
        JSONObject jsonObj;
        String id;
        /**
         * The dialog position; it is sent in the path and becomes mobileValue only when the server
         * confirms.
         */
        int mSetting = 1;
        private boolean retried;

        public PutSettingDoInBackround(String id, int setting) {
            this.id = id;
            this.mSetting = setting;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner here with the same arguments that GetSettingDoInBackround passes
            // when loading.
            showProgressDialog(true, true);
            response = new WebResponse();


        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                return getWebserviceDetails();

            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "Exception", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            if (isAdded()) {
                showProgressDialog(false);
                // False covers an exception, a non-200 answer and a 200 answer without success
                // true.
                if (b) {
                    mobileValue = mSetting;
                    mobile_value.setText(arrayMobileValue[mSetting]);

                    // The cache is patched so the next cache phase shows the new value before the
                    // network answers; with no cache, nothing is written.
                    String cache = loadJsonFile(AGENDA_SETTING_CACHE);
                    if (!TextUtils.isEmpty(cache)) {

                        try {
                            JSONObject jsonObject = new JSONObject(cache);
                            if (jsonObject.has("mobile")) {
                                JSONArray parameters = jsonObject.getJSONArray("mobile");
                                if (parameters != null) {
                                    if (parameters.length() > 0) {
                                        JSONObject jsMobile = parameters.getJSONObject(0);
                                        if (jsMobile != null) {
                                            jsMobile.put("wanted", mobileValue);

                                            writeJsonfile(AGENDA_SETTING_CACHE, jsonObject.toString());
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

            }

        }

        public boolean getWebserviceDetails() {
            boolean isSuccess = false;
            try {

                    // For example, a setting of 2 in lounge 15 gives
                    // v1/users/lounge.publication.new/notifications/2/wanteds/15/object.
                    String queryUrl = "v1/users/" + id + "/notifications/" + mSetting + "/wanteds/" + loungeID + "/object";
                    response = BaseWebService.getInstance().put(queryUrl, null);
                    switch (response.code) {
                        case 200:
                            jsonObj = new JSONObject(response.content);
                            // A 200 counts as success only when the body holds "success": true.
                            if (jsonObj.has("success"))
                                isSuccess = jsonObj.getBoolean("success");
                            break;
                        case 401:
                            // Si l'utilisateur a selectionné "Se souvenir de moi" lors de la connexion, on appelle le service de connexion, sinon on se
                            // déconnecte.
                            if (!PreferenceManager.isSaveLogin(mActivity)) {
                                // Same rule as the GET task: without "remember me", the session is
                                // cleared and the user is disconnected on the UI thread.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        mActivity.deConnect();
                                    }
                                });

                                break;

                            }
                            String url;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);

                            } else {
                                url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)

                                        + "&device=" + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        // The retry's outcome becomes this call's result, so a
                                        // retry that works still updates the screen.
                                        isSuccess = getWebserviceDetails();
                                    }
                                }
                            } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                                // A login answer of 401, 403 or 404 ends the session; any other
                                // code only shows a toast, and the result stays false.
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
                            break;
                        case 503:
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        default:
                            // Unhandled statuses show the body as a toast and return false.
                            showToast(response.content);
                            break;
                    }

            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "Exception", e);


            }
            return isSuccess;
        }
    }


    /**
     * Sends the chosen email option with a PUT keyed by its val. On success it updates the label
     * and the active flags in the settings cache.
     */
    private class PutSettingEmailDoInBackround extends AsyncTask<Void, Void, Boolean> {
        int selected = 0;
        WebResponse response;
        WebResponse response1;
        JSONObject jsonObj;
        EmailItem itemSelected;
        /**
         * One re-login retry per instance, as in the other tasks.
         */
        private boolean retried;

        public PutSettingEmailDoInBackround(int selecteditem) {
            this.selected = selecteditem;
            // The item is captured at creation, so a background refresh that swaps listEmailValue
            // later does not change what is sent; the position must be within the list.
            itemSelected = listEmailValue.get(selected);
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Preset to 400, so a run that sends no request, such as when detached, does not hold
            // a 200 code.
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return getWebserviceDetails();

            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (isAdded()) {
                showProgressDialog(false);
                // Marks as active only the entries whose val matches the sent one; with vals 1, 2,
                // 3 and val 2 sent, the flags become false, true, false. The file is rewritten
                // after each entry, and the last write holds every flag.
                if (isSuccess) {
                    emailValue = selected;
                    email_value.setText(itemSelected.label);

                    String cache = loadJsonFile(AGENDA_SETTING_CACHE);
                    if (!TextUtils.isEmpty(cache)) {

                        try {
                            JSONObject jsonObject = new JSONObject(cache);
                            if (jsonObject.has("email")) {
                                JSONArray arrEmail = jsonObject.getJSONArray("email");
                                if (arrEmail != null) {
                                    if (arrEmail.length() > 0) {
                                        for (int i = 0; i < arrEmail.length(); i++) {
                                            JSONObject obj = arrEmail.getJSONObject(i);
                                            if (obj != null) {
                                                int val = obj.getInt("val");
                                                obj.put("active", val == itemSelected.val);

                                                writeJsonfile(AGENDA_SETTING_CACHE, jsonObject.toString());
                                            }

                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        public boolean getWebserviceDetails() {
            boolean success = false;
            // getString needs an attached fragment, so a detached task returns false without
            // sending anything.
            if (isAdded()) {
                try {
                    // The path is built from string resources: lounges_url, then the lounge id,
                    // then subscribers_url, then the option's val, then "mailable".
                    String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.subscribers_url) + "/" + itemSelected.val + "/mailable";

                    response = BaseWebService.getInstance().put(url, null);
                    switch (response.code) {
                        case 200:
                            jsonObj = new JSONObject(response.content);
                            if (jsonObj.has("success"))
                                success = jsonObj.getBoolean("success");
                            break;

                        case 401:
                            // Si l'utilisateur a selectionné "Se souvenir de moi" lors de la connexion, on appelle le service de connexion, sinon on se
                            // déconnecte.
                            if (!PreferenceManager.isSaveLogin(mActivity)) {
                                // Without "remember me", the session is cleared and deConnect runs
                                // on the UI thread.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        mActivity.deConnect();
                                    }
                                });

                                break;

                            }
                            String url1;
                            // Re-login uses the same Facebook or email-and-password request as the
                            // other tasks.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);

                            } else {
                                url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)

                                        + "&device=" + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }

                            // A 503 during login goes to the maintenance screen; the result stays
                            // false.
                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    // After the profile is saved, the PUT runs once more and its
                                    // result is returned.
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        success = getWebserviceDetails();
                                    }
                                }
                            } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                                // 401, 403 or 404 from login ends the session; any other code only
                                // shows a toast.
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
                            break;
                        case 503:
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        default:
                            // Unhandled statuses show the body as a toast, and the result stays
                            // false.
                            showToast(response.content);
                            break;

                    }
                } catch (Exception e) {
                    Logger.e(this.getClass().getName(), "", e);
                }

            }

            return success;
        }

    }


}
