/*
 * Displays and posts the chat messages of one hunt lounge. Messages load first from a per-lounge
 * JSON cache file and then from the server in pages of 20. They are merged into discussionList,
 * sorted by creation time, and drawn by DiscussionListAdapter as either the user's own bubbles or
 * other users' bubbles. When online, a message is sent through SendMessageDoInBackround; when
 * offline, it is queued in a content provider for sync and shown locally. Sends, live socket
 * messages and deletions all rewrite the cache file's "messages" array. A Socket.IO connection
 * joins the lounge room, appends other users' messages, and locks or unlocks the input when chat
 * permissions change.
 */
package fr.elnobex.naturapass.fragments.chasses;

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
import android.support.v4.content.ContextCompat;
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
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.HuntDB;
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

public class ChasseDiscussionFragment extends BaseFragment{

	private View rootView;
	private ImageView ic_chasse_hangout;
	private DisplayImageOptions options;

	private ListView discussionListView;
	private DiscussionListAdapter discussionListAdapter;
	private ImageButton btn_messenger_send;
	private EditText comment_editext;
	private SimpleDateFormat sdf;
	private PullToRefreshListView mPullToRefreshDiscussionListView;
	private TextView no_data_tv;
	/**
	 * When true the send button does nothing. It is set from HuntDB on open, by a change-allow
	 * socket event, or after a 403 on send, and only a change-allow event that allows chat clears
	 * it.
	 */
	private boolean isLocked = false;
	/**
	 * Room value sent with the socket join event. It is taken from loungeObject in the arguments
	 * callback or, if still empty when the socket starts, fetched by GetLoungeTagInBackround.
	 */
	private  String loungeTag = null;

	private InputMethodManager imm ; 
	/**
	 * Text captured at click time. The send task and the offline path both read it later, so it
	 * still holds the message after the input box is cleared.
	 */
	private String postCommentText="";

	private String from="";

	private ArrayList<Discussion> discussionList = new ArrayList<Discussion>();
	private boolean isAdmin = false;
	/**
	 * Built from loungeID once the arguments are parsed; every cache read and write in this class
	 * goes through this name.
	 */
	private String mCacheFileName = "";
	/**
	 * Set by the refresh listener before each refresh task. GetDiscussionDoInBackround reads it to
	 * choose the server offset and to decide whether new rows replace the list or are added to it.
	 */
	private boolean isPulldown = false;

	private String currentUserID = "";
	/**
	 * Socket IO
	 */
	private Socket mSocket;
	/**
	 * True only when this fragment created its own socket, in which case it also connects and
	 * later disconnects it. A socket borrowed from the activity is not disconnected here; it only
	 * loses this fragment's two listeners.
	 */
	private boolean isNeedToReleaseSocket = false;

	/**
	 * Id of the first list entry, recorded once after the first load that scrolls to the bottom;
	 * onDetach compares the first entry against it.
	 */
	private String lastDiscussionID = "";
	/**
	 * Id of the last socket message appended, so a second delivery of that same message in a row
	 * is dropped.
	 */
	private String mLastMessageId = "";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView =inflater.inflate(R.layout.chasse_discussion_layout, container, false);

		ic_chasse_hangout = (ImageView) rootView.findViewById(R.id.ic_chasse_hangout);
		imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Used only for the pull-to-refresh "last updated" label; "hh" together with "a" gives a
		// 12-hour clock with an AM/PM marker.
		sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
		// Avatar options for other users' messages. The circle placeholder covers loading, an
		// empty URL and failure, and RoundedBitmapDisplayer(90) rounds the corners with a 90-pixel
		// radius.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar_circle)
		.showImageForEmptyUri(R.drawable.avatar_circle)
		.showImageOnFail(R.drawable.avatar_circle)
		.displayer(new RoundedBitmapDisplayer(90))
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();	

		// Must run before the listeners below are attached, because it looks up the list, send
		// button and input box they use.
		initialiseDiscussionView();
		// Both pull directions start a non-first-load fetch. Only isPulldown differs, and it
		// decides the page offset and whether the new rows replace the list or join it.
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

			public void refreshView(final PullToRefreshBase<ListView> refreshView)
			{
				String label = sdf.format(new Date());
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (InternetConnection.isConnected(mActivity)) {
					new GetDiscussionDoInBackround(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					refreshView.onRefreshComplete();
					showToastNoNetwork();
				}
			}
		});
		btn_messenger_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postCommentText = comment_editext.getText().toString();
				// Empty input or a locked chat leaves the click without effect and keeps the text
				// in the box.
				if(!TextUtils.isEmpty(postCommentText)){
					if(!isLocked)
					{
						postMessage();
					}
				}
			}
		});
		comment_editext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				comment_editext.setCursorVisible(true);
				comment_editext.requestFocus();
			}
		});

		// Returning false lets the EditText still handle the touch itself, so cursor placement and
		// the keyboard behave as usual.
		comment_editext.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				comment_editext.setCursorVisible(true);
				comment_editext.requestFocus();
				return false;
			}
		});
		setupViews(rootView,true);

		return rootView;
	} 

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Without arguments loadData is never called, so the list stays empty.
		if(getArguments() != null){
			isAdmin = getArguments().getBoolean("isAdmin");
			from = getArguments().getString("from");
			// The lounge data arrives in this callback, so the cache name, room tag, lock state
			// and first load all wait for it.
			super.parseArguments(0,new GetObjectListener() {
				@Override
				public void onCompleted(String jsonobj) {
					if (jsonobj != null) {
						parseObject(0, jsonobj);
					}
					if (loungeObject != null) {
						loungeID = loungeObject.getLoungeId();
						loungeTag = loungeObject.getLoungeTag();
						mCacheFileName = getString(R.string.chasse_chat_cache_file, loungeID);
						MesLounges huntObject = HuntDB.getInstance().get(loungeID);
						// Non-admins of a lounge whose stored flag forbids adding chat start
						// locked: the input is disabled and both icons switch to their disabled
						// images.
						if (huntObject != null && huntObject.getIsAdmin() == 0 && huntObject.getAllowAddChat() == 0) {
							isLocked = true;
							comment_editext.setHint(R.string.chasses_chat_hint_limit_chat);
							comment_editext.setEnabled(false);
							btn_messenger_send.setImageResource(R.drawable.chasse_send_post_disabled);
							ic_chasse_hangout.setImageResource(R.drawable.ic_chasse_hangout_disabled);
						}
					}
					loadData();
				}
				@Override
				public void onFailed(String message) {
					
				}
			});
		}
		// The header uses the parsed lounge's id when there is one, otherwise loungeID directly.
		if (loungeObject != null) {
			handleInsideChasseHeaderBar(rootView, isAdmin,
					loungeObject.getLoungeId());
		} else {
			handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
		}
		// Marks the chat tab as active and every other tab as inactive, in both icon and text
		// colour.
		ic_chasse_mur.setImageResource(R.drawable.ic_chasse_mur_inactive);
		ic_chasse_map.setImageResource(R.drawable.ic_chasse_map_inactive);
		ic_chasse_chat.setImageResource(R.drawable.ic_chasse_chat_active);
		ic_chasse_member.setImageResource(R.drawable.ic_chasse_member_inactive);
		ic_chasse_info.setImageResource(R.drawable.ic_non_admin_info_inactive);
		ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);

		currentUserID = PreferenceManager.getUserId(mActivity);

		tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
		tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		// Runs after parseArguments, so loungeTag may already be set; if it is not, initSocketIO
		// fetches it before joining.
		initSocketIO(); 
	}

	/**
	 * Online, the post goes to the server and the list updates when the reply arrives. Offline,
	 * the message is queued for sync under a fresh UUID with the time from
	 * DateUtils.getCurrentFrDateTime. It is shown at once as the user's own bubble and written to
	 * the front of the cache, so it still appears if the screen is reopened before sync.
	 */
	public void postMessage() {
		if (InternetConnection.isConnected(mActivity)) {
			new SendMessageDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showToast(R.string.send_message_without_network);
			comment_editext.setText("");

			PendingPublication pendingPublication = new PendingPublication();
			String identifer = UUID.randomUUID().toString();
			pendingPublication.setId(identifer);
			// The queued content is emoji-encoded, while the local bubble keeps the raw text.
			pendingPublication.setContent(EmojiTextUtils.encodeEmoji(postCommentText));
			pendingPublication.setType("CHAT_MESSAGE_TYPE");
			pendingPublication.setCreatedTime(DateUtils.getCurrentFrDateTime());
			pendingPublication.setPublicationChasse(""+loungeID);

			savePendingMessage(pendingPublication);

			Discussion discussion = new Discussion();
			discussion.setContent(postCommentText);
			discussion.setOwnerId(PreferenceManager.getUserId(
					mActivity));
			discussion.setCreated(pendingPublication.getCreatedTime());
			discussion.setOwnerId(PreferenceManager.getUserId(mActivity));
			discussion.setOwnerFullName(PreferenceManager.getFirstName(getActivity()) + " " + PreferenceManager.getLastName(getActivity()));
			discussion.setOwnerUserTag(PreferenceManager.getUsertag(getActivity()));
			discussion.setOwnerProfilePicture(PreferenceManager.getProfilePhoto(mActivity));
			discussionList.add(discussion);
			discussionListAdapter.notifyDataSetChanged();
			scrollMyListViewToBottom();
			no_data_tv.setVisibility(View.GONE);

			// Rebuilds the cache as a new "messages" array holding the new message first, then
			// every existing entry in its old order. Any parse or write failure is swallowed and
			// leaves the cache file as it was.
			String json = loadCommonJsonFile(mCacheFileName);
			try {
				JSONObject json_new = new JSONObject();
				JSONObject message = new JSONObject();
				message.put("content", discussion.getContent());
				message.put("created", discussion.getCreated());
				// The queued row's UUID is reused as the cached message's guid.
				message.put("guid", identifer); 

				JSONObject owner = new JSONObject();
				owner.put("id", discussion.getOwnerId());
				owner.put("usertag", discussion.getOwnerUserTag());
				owner.put("fullname", discussion.getOwnerFullName());
				owner.put("profilepicture", discussion.getOwnerProfilePicture());
				message.put("owner", owner);

				json_new.put("message",message);
				if (json_new.has("message")) {
					JSONObject data = json_new.getJSONObject("message");
					JSONObject new_data = new JSONObject();
					JSONArray new_array = new JSONArray();
					new_array.put(data);
					if (!TextUtils.isEmpty(json)) {
						JSONObject jsonObject = new JSONObject(json);
						if (jsonObject.has("messages")) {
							JSONArray jsonArray = jsonObject.getJSONArray("messages");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonData = jsonArray.getJSONObject(i);
								new_array.put(jsonData);
							}
						}
					}
					new_data.put("messages", new_array);
					writeCommonJsonfile(mCacheFileName, new_data.toString());
				}
			} catch (Exception e) {

			}

		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The listeners must come off when the view goes, because a socket borrowed from the
		// activity outlives this fragment.
		destroySocketIO();
	}
	public void initialiseDiscussionView(){
		mPullToRefreshDiscussionListView = (PullToRefreshListView) rootView.findViewById(R.id.discussionListView);
		btn_messenger_send = (ImageButton) rootView.findViewById(R.id.btn_messenger_send);
		comment_editext = (EditText) rootView.findViewById(R.id.comment_ediitext);
		no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
		// getRefreshableView gives the inner ListView that holds the adapter and the selection;
		// the wrapper only drives the pull gestures.
		discussionListView = mPullToRefreshDiscussionListView.getRefreshableView();
		mPullToRefreshDiscussionListView.setShowIndicator(false);
		// BOTH enables refreshing by pulling down and by pulling up.
		mPullToRefreshDiscussionListView.setMode(PullToRefreshBase.Mode.BOTH);
		discussionListAdapter = new DiscussionListAdapter();
		discussionListView.setAdapter(discussionListAdapter);
	}

	/**
	 * Both branches start a first load. Offline, the task's constructor turns off the server
	 * fetch, so only cached messages appear, along with a no-network toast.
	 */
	private void loadData() {
		if(InternetConnection.isConnected(mActivity)){
			new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else {				
			new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			showToastNoNetwork();
		}
	}

	/**
	 * Socket methods.
	 */
	public void initSocketIO() {
		System.out.println("ChasseDiscussion initSocketIO");
		// Prefers the activity's shared socket. Only if the activity has none is a new one built
		// from the chat URL, and this fragment then owns it.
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
			System.out.println("ChasseDiscussion initSocketIO on callbcak");
			// On an owned socket the listeners are registered before connect() is called, so they
			// receive events from the start of the connection.
			mSocket.on("npevent-lounge:message", onNewMessage);
			mSocket.on("npevent-lounge:change-allow", onHuntChangedEvent);
			if (isNeedToReleaseSocket)
				mSocket.connect();
			Logger.i("initSocketIO  ", "loungeTag = " + loungeTag);
			// The join needs the tag. Without it the lounge is fetched first, and
			// GetLoungeTagInBackround joins when the fetch completes.
			if (!TextUtils.isEmpty(loungeTag)) {
				attemptLogin();
			} else {
				new GetLoungeTagInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Mirrors initSocketIO: it disconnects only a socket this fragment created, and removes
	 * exactly the two listeners it added.
	 */
	public void destroySocketIO() {
		System.out.println("ChasseDiscussion destroySocketIO");
		if (mSocket != null) {
			if (isNeedToReleaseSocket) {
				mSocket.disconnect();
			}
			System.out.println("ChasseDiscussion destroySocketIO off callback");
			mSocket.off("npevent-lounge:message", onNewMessage);
			mSocket.off("npevent-lounge:change-allow", onHuntChangedEvent);
		}
	}


	private void attemptLogin() {
		// Emits the join event with loungeTag as its only payload.
		mSocket.emit("npevent-lounge:join", loungeTag);
	}

	private Emitter.Listener onConnectError = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			if (args != null && args.length > 0) {
				Log.e("ChasseDiscussion", "onConnectError " + args[0].toString());
			} else {
				Log.e("ChasseDiscussion", "onConnectError");
			}
		}
	};

	/**
	 * Socket callbacks run off the main thread, so all list and view work is posted to the UI
	 * thread. Messages from the current user are skipped, because a sent message is already added
	 * from the POST reply; a repeat of the last appended id is also skipped. The raw payload goes
	 * to the front of the cache array, in the same layout the other writers use.
	 */
	private Emitter.Listener onNewMessage = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JSONObject data = (JSONObject) args[0];
					System.out.println("ChasseDiscussion ===> onNewMessage " + data.toString());
					Discussion discussion = DataParseUtils.parseLoungeMessage(data);
					if (discussion != null && !currentUserID.equalsIgnoreCase(discussion.getOwnerId()) && !mLastMessageId.equalsIgnoreCase(discussion.getMessageId())) {
						mLastMessageId = discussion.getMessageId();
						discussionList.add(discussion);
						discussionListAdapter.notifyDataSetChanged();
						scrollMyListViewToBottom();
						// Update JSON file
						String json = loadCommonJsonFile(mCacheFileName);
						try {
							JSONObject jsonObject = new JSONObject();
							JSONArray new_array = new JSONArray();
							new_array.put(data);
							if (!TextUtils.isEmpty(json)) {
								JSONObject object = new JSONObject(json);
								if (object.has("messages")) {
									JSONArray jsonArray = object.getJSONArray("messages");
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonData = jsonArray.getJSONObject(i);
										new_array.put(jsonData);
									}
								}
							}
							jsonObject.put("messages", new_array);
							writeCommonJsonfile(mCacheFileName, jsonObject.toString());
						} catch (Exception e) { }
					}
				}
			});
		}
	};

	/**
	 * For a non-admin of this lounge, a permission change updates loungeObject and the input lock;
	 * admins and other lounges are ignored. If any of the five keys is missing or not an integer,
	 * getInt throws and the catch drops the whole event. When showing chat is turned off, the
	 * fragment leaves through onBackPress.
	 */
	private Emitter.Listener onHuntChangedEvent = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			try {
				Object data = args[0];
				Log.i("npevent-lounge:change ", data.toString());
				if (data instanceof JSONObject) {
					JSONObject change = (JSONObject) data;
					int id = change.getInt("id");
					final int allow_add_chat = change.getInt("allow_add_chat");
					final int allow_show_chat = change.getInt("allow_show_chat");
					int allow_add = change.getInt("allow_add");
					int allow_show = change.getInt("allow_show");
					if (id == loungeID && !isAdmin) {
						loungeObject.setAllowAdd(allow_add);
						loungeObject.setAllowAddChat(allow_add_chat);
						loungeObject.setAllowshow(allow_show);
						loungeObject.setAllowshowChat(allow_show_chat);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (allow_add_chat == 0) {
									isLocked = true;
									comment_editext.setHint(R.string.chasses_chat_hint_limit_chat);
									comment_editext.setEnabled(false);
									btn_messenger_send.setImageResource(R.drawable.chasse_send_post_disabled);
									ic_chasse_hangout.setImageResource(R.drawable.ic_chasse_hangout_disabled);
								} else {
									isLocked = false;
									comment_editext.setHint(R.string.chat_edit_text_hint);
									comment_editext.setEnabled(true);
									btn_messenger_send.setImageResource(R.drawable.chasse_send_post);
									ic_chasse_hangout.setImageResource(R.drawable.ic_chasse_hangout);
								}
								
								if(allow_show_chat == 0){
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

	/**
	 * If this screen was not opened from a discussion screen and a wall fragment is already on the
	 * stack, going back reveals it. Otherwise a new wall fragment is added on top with this
	 * lounge's id and admin flag.
	 */
	@Override
	protected void showMurTab(){
		ChasseMurFragment currFrag = (ChasseMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");
		if(!isFromDiscussion() && currFrag != null){
			onBackPress();
		}else{
			Bundle args = new Bundle();
			args.putInt("chasseID", loungeObject.getLoungeId());
			args.putBoolean("isAdmin", isAdmin);
			FragmentTransaction ft1 = mActivity.getSupportFragmentManager().beginTransaction();
			ChasseMurFragment fg = new ChasseMurFragment();
			fg.setArguments(args);
			ft1.add(R.id.content_frame, fg,"ChasseMurFragment");
			ft1.addToBackStack(null);
			ft1.commit();
		}
	}

	/**
	 * Unless this screen was opened from a discussion screen, it is popped first. A map fragment
	 * is then added in every case, and any existing map has its instance cleared before the second
	 * one is created.
	 */
	@Override
	protected void showCarteTab(){
		if(!isFromDiscussion()){
			onBackPress();
		}
		Bundle args = new Bundle();
		args.putString("from", "GroupMur");
		args.putParcelable("chasseObject", loungeObject);
		args.putBoolean("isAdmin", isAdmin);
		args.putInt("TotalMyChasse", TotalMyChasse);
		ChasseMapFragment currFrag = (ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
		if(currFrag != null){
			currFrag.clearMapInstance();
		}
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ChasseMapFragment fg = new ChasseMapFragment();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg,"ChasseMapFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Follows the same pattern as showCarteTab, but for the settings screen.
	 */
	@Override
	protected void showInsideChasseSetting(){
		if(!isFromDiscussion()){
			onBackPress();
		}
		Bundle args = new Bundle();
		args.putString("from", "GroupMur");
		args.putParcelable("chasseObject", loungeObject);
		args.putBoolean("isAdmin", isAdmin);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ChasseSettings fg = new ChasseSettings();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg,"ChasseSettings");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Admins get the member management screen and others get the non-admin info screen; both
	 * receive the lounge object and id. Exceptions from the transaction are only printed.
	 */
	@Override
	protected void showMembers(){
		try{
			if(!isFromDiscussion()){
				onBackPress();
			}
			Bundle args = new Bundle();
			args.putString("from", "GroupMur");
			args.putParcelable("chasseObject", loungeObject);
			args.putInt("chasseID", loungeID);
			args.putBoolean("isAdmin", isAdmin);
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

			if(isAdmin){
				ChasseMembersManagement fg = new ChasseMembersManagement();
				fg.setArguments(args);
				ft.add(R.id.content_frame, fg,"ChasseMembersManagement");
				ft.addToBackStack(null);
				ft.commit();
			}else{
				ChasseNonAdminInfoFragment fg = new ChasseNonAdminInfoFragment();
				fg.setArguments(args);
				ft.add(R.id.content_frame, fg,"ChasseNonAdminInfoFragment");
				ft.addToBackStack(null);
				ft.commit();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs when the socket is ready but the room tag is not yet known: it looks up the lounge by
	 * id, then joins the room once the tag is found.
	 */
	private class GetLoungeTagInBackround extends AsyncTask<Void, Void, Void> {
		private JSONObject jsonObj;
		private WebResponse response;

		public GetLoungeTagInBackround() { }

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The isAdded check prevents joining after the fragment has gone. If the fetch failed
			// and the tag is still empty, no join happens.
			if (isAdded() && !TextUtils.isEmpty(loungeTag)) {
				attemptLogin();
			}
			super.onPostExecute(result);
		}

		/**
		 * Any non-200 code or parse error leaves loungeTag unchanged.
		 */
		public void getWebserviceDetails() {
			try {
				String url = getString(R.string.lounges_url) + "/" + loungeID;
				response = BaseWebService.getInstance().get(url);
				switch (response.code) {
				case 200:
					jsonObj = new JSONObject(response.content);
					JSONObject loungeJson = jsonObj.getJSONObject("lounge");
					MesLounges lounge = DataParseUtils.parseLounges(loungeJson);
					if (lounge != null) {
						loungeTag = lounge.getLoungeTag();
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);

			}
		}
	}

	/**
	 * getItem returns the position, not the message; getView reads discussionList directly.
	 */
	public class DiscussionListAdapter extends BaseAdapter{
		private LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row inflates its layout once and caches its child views in the tag; a recycled
			// row reuses them.
			if(convertView == null){

				convertView = inflater.inflate(R.layout.chasse_discussion_listitem, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.user_name_tv = (TextView) convertView.findViewById(R.id.name_tv);
				viewHolder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
				viewHolder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
				viewHolder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);

				viewHolder.my_user_name_tv = (TextView) convertView.findViewById(R.id.my_name_tv);
				viewHolder.my_desc_tv = (TextView) convertView.findViewById(R.id.my_desc_tv);
				viewHolder.my_prof_image = (ImageView) convertView.findViewById(R.id.my_profile_image);
				viewHolder.my_time_tv = (TextView) convertView.findViewById(R.id.my_time_tv);

				viewHolder.friend_layout = (RelativeLayout) convertView.findViewById(R.id.friend_layout);
				viewHolder.my_layout = (RelativeLayout) convertView.findViewById(R.id.my_layout);
				viewHolder.rl_delete = (RelativeLayout) convertView.findViewById(R.id.delete);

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

			final Discussion discussion = discussionList.get(position);
			String photoUrl = BaseWebService.getBaseImageUrl()+discussion.getOwnerProfilePicture();
			// The owner id is compared with the logged-in user's id, ignoring case, to choose
			// between the own layout (with delete) and the other-user layout (with avatar and
			// name). Exactly one of the two layouts is made visible, because a recycled row may
			// previously have shown the other kind.
			if(discussion.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))){
				viewHolder.my_layout.setVisibility(View.VISIBLE);				
				viewHolder.friend_layout.setVisibility(View.GONE);

				try{
					// unescapeJava turns escape sequences in the stored text back into characters;
					// if it throws, the raw content is shown instead.
					viewHolder.my_desc_tv.setText(StringEscapeUtils.unescapeJava(discussion.getContent()));
				}catch(RuntimeException e){
					viewHolder.my_desc_tv.setText(discussion.getContent());
				}
				try{
					String createdDate = discussion.getCreated();
					// Empty times and the literal text "null" are skipped. Other values are parsed
					// with DateUtils.sdf_input and shown with sdf_output, and a parse failure is
					// only logged.
					if(!TextUtils.isEmpty(createdDate) && !createdDate.equals("null")){
						Date parsedDate = DateUtils.sdf_input.parse(createdDate);
						createdDate  = DateUtils.sdf_output.format(parsedDate);
						viewHolder.my_time_tv.setText(createdDate);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// A new listener is set on every bind, so the delete button stays tied to this
				// row's current message even on a recycled view.
				viewHolder.rl_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						CommonMethods.showConfirmMessage(mActivity,0, mActivity.getString(R.string.dis_delete_message), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Connectivity is checked after the user confirms, not when the
								// dialog opens.
								if(ConnectivityUtils.isConnected(mActivity)){
									new DeleteMyChatMessageInBackground(discussion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}else{
									showToastNoNetwork();
								}

							}
						});


					}
				});

			}else{
				viewHolder.my_layout.setVisibility(View.GONE);
				viewHolder.friend_layout.setVisibility(View.VISIBLE);

				try{
					viewHolder.desc_tv.setText(StringEscapeUtils.unescapeJava(discussion.getContent()));
				}catch(RuntimeException e){
					viewHolder.desc_tv.setText(discussion.getContent());
				}
				imageLoader.displayImage(photoUrl, viewHolder.prof_image,
						options);
				// A missing name, or the text "null", clears the name field so a recycled row does
				// not show a previous sender.
				if(!TextUtils.isEmpty(discussion.getOwnerFullName()) && !discussion.getOwnerFullName().equals("null")){
					viewHolder.user_name_tv.setText(discussion.getOwnerFullName());
				}else{
					viewHolder.user_name_tv.setText("");
				}
				try{
					String createdDate = discussion.getCreated();
					if(!TextUtils.isEmpty(createdDate) && !createdDate.equals("null")){
						Date parsedDate = DateUtils.sdf_input.parse(createdDate);
						createdDate  = DateUtils.sdf_output.format(parsedDate);
						viewHolder.time_tv.setText(createdDate);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			return convertView;
		}
		class ViewHolder
		{
			TextView user_name_tv;
			TextView desc_tv;
			ImageView prof_image;
			TextView time_tv;
			RelativeLayout my_layout;
			RelativeLayout friend_layout;

			TextView my_user_name_tv;
			TextView my_desc_tv;
			ImageView my_prof_image;
			TextView my_time_tv;
			RelativeLayout rl_delete;
		}
	}
	/**
	 * Posts postCommentText to the lounge's message endpoint. A 200 reply adds the parsed message
	 * to the list and the cache, and a 403 locks the chat.
	 */
	private class SendMessageDoInBackround extends AsyncTask<Void, Void, Void> {

		private Intent intent;
		private JSONObject jsonObj;
		private WebResponse response,response1;

		private Discussion discussion ;
		private boolean retried;

		public SendMessageDoInBackround() {

		}
		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			response =new WebResponse();
			// Starts at 400 so that if the request throws before any reply, runPostExecute treats
			// the send as failed and leaves the input untouched.
			response.code=400;
		}
		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Nothing is updated once the fragment is detached.
			if(!isAdded()){
				return;
			}
			runPostExecute();
			showProgressDialog(false);
		}

		public void getWebserviceDetails() {
			try {
				String url = getString(R.string.lounges_url) + "/" + loungeID
						+ "/" + getString(R.string.messages_url_post);
				JSONObject data = new JSONObject();
				// Every attempt builds a new guid, so the single retry after a re-login sends a
				// different guid from the first try.
				String identifer = UUID.randomUUID().toString();
				data.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
				data.put("create_time", DateUtils.getCurrentFrDateTime());
				data.put("guid", identifer); 
				response = BaseWebService.getInstance().post(url, data.toString());

				switch (response.code) {
				case 200:
					JSONObject jsonObject = new JSONObject(response.content);
					if(jsonObject.has("message")){
						JSONObject jObj = jsonObject.getJSONObject("message");
						discussion = DataParseUtils.parseLoungeMessage(jObj);
					}

					break;
				// A 503 closes this activity and starts the maintenance screen as a fresh task,
				// clearing the old one.
				case 503:
					mActivity.finish();
					intent = new Intent(mActivity,
							MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;

				// On a 401 with no saved login, the session is cleared and the user is
				// disconnected on the UI thread. With a saved login, the task logs in again by
				// Facebook id or by the stored email and password, saves the new profile data and,
				// if it has not retried yet, posts once more. The retry's response replaces the
				// 401, so runPostExecute sees the retry's outcome.
				case 401:
					if(!PreferenceManager.isSaveLogin(mActivity)){
						PreferenceManager.setSessionID(null,mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
						return;
					}

					String url1 = "";
					if(PreferenceManager.isFBLogin(mActivity)){
						url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="+PreferenceManager.getFBUserId(mActivity)+"&device="+getString(R.string.android)+"&identifier="+PreferenceManager.getDeviceToken(mActivity)+"&authorized=1&name="+PreferenceManager.getDeviceName(mActivity);

						response1 = BaseWebService.getInstance().getWithoutSession(url1);

					}else{
						url1 = getString(R.string.login_url) + "email="+Uri.encode(PreferenceManager.getLoginUserName(mActivity))+"&password="+PreferenceManager.getLoginPassword(mActivity)+"&device="+getString(R.string.android)+"&identifier="+PreferenceManager.getDeviceToken(mActivity)+"&authorized=1&name="+PreferenceManager.getDeviceName(mActivity);
						response1 = BaseWebService.getInstance().getWithoutSession(url1);
					}


					if (response1.code==503) {					
						mActivity.finish();
						intent = new Intent(mActivity,
								MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
					else if (response1.code==200) {
						if (!TextUtils.isEmpty(response1.content)) {
							DataParseUtils.saveUserProfileData(response1.content, mActivity);		
							if (!retried) {
								retried = true;
								getWebserviceDetails();
							}
						}
					}
					else if (response1.code==401 || response1.code==403 || response1.code==404) {								
						PreferenceManager.setSessionID(null,mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					}
					else {
						showToast(response1.content);
					}
					break;

				// A 403 needs no work here, because runPostExecute locks the chat for it.
				case 403:// Chat limitation
					break;

				default:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void runPostExecute() {
			if (response.code == 200) {
				comment_editext.setText("");
				// The input is cleared on any 200, but only a parsed message that has content is
				// shown and cached.
				if(discussion != null && !TextUtils.isEmpty(discussion.getContent())){
					discussionList.add(discussion);
					discussionListAdapter.notifyDataSetChanged();
					scrollMyListViewToBottom();
					no_data_tv.setVisibility(View.GONE);

					// Update JSON file
					String json = loadCommonJsonFile(mCacheFileName);
					// The server's "message" object goes to the front of the cache array, followed
					// by the existing entries.
					try {
						JSONObject json_new = new JSONObject(response.content);
						if (json_new.has("message")) {
							JSONObject data = json_new.getJSONObject("message");
							JSONObject new_data = new JSONObject();
							JSONArray new_array = new JSONArray();
							new_array.put(data);

							if (!TextUtils.isEmpty(json)) {
								JSONObject jsonObject = new JSONObject(json);
								if (jsonObject.has("messages")) {
									JSONArray jsonArray = jsonObject.getJSONArray("messages");
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonData = jsonArray.getJSONObject(i);
										new_array.put(jsonData);
									}
								}
							}
							new_data.put("messages", new_array);
							writeCommonJsonfile(mCacheFileName, new_data.toString());
						}
					} catch (Exception e) { }
				}
			}else if (response.code == 403){
				showToast(R.string.chasse_discussion_limit_chat);
				isLocked = true;
				comment_editext.setText("");
				comment_editext.setHint(mActivity.getResources().getString(R.string.chasses_chat_hint_limit_chat));
				comment_editext.setEnabled(false);
				btn_messenger_send.setImageResource(R.drawable.chasse_send_post_disabled);
				ic_chasse_hangout.setImageResource(R.drawable.ic_chasse_hangout_disabled);

				// The lock is also saved to HuntDB, so onViewCreated starts locked the next time
				// this lounge opens.
				MesLounges huntObject = HuntDB.getInstance().get(loungeID);
				if (huntObject != null) {
					huntObject.setAllowAddChat(0);
					HuntDB.getInstance().update(huntObject);
				}
			}
		}
	}
	/**
	 * Deletes one of the user's own messages on the server, then removes it from the list and, by
	 * id, from the cache file.
	 */
	private class DeleteMyChatMessageInBackground extends AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private Discussion mDiscussion;
		public DeleteMyChatMessageInBackground(Discussion mdiscussion) {
			super();
			mDiscussion = mdiscussion;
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
			if(!isAdded()){
				return;
			}
			showProgressDialog(false);
			if (response.code==200) {
				discussionList.remove(mDiscussion);
				discussionListAdapter.notifyDataSetChanged();
				
				try{
					String json = loadCommonJsonFile(mCacheFileName);
					if (!TextUtils.isEmpty(json)) {
						JSONObject jsonObj = new JSONObject(json);
						// A cache without a "messages" array makes getJSONArray throw, and the
						// file is left untouched.
						JSONArray array = jsonObj.getJSONArray("messages");
						JSONArray newArray = new JSONArray();

						if (array!=null && array.length()>0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsObject = array.getJSONObject(i);
								// Entries whose "id" matches the deleted message's id, ignoring
								// case, are dropped; the rest keep their order.
								if (!jsObject.optString("id").equalsIgnoreCase(mDiscussion.getMessageId())) {
									newArray.put(jsObject);
								}
							}

							jsonObj.put("messages", newArray);
							writeCommonJsonfile(mCacheFileName, jsonObj.toString());
						}
					}
				}catch(Exception e){
					Logger.e(getClass().getName(), "Exception", e);
				}
			}
		}
		public void getWebserviceDetails() {
			try {
				// The id placed in this path is the message's id.
				String queryUrl = "v1/lounges/"+ mDiscussion.getMessageId()+"/message";
				response = BaseWebService.getInstance().delete(queryUrl);
				switch (response.code) {
				case 200:
					break;
				case 503:
					mActivity.finish();
					Intent intent = new Intent(mActivity,MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				// Any other code shows the server's text, or a generic error when the body is
				// empty.
				default:
					if (!TextUtils.isEmpty(response.content)) {
						showToast(response.content);
					}else {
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
	 * Loads one page of messages. A first load shows the cached file through onProgressUpdate,
	 * then replaces it with server page 0 and writes that page back to the cache. Later loads
	 * fetch only from the server. Example: with 15 cached and 20 on the server, the list first
	 * shows 15 and then the 20.
	 */
	private class GetDiscussionDoInBackround extends AsyncTask<Void, Void, Void> {

		private Intent intent;
		private JSONObject jsonObj;
		private WebResponse response,response1;

		/**
		 * True for loadData and false for pull refreshes. It controls the progress dialog, reading
		 * and writing the cache, and whether the list is replaced.
		 */
		private boolean isFirstLoad=true;
		/**
		 * Fixed when the task is created: if the device is offline at that moment, no server
		 * request is made at all.
		 */
		private boolean isLoadFromServer=true;
		private boolean retried;
		// The task's own lists: cached messages shown by onProgressUpdate, server messages
		// shown by onPostExecute.
		private final ArrayList<Discussion> cacheDiscussionList = new ArrayList<Discussion>();
		private final ArrayList<Discussion> tempDiscussionList = new ArrayList<Discussion>();

		public GetDiscussionDoInBackround(boolean isFirstLoad) {
			this.isFirstLoad=isFirstLoad;
			if(!InternetConnection.isConnected(mActivity)){
				isLoadFromServer=false;
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tempDiscussionList.clear();
			if(isFirstLoad)
				showProgressDialog(true);
			response =new WebResponse();
			response.code=400;
		}
		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(!isAdded()){
				return;
			}
			runPostExecute(tempDiscussionList);
			showProgressDialog(false);
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			if(!isAdded()){
				return;
			}
			// Locked together with the background fill, so the list is not read while parseData is
			// still adding to it. Clearing it afterwards stops a second publish, such as after a
			// re-login retry, from adding the same messages twice.
			synchronized (cacheDiscussionList) {
				runPostExecute(cacheDiscussionList);
				// The dialog stays up over an empty list so the server fetch can still fill it.
				if(discussionList.size()>0)
				{
					showProgressDialog(false);
				}
				cacheDiscussionList.clear();
			}
		}

		public void getWebserviceDetails() {
			try {
				if(isFirstLoad){
					// parseData reads whatever response.content holds, so the cache text is placed
					// there before parsing.
					response.content = loadCommonJsonFile(mCacheFileName);	
					if(!TextUtils.isEmpty(response.content)){	
						response.code=200;
						synchronized (cacheDiscussionList) {
							parseData(cacheDiscussionList);
						}
						// publishProgress hands the cached list to onProgressUpdate on the UI
						// thread while this thread goes on to the network request.
						publishProgress();
					}

				}
			} catch (Exception e) {

			}

			try {
				if(isLoadFromServer){
					String url = getString(R.string.lounges_url) + "/" + loungeID
							+ "/" + getString(R.string.messages_url_get)+"/offset?";

					// Example: with 35 messages shown, a pull-down asks for limit=20&offset=35,
					// the 20 after those already listed. A pull-up or a first load asks for offset
					// 0.
					if(!isFirstLoad && isPulldown){
						url=url+"limit=20&offset="+discussionList.size();
					}else{
						url=url+"limit=20&offset=0";
					}

					response = BaseWebService.getInstance().get(url);

					switch (response.code) {
					case 200:
						if(!TextUtils.isEmpty(response.content)){
							parseData(tempDiscussionList);
							if(isLoadFromServer){
								// Only a first load writes the cache, so the file holds the
								// offset-0 page and never a pull-down page.
								if(isFirstLoad){
									writeCommonJsonfile(mCacheFileName, response.content);

								}
							}
						}
						break;
					case 503:
						mActivity.finish();
						intent = new Intent(mActivity,MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					// Same re-login handling as in SendMessageDoInBackround, except that the retry
					// reruns this whole method, including the cache step on a first load.
					case 401:
						if(!PreferenceManager.isSaveLogin(mActivity)){
							PreferenceManager.setSessionID(null,mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
							return;
						}

						String url1 = "";
						if(PreferenceManager.isFBLogin(mActivity)){
							url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="+PreferenceManager.getFBUserId(mActivity)+"&device="+getString(R.string.android)+"&identifier="+PreferenceManager.getDeviceToken(mActivity)+"&authorized=1&name="+PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(url1);

						}else{
							url1 = getString(R.string.login_url) + "email="+Uri.encode(PreferenceManager.getLoginUserName(mActivity))+"&password="+PreferenceManager.getLoginPassword(mActivity)+"&device="+getString(R.string.android)+"&identifier="+PreferenceManager.getDeviceToken(mActivity)+"&authorized=1&name="+PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(url1);
						}


						if (response1.code==503) {					
							mActivity.finish();
							intent = new Intent(mActivity,
									MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}
						else if (response1.code==200) {
							if (!TextUtils.isEmpty(response1.content)) {
								DataParseUtils.saveUserProfileData(response1.content, mActivity);		
								if (!retried) {
									retried = true;
									getWebserviceDetails();
								}
							}
						}
						else if (response1.code==401 || response1.code==403 || response1.code==404) {								
							PreferenceManager.setSessionID(null,mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						}
						break;

					// No toast is shown for any other code.
					case BaseWebService.NO_CONNECTION:
						showToast(response.content);
						break;
					}
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

		/**
		 * Parses the "messages" array of the current response.content into list, skipping entries
		 * DataParseUtils cannot parse. A missing array throws to the caller's catch.
		 */
		private void parseData(ArrayList<Discussion> list) throws JSONException {
			JSONObject json = new JSONObject(response.content);
			JSONArray jar1 =json.getJSONArray("messages");
			for (int k = 0; k < jar1.length(); k++) {
				JSONObject jObj = jar1.getJSONObject(k);

				Discussion discussion = DataParseUtils.parseLoungeMessage(jObj);
				if(discussion!=null){
					list.add(discussion);
				}
			}
		}

		/**
		 * Applies one batch to discussionList on the UI thread, then sorts the whole list by
		 * creation time. A pull-down moves to the top to show the added page; otherwise the list
		 * scrolls to the bottom and the first entry's id is recorded once.
		 */
		public void runPostExecute(ArrayList<Discussion> list){
			if(list!=null && list.size() > 0){

				// A non-empty batch replaces the list on a first load or a pull-up, and is
				// appended on a later pull-down.
				if(!isPulldown || isFirstLoad){
					if(discussionList!=null)
						discussionList.clear();
				}

				discussionList.addAll(list);
				
				Collections.sort(discussionList, new CategoryComparator());
				discussionListAdapter.notifyDataSetChanged();

				if(!isFirstLoad && isPulldown){
					discussionListView.setSelectionAfterHeaderView();
					discussionListView.setSelection(0);
				}else{
					scrollMyListViewToBottom();
					if(TextUtils.isEmpty(lastDiscussionID)){
						lastDiscussionID = discussionList.get(0).getMessageId();
					}
				}
				no_data_tv.setVisibility(View.GONE);
			}else{
				// An empty batch shows the empty label only when nothing is listed and the load
				// was not a later pull-down.
				if(isFirstLoad || !isPulldown){
					if (discussionList.size() == 0) {
						no_data_tv.setVisibility(View.VISIBLE);
					}
				}
			}
			// Stops the pull spinner for every batch, including an empty one.
			mPullToRefreshDiscussionListView.onRefreshComplete();
		}
	}
	/**
	 * Orders messages oldest first by parsing "created" as a date-time with a zone offset. A new
	 * formatter is made per call, so no parser state is shared between comparisons.
	 */
	public static class CategoryComparator implements Comparator<Discussion>{

		@Override
		public int compare(Discussion o1, Discussion o2){
			int flag=-1;
			try{
				String startDate = o1.getCreated();
				String startDate1 = o2.getCreated();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
				Date startdate_new = sdf.parse(startDate);
				Date currentdate_new = sdf.parse(startDate1);
				flag= startdate_new.compareTo(currentdate_new);
			}catch(Exception e){
				// Example: if o1's time also fails DateUtils.parseInputOrNull and o2's does not,
				// flag is 1 - 0 = 1, so o1 sorts after o2; when both or neither fail, flag is 0.
				e.printStackTrace();
				// unparsable times are treated as equal and sorted last
				flag = (DateUtils.parseInputOrNull(o1.getCreated()) == null ? 1 : 0) - (DateUtils.parseInputOrNull(o2.getCreated()) == null ? 1 : 0);
			}
			return flag;  
		}
	}

	/**
	 * Posted to the list's queue so the selection runs after the adapter change is laid out;
	 * getCount() - 1 is the newest entry after sorting.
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
	 * from comes from the arguments; the tab methods use this check to decide whether to pop this
	 * fragment first.
	 */
	private boolean isFromDiscussion(){
		return from.equals("DiscussionFragment") || from.equals("DiscussionDetailFragment");
	}

	/**
	 * Stores a queued chat message as a row in the publication provider, keyed by its UUID and
	 * tagged with the account email, then asks the sync adapter to run for that account. Failures
	 * are only printed.
	 */
	public void savePendingMessage(PendingPublication post){
		try {
			Logger.d(" savePendingMessage ", "save Pending message start"); 
			ContentResolver contentResolver = mActivity.getContentResolver(); 
			ContentValues values = new ContentValues();
			values.put("entry_id", post.getId());
			values.put("content", post.getContent());
			values.put("chasses", post.getPublicationChasse());
			values.put("mediaType", post.getType());
			values.put("accountName", PreferenceManager.getEmail(mActivity));
			values.put("createdTime", post.getCreatedTime());
			contentResolver.insert(PublishcationEntry.Entry.CONTENT_URI, values);
			SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sets the "conversion_updated" preference when the first listed message still has the id
	 * recorded on load, or when the list is empty but an id had been recorded.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if(discussionList.size() > 0){
			Discussion last = discussionList.get(0);
			if(last.getMessageId() != null && last.getMessageId().equalsIgnoreCase(lastDiscussionID)){
				PreferenceUtils.saveBoolean("conversion_updated", true, mActivity);
			}
		}else if(!TextUtils.isEmpty(lastDiscussionID)){
			PreferenceUtils.saveBoolean("conversion_updated", true, mActivity);
		}
	}
}
