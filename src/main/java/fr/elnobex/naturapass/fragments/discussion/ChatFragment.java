/*
 * Shows one chat thread as a list of messages, filling it from the local ChatDB cache first and
 * then from the server, and lets the user send and delete messages. The fragment starts either
 * from a Conversation (hasConversation) or from a JSON array of pending participants; for the
 * latter, the id of the first entry is used to find a cached thread by member.
 * GetDiscussionInLocal fills conversionList and, when a conversation is known, starts
 * GetDiscussionDoInBackround, whose post step joins the socket room so onNewMessage can append
 * incoming messages for the same conversation id. Sends go through SendMessageDoInBackround when
 * online, or are queued as a pending publication for the sync adapter when offline. Both paths
 * append the message JSON to the cached ChatDB record when one exists. conversionList is the model
 * that DiscussionListAdapter reads, and it is changed in post-execute steps, click handlers and
 * the runOnUiThread socket callback.
 */
package fr.elnobex.naturapass.fragments.discussion;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.ChatItem;
import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.PutReadMessageDoInBackground;
import fr.elnobex.naturapass.database.ChatDB;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.SyncUtils;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends BaseDiscussionFragment {

	private View rootView;
	private PullToRefreshListView mPullToRefreshDiscussionListView;
	private DiscussionListAdapter conversionListAdapter;
	private ListView conversionListView;
	private EditText comment_editext;
	/**
	 * Text captured from the input at send time. SendMessageDoInBackround reads it on a worker
	 * thread, so it must be set before that task starts.
	 */
	private String postCommentText = "";
	private ArrayList<Conversation> conversionList = new ArrayList<Conversation>();
	private int memberId;
	private SimpleDateFormat sdf;
	private ImageButton envoyer_tv;
	/**
	 * JSON array string of recipients, used only when no Conversation was passed in. Its first
	 * entry's "id" becomes memberId, and the whole array is posted as "pendingParticipants" for a
	 * new thread.
	 */
	private String pendingParticipants;
	/**
	 * True when a Conversation argument was given. It is also switched to true after the first
	 * successful send in a new thread, so later sends take the existing-thread branch.
	 */
	private boolean hasConversation = false;
	/**
	 * Chooses the fetch offset. Pull-up sets it true, which requests offset 0 and replaces the
	 * list. Pull-down sets it false, which requests offset = current list size and appends older
	 * messages. For example, with 20 messages shown, a pull-down asks for offset=20.
	 */
	private boolean isRefreshList = false;
	private String currentUserID = "";
	private ChatDB db;
	private DisplayImageOptions options;

	private Socket mSocket;
	/**
	 * True only when this fragment created its own socket because the activity had none. In that
	 * case it connects and disconnects the socket itself; otherwise it only adds and removes its
	 * listener on the shared socket.
	 */
	private boolean isNeedToReleaseSocket = false;

	/**
	 * The current thread. parseConversion may replace it with a deep copy of a parsed message when
	 * it is null, which is how a new thread becomes known after its first message.
	 */
	private Conversation conversion;
	/**
	 * Serialized deep copy taken when the view is created. Later changes to conversion do not
	 * affect it, so onDetach can compare the last message id against the one seen on entry.
	 */
	private Conversation oldConversion;
	/**
	 * Conversation id found in the local cache by GetDiscussionInLocal. It is the fallback id for
	 * fetching and for socket filtering when conversion is null; -1 means none was found.
	 */
	private int conversionId = -1;

	/**
	 * Builds the fragment with its two arguments under the keys "pendingParticipants" and
	 * "conversation". Either may be null; onCreate decides the mode from whether the conversation
	 * is present.
	 */
	public static ChatFragment getInstance(String pendingParticipants,
			Conversation conversion) {
		Bundle args = new Bundle();
		args.putString("pendingParticipants", pendingParticipants);
		args.putSerializable("conversation", conversion);
		ChatFragment frag = new ChatFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads both arguments and decides the mode before the view exists. onCreateView relies on
		// hasConversation and pendingParticipants having been set here.
		super.onCreate(savedInstanceState);

		pendingParticipants = (getArguments() != null ? getArguments()
				.getString("pendingParticipants") : null);
		conversion = (getArguments() != null ? (Conversation) getArguments()
				.getSerializable("conversation") : null);
		hasConversation = conversion != null;

		db = ChatDB.getInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the chat as the current screen in the application object each time the fragment
		// becomes visible again, not only on first creation.
		mActivity.getSupportActionBar().show();
		((NaturapassApplication) mActivity.getApplicationContext())
				.setCurrentScreen(NPConstants.FROM_CHAT);
		setToolbarColorTitle(R.color.discussion_actionbar, R.string.discussion);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The root view is kept in a field because initialiseDiscussionView looks its children up
		// through it, so inflation must happen first.
		rootView = inflater.inflate(R.layout.discussion_chat_layout, container,
				false);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		if (hasConversation) {
			// Snapshot for onDetach. It is taken before the cache load starts, which may later
			// replace the list and conversion.
			oldConversion = (Conversation) SerializationUtils.clone(conversion);
			// Loads the cached thread by conversation id. Its post step then starts the server
			// fetch.
			new GetDiscussionInLocal(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// Without a conversation, only the first pending participant is used to find a cached
			// one-to-one thread. Malformed JSON, an empty array or a missing "id" are swallowed,
			// and then no load task starts at all.
			if (!TextUtils.isEmpty(pendingParticipants)) {
				try {
					JSONArray jsArray = new JSONArray(pendingParticipants);
					if (jsArray.length() > 0) {
						JSONObject js = jsArray.getJSONObject(0);
						if (js.has("id")) {
							memberId = js.getInt("id");
							new GetDiscussionInLocal(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// 12-hour pattern with an AM/PM marker. It is used only for the pull-to-refresh "last
		// updated" label, not for message times.
		sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");

		// Avatar options: the circle placeholder is shown while loading, for an empty URL and on
		// failure. Images are drawn rounded with radius 90, cached in memory and on disk, and
		// decoded as RGB_565 to use less memory.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_circle)
				.showImageForEmptyUri(R.drawable.avatar_circle)
				.showImageOnFail(R.drawable.avatar_circle)
				.displayer(new RoundedBitmapDisplayer(90))
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true)
				.cacheInMemory(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Must run before the listeners below are attached, because it assigns the list, button
		// and edit-text fields they use.
		initialiseDiscussionView();

		// Both pull directions are enabled. Each one sets isRefreshList differently and so
		// produces a different offset in the fetch task.
		mPullToRefreshDiscussionListView.setMode(PullToRefreshBase.Mode.BOTH);

		// Set a listener to be invoked when the list should be refreshed.
		mPullToRefreshDiscussionListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down loads the next older page, appended after the current list
						// size.
						isRefreshList = false;
						refreshView(refreshView);

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up reloads from offset 0 and replaces the list.
						isRefreshList = true;
						refreshView(refreshView);
					}

					public void refreshView(
							PullToRefreshBase<ListView> refreshView) {
						// Shows the local time of this refresh attempt on the pull indicator
						// before the network check.
						String label = sdf.format(new Date());

						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						if (InternetConnection.isConnected(mActivity)) {
							// Not a first load and no progress dialog. The offset therefore
							// depends only on isRefreshList. When offline, only a toast is shown
							// and onRefreshComplete is never called for this pull.
							new GetDiscussionDoInBackround(false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							CommonMethods.showToastNoNetwork(mActivity);
						}
					}
				});

		// ========================
		// Send Button
		// ========================

		envoyer_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is copied into the field before postMessage, so the background task
				// sends exactly what was typed at click time. Empty input does nothing.
				postCommentText = comment_editext.getText().toString();
				if (!TextUtils.isEmpty(postCommentText)) {
					postMessage();
				}
			}

		});

		comment_editext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Makes the cursor visible and gives the field focus when it is tapped.
				comment_editext.setCursorVisible(true);
				comment_editext.requestFocus();
			}
		});

		// Base-class setup of the discussion menu bar with the CHAT tab, then the shared views.
		setupMenuBar(rootView, CHAT);
		setupViews(rootView, true);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The user id is loaded before the socket listener is registered, because onNewMessage
		// compares each incoming owner id against it to skip the user's own messages.
		currentUserID = PreferenceManager.getUserId(mActivity);
		initSocketIO();
	}
	
	/**
	 * When online, the message goes to the server through SendMessageDoInBackround. When offline,
	 * a message object is built locally in the same {"message": {...}} shape, queued for sync, and
	 * shown at once.
	 */
	public void postMessage() {
		if (InternetConnection.isConnected(mActivity)) {
			new SendMessageDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showToast(R.string.send_message_without_network);

			try {

				JSONObject postValues = new JSONObject();
				JSONObject items = new JSONObject();
				// One random id is used both as the message "guid" and as the pending publication
				// id, which ties the queued row to the message it carries.
				String identifer = UUID.randomUUID().toString();

				// Existing thread: the participant objects are rebuilt from
				// conversion.participants. Unlike the online payload, the offline one also carries
				// a "conversation" object and an "owner", so parseConversion can render it like a
				// server message.
				if (hasConversation) {

					JSONArray arrayParticipants = new JSONArray();

					for (FriendsList friends : conversion.participants) {
						JSONObject object = new JSONObject();
						object.put("id", friends.getId());
						object.put("firstname", friends.getFirstName());
						object.put("lastname", friends.getLastName());
						object.put("fullname", friends.getFullname());
						object.put("usertag", friends.getUserTag());
						object.put("profilepicture", friends.getProfilepicture());
						arrayParticipants.put(object);
					}

					items.put("conversationId", conversion.id);
					items.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
					items.put("created", DateUtils.getCurrentFrDateTime());
					items.put("guid", identifer);
					items.put("participants", arrayParticipants);
					items.put("pendingParticipants", new JSONArray());

					JSONObject jsConversation = new JSONObject();
					jsConversation.put("id", conversion.id);
					jsConversation.put("updated", DateUtils.getCurrentFrDateTime());
					jsConversation.put("participants", arrayParticipants);
					items.put("conversation", jsConversation);
				} else {
					// New thread: with org.json, putting a null value leaves the key out, so
					// "conversationId" and "participants" are absent and only the pending
					// participants identify the recipients.
					JSONArray arrayPendingParticipants = new JSONArray(pendingParticipants);
					items.put("conversationId", null);
					items.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
					items.put("created", DateUtils.getCurrentFrDateTime());
					items.put("guid", identifer);
					items.put("participants", null);
					items.put("pendingParticipants", arrayPendingParticipants);

				}

				// Owner data comes from the stored profile, so the locally shown message appears
				// as the user's own in the adapter, which compares the owner id with the user id.
				JSONObject jsOwner = new JSONObject();
				jsOwner.put("profilepicture", PreferenceManager.getProfilePhoto(mActivity));
				jsOwner.put("ownerId", PreferenceManager.getUserId(mActivity));
				jsOwner.put("fullname", PreferenceManager.getFirstName(mActivity) + " "
						+ PreferenceManager.getLastName(mActivity));
				jsOwner.put("firstname", PreferenceManager.getFirstName(mActivity));
				jsOwner.put("lastname", PreferenceManager.getLastName(mActivity));
				jsOwner.put("usertag", PreferenceManager.getUsertag(mActivity));

				items.put("owner", jsOwner);

				postValues.put("message", items);

				// Cleared at once, since there is no server reply to wait for.
				comment_editext.setText("");

				// Save Publication
				PendingPublication pendingPublication = new PendingPublication();
				pendingPublication.setId(identifer);
				pendingPublication.setContent(postValues.toString());
				pendingPublication.setType("DISCUSSION_MESSAGE_TYPE");
				pendingPublication.setCreatedTime(DateUtils.getCurrentFrDateTime());
				savePendingMessage(pendingPublication);

				Conversation newMessage = null;
				// Re-parsed from the string so the rest of this method handles a plain copy in the
				// same {"message": ...} shape that SendMessageDoInBackround gets back from the
				// server.
				JSONObject jsonObject = new JSONObject(postValues.toString());
				if (jsonObject.has("message")) {
					JSONObject jObj = jsonObject.getJSONObject("message");
					// When conversion is null, this call also sets conversion from the parsed
					// message.
					newMessage = parseConversion(jObj);
				}

				if (newMessage != null) {
					if (!TextUtils.isEmpty(newMessage.lastMessage)) {
						// For an existing thread parseConversion has set newMessage.id to
						// conversion.id, so this finds the cached thread. The raw message JSON is
						// appended to its "messages" array, and the array is created if the cache
						// has none.
						ChatItem chatItem = db.get(newMessage.id);
						if (chatItem != null) {
							String messanges = chatItem.messages;
							try {

								JSONObject jsMessages = new JSONObject(messanges);
								JSONObject data = null;
								if (jsonObject.has("message")) {
									data = jsonObject.getJSONObject("message");
								}

								if (data != null) {
									if (jsMessages.has("messages")) {
										JSONArray jsArray = jsMessages.getJSONArray("messages");
										jsArray.put(data);
										jsMessages.put("messages", jsArray);
									} else {
										JSONArray jsArray = new JSONArray();
										jsArray.put(data);
										jsMessages.put("messages", jsArray);
									}
									db.update(newMessage.id, jsMessages.toString());
								}
							} catch (Exception e) {
							}
						}

						// Only an existing thread shows the offline message in the list. A new
						// thread queued offline updates the cache at most and leaves the list
						// unchanged.
						if (hasConversation) {
							conversionList.add(newMessage);
							conversionListAdapter.notifyDataSetChanged();
							scrollMyListViewToBottom();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void scrollMyListViewToBottom() {
		// Posted so the selection is applied after the list has processed the adapter change; the
		// last row then becomes visible.
		conversionListView.post(new Runnable() {
			@Override
			public void run() {
				conversionListView.setSelection(conversionListAdapter
						.getCount() - 1);
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the socket listener, and disconnects only a socket this fragment created, each
		// time the view is torn down.
		destroySocketIO();
	}

	public void initialiseDiscussionView() {
		// Finds the pull-to-refresh list, send button and input in rootView, and binds the adapter
		// to the inner ListView. The adapter reads conversionList directly, so no list is passed
		// to it.
		mPullToRefreshDiscussionListView = (PullToRefreshListView) rootView
				.findViewById(R.id.discussionListView);
		envoyer_tv = (ImageButton) rootView.findViewById(R.id.envoyer_tv);
		comment_editext = (EditText) rootView
				.findViewById(R.id.comment_ediitext);
		conversionListView = mPullToRefreshDiscussionListView.getRefreshableView();
		mPullToRefreshDiscussionListView.setShowIndicator(false);
		mPullToRefreshDiscussionListView.setMode(PullToRefreshBase.Mode.BOTH);
		conversionListAdapter = new DiscussionListAdapter();
		conversionListView.setAdapter(conversionListAdapter);

	}

	// /////////////////
	// Socket io
	// /////////////////

	public void initSocketIO() {
		// The activity's socket is reused when it has one. Otherwise this fragment opens its own
		// socket on the chat base URL and becomes responsible for connecting and disconnecting it.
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
			// Only the incoming-message event is listened to. Joining the conversation room
			// happens later in attemptJoinSocketIO, after the first server fetch.
			mSocket.on("npevent-chat-message:incoming", onNewMessage);
			if (isNeedToReleaseSocket) {
				mSocket.connect();
			}
		}

	}

	public void destroySocketIO() {
		if (mSocket != null) {

			// A shared activity socket is left connected; only the listener registered by this
			// fragment is removed.
			if (isNeedToReleaseSocket) {
				mSocket.disconnect();
			}

			mSocket.off("npevent-chat-message:incoming", onNewMessage);
		}
	}

	// Join Socket
	private void attemptJoinSocketIO() {
		// Runs at the end of every server fetch, so the user announcement and room join are sent
		// again on each refresh. The room name is "conversation" plus the id, for example
		// "conversation42" for id 42. Nothing is sent while the thread has no conversation.
		if (conversion != null) {
			try {
				mSocket.emit("npevent-user:connected", new JSONObject().put("usertag", PreferenceManager.getUsertag(mActivity)));
			} catch (JSONException e) {
				Logger.e(getClass().getName(), "", e);
			}
			mSocket.emit("npevent-chat-message:join", "conversation" + conversion.id);
		}
	}

	// Socket listeners
	private Emitter.Listener onConnectError = new Emitter.Listener() {
		// Logs the first error argument when there is one, else a bare message.
		@Override
		public void call(final Object... args) {
			if (args != null && args.length > 0) {
				Log.e("ChatFragment", "onConnectError " + args[0].toString());
			} else {
				Log.e("ChatFragment", "onConnectError");
			}
		}
	};

	/**
	 * Socket callbacks arrive off the main thread, so all list and adapter work is moved to the UI
	 * thread.
	 */
	private Emitter.Listener onNewMessage = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JSONObject data = (JSONObject) args[0];
					Logger.i("onNewMessage ", data.toString());
					// Messages for another conversation are dropped. Example: while viewing id 42,
					// a message whose conversation id is 7 returns early. A message without
					// "conversation" or "id", or one whose check throws, is still processed.
					if (data.has("conversation")) {
						try {
							JSONObject jsConversation = data.getJSONObject("conversation");
							if (jsConversation.has("id")) {
								int id = jsConversation.getInt("id");
								if (id != (conversion != null ? conversion.id : conversionId)) {
									return;
								}
							}
						} catch (Exception ex) {
							Logger.d(getClass().getName(), "", ex);
						}
					}

					Conversation newMessage = parseConversion(data);
					if (newMessage != null) {

						// The user's own messages are skipped here because the send paths already
						// add them. Others are appended to the cached thread, when one exists, and
						// to the list.
						if (!currentUserID.equalsIgnoreCase("" + newMessage.lastOwnerId)) {
							ChatItem chatItem = db.get(newMessage.id);
							if (chatItem != null) {
								String messanges = chatItem.messages;
								try {

									JSONObject jsMessages = new JSONObject(messanges);

									JSONArray jsArray = null;
									if (jsMessages.has("messages")) {
										jsArray = jsMessages.getJSONArray("messages");
									} else {
										jsArray = new JSONArray();
									}
									jsArray.put(data);
									jsMessages.put("messages", jsArray);
									db.update(newMessage.id, jsMessages.toString());
								} catch (Exception e) {
								}
							}

							conversionList.add(newMessage);
							conversionListAdapter.notifyDataSetChanged();
							scrollMyListViewToBottom();
						}
					}
				}
			});
		}
	};

	/**
	 * Two cases. If a conversation is known and either the data has no "conversation" block or the
	 * known conversation has participants, the parsed message gets the known participants and id.
	 * Otherwise the parsed message defines the thread, and a deep copy becomes conversion; this
	 * happens on the first message of a new thread. Any exception is logged and the result may be
	 * null.
	 */
	public Conversation parseConversion(JSONObject data) {
		Conversation newCon = null;
		try {
			if (conversion != null
					&& (!data.has("conversation") || conversion.participants
							.size() != 0)) {
				newCon = DataParseUtils.parserDiscussion(data);

				if (newCon != null) {
					newCon.participants.clear();
					newCon.participants.addAll(conversion.participants);
					newCon.id = conversion.id;
				}

			} else {
				newCon = DataParseUtils.parserDiscussion(data);
				conversion = (Conversation) SerializationUtils.clone(newCon);
			}
		} catch (Exception ex) {
			Logger.e(getClass().getName(), "", ex);
		}
		return newCon;
	}

	/**
	 * String.valueOf makes a null value "null" before UTF-8 URL encoding. For example "a b@c"
	 * becomes "a+b%40c".
	 */
	private static String encodeParam(Object value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	// Save Message
	public void savePendingMessage(PendingPublication post) {
		// Inserts one row into the publication content provider under the user's email as account
		// name, then asks the sync adapter to run for that account. Failures are only printed, and
		// the caller still shows the message locally.
		try {

			Logger.d(" savePendingMessage ", "save Pending message start");
			ContentResolver contentResolver = mActivity.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("entry_id", post.getId());
			values.put("content", post.getContent());
			values.put("mediaType", post.getType());
			values.put("accountName", PreferenceManager.getEmail(mActivity));
			values.put("createdTime", post.getCreatedTime());
			contentResolver.insert(PublishcationEntry.Entry.CONTENT_URI, values);

			// Trigger A refresh
			SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * AsyncTask to get the discussion messages from the server
	 **/

	private class GetDiscussionDoInBackround extends AsyncTask<Void, Void, Void> {

		/**
		 * Preset to code 400 in onPreExecute, so an exception before the request finishes still
		 * reads as a failure. response1 holds the re-login reply.
		 */
		private WebResponse response;
		private WebResponse response1;
		private Intent intent;
		private ArrayList<Conversation> tempConversionList;
		/**
		 * First load means offset 0, replacing the list, writing the cache and scrolling to the
		 * bottom, the same as a pull-up refresh.
		 */
		private boolean isFirstLoad = true;
		private boolean isShowLoading = false;
		/**
		 * Limits the re-login retry after a 401 to one nested attempt for each task.
		 */
		private boolean retried;

		public GetDiscussionDoInBackround(boolean isFirstLoad, boolean isShowLoading) {
			this.isFirstLoad = isFirstLoad;
			this.isShowLoading = isShowLoading;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isShowLoading) {
				showProgressDialog(true, true);
			}
			tempConversionList = new ArrayList<Conversation>();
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

			// Results are applied only while the fragment is attached, because runPostExecute
			// touches views and fragment state.
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}

			super.onPostExecute(result);

		}

		public void getWebserviceDetails() {
			// call the webservice with parameters
			try {

				// Uses the known conversation id, or else the id found in the cache, which stays
				// -1 when none was found.
				int conversionID = -1;

				if (conversion != null) {
					conversionID = conversion.id;
				} else {
					conversionID = conversionId;
				}

				// Example: conversation 42 on first load gives
				// "v1/conversation/messages?conversationId=42&reverse=1&offset=0". A pull-down
				// with 20 messages shown ends in "&offset=20".
				String url = "v1/conversation/messages?" + "conversationId="
						+ conversionID + "&" + "reverse=1";
				if (isRefreshList || isFirstLoad) {
					url = url + "&offset=0";
				} else {
					url = url + "&offset=" + conversionList.size();
				}

				response = BaseWebService.getInstance().get(url);

				switch (response.code) {
					case 200:
						if (!TextUtils.isEmpty(response.content)) {

							JSONObject jsonObject = new JSONObject(response.content);

							JSONArray jar1 = jsonObject.getJSONArray("messages");
							for (int k = 0; k < jar1.length(); k++) {
								JSONObject jObj = jar1.getJSONObject(k);

								Conversation conversation = DataParseUtils.parserDiscussion(jObj);
								if (conversation != null) {
									tempConversionList.add(conversation);
								}
							}

							// Only offset-0 pages are written to the cache, since they replace
							// what is shown. With exactly one participant, that participant's id
							// is stored as the member id, which lets a later open by member find
							// the thread; otherwise -1 is stored. The cache stores the raw
							// response content.
							if (isFirstLoad || isRefreshList) {
								if (conversion != null) {
									db.add(
											conversion.id,
											conversion.participants.size() == 1 ? Integer.parseInt(conversion.participants.get(0).getId()) : -1,
											PreferenceManager.getIntegerUserId(mActivity), response.content);
								} else if (conversionId != -1) {
									db.update(conversionId, response.content);
								}
							}

						}
						break;
					// Maintenance: the activity is closed and the maintenance screen opens in a
					// new, cleared task.
					case 503:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					case 401:

						// Try to reconnect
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
								response1 = BaseWebService.getInstance()
										.getWithoutSession(url1);
							} else {
								url1 = getString(R.string.login_url) + "email="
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
								response1 = BaseWebService.getInstance()
										.getWithoutSession(url1);
							}

							// After a new login succeeds, the profile is saved and the whole fetch
							// runs once more, overwriting response. A second 401 on that retry
							// does not recurse again. 401, 403 or 404 on the new login ends the
							// session.
							if (response1.code == 503) {
								mActivity.finish();
								intent = new Intent(mActivity,
										MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								break;
							} else if (response1.code == 200) {
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(
											response1.content, mActivity);
									if (!retried) {
										retried = true;
										getWebserviceDetails();
									}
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
					case BaseWebService.NO_CONNECTION:
						showToast(response.content);
						break;
					default:
						showToast(response.content);
						break;
				}

			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

		public void runPostExecute() {

			// An empty page on a first load or refresh empties the list. An empty older page
			// leaves it unchanged.
			if (tempConversionList == null || tempConversionList.size() <= 0) {

				if (isFirstLoad || isRefreshList) {
					if (conversionList != null) {
						conversionList.clear();
					}
					conversionListAdapter.notifyDataSetChanged();
				}

			} else {

				if ((isFirstLoad || isRefreshList) && conversionList != null) {
					conversionList.clear();
				}

				// Rows are merged and then sorted by creation time, oldest first, so an older page
				// lands at the top whatever order the server sent.
				conversionList.addAll(tempConversionList);
				Collections.sort(conversionList, new CategoryComparator());
				conversionListAdapter.notifyDataSetChanged();

				// Fresh loads jump to the newest message at the bottom. Older pages jump to the
				// top, where the newly loaded messages are.
				if (isFirstLoad || isRefreshList) {
					scrollMyListViewToBottom();
				} else {
					conversionListView.setSelectionAfterHeaderView();
					conversionListView.setSelection(0);
				}
			}

			// Ends the pull indicator, then joins the socket room for the now-known conversation.
			mPullToRefreshDiscussionListView.onRefreshComplete();

			attemptJoinSocketIO();

		}
	}

	/**
	 * Orders messages by createdTime, ascending. A new SimpleDateFormat is built on each compare.
	 */
	public static class CategoryComparator implements Comparator<Conversation> {
		@Override
		public int compare(Conversation conversation1, Conversation conversation2) {

			int result = -1;
			try {
				String startdate = conversation1.createdTime;
				String currentdate = conversation2.createdTime;

				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ssZZZZ");

				Date startdate_new = sdf.parse(startdate);
				Date currentdate_new = sdf.parse(currentdate);

				result = startdate_new.compareTo(currentdate_new);
			} catch (Exception e) {
				e.printStackTrace();
				// unparsable times are treated as equal and sorted last
				result = (DateUtils.parseInputOrNull(conversation1.createdTime) == null ? 1 : 0) - (DateUtils.parseInputOrNull(conversation2.createdTime) == null ? 1 : 0);
			}

			return result;
		}

	}

	/**
	 * AsyncTask to get discussion data from local data base
	 **/

	private class GetDiscussionInLocal extends AsyncTask<Void, Void, ArrayList<Conversation>> {

		/**
		 * True means the cached thread is looked up by conversation.id; false means it is looked
		 * up by memberId and the current user id.
		 */
		private boolean byConversationId;
		private JSONObject jsonObj;

		public GetDiscussionInLocal(boolean byConversationId) {
			this.byConversationId = byConversationId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true, false);
		}

		@Override
		protected ArrayList<Conversation> doInBackground(
				Void... params) {

			ArrayList<Conversation> result = new ArrayList<Conversation>();
			try {
				ChatItem item = null;

				// byConversationId is only true when a conversation was passed in, so conversion
				// is non-null here.
				if (byConversationId) {
					item = db.get(conversion.id);
				} else {
					item = db.getByMemberId(
							memberId,
							PreferenceManager
									.getIntegerUserId(mActivity));
				}

				if (item != null) {

					// The cached id is recorded even before parsing, so the fetch URL and socket
					// filter can use it when conversion is null.
					conversionId = item.conversationId;

					String content = item.messages;
					if (!TextUtils.isEmpty(content)) {
						jsonObj = new JSONObject(content);
						// Cached content is a server page with a "messages" array. Any parse or
						// lookup error is swallowed and yields an empty list.
						JSONArray jar1 = jsonObj.getJSONArray("messages");
						for (int k = 0; k < jar1.length(); k++) {
							JSONObject jObj = jar1.getJSONObject(k);

							Conversation conversation = DataParseUtils.parserDiscussion(jObj);
							if (conversation != null) {
								result.add(conversation);
							}
						}

					}
				}
			} catch (Exception e) {

			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Conversation> result) {

			if (isAdded()) {

				boolean isShowLoading = true;

				// With cached rows, the list shows them and the dialog closes at once, and the
				// server fetch then runs without a dialog. With none, the fetch keeps a dialog up.
				if (result != null && result.size() > 0) {
					conversionList.addAll(result);
					Collections.sort(conversionList, new CategoryComparator());
					conversionListAdapter.notifyDataSetChanged();
					scrollMyListViewToBottom();
					showProgressDialog(false);
					isShowLoading = false;
				}

				// getDataFromServer
				if (conversion != null) {
					if (ConnectivityUtils.isConnected(mActivity)) {
						new GetDiscussionDoInBackround(true, isShowLoading).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						showProgressDialog(false);
						showToastNoNetwork();
					}
				} else {
					showProgressDialog(false);
				}

			}

			super.onPostExecute(result);
		}
	}

	/**
	 * AsyncTask to send message
	 **/

	private class SendMessageDoInBackround extends AsyncTask<Void, Void, Void> {

		private WebResponse response;
		private WebResponse response1;
		private Conversation newMessage;
		private Intent intent;
		private boolean retried;

		@Override
		protected void onPreExecute() {
			// Code 400 is preset so a failed or thrown request leaves runPostExecute doing
			// nothing.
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
				runPostExecute();
				showProgressDialog(false);
			}

		}

		public void getWebserviceDetails() {

			try {

				String url = "v1/messages";
				JSONObject postValues = new JSONObject();
				JSONObject items = new JSONObject();
				String identifer = UUID.randomUUID().toString();

				// Same payload as the offline path, but without "owner" and "conversation". The
				// server reply supplies those.
				if (hasConversation) {

					JSONArray arrayParticipants = new JSONArray();

					for (FriendsList friends : conversion.participants) {
						JSONObject object = new JSONObject();
						object.put("id", friends.getId());
						object.put("firstname", friends.getFirstName());
						object.put("lastname", friends.getLastName());
						object.put("fullname", friends.getFullname());
						object.put("usertag", friends.getUserTag());
						object.put("profilepicture", friends.getProfilepicture());
						arrayParticipants.put(object);
					}

					items.put("conversationId", conversion.id);
					items.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
					items.put("created", DateUtils.getCurrentFrDateTime());
					items.put("guid", identifer);
					items.put("participants", arrayParticipants);
					items.put("pendingParticipants", new JSONArray());
				} else {
					JSONArray arrayPendingParticipants = new JSONArray(pendingParticipants);
					items.put("conversationId", null);
					items.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
					items.put("created", DateUtils.getCurrentFrDateTime());
					items.put("guid", identifer);
					items.put("participants", null);
					items.put("pendingParticipants", arrayPendingParticipants);

				}

				postValues.put("message", items);

				response = BaseWebService.getInstance().post(url, postValues.toString());
				switch (response.code) {
					case 200:
						JSONObject jsonObject = new JSONObject(response.content);
						if (jsonObject.has("message")) {
							JSONObject jObj = jsonObject.getJSONObject("message");
							// The reply's "message" goes through parseConversion. For a new thread
							// this sets conversion from the server's data.
							newMessage = parseConversion(jObj);
						}

						break;
					case 503:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					case 401:

						// Try to reconnect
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
								url = getString(R.string.getUserFacebookLoginAction_url)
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
								response1 = BaseWebService.getInstance()
										.getWithoutSession(url);
							} else {
								url = getString(R.string.login_url) + "email="
										+ encodeParam(PreferenceManager
												.getLoginUserName(mActivity))
										+ "&password="
										+ encodeParam(PreferenceManager
												.getLoginPassword(mActivity))
										+ "&device="
										+ getString(R.string.android)
										+ "&identifier="
										+ encodeParam(PreferenceManager
												.getDeviceToken(mActivity))
										+ "&authorized=1"
										+ "&name="
										+ encodeParam(PreferenceManager
												.getDeviceName(mActivity));
								response1 = BaseWebService.getInstance()
										.getWithoutSession(url);
							}

							if (response1.code == 503) {
								mActivity.finish();
								intent = new Intent(mActivity,
										MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								break;
							} else if (response1.code == 200) {
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(
											response1.content, mActivity);
									if (!retried) {
										retried = true;
										getWebserviceDetails();
									}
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
					default:
						showToast(response.content);
						break;
				}

			} catch (Exception e) {

				Logger.e(getClass().getName(), "", e);
			}
		}

		public void runPostExecute() {
			// Nothing changes on failure. The input keeps its text so the user can try again.
			if (response.code == 200) {

				comment_editext.setText("");

				if (newMessage != null) {
					if (!TextUtils.isEmpty(newMessage.lastMessage)) {
						// Appends the server's message JSON to the cached thread, when one exists,
						// so the cache matches what is shown.
						ChatItem chatItem = db.get(newMessage.id);
						if (chatItem != null) {
							String messanges = chatItem.messages;
							try {

								JSONObject jsonObject = new JSONObject(response.content);
								JSONObject jsMessages = new JSONObject(messanges);
								JSONObject data = null;
								if (jsonObject.has("message")) {
									data = jsonObject.getJSONObject("message");
								}

								if (data != null) {
									if (jsMessages.has("messages")) {
										JSONArray jsArray = jsMessages.getJSONArray("messages");
										jsArray.put(data);
										jsMessages.put("messages", jsArray);
									} else {
										JSONArray jsArray = new JSONArray();
										jsArray.put(data);
										jsMessages.put("messages", jsArray);
									}
									db.update(newMessage.id, jsMessages.toString());
								}
							} catch (Exception e) {
							}
						}

						// The first message of a new thread makes it an existing thread. Instead
						// of appending the single message, the whole thread is fetched as a first
						// load, which also writes the cache and joins the socket room.
						if (!hasConversation) {
							hasConversation = true;
							if (ConnectivityUtils.isConnected(mActivity)) {
								new GetDiscussionDoInBackround(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								showToastNoNetwork();
							}
						} else {
							conversionList.add(newMessage);
							conversionListAdapter.notifyDataSetChanged();
							scrollMyListViewToBottom();
						}
					}
				}
			}
		}
	}

	public class DiscussionListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public DiscussionListAdapter() {
			inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			// Reads conversionList directly, so every change to it must be followed by
			// notifyDataSetChanged.
			return conversionList.size();
		}

		@Override
		public Object getItem(int position) {

			// Returns the position, not the Conversation. Callers look rows up in conversionList
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;

			// Rows are recycled: views and typefaces are set once, when a row is inflated, and the
			// holder is reused afterwards.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.discussion_chat_listitem, parent, false);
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

			final Conversation conversation = conversionList.get(position);

			// The avatar URL is the base image URL plus the owner's relative image path.
			String image_url = BaseWebService.getBaseImageUrl()
					+ conversation.lastUserImage;

			// A row whose owner id string equals the stored user id, compared ignoring case, uses
			// the right-hand "my" layout with a delete action. Every other row uses the friend
			// layout with avatar and name.
			if ((String.valueOf(conversation.lastOwnerId))
					.equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
				viewHolder.my_layout.setVisibility(View.VISIBLE);
				viewHolder.friend_layout.setVisibility(View.GONE);
				try {
					// Message text is Java-unescaped for display. If unescaping throws, the raw
					// text is shown.
					viewHolder.my_desc_tv.setText(StringEscapeUtils.unescapeJava(conversation.lastMessage));
				} catch (RuntimeException e) {
					viewHolder.my_desc_tv.setText(conversation.lastMessage);
				}

				String createdDate = conversation.createdTime;
				// An empty time or the literal string "null" hides the time. A value that does not
				// parse is logged and also hidden.
				if (!TextUtils.isEmpty(createdDate)
						&& !createdDate.equals("null")) {
					try {

						Date date = DateUtils.sdf_input.parse(createdDate);

						createdDate = DateUtils.sdf_output.format(date);

						viewHolder.my_time_tv.setText(createdDate);
						viewHolder.my_time_tv.setVisibility(View.VISIBLE);

					} catch (ParseException e) {
						Logger.e(getClass().getName(), "", e);
						viewHolder.my_time_tv.setVisibility(View.GONE);
					}

				} else {
					viewHolder.my_time_tv.setVisibility(View.GONE);
				}

				viewHolder.rl_delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CommonMethods.showConfirmMessage(mActivity, 0,
								mActivity.getString(R.string.dis_delete_message),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										// Deletion needs a connection. The row's Conversation is
										// handed to the task, which uses its lastMessageId.
										if (ConnectivityUtils.isConnected(mActivity)) {
											new DeleteMyChatMessageInBackground(conversation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

				try {
					viewHolder.desc_tv.setText(StringEscapeUtils.unescapeJava(conversation.lastMessage));
				} catch (RuntimeException e) {
					viewHolder.desc_tv.setText(conversation.lastMessage);
				}
				imageLoader.displayImage(image_url, viewHolder.prof_image, options);

				// Tapping a friend's avatar opens their profile on top of the chat, with a
				// back-stack entry. The add keeps this fragment underneath instead of replacing
				// it.
				viewHolder.prof_image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
						Bundle bundle = new Bundle();
						bundle.putString("userId",
								String.valueOf(conversation.lastOwnerId));
						bundle.putString("userName",
								conversation.lastOwnerFirstName + " "
										+ conversation.lastOwnerLastName);
						bundle.putString("userPhoto",
								conversation.lastUserImage);
						bundle.putInt("mutualFriend", 0);
						bundle.putInt("totalFriend", 0);
						bundle.putString("state", "0");
						bundle.putBoolean("isNeedUpdate", true);
						bundle.putString("userTag",
								conversation.lastOwnerUserTag);
						FriendMurFragment friendMurFragment = FriendMurFragment.getInstance(bundle, null, null, NPConstants.FROM_MUR);
						ft.addToBackStack(null);
						ft.add(R.id.content_frame, friendMurFragment, "FriendMurFragment").commit();

					}
				});

				// The name is hidden when it is empty or the literal "null".
				if (!TextUtils.isEmpty(conversation.lastOwnerFullName)
						&& !conversation.lastOwnerFullName.equals("null")) {
					viewHolder.user_name_tv.setText(conversation.lastOwnerFullName);
					viewHolder.user_name_tv.setVisibility(View.VISIBLE);
				} else {
					viewHolder.user_name_tv.setVisibility(View.GONE);
				}

				String createdDate = conversation.createdTime;
				if (!TextUtils.isEmpty(createdDate)
						&& !createdDate.equals("null")) {
					try {
						Date date = DateUtils.sdf_input.parse(createdDate);

						createdDate = DateUtils.sdf_output.format(date);

						viewHolder.time_tv.setText(createdDate);
						viewHolder.time_tv.setVisibility(View.VISIBLE);
					} catch (ParseException e) {
						Logger.e(getClass().getName(), "", e);
						viewHolder.time_tv.setVisibility(View.GONE);
					}

				} else {
					viewHolder.time_tv.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		class ViewHolder {
			/**
			 * Holds both layouts' views, because each recycled row can switch between the own and
			 * friend layouts.
			 */
			TextView user_name_tv, desc_tv, time_tv, my_user_name_tv,
					my_desc_tv, my_time_tv;
			ImageView prof_image, my_prof_image;
			RelativeLayout friend_layout, my_layout, rl_delete;
		}
	}

	private class DeleteMyChatMessageInBackground extends AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private Conversation conversation;

		public DeleteMyChatMessageInBackground(Conversation conversation) {
			this.conversation = conversation;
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

			if (isAdded()) {
				showProgressDialog(false);
				// On success the row's Conversation is taken out of the list, and the cached
				// thread is rewritten without entries whose "messageId" equals that message's id.
				// If a cached entry has no "messageId", the exception is logged and the cache
				// stays as it was.
				if (response.code == 200) {

					conversionList.remove(conversation);
					conversionListAdapter.notifyDataSetChanged();

					try {
						ChatItem item = db.get(conversion.id);
						if (item != null) {
							String content = item.messages;
							if (!TextUtils.isEmpty(content)) {
								JSONObject jsonObj = new JSONObject(content);
								JSONArray array = jsonObj.getJSONArray("messages");
								JSONArray newArray = new JSONArray();

								if (array != null && array.length() > 0) {

									for (int i = 0; i < array.length(); i++) {

										JSONObject jsObject = array.getJSONObject(i);

										if (jsObject.getInt("messageId") != conversation.lastMessageId) {
											newArray.put(jsObject);
										}
									}

									jsonObj.put("messages", newArray);
									db.update(conversion.id, jsonObj.toString());
								}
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

				// For example, message id 57 gives "chats/57/message".
				String url = "chats/" + conversation.lastMessageId
						+ "/message";

				response = BaseWebService.getInstance().delete(url);
				switch (response.code) {

					case 200:
						break;
					case 503:
						mActivity.finish();
						Intent intent = new Intent(mActivity,
								MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					// Shows the server's text when there is any, otherwise a generic request-error
					// string.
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

	@Override
	public void onDetach() {
		super.onDetach();

		try {
			// Compares the last shown message with the snapshot taken on entry. Example: opened
			// with last message 100, after message 101 arrives the ids differ and
			// "conversion_updated" is set. With no snapshot the reference is -1, so any shown
			// message counts as an update.
			int size = conversionList.size();

			if (size > 0) {
				Conversation newConversation = conversionList.get(size - 1);

				int i = -1;
				if (oldConversion != null) {
					i = oldConversion.lastMessageId;
				}

				if (newConversation.lastMessageId != i) {
					PreferenceUtils.saveBoolean("conversion_updated", true,
							mActivity);
				}

				// When online, the thread is marked read, and the unseen count is pushed to the
				// activity only when the listener reports a refresh.
				if (ConnectivityUtils.isConnected(mActivity)) {
					new PutReadMessageDoInBackground(conversion, mActivity,
							new PutReadMessageDoInBackground.PutReadMessageListener() {

								@Override
								public void finish(int unseenCount,
										boolean isRefresh) {

									if (isRefresh) {
										mActivity.updateNotificationsConversion(unseenCount);
									}
								}
							}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				// An opened conversation whose list ended empty is also flagged as updated.
				if (oldConversion != null) {
					PreferenceUtils.saveBoolean("conversion_updated", true,
							mActivity);
				}
			}

		} catch (Exception ex) {
			Logger.e(getClass().getName(), "", ex);
		}
	}

}
