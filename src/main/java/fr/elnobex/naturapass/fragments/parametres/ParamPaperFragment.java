/*
 * Shows the user's saved papers as a list, first from a local JSON cache file and then from the
 * server. onCreateView fills the list from the cache with GetMyDogOffline(true). When that
 * finishes, it starts GetMyPaperDoInBackround, which fetches the papers, rewrites the cache and
 * refreshes the list. If the session has expired, that task logs in again and retries once.
 * Tapping a row opens a dialog to view, edit or delete the paper. A delete calls the server and,
 * on success, drops the entry from both the list and the cache. onResume reloads from the cache
 * only, when the "param_paper_added" preference flag is set.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.net.Uri;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Paper;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParamPaperFragment extends ParamBaseFragment {
    /**
     * Cache file holding the raw JSON array of papers. It is read at startup and on resume, fully
     * rewritten after each successful fetch, and filtered after each successful delete.
     */
    public static final String FILE_CACHE = "paper_cache";
    private PaperAdapter adapter;
    /**
     * Shared list that the load and delete tasks clear, fill or trim. The adapter only sees these
     * changes after refill is called, because refill takes a copy.
     */
    private ArrayList<Paper> pagers;
    private ExpandableHeightListView lstPapers;
    private TextView title;
    private FloatingActionButton btn_add_new_weapon;

    public ParamPaperFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_weapon_fragment, container, false);
        setupMenuBar(rootView, 5);
        title = (TextView) rootView.findViewById(R.id.edit_title_tv);
        lstPapers = (ExpandableHeightListView) rootView.findViewById(R.id.lst_vos_armes);
        btn_add_new_weapon = (FloatingActionButton) rootView.findViewById(R.id.btn_add_new_weapon);

        // The list and adapter are built before the load task starts, so that the task's
        // onPostExecute always has them to fill.
        pagers = new ArrayList<>();
        adapter = new PaperAdapter(mActivity, pagers);
        lstPapers.setAdapter(adapter);
        lstPapers.setExpanded(true);

        // Passing true makes the cache load go on to a server fetch. THREAD_POOL_EXECUTOR lets the
        // task run in parallel instead of queuing behind other AsyncTasks on the serial executor.
        new GetMyDogOffline(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        btn_add_new_weapon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null paper opens the add screen in create mode; the row dialog passes an
                // existing paper to edit it.
                ParamAddPaperFragment fg = ParamAddPaperFragment.getInstance(null);

                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, fg, "ParamAddPagerFragment");
                ft.addToBackStack("ParamAddPagerFragment");
                ft.commit();
            }
        });

        setupViews(rootView, true);

        title.setText(mActivity.getString(R.string.param_vos_papiers));
        title.setTypeface(helevita_bold);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is removed before reloading, so the reload happens once per time the flag is
        // set. Passing false reads the cache only and does not fetch from the server.
        if (PreferenceUtils.getBoolean("param_paper_added", false, mActivity)) {
            PreferenceUtils.remove("param_paper_added", mActivity);
            new GetMyDogOffline(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        // Each menu callback calls returnFragmentByName with "MyProfileListFragment" before adding
        // its own fragment on top of content_frame.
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
        // Unlike the other menu targets, this back-stack entry has no name, so popBackStack cannot
        // target it by name.
        ft.addToBackStack(null);
        ft.commit();
    }

    public class PaperAdapter extends ArrayAdapter<Paper> {
        private Context context;
        private ArrayList<Paper> values;
        private Dialog dialog;

        public PaperAdapter(Context context, ArrayList<Paper> values) {
            // The resource id is -1 because getView inflates weapon_row itself and never uses the
            // ArrayAdapter's default row creation.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            // The count comes from this adapter's own values list, not from the list given to
            // super, so only refill changes the number of rows shown.
            return values.size();
        }

        public void refill(ArrayList<Paper> newData) {
            // Copies the data, so later edits to the caller's list do not reach the rows until
            // refill is called again.
            values = new ArrayList<>(newData);
            notifyDataSetChanged();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // reuse views
            if (convertView == null) {
                // A null convertView means there is no recycled row. The holder is then created
                // once and stored in the tag, so rebuilt rows skip findViewById.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.weapon_row, parent, false);
                // configure view holder
                viewHolder = new ViewHolder();
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlMenu = (RelativeLayout) convertView.findViewById(R.id.rl_menu);
                convertView.setTag(viewHolder);
            } else {
                // A recycled row reuses its holder; its title and click listener are overwritten
                // just below for the new position.
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // set item content in view
            final Paper pager = values.get(position);

            // A null entry keeps whatever title and listener the recycled view already had.
            if (pager != null) {
                viewHolder.tvTitle.setText(pager.name);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is rebuilt on every tap. Its action listeners capture this
                        // row's pager, so each action works on the tapped paper.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                        View view = mActivity.getLayoutInflater().inflate(R.layout.custom_alert_weapon, null);
                        RelativeLayout rlDelete = (RelativeLayout) view.findViewById(R.id.rl_supprimer);
                        // The delete action is only offered when deletable equals 1; any other
                        // value hides it.
                        if (pager.deletable == 1) {
                            rlDelete.setVisibility(View.VISIBLE);
                            rlDelete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog field is assigned by builder.create() further
                                    // down, before show(), so it already refers to this dialog
                                    // when an action is clicked.
                                    dialog.dismiss();
                                    CommonMethods.showConfirmMessage(mActivity, 0, mActivity.getString(R.string.param_delete_paper_confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Connectivity is checked when the user confirms, not
                                            // when the dialog opened. With no network, only a
                                            // toast is shown and nothing is deleted.
                                            if (ConnectivityUtils.isConnected(mActivity)) {
                                                new DeletePaperDoInBackground(pager).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            } else {
                                                showToastNoNetwork();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            rlDelete.setVisibility(View.GONE);
                        }

                        RelativeLayout rlEdit = (RelativeLayout) view.findViewById(R.id.rl_modifier);
                        rlEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Opens the same add screen used by the floating button, but in
                                // edit mode for this paper, under the same back-stack tag.
                                ParamAddPaperFragment fg = ParamAddPaperFragment.getInstance(pager);

                                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                                ft.add(R.id.content_frame, fg, "ParamAddPagerFragment");
                                ft.addToBackStack("ParamAddPagerFragment");
                                ft.commit();
                            }
                        });

                        RelativeLayout rlView = (RelativeLayout) view.findViewById(R.id.rl_voir);
                        rlView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // The view screen gets the paper object itself; no server call is
                                // made here.
                                ParamViewPaperFragment fg = ParamViewPaperFragment.getInstance(pager);

                                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                                ft.add(R.id.content_frame, fg, "ParamViewPaperFragment");
                                ft.addToBackStack("ParamViewPaperFragment");
                                ft.commit();
                            }
                        });
                        builder.setView(view);
                        builder.setPositiveButton(mActivity.getString(R.string.annuler_caps), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // The field is overwritten on each tap, so the dismiss calls above act on
                        // the most recently created dialog.
                        dialog = builder.create();
                        dialog.show();
                    }
                });
            }
            return convertView;
        }

        class ViewHolder {
            TextView tvTitle;
            RelativeLayout rlMenu;
        }
    }

    /**
     * Loads papers from the cache file. The constructor flag decides whether a server fetch
     * follows.
     */
    private class GetMyDogOffline extends AsyncTask<Void, Void, ArrayList<Paper>> {
        private boolean isLoadFromInternet;

        public GetMyDogOffline(boolean isLoadFromInternet) {
            this.isLoadFromInternet = isLoadFromInternet;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog shown here stays up through a following server fetch. It is
            // hidden either in onPostExecute below or by GetMyPaperDoInBackround.
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<Paper> doInBackground(Void... params) {
            // Returns an empty list, never null, when the cache is missing, empty or fails to
            // parse. Entries parsed before a failure are still returned.
            ArrayList<Paper> tmp = new ArrayList<>();
            try {
                String content = loadJsonFile(FILE_CACHE);
                if (!TextUtils.isEmpty(content)) {
                    JSONArray array = new JSONArray(content);
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsObject = array.getJSONObject(i);
                            Paper paper = DataParseUtils.parsePaperData(jsObject);
                            tmp.add(paper);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }

            return tmp;
        }

        @Override
        protected void onPostExecute(ArrayList<Paper> result) {
            super.onPostExecute(result);
            if (ParamPaperFragment.this.isAdded()) {
                // An empty cache leaves the current list untouched instead of clearing it. For
                // example, a first run with no cache keeps the empty list and waits for the
                // server.
                if (result != null && result.size() > 0) {
                    showProgressDialog(false);
                    pagers.clear();
                    pagers.addAll(result);
                    adapter.refill(pagers);
                }

                // With isLoadFromInternet set and a network available, the progress dialog is left
                // showing for the fetch task to hide. In every other branch it is hidden here.
                if (isLoadFromInternet) {
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new GetMyPaperDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showProgressDialog(false);
                        showToastNoNetwork();
                    }
                } else {
                    showProgressDialog(false);
                }
            }
        }
    }

    /**
     * Deletes one paper on the server. On success it removes the paper from the shown list and
     * from the cache.
     */
    private class DeletePaperDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        Paper paper;

        public DeletePaperDoInBackground(Paper paper) {
            this.paper = paper;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Exceptions are logged and swallowed, so onPostExecute runs whether or not the
                // request succeeded.
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (ParamPaperFragment.this.isAdded()) {
                showProgressDialog(false);
                // Only an HTTP 200 changes local state. Other codes were already handled by
                // getWebserviceDetails with a toast or a maintenance redirect.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    // List.remove matches the entry with Paper's equals. refill is then needed
                    // because the adapter holds its own copy.
                    pagers.remove(paper);
                    adapter.refill(pagers);

                    try {
                        // The cache is filtered rather than fetched again, so no second request is
                        // made after a delete.
                        String content = loadJsonFile(FILE_CACHE);
                        if (!TextUtils.isEmpty(content)) {
                            JSONArray array = new JSONArray(content);
                            JSONArray newArray = new JSONArray();
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsObject = array.getJSONObject(i);
                                    // Keeps every entry whose int "id" differs from the deleted
                                    // paper's id. For example, ids [3, 7, 9] with paper.id 7 leave
                                    // [3, 9]. If an entry has no "id", getInt throws, the
                                    // exception is logged and the cache stays as it was.
                                    if (jsObject.getInt("id") != paper.id) {
                                        newArray.put(jsObject);
                                    }
                                }
                                // The file is only rewritten when the cached array had entries; an
                                // empty cache has nothing to filter.
                                writeJsonfile(FILE_CACHE, newArray.toString());
                            }
                        }

                    } catch (Exception e) {
                        Logger.e(getClass().getName(), "Exception", e);
                    }
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // The paper id is placed in the path of the DELETE request.
                String queryUrl = "v2/users/" + paper.id + "/profile/paper";

                response = BaseWebService.getInstance().delete(queryUrl);

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    // HTTP 503 closes this activity and starts MaintenanceActivity. The NEW_TASK
                    // and CLEAR_TASK flags make it the only activity in a new task.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other code shows the server's body as a toast, or a generic
                        // request-error string when the body is empty.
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

    /**
     * Fetches the full paper list from the server and replaces the cache with it. When the session
     * is rejected, it logs in again and retries the request once.
     */
    private class GetMyPaperDoInBackround extends AsyncTask<Void, Void, ArrayList<Paper>> {
        WebResponse response;
        JSONObject jsonObj;
        /**
         * Set only when a 200 response contained a "papers" key. This lets onPostExecute tell an
         * empty server list apart from a failed request.
         */
        boolean papersLoaded;
        /**
         * Guards the recursive retry after a new login, so a repeated 401 cannot recurse more than
         * once.
         */
        boolean retried;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Paper> doInBackground(Void... params) {
            return getWebservice();
        }

        private ArrayList<Paper> getWebservice() {
            ArrayList<Paper> tmp = new ArrayList<>();
            try {
                // A single page with limit=1000 and offset=0 is requested, and the cache keeps
                // whatever that page returns.
                String url = "v2/user/profile/papers" + "?limit=1000&offset=0";

                response = BaseWebService.getInstance().get(url);

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("papers")) {
                            JSONArray array = jsonObj.getJSONArray("papers");
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsObject = array.getJSONObject(i);
                                    Paper paper = DataParseUtils.parsePaperData(jsObject);
                                    tmp.add(paper);
                                }
                            }
                            // The cache stores the raw server array, not the parsed objects, so
                            // GetMyDogOffline and the delete filter can parse it again later.
                            writeJsonfile(FILE_CACHE, array.toString());
                            papersLoaded = true;
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Without a saved login there is nothing to log in again with. The session
                        // id is cleared, and deConnect runs on the UI thread because this code
                        // runs on a worker thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // The login request uses the stored Facebook id when isFBLogin is
                            // true, and otherwise the stored email and password. Both carry the
                            // device token and name.
                            WebResponse response1;
                            // Connexion based facebook
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url1 = getString(R.string.getUserFacebookLoginAction_url) +
                                        "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&" +
                                        "device=" + getString(R.string.android) + "&" +
                                        "identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&" +
                                        "authorized=1&" +
                                        "name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                String url1 = getString(R.string.login_url) +
                                        "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&" +
                                        "password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&" +
                                        "device=" + getString(R.string.android) + "&" +
                                        "identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&" +
                                        "authorized=1&" +
                                        "name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }
                            // The login response is handled the same way as the main request: 503
                            // goes to MaintenanceActivity, 200 saves the profile, and 401 or 403
                            // disconnects.
                            if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == HttpURLConnection.HTTP_OK) {
                                // Get Profile data
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // After a successful login, getWebservice is called once more
                                    // on the same task. The retry's result replaces tmp, and
                                    // papersLoaded may be set by the retry.
                                    if (!retried) {
                                        retried = true;
                                        tmp = getWebservice();
                                    }
                                }
                            } else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN) {
                                // The stored credentials were refused, so the session is cleared
                                // and the user is disconnected on the UI thread.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                        }
                        break;
                    // A 503 on the list request itself gets the same maintenance redirect as in
                    // the delete task.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other code shows the raw response body as a toast; no generic
                        // fallback message is used here.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            // Returns an empty list on failure, so onPostExecute relies on papersLoaded rather
            // than on the list size alone.
            return tmp;
        }

        @Override
        protected void onPostExecute(ArrayList<Paper> result) {
            super.onPostExecute(result);
            if (ParamPaperFragment.this.isAdded()) {
                // This hides the progress dialog that GetMyDogOffline left showing when it started
                // this task.
                showProgressDialog(false);
                // The list is replaced when papers were returned or the server answered with a
                // "papers" key. For example, a 200 with an empty array clears the list, while a
                // failed request keeps the cached rows.
                if (result != null && (result.size() > 0 || papersLoaded)) {
                    pagers.clear();
                    pagers.addAll(result);
                    adapter.refill(pagers);
                }
            }
        }
    }
}
