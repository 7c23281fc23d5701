/*
 * Shows the groups the user belongs to in a pull-to-refresh list, with a floating action menu and
 * per-row actions to edit, delete or leave a group. loadData clears the update flags and starts
 * GetGroupsDoInBackground, which shows the cached first page, then fetches pages of 20 from the
 * server, stores them in GroupDB and fills the shared groupList that GroupsAdapter reads. A row's
 * settings button leads through a dialog and a confirmation to RemoveGroupDoInBackground, which
 * sends an HTTP DELETE and then drops the row. A 401 from the server makes renewSession log in
 * again and retry the request, and a 503 opens the maintenance screen. The list reloads on resume,
 * or when the back stack brings this fragment back on top, if any update flag is set.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My groups: the groups the user belongs to, first tab of the group header bar. Opened with
 * "Add_New" (BaseFragment.addGroup), it goes on to the group creation at once.
 */
public class MesGroupFragment extends BaseFragment implements View.OnClickListener {

    private final String TAG = MesGroupFragment.class.getName();
    private PullToRefreshListView pull_to_refresh_groups_lv;
    private ListView groups_listView;
    private GroupsAdapter groupsAdapter;
    /**
     * Image options shared by every row's photo, built once in onCreateView before the adapter is
     * created.
     */
    private DisplayImageOptions options;
    /**
     * Backing list of GroupsAdapter; it is replaced or appended to by showDetails and trimmed
     * after a removal, both on the UI thread.
     */
    private ArrayList<MesGroupItem> groupList = new ArrayList<>();
    /**
     * Passed to the base-class action helpers, and closed here before group creation.
     */
    private FloatingActionMenu fabMenuMain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mes_group_layout, container, false);

        TextView mes_group_tv = (TextView) rootView.findViewById(R.id.mes_group_tv);
        pull_to_refresh_groups_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        // Only pulling past the last row triggers a refresh, which loads the next page and appends
        // it, not a reload from the top.
        pull_to_refresh_groups_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        groups_listView = pull_to_refresh_groups_lv.getRefreshableView();

        // All six menu actions share onClick, which dispatches on the view id.
        int[] fabIds = {R.id.action_amis, R.id.action_agenda, R.id.action_groupe, R.id.action_discussion,
                R.id.action_favorite_1, R.id.action_publication};
        for (int id : fabIds)
            rootView.findViewById(id).setOnClickListener(this);
        FloatingActionButton fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.action_agenda);
        FloatingActionButton fabActionGroup = (FloatingActionButton) rootView.findViewById(R.id.action_groupe);
        // The agenda and group-creation actions are shown only to admin users; GONE also removes
        // their space in the menu.
        boolean isAdminUser = PreferenceManager.getIsAdminUser(mActivity);
        fabActionAgenda.setVisibility(isAdminUser ? View.VISIBLE : View.GONE);
        fabActionGroup.setVisibility(isAdminUser ? View.VISIBLE : View.GONE);

        fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // Darkens the screen behind the open menu and clears it again when the menu
                // closes.
                fabMenuMain.setBackgroundColor(ContextCompat
                        .getColor(mActivity, opened ? R.color.alpha_black_bg : android.R.color.transparent));
            }
        });
        fabMenuMain.setClosedOnTouchOutside(true);
        fabMenuMain.setAnimated(true);

        // The circular placeholder covers loading, empty URI and failure. RGB_565 uses 2 bytes per
        // pixel instead of 4, and images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder).displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true).considerExifParams(true)
                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        groupsAdapter = new GroupsAdapter(mActivity);
        groups_listView.setAdapter(groupsAdapter);
        groups_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list has a header row before the items.
                int index = position - groups_listView.getHeaderViewsCount();
                // Drops header and footer positions: with one header, position 0 gives index -1
                // and is ignored, while position 3 gives index 2.
                if (index >= 0 && index < groupList.size()) {
                    MesGroupItem item = groupList.get(index);
                    enterGroup(item, item.getGroupID());
                }
            }
        });

        pull_to_refresh_groups_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (InternetConnection.isConnected(mActivity)) {
                    // A later page without the progress dialog: isFirstLoad is false, so the
                    // offset is the current list size.
                    new GetGroupsDoInBackground(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Without this call the pull indicator would stay visible, since no task will
                    // end it.
                    pull_to_refresh_groups_lv.onRefreshComplete();
                    CommonMethods.showToastNoNetwork(mActivity);
                }
            }
        });

        // Runs before the header bar and fonts are set up; the task itself starts asynchronously.
        loadData();

        setupViews(rootView, true);
        handleGroupHeaderBar(rootView);
        setActiveGroupBar(MES_G);
        mes_group_tv.setTypeface(helevita_bold);
        overrideBoldFonts(fabMenuMain);

        if (getArguments() != null && getArguments().getBoolean("Add_New")) {
            // The argument is removed so that the arguments bundle, which outlives the view, does
            // not reopen group creation each time the view is rebuilt.
            getArguments().remove("Add_New");
            showCreateGroup();
        }
        return rootView;
    }

    /** Screens added over this one do not resume it: a change made there is seen when back on top. */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // This fires on every back stack change, including when a screen is pushed on top; the
            // identity check refreshes only when this fragment is again the top one in
            // content_frame.
            if (isAdded() && mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame) == MesGroupFragment.this)
                refreshIfUpdated();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered per view and removed in onDestroyView, so a rebuilt view does not add a
        // second listener and no call reaches a fragment without a view.
        mActivity.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDestroyView() {
        mActivity.getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screens opened from here are added over this fragment, so onResume alone does not catch
        // returns from them; the back stack listener covers those.
        refreshIfUpdated();
    }

    private void refreshIfUpdated() {
        // Any one of the three flags triggers a reload; loadData clears all three.
        if (PreferenceManager.isUpdateGroupes(mActivity) || PreferenceManager.isUpdateGroupInfo(mActivity)
                || PreferenceUtils.getBoolean(NPConstants.REFRESH_GROUP_DATA, false, mActivity))
            loadData();
        // The pending-request badge is updated on every call, whether or not the list reloads.
        int count = PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0, mActivity);
        showGroupRequestCount(count, false);
    }

    @Override
    public void onClick(View v) {
        // Group creation is handled here after closing the menu; each of the other actions goes to
        // a base-class helper that receives the menu.
        switch (v.getId()) {
            case R.id.action_amis:
                addAmis(fabMenuMain);
                break;
            case R.id.action_agenda:
                addAgenda(fabMenuMain);
                break;
            case R.id.action_groupe:
                fabMenuMain.close(true);
                showCreateGroup();
                break;
            case R.id.action_discussion:
                addDiscussion(fabMenuMain);
                break;
            case R.id.action_favorite_1:
                addFavoritePlace(fabMenuMain);
                break;
            case R.id.action_publication:
                addPublication(fabMenuMain);
                break;
        }
    }

    private void loadData() {
        // The flags are cleared before loading, so a change flagged while the load runs triggers
        // another reload on the next check.
        PreferenceManager.setUpdateGroupes(false, mActivity);
        PreferenceManager.setUpdateGroupInfo(false, mActivity);
        PreferenceUtils.saveBoolean(NPConstants.REFRESH_GROUP_DATA, false, mActivity);
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetGroupsDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showToastNoNetwork(mActivity);
            // Offline, only the cache file is shown: isFirstLoad is true and isLoadFromServer is
            // false.
            new GetGroupsDoInBackground(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void showCreateGroup() {
        // Arguments without a "groupObject": a new group, not an edit.
        CreateGroupFragmentStep1 fg = new CreateGroupFragmentStep1();
        // An empty bundle, rather than none, is what CreateGroupFragmentStep1 receives for a new
        // group.
        fg.setArguments(new Bundle());
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // Added rather than replaced, so this fragment stays underneath and is not resumed when
        // the user comes back.
        ft.add(R.id.content_frame, fg, "CreateGroupFragmentStep1");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showAllGroup() {
        Bundle args = new Bundle();
        // Passes the count set by the last first-page load or removal, not a server total.
        args.putInt("TotalGroup", TotalMyGroup);
        TousLesGroupFragment fg = new TousLesGroupFragment();
        fg.setArguments(args);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "TousLesGroupFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showInviteScreen() {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new GroupAcceptInviteFragment(), "GroupAcceptInviteFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void editGroup(MesGroupItem item) {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, EditGroupListFragment.getInstance(item), EditGroupListFragment.TAG);
        // The back stack entry is named with the tag, so it can be popped by that name.
        ft.addToBackStack(EditGroupListFragment.TAG);
        ft.commit();
    }

    /** Admins may edit or delete the group, the other members may leave it. */
    private void showGroupActions(final MesGroupItem item) {
        // An admin gets two items, where 0 is edit and 1 is delete; a member gets one item, where
        // 0 is leave.
        final boolean isAdmin = item.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
        String[] actions = isAdmin ? new String[]{getString(R.string.group_edit), getString(R.string.popup_supprimer)}
                : new String[]{getString(R.string.group_quit_title)};
        new AlertDialog.Builder(mActivity).setTitle(item.getGroupName())
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isAdmin && which == 0) {
                            editGroup(item);
                        } else {
                            // An admin choosing item 1 deletes the group (isDelete is true); a
                            // member choosing item 0 leaves it (isDelete is false).
                            confirmRemoveGroup(item, isAdmin);
                        }
                    }
                }).show();
    }

    private void confirmRemoveGroup(final MesGroupItem item, final boolean isDelete) {
        // The network is checked before the dialog, so no confirmation is shown when the request
        // cannot be sent.
        if (!InternetConnection.isConnected(mActivity)) {
            CommonMethods.showToastNoNetwork(mActivity);
            return;
        }
        String title = getString(isDelete ? R.string.delete_group_title : R.string.group_quit_title);
        // The group name fills the placeholder of whichever message is chosen.
        String msg = getString(isDelete ? R.string.delete_group_content : R.string.group_quit_message, item.getGroupName());
        CommonMethods.showConfirmMessage(mActivity, title, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new RemoveGroupDoInBackground(item, isDelete).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Reads groupList directly and uses the position as the item id, so ids change when rows are
     * removed.
     */
    public class GroupsAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public GroupsAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public Object getItem(int position) {
            return groupList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Views are looked up, and the icon and fonts set, only when a row is inflated; a
            // recycled row reuses its holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mes_group_listitem, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.groupname_tv = (TextView) convertView.findViewById(R.id.groupname_tv);
                viewHolder.share_tv = (TextView) convertView.findViewById(R.id.share_tv);
                viewHolder.members_tv = (TextView) convertView.findViewById(R.id.members_tv);
                viewHolder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                viewHolder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
                viewHolder.setting_button = (ImageView) convertView.findViewById(R.id.setting_button);
                viewHolder.setting_button.setImageResource(R.drawable.group_ic_setting);
                overrideFonts(convertView);
                viewHolder.groupname_tv.setTypeface(helevita_bold);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final MesGroupItem item = groupList.get(position);
            String name = item.getGroupName();
            // The text "null" counts as empty, just like a null or empty name.
            viewHolder.groupname_tv.setText(!TextUtils.isEmpty(name) && !name.equals("null") ? name : "");
            String desc = item.getDesc();
            viewHolder.desc_tv.setText(!TextUtils.isEmpty(desc) && !desc.equals("null") ? desc : "");

            // Access 0 shows private and 1 semi-private; any other value, such as 2 or -1, shows
            // public.
            if (item.getAccess() == 0) {
                viewHolder.share_tv.setText(R.string.mes_private);
            } else if (item.getAccess() == 1) {
                viewHolder.share_tv.setText(R.string.mes_semi_private);
            } else {
                viewHolder.share_tv.setText(R.string.mes_public);
            }

            int nb = item.getNbSubscribers();
            // Only counts above 1 are plural: 1 shows "1" with the singular word, and 0 does as
            // well.
            viewHolder.members_tv.setText(nb + " " + getString(nb > 1 ? R.string.members_plur : R.string.member_single));

            String photo = item.getPhoto();
            if (!TextUtils.isEmpty(photo) && !photo.equals("null"))
                imageLoader.displayImage(photo, viewHolder.profile_image, options);
            else
                viewHolder.profile_image.setImageResource(R.drawable.empty_circle_placeholder);

            // Rebound on each call because a recycled row may now show a different group.
            viewHolder.setting_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGroupActions(item);
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView groupname_tv, share_tv, members_tv, desc_tv;
            ImageView profile_image, setting_button;
        }
    }

    /**
     * Loads my groups, first from the cache file (first page), then from the server when
     * isLoadFromServer; a later page is appended (pull from the end).
     */
    private class GetGroupsDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private boolean isFirstLoad;
        private boolean isLoadFromServer;
        /**
         * Holds the parsed page off the UI thread; showDetails copies it into groupList.
         */
        private ArrayList<MesGroupItem> tempGroupList = new ArrayList<>();

        public GetGroupsDoInBackground(boolean isFirstLoad, boolean isLoadFromServer) {
            this.isFirstLoad = isFirstLoad;
            this.isLoadFromServer = isLoadFromServer;
        }

        @Override
        protected void onPreExecute() {
            if (isFirstLoad)
                showProgressDialog(true, true);
            tempGroupList.clear();
            response = new WebResponse();
            // A failure code is preset, so the response is never read with an unset code.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // getString and the rest of the request need the fragment to be attached.
            if (isAdded())
                getWebserviceDetails();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (isAdded()) {
                showDetails();
                // With cached rows on screen, the dialog closes and the server request goes on
                // behind the list.
                if (groupList.size() > 0)
                    showProgressDialog(false);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                // Runs again with the server page. If the request failed, tempGroupList still
                // holds the cached rows on a first load, or nothing on a later page, so no rows
                // are lost or added.
                showDetails();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                if (isFirstLoad) {
                    // Only the first page is read from the cache file; later pages always come
                    // from the server.
                    response.content = loadJsonFile(NPConstants.MES_GROUPE_CACHE_FILE);
                    if (!TextUtils.isEmpty(response.content)) {
                        parseData();
                        publishProgress();
                    }
                }
                if (!isLoadFromServer)
                    return;

                // The offset is 0 for a first load and the current row count otherwise. For
                // example, after 20 rows the next request asks for offset=20, which gives rows 21
                // to 40.
                String url = getString(R.string.groupes_url) + "/" + getString(R.string.owning_url)
                        + "?limit=20&offset=" + (isFirstLoad ? 0 : groupList.size());
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        if (!TextUtils.isEmpty(response.content)) {
                            // A new list: the progress shown meanwhile keeps the cached one.
                            tempGroupList = new ArrayList<>();
                            parseData();
                            // Every server item is also stored in GroupDB.
                            GroupDB db = GroupDB.getInstance();
                            for (MesGroupItem item : tempGroupList)
                                db.add(item);
                            // Only the first page is cached, so the cache holds at most the 20
                            // rows of offset 0.
                            if (isFirstLoad)
                                writeJsonfile(NPConstants.MES_GROUPE_CACHE_FILE, response.content);
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // After a new login the same request is sent again, and its response
                        // replaces the 401 one.
                        if (renewSession())
                            getWebserviceDetails();
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        showMaintenance();
                        break;
                    default:
                        // Any other status shows the response body as a toast.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                // A parse or network error is logged, and the rows parsed so far are still shown
                // in onPostExecute.
                Logger.e(TAG, "", e);
            }
        }

        private void parseData() throws JSONException {
            // Expects an object holding the array under JSON_GROUPS; entries for which
            // parseGroupItem returns null are skipped.
            JSONArray jArr = new JSONObject(response.content).getJSONArray(NPConstants.JSON_GROUPS);
            for (int i = 0; i < jArr.length(); i++) {
                MesGroupItem item = DataParseUtils.parseGroupItem(jArr.getJSONObject(i));
                if (item != null)
                    tempGroupList.add(item);
            }
        }

        private void showDetails() {
            // A first load replaces the list and resets TotalMyGroup; a later page only appends,
            // so the total keeps its first-page value.
            if (isFirstLoad) {
                groupList.clear();
                groupList.addAll(tempGroupList);
                TotalMyGroup = groupList.size();
            } else {
                groupList.addAll(tempGroupList);
            }
            groupsAdapter.notifyDataSetChanged();
            // Ends the pull indicator whether or not anything was added.
            pull_to_refresh_groups_lv.onRefreshComplete();
        }
    }

    /** Deletes the group (admin) or leaves it (member). */
    private class RemoveGroupDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private MesGroupItem item;
        private boolean isDelete;

        public RemoveGroupDoInBackground(MesGroupItem item, boolean isDelete) {
            this.item = item;
            this.isDelete = isDelete;
        }

        @Override
        protected void onPreExecute() {
            // Unlike the group loader, this task always shows the dialog and does not check
            // isAdded before the request.
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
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
                // The row is removed only on 200; other codes were already handled in the
                // background.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    // The row of that group: a reload meanwhile holds new items.
                    for (int i = groupList.size() - 1; i >= 0; i--)
                        if (groupList.get(i).getGroupID() == item.getGroupID())
                            groupList.remove(i);
                    // Keeps the count passed to showAllGroup in step with the rows shown.
                    TotalMyGroup = groupList.size();
                    groupsAdapter.notifyDataSetChanged();
                    // The cache is rewritten at the next load.
                    writeJsonfile(NPConstants.MES_GROUPE_CACHE_FILE, "");
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                String url;
                // Deleting targets the group itself; leaving targets the user's membership in it.
                // Both use HTTP DELETE.
                if (isDelete) {
                    url = getString(R.string.groupes_url) + "/" + item.getGroupID();
                } else {
                    url = getString(R.string.groupes_url) + "/" + PreferenceManager.getUserId(mActivity) + "/"
                            + getString(R.string.joins_url_1) + "/" + item.getGroupID();
                }
                response = BaseWebService.getInstance().delete(url);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        // The local GroupDB row is dropped only once the server confirms.
                        GroupDB.getInstance().delete(item.getGroupID());
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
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
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Session expired (401): logs in again with the saved credentials. True when the request can
     * be sent again; otherwise the user is signed out (or sent to maintenance on 503).
     */
    private boolean renewSession() {
        // Without saved credentials there is no way to log in again, so the user is signed out.
        if (!PreferenceManager.isSaveLogin(mActivity)) {
            signOut();
            return false;
        }
        String url;
        // A Facebook account logs in again with its Facebook id; any other account uses the saved
        // email (URL-encoded) and password.
        if (PreferenceManager.isFBLogin(mActivity)) {
            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
        } else {
            url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
        }
        // Sent without a session because the current one was rejected. This runs on the task's
        // background thread.
        WebResponse login = BaseWebService.getInstance().getWithoutSession(url);
        if (login.code == HttpURLConnection.HTTP_UNAVAILABLE) {
            showMaintenance();
        } else if (login.code == HttpURLConnection.HTTP_OK) {
            // A 200 with an empty body returns false without signing out, so the original request
            // is not retried.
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
        // The session id is cleared at once on the calling thread; deConnect is posted to the UI
        // thread because this method is reached from doInBackground.
        PreferenceManager.setSessionID(null, mActivity);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.deConnect();
            }
        });
    }

    private void showMaintenance() {
        // The activity is finished first, and NEW_TASK with CLEAR_TASK then starts the maintenance
        // screen as the only activity in a new task, so Back cannot return here.
        mActivity.finish();
        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
