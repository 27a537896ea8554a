package galrerel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Finds nodes whose text a pattern finds, in top-down order of the tree.
 */
public class TreeSearcher {

	private final List<TreePath> paths = new ArrayList<TreePath>();

	public TreeSearcher(TreeModel model) {
		if (model.getRoot() != null)
			collect(model, new TreePath(model.getRoot()));
	}

	private void collect(TreeModel model, TreePath path) {
		paths.add(path);
		Object node = path.getLastPathComponent();
		for (int i = 0; i < model.getChildCount(node); i++)
			collect(model, path.pathByAddingChild(model.getChild(node, i)));
	}

	/**
	 * The first match after start, or from the top when start is null; null when none is left.
	 */
	public TreePath findNextPath(TreePath start, Pattern pattern) {
		for (int i = paths.indexOf(start) + 1; i < paths.size(); i++)
			if (matches(i, pattern))
				return paths.get(i);
		return null;
	}

	/**
	 * The last match before start, or from the bottom when start is null; null when none is left.
	 */
	public TreePath findLastPath(TreePath start, Pattern pattern) {
		int from = start == null ? paths.size() : paths.indexOf(start);
		for (int i = from - 1; i >= 0; i--)
			if (matches(i, pattern))
				return paths.get(i);
		return null;
	}

	private boolean matches(int index, Pattern pattern) {
		return pattern.matcher(String.valueOf(paths.get(index).getLastPathComponent())).find();
	}
}
