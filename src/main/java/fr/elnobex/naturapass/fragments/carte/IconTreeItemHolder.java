/*
 * Builds the row view for a checkable tree node and keeps selection consistent across the tree.
 * Tapping the checkbox flips the node and pushes the new state down to every descendant. It then
 * re-evaluates each ancestor up to the root from how many of its children are selected. An
 * unselected node that has a selected descendant gets the inactive checkbox image, and the arrow
 * image follows the expanded state through toggle.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.jaldalia.widget.treeview.TreeNode;

import java.util.Iterator;
import java.util.List;

/**
 * Row holder for the checkable tree. The item's from value picks the drawable set for the arrow
 * and checkbox. FROM_MUR, FROM_GROUP_MAP, FROM_CHASSE_MAP and FROM_MAP_LIVE each have their own set, and any other value falls back to
 * the default set.
 */
public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {
	/**
	 * These refer to the views of the last createNodeView call on this holder.
	 */
	private TextView tvValue;
	private ImageView arrowView;
	private ImageView nodeSelector;
	/**
	 * Copied from the item in createNodeView; toggle and toggleSelectionMode read it, so they only
	 * give the right drawable set after a view has been created.
	 */
	private int from;

	public IconTreeItemHolder(Context context) {
		super(context);
	}

	@Override
	public View createNodeView(final TreeNode node, IconTreeItem value) {

		final View view = LayoutInflater.from(context).inflate(R.layout.layout_icon_node, null, false);
		arrowView = (ImageView) view.findViewById(R.id.arrow_icon);
		tvValue = (TextView) view.findViewById(R.id.node_value);
		nodeSelector = (ImageView) view.findViewById(R.id.node_selector);
		from = value.from;
		nodeSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The node's own flag is flipped first so that selectParentNode, which counts
				// isSelected over the parent's children, already sees the new state.
				boolean isChecked = !node.isSelected();
				node.setSelected(isChecked);
				getTreeView().selectNode(node, isChecked, 0);
				for (TreeNode n : node.getChildren()) {
					selectNode(n, isChecked);
				}
				selectParentNode(node.getParent(), isChecked);
			}
		});
		arrowView.setVisibility(View.VISIBLE);
		// A leaf shows no arrow and the whole row toggles it; there are no descendants to cascade
		// to, so only the ancestors are updated.
		if (node.getChildren() == null || node.getChildren().size() == 0) {
			arrowView.setVisibility(View.INVISIBLE);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean isChecked = !node.isSelected();
					node.setSelected(isChecked);
					getTreeView().selectNode(node, isChecked, 0);
					selectParentNode(node.getParent(), isChecked);
				}
			});
		}

		// Example: an unselected parent whose grandchild is selected gets check_inactive, and one
		// with no selected descendant gets the plain check image.
		if (!node.isSelected()) {
			TreeNode selectedNode = findSelectedNode(node);
			if (selectedNode != null) {
				nodeSelector.setImageResource(R.drawable.check_inactive);
			} else {
				nodeSelector.setImageResource(R.drawable.check);
			}
		} else {
			switch (from) {
			case NPConstants.FROM_MUR:
				nodeSelector.setImageResource(R.drawable.check_active);
				break;
			case NPConstants.FROM_GROUP_MAP:
				nodeSelector.setImageResource(R.drawable.group_ic_checkbox_check);
				break;
			case NPConstants.FROM_CHASSE_MAP:
				nodeSelector.setImageResource(R.drawable.chasses_ic_checkbox_check);
				break;
			case NPConstants.FROM_MAP_LIVE:
				nodeSelector.setImageResource(R.drawable.live_ic_checkbox_check);
				break;
			default:
				nodeSelector.setImageResource(R.drawable.ic_amis_checkbox_check);
				break;
			}
		}
		switch (from) {
		case NPConstants.FROM_MUR:
			arrowView.setImageResource(R.drawable.mur_arrow_1);
			break;
		case NPConstants.FROM_GROUP_MAP:
			arrowView.setImageResource(R.drawable.group_carte_arrow_1);
			break;
		case NPConstants.FROM_CHASSE_MAP:
			arrowView.setImageResource(R.drawable.chasses_carte_arrow_1);
			break;
		case NPConstants.FROM_MAP_LIVE:
			arrowView.setImageResource(R.drawable.live_carte_arrow_1);
			break;
		default:
			arrowView.setImageResource(R.drawable.carte_arrow_1);
			break;
		}
		tvValue.setText(value.text);
		return view;
	}

	/**
	 * Returns the node itself if selected, otherwise the first selected descendant in depth-first
	 * child order, or null. Example: unselected root with children A (unselected, holding selected
	 * A1) and selected B returns A1, because A is searched before B.
	 */
	public TreeNode findSelectedNode(TreeNode node) {
		if (!node.isSelected()) {
			List<TreeNode> list = node.getChildren();
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				TreeNode treeNode = (TreeNode) iterator.next();
				TreeNode result = findSelectedNode(treeNode);
				if (result != null) {
					return result;
				}
			}
			return null;
		} else {
			return node;
		}
	}

	/**
	 * Walks from the given node up to the root; a null node ends the recursion.
	 */
	public void selectParentNode(TreeNode node, boolean isChecked) {
		if (node != null) {
			int sizeChild = node.getChildren().size();
			int checkedNode = 0;
			int unCheckedNode = 0;
			for (int i = 0; i < sizeChild; i++) {
				TreeNode nodeTemp = node.getChildren().get(i);
				if (nodeTemp.isSelected()) {
					checkedNode++;
				} else {
					unCheckedNode++;
				}
			}
			// When checking, a parent is selected only if all its children are. Example: 3
			// children with 2 selected gives checkedNode 2, not 3, so it is passed false with 1.
			if (isChecked) {
				if (checkedNode == sizeChild) {
					getTreeView().selectNode(node, true, 0);
				} else {
					getTreeView().selectNode(node, false, 1);
				}
				selectParentNode(node.getParent(), isChecked);
			} else {
				// When unchecking, every ancestor up to the root is revisited too. An ancestor that
				// still has a selected child gets 1.
				if (unCheckedNode == sizeChild) {
					getTreeView().selectNode(node, false, 0);
					selectParentNode(node.getParent(), isChecked);
				} else {
					getTreeView().selectNode(node, false, 1);
					selectParentNode(node.getParent(), isChecked);
				}
			}
		}
	}

	/**
	 * Applies the state to the node and then to all its descendants depth-first, always passing 0
	 * as the third argument.
	 */
	public void selectNode(TreeNode node, boolean isChecked) {
		getTreeView().selectNode(node, isChecked, 0);
		for (TreeNode n : node.getChildren()) {
			selectNode(n, isChecked);
		}
	}

	@Override
	public void toggle(boolean active) {
		switch (from) {
		case NPConstants.FROM_MUR:
			arrowView.setImageResource(active ? R.drawable.mur_arrow_2 : R.drawable.mur_arrow_1);
			break;
		case NPConstants.FROM_GROUP_MAP:
			arrowView.setImageResource(active ? R.drawable.group_carte_arrow_2 : R.drawable.group_carte_arrow_1);
			break;
		case NPConstants.FROM_CHASSE_MAP:
			arrowView.setImageResource(active ? R.drawable.chasses_carte_arrow_2 : R.drawable.chasses_carte_arrow_1);
			break;
		case NPConstants.FROM_MAP_LIVE:
			arrowView.setImageResource(active ? R.drawable.live_carte_arrow_2 : R.drawable.live_carte_arrow_1);
			break;
		default:
			arrowView.setImageResource(active ? R.drawable.carte_arrow_2 : R.drawable.carte_arrow_1);
			break;
		}
	}

	@Override
	public void toggleSelectionMode(boolean editModeEnabled, boolean isCheckParent) {
		nodeSelector.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
		if (isCheckParent && !mNode.isSelected()) {
			nodeSelector.setImageResource(R.drawable.check_inactive);
		} else {
			switch (from) {
			case NPConstants.FROM_MUR:
				nodeSelector.setImageResource(mNode.isSelected() ? R.drawable.check_active : R.drawable.check);
				break;
			case NPConstants.FROM_GROUP_MAP:
				nodeSelector.setImageResource(mNode.isSelected() ? R.drawable.group_ic_checkbox_check : R.drawable.check);
				break;
			case NPConstants.FROM_CHASSE_MAP:
				nodeSelector.setImageResource(mNode.isSelected() ? R.drawable.chasses_ic_checkbox_check : R.drawable.check);
				break;
			case NPConstants.FROM_MAP_LIVE:
				nodeSelector.setImageResource(mNode.isSelected() ? R.drawable.live_ic_checkbox_check : R.drawable.check);
				break;
			default:
				nodeSelector.setImageResource(mNode.isSelected() ? R.drawable.ic_amis_checkbox_check : R.drawable.check);
				break;
			}
		}
	}

	/**
	 * Data bound to one row: text is the label shown, and from picks the drawable set.
	 */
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
