/*
 * Starts the main window through Gui.start, which clears stored settings first, and tests request
 * and client-program generation, the options tab, the preferences dialog with the copy-all-jobs
 * menu item, and the update check against the host from stubs/. View's private fields and methods
 * are reached by name through Gui's reflection helpers and run on the Swing thread. Anything that
 * opens a modal message is started with invokeLater, and its text is then read and closed by
 * dismiss.
 */
package galrerel;

import static galrerel.Gui.*;
import static galrerel.preferences.PreferenceConstant.*;
import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import model.ZephyrDesc;
import model.ZephyrKeyword;

import org.junit.After;
import org.junit.Test;

import galrerel.Gui.StandIn;
import galrerel.preferences.ZapiPreferences;

/**
 * Code generation, the settings, the menu jobs and the update check.
 */
public class GenerateAndOptionsJobsTest {

	private View view;

	@After
	public void tearDown() throws Exception {
		// Disposes every window, so a dialog left open by a failed assertion does not carry into
		// the next test.
		close();
	}

	/**
	 * Generates every API node under View's private root whose value equals api, so with several
	 * matches the last one wins and with none nothing is generated; then returns the request text.
	 */
	private String generate(String api) throws Exception {
		return edt(() -> {
			ZephyrDesc root = get(view, "root");
			for (ZephyrDesc node : root.findAll(ZephyrKeyword.API))
				if (node.getValue().equals(api))
					view.generate(node, root);
			return view.getInput();
		});
	}

	private String develop(String editor) throws Exception {
		return edt(() -> ((JEditorPane) get(view, editor)).getText());
	}

	@Test
	public void generateWritesTheRequestAndJavaPerlAndPythonPrograms() throws Exception {
		// The connection fields set below supply host, user, protocol and tunnel target to every
		// generated request and program.
		view = start(false);
		Vector<ZapiDoc> docs = get(view, "docList");
		call(view, "openZapiDoc", docs.get(1));
		ConnectionPanel filer = view.filerTabPanel;
		edt(() -> {
			((JComboBox<?>) get(filer, "protocolComboBox")).setSelectedItem("HTTPS");
			((JTextComponent) get(filer, "host")).setText("filer1");
			((JTextComponent) get(filer, "user")).setText("admin");
			((JTextComponent) get(filer, "vfiler")).setText("vs1");
			return null;
		});
		// Default settings keep comments and leave optional inputs out, so the request has the XML
		// comment before query but neither max-records nor is-online.
		String xml = generate("volume-modify-iter");
		assertTrue(xml, xml.contains("<netapp xmlns=\"http://www.netapp.com/filer/admin\" vserver=\"vs1\" version=\"1.21\">"));
		assertTrue(xml, xml.contains("<!--The volumes to change.-->\n    <query>\n      <volume-attributes>\n        <name></name>"));
		assertFalse(xml, xml.contains("max-records") || xml.contains("is-online"));
		String java = develop("developJava");
		// Version 1.21 reaches NaServer as major 1 and minor 21, and HTTPS also sets port 443.
		assertTrue(java, java.contains("new NaServer(\"filer1\", 1 , 21);"));
		assertTrue(java, java.contains("s.setTransportType(NaServer.TRANSPORT_TYPE_HTTPS);\n\t\t\ts.setPort(443);"));
		assertTrue(java, java.contains("s.setAdminUser(\"admin\", \"<password>\");\n\t\t\ts.setVserverTunneling(\"vs1\");"));
		assertTrue(java, java.contains("xi1.addNewChild(\"vserver\",\"<vserver>\");"));
		String perl = develop("developPerl");
		assertTrue(perl, perl.contains("my $server = 'filer1';\nmy $user = 'admin';"));
		assertTrue(perl, perl.contains("$xi->child_add($xi1);"));
		String python = develop("developPython");
		assertTrue(python, python.contains("xi = NaElement('query')\napi.child_add(xi)\n\nxi1 = NaElement('volume-attributes')\nxi.child_add(xi1)"));

		// The next start clears these again, and generating picks them up without reopening the
		// document.
		ZapiPreferences.putBoolean(ENABLE_COMMENTS, false);
		ZapiPreferences.putBoolean(ENABLE_OPTIONALS, true);
		xml = generate("volume-modify-iter");
		assertTrue(xml, xml.contains("<max-records>1024</max-records>") && xml.contains("<is-online>true</is-online>"));
		assertFalse(xml.contains("<!--"));
		JTextComponent input = get(view, "input");
		// Counts only highlights drawn with Swing's default painter; three are expected after this
		// generation.
		int highlighted = 0;
		for (Highlighter.Highlight highlight : input.getHighlighter().getHighlights())
			if (highlight.getPainter() == DefaultHighlighter.DefaultPainter)
				highlighted++;
		assertEquals(3, highlighted);

		// The filer fields keep vs1 across documents, and docs.get(0), at version 1.20, tunnels
		// with a vfiler attribute and setVfilerTunneling instead.
		call(view, "openZapiDoc", docs.get(0));
		assertTrue(generate("system-get-version").contains("vfiler=\"vs1\" version=\"1.20\""));
		assertTrue(develop("developJava").contains("s.setVfilerTunneling(\"vs1\");"));
		assertTrue(develop("developPerl").contains("$s->set_vfiler($vfiler);"));
		// Built on docs.get(1)'s file with a version ending in _Vserver, this still yields the
		// vserver attribute and version 1.21.
		call(view, "openZapiDoc", new ZapiDoc("Vserver", docs.get(1).getFileName(), ConnectionType.FILER, new String[] { "1.21_Vserver" }));
		assertTrue(generate("volume-modify-iter").contains("vserver=\"vs1\" version=\"1.21\""));
	}

	@Test
	public void optionsTabSavesOnlyValidNumbersAndRestoresDefaults() throws Exception {
		view = start(false);
		JTextField fetchSize = get(view, "fetchSizeField");
		JTextField jobSize = get(view, "jobSizeField");
		JCheckBox comments = get(view, "commentsCheck");
		edt(() -> {
			fetchSize.setText("-1");
			comments.setSelected(false);
			return null;
		});
		// Started with later: call waits through invokeAndWait, which would not return while the
		// modal message is open, so dismiss could never close it.
		later(view, "storePreferencesSettings");
		assertEquals("Iterator fetch size must be an integer", dismiss());
		edt(() -> {
			fetchSize.setText("0");
			jobSize.setText("0");
			return null;
		});
		later(view, "storePreferencesSettings");
		// So -1 is refused as a fetch size but 0 is accepted, while 0 is refused as a job history
		// size; the failed store left comments true.
		assertEquals("Job history size must be a positive integer.", dismiss());
		assertTrue(ZapiPreferences.getBoolean(ENABLE_COMMENTS));
		edt(() -> {
			jobSize.setText("7");
			return null;
		});
		assertEquals(0, (int) call(view, "storePreferencesSettings"));
		assertEquals(0, ZapiPreferences.getInt(ITERATOR_FETCH_SIZE));
		assertEquals(7, ZapiPreferences.getInt(HISTORY_SIZE));
		assertFalse(ZapiPreferences.getBoolean(ENABLE_COMMENTS));

		// Restoring refills both sizes with 20 and also saves the defaults, so comments is true
		// again.
		call(view, "restoreDefaultsSettings");
		assertEquals("20", fetchSize.getText());
		assertEquals("20", jobSize.getText());
		assertTrue(comments.isSelected());
		assertTrue(ZapiPreferences.getBoolean(ENABLE_COMMENTS));
	}

	private OptionsDialog openPreferences() throws Exception {
		// The first item of the frame's third menu; the click goes through invokeLater because it
		// opens a modal dialog, which is then found among the showing windows.
		JMenuItem preferences = edt(() -> ((JFrame) get(view, "frame")).getJMenuBar().getMenu(2).getItem(0));
		SwingUtilities.invokeLater(preferences::doClick);
		waitFor(() -> {
			for (java.awt.Window window : java.awt.Window.getWindows())
				if (window instanceof OptionsDialog && window.isShowing())
					return true;
			return false;
		});
		for (java.awt.Window window : java.awt.Window.getWindows())
			if (window instanceof OptionsDialog && window.isShowing())
				return (OptionsDialog) window;
		return null;
	}

	@Test
	public void preferencesDialogStoresValidSettingsAppliesThemAndCopiesJobs() throws Exception {
		view = start(false);
		ConnectionInfo info = new ConnectionInfo("h", "HTTP", 80, "u", "p", ConnectionType.FILER, null);
		for (int i = 1; i <= 3; i++) {
			Job job = new Job(info, "<in" + i + "/>", null, "t" + i, "d", "in" + i);
			job.setOutput("<out/>");
			call(view, "storeJob", job);
		}

		OptionsDialog dialog = openPreferences();
		java.util.Map<?, JCheckBox> checks = get(dialog, "checks");
		JTextField fetchSize = get(dialog, "fetchSizeField");
		JTextField jobSize = get(dialog, "jobSizeField");
		edt(() -> {
			checks.get(ENABLE_RULE_ENGINE).setSelected(false);
			fetchSize.setText("x");
			jobSize.setText("1");
			return null;
		});
		// Through invokeLater because the bad fetch size opens a modal message; the dialog then
		// stays open and even the cleared rule-engine box is not saved.
		SwingUtilities.invokeLater(dialog.getRootPane().getDefaultButton()::doClick);
		assertEquals("Iterator fetch size must be an integer", dismiss());
		assertTrue(dialog.isShowing());
		assertTrue(ZapiPreferences.getBoolean(ENABLE_RULE_ENGINE));
		edt(() -> {
			fetchSize.setText("5");
			dialog.getRootPane().getDefaultButton().doClick();
			return null;
		});
		// The test expects turning the rule engine off to leave the explore pane with no bottom
		// component.
		waitFor(() -> !dialog.isShowing() && ((JSplitPane) get(view, "explorePane")).getBottomComponent() == null);
		assertEquals(5, ZapiPreferences.getInt(ITERATOR_FETCH_SIZE));
		// History size 1 cut the three stored jobs to one and was copied into the options tab's
		// job size field.
		assertEquals(1, ((Vector<?>) get(view, "jobHistory")).size());
		assertEquals("1", ((JTextField) get(view, "jobSizeField")).getText());
		call(view, "storePreferencesSettings");
		assertEquals(1, ZapiPreferences.getInt(HISTORY_SIZE));

		JMenuItem copyAllJobs = edt(() -> ((JFrame) get(view, "frame")).getJMenuBar().getMenu(1).getItem(0));
		edt(() -> {
			copyAllJobs.doClick();
			return null;
		});
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		// Text starting with t3 shows the job kept after the cut is the last one stored.
		assertTrue(copied, copied.startsWith("/*********************************\nt3\nHost: h\nPort: 80\nUsername: u\n\n<in3/>"));
	}

	@Test
	public void updateCheckAnnouncesOnlyANewerVersion() throws Exception {
		// These settings follow the host's own http=0, so http=8080 wins; both hosts use that
		// port, so the first is stopped before the second starts.
		StandIn newer = new StandIn("http=8080", "latest=1.10");
		try {
			view = start(true);
			assertTrue(dismiss().startsWith("A newer version of GalreRel is available: 1.10"));
			// The logged query needs a 36-character site id of hex digits and dashes and a launch
			// count of 1.
			assertTrue(newer.log.toString(), newer.log.toString().matches("(?s)update check: site=[0-9a-f-]{36}&launches=1\n.*"));
		} finally {
			newer.stop();
			close();
		}
		StandIn same = new StandIn("http=8080", "latest=1.0");
		try {
			view = start(true);
			// Waits for the logged update request, then gives any announcement half a second to
			// appear before checking that none shows.
			waitFor(() -> same.log.length() > 0);
			Thread.sleep(500);
			assertNull(shownPane());
		} finally {
			same.stop();
		}
	}
}
