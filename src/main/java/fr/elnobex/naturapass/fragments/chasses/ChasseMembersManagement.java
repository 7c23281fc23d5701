/*
 * Shows the people linked to one hunt in five groups: admins, members, invitees, non-members and,
 * for admins only, pending join requests. Each person has a participation badge and an add-friend
 * button. onCreateView wires the views and adapters, then waits for parseArguments to deliver the
 * hunt before GetMembersDoInBackround loads the subscriber JSON. That load comes from the server,
 * or from a cached copy when offline, and is sorted by access level into background lists that are
 * copied into the adapter-backed fields on the UI thread. The three participation tallies also act
 * as filters over the four member sections, while row clicks, request buttons and a socket
 * listener lead to editing, accepting or refusing, and permission updates.
 */
package fr.elnobex.naturapass.fragments.chasses;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on state it inherits rather than declares: loungeObject, loungeID, mActivity,
 * imageLoader, the header-bar views and the typefaces. loungeID and mCacheFileName are only set
 * inside the parseArguments callback in onCreateView, and the first members load is started from
 * inside that same callback, after both are assigned.
 */
public class ChasseMembersManagement extends BaseFragment {

    /**
     * One list view per section; each sits inside the matching container from the next line, and
     * that container is hidden whenever its section has no rows to show.
     */
    private ExpandableHeightListView request_listview, admin_listview, member_listview, invite_listview, nonMember_listview;
    private LinearLayout admin_layout, member_layout, invite_layout, non_member_layout, request_layout;
    private ImageView owner_avatar, add_friend;
    private TextView owner_name, participate_tv, perhap_participate_tv, non_participate_tv;
    /**
     * Backing lists for the sections. attenteMembersList holds pending join requests and is read
     * directly by AttenteListAdapter; the other four are handed to MembersListAdapter and are
     * cleared and refilled in place on the UI thread after each load, so each adapter keeps
     * pointing at the same list object.
     */
    private ArrayList<TousLesMembers> attenteMembersList = new ArrayList<TousLesMembers>();
    private ArrayList<TousLesMembers> adminMembersList = new ArrayList<TousLesMembers>();
    private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();
    private ArrayList<TousLesMembers> nonMembersList = new ArrayList<TousLesMembers>();
    private ArrayList<TousLesMembers> inviteList = new ArrayList<TousLesMembers>();
    private MembersListAdapter adminListAdapter;
    private MembersListAdapter memberListAdapter;
    private MembersListAdapter nonMemberListAdapter;
    private MembersListAdapter inviteAdapter;
    private AttenteListAdapter requestListAdapter;
    private View rootView;
    private DisplayImageOptions avatarOptions;
    /**
     * Sentinel with two uses: MembersListAdapter.refresh(int) treats it as no participation
     * filter, and ValidateRefuserDoInBackground treats it as an index meaning act on every pending
     * request instead of one.
     */
    private final int SELECT_ALL = -1;
    /**
     * Starts from the "isAdmin" argument and is then overwritten from the hunt's own subscriber
     * access once the hunt is parsed; it gates row clicks and whether pending requests are shown.
     */
    private boolean isAdmin = false;
    /**
     * Tallies of participation codes 1, 2 and 0 across subscribers and non-members; written by the
     * background load and then shown in the three counter views.
     */
    private int participateNum = 0, perhapParticipateNum = 0, nonParticipateNum = 0;
    private LinearLayout ll_participe, ll_ne_sais_pas, ll_ne_participe_pass;
    /**
     * Name of the per-hunt cache file holding the last subscribers JSON, built from loungeID once
     * the hunt object is known.
     */
    private String mCacheFileName = "";
    /**
     * True only when initSocketIO had to open its own socket because the activity had none;
     * destroySocketIO then disconnects it, while a socket borrowed from the activity is only
     * detached from.
     */
    private boolean isNeedToReleaseSocket = false;
    private Socket mSocket;

    public ChasseMembersManagement() {
    }

    /**
     * Inflates the layout, hides every section until data arrives, installs adapters and click
     * listeners, then asks parseArguments for the hunt; the member load starts only in that
     * callback. Finally the header bar is set up with the members tab shown as active.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.chasse_member_settings_layout, container, false);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);

        request_listview = (ExpandableHeightListView) rootView.findViewById(R.id.request_listview);
        admin_listview = (ExpandableHeightListView) rootView.findViewById(R.id.admin_listview);
        member_listview = (ExpandableHeightListView) rootView.findViewById(R.id.member_listview);
        invite_listview = (ExpandableHeightListView) rootView.findViewById(R.id.invite_listview);
        nonMember_listview = (ExpandableHeightListView) rootView.findViewById(R.id.non_member_listview);
        admin_layout = (LinearLayout) rootView.findViewById(R.id.admin_layout);
        member_layout = (LinearLayout) rootView.findViewById(R.id.member_layout);
        invite_layout = (LinearLayout) rootView.findViewById(R.id.invite_layout);
        non_member_layout = (LinearLayout) rootView.findViewById(R.id.non_member_layout);
        request_layout = (LinearLayout) rootView.findViewById(R.id.request_layout);
        owner_avatar = (ImageView) rootView.findViewById(R.id.owner_avatar);
        owner_name = (TextView) rootView.findViewById(R.id.owner_name);
        add_friend = (ImageView) rootView.findViewById(R.id.add_friend);

        participate_tv = (TextView) rootView.findViewById(R.id.participation_tv);
        perhap_participate_tv = (TextView) rootView.findViewById(R.id.perhap_participation_tv);
        non_participate_tv = (TextView) rootView.findViewById(R.id.non_participation_tv);

        FloatingActionButton btn_invite_members = (FloatingActionButton) rootView.findViewById(R.id.btn_invite_members);
        ll_participe = (LinearLayout) rootView.findViewById(R.id.ll_participe);
        ll_ne_sais_pas = (LinearLayout) rootView.findViewById(R.id.ll_ne_sais_pas);
        ll_ne_participe_pass = (LinearLayout) rootView.findViewById(R.id.ll_ne_participe_pass);

        // Maps the three tally views to participation codes: ll_participe to 1, ll_ne_sais_pas to
        // 2, ll_ne_participe_pass to 0. Any other view id keeps -1, which refresh(int) treats as
        // no filter and leaves the rows as they are.
        View.OnClickListener mFilterParticipe = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int partiValue = -1;

                switch (v.getId()) {

                    case R.id.ll_participe:
                        partiValue = 1;
                        break;
                    case R.id.ll_ne_sais_pas:
                        partiValue = 2;
                        break;
                    case R.id.ll_ne_participe_pass:
                        partiValue = 0;
                        break;
                    default:
                        break;
                }

                // Filtering rebuilds each adapter's visible rows from its full list, so switching
                // from one filter to another never narrows an already filtered result; the
                // pending-request list is not filtered at all.
                adminListAdapter.refresh(partiValue);
                memberListAdapter.refresh(partiValue);
                nonMemberListAdapter.refresh(partiValue);
                inviteAdapter.refresh(partiValue);
                // Sections whose filtered count drops to zero are hidden; for example, pressing
                // the code 1 filter when every invitee has code 0 hides the whole invite block.
                admin_layout.setVisibility(adminListAdapter.getCount()==0?View.GONE:View.VISIBLE);
                member_layout.setVisibility(memberListAdapter.getCount()==0?View.GONE:View.VISIBLE);
                non_member_layout.setVisibility(nonMemberListAdapter.getCount()==0?View.GONE:View.VISIBLE);
                invite_layout.setVisibility(inviteAdapter.getCount()==0?View.GONE:View.VISIBLE);
            }
        };

        ll_participe.setOnClickListener(mFilterParticipe);
        ll_ne_sais_pas.setOnClickListener(mFilterParticipe);
        ll_ne_participe_pass.setOnClickListener(mFilterParticipe);

        // Avatar display rules shared by all rows and the owner image: the circle placeholder
        // while loading, for an empty URI and on failure, rounded corners of radius 90, memory and
        // disk caching, and RGB_565 bitmaps, which use 2 bytes per pixel instead of 4 for
        // ARGB_8888.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Each section starts hidden with an adapter built over a still-empty list; the adapter
        // copies that list at construction, so it shows nothing until refresh(ArrayList) is called
        // with loaded data.
        admin_layout.setVisibility(View.GONE);
        adminListAdapter = new MembersListAdapter(adminMembersList);
        admin_listview.setAdapter(adminListAdapter);
        admin_listview.setExpanded(true);

        member_layout.setVisibility(View.GONE);
        memberListAdapter = new MembersListAdapter(membersList);
        member_listview.setAdapter(memberListAdapter);
        member_listview.setExpanded(true);

        invite_layout.setVisibility(View.GONE);
        inviteAdapter = new MembersListAdapter(inviteList);
        invite_listview.setAdapter(inviteAdapter);
        invite_listview.setExpanded(true);

        non_member_layout.setVisibility(View.GONE);
        nonMemberListAdapter = new MembersListAdapter(nonMembersList);
        nonMember_listview.setAdapter(nonMemberListAdapter);
        nonMember_listview.setExpanded(true);

        request_layout.setVisibility(View.GONE);
        requestListAdapter = new AttenteListAdapter();
        request_listview.setAdapter(requestListAdapter);
        request_listview.setExpanded(true);

        // Admin, member and invitee rows all open the same participant editor with the clicked
        // member; only users with admin rights get there, everyone else sees the not-allowed
        // toast.
        AdapterView.OnItemClickListener onItemClickAdminListener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isAdmin) {
                    TousLesMembers friend = (TousLesMembers) parent.getItemAtPosition(position);
                    showModificationParticipant(friend);
                } else {
                    showToast(getString(R.string.action_not_allow));
                }
            }
        };

        AdapterView.OnItemClickListener onItemClickMemberListener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isAdmin) {
                    TousLesMembers friend = (TousLesMembers) parent.getItemAtPosition(position);
                    showModificationParticipant(friend);
                } else {
                	showToast(getString(R.string.action_not_allow));
                }
            }
        };


        AdapterView.OnItemClickListener onItemClickInviteeListener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isAdmin) {
                    TousLesMembers friend = (TousLesMembers) parent.getItemAtPosition(position);
                    showModificationParticipant(friend);
                } else {
                	showToast(getString(R.string.action_not_allow));
                }
            }
        };

        // Non-member rows go to the non-member variant of the editor, which passes no real access
        // level.
        AdapterView.OnItemClickListener onItemClickNonMemberListener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isAdmin) {
                    TousLesMembers member = (TousLesMembers) parent.getItemAtPosition(position);
                    showModificationParticipantNonMember(member);
                } else {
                    showToast(getString(R.string.action_not_allow));
                }
            }
        };

        member_listview.setOnItemClickListener(onItemClickMemberListener);
        invite_listview.setOnItemClickListener(onItemClickInviteeListener);
        admin_listview.setOnItemClickListener(onItemClickAdminListener);
        nonMember_listview.setOnItemClickListener(onItemClickNonMemberListener);

        // Without arguments no hunt is parsed and no members request is made, so every section
        // stays hidden.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            parseArguments(0, new GetObjectListener() {

                @Override
                public void onFailed(String message) {
                }

                // Called when parseArguments has the hunt data; onFailed does nothing, so on
                // failure the sections simply stay hidden and no load starts.
                @Override
                public void onCompleted(String jsonobj) {
                    // A non-null JSON is handed to parseObject before loungeObject is read below.
                    if (jsonobj != null) {
                        parseObject(0, jsonobj);
                    }
                    if (loungeObject != null) {
                        if (!TextUtils.isEmpty(loungeObject.getOwnerUserPhoto()))
                            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + loungeObject.getOwnerUserPhoto(), owner_avatar, avatarOptions);
                        owner_name.setText(loungeObject.getOwnerFirstName() + " " + loungeObject.getOwnerLastName());
                        if (loungeObject.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity)))
                            add_friend.setVisibility(View.GONE);
                        add_friend.setVisibility(View.GONE);
                        // loungeID is taken from the hunt object here, replacing any earlier
                        // value; both the load URL and the cache file name are built from it.
                        loungeID = loungeObject.getLoungeId();
                        // Access level 3 is the admin level throughout this class, matching the
                        // admin section sorting, so the hunt's own value replaces the flag
                        // supplied in the arguments.
                        isAdmin = loungeObject.getSubscriberAccess() == 3;
                        // The cache name depends on loungeID, so it has to be set here, before the
                        // load below reads or writes the cache.
                        mCacheFileName = getString(R.string.chasse_member_cache_file, loungeID);
                    }
                    // Being offline only triggers a warning: the load still runs and falls back to
                    // the cached JSON.
                    if (!InternetConnection.isConnected(mActivity)) {
                        CommonMethods.showToastNoNetwork(mActivity);
                    }
                    // Clearing the refresh flag means a refresh request made before this load
                    // counts as satisfied by it, so onResume, if it runs after this point, does
                    // not start a second load for the same request.
                    PreferenceUtils.saveBoolean("member_chasse_refresh", false, mActivity);
                    new GetMembersDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        // Opens the invitation screen whatever the value of isAdmin; the flag is only passed along
        // in its arguments.
        btn_invite_members.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showInviteMembers();
            }
        });

        setupViews(rootView, true);
        // When loungeObject is still null at this point, the header is built from the inherited
        // loungeID instead.
        if (loungeObject != null)
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeObject.getLoungeId());
        else
            handleInsideChasseHeaderBar(rootView, isAdmin, this.loungeID);

        // Marks members as the active tab: its icon uses the active drawable and its label the
        // action bar color, while every other tab label and icon is greyed.
        ic_chasse_mur.setImageResource(R.drawable.ic_chasse_mur_inactive);
        ic_chasse_map.setImageResource(R.drawable.ic_chasse_map_inactive);
        ic_chasse_chat.setImageResource(R.drawable.ic_chasse_chat_inactive);
        ic_chasse_member.setImageResource(R.drawable.ic_chasse_member_active);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);

        tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));

        etape_title_tv.setTypeface(helevita_bold);

        return rootView;
    }

    /**
     * Reloads only when the "member_chasse_refresh" preference is true; the flag is reset first so
     * one request triggers exactly one reload, and an offline reload falls back to the cache.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (PreferenceUtils.getBoolean("member_chasse_refresh", false, mActivity)) {
            PreferenceUtils.saveBoolean("member_chasse_refresh", false, mActivity);
            if (!InternetConnection.isConnected(mActivity)) {
                CommonMethods.showToastNoNetwork(mActivity);
            }
            new GetMembersDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * If the wall fragment is already in the manager, going back reveals it instead of stacking a
     * second copy. Otherwise a new one is added with the hunt id and admin flag and pushed on the
     * back stack. This path needs loungeObject to be non-null.
     */
    @Override
    protected void showMurTab() {
        ChasseMurFragment currFrag = (ChasseMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");

        if (currFrag == null) {
            Bundle args = new Bundle();
            args.putInt("chasseID", this.loungeObject.getLoungeId());
            args.putBoolean("isAdmin", isAdmin);

            FragmentTransaction ft1 = mActivity.getSupportFragmentManager().beginTransaction();
            ChasseMurFragment fg = new ChasseMurFragment();
            fg.setArguments(args);
            ft1.add(R.id.content_frame, fg, "ChasseMurFragment");
            ft1.addToBackStack(null);
            ft1.commit();
        } else
            onBackPress();
    }

    /**
     * Pops this fragment first, then clears the map of any existing map fragment before adding a
     * fresh one under the same tag, with "GroupInfoFragment" as its origin.
     */
    @Override
    protected void showCarteTab() {
        onBackPress();

        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupInfoFragment");
        args.putBoolean("isAdmin", isAdmin);
        args.putParcelable("chasseObject", loungeObject);

        ChasseMapFragment currFrag = (ChasseMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        if (currFrag != null)
            currFrag.clearMapInstance();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ChasseMapFragment fg = new ChasseMapFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ChasseMapFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Replaces this screen with the settings screen: back is pressed first, then settings is added
     * on the back stack with the hunt object and admin flag.
     */
    @Override
    protected void showInsideChasseSetting() {
        onBackPress();
        Bundle args = new Bundle();
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseSettings fg = new ChasseSettings();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ChasseSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same pattern for the discussion screen, which also receives the hunt id.
     */
    @Override
    protected void showDiscussion() {
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment fg = new ChasseDiscussionFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ChasseDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Adds the invitation screen on top of this one without popping it, so back returns here; its
     * "from" argument is empty.
     */
    private void showInviteMembers() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putString("from", "");
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ChasseInvitationFragment fg = new ChasseInvitationFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ChasseInvitationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Passes the member's full state so the editor can prefill it: MemberAdmin is derived as
     * access == 3, and the raw access and participation codes are passed alongside.
     */
    private void showModificationParticipant(TousLesMembers member) {

        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("MemberID", member.getUserId());
        args.putString("MemberName", member.getUserFullName());
        args.putString("MemberPhoto", member.getUserPhoto());
        args.putBoolean("MemberAdmin", member.getAccess() == 3);
        args.putInt("MemberAccess", member.getAccess());
        args.putInt("MemberParticipate", member.getParticipation());
        args.putString("Comment", member.getPublicComment());
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putString("UserTag", member.getUserTag());
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ModificationParticipateStep1 fg = new ModificationParticipateStep1();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ModificationParticipateStep1");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Non-member variant: MemberAdmin is false and MemberAccess is fixed at -1 rather than taken
     * from the member; no photo, tag or isAdmin flag is passed.
     */
    private void showModificationParticipantNonMember(TousLesMembers member) {

        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("MemberID", member.getUserId());
        args.putString("MemberName", member.getUserFullName());
        args.putBoolean("MemberAdmin", false);
        args.putInt("MemberAccess", -1);
        args.putInt("MemberParticipate", member.getParticipation());
        args.putString("Comment", member.getPublicComment());
        args.putParcelable("chasseObject", loungeObject);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ModificationParticipateStep1 fg = new ModificationParticipateStep1();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ModificationParticipateStep1");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Loads and sorts all members of the hunt. The temporary lists are filled off the UI thread
     * and copied into the adapter lists only in onProgressUpdate, so an adapter never sees a
     * half-filled list.
     */
    private class GetMembersDoInBackround extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonObj;
        private WebResponse response, response1;
        private Intent intent;
        /**
         * Decided once on the UI thread in onPreExecute: true means fetch from the server and
         * refresh the cache, false means read the cache.
         */
        private boolean isLoadFromServer = false;
        private ArrayList<TousLesMembers> tmpAttenteMembersList = new ArrayList<TousLesMembers>();
        private ArrayList<TousLesMembers> tmpAdminMembersList = new ArrayList<TousLesMembers>();
        private ArrayList<TousLesMembers> tmpMembersList = new ArrayList<TousLesMembers>();
        private ArrayList<TousLesMembers> tmpInviteList = new ArrayList<TousLesMembers>();
        private ArrayList<TousLesMembers> tmpNonMembersList = new ArrayList<TousLesMembers>();
        private int tmpparticipateNum = 0, tmpperhapParticipateNum = 0, tmpnonParticipateNum = 0;
        /**
         * Limits the re-login-and-retry path to a single attempt per task.
         */
        private boolean retried;

        public GetMembersDoInBackround() {

        }

        /**
         * response starts as a 400 placeholder, so runPostExecute treats a run that set nothing,
         * such as an offline run with no cache, as failed.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            response.code = 400;
            // The progress dialog opens before the load and is closed in onPostExecute only while
            // the fragment is still added.
            showProgressDialog(true);
            if (InternetConnection.isConnected(mActivity)) {
                isLoadFromServer = true;
            }
            tmpAttenteMembersList.clear();
            tmpAdminMembersList.clear();
            tmpMembersList.clear();
            tmpNonMembersList.clear();
            tmpInviteList.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {

            getAllMembers();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When the fragment was removed while the load ran, neither the request list nor the
            // progress dialog is touched.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        /**
         * Runs on the UI thread after the publishProgress call at the end of getAllMembers. Each
         * section takes the new results, showing its block when they are non-empty and hiding it
         * when they are empty.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (tmpAdminMembersList.size() == 0) {
                admin_layout.setVisibility(View.GONE);
            } else {
                adminMembersList.clear();
                adminMembersList.addAll(tmpAdminMembersList);
                admin_layout.setVisibility(View.VISIBLE);
                // refresh(ArrayList) also resets the filtered copy to the full list, so after a
                // reload each section shows all its rows even if a tally filter was picked
                // earlier.
                adminListAdapter.refresh(adminMembersList);
            }

            if (tmpMembersList.size() == 0) {
                member_layout.setVisibility(View.GONE);
                membersList.clear();
            } else {
                membersList.clear();
                membersList.addAll(tmpMembersList);
                member_layout.setVisibility(View.VISIBLE);
                memberListAdapter.refresh(membersList);
            }

            if (tmpInviteList.size() == 0) {
                invite_layout.setVisibility(View.GONE);
                inviteList.clear();
            } else {
                inviteList.clear();
                inviteList.addAll(tmpInviteList);
                invite_layout.setVisibility(View.VISIBLE);
                inviteAdapter.refresh(inviteList);
            }

            if (tmpNonMembersList.size() == 0) {
                non_member_layout.setVisibility(View.GONE);
                nonMembersList.clear();
            } else {
                nonMembersList.clear();
                nonMembersList.addAll(tmpNonMembersList);
                non_member_layout.setVisibility(View.VISIBLE);
                nonMemberListAdapter.refresh(nonMembersList);
            }

            // The tallies are read from fields the worker thread wrote before publishProgress; the
            // hunt's participant count is set to the code 1 tally, so codes 1, 1, 2 and 0 give 2.
            participate_tv.setText(participateNum + "");
            perhap_participate_tv.setText(perhapParticipateNum + "");
            non_participate_tv.setText(nonParticipateNum + "");
            loungeObject.setNbParticipants(participateNum);
        }

        /**
         * Runs on the worker thread and fetches the subscribers JSON or its cached copy. Status
         * 200 is parsed, 401 tries a silent re-login, 503 switches to the maintenance screen, and
         * NO_CONNECTION shows its message. Exceptions are logged, and publishProgress is called at
         * the end of every run so the UI reflects whatever was gathered.
         */
        public void getAllMembers() {

            try {
                String url = "v2/hunts/" + loungeID + "/" + getString(R.string.subscribers_url);
                if (isLoadFromServer) {
                    response = BaseWebService.getInstance().get(url);
                } else {
                    // Offline path: the cached body counts as a 200 only when it is non-empty;
                    // otherwise response keeps its 400 placeholder and nothing is parsed.
                    response.content = loadCommonJsonFile(mCacheFileName);
                    if (!TextUtils.isEmpty(response.content)) {
                        response.code = 200;
                    }
                }
                switch (response.code) {
                    case 200:

                        // An empty 200 body parses nothing, so the previous tallies and the cache
                        // file stay as they were.
                        if (!TextUtils.isEmpty(response.content)) {
                            JSONObject jsonobj = new JSONObject(
                                    response.content);
                            boolean needUpdateJson = false;
                            // getJSONArray throws when "subscribers" or "non_members" is missing,
                            // which jumps to the catch. People parsed before that stay in the
                            // temporary lists, but the tallies and the cache are not updated.
                            JSONArray jar1 = jsonobj.getJSONArray("subscribers");
                            for (int k = 0; k < jar1.length(); k++) {
                                JSONObject jObj = jar1.getJSONObject(k);
                                TousLesMembers member = DataParseUtils.parseTousLesMemberV2(jObj);
                                if (member != null) {
                                    // Access codes place each subscriber: 3 is admin, 1 a pending
                                    // request, 2 a member and 0 an invitee. A subscriber with any
                                    // other code lands in no section but is still counted in the
                                    // tallies below.
                                    int access = member.getAccess();
                                    if (access == 3) {
                                        tmpAdminMembersList.add(member);
                                        needUpdateJson = true;
                                    } else if (access == 1) {
                                        tmpAttenteMembersList.add(member);
                                        needUpdateJson = true;
                                    } else if (access == 2) {
                                        tmpMembersList.add(member);
                                        needUpdateJson = true;
                                    } else if (access == 0) {
                                        tmpInviteList.add(member);
                                        needUpdateJson = true;
                                    }
                                    // Participation codes 1, 2 and 0 feed the three tallies; any
                                    // other code is not counted.
                                    if (member.getParticipation() == 1) {
                                        tmpparticipateNum++;
                                    } else if (member.getParticipation() == 2) {
                                        tmpperhapParticipateNum++;
                                    } else if (member.getParticipation() == 0) {
                                        tmpnonParticipateNum++;
                                    }
                                }
                            }

                            // Non-members go into their own section whatever their other fields
                            // hold and are counted in the same tallies, so two subscribers with
                            // code 1 plus one non-member with code 1 give a code 1 tally of 3.
                            JSONArray jar2 = jsonobj.getJSONArray("non_members");
                            for (int i = 0; i < jar2.length(); i++) {
                                JSONObject jObj = jar2.getJSONObject(i);
                                TousLesMembers member = DataParseUtils.parseNonMember(jObj);
                                if (member != null) {
                                    tmpNonMembersList.add(member);
                                    needUpdateJson = true;
                                    if (member.getParticipation() == 1) {
                                        tmpparticipateNum++;
                                    } else if (member.getParticipation() == 2) {
                                        tmpperhapParticipateNum++;
                                    } else if (member.getParticipation() == 0) {
                                        tmpnonParticipateNum++;
                                    }
                                }
                            }
                            // The tallies reach the fields only after both arrays were parsed
                            // without an exception.
                            participateNum = tmpparticipateNum;
                            perhapParticipateNum = tmpperhapParticipateNum;
                            nonParticipateNum = tmpnonParticipateNum;
                            // The cache is rewritten only with fresh server data that yielded at
                            // least one person, so an empty server reply leaves the previous cache
                            // file in place.
                            if (isLoadFromServer && needUpdateJson) {
                                writeCommonJsonfile(mCacheFileName, response.content);
                            }
                        }

                        break;
                    case 401:
                        // Without saved credentials a 401 ends the session: the session id is
                        // cleared and the activity disconnects on the UI thread.
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            break;

                        } else {
                            // With saved credentials the app logs in again without a session,
                            // using the Facebook id when that is how the user logged in, otherwise
                            // the stored email and password, together with the device token and
                            // name.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                String url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }
                            // Re-login outcomes: 503 closes the activity and opens the maintenance
                            // screen; 200 stores the returned profile and repeats the load once;
                            // 401, 403 or 404 ends the session as above. Any other code does
                            // nothing more.
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // The retry overwrites response with the second reply, which
                                    // runPostExecute then judges; a second 401 is not retried
                                    // again.
                                    if (!retried) {
                                        retried = true;
                                        getAllMembers();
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
                            }
                            break;
                        }

                    case 503:
                        // Maintenance mode: the activity finishes and MaintenanceActivity starts
                        // in a new, cleared task, so back does not return here.
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    // For NO_CONNECTION the response content itself is used as the toast text.
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;

                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }

            publishProgress();
        }

        /**
         * Fetches pending join requests from the lounges endpoint and appends them straight to
         * attenteMembersList without clearing it first. Its 401 handling mirrors getAllMembers,
         * and a successful re-login runs getAllMembers.
         */
        public void getAttenteMembers() {
            try {
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.ask_url);
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        JSONObject jsonobj = new JSONObject(response.content);
                        JSONArray jar1 = jsonobj.getJSONArray("subscribers");
                        for (int k = 0; k < jar1.length(); k++) {
                            JSONObject jObj = jar1.getJSONObject(k);
                            TousLesMembers member = DataParseUtils.parseTousLesGroupMember(jObj);
                            if (member != null) {
                                attenteMembersList.add(member);
                            }
                        }
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return;

                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                String url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    getAllMembers();
                                }
                            } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                            break;
                        }
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;

                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Pending requests are shown only to admins and only after a successful load; for other
         * users the request block keeps its earlier visibility, which starts hidden. On failure
         * the request, admin and member blocks are hidden, while the invitee and non-member blocks
         * keep the state set in onProgressUpdate.
         */
        public void runPostExecute() {

            try {
                if (response.code == 200) {
                    if (tmpAttenteMembersList.size() == 0) {
                        request_layout.setVisibility(View.GONE);
                    } else {

                        if (isAdmin) {
                            attenteMembersList.clear();
                            attenteMembersList.addAll(tmpAttenteMembersList);
                            request_layout.setVisibility(View.VISIBLE);
                            requestListAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    request_layout.setVisibility(View.GONE);
                    admin_layout.setVisibility(View.GONE);
                    member_layout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a friend request for one member as a POST to the user's friendship ask resource with
     * type "1". On 200 an alert confirms it, and pressing the alert's button marks the member as a
     * friend so the row hides its add button.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response, response1;
        private Intent intent;
        private TousLesMembers members;
        /**
         * Limits the re-login retry to one attempt.
         */
        private boolean retried;

        public AddFriendDoInBackground(TousLesMembers member) {
            members = member;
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
                showDetails();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.users_url) + "/" + members.getUserId() + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);
                JSONObject data = new JSONObject();
                data.put("type", "1");
                response = BaseWebService.getInstance().post(url, data.toString());
                // Only 200 counts as success; 503 and re-login handling match the members load,
                // and any other code shows the server's content as a toast.
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            break;
                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                String url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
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
                            } else {
                                // When re-login returns a code not handled above, the login
                                // reply's content becomes the toast text.
                                showToast(response1.content);
                            }
                            break;
                        }
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void showDetails() {
            if (isAdded()) {
                try {
                    if (response.code == 200) {
                        CommonMethods.showAlertMessage(mActivity, R.string.app_name, R.string.add_friend_alert, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                members.setFriend(true);
                                // The friend flag is set on the member object held by the list;
                                // memberListAdapter is then redrawn to show it.
                                memberListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps two lists: mMembersList, the full section list owned by the fragment, and
     * mTmpMembersList, the rows actually shown after the participation filter. getCount, getItem
     * and getView all read the filtered copy.
     */
    public class MembersListAdapter extends BaseAdapter {

        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        private ArrayList<TousLesMembers> mMembersList;
        private ArrayList<TousLesMembers> mTmpMembersList;

        public MembersListAdapter(ArrayList<TousLesMembers> members) {
            mMembersList = members;
            mTmpMembersList = new ArrayList<>();
            mTmpMembersList.addAll(members);

        }

        /**
         * Takes a new full list and shows all of it, which drops any participation filter.
         */
        public void refresh(ArrayList<TousLesMembers> members) {
            mMembersList = members;
            mTmpMembersList = new ArrayList<>();
            mTmpMembersList.addAll(members);
            notifyDataSetChanged();
        }

        /**
         * Rebuilds the shown rows from the full list, keeping only the given participation code;
         * SELECT_ALL leaves the current rows as they are. Walking backwards means removing index i
         * never shifts an index still to be checked: for codes 1, 2, 1, 0 and filter 1, indexes 3
         * and 1 go and two rows remain.
         */
        public void refresh(int participation) {

            if (participation == SELECT_ALL) {
                //nothing to do
            } else {

                mTmpMembersList.clear();
                mTmpMembersList.addAll(mMembersList);

                for (int i = mTmpMembersList.size() - 1; i >= 0; i--) {
                    TousLesMembers tmp = mTmpMembersList.get(i);
                    if (tmp.getParticipation() != participation) {
                        mTmpMembersList.remove(i);
                    }
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mTmpMembersList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTmpMembersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions in the filtered list, so an id stays meaningful only until the
            // next filter or refresh.
            return position;
        }

        /**
         * Reuses the row view and its holder when convertView is given, then fills in the name,
         * comment, avatar, add-friend button and one participation badge.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.chasse_members_list_item2, null);
                viewHolder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
                viewHolder.usercomment_tv = (TextView) convertView.findViewById(R.id.usercomment_tv);
                viewHolder.user_name_tv.setTypeface(helevita_regular);
                viewHolder.prof_image = (ImageView) convertView.findViewById(R.id.user_profile_image);
                viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.check_box);
                viewHolder.participate_layout = (LinearLayout) convertView.findViewById(R.id.participate_layout);
                viewHolder.perhap_participate_layout = (LinearLayout) convertView.findViewById(R.id.perhap_participate_layout);
                viewHolder.non_participate_layout = (LinearLayout) convertView.findViewById(R.id.non_participate_layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final TousLesMembers friend = mTmpMembersList.get(position);
            String fullName = friend.getUserFullName();
            String profileImgUrl = BaseWebService.getBaseImageUrl() + friend.getUserPhoto();

            // Null names, blank names and the literal text "null" in any letter case all show as
            // empty.
            if (fullName != null && !fullName.equalsIgnoreCase("null") && fullName.length() > 0) {
                viewHolder.user_name_tv.setText(fullName);
            } else {
                viewHolder.user_name_tv.setText("");
            }


            if (friend.getPublicComment() != null && !friend.getPublicComment().equalsIgnoreCase("null")) {
                viewHolder.usercomment_tv.setText(friend.getPublicComment());
            } else {
                viewHolder.usercomment_tv.setText("");
            }

            imageLoader.displayImage(profileImgUrl, viewHolder.prof_image, avatarOptions);
            // No add-friend button for people who are already friends or for the current user;
            // because rows are recycled, its visibility is set on both paths.
            if (friend.isFriend() || friend.getUserId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                viewHolder.checkBox.setVisibility(View.GONE);
            } else {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                // Each bind installs a new listener capturing this row's member, replacing the one
                // from the row's previous use.
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (InternetConnection.isConnected(mActivity)) {
                            new AddFriendDoInBackground(friend).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            CommonMethods.showToastNoNetwork(mActivity);
                        }
                    }
                });
            }
            // Codes 1, 2 and 0 each show exactly one of the three badges.
            if (friend.getParticipation() == 1) {
                viewHolder.non_participate_layout.setVisibility(View.GONE);
                viewHolder.perhap_participate_layout.setVisibility(View.GONE);
                viewHolder.participate_layout.setVisibility(View.VISIBLE);
            } else if (friend.getParticipation() == 2) {
                viewHolder.non_participate_layout.setVisibility(View.GONE);
                viewHolder.perhap_participate_layout.setVisibility(View.VISIBLE);
                viewHolder.participate_layout.setVisibility(View.GONE);
            } else if (friend.getParticipation() == 0) {
                viewHolder.non_participate_layout.setVisibility(View.VISIBLE);
                viewHolder.perhap_participate_layout.setVisibility(View.GONE);
                viewHolder.participate_layout.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView user_name_tv, usercomment_tv;
            ImageView prof_image, checkBox;
            LinearLayout participate_layout, perhap_participate_layout, non_participate_layout;
        }
    }

    /**
     * Shows pending join requests straight from attenteMembersList, with accept and refuse
     * buttons; the list is changed from outside this adapter, so notifyDataSetChanged must follow
     * every change.
     */
    public class AttenteListAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return attenteMembersList.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chasse_member_request_list_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
                viewHolder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
                viewHolder.valider_tv = (TextView) convertView.findViewById(R.id.valider_tv);
                viewHolder.refuser_tv = (TextView) convertView.findViewById(R.id.refuser_tv);
                viewHolder.valider_layout = (LinearLayout) convertView.findViewById(R.id.valider_layout);
                viewHolder.refuser_layout = (LinearLayout) convertView.findViewById(R.id.refuser_layout);
                viewHolder.valider_tv.setTypeface(helevita_bold);
                viewHolder.refuser_tv.setTypeface(helevita_bold);
                viewHolder.user_name_tv.setTypeface(helevita_regular);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            TousLesMembers friend = attenteMembersList.get(position);
            viewHolder.user_name_tv.setText(friend.getUserFullName());
            String userImageUrl = BaseWebService.getBaseImageUrl() + friend.getUserPhoto();
            if (userImageUrl.length() == 0 || userImageUrl == null || userImageUrl.equals("null")) {
            } else {
                imageLoader.displayImage(userImageUrl, viewHolder.prof_image, avatarOptions);
            }

            // Each button starts ValidateRefuserDoInBackground with the shared list and this row's
            // position, with false for refuse and true for accept; the position is the one from
            // bind time, so it indexes the list as it stood when the row was drawn.
            viewHolder.refuser_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (InternetConnection.isConnected(getActivity())) {
                        new ValidateRefuserDoInBackground(attenteMembersList, position, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showAlertNoNetwork(getActivity(), false);
                    }
                }
            });
            viewHolder.valider_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (InternetConnection.isConnected(getActivity())) {
                        new ValidateRefuserDoInBackground(attenteMembersList, position, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showAlertNoNetwork(getActivity(), false);
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView user_name_tv, valider_tv, refuser_tv;
            ImageView prof_image;
            LinearLayout valider_layout, refuser_layout;
        }

    }

    /**
     * Accepts or refuses join requests. On success it removes the person from the given list,
     * which is attenteMembersList when started from the request rows, and adjusts the hunt's
     * pending and subscriber counts.
     */
    public class ValidateRefuserDoInBackground extends AsyncTask<Void, Integer, Void> {

        private JSONObject jsonObj;
        private WebResponse response, response1;
        private Intent intent;
        private ArrayList<TousLesMembers> members;
        private int selectedIndex = SELECT_ALL;
        private boolean isValidate;
        private boolean retried;

        public ValidateRefuserDoInBackground(ArrayList<TousLesMembers> member, int index, boolean validateRefuser) {
            members = member;
            selectedIndex = index;
            isValidate = validateRefuser;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is hidden before showDetails, which may start a members reload that opens
            // its own dialog.
            if (isAdded()) {
                showProgressDialog(false);
                showDetails();
            }
        }

        public void getWebserviceDetails() {
            try {
                // Bulk mode: every pending person not flagged as a friend is accepted with a PUT,
                // and each success publishes its index. response ends up holding only the last
                // reply, so the status switch below judges that one alone.
                if (selectedIndex == SELECT_ALL) {

                    for (int i = 0; i < members.size(); i++) {
                        TousLesMembers mem = members.get(i);
                        if (mem.isFriend())
                            continue;
                        String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.users_url) + "/" + members.get(i).getUserId() + "/" + getString(R.string.join_url1);
                        response = BaseWebService.getInstance().put(url, null);
                        if (response.code == 200) {
                            publishProgress(i);
                        }
                    }
                } else {
                    // Accept is a PUT on lounges, hunt id, users, user id, join_url1; refuse is a
                    // DELETE on lounges, user id, join_url, hunt id, with the two ids in the
                    // opposite order.
                    if (isValidate) {
                        String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.users_url) + "/" + members.get(selectedIndex).getUserId() + "/" + getString(R.string.join_url1);
                        response = BaseWebService.getInstance().put(url, null);
                    } else {
                        String url = getString(R.string.lounges_url) + "/" + members.get(selectedIndex).getUserId() + "/" + getString(R.string.join_url) + "/" + loungeID;
                        response = BaseWebService.getInstance().delete(url);
                    }
                    if (response.code == 200) {
                        publishProgress(selectedIndex);
                    }

                }

                // Status handling mirrors the other tasks, with one re-login retry guarded by
                // retried; the retry repeats the whole request.
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            break;
                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                String url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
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
                            } else {
                                showToast(response1.content);
                            }
                            break;
                        }
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * On the UI thread, removes the processed person and redraws the request list, lowers the
         * pending count by one, adds one subscriber for an accept, and raises the
         * update-lounge-info flag. Exceptions, such as an index beyond the list, are caught and
         * printed.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            try {
                TousLesMembers member = members.get(values[0]);
                members.remove(member);
                requestListAdapter.notifyDataSetChanged();

                //update hunt info here
                loungeObject.setNbPending(loungeObject.getNbPending() - 1);
                if (isValidate)
                    loungeObject.setNbSubscribers(loungeObject.getNbSubscribers() + 1);
                PreferenceManager.setUpdateLoungeInfo(true, mActivity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A successful accept reloads all members so the new person appears in a member section; a
         * refuse does not reload, since its row was already removed.
         */
        public void showDetails() {
            try {
                if (response.code == 200) {
                    if (isValidate) {
                        new GetMembersDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Borrows the activity's socket when it has one; otherwise it creates one to the chat URL and
     * records that it owns it. A malformed URL leaves mSocket null and no listener is registered.
     */
    private void initSocketIO() {
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (mSocket != null) {
            mSocket.on("npevent-lounge:change-allow", onHuntChangedEvent);
        }
    }

    /**
     * Unbinds the change listener; the socket is disconnected only when this fragment created it,
     * so a socket shared with the activity stays connected.
     */
    private void destroySocketIO() {
        if (mSocket != null) {
            if (isNeedToReleaseSocket)
                mSocket.disconnect();
            mSocket.off("npevent-lounge:change-allow", onHuntChangedEvent);
        }
    }

    /**
     * Runs on the socket's event thread, not the UI thread. A missing key throws and the whole
     * event is dropped. Only events for this hunt, and only for non-admin users, update the
     * permission flags on loungeObject, and the header is rebuilt via runOnUiThread because views
     * must be touched on the UI thread.
     */
    private Emitter.Listener onHuntChangedEvent = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            try {
                // The first argument is logged as is; payloads that are not a JSONObject are
                // ignored.
                Object data = args[0];
                Log.i("npevent-lounge:change ", data.toString());
                if (data instanceof JSONObject) {
                    JSONObject change = (JSONObject) data;
                    final int id = change.getInt("id");
                    int allow_add = change.getInt("allow_add");
                    int allow_show_chat = change.getInt("allow_show_chat");

                    int allow_show = change.getInt("allow_show");
                    int allow_add_chat = change.getInt("allow_add_chat");
                    if (id == loungeID && !isAdmin) {
                        loungeObject.setAllowAdd(allow_add);
                        loungeObject.setAllowAddChat(allow_add_chat);
                        loungeObject.setAllowshow(allow_show);
                        loungeObject.setAllowshowChat(allow_show_chat);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
