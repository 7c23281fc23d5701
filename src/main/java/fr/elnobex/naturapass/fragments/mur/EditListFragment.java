/*
 * Shows a menu of edit actions for one publication and opens the matching editing screen when an
 * entry is tapped. getInstance packs the publication, group, chasse item and origin code into the
 * arguments, onCreate reads them back, and onCreateView picks the layout and header bar for that
 * origin, builds the list and wires the click handler. The entries at listItems indices 2 and 3
 * are shown only when the publication's geolocation flag is the string "true"; onResume compares
 * the publication held by the application object with the current one to bring them back. The
 * remaining overrides answer header-bar taps by pushing group, chasse or mur screens, and
 * onBackPress clears the edit state shared through the application object.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseSettings;
import fr.elnobex.naturapass.fragments.groups.GroupAgendaFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMapFragment;
import fr.elnobex.naturapass.fragments.groups.GroupSettings;
import fr.elnobex.naturapass.fragments.pubication.CarteFragment;
import fr.elnobex.naturapass.fragments.pubication.ChoixPartageFragment;
import fr.elnobex.naturapass.fragments.pubication.ChoixSpecFragment1;
import fr.elnobex.naturapass.fragments.pubication.ColorSelectFragment;
import fr.elnobex.naturapass.fragments.pubication.LegendeFragment;
import fr.elnobex.naturapass.fragments.pubication.PublierFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Without arguments every item stays null and the origin falls back to FROM_MUR, so the header
 * handlers that read groupItem or mesItem rely on getInstance having been given them.
 */
public class EditListFragment extends BaseFragment {

    public static final String TAG = "EditListFragment";
    private EditAdapter adapter;
    private MesLounges mesItem;
    private MesGroupItem groupItem;
    private Publications publication;
    /**
     * Default origin, overwritten in onCreate; it drives the layout choice, the value handed to
     * every child screen and the branch taken in showCarteTab.
     */
    private int from = NPConstants.FROM_MUR;
    private TextView tvTitle;
    /**
     * Full string-array resource, loaded once in onCreateView; the click handler compares row text
     * against its fixed indices 0 to 5, so the order of the resource entries decides which screen
     * each row opens.
     */
    private String listItems[];
    /**
     * Rows actually shown, either all of listItems or listItems without indices 2 and 3; a row
     * position maps to a screen only through its text, never through its index.
     */
    private ArrayList<String> data;
    private ExpandableHeightListView lstSetting;

    /**
     * Any of the three parcelables may be null; they are stored under the keys "post", "mesgroup"
     * and "mesloung", which onCreate reads back.
     */
    public static EditListFragment getInstance(Publications publication, MesGroupItem groupItem,
                                               MesLounges flLounges, int from) {
        Bundle args = new Bundle();
        args.putParcelable("post", publication);
        args.putParcelable("mesgroup", groupItem);
        args.putParcelable("mesloung", flLounges);
        args.putInt("from", from);
        EditListFragment fragment = new EditListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each read is guarded separately, so a fragment created with no arguments ends with all
        // three items null instead of failing.
        publication = getArguments() != null ? (Publications) getArguments().getParcelable("post")
                : null;
        groupItem = getArguments() != null ? (MesGroupItem) getArguments().getParcelable(
                "mesgroup") : null;
        mesItem = getArguments() != null ? (MesLounges) getArguments().getParcelable("mesloung")
                : null;
        from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        // Copies the group into the inherited groupObject field, which the group header handlers
        // below put into their bundles.
        groupObject = groupItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // Group origins get the group layout with header tab 1 marked active, chasse origins get
        // the chasse layout and header, and any other value, including FROM_MUR, gets the mur
        // settings layout with no header bar setup here.
        switch (from) {
            case NPConstants.FROM_GROUP:
            case NPConstants.FROM_GROUP_MAP:
                rootView = inflater.inflate(R.layout.g_edit_publication_list_fragment, container, false);
                handleInsideGroupHeaderBar(rootView);
                setActiveInsideGroupBar(1);
                break;
            case NPConstants.FROM_CHASSE:
            case NPConstants.FROM_CHASSE_MAP:
                rootView = inflater.inflate(R.layout.c_edit_publication_list_fragment, container, false);

                if (mesItem != null) {
                    // The flag passed is true only when the chasse item's subscriber access equals
                    // 3; when no chasse item was given it is false and the inherited loungeID is
                    // used instead.
                    handleInsideChasseHeaderBar(rootView, mesItem.getSubscriberAccess() == 3 ? true : false, loungeObject.getLoungeId());
                } else {
                    handleInsideChasseHeaderBar(rootView, false, loungeID);
                }

                //  Header Bar Items
                ic_chasse_mur.setImageResource(R.drawable.ic_chasse_mur_active);
                // Marks the mur tab as the active one: only the mur icon uses the active drawable
                // and only the mur label uses the chasse action bar color, all other labels turn
                // grey.
                ic_chasse_map.setImageResource(R.drawable.ic_chasse_map_inactive);
                ic_chasse_chat.setImageResource(R.drawable.ic_chasse_chat_inactive);
                ic_chasse_member.setImageResource(R.drawable.ic_chasse_member_inactive);
                ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);
                tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
                tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
                tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
                tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
                tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
                break;
            default:
                rootView = inflater.inflate(R.layout.mur_setting_fragment, container,
                        false);
        }


        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(from);
        // Resets the stored "obser_value" string to empty and deletes the "new_tree" file before
        // the menu is shown, which happens each time the view is created again.
        PreferenceUtils.saveString("obser_value", "", mActivity);
        Utils.deleteFile(mActivity, "new_tree");

        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) rootView.findViewById(R.id.lst_setting);

        tvTitle.setText(mActivity.getString(R.string.edit_pub_title));
        lstSetting.setExpanded(true);
        // Example: with six entries A to F and a publication whose geolocation flag is "false",
        // empty or absent (or no publication at all), indices 2 and 3 are skipped and data becomes
        // A, B, E, F; only the exact string "true" keeps all six.
        listItems = mActivity.getResources().getStringArray(R.array.edit_pub);
        if (publication == null || TextUtils.isEmpty(publication.getGeoLoc()) || !publication.getGeoLoc().equals("true")) {
            data = new ArrayList<>();
            for (int i = 0; i < listItems.length; i++) {
                if (i == 2 || i == 3)
                    continue;
                data.add(listItems[i]);
            }
        } else {
            data = new ArrayList<>(Arrays.asList(listItems));
        }
        // The adapter keeps a reference to this same list, so later refill calls change what is
        // shown without a new adapter.
        adapter = new EditAdapter(mActivity, data);
        lstSetting.setAdapter(adapter);

        setupViews(rootView, true);

        tvTitle.setTypeface(helevita_bold);
        lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's text is matched case-insensitively against listItems in order,
                // so if two resource entries differ only by case the first matching branch wins.
                String name = data.get(position);
                Logger.d("Menu Click", "pos: " + position + ", name= " + name);
                // Every branch adds the new screen on top of content_frame instead of replacing
                // this one and records it on the back stack, so Back returns to this menu; if no
                // branch matches, the transaction is begun but never committed.
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                if (name.equalsIgnoreCase(listItems[0])) {
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame,
                            PublierFragment.getInstance(publication, from, 0),
                            "PublierFragment").commit();
                } else if (name.equalsIgnoreCase(listItems[1])) {
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, CarteFragment.createInstance(publication, from),
                            "CarteFragment").commit();
                } else if (name.equalsIgnoreCase(listItems[2])) {
                    ft.addToBackStack(null);
                    // The legend, color, species and sharing screens all receive null as their
                    // second argument and the same publication and origin as the others.
                    ft.add(R.id.content_frame, LegendeFragment.getInstance(publication, null, from),
                            "LegendeFragment").commit();
                } else if (name.equalsIgnoreCase(listItems[3])) {
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame,
                            ColorSelectFragment.getInstance(publication, null, from),
                            "ColorSelectFragment").commit();
                } else if (name.equalsIgnoreCase(listItems[4])) {
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame,
                            ChoixSpecFragment1.getInstance(publication, null, from),
                            "ChoixSpecFragment1").commit();
                } else if (name.equalsIgnoreCase(listItems[5])) {
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame,
                            ChoixPartageFragment.getInstance(publication, null, from),
                            "ChoixPartageFragment").commit();
                }
            }

        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Publication recorded by the previous resume of this screen through the application
        // object, or null after onBackPress cleared it or on a first visit.
        Publications mpublication = ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();
        if (mpublication != null) {
            String oldGeoLoc = mpublication.getGeoLoc();
            // All items come back only on a change from a non-empty value other than "true" to
            // "true"; example: old flag "false", new flag "true" turns the four rows A, B, E, F
            // into all six. An empty or null old flag skips the check.
            if (!TextUtils.isEmpty(oldGeoLoc) && !oldGeoLoc.equals("true") && publication != null) {
                String newGeoLoc = publication.getGeoLoc();
                if (!TextUtils.isEmpty(newGeoLoc) && newGeoLoc.equals("true")) {
                    // refill empties the adapter's own list and copies the new entries into it, so
                    // the adapter keeps its first list while the data field now points at a new
                    // one with the same content.
                    data = new ArrayList<>(Arrays.asList(listItems));
                    adapter.refill(data);
                }
            }
        }
        ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(publication);
    }

    /**
     * Uses -1 as the row layout id because getView inflates its own row layout instead of relying
     * on ArrayAdapter's default view.
     */
    public class EditAdapter extends ArrayAdapter<String> {
        private Context context;
        private ArrayList<String> values;

        /**
         * The list given to super is the same one kept in values, so changing values also changes
         * the count ArrayAdapter reports.
         */
        public EditAdapter(Context context, ArrayList<String> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        /**
         * Clears first and then copies, so passing the adapter's own list would leave it empty;
         * callers give a separate list, as onResume does.
         */
        public void refill(ArrayList<String> values) {
            this.values.clear();
            this.values.addAll(values);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already carries its ViewHolder in its tag, so only rows that are not
            // recycled are inflated and searched for views.
            View rowView = convertView;
            ViewHolder viewHolder;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) rowView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.title);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            String title = values.get(position);
            viewHolder.tvTitle.setText(title);
            // The icon is hidden on every row, recycled or new, so rows show text only.
            viewHolder.ivIcon.setVisibility(View.GONE);
            return rowView;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
        }

    }


    /**
     * Builds the agenda bundle from groupItem, passing isAdmin as true only when the group
     * subscriber access is 3, and including the inherited TotalMyGroup.
     */
    @Override
    protected void showAgendaTab() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupItem.getGroupID());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", groupItem.getSubscriberAccess() == 3);
        bundle.putInt("TotalGroup", TotalMyGroup);

        FragmentManager manager = mActivity.getSupportFragmentManager();
        // With more than two back stack entries the top one is popped first; example: three
        // entries become two, then the agenda makes three again, so repeated tab taps do not keep
        // growing the stack.
        if (manager.getBackStackEntryCount() > 2) {
            manager.popBackStack();
        }
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupAgendaFragment fg = new GroupAgendaFragment();
        fg.setArguments(bundle);
        ft.add(R.id.content_frame, fg, "GroupAgendaFragment");
        ft.addToBackStack("GroupAgendaFragment");
        ft.commit();
    }

    @Override
    protected void showCarteTab() {
        // 102 and 107 open the chasse map. Every other value takes the group branch, which
        // reads groupItem.
        if (from == NPConstants.FROM_CHASSE || from == NPConstants.FROM_CHASSE_MAP) {
            Bundle bundle = new Bundle();
            bundle.putInt("chasseID", mesItem.getLoungeId());
            bundle.putString("from", "GroupMur");
            bundle.putParcelable("chasseObject", mesItem);
            // Here isAdmin is true only when the stored user id matches the chasse owner id as
            // text ignoring case, which differs from showMembers, where the subscriber access
            // level decides.
            bundle.putBoolean("isAdmin", PreferenceManager.getUserId(mActivity).equalsIgnoreCase(mesItem.getOwnerId() + "") ? true : false);

            // A map fragment already registered under this tag has clearMapInstance called before
            // a new instance is added under the same tag.
            ChasseMapFragment currFrag = (ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
            if (currFrag != null) {
                currFrag.clearMapInstance();
            }

            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ChasseMapFragment fg = new ChasseMapFragment();
            fg.setArguments(bundle);
            ft.add(R.id.content_frame, fg, "ChasseMapFragment");
            ft.addToBackStack(null);
            ft.commit();

        } else {

            Bundle bundle = new Bundle();
            bundle.putInt("groupID", groupItem.getGroupID());
            bundle.putString("from", "GroupMur");
            bundle.putParcelable("groupObject", groupObject);
            bundle.putBoolean("isAdmin", groupItem.getSubscriberAccess() == 3);

            // The group branch clears any existing group map the same way before adding a new one.
            GroupMapFragment currFrag = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
            if (currFrag != null) {
                currFrag.clearMapInstance();
            }

            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            GroupMapFragment fg = new GroupMapFragment();
            fg.setArguments(bundle);
            ft.add(R.id.content_frame, fg, "GroupMapFragment");
            ft.addToBackStack(null);
            ft.commit();

        }
    }

    @Override
    protected void showInsideGroupSetting() {
        // Group settings are pushed without popping the back stack first, unlike agenda and chat.
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupItem.getGroupID());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", groupItem.getSubscriberAccess() == 3);
        bundle.putInt("TotalGroup", TotalMyGroup);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupSettings fg = new GroupSettings();
        fg.setArguments(bundle);
        ft.add(R.id.content_frame, fg, "GroupSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showDiscussion() {
        Bundle bundle = new Bundle();
        // Same bundle as the chasse settings screen, but with the pop-before-add step used by the
        // agenda and chat tabs.
        bundle.putInt("chasseID", mesItem.getLoungeId());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", mesItem);
        bundle.putBoolean("isAdmin", PreferenceManager.getUserId(mActivity).equalsIgnoreCase(mesItem.getOwnerId() + "") ? true : false);
        bundle.putInt("TotalMyChasse", TotalMyChasse);

        FragmentManager manager = mActivity.getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 2) {
            manager.popBackStack();
        }
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment fg = new ChasseDiscussionFragment();
        fg.setArguments(bundle);
        ft.add(R.id.content_frame, fg, "ChasseDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showGroupChat() {
        // Calls the base handler first; the group id comes from the inherited groupID field, while
        // the other group handlers read it from groupItem.
        super.showGroupChat();
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", groupItem.getSubscriberAccess() == 3);

        FragmentManager manager = mActivity.getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 2) {
            manager.popBackStack();
        }
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupChatFragment fg = new GroupChatFragment();
        fg.setArguments(bundle);
        ft.add(R.id.content_frame, fg, "GroupChatFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showInsideChasseSetting() {
        // Pushes chasse settings directly on top, with isAdmin decided by owner id like the
        // discussion and map screens.
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", mesItem.getLoungeId());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", mesItem);
        bundle.putBoolean("isAdmin", PreferenceManager.getUserId(mActivity).equalsIgnoreCase(mesItem.getOwnerId() + "") ? true : false);
        bundle.putInt("TotalMyChasse", TotalMyChasse);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseSettings fg = new ChasseSettings();
        fg.setArguments(bundle);
        ft.add(R.id.content_frame, fg, "ChasseSettings");
        ft.addToBackStack(null);
        ft.commit();

    }

    @Override
    protected void showMembers() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", mesItem.getLoungeId());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", mesItem);
        // Subscriber access 3 picks the members management screen; any other value gets the
        // read-only info screen with the same bundle.
        boolean isAdmin = mesItem.getSubscriberAccess() == 3 ? true : false;
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalMyChasse", TotalMyChasse);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        if (isAdmin) {
            ChasseMembersManagement fg = new ChasseMembersManagement();
            fg.setArguments(bundle);
            ft.add(R.id.content_frame, fg, "ChasseMembersManagement");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            ChasseNonAdminInfoFragment fg = new ChasseNonAdminInfoFragment();
            fg.setArguments(bundle);
            ft.add(R.id.content_frame, fg, "ChasseNonAdminInfoFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        onBackPress();
        FragmentManager fm = mActivity.getSupportFragmentManager();

        if (fm != null && fm.getBackStackEntryCount() < 2) {
            MurFragment fg = new MurFragment();
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content_frame, fg, "MurFragment");
            ft.addToBackStack(null);
            ft.commit();
        }

    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        onBackPress();

        FilterFragment fg = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void callSettingFragment() {
        super.callSettingFragment();
        onBackPress();

        SettingFragment fg = new SettingFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "SettingFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onBackPress() {
        super.onBackPress();
        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
        ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
    }
}
