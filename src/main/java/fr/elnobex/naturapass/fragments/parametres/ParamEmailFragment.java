/*
 * Shows the user's email notification settings for one area of the app as a list of switches, and
 * sends each switch change to the server. The area comes from the "from" argument, which picks one
 * array under "emails" in a cached JSON file, or in a bundled raw resource when the cache is
 * empty. GettSettingLocal reads that array into the shared settings vector, and SettingAdapter
 * binds it to the list. Each toggle starts a PutSettingDoInBackround request: on failure the row
 * is flipped back, on success the new "wanted" value is written back into the cache so the next
 * load shows it. The menu-bar overrides open other settings screens.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.net.Uri;
import android.app.Activity;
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

public class ParamEmailFragment extends ParamBaseFragment {
    private ExpandableHeightListView listview;
    private SettingAdapter adapter;
    /**
     * Read by the adapter and filled only on the main thread in GettSettingLocal.onPostExecute, so
     * the list never sees a half-built vector; rows hold direct references to its Setting objects
     * and change them in place.
     */
    private Vector<Setting> settings = new Vector<Setting>();
    /**
     * While true, the next switch change is taken in without a request and the flag is cleared;
     * both outcomes of a PUT reset it to false.
     */
    private boolean isErrorPut = false;
    /**
     * One of the NPConstants.FROM_* values; it selects which JSON array is loaded and updated, and
     * any other value leaves the list empty.
     */
    private int from;
    private TextView tvTitle;

    /**
     * Stores the area in the arguments bundle so a fragment that the system re-creates still finds
     * it in onCreate.
     */
    public static ParamEmailFragment getInstance(int from) {
        Bundle args = new Bundle();
        args.putInt("from", from);
        ParamEmailFragment frag = new ParamEmailFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state wins over the arguments; with neither, the screen falls back to FROM_MUR
        // (the "publication" array).
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from");
        } else {
            from = (getArguments() != null) ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps from across re-creation so the same array is reloaded afterwards.
        savedInstanceState.putInt("from", from);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_email_layout, container, false);

        setupMenuBar(rootView, 2);
        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        listview = (ExpandableHeightListView) rootView.findViewById(R.id.lst_email_setting);
        listview.setExpanded(false);
        setupViews(rootView, true);
        // The vector is replaced before the adapter is built; the adapter reads the settings field
        // on each call, so it always follows the current vector.
        settings = new Vector<>();
        adapter = new SettingAdapter();
        listview.setAdapter(adapter);
        tvTitle.setTypeface(helevita_bold);


        // Loading runs off the main thread; the list stays empty until onPostExecute copies the
        // parsed rows in.
        new GettSettingLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void callMurFragment(){
        super.callMurFragment();
        mActivity.returnToLevel(2);
    }

    @Override
    public void callFilterFragment(){
        super.callFilterFragment();

        mActivity.returnToLevel(2);
        FilterFragment fg = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, FilterFragment.class.getSimpleName());
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName(GeneralEmailFragment.class.getSimpleName());
        ParamPublicationFragment fg = new ParamPublicationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, ParamPublicationFragment.class.getSimpleName());
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName(GeneralEmailFragment.class.getSimpleName());
        GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, GeneralSmartPhoneFragment.class.getSimpleName());
        // A named back-stack entry lets FragmentManager pop back to this screen by its class name;
        // the publication and profile screens use unnamed entries.
        ft.addToBackStack(GeneralSmartPhoneFragment.class.getSimpleName());
        ft.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        mActivity.returnFragmentByName(GeneralEmailFragment.class.getSimpleName());
        ParamFavoriteFragment fg = new ParamFavoriteFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, ParamFavoriteFragment.class.getSimpleName());
        ft.addToBackStack(ParamFavoriteFragment.class.getSimpleName());
        ft.commit();
    }

    @Override
    protected void callParamProfile() {
        super.callParamProfile();
        mActivity.returnFragmentByName(GeneralEmailFragment.class.getSimpleName());
        MyProfileListFragment fg = new MyProfileListFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, MyProfileListFragment.class.getSimpleName());
        ft.addToBackStack(null);
        ft.commit();
    }

    //******************************************************//
    //************************** HELPER ********************//
    //******************************************************//

    class Setting {
        /**
         * Label shown in the row, from the JSON "label"; null when the key is missing.
         */
        public String name;
        /**
         * Switch state; true only when the JSON "wanted" value is exactly 1.
         */
        public boolean isEnable;
        /**
         * Sent in the request path and used to find the matching object in the cache when it is
         * rewritten.
         */
        public int id;

        public Setting() {
        }

        public Setting(int id, String name, boolean isEnable) {
            this.name = name;
            this.isEnable = isEnable;
            this.id = id;
        }
    }


    //*******************************************************//
    //******************** * ADAPTER **************************//
    //*******************************************************//

    public class SettingAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Takes the inflater from mActivity, so the adapter can only be built once the fragment
         * has its activity, as in onCreateView.
         */
        public SettingAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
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

            // The listener is removed before setChecked, so binding a recycled row or rebinding
            // after notifyDataSetChanged never fires the listener left by the previous row and
            // never sends a request.
            viewHolder.tbSwitch.setOnCheckedChangeListener(null);
            viewHolder.tbSwitch.setChecked(setting.isEnable);

            final ViewHolder holder = viewHolder;
            // Writes the new state into the Setting first, so the request and any later revert
            // both work from the model.
            viewHolder.tbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setting.isEnable = isChecked;
                    if (!isErrorPut) {
                        // With no network the change is not sent: the model and the switch are
                        // flipped back and a toast explains why.
                        if (!ConnectivityUtils.isConnected(mActivity)) {
                            showToastNoNetwork();
                            if (setting.isEnable) {
                                setting.isEnable = false;
                            } else {
                                setting.isEnable = true;
                            }
                            holder.tbSwitch.setChecked(setting.isEnable);
                        } else {
                            // The task gets the same Setting and switch, so its result can revert
                            // or persist exactly this row.
                            new PutSettingDoInBackround(setting, holder.tbSwitch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }else {
                        isErrorPut = false;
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

    //*******************************************************//
    //********************* GET SETTING LOCAL ******************//
    //*******************************************************//

    private class GettSettingLocal extends AsyncTask<Void, Void, Void> {
        /**
         * Rows are gathered here in the background and moved into settings only in onPostExecute.
         */
        Vector<Setting> tmp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog stays up until onPostExecute, which hides it only if the
            // fragment is still attached.
            showProgressDialog(true);
            tmp = new Vector<>();

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The cached copy, with the user's saved choices, comes first; the bundled
                // resource is only the fallback when the cache is empty.
                String cache = loadJsonFile("email_setting_value");
                if (TextUtils.isEmpty(cache)) {
                    cache = Utils.loadJsonFromResource(mActivity, R.raw.setting_emails);
                }
                JSONObject jsonObject = new JSONObject(cache);
                if (jsonObject.has("emails")) {
                    JSONObject jsEmails = jsonObject.getJSONObject("emails");
                    JSONArray array = null;
                    // FROM_MUR reads "publication", FROM_GROUP "group", FROM_CHASSE "agenda",
                    // FROM_AMIS "amis"; an unknown value leaves array null and the list empty.
                    switch (from) {
                        case NPConstants.FROM_MUR:
                            array = jsEmails.getJSONArray("publication");
                            break;
                        case NPConstants.FROM_GROUP:
                            array = jsEmails.getJSONArray("group");
                            break;
                        case NPConstants.FROM_CHASSE:
                            array = jsEmails.getJSONArray("agenda");
                            break;
                        case NPConstants.FROM_AMIS:
                            array = jsEmails.getJSONArray("amis");
                            break;
                        default:
                            break;
                    }
                    if (array != null) {
                        int size = array.length();
                        for (int i = 0; i < size; i += 1) {
                            JSONObject object = array.getJSONObject(i);
                            Setting setting = new Setting();
                            // Each key is optional; a missing one keeps the default value (id 0,
                            // name null, switch off).
                            if (object.has("id")) {
                                setting.id = object.getInt("id");
                            }
                            if (object.has("label")) {
                                setting.name = object.getString("label");
                            }
                            if (object.has("wanted")) {
                                setting.isEnable = object.getInt("wanted") == 1;
                            }
                            tmp.add(setting);
                        }
                    }
                }
            } catch (Exception e) {
                // A parse error is only logged; rows read before the error stay in tmp and are
                // shown.
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Nothing is touched if the fragment was detached while loading.
            if (isAdded()) {
                showProgressDialog(false);
                // An empty result, from a missing array, an unknown area or a failed parse, shows
                // an error and leaves the screen instead of showing an empty list.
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


    //******************************************************//
    //*********************** PUT SETTING ****************//
    //******************************************************//

    private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {

        /**
         * response holds the PUT reply and response1 the re-login reply used after a 401.
         */
        WebResponse response, response1;
        Setting setting;
        SwitchButton toggleButton;
        JSONObject jsonObj;
        /**
         * Limits the retry after re-login to one, so a 401 that keeps coming back cannot recurse
         * without end.
         */
        boolean retried;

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
            boolean b = false;
            try {
                b = getWebserviceDetails();
            } catch (Exception ex) {
                Logger.e(getClass().getName(), "Exception", ex);
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result is ignored if the fragment is no longer attached.
            if (isAdded()) {
                // On failure the Setting is flipped back to its state before the toggle;
                // notifyDataSetChanged then rebinds the switch with its listener removed, so the
                // revert sends no request.
                if (!result) {
                    isErrorPut = false;
                    if (setting.isEnable) {
                        setting.isEnable = false;
                    } else {
                        setting.isEnable = true;
                    }
                    adapter.notifyDataSetChanged();
                }else {
                    isErrorPut = false;
                    try {

                        // The cache is read again at this point rather than using the list, so
                        // that the only change written is the one confirmed by the server.
                        String cache = loadJsonFile("email_setting_value");
                        if (TextUtils.isEmpty(cache)) {
                            cache = Utils.loadJsonFromResource(mActivity, R.raw.setting_emails);
                        }
                        JSONObject jsonObject = new JSONObject(cache);
                        if (jsonObject.has("emails")) {
                            JSONObject jsEmails = jsonObject.getJSONObject("emails");
                            JSONArray array = null;
                            switch (from) {
                                case NPConstants.FROM_MUR:
                                    array = jsEmails.getJSONArray("publication");
                                    break;
                                case NPConstants.FROM_GROUP:
                                    array = jsEmails.getJSONArray("group");
                                    break;
                                case NPConstants.FROM_CHASSE:
                                    array = jsEmails.getJSONArray("agenda");
                                    break;
                                case NPConstants.FROM_AMIS:
                                    array = jsEmails.getJSONArray("amis");
                                    break;
                                default:
                                    break;
                            }
                            if (array != null) {
                                int size = array.length();
                                for (int i = 0; i < size; i += 1) {
                                    JSONObject object = array.getJSONObject(i);
                                    // Only the first object whose id matches is updated and
                                    // written; if none matches, the cache stays as it was.
                                    if (object.has("id") && setting.id == object.getInt("id")) {
                                        if (object.has("wanted")) {
                                            object.remove("wanted");
                                        }
                                        object.put("wanted",(!setting.isEnable) ? 0 : 1);
                                        // The whole document, with all arrays, is written back, so
                                        // the other areas' values are kept.
                                        writeJsonfile("email_setting_value",jsonObject.toString());
                                        Logger.d(getClass().getName(),"save cache again: " +  jsonObject.toString());
                                        break;
                                    }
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
         * Runs on the background thread and returns true only when a 200 reply has "success" set
         * to true, alone or after one re-login and retry.
         */
        public boolean getWebserviceDetails() {
            boolean result = false;
            try {
                // The path carries the id and the new state as 1 or 0: id 12 switched on gives
                // "v1/users/12/emails/1/wanted".
                String url = new StringBuilder().append("v1/users/").append(setting.id).append("/emails/").append((setting.isEnable) ? 1 : 0)
                        .append("/wanted").toString();
                response = BaseWebService.getInstance().put(url, null);
                switch (response.code) {
                    case 200:
                        jsonObj = new JSONObject(response.content);
                        // A 200 reply without "success" counts as a failure.
                        if (jsonObj.has("success")) {
                            result = jsonObj.getBoolean("success");
                        }
                        break;
                    case 401:
                        // Without a saved login the session is cleared and the user is logged out
                        // on the UI thread, since this method runs in the background.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {
                            // With a saved login the user is logged in again, by Facebook id or by
                            // email and password, through a request sent without the session.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);

                            } else {
                                String url1 = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }

                            // LOGIN.
                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                if (response1.code == 200 && !TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);

                                    // After a good re-login the profile data is saved and the PUT
                                    // is tried once more; its result becomes this call's result.
                                    if (!retried) {
                                        retried = true;
                                        result = getWebserviceDetails();
                                    }
                                }

                            }
                        }
                        break;
                    // Same maintenance handling as after re-login, for a 503 on the PUT itself.
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other status shows the reply body as a toast, and the result stays
                        // false.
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
