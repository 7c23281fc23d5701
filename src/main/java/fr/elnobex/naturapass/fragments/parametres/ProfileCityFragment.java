/*
 * Shows the user's list of hunting cities in the profile settings, loads it from the server, and
 * lets the user delete cities or open the screen that adds one. onCreateView builds the list over
 * the shared values list and starts GetCityInBackground. onResume starts that task again only when
 * the "hunt_city_change" preference flag is set. Each row's delete control asks for confirmation
 * and then runs DeleteCityDoInBackground, which drops the city from values after a 200 reply. Both
 * tasks send a 503 reply to the maintenance screen. The menu-bar callbacks rewind the fragment
 * stack before adding the next settings screen.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.net.Uri;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.ProfileCity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileCityFragment extends ParamBaseFragment {

    public static final String TAG = "ProfileCityFragment";

    private TextView tvTitle;
    private ExpandableHeightListView lstSetting;
    /**
     * The list shared by this fragment and both tasks. The adapter starts on this same instance,
     * but after each refill it holds its own copy.
     */
    private ArrayList<ProfileCity> values;
    private FloatingActionButton add_city;
    private LinearLayout add_guide;
    private ProfileCityAdapter adapter;
    /**
     * Set from the "from" argument when arguments exist. Without arguments it stays an empty
     * string, and Bundle.getString gives null if the key is missing.
     */
    private String from = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_hunt_city_layout, container, false);

        if(getArguments() != null){
            from = getArguments().getString("from");
        }

        setupMenuBar(rootView, 5);
        // Clears the reload flag before the first load. Otherwise onResume, which runs right after
        // creation, would start a second identical request if a stale flag were still set.
        PreferenceUtils.saveBoolean("hunt_city_change", false, mActivity);
        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) rootView.findViewById(R.id.lst_pub_favoris);
        add_city = (FloatingActionButton) rootView.findViewById(R.id.add_city);
        add_guide = (LinearLayout) rootView.findViewById(R.id.add_guide);

        setupViews(rootView, true);

        values = new ArrayList<>();
        adapter = new ProfileCityAdapter(mActivity, values);
        lstSetting.setAdapter(adapter);
        tvTitle.setTypeface(helevita_bold);

        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new GetCityInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        add_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileAddCityFragment fg = new ProfileAddCityFragment();
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, fg, "ProfileAddCityFragment");
                // Back pops the add screen and shows this list again. Whether it reloads then
                // depends only on the flag that onResume checks.
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload the list when a city was added from another screen
        if (PreferenceUtils.getBoolean("hunt_city_change", false, mActivity)) {
            PreferenceUtils.saveBoolean("hunt_city_change", false, mActivity);
            new GetCityInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        mActivity.returnToLevel(2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        // The stack is rewound to level 2 first, so the filter screen is added on top of that
        // level rather than on top of this list.
        mActivity.returnToLevel(2);
        FilterFragment fg = new FilterFragment();

        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_frame, fg, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();

        // This callback and the three after it each rewind to the "MyProfileListFragment" entry,
        // then add their own screen. The email, smartphone and address screens use a back stack
        // entry named after their tag; the publication screen uses null.
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralEmailFragment fg = new GeneralEmailFragment();

        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_frame, fg, "GeneralEmailFragment");
        ft.addToBackStack("GeneralEmailFragment");
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();

        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();

        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_frame, fg, "GeneralSmartPhoneFragment");

        ft.addToBackStack("GeneralSmartPhoneFragment");
        ft.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();

        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamFavoriteFragment fg = new ParamFavoriteFragment();

        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_frame, fg, "ParamFavoriteFragment");
        ft.addToBackStack("ParamFavoriteFragment");
        ft.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();

        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamPublicationFragment fg = new ParamPublicationFragment();

        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_frame, fg, "ParamPublicationFragment");

        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Keeps its own values reference and overrides getCount and getItem to read it. The ListView
     * therefore follows the list swapped in by refill, not the list the ArrayAdapter base class
     * got in the constructor.
     */
    public class ProfileCityAdapter extends ArrayAdapter<ProfileCity> {
        private ArrayList<ProfileCity> values;
        private Context context;

        public ProfileCityAdapter(Context context, ArrayList<ProfileCity> values) {
            // Resource id -1 is passed because getView inflates its own row layout, so the base
            // class never creates row views from a resource.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<ProfileCity> newData) {
            // Copies newData because the caller passes the fragment's own values list. Later
            // clear, addAll or remove calls on that list then change nothing on screen until the
            // next refill. The copy is shallow, so rows hold the same ProfileCity objects as
            // values.
            this.values = new ArrayList<>(newData);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a row and its ViewHolder only when no recycled view is given; a recycled
            // view gets its holder back from the tag.
            if (convertView == null) {
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.param_pub_favoris_row, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                // The row layout's icon is hidden, so each row shows only the city name and the
                // delete control.
                viewHolder.ivIcon.setVisibility(View.GONE);

                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final ProfileCity obs = values.get(position);
            // For a null entry the row is left untouched, so a recycled view keeps the previous
            // row's title and delete listener.
            if (obs != null) {
                viewHolder.tvTitle.setText(obs.name);
                // The listener is set again on every bind so that a recycled row deletes the city
                // now shown in it, captured as the final obs.
                viewHolder.rlDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonMethods.showConfirmMessage(mActivity, R.string.delete_hunt_city, R.string.delete_hunt_city_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Connectivity is checked only after the user confirms. Without a
                                // connection a no-network toast is shown and nothing is sent or
                                // removed.
                                if (InternetConnection.isConnected(mActivity)) {
                                    new DeleteCityDoInBackground(obs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        });
                    }
                });
            }

            return convertView;
        }

        @Override
        public ProfileCity getItem(int position) {
            // An index outside 0..size-1 returns null instead of throwing.
            if (position >= 0 && position < values.size()) {
                return values.get(position);
            } else {
                return null;
            }
        }

        class ViewHolder {
            public ImageView ivIcon;
            public TextView tvTitle;
            public RelativeLayout rlDelete;
        }
    }

    /**
     * Fetches the city list on a background thread. The response field stays readable after the
     * task so that onPostExecute can tell an empty list from a failed request. reloggedIn allows
     * at most one list retry after a re-login.
     */
    private class GetCityInBackground extends AsyncTask<Void, Void, ArrayList<ProfileCity>> {
        WebResponse response;
        private boolean reloggedIn = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Starts with an empty WebResponse so onPostExecute never reads a null response, even
            // when the request throws before response is assigned.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<ProfileCity> doInBackground(Void... params) {
            return getWebservice();

        }

        private ArrayList<ProfileCity> getWebservice() {
            ArrayList<ProfileCity> result = new ArrayList<>();

            try {
                String url = "v2/user/profile/huntlocation/city";
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        JSONObject jsonObject = new JSONObject(response.content);
                        // A reply without "cities", or with an empty array, yields an empty
                        // result. If one entry lacks "id" or "name", getInt or getString throws
                        // and the catch below returns the cities parsed before it. For example,
                        // with three entries and the second one bad, the result holds only the
                        // first.
                        if (jsonObject.has("cities")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("cities");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject cityObject = jsonArray.getJSONObject(i);

                                    ProfileCity city = new ProfileCity();
                                    city.id = cityObject.getInt("id");
                                    city.name = cityObject.getString("name");
                                    result.add(city);
                                }
                            }
                        }
                        break;
                    case 401:
                        // Session expired: log in again with the saved credentials, then retry
                        if (mActivity != null && !mActivity.isFinishing()) {
                            // Without saved credentials no re-login is possible. The session id is
                            // cleared and deConnect is posted to the UI thread, because this code
                            // runs on the background thread.
                            if (!PreferenceManager.isSaveLogin(mActivity)) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Declared locally so the login reply does not replace the task's
                                // response field. The retry below assigns that field again.
                                WebResponse response;
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                            + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    response = BaseWebService.getInstance().getWithoutSession(url1);
                                } else {
                                    String url1 = getString(R.string.login_url) + "email="
                                            + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                            + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                    response = BaseWebService.getInstance().getWithoutSession(url1);
                                }

                                // A 503 from the login request leads to the maintenance screen,
                                // the same as a 503 from the list request.
                                if (response.code == 503) {
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (response.code == 200) {
                                    // The guard stops endless recursion. On the first 401, a login
                                    // returning 200 sets reloggedIn and calls getWebservice again.
                                    // If that retry also gets 401, it logs in again, but the guard
                                    // blocks a further retry and it returns an empty list, which
                                    // becomes result.
                                    if (!TextUtils.isEmpty(response.content) && !reloggedIn) {
                                        reloggedIn = true;
                                        // The login reply's profile data is saved before the list
                                        // is requested again, and the retry's list replaces
                                        // result.
                                        DataParseUtils.saveUserProfileData(response.content, mActivity);
                                        result = getWebservice();
                                    }
                                } else if (response.code == 401 || response.code == 403) {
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
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other code shows the server's reply text as a toast, or a generic
                        // error message when the reply body is empty.
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ProfileCity> result) {
            super.onPostExecute(result);
            // The fragment may have been detached while the task ran. Without this check the views
            // and resources used below would belong to a fragment no longer on screen.
            if (isAdded()) {
                showProgressDialog(false);
                // A non-empty result replaces the shared list, refreshes the adapter and hides the
                // add guide.
                if (result != null && result.size() > 0) {
                    values.clear();
                    values.addAll(result);
                    adapter.refill(values);
                    lstSetting.setVisibility(View.VISIBLE);
                    add_guide.setVisibility(View.GONE);
                } else {
                    lstSetting.setVisibility(View.GONE);
                    // With no cities, the add guide shows only when the last reply was 200. For
                    // example, 200 with "cities": [] shows the guide, while a 500 reply hides both
                    // the list and the guide. After a re-login retry, response holds the retry's
                    // reply.
                    if (response.code == 200) {
                        add_guide.setVisibility(View.VISIBLE);
                    } else {
                        add_guide.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Deletes one city on the server and, after a 200 reply, removes it from the shared list and
     * refreshes the adapter.
     */
    private class DeleteCityDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        ProfileCity city;

        /**
         * Takes the city object from the tapped row. The adapter's copy holds the same references
         * as values, so values.remove later finds this element by equals.
         */
        public DeleteCityDoInBackground(ProfileCity favorite) {
            this.city = favorite;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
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
            if (isAdded()) {
                showProgressDialog(false);
                // Only a 200 reply removes the row locally. Other codes leave the list unchanged,
                // and their message was already shown by getWebserviceDetails.
                if (response.code == 200) {
                    values.remove(city);
                    adapter.refill(values);
                    // Removing the last city hides the list.
                    if (values.size() == 0) {
                        lstSetting.setVisibility(View.GONE);
                    }
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // The path is built from the city's id in the users segment, and the request uses
                // the DELETE method.
                String queryUrl = "v2/users/" + city.id + "/profile/huntlocation/city";
                response = BaseWebService.getInstance().delete(queryUrl);
                switch (response.code) {
                    case 200:
                        break;
                    case 503:
                        // A 503 finishes the current activity and starts the maintenance screen in
                        // a new task, with the old task cleared.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }
}
