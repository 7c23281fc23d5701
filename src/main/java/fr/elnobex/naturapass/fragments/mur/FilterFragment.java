/*
 * Builds the wall's filter screen: a master switch, three mutually exclusive audience rows and a
 * checkable list of the user's groups and hunts read from the local GroupDB and HuntDB tables.
 * onCreateView restores the switch, audience choice and saved group and hunt ids from preferences,
 * then starts a local load and, when online, a cache refresh followed by a second local load. Each
 * load task builds its rows in a private list and copies them into the shared listData on the UI
 * thread, where the adapter renders and toggles them. Choices stay only in fields and listData
 * until onDetach calls saveData, which writes them back to preferences along with a changed flag.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Item;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground.GetDataListener;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Clicks on the three audience rows arrive through onClick; clicks on group and hunt rows are
 * handled by listeners set in the adapter.
 */
public class FilterFragment extends BaseFragment implements OnClickListener{
	
	private final String TAG = getClass().getName();
	
	private RelativeLayout moiView,amisView,membresView,group_layout;
	private LinearLayout llContent;
	private ImageView cbMoi,cbAmis,cbMembres;
	private GroupListAdapater adapater;
	private ExpandableHeightListView listview;
	private ArrayList<Item> listData = new ArrayList<Item>();
	private SwitchButton mFilter;
	/**
	 * Holds "0", "1" or "3" when the moi, amis or natura row is chosen, or an empty string when
	 * none is; saveData stores it as displayshare.
	 */
	private String shareFilter;
	/**
	 * Ids from the last saved selection, used to pre-check rows while loading; they stay null when
	 * nothing was stored, and isExistedGroup and isExistedHunt then return false.
	 */
	private String[] groupFilter,huntFilter;
	private GroupDB groupDB;
	private HuntDB huntDB;
	private TextView tvFilter;
	
	/**
	 * Set by any toggle of the switch, an audience row or a list row, and written as
	 * filter_data_change by saveData, even when it is false.
	 */
	private boolean isDataChange = false;
	/**
	 * Becomes true only when a load task reaches runPostExecute; saveData checks it so a fragment
	 * detached before any load finished does not erase the stored group and hunt lists.
	 */
	private boolean isListLoaded = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.mur_filter_fragment, container, false);
		setupMenuBar(rootView,2);
		if (!mActivity.getSupportActionBar().isShowing()) {
			mActivity.getSupportActionBar().show();
			setToolbarColorTitle(R.color.mur_green, R.string.mur);
		}
		
		groupDB = GroupDB.getInstance();
		huntDB = HuntDB.getInstance();
		
		group_layout = (RelativeLayout)rootView.findViewById(R.id.group_layout); 
		// Kept hidden until runPostExecute finds at least one row to show.
		group_layout.setVisibility(View.GONE);
		
		moiView = (RelativeLayout)rootView.findViewById(R.id.moi_layout);
		amisView = (RelativeLayout)rootView.findViewById(R.id.amis_layout);
		membresView = (RelativeLayout)rootView.findViewById(R.id.natura_layout);
		

		listview = (ExpandableHeightListView)rootView.findViewById(R.id.listGroup);
		mFilter = (SwitchButton)rootView.findViewById(R.id.filter_switch);
		tvFilter = (TextView)rootView.findViewById(R.id.pub_un_msg);
		
		cbMoi = (ImageView)rootView.findViewById(R.id.filter_cb_moi);
		cbAmis = (ImageView)rootView.findViewById(R.id.filter_cb_amis);
		cbMembres = (ImageView)rootView.findViewById(R.id.filter_cb_natura);
		
		llContent = (LinearLayout)rootView.findViewById(R.id.content);
		
		listview.setExpanded(true);
		adapater = new GroupListAdapater();
		listview.setAdapter(adapater);
		
		moiView.setOnClickListener(this);
		amisView.setOnClickListener(this);
		membresView.setOnClickListener(this);
		
		// The switch is set before its listener is attached further down, so restoring it does not
		// save the preference again or mark the data as changed.
		boolean isFilter = PreferenceUtils.getBoolean("filter_value",false,mActivity);
		llContent.setVisibility(isFilter?View.VISIBLE:View.GONE);
		mFilter.setChecked(isFilter);
		
		
		// The first load uses whatever is already in the database. Each task builds its own row
		// list, so this load and the later one never share a temporary list.
		new GetGroupesDoInBackroundOffline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		if(ConnectivityUtils.isConnected(mActivity)){
			new GetCacheDataInBackground(mActivity,  GetCacheDataInBackground.CacheDataType.GROUP_HUNT,new GetDataListener() {
				
				@Override
				public void onCompleted(int pubCount, int shapeCount) {
					// The dialog is hidden here, and the reload started next shows it again from
					// its onPreExecute until its results are applied.
					showProgressDialog(false);
					new GetGroupesDoInBackroundOffline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
				@Override
				public void onFailed(String msg) {
					showProgressDialog(false);
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		// Every toggle saves filter_value at once, so saveData later reads the switch state from
		// preferences rather than from the view.
		mFilter.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceUtils.saveBoolean("filter_value",isChecked, mActivity);
				setFilter(isChecked);
				isDataChange = true;
				llContent.setVisibility(isChecked?View.VISIBLE:View.GONE);
			}
		});
		
		setupViews(rootView,true);
		
		// With no stored value the empty default applies, so the equals calls in onClick always
		// have a string to compare.
		shareFilter = PreferenceUtils.getString("displayshare", "", mActivity);
		
		// The chosen row gets check_active, rows listed before it get check_inactive and rows
		// after it get plain check; for "1", moi is inactive, amis active and natura plain. An
		// empty or other value leaves all three plain.
		if(!TextUtils.isEmpty(shareFilter)){
			if(shareFilter.equals("0")){
				cbMoi.setImageResource(R.drawable.check_active);
				cbAmis.setImageResource(R.drawable.check);
				cbMembres.setImageResource(R.drawable.check);
			}else if (shareFilter.equals("1")){
				cbMoi.setImageResource(R.drawable.check_inactive);
				cbAmis.setImageResource(R.drawable.check_active);
				cbMembres.setImageResource(R.drawable.check);
			}else if(shareFilter.equals("3")){
				cbMoi.setImageResource(R.drawable.check_inactive);
				cbAmis.setImageResource(R.drawable.check_inactive);
				cbMembres.setImageResource(R.drawable.check_active);
			}else{
				cbMoi.setImageResource(R.drawable.check);
				cbAmis.setImageResource(R.drawable.check);
				cbMembres.setImageResource(R.drawable.check);
			}
		}else{
			cbMoi.setImageResource(R.drawable.check);
			cbAmis.setImageResource(R.drawable.check);
			cbMembres.setImageResource(R.drawable.check);
		}
		// The stored string is passed through getIds and split on commas; a missing or empty value
		// leaves groupFilter null.
		String groupIds = PreferenceUtils.getString("group_filter_value",null, mActivity);
		if(!TextUtils.isEmpty(groupIds))groupFilter = getIds(groupIds).split(",");
		
		String huntIds = PreferenceUtils.getString("hunt_filter_value",null, mActivity);
		if(!TextUtils.isEmpty(huntIds))huntFilter = getIds(huntIds).split(",");
		
		tvFilter.setTypeface(helevita_bold);
		
		return rootView;
	}

	/**
	 * After onBackPress, a new MurFragment is added over content_frame only when the back stack
	 * holds fewer than two entries, so the wall is not stacked again when one is already below.
	 */
	@Override
	public void callMurFragment() {
		super.callMurFragment();
		onBackPress();
		FragmentManager fm = mActivity.getSupportFragmentManager();
		if (fm != null) {
			int numb = fm.getBackStackEntryCount();
			Logger.d(TAG, "fragment count:" + numb);
			if (numb < 2) {
				MurFragment fg = new MurFragment();
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.add(R.id.content_frame, fg, "FilterFragment");
				ft.addToBackStack(null);
				ft.commit();
			}
		}
	}
	
	/**
	 * Unlike callMurFragment, this adds a SettingFragment every time, with no back stack check.
	 */
	@Override
	public void callSettingFragment() {
		super.callSettingFragment();
		onBackPress();
		SettingFragment fg = new SettingFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, SettingFragment.class.getSimpleName());
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Audience rows react only while the switch is on. Tapping the row that is already chosen
	 * clears shareFilter and resets all three images to plain; tapping another row selects it with
	 * the same image pattern that onCreateView uses.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.moi_layout:
			if(mFilter.isChecked()){
				isDataChange = true;
				if(shareFilter.equals("0")){
					shareFilter = "";
					cbMoi.setImageResource(R.drawable.check);
					cbAmis.setImageResource(R.drawable.check);
					cbMembres.setImageResource(R.drawable.check);
				}else{
					shareFilter = "0";
					cbMoi.setImageResource(R.drawable.check_active);
					cbAmis.setImageResource(R.drawable.check);
					cbMembres.setImageResource(R.drawable.check);
				}
			}
			break;
		case R.id.amis_layout:
			if(mFilter.isChecked()){
				isDataChange = true;
				if(shareFilter.equals("1")){
					shareFilter = "";
					cbMoi.setImageResource(R.drawable.check);
					cbAmis.setImageResource(R.drawable.check);
					cbMembres.setImageResource(R.drawable.check);
				}else{
					shareFilter = "1";
					cbMoi.setImageResource(R.drawable.check_inactive);
					cbAmis.setImageResource(R.drawable.check_active);
					cbMembres.setImageResource(R.drawable.check);
				}
			}
			break;
		case R.id.natura_layout:
			if(mFilter.isChecked()){
				isDataChange = true;
				if(shareFilter.equals("3")){
					shareFilter = "";
					cbMoi.setImageResource(R.drawable.check);
					cbAmis.setImageResource(R.drawable.check);
					cbMembres.setImageResource(R.drawable.check);
				}else{
					shareFilter = "3";
					cbMoi.setImageResource(R.drawable.check_inactive);
					cbAmis.setImageResource(R.drawable.check_inactive);
					cbMembres.setImageResource(R.drawable.check_active);
				}
			}
			break;
		default:
			break;
		}		
	}
	
	/**
	 * Exact string match against the split ids, so any surrounding text left in an entry would
	 * prevent a match.
	 */
	private boolean isExistedGroup(String id){
		if(groupFilter!=null)return Arrays.asList(groupFilter).contains(id);
		return false;
	}
	
	private boolean isExistedHunt(String id){
		if(huntFilter!=null)return Arrays.asList(huntFilter).contains(id);
		return false;
	}
	
	/**
	 * Stored in GroupHunt.type so saveData can send each selected row to the group list or the
	 * hunt list.
	 */
	private final int TYPE_GROUP = 0 , TYPE_CHASSES = 1;
	
	/**
	 * Item type 0, which the adapter draws as a non-clickable section header.
	 */
	class SectionItem implements Item{

		public String title;
		
		public SectionItem(String code){
			this.title=code;
		}

		@Override
		public int getItemType() {
			return 0;
		}
	}
	
	/**
	 * Item type 1; isSelected starts from the saved filters, is flipped by row clicks and is read
	 * by saveData.
	 */
	public class GroupHunt implements Item{
		public int type;
		public String id,image,name;
		public boolean isSelected;

		@Override
		public int getItemType() {
			return 1;
		}
	}
	

	/**
	 * onPreExecute gives each run a fresh list and shows the dialog, doInBackground fills that
	 * list, and onPostExecute applies it, so listData is touched only on the UI thread.
	 */
	private class GetGroupesDoInBackroundOffline extends AsyncTask<Void, Void, Void> {

		private ArrayList<Item> tmp;
		
		@Override
		protected void onPreExecute() {
			tmp = new ArrayList<Item>();
			showProgressDialog(true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				// When both tables are empty nothing is read, tmp stays empty and runPostExecute
				// hides the group section.
				if(groupDB.getTotalRowsinTable()!=0 || huntDB.getTotalRowsinTable()!=0){
					getWebserviceDetails();
				}
			}catch (Exception e) {
				// A failure part way through leaves tmp holding the rows built before the
				// exception, and those rows are still applied.
				Logger.e(TAG, "", e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// When the fragment is no longer attached nothing is applied and isListLoaded keeps
			// its value.
			if(!isAdded())return;
			runPostExecute();
		}
		
		/**
		 * Adds a header only when a table has rows, then one GroupHunt per row that passes the
		 * visibility check, in database order.
		 */
		public void getWebserviceDetails() {
			
			tmp.clear();
			
			ArrayList<MesGroupItem> listDataToGroup = groupDB.get();
			if(listDataToGroup!=null && listDataToGroup.size()>0){
				tmp.add(new SectionItem(mActivity.getString(R.string.partager_mes_groups)));
				
				for (MesGroupItem item : listDataToGroup) {
					// A subscriber access of 3 always lists the group; any other member needs
					// allowshow equal to 1, so access 2 with allowshow 0 is skipped.
					boolean isAdmin = (item.getSubscriberAccess()==3)?true:false;
					if(!isAdmin){
						int mAllowshow = item.getAllowshow();
						if(mAllowshow!=1){
							continue;
						}
					}
					GroupHunt group = new GroupHunt();
					group.type = TYPE_GROUP;
					group.id = String.valueOf(item.getGroupID());
					group.name = item.getGroupName();
					if(isExistedGroup(String.valueOf(group.id))){
						group.isSelected = true;
					}else{
						group.isSelected = false;
					}
					tmp.add(group);
				}
			}
			
			ArrayList<MesLounges> arrMesLounges = huntDB.get();
			if(arrMesLounges!=null && arrMesLounges.size()>0){
				tmp.add(new SectionItem(mActivity.getString(R.string.partager_mes_chasses)));
				
				for (MesLounges item : arrMesLounges) {
					// Hunts follow the same rule, keyed on getIsAdmin equal to 1 instead of
					// subscriber access.
					boolean isAdmin = (item.getIsAdmin()==1)?true:false;
					if(!isAdmin){
						int mAllowshow = item.getAllowshow();
						if(mAllowshow!=1){
							continue;
						}
					}
					GroupHunt hunt = new GroupHunt();
					hunt.type = TYPE_CHASSES;
					hunt.id = String.valueOf(item.getLoungeId());
					hunt.name = item.getLoungeName();
					if(isExistedHunt(String.valueOf(hunt.id))){
						hunt.isSelected = true;
					}else{
						hunt.isSelected = false;
					}
					tmp.add(hunt);
				}
			}
		}

		public void runPostExecute() {
			isListLoaded = true;
			// An empty result leaves the previous listData in place and only hides the section, so
			// rows from an earlier load are kept.
			if(tmp!=null && tmp.size() > 0){
				listData.clear();
				listData.addAll(tmp);
				adapater.notifyDataSetChanged();
				
				group_layout.setVisibility(View.VISIBLE);
			}else{
				group_layout.setVisibility(View.GONE);
			}
			showProgressDialog(false);
		}

	}
	
	/**
	 * Serves both row kinds from listData and tells them apart by the kind of holder stored in
	 * each view's tag.
	 */
	public class GroupListAdapater extends BaseAdapter{

		private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row object; callers read rows from listData
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder headerViewHolder;
			ItemViewHolder itemViewHolder;
			Item i = listData.get(position);
			if(i == null)
			    return convertView;
			
			if(i.getItemType() == 0){
				// With the default single view type, the list may hand back a view of the other
				// kind, so a view is reused only when its tag holds the matching holder.
				if (convertView == null || (convertView.getTag() instanceof ItemViewHolder)) {
					convertView = inflater.inflate(R.layout.discussion_list_header, null);
					headerViewHolder = new HeaderViewHolder();
					headerViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.text);
					convertView.setTag(headerViewHolder);
				} else {
					headerViewHolder = (HeaderViewHolder) convertView.getTag();
				}
				
				SectionItem si = (SectionItem)i;
				// Header views carry no click or long-click handling.
				convertView.setOnClickListener(null);
				convertView.setOnLongClickListener(null);
				convertView.setLongClickable(false);
				
				headerViewHolder.tvTitle.setText(si.title);
				headerViewHolder.tvTitle.setTextColor(ContextCompat.getColor(mActivity,R.color.partager_gray));
			}else if(i.getItemType() == 1){		
				if (convertView == null || (convertView.getTag() instanceof HeaderViewHolder)) {
				convertView = inflater.inflate(R.layout.share_group_list_item, parent, false);
				itemViewHolder = new ItemViewHolder();
				itemViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.text_tv);
				itemViewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.logo_image);
				itemViewHolder.cbState = (ImageView) convertView.findViewById(R.id.chkState);
					itemViewHolder.mRelativeLayoutMain = (RelativeLayout) convertView.findViewById(R.id.text_layout);
					convertView.setTag(itemViewHolder);
				} else {
					itemViewHolder = (ItemViewHolder) convertView.getTag();
				}
				
				final GroupHunt gh = (GroupHunt) i;
				final ItemViewHolder holder = itemViewHolder;
				
				itemViewHolder.ivLogo.setImageResource(R.drawable.soucia_icon);
				itemViewHolder.tvTitle.setTypeface(helevita_regular);
				itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(mActivity,R.color.partager_gray));
				
				// Names are shown as HTML; an empty name or the literal text "null" shows a blank
				// title.
				if(!TextUtils.isEmpty(gh.name) && !gh.name.equals("null"))itemViewHolder.tvTitle.setText(Html.fromHtml(gh.name));
				else itemViewHolder.tvTitle.setText("");
				itemViewHolder.cbState.setSelected(gh.isSelected);
				
				// The listener is set again on every bind so a recycled view toggles the row now
				// shown, not the one it showed before; nothing changes while the switch is off.
				itemViewHolder.mRelativeLayoutMain.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mFilter.isChecked()) {
							isDataChange = true;
							if (gh.isSelected) {
								holder.cbState.setSelected(false);
								gh.isSelected = false;
							} else {
								holder.cbState.setSelected(true);
								gh.isSelected = true;
							}
						}
					}
				});
			}
			return convertView;
		
		}
		
		class ItemViewHolder {
			TextView tvTitle;
			ImageView ivLogo;
			ImageView cbState;
			RelativeLayout mRelativeLayoutMain;
		}
		
		public class HeaderViewHolder {

			TextView tvTitle;
		}
		
	}

	/**
	 * Runs saveData on every detach, so leaving the screen is what stores the choices.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		saveData();
	}
	
	/**
	 * Filters are saved only while filter_value is true; otherwise the stored lists and
	 * displayshare are removed, but the moi and amis flags are not touched.
	 */
	public void saveData(){
		
		boolean isFilter = PreferenceUtils.getBoolean("filter_value",false,mActivity);
		if(isFilter){
			PreferenceUtils.saveString("displayshare",shareFilter, mActivity);
			// The wall's filter keeps the audience as it sends it ("5" both, "6" friends) in displayshare.
			PreferenceUtils.saveBoolean("moi_displayshare", shareFilter.matches("[05]"), mActivity);
			// With shareFilter "0", moi_displayshare is true and this flag false; "1" gives the
			// reverse; "3" or an empty string leaves both false.
			PreferenceUtils.saveBoolean("amis_displayshare", shareFilter.matches("[156]"), mActivity);
			
			StringBuilder builderGroup = new StringBuilder();
			StringBuilder builderHunt = new StringBuilder();
			boolean hasGroup = false,hasHunt=false;
			// Only checked GroupHunt rows are written, each as id, underscore and name followed by
			// a comma, into a group builder or a hunt builder according to type.
			for (Item item : listData) {
				if(item.getItemType() == 1){
					GroupHunt gh = (GroupHunt)item;
					if(gh.isSelected && gh.type == TYPE_GROUP){
						builderGroup.append(gh.id + "_" + gh.name);
						builderGroup.append(",");
						hasGroup=true;
					}else if(gh.isSelected && gh.type == TYPE_CHASSES){
						builderHunt.append(gh.id + "_" + gh.name);
						builderHunt.append(",");
						hasHunt=true;
					}
				}
			}
			// drop the trailing separator before storing the id lists
			if(hasGroup){
				String mGroupIds = builderGroup.toString();
				// For groups 12 and 7 the builder holds "12_A,7_B,", which is stored as "12_A,7_B":
				// id_name entries, as the wall's filter reads them.
				mGroupIds = mGroupIds.substring(0, mGroupIds.length()-1);
				Logger.d(TAG, "List Group:"+mGroupIds);
				PreferenceUtils.saveString("group_filter_value", mGroupIds, mActivity);
			}else if(isListLoaded){
				PreferenceUtils.remove("group_filter_value", mActivity);
			}
			if(hasHunt){
				String mHuntIds = builderHunt.toString();
				// Trims the trailing comma in the same way, so "4_X," is stored as "4_X".
				mHuntIds = mHuntIds.substring(0, mHuntIds.length()-1);
				Logger.d(TAG, "List Hunt:"+mHuntIds);
				PreferenceUtils.saveString("hunt_filter_value", mHuntIds, mActivity);
			}else if(isListLoaded){
				PreferenceUtils.remove("hunt_filter_value", mActivity);
			}
		}else{
			PreferenceUtils.remove("hunt_filter_value", mActivity);
			PreferenceUtils.remove("group_filter_value", mActivity);
			PreferenceUtils.remove("displayshare", mActivity);
		}
		
		// Written on every save, so a visit with no toggles stores false.
		PreferenceUtils.saveBoolean("filter_data_change",isDataChange, mActivity);
	}

}
