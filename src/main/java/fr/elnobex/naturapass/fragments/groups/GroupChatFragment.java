/*
 * Shows a group's chat: the first screen load fills the list from a per-group JSON cache, then
 * replaces it with the newest server messages, and a Socket.IO connection adds messages and
 * permission changes as they arrive. The message list, the cache file and the lock flag are shared
 * by the web tasks, the socket listeners and the adapter, which all run their UI work on the main
 * thread. Sending goes to the server when online and otherwise into the sync provider as a pending
 * publication. Each successful send, received message or delete also rewrites the cache, so the
 * next screen load starts from it.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.net.Uri;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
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
import java.util.UUID;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose socket listeners and AsyncTasks are inner classes, so they all read and write
 * this instance's fields directly; the adapter renders discussionList, which every other path
 * mutates before calling notifyDataSetChanged.
 */
public class GroupChatFragment extends BaseFragment {

    private View rootView;
    private InputMethodManager imm;
    private ListView discussionListView;
    private PullToRefreshListView mPullToRefreshDiscussionListView;
    private DisplayImageOptions options;
    private DiscussionListAdapter discussionListAdapter;
    private SimpleDateFormat sdf;
    /**
     * Tag used to join the group's socket channel; it comes from groupObject, or from
     * GetLoungeTagInBackround when it is still empty once the socket is ready.
     */
    private String groupTag = null;
    private EditText comment_editext;
    private ImageButton envoyer_tv;
    /**
     * Text captured from the input on each send click; both the online task and the offline queue
     * read it afterwards, so it must be set before postMessage runs.
     */
    private String postCommentText = "";
    /**
     * Origin screen passed in the arguments; isFromDiscussion compares it with the discussion
     * screen names to decide how tab switches navigate.
     */
    private String from = "";
    /**
     * Staging list filled by parseData, either on the worker thread from the cache or on the UI
     * thread from the server reply, then merged into discussionList by runPostExecute.
     */
    private ArrayList<Discussion> tempDiscussionList = new ArrayList<>();
    /**
     * Messages shown by the adapter, kept sorted oldest first by CategoryComparator after each
     * load so the newest is the last row.
     */
    private ArrayList<Discussion> discussionList = new ArrayList<>();
    private ImageView ic_group_hangout;
    /**
     * Admin flag from the arguments; admins ignore change-allow socket events, so their input is
     * never locked by them.
     */
    private boolean isAdmin = false;
    /**
     * Name of this group's cache file, built from groupID once the group object is parsed; it
     * stays empty until then, so cache reads and writes before that use an empty name.
     */
    private String mCacheFileName = "";
    /**
     * Direction of the current pull gesture: true asks for older messages at an offset and appends
     * them, false reloads the newest page and replaces the list.
     */
    private boolean isPulldown = false;
    /**
     * Current user's id, read before the socket is set up so onNewMessage can skip messages the
     * user sent from this device.
     */
    private String currentUserID = "";
    /**
     * Set only when this fragment created its own socket; destroySocketIO disconnects just in that
     * case, leaving a socket shared by the activity connected.
     */
    private boolean isNeedToReleaseSocket = false;

    /**
     * Id of the first message in the list after the first full load, recorded once; onDetach
     * compares it with the first message at exit.
     */
    private String lastDiscussionID = "";

    /**
     * True when the user may not post; the send click checks it, and it is set from the group
     * object, a 403 on send or a change-allow event.
     */
    private boolean isLocked = false;
    /**
     * Socket taken from the activity when it has one, otherwise created here; null when the chat
     * URL could not be parsed, in which case no listeners are attached.
     */
    private Socket mSocket;
    /**
     * Registered nowhere in the shown code; connection errors are not handled.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };
    /**
     * Listener for group chat broadcasts; Socket.IO client callbacks arrive off the main thread,
     * so all list and view work is moved onto the UI thread.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The payload is expected as a JSON object at args[0]; another type would
                    // throw a ClassCastException inside the runnable.
                    JSONObject data = (JSONObject) args[0];
                    Logger.i("onNewMessage ", data.toString());
                    Discussion discussion = DataParseUtils.parseLoungeMessage(data);
                    // Messages owned by the current user are skipped, because a send from this
                    // screen already adds them to the list and cache; without the check they would
                    // appear twice.
                    if (discussion != null && !currentUserID.equalsIgnoreCase(discussion.getOwnerId())) {
                        discussionList.add(discussion);
                        discussionListAdapter.notifyDataSetChanged();
                        scrollMyListViewToBottom();

                        // Prepend the received message to the cached messages
                        String json = loadCommonJsonFile(mCacheFileName);
                        try {
                            JSONObject jsonObject = new JSONObject();
                            JSONArray array  = new JSONArray();

                            // The new message goes in first and the cached ones follow, so the
                            // cache keeps newest-first order while the list itself is sorted
                            // oldest-first.
                            array.put(data);

                            // An empty or missing cache simply yields a cache holding only this
                            // one message.
                            if (!TextUtils.isEmpty(json)) {
                                final JSONObject messages = new JSONObject(json);
                                if (messages.has("messages")) {
                                    JSONArray jsonArray = messages.getJSONArray("messages");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        array.put(jsonArray.getJSONObject(i));
                                    }
                                }
                            }
                            jsonObject.put("messages", array);
                            // Any JSON error is swallowed, leaving the cache unchanged while the
                            // message stays visible in the list.
                            writeCommonJsonfile(mCacheFileName, jsonObject.toString());
                        } catch (Exception e) {

                        }
                    }
                }
            });
        }
    };

    /**
     * Listener for permission changes of a group; each event carries the group id and four 0/1
     * flags, and only events for this group reach the UI.
     */
    private Emitter.Listener onGroupChangedEvent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                // getInt throws when any of the five keys is missing or not numeric, so a partial
                // event changes nothing and is only printed by the catch.
                Object data = args[0];
                System.out.println("npevent-group:change-allow " + data.toString());
                if (data instanceof JSONObject) {
                    final int allow_add_chat;
                    final int allow_show_chat;
                    final int allow_add;
                    final int allow_show;

                    JSONObject change = (JSONObject) data;
                    // Example: an event with id equal to groupID, allow_add_chat 0 and
                    // allow_show_chat 1 locks the input but keeps the screen open.
                    int id = change.getInt("id");
                    allow_add_chat = change.getInt("allow_add_chat");
                    allow_show_chat = change.getInt("allow_show_chat");
                    allow_add = change.getInt("allow_add");
                    allow_show = change.getInt("allow_show");

                    // The group object is updated on the socket thread, before the UI work is
                    // posted, so later reads of groupObject see the new flags.
                    if (id == groupID && !isAdmin) {
                        groupObject.setAllowAdd(allow_add);
                        groupObject.setAllowAddChat(allow_add_chat);
                        groupObject.setAllowshow(allow_show);
                        groupObject.setAllowshowChat(allow_show_chat);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A 0 disables the input and swaps in the disabled icons; any
                                // other value restores the normal hint and icons, so a group
                                // reopened for chat unlocks live.
                                if (allow_add_chat == 0) {
                                    isLocked = true;
                                    comment_editext.setHint(R.string.chasses_chat_hint_limit_chat);
                                    comment_editext.setEnabled(false);
                                    envoyer_tv.setImageResource(R.drawable.chasse_send_post_disabled);
                                    ic_group_hangout.setImageResource(R.drawable.ic_chasse_hangout_disabled);
                                } else {
                                    isLocked = false;
                                    comment_editext.setHint(R.string.chat_edit_text_hint);
                                    comment_editext.setEnabled(true);
                                    envoyer_tv.setImageResource(R.drawable.group_ic_send_post);
                                    ic_group_hangout.setImageResource(R.drawable.group_ic_hangout);
                                }

                                // Losing read access to the chat leaves this screen right away
                                // through onBackPress.
                                if (allow_show_chat == 0) {
                                    onBackPress();
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated and wired here, while the group data and socket are set up later in
        // onViewCreated, which needs the views found by initialiseDiscussionView.
        rootView = inflater.inflate(R.layout.group_chat_layout, container, false);
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Formatter used only for the pull-to-refresh "last updated" label, in day-month-year with
        // a 12-hour clock and AM/PM marker.
        sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
        // Avatar options: every loading, empty and failed state shows the round placeholder,
        // images are made round, subsampled by powers of two and decoded as RGB_565 to halve
        // memory per pixel compared with ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle)
                .displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true).cacheInMemory(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Must run before the listeners below, since it assigns mPullToRefreshDiscussionListView,
        // envoyer_tv, comment_editext and the adapter they use.
        initialiseDiscussionView();
        // Both pull directions share refreshView; the flag set first tells
        // GetDiscussionDoInBackround whether to fetch an older page or the newest one.
        mPullToRefreshDiscussionListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Pulling down fetches older messages, appended at an offset equal to the
                        // current list size.
                        isPulldown = true;
                        refreshView(refreshView);
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Pulling up reloads the newest page from offset 0 and replaces the list.
                        isPulldown = false;
                        refreshView(refreshView);
                    }

                    public void refreshView(PullToRefreshBase<ListView> refreshView) {
                        // The label shows when the refresh started, not when the data arrived.
                        String label = sdf.format(new Date());
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                                label);
                        // Refreshes run with isFirstLoad false, so they skip the cache and the
                        // progress dialog; offline, the spinner is stopped at once so it doesn't
                        // hang.
                        if (InternetConnection.isConnected(mActivity)) {
                            new GetDiscussionDoInBackround(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            refreshView.onRefreshComplete();
                            showToastNoNetwork();
                        }
                    }
                });
        // Empty text and a locked chat both make the click do nothing; the text is read here so
        // postMessage and the send task use the value at click time.
        envoyer_tv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postCommentText = comment_editext.getText().toString();
                // Example: with isLocked true, typed text stays in the box and nothing is sent or
                // queued.
                if (!TextUtils.isEmpty(postCommentText) && !isLocked) {
                    postMessage();
                }
            }
        });
        comment_editext
                .setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        comment_editext.setCursorVisible(true);
                        comment_editext.requestFocus();
                    }
                });
        // Touch and click both show the cursor and take focus, since a touch alone may not deliver
        // a click to the field.
        comment_editext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
                // Returning false lets the EditText handle the touch itself, so cursor placement
                // and the keyboard keep working.
                return false;
            }
        });
        // Header setup is done through BaseFragment with the inflated root before the view is
        // returned.
        setupViews(rootView, true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments no group is parsed and loadData is never called; the header and socket
        // are still set up below.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            from = getArguments().getString("from");
            // parseArguments reports the group as JSON through the listener; only onCompleted
            // loads data, so a failure leaves the list empty.
            parseArguments(1, new GetObjectListener() {
                @Override
                public void onCompleted(String jsonobj) {
                    if (jsonobj != null)
                        parseObject(1, jsonobj);
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        groupTag = groupObject.getGroupTag();
                        // The cache file name is formatted from the group_chat_cache_file resource
                        // with groupID, giving each group its own cache.
                        mCacheFileName = getString(R.string.group_chat_cache_file, groupID);

                        // Input is locked only for a non-admin who may view the chat but not write
                        // to it; admins and users without view rights keep the default unlocked
                        // input.
                        if (groupObject != null && (groupObject.getIsAdmin() == 1 || groupObject.getAllowshowChat() == 1)) {
                            if (groupObject.getAllowAddChat() == 0 && groupObject.getIsAdmin() == 0) {
                                isLocked = true;
                                comment_editext.setHint(R.string.chasses_chat_hint_limit_chat);
                                comment_editext.setEnabled(false);
                                envoyer_tv.setImageResource(R.drawable.chasse_send_post_disabled);
                                ic_group_hangout.setImageResource(R.drawable.ic_chasse_hangout_disabled);
                            }
                        }
                    }
                    // Loading starts after groupID and mCacheFileName are set, since both the
                    // cache read and the server URL depend on them.
                    loadData();
                }

                @Override
                public void onFailed(String error) {

                }
            });

        }

        // Marks the chat tab as active in the in-group header bar.
        handleInsideGroupHeaderBar(rootView);
        setActiveInsideGroupBar(3);

        // Read before initSocketIO so the onNewMessage owner filter has the id when the first
        // broadcast arrives.
        currentUserID = PreferenceManager.getUserId(mActivity);
        // If groupTag is still empty here, initSocketIO falls back to fetching the group to learn
        // its tag before joining.
        initSocketIO();
    }

    /**
     * Sends the captured text: online through SendMessageDoInBackround, offline by queuing a
     * pending publication and showing the message locally at once.
     */
    public void postMessage() {
        // Connectivity is checked once here; a connection lost during the request shows up as an
        // error response in the task, not as an offline queue entry.
        if (InternetConnection.isConnected(mActivity)) {
            new SendMessageDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Offline: queue the message for sync and show it locally
            showToast(R.string.send_message_without_network);
            // The input is cleared at once offline, while online it is cleared only after a 200
            // from the server.
            comment_editext.setText("");
            PendingPublication pendingPublication = new PendingPublication();
            // A random UUID identifies the queued publication in the provider and is also stored
            // as the cache entry's guid, since no server id exists yet.
            String identifer = UUID.randomUUID().toString();
            pendingPublication.setId(identifer);
            // The queued content is emoji-encoded, matching what the online send posts, while the
            // local list below shows the raw text.
            pendingPublication.setContent(EmojiTextUtils.encodeEmoji(postCommentText));
            pendingPublication.setType("GROUP_CHAT_MESSAGE_TYPE");
            pendingPublication.setCreatedTime(DateUtils.getCurrentFrDateTime());
            pendingPublication.setPublicationGroup(groupID + "");
            // The message is queued before it is shown, so a failed insert is only printed and the
            // local list entry still appears.
            savePendingMessage(pendingPublication);
            Discussion discussion = new Discussion();
            // This Discussion has no message id, so the delete button on its row sends a request
            // built with an empty id.
            discussion.setContent(postCommentText);
            discussion.setOwnerId(PreferenceManager.getUserId(mActivity));
            discussion.setCreated(pendingPublication.getCreatedTime());
            discussion.setOwnerId(PreferenceManager.getUserId(mActivity));
            discussion.setOwnerFullName(PreferenceManager.getFirstName(getActivity()) + " "
                    + PreferenceManager.getLastName(getActivity()));
            discussion.setOwnerUserTag(PreferenceManager.getUsertag(getActivity()));
            discussion.setOwnerProfilePicture(PreferenceManager.getProfilePhoto(mActivity));
            // Added at the end without sorting; its creation time is the current one, so it
            // already belongs after older messages.
            discussionList.add(discussion);
            discussionListAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();

            // The cache entry mirrors the server message shape (content, created, guid and an
            // owner object) so DataParseUtils.parseLoungeMessage can read it on the next load.
            String json = loadCommonJsonFile(mCacheFileName);
            try {
                JSONObject json_new = new JSONObject();

                JSONObject message = new JSONObject();
                message.put("content", discussion.getContent());
                message.put("created", discussion.getCreated());
                message.put("guid", identifer);

                JSONObject owner = new JSONObject();
                owner.put("id", discussion.getOwnerId());
                owner.put("usertag", discussion.getOwnerUserTag());
                owner.put("fullname", discussion.getOwnerFullName());
                owner.put("profilepicture", discussion.getOwnerProfilePicture());

                message.put("owner", owner);

                json_new.put("message", message);

                if (json_new.has("message")) {
                    JSONObject data = json_new.getJSONObject("message");
                    JSONObject new_data = new JSONObject();
                    JSONArray array  = new JSONArray();
                    // The new entry goes first and the old cached messages follow, keeping the
                    // cache newest-first like the other writers.
                    array.put(data);
                    if (!TextUtils.isEmpty(json)) {
                        final JSONObject messages = new JSONObject(json);
                        if (messages.has("messages")) {
                            JSONArray jsonArray = messages.getJSONArray("messages");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                array.put(jsonArray.getJSONObject(i));
                            }
                        }
                    }
                    new_data.put("messages", array);
                    // Rewriting the cache keeps the offline message visible when the screen is
                    // reopened before sync finishes.
                    writeCommonJsonfile(mCacheFileName, new_data.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The socket is released when the view goes away, so events can no longer reach views that no
     * longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroySocketIO();
    }

    /**
     * Finds the views and attaches the adapter; it must run before any code that uses those
     * fields, and onCreateView calls it first.
     */
    public void initialiseDiscussionView() {
        mPullToRefreshDiscussionListView = (PullToRefreshListView) rootView
                .findViewById(R.id.discussionListView);
        envoyer_tv = (ImageButton) rootView.findViewById(R.id.envoyer_tv);
        comment_editext = (EditText) rootView
                .findViewById(R.id.comment_ediitext);
        ic_group_hangout = (ImageView) rootView.findViewById(R.id.ic_group_hangout);
        discussionListView = mPullToRefreshDiscussionListView
                .getRefreshableView();
        mPullToRefreshDiscussionListView.setShowIndicator(false);
        // BOTH enables pull down for older pages and pull up for reloading the newest page.
        mPullToRefreshDiscussionListView.setMode(PullToRefreshBase.Mode.BOTH);
        discussionListAdapter = new DiscussionListAdapter();
        discussionListView.setAdapter(discussionListAdapter);
    }

    /**
     * Starts the first load in either case, because GetDiscussionDoInBackround falls back to the
     * cache alone when it was built offline.
     */
    private void loadData() {
        // Online, the cache is shown first and then replaced by the server page; offline, only the
        // cache is shown and the toast explains why.
        if (InternetConnection.isConnected(mActivity)) {
            new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            showToastNoNetwork();
        }
    }


    /**
     * Prefers the activity's socket so one connection serves all screens; otherwise opens a
     * private one that this fragment must close itself.
     */
    public void initSocketIO() {
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                // The chat base URL comes from BaseWebService; a malformed URL throws
                // URISyntaxException, leaving mSocket null and the chat without live updates.
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                // The flag is set before connect so the private socket is disconnected on teardown
                // even if connecting never completes.
                isNeedToReleaseSocket = true;
                mSocket.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        // Listeners are added on both the shared and private socket, and destroySocketIO removes
        // exactly these two pairs.
        if (mSocket != null) {
            mSocket.on("npevent-group:message", onNewMessage);
            mSocket.on("npevent-group:change-allow", onGroupChangedEvent);
            Logger.i("initSocketIO  ", "groupTag = " + groupTag);
            // Joining needs the group tag; when it is missing it is fetched first and the join
            // happens in the task's onPostExecute.
            if (!TextUtils.isEmpty(groupTag)) {
                attemptLogin();
            } else {
                new GetLoungeTagInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Undoes initSocketIO: disconnects only a socket this fragment created and always detaches its
     * two listeners, so a shared socket stops calling into this fragment.
     */
    public void destroySocketIO() {
        if (mSocket != null) {
            if (isNeedToReleaseSocket) {
                mSocket.disconnect();
            }
            // Removing listeners by instance is why the listeners are fields: the same objects
            // passed to on must be passed to off.
            mSocket.off("npevent-group:message", onNewMessage);
            mSocket.off("npevent-group:change-allow", onGroupChangedEvent);
        }
    }

    /**
     * Emits the join event with the group tag; both callers ensure groupTag is non-empty first.
     */
    private void attemptLogin() {
        mSocket.emit("npevent-group:join", groupTag);
    }

    /**
     * Fetches the group by id on a worker thread to learn its tag, then joins the socket channel
     * with it.
     */
    private class GetLoungeTagInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private JSONObject jsonObj;

        public GetLoungeTagInBackround() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
        }

        /**
         * The request and parsing run off the main thread; groupTag is written there and read back
         * in onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The join is skipped if the fragment was detached meanwhile or the tag could not be
            // obtained.
            if (GroupChatFragment.this.isAdded() && !TextUtils.isEmpty(groupTag)) {
                attemptLogin();
            }
            super.onPostExecute(result);
        }

        /**
         * Only a 200 reply with a "group" object sets groupTag; every other code, and any parse
         * error, leaves it unchanged and is logged at most.
         */
        public void getWebserviceDetails() {
            try {
                // URL is the groupes_url resource plus "/" and the group id, relative to the web
                // service base.
                String url = getString(R.string.groupes_url) + "/" + groupID;
                response = BaseWebService.getInstance().get(url);
                // The switch handles only 200; other codes fall through silently, so no join
                // happens.
                switch (response.code) {
                    case 200:
                        jsonObj = new JSONObject(response.content);
                        JSONObject jsonObject = jsonObj.getJSONObject("group");
                        MesGroupItem groupItem = DataParseUtils.parseGroupItem(jsonObject);
                        if (groupItem != null) {
                            groupTag = groupItem.getGroupTag();
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Orders discussions by creation time, oldest first, which puts the newest message on the last
     * row where the list scrolls to.
     */
    public static class CategoryComparator implements Comparator<Discussion> {
        @Override
        public int compare(Discussion o1, Discussion o2) {
            try {
                String created1 = o1.getCreated();

                String created2 = o2.getCreated();

                // A new formatter per comparison avoids sharing formatter state between sorts; the
                // pattern expects a T between date and time and a zone offset at the end.
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ssZZZZ");

                Date date1 = sdf.parse(created1);

                Date date2 = sdf.parse(created2);

                // Negative when o1 is earlier, so after Collections.sort the earliest message sits
                // at index 0.
                return date1.compareTo(date2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // unparsable times are treated as equal and sorted last
            return (DateUtils.parseInputOrNull(o1.getCreated()) == null ? 1 : 0) - (DateUtils.parseInputOrNull(o2.getCreated()) == null ? 1 : 0);
        }
    }

    /**
     * Switching to the wall tab: when this chat wasn't opened from a discussion and a wall
     * fragment already exists, going back returns to it; otherwise a new wall fragment is stacked.
     */
    @Override
    protected void showMurTab() {
        super.showMurTab();
        GroupMurFragment currFrag = (GroupMurFragment) mActivity
                .getSupportFragmentManager().findFragmentByTag(
                        "GroupMurFragment");
        // Example: opened from the discussion list, from matches, so a fresh GroupMurFragment is
        // always added even if one exists.
        if (!isFromDiscussion() && currFrag != null) {
            onBackPress();
        } else {
            // The wall receives the same group, admin flag and group object, with from set to this
            // fragment's name so it can tell where it was opened from.
            Bundle args = new Bundle();
            args.putInt("groupID", groupID);
            args.putString("from", "GroupChatFragment");
            args.putBoolean("isAdmin", isAdmin);
            args.putParcelable("groupObject", groupObject);
            FragmentTransaction ft = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            GroupMurFragment fg = new GroupMurFragment();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, "GroupMurFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Switching to the map tab; outside the discussion flow this screen is popped first, and the
     * map fragment is then added on top.
     */
    @Override
    protected void showCarteTab() {
        // Unlike showMurTab, the pop does not end the method, so a new map fragment is added in
        // both cases.
        if (!isFromDiscussion()) {
            onBackPress();
        }
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupSettings");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        GroupMapFragment currFrag = (GroupMapFragment) mActivity
                .getSupportFragmentManager().findFragmentByTag(
                        "GroupMapFragment");
        // An existing map fragment releases its map instance before a second one is added on top.
        if (currFrag != null) {
            currFrag.clearMapInstance();
        }
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        GroupMapFragment fg = new GroupMapFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupMapFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the group settings over the content frame, popping this screen first when not in the
     * discussion flow.
     */
    @Override
    protected void showInsideGroupSetting() {
        if (!isFromDiscussion()) {
            onBackPress();
        }
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        // The total group count from BaseFragment is passed on for the settings screen.
        args.putInt("TotalGroup", TotalMyGroup);
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        GroupSettings fg = new GroupSettings();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the group agenda the same way as the settings, but names its back stack entry after
     * the agenda fragment.
     */
    @Override
    protected void showAgendaTab() {
        if (!isFromDiscussion()) {
            onBackPress();
        }
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        GroupAgendaFragment fg = new GroupAgendaFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupAgendaFragment");
        // A named back stack entry lets later code pop back to the agenda by that name.
        ft.addToBackStack("GroupAgendaFragment");
        ft.commit();
    }

    /**
     * Loads a page of messages: on a first load it shows the cache, then fetches up to 20 messages
     * from the server, and runPostExecute merges the result into the list.
     */
    private class GetDiscussionDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private Intent intent;
        private WebResponse response1;
        /**
         * True only for the first load from loadData; it enables the cache read, the progress
         * dialog, the cache write and the list replacement.
         */
        private boolean isFirstLoad = true;
        private boolean isLoadFromServer = true;

        /**
         * Connectivity is sampled when the task is built, so a task created offline never contacts
         * the server even if the network returns before it runs.
         */
        public GetDiscussionDoInBackround(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
            isLoadFromServer = true;
            if (!InternetConnection.isConnected(mActivity)) {
                isLoadFromServer = false;
            }
        }

        /**
         * Runs on the main thread before the background work, so the staging list is empty when
         * parsing starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tempDiscussionList.clear();
            // Only the first load shows the dialog; pull refreshes rely on the pull indicator
            // instead.
            if (isFirstLoad)
                showProgressDialog(true);
            response = new WebResponse();
            // Starting at 400 means a task that neither found a cache nor got a reply is treated
            // as failed in onPostExecute.
            response.code = 400;

        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        /**
         * Server results are parsed here on the main thread; the cache, if any, was already shown
         * through onProgressUpdate.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (GroupChatFragment.this.isAdded()) {
                // isLoadFromServer guards against parsing a second time: offline, response still
                // holds the cache with code 200, and parsing it again would add every cached
                // message twice.
                if (isLoadFromServer && response.code == 200 && !TextUtils.isEmpty(response.content)) {
                    try {
                        parseData();
                    } catch (JSONException e) {
                        Logger.e(getClass().getName(), "", e);
                    }
                }
                // runPostExecute runs even when nothing was parsed, so the pull indicator always
                // completes.
                runPostExecute();
                showProgressDialog(false);
            }
            super.onPostExecute(result);
        }

        /**
         * Shows the cached messages while the server request is still pending.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (GroupChatFragment.this.isAdded()) {
                runPostExecute();
                // The dialog is hidden once cached messages exist; with an empty cache it stays
                // until onPostExecute.
                if (discussionList.size() > 0) {
                    showProgressDialog(false);
                }
                // Clearing here keeps the cached items from being merged again together with the
                // server page in onPostExecute.
                tempDiscussionList.clear();
            }
        }

        public void getWebserviceDetails() {
            // On first load, show the cached messages before querying the server
            try {
                // Example: a cache with 30 messages is parsed on the worker thread, code is set to
                // 200, and publishProgress lets the main thread show those 30 at once.
                if (isFirstLoad) {
                    response.content = loadCommonJsonFile(mCacheFileName);
                    if (!TextUtils.isEmpty(response.content)) {
                        response.code = 200;
                        parseData();
                        // publishProgress is called only when the cache had content, so an empty
                        // cache shows nothing until the server replies.
                        publishProgress();
                    }
                }
            } catch (Exception ignored) {

            }
            try {
                // Offline tasks stop here, keeping only what the cache gave.
                if (isLoadFromServer) {
                    String url = "v2/" + getString(R.string.groupes_url) + "/"
                            + groupID + "/"
                            + getString(R.string.messages_url_get)
                            + "/offset?";
                    // Example: after a pull down with 35 messages shown, the query asks for limit
                    // 20 at offset 35, the next older page; every other case asks for offset 0.
                    if (!isFirstLoad && isPulldown) {
                        url = url + "limit=20&offset=" + discussionList.size();
                    } else {
                        url = url + "limit=20&offset=" + 0;
                    }
                    response = BaseWebService.getInstance().get(url);
                    switch (response.code) {
                        case 200:
                            if (!TextUtils.isEmpty(response.content)) {
                                // Reading the "messages" array checks the reply's shape; a reply
                                // without it throws, is logged, and is not written to the cache.
                                new JSONObject(response.content).getJSONArray("messages");
                                if (isLoadFromServer) {
                                    if (isFirstLoad) {
                                        // Only the first load overwrites the cache with the server
                                        // page, so pages fetched by later refreshes do not replace
                                        // it.
                                        writeCommonJsonfile(mCacheFileName, response.content);
                                    }
                                }
                            }
                            break;
                        // A 503 ends the current activity and starts the maintenance screen in a
                        // new task that replaces the existing one.
                        case 503:
                            mActivity.finish();
                            intent = new Intent(mActivity,
                                    MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;

                        // A 401 means the session expired: without saved login the session is
                        // cleared and the user logged out, otherwise the stored credentials are
                        // used to log in again.
                        case 401:

                            // deConnect is posted to the main thread because this code runs in
                            // doInBackground.
                            if (!PreferenceManager.isSaveLogin(mActivity)) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });

                            } else {

                                // The login request is built from stored values as query
                                // parameters: the Facebook id or the email and password, plus
                                // device type, device token and device name.
                                String url1;
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    url1 = getString(R.string.getUserFacebookLoginAction_url)
                                            + "facebookid="
                                            + PreferenceManager
                                            .getFBUserId(mActivity)
                                            + "&device="
                                            + getString(R.string.android)
                                            + "&identifier="
                                            + PreferenceManager
                                            .getDeviceToken(mActivity)
                                            + "&authorized=1"
                                            + "&name="
                                            + PreferenceManager
                                            .getDeviceName(mActivity);
                                    response1 = BaseWebService.getInstance().getWithoutSession(url1);
                                } else {
                                    // Only the email is URI-encoded; the other values are appended
                                    // as stored.
                                    url1 = getString(R.string.login_url)
                                            + "email="
                                            + Uri.encode(PreferenceManager
                                            .getLoginUserName(mActivity))
                                            + "&password="
                                            + PreferenceManager
                                            .getLoginPassword(mActivity)
                                            + "&device="
                                            + getString(R.string.android)
                                            + "&identifier="
                                            + PreferenceManager
                                            .getDeviceToken(mActivity)
                                            + "&authorized=1"
                                            + "&name="
                                            + PreferenceManager
                                            .getDeviceName(mActivity);
                                    response1 = BaseWebService.getInstance().getWithoutSession(url1);
                                }
                                // The re-login reply is sorted as maintenance, success, rejected
                                // credentials, or another error shown as a toast.
                                if (response1.code == 503) {
                                    mActivity.finish();
                                    intent = new Intent(mActivity,
                                            MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (response1.code == 200) {
                                    if (!TextUtils.isEmpty(response1.content)) {
                                        DataParseUtils.saveUserProfileData(
                                                response1.content, mActivity);
                                        // After saving the new profile data the whole fetch runs
                                        // again from the start, including the cache step on a
                                        // first load.
                                        getWebserviceDetails();
                                    }
                                } else if (response1.code == 401
                                        || response1.code == 403
                                        || response1.code == 404) {
                                    // A rejected re-login (401, 403 or 404) clears the session and
                                    // logs the user out, as when login was not saved.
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
                        // With no connection, the service's message in the reply content is shown
                        // as a toast.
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
         * Turns response.content into Discussions appended to tempDiscussionList; entries the
         * parser returns as null are skipped, and a missing "messages" array throws to the caller.
         */
        private void parseData() throws JSONException {
            JSONArray messagesArray = new JSONObject(response.content)
                    .getJSONArray("messages");
            for (int k = 0; k < messagesArray.length(); k++) {
                JSONObject jObj = messagesArray.getJSONObject(k);
                Discussion discussion = DataParseUtils.parseLoungeMessage(jObj);
                if (discussion != null) tempDiscussionList.add(discussion);
            }
        }

        /**
         * Merges the staged page into the list, sorts it, and positions the list: at the top after
         * loading older messages, at the bottom otherwise.
         */
        public void runPostExecute() {
            if (tempDiscussionList != null && tempDiscussionList.size() > 0) {
                // Example: a pull up or a first load replaces the list with the new page, while a
                // later pull down keeps the 35 shown and adds 20 more, 55 in total.
                if (!isPulldown || isFirstLoad) {
                    if (discussionList != null) discussionList.clear();
                }
                discussionList.addAll(tempDiscussionList);
                // Sorting after every merge puts older pages and out-of-order cache entries in
                // time order.
                Collections.sort(discussionList, new CategoryComparator());
                discussionListAdapter.notifyDataSetChanged();
                // After loading older messages the view jumps to the first row, where they now
                // appear.
                if (isPulldown && !isFirstLoad) {
                    discussionListView.setSelectionAfterHeaderView();
                    discussionListView.setSelection(0);
                } else {
                    scrollMyListViewToBottom();
                    // Recorded once per fragment: the id of the oldest loaded message after the
                    // first replacing load.
                    if (TextUtils.isEmpty(lastDiscussionID)) {
                        lastDiscussionID = discussionList.get(0).getMessageId();
                    }
                }
            } else if (isPulldown) {
                if (isFirstLoad) {

                }
            }
            // Completes the pull indicator whether or not anything was loaded.
            mPullToRefreshDiscussionListView.onRefreshComplete();
        }

    }

    /**
     * Posts the captured text to the group's messages endpoint and, on success, shows the returned
     * message and prepends it to the cache.
     */
    private class SendMessageDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private WebResponse response1;
        private Intent intent;
        private Discussion discussion;
        private JSONObject jsonObj;

        public SendMessageDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            // The dialog covers the whole send, preventing a second send before the reply.
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        /**
         * No UI update happens if the fragment was detached while the request ran.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (GroupChatFragment.this.isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        /**
         * Builds the request body from postCommentText at run time; the session, maintenance and
         * re-login handling follows the same pattern as the message fetch.
         */
        public void getWebserviceDetails() {
            try {
                String url = "v2/" + getString(R.string.groupes_url) + "/"
                        + groupID + "/"
                        + getString(R.string.messages_url_post);
                JSONObject data = new JSONObject();
                // Content is emoji-encoded before sending, and the creation time is the device's
                // current time from DateUtils.
                data.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
                data.put("create_time", DateUtils.getCurrentFrDateTime());
                response = BaseWebService.getInstance().post(url, data.toString());
                switch (response.code) {
                    // The displayed message is the server's copy parsed from "message"; if that
                    // key is missing, discussion stays null and nothing is added to the list.
                    case 200:
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("message")) {
                            JSONObject jObj = jsonObj.getJSONObject("message");
                            this.discussion = DataParseUtils.parseLoungeMessage(jObj);
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity,
                                MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    // After a successful re-login the same post is sent again by the recursive
                    // call below.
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

                            String url1;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url1 = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager
                                        .getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager
                                        .getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name="
                                        + PreferenceManager
                                        .getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                url1 = getString(R.string.login_url)
                                        + "email="
                                        + Uri.encode(PreferenceManager
                                        .getLoginUserName(mActivity))
                                        + "&password="
                                        + PreferenceManager
                                        .getLoginPassword(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager
                                        .getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name="
                                        + PreferenceManager
                                        .getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity,
                                        MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(
                                            response1.content, mActivity);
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
                    // Any other code, 403 included, shows the reply content as a toast; the 403
                    // lock itself happens later in runPostExecute.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Runs on the main thread; the result is taken from response.code, which the background
         * step left as the post's reply.
         */
        public void runPostExecute() {
            if (response.code == 200) {
                comment_editext.setText("");
                // An empty content from the server is not shown, though the input was already
                // cleared.
                if (discussion != null && !TextUtils.isEmpty(discussion.getContent())) {
                    discussionList.add(discussion);
                    discussionListAdapter.notifyDataSetChanged();
                    scrollMyListViewToBottom();

                    // The cache entry is the server's own message object, so it carries the server
                    // id that deletions match on.
                    String json = loadCommonJsonFile(mCacheFileName);
                    try {
                        JSONObject json_new = new JSONObject(response.content);
                        if (json_new.has("message")) {
                            JSONObject data = json_new.getJSONObject("message");
                            JSONObject new_data = new JSONObject();
                            JSONArray array  = new JSONArray();
                            // The new message goes first, followed by the cached messages, keeping
                            // the cache newest-first.
                            array.put(data);
                            if (!TextUtils.isEmpty(json)) {
                                final JSONObject messages = new JSONObject(json);
                                if (messages.has("messages")) {
                                    JSONArray jsonArray = messages.getJSONArray("messages");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        array.put(jsonArray.getJSONObject(i));
                                    }
                                }
                            }
                            new_data.put("messages", array);
                            writeCommonJsonfile(mCacheFileName, new_data.toString());
                        }
                    } catch (Exception e) {

                    }
                }
            } else if (response.code == 403) {
                // Chat has been restricted for this user: lock the input
                showToast(R.string.chasse_discussion_limit_chat);
                isLocked = true;
                comment_editext.setText("");
                comment_editext.setHint(mActivity.getResources().getString(R.string.chasses_chat_hint_limit_chat));
                comment_editext.setEnabled(false);
                envoyer_tv.setImageResource(R.drawable.chasse_send_post_disabled);
                ic_group_hangout.setImageResource(R.drawable.ic_chasse_hangout_disabled);
                // The lock is also written to the stored group so other screens reading GroupDB
                // see chat posting disabled.
                MesGroupItem groupItem = GroupDB.getInstance().get(groupID);
                if (groupItem != null) {
                    groupItem.setAllowAddChat(0);
                    GroupDB.getInstance().update(groupItem);
                }
            }
        }

    }

    /**
     * Renders discussionList rows, each row holding both an own-message layout and another-user
     * layout and showing one of them.
     */
    public class DiscussionListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private DiscussionListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return discussionList.size();
        }

        /**
         * Returns the position itself, not the Discussion; callers needing the message read
         * discussionList directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Chooses the half of the row by comparing the owner id with the logged-in user id,
         * ignoring case.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder viewHolder;
            // New rows look up all views once and keep them in a ViewHolder tag, so recycled rows
            // skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.group_chat_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.user_name_tv = (TextView) convertView
                        .findViewById(R.id.name_tv);
                viewHolder.desc_tv = (TextView) convertView
                        .findViewById(R.id.desc_tv);
                viewHolder.prof_image = (ImageView) convertView
                        .findViewById(R.id.profile_image);
                viewHolder.time_tv = (TextView) convertView
                        .findViewById(R.id.time_tv);
                viewHolder.my_user_name_tv = (TextView) convertView
                        .findViewById(R.id.my_name_tv);
                viewHolder.my_desc_tv = (TextView) convertView
                        .findViewById(R.id.my_desc_tv);
                viewHolder.my_prof_image = (ImageView) convertView
                        .findViewById(R.id.my_profile_image);
                viewHolder.my_time_tv = (TextView) convertView
                        .findViewById(R.id.my_time_tv);
                viewHolder.friend_layout = (RelativeLayout) convertView
                        .findViewById(R.id.friend_layout);
                viewHolder.my_layout = (RelativeLayout) convertView
                        .findViewById(R.id.my_layout);
                viewHolder.rl_delete = (RelativeLayout) convertView
                        .findViewById(R.id.delete);
                // Typefaces are set only on new rows; recycled rows keep them.
                viewHolder.user_name_tv.setTypeface(helevita_regular);
                viewHolder.desc_tv.setTypeface(helevita_regular);
                viewHolder.time_tv.setTypeface(helevita_regular);
                viewHolder.my_user_name_tv.setTypeface(helevita_regular);
                viewHolder.my_desc_tv.setTypeface(helevita_regular);
                viewHolder.my_time_tv.setTypeface(helevita_regular);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The avatar URL is the image base URL plus the owner's picture path; only other
            // users' rows load it.
            final Discussion discussion = discussionList.get(position);
            String photoUrl = BaseWebService.getBaseImageUrl()
                    + discussion.getOwnerProfilePicture();
            // getOwnerId must be non-null for every message, since it is dereferenced before the
            // comparison.
            if (discussion.getOwnerId().equalsIgnoreCase(
                    PreferenceManager.getUserId(mActivity))) {
                viewHolder.my_layout.setVisibility(View.VISIBLE);
                viewHolder.friend_layout.setVisibility(View.GONE);
                try {
                    // Own messages may hold Java-style escapes, so they are unescaped; a malformed
                    // escape throws a RuntimeException and the raw content is shown instead.
                    viewHolder.my_desc_tv.setText(StringEscapeUtils.unescapeJava(discussion
                            .getContent()));
                } catch (RuntimeException e) {
                    viewHolder.my_desc_tv.setText(discussion.getContent());
                }
                try {
                    String createdDate = discussion.getCreated();
                    // Empty dates and the literal text "null" are skipped; parse failures hide the
                    // time view.
                    if (!TextUtils.isEmpty(createdDate)
                            && !createdDate.equals("null")) {
                        Date parsedDate = DateUtils.sdf_input.parse(createdDate);
                        createdDate = DateUtils.sdf_output.format(parsedDate);
                        viewHolder.my_time_tv.setText(createdDate);
                        viewHolder.my_time_tv.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    viewHolder.my_time_tv.setVisibility(View.GONE);
                }
                // Each own row gets a delete handler bound to its current Discussion, replacing
                // the handler from any earlier use of the recycled view.
                viewHolder.rl_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonMethods.showConfirmMessage(mActivity, 0, mActivity.getString(R.string.dis_delete_message), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The connection is checked when the confirm button is pressed,
                                // not when the dialog opens.
                                if (ConnectivityUtils.isConnected(mActivity)) {
                                    new DeleteMyChatMessageInBackground(discussion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        });
                    }
                });
            } else {
                viewHolder.my_layout.setVisibility(View.GONE);
                viewHolder.friend_layout.setVisibility(View.VISIBLE);
                // Other users' content is shown as received, without the unescaping used for own
                // messages.
                viewHolder.desc_tv.setText(discussion.getContent());
                // The image loader applies the round-avatar options and shows the placeholder
                // while loading, for empty URLs and on failure.
                imageLoader.displayImage(photoUrl,
                        viewHolder.prof_image, options);
                if (!TextUtils.isEmpty(discussion.getOwnerFullName())
                        && !discussion.getOwnerFullName().equals("null")) {
                    viewHolder.user_name_tv.setText(discussion.getOwnerFullName());
                } else {
                    viewHolder.user_name_tv.setText("");
                }
                try {
                    String createdDate = discussion.getCreated();
                    if (!TextUtils.isEmpty(createdDate)
                            && !createdDate.equals("null")) {
                        Date parsedDate = DateUtils.sdf_input.parse(createdDate);
                        createdDate = DateUtils.sdf_output.format(parsedDate);
                        viewHolder.time_tv.setText(createdDate);
                        viewHolder.time_tv.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    viewHolder.time_tv.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Holds both halves' views for one row; the my_ fields belong to the own-message layout.
         */
        class ViewHolder {
            TextView user_name_tv, desc_tv, time_tv, my_user_name_tv, my_desc_tv, my_time_tv;
            ImageView prof_image, my_prof_image;
            RelativeLayout friend_layout, my_layout, rl_delete;
        }
    }

    /**
     * Moves the selection to the last row, the newest message in the sorted list.
     */
    private void scrollMyListViewToBottom() {
        // Posting defers the jump until the list has processed the latest notifyDataSetChanged, so
        // the count includes rows just added.
        discussionListView.post(new Runnable() {
            @Override
            public void run() {
                discussionListView.setSelection(discussionListAdapter.getCount() - 1);
            }
        });
    }

    /**
     * True when this chat was opened from a discussion screen; tab switches then skip popping this
     * fragment.
     */
    private boolean isFromDiscussion() {
        return from.equals("DiscussionFragment")
                || from.equals("DiscussionDetailFragment");
    }

    /**
     * Queues an offline message as a row in the publication content provider and asks the sync
     * adapter to run for the user's account.
     */
    public void savePendingMessage(PendingPublication post) {
        try {
            Logger.d(" savePendingMessage ",
                    "save Pending message start");

            ContentResolver contentResolver = mActivity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("entry_id",
                    post.getId());
            values.put("content",
                    post.getContent());
            values.put("chasses", post.getPublicationChasse());
            values.put("publicationGroup", post.getPublicationGroup());
            values.put("mediaType", post.getType());
            values.put("accountName", PreferenceManager.getEmail(mActivity));
            values.put("createdTime", post.getCreatedTime());

            // The row stores the publication id, content, group, type, account email and creation
            // time; a failed insert or sync trigger is only printed.
            contentResolver.insert(PublishcationEntry.Entry.CONTENT_URI, values);
            // The sync is requested for the account named by the stored email, the same value
            // saved in accountName.
            SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On exit, flags "conversion_updated" in preferences based on the first message compared with
     * lastDiscussionID.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Example: when the first message's id still equals the one recorded at load, the flag is
        // saved as true; when the list is empty, the flag is saved only if an id had been
        // recorded.
        if (discussionList.size() > 0) {
            Discussion last = discussionList.get(0);
            if (TextUtils.equals(last.getMessageId(), lastDiscussionID)) {
                PreferenceUtils.saveBoolean("conversion_updated", true, mActivity);
            }
        } else if (!TextUtils.isEmpty(lastDiscussionID)) {
            PreferenceUtils.saveBoolean("conversion_updated", true, mActivity);
        }

    }

    /**
     * Deletes one of the user's own messages on the server, then removes it from the list and the
     * cache.
     */
    private class DeleteMyChatMessageInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private Discussion mDiscussion;

        public DeleteMyChatMessageInBackground(Discussion mDiscussion) {
            this.mDiscussion = mDiscussion;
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
            if (GroupChatFragment.this.isAdded()) {
                showProgressDialog(false);
                // Only a 200 removes the message; other codes were already reported by a toast in
                // the background step.
                if (response.code == 200) {
                    // Removal uses the same Discussion object bound to the row, so the row that
                    // was tapped disappears.
                    discussionList.remove(mDiscussion);
                    discussionListAdapter.notifyDataSetChanged();

                    // Remove the deleted message from the cache
                    try {

                        final String content = loadCommonJsonFile(mCacheFileName);
                        if (!TextUtils.isEmpty(content)) {
                            final JSONObject jsonObj = new JSONObject(content);
                            final JSONArray array = jsonObj.getJSONArray("messages");
                            JSONArray newArray = new JSONArray();
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsObject = array.getJSONObject(i);
                                    // Cache entries are matched on their "id" field against the
                                    // message id, ignoring case; entries without an id read as an
                                    // empty string and are kept.
                                    if (!jsObject.optString("id").equalsIgnoreCase(mDiscussion.getMessageId())) {
                                        newArray.put(jsObject);
                                    }
                                }

                                // The filtered array replaces "messages" in the same object,
                                // keeping any other keys of the cached reply.
                                jsonObj.put("messages", newArray);
                                writeCommonJsonfile(mCacheFileName, jsonObj.toString());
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
                // The message id is placed in the path segment after groups, and the request uses
                // the DELETE method.
                String queryUrl = "v2/groups/" + mDiscussion.getMessageId() + "/message";
                response = BaseWebService.getInstance().delete(queryUrl);
                switch (response.code) {

                    case 200:
                        break;

                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    // Any other reply shows its content as a toast, or the common request error
                    // text when the content is empty.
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
