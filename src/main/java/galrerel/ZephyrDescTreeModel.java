/*
 * Adapts a ZephyrDesc tree to Swing's TreeModel by reading each node's child list directly.
 * Listeners are not kept and edits are ignored, so a changed tree has to be shown through a new
 * model.
 */
package galrerel;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import model.ZephyrDesc;

/**
 * Shows a ZapiDoc's nodes as they are: every tree node is a ZephyrDesc. The model never changes.
 */
public class ZephyrDescTreeModel implements TreeModel {

	private final ZephyrDesc root;

	public ZephyrDescTreeModel(ZephyrDesc root) {
		this.root = root;
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((ZephyrDesc) parent).getChildren().get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((ZephyrDesc) parent).getChildren().size();
	}

	@Override
	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// indexOf uses ZephyrDesc.equals, so a node equal by keyword, value and line number is
		// found. It returns -1 when the child is absent.
		return ((ZephyrDesc) parent).getChildren().indexOf(child);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {}

	@Override
	public void addTreeModelListener(TreeModelListener l) {}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {}
}
