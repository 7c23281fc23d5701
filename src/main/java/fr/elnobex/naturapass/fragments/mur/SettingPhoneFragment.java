/*
 * Shows the phone's notification settings as a list of labelled switches and keeps them in step
 * with the server and with a local JSON cache stored under PHONE_SETTING. When the view is
 * created, GettSettingLocal fills the shared settings vector from the cache, or from a bundled raw
 * resource when the cache is empty. If the device is online, it then starts
 * GettSettingDoInBackround, which fetches the server list, rewrites the cache and replaces the
 * vector. Flipping a switch updates its Setting in place and starts PutSettingDoInBackround: on
 * failure the state is flipped back, and on success the cached entry is rewritten. Both network
 * tasks handle 401 (re-login with stored credentials, then one retry), 503 (maintenance screen)
 * and other codes (toast) the same way.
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

import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingPhoneFragment extends BaseFragment {

    /**
     * Backing list that the adapter reads on every call. It is only refilled on the UI thread, in
     * onPostExecute, with clear plus addAll, so the adapter always sees the current contents.
     */
    private Vector<Setting> settings = new Vector<Setting>();
    private ExpandableHeightListView listview;
    /**
     * Cache key passed to loadJsonFile and writeJsonfile. It holds the server's JSON with a
     * "notifications" array.
     */
    private final String PHONE_SETTING = "phone_setting";
    private SettingAdapter adapter;
    private TextView tvTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.mur_setting_smartphone_fragment, container, false);

        setupMenuBar(rootView, 3);

        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);

        listview = (ExpandableHeightListView) rootView.findViewById(R.id.lst_phone_setting);
        listview.setExpanded(false);

        // A new vector is created for each created view. The adapter reads the field each time
        // rather than keeping its own copy, so it picks up this instance.
        settings = new Vector<>();
        adapter = new SettingAdapter();
        listview.setAdapter(adapter);

        setupViews(rootView, true);

        tvTitle.setTypeface(helevita_bold);

        // Only the local load is started here. Its onPostExecute chains the network fetch, so
        // cached values appear first and server values replace them later.
        new GettSettingLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;

    }

    /**
     * Passes returnToLevel the index two below the current back-stack count. For example, with 4
     * entries it returns to level 2.
     */
    @Override
    public void callMurFragment() {
        super.callMurFragment();
        FragmentManager manager = mActivity.getSupportFragmentManager();
        int fragmentCount = manager.getBackStackEntryCount();
        returnToLevel(fragmentCount - 2);
    }

    /**
     * Unwinds the back stack the same way as callMurFragment, then adds FilterFragment on top in
     * content_frame. Because the transaction goes on the back stack, Back removes it again.
     */
    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        FragmentManager manager = mActivity.getSupportFragmentManager();
        int fragmentCount = manager.getBackStackEntryCount();
        returnToLevel(fragmentCount - 2);

        FilterFragment fg = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * One switch row. id is the server id, compared as a string against the cached "id". isEnable
     * mirrors "wanted", where 1 means on.
     */
    class Setting {
        public String id;
        public String name;
        public boolean isEnable;

        /**
         * Used by the parsers, which set each field only when its key exists, so missing keys
         * leave null names or ids and false.
         */
        public Setting() {

        }

        public Setting(String id, String name, boolean isEnable) {
            this.id = id;
            this.name = name;
            this.isEnable = isEnable;
        }
    }

    /**
     * Sends one setting's new state to the server. When it starts, mSetting already holds the
     * value the user chose. retried limits the re-login path to a single recursive attempt.
     */
    private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {
        WebResponse response, response1;
        JSONObject jsonObj;
        Setting mSetting;
        SwitchButton toggleButton;
        private boolean retried;

        String id;

        public PutSettingDoInBackround(String id, Setting mSetting, SwitchButton toggleButton) {
            this.id = id;
            this.mSetting = mSetting;
            this.toggleButton = toggleButton;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception counts as failure, and onPostExecute then reverts the switch.
                return getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // The fragment may have been detached while the request ran. The adapter, file access
            // and UI calls below assume it is still attached.
            if (SettingPhoneFragment.this.isAdded()) {
                if (!isSuccess) {
                    // Failure inverts the value back. Example: the user turns a switch on, so
                    // isEnable is true; the request fails, isEnable becomes false, and
                    // notifyDataSetChanged redraws the row off. getView detaches the listener
                    // before setChecked, so that redraw sends no new request.
                    if (mSetting.isEnable)
                        mSetting.isEnable = false;
                    else
                        mSetting.isEnable = true;

                    adapter.notifyDataSetChanged();
                } else {

                    try {
                        // Re-reads the cache and patches only the matching entry, so the next
                        // local load shows the confirmed state without waiting for the server.
                        String jsonString = loadJsonFile(PHONE_SETTING);
                        JSONObject jsonObj = new JSONObject(jsonString);

                        if (jsonObj.has("notifications")) {
                            JSONArray array = jsonObj.getJSONArray("notifications");

                            for (int j = 0, size = array.length(); j < size; j++) {
                                JSONObject object = array.getJSONObject(j);
                                // The "" + makes the comparison a String match. Only the first
                                // entry with this id is updated and written, then the loop stops.
                                if (object.has("id") && mSetting.id.equals("" + object.getString("id"))) {
                                    if (object.has("wanted"))
                                        object.remove("wanted");

                                    object.put("wanted", mSetting.isEnable ? 1 : 0);

                                    SettingPhoneFragment.this.writeJsonfile(PHONE_SETTING, jsonObj.toString());
                                    Logger.d(getClass().getName(), "save cache again: " + jsonObj.toString());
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

        /**
         * Returns true only on a 200 whose body has "success" set to true, or when the single
         * retry after a re-login returns true. Every other path returns false.
         */
        public boolean getWebserviceDetails() {
            boolean isSucess = false;
            try {
                // Example: id "7" with isEnable true gives "v1/users/7/notifications/1/wanted".
                String strUrl = "v1/users/" + id + "/notifications/" + (mSetting.isEnable ? 1 : 0) + "/wanted";
                response = BaseWebService.getInstance().put(strUrl, null);

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("success")) {
                            isSucess = jsonObj.getBoolean("success");
                        }
                        break;

                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Without a saved login, the session is cleared and the user is
                        // disconnected. runOnUiThread is needed because this runs on the task's
                        // background thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            // when user not choose save login andpause app,
                            // then return login screen
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {
                            // With a saved login, it logs in again without a session, using either
                            // the stored Facebook id or the email (URI-encoded) and password, plus
                            // the device token and name.
                            String getUrl;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                getUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(getUrl);
                            } else {
                                getUrl = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(getUrl);

                            }

                            // The re-login result decides the next step: 503 shows maintenance,
                            // 200 stores the profile and retries, 401/403/404 disconnect, and
                            // anything else shows the body.
                            if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // The flag lives on the task, so a second 401 after re-login
                                    // goes through the login branch again but does not recurse a
                                    // second time.
                                    if (!retried) {
                                        retried = true;
                                        isSucess = getWebserviceDetails();
                                    }
                                }
                            } else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN
                                    || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                // Session invalid, redirect to login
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

                    // Closes the current activity and starts the maintenance screen with NEW_TASK
                    // and CLEAR_TASK, so it replaces the whole task.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    default:
                        // Any other status shows the raw response body to the user and leaves
                        // isSucess false.
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }

            return isSucess;
        }
    }

    /**
     * Binds each Setting to a row with a label and a SwitchButton. getItem returns the position
     * rather than the Setting, so callers must index settings themselves.
     */
    public class SettingAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public SettingAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return settings.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // Standard holder reuse: a row is inflated once, and recycled rows fetch their views
            // from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.setting_switch_item, parent, false);

                holder = new ViewHolder();
                holder.tvTitle = (TextView) convertView.findViewById(R.id.text);
                holder.tbSwitch = (SwitchButton) convertView.findViewById(R.id.switch_btn);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Setting setting = settings.get(position);

            holder.tvTitle.setTypeface(helevita_regular);
            holder.tvTitle.setText(setting.name);

            // A recycled row still carries the listener for its previous Setting. Clearing it
            // before setChecked stops the programmatic state change from writing to the wrong
            // Setting or sending a request.
            holder.tbSwitch.setOnCheckedChangeListener(null);
            holder.tbSwitch.setChecked(setting.isEnable);

            holder.tbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes the new state into the model first, because PutSettingDoInBackround
                    // builds its URL from mSetting.isEnable.
                    setting.isEnable = isChecked;

                    if (ConnectivityUtils.isConnected(mActivity))
                        new PutSettingDoInBackround(setting.id, setting, holder.tbSwitch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else {
                        // Offline: no request is sent. The model is inverted back to its old value
                        // and pushed to the switch.
                        showToastNoNetwork();

                        if (setting.isEnable)
                            setting.isEnable = false;
                        else
                            setting.isEnable = true;

                        holder.tbSwitch.setChecked(setting.isEnable);
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView tvTitle;
            SwitchButton tbSwitch;
        }
    }

    /**
     * Fetches the full settings list from the server into tmp on a background thread.
     * onPostExecute hides the progress dialog that GettSettingLocal left showing and swaps in tmp
     * when it is non-empty.
     */
    private class GettSettingDoInBackround extends AsyncTask<Void, Void, Void> {

        WebResponse response, response1;
        JSONObject jsonObj;
        private boolean retried;

        Vector<Setting> tmp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            tmp = new Vector<>();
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (SettingPhoneFragment.this.isAdded()) {
                showProgressDialog(false);
                // An empty tmp (an error, a non-200 code, or no "notifications" key) leaves the
                // locally loaded list on screen.
                if (tmp != null && tmp.size() > 0) {
                    settings.clear();
                    settings.addAll(tmp);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        public boolean getWebserviceDetails() {
            boolean isSucess = false;
            try {
                String strUrl = "v2/user/profile/notification/parameters";
                response = BaseWebService.getInstance(5).get(strUrl);

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        jsonObj = new JSONObject(response.content);

                        if (jsonObj.has("notifications")) {
                            // The raw body is cached before parsing, so the next local load sees
                            // exactly what the server sent.
                            SettingPhoneFragment.this.writeJsonfile(PHONE_SETTING, response.content);

                            JSONArray array = jsonObj.getJSONArray("notifications");

                            // Each entry is parsed as in GettSettingLocal. "wanted" 1 gives true,
                            // and any other integer gives false.
                            for (int i = 0, len = array.length(); i < len; i++) {
                                JSONObject object = array.getJSONObject(i);
                                Setting setting = new Setting();
                                if (object.has("id"))
                                    setting.id = object.getString("id");
                                if (object.has("label"))
                                    setting.name = object.getString("label");
                                if (object.has("wanted"))
                                    setting.isEnable = object.getInt("wanted") == 1 ? true : false;
                                tmp.add(setting);
                            }

                        }


                        break;

                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            // when user not choose save login andpause app,
                            // then return login screen
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {
                            String getUrl;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                getUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(getUrl);
                            } else {
                                getUrl = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(getUrl);

                            }

                            if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        // On the 401 path nothing was added to tmp, so the retry
                                        // fills it from scratch. Its return value is not used,
                                        // because onPostExecute reads tmp directly.
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN
                                    || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                // Session invalid, redirect to login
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

                    case HttpURLConnection.HTTP_UNAVAILABLE:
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

            return isSucess;
        }
    }

    /**
     * Fills the list from local data without the network. It shows the progress dialog, which
     * stays visible until the network task finishes or the device turns out to be offline.
     */
    private class GettSettingLocal extends AsyncTask<Void, Void, Void> {

        Vector<Setting> tmp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog(true);
            tmp = new Vector<>();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                String jsonString = loadJsonFile(PHONE_SETTING);

                // With no cache yet (for example on first run), it falls back to a bundled JSON
                // resource with the same "notifications" shape.
                if (TextUtils.isEmpty(jsonString))
                    jsonString = Utils.loadJsonFromResource(mActivity, R.raw.setting_smartphone);

                JSONObject jsonObj = new JSONObject(jsonString);

                if (jsonObj.has("notifications")) {
                    JSONArray array = jsonObj.getJSONArray("notifications");

                    for (int i = 0, len = array.length(); i < len; i++) {
                        JSONObject object = array.getJSONObject(i);
                        Setting setting = new Setting();
                        if (object.has("id"))
                            setting.id = object.getString("id");
                        if (object.has("label"))
                            setting.name = object.getString("label");
                        if (object.has("wanted"))
                            setting.isEnable = object.getInt("wanted") == 1 ? true : false;
                        tmp.add(setting);
                    }

                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (SettingPhoneFragment.this.isAdded()) {
                // A parse failure leaves tmp empty, and the current list is kept.
                if (tmp != null && tmp.size() > 0) {
                    settings.clear();
                    settings.addAll(tmp);
                    adapter.notifyDataSetChanged();
                }

                // The server fetch runs only when connected. Otherwise the dialog is hidden here,
                // since no later task will hide it.
                if (ConnectivityUtils.isConnected(mActivity)) {
                    new GettSettingDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showProgressDialog(false);
                    showToastNoNetwork();
                }
            }

        }
    }
}
