/*
 * Shows and changes a user's two notification settings for one group: which e-mail option applies
 * and whether smartphone notifications for new publications are wanted. onCreateView reads the
 * group from its arguments and loads the e-mail choices from a per-group cache, falling back to
 * resource labels. It then starts GetSettingDoInBackround, which shows cached settings first and
 * then refreshes them from the server. Tapping either row opens a single-choice dialog, and
 * PutSettingDoInBackround sends the pick; on success the fields and the cache files are updated.
 * Both tasks share emailValue, mobileValue and listEmailValue with the UI, and on a 401 they call
 * renewSession so the request can be retried after logging in again.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.EmailItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's notifications for one group, opened from GroupSettings: e-mails (a choice of the
 * server's list) and smartphone notifications of the group's new publications (yes or no).
 */
public class GroupNotificationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The two value labels that showValues fills with the text of the currently chosen option.
     */
    private TextView mobile_value, email_value;
    /**
     * Smartphone labels from resources, indexed by mobileValue.
     */
    private CharSequence[] arrayMobileValue;
    /**
     * Labels parallel to listEmailValue; null until initEmailValue runs, which onClick checks
     * before opening a dialog.
     */
    private CharSequence[] arrayEmailValue;
    /**
     * Same order as arrayEmailValue; each item's val is the id placed in the e-mail PUT URL.
     */
    private ArrayList<EmailItem> listEmailValue = new ArrayList<EmailItem>();
    /**
     * Passed on to the tab fragments; replaced by the group object's access level once it is
     * parsed.
     */
    private boolean isAdmin = false;
    /**
     * An index into arrayEmailValue and listEmailValue, not an item's val.
     */
    private int emailValue = 0;
    /**
     * Serves both as the server's "wanted" value and as the index into arrayMobileValue, so the
     * default 1 shows the second label.
     */
    private int mobileValue = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_notification_layout, container, false);

        email_value = (TextView) rootView.findViewById(R.id.email_value);
        mobile_value = (TextView) rootView.findViewById(R.id.mobile_value);
        TextView tv_notification_email = (TextView) rootView.findViewById(R.id.tv_notification_email);
        TextView tv_notification_mobile = (TextView) rootView.findViewById(R.id.tv_notification_mobile);
        TextView tv_notification_email_detail = (TextView) rootView.findViewById(R.id.tv_notification_email_detail);
        TextView tv_notification_mobile_detail = (TextView) rootView.findViewById(R.id.tv_notification_mobile_detail);

        setupViews(rootView, true);

        // Loaded before any task starts so that showValues can index it.
        arrayMobileValue = mActivity.getResources().getStringArray(R.array.group_mobile_value);
        String textGroup = getString(R.string.txt_noti_group);
        tv_notification_email_detail.setText(getString(R.string.group_setting_email_detail, textGroup));
        tv_notification_mobile_detail.setText(getString(R.string.group_setting_mobile_detail, textGroup));
        email_value.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        mobile_value.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        tv_notification_email.setTypeface(helevita_bold);
        tv_notification_mobile.setTypeface(helevita_bold);
        rootView.findViewById(R.id.select_email_value).setOnClickListener(this);
        rootView.findViewById(R.id.select_mobile_value).setOnClickListener(this);

        // Without arguments nothing loads: arrayEmailValue stays null and taps on the rows are
        // ignored.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            parseArguments(GROUP_TYPE, new GetObjectListener() {
                @Override
                public void onCompleted(String jsonobj) {
                    if (jsonobj != null)
                        parseObject(GROUP_TYPE, jsonobj);
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        // Access level 3 counts as admin and overrides the flag read from the
                        // arguments.
                        isAdmin = groupObject.getSubscriberAccess() == 3;
                    }
                    // hasCache is true when the e-mail choices came from the cache, so the fetch
                    // then runs without a progress dialog.
                    boolean hasCache = initEmailValue();
                    new GetSettingDoInBackround(!hasCache).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onFailed(String message) {
                }
            });
        }

        handleInsideGroupHeaderBar(rootView);
        setActiveInsideGroupBar(G_SETTING);
        return rootView;
    }

    /** E-mail choices: the server's list kept for this group, else the default labels. */
    private boolean initEmailValue() {
        // The cache name includes groupID, so this must run after groupID is taken from the group
        // object.
        String emailMenu = loadJsonFile(getString(R.string.group_email_value_cache, groupID));
        if (!TextUtils.isEmpty(emailMenu)) {
            try {
                // A parse failure is logged and falls through to the default labels below.
                parseEmailValues(new JSONArray(emailMenu));
                return true;
            } catch (Exception ex) {
                Logger.e(getClass().getName(), "", ex);
            }
        }
        // Default choices: each resource label becomes an item with val i+1, and the first is
        // marked active; three labels give vals 1, 2 and 3.
        arrayEmailValue = mActivity.getResources().getStringArray(R.array.group_email_value);
        listEmailValue.clear();
        for (int i = 0; i < arrayEmailValue.length; i++) {
            EmailItem item = new EmailItem();
            item.label = arrayEmailValue[i].toString();
            item.active = (i == 0);
            item.val = i + 1;
            listEmailValue.add(item);
        }
        return false;
    }

    /**
     * Builds the list and labels in locals and assigns the fields only at the end, so a
     * JSONException partway through leaves the previous choices intact. The selected index is the
     * last item whose "active" is true; if none is, emailValue keeps its value. Example:
     * [{val:2},{val:5,active:true}] sets emailValue to 1, and picking that row later sends val 5.
     */
    private void parseEmailValues(JSONArray arrEmail) throws JSONException {
        ArrayList<EmailItem> list = new ArrayList<EmailItem>();
        CharSequence[] labels = new CharSequence[arrEmail.length()];
        int active = emailValue;
        for (int i = 0; i < arrEmail.length(); i++) {
            JSONObject obj = arrEmail.getJSONObject(i);
            EmailItem item = new EmailItem();
            item.val = obj.getInt("val");
            item.label = obj.getString("label");
            item.active = obj.optBoolean("active");
            if (item.active)
                active = i;
            labels[i] = item.label;
            list.add(item);
        }
        listEmailValue = list;
        arrayEmailValue = labels;
        emailValue = active;
    }

    /**
     * The bounds checks skip a label when an index from the server lies past the array, so the
     * previous text stays.
     */
    private void showValues() {
        if (emailValue < arrayEmailValue.length)
            email_value.setText(arrayEmailValue[emailValue]);
        if (mobileValue < arrayMobileValue.length)
            mobile_value.setText(arrayMobileValue[mobileValue]);
    }

    @Override
    public void onClick(View v) {
        // Ignores taps until initEmailValue has built the e-mail choices.
        if (arrayEmailValue == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(R.string.group_setting_value_title);
        if (v.getId() == R.id.select_mobile_value) {
            // The dialog preselects the current index and hands the tapped position to the task;
            // the fields change only after the server reports success.
            builder.setSingleChoiceItems(arrayMobileValue, mobileValue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int selected) {
                    new PutSettingDoInBackround(false, selected).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    dialog.dismiss();
                }
            });
        } else {
            builder.setSingleChoiceItems(arrayEmailValue, emailValue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int selected) {
                    new PutSettingDoInBackround(true, selected).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    dialog.dismiss();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Pops this fragment first, then adds the tab fragment with the group's id, object and admin
     * flag, recording the transaction on the back stack.
     */
    private void openGroupTab(BaseFragment fg, String tag) {
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupNotificationFragment");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        fg.setArguments(args);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMurTab() {
        // An existing Mur fragment is brought back rather than created again.
        if (mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment") != null)
            mActivity.returnFragmentByName("GroupMurFragment");
        else
            openGroupTab(new GroupMurFragment(), "GroupMurFragment");
    }

    @Override
    protected void showCarteTab() {
        GroupMapFragment currFrag = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
        // The existing map fragment's map instance is cleared before a new GroupMapFragment is
        // added.
        if (currFrag != null)
            currFrag.clearMapInstance();
        openGroupTab(new GroupMapFragment(), "GroupMapFragment");
    }

    @Override
    protected void showAgendaTab() {
        openGroupTab(new GroupAgendaFragment(), "GroupAgendaFragment");
    }

    @Override
    protected void showGroupChat() {
        openGroupTab(new GroupChatFragment(), "GroupChatFragment");
    }

    @Override
    protected void showInsideGroupSetting() {
        // The settings tab simply returns to the previous screen.
        onBackPress();
    }

    /** Reads the settings: from the cache at once, then from the server when connected. */
    private class GetSettingDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private boolean showLoading;

        public GetSettingDoInBackround(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            // The dialog appears only when no e-mail cache was found, so cached values stay
            // visible without a blocking dialog.
            if (showLoading)
                showProgressDialog(true, true);
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the worker thread; cached values reach the screen through publishProgress,
            // which calls onProgressUpdate on the UI thread.
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // The fragment may be detached by the time the task reports back, so the views are
            // touched only while it is added.
            if (isAdded())
                showValues();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isAdded()) {
                showProgressDialog(false);
                showValues();
            }
        }

        public void getWebserviceDetails() {
            try {
                // Cached settings are parsed first so that the last known values appear even when
                // offline.
                String cache = loadJsonFile(getString(R.string.group_setting_cache, groupID));
                if (!TextUtils.isEmpty(cache)) {
                    parseSetting(new JSONObject(cache));
                    publishProgress();
                }
                // When offline the task stops after the cache, and onPostExecute still shows
                // whatever values are set.
                if (!ConnectivityUtils.isConnected(mActivity))
                    return;

                response = BaseWebService.getInstance().get("v2/" + getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.parameters_url) + "/user");
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        JSONObject jsonObj = new JSONObject(response.content);
                        JSONArray arrEmail = jsonObj.optJSONArray("email");
                        // The e-mail array is stored on its own so that initEmailValue can rebuild
                        // the choices before this task runs next time.
                        if (arrEmail != null && arrEmail.length() > 0)
                            writeJsonfile(getString(R.string.group_email_value_cache, groupID), arrEmail.toString());
                        parseSetting(jsonObj);
                        // The whole response becomes the settings cache, which updateCache later
                        // edits after a change.
                        writeJsonfile(getString(R.string.group_setting_cache, groupID), response.content);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Repeats the same GET after a successful re-login; each 401 followed by a
                        // successful login leads to another attempt.
                        if (renewSession())
                            getWebserviceDetails();
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        showMaintenance();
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
         * Reads only the first mobile entry's "wanted"; a missing or empty array leaves the
         * current value unchanged.
         */
        private void parseSetting(JSONObject jsonObj) throws JSONException {
            JSONArray mobile = jsonObj.optJSONArray("mobile");
            if (mobile != null && mobile.length() > 0)
                mobileValue = mobile.getJSONObject(0).getInt("wanted");
            JSONArray arrEmail = jsonObj.optJSONArray("email");
            if (arrEmail != null && arrEmail.length() > 0)
                parseEmailValues(arrEmail);
        }
    }

    /** Saves one choice: the e-mails of the group, or its smartphone notifications. */
    private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {
        private WebResponse response;
        private boolean isEmail;
        private int selected;

        public PutSettingDoInBackround(boolean isEmail, int selected) {
            this.isEmail = isEmail;
            this.selected = selected;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // True only when the server answers 200 with "success": true.
            return getWebserviceDetails();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            // On failure the fields are left alone, so the label still shows the old choice.
            if (!success)
                return;
            if (isEmail) {
                emailValue = selected;
                // Keeps the active flags in listEmailValue consistent with emailValue.
                for (int i = 0; i < listEmailValue.size(); i++)
                    listEmailValue.get(i).active = (i == selected);
            } else {
                mobileValue = selected;
            }
            showValues();
            // Makes the next read from the cache reflect this choice before the server is
            // contacted again.
            updateCache();
        }

        /**
         * Edits the cached settings in place: for e-mail, it marks only the selected entry active
         * and also rewrites the e-mail choice cache; for smartphone, it sets the first entry's
         * "wanted". Nothing is written when there is no settings cache or the array is missing.
         */
        private void updateCache() {
            String name = getString(R.string.group_setting_cache, groupID);
            String cache = loadJsonFile(name);
            if (TextUtils.isEmpty(cache))
                return;
            try {
                JSONObject jsonObject = new JSONObject(cache);
                JSONArray arr = jsonObject.optJSONArray(isEmail ? "email" : "mobile");
                if (arr == null)
                    return;
                if (isEmail) {
                    for (int i = 0; i < arr.length(); i++)
                        arr.getJSONObject(i).put("active", i == selected);
                    writeJsonfile(getString(R.string.group_email_value_cache, groupID), arr.toString());
                } else if (arr.length() > 0) {
                    arr.getJSONObject(0).put("wanted", selected);
                }
                writeJsonfile(name, jsonObject.toString());
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        public boolean getWebserviceDetails() {
            try {
                String url;
                if (isEmail) {
                    // The e-mail URL carries the chosen item's val, not its index.
                    url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.subscribers_url) + "/"
                            + listEmailValue.get(selected).val + "/mailable";
                } else {
                    // The smartphone URL carries the selected index itself as the wanted value.
                    url = "v1/" + getString(R.string.users_url) + "/" + NPConstants.PUSH_TYPE_GROUP_NEW_PUB
                            + "/notifications/" + selected + "/wanteds/" + groupID + "/object";
                }
                response = BaseWebService.getInstance().put(url, null);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        // A 200 whose body lacks "success": true counts as failure.
                        return new JSONObject(response.content).optBoolean("success");
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Retries the PUT after a successful re-login.
                        if (renewSession())
                            return getWebserviceDetails();
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        showMaintenance();
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            // Exceptions and every answer other than a successful 200 end here as false.
            return false;
        }
    }

    /**
     * Session expired (401): logs in again with the saved credentials. True when the request can
     * be sent again; otherwise the user is signed out (or sent to maintenance on 503).
     */
    private boolean renewSession() {
        // Without saved credentials the session cannot be renewed, so the user is signed out.
        if (!PreferenceManager.isSaveLogin(mActivity)) {
            signOut();
            return false;
        }
        String url;
        // A Facebook login sends the saved Facebook id; otherwise the saved e-mail and password
        // are sent.
        if (PreferenceManager.isFBLogin(mActivity)) {
            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
        } else {
            url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
        }
        // Sent without a session because the current one has expired.
        WebResponse login = BaseWebService.getInstance().getWithoutSession(url);
        if (login.code == HttpURLConnection.HTTP_UNAVAILABLE) {
            showMaintenance();
        } else if (login.code == HttpURLConnection.HTTP_OK) {
            // A 200 with an empty body returns false without signing out.
            if (!TextUtils.isEmpty(login.content)) {
                DataParseUtils.saveUserProfileData(login.content, mActivity);
                return true;
            }
        } else if (login.code == HttpURLConnection.HTTP_UNAUTHORIZED || login.code == HttpURLConnection.HTTP_FORBIDDEN || login.code == HttpURLConnection.HTTP_NOT_FOUND) {
            signOut();
        } else {
            showToast(login.content);
        }
        return false;
    }

    private void signOut() {
        PreferenceManager.setSessionID(null, mActivity);
        // deConnect is posted to the UI thread because renewSession runs from doInBackground.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.deConnect();
            }
        });
    }

    private void showMaintenance() {
        // Closes the current activity; the flags start MaintenanceActivity in a fresh task with
        // the existing activities cleared.
        mActivity.finish();
        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
