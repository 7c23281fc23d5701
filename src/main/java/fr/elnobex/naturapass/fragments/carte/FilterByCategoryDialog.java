/*
 * Shows a dialog where the user turns category filtering on or off for one map mode and picks
 * categories from a tree built from a bundled JSON file. The constructor stores the mode in from.
 * onCreate reads that mode's enabled flag and the saved category ids from preferences, shows only
 * that mode's switch, then calls loadData, which builds the tree through addTree and preselects
 * the saved ids. Pressing validate joins the selected ids, saves the flag under the mode's key and
 * reports through MapFilterCategoryListener. onCreate must run before onClick, because it sets the
 * views and tView.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.jaldalia.widget.treeview.AndroidTreeView;
import fr.jaldalia.widget.treeview.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterByCategoryDialog extends BaseDialog implements View.OnClickListener {

    private RelativeLayout valider_layout, annuler_layout, rlClose;
    private TextView valider_bottom_tv, annuler_bottom_tv, title_dialog;
    private RelativeLayout llRoot;
    private AndroidTreeView tView;

    private LinearLayout content_tree;
    /**
     * Current state of the visible switch. onCreate loads it from preferences, the shared checked
     * listener updates it, and onClick saves it under the key for the mode.
     */
    private boolean isFilter = false;

    private SwitchButton mFilter, mLiveFilter, mGroupFilter, mChassesFilter;
    private RelativeLayout llTitle;

    /**
     * Saved ids split from "filter_category_value". Set only when filtering is enabled and the
     * value is non-empty; otherwise it stays null and isSelected returns false for every id.
     */
    private String[] categories;
    /**
     * Picks the preference key, the visible switch and the header color in onCreate, and the save
     * key in onClick. It is also passed into each IconTreeItem.
     */
    private int from = NPConstants.FROM_MAP;

    public interface MapFilterCategoryListener {
        void isFilterData(boolean isFiltered, String categories);
    }

    private Context context;
    /**
     * All four switches share this listener. Only one is visible per mode, so isFilter follows
     * that one, and the tree container is shown or hidden to match.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            isFilter = isChecked;
            content_tree.setVisibility(isFilter ? View.VISIBLE : View.GONE);
        }
    };

    private MapFilterCategoryListener listener;
    /**
     * Ids in this list are appended after the tree selection when validate is pressed, each
     * separated by a comma.
     */
    private ArrayList<String> categorieIds = new ArrayList<String>();

    public FilterByCategoryDialog(Context context, MapFilterCategoryListener listener, int from) {
        super(context);
        this.listener = listener;
        this.context = context;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this call
        // comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_category_dialog);

        llRoot = (RelativeLayout) findViewById(R.id.root);
        valider_layout = (RelativeLayout) findViewById(R.id.valider_layout);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        valider_bottom_tv = (TextView) findViewById(R.id.valider_bottom_tv);
        annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
        title_dialog = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout) findViewById(R.id.close);

        content_tree = (LinearLayout) findViewById(R.id.content_tree);

        mFilter = (SwitchButton) findViewById(R.id.filter_switch);
        mLiveFilter = (SwitchButton) findViewById(R.id.live_filter_switch);
        mGroupFilter = (SwitchButton) findViewById(R.id.group_filter_switch);
        mChassesFilter = (SwitchButton) findViewById(R.id.chasses_filter_switch);
        llTitle = (RelativeLayout) findViewById(R.id.top);
        // Modes FROM_CHASSE_MAP and FROM_MAP_LIVE read the same "filter_category_hunt_enabled" key, and onClick saves to
        // it for both. Keep the read and save keys paired.
        switch (from) {
            case NPConstants.FROM_CHASSE_MAP:
                isFilter = PreferenceUtils.getBoolean("filter_category_hunt_enabled", false, mContext);
                mChassesFilter.setChecked(isFilter);
                llTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                mLiveFilter.setVisibility(View.GONE);
                mFilter.setVisibility(View.GONE);
                mGroupFilter.setVisibility(View.GONE);
                mChassesFilter.setVisibility(View.VISIBLE);
                break;
            case NPConstants.FROM_GROUP_MAP:
                isFilter = PreferenceUtils.getBoolean("filter_category_group_enabled", false, mContext);
                mGroupFilter.setChecked(isFilter);
                llTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                mLiveFilter.setVisibility(View.GONE);
                mFilter.setVisibility(View.GONE);
                mGroupFilter.setVisibility(View.VISIBLE);
                mChassesFilter.setVisibility(View.GONE);
                break;
            case NPConstants.FROM_MAP_LIVE:
                isFilter = PreferenceUtils.getBoolean("filter_category_hunt_enabled", false, mContext);
                mLiveFilter.setChecked(isFilter);
                llTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                mLiveFilter.setVisibility(View.VISIBLE);
                mFilter.setVisibility(View.GONE);
                mGroupFilter.setVisibility(View.GONE);
                mChassesFilter.setVisibility(View.GONE);
                break;
            default:
                isFilter = PreferenceUtils.getBoolean("filter_category_enabled", false, mContext);
                llTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                mFilter.setChecked(isFilter);
                mLiveFilter.setVisibility(View.GONE);
                mFilter.setVisibility(View.VISIBLE);
                mGroupFilter.setVisibility(View.GONE);
                mChassesFilter.setVisibility(View.GONE);
                break;
        }
        // The category tree is visible only while filtering is on.
        content_tree.setVisibility(isFilter ? View.VISIBLE : View.GONE);
        if (isFilter) {
            // This one key is read for every mode. Only the enabled flags are kept per mode; the
            // chosen string itself goes to the listener.
            String strCategories = PreferenceUtils.getString("filter_category_value", "", mContext);
            if (!TextUtils.isEmpty(strCategories)) {
                categories = strCategories.split(",");
            }
        }

        rlClose.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);
        valider_layout.setOnClickListener(this);
        mFilter.setOnCheckedChangeListener(onCheckedChangeListener);
        mLiveFilter.setOnCheckedChangeListener(onCheckedChangeListener);
        mGroupFilter.setOnCheckedChangeListener(onCheckedChangeListener);
        mChassesFilter.setOnCheckedChangeListener(onCheckedChangeListener);
        overrideFonts(llRoot);
        annuler_bottom_tv.setTypeface(helevita_bold);
        valider_bottom_tv.setTypeface(helevita_bold);
        title_dialog.setTypeface(helevita_bold);
        // Must run after categories is set, because addTree uses it through isSelected to
        // preselect nodes.
        loadData();
        setSizeforDialog(95, 80);
    }

    private void loadData() {
        // Expects a JSON object whose "default" array holds nodes with id, name and children. If
        // parsing fails, the error is logged, nothing is added and tView stays null, which onClick
        // tolerates.
        String treeData = Utils.loadCommonJsonFile(context, "tree");
        try {
            JSONObject json = new JSONObject(treeData);
            if (json.has("default")) {
                JSONArray tree = json.getJSONArray("default");

                if (tree.length() > 0) {

                    TreeNode root = TreeNode.root();

                    for (int i = 0, n = tree.length(); i < n; i++)
                        addTree(root, tree.getJSONObject(i));

                    tView = new AndroidTreeView(mContext, root);
                    tView.setDefaultAnimation(true);
                    tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                    tView.setDefaultViewHolder(IconTreeItemHolder.class);
                    // Selection mode lets tView.getSelected() return the checked nodes that
                    // onClick reads.
                    tView.setSelectionModeEnabled(true);

                    content_tree.addView(tView.getView());
                }
            }
        } catch (Exception ex) {
            Logger.e(getClass().getName(), "", ex);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                // Closing and cancelling both report false with null, and neither saves isFilter,
                // so the stored flag keeps its earlier value.
                listener.isFilterData(false, null);
                break;

            case R.id.annuler_layout:
                dismiss();
                listener.isFilterData(false, null);
                break;

            case R.id.valider_layout:

                // tView is null when the tree could not be built; the result then holds only
                // categorieIds.
                List<TreeNode> treeNodeList = tView != null ? tView.getSelected() : null;
                StringBuilder categories = new StringBuilder();
                if (treeNodeList != null && treeNodeList.size() > 0) {

                    int size = treeNodeList.size();

                    for (int i = 0; i < size; i++) {
                        try {
                            // Ids are joined in the order getSelected returns them, for example
                            // nodes 3, 7 and 12 give "3,7,12". If a node value is not an
                            // IconTreeItem, the loop stops and keeps the ids gathered so far.
                            IconTreeItemHolder.IconTreeItem iconTreeItem = (IconTreeItemHolder.IconTreeItem) treeNodeList.get(i).getValue();
                            categories.append(iconTreeItem.id);
                            if (i < size - 1)
                                categories.append(",");
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }

                    }
                }

                if (categorieIds.size() > 0) {
                    int size = categorieIds.size();
                    for (int i = 0; i < size; i++) {

                        categories.append(categorieIds.get(i));
                        if (i < size - 1)
                            categories.append(",");

                    }
                }

                // These keys mirror the ones read in onCreate, so hunt and live modes share one
                // flag.
                if (from == NPConstants.FROM_GROUP_MAP) {
                    PreferenceUtils.saveBoolean("filter_category_group_enabled", isFilter, mContext);
                } else if (from == NPConstants.FROM_CHASSE_MAP || from == NPConstants.FROM_MAP_LIVE) {
                    PreferenceUtils.saveBoolean("filter_category_hunt_enabled", isFilter, mContext);
                } else {
                    PreferenceUtils.saveBoolean("filter_category_enabled", isFilter, mContext);
                }
                // The first argument is true whenever validate is pressed, even with the switch
                // off; callers learn the switch state only through the saved preference.
                listener.isFilterData(true, categories.toString());
                dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * Climbs while the parent is selected and returns the id of the highest node in that unbroken
     * selected chain. For example, with A and B selected, where A is B's parent, and C a child of
     * B, calling it on C recurses to B and then to A, and returns A's id if A's parent is
     * unselected. It reads the parent, so it needs a node below the root.
     */
    public String getCategories(TreeNode node) {
        String categories;
        TreeNode parrent = node.getParent();
        if (parrent.isSelected()) {
            categories = getCategories(parrent);
        } else {
            IconTreeItemHolder.IconTreeItem iconTreeItem = (IconTreeItemHolder.IconTreeItem) node.getValue();
            categories = String.valueOf(iconTreeItem.id);
        }

        return categories;
    }

    // Children of a selected node are selected too
    public void addTree(TreeNode root, JSONObject object) {
        try {

            // A missing id or name throws before the node is added, and the catch below skips only
            // that subtree, so the caller's loop keeps adding siblings.
            int id = object.getInt("id");
            TreeNode node = new TreeNode(new IconTreeItemHolder.IconTreeItem(id, object.getString("name"), from));
            if (root.isSelected()) {
                node.setSelected(true);
            } else {
                // Under an unselected parent, a node is preselected only if its id appears among
                // the saved ids.
                node.setSelected(isSelected(String.valueOf(id)));
            }
            root.addChild(node);

            // A node without "children" throws here after it has been added, so it stays in the
            // tree as a leaf.
            JSONArray childs = object.getJSONArray("children");
            if (childs.length() > 0) {
                for (int i = 0, n = childs.length(); i < n; i++) {
                    addTree(node, childs.getJSONObject(i));
                }
            }
        } catch (Exception ex) {

        }
    }

    private boolean isSelected(String selectedCategoryIds) {
        if (null != categories) {
            // Matching is exact string equality, so a saved "12" does not select id 1. The array
            // is copied into a new list on every call and scanned linearly.
            List<String> arrayCategory = new ArrayList<String>(Arrays.asList(categories));
            return arrayCategory.contains(selectedCategoryIds);
        } else {
            return false;
        }
    }
}
