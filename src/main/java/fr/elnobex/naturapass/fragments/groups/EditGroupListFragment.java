/*
 * Shows a fixed list of edit actions for one group. When a row is tapped, it stacks the matching
 * screen on top of the content frame. The group arrives as a Parcelable argument set by
 * getInstance and is read back in onCreate. onCreateView loads the row labels from the edit_group
 * string array, binds them through EditAdapter, and maps each tapped row position to a fragment
 * and its arguments. An application-wide alert flag is set to the group constant when the view is
 * built and set back to -1 in onBackPress, so those two calls bracket the time this screen is
 * shown.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;

public class EditGroupListFragment extends CreateGroupBaseFragment {

    public final static String TAG = "EditGroupListFragment";

    /**
     * Row labels copied from the edit_group array resource. The click handler switches on a
     * label's list position, so reordering the array changes which screen each row opens.
     */
    private ArrayList<String> data;
    private EditAdapter adapter;

    private TextView tvTitle;
    private ExpandableHeightListView lstSetting;
    /**
     * Group being edited, read from the arguments in onCreate. It is null when no arguments were
     * set; rows 0 to 3 then pass null along, while rows 4 to 6 call getGroupID on it, and the
     * click handler's catch swallows the resulting exception.
     */
    private MesGroupItem groupItem;
    private RelativeLayout rlTerminal;


    /**
     * Stores the group under "groupObject", the same key onCreate reads. Because it is kept in the
     * arguments, the group is still available when the system recreates the fragment from them.
     */
    public static EditGroupListFragment getInstance(MesGroupItem groupObject) {
        Bundle args = new Bundle();
        args.putParcelable("groupObject", groupObject);
        EditGroupListFragment frag = new EditGroupListFragment();
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments give a null group instead of an exception.
        groupItem = getArguments() != null ? (MesGroupItem) getArguments().getParcelable("groupObject") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(NPConstants.FROM_GROUP);
        fromEdit = true;
        View rootView = inflater.inflate(R.layout.group_admin_list_fragment, container, false);

        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) rootView.findViewById(R.id.lst_setting);
        rlTerminal = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        lstSetting.setExpanded(false);
        rlTerminal.setSelected(true);

        // Arrays.asList returns a fixed-size list, so it is wrapped in an ArrayList before being
        // handed to the adapter.
        String tmp[] = mActivity.getResources().getStringArray(R.array.edit_group);
        data = new ArrayList<String>(Arrays.asList(tmp));
        adapter = new EditAdapter(mActivity, data);

        lstSetting.setAdapter(adapter);
        setupViews(rootView, true);

        tvTitle.setTypeface(helevita_bold);

        // The footer button leaves through the overridden onBackPress, so the alert flag is
        // cleared on this path too.
        rlTerminal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        // Each position opens one screen with add rather than replace, so this list stays
        // underneath. Every transaction goes on the back stack, so Back returns here. Positions 0
        // to 3 pass the whole group under "groupObject" and position 4 passes only its ID.
        // Positions 5 and 6 open the same management fragment and differ only in isShowAdmin,
        // which is true for row 5 and false for row 6. Any other position does nothing.
        lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any exception thrown while building or committing the transaction is printed and
                // the tap is dropped.
                try {
                    Logger.d("position", "" + position);
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    Bundle args;
                    switch (position) {
                        case 0:
                            args = new Bundle();
                            args.putParcelable("groupObject", groupItem);
                            CreateGroupFragmentStep1 fg = new CreateGroupFragmentStep1();
                            fg.setArguments(args);
                            ft.add(R.id.content_frame, fg, "CreateGroupFragmentStep1");
                            ft.addToBackStack(null);
                            ft.commit();
                            break;

                        case 1:

                            args = new Bundle();
                            args.putParcelable("groupObject", groupItem);
                            CreateGroupOptionPostFragment createGroupOptionPostFragment = new CreateGroupOptionPostFragment();
                            createGroupOptionPostFragment.setArguments(args);
                            ft.add(R.id.content_frame, createGroupOptionPostFragment, "CreateGroupOptionPostFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                            break;

                        case 2:
                            args = new Bundle();
                            args.putParcelable("groupObject", groupItem);
                            CreateGroupOptionShowFragment createGroupOptionShowFragment = new CreateGroupOptionShowFragment();
                            createGroupOptionShowFragment.setArguments(args);
                            ft.add(R.id.content_frame, createGroupOptionShowFragment, "CreateGroupOptionShowFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                            break;

                        case 3:
                            args = new Bundle();
                            args.putParcelable("groupObject", groupItem);
                            CreateGroupOptionTypeFragment createGroupOptionTypeFragment = new CreateGroupOptionTypeFragment();
                            createGroupOptionTypeFragment.setArguments(args);
                            ft.add(R.id.content_frame, createGroupOptionTypeFragment, "CreateGroupOptionTypeFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                            break;

                        case 4:
                            args = new Bundle();
                            args.putInt("groupID", groupItem.getGroupID());
                            args.putString("from", "EditGroupListFragment");
                            InviteToGroupFragment inviteToGroupFragment = new InviteToGroupFragment();
                            inviteToGroupFragment.setArguments(args);
                            ft.add(R.id.content_frame, inviteToGroupFragment, "InviteToGroupFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                            break;

                        case 5:
                            args = new Bundle();
                            args.putInt("groupID", groupItem.getGroupID());
                            args.putBoolean("isShowAdmin", true);
                            args.putParcelable("groupObject", groupItem);
                            args.putBoolean("isAdmin", true);
                            args.putString("from", "EditGroupListFragment");
                            GroupAdminBannirManagement groupAdminManagement = new GroupAdminBannirManagement();
                            groupAdminManagement.setArguments(args);
                            ft.add(R.id.content_frame, groupAdminManagement, "GroupAdminBannirManagement");
                            ft.addToBackStack(null);
                            ft.commit();
                            break;

                        case 6:
                            args = new Bundle();
                            args.putInt("groupID", groupItem.getGroupID());
                            args.putBoolean("isShowAdmin", false);
                            args.putParcelable("groupObject", groupItem);
                            args.putBoolean("isAdmin", true);
                            args.putString("from", "EditGroupListFragment");
                            GroupAdminBannirManagement groupBannedManagement = new GroupAdminBannirManagement();
                            groupBannedManagement.setArguments(args);
                            ft.add(R.id.content_frame, groupBannedManagement, "GroupAdminBannirManagement");
                            ft.addToBackStack(null);
                            ft.commit();
                            break;

                        default:
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        //================Handle Footer Bottom=============================//
        handleHeaderBotton(rootView, true);
        return rootView;
    }


    @Override
    public void onBackPress() {
        // The base back handling runs first, then the alert flag returns to -1, undoing the value
        // set in onCreateView.
        super.onBackPress();
        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
    }

    /**
     * Renders each label into a choix_spec_niv1_row layout. The -1 resource id given to
     * ArrayAdapter is never used for inflation, because getView inflates its own row.
     */
    public class EditAdapter extends ArrayAdapter<String> {

        private Context context;
        private ArrayList<String> values;

        public EditAdapter(Context context, ArrayList<String> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }


        /**
         * Kept in each row's tag so that a recycled row reuses its looked-up views instead of
         * calling findViewById again.
         */
        class ViewHolder {
            TextView tvTitle;
            ImageView ivIcon;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // A null convertView means no recycled row is available, so a new row is inflated and
            // its holder attached. Otherwise the holder stored on the recycled row is reused.
            if (convertView == null) {
                // 1. Create inflater
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // 2. Get rowView from inflater
                convertView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final String title = values.get(position);

            viewHolder.tvTitle.setText(title);
            // The icon is hidden on every row, so only the label is shown.
            viewHolder.ivIcon.setVisibility(View.GONE);

            return convertView;
        }
    }

}
