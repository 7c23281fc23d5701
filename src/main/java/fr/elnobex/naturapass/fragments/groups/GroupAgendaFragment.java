/*
 * Displays a group's agenda as a list of lounges taken from the "hunts" array of the group
 * endpoint, showing a cached copy first and then the server copy. onCreateView reads the
 * arguments, sets groupID and the cache file name, and calls loadData. loadData runs
 * GetLoungesDoInBackground, which parses into tempLoungesList; showDetails then merges that list
 * into loungesList, the list behind AgendaLoungesAdapter. Row buttons start AsyncTasks to join,
 * validate, load members or add a friend, and each one redraws the adapter when it finishes. A
 * Socket.IO listener updates the group's permission flags for non-admins, and onResume reads
 * PreferenceManager flags to decide between a redraw and a full reload.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.net.Uri;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.chasses.CreateChasseFragmentStep1;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agenda tab of a group's inside screen, one of several tabs (mur, carte, chat, settings) that
 * replace each other through the overridden show* methods.
 */
public class GroupAgendaFragment extends BaseFragment {

    /**
     * Log tag for the Logger.e calls in the adapter and the tasks; getName returns the fully
     * qualified class name.
     */
    private final String TAG = GroupAgendaFragment.class.getName();
    private View rootView;

    // common parts
    private FloatingActionButton btn_add_new_chasse;
    /**
     * options is used for lounge photos and avatarOptions for member avatars in the expanded
     * participant panel; both are built once in onCreateView.
     */
    private DisplayImageOptions options, avatarOptions;

    /**
     * Wrapper view for the list; lounges_listView below is the ListView it contains, and the
     * adapter is attached to that inner view.
     */
    private PullToRefreshListView pull_to_refresh_lounges_lv;
    private ListView lounges_listView;
    private AgendaLoungesAdapter loungesAdapter;
    private TextView tv_no_data;

    /**
     * Backing list of the adapter; getCount and getView read it directly, so it must only change
     * on the UI thread and be followed by notifyDataSetChanged.
     */
    private ArrayList<MesLounges> loungesList = new ArrayList<>();
    /**
     * Staging list that GetLoungesDoInBackground fills from the cache or the server before
     * showDetails copies it into loungesList.
     */
    private ArrayList<MesLounges> tempLoungesList = new ArrayList<>();
    /**
     * Members of the lounge whose participant panel was opened last; one list serves the whole
     * adapter, so only the row at selectedPosition shows it.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();

    /**
     * Set from the "isAdmin" argument; it shows the add button, blocks socket permission updates
     * and is passed on to the sibling tab fragments.
     */
    private boolean isAdmin = false;

    /**
     * Adapter position whose participant panel is expanded; -1 means none, so no row matches it
     * until a participant button is tapped.
     */
    private int selectedPosition = -1;

    /**
     * mCacheFileName stays empty until groupObject is known, and the cache read and write in
     * GetLoungesDoInBackground use whatever value it holds then.
     */
    private String currentUserId = "", mCacheFileName = "";

    public GroupAgendaFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.group_agenda_layout, container, false);

        pull_to_refresh_lounges_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        lounges_listView = pull_to_refresh_lounges_lv.getRefreshableView();
        tv_no_data = (TextView) rootView.findViewById(R.id.no_data);
        // Pull gestures start disabled; the refresh listener set below still defines what a pull
        // does if the mode is changed.
        pull_to_refresh_lounges_lv.setMode(PullToRefreshBase.Mode.DISABLED);

        btn_add_new_chasse = (FloatingActionButton) rootView.findViewById(R.id.btn_add_new_chasse);


        // Read from preferences once per view creation.
        currentUserId = PreferenceManager.getUserId(getActivity());

        // Lounge photos use a circle placeholder while loading, on empty URI and on failure, with
        // in-sample scaling and RGB_565 to reduce bitmap memory.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Avatars are drawn by RoundedBitmapDisplayer with radius 90 and scaled EXACTLY, and show
        // the avatar_circle drawable in every placeholder state.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // The adapter is bound before any data arrives; since getCount returns loungesList.size(),
        // the list is empty until the first showDetails.
        loungesAdapter = new AgendaLoungesAdapter(mActivity);
        lounges_listView.setAdapter(loungesAdapter);

        // Keeps this fragment instance, and so its lists and ids, across configuration changes
        // while the view itself is rebuilt by onCreateView.
        setRetainInstance(true);

        btn_add_new_chasse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // groupID is stored under "group_id" in preferences and the creation screen gets
                // from=FROM_GROUP; the new fragment is added over this one and put on the back
                // stack.
                PreferenceUtils.saveInt("group_id", groupID, mActivity);
                Bundle args = new Bundle();
                args.putInt("from", NPConstants.FROM_GROUP);
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                CreateChasseFragmentStep1 fg = new CreateChasseFragmentStep1();
                fg.setArguments(args);
                ft.add(R.id.content_frame, fg, "CreateChasseFragmentStep1");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        pull_to_refresh_lounges_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // A pull refresh uses isFirstLoad false: no progress dialog, no cache read and no
                // cache write, and showDetails adds the fetched rows without clearing loungesList
                // first.
                if (InternetConnection.isConnected(mActivity)) {
                    new GetLoungesDoInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showAlert(R.string.network_error, false);
                }
            }
        });

        // Without arguments nothing is parsed and loadData is never called from here, so the list
        // stays empty and the add button keeps its layout visibility.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");

            // parseArguments reports through a callback; loading starts only inside onCompleted,
            // after groupID and the cache name are set, so the request never uses a stale id from
            // this path.
            parseArguments(1, new GetObjectListener() {
                @Override
                public void onCompleted(final String jsonobj) {
                    if (jsonobj != null) parseObject(1, jsonobj);

                    // If no groupObject could be parsed, groupID keeps its previous value and
                    // mCacheFileName stays empty, yet loadData still runs.
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        mCacheFileName = getString(R.string.group_agenda_cache_file, groupID);
                    }

                    loadData();
                }

                // Failure is silent: no data load, no message, and the list stays empty.
                @Override
                public void onFailed(final String message) {

                }
            });

            // Only admins see the button that creates a new lounge for this group.
            btn_add_new_chasse.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        }

        setupViews(rootView, true);
        handleInsideGroupHeaderBar(rootView);
        setActiveInsideGroupBar(4);

        return rootView;
    }

    /**
     * InitSocketIO
     */

    private Socket mSocket;
    /**
     * True only when this fragment opened its own socket; that socket is then connected and later
     * disconnected here, whereas a socket supplied by the activity is only subscribed to.
     */
    private boolean isNeedToReleaseSocket = false;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subscribing after the view exists means an event can always reach
        // handleInsideGroupHeaderBar with a non-null rootView.
        initSocketIO();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the subscription in onViewCreated so that a destroyed view stops receiving
        // group change events.
        destroySocketIO();
    }

    /**
     * Reuses the activity's socket when it has one; otherwise builds one from the base chat URL.
     */
    private void initSocketIO() {
        mSocket = mActivity.getSocketIO();

        if (mSocket == null) {
            try {
                // IO.socket throws URISyntaxException for a malformed URL; mSocket then stays null
                // and the listener is never registered.
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        if (mSocket != null) {
            mSocket.on("npevent-group:change-allow", onGroupChangedEvent);
            // A shared socket is assumed to be managed by its owner, so only a socket created here
            // is connected.
            if (isNeedToReleaseSocket) mSocket.connect();
        }
    }

    private void destroySocketIO() {
        if (mSocket != null) {

            // A socket owned by the activity is left connected for other screens; only the one
            // this fragment opened is closed.
            if (isNeedToReleaseSocket) {
                mSocket.disconnect();
            }

            // The listener is removed in both cases; without this a shared socket would keep
            // calling into a fragment whose view is gone.
            mSocket.off("npevent-group:change-allow", onGroupChangedEvent);
        }
    }


    /**
     * SocketIO Events
     */

    private Emitter.Listener onGroupChangedEvent = new Emitter.Listener() {
        // Handles "npevent-group:change-allow" events that carry a JSON object with id and four
        // allow_* integers.
        @Override
        public void call(Object... args) {
            // args[0] on an empty event or getInt on a missing key throws; the catch below logs it
            // and the event is dropped without changing any flag.
            try {
                Object data = args[0];

                Log.i("npevent-group:change ", data.toString());

                if (data instanceof org.json.JSONObject) {
                    JSONObject change = (JSONObject) data;

                    final int id = change.getInt("id");
                    final int allow_add = change.getInt("allow_add");
                    final int allow_show_chat = change.getInt("allow_show_chat");
                    final int allow_show = change.getInt("allow_show");
                    final int allow_add_chat = change.getInt("allow_add_chat");

                    // Admins keep their rights regardless of these flags, and events for other
                    // groups are ignored by comparing the id with groupID.
                    if (id == groupID && !isAdmin) {
                        groupObject.setAllowAdd(allow_add);
                        groupObject.setAllowAddChat(allow_add_chat);
                        groupObject.setAllowshow(allow_show);
                        groupObject.setAllowshowChat(allow_show_chat);

                        // Socket.IO delivers events off the main thread, so the header bar is
                        // redrawn through runOnUiThread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleInsideGroupHeaderBar(rootView);
                            }
                        });
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Other screens leave flags in PreferenceManager; this reads them to choose between a cheap
     * redraw and a full reload from the server.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d(getClass().getName(), "call onResume");

        // With neither participated nor loungeCreated set, at most one of the three update flags
        // is consumed per resume, in the order shown, and only the existing rows are redrawn.
        if (!PreferenceManager.isParticipated(mActivity) && !PreferenceManager.isLoungeCreated(mActivity)) {
            if (PreferenceManager.isSubscriberParticipationUpdated(mActivity)) {
                PreferenceManager.setSubscriberParticipationUpdated(false, mActivity);
                updateView();
            } else if (PreferenceManager.isLoungeUpdated(mActivity)) {
                PreferenceManager.setLoungeUpdated(false, mActivity);
                updateView();
            } else if (PreferenceManager.isUpdateLoungeInfo(mActivity)) {
                PreferenceManager.setUpdateLoungeInfo(false, mActivity);
                updateView();
            }

        } else {
            // A join or creation elsewhere forces a reload; loadData also clears both flags, so
            // the next resume returns to the redraw branch. Example: AskToJoinLoungeAsyncTask on
            // an open lounge sets loungeCreated true, so the next resume calls refreshView.
            PreferenceManager.setParticipated(false, mActivity);
            refreshView();
            PreferenceManager.setLoungeCreated(false, mActivity);
        }
    }

    /**
     * Redraws current rows without any request; safe to call before the view exists because of the
     * null check.
     */
    public void updateView() {

        if (loungesAdapter != null) loungesAdapter.notifyDataSetChanged();
    }



    /**
     * Full reload: cache first, then server, replacing loungesList.
     */
    public void refreshView() {
        loadData();
    }

    /**
     * Shows a toast when offline but still starts the task, which then skips the server and only
     * shows the cached copy.
     */
    private void loadData() {

        if (!InternetConnection.isConnected(mActivity)) showToastNoNetwork();

        // Clearing these here keeps onResume from starting a second reload for a change this load
        // already picks up.
        PreferenceManager.setParticipated(false, mActivity);
        PreferenceManager.setLoungeCreated(false, mActivity);

        // call api
        new GetLoungesDoInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * If a mur fragment is already in the manager, returning to it with onBackPress is enough;
     * otherwise a new one is added with this group's id, object and admin flag.
     */
    @Override
    protected void showMurTab() {
        GroupMurFragment currFrag = (GroupMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag(GroupMurFragment.class.getSimpleName());

        if (currFrag != null) {
            onBackPress();
        } else {
            Bundle args = new Bundle();
            args.putInt("groupID", groupID);
            // The "from" value here is GroupChatFragment's simple name, not this class's.
            args.putString("from", GroupChatFragment.class.getSimpleName());
            args.putBoolean("isAdmin", isAdmin);
            args.putParcelable("groupObject", groupObject);

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            GroupMurFragment fg = new GroupMurFragment();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, GroupMurFragment.class.getSimpleName());
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Pops this tab first so the map is added over the previous screen rather than over the
     * agenda.
     */
    @Override
    protected void showCarteTab() {
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupSettings");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        GroupMapFragment currFrag = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag(GroupMapFragment.class.getSimpleName());

        if (currFrag != null) {
            // An existing map fragment found by tag has its map instance cleared before another
            // map fragment is added under the same tag.
            currFrag.clearMapInstance();
        }

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupMapFragment fg = new GroupMapFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg,
                GroupMapFragment.class.getSimpleName());
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Pops this tab, then opens the group settings with the same arguments as the other tabs plus
     * the inherited TotalMyGroup count.
     */
    @Override
    protected void showInsideGroupSetting() {
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalGroup", TotalMyGroup);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupSettings fg = new GroupSettings();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, GroupSettings.class.getSimpleName());
        ft.addToBackStack(null);
        ft.commit();
    }


    /**
     * ViewMapFragment takes a Publications object, so the latitude and longitude strings are
     * wrapped in a new one; the fragment slides in and is put on the back stack.
     */
    private void openOnMap(String Lat, String Lng) {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);

        Publications pubs = new Publications();
        pubs.setLati(Lat);
        pubs.setLongi(Lng);

        ViewMapFragment mapFrag = ViewMapFragment.createInstance(pubs, NPConstants.FROM_GROUP);
        ft.addToBackStack(null);
        ft.add(R.id.content_frame, mapFrag, ViewMapFragment.class.getSimpleName())
                .commit();
    }

    /**
     * Opens a lounge's own mur; isAdmin is true only when the user's subscriber access on that
     * lounge is 3.
     */
    protected void enterMurChasse(MesLounges lounges) {
        Bundle args = new Bundle();
        args.putInt("chasseID", lounges.getLoungeId());
        args.putString("from", "MesChasse");
        args.putBoolean("isAdmin", lounges.getSubscriberAccess() == 3 ? true : false);
        args.putParcelable("chasseObject", lounges);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseMurFragment fg = new ChasseMurFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ChasseMurFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Builds the same arguments as enterMurChasse but opens the first creation step with the
     * lounge passed in as "chasseObject".
     */
    protected void editChasse(MesLounges lounges) {
        Bundle args = new Bundle();
        args.putInt("chasseID", lounges.getLoungeId());
        args.putString("from", "MesChasse");
        args.putBoolean("isAdmin", lounges.getSubscriberAccess() == 3 ? true : false);
        args.putParcelable("chasseObject", lounges);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        CreateChasseFragmentStep1 fg = new CreateChasseFragmentStep1();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "CreateChasseFragmentStep1");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Calls the base behaviour first, then pops this tab and adds the chat fragment with the group
     * arguments.
     */
    @Override
    protected void showGroupChat() {
        super.showGroupChat();
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupChatFragment fg = new GroupChatFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupChatFragment");
        ft.addToBackStack(null);
        ft.commit();
    }


    /**
     * Reads the outer fragment's loungesList, membersList and selectedPosition directly, and
     * starts the outer AsyncTasks from its row buttons.
     */
    public class AgendaLoungesAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        public AgendaLoungesAdapter(Context context) {
            this.context = context;
            // Inflater is taken from the context passed in, which is mActivity in onCreateView.
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return loungesList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row object; code needing the lounge reads
            // loungesList.get(position).
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through a ViewHolder, so every field that differs between lounges is
         * set again on each call, including clearing dates and hiding layouts.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_agenda_listitem, null);

                viewHolder = new ViewHolder();
                viewHolder.chassename_tv = (TextView) convertView.findViewById(R.id.chassename_tv);
                viewHolder.share_tv = (TextView) convertView.findViewById(R.id.share_tv);
                viewHolder.members_tv = (TextView) convertView.findViewById(R.id.members_tv);
                viewHolder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                viewHolder.meet_date_title_tv = (TextView) convertView.findViewById(R.id.meet_date_title_tv);
                viewHolder.fin_date_title_tv = (TextView) convertView.findViewById(R.id.fin_date_title_tv);
                viewHolder.location_title_tv = (TextView) convertView.findViewById(R.id.location_title_tv);
                viewHolder.meet_date_tv = (TextView) convertView.findViewById(R.id.meet_date_tv);
                viewHolder.fin_date_tv = (TextView) convertView.findViewById(R.id.fin_date_tv);
                viewHolder.map_tv = (TextView) convertView.findViewById(R.id.map_tv);
                viewHolder.map_layout = (LinearLayout) convertView.findViewById(R.id.map_layout);
                viewHolder.participant_tv = (TextView) convertView.findViewById(R.id.participant_tv);
                viewHolder.rejoin_tv = (TextView) convertView.findViewById(R.id.rejoin_tv);
                viewHolder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
                viewHolder.join_icon = (ImageView) convertView.findViewById(R.id.join_icon);
                viewHolder.members_layout = (LinearLayout) convertView.findViewById(R.id.members_layout);
                viewHolder.join_lounge_layout = (RelativeLayout) convertView.findViewById(R.id.join_lounge_layout);
                viewHolder.participant_layout = (RelativeLayout) convertView.findViewById(R.id.participant_layout);
                viewHolder.dynamic_layout = (RelativeLayout) convertView.findViewById(R.id.dynamic_layout);
                viewHolder.members_dynamicview = (LinearLayout) convertView.findViewById(R.id.members_dynamicview);
                viewHolder.map_layout = (LinearLayout) convertView.findViewById(R.id.map_layout);

                // Typefaces are set only when a row is inflated, since a recycled view keeps them.
                viewHolder.chassename_tv.setTypeface(helevita_bold);
                viewHolder.meet_date_title_tv.setTypeface(helevita_bold);
                viewHolder.fin_date_title_tv.setTypeface(helevita_bold);
                viewHolder.location_title_tv.setTypeface(helevita_bold);
                viewHolder.map_tv.setTypeface(helevita_regular);
                viewHolder.share_tv.setTypeface(helevita_regular);
                viewHolder.desc_tv.setTypeface(helevita_regular);
                viewHolder.participant_tv.setTypeface(helevita_bold);
                viewHolder.rejoin_tv.setTypeface(helevita_bold);

                convertView.setTag(viewHolder);

            } else viewHolder = (ViewHolder) convertView.getTag();


            final MesLounges lounges = loungesList.get(position);

            String loungeName = lounges.getLoungeName();
            String loungeDesc = lounges.getDescription();
            String profileImgUrl = lounges.getPhoto();

            // The tag written on rejoin_tv encodes what the join button does, read by its click
            // listener further down: "false" asks to join, "post lounge" asks to validate, "true"
            // enters the lounge and "no action" does nothing.
            if (lounges.isConnected()) {
                // Example: a connected row with subscriber access 0 gets the blue background,
                // tous_access_0_text and the "post lounge" tag.
                if (lounges.getSubscriberAccess() == 0) {
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_blue_bg);
                    viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                    viewHolder.rejoin_tv.setText(getString(R.string.tous_access_0_text));
                    viewHolder.rejoin_tv.setTag("post lounge");

                } else if (lounges.getSubscriberAccess() == 1) {
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.gray_btn_bg);
                    viewHolder.rejoin_tv.setText(getString(R.string.tous_access_1_text));
                    viewHolder.rejoin_tv.setTextColor(Color.parseColor("#787c7e"));
                    viewHolder.rejoin_tv.setTag("no action");

                } else if (lounges.getSubscriberAccess() == 2) {
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_blue_bg);
                    viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                    viewHolder.rejoin_tv.setText(getString(R.string.joined));
                    viewHolder.rejoin_tv.setTag("true");

                } else if (lounges.getSubscriberAccess() == 3) {
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_blue_bg);
                    viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                    viewHolder.rejoin_tv.setText(getString(R.string.joined));
                    viewHolder.rejoin_tv.setTag("true");
                }

            } else {
                viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_blue_bg);
                viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                viewHolder.rejoin_tv.setText(getString(R.string.rejoindre));
                viewHolder.rejoin_tv.setTag("false");
            }


            if (loungeName != null) {
                // The literal text "null" is shown as an empty name, the same as a missing one.
                if (!loungeName.equals("null") && loungeName.length() > 0) {
                    viewHolder.chassename_tv.setText(loungeName);
                } else viewHolder.chassename_tv.setText("");
            } else viewHolder.chassename_tv.setText("");


            if (loungeDesc != null) {
                viewHolder.desc_tv.setText(loungeDesc);
            } else viewHolder.desc_tv.setText("");


            // A meeting address is shown in preference to coordinates; the tap opens the map from
            // the coordinates in both branches.
            if (!TextUtils.isEmpty(lounges.getMeetingAddress()) && !lounges.getMeetingAddress().equals("null")) {
                viewHolder.map_layout.setVisibility(View.VISIBLE);
                viewHolder.map_tv.setText(lounges.getMeetingAddress());

                viewHolder.map_tv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon());
                    }
                });

            } else if (!TextUtils.isEmpty(lounges.getMeetingLon()) && !TextUtils.isEmpty(lounges.getMeetingLat())) {
                viewHolder.map_layout.setVisibility(View.VISIBLE);
                viewHolder.map_tv.setText("Lat. " + lounges.getMeetingLat() + " Long. " + lounges.getMeetingLon());
                viewHolder.map_tv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon());
                    }
                });

            } else viewHolder.map_layout.setVisibility(View.GONE);


            // Maps access 0, 1 and 2 to the mes_private, mes_semi_private and mes_public labels;
            // any other value sets no text.
            if (lounges.getAccess() == 0) {
                viewHolder.share_tv.setText(getString(R.string.mes_private));
            } else if (lounges.getAccess() == 1) {
                viewHolder.share_tv.setText(getString(R.string.mes_semi_private));
            } else if (lounges.getAccess() == 2) {
                viewHolder.share_tv.setText(getString(R.string.mes_public));
            }


            // A null URI makes the image loader show the showImageForEmptyUri placeholder from
            // options.
            if (!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + profileImgUrl, viewHolder.profile_image, options);

            } else imageLoader.displayImage(null, viewHolder.profile_image, options);

            // Spacing below every row comes from R.dimen.margin.
            convertView.setPadding(0, 0, 0,
                    getResources().getDimensionPixelSize(R.dimen.margin));


            try {
                // Both dates are cleared before parsing so that a recycled row never shows the
                // previous lounge's dates.
                viewHolder.fin_date_tv.setText("");
                viewHolder.meet_date_tv.setText("");
                String createdDate = lounges.getEndDate();
                if (createdDate == null || createdDate.length() == 0
                        || createdDate == null || createdDate.equals("null")) {

                } else {
                    // Parsing with sdf_input and formatting with sdf_output share one try, so a
                    // bad end date throws before the meeting date is read and that row shows no
                    // dates at all.
                    Date parsedDate = DateUtils.sdf_input.parse(createdDate);
                    createdDate = DateUtils.sdf_output.format(parsedDate);
                    viewHolder.fin_date_tv.setText(createdDate);
                }

                String meetDate = lounges.getMeetingDate();
                if (meetDate == null || meetDate.length() == 0
                        || meetDate == null || meetDate.equals("null")) {

                } else {
                    Date parsedDate = DateUtils.sdf_input.parse(meetDate);
                    meetDate = DateUtils.sdf_output.format(parsedDate);
                    viewHolder.meet_date_tv.setText(meetDate);
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }


            // The panel is rebuilt from membersList on every call for the selected row, so it
            // always reflects the latest GetMembersDoInBackground result; other rows hide it.
            if (position == selectedPosition) {
                viewHolder.dynamic_layout.setVisibility(View.VISIBLE);
                viewHolder.members_dynamicview.removeAllViews();

                Logger.i(TAG, "Members size:" + membersList.size());

                for (int i = 0; i < membersList.size(); i++) {
                    final int pos = i;

                    // Each member item is inflated against parent without attaching and then added
                    // to members_dynamicview below.
                    final View inflate_view = inflater.inflate(R.layout.members_list_item, parent, false);
                    ImageView userImage = (ImageView) inflate_view.findViewById(R.id.user_profile_image);
                    ProgressBar progressBar = (ProgressBar) inflate_view
                            .findViewById(R.id.progressBar);
                    TextView username_tv = (TextView) inflate_view.findViewById(R.id.username_tv);
                    RelativeLayout ajouter_layout = (RelativeLayout) inflate_view.findViewById(R.id.ajouter_layout);
                    ImageView ivAddIcon = (ImageView) inflate_view.findViewById(R.id.add_icon);

                    username_tv.setTypeface(helevita_bold);
                    username_tv.setText(membersList.get(i).getUserFullName());
                    username_tv.setTextColor(mActivity.getResources().getColor(R.color.chasse_actionbar));

                    ivAddIcon.setImageResource(R.drawable.chasse_ic_add_friend);

                    // The avatar URL is the base image URL followed by the member's photo path.
                    String userImageUrl = BaseWebService.getBaseImageUrl() + membersList.get(i).getUserPhoto();
                    progressBar.setVisibility(View.GONE);

                    if (userImageUrl.length() != 0 && userImageUrl != null && !userImageUrl.equals("null")) {

                        imageLoader.displayImage(userImageUrl, userImage, avatarOptions);
                    }

                    // The add-friend button is hidden; its listener only sends a request for
                    // members not yet marked as friends, and only when online.
                    ajouter_layout.setVisibility(View.GONE);

                    ajouter_layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (!membersList.get(pos).isFriend()) {
                                if (InternetConnection.isConnected(getActivity())) {
                                    // The member object is passed along so that
                                    // AddFriendDoInBackground can mark it as a friend after
                                    // success.
                                    new AddFriendDoInBackground(membersList.get(pos).getUserId(), membersList.get(pos)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else showToastNoNetwork();
                            }
                        }
                    });

                    viewHolder.members_dynamicview.addView(inflate_view);
                }

            } else viewHolder.dynamic_layout.setVisibility(View.GONE);


            // Anonymous listeners need a final reference to this row's holder.
            final ViewHolder holder = viewHolder;

            // When the panel is open, a tap hides it; otherwise the tap records the position and
            // fetches members, and the panel appears only when the fetch ends and the adapter is
            // redrawn.
            viewHolder.participant_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (holder.dynamic_layout.isShown()) {
                        holder.dynamic_layout.setVisibility(View.GONE);

                    } else {
                        selectedPosition = position;

                        if (InternetConnection.isConnected(getActivity())) {
                            new GetMembersDoInBackground(lounges.getLoungeId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else showToastNoNetwork();
                    }
                }
            });


            viewHolder.join_lounge_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Dispatches on the tag set above; "no action" matches none of the branches.
                    if (holder.rejoin_tv.getTag().equals("false")) {
                        if (InternetConnection.isConnected(mActivity)) {
                            new AskToJoinLoungeAsyncTask(lounges).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } else showToastNoNetwork();

                    } else if (holder.rejoin_tv.getTag().equals("true")) {
                        enterMurChasse(lounges);

                    } else if (holder.rejoin_tv.getTag().equals("post lounge")) {
                        // Validation asks for confirmation first; "no" closes the dialog without a
                        // request.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                        builder.setTitle(getResources().getString(R.string.app_name));
                        builder.setMessage(getString(R.string.a_valider_alert_text, lounges.getLoungeName()));
                        builder.setCancelable(true);

                        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (InternetConnection.isConnected(mActivity)) {
                                    new ValidateInvitationToLounge(lounges).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else showToastNoNetwork();
                            }
                        });

                        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });
            return convertView;
        }

        /**
         * Caches the row's child views so that recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView chassename_tv, share_tv, members_tv, desc_tv, meet_date_title_tv, fin_date_title_tv,
                    location_title_tv, meet_date_tv, fin_date_tv,
                    map_tv, participant_tv, rejoin_tv;
            ImageView profile_image, join_icon;
            LinearLayout members_layout, map_layout, members_dynamicview;
            RelativeLayout join_lounge_layout, participant_layout, dynamic_layout;
        }
    }


    /**
     * Loads the group's lounges; isFirstLoad decides whether the cache is read and written,
     * whether the dialog is shown and whether loungesList is cleared before it is filled.
     */
    private class GetLoungesDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private WebResponse response1;
        private Intent intent;
        /**
         * Turned off in onPreExecute when there is no connection, leaving only the cache step.
         */
        private boolean isLoadFromServer = true;

        private boolean isFirstLoad = false;

        public GetLoungesDoInBackground(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            // Only a first load shows the dialog and hides the no-data text while loading.
            if (isFirstLoad) {
                showProgressDialog(true);
                tv_no_data.setVisibility(View.GONE);
            }

            if (!InternetConnection.isConnected(mActivity))
                isLoadFromServer = false;

            // Cleared on the UI thread before the background step starts adding to it.
            if (tempLoungesList.size() != 0) tempLoungesList.clear();

            response = new WebResponse();
            // Code 400 is a default meaning "no result yet" until the cache or the server supplies
            // a real code.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {

            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Skips UI work if the fragment was detached while the request ran.
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        /**
         * Shows the cached rows while the server request is still running; the dialog is hidden as
         * soon as any row exists.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            if (isAdded()) {
                showDetails();
                if (loungesList.size() > 0)
                    showProgressDialog(false);
            }
        }

        /**
         * Runs on the background thread: cache step, then server step. Example: the cache holds 3
         * hunts and the server returns 4; publishProgress shows 3, then onPostExecute clears
         * loungesList and shows the 4.
         */
        public void getWebserviceDetails() {
            try {
                // get data from cache file firstly
                if (isFirstLoad) {
                    response.content = loadCommonJsonFile(mCacheFileName);

                    // An empty or missing cache leaves code 400 and publishes nothing, so the
                    // dialog stays until the server result arrives.
                    if (!TextUtils.isEmpty(response.content)) {
                        response.code = 200;
                        parseData();
                        publishProgress();
                    }
                }

                if (isLoadFromServer) {
                    String url = "v2/groups/" + groupID;
                    // The response object is replaced, so the code and content from the cache step
                    // are discarded from here on.
                    response = BaseWebService.getInstance().get(url);

                    switch (response.code) {
                        case 200:
                            if (!TextUtils.isEmpty(response.content)) {
                                // A new list: the cached one may still be shown meanwhile.
                                tempLoungesList = new ArrayList<>();
                                // parseData reads response.content, so it must follow the
                                // assignment of the new response above.
                                parseData();

                                if (isLoadFromServer && isFirstLoad)
                                    writeCommonJsonfile(mCacheFileName, response.content);
                            }

                            break;

                        // With no saved login, the session is cleared and the activity
                        // disconnects; otherwise the stored credentials are used to log in again
                        // without a session.
                        case 401:
                            if (!PreferenceManager.isSaveLogin(mActivity)) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });

                            } else {
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    String url1 = getString(R.string.getUserFacebookLoginAction_url)
                                            + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                            + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                            + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    response1 = BaseWebService.getInstance().getWithoutSession(url1);
                                } else {
                                    // The email is encoded with Uri.encode before it is added to
                                    // the query.
                                    String url1 = getString(R.string.login_url)
                                            + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                            + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                            + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                            + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    response1 = BaseWebService.getInstance().getWithoutSession(url1);
                                }

                                // A 503 from the login call is handled like a 503 from the main
                                // request: the activity finishes and the maintenance screen starts
                                // in a fresh task.
                                if (response1.code == 503) {
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (response1.code == 200) {
                                    if (!TextUtils.isEmpty(response1.content)) {
                                        DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                        // Retrying re-enters this method from the top, so on a
                                        // first load the cache is read and published again before
                                        // the second server call.
                                        getWebserviceDetails();
                                    }
                                } else if (response1.code == 401
                                        || response1.code == 403
                                        || response1.code == 404) {
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });

                                } else {
                                    // Any other login result shows the login response content as a
                                    // toast and loads nothing more.
                                    showToast(response1.content);
                                }
                            }
                            break;

                        case 503:
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;

                        // Without a connection the response content is shown as a toast; the
                        // cached rows stay in tempLoungesList.
                        case BaseWebService.NO_CONNECTION:
                            showToast(response.content);
                            break;

                        default:
                            break;
                    }
                }

            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Only group.hunts is read; a missing key adds nothing, DataParseUtils may return null for
         * an entry, which is skipped, and malformed JSON throws to the caller's catch, keeping
         * rows added before the error.
         */
        private void parseData() throws JSONException {
            JSONObject jsonobj = new JSONObject(response.content);
            if (jsonobj.has("group")) {
                JSONObject group = jsonobj.getJSONObject("group");
                if (group.has("hunts")) {
                    JSONArray huntsArray = group.getJSONArray("hunts");

                    for (int k = 0; k < huntsArray.length(); k++) {
                        JSONObject jObj = huntsArray.getJSONObject(k);
                        MesLounges lounges = DataParseUtils.parseHuntAgenda(jObj);

                        if (lounges != null) tempLoungesList.add(lounges);
                    }
                }
            }
        }

        /**
         * With rows staged, they are added to loungesList and the list is shown; with none, the
         * no-data text appears only on a first load while loungesList is empty, otherwise the
         * current rows stay.
         */
        public void showDetails() {
            if (tempLoungesList != null && tempLoungesList.size() > 0) {

                tv_no_data.setVisibility(View.GONE);
                pull_to_refresh_lounges_lv.setVisibility(View.VISIBLE);

                // The clear on first load makes the server result replace the cached rows
                // published earlier instead of being added after them.
                if (isFirstLoad) loungesList.clear();
                loungesList.addAll(tempLoungesList);

                loungesAdapter.notifyDataSetChanged();
                // A first load scrolls the list back to its top.
                if (isFirstLoad) lounges_listView.setSelectionAfterHeaderView();

            } else if (isFirstLoad && loungesList.size() == 0) {
                tv_no_data.setVisibility(View.VISIBLE);
                pull_to_refresh_lounges_lv.setVisibility(View.GONE);
            }

            // Ends any pull-to-refresh animation on every path.
            pull_to_refresh_lounges_lv.onRefreshComplete();
        }
    }

    /**
     * Confirms the current user's membership of a lounge with a PUT and no body; on success the
     * row switches to the joined state.
     */
    private class ValidateInvitationToLounge extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response1;
        private Intent intent;
        private JSONObject jsonObj;
        private MesLounges lounges;

        public ValidateInvitationToLounge(MesLounges lounges) {
            this.lounges = lounges;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            // The dialog stays up until onPostExecute, which only runs it down when the fragment
            // is still attached.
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
                // Path is lounges_url/<loungeId>/users_url/<current user id>/join_url1, taken from
                // string resources.
                String url = getString(R.string.lounges_url) + "/" + lounges.getLoungeId() + "/"
                        + getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity)
                        + "/" + getString(R.string.join_url1);
                response = BaseWebService.getInstance().put(url, null);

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

                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url1 = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                String url1 = getString(R.string.login_url)
                                        + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401
                                    || response1.code == 403
                                    || response1.code == 404) {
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

                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    default:
                        // Any code other than 200, 401 or 503 shows the response content as a
                        // toast.
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Access 2 makes getView show the joined label with the "true" tag, and the loungeCreated
         * flag makes the next onResume reload from the server.
         */
        private void runPostExecute() {
            if (response.code == 200) {
                lounges.setSubscriberAccess(2);
                loungesAdapter.notifyDataSetChanged();

                PreferenceManager.setLoungeCreated(true, mActivity);
            }
        }
    }

    /**
     * Sends a friend request for one member of the open participant panel; the member is marked as
     * a friend only after the user confirms the success dialog.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response1;
        private Intent intent;
        private JSONObject jsonObj;
        private JSONObject jsonobj;
        private String userID;
        private TousLesMembers members;

        public AddFriendDoInBackground(String userID, TousLesMembers member) {
            this.userID = userID;
            this.members = member;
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
                String url = getString(R.string.users_url) + "/" + userID + "/"
                        + getString(R.string.friendship_url) + "/"
                        + getString(R.string.ask_url);

                JSONObject data = new JSONObject();
                // The request body is {"type":"1"} sent as a JSON string.
                data.put("type", "1");

                response = BaseWebService.getInstance().post(url, data.toString());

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

                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url1 = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                String url1 = getString(R.string.login_url)
                                        + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401
                                    || response1.code == 403
                                    || response1.code == 404) {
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
                Logger.e(TAG, "", e);
            }
        }


        /**
         * Runs on the UI thread from onPostExecute; on a 200 the dialog is shown, and any other
         * code shows nothing more here.
         */
        public void showDetails() {

            try {
                if (response.code == 200) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                    builder.setTitle(getResources().getString(R.string.app_name));
                    builder.setMessage(getResources().getString(R.string.add_friend_alert));
                    builder.setCancelable(true);

                    builder.setPositiveButton(getResources().getString(R.string.ok)
                            .toUpperCase(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The member's friend flag and the redraw happen only when OK is
                            // pressed; dismissing the dialog leaves the member unchanged.
                            members.setFriend(true);
                            loungesAdapter.notifyDataSetChanged();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Posts a join request for a lounge the user is not connected to, then updates the row and
     * shows an alert that depends on the lounge's access level.
     */
    public class AskToJoinLoungeAsyncTask extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response1;
        private Intent intent;
        private JSONObject jsonObj;
        private MesLounges lounges;

        public AskToJoinLoungeAsyncTask(MesLounges lounges) {
            this.lounges = lounges;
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
                // Unlike the other tasks, the row is updated and the alert shown before the
                // progress dialog is hidden.
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // Path is lounges_url/<current user id>/join_url/<loungeId>, with the user id
                // before the lounge id.
                String url = getString(R.string.lounges_url) + "/"
                        + PreferenceManager.getUserId(mActivity) + "/"
                        + getString(R.string.join_url) + "/"
                        + lounges.getLoungeId();

                response = BaseWebService.getInstance().post(url, null);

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

                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url1 = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                String url1 = getString(R.string.login_url)
                                        + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401
                                    || response1.code == 403
                                    || response1.code == 404) {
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
                Logger.e(TAG, "", e);
            }
        }


        public void runPostExecute() {

            try {
                // Example: an unconnected lounge with access 1 (semi-private) gets subscriber
                // access 1, so the row shows the gray "no action" state, and loungeCreated is not
                // set; any other case gets access 2 and joined.
                if (response.code == 200) {
                    if (!lounges.isConnected() && lounges.getAccess() == 1) {
                        lounges.setSubscriberAccess(1);
                        lounges.setConnected(true);
                    } else {
                        lounges.setSubscriberAccess(2);
                        lounges.setConnected(true);
                    }

                    loungesAdapter.notifyDataSetChanged();

                    if (lounges.getAccess() == 1)
                        CommonMethods
                                .showAlertMessage(mActivity, R.string.join_alert_semi_prive_title,
                                        R.string.join_alert_semi_prive, false);

                    else {
                        CommonMethods.showAlertMessage(mActivity,
                                getString(R.string.joined_alert_title), getString(
                                        R.string.joined_alert_text, lounges.getLoungeName()),
                                false);

                        // Only a direct join sets loungeCreated, so the next onResume reloads the
                        // agenda.
                        PreferenceManager.setLoungeCreated(true, mActivity);
                    }
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

    }


    /**
     * Loads the subscribers of one lounge for the expanded participant panel of the row at
     * selectedPosition.
     */
    public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response1;
        private Intent intent;
        private JSONObject jsonObj;
        private JSONObject jsonobj;
        private int loungeID;
        /**
         * Filled on the background thread and merged into membersList only in onPostExecute, so
         * the adapter's list is only changed on the UI thread.
         */
        private ArrayList<TousLesMembers> loadedMembers = new ArrayList<>();

        public GetMembersDoInBackground(int loungeID) {
            this.loungeID = loungeID;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            // Emptied up front so that a redraw during the request shows an empty panel instead of
            // another lounge's members.
            membersList.clear();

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
                // Path is lounges_url/<loungeId>/subscribers_url/friend?all=1.
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/"
                        + getString(R.string.subscribers_url) + "/"
                        + "friend?all=1";
                response = BaseWebService.getInstance().get(url);

                switch (response.code) {
                    case 200:
                        jsonobj = new JSONObject(response.content);
                        // A missing "subscribers" key throws into the catch; the code is still
                        // 200, so showDetails adds whatever was parsed before the error.
                        JSONArray subscribersArray = jsonobj.getJSONArray("subscribers");

                        for (int k = 0; k < subscribersArray.length(); k++) {
                            JSONObject jObj = subscribersArray.getJSONObject(k);

                            TousLesMembers member = DataParseUtils.parseTousLesMember(jObj);
                            if (member != null) loadedMembers.add(member);
                        }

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

                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url1 = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                String url1 = getString(R.string.login_url)
                                        + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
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
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401
                                    || response1.code == 403
                                    || response1.code == 404) {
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

                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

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


        public void showDetails() {
            // Members are added only on a 200, and the redraw then makes getView show them under
            // the row at selectedPosition.
            if (response.code == 200) {
                membersList.addAll(loadedMembers);
                loungesAdapter.notifyDataSetChanged();
            }
        }
    }
}
