/*
 * Shows a paged, searchable list of countries from the server and lets the user add one to their
 * hunting profile. onCreateView wires up the pull-to-refresh list, the search box and its buttons,
 * then starts a first GetCountryInBackground load. Each load takes the current list size as its
 * offset and the current query as its filter, and appends the parsed countries to the values list
 * that the adapter displays. Tapping a row's add area runs AddCountryDoInBackground, which posts
 * to the server and, on success, marks that country as added so its button disappears. The
 * menu-bar callbacks return to an earlier screen and push the chosen settings fragment.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.ProfileCountry;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileAddCountryFragment extends ParamBaseFragment {
    public static final String TAG = "ProfileAddCountryFragment";
    private ProfileCountryAdapter adapter;
    private String from = "";
    private TextView cancel_tv;
    private ListView lstSetting;
    private ImageView close_icon;
    /**
     * Backing list shared with the adapter; its size is the offset of the next page, so clearing
     * it makes the next load start again from offset 0 and show the progress dialog.
     */
    private ArrayList<ProfileCountry> values;
    private PullToRefreshListView pull_to_refresh_lounges_lv;
    private InputMethodManager imm;
    private EditText search_editext;
    /**
     * Encoded text of the last submitted search, or null or empty for the unfiltered list; each
     * load copies it into its own filter in onPreExecute, so later edits do not affect a load
     * already started.
     */
    private String query;
    /**
     * Most recently started load; starting another one cancels it so that only the newest result
     * reaches the list.
     */
    private GetCountryInBackground loadTask;

    public ProfileAddCountryFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.param_add_hunt_country_layout, container, false);

        if (getArguments() != null) {
            from = getArguments().getString("from");
        }

        setupMenuBar(rootView, 5);

        final TextView tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        pull_to_refresh_lounges_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        lstSetting = pull_to_refresh_lounges_lv.getRefreshableView();
        // Pulling at the bottom of the list acts as "load more": the refresh listener below
        // appends the next page instead of reloading from the top.
        pull_to_refresh_lounges_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        cancel_tv = (TextView) rootView.findViewById(R.id.cancel_tv);
        close_icon = (ImageView) rootView.findViewById(R.id.close_icon);
        search_editext = (EditText) rootView.findViewById(R.id.search_editext);
        setupViews(rootView, true);
        tvTitle.setTypeface(helevita_bold);
        values = new ArrayList<>();
        adapter = new ProfileCountryAdapter(mActivity, values);

        lstSetting.setAdapter(adapter);

        pull_to_refresh_lounges_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (InternetConnection.isConnected(mActivity)) {
                    // False keeps an empty extra page from hiding rows that are already shown.
                    new GetCountryInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // No task is started here, so the refresh spinner has to be stopped by hand or
                    // it would keep spinning.
                    pull_to_refresh_lounges_lv.onRefreshComplete();
                    CommonMethods.showToastNoNetwork(mActivity);
                }
            }
        });
        // Initial load: the values list is empty, so offset is 0 and a progress dialog is shown.
        new GetCountryInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        close_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing non-empty text fires the text watcher with count 0, which resets the
                // query and reloads the unfiltered list before query is set to "" here; both
                // values mean no filter to the load task.
                search_editext.getText().clear();
                query = "";
            }
        });

        cancel_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cancel label turns grey while the search box is inactive and dark grey while
                // it is in use.
                cancel_tv.setTextColor(Color.parseColor("#c0c0c0"));
                search_editext.setCursorVisible(false);
                search_editext.getText().clear();
                imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
            }
        });

        search_editext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                search_editext.setCursorVisible(true);
                search_editext.requestFocus();
                cancel_tv.setTextColor(Color.parseColor("#646464"));
            }
        });

        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isHandler = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //Check for minimum letter
                    if (search_editext.getText().toString().trim().length() < 4) {
                        Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                    } else {
                        imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                        query = null;
                        try {
                            // Percent-encoded here; the load task passes this value through
                            // Uri.encode again when it builds the URL.
                            query = URLEncoder.encode(search_editext.getText().toString(), "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            query = null;
                        }
                        // Emptying the list before the new task starts gives it offset 0, so
                        // search results replace the old rows instead of being appended after
                        // them.
                        values.clear();
                        adapter.notifyDataSetChanged();
                        new GetCountryInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        isHandler = true;
                    }
                }
                // True only when a search was actually started; other editor actions, and searches
                // that were too short, fall through to the default handling.
                return isHandler;
            }
        });

        search_editext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted by this edit, so typing gives count >
                // 0, while any deletion, even a single backspace, gives 0 and resets to the full
                // unfiltered list.
                if (count > 0) {
                    close_icon.setVisibility(View.VISIBLE);
                } else {
                    close_icon.setVisibility(View.GONE);
                    query = null;
                    values.clear();
                    adapter.notifyDataSetChanged();
                    new GetCountryInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        mActivity.returnToLevel(2);

    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        mActivity.returnToLevel(2);

        FilterFragment fg = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        mActivity.returnFragmentByName("MyProfileListFragment");

        GeneralEmailFragment fg = new GeneralEmailFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "GeneralEmailFragment");
        ft.addToBackStack("GeneralEmailFragment");
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName("MyProfileListFragment");

        GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "GeneralSmartPhoneFragment");
        ft.addToBackStack("GeneralSmartPhoneFragment");
        ft.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        mActivity.returnFragmentByName("MyProfileListFragment");

        ParamFavoriteFragment fg = new ParamFavoriteFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "ParamFavoriteFragment");
        ft.addToBackStack("ParamFavoriteFragment");
        ft.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("MyProfileListFragment");

        ParamPublicationFragment fg = new ParamPublicationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "ParamPublicationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Loads one page of at most 10 countries; isFirstLoad decides whether an empty page hides the
     * list.
     */
    private class GetCountryInBackground extends AsyncTask<Void, Void, ArrayList<ProfileCountry>> {
        WebResponse response;
        boolean isFirstLoad = false;
        int offset;
        String filter;

        GetCountryInBackground(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            if (loadTask != null) {
                // cancel(false) does not interrupt the running request, but a cancelled AsyncTask
                // gets onCancelled instead of onPostExecute, so its result is never added to the
                // list.
                loadTask.cancel(false);
            }
            loadTask = this;
            // Offset equals the number of rows already shown: after two full pages of 10 it is 20,
            // so the server returns items 20 to 29.
            offset = values.size();
            filter = query;
            if (values == null || values.size() == 0) {
                showProgressDialog(true);
            }
        }

        @Override
        protected ArrayList<ProfileCountry> doInBackground(Void... params) {
            ArrayList<ProfileCountry> result = new ArrayList<>();

            try {

                String queryUrl = "v2/user/profile/country?limit=10&offset=" + offset;
                // Both null and empty filters skip the parameter and fetch the unfiltered list.
                if (!TextUtils.isEmpty(filter)) {
                    queryUrl = queryUrl + "&filter=" + Uri.encode(filter);
                }

                response = BaseWebService.getInstance().get(queryUrl);

                switch (response.code) {
                    case 200:
                        JSONObject jsonObject = new JSONObject(response.content);
                        // A missing "countries" key or an empty array leaves result empty, which
                        // onPostExecute treats as no data.
                        if (jsonObject.has("countries")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("countries");

                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject CountryObject = jsonArray.getJSONObject(i);
                                    ProfileCountry country = new ProfileCountry();
                                    country.id = (CountryObject.getInt("id"));
                                    country.name = (CountryObject.getString("name"));
                                    // added is optional in the response; when it is absent the
                                    // field keeps whatever value ProfileCountry gives it.
                                    if (CountryObject.has("added")) {
                                        country.added = (CountryObject.getInt("added"));
                                    }
                                    result.add(country);
                                }
                            }
                        }

                        break;
                    case 503:
                        // Maintenance status: closes this activity and opens MaintenanceActivity
                        // as the root of a new, cleared task.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ProfileAddCountryFragment.this.startActivity(intent);
                        break;
                    default:
                        // Any other status shows the server's message if there is one, otherwise a
                        // generic error; result stays empty.
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ProfileCountry> result) {
            super.onPostExecute(result);

            // The fragment may have been detached while the request ran, and its views and
            // activity must not be touched then.
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            pull_to_refresh_lounges_lv.onRefreshComplete();
            // A non-empty page is appended and makes the list visible again, even if an earlier
            // empty first load had hidden it.
            if (result != null && result.size() > 0) {
                values.addAll(result);
                adapter.notifyDataSetChanged();
                lstSetting.setVisibility(View.VISIBLE);
            } else {
                // An empty page hides the list only on a first load or a new search; an empty
                // "load more" page leaves the current rows in place.
                if (isFirstLoad) {
                    lstSetting.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Renders each country row; it holds the same list object as the fragment, so the fragment's
     * addAll or clear followed by notifyDataSetChanged is enough to update it.
     */
    public class ProfileCountryAdapter extends ArrayAdapter<ProfileCountry> {
        private ArrayList<ProfileCountry> values;
        private Context context;

        public ProfileCountryAdapter(Context context, ArrayList<ProfileCountry> values) {
            // The resource id is -1 because getView inflates its own row layout and never uses
            // ArrayAdapter's default one.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<ProfileCountry> newData) {
            // Replaces the adapter's list with a copy, after which it no longer follows the
            // fragment's values list.
            values = new ArrayList<>(newData);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a new row is inflated and its child views are cached in a
            // ViewHolder only when no old row is passed in.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.param_add_city_row, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlAdd = (RelativeLayout) convertView.findViewById(R.id.rl_add);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final ProfileCountry obs = values.get(position);

            if (obs != null) {
                viewHolder.tvTitle.setText(obs.name);

                // A country with added == 1 already belongs to the profile, so its add area is
                // hidden.
                if (obs.added == 1) {
                    viewHolder.rlAdd.setVisibility(View.GONE);
                } else {
                    viewHolder.rlAdd.setVisibility(View.VISIBLE);
                    // The listener is set again on every bind because a recycled row may still
                    // hold the listener of a different country.
                    viewHolder.rlAdd.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            new AddCountryDoInBackground(obs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }
            }
            return convertView;
        }

        class ViewHolder {
            TextView tvTitle;
            RelativeLayout rlAdd;
        }

        @Override
        public ProfileCountry getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            if (position >= 0 && position < values.size()) {
                return values.get(position);
            } else {
                return null;
            }
        }
    }

    /**
     * Adds one country to the user's hunting profile; on success the same ProfileCountry object
     * held in the list is updated in place.
     */
    private class AddCountryDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        ProfileCountry country;

        public AddCountryDoInBackground(ProfileCountry favorite) {
            country = favorite;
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
            } catch (Exception ex) {
                Logger.e(getClass().getName(), "Exception", ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            // response stays null if an exception was thrown before the call returned, so nothing
            // is marked in that case.
            if (response != null && response.code == 200) {
                // Setting added on the shared object and notifying makes getView hide that row's
                // add area.
                country.added = 1;
                adapter.notifyDataSetChanged();
                if (values.size() == 0) {
                    lstSetting.setVisibility(View.GONE);
                }
                // Records in preferences that the hunting countries changed.
                PreferenceUtils.saveBoolean("hunt_country_change", true, mActivity);
            }
        }

        public void getWebserviceDetails() {
            try {

                // The id in the path is taken from the selected ProfileCountry.
                String queryUrl = "v2/users/" + country.id + "/profiles/huntlocations/countries";

                // Plain POST with a null body; all of the request's meaning is carried by the
                // path.
                response = BaseWebService.getInstance().post(queryUrl, null);

                switch (response.code) {
                    // Success needs no work on this thread; onPostExecute updates the row on the
                    // UI thread.
                    case 200:

                        break;
                    case 503:
                        // Same maintenance handling as the list load: closes this activity and
                        // starts MaintenanceActivity in a new, cleared task.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ProfileAddCountryFragment.this.startActivity(intent);
                        break;
                    default:
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception ex) {
                Logger.e(getClass().getName(), "Exception", ex);
            }
        }
    }
}
