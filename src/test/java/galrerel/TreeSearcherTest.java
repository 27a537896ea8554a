/*
 * Tests TreeSearcher on a tree whose two matching nodes lie at different depths, searching forward
 * and backward from null or from a found path.
 */
package galrerel;

import static org.junit.Assert.*;

import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class TreeSearcherTest {

	@Test
	public void findsMatchesInTopDownOrderFromEitherEnd() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("netapp");
		DefaultMutableTreeNode results = new DefaultMutableTreeNode("results");
		DefaultMutableTreeNode first = new DefaultMutableTreeNode("name = a");
		DefaultMutableTreeNode second = new DefaultMutableTreeNode("name = b");
		root.add(results);
		results.add(first);
		root.add(second);
		TreeSearcher searcher = new TreeSearcher(new DefaultTreeModel(root));
		// name matches only part of each node's text, so a pattern is found inside the text rather
		// than matched whole.
		Pattern name = Pattern.compile("name");
		// A null start searches from the top, and name = a, nested under results, comes before
		// name = b, which is shallower but later.
		TreePath firstPath = searcher.findNextPath(null, name);
		assertSame(first, firstPath.getLastPathComponent());
		TreePath secondPath = searcher.findNextPath(firstPath, name);
		assertSame(second, secondPath.getLastPathComponent());
		assertNull(searcher.findNextPath(secondPath, name));
		assertSame(second, searcher.findLastPath(null, name).getLastPathComponent());
		assertSame(first, searcher.findLastPath(secondPath, name).getLastPathComponent());
		assertNull(searcher.findLastPath(firstPath, name));
		// The root itself is searched, not only its descendants.
		assertSame(root, searcher.findNextPath(null, Pattern.compile("^net")).getLastPathComponent());
	}
}
