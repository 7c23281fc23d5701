/*
 * Shows a dialog that limits map markers to chosen groups and hunts and to an owner scope. The
 * constructor's from value picks the map or the live variant. onCreate reads the saved flag and
 * the comma-separated id lists from preferences. An AsyncTask then builds a list of section
 * headers and selectable group and hunt rows from the local GroupDB and HuntDB tables, and builds
 * it again after a server cache refresh when online. Row clicks flip isSelected on those row
 * objects in place, and validate saves the flag and then calls saveData, which reads that flag
 * back and stores the selected ids.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.Item;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterFriendDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Header row of the list. Item type 0 is how getView and saveData tell it apart from GroupHunt
     * rows, which they cast on that basis.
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
     * Called once before the dialog dismisses itself: true after validate, false after cancel or
     * close.
     */
    public interface MapFilterFriendListener {
        public void isFilterData(boolean isShow);
    }

    /**
     * One selectable row, item type 1. type holds TYPE_GROUP or TYPE_CHASSES, which is separate
     * from the item type. isSelected starts from the saved id lists, is flipped by row clicks and
     * is read by saveData.
     */
    public class GroupHunt implements Item {
        public String id;
        public String name;
        public String image;
        public int type;
        public boolean isSelected;

        @Override
        public int getItemType() {
            return 1;
        }
    }

    private final String TAG = this.getClass().getName();
    private SwitchButton mFilter, mLiveFilter;

    private ImageView cbAmis, cbMembres, cbMoi;

    private ExpandableHeightListView listview;

    private GroupListAdapater adapter;
    private RelativeLayout membresView, amisView, moiView, annuler_layout, llRoot, rlClose, valider_layout;

    private TextView title_dialog, valider_bottom_tv, annuler_bottom_tv;

    private Context mcontext;
    private MapFilterFriendListener listener;

    /**
     * Backing list for the adapter. It is replaced only in runPostExecute, on the UI thread, and
     * is read by getView and saveData.
     */
    private ArrayList<Item> listData = new ArrayList<Item>();

    /**
     * Group ids split from the saved preference. It stays null when nothing is saved, and
     * isExistedGroup then returns false for every id, so no row starts selected.
     */
    private String[] groupFilter;
    private String[] huntFilter;
    /**
     * Working copy of the switch state. Both switches change it, but it reaches preferences only
     * when validate is tapped.
     */
    private boolean isFilter = false;
    private GroupDB groupDB;
    private HuntDB huntDB;

    /**
     * Values for GroupHunt.type. They are not the values that getItemType returns.
     */
    private final int TYPE_GROUP = 0;
    private final int TYPE_CHASSES = 1;
    private LinearLayout llContent;
    /**
     * Owner scope: "0" for me, "1" for friends, "3" for members, empty for all. Any other saved
     * value is drawn the same way as empty.
     */
    private String shareFilter;
    /**
     * This default is always replaced by the constructor argument.
     */
    private int from = NPConstants.FROM_MAP;

    public FilterFriendDialog(Context context, MapFilterFriendListener listener, int from) {
        super(context);
        mcontext = context;
        this.listener = listener;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_friends_dialog);

        groupDB = GroupDB.getInstance();
        huntDB = HuntDB.getInstance();

        llRoot = (RelativeLayout) findViewById(R.id.root);

        valider_layout = (RelativeLayout) findViewById(R.id.valider_layout);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);

        listview = (ExpandableHeightListView) findViewById(R.id.lst_group);
        valider_bottom_tv = (TextView) findViewById(R.id.valider_bottom_tv);
        annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
        title_dialog = (TextView) findViewById(R.id.title_dialog);

        rlClose = (RelativeLayout) findViewById(R.id.close);
        mFilter = (SwitchButton) findViewById(R.id.filter_switch);
        mLiveFilter = (SwitchButton) findViewById(R.id.live_filter_switch);

        cbMoi = (ImageView) findViewById(R.id.filter_cb_moi);
        cbAmis = (ImageView) findViewById(R.id.filter_cb_amis);
        cbMembres = (ImageView) findViewById(R.id.filter_cb_natura);

        moiView = (RelativeLayout) findViewById(R.id.moi_layout);
        amisView = (RelativeLayout) findViewById(R.id.amis_layout);
        membresView = (RelativeLayout) findViewById(R.id.natura_layout);

        llContent = (LinearLayout) findViewById(R.id.content);

        RelativeLayout llTitle = (RelativeLayout) findViewById(R.id.top);

        // FROM_MAP_LIVE selects the Live variant, with its own preference key, title color, switch and
        // checkbox images. Any other value, including the default FROM_MAP, uses the map variant.
        if (from == NPConstants.FROM_MAP_LIVE) {
            // Live
            isFilter = PreferenceUtils.getBoolean("live_filter_value", false, mContext);
            llTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
            mLiveFilter.setVisibility(View.VISIBLE);
            mFilter.setVisibility(View.GONE);

        } else {
            // Carte
            isFilter = PreferenceUtils.getBoolean("filter_value", false, mContext);
            llTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
            mLiveFilter.setVisibility(View.GONE);
            mFilter.setVisibility(View.VISIBLE);
        }

        listview.setExpanded(true);

        rlClose.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);
        valider_layout.setOnClickListener(this);
        moiView.setOnClickListener(this);
        amisView.setOnClickListener(this);
        membresView.setOnClickListener(this);

        mFilter.setChecked(isFilter);
        mLiveFilter.setChecked(isFilter);
        // The group and hunt list is visible only while the filter switch is on.
        llContent.setVisibility(isFilter ? View.VISIBLE : View.GONE);

        // saveData stores the ids joined by "," with no spaces, so this split yields the exact
        // strings that isExistedGroup and isExistedHunt compare against.
        String groupIds = PreferenceUtils.getString("group_filter_value", null, mContext);
        if (!TextUtils.isEmpty(groupIds)) {
            groupFilter = groupIds.split(","); // separator
        }

        String huntIds = PreferenceUtils.getString("hunt_filter_value", null, mContext);
        if (!TextUtils.isEmpty(huntIds)) {
            huntFilter = huntIds.split(","); // separator
        }

        // The first load reads only the local tables, so the list can appear without waiting for
        // the network.
        new GetGroupesDoInBackroundOffline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Get Data from Server
        if (ConnectivityUtils.isConnected(mContext)) {
            // When online, this refreshes the group and hunt cache and then rebuilds the list from
            // the updated tables. On failure it only hides the progress dialog, so the list from
            // the offline load stays.
            new GetCacheDataInBackground(mContext, GetCacheDataInBackground.CacheDataType.GROUP_HUNT, new GetCacheDataInBackground.GetDataListener() {
                @Override
                public void onCompleted(int pubCount, int shapeCount) {
                    new GetGroupesDoInBackroundOffline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onFailed(String message) {
                    showProgressDialog(false);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Both switches do the same thing; only the one for the current variant is visible.
        mFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                isFilter = checked;
                llContent.setVisibility(checked ? View.VISIBLE : View.GONE);
            }

        });

        mLiveFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                isFilter = checked;
                llContent.setVisibility(checked ? View.VISIBLE : View.GONE);
            }

        });

        // The adapter is created after the background task has started. This is fine because the
        // task touches it only in onPostExecute, which runs on the UI thread after onCreate
        // returns.
        adapter = new GroupListAdapater();
        listview.setAdapter(adapter);

        shareFilter = PreferenceUtils.getString("displayshare", "", mContext);
        // Example: a saved "1" shows me as inactive, friends checked with the variant's image, and
        // members unchecked. "3" greys out both me and friends.
        if (!TextUtils.isEmpty(shareFilter)) {
            if (shareFilter.equals("0")) { // Moi
                if (from == NPConstants.FROM_MAP_LIVE) {
                    cbMoi.setImageResource(R.drawable.live_ic_checkbox_check);
                } else {
                    cbMoi.setImageResource(R.drawable.ic_amis_checkbox_check);
                }
                cbAmis.setImageResource(R.drawable.check);
                cbMembres.setImageResource(R.drawable.check);
            } else if (shareFilter.equals("1")) { // Amis
                cbMoi.setImageResource(R.drawable.check_inactive);
                if (from == NPConstants.FROM_MAP_LIVE) {
                    cbAmis.setImageResource(R.drawable.live_ic_checkbox_check);
                } else {
                    cbAmis.setImageResource(R.drawable.ic_amis_checkbox_check);
                }
                cbMembres.setImageResource(R.drawable.check);
            } else if (shareFilter.equals("3")) { // NaturaPass
                cbMoi.setImageResource(R.drawable.check_inactive);
                cbAmis.setImageResource(R.drawable.check_inactive);
                if (from == NPConstants.FROM_MAP_LIVE) {
                    cbMembres.setImageResource(R.drawable.live_ic_checkbox_check);
                } else {
                    cbMembres.setImageResource(R.drawable.ic_amis_checkbox_check);
                }

            } else { // ALL
                cbMoi.setImageResource(R.drawable.check);
                cbAmis.setImageResource(R.drawable.check);
                cbMembres.setImageResource(R.drawable.check);
            }
        } else { // If empty string
            cbMoi.setImageResource(R.drawable.check);
            cbAmis.setImageResource(R.drawable.check);
            cbMembres.setImageResource(R.drawable.check);
        }

        overrideFonts(llRoot);
        annuler_bottom_tv.setTypeface(helevita_bold);
        valider_bottom_tv.setTypeface(helevita_bold);
        title_dialog.setTypeface(helevita_bold);

        setSizeforDialog(95, 80);
    }

    /**
     * Builds the list off the UI thread. tmp is created in onPreExecute, filled in doInBackground
     * and copied into listData in onPostExecute, so listData is changed only on the UI thread.
     */
    private class GetGroupesDoInBackroundOffline extends AsyncTask<Void, Void, Void> {

        private ArrayList<Item> tmp;

        @Override
        protected void onPreExecute() {
            tmp = new ArrayList<Item>();
            showProgressDialog(true);
        }

        @Override
        protected void onPostExecute(Void result) {
            runPostExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If both tables are empty, nothing is read and tmp stays empty, so runPostExecute
                // keeps the current list. An exception is logged, and any rows already added to
                // tmp are still shown.
                if (groupDB.getTotalRowsinTable() != 0 || huntDB.getTotalRowsinTable() != 0) {
                    getWebserviceDetails();
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        // Builds the list from the local group and hunt tables
        public void getWebserviceDetails() {

            // Clearing makes the second run, after the cache refresh, start again instead of
            // adding duplicate rows.
            tmp.clear();

            // Mes Group -> GroupDB
            ArrayList<MesGroupItem> groupItems = groupDB.get();
            boolean isAdmin = false;
            if (groupItems != null && groupItems.size() > 0) {
                SectionItem section = new SectionItem(mContext.getString(R.string.partager_mes_groups));
                tmp.add(section);
                for (MesGroupItem group : groupItems) {
                    isAdmin = group.getSubscriberAccess() == 3 ? true : false;
                    if (!isAdmin && group.getAllowshow() != 1) {
                        continue;
                    }
                    GroupHunt item = new GroupHunt();
                    item.type = TYPE_GROUP;
                    item.id = String.valueOf(group.getGroupID());
                    item.name = group.getGroupName();
                    // Preselects rows found in the saved list. For example, a saved "12,7" selects
                    // groups 12 and 7, and group 5 starts unselected.
                    if (isExistedGroup(String.valueOf(item.id))) {
                        item.isSelected = true;
                    } else {
                        item.isSelected = false;
                    }
                    tmp.add(item);
                }
            }

            // Mes Chassee -> HuntDB
            ArrayList<MesLounges> mesLounges = huntDB.get();
            if (mesLounges != null && mesLounges.size() > 0) {
                SectionItem section = new SectionItem(mContext.getString(R.string.partager_mes_chasses));
                tmp.add(section);
                for (MesLounges mlounge : mesLounges) {
                    isAdmin = mlounge.getIsAdmin() == 1 ? true : false;
                    if (!isAdmin && mlounge.getAllowshow() != 1) {
                        continue;
                    }
                    GroupHunt chasse = new GroupHunt();
                    chasse.type = TYPE_CHASSES;
                    chasse.id = String.valueOf(mlounge.getLoungeId());
                    chasse.name = mlounge.getLoungeName();
                    // Hunts are checked against their own saved list, so a group and a hunt with
                    // the same id are selected independently.
                    if (isExistedHunt(String.valueOf(chasse.id))) {
                        chasse.isSelected = true;
                    } else {
                        chasse.isSelected = false;
                    }
                    tmp.add(chasse);
                }
            }
        }

        /**
         * An empty result leaves listData as it was, so a refresh that finds nothing does not wipe
         * a list already shown. The progress dialog is hidden in both cases.
         */
        public void runPostExecute() {
            if (tmp != null && tmp.size() > 0) {
                listData.clear();
                listData.addAll(tmp);
                adapter.notifyDataSetChanged();
            }

            showProgressDialog(false);
        }
    }

    /**
     * Adapter for a mixed list of headers and rows. getViewTypeCount is not overridden, so a
     * recycled view may be of the other kind. getView therefore checks the holder class in the tag
     * and inflates a fresh view when it does not match.
     */
    public class GroupListAdapater extends BaseAdapter {

        private LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public GroupListAdapater() {

        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the item. Code here reads listData directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Item i = listData.get(position);
            if (i != null) {
                if (i.getItemType() == 0) { // SECTION INDEX
                    HeaderViewHolder holder;
                    if (convertView == null || convertView.getTag() instanceof ItemViewHolder) {
                        convertView = inflater.inflate(R.layout.discussion_list_header, null);
                        holder = new HeaderViewHolder();
                        holder.tvTitle = (TextView) convertView.findViewById(R.id.text);
                        convertView.setTag(holder);
                    } else {
                        holder = (HeaderViewHolder) convertView.getTag();
                    }

                    final SectionItem si = (SectionItem) i;
                    // Header rows are made inert so a tap on a section title does nothing.
                    convertView.setOnClickListener(null); // Clear old
                    // Listeners
                    convertView.setOnLongClickListener(null);
                    convertView.setLongClickable(false);
                    holder.tvTitle.setText(si.title);

                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.partager_gray));
                } else if (i.getItemType() == 1) {
                    ItemViewHolder itemViewHolder;
                    if (convertView == null || convertView.getTag() instanceof HeaderViewHolder) {
                        convertView = inflater.inflate(R.layout.carte_filter_group_list_item, parent, false);

                        itemViewHolder = new ItemViewHolder();
                        itemViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.text_tv);
                        itemViewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.logo_image);

                        itemViewHolder.cbState = (ImageView) convertView.findViewById(R.id.chkState);
                        itemViewHolder.chkStateLive = (ImageView) convertView.findViewById(R.id.chkStateLive);
                        // Only the checkbox for the current variant is visible. Both are given the
                        // same selected state below, so either one is correct.
                        if (from == NPConstants.FROM_MAP_LIVE) {
                            itemViewHolder.cbState.setVisibility(View.GONE);
                            itemViewHolder.chkStateLive.setVisibility(View.VISIBLE);
                        } else {
                            itemViewHolder.cbState.setVisibility(View.VISIBLE);
                            itemViewHolder.chkStateLive.setVisibility(View.GONE);

                        }
                        itemViewHolder.mRelativeLayoutMain = (RelativeLayout) convertView.findViewById(R.id.text_layout);
                        convertView.setTag(itemViewHolder);
                    } else {
                        itemViewHolder = (ItemViewHolder) convertView.getTag();
                    }

                    final GroupHunt gh = (GroupHunt) i;

                    // Every row, whether group or hunt, gets the same logo.
                    itemViewHolder.ivLogo.setImageResource(R.drawable.soucia_icon);

                    itemViewHolder.tvTitle.setTypeface(helevita_regular);

                    itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.partager_gray));

                    // The name is rendered as HTML. An empty name, or one stored as the text
                    // "null", leaves the title empty.
                    itemViewHolder.tvTitle.setText("");
                    if (!TextUtils.isEmpty(gh.name)) {
                        if (!gh.name.equals("null")) {
                            itemViewHolder.tvTitle.setText(Html.fromHtml(gh.name));
                        }
                    }

                    itemViewHolder.cbState.setSelected(gh.isSelected);
                    itemViewHolder.chkStateLive.setSelected(gh.isSelected);


                    final ItemViewHolder holder = itemViewHolder;
                    // The listener is set again on each call so that a recycled row toggles the
                    // item it now shows. The change goes straight into the GroupHunt held in
                    // listData, which saveData reads. Nothing reaches preferences until validate.
                    itemViewHolder.mRelativeLayoutMain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (gh.isSelected) {
                                holder.cbState.setSelected(false);
                                holder.chkStateLive.setSelected(false);
                                gh.isSelected = false;
                            } else {
                                holder.cbState.setSelected(true);
                                holder.chkStateLive.setSelected(true);
                                gh.isSelected = true;
                            }

                        }
                    });

                }
            }
            return convertView;
        }

        class ItemViewHolder {
            TextView tvTitle;
            ImageView ivLogo;
            ImageView cbState, chkStateLive;
            RelativeLayout mRelativeLayoutMain;
        }

        public class HeaderViewHolder {
            TextView tvTitle;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.annuler_layout:
                // Cancel and close both leave preferences untouched and report false.
                listener.isFilterData(false);
                this.dismiss();
                break;
            case R.id.close:
                listener.isFilterData(false);
                this.dismiss();
                break;

            // The flag must be saved before saveData runs, because saveData reads it back from
            // preferences rather than from the field.
            case R.id.valider_layout:
                if (from == NPConstants.FROM_MAP_LIVE) {
                    PreferenceUtils.saveBoolean("live_filter_value", isFilter, mContext);
                } else {
                    PreferenceUtils.saveBoolean("filter_value", isFilter, mContext);
                }
                saveData();
                listener.isFilterData(true);
                this.dismiss();
                break;
            case R.id.moi_layout:
                // Tapping the active option again clears shareFilter to "" and shows all three as
                // unchecked. Otherwise that option is chosen. For example, shareFilter "1"
                // followed by a tap on friends gives "", and a tap on me gives "0".
                if (shareFilter.equals("0")) {
                    shareFilter = "";
                    cbMoi.setImageResource(R.drawable.check);
                    cbAmis.setImageResource(R.drawable.check);
                    cbMembres.setImageResource(R.drawable.check);
                } else {
                    shareFilter = "0";
                    if (from == NPConstants.FROM_MAP_LIVE) {
                        cbMoi.setImageResource(R.drawable.live_ic_checkbox_check);
                    } else {
                        cbMoi.setImageResource(R.drawable.ic_amis_checkbox_check);
                    }
                    cbAmis.setImageResource(R.drawable.check);
                    cbMembres.setImageResource(R.drawable.check);
                }

                break;
            case R.id.amis_layout:
                if (shareFilter.equals("1")) {
                    shareFilter = "";
                    cbMoi.setImageResource(R.drawable.check);
                    cbAmis.setImageResource(R.drawable.check);
                    cbMembres.setImageResource(R.drawable.check);
                } else {
                    shareFilter = "1";
                    cbMoi.setImageResource(R.drawable.check_inactive);
                    if (from == NPConstants.FROM_MAP_LIVE) {
                        cbAmis.setImageResource(R.drawable.live_ic_checkbox_check);
                    } else {
                        cbAmis.setImageResource(R.drawable.ic_amis_checkbox_check);
                    }
                    cbMembres.setImageResource(R.drawable.check);
                }

                break;
            case R.id.natura_layout:
                if (shareFilter.equals("3")) {
                    shareFilter = "";
                    cbMoi.setImageResource(R.drawable.check);
                    cbAmis.setImageResource(R.drawable.check);
                    cbMembres.setImageResource(R.drawable.check);
                } else {
                    shareFilter = "3";
                    cbMoi.setImageResource(R.drawable.check_inactive);
                    cbAmis.setImageResource(R.drawable.check_inactive);
                    if (from == NPConstants.FROM_MAP_LIVE) {
                        cbMembres.setImageResource(R.drawable.live_ic_checkbox_check);
                    } else {
                        cbMembres.setImageResource(R.drawable.ic_amis_checkbox_check);
                    }
                }

                break;
        }
    }

    /**
     * Reads the flag just saved for the current variant; the local isFilter hides the field. When
     * it is on, the selected ids are written. When it is off, the group, hunt and displayshare
     * keys are removed.
     */
    public void saveData() {

        boolean isFilter = false;
        if (from == NPConstants.FROM_MAP_LIVE) {
            isFilter = PreferenceUtils.getBoolean("live_filter_value", false, mContext);
        } else {
            isFilter = PreferenceUtils.getBoolean("filter_value", false, mContext);
        }

        if (isFilter) {
            StringBuilder idValuesGroup = new StringBuilder();
            StringBuilder idValuesHunt = new StringBuilder();
            boolean isGroups = false;
            boolean isHunts = false;
            // Only rows of item type 1 are collected. Groups and hunts go into separate comma
            // lists, each id followed by ",".
            for (Item item : listData) {
                if (item.getItemType() == 1) {
                    GroupHunt gh = (GroupHunt) item;
                    if (gh.isSelected && gh.type == TYPE_GROUP) {
                        idValuesGroup.append(gh.id);
                        idValuesGroup.append(",");
                        isGroups = true;
                    } else if (gh.isSelected && gh.type == TYPE_CHASSES) {
                        idValuesHunt.append(gh.id);
                        idValuesHunt.append(",");
                        isHunts = true;
                    }
                }
            }

            // Drops the trailing comma. For example, ids 12 and 7 give "12,7," and then "12,7".
            // isGroups is true only after at least one id was appended, so the substring never
            // runs on an empty string. With nothing selected the key is removed, so the next open
            // preselects nothing.
            if (isGroups) {
                String ids = idValuesGroup.toString();
                ids = ids.substring(0, ids.length() - 1);
                Logger.d(TAG, "List Group:" + ids);
                PreferenceUtils.saveString("group_filter_value", ids, mContext);
            } else {
                PreferenceUtils.remove("group_filter_value", mContext);
            }

            // Same trimming and removal as for groups, using the hunt key.
            if (isHunts) {
                String ids = idValuesHunt.toString();
                ids = ids.substring(0, ids.length() - 1);
                Logger.d(TAG, "List Hunt:" + ids);
                PreferenceUtils.saveString("hunt_filter_value", ids, mContext);
            } else {
                PreferenceUtils.remove("hunt_filter_value", mContext);
            }
        } else {

            PreferenceUtils.remove("hunt_filter_value", mContext);
            PreferenceUtils.remove("group_filter_value", mContext);

            PreferenceUtils.remove("displayshare", mContext);
        }
    }

    /**
     * Exact string match against the saved group ids. It returns false when nothing was saved.
     */
    private boolean isExistedGroup(String id) {
        if (groupFilter != null) {
            List<String> list = Arrays.asList(groupFilter);
            if (list.contains(id)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean isExistedHunt(String id) {
        if (huntFilter != null) {
            List<String> list = Arrays.asList(huntFilter);
            if (list.contains(id)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Shows a short toast on the UI thread and does nothing for a null or empty message. mContext
     * is cast to MainActivity, so any other context throws ClassCastException.
     */
    public void showToast(final String message) {
        if (!TextUtils.isEmpty(message)) {
            MainActivity activity = (MainActivity) mContext;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Reads and writes through Utils using the context given to the constructor.
     */
    protected String loadJsonFile(String filename) {
        return Utils.loadJsonFile(mcontext, filename);
    }

    protected void writeJsonfile(String filename, String data) {
        Utils.writeJsonfile(mcontext, filename, data);
    }
}
