/*
 * Lists groups from the server 20 at a time, with a filter box and a join button on each row, and
 * shows a cached first page before the network answers. loadData stores the filter and starts
 * GetTousGroupsAsyncTask. That task reads the cache file on an unfiltered first load, fetches a
 * page at an offset into allTousGroupsList, and hands it to showDetails, which fills
 * tousGroupsList for TousGroupsAdapter. A row's button either enters the group or runs
 * JoinGroupAsyncTask, which updates that group item in place. On 401 both tasks call renewSession
 * and resend only when it returns true; on 503 they open the maintenance screen.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.net.Uri;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All groups, with a search and a button per group to ask to join, accept an invitation or enter
 * the group, by the user's access to it.
 */
public class TousLesGroupFragment extends BaseFragment {

    private final String TAG = TousLesGroupFragment.class.getName();
    /**
     * Holds the raw JSON of the unfiltered first page, written only after a successful answer that
     * parsed at least one group.
     */
    private final String ALL_GROUP_CACHE_FILE = "all_group_cache_file.json";
    private ListView tousGroups_listView;
    private PullToRefreshListView pull_to_refresh_lv;
    private EditText search_editext;
    private ImageView close_icon;
    private InputMethodManager imm;
    /**
     * Current filter text; null or empty means unfiltered. loadData sets it before starting a
     * task, and the task reads it on its background thread to build the URL and to decide whether
     * to use the cache.
     */
    private String query;
    private TousGroupsAdapter adapter;
    private DisplayImageOptions options;
    /**
     * Rows the adapter reads; changed only in showDetails, on the UI thread.
     */
    private ArrayList<MesGroupItem> tousGroupsList = new ArrayList<>();
    /**
     * Groups parsed by the running task, cleared in onPreExecute and then moved into
     * tousGroupsList by showDetails.
     */
    private ArrayList<MesGroupItem> allTousGroupsList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tous_les_group_layout, container, false);
        TextView all_group_tv = (TextView) rootView.findViewById(R.id.all_group_tv);

        close_icon = (ImageView) rootView.findViewById(R.id.close_icon);
        search_editext = (EditText) rootView.findViewById(R.id.search_editext);
        pull_to_refresh_lv = (PullToRefreshListView) rootView.findViewById(R.id.tousListView);
        // Pulling from the bottom loads the next page, at an offset equal to the number of rows
        // already shown.
        pull_to_refresh_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        tousGroups_listView = pull_to_refresh_lv.getRefreshableView();
        adapter = new TousGroupsAdapter(mActivity);
        tousGroups_listView.setAdapter(adapter);
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder).displayer(new RoundedBitmapDisplayer(90))
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        pull_to_refresh_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (InternetConnection.isConnected(mActivity)) {
                    // Not a first load: no progress dialog, no cache read, and the new page is
                    // appended to the rows.
                    new GetTousGroupsAsyncTask(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // No request runs, so the pull is ended here rather than in showDetails.
                    pull_to_refresh_lv.onRefreshComplete();
                    CommonMethods.showToastNoNetwork(mActivity);
                }
            }
        });

        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_editext.getText().clear();
                // Clearing the text goes back to the unfiltered list, restarting at offset 0 and
                // showing the cache first.
                loadData(null);
            }
        });

        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH)
                    return false;
                String text = search_editext.getText().toString().trim();
                // Under 4 characters after trimming, a toast is shown and false leaves the key
                // unhandled. For example, "ab c " trims to "ab c", which has length 4 and is
                // searched.
                if (text.length() < 4) {
                    Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                    return false;
                }
                imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                try {
                    // Restarts the list at offset 0 with the filter; a filtered search never reads
                    // or writes the cache.
                    loadData(text);
                } catch (Exception e) {
                    Logger.e(TAG, "", e);
                }
                return true;
            }
        });

        search_editext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is visible only while the box holds text.
                close_icon.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        loadData(null);

        setupViews(rootView, true);
        handleGroupHeaderBar(rootView);
        setActiveGroupBar(SEARCH_G);
        all_group_tv.setTypeface(helevita_bold);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pending group request count is kept under "GROUP_NOTIFY_COUNT", with 0 when unset.
        int count = PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0, mActivity);
        showGroupRequestCount(count, false);
    }

    /**
     * Always starts a first load. When offline it still runs with isLoadFromServer false, so an
     * unfiltered list comes from the cache alone, and the toast explains why nothing newer
     * arrives.
     */
    private void loadData(String query) {
        this.query = query;
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetTousGroupsAsyncTask(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetTousGroupsAsyncTask(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            CommonMethods.showToastNoNetwork(mActivity);
        }
    }

    @Override
    protected void showMyGroup() {
        onBackPress();
    }

    @Override
    protected void showInviteScreen() {
        // Leaves this screen, then adds the invitation screen into content_frame on the back
        // stack, so Back returns from it.
        onBackPress();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new GroupAcceptInviteFragment(), "GroupAcceptInviteFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    public class TousGroupsAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public TousGroupsAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return tousGroupsList.size();
        }

        @Override
        public Object getItem(int position) {
            return tousGroupsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tous_group_listitem, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.groupname_tv = (TextView) convertView.findViewById(R.id.groupname_tv);
                viewHolder.share_tv = (TextView) convertView.findViewById(R.id.share_tv);
                viewHolder.members_tv = (TextView) convertView.findViewById(R.id.members_tv);
                viewHolder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                viewHolder.rejoin_tv = (TextView) convertView.findViewById(R.id.rejoin_tv);
                viewHolder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
                viewHolder.join_group_layout = (RelativeLayout) convertView.findViewById(R.id.join_group_layout);
                overrideFonts(convertView);
                viewHolder.groupname_tv.setTypeface(helevita_bold);
                viewHolder.rejoin_tv.setTypeface(helevita_bold);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final MesGroupItem group = tousGroupsList.get(position);
            String name = group.getGroupName();
            // An empty name, or the literal text "null", is shown as blank; the description on the
            // next lines follows the same rule.
            viewHolder.groupname_tv.setText(!TextUtils.isEmpty(name) && !name.equals("null") ? name : "");
            String desc = group.getDesc();
            viewHolder.desc_tv.setText(!TextUtils.isEmpty(desc) && !desc.equals("null") ? desc : "");

            // Group access 0 is private and 1 is semi-private; any other value is shown as public.
            if (group.getAccess() == 0) {
                viewHolder.share_tv.setText(R.string.mes_private);
            } else if (group.getAccess() == 1) {
                viewHolder.share_tv.setText(R.string.mes_semi_private);
            } else {
                viewHolder.share_tv.setText(R.string.mes_public);
            }
            int nb = group.getNbSubscribers();
            // Only counts above 1 take the plural string, so both 0 and 1 use the singular.
            viewHolder.members_tv.setText(nb + " " + getString(nb > 1 ? R.string.members_plur : R.string.member_single));

            String photo = group.getPhoto();
            if (!TextUtils.isEmpty(photo) && !photo.equals("null"))
                imageLoader.displayImage(photo, viewHolder.profile_image, options);
            else
                viewHolder.profile_image.setImageResource(R.drawable.empty_circle_placeholder);

            // -1: not connected, 0: invited, 1: asked (waiting), 2: member, 3: admin
            final int access = group.getSubscriberAccess();
            // The button turns gray, with gray text, only while a join request is waiting; every
            // other state uses the blue button with light text.
            viewHolder.join_group_layout.setBackgroundResource(access == MesGroupItem.ASKED_TO_JOIN ? R.drawable.gray_btn_bg : R.drawable.btn_blue_bg);
            viewHolder.rejoin_tv.setTextColor(access == MesGroupItem.ASKED_TO_JOIN ? 0xFF787C7E : 0xFFF3F3F3);
            // Access values that match none of these branches show the plain join label.
            if (access == MesGroupItem.INVITED_TO_JOIN)
                viewHolder.rejoin_tv.setText(R.string.tous_access_0_text);
            else if (access == MesGroupItem.ASKED_TO_JOIN)
                viewHolder.rejoin_tv.setText(R.string.tous_access_1_text);
            else if (access >= MesGroupItem.NORMAL_ACCESS)
                viewHolder.rejoin_tv.setText(R.string.joined);
            else
                viewHolder.rejoin_tv.setText(R.string.rejoindre);

            // The listener is set again on every call because rows are recycled; it captures this
            // row's group and its access at bind time. A waiting request, or an access value that
            // no branch covers, does nothing on click.
            viewHolder.join_group_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (access >= MesGroupItem.NORMAL_ACCESS) {
                        enterGroup(group, group.getGroupID());
                    } else if (access == MesGroupItem.INVITED_TO_JOIN) {
                        new AlertDialog.Builder(mActivity).setTitle(R.string.app_name)
                                .setMessage(getString(R.string.group_accept_alert_text, group.getGroupName()))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        joinGroup(group, true);
                                    }
                                }).setNegativeButton(R.string.no, null).show();
                    } else if (access == MesGroupItem.NOT_CONNECTED) {
                        joinGroup(group, false);
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView groupname_tv, share_tv, members_tv, desc_tv, rejoin_tv;
            ImageView profile_image;
            RelativeLayout join_group_layout;
        }
    }

    /**
     * isAcceptInvitation picks the request JoinGroupAsyncTask sends: a PUT accepting the
     * invitation, or a POST asking to join.
     */
    private void joinGroup(MesGroupItem group, boolean isAcceptInvitation) {
        if (InternetConnection.isConnected(mActivity))
            new JoinGroupAsyncTask(group, isAcceptInvitation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            showToastNoNetwork();
    }

    /**
     * A first load restarts at offset 0, shows the progress dialog, may show the cache, and
     * replaces the rows. Otherwise the next page is appended.
     */
    public class GetTousGroupsAsyncTask extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private boolean isFirstLoad;
        private boolean isLoadFromServer;

        public GetTousGroupsAsyncTask(boolean isFirstLoad, boolean isLoadFromServer) {
            this.isFirstLoad = isFirstLoad;
            this.isLoadFromServer = isLoadFromServer;
        }

        @Override
        protected void onPreExecute() {
            if (isFirstLoad)
                showProgressDialog(true, true);
            // Cleared on the UI thread before the background step, so the cached and fetched
            // groups start from an empty list.
            allTousGroupsList.clear();
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // isAdded skips the view updates when the fragment was detached while the task ran.
            if (isAdded()) {
                showDetails();
                // The dialog closes early only when the cache gave rows, so the cached list is
                // usable while the server answers.
                if (tousGroupsList.size() > 0)
                    showProgressDialog(false);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // The cache is read only for an unfiltered first load; publishProgress shows it
                // before the request goes out.
                if (isFirstLoad && TextUtils.isEmpty(query)) {
                    response.content = loadCommonJsonFile(ALL_GROUP_CACHE_FILE);
                    if (!TextUtils.isEmpty(response.content)) {
                        parseData();
                        publishProgress();
                    }
                }
                if (!isLoadFromServer)
                    return;

                // The offset is 0 on a first load, or else the number of rows shown. For example,
                // after two pages the size is 40, so the request asks for limit=20&offset=40. The
                // filter is URL-encoded with Uri.encode.
                String url = getString(R.string.groupes_url) + "?limit=20&offset=" + (isFirstLoad ? 0 : tousGroupsList.size());
                if (!TextUtils.isEmpty(query))
                    url += "&filter=" + Uri.encode(query);
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        if (!TextUtils.isEmpty(response.content)) {
                            // A new list: the progress shown meanwhile keeps the cached one.
                            allTousGroupsList = new ArrayList<>();
                            parseData();
                            // The cache keeps only the unfiltered first page, and only when it
                            // parsed some groups, so an empty answer leaves the previous cache in
                            // place.
                            if (isFirstLoad && TextUtils.isEmpty(query) && allTousGroupsList.size() > 0)
                                writeCommonJsonfile(ALL_GROUP_CACHE_FILE, response.content);
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // renewSession runs here on the background thread. When it succeeds, the
                        // whole fetch runs again with the new session.
                        if (renewSession())
                            getWebserviceDetails();
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        showMaintenance();
                        break;
                    // For this code the response content carries the message, which is shown as a
                    // toast.
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        private void parseData() throws JSONException {
            // Expects a JSON object with the array under NPConstants.JSON_GROUPS. Items the parser
            // returns as null are skipped.
            JSONArray jArr = new JSONObject(response.content).getJSONArray(NPConstants.JSON_GROUPS);
            for (int i = 0; i < jArr.length(); i++) {
                MesGroupItem group = DataParseUtils.parseGroupItem(jArr.getJSONObject(i));
                if (group != null)
                    allTousGroupsList.add(group);
            }
        }

        /**
         * On a first load this can run twice, once for the cache and once after the request, and
         * each run clears the rows first, so server rows replace cached ones. If the request
         * fails, allTousGroupsList still holds the cached groups, so they stay shown. With no
         * cache either, the list ends up empty.
         */
        private void showDetails() {
            if (isFirstLoad)
                tousGroupsList.clear();
            tousGroupsList.addAll(allTousGroupsList);
            adapter.notifyDataSetChanged();
            // A first load scrolls back to the top of the list.
            if (isFirstLoad)
                tousGroups_listView.setSelectionAfterHeaderView();
            pull_to_refresh_lv.onRefreshComplete();
        }
    }

    /**
     * Asks to join the group, or accepts the invitation to it. A semi-private group keeps the
     * request waiting for an admin.
     */
    public class JoinGroupAsyncTask extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private MesGroupItem group;
        private boolean isAcceptInvitation;

        public JoinGroupAsyncTask(MesGroupItem group, boolean isAcceptInvitation) {
            this.group = group;
            this.isAcceptInvitation = isAcceptInvitation;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Starts as a non-OK code, so if the request throws before a response is stored,
            // runPostExecute changes nothing.
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                runPostExecute();
            }
        }

        public void getWebserviceDetails() {
            try {
                String userId = PreferenceManager.getUserId(mActivity);
                if (isAcceptInvitation) {
                    // Accepting an invitation sends a PUT to the groupes path, then the group id,
                    // the users path, this user's id and join_url_1. Asking to join sends a POST
                    // to the groupes path, then the user id, join_url and the group id.
                    String url = getString(R.string.groupes_url) + "/" + group.getGroupID() + "/" + getString(R.string.users_url)
                            + "/" + userId + "/" + getString(R.string.join_url_1);
                    response = BaseWebService.getInstance().put(url, null);
                } else {
                    String url = getString(R.string.groupes_url) + "/" + userId + "/" + getString(R.string.join_url) + "/" + group.getGroupID();
                    response = BaseWebService.getInstance().post(url, null);
                }
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (renewSession())
                            getWebserviceDetails();
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        showMaintenance();
                        break;
                    // Any other code, including BaseWebService.NO_CONNECTION, shows the response
                    // content as a toast.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        private void runPostExecute() {
            if (response.code != HttpURLConnection.HTTP_OK)
                return;
            // Only a request, not an accepted invitation, to a semi-private group (access 1)
            // becomes a waiting request. Every other success makes the user a member: the
            // subscriber count goes up by one, the group is stored in GroupDB, and the
            // groups-update flag is set.
            if (!isAcceptInvitation && group.getAccess() == 1) {
                group.setSubscriberAccess(MesGroupItem.ASKED_TO_JOIN);
                CommonMethods.showAlertMessage(mActivity, R.string.join_alert_semi_prive_title, R.string.join_alert_semi_prive, false);
            } else {
                group.setSubscriberAccess(MesGroupItem.NORMAL_ACCESS);
                group.setNbSubscribers(group.getNbSubscribers() + 1);
                GroupDB.getInstance().add(group);
                PreferenceManager.setUpdateGroupes(true, mActivity);
                CommonMethods.showAlertMessage(mActivity, getString(R.string.joined_alert_title),
                        getString(R.string.group_joined_alert_text, group.getGroupName()), false);
            }
            // Redraws the rows, so this group's button shows its new state.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Session expired (401): logs in again with the saved credentials. True when the request can
     * be sent again; otherwise the user is signed out (or sent to maintenance on 503).
     */
    private boolean renewSession() {
        // Without saved credentials the user is signed out at once, and the request is not resent.
        if (!PreferenceManager.isSaveLogin(mActivity)) {
            signOut();
            return false;
        }
        String url;
        if (PreferenceManager.isFBLogin(mActivity)) {
            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
        } else {
            url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
        }
        // The login goes out without the expired session. A Facebook account logs in with its
        // Facebook id; any other logs in with the stored email and password.
        WebResponse login = BaseWebService.getInstance().getWithoutSession(url);
        if (login.code == HttpURLConnection.HTTP_UNAVAILABLE) {
            showMaintenance();
        } else if (login.code == HttpURLConnection.HTTP_OK) {
            // A 200 answer with empty content returns false without signing out.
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
        // The session id is cleared here, on the calling thread; deConnect is posted to the UI
        // thread because renewSession runs from background tasks.
        PreferenceManager.setSessionID(null, mActivity);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.deConnect();
            }
        });
    }

    private void showMaintenance() {
        // Closes this activity, then starts the maintenance screen with NEW_TASK|CLEAR_TASK, which
        // removes the task's other activities.
        mActivity.finish();
        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
