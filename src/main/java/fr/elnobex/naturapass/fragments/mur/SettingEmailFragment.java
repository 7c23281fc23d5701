/*
 * Shows the user's email notification settings as a list of labelled switches and keeps them in
 * step with the server. When the view is created, GettSettingLocal fills the shared settings
 * vector from a cached JSON file, or from a bundled raw resource if the cache is empty. It then
 * starts GettSettingDoInBackround, which fetches the server copy, rewrites the cache and replaces
 * the list. Toggling a switch runs PutSettingDoInBackround for that one Setting: on failure it
 * flips the flag back, and on success it patches the cached entry. Both network tasks answer a 401
 * by logging in again and retrying once, and a 503 by opening MaintenanceActivity.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingEmailFragment extends BaseFragment {
    /**
     * Backing data for SettingAdapter, which reads this field on every call. The tasks fill their
     * own tmp vectors on a worker thread and copy them in here only in onPostExecute, on the UI
     * thread.
     */
    private Vector<Setting> settings = new Vector<Setting>();
    private SettingAdapter adapter;
    private ExpandableHeightListView listview;
    private TextView tvTitle;
    /**
     * Cache key shared by all three tasks. The server fetch writes the full response under it,
     * GettSettingLocal reads it back on the next open, and a successful PUT rewrites it.
     */
    private final String EMAIL_SETTING = "email_setting_value";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mur_setting_email_fragment, container, false);
        setupMenuBar(rootView, 3);
        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        listview = (ExpandableHeightListView) rootView.findViewById(R.id.lst_email_setting);
        listview.setExpanded(false);
        setupViews(rootView, true);

        // Reset before the adapter is created, so a recreated view starts with an empty list until
        // the local load fills it.
        settings = new Vector<Setting>();
        adapter = new SettingAdapter();
        listview.setAdapter(adapter);
        tvTitle.setTypeface(helevita_bold);

        // Starts the load chain. The network fetch is launched only from this task's
        // onPostExecute, so cached values appear first and server values then replace them.
        new GettSettingLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        // The back-stack size sets the level to return to; with three entries, for example,
        // returnToLevel receives 1.
        FragmentManager fm = mActivity.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        returnToLevel(count - 2);

    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // Unwinds the stack the same way as callMurFragment, then pushes a FilterFragment with its
        // own back-stack entry so Back returns from it.
        returnToLevel(count - 2);

        FilterFragment fg = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * Renders each Setting as a title and a switch, indexing settings directly. Any change to the
     * vector needs notifyDataSetChanged before the rows show it.
     */
    public class SettingAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        class ViewHolder {
            TextView tvTitle;
            SwitchButton tbSwitch;
        }

        @Override
        public int getCount() {
            return settings.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the Setting, so callers must index settings to get
            // the item.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: only a fresh row is inflated and gets a ViewHolder stored as its
            // tag, and later binds reuse the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.setting_switch_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.text);
                viewHolder.tbSwitch = (SwitchButton) convertView.findViewById(R.id.switch_btn);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Setting setting = settings.get(position);

            viewHolder.tvTitle.setTypeface(helevita_regular);
            viewHolder.tvTitle.setText(setting.name);
            // The listener is detached before setChecked so that binding a recycled row to another
            // setting does not fire the previous listener and send an unwanted PUT.
            viewHolder.tbSwitch.setOnCheckedChangeListener(null);
            viewHolder.tbSwitch.setChecked(setting.isEnable);
            final ViewHolder holder = viewHolder;
            // The model is updated first, so the PUT task builds its URL from the new value.
            // Offline, the flag is inverted back to its previous state and the switch is set to
            // match.
            viewHolder.tbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setting.isEnable = isChecked;
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new PutSettingDoInBackround(setting, holder.tbSwitch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                        if (setting.isEnable) {
                            setting.isEnable = false;
                        } else {
                            setting.isEnable = true;
                        }
                        holder.tbSwitch.setChecked(setting.isEnable);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * One email setting. It is built with the no-argument constructor while parsing, so a missing
     * field leaves id 0, name null or isEnable false.
     */
    class Setting {
        public String name;
        public boolean isEnable;
        public int id;

        public Setting() {
        }

        public Setting(int id, String name, boolean isEnable) {
            this.name = name;
            this.isEnable = isEnable;
            this.id = id;
        }
    }

    /**
     * Fetches the settings from the server, caches the raw response and replaces the list with the
     * parsed entries.
     */
    private class GettSettingDoInBackround extends AsyncTask<Void, Void, Void> {
        Vector<Setting> tmp;
        JSONObject jsonObj;
        WebResponse response;
        WebResponse response1;
        private boolean retried;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh vector on each run. If the fetch fails or returns no entries, tmp stays
            // empty and onPostExecute keeps the list loaded from cache.
            tmp = new Vector<Setting>();

            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The task can finish after the fragment is detached, so the dialog and adapter are
            // touched only while it is still added.
            if (isAdded()) {
                // Closes the progress dialog that GettSettingLocal opened before it chained to
                // this task.
                showProgressDialog(false);


                if (tmp != null && tmp.size() > 0) {
                    settings.clear();
                    settings.addAll(tmp);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Performs the GET and dispatches on the status code. A 200 fills tmp; other codes lead to
         * a re-login, a disconnect, the maintenance screen or a toast.
         */
        public boolean getWebserviceDetails() {

            boolean done = false;

            try {

                String url = "v2/user/profile/email/parameters";

                response = BaseWebService.getInstance(5).get(url);

                switch (response.code) {
                    case 200:
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("emails")) {
                            // The raw content is cached before the array is parsed, so the file
                            // holds exactly what the server sent even if parsing a later entry
                            // throws.
                            writeJsonfile(EMAIL_SETTING, response.content);

                            JSONArray jsonArray = jsonObj.getJSONArray("emails");
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject group = jsonArray.getJSONObject(i);
                                Setting setting = new Setting();

                                if (group.has("id")) {
                                    setting.id = group.getInt("id");
                                }
                                if (group.has("label")) {
                                    setting.name = group.getString("label");
                                }
                                if (group.has("wanted")) {
                                    // Only the integer 1 enables the switch; 0, or any other value
                                    // such as 2, leaves it off.
                                    setting.isEnable = group.getInt("wanted") == 1 ? true : false;
                                }
                                tmp.add(setting);
                            }

                        }

                        break;

                    case 401:
                        // With no saved login there are no credentials to re-authenticate, so the
                        // session is cleared. deConnect runs through runOnUiThread because this
                        // code runs on a worker thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                        } else {
                            // The re-login URL is built from stored preferences, and its form
                            // depends on the login type that isFBLogin reports.
                            String relaunchURL = "";
                            // SESSION FB EXPIRED
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                relaunchURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(relaunchURL);
                            } else {
                                // SESSION SIMPLE EXPIRED
                                relaunchURL = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(relaunchURL);
                            }

                            // Handles the re-login reply. Only a 200 with a non-empty body leads
                            // to a retry of the original request.
                            switch (response1.code) {
                                case 200:

                                    if (!TextUtils.isEmpty(response1.content)) {

                                        // The returned profile data is stored first, so the
                                        // retried request uses the refreshed session.
                                        DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                        // retried belongs to this task instance and allows one
                                        // retry. If the retry gets a 401 again, it re-logs in but
                                        // does not recurse a second time.
                                        if (!retried) {
                                            retried = true;
                                            getWebserviceDetails();
                                        }

                                    }
                                    break;

                                case 401:
                                case 403:
                                case 404:
                                    // The stored credentials were rejected, so the session is
                                    // cleared and the user is disconnected.
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            mActivity.deConnect();

                                        }
                                    });
                                    break;

                                case 503:
                                    // On maintenance, this activity is finished and
                                    // MaintenanceActivity is started with NEW_TASK and CLEAR_TASK,
                                    // so it replaces the whole task stack.
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                default:
                                    // Any other status shows the re-login response body to the
                                    // user as is.
                                    showToast(response1.content);
                                    break;
                            }
                        }
                        break;

                    case 503:
                        // Same maintenance handling as above, applied to the original request.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Other status codes show the server's response body as a toast.
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return done;
        }

    }

    /**
     * Sends one setting's new state to the server. It holds the Setting that the switch listener
     * already updated.
     */
    private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {
        JSONObject jsonObj;
        WebResponse response;
        WebResponse response1;
        Setting setting;
        SwitchButton toggleButton;
        private boolean retried;

        public PutSettingDoInBackround(Setting setting, SwitchButton toggleButton) {
            this.setting = setting;
            this.toggleButton = toggleButton;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false if getWebserviceDetails throws, so onPostExecute treats an exception as
            // a rejected change.
            boolean done = false;
            try {
                done = getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return done;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (isAdded()) {
                if (!success) {
                    // Revert the switch when the server did not accept the change
                    if (setting.isEnable) {
                        setting.isEnable = false;
                    } else {
                        setting.isEnable = true;
                    }
                    // Rebinding runs getView, which sets the switch from the reverted flag with
                    // its listener detached, so the revert sends no new PUT.
                    adapter.notifyDataSetChanged();
                } else {
                    // On success, the cached JSON is patched so the next open shows the new value
                    // before the server fetch returns. For example, turning off id 7 sets that
                    // entry's wanted to 0 and rewrites the file.
                    try {
                        String content = loadJsonFile(EMAIL_SETTING);
                        JSONObject json = new JSONObject(content);
                        if (json.has("emails")) {
                            JSONArray jsonArray = json.getJSONArray("emails");
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject group = jsonArray.getJSONObject(i);

                                // Only the first entry whose id matches is changed; the break
                                // stops the search after the file is written.
                                if (group.has("id") && setting.id == group.getInt("id")) {
                                    if (group.has("wanted")) {
                                        group.remove("wanted");
                                    }

                                    group.put("wanted", setting.isEnable ? 1 : 0);
                                    writeJsonfile(EMAIL_SETTING, json.toString());
                                    Logger.d(getClass().getName(), "save cache again: " + json.toString());
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(getClass().getName(), "Exception", e);
                    }

                }
            }
        }

        public boolean getWebserviceDetails() {
            boolean done = false;
            try {
                // The id and the new state go in the path; id 12 switched on gives
                // "v1/users/12/emails/1/wanted". The PUT is sent with a null body.
                String url = "v1/users/" + setting.id + "/emails/" + (setting.isEnable ? 1 : 0) + "/wanted";
                response = BaseWebService.getInstance().put(url, null);

                switch (response.code) {
                    case 200:
                        jsonObj = new JSONObject(response.content);
                        // A 200 counts as success only if the body has a "success" field set to
                        // true; without it, done stays false and the switch is reverted.
                        if (jsonObj.has("success")) {
                            done = jsonObj.getBoolean("success");
                        }
                        break;

                    case 401:
                        // Same re-login handling as the GET task, but done is set from the retried
                        // request.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                        } else {
                            String relaunchURL = "";
                            // SESSION FB EXPIRED
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                relaunchURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(relaunchURL);
                            } else {
                                // SESSION SIMPLE EXPIRED
                                relaunchURL = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(relaunchURL);
                            }

                            switch (response1.code) {
                                case 200:

                                    if (!TextUtils.isEmpty(response1.content)) {

                                        DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                        if (!retried) {
                                            retried = true;
                                            // The result of the single retry becomes this call's
                                            // result, so a successful second attempt is not
                                            // reverted.
                                            done = getWebserviceDetails();
                                        }

                                    }
                                    break;

                                case 401:
                                case 403:
                                case 404:
                                    // The credentials were rejected, so the session is cleared and
                                    // the user is disconnected on the UI thread; done stays false.
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            mActivity.deConnect();

                                        }
                                    });
                                    break;

                                case 503:
                                    // On maintenance, the activity is replaced by
                                    // MaintenanceActivity in a cleared task.
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                default:
                                    // Other re-login replies are shown as a toast, and done stays
                                    // false.
                                    showToast(response1.content);
                                    break;
                            }
                        }
                        break;

                    case 503:
                        // On maintenance for the PUT itself, the activity is replaced by
                        // MaintenanceActivity in a cleared task.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return done;
        }

    }

    /**
     * Fills the list from local data and then decides whether a network fetch follows.
     */
    private class GettSettingLocal extends AsyncTask<Void, Void, Void> {
        Vector<Setting> tmp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog opened here is closed either by GettSettingDoInBackround or, when
            // offline, by this task's onPostExecute.
            showProgressDialog(true);
            tmp = new Vector<Setting>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String content = loadJsonFile(EMAIL_SETTING);

                // An empty result, as before any fetch has cached data, falls back to the bundled
                // raw JSON, so the list is never empty only for lack of a cache.
                if (TextUtils.isEmpty(content)) {
                    content = Utils.loadJsonFromResource(mActivity,R.raw.setting_emails);
                }

                // Parse errors are caught below, leaving tmp empty so the current list is kept.
                JSONObject json = new JSONObject(content);

                if(json.has("emails")){
                    JSONArray jsonArray = json.getJSONArray("emails");
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject group = jsonArray.getJSONObject(i);
                        Setting setting = new Setting();

                        if (group.has("id")) {
                            setting.id = group.getInt("id");
                        }
                        if (group.has("label")) {
                            setting.name = group.getString("label");
                        }
                        if (group.has("wanted")) {
                            // Uses the same rule as the server parse: only wanted == 1 turns the
                            // switch on.
                            setting.isEnable = group.getInt("wanted") == 1 ? true : false;
                        }

                        tmp.add(setting);
                    }
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isAdded()) {


                // An empty parse result does not clear the list.
                if (tmp != null && tmp.size() > 0) {
                    settings.clear();
                    settings.addAll(tmp);
                    adapter.notifyDataSetChanged();
                }

                // Chains to the server fetch only when connected. Offline, no fetch will close the
                // dialog, so it is closed here.
                if (ConnectivityUtils.isConnected(mActivity)) {
                    new GettSettingDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                    showProgressDialog(false);
                }
            }
        }
    }
}
