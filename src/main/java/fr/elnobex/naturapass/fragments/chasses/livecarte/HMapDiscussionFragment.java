/*
 * Shows a lounge's chat as a pull-to-refresh list, with an input box for sending messages.
 * onViewCreated reads the fragment arguments and sets the lounge id, the tag and the per-lounge
 * cache file name, then loadData starts GetDiscussionDoInBackround. That task shows the cached
 * messages first and then replaces them with a page from the server. In parallel, initSocketIO
 * connects a Socket.IO client and joins the lounge room, fetching the tag first when it is
 * unknown, so that messages pushed by others are appended live. Loading, sending, offline queuing
 * and socket pushes all write into the shared discussionList, which DiscussionListAdapter renders;
 * the tab methods swap in sibling fragments.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.net.Uri;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseSettings;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.SyncUtils;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as mActivity, loungeID, loungeObject, imageLoader, helevita_regular and
 * TotalMyChasse are not declared here and come from the superclass chain, as do the cache file
 * helpers loadCommonJsonFile and writeCommonJsonfile.
 */
public class HMapDiscussionFragment extends HMapBaseFragment {

    private DiscussionListAdapter discussionListAdapter;
    private View rootView;
    private PullToRefreshListView mPullToRefreshDiscussionListView;
    private ListView discussionListView;
    private TextView no_data_tv;
    private EditText comment_editext;
    private ImageButton btn_messenger_send;

    private SimpleDateFormat sdf;

    /**
     * Room name joined on the socket; it stays null until it is set from loungeObject or fetched
     * by GetLoungeTagInBackround, and attemptLogin only runs once it is non-empty.
     */
    private String loungeTag = null;

    /**
     * Holds the text captured when send is clicked; the offline branch of postMessage and the
     * SendMessageDoInBackround worker both read it, so a later click overwrites what an unfinished
     * send will post.
     */
    private String postCommentText = "";
    /**
     * Name of the screen that opened this fragment, taken from the arguments; isFromDiscussion
     * compares it to decide whether tab switches pop this fragment first.
     */
    private String from = "";

    /**
     * Messages shown by the adapter. It is changed only on the UI thread (socket handler via
     * runOnUiThread, click handler, and the tasks' pre/progress/post callbacks); the load worker
     * only reads its size.
     */
    private ArrayList<Discussion> discussionList = new ArrayList<Discussion>();

    private boolean isAdmin = false;
    private InputMethodManager imm;
    /**
     * Empty until the arguments are parsed; afterwards it is built from the chasse_chat_cache_file
     * format with loungeID. The cache file holds a JSON object whose "messages" array is read back
     * on first load.
     */
    private String mCacheFileName = "";
    private DisplayImageOptions options;
    /**
     * Set by the pull listener before a reload: true means fetch the older page at offset =
     * current list size and add to the list; false means reload the newest page and replace the
     * list.
     */
    private boolean isPulldown = false;
    /**
     * Stored user id, used by the socket handler to drop pushes of this user's own messages, which
     * the send path has already added.
     */
    private String currentUserID = "";
    private boolean isFromPush = false;

    /**
     * One client per fragment instance, created in the instance initializer below; it is connected
     * in onViewCreated and disconnected in onDestroyView.
     */
    private Socket mSocket;

    {
        // A malformed chat URL makes construction of the fragment itself fail with a
        // RuntimeException instead of leaving mSocket null.
        try {
            mSocket = IO.socket(BaseWebService.getBaseChatUrl());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registered for connect error, connect timeout and disconnect alike; it only logs the first
     * argument when there is one and does not reconnect or update the UI.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null && args.length > 0) {
                Log.e("ChasseDiscussion", "onConnectError " + args[0].toString());
            } else {
                Log.e("ChasseDiscussion", "onConnectError");
            }
        }
    };

    /**
     * Socket callbacks arrive off the UI thread, so the work is posted to the activity's UI thread
     * before touching discussionList or views; args[0] is cast to a JSONObject.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    Logger.i("onNewMessage ", data.toString());
                    Discussion discussion = DataParseUtils.parseLoungeMessage(data);

                    // Own messages are skipped because the send task already appended the server's
                    // copy; without this check each sent message would show twice. A null parse
                    // result is also ignored.
                    if (discussion != null && !currentUserID.equalsIgnoreCase(discussion.getOwnerId())) {

                        discussionList.add(discussion);
                        discussionListAdapter.notifyDataSetChanged();
                        scrollMyListViewToBottom();
                        // update discussion to Cache
                        String json = loadCommonJsonFile(mCacheFileName);
                        try {
                            JSONObject jsonObject = new JSONObject();
                            JSONArray array = new JSONArray();
                            array.put(data);
                            if (!TextUtils.isEmpty(json)) {
                                JSONObject messages = new JSONObject(json);
                                if (messages.has("messages")) {
                                    JSONArray jsonArray = messages.getJSONArray("messages");
                                    for (int i = 0; i < jsonArray.length(); i++)
                                        array.put(jsonArray.getJSONObject(i));
                                }
                            }
                            jsonObject.put("messages", array);
                            writeCommonJsonfile(mCacheFileName, jsonObject.toString());
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the chat layout, sets up avatar options and the list, wires the pull, send and
        // input listeners, and adds the menu bar and the shared views before returning the root.
        rootView = inflater.inflate(R.layout.live_discussion_layout, container, false);

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Used only for the "last updated" label of the pull-to-refresh header.
        sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
        // Avatars are drawn rounded, with avatar_circle as the placeholder while loading, for an
        // empty URL and on failure, and they are cached in memory and on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true).cacheInMemory(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        initialiseDiscussionView();
        // Both pull directions reuse one task with isFirstLoad false, so the cache step is
        // skipped. For example, pulling down with 35 messages shown requests offset 35 and merges
        // the older page, while pulling up requests offset 0 and replaces the list.
        mPullToRefreshDiscussionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPulldown = true;
                refreshView(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPulldown = false;
                refreshView(refreshView);
            }

            public void refreshView(PullToRefreshBase<ListView> refreshView) {
                String label = sdf.format(new Date());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // When offline, the refresh animation is ended right away, since no task will run
                // to end it.
                if (InternetConnection.isConnected(mActivity)) {
                    new GetDiscussionDoInBackround(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    refreshView.onRefreshComplete();
                    showToastNoNetwork();
                }
            }
        });
        btn_messenger_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is copied before postMessage clears the box; only an empty string is
                // rejected, so whitespace-only text is still sent.
                postCommentText = comment_editext.getText().toString();
                if (!TextUtils.isEmpty(postCommentText))
                    postMessage();
            }
        });
        // The cursor is hidden after each send, so tapping or touching the box shows it again and
        // focuses it.
        comment_editext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();

            }
        });
        comment_editext.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
                // Returning false lets the EditText still handle the touch itself, for example to
                // place the cursor and open the keyboard.
                return false;
            }
        });
        setupMenuBarHMap(rootView, 30);

        setupViews(rootView, true);

        return rootView;
    }

    /**
     * Clears the box and hides the keyboard before sending. Online, the message appears only after
     * the server answers, in SendMessageDoInBackround. Offline, it is queued as a pending
     * publication for the sync adapter and shown at once, owned by the stored user and stamped
     * with local time.
     */
    public void postMessage() {
        comment_editext.getText().clear();
        comment_editext.setCursorVisible(false);
        imm.hideSoftInputFromWindow(comment_editext.getWindowToken(), 0);

        if (InternetConnection.isConnected(mActivity)) {
            new SendMessageDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToast(R.string.send_message_without_network);
            PendingPublication pendingPublication = new PendingPublication();
            pendingPublication.setContent(postCommentText);
            pendingPublication.setType("CHAT_MESSAGE_TYPE");
            pendingPublication.setCreatedTime(DateUtils.getCurrentLocalDateTime());
            // The lounge id is stored as a string in the pending row's chasses column.
            pendingPublication.setPublicationChasse("" + loungeID);
            savePendingMessage(pendingPublication);

            // This local entry carries no owner name or picture; its owner id matches the current
            // user, so the adapter renders it in the own-message layout.
            Discussion discussion = new Discussion();
            discussion.setContent(postCommentText);
            discussion.setOwnerId(PreferenceManager.getUserId(mActivity));
            discussion.setCreated(pendingPublication.getCreatedTime());
            discussionList.add(discussion);
            discussionListAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();
            no_data_tv.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the socket when the view goes away, so no later push runs the handler against a list
     * and views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroySocketIO();
    }

    /**
     * Binds the list, input and empty-state views and attaches the adapter. Mode BOTH enables the
     * pull-down and pull-up handlers set in onCreateView.
     */
    public void initialiseDiscussionView() {
        mPullToRefreshDiscussionListView = (PullToRefreshListView) rootView.findViewById(R.id.discussionListView);
        btn_messenger_send = (ImageButton) rootView.findViewById(R.id.btn_messenger_send);
        comment_editext = (EditText) rootView.findViewById(R.id.comment_ediitext);

        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);

        discussionListView = mPullToRefreshDiscussionListView.getRefreshableView();
        mPullToRefreshDiscussionListView.setShowIndicator(false);
        mPullToRefreshDiscussionListView.setMode(PullToRefreshBase.Mode.BOTH);

        discussionListAdapter = new DiscussionListAdapter();
        discussionListView.setAdapter(discussionListAdapter);
    }

    /**
     * Both branches start the same first-load task. When offline, the task's constructor turns off
     * the server step, so only the cache is shown, and a no-network toast is added.
     */
    private void loadData() {
        if (InternetConnection.isConnected(mActivity)) {
            new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            showToastNoNetwork();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments, loadData never runs and the lounge fields stay unset, but the socket
        // is still initialised below.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            from = getArguments().getString("from");

            // loadData is called from inside the callback, after loungeID and mCacheFileName are
            // set, because the load task reads both. onFailed does nothing, so on failure nothing
            // is loaded.
            parseArguments(0, new BaseFragment.GetObjectListener() {
                @Override
                public void onCompleted(String jsonobj) {
                    if (jsonobj != null)
                        parseObject(0, jsonobj);
                    // If no lounge object results, loungeID, the tag and the cache name keep their
                    // previous values, yet loadData still runs.
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        loungeTag = loungeObject.getLoungeTag();
                        mCacheFileName = getString(R.string.chasse_chat_cache_file, loungeID);
                        setupHeaderView(rootView, loungeObject);
                    }
                    loadData();
                }

                @Override
                public void onFailed(String message) {

                }
            });
        }
        // If the callback has not set loungeTag by the time initSocketIO runs, the tag is fetched
        // from the server by GetLoungeTagInBackround instead.
        currentUserID = PreferenceManager.getUserId(mActivity);
        initSocketIO();
    }


    /**
     * Registers the listeners before connect so the first events are not missed, then announces
     * the user and joins the room directly when the tag is known, or looks the tag up first.
     */
    private void initSocketIO() {
        if (mSocket != null) {
            mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
            mSocket.on(Socket.EVENT_DISCONNECT, onConnectError);

            mSocket.on("npevent-lounge:message", onNewMessage);
            mSocket.connect();

            Logger.i("initSocketIO  ", "loungeTag = " + loungeTag);

            if (!TextUtils.isEmpty(loungeTag))
                attemptLogin();
            else
                new GetLoungeTagInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Removes exactly the listener instances registered in initSocketIO, after disconnecting, so
     * the same fragment can register them again later without duplicates.
     */
    private void destroySocketIO() {
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
            mSocket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
            mSocket.off(Socket.EVENT_DISCONNECT, onConnectError);
            mSocket.off("npevent-lounge:message", onNewMessage);

        }
    }

    /**
     * Sends the user-connected event with the stored usertag, then joins the lounge room named by
     * loungeTag; the join depends on a non-empty tag, which both callers check. A JSON error only
     * prints a trace, and neither event is sent.
     */
    private void attemptLogin() {
        try {
            JSONObject userObject = new JSONObject();
            userObject.put("usertag", PreferenceManager.getUsertag(mActivity));
            mSocket.emit("npevent-user:connected", userObject);
            mSocket.emit("npevent-lounge:join", loungeTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a new wall fragment on the back stack when this screen came from a discussion screen
     * or no ChasseMurFragment is present; otherwise it pops back to the existing one.
     */
    @Override
    protected void showMurTab() {
        ChasseMurFragment currFrag = ((ChasseMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment"));
        if (isFromDiscussion() || currFrag == null) {
            Bundle args = new Bundle();
            args.putInt("chasseID", loungeObject.getLoungeId());
            args.putBoolean("isAdmin", isAdmin);
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ChasseMurFragment fg = new ChasseMurFragment();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, "ChasseMurFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else
            onBackPress();
    }

    /**
     * Pops this fragment first unless it came from a discussion screen, clears the map of any
     * existing ChasseMapFragment, then stacks a fresh map fragment with the lounge, the admin flag
     * and the TotalMyChasse count.
     */
    @Override
    protected void showCarteTab() {
        if (!isFromDiscussion())
            onBackPress();
        Bundle args = new Bundle();
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalMyChasse", TotalMyChasse);
        ChasseMapFragment currFrag = ((ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMapFragment"));
        if (currFrag != null)
            currFrag.clearMapInstance();

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseMapFragment fg = new ChasseMapFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ChasseMapFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same pop-then-add pattern as showCarteTab, opening ChasseSettings for this lounge.
     */
    @Override
    protected void showInsideChasseSetting() {
        if (!isFromDiscussion())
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
     * Admins get the member management screen; other users get the read-only info fragment. Both
     * receive the same arguments.
     */
    @Override
    protected void showMembers() {
        if (!isFromDiscussion())
            onBackPress();

        Bundle args = new Bundle();
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        if (isAdmin) {
            ChasseMembersManagement fg = new ChasseMembersManagement();
            fg.setArguments(args);

            ft.add(R.id.content_frame, fg, "ChasseMembersManagement");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            ChasseNonAdminInfoFragment fg = new ChasseNonAdminInfoFragment();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, "ChasseNonAdminInfoFragment");
            ft.addToBackStack(null);
            ft.commit();

        }

    }

    /**
     * Posted to the list so that the selection is applied after the adapter change has been laid
     * out; selecting count-1 shows the newest message.
     */
    private void scrollMyListViewToBottom() {
        discussionListView.post(new Runnable() {
            @Override
            public void run() {
                discussionListView.setSelection(discussionListAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Compares against the two discussion screen names; any other origin makes the tab methods pop
     * this fragment first.
     */
    private boolean isFromDiscussion() {
        return (from.equals("DiscussionFragment") || from.equals("DiscussionDetailFragment"));
    }

    /**
     * Orders messages by created date, oldest first. A date that DateUtils cannot parse sorts
     * after a valid one: a null first date against a valid second gives 1 - 0 = 1, two nulls give
     * 0, and an exception gives -1.
     */
    public static class CategoryComparator implements Comparator<Discussion> {
        public int compare(Discussion o1, Discussion o2) {
            int compareTo;
            try {

                String startDate = o1.getCreated();
                String startDate1 = o2.getCreated();
                Date startdate_new = DateUtils.parseInputOrNull(startDate);
                Date currentdate_new = DateUtils.parseInputOrNull(startDate1);
                if (startdate_new == null || currentdate_new == null)
                    return compareTo = (startdate_new == null ? 1 : 0) - (currentdate_new == null ? 1 : 0);

                return compareTo = startdate_new.compareTo(currentdate_new);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return compareTo = -1;
        }
    }

    /**
     * Inserts one row into the publications content provider and asks the sync adapter to run for
     * the stored account email. Any failure only prints a trace, so the message then exists only
     * in the on-screen list.
     */
    public void savePendingMessage(PendingPublication post) {
        try {
            Logger.d(" savePendingMessage ", "save Pending message start");
            ContentResolver contentResolver = mActivity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("entry_id", post.getId());
            values.put("content", post.getContent());
            values.put("chasses", post.getPublicationChasse());
            values.put("mediaType", post.getType());
            values.put("accountName", PreferenceManager.getEmail(mActivity));
            // The created time here is the same local time string that postMessage also put on the
            // displayed entry.
            values.put("createdTime", post.getCreatedTime());

            contentResolver.insert(PublishcationEntry.Entry.CONTENT_URI, values);

            SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders discussionList directly. getItem and getItemId both return the position, so callers
     * must read the list itself to get a Discussion.
     */
    public class DiscussionListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public DiscussionListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return discussionList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Recycles rows through a ViewHolder. Each row contains both an own layout and a friend
         * layout, and exactly one of them is made visible per message.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chasse_discussion_listitem, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.user_name_tv = (TextView) convertView.findViewById(R.id.name_tv);
                viewHolder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                viewHolder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
                viewHolder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);

                viewHolder.rl_my_layout = (RelativeLayout) convertView.findViewById(R.id.rl_my_layout);
                viewHolder.my_user_name_tv = (TextView) convertView.findViewById(R.id.my_name_tv);
                viewHolder.my_desc_tv = (TextView) convertView.findViewById(R.id.my_desc_tv);
                viewHolder.my_prof_image = (ImageView) convertView.findViewById(R.id.my_profile_image);
                viewHolder.my_time_tv = (TextView) convertView.findViewById(R.id.my_time_tv);
                viewHolder.friend_layout = (RelativeLayout) convertView.findViewById(R.id.friend_layout);
                viewHolder.my_layout = (RelativeLayout) convertView.findViewById(R.id.my_layout);

                viewHolder.user_name_tv.setTypeface(helevita_regular);
                viewHolder.desc_tv.setTypeface(helevita_regular);
                viewHolder.time_tv.setTypeface(helevita_regular);
                viewHolder.my_user_name_tv.setTypeface(helevita_regular);
                viewHolder.my_desc_tv.setTypeface(helevita_regular);
                viewHolder.my_time_tv.setTypeface(helevita_regular);
                viewHolder.rl_my_layout.setBackgroundResource(R.drawable.live_bg_my_discussion);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Discussion discussion = discussionList.get(position);
            // Built for every row, but used only for other users' avatars; the picture path is
            // appended to the base image URL.
            String photoUrl = BaseWebService.getBaseImageUrl() + discussion.getOwnerProfilePicture();

            // A message is the user's own when its owner id equals the stored user id, ignoring
            // case; the own layout only gets the text and the time.
            if (discussion.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                viewHolder.my_layout.setVisibility(View.VISIBLE);
                viewHolder.friend_layout.setVisibility(View.GONE);
                viewHolder.my_desc_tv.setText(discussion.getContent());
                try {
                    String createdDate = discussion.getCreated();
                    // Skips both empty values and the literal text "null"; in that case the time
                    // view keeps whatever text it already had.
                    if (!TextUtils.isEmpty(createdDate) && !createdDate.equals("null")) {
                        // Converts from DateUtils' input format to its output format; a parse
                        // error is caught and leaves the time unchanged.
                        Date date = DateUtils.sdf_input.parse(createdDate);
                        createdDate = DateUtils.sdf_output.format(date);
                        viewHolder.my_time_tv.setText(createdDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                viewHolder.my_layout.setVisibility(View.GONE);
                viewHolder.friend_layout.setVisibility(View.VISIBLE);
                viewHolder.desc_tv.setText(discussion.getContent());
                imageLoader.displayImage(photoUrl, viewHolder.prof_image, options);

                // A missing name or the literal text "null" clears the name view, so a recycled
                // row does not show the previous sender's name.
                if (!TextUtils.isEmpty(discussion.getOwnerFullName()) && !discussion.getOwnerFullName().equals("null"))
                    viewHolder.user_name_tv.setText(discussion.getOwnerFullName());
                else
                    viewHolder.user_name_tv.setText("");
                try {
                    String createdDate = discussion.getCreated();
                    if (!TextUtils.isEmpty(createdDate) && !createdDate.equals("null")) {
                        Date date = DateUtils.sdf_input.parse(createdDate);
                        createdDate = DateUtils.sdf_output.format(date);
                        viewHolder.time_tv.setText(createdDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return convertView;
        }

        class ViewHolder {

            TextView user_name_tv;
            TextView desc_tv;
            ImageView prof_image;
            TextView time_tv;

            RelativeLayout rl_my_layout;
            TextView my_user_name_tv;
            TextView my_desc_tv;
            ImageView my_prof_image;
            TextView my_time_tv;
            RelativeLayout friend_layout;
            RelativeLayout my_layout;
        }
    }

    /**
     * Loads messages in two phases. On a first load, the cached JSON is parsed and shown through
     * publishProgress while the worker waits. Then one 20-message page is fetched from the server,
     * merged in onPostExecute, and on a first load also written to the cache.
     */
    private class GetDiscussionDoInBackround extends AsyncTask<Void, Void, Void> {
        private Intent intent;
        private JSONObject jsonObj;
        private WebResponse response, response1;
        private boolean isFirstLoad = true;
        private boolean isLoadFromServer = true;
        /**
         * The worker blocks on this latch until onProgressUpdate has shown and cleared the cached
         * entries, so server results parsed afterwards never mix with cached ones in
         * tempDiscussionList.
         */
        private volatile CountDownLatch progressDone;
        /**
         * Allows exactly one re-run of getWebserviceDetails after a successful re-login, which
         * prevents endless recursion on repeated 401 responses.
         */
        private boolean retried;
        // The task's own list, so a second load (pull to refresh) does not clear it while this
        // task's worker adds to it.
        private final ArrayList<Discussion> tempDiscussionList = new ArrayList<Discussion>();

        /**
         * Connectivity is checked once, when the task is created; an offline task never contacts
         * the server, even if the network returns before it runs.
         */
        public GetDiscussionDoInBackround(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
            if (!InternetConnection.isConnected(mActivity))
                isLoadFromServer = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tempDiscussionList.clear();
            if (isFirstLoad)
                showProgressDialog(true);
            // Starts as 400, so nothing counts as a success until a real response has been
            // assigned.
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
            // Results are applied only while the fragment is attached, since runPostExecute
            // touches views and adapter state.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);

            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // The latch is counted down outside the isAdded check, so the waiting worker is
            // released even when the fragment has been detached.
            if (isAdded()) {
                runPostExecute();
                if (discussionList.size() > 0)
                    showProgressDialog(false);
                tempDiscussionList.clear();
            }
            if (progressDone != null)
                progressDone.countDown();
        }

        /**
         * Runs on the worker thread. An error in the cache step is swallowed and only skips
         * showing the cache; the server step then still runs.
         */
        public void getWebserviceDetails() {
            try {
                if (isFirstLoad) {
                    // Only a first load reads the cache; an empty or missing file skips the
                    // progress step entirely.
                    response.content = loadCommonJsonFile(mCacheFileName);

                    if (!TextUtils.isEmpty(response.content)) {
                        response.code = 200;
                        parseData();
                        progressDone = new CountDownLatch(1);
                        publishProgress();
                        progressDone.await();
                    }
                }
            } catch (Exception e) {
            }
            try {
                if (isLoadFromServer) {

                    // Example URL shape: lounges path / loungeID / messages path /
                    // offset?limit=20&offset=N. N is the current list size only for a pull-down
                    // after the first load, and 0 otherwise.
                    String url = getString(R.string.lounges_url) + "/" + loungeID + "/"
                            + getString(R.string.messages_url_get) + "/offset?";

                    if (!isFirstLoad && isPulldown) {
                        url += "limit=20&offset="
                                + (discussionList.size());
                    } else {
                        url += "limit=20&offset=0";
                    }
                    response = BaseWebService.getInstance().get(url);

                    switch (response.code) {
                        case 200:
                            if (!TextUtils.isEmpty(response.content)) {
                                parseData();

                                // Only first-load pages are cached, and the whole page replaces
                                // the file, including entries that were added there earlier by
                                // pushes or sends.
                                if (isLoadFromServer && isFirstLoad)
                                    writeCommonJsonfile(mCacheFileName, response.content);
                            }
                            break;
                        // With no saved login, the session is cleared and the activity disconnects
                        // on the UI thread. Otherwise the app logs in again with Facebook or email
                        // credentials: 503 opens maintenance, 200 saves the profile and retries
                        // once, 401/403/404 clear the session, and anything else toasts the reply.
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
                                if (PreferenceManager.isFBLogin(mActivity))
                                    url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                            + PreferenceManager.getFBUserId(mActivity) + "&device="
                                            + getString(R.string.android) + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                            + PreferenceManager.getDeviceName(mActivity);
                                else
                                    url = getString(R.string.login_url) + "email="
                                            + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                            + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                            + getString(R.string.android) + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                            + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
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
                                            // The retry repeats the whole method, including the
                                            // cache step on a first load, with response now
                                            // holding the login reply until the new request
                                            // replaces it.
                                            getWebserviceDetails();
                                        }
                                    }
                                } else if (response1.code == 401 || response1.code == 403
                                        || response1.code == 404) {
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

                        // The server reports maintenance, so this activity is finished and
                        // MaintenanceActivity starts as the root of a new, cleared task.
                        case 503:
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        // The client's no-connection code; its content is shown as the toast text.
                        case BaseWebService.NO_CONNECTION:
                            showToast(response.content);
                            break;

                        default:
                            break;
                    }
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Reads the "messages" array from response.content into tempDiscussionList and skips
         * entries the parser returns as null. A missing key throws, which skips the progress step
         * or the caching, depending on the caller.
         */
        private void parseData() throws JSONException {
            JSONArray jar1 = new JSONObject(response.content).getJSONArray("messages");
            for (int k = 0; k < jar1.length(); k++) {
                JSONObject jObj = jar1.getJSONObject(k);
                Discussion discussion = DataParseUtils.parseLoungeMessage(jObj);
                if (discussion != null)
                    tempDiscussionList.add(discussion);
            }
        }

        /**
         * Runs on the UI thread, once for the cached list and once for the server list. Example
         * first load: cache [a, b] is shown, then server [b, c] replaces it with [b, c]. A
         * pull-down instead adds the older entries and re-sorts.
         */
        public void runPostExecute() {
            if (tempDiscussionList != null && tempDiscussionList.size() > 0) {
                if (!isPulldown || isFirstLoad) {
                    if (discussionList != null)
                        discussionList.clear();
                }
                discussionList.addAll(tempDiscussionList);
                Collections.sort(discussionList, new CategoryComparator());
                discussionListAdapter.notifyDataSetChanged();

                // After older messages are merged, sorting places them at the top, so the list
                // jumps there; every other load scrolls to the newest message at the bottom.
                if (!isFirstLoad && isPulldown) {
                    discussionListView.setSelectionAfterHeaderView();
                    discussionListView.setSelection(0);
                } else
                    scrollMyListViewToBottom();

                no_data_tv.setVisibility(View.GONE);
            } else if (isFirstLoad || !isPulldown) {
                if (discussionList.size() == 0)
                    no_data_tv.setVisibility(View.VISIBLE);
            }
            // Ends the pull animation in every case, including for the first-load calls where no
            // pull is active.
            mPullToRefreshDiscussionListView.onRefreshComplete();
        }
    }

    /**
     * Posts postCommentText to the lounge, then appends the message returned by the server and
     * prepends it to the cache. A 403 reply is treated as the chat limit and turns off adding chat
     * for the lounge.
     */
    private class SendMessageDoInBackround extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObj;
        private WebResponse response, response1;
        private Discussion discussion;
        private Intent intent;
        private boolean retried;

        public SendMessageDoInBackround() {
        }


        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            // Starts as 400, so a failure before the post leaves runPostExecute without a message
            // and without a 403.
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
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/"
                        + getString(R.string.messages_url_post);

                JSONObject data = new JSONObject();
                // The body is {"content": text}; the text is read when the worker runs, not when
                // the send button was clicked.
                data.put("content", postCommentText);
                response = BaseWebService.getInstance().post(url, data.toString());
                switch (response.code) {

                    case 200:
                        // The server's reply supplies the shown message, including its id, owner
                        // and created date; a reply without "message" leaves discussion null, so
                        // nothing is added.
                        JSONObject jsonObject = new JSONObject(response.content);
                        if (jsonObject.has("message")) {
                            JSONObject jObj = jsonObject.getJSONObject("message");
                            discussion = DataParseUtils.parseLoungeMessage(jObj);
                        }
                        break;
                    // Nothing happens here on purpose; runPostExecute reacts to a 403 on the UI
                    // thread.
                    case 403:

                        break;
                    // Same re-login flow as the load task: one retry of the post after a
                    // successful login, a session reset on 401/403/404, and maintenance on 503.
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
                            if (PreferenceManager.isFBLogin(mActivity))
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            else
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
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
                            } else if (response1.code == 401 || response1.code == 403
                                    || response1.code == 404) {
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

                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Any other code shows the reply content as a toast.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A message is added only when a parsed reply with content exists. The cache update parses
         * the reply again and puts its message before the cached ones, the same as the socket
         * handler.
         */
        public void runPostExecute() {
            if (discussion != null && !TextUtils.isEmpty(discussion.getContent())) {
                discussionList.add(discussion);
                discussionListAdapter.notifyDataSetChanged();
                scrollMyListViewToBottom();
                no_data_tv.setVisibility(View.GONE);
                // update discussion to Cache
                String json = loadCommonJsonFile(mCacheFileName);
                try {
                    JSONObject json_new = new JSONObject(response.content);
                    if (json_new.has("message")) {
                        JSONObject data = json_new.getJSONObject("message");
                        JSONObject new_data = new JSONObject();
                        JSONArray array = new JSONArray();
                        array.put(data);
                        if (!TextUtils.isEmpty(json)) {
                            JSONObject messages = new JSONObject(json);
                            if (messages.has("messages")) {
                                JSONArray jsonArray = messages.getJSONArray("messages");
                                for (int i = 0; i < jsonArray.length(); i++)
                                    array.put(jsonArray.getJSONObject(i));
                            }
                        }
                        new_data.put("messages", array);
                        writeCommonJsonfile(mCacheFileName, new_data.toString());
                    }
                } catch (Exception e) {
                }
            } else if (response.code == 403) {
                showToast(R.string.chasse_discussion_limit_chat);
                loungeObject.setAllowAddChat(0);
                HuntDB.getInstance().update(loungeObject);
            }
        }
    }

    /**
     * Fetches the lounge details only to learn its tag, then joins the socket room in
     * onPostExecute when the fragment is attached and a tag was found.
     */
    private class GetLoungeTagInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private JSONObject jsonObj;
        private boolean retried;

        public GetLoungeTagInBackround() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded() && !TextUtils.isEmpty(loungeTag))
                attemptLogin();
            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                // Requests the lounge by loungeID, so it depends on loungeID already being set
                // when the task runs.
                String url = getString(R.string.lounges_url) + "/" + loungeID;
                response = BaseWebService.getInstance().get(url);
                // Only 200 and 401 are handled; any other code leaves loungeTag unset, and the
                // room is not joined.
                switch (response.code) {
                    case 200:
                        jsonObj = new JSONObject(response.content);
                        // A reply without a "lounge" object throws; the error is logged, and the
                        // tag stays unset.
                        JSONObject loungeJson = jsonObj.getJSONObject("lounge");
                        MesLounges lounge = DataParseUtils.parseLounges(loungeJson);
                        if (lounge != null)
                            loungeTag = lounge.getLoungeTag();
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
                            if (PreferenceManager.isFBLogin(mActivity))
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            else
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            // Unlike the other tasks, the login reply overwrites response itself,
                            // and the single retry then replaces it again with the lounge reply.
                            response = BaseWebService.getInstance().getWithoutSession(url);
                            if (response.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response.code == 200) {
                                if (!TextUtils.isEmpty(response.content)) {
                                    DataParseUtils.saveUserProfileData(response.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (response.code == 401 || response.code == 403
                                    || response.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else
                                showToast(response.content);
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * After the superclass handling, this fragment is popped so the live map underneath is shown.
     */
    @Override
    protected void callLiveMapFragment() {
        super.callLiveMapFragment();
        onBackPress();
    }

    /**
     * Pops this fragment, then stacks a LiveMurFragment for the same lounge, passing both the id
     * and the lounge object.
     */
    @Override
    protected void callLiveMurFragment() {
        super.callLiveMurFragment();
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeObject.getLoungeId());
        args.putParcelable("chasseObject", loungeObject);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        LiveMurFragment fg = new LiveMurFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "LiveMurFragment");
        ft.addToBackStack(null);
        ft.commit();
    }
}
