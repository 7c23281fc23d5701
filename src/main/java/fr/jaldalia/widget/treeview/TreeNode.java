package fr.jaldalia.widget.treeview;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree shown by AndroidTreeView: a value, its children, and its selected and
 * expanded flags. The root (see root()) holds the top-level nodes and is never shown.
 */
public class TreeNode {
    private final Object value;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    private boolean selected;
    private boolean expanded;
    private BaseNodeViewHolder viewHolder;

    public static TreeNode root() {
        return new TreeNode(null);
    }

    public TreeNode(Object value) {
        this.value = value;
    }

    public TreeNode addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    /** Removes the child and its link to this node; returns its former index, or -1. */
    public int deleteChild(TreeNode child) {
        int index = children.indexOf(child);
        if (index >= 0) {
            children.remove(index);
            child.parent = null;
        }
        return index;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public TreeNode getParent() {
        return parent;
    }

    public Object getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    /** Sets the flag only; AndroidTreeView.selectNode also updates the row. */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public BaseNodeViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(BaseNodeViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        if (viewHolder != null) {
            viewHolder.mNode = this;
        }
    }

    /**
     * Builds the row of one node (createNodeView) and holds the view of its children below it.
     */
    public abstract static class BaseNodeViewHolder<E> {
        protected Context context;
        protected TreeNode mNode;
        protected AndroidTreeView tView;
        protected int containerStyle;
        private View mView;
        private LinearLayout nodeItems;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        public abstract View createNodeView(TreeNode node, E value);

        /** Called when the node is expanded (true) or collapsed (false). */
        public void toggle(boolean active) {
        }

        /**
         * Called when selection mode or the node's selection changes; isCheckParent is true when
         * some descendant is selected.
         */
        public void toggleSelectionMode(boolean editModeEnabled, boolean isCheckParent) {
        }

        /** The row followed by the (initially hidden) children container. */
        @SuppressWarnings("unchecked")
        public View getView() {
            if (mView == null) {
                LinearLayout wrapper = new LinearLayout(context);
                wrapper.setOrientation(LinearLayout.VERTICAL);
                wrapper.addView(createNodeView(mNode, (E) mNode.getValue()));
                nodeItems = new LinearLayout(containerStyle == 0 ? context
                        : new ContextThemeWrapper(context, containerStyle));
                nodeItems.setOrientation(LinearLayout.VERTICAL);
                nodeItems.setVisibility(View.GONE);
                wrapper.addView(nodeItems);
                mView = wrapper;
            }
            return mView;
        }

        public LinearLayout getNodeItemsView() {
            getView();
            return nodeItems;
        }

        public boolean isInitialized() {
            return mView != null;
        }

        public AndroidTreeView getTreeView() {
            return tView;
        }

        public void setTreeView(AndroidTreeView treeView) {
            tView = treeView;
        }

        public void setContainerStyle(int style) {
            containerStyle = style;
        }
    }
}
