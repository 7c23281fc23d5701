/*
 * Shows the user's conversations in three sections (direct, group and hunt), first from a cached
 * JSON file and then from the server. GetConversationsInLocal parses the cache on a worker thread
 * into the shared data list. When it finishes it starts GetConversationsDoInBackround, which
 * fetches the latest conversations, rewrites the cache and logs in again after a 401. Both tasks
 * fill data under a lock; on the UI thread, buildData flattens a snapshot of it into items, which
 * EntryAdapter draws as header, conversation and "all" rows. A conversation id passed in the
 * arguments is opened once, by whichever task finds it first.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.net.Uri;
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

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.Item;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.PutReadMessageDoInBackground;
import fr.elnobex.naturapass.database.ChatDB;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionFragment extends BaseDiscussionFragment {

	/**
	 * Flattened rows shown by the list. The adapter holds this same list object, so it is refilled
	 * with clear and addAll, never reassigned after the adapter is built.
	 */
	private ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * Parsed sections, each a Parent with one section id and its conversations. Worker threads
	 * clear and refill it, so every access that matters locks on this list.
	 */
	private ArrayList<Parent> data = new ArrayList<DiscussionFragment.Parent>();
    private EntryAdapter adapter;
	private PullToRefreshListView lsDiscussion;
	/**
	 * Conversation id from the "discussionID" argument, 0 when absent. It is reset to 0 once that
	 * conversation has been opened, so it opens only one time.
	 */
	private int conversionID = 0;
	/**
	 * Conversation whose id matched conversionID during parsing. It is read back on the UI thread
	 * to open the chat.
	 */
	private Conversation conversation = null;
	
	private DisplayImageOptions options;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.discussion_chat_fragment, container, false);
		
		FloatingActionButton btn_add_new_publication = (FloatingActionButton) rootView.findViewById(R.id.btn_add_new_chat);
		// Adds the friend picker on top of the current screen and keeps this screen on the back
		// stack.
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
		
		// The rounding radius is half of the avatar's width and height dimension, so avatars draw
		// as circles. The same circle drawable shows while loading, for an empty URL and on
		// failure.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height)/2))
                .showImageOnLoading(R.drawable.avatar_circle) //
                .showImageForEmptyUri(R.drawable.avatar_circle) //
                .showImageOnFail(R.drawable.avatar_circle) //
                .cacheInMemory(true) //
                .imageScaleType(ImageScaleType.EXACTLY) //
                .cacheOnDisk(true)//
                .considerExifParams(true) //
                .bitmapConfig(Bitmap.Config.RGB_565) //
                .build();
		
	    
	    lsDiscussion = (PullToRefreshListView) rootView.findViewById(R.id.discussion);
    	// Only a pull from the top of the list triggers a refresh.
    	lsDiscussion.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		lsDiscussion.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.sdf_output_short_time.format(new Date());
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				if (InternetConnection.isConnected(mActivity)) {
					new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					// Without a network the refresh is ended at once, so the spinner does not stay
					// on screen.
					lsDiscussion.onRefreshComplete();
					showToastNoNetwork();
				}
			}
		});
		
		lsDiscussion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Logger.d("onItemClick", "onItemClick");
				// The clicked position is one above the matching index in items, so it is shifted
				// down by one. Clicks that land outside items are ignored.
				int offset = position -1;
				if(offset>=0 && offset<items.size()){
					FragmentManager manager = mActivity.getSupportFragmentManager();
					FragmentTransaction ft = manager.beginTransaction();
					Item item = items.get(offset);
					switch (item.getItemType()) {
					// Rows of type 1 are conversations. Their type field was set by buildData from
					// the section they came from.
					case 1:
						Conversation con = (Conversation)item;
						Bundle args = new Bundle();
						switch (con.type) {
						case TYPE_DISCUSSIONS:
							openConversation(con);
							break;
						case TYPE_DISCUSSIONS_GROUP:
							args.putInt("groupID", con.groupItem.getGroupID());
							args.putString("from", "DiscussionFragment");
							args.putParcelable("groupObject", con.groupItem);
							// A subscriber access of 3 is passed as isAdmin true; any other value
							// is passed as false.
							if (con.groupItem.getSubscriberAccess() == 3) {
								args.putBoolean("isAdmin", true);
							} else {
								args.putBoolean("isAdmin", false);
							}
							GroupChatFragment frGroup = new GroupChatFragment();
							frGroup.setArguments(args);
							ft.add(R.id.content_frame, frGroup, "GroupChatFragment");
							ft.addToBackStack(null);
							ft.commit();
							
							setToolbarColorTitle(R.color.group_actionbar, R.string.group);
							break;
						case TYPE_DISCUSSIONS_HUNT:
							args.putInt("chasseID", con.mesLounges.getLoungeId());
							args.putString("from", "DiscussionFragment");
							
							if (con.mesLounges.getSubscriberAccess() == 3) {
								args.putBoolean("isAdmin", true);
							} else {
								args.putBoolean("isAdmin", false);
							}
							args.putInt("TotalMyChasse", TotalMyChasse);
							ChasseDiscussionFragment fg = new ChasseDiscussionFragment();
							fg.setArguments(args);

							ft.add(R.id.content_frame, fg, "ChasseDiscussionFragment");
							ft.addToBackStack(null);
							ft.commit();
							setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
							break;

						default:
							break;
						}
						
						break;
					// Type 2 is a section's "all" row. Its type opens the full list for that
					// section.
					case 2:
						ft.add(R.id.content_frame, DiscussionDetailFragment.getInstance(((SectionBottomItem)item).type), "DiscussionDetailFragment");
						ft.addToBackStack(null);
						ft.commit();
						break;

					default:
						break;
					}
				}
			}
		});
		
		// The list is built here before the adapter so that the adapter and the tasks share one
		// list instance.
		items = new ArrayList<>();
		adapter = new EntryAdapter(mActivity, items);
		lsDiscussion.setAdapter(adapter);
		
		setupMenuBar(rootView, CHAT);
		
		if (getArguments() != null) {
			conversionID = getArguments().getInt("discussionID", 0);
		}
		
		// Shows the cached list first. That task then starts the network reload when a connection
		// is available.
		new GetConversationsInLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		// Begins a timed analytics event, which onDestroyView ends.
		FlurryAgent.logEvent(DiscussionFragment.class.getName(), true);
		
		return rootView;
	}

    @Override
    public void onResume(){
        super.onResume();
        
        // "conversion_updated" asks for a full reload from the server. "conversion_refresh" only
        // redraws the existing rows. Each flag is removed so it acts just once.
        if (PreferenceUtils.getBoolean("conversion_updated", false, mActivity)) {
        	PreferenceUtils.remove("conversion_updated", mActivity);
        	if (InternetConnection.isConnected(mActivity)) {
        		new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        	}
        } else {
        	if (PreferenceUtils.getBoolean("conversion_refresh", false, mActivity)) {
        		PreferenceUtils.remove("conversion_refresh", mActivity);
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	}
        }

        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_CHAT);
        
        setToolbarColorTitle(R.color.discussion_actionbar, R.string.discussion);
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FlurryAgent.endTimedEvent(DiscussionFragment.class.getName());
	}

	/**
	 * Turns sections into list rows: a header, the section's conversations in order, then an "all"
	 * row. For example, two sections with 3 and 2 conversations give 5 + 4 = 9 rows. It also
	 * counts unread conversations and updates the badge when the count differs from the stored
	 * one.
	 */
	public ArrayList<Item> buildData(ArrayList<Parent> temp) {
		ArrayList<Item> list = new ArrayList<Item>();
		
		int unReadCount = 0;
		
		for (Parent parent : temp) {
			SectionBottomItem bottomItem = null;
			switch (parent.id) {
			case TYPE_DISCUSSIONS:
				list.add(new SectionItem(mActivity.getString(R.string.chat_title_discussions)));
				bottomItem = new SectionBottomItem(TYPE_DISCUSSIONS, mActivity.getString(R.string.chat_all_discussion));
				break;
			case TYPE_DISCUSSIONS_GROUP:
				list.add(new SectionItem(mActivity.getString(R.string.chat_title_discussions_groups)));
				bottomItem = new SectionBottomItem(TYPE_DISCUSSIONS_GROUP, mActivity.getString(R.string.chat_all_discussion_group));
				break;
			case TYPE_DISCUSSIONS_HUNT:
				list.add(new SectionItem(mActivity.getString(R.string.chat_title_discussions_chasses)));
				bottomItem = new SectionBottomItem(TYPE_DISCUSSIONS_HUNT, mActivity.getString(R.string.chat_all_discussion_hunt));
				break;
			default:
				break;
			}
			
			for (Conversation conversation : parent.items) {
				// The click handler switches on this type to choose which screen to open.
				conversation.type = parent.id;
				if (!conversation.isRead) {
					unReadCount += 1 ;
				}

				list.add(conversation);
			}
			// A section with an unknown id gets no header and no "all" row, but its conversations
			// are still listed.
			if (bottomItem != null) {
				list.add(bottomItem);
			}
		}
		
		/*
		 * Refresh notification count.
		 */
		int oldCount = PreferenceUtils.getInt("DISCUSSION_NOTIFY_COUNT", 0, mActivity);
		// The badge is only refreshed when the unread count differs from the stored
		// "DISCUSSION_NOTIFY_COUNT" value.
		if (oldCount != unReadCount) {
			mActivity.updateNotificationsConversion(unReadCount);
		}
		
		return list;

	}

	/**
	 * Opens the chat screen for a conversation. An unread conversation is also marked read on the
	 * server when online.
	 */
	private void openConversation(final Conversation con) {
		FragmentManager manager = mActivity.getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		// The read update runs in the background. Its listener updates the badge and the local
		// isRead flag only when the server reports an update.
		if (!con.isRead) {
			if (ConnectivityUtils.isConnected(mActivity)) {
				new PutReadMessageDoInBackground(con, mActivity, new PutReadMessageDoInBackground.PutReadMessageListener() {
					
					@Override
					public void finish(int readCount, boolean update) {
						if (update) {
							mActivity.updateNotificationsConversion(readCount);
							con.isRead = true;
						}
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		
		// The chat opens at once, without waiting for the read update to finish.
		ft.add(R.id.content_frame, ChatFragment.getInstance(null, con), "ChatFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Copies the section list under the lock, so buildData can walk it while a worker thread
	 * clears and refills data. Only the list itself is copied; the Parent objects are shared.
	 */
	private ArrayList<Parent> snapshotData() {
		synchronized (data) {
			return new ArrayList<Parent>(data);
		}
	}
	// ////////////////
	// CREATE ADAPTER
	// ////////////////
	public class EntryAdapter extends ArrayAdapter<Item> {

		private LayoutInflater vi;
		private ArrayList<Item> items;

		/**
		 * Keeps the fragment's items list as its backing list, so later changes to items appear
		 * after notifyDataSetChanged.
		 */
		public EntryAdapter(Context context, ArrayList<Item> items) {
			super(context, 0, items);
			this.items = items;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Three row kinds share one view pool. Each branch reuses convertView only when its
			// tag holds that branch's own holder type, and inflates a fresh layout otherwise.
			View v = convertView;
			Item i = items.get(position);
			if (i != null) {
				switch (i.getItemType()) {
				case 1:
					Conversation ei = (Conversation) i;
					ItemViewHolder itemViewHolder;

					// A recycled header or "all" row cannot be reused as a conversation row, so a
					// new one is inflated.
					if (v == null || v.getTag() instanceof HeaderViewHolder || v.getTag() instanceof BottomViewHolder) {
						v = vi.inflate(R.layout.discussion_list_item, parent, false);
						itemViewHolder = new ItemViewHolder();
						itemViewHolder.title = (TextView) v.findViewById(R.id.title);
						itemViewHolder.subtitle = (TextView) v.findViewById(R.id.sub_content);
						itemViewHolder.time = (TextView) v.findViewById(R.id.time);
						itemViewHolder.avatar  = (ImageView) v.findViewById(R.id.icon);
						v.setTag(itemViewHolder);
					} else {
						itemViewHolder = (ItemViewHolder) v.getTag();
					}

					// Unread conversations get the highlighted background. Read ones are set back
					// to white, because a recycled row may still carry the highlight.
					if(!ei.isRead) {
			        	v.setBackgroundResource(R.drawable.discussion_bg_selected);
					} else {
			        	v.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
					}
					
					itemViewHolder.title.setTypeface(helevita_regular);
					itemViewHolder.subtitle.setTypeface(helevita_regular);
					itemViewHolder.time.setTypeface(helevita_regular);

					// The last message is stored with Java escapes. If unescaping throws, the raw
					// text is shown instead.
					try {
						itemViewHolder.subtitle.setText(StringEscapeUtils.unescapeJava(ei.lastMessage));
					} catch (RuntimeException e) {
						itemViewHolder.subtitle.setText(ei.lastMessage);
					}

					String updateDate = ei.updatedTime;


					// An empty time or the literal text "null" hides the time view. Otherwise the
					// date is reformatted from the input format to the output format, and a parse
					// failure also hides it.
					if(TextUtils.isEmpty(updateDate) || (updateDate.equals("null"))){
						itemViewHolder.time.setVisibility(View.GONE);
					} else {
						try {
							Date parsedDate = DateUtils.sdf_input.parse(updateDate);
							updateDate = DateUtils.sdf_output.format(parsedDate);
							itemViewHolder.time.setText(updateDate);
							// A recycled row may have hidden the time view.
							itemViewHolder.time.setVisibility(View.VISIBLE);
						} catch (ParseException e) {
							Logger.e(getClass().getName(), "", e);
				        	itemViewHolder.time.setVisibility(View.GONE);
						}
					}

					/*
					 * Set title text
					 */
					String displayUrl = ei.lastUserImage;
					// A named conversation shows its name. Unnamed ones build a title from their
					// participants.
					if (!TextUtils.isEmpty(ei.name)) {
						itemViewHolder.title.setText(ei.name);
					} else {
						String participants = ei.getAllParticipants();
						// When the last message came from someone else and the conversation has
						// more than one participant, the title names that sender plus a count. For
						// example, 4 participants give total 3 and the "some members" text; 2
						// participants give total 1 and the "one member" text.
						if (!PreferenceManager.getUserId(mActivity).equals(String.valueOf(ei.lastOwnerId)) && ei.participants.size() != 1) {
							int total = ei.participants.size() - 1;
							if (total > 1) {
								participants = mActivity.getString(R.string.chat_some_members, ei.lastOwnerFirstName, total + "");
							} else {
								participants = mActivity.getString(R.string.chat_one_member, ei.lastOwnerFirstName);
							}
						} else {
							// In the other case the avatar comes from getUserProfile(-1) instead
							// of the last sender's image.
							displayUrl = ei.getUserProfile(-1);
						}

						itemViewHolder.title.setText(participants);
					}
					
					// Image paths are relative, so the base image URL is prefixed.
					imageLoader.displayImage(BaseWebService.getBaseImageUrl() + displayUrl, itemViewHolder.avatar, options);

					break;
				case 2:
					SectionBottomItem bottomItem = (SectionBottomItem) i;
					BottomViewHolder bottomViewHolder;
					// An "all" row is inflated fresh unless the recycled view already holds a
					// BottomViewHolder.
					if (v == null || v.getTag() instanceof ItemViewHolder || v.getTag() instanceof HeaderViewHolder) {
						v = vi.inflate(R.layout.discussion_all_button, null);
						bottomViewHolder = new BottomViewHolder();
						bottomViewHolder.tvTitle = (TextView) v.findViewById(R.id.title);
						v.setTag(bottomViewHolder);
					} else {
						bottomViewHolder = (BottomViewHolder) v.getTag();
					}

					bottomViewHolder.tvTitle.setText(bottomItem.title);
					break;
				case 0:
					SectionItem si = (SectionItem) i;
					HeaderViewHolder headerViewHolder;
					// A header row is inflated fresh unless the recycled view already holds a
					// HeaderViewHolder.
					if (v == null || v.getTag() instanceof ItemViewHolder || v.getTag() instanceof BottomViewHolder) {
						v = vi.inflate(R.layout.discussion_list_header2, null);
						headerViewHolder = new HeaderViewHolder();
						headerViewHolder.tvTitle = (TextView) v.findViewById(R.id.text);
						v.setTag(headerViewHolder);
					} else {
						headerViewHolder = (HeaderViewHolder) v.getTag();
					}
					headerViewHolder.tvTitle.setText(si.title);
					headerViewHolder.tvTitle.setTypeface(helevita_bold);
					break;
				default:
					break;
				}
			}
			return v;
		}

		class HeaderViewHolder {
			TextView tvTitle;
		}

		class BottomViewHolder {
			TextView tvTitle;
		}

		class ItemViewHolder {
			TextView subtitle;
			TextView title;
			TextView time;
			ImageView avatar;
		}
	}

	/**
	 * One section: id is one of the TYPE_DISCUSSIONS constants, and items holds its conversations
	 * in sorted order.
	 */
	class Parent {
		public int id;
		public ArrayList<Conversation> items = new ArrayList<Conversation>();
	}

	/**
	 * Header row holding a section's title. Its item type 0 selects the header branch in getView.
	 */
	class SectionItem implements Item {
		public String title;

		public SectionItem(String title) {
			this.title = title;
		}

		@Override
		public int getItemType() {
			return 0;
		}
	}
	
	/**
	 * Closing "all" row of a section. type carries the section id that DiscussionDetailFragment
	 * receives.
	 */
	class SectionBottomItem implements Item {
		public String title;
		public int type;

		public SectionBottomItem(int type, String title) {
			this.title = title;
			this.type = type;
		}

		@Override
		public int getItemType() {
			return 2;
		}
	}
	
	/**
	 * Sorts by updatedTime, newest first. Conversations whose time parses to null go after all
	 * dated ones.
	 */
	public static class ConversationComparator implements Comparator<Conversation> {
		@Override
		public int compare(Conversation o1, Conversation o2) {
			Date startdate_new = DateUtils.parseInputOrNull(o1.updatedTime);
			Date currentdate_new = DateUtils.parseInputOrNull(o2.updatedTime);
			// Both null compare equal. If only o1 is null it returns 1, so o1 sorts later; if only
			// o2 is null it returns -1.
			if (startdate_new == null || currentdate_new == null) {
				return startdate_new == currentdate_new ? 0 : (startdate_new == null ? 1 : -1);
			}
			// The arguments are swapped so later dates come first. For example, a conversation
			// updated on the 5th sorts before one updated on the 3rd.
			return currentdate_new.compareTo(startdate_new);
		}
	}
	
	/**
	 * Fills data from the cache file written by the network task, then shows it and starts the
	 * network reload.
	 */
	private class GetConversationsInLocal extends AsyncTask<Void, Void, Void>{
		private ArrayList<Conversation> tmp;
		@Override
		protected void onPreExecute() {
			// The dialog opened here stays up until the network task finishes, or until
			// runPostExecute closes it when offline or after showing cached rows.
			tmp = new ArrayList<Conversation>();
			showProgressDialog(true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A missing or empty cache leaves data untouched. Any parse error is logged, and
				// the post step still runs.
				String content = loadJsonFile("conversation_list_cache_file.json");
				if(!TextUtils.isEmpty(content)){
					// The clear and the refill happen under one lock, so a snapshot never sees a
					// half-built list.
					synchronized (data) {
						data.clear();
						parserData(content);
					}
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Skips the UI work when the fragment is no longer attached to its activity.
			if (isAdded()) {
				runPostExecute();
			}
		}
		
		/**
		 * Reads the "messages", "messagesGroup" and "messagesHunt" arrays into up to three
		 * sections, in that order. Each section is sorted, and sections with no entries are left
		 * out.
		 */
		private void parserData(String content) throws JSONException {
            JSONObject jObj = new JSONObject(content);
            if (jObj.has("messages")) {
				tmp.clear();

                JSONArray jArr = jObj.getJSONArray("messages");
                for (int i = 0; i < jArr.length(); i++) {
                	JSONObject discussionObj = jArr.getJSONObject(i);
					Conversation conversation = DataParseUtils.parserDiscussion(discussionObj);
					// Cached conversations are all shown as read. Only the server's copy decides
					// which ones are unread.
					conversation.isRead = true;
                    tmp.add(conversation);
                }
				if (tmp.size() > 0) {
					Collections.sort(tmp, new ConversationComparator());
                    /*
                    *	Create new Parent object Item.
                    */
					Parent parent = new Parent();
					parent.id = TYPE_DISCUSSIONS;
					// The conversations are copied into the Parent, so clearing tmp for the next
					// section does not empty this one.
					parent.items.addAll(tmp);
					
					/*
					 * When click to notification, open conversation.
					 */
					for (int j = 0; j < parent.items.size(); j++) {
						Conversation con = parent.items.get(j);
						// Remembers the conversation that a notification asked to open. With
						// conversionID 0, nothing matches.
						if (conversionID > 0 && con.id == conversionID) {
							conversation = con;
						}
					}
					
					// Only the direct section is searched for the notification id.
					data.add(parent);

				}
            }

            // Group conversations are parsed the same way, with no notification lookup.
            if (jObj.has("messagesGroup")) {
				tmp.clear();
                JSONArray jArr = jObj.getJSONArray("messagesGroup");
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject discussionObj = jArr.getJSONObject(i);
					Conversation conversation = DataParseUtils.parserDiscussion(discussionObj);
					conversation.isRead = true;
					tmp.add(conversation);
				}
				if (tmp.size() > 0) {
					Collections.sort(tmp, new ConversationComparator());
                    /*
					 *	Create new Parent object Item.
					 */
					Parent parent = new Parent();
					parent.id = TYPE_DISCUSSIONS_GROUP;
					parent.items.addAll(tmp);
					
					data.add(parent);
				}
            }

            if (jObj.has("messagesHunt")) {
				tmp.clear();
                JSONArray jArr = jObj.getJSONArray("messagesHunt");
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject discussionObj = jArr.getJSONObject(i);
					Conversation conversation = DataParseUtils.parserDiscussion(discussionObj);
					conversation.isRead = true;
					tmp.add(conversation);
				}
				if (tmp.size() > 0) {
					Collections.sort(tmp, new ConversationComparator());
                    /*
					 *	Create new Parent object Item.
					 */
					Parent parent = new Parent();
					parent.id = TYPE_DISCUSSIONS_HUNT;
					parent.items.addAll(tmp);
					
					data.add(parent);
				}
            }
        }
		
		/**
		 * Shows the cached rows, opens a pending conversation, and then hands off to the network
		 * task when online.
		 */
		public void runPostExecute() {
			try {
				// With an empty cache, the list and the progress dialog are left as they are until
				// the network task completes.
				if (data != null && data.size() > 0) {
					items.clear();
					items.addAll(buildData(snapshotData()));
					adapter.notifyDataSetChanged();
					showProgressDialog(false);
				}

				/*
				 * Open conversation chat.
				 */
				if(conversation != null && conversionID > 0){
					// Clearing the id first means the network task will not open the same
					// conversation a second time.
					conversionID = 0 ;
					openConversation(conversation);
				}

				// When offline, the dialog is closed here and the cached rows stay on screen.
				if (ConnectivityUtils.isConnected(mActivity)) {
					new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					showProgressDialog(false);
					showToastNoNetwork();
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Fetches conversations from the server, caches the reply, rebuilds data and redraws the list.
	 * It also handles expired sessions and maintenance replies.
	 */
	private class GetConversationsDoInBackround extends AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private WebResponse response1;
		private Intent intent;
		private ArrayList<Conversation> tmp;
		private ChatDB db;
		/**
		 * Limits the re-login path to one repeat of the request.
		 */
		private boolean retried;

        @Override
        protected void onPreExecute() {
			tmp = new ArrayList<Conversation>();

			response = new WebResponse();
			// The default 400 response stands until the request replaces it.
			response.code = 400;

            db = ChatDB.getInstance();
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
			// The progress dialog is closed after the rows are rebuilt, but only while the
			// fragment is attached.
			if (isAdded()) {
				runPostExecute();
	            showProgressDialog(false);
			}
        }

        /**
         * Runs on the worker thread. It asks for the first five conversations of each of the three
         * kinds and branches on the reply code.
         */
        public void getWebserviceDetails() {
            try {
        		/*
                 * get Discussion from server;
				 */
            	String url = "v2/user/allconversations?limit=5&offset=0&limit_hunt=5&offset_hunt=0&limit_group=5&offset_group=0";
                // The request itself sends the current session.
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
				            // Parsing holds the data lock, so readers never see it half rebuilt.
				            synchronized (data) {
				                parserData();
				            }
                            // Stores the raw reply as the cache that GetConversationsInLocal reads
                            // on the next start.
                            writeJsonfile("conversation_list_cache_file.json", response.content);
                        }
                        break;
                    case 401:
                        // Without saved credentials, the session is cleared and the user is
                        // disconnected. deConnect is posted to the UI thread because this code
                        // runs on a worker thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // With saved credentials, it logs in again through the Facebook id or
                            // through email and password, without a session.
                            if (PreferenceManager.isFBLogin(mActivity)) {

                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            // A 503 closes the activity and starts the maintenance screen as a new
                            // task.
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // After a successful login the request is repeated once. If it
                                    // returns 401 again, retried is already true, so no further
                                    // login loop happens.
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if ((response1.code == 401) || (response1.code == 403) || (response1.code == 404)) {
                                // Rejected credentials clear the session and disconnect the user.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Any other login reply shows its content as a toast.
                                showToast(response1.content);
                            }

                        }
                        break;
                    case 503:
                        // Server maintenance replaces the whole task with the maintenance screen.
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    // A failed connection shows the reply content as a toast.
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
         * Like the cache parser, but it keeps the server's read flags and also records direct
         * conversations in ChatDB. The caller must hold the data lock.
         */
        private void parserData() throws JSONException {
        	// The old sections are dropped, so a reply without some array also removes that
        	// section.
        	data.clear();
            JSONObject jObj = new JSONObject(response.content);
            if (jObj.has("messages")) {
				tmp.clear();
                JSONArray jArr = jObj.getJSONArray("messages");
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject discussionObj = jArr.getJSONObject(i);
					tmp.add(DataParseUtils.parserDiscussion(discussionObj));
                }
                if (tmp.size() > 0) {
					Collections.sort(tmp, new ConversationComparator());
                    /*
                     *	Create new Parent object Item.
                     */
                	Parent parent = new Parent();
            		parent.id = TYPE_DISCUSSIONS;
            		parent.items.addAll(tmp);
            		
            		/*
					 * When click to notification, open conversation.
					 */
            		for (int j = 0; j < parent.items.size(); j++) {
						Conversation con = parent.items.get(j);
						// A conversation already found through the notification keeps showing as
						// read in the fresh objects. For example, id 42 is opened from the cache
						// and conversionID becomes 0; when the server lists 42 again, it is marked
						// read.
						if (conversionID > 0 && con.id == conversionID) {
							conversation = con;
						} else if (conversation != null && conversation.id == con.id) {
							con.isRead = true;
						}
					}
					
					/*
					 * Synchronized other user conversation.
					 */
					for (Conversation mConversation : tmp) {
						// Each conversation is recorded in ChatDB. Ones with exactly one
						// participant store that participant's id; all others store -1.
						ArrayList<FriendsList> mParticipants = mConversation.participants;
						if (mParticipants != null && mParticipants.size() == 1) {
							try {
								// A participant id that does not parse as an integer throws. The
								// exception is caught, and that conversation is not recorded.
								db.add(mConversation.id, Integer.parseInt(mConversation.participants.get(0).getId()), PreferenceManager.getIntegerUserId(mActivity), "");
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							db.add(mConversation.id, -1, PreferenceManager.getIntegerUserId(mActivity), "");
						}
					}
					
            		data.add(parent);
                }
            }

            // Group and hunt sections are rebuilt like the cache ones, without the ChatDB step.
            if (jObj.has("messagesGroup")) {
				tmp.clear();
                JSONArray jArr = jObj.getJSONArray("messagesGroup");
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject discussionObj = jArr.getJSONObject(i);
					tmp.add(DataParseUtils.parserDiscussion(discussionObj));
				}
				if (tmp.size() > 0) {
					Collections.sort(tmp, new ConversationComparator());
                    /*
					 *	Create new Parent object Item.
					 */
					Parent parent = new Parent();
					parent.id = TYPE_DISCUSSIONS_GROUP;
					parent.items.addAll(tmp);
					
					data.add(parent);
				}
            }

            if (jObj.has("messagesHunt")) {
				tmp.clear();
                JSONArray jArr = jObj.getJSONArray("messagesHunt");
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject discussionObj = jArr.getJSONObject(i);
					tmp.add(DataParseUtils.parserDiscussion(discussionObj));
				}
				if (tmp.size() > 0) {
					Collections.sort(tmp, new ConversationComparator());
                    /*
					 *	Create new Parent object Item.
					 */
					Parent parent = new Parent();
					parent.id = TYPE_DISCUSSIONS_HUNT;
					parent.items.addAll(tmp);
					
					data.add(parent);
				}
            }
        }

		/**
		 * Ends the pull-to-refresh, rebuilds the rows from a snapshot and opens a conversation
		 * that only the server reply contained.
		 */
		public void runPostExecute() {
			try {
				lsDiscussion.onRefreshComplete();

				// items is cleared even when data is empty, so an empty reply empties the list.
				items.clear();
				/*
				 * Create new list item.
				 */
				if (data != null && data.size() > 0) {
					items.addAll(buildData(snapshotData()));
				}
				adapter.notifyDataSetChanged();
				
				/*
				 * Open conversation chat.
				 */
				if(conversation != null && conversionID > 0){
					// The id is reset before opening, so later reloads do not open this
					// conversation again.
					conversionID = 0 ;
					openConversation(conversation);
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}
    }

}
