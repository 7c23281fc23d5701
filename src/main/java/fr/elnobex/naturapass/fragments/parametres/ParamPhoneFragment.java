/*
 * Shows one group of smartphone notification switches and keeps the web service and a local JSON
 * cache in step with them. The group comes from the "from" value given to getInstance and kept
 * across recreation; it picks one array under "notifications" in the cached file "phone_setting",
 * or in a bundled raw resource when that cache is empty. GettSettingLocal parses that array off
 * the main thread into the shared settings vector, which SettingAdapter draws as titled switches.
 * Flipping a switch starts PutSettingDoInBackround, which sends the new state, re-logs in once on
 * a 401 when a login is saved, and then writes the new "wanted" value into the cache or reverts
 * the switch. The other overrides replace this screen with sibling settings screens in the
 * activity's content frame.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParamPhoneFragment extends ParamBaseFragment {
    private TextView tvTitle;
    private ExpandableHeightListView listview;
    private SettingAdapter adapter;
    /**
     * Shared by the adapter and both tasks. onCreateView gives it a fresh empty vector before the
     * adapter is built, and afterwards it is only refilled in place with clear and addAll, so the
     * adapter always reads the same instance.
     */
    private Vector<Setting> settings = new Vector<>();
    /**
     * When true, the next switch change only clears this flag and sends no request. A successful
     * PutSettingDoInBackround also resets it to false.
     */
    private boolean isErrorPut = false;
    /**
     * Selects which cached notification array is shown and updated. FROM_MUR, FROM_GROUP,
     * FROM_CHASSE, FROM_CHAT and FROM_AMIS map to "publication", "group", "agenda", "chat" and
     * "amis".
     */
    private int from;

    /**
     * The group is passed through fragment arguments rather than a constructor, so onCreate can
     * read it again when the system recreates the fragment.
     */
    public static ParamPhoneFragment getInstance(int from) {
        Bundle mBundle = new Bundle();
        mBundle.putInt("from", from);
        ParamPhoneFragment instance = new ParamPhoneFragment();
        instance.setArguments(mBundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state takes priority over the arguments. This keeps the value written in
        // onSaveInstanceState after recreation.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from");
        } else {
            // Missing arguments or a missing key both fall back to FROM_MUR. That makes the
            // "publication" array the default group.
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_smartphone_layout, container, false);
        setupMenuBar(rootView, 3);
        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        listview = (ExpandableHeightListView) rootView.findViewById(R.id.lst_phone_setting);
        // Whatever the list's expanded mode does, it is set once here, before the adapter is
        // attached.
        listview.setExpanded(false);
        settings = new Vector<>();
        adapter = new SettingAdapter();
        listview.setAdapter(adapter);
        setupViews(rootView, true);
        tvTitle.setTypeface(helevita_bold);
        // The list starts empty and is filled only when this task finishes. THREAD_POOL_EXECUTOR
        // lets it run alongside other AsyncTasks instead of queuing behind them on the serial
        // executor.
        new GettSettingLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        // Only the activity is asked to return to level 2 here. Unlike the other navigation
        // overrides, no new fragment is added.
        mActivity.returnToLevel(2);
    }


    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        // The activity returns to level 2 before FilterFragment is added on top with an unnamed
        // back stack entry.
        mActivity.returnToLevel(2);
        FilterFragment fg = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callParamProfile() {
        super.callParamProfile();
        // Each parameter tab first returns to "GeneralSmartPhoneFragment", then adds its own
        // screen over it. Going back from the new screen lands there, not on this fragment.
        mActivity.returnFragmentByName("GeneralSmartPhoneFragment");
        MyProfileListFragment fg = new MyProfileListFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "MyProfileListFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("GeneralSmartPhoneFragment");
        ParamPublicationFragment fg = new ParamPublicationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "ParamPublicationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        mActivity.returnFragmentByName("GeneralSmartPhoneFragment");
        GeneralEmailFragment fg = new GeneralEmailFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "GeneralEmailFragment");
        // This entry is named after the fragment, whereas the profile and publication screens use
        // unnamed back stack entries.
        ft.addToBackStack("GeneralEmailFragment");
        ft.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        mActivity.returnFragmentByName("GeneralSmartPhoneFragment");
        ParamFavoriteFragment fg = new ParamFavoriteFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "ParamFavoriteFragment");
        // Named back stack entry, the same pattern as the email screen.
        ft.addToBackStack("ParamFavoriteFragment");
        ft.commit();
    }

    /**
     * One row of the list. id and name stay null when the JSON entry lacks "id" or "label", and
     * isEnable stays false when "wanted" is absent.
     */
    class Setting {
        public String id, name;
        public boolean isEnable;

        public Setting() {
        }

        public Setting(String id, String name, boolean isEnable) {
            this.id = id;
            this.name = name;
            this.isEnable = isEnable;
        }
    }

    /**
     * Sends a single switch change to the server on a worker thread. On success it mirrors the
     * change into the cache; on failure it flips the Setting back.
     */
    private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {
        /**
         * response holds the result of the PUT; response1 holds the re-login reply, used only
         * after a 401.
         */
        WebResponse response, response1;
        String id;
        Setting mSetting;
        JSONObject jsonObj;
        SwitchButton toggleButton;
        /**
         * Limits the re-login retry to one extra attempt for each task instance.
         */
        private boolean retried;

        public PutSettingDoInBackround(String id, Setting mSetting, SwitchButton button) {
            this.id = id;
            this.mSetting = mSetting;
            this.toggleButton = button;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception escaping getWebserviceDetails is logged and treated as failure.
                // The switch is then reverted in onPostExecute.
                return getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // If the fragment is no longer attached, neither the revert nor the cache write
            // happens.
            if (!isAdded()) {
                return;
            }
            // On failure the Setting is flipped back and the adapter redrawn. getView clears the
            // switch listener before setChecked, so this redraw does not start another request.
            if (!result) {
                if (mSetting.isEnable)
                    mSetting.isEnable = false;
                else
                    mSetting.isEnable = true;
                adapter.notifyDataSetChanged();
            } else {
                isErrorPut = false;
                try {
                    // The cache is read again here rather than reused from GettSettingLocal, so it
                    // picks up earlier writes. It falls back to the raw resource when empty, as
                    // the loader does.
                    String cache = loadJsonFile("phone_setting");
                    if (TextUtils.isEmpty(cache)) {
                        cache = Utils.loadJsonFromResource(mActivity, R.raw.setting_smartphone);
                    }
                    JSONObject jsonObject = new JSONObject(cache);
                    if (jsonObject.has("notifications")) {
                        JSONObject jsPhone = jsonObject.getJSONObject("notifications");
                        JSONArray array = null;
                        // Same mapping as GettSettingLocal, so the entry updated is the one that
                        // was displayed. A value outside the five cases leaves array null and
                        // skips the write.
                        switch (from) {
                            case NPConstants.FROM_MUR:
                                array = jsPhone.getJSONArray("publication");
                                break;
                            case NPConstants.FROM_GROUP:
                                array = jsPhone.getJSONArray("group");
                                break;
                            case NPConstants.FROM_CHASSE:
                                array = jsPhone.getJSONArray("agenda");
                                break;
                            case NPConstants.FROM_CHAT:
                                array = jsPhone.getJSONArray("chat");
                                break;
                            case NPConstants.FROM_AMIS:
                                array = jsPhone.getJSONArray("amis");
                                break;
                        }
                        if (array == null)
                            return;
                        int size = array.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject object = array.getJSONObject(i);
                            if (object.has("id")) {
                                // Ids are compared as strings. Only the first entry whose "id"
                                // matches is updated before returning.
                                if (mSetting.id.equals("" + object.getString("id"))) {
                                    if (object.has("wanted")) {
                                        object.remove("wanted");
                                    }
                                    // Stored as an int, 1 for enabled and 0 for disabled. This
                                    // matches the loader, which treats only wanted == 1 as
                                    // enabled. The whole JSON document is then rewritten to
                                    // "phone_setting".
                                    object.put("wanted", (!mSetting.isEnable ? 0 : 1));
                                    writeJsonfile("phone_setting", jsonObject.toString());
                                    Logger.d(getClass().getName(), "save cache again: " + jsonObject.toString());
                                    return;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    Logger.e(getClass().getName(), "Exception", e);
                }

            }
        }


        /**
         * Returns true only when the server answers 200 with a body whose "success" is true. A 200
         * without "success" returns false, and so does every other code, except a successful retry
         * after re-login.
         */
        public boolean getWebserviceDetails() {
            boolean result = false;
            try {
                // The setting's id and its new state form the path. For example, id "7" switched
                // on gives "v1/users/7/notifications/1/wanted".
                String queryUrl = "v1/users/" + id + "/notifications/" + (mSetting.isEnable ? "1" : "0") + "/wanted";
                response = BaseWebService.getInstance().put(queryUrl, null);
                switch (response.code) {
                    case 401:
                        // Without a saved login, the session is cleared and the activity
                        // disconnects on the UI thread. The result stays false, so the switch is
                        // reverted.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String url;
                            // With a saved login, the user logs in again without a session, either
                            // with the Facebook id or with the encoded email and stored password,
                            // plus the device token and name.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            // A 503 from the re-login finishes the activity and opens
                            // MaintenanceActivity as a fresh task, then returns false.
                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                return false;
                            }

                            // A 200 with an empty body does not retry and leaves result false.
                            if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // Retry the request with the renewed session
                                    if (!retried) {
                                        // The flag is set before recursing. If the retry gets
                                        // another 401, it re-logs in but makes no third attempt,
                                        // and the outer call returns the retry's false.
                                        retried = true;
                                        result = getWebserviceDetails();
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
                            } else
                                showToast(response1.content);
                        }
                        break;
                    case 200:
                        // A non-JSON body throws here; it is caught below and the result stays
                        // false.
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("success"))
                            result = jsonObj.getBoolean("success");
                        break;
                    case 503:
                        // A 503 on the PUT finishes the activity and starts MaintenanceActivity,
                        // clearing the task. The result stays false.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other code shows the response content as a toast and counts as
                        // failure.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return result;
        }
    }

    /**
     * Draws settings as rows with a title and a switch. Each switch change writes to its Setting
     * and may start a PutSettingDoInBackround.
     */
    public class SettingAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public SettingAdapter() {
            this.inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return settings.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the Setting. Code that needs row data reads
            // settings.get(position) directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView tvTitle;
            SwitchButton tbSwitch;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.param_switch_item, parent, false);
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
            // The listener is removed before setChecked so that binding a recycled row to another
            // Setting does not look like a user toggle and send a request.
            viewHolder.tbSwitch.setOnCheckedChangeListener(null);
            viewHolder.tbSwitch.setChecked(setting.isEnable);
            final ViewHolder holder = viewHolder;
            viewHolder.tbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The model is updated first, so the PUT task builds its URL from the new
                    // state.
                    setting.isEnable = isChecked;
                    // A switch reverted after a failed request must not send a new request
                    if (!isErrorPut) {
                        if (ConnectivityUtils.isConnected(mActivity)) {
                            // The task receives this row's Setting, captured when the row was
                            // bound, so a later revert affects the right entry even if the row
                            // view is recycled.
                            new PutSettingDoInBackround(setting.id, setting, holder.tbSwitch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                            // With no network, the change is undone both in the model and on the
                            // switch, so both keep the previous state.
                            if (setting.isEnable)
                                setting.isEnable = false;
                            else
                                setting.isEnable = true;
                            holder.tbSwitch.setChecked(setting.isEnable);
                        }
                    } else
                        isErrorPut = false;
                }
            });
            return convertView;
        }

    }

    /**
     * Loads the current group's settings from the cache or the bundled default into a temporary
     * vector. Only in onPostExecute, on the main thread, does it move them into settings.
     */
    private class GettSettingLocal extends AsyncTask<Void, Void, Void> {
        Vector<Setting> tmp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // A fresh vector for each run, so results from a previous load are never mixed in.
            tmp = new Vector<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String cache = loadJsonFile("phone_setting");
                // An empty or missing cache, for example before any switch has succeeded, falls
                // back to the bundled default JSON.
                if (TextUtils.isEmpty(cache)) {
                    cache = Utils.loadJsonFromResource(mActivity, R.raw.setting_smartphone);
                }
                JSONObject jsonObject = new JSONObject(cache);
                if (jsonObject.has("notifications")) {
                    JSONObject jsPhone = jsonObject.getJSONObject("notifications");
                    JSONArray array = null;
                    switch (from) {
                        case NPConstants.FROM_MUR:
                            array = jsPhone.getJSONArray("publication");
                            break;
                        case NPConstants.FROM_GROUP:
                            array = jsPhone.getJSONArray("group");
                            break;
                        case NPConstants.FROM_CHASSE:
                            array = jsPhone.getJSONArray("agenda");
                            break;
                        case NPConstants.FROM_CHAT:
                            array = jsPhone.getJSONArray("chat");
                            break;
                        case NPConstants.FROM_AMIS:
                            array = jsPhone.getJSONArray("amis");
                            break;
                    }
                    // When no array matches "from", tmp stays empty and onPostExecute reports an
                    // error.
                    if (array == null)
                        return null;
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject object = array.getJSONObject(i);
                        Setting setting = new Setting();
                        // Each entry becomes a Setting even when keys are missing, so the row
                        // count always equals the array length.
                        if (object.has("id"))
                            setting.id = object.getString("id");

                        if (object.has("label"))
                            setting.name = object.getString("label");

                        // Only the value 1 means enabled. A "wanted" of 0, 2 or any other number
                        // shows the switch off.
                        if (object.has("wanted"))
                            setting.isEnable = (object.getInt("wanted") == 1);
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
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            // An empty result, whether from a missing "notifications" object, an unmatched group,
            // an empty array or a parse exception, shows a request error and leaves the screen.
            // The list is not shown empty.
            if (tmp != null && tmp.size() > 0) {
                settings.clear();
                settings.addAll(tmp);
                adapter.notifyDataSetChanged();
            } else {
                showToast(mActivity.getString(R.string.common_request_error));
                onBackPress();
            }
        }
    }

}
