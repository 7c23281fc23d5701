/*
 * Builds a selectable tree of the categories staged in tmp_filter_category_value and saves the
 * user's choice. loadTreeData() reads the comma-separated ids, walks the default array of the tree
 * JSON file through addTree(), then prunes branches left empty with removeParent() before showing
 * the tree. A node counts as selected if its id is staged or its parent is selected. save() must
 * follow loadTreeData(), since it reads the selection from the tree view built there.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.jaldalia.widget.treeview.AndroidTreeView;
import fr.jaldalia.widget.treeview.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuoiFilterView extends LinearLayout {

    private Context mContext;
    private String[] categories;
    private AndroidTreeView tView;
    /**
     * Passed unchanged into every tree item.
     */
    private int from;
    /**
     * Parents of dropped leaves; loadTreeData() prunes them once the whole tree is built.
     */
    private ArrayList<TreeNode> listEndChild;

    public QuoiFilterView(final Context context, int from) {
        super(context);
        mContext = context;
        this.from = from;
    }

    public void loadTreeData() {
        // With no staged ids nothing is built and tView stays as it was.
        String categoryChecked = PreferenceUtils.getString("tmp_filter_category_value", "", mContext);
        listEndChild = new ArrayList<TreeNode>();
        if (!TextUtils.isEmpty(categoryChecked)) {
            categories = categoryChecked.split(",");
            String json = Utils.loadCommonJsonFile(mContext, "tree");
            System.out.println("Tree display:" + json);
            try {
                final JSONObject obj = new JSONObject(json);
                if (obj.has("default")) {
                    final JSONArray array = obj.getJSONArray("default");
                    if (array.length() > 0) {
                        TreeNode root = TreeNode.root();
                        final int size = array.length();
                        for (int i = 0; i < size; i++) {
                            addTree(root, array.getJSONObject(i));
                        }
                        // Pruning runs only after every top-level node is added, so each parent is
                        // judged with all its children in place.
                        for (int i = listEndChild.size() - 1; i >= 0; i--) {
                            removeParent(listEndChild.get(i));
                        }
                        tView = new AndroidTreeView(mContext, root);
                        tView.setDefaultAnimation(true);
                        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                        tView.setDefaultViewHolder(IconTreeItemHolder_Filter.class);
                        tView.setSelectionModeEnabled(true);

                        addView(tView.getView());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each node needs an id, a name and a children key; a missing key throws, and the catch skips
     * that node and its subtree. When children is an array the node is always added and its
     * children walked; otherwise it is a leaf kept only if selected, and if not its parent is
     * queued for pruning.
     */
    public void addTree(final TreeNode root, final JSONObject object) {

        try {
            final int id = object.getInt("id");
            final TreeNode network = new TreeNode(new IconTreeItemHolder_Filter.IconTreeItem(id, object.getString("name"), from));
            // Selection is inherited: a selected parent selects its whole subtree.
            if (root.isSelected()) {
                network.setSelected(true);
            } else {
                network.setSelected(isSelected(String.valueOf(id)));
            }

            final Object objChildren = object.get("children");
            if (objChildren instanceof JSONArray) {
                final JSONArray children = object.getJSONArray("children");
                if (children.length() == 0 && network.isSelected()) {
                    root.addChild(network);
                } else {
                    root.addChild(network);
                    final int size = children.length();
                    for (int i = 0; i < size; i++) {
                        addTree(network, children.getJSONObject(i));
                    }
                }

            } else {
                if (network.isSelected()) {
                    root.addChild(network);
                } else {
                    listEndChild.add(root);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Climbs from a childless node, detaching each node left with no children, and stops at the
     * first node that still has children or has no parent. Example: root > A > B with B an
     * unselected leaf leaves A childless, so A is removed from root.
     */
    private void removeParent(TreeNode node) {
        try {
            if (node.getChildren().size() == 0) {
                if (node.getParent() != null) {
                    TreeNode parent = node.getParent();
                    parent.deleteChild(node);
                    removeParent(parent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the list from categories on each call and returns false while categories is null.
     */
    private boolean isSelected(final String categoryId) {
        boolean result = false;
        if (categories != null) {
            List<String> listCategoryId = new ArrayList<String>(Arrays.asList(categories));
            result = listCategoryId.contains(categoryId);
        }

        return result;
    }

    /**
     * The enabled flag is always copied. Ids are written only when the flag is set and a tree
     * exists, joined by commas, so selected ids 4 and 9 give "4,9"; an empty selection, a missing
     * tree or a disabled flag removes the saved value. A failed cast is only printed and keeps the
     * old value.
     */
    public void save() {

        boolean enabled = PreferenceUtils.getBoolean("tmp_filter_category_enabled", false, mContext);
        PreferenceUtils.saveBoolean("filter_category_enabled", enabled, mContext);
        if (tView != null && enabled) {
            final List<TreeNode> selected = tView.getSelected();
            StringBuilder categories = new StringBuilder();
            if (selected != null && selected.size() > 0) {
                final int size = selected.size();
                try {
                    for (int i = 0; i < size; i++) {
                        IconTreeItemHolder_Filter.IconTreeItem item = (IconTreeItemHolder_Filter.IconTreeItem) selected.get(i).getValue();
                        categories.append(item.id);
                        if (i < size - 1) {
                            categories.append(",");
                        }
                    }
                    PreferenceUtils.saveString("filter_category_value", categories.toString(), mContext);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                PreferenceUtils.remove("filter_category_value", mContext);
            }
        } else {
            PreferenceUtils.remove("filter_category_value", mContext);
        }

    }
}
