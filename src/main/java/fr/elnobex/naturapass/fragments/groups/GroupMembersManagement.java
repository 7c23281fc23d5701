/*
 * Shows a group's owner and its subscribers, split by access code into four sections: 3 admins, 2
 * members, 1 requests to join, 0 invited. GetMembersDoInBackround loads them from the server, or
 * offline from a per-group cache file that each successful server load rewrites. Admins see the
 * invite button and the request section, where valider/refuser starts
 * ValidateRefuserDoInBackground. Other rows offer a friend request through
 * AddFriendDoInBackground. The group tab overrides leave this screen and open the other group
 * screens. Every network task handles 401 with renewSession() and a retry, and 503 with the
 * maintenance screen.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.net.Uri;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The group's members by access: requests to join (admins validate or refuse them),
 * administrators, members and invited people. Admins can invite more people.
 */
public class GroupMembersManagement extends BaseFragment {

    private LinearLayout admin_layout, member_layout, invite_layout, request_layout;
    private ImageView owner_avatar;
    private TextView owner_name;
    /**
     * Requests to join (access 1). Filled only for admins; others always get an empty list.
     */
    private ArrayList<TousLesMembers> attenteMembersList = new ArrayList<TousLesMembers>();
    private ArrayList<TousLesMembers> adminMembersList = new ArrayList<TousLesMembers>();
    private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();
    private ArrayList<TousLesMembers> inviteList = new ArrayList<TousLesMembers>();
    /**
     * Each adapter holds a reference to its list. showList refills the lists in place instead of
     * replacing them, so the adapters keep seeing the same objects.
     */
    private MembersListAdapter adminListAdapter, memberListAdapter, inviteAdapter;
    private AttenteListAdapter requestListAdapter;
    private FloatingActionButton btn_invite_members;
    private DisplayImageOptions avatarOptions;
    /**
     * Starts from the argument, and is replaced by the group's own access once the group is known.
     */
    private boolean isAdmin = false;
    /**
     * Per-group cache file name, built only after groupID is known.
     */
    private String mCacheFileName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_member_settings_layout, container, false);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);

        admin_layout = (LinearLayout) rootView.findViewById(R.id.admin_layout);
        member_layout = (LinearLayout) rootView.findViewById(R.id.member_layout);
        invite_layout = (LinearLayout) rootView.findViewById(R.id.invite_layout);
        request_layout = (LinearLayout) rootView.findViewById(R.id.request_layout);
        owner_avatar = (ImageView) rootView.findViewById(R.id.owner_avatar);
        owner_name = (TextView) rootView.findViewById(R.id.owner_name);
        btn_invite_members = (FloatingActionButton) rootView.findViewById(R.id.btn_invite_members);

        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        adminListAdapter = new MembersListAdapter(adminMembersList);
        memberListAdapter = new MembersListAdapter(membersList);
        inviteAdapter = new MembersListAdapter(inviteList);
        requestListAdapter = new AttenteListAdapter();
        setList(rootView, R.id.admin_listview, adminListAdapter);
        setList(rootView, R.id.member_listview, memberListAdapter);
        setList(rootView, R.id.invite_listview, inviteAdapter);
        setList(rootView, R.id.request_listview, requestListAdapter);
        // Every section and the invite button start hidden, and appear only after the load shows
        // them.
        admin_layout.setVisibility(View.GONE);
        member_layout.setVisibility(View.GONE);
        invite_layout.setVisibility(View.GONE);
        request_layout.setVisibility(View.GONE);
        btn_invite_members.setVisibility(View.GONE);

        btn_invite_members.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteMembers();
            }
        });

        // Without arguments no group is parsed and no load starts.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            parseArguments(GROUP_TYPE, new GetObjectListener() {
                @Override
                public void onCompleted(String jsonobj) {
                    if (jsonobj != null)
                        parseObject(GROUP_TYPE, jsonobj);
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        // Access 3 on the group makes this user an admin, which overrides the
                        // argument.
                        isAdmin = groupObject.getSubscriberAccess() == 3;
                        if (!TextUtils.isEmpty(groupObject.getOwnerUserPhoto()))
                            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + groupObject.getOwnerUserPhoto(), owner_avatar, avatarOptions);
                        owner_name.setText(groupObject.getOwnerFirstName() + " " + groupObject.getOwnerLastName());
                    }
                    btn_invite_members.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
                    // Formatted with groupID, so this must come after groupID is set from the
                    // group.
                    mCacheFileName = getString(R.string.group_member_cache_file, groupID);
                    // Offline, the toast is only a warning. The task still starts and reads the
                    // cache file.
                    if (!InternetConnection.isConnected(mActivity))
                        CommonMethods.showToastNoNetwork(mActivity);
                    new GetMembersDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onFailed(String message) {
                }
            });
        }

        setupViews(rootView, true);
        handleInsideGroupHeaderBar(rootView);
        setActiveInsideGroupBar(G_SETTING);
        etape_title_tv.setTypeface(helevita_bold);
        return rootView;
    }

    private void setList(View rootView, int id, BaseAdapter adapter) {
        ExpandableHeightListView listView = (ExpandableHeightListView) rootView.findViewById(id);
        listView.setAdapter(adapter);
        listView.setExpanded(true);
    }

    /**
     * Pops this screen first, then adds the target on top with the group's id, object and admin
     * flag, and "GroupMembersManagement" as the origin.
     */
    private void openGroupTab(BaseFragment fg, String tag) {
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMembersManagement");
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
        // An existing wall fragment is brought back by its tag; otherwise a new one is opened.
        if (mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment") != null)
            mActivity.returnFragmentByName("GroupMurFragment");
        else
            openGroupTab(new GroupMurFragment(), "GroupMurFragment");
    }

    @Override
    protected void showCarteTab() {
        // An existing map fragment has its map instance cleared before a new map fragment is
        // added.
        GroupMapFragment currFrag = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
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

    /**
     * The settings tab leads back to the screen this one was opened from.
     */
    @Override
    protected void showInsideGroupSetting() {
        onBackPress();
    }

    /**
     * The invite screen gets only the group id and the origin. It is put on the back stack, so
     * going back returns here.
     */
    private void showInviteMembers() {
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMembersManagement");
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        InviteToGroupFragment fg = new InviteToGroupFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "InviteToGroupFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Replaces the list's contents in place, hides the section when the list is empty, and
     * redraws. Example: loaded is empty, so the list is cleared and the section becomes GONE.
     */
    private void showList(LinearLayout layout, ArrayList<TousLesMembers> list, ArrayList<TousLesMembers> loaded, BaseAdapter adapter) {
        list.clear();
        list.addAll(loaded);
        layout.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /** Loads the subscribers, from the server when connected, else from the cache file. */
    private class GetMembersDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        /**
         * Decided once on the UI thread before the background work, so the whole run uses either
         * the server or the cache.
         */
        private boolean isLoadFromServer = false;
        private ArrayList<TousLesMembers> tmpAttente = new ArrayList<TousLesMembers>();
        private ArrayList<TousLesMembers> tmpAdmins = new ArrayList<TousLesMembers>();
        private ArrayList<TousLesMembers> tmpMembers = new ArrayList<TousLesMembers>();
        private ArrayList<TousLesMembers> tmpInvites = new ArrayList<TousLesMembers>();

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Preset to 400. Offline with an empty cache it stays 400, so onPostExecute leaves the
            // sections as they were.
            response.code = 400;
            showProgressDialog(true);
            isLoadFromServer = InternetConnection.isConnected(mActivity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getAllMembers();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                // Requests go only to admins; non-admins get an empty list, so that section stays
                // hidden.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    showList(admin_layout, adminMembersList, tmpAdmins, adminListAdapter);
                    showList(member_layout, membersList, tmpMembers, memberListAdapter);
                    showList(invite_layout, inviteList, tmpInvites, inviteAdapter);
                    showList(request_layout, attenteMembersList, isAdmin ? tmpAttente : new ArrayList<TousLesMembers>(), requestListAdapter);
                }
            }
        }

        public void getAllMembers() {
            try {
                if (isLoadFromServer) {
                    String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.subscribers_url);
                    response = BaseWebService.getInstance().get(url);
                } else {
                    // Offline, the cache content stands in for the response, and a non-empty file
                    // is treated as a 200.
                    response.content = loadCommonJsonFile(mCacheFileName);
                    if (!TextUtils.isEmpty(response.content))
                        response.code = HttpURLConnection.HTTP_OK;
                }
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        // Each member goes into the section for its access code. Codes other than
                        // 0 to 3 and null parses are dropped. Example: accesses 3, 2, 1, 0 go to
                        // admins, members, requests and invited.
                        JSONArray jArr = new JSONObject(response.content).getJSONArray("subscribers");
                        for (int k = 0; k < jArr.length(); k++) {
                            TousLesMembers member = DataParseUtils.parseTousLesGroupMember(jArr.getJSONObject(k));
                            if (member == null)
                                continue;
                            if (member.getAccess() == 3)
                                tmpAdmins.add(member);
                            else if (member.getAccess() == 2)
                                tmpMembers.add(member);
                            else if (member.getAccess() == 1)
                                tmpAttente.add(member);
                            else if (member.getAccess() == 0)
                                tmpInvites.add(member);
                        }
                        // The cache is written only after a server load that parsed fully, so
                        // offline mode always shows the last good server copy.
                        if (isLoadFromServer)
                            writeCommonJsonfile(mCacheFileName, response.content);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // A successful re-login repeats the load; otherwise sign-out or
                        // maintenance has already been started.
                        if (renewSession())
                            getAllMembers();
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        showMaintenance();
                        break;
                    // Only NO_CONNECTION shows a message. Other codes, including the preset 400 of
                    // an empty cache, show nothing.
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Sends a friend request to one member. On a 200 an alert appears. When its button is pressed,
     * the member is marked as a friend and all three member lists are redrawn, which hides that
     * member's add-friend button.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private TousLesMembers member;

        public AddFriendDoInBackground(TousLesMembers member) {
            this.member = member;
        }

        @Override
        protected void onPreExecute() {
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
                if (response.code == HttpURLConnection.HTTP_OK) {
                    CommonMethods.showAlertMessage(mActivity, R.string.app_name, R.string.add_friend_alert, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            member.setFriend(true);
                            adminListAdapter.notifyDataSetChanged();
                            memberListAdapter.notifyDataSetChanged();
                            inviteAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // The friendship request path is built from the member's user id.
                String url = getString(R.string.users_url) + "/" + member.getUserId() + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);
                JSONObject data = new JSONObject();
                data.put("type", "1");
                response = BaseWebService.getInstance().post(url, data.toString());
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
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * One adapter class serves the admin, member and invited sections, each bound to its own list
     * by reference.
     */
    public class MembersListAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        private ArrayList<TousLesMembers> mMembersList;

        public MembersListAdapter(ArrayList<TousLesMembers> members) {
            mMembersList = members;
        }

        @Override
        public int getCount() {
            return mMembersList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMembersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_members_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
                viewHolder.prof_image = (ImageView) convertView.findViewById(R.id.user_profile_image);
                viewHolder.add_friend = (ImageView) convertView.findViewById(R.id.check_box);
                // The row's check-box view is reused as the add-friend button, and its icon is set
                // once when the row is inflated.
                viewHolder.add_friend.setImageResource(R.drawable.btn_ajouter_ami);
                viewHolder.user_name_tv.setTypeface(helevita_regular);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final TousLesMembers member = mMembersList.get(position);
            String fullName = member.getUserFullName();
            viewHolder.user_name_tv.setText(!TextUtils.isEmpty(fullName) && !fullName.equalsIgnoreCase("null") ? fullName : "");
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + member.getUserPhoto(), viewHolder.prof_image, avatarOptions);

            // The button is hidden for friends and for the current user, comparing ids without
            // regard to case. When the button is shown, the listener is set again on each bind
            // because rows are recycled.
            if (member.isFriend() || member.getUserId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                viewHolder.add_friend.setVisibility(View.GONE);
            } else {
                viewHolder.add_friend.setVisibility(View.VISIBLE);
                viewHolder.add_friend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (InternetConnection.isConnected(mActivity))
                            new AddFriendDoInBackground(member).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            CommonMethods.showToastNoNetwork(mActivity);
                    }
                });
            }
            return convertView;
        }

        class ViewHolder {
            TextView user_name_tv;
            ImageView prof_image, add_friend;
        }
    }

    /**
     * Reads attenteMembersList directly, so showList and ValidateRefuserDoInBackground change what
     * it shows.
     */
    public class AttenteListAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return attenteMembersList.size();
        }

        @Override
        public Object getItem(int position) {
            return attenteMembersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chasse_member_request_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
                viewHolder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
                viewHolder.valider_layout = (LinearLayout) convertView.findViewById(R.id.valider_layout);
                viewHolder.refuser_layout = (LinearLayout) convertView.findViewById(R.id.refuser_layout);
                viewHolder.valider_layout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                ((TextView) convertView.findViewById(R.id.valider_tv)).setTypeface(helevita_bold);
                ((TextView) convertView.findViewById(R.id.refuser_tv)).setTypeface(helevita_bold);
                viewHolder.user_name_tv.setTypeface(helevita_regular);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final TousLesMembers member = attenteMembersList.get(position);
            viewHolder.user_name_tv.setText(member.getUserFullName());
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + member.getUserPhoto(), viewHolder.prof_image, avatarOptions);

            // Both listeners capture this row's member and are set again on each bind because rows
            // are recycled.
            viewHolder.valider_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    validateRefuser(member, true);
                }
            });
            viewHolder.refuser_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    validateRefuser(member, false);
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView user_name_tv;
            ImageView prof_image;
            LinearLayout valider_layout, refuser_layout;
        }
    }

    /**
     * Offline, an alert is shown instead of the toast the other actions use.
     */
    private void validateRefuser(TousLesMembers member, boolean isValidate) {
        if (InternetConnection.isConnected(mActivity))
            new ValidateRefuserDoInBackground(member, isValidate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            CommonMethods.showAlertNoNetwork(mActivity, false);
    }

    /** Validates or refuses a request to join the group. */
    public class ValidateRefuserDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private TousLesMembers member;
        private boolean isValidate;

        public ValidateRefuserDoInBackground(TousLesMembers member, boolean isValidate) {
            this.member = member;
            this.isValidate = isValidate;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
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
                if (response.code == HttpURLConnection.HTTP_OK) {
                    // The member is removed from the request list. nbPending is decreased but
                    // never below 0. Example: nbPending 0 stays 0.
                    attenteMembersList.remove(member);
                    requestListAdapter.notifyDataSetChanged();
                    request_layout.setVisibility(attenteMembersList.isEmpty() ? View.GONE : View.VISIBLE);
                    if (groupObject != null) {
                        groupObject.setNbPending(Math.max(groupObject.getNbPending() - 1, 0));
                        if (isValidate)
                            groupObject.setNbSubscribers(groupObject.getNbSubscribers() + 1);
                    }
                    // Only a validation reloads all sections, so the new member shows up under
                    // members; a refusal only drops the request.
                    if (isValidate)
                        new GetMembersDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    PreferenceManager.setUpdateGroupInfo(true, mActivity);
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                if (isValidate) {
                    // Validation sends a PUT with no body on the group's users path. Refusal sends
                    // a DELETE on a path with the user id placed before the group id.
                    String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.users_url) + "/" + member.getUserId() + "/" + getString(R.string.join_url_1);
                    response = BaseWebService.getInstance().put(url, null);
                } else {
                    String url = getString(R.string.groupes_url) + "/" + member.getUserId() + "/" + getString(R.string.joins_url_1) + "/" + groupID;
                    response = BaseWebService.getInstance().delete(url);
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
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Session expired (401): logs in again with the saved credentials. True when the request can
     * be sent again; otherwise the user is signed out (or sent to maintenance on 503).
     */
    private boolean renewSession() {
        // Called from background tasks. Only a saved login can be used to log in again.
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
        // The login request is sent without the expired session.
        WebResponse login = BaseWebService.getInstance().getWithoutSession(url);
        if (login.code == HttpURLConnection.HTTP_UNAVAILABLE) {
            showMaintenance();
        } else if (login.code == HttpURLConnection.HTTP_OK) {
            // A 200 with an empty body returns false without signing the user out.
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

    /**
     * Clears the stored session; deConnect must run on the UI thread because callers are
     * background tasks.
     */
    private void signOut() {
        PreferenceManager.setSessionID(null, mActivity);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.deConnect();
            }
        });
    }

    /**
     * Closes this activity and opens the maintenance screen as a new task that replaces the
     * existing one.
     */
    private void showMaintenance() {
        mActivity.finish();
        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
