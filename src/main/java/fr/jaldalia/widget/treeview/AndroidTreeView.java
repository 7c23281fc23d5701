/*
 * Builds views lazily from a TreeNode model. getView makes a vertical box inside a ScrollView and
 * adds one row per top-level node. addNode gets or creates each node's view holder, wires the row
 * click to expand or collapse, and expands the node at once if the model marks it expanded. expand
 * builds a node's children into its holder's items container, recursing through addNode. Selection
 * lives on the nodes; selectNode and refreshSelection pass it on, through toggleSelectionMode, to
 * holders whose views exist, with the second flag meaning that some descendant is selected.
 * setDefaultViewHolder must be called before getView whenever a node has no holder of its own.
 */
package fr.jaldalia.widget.treeview;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the children of a root TreeNode as a scrollable tree. A row is built by a new instance of
 * the default view holder class; clicking a row expands or collapses its children, which are
 * built the first time they are shown. The container style is applied to each children container
 * (for example a left padding for the indent).
 */
public class AndroidTreeView {
    /**
     * Milliseconds of the fade-in when a node expands.
     */
    private static final int DURATION = 200;

    private final Context context;
    private final TreeNode root;
    /**
     * Off unless setDefaultAnimation(true) is called, and read on every expand.
     */
    private boolean animate;
    /**
     * A style resource, or 0 for none; read when containers are built, so it should be set before
     * getView.
     */
    private int containerStyle;
    private Class<? extends TreeNode.BaseNodeViewHolder> defaultViewHolder;
    private boolean selectionModeEnabled;

    public AndroidTreeView(Context context, TreeNode root) {
        this.context = context;
        this.root = root;
    }

    public void setDefaultAnimation(boolean animate) {
        this.animate = animate;
    }

    public void setDefaultContainerStyle(int style) {
        containerStyle = style;
    }

    public void setDefaultViewHolder(Class<? extends TreeNode.BaseNodeViewHolder> viewHolder) {
        defaultViewHolder = viewHolder;
    }

    public void setSelectionModeEnabled(boolean enabled) {
        selectionModeEnabled = enabled;
        // Updates only holders whose views already exist. Rows built later get selection mode in
        // addNode.
        refreshSelection(root);
    }

    public View getView() {
        // The top-level box is themed with the container style too, so top-level rows get the same
        // treatment as each children container.
        LinearLayout box = new LinearLayout(containerStyle == 0 ? context
                : new ContextThemeWrapper(context, containerStyle));
        box.setOrientation(LinearLayout.VERTICAL);
        for (TreeNode child : root.getChildren()) {
            addNode(box, child);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(box);
        return scroll;
    }

    /** Every selected node, parents before their children; empty outside selection mode. */
    public List<TreeNode> getSelected() {
        // A new list on each call. The order is depth-first, with a parent before its children and
        // siblings in list order, and the root is never included.
        List<TreeNode> selected = new ArrayList<TreeNode>();
        if (selectionModeEnabled) {
            collectSelected(root, selected);
        }
        return selected;
    }

    /** Sets the node's selection and redraws its row; checkParent 1 marks a partly selected node. */
    public void selectNode(TreeNode node, boolean selected, int checkParent) {
        // Only the value 1 passes true to the holder; 0 or any other value passes false.
        node.setSelected(selected);
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        // A holder without a view gets no call here. If selection mode is on when it is built,
        // addNode passes the mode on then.
        if (holder != null && holder.isInitialized()) {
            holder.toggleSelectionMode(selectionModeEnabled, checkParent == 1);
        }
    }

    /**
     * Removes the node and its row. The node keeps its parent link, so callers can walk up from
     * it afterwards.
     */
    public void removeNode(TreeNode node) {
        TreeNode parent = node.getParent();
        if (parent == null) {
            return;
        }
        // The root, or a node with no parent, is left as it is.
        parent.getChildren().remove(node);
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        if (holder != null && holder.isInitialized()) {
            View view = holder.getView();
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    private void addNode(ViewGroup container, final TreeNode node) {
        final TreeNode.BaseNodeViewHolder holder = getViewHolder(node);
        View view = holder.getView();
        container.addView(view);
        // Child 0 of the holder's view is the row from createNodeView, because getView adds the
        // row before the children container.
        View row = ((ViewGroup) view).getChildAt(0);
        // Rows that handle their own clicks keep them; others toggle the node.
        if (!row.hasOnClickListeners()) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The expanded flag is read at click time, so expand or collapse calls made in
                    // code are respected.
                    if (node.isExpanded()) {
                        collapse(node);
                    } else {
                        expand(node);
                    }
                }
            });
        }
        if (selectionModeEnabled) {
            // Marks the row as partly selected when any descendant at any depth is selected.
            holder.toggleSelectionMode(true, hasSelectedChild(node));
        }
        if (node.isExpanded()) {
            // Nodes marked expanded in the model open as they are built, and because expand calls
            // addNode, their whole expanded subtree is built too.
            expand(node);
        }
    }

    private void expand(TreeNode node) {
        node.setExpanded(true);
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        LinearLayout items = holder.getNodeItemsView();
        // Children rows are built only when the container is empty. A node with three children
        // gets three rows on its first expand; later expands show those same rows again.
        if (items.getChildCount() == 0) {
            for (TreeNode child : node.getChildren()) {
                addNode(items, child);
            }
        }
        items.setVisibility(View.VISIBLE);
        if (animate) {
            // Without animation the alpha is left as it is; with it, every expand fades in from 0.
            items.setAlpha(0f);
            items.animate().alpha(1f).setDuration(DURATION);
        }
        // The holder is told after the children are visible, so it can update its row to match.
        holder.toggle(true);
    }

    private void collapse(TreeNode node) {
        node.setExpanded(false);
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        // Collapsing only hides the children, so their views and expanded flags stay for the next
        // expand.
        holder.getNodeItemsView().setVisibility(View.GONE);
        holder.toggle(false);
    }

    private TreeNode.BaseNodeViewHolder getViewHolder(TreeNode node) {
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        if (holder == null) {
            try {
                // Needs a public constructor taking only a Context. A missing constructor, a
                // failing constructor or an unset default class ends up as this RuntimeException.
                holder = defaultViewHolder.getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                throw new RuntimeException("Cannot create view holder " + defaultViewHolder, e);
            }
            node.setViewHolder(holder);
        }
        // Reset on every add, so a holder reused from another tree view points to this one and
        // uses its style.
        holder.setTreeView(this);
        holder.setContainerStyle(containerStyle);
        return holder;
    }

    private void refreshSelection(TreeNode node) {
        for (TreeNode child : node.getChildren()) {
            TreeNode.BaseNodeViewHolder holder = child.getViewHolder();
            if (holder != null && holder.isInitialized()) {
                holder.toggleSelectionMode(selectionModeEnabled, hasSelectedChild(child));
            }
            refreshSelection(child);
        }
    }

    /**
     * Depth-first; it stops at the first selected descendant found.
     */
    private static boolean hasSelectedChild(TreeNode node) {
        for (TreeNode child : node.getChildren()) {
            if (child.isSelected() || hasSelectedChild(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pre-order: a node is added before any of its descendants.
     */
    private static void collectSelected(TreeNode node, List<TreeNode> selected) {
        for (TreeNode child : node.getChildren()) {
            if (child.isSelected()) {
                selected.add(child);
            }
            collectSelected(child, selected);
        }
    }
}
