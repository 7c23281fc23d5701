/*
 * Shows a checkable category tree and stores the user's selection as a filter. The tree comes from
 * the bundled "tree" JSON under its "default" array. A node that lists groups is kept only when
 * one of those group ids belongs to the user. Nodes start checked when their id is in the
 * comma-separated list saved in preferences, or when their parent is checked. Confirming writes
 * the checked ids back as a new comma list and marks the filter enabled. The group ids and the
 * stored list must both be loaded before loadTreeData runs, because addTree reads both.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.DataParseUtils;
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

public class FilterQuoiDialogFragment extends BaseDialog implements View.OnClickListener {

    private boolean isFilterQuoi = false;
    private LinearLayout llRoot;
    private LinearLayout content;
    private TextView title;
    private RelativeLayout rlAnnuler;
    private RelativeLayout rlValider;
    /**
     * The user's group ids. checkExisted reads this for every node that lists groups.
     */
    private ArrayList<Integer> listMesGroup;
    private int from;
    /**
     * Stays null when the stored preference is empty, and isSelected then reports false for every
     * id.
     */
    private String[] categories;
    /**
     * Remains null if the JSON has no non-empty "default" array or parsing throws before it is
     * assigned. save checks for this.
     */
    private AndroidTreeView tView;

    public FilterQuoiDialogFragment(Context context, boolean isFilterQuoi, int theme, int from) {
        super(context, theme);

        this.isFilterQuoi = isFilterQuoi;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_quoi_dialog_fragment);

        // Must be filled before loadTreeData below, since the group filter depends on it.
        listMesGroup = DataParseUtils.getIdofMyGroup();
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0);
        }
        llRoot = (LinearLayout) findViewById(R.id.root);
        content = (LinearLayout) findViewById(R.id.content);
        title = (TextView) findViewById(R.id.title);
        rlAnnuler = (RelativeLayout) findViewById(R.id.btn_annuler);
        rlValider = (RelativeLayout) findViewById(R.id.btn_valider);

        rlValider.setOnClickListener(this);
        rlAnnuler.setOnClickListener(this);

        // For example, "3,7,12" splits into "3", "7" and "12", which are the ids pre-checked in
        // the tree.
        String strCategories = PreferenceUtils.getString("tmp_filter_category_value", "", mContext);
        if (!TextUtils.isEmpty(strCategories)) {
            categories = strCategories.split(",");
        }

        loadTreeData();

        rlAnnuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));

        // Tint the title (and the confirm button for some screens) by calling screen
        switch (from) {
            case NPConstants.FROM_MUR: {
                title.setTextColor(ContextCompat.getColor(mContext, R.color.mur_actionbar_background));
                break;
            }
            case NPConstants.FROM_MAP: {
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                break;
            }
            case NPConstants.FROM_MAP_LIVE: {
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                break;
            }
            case NPConstants.FROM_GROUP_MAP: {
                title.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;
            }
            case NPConstants.FROM_CHASSE_MAP: {
                title.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;
            }
        }
        overrideFonts(llRoot);

        title.setTypeface(helevita_bold);
    }

    /**
     * Builds a hidden root and adds each top-level entry through addTree. It then wraps the root
     * in an AndroidTreeView and appends that view to the content area. An empty "default" array
     * adds nothing. Any parse failure is only logged, which leaves the dialog without a tree.
     */
    public void loadTreeData() {
        String configJson = Utils.loadCommonJsonFile(mContext, "tree");

        try {
            JSONObject json = new JSONObject(configJson);
            if (json.has("default")) {
                JSONArray tree = json.getJSONArray("default");

                if (tree.length() > 0) {
                    TreeNode root = TreeNode.root();
                    int n = tree.length();
                    for (int i = 0; i < n; i++) {
                        JSONObject treeJSON = tree.getJSONObject(i);
                        addTree(root, treeJSON);
                    }
                    tView = new AndroidTreeView(mContext, root);
                    tView.setDefaultAnimation(true);
                    tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                    tView.setDefaultViewHolder(IconTreeItemHolder.class);
                    // Selection mode is what lets save read the checked nodes back with
                    // getSelected.
                    tView.setSelectionModeEnabled(true);
                    content.addView(tView.getView());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A node with a non-empty "groups" array is shown only when one of its groups' ids is in
     * listMesGroup.
     * Otherwise it is always shown. A node without a "groups" key throws and is dropped together
     * with its subtree.
     */
    public void addTree(TreeNode root, JSONObject treeJson) {
        // A node whose "children" key is missing throws after addChild has already run. The node
        // then stays in the tree with no children, and only its own subtree is lost.
        try {
            int id = treeJson.getInt("id");
            boolean isCheckExisted = false;
            Object objGroups = treeJson.get("groups");
            // A "groups" value that is not an array, or is an empty array, leaves isCheckExisted
            // false, and the node is treated as open to everyone.
            if (objGroups instanceof JSONArray) {
                JSONArray groups = treeJson.getJSONArray("groups");
                if (groups != null && groups.length() > 0) {
                    isCheckExisted = true;
                }
            }
            if (!isCheckExisted) {
                TreeNode treeNode = new TreeNode(new IconTreeItemHolder.IconTreeItem(id, treeJson.getString("name"), from));
                // Checked state is inherited. If "3" is stored and node 3 has children 8 and 9,
                // then 8 and 9 also start checked even though their ids are not stored.
                if (root.isSelected()) {
                    treeNode.setSelected(true);
                } else {
                    treeNode.setSelected(isSelected(String.valueOf(id)));
                }

                root.addChild(treeNode);

                JSONArray children = treeJson.getJSONArray("children");
                if (children.length() > 0) {
                    int n = children.length();
                    for (int i = 0; i < n; i++) {
                        JSONObject childJson = children.getJSONObject(i);
                        addTree(treeNode, childJson);
                    }
                }
            } else if (isCheckExisted && checkExisted(treeJson.getJSONArray("groups"))) {
                TreeNode treeNode = new TreeNode(new IconTreeItemHolder.IconTreeItem(id, treeJson.getString("name"), from));
                if (root.isSelected()) {
                    treeNode.setSelected(true);
                } else {
                    treeNode.setSelected(isSelected(String.valueOf(id)));
                }

                root.addChild(treeNode);

                JSONArray children = treeJson.getJSONArray("children");
                if (children.length() > 0) {
                    int n = children.length();
                    for (int i = 0; i < n; i++) {
                        JSONObject childJson = children.getJSONObject(i);
                        addTree(treeNode, childJson);
                    }
                }
            }

        } catch (Exception ex) {
            // Malformed nodes are skipped
        }
    }

    /**
     * Returns true when any listed group id is in listMesGroup, and the loop scans all entries
     * without stopping early. For example, groups [{id:4},{id:9}] with listMesGroup [9] gives
     * true. optInt yields 0 for an entry without an id.
     */
    public boolean checkExisted(JSONArray groups) {
        boolean isExisted = false;
        // Each group is an object whose "id" is boxed to Integer, so contains matches by value.
        for (int i = 0; i < groups.length(); i++) {
            if (listMesGroup.contains(groups.optJSONObject(i).optInt("id"))) {
                isExisted = true;
            }
        }
        return isExisted;
    }

    /**
     * Compares ids as exact strings against the split preference, so a stored " 3" with a space
     * would not match "3".
     */
    private boolean isSelected(String id) {
        boolean contains = false;
        if (categories != null) {
            List<String> stringList = new ArrayList<>(Arrays.asList(categories));
            contains = stringList.contains(id);
        }
        return contains;
    }

    /**
     * The enabled flag is cleared first. If the tree is missing, nothing is checked, or building
     * the list throws, the filter therefore stays off.
     */
    public void save() {
        PreferenceUtils.saveBoolean("tmp_filter_category_enabled", false, mContext);

        if (tView != null) {
            List<TreeNode> treeNodeList = tView.getSelected();

            // For example, checked nodes 3 and 7 give "3,7", which is saved with the enabled flag
            // set to true.
            StringBuilder categories = new StringBuilder();
            //One or more selected
            if (treeNodeList != null && treeNodeList.size() > 0) {
                int size = treeNodeList.size();

                try {
                    for (int i = 0; i < size; i++) {
                        TreeNode node = treeNodeList.get(i);
                        IconTreeItemHolder.IconTreeItem nodeValue = (IconTreeItemHolder.IconTreeItem) node.getValue();
                        categories.append(nodeValue.id);
                        // The comma goes only between ids, never after the last one.
                        if (i < size - 1) {
                            categories.append(",");
                        }
                    }

                    PreferenceUtils.saveBoolean("tmp_filter_category_enabled", true, mContext);
                    PreferenceUtils.saveString("tmp_filter_category_value", categories.toString(), mContext);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            //Selected 0
            else {
                // With nothing checked the stored list is removed, so on the next open categories
                // stays null and no node starts checked.
                PreferenceUtils.remove("tmp_filter_category_value", mContext);
            }
        } else {
            PreferenceUtils.remove("tmp_filter_category_value", mContext);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_annuler: {
                dismiss();
                break;
            }
            case R.id.btn_valider: {
                // Confirm saves and then closes, while cancel above closes without touching any
                // preference.
                save();
                dismiss();
                break;
            }
        }
    }
}
