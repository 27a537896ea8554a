/*
 * Checks the explorer window with no host: the frame's tabs, menus and icons; loading listed,
 * opened, pasted and faulty ZapiDocs; the tree filter; the link from tree nodes and rule rows to
 * lines of the explore pane; and the rule table's popup menu. Each test gets a fresh view from
 * setUp and closes it in tearDown. Loading shows in the status line, so tests wait for it to start
 * with Loaded before reading the tree or tables. Swing state is read and written inside edt
 * lambdas.
 */
package galrerel;

import static galrerel.Gui.*;
import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import model.ZephyrDesc;
import model.ZephyrKeyword;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The API Explorer's jobs without a host: start, loading ZapiDocs, the tree, Explore and the rule
 * table.
 */
public class ExploreJobsTest {

	private View view;

	@Before
	public void setUp() throws Exception {
		view = start(false);
	}

	@After
	public void tearDown() throws Exception {
		close();
	}

	/**
	 * Index 2 of this list is a DFM doc, as one test checks.
	 */
	private ZapiDoc listed(int index) throws Exception {
		Vector<ZapiDoc> docs = get(view, "docList");
		return docs.get(index);
	}

	/**
	 * The selection runs later, so callers wait on the status or on view.zapiDoc afterwards.
	 */
	private void pick(Object doc) throws Exception {
		JComboBox<?> types = get(view, "types");
		SwingUtilities.invokeLater(() -> types.setSelectedItem(doc));
	}

	private String status() throws Exception {
		return edt(() -> view.getStatus().trim());
	}

	/**
	 * Reads a classpath resource whole: the \A delimiter matches only at the start, so next
	 * returns the full text.
	 */
	private static String resource(String name) {
		return new Scanner(ExploreJobsTest.class.getResourceAsStream("/" + name), "UTF-8").useDelimiter("\\A").next();
	}

	private JTree tree() throws Exception {
		return get(view, "tree");
	}

	private ZephyrDesc treeRoot() throws Exception {
		// The model's root is the ZephyrDesc of the loaded doc, or of the filtered tree after a
		// search.
		return edt(() -> (ZephyrDesc) tree().getModel().getRoot());
	}

	/**
	 * After a node or rule row is picked, this is that node's line.
	 */
	private String exploreSelection() throws Exception {
		JEditorPane explore = get(view, "explore");
		return edt(() -> explore.getSelectedText());
	}

	@Test
	public void startShowsTabsMenusAndImages() throws Exception {
		JFrame frame = get(view, "frame");
		assertEquals("NetApp GalreRel", frame.getTitle());
		JTabbedPane top = get(view, "topTabbedPane");
		assertEquals("Data ONTAP", top.getTitleAt(0));
		assertEquals("DataFabric Manager server", top.getTitleAt(1));
		assertEquals("Options", top.getTitleAt(2));
		JTabbedPane connections = get(view, "connectionTabs");
		assertEquals("API Explorer", connections.getTitleAt(0));
		JTabbedPane pane = get(view, "execExplDevPane");
		assertEquals("Execute Explore Develop", pane.getTitleAt(0) + " " + pane.getTitleAt(1) + " " + pane.getTitleAt(2));
		JTabbedPane develop = (JTabbedPane) pane.getComponentAt(2);
		assertEquals("Python", develop.getTitleAt(2));
		JMenuBar menus = frame.getJMenuBar();
		assertEquals("File", menus.getMenu(0).getText());
		assertEquals("Edit", menus.getMenu(1).getText());
		assertEquals("Options", menus.getMenu(2).getText());
		// Menu index 3 is not checked; index 4 carries the build text.
		assertEquals("Build 1.0", menus.getMenu(4).getText());
		java.util.Map<?, ImageIcon> icons = get(view, "imgMap");
		// One icon per keyword, ROOT included, each 16 pixels wide.
		assertEquals(ZephyrKeyword.values().length, icons.size());
		for (ImageIcon icon : icons.values())
			assertEquals(16, icon.getIconWidth());
		// No option dialog is open right after start.
		assertNull(shownPane());
	}

	@Test
	public void pickingAListedDocFillsTreeExploreAndStatus() throws Exception {
		pick(listed(0));
		waitFor(() -> view.getStatus().startsWith("Loaded"));
		// The counts come from the first listed doc, and its empty rule table shows it has no
		// faults.
		assertEquals("Loaded 9 api definitions and 3 typedefs", status());
		assertEquals("system", treeRoot().getChildren().get(0).getValue());
		JEditorPane explore = get(view, "explore");
		String text = resource(listed(0).getFileName());
		// The explore pane shows the file's text unchanged.
		waitFor(() -> explore.getText().equals(text));
		JTable rules = get(view, "ruleTable");
		assertEquals(0, rules.getRowCount());
	}

	@Test
	public void everyListedDocIsCleanAndLoads() throws Exception {
		// Covers the first three listed docs; clearing the status before the next pick keeps the
		// old Loaded from ending the wait.
		for (int i = 0; i < 3; i++) {
			pick(listed(i));
			waitFor(() -> view.getStatus().startsWith("Loaded"));
			JTable rules = get(view, "ruleTable");
			assertEquals(listed(i).getDocName(), 0, (int) edt(() -> rules.getRowCount()));
			call(view, "setStatus", "");
		}
		assertEquals(ConnectionType.DFM, listed(2).getConnType());
	}

	@Test
	public void openingAFileAsksForFileAndTypeAndCancelLoadsNothing() throws Exception {
		File file = File.createTempFile("doc", ".zapidoc");
		// Copies the DFM doc to a temp file so the open dialog gets a real path.
		Files.write(file.toPath(), resource("zapidocs/dfm-5.2.zapidoc").getBytes("UTF-8"));
		// The File menu's first item opens the file chooser.
		JMenuItem open = edt(() -> ((JFrame) get(view, "frame")).getJMenuBar().getMenu(0).getItem(0));
		SwingUtilities.invokeLater(open::doClick);
		waitFor(() -> chooser() != null);
		edt(() -> {
			chooser().setSelectedFile(file);
			chooser().approveSelection();
			return null;
		});
		waitFor(() -> shownPane() != null);
		JOptionPane typePane = shownPane();
		edt(() -> {
			// The type dialog takes the connection type, here DFM, which the loaded doc then
			// keeps.
			typePane.setInputValue(ConnectionType.DFM);
			typePane.setValue(JOptionPane.OK_OPTION);
			return null;
		});
		waitFor(() -> view.getStatus().startsWith("Loaded"));
		assertEquals("Loaded 5 api definitions and 2 typedefs", status());
		assertEquals(ConnectionType.DFM, view.zapiDoc.getConnType());

		pick(listed(0));
		waitFor(() -> view.zapiDoc == listed(0));
		// Picking the chooseDoc entry opens the chooser; cancelling leaves no doc and no tree
		// model, and a search after that still finds no root.
		pick(get(view, "chooseDoc"));
		waitFor(() -> chooser() != null);
		edt(() -> {
			chooser().cancelSelection();
			return null;
		});
		waitFor(() -> view.zapiDoc == null);
		assertNull(edt(() -> tree().getModel()));
		edt(() -> {
			((JTextComponent) get(view, "APISearchField")).setText("system");
			return null;
		});
		assertNull(treeRoot());
	}

	/**
	 * The showing window holding a JFileChooser, or null while none is open.
	 */
	private JFileChooser chooser() throws Exception {
		for (java.awt.Window window : java.awt.Window.getWindows())
			if (window.isShowing() && find(window, JFileChooser.class) != null)
				return find(window, JFileChooser.class);
		return null;
	}

	@Test
	public void filterKeepsMatchingApisAndABadExpressionKeepsTheLastFilter() throws Exception {
		pick(listed(0));
		waitFor(() -> view.getStatus().startsWith("Loaded"));
		JTextComponent search = get(view, "APISearchField");
		edt(() -> {
			// The pattern keeps one category holding exactly two apis, the iter start and end
			// ones.
			search.setText("iter-(start|end)");
			return null;
		});
		ZephyrDesc filtered = treeRoot();
		assertEquals(1, filtered.getChildren().size());
		assertEquals(2, filtered.getChildren().get(0).getChildren().size());
		edt(() -> {
			// Removing the last character leaves "iter-(start|end" with an unclosed group; the
			// tree keeps the last filter, the very same root object.
			search.getDocument().remove(search.getText().length() - 1, 1);
			return null;
		});
		assertSame(filtered, treeRoot());
	}

	@Test
	public void selectingANodeSelectsItsLineAndDescsHaveTooltips() throws Exception {
		pick(listed(0));
		waitFor(() -> view.getStatus().startsWith("Loaded"));
		JEditorPane explore = get(view, "explore");
		// Waiting for the text first matters, since selecting a node selects a line of it.
		waitFor(() -> explore.getText().length() > 100);
		ZephyrDesc system = treeRoot().getChildren().get(0);
		// The first category's second child is the api system-get-version, whose first child is
		// the desc.
		ZephyrDesc api = system.getChildren().get(1);
		ZephyrDesc desc = api.getChildren().get(0);
		edt(() -> {
			tree().setSelectionPath(new TreePath(new Object[] { treeRoot(), system, api }));
			return null;
		});
		// The selection runs from the line's indent through its newline.
		assertEquals("    api system-get-version\n", exploreSelection());
		edt(() -> {
			tree().setSelectionPath(new TreePath(treeRoot()));
			return null;
		});
		// The root selects the doc's first line, a comment.
		assertEquals("# Data ONTAP APIs of a storage system in 7-Mode, ONTAPI 1.20\n", exploreSelection());
		String tip = edt(() -> ((javax.swing.JComponent) tree().getCellRenderer().getTreeCellRendererComponent(tree(), desc,
				false, false, true, 0, false)).getToolTipText());
		assertTrue(tip.contains("Returns the Data ONTAP release of the storage system."));
	}

	@Test
	public void ruleTableListsFaultsByLineSelectsLinesAndItsMenuWorks() throws Exception {
		String faulty = "category c\n  api a\n    input x\n  api a\n    desc d\n    input y\n      type nothing\n  wrong line\n";
		File file = File.createTempFile("faulty", ".zapidoc");
		Files.write(file.toPath(), faulty.getBytes("UTF-8"));
		call(view, "openZapiDoc", new ZapiDoc("faulty", file.getPath(), ConnectionType.FILER, null));
		JTable rules = get(view, "ruleTable");
		assertEquals(5, rules.getRowCount());
		assertEquals("2 3 4 7 8", edt(() -> {
			StringBuilder lines = new StringBuilder();
			for (int row = 0; row < rules.getRowCount(); row++)
				lines.append(rules.getValueAt(row, 0)).append(row < 4 ? " " : "");
			return lines.toString();
		}));
		waitFor(() -> ((JEditorPane) get(view, "explore")).getText().equals(faulty));
		JTabbedPane pane = get(view, "execExplDevPane");
		edt(() -> {
			pane.setSelectedIndex(1);
			rules.setRowSelectionInterval(2, 2);
			return null;
		});
		assertEquals("  api a\n", exploreSelection());

		// The copied text is tab-separated: line, type, message.
		clickMenu(rules, "Copy errors to clipboard");
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(copied, copied.startsWith("Line\tType\tError"));
		assertTrue(copied, copied.contains("3\tERROR\tmissing type of x"));
		assertTrue(copied, copied.contains("8\tERROR\tunknown keyword wrong"));
		clickMenu(rules, "Hide this type of error");
		assertEquals(1, (int) edt(() -> rules.getRowCount()));
		edt(() -> {
			rules.setRowSelectionInterval(0, 0);
			return null;
		});
		clickMenu(rules, "Show all error types");
		assertEquals(5, (int) edt(() -> rules.getRowCount()));
	}

	/**
	 * Opens the table's popup with a right-button press at (5, 5) flagged as a popup trigger, then
	 * clicks the item with the given text; a row is selected first if none is.
	 */
	private void clickMenu(JTable rules, String text) throws Exception {
		edt(() -> {
			if (rules.getSelectedRow() < 0)
				rules.setRowSelectionInterval(0, 0);
			rules.dispatchEvent(new MouseEvent(rules, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		JMenuItem item = edt(() -> {
			for (java.awt.Window window : java.awt.Window.getWindows()) {
				// Looks through every window for the popup that is showing.
				JPopupMenu popup = find(window, JPopupMenu.class);
				if (popup != null && popup.isShowing())
					for (java.awt.Component c : popup.getComponents())
						if (((JMenuItem) c).getText().equals(text))
							return (JMenuItem) c;
			}
			return null;
		});
		edt(() -> {
			item.doClick();
			return null;
		});
	}

	@Test
	public void pastingAZapiDocBuildsTheTree() throws Exception {
		// The pasted text has two apis and no typedef; the status then prints null as the typedef
		// count.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
				new StringSelection("category pasted\n  api one\n    desc d\n  api two\n    desc d\n"), null);
		call(view, "loadZapiDocFromBuffer");
		ZephyrDesc category = treeRoot().getChildren().get(0);
		assertEquals("pasted", category.getValue());
		edt(() -> {
			// Selecting api two selects its line in the pasted text.
			tree().setSelectionPath(new TreePath(new Object[] { treeRoot(), category, category.getChildren().get(1) }));
			return null;
		});
		assertEquals("  api two\n", exploreSelection());
		assertEquals("Loaded 2 api definitions and null typedefs", status());
	}
}
