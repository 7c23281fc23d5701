/*
 * Shows one of three conversation lists: private chats, group chats or hunt chats, chosen by the
 * "type" argument. onCreateView builds the pull-to-refresh list and starts
 * GetConversationsInLocal, which reads the cached JSON for this type, sorts it newest first and
 * fills items. If the device is online, that task then starts GetConversationsDoInBackround, which
 * fetches pages of 10 from the server, rewrites the cache on a top refresh and records each
 * conversation in ChatDB. items is shared by the adapter, both tasks and onResume, and isFromTop
 * must be set before each fetch because it picks the offset and whether the list is replaced or
 * appended. Tapping a row opens the matching chat screen.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.PutReadMessageDoInBackground;
import fr.elnobex.naturapass.database.ChatDB;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionDetailFragment extends BaseDiscussionFragment {
	/**
	 * Set just before each server fetch: true requests offset 0 and replaces the list, false pages
	 * from the current item count and appends.
	 */
	private boolean isFromTop;
	private PullToRefreshListView lsDiscussion;
	private EntryAdapter adapter;
	/**
	 * Backing list of the adapter; the tasks and onResume change it in place and then call
	 * notifyDataSetChanged.
	 */
	private ArrayList<Conversation> items = new ArrayList<Conversation>();
	private TextView tvTitle;
	private View line;
	/**
	 * One of TYPE_DISCUSSIONS, TYPE_DISCUSSIONS_GROUP or TYPE_DISCUSSIONS_HUNT; it picks the
	 * title, endpoint, cache file and what a tap opens.
	 */
	private int type;
	
	private DisplayImageOptions options;

	/**
	 * Pass the list kind through arguments rather than a constructor so it is restored when
	 * Android recreates the fragment.
	 */
	public static DiscussionDetailFragment getInstance(int type) {
		Bundle arg = new Bundle();
		arg.putInt("type", type);
		DiscussionDetailFragment frag = new DiscussionDetailFragment();
		frag.setArguments(arg);
		return frag;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the type falls back to 0.
		type = getArguments() != null ? getArguments().getInt("type") : 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.discussion_chat_fragment, container, false);
		tvTitle = (TextView) rootView.findViewById(R.id.text);
		line = rootView.findViewById(R.id.line1);
		FloatingActionButton btn_add_new_publication = (FloatingActionButton) rootView.findViewById(R.id.btn_add_new_chat);
		btn_add_new_publication.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager manager = mActivity.getSupportFragmentManager();
				AmisChatFragment gf = new AmisChatFragment();
				FragmentTransaction ft = manager.beginTransaction();
				ft.add(R.id.content_frame, gf, "AmisChatFragment");
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		// only the private conversations list allows starting a new chat
		btn_add_new_publication.setVisibility(type == TYPE_DISCUSSIONS ? View.VISIBLE : View.GONE);
		// Avatars are drawn rounded with a radius of half the image size, use the circle
		// placeholder while loading, for empty URLs and on failure, and are cached in memory and
		// on disk.
		options = new DisplayImageOptions.Builder()
		.displayer(
				new RoundedBitmapDisplayer((int) mActivity.getResources()
						.getDimension(R.dimen.choix_image_width_height) / 2))
						.showImageOnLoading(R.drawable.avatar_circle)
						.showImageForEmptyUri(R.drawable.avatar_circle)
						.showImageOnFail(R.drawable.avatar_circle)
						.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
						.cacheOnDisk(true).considerExifParams(true)
						.bitmapConfig(Bitmap.Config.RGB_565).build();
		lsDiscussion = (PullToRefreshListView) rootView
				.findViewById(R.id.discussion);
		lsDiscussion.setVisibility(View.GONE);
		// BOTH enables pull-down to reload the first page and pull-up to load the next page.
		lsDiscussion.setMode(PullToRefreshBase.Mode.BOTH);
		lsDiscussion
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						isFromTop = true;
						refreshData(refreshView);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						isFromTop = false;
						refreshData(refreshView);
					}

					public void refreshData(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.sdf_output_short_time
								.format(new Date());
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						if (InternetConnection.isConnected(mActivity)) {
							// Each pull starts a new task; the direction is read from isFromTop
							// when the task builds its URL.
							new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							lsDiscussion.onRefreshComplete();
							showToastNoNetwork();
						}
					}
				});
		
		lsDiscussion.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position is shifted by the pull-to-refresh header
				Conversation con = items.get(position - 1);
				if(con != null){
					FragmentManager manager = mActivity.getSupportFragmentManager();
					FragmentTransaction ft = manager.beginTransaction();
					Bundle args = new Bundle();
					switch (type) {
						case TYPE_DISCUSSIONS:{
							// The conversation is marked read on the server only when it is unread
							// and the device is online; the chat opens either way.
							if(!con.isRead && ConnectivityUtils.isConnected(mActivity)) {
								new PutReadMessageDoInBackground(con, mActivity, new PutReadMessageDoInBackground.PutReadMessageListener() {
									
									@Override
									public void finish(int readCount, boolean update) {
										if(update) {
											mActivity.updateNotificationsConversion(readCount);
											// The local flag flips only when the task reports an
											// update, so the row background changes on the next
											// redraw.
											con.isRead = true;
										}
									}
								}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							};
							ft.add(R.id.content_frame, ChatFragment.getInstance((String)null, con), "ChatFragment");
							ft.addToBackStack(null);
							ft.commit();
							break;
						}
						case TYPE_DISCUSSIONS_GROUP:{
							args.putInt("groupID", con.groupItem.getGroupID());
							args.putString("from", "DiscussionDetailFragment");
							args.putParcelable("groupObject", con.groupItem);
							// The user is admin when their stored id equals the group owner id as
							// a string.
							if (PreferenceManager.getUserId(mActivity).equals(
									String.valueOf(con.groupItem.getOwnerId())))
								args.putBoolean("isAdmin", true);
							else
								args.putBoolean("isAdmin", false);
							GroupChatFragment frGroup = new GroupChatFragment();
							frGroup.setArguments(args);
							ft.add(R.id.content_frame, frGroup, "GroupChatFragment");
							ft.addToBackStack(null);
							ft.commit();
							setToolbarColorTitle(R.color.group_actionbar, R.string.group);
							break;
						}
						case TYPE_DISCUSSIONS_HUNT:{
							args.putInt("chasseID", con.mesLounges.getLoungeId());
							args.putString("from","DiscussionDetailFragment");
							args.putParcelable("chasseObject", con.mesLounges);
							if (PreferenceManager.getUserId(mActivity).equals(String.valueOf(con.mesLounges.getOwnerId())))
								args.putBoolean("isAdmin", true);
							else
								args.putBoolean("isAdmin", false);
							// The hunt screen also receives the TotalMyChasse count held by the
							// base fragment.
							args.putInt("TotalMyChasse", TotalMyChasse);
							ChasseDiscussionFragment fg = new ChasseDiscussionFragment();
							fg.setArguments(args);
							ft.add(R.id.content_frame,fg, "ChasseDiscussionFragment");
							ft.addToBackStack(null);
							ft.commit();
							setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
							break;
						}						
						default:
							break;
					}
				}
			}
		});
		// The adapter keeps this exact list instance, so later code must refill items rather than
		// assign a new list to it.
		items = new ArrayList<Conversation>();
		adapter = new EntryAdapter(mActivity, items);
		lsDiscussion.setAdapter(adapter);
		setupMenuBar(rootView, CHAT);
		switch (type) {
		case TYPE_DISCUSSIONS_GROUP:
			tvTitle.setText(mActivity.getString(R.string.chat_title_discussions_groups));
			break;
		case TYPE_DISCUSSIONS_HUNT:
			tvTitle.setText(mActivity.getString(R.string.chat_title_discussions_chasses));
			break;
		default:
			tvTitle.setText(mActivity.getString(R.string.chat_title_discussions));
			break;
		}
		setupViews(rootView, true);
		tvTitle.setTypeface(helevita_bold);
		tvTitle.setVisibility(View.VISIBLE);
		line.setVisibility(View.VISIBLE);
		// The cache loads first; its task then starts the network refresh.
		new GetConversationsInLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		
		return rootView;
	}


	 /**
	  * Sorts conversations by updatedTime, newest first. If o1 is later than o2, o2.compareTo(o1)
	  * is negative, so o1 comes first.
	  */
	 public static class ConversationComparator implements Comparator<Conversation>{
		 	@Override
			public int compare(Conversation o1, Conversation o2) {
		 		int result = 0;
		 		try{
					String startDate = o1.updatedTime;
					String startDate1 = o2.updatedTime;
		 		// Built per call because SimpleDateFormat holds mutable state.
		 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
		 		Date startdate_new;
					startdate_new = sdf.parse(startDate);
			 		Date currentdate_new = sdf.parse(startDate1);
					// newest first
					result = currentdate_new.compareTo(startdate_new);
		 		}catch(Exception ex){
		 			ex.printStackTrace();
		 			// unparsable times are treated as equal and sorted last
		 			result = (DateUtils.parseInputOrNull(o1.updatedTime) == null ? 1 : 0) - (DateUtils.parseInputOrNull(o2.updatedTime) == null ? 1 : 0);
		 		}
				return result;
			}
	 }
	
	 /**
	  * Renders one row per conversation, reusing rows through ItemViewHolder stored in the view
	  * tag.
	  */
	 public class EntryAdapter extends ArrayAdapter<Conversation> {

		private ArrayList<Conversation> items;
		private LayoutInflater vi;

		public EntryAdapter(Context context,ArrayList<Conversation> items) {
			super(context, 0, items);
			this.items = items;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			Conversation ei = items.get(position);
			if (ei != null) {
				ItemViewHolder itemViewHolder;
				if (v == null)
					{
					v = vi.inflate(R.layout.discussion_list_item, parent, false);
					itemViewHolder = new ItemViewHolder();
					itemViewHolder.title = (TextView) v.findViewById(R.id.title);
					itemViewHolder.subtitle = (TextView) v.findViewById(R.id.sub_content);
					itemViewHolder.time = (TextView) v.findViewById(R.id.time);
					itemViewHolder.avatar = (ImageView) v.findViewById(R.id.icon);
					v.setTag(itemViewHolder);
				}
				else
				{
					itemViewHolder = (ItemViewHolder) v.getTag();
				}
				// Unread conversations get the highlighted background; the else branch resets
				// recycled rows to white.
				if(!ei.isRead)
					v.setBackgroundResource(R.drawable.discussion_bg_selected);
				else
					v.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
				itemViewHolder.title.setTypeface(helevita_regular);
				itemViewHolder.subtitle.setTypeface(helevita_regular);
				itemViewHolder.time.setTypeface(helevita_regular);
				try {
					// The last message may hold Java-style escapes; when unescaping throws, the
					// raw text is shown.
					itemViewHolder.subtitle.setText(StringEscapeUtils.unescapeJava(ei.lastMessage));
				} catch (RuntimeException e) {
					itemViewHolder.subtitle.setText(ei.lastMessage);
				}
				String updateDate = ei.updatedTime;
				// The time is hidden when updatedTime is empty, the literal "null" or fails to
				// parse with sdf_input.
				if(!TextUtils.isEmpty(updateDate) && !updateDate.equals("null")){
					Date parsedDate;
					try {
						parsedDate = DateUtils.sdf_input.parse(updateDate);
						updateDate = DateUtils.sdf_output.format(parsedDate);
						itemViewHolder.time.setText(updateDate);
						itemViewHolder.time.setVisibility(View.VISIBLE);
					} catch (ParseException e) {
						Logger.e(getClass().getName(),"",e);
						itemViewHolder.time.setVisibility(View.GONE);
					}
				}else{
					itemViewHolder.time.setVisibility(View.GONE);
				}
				String  displayUrl = ei.lastUserImage;
				if(!TextUtils.isEmpty(ei.name)){
					itemViewHolder.title.setText(ei.name);
				}else{
					String allParticipants = ei.getAllParticipants();
					// A conversation without a name is titled from its participants. If someone
					// else sent the last message and the participant count is not 1, the title is
					// "sender plus total others": 4 participants give total 3 and the many-members
					// string, 2 give total 1 and the one-member string. Otherwise the title is all
					// participants and the avatar comes from getUserProfile(-1) instead of the
					// last sender's image.
					if(!PreferenceManager.getUserId(mActivity).equals(String.valueOf(ei.lastOwnerId)) && ei.participants.size() != 1){
						int total = ei.participants.size() - 1;
						if(total > 1){
							allParticipants = mActivity.getString(R.string.chat_some_members, ei.lastOwnerFirstName, ""+total);
						}else{
							allParticipants = mActivity.getString(R.string.chat_one_member, ei.lastOwnerFirstName);
						}
					}else{
						displayUrl = ei.getUserProfile(-1);
					}
					itemViewHolder.title.setText(allParticipants);
				}
				// The avatar path is relative and is prefixed with the base image URL.
				imageLoader.displayImage(BaseWebService.getBaseImageUrl() + displayUrl, itemViewHolder.avatar, options);
				
				
		
			}
			return v;
		}
		
		class ItemViewHolder {
			TextView title;
			TextView subtitle;
			TextView time;
			ImageView avatar;
		}
	    }
	
	/**
	 * Fills the list from the on-disk cache before any network call, then starts the server
	 * refresh.
	 */
	private class GetConversationsInLocal extends
			AsyncTask<Void, Void, Void> {
		private ArrayList<Conversation> tmp;
		@Override
		protected void onPreExecute() {
			tmp = new ArrayList<Conversation>();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The cache name starts with the type number, so each list kind keeps its own
				// file.
				String content = loadJsonFile(type + "conversation_list_cache_file.json");
				if(!TextUtils.isEmpty(content)){
					parseData(content);
				}
				
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return null;
		}
		
		/**
		 * Only the first key found among messages, messagesGroup and messagesHunt is read; JSON
		 * errors reach doInBackground, which logs them.
		 */
		private void parseData(String content) throws JSONException{
			JSONObject jObj = new JSONObject(content);
			if (jObj.has("messages")) {
				JSONArray jArr = jObj.getJSONArray("messages");
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject discussionObj = jArr.getJSONObject(i);
					tmp.add(DataParseUtils.parserDiscussion(discussionObj));					 
				}
				Collections.sort(tmp, new ConversationComparator());
			}else if(jObj.has("messagesGroup")){
				JSONArray jArr = jObj.getJSONArray("messagesGroup");
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject discussionObj = jArr.getJSONObject(i);
					tmp.add(DataParseUtils.parserDiscussion(discussionObj));					 
				}
				Collections.sort(tmp, new ConversationComparator());
			}else if(jObj.has("messagesHunt")){
				JSONArray jArr = jObj.getJSONArray("messagesHunt");
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject discussionObj = jArr.getJSONObject(i);
					tmp.add(DataParseUtils.parserDiscussion(discussionObj));					 
				}
				Collections.sort(tmp, new ConversationComparator());
			}
		}
		@Override
		protected void onPostExecute(Void result) {
			// Skips UI work when the fragment is no longer attached.
			if (isAdded()) {
				runPostExecute();
				
			}
		}
		
		public void runPostExecute(){
			try {
				// An empty or missing cache leaves the list hidden and the progress dialog up
				// until the server task finishes.
				if(tmp != null && tmp.size() > 0){
					items.clear();
					items.addAll(tmp);
					adapter.notifyDataSetChanged();
					lsDiscussion.setVisibility(View.VISIBLE);
					showProgressDialog(false);
				}
				// refresh the cached list from the server
				if(ConnectivityUtils.isConnected(mActivity)){
					// A refresh started here always reloads from the first page.
					isFromTop = true;
					new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					showToastNoNetwork();
					showProgressDialog(false);
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}
	}


	/**
	 * Fetches one page of conversations, handles session expiry by logging in again, and merges
	 * the result into items on the UI thread.
	 */
	private class GetConversationsDoInBackround extends
			AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private WebResponse response1;
		private ArrayList<Conversation> tmp;
		private Intent intent;
		/**
		 * Limits the re-login retry to one per task, so repeated 401s cannot recurse without end.
		 */
		private boolean retried;
		@Override
		protected void onPreExecute() {
			tmp = new ArrayList<Conversation>();
			response = new WebResponse();
			// Starts as 400 so that, when the fetch throws before a response arrives,
			// runPostExecute does not treat it as a successful empty result.
			response.code = 400;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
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
				String url = "v2/user/";
				switch (type) {
				case TYPE_DISCUSSIONS_GROUP:
					url = url + "groupconversations";	
					break;
				case TYPE_DISCUSSIONS_HUNT:
					url = url + "huntconversations";
					break;
				default:
					url = url + "conversations";
					break;
				}
				// Pages of 10: with 23 items shown, a pull-up asks for offset=23, while a top
				// refresh always asks for offset=0.
				if (isFromTop) {
					url += "?limit=10&offset=0";
				} else {
					url += "?limit=10&offset="
							+ items.size();
				}

				response = BaseWebService.getInstance().get(url);

				switch (response.code) {
				case 200:
					if (!TextUtils.isEmpty(response.content)) {
						// Only first-page responses are cached, so the file holds the newest page.
						if(isFromTop)
							writeJsonfile(type + "conversation_list_cache_file.json", response.content);
						parseData();
					}
					break;
				case 401:
					// session expired: log in again with the saved credentials, then retry
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						if (PreferenceManager.isFBLogin(mActivity)) {

							url = getString(R.string.getUserFacebookLoginAction_url)
									+ "facebookid="
									+ encodeParam(PreferenceManager.getFBUserId(mActivity))
									+ "&device="
									+ encodeParam(getString(R.string.android))
									+ "&identifier="
									+ encodeParam(PreferenceManager
											.getDeviceToken(mActivity))
									+ "&authorized=1&name="
									+ encodeParam(PreferenceManager
											.getDeviceName(mActivity));
							response1 = BaseWebService.getInstance()
									.getWithoutSession(url);

						} else {
							url = getString(R.string.login_url)
									+ "email="
									+ encodeParam(PreferenceManager
											.getLoginUserName(mActivity))
									+ "&password="
									+ encodeParam(PreferenceManager
											.getLoginPassword(mActivity))
									+ "&device="
									+ encodeParam(getString(R.string.android))
									+ "&identifier="
									+ encodeParam(PreferenceManager
											.getDeviceToken(mActivity))
									+ "&authorized=1&name="
									+ encodeParam(PreferenceManager
											.getDeviceName(mActivity));

							response1 = BaseWebService.getInstance()
									.getWithoutSession(url);
						}
						// 503 sends the user to the maintenance screen and clears the task stack.
						if (response1.code == 503) {

							mActivity.finish();
							Intent intent = new Intent(mActivity,
									MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);

						} else if (response1.code == 200) {
							// After a successful re-login, the profile is saved and the same
							// request is repeated once with the new session.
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
								public void run() {
									mActivity.deConnect();
								}
							});
						}
					}
					break;
				case 503:
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				// For NO_CONNECTION the response content is passed to showToast as the message.
				case BaseWebService.NO_CONNECTION:
					showToast(response.content);
					break;
				default:
					break;

				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}
		
		/**
		 * String.valueOf turns null into "null" before UTF-8 URL encoding.
		 */
		private String encodeParam(Object value) throws java.io.UnsupportedEncodingException {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}

		/**
		 * Same key order and sort as the cache parser, applied to this task's response.
		 */
		private void parseData() throws JSONException{
			JSONObject jObj = new JSONObject(response.content);
			if (jObj.has("messages")) {
				JSONArray jArr = jObj.getJSONArray("messages");
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject discussionObj = jArr.getJSONObject(i);
					tmp.add(DataParseUtils.parserDiscussion(discussionObj));					 
				}
				Collections.sort(tmp, new ConversationComparator());
			}else if(jObj.has("messagesGroup")){
				JSONArray jArr = jObj.getJSONArray("messagesGroup");
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject discussionObj = jArr.getJSONObject(i);
					tmp.add(DataParseUtils.parserDiscussion(discussionObj));					 
				}
				Collections.sort(tmp, new ConversationComparator());
			}else if(jObj.has("messagesHunt")){
				JSONArray jArr = jObj.getJSONArray("messagesHunt");
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject discussionObj = jArr.getJSONObject(i);
					tmp.add(DataParseUtils.parserDiscussion(discussionObj));					 
				}
				Collections.sort(tmp, new ConversationComparator());
			}
		}

		public void runPostExecute() {
			try {
				// Stops the pull spinner whatever the outcome.
				lsDiscussion.onRefreshComplete();
				if (tmp != null && tmp.size() > 0) {
					if (isFromTop) {
						items.clear();
					}
					items.addAll(tmp);
					adapter.notifyDataSetChanged();
					lsDiscussion.setVisibility(View.VISIBLE);
					ChatDB db = ChatDB.getInstance();
					for(Conversation con : tmp){
						ArrayList<FriendsList> members = con.participants;
						if(members != null && members.size() == 1){
							try{
								// A conversation with exactly one participant is stored with that
								// participant's id; if the id is not an integer, the row is
								// skipped.
								db.add(con.id, Integer.parseInt(con.participants.get(0).getId()), PreferenceManager.getIntegerUserId(mActivity),"");
							}catch(Exception ex){
							}
							
						}else{
							// Conversations with zero or several participants are stored with -1
							// in place of a participant id.
							db.add(con.id, -1, PreferenceManager.getIntegerUserId(mActivity), "");
						}
						
					}
				}else{
					// The list is hidden only when a first-page request succeeded and returned
					// nothing; failed calls leave the current rows shown.
					if (isFromTop && response.code == 200)
						lsDiscussion.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// A conversation saved under "conversion_new" is merged into the private list when the
		// fragment resumes.
		String newConversion = PreferenceUtils.getString("conversion_new", null,mActivity);
		if(!TextUtils.isEmpty(newConversion) && type == TYPE_DISCUSSIONS){
			try {
				Conversation newConversation = DataParseUtils.parserDiscussion(new JSONObject(newConversion));
				// It is marked read before it is shown.
				newConversation.isRead = true;
				boolean notifyData = false;
				boolean existed = false;
				Conversation old;
				int size = items.size();
				for(int i = 0; i < size ; i++){
					old = items.get(i);
					// Matched by id. A different lastMessageId moves the fresh copy to the top; an
					// equal one changes nothing.
					if(newConversation.id == old.id){
						if(newConversation.lastMessageId != old.lastMessageId){
							items.remove(i);
							items.add(0, newConversation);
							notifyData = true;
						}
						existed = true;
						break;
					}
					
				}
				
				// Unknown conversations are inserted at the top.
				if(!existed){
					items.add(0, newConversation);
					notifyData = true;
				}
				if(notifyData){
					adapter.notifyDataSetChanged();
					// Scrolls to the first real row, below the pull-to-refresh header.
					lsDiscussion.getRefreshableView().setSelection(0);
					lsDiscussion.getRefreshableView().setSelectionAfterHeaderView();
				}
			} catch (Exception ex) {
				Logger.d(getClass().getName(), "", ex);
			}
		}else if(PreferenceUtils.getBoolean("conversion_refresh", false, mActivity)){
				PreferenceUtils.remove("conversion_refresh", mActivity);
				if(adapter != null)
					adapter.notifyDataSetChanged();
		}
		
	}
}
