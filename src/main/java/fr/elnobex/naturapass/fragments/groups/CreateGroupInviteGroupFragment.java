/*
 * Lists the groups the signed-in user owns so that a whole group, or single members of it, can be
 * invited into the group being built (groupID from the arguments). onCreateView starts
 * GetTousGroupesAsyncTask, which first parses the known members from the membersJSONString
 * argument, then pages owned groups into groupList for MesGroupesAdapter. Tapping a row's members
 * area runs GetMembersDoInBackground, which fills membersList for that one expanded row. Invite
 * buttons run InviteFriendDoInBackground, which on success adds the invited people to
 * groupMembersList and redraws the list.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.net.Uri;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroupInviteGroupFragment extends CreateGroupBaseFragment{
	
	private PullToRefreshListView pull_to_refresh_groupes_lv;
	private ListView tousGroupes_listView;
	private MesGroupesAdapter mesGroupeAdapter;
	/**
	 * Groups shown by the adapter; pages are appended here after each load, or the list is
	 * replaced on the first load.
	 */
	private ArrayList<MesGroupItem> groupList=new ArrayList<MesGroupItem>();
	/**
	 * Buffer for the page a load task is fetching; each load task clears it before fetching, so it
	 * only ever holds the latest page.
	 */
	private ArrayList<MesGroupItem> tempGroupsList=new ArrayList<MesGroupItem>();
	/**
	 * Members of the one expanded row (selectedPosition); refilled by GetMembersDoInBackground
	 * each time a row's members area is opened.
	 */
	private ArrayList<TousLesMembers> membersList=new ArrayList<TousLesMembers>();
	private View rootView;
	private DisplayImageOptions options;
	private DisplayImageOptions avatarOptions;
	/**
	 * Adapter position of the row whose member panel is drawn open; -1 means no row is expanded.
	 */
	private int selectedPosition=-1;
	private final int SELECT_ALL=-1;
	private String from = "";
	private String membersJSONString = "";
	/**
	 * People already in the group being built: parsed once from membersJSONString, then extended
	 * with everyone invited from this screen. checkIfAlreadyMember compares against it.
	 */
	private ArrayList<TousLesMembers> groupMembersList=new ArrayList<TousLesMembers>();
	private String currentUserId="";
	/**
	 * Makes getMembers run only on the first load task, so later page loads do not clear and
	 * reparse groupMembersList.
	 */
	private boolean isLoadedMember=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.create_group_invite_group_layout, container, false);
		RelativeLayout layout_publier = (RelativeLayout)rootView.findViewById(R.id.layout_continue);

		// objectID becomes groupID; it stays at its inherited value when no arguments are passed,
		// and 0 makes every invite button show an error instead of calling the server.
		if(getArguments()!=null){
			groupID = getArguments().getInt("objectID", 0);
			from = getArguments().getString("from");
			membersJSONString = getArguments().getString("membersJSONString");
		}
		pull_to_refresh_groupes_lv = (PullToRefreshListView) rootView.findViewById(R.id.tousListView);
		tousGroupes_listView = pull_to_refresh_groupes_lv.getRefreshableView();

		ViewGroup listViewHeader = (ViewGroup)inflater.inflate(R.layout.invite_group_to_group_header, tousGroupes_listView, false);
		TextView etape_title_tv = (TextView) listViewHeader.findViewById(R.id.etape_title_tv);
		TextView etape_desc_tv = (TextView) listViewHeader.findViewById(R.id.etape_desc_tv);
		// The header is added as not selectable, so taps on it are ignored and it does not count
		// as one of the adapter's rows.
		tousGroupes_listView.addHeaderView(listViewHeader, null, false);

		currentUserId=PreferenceManager.getUserId(getActivity());
		mesGroupeAdapter=new MesGroupesAdapter(getActivity());

		// Group photos: a circle placeholder for loading, empty or failed images, corners rounded
		// with radius 90, and RGB_565 decoding to use half the memory of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty_circle_placeholder)
		.showImageForEmptyUri(R.drawable.empty_circle_placeholder)
		.showImageOnFail(R.drawable.empty_circle_placeholder)
		.displayer(new RoundedBitmapDisplayer(90))
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Same settings as the group photos, but with the avatar placeholder, for member pictures
		// in the expanded panel.
		avatarOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar_circle)
		.showImageForEmptyUri(R.drawable.avatar_circle)
		.displayer(new RoundedBitmapDisplayer(90))
		.showImageOnFail(R.drawable.avatar_circle)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		tousGroupes_listView.setAdapter(mesGroupeAdapter);
		// The first load is flagged true so it shows the progress dialog and replaces, rather than
		// appends to, groupList.
		if (InternetConnection.isConnected(mActivity)){
			new GetTousGroupesAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else{
			showAlert(R.string.network_error, true);
		}

		layout_publier.setSelected(true);

		// The continue button only calls onBackPress; invites are sent one by one from the rows,
		// so nothing is left to submit here.
		layout_publier.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPress();
			}
		});
		// Pulling at the list end loads the next page; the offset sent is groupList.size(), so
		// after a first page of 20 groups the next request asks from offset 20.
		pull_to_refresh_groupes_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pull_to_refresh_groupes_lv.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (InternetConnection.isConnected(mActivity)){
					// Both preference flags are reset before each further page load.
					PreferenceManager.setParticipated(false,mActivity);
					PreferenceManager.setLoungeCreated(false,mActivity);
					new GetTousGroupesAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else{
					showAlert(R.string.network_error, false);
				}
			}
		});

		setupViews(rootView,true);
		// The base fragment gets groupID > 0, i.e. whether the group being built already exists on
		// the server.
		handleHeaderBotton(rootView, groupID>0);
		etape_title_tv.setTypeface(helevita_bold);
		etape_desc_tv.setTypeface(helevita_regular);
		return rootView;
	}


	/**
	 * Draws one row per group in groupList; the row at selectedPosition also gets one sub-row per
	 * entry in membersList.
	 */
	public class MesGroupesAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		public MesGroupesAdapter(Context context) {
			super();
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return groupList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the MesGroupItem; getView reads groupList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is not reused, so click
			// listeners and added member sub-rows never carry over from an earlier row.
			final View view = inflater.inflate(R.layout.create_group_invite_group_listitem, null);

			TextView loungename_tv=(TextView) view.findViewById(R.id.name_tv);
			TextView desc_tv = (TextView)view.findViewById(R.id.desc_tv);
			TextView number_member_tv = (TextView)view.findViewById(R.id.number_member_tv);
			TextView access_tv=(TextView)view.findViewById(R.id.share_tv);
			TextView membres_tv = (TextView)view.findViewById(R.id.membres_tv);
			TextView rejoin_tv = (TextView)view.findViewById(R.id.rejoin_tv);

			ImageView profile_image = (ImageView)view.findViewById(R.id.profile_image);
			final RelativeLayout send_invite_layout = (RelativeLayout)view.findViewById(R.id.send_invite_layout);

			RelativeLayout members_layout = (RelativeLayout)view.findViewById(R.id.members_layout);
			RelativeLayout view6Layout = (RelativeLayout)view.findViewById(R.id.view6);
			final RelativeLayout dynamic_layout = (RelativeLayout)view.findViewById(R.id.dynamic_layout);
			LinearLayout members_dynamicview = (LinearLayout)view.findViewById(R.id.members_dynamicview);

			final MesGroupItem groupItem=groupList.get(position);

			String loungeName=groupItem.getGroupName();
			String loungeDesc=groupItem.getDesc();
			String profileImgUrl=groupItem.getPhoto();

			loungename_tv.setTypeface(helevita_bold);
			number_member_tv.setTypeface(helevita_regular);
			desc_tv.setTypeface(helevita_regular);
			membres_tv.setTypeface(helevita_bold);
			rejoin_tv.setTypeface(helevita_bold);
			access_tv.setTypeface(helevita_regular);

			// Access 0, 1 and 2 map to private, semi-private and public; any other value leaves
			// the layout's default text.
			if(groupItem.getAccess() == 0){
				access_tv.setText(getString(R.string.mes_private));
			}
			else if(groupItem.getAccess() == 1){
				access_tv.setText(getString(R.string.mes_semi_private));
			}
			else if(groupItem.getAccess() == 2){
				access_tv.setText(getString(R.string.mes_public));
			}

			// Only counts above one take the plural label, so 0 and 1 both read as, e.g., "1" plus
			// the singular member string.
			if(groupItem.getNbSubscribers() > 1){
				number_member_tv.setText(groupItem.getNbSubscribers()+ " "+getString(R.string.members_plur));
			}else{
				number_member_tv.setText(groupItem.getNbSubscribers()+ " "+getString(R.string.member_single));
			}
			// The server can return the literal text "null", which is treated like a missing name
			// and leaves the layout default.
			if(loungeName!=null && !loungeName.equals("null") && loungeName.length()>0)
				loungename_tv.setText(loungeName);

			if(loungeDesc!=null)
				desc_tv.setText(loungeDesc);

			if (profileImgUrl.length() != 0 && profileImgUrl != null && !profileImgUrl.equals("null")) {
				imageLoader.displayImage(profileImgUrl, profile_image, options);
			}
			view.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.margin));

			// Only the expanded row builds the member panel; membersList always belongs to that
			// row's group, filled by GetMembersDoInBackground.
			if(position==selectedPosition){
				view6Layout.setVisibility(View.VISIBLE);
				dynamic_layout.setVisibility(View.VISIBLE);
				dynamic_layout.setTag("visible");
				for(int i=0;i<membersList.size();i++){
					final int pos=i;
					TousLesMembers member=membersList.get(i);
					View inflate_view= inflater.inflate(R.layout.group_members_invite_list_item,parent,false);

					ImageView userImage=(ImageView) inflate_view.findViewById(R.id.user_profile_image);
					TextView username_tv = (TextView)inflate_view.findViewById(R.id.username_tv);
					RelativeLayout send_layout = (RelativeLayout)inflate_view.findViewById(R.id.send_layout);
					RelativeLayout demande_layout = (RelativeLayout)inflate_view.findViewById(R.id.demand_layout);

					overrideBoldFonts(inflate_view);

					username_tv.setText(member.getUserFullName());
					// Member photos come as paths and are prefixed with the service's image base
					// URL.
					String userImageUrl = BaseWebService.getBaseImageUrl()+member.getUserPhoto();

					if (userImageUrl.length() != 0 && userImageUrl != null && !userImageUrl.equals("null")) {
						imageLoader.displayImage(userImageUrl, userImage, avatarOptions);
					}
					// A member gets a send button only if they are not the current user and not
					// flagged as already in the group. isFriend is set by checkIfAlreadyMember or
					// after a successful invite, so such members show the other state.
					if(!member.getUserId().equalsIgnoreCase(currentUserId)){
						if(!member.isFriend()){
							send_layout.setVisibility(View.VISIBLE);
							demande_layout.setVisibility(View.GONE);
							send_layout.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// groupID 0 means the group being built has no server id yet,
									// so an invite has nothing to join.
									if (groupID == 0)
										showAlert(R.string.invite_friend_error_text, false);
									else if(InternetConnection.isConnected(mActivity))
										new InviteFriendDoInBackground(membersList,pos,groupItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									else{
										showAlert(R.string.network_error, false);
									}
								}
							});
						}else{
							send_layout.setVisibility(View.GONE);
							demande_layout.setVisibility(View.VISIBLE);
						}
					}else{
						send_layout.setVisibility(View.GONE);
						demande_layout.setVisibility(View.VISIBLE);
					}

					members_dynamicview.addView(inflate_view);
				}
			}else{
				view6Layout.setVisibility(View.GONE);
			}

			members_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A visible panel is just hidden. Otherwise this row becomes the expanded one
					// and its members are fetched; the fetch's notifyDataSetChanged redraws the
					// list with the panel open.
					if(dynamic_layout.isShown()){
						dynamic_layout.setVisibility(View.GONE);
					}else{
						selectedPosition=position;
						new GetMembersDoInBackground(groupItem.getGroupID()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			});

			// A selected group has already been invited from this screen; it gets the grey
			// background and no click listener, so it cannot be sent twice.
			if (groupItem.isSelected()) {
				send_invite_layout.setBackgroundResource(R.drawable.btn_big_grey_bg);
			} else {
				send_invite_layout.setBackgroundResource(R.drawable.btn_blue_bg);
				send_invite_layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (groupID == 0)
							showAlert(R.string.invite_friend_error_text, false);
						else if (InternetConnection.isConnected(getActivity()))
							new InviteFriendDoInBackground(position==selectedPosition ? membersList : null, -1, groupItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else
							showToast(R.string.no_internet);
					}
				});
			}

			return view;
		}

		/**
		 * Only an empty query changes data: groupList is reset to the contents of tempGroupsList.
		 * Any other text only triggers a redraw of the current list.
		 */
		public void filter(String charText) {
			charText = charText.toLowerCase(Locale.getDefault());
			if(charText.toLowerCase(Locale.getDefault()).length() == 0){
				groupList.clear();
				groupList.addAll(tempGroupsList);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds groupMembersList from the "subscribers" array in membersJSONString. An empty string
	 * leaves the list empty; a parse error is printed and keeps whatever entries were added before
	 * it. Entries the parser returns as null are skipped.
	 */
	private void getMembers(){
		groupMembersList.clear();
		if(!TextUtils.isEmpty(membersJSONString)){
			try{

				JSONArray jsonArray= null;
				JSONObject jObj;
				TousLesMembers member;
				JSONObject jsonObject = new JSONObject(membersJSONString);
				jsonArray = jsonObject.getJSONArray("subscribers");
				for(int k=0 ;k<jsonArray.length();k++){
					jObj=jsonArray.getJSONObject(k);
					member=DataParseUtils.parseTousLesGroupMember(jObj);
					if (member != null)
						groupMembersList.add(member);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks for friend's user id in groupMembersList, ignoring case. On a match it sets friend's
	 * isFriend flag so the panel hides the send button for them, and returns true.
	 */
	private boolean checkIfAlreadyMember(TousLesMembers friend){
		boolean isMember=false;
		TousLesMembers member;
		for(int i=0;i<groupMembersList.size();i++){
			member=groupMembersList.get(i);
			if(member.getUserId().equalsIgnoreCase(friend.getUserId())){
				isMember=true;
				friend.setFriend(true);
				break;
			}
		}
		return isMember;
	}

	/**
	 * Loads one page of owned groups. isFirstLoad selects the progress dialog and whether the page
	 * replaces groupList or is appended to it.
	 */
	public class GetTousGroupesAsyncTask extends AsyncTask<Void, Void, Void>{

		ProgressDialog mProgressDialog;
		JSONObject jsonObj,jsonobj;
		WebResponse response,loginResponse;
		boolean reloginDone = false;
		boolean isFirstLoad;

		public GetTousGroupesAsyncTask(boolean isFirstLoad){
			this.isFirstLoad=isFirstLoad;
		}

		@Override
		protected void onPreExecute() {
			response=new WebResponse();
			if(isFirstLoad)
				showProgressDialog(true);
			// Empties the page buffer on the UI thread before the background fetch adds to it.
			if(tempGroupsList.size()!=0){
				tempGroupsList.clear();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				// Runs on the background thread the first time only, before the page request.
				if(!isLoadedMember){
					getMembers();
					isLoadedMember=true;
				}
				getWebserviceDetails();
			}
			catch (final Exception e){
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Skips UI work once the fragment has left its activity.
			if(isAdded()){
				showDetails();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails(){
			try {
				// Asks for up to 20 groups starting at the number already shown.
				String url=getString(R.string.groupes_url)+"/"+getString(R.string.owning_url)+"?limit= 20" +"&offset="+groupList.size();
				response=BaseWebService.getInstance().get(url);

				switch (response.code) {
				case 200:
					JSONArray jsonArray= null;
					JSONObject jObj;
					MesGroupItem group;
					jsonobj = new JSONObject(response.content);
					jsonArray = jsonobj.getJSONArray("groups");
					for(int k=0 ;k<jsonArray.length();k++){
						jObj=jsonArray.getJSONObject(k);
						group=DataParseUtils.parseGroupItem(jObj);
						// The group being built is left out so it cannot be invited into itself.
						if (group != null && group.getGroupID() != groupID)
							tempGroupsList.add(group);
					}
					break;
				case 401:

					// Without saved credentials there is nothing to re-login with, so the session
					// is cleared and the user signed out on the UI thread.
					if(!PreferenceManager.isSaveLogin(getActivity())){
						PreferenceManager.setSessionID(null, getActivity());
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
						break;
					}

					// Re-login uses the Facebook id when the account signed in that way, otherwise
					// the stored email and password.
					if (PreferenceManager.isFBLogin(mActivity)) {
						String url1 =  getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="+getString(R.string.android)+"&identifier="
								+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance().getWithoutSession(url1);

					} else {
						String url1 =  getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="+ PreferenceManager.getLoginPassword(mActivity)  + "&device="+getString(R.string.android)+"&identifier="
								+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="  + PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance().getWithoutSession(url1);
					}
					if (loginResponse.code == 503) {
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else if(loginResponse.code == 200){
						// A successful re-login saves the new profile data and retries the request
						// once; reloginDone stops a second retry. E.g. 401, re-login 200, retry
						// gets 401 again: the re-login runs but no third request follows.
						if(!TextUtils.isEmpty(loginResponse.content) && !reloginDone){
							reloginDone = true;
							DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
							getWebserviceDetails();
						}
					}else if(loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404){
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
						break;
					}
					break;
				// 503 ends this activity and starts the maintenance screen as a fresh task.
				case 503:
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				// On no connection the service puts a message in content, which is shown as is.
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
		public void showDetails(){
			// A non-empty page replaces groupList on the first load and is appended on later
			// loads; the first load scrolls back to just below the header.
			if(tempGroupsList!=null && tempGroupsList.size()>0){
				if(isFirstLoad){
					if(groupList!=null){
						groupList.clear();
					}
				}
				groupList.addAll(tempGroupsList);
				mesGroupeAdapter.notifyDataSetChanged();
				if(isFirstLoad)
					tousGroupes_listView.setSelectionAfterHeaderView();
			}else{
				// An empty first page empties the list; an empty later page leaves it unchanged.
				if(isFirstLoad){
					if(groupList!=null){
						groupList.clear();
					}
					mesGroupeAdapter.notifyDataSetChanged();
				}
			}
			// Called on every path so the pull-to-refresh spinner always stops.
			pull_to_refresh_groupes_lv.onRefreshComplete();
		}
	}

	/**
	 * Sends one invite: the whole item group when selectedIndex is -1, otherwise the single member
	 * at selectedIndex of members. Shares the same 401 re-login and 503 handling as the other
	 * tasks.
	 */
	public class InviteFriendDoInBackground extends AsyncTask<Void, Void, Void>{

		JSONObject jsonObj,jsonobj;
		WebResponse response,loginResponse;
		boolean reloginDone = false;
		ArrayList<TousLesMembers> members;
		int selectedIndex=-1;
		MesGroupItem item;

		public InviteFriendDoInBackground(ArrayList<TousLesMembers> member,int selectedIndex, MesGroupItem item){
			this.members=member;
			this.selectedIndex=selectedIndex;
			this.item=item;
		}

		@Override
		protected void onPreExecute() {
			response=new WebResponse();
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
			if(isAdded()){
				showDetails();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			if(isAdded()){
				try {
					String url;
					// Both URLs are built from resource strings and ids: the group-invite form
					// uses groupID and item's id, the member form uses the member's user id and
					// groupID. Both post with no body.
					if(selectedIndex==-1){
						url=getString(R.string.groupes_url)+"/"+groupID+"/"+getString(R.string.invites_url)+"/"+item.getGroupID()+"/"+getString(R.string.groupes_url);
						JSONObject jparams = null;
						response=BaseWebService.getInstance().post(url, jparams);
					}else{
						url=getString(R.string.groupes_url)+"/"+members.get(selectedIndex).getUserId()+"/"+getString(R.string.join_url)+"/"+groupID;
						JSONObject jparams = null;
						response=BaseWebService.getInstance().post(url, jparams);
					}

					switch (response.code) {
					case 200:
						break;
					case 401:
						if(!PreferenceManager.isSaveLogin(getActivity())){
							PreferenceManager.setSessionID(null, getActivity());
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
							break;
						}

						if (PreferenceManager.isFBLogin(mActivity)) {
							url =  getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="+getString(R.string.android)+"&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(url);

						} else {
							url =  getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="+ PreferenceManager.getLoginPassword(mActivity)  + "&device="+getString(R.string.android)+"&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="  + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(url);
						}
						if (loginResponse.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else if(loginResponse.code == 200){
							if(!TextUtils.isEmpty(loginResponse.content) && !reloginDone){
								reloginDone = true;
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								getWebserviceDetails();
							}
						}else if(loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404){
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
							break;
						}
						break;

					case 503:
						mActivity.finish();
						Intent intent = new Intent(getActivity(), MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						break;
					default:
						// Any status other than 200, 401 or 503 shows the response content as a
						// toast.
						showToast(response.content); 
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void showDetails(){
			try{
				// Changes are applied only when the last response was 200; after a retried 401
				// that is the retried request's code.
				if(response.code==200){
					// For a group invite, every passed member is flagged and added to
					// groupMembersList so their send buttons disappear, and the group is marked
					// selected so its button turns grey.
					if(selectedIndex==-1){
						if(members!=null){
							for(int i=0;i<members.size();i++){
								members.get(i).setFriend(true);
							}
							groupMembersList.addAll(members);
						}
						item.setSelected(true);
						showAlert(R.string.send_invite_group_success,false);
					}else{
						// For a single invite only that member is flagged and recorded.
						members.get(selectedIndex).setFriend(true);
						groupMembersList.add(members.get(selectedIndex));
					}
					mesGroupeAdapter.notifyDataSetChanged();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the subscribers of one group into loadedMembers, then copies them into membersList
	 * on the UI thread for the expanded row.
	 */
	public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void>{

		JSONObject jsonObj,jsonobj;
		WebResponse response,loginResponse;
		boolean reloginDone = false;
		int groupeID;
		ArrayList<TousLesMembers> loadedMembers=new ArrayList<TousLesMembers>();

		public GetMembersDoInBackground(int groupeID){
			this.groupeID=groupeID;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			// membersList is emptied before the fetch, so the expanded panel shows no stale
			// members while loading.
			membersList.clear();
			response=new WebResponse();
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
			if(isAdded()){
				showDetails();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			if(isAdded()){
				try {
					String url=getString(R.string.groupes_url)+"/"+groupeID+"/"+getString(R.string.subscribers_url);
					response=BaseWebService.getInstance().get(url);

					switch (response.code) {
					case 200:
						TousLesMembers member;
						JSONArray jsonArray= null;
						JSONObject jObj;
						jsonobj = new JSONObject(response.content);
						jsonArray = jsonobj.getJSONArray("subscribers");
						for(int k=0 ;k<jsonArray.length();k++){
							jObj=jsonArray.getJSONObject(k);
							member=DataParseUtils.parseTousLesGroupMember(jObj);
							if (member != null){
								// Flags members already in the group being built; the returned
								// flag is not needed since the member is added either way.
								checkIfAlreadyMember(member);
								loadedMembers.add(member);
							}
						}
						break;
					case 401:
						if(!PreferenceManager.isSaveLogin(getActivity())){
							PreferenceManager.setSessionID(null, getActivity());
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
							break;
						}

						if (PreferenceManager.isFBLogin(mActivity)) {
							url =  getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="+getString(R.string.android)+"&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(url);

						} else {
							url =  getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="+ PreferenceManager.getLoginPassword(mActivity)  + "&device="+getString(R.string.android)+"&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="  + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(url);
						}
						if (loginResponse.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else if(loginResponse.code == 200){
							if(!TextUtils.isEmpty(loginResponse.content) && !reloginDone){
								reloginDone = true;
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								getWebserviceDetails();
							}
						}else if(loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404){
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
							break;
						}else{
							showToast(loginResponse.content);
						}
						break;
					case 503:
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						break;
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
		}

		public void showDetails(){
			try{
				// loadedMembers is filled only by a 200 response, so the panel updates only then;
				// a failed fetch leaves membersList empty.
				if(response.code==200){
					membersList.addAll(loadedMembers);
					mesGroupeAdapter.notifyDataSetChanged();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
