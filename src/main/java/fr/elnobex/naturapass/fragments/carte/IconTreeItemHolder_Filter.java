/*
 * Builds the row view for a filter tree in which each row carries a delete control. Tapping it on
 * a selected node removes that node's whole subtree bottom-up through the tree view. It then
 * collapses each ancestor left with no children. The arrow image follows the expanded state as in
 * the checkable tree, and selection mode has no effect on these rows.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.jaldalia.widget.treeview.TreeNode;

public class IconTreeItemHolder_Filter extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder_Filter.IconTreeItem> {
	private TextView tvValue;
	private ImageView arrow_icon;
	private RelativeLayout nodeRemove;
	private int from;

	public IconTreeItemHolder_Filter(Context context) {
		super(context);
	}

	@Override
	public View createNodeView(final TreeNode node, IconTreeItem value) {
		final View view = LayoutInflater.from(context).inflate(R.layout.layout_icon_node_filter, null, false);
		tvValue = (TextView) view.findViewById(R.id.node_value);
		arrow_icon = (ImageView) view.findViewById(R.id.arrow_icon);
		nodeRemove = (RelativeLayout) view.findViewById(R.id.rl_delete);
		from = value.from;

		arrow_icon.setVisibility(View.VISIBLE);

		nodeRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isChecked is the inverse of the current selection, so removal runs only when the
				// node is selected; on an unselected node the tap does nothing. Any exception is
				// printed and swallowed.
				try {
					boolean isChecked = !node.isSelected();
					if (!isChecked) {

						if (node.getChildren().size() > 0) {
							// Walking from the last index down keeps the indexes still to visit
							// valid if a removal shrinks the child list.
							for (int i = node.getChildren().size() - 1; i >= 0; i--) {

								TreeNode treeNode = node.getChildren().get(i);

								if (treeNode.getChildren().size() > 0) {
									removeNode(treeNode);
								} else {
									getTreeView().removeNode(treeNode);
								}

							}
							// The node itself goes only once no children remain under it.
							if (node.getChildren().size() == 0) {
								getTreeView().removeNode(node);
							}
						} else {
							getTreeView().removeNode(node);
						}
						removeParentNode(node.getParent());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Leaves show no arrow and have no row click listener.
		if (node.getChildren() == null || node.getChildren().size() == 0) {
			arrow_icon.setVisibility(View.INVISIBLE);
			view.setOnClickListener(null);
		}
		switch (from) {
		case NPConstants.FROM_MUR:
			arrow_icon.setImageResource(R.drawable.mur_arrow_1);
			break;
		case NPConstants.FROM_GROUP_MAP:
			arrow_icon.setImageResource(R.drawable.group_carte_arrow_1);
			break;
		case NPConstants.FROM_CHASSE_MAP:
			arrow_icon.setImageResource(R.drawable.chasses_carte_arrow_1);
			break;
		case NPConstants.FROM_MAP_LIVE:
			arrow_icon.setImageResource(R.drawable.live_carte_arrow_1);
			break;
		default:
			arrow_icon.setImageResource(R.drawable.carte_arrow_1);
			break;
		}
		tvValue.setText(value.text);
		return view;
	}

	/**
	 * Collapses each ancestor whose child list is empty and stops at the first one that still has
	 * children, or at the root.
	 */
	public void removeParentNode(TreeNode node) {

		if (node != null && node.getChildren().size() == 0) {
			node.setExpanded(false);

			removeParentNode(node.getParent());
		}
	}

	/**
	 * Removes the subtree bottom-up in reverse child order, recursing into children that have
	 * children. The node itself is removed only if its child list is then empty.
	 */
	public void removeNode(TreeNode node) {

		for (int i = node.getChildren().size() - 1; i >= 0; i--) {

			TreeNode treeNode = node.getChildren().get(i);

			if (treeNode.getChildren().size() > 0) {
				removeNode(treeNode);
			} else {
				getTreeView().removeNode(treeNode);
			}

		}
		if (node.getChildren().size() == 0) {
			getTreeView().removeNode(node);
		}
	}

	@Override
	public void toggle(boolean active) {
		switch (from) {
		case NPConstants.FROM_MUR:
			arrow_icon.setImageResource(active ? R.drawable.mur_arrow_2 : R.drawable.mur_arrow_1);
			break;
		case NPConstants.FROM_GROUP_MAP:
			arrow_icon.setImageResource(active ? R.drawable.group_carte_arrow_2 : R.drawable.group_carte_arrow_1);
			break;
		case NPConstants.FROM_CHASSE_MAP:
			arrow_icon.setImageResource(active ? R.drawable.chasses_carte_arrow_2 : R.drawable.chasses_carte_arrow_1);
			break;
		case NPConstants.FROM_MAP_LIVE:
			arrow_icon.setImageResource(active ? R.drawable.live_carte_arrow_2 : R.drawable.live_carte_arrow_1);
			break;
		default:
			arrow_icon.setImageResource(active ? R.drawable.carte_arrow_2 : R.drawable.carte_arrow_1);
			break;
		}
	}

	@Override
	public void toggleSelectionMode(boolean editModeEnabled, boolean isCheckParent) {
	}

	public static class IconTreeItem
	{
		public int id;
		public String text;
		public int from;

		public IconTreeItem(int id, String text, int from) {
			this.id = id;
			this.text = text;
			this.from = from;
		}
	}
}
