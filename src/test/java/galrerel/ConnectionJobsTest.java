/*
 * Drives the whole window against three StandIn hosts, one per mode, started once for the class,
 * with a fresh view per test. Each test connects through a connection panel, which adds a tab,
 * then executes requests or switches tabs and checks the status line, output, trees and dialog
 * texts. Swing reads and writes are wrapped in edt lambdas, and results are awaited with waitFor
 * polling a condition. Preferences set in a test, such as history size or fetch size, act on the
 * calls that follow within it.
 */
package galrerel;

import static galrerel.Gui.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import galrerel.Gui.StandIn;
import galrerel.preferences.PreferenceConstant;
import galrerel.preferences.ZapiPreferences;

/**
 * Connecting, executing and the connection tabs, against the stand-in host of stubs/.
 */
public class ConnectionJobsTest {

	/**
	 * Their http and https fields are the ports that the tests connect to.
	 */
	private static StandIn sevenMode, cluster, vserver;
	/**
	 * Made anew by setUp for each test and closed by tearDown.
	 */
	private View view;

	@BeforeClass
	public static void startHosts() throws Exception {
		// The key=value arguments set each host's mode and version; sevenMode's records=5 is what
		// the iterator test pages through.
		sevenMode = new StandIn("mode=7mode", "ontapi=1.20", "records=5");
		// dfm-version=6.0.1 is what the error test relies on, where no ZapiDoc matches version
		// 6.0.
		cluster = new StandIn("mode=cluster", "ontapi=1.21", "dfm-version=6.0.1");
		vserver = new StandIn("mode=vserver", "ontapi=1.21", "name=vs1");
	}

	@AfterClass
	public static void stopHosts() throws Exception {
		sevenMode.stop();
		cluster.stop();
		vserver.stop();
	}

	@Before
	public void setUp() throws Exception {
		// A fresh view per test keeps tabs, history and input of one test from reaching the next.
		view = start(false);
	}

	@After
	public void tearDown() throws Exception {
		close();
	}

	/**
	 * Sets all five fields of the panel and presses connect through later; callers that expect a
	 * failure follow with dismiss, which answers the dialog's text.
	 */
	private void fill(ConnectionPanel panel, String host, String transport, String port, String user, String password) throws Exception {
		edt(() -> {
			((JComboBox<?>) get(panel, "protocolComboBox")).setSelectedItem(transport);
			((JTextComponent) get(panel, "host")).setText(host);
			((JTextComponent) get(panel, "portField")).setText(port);
			((JTextComponent) get(panel, "user")).setText(user);
			((JTextComponent) get(panel, "password")).setText(password);
			// Returning null lets edt carry writes as well as reads.
			return null;
		});
		later(panel, "connect");
	}

	/** Connects and waits for the new tab; answers the connection line. */
	private String connect(ConnectionPanel panel, String transport, int port) throws Exception {
		// The tab count before connecting tells when exactly one new tab has come.
		JTabbedPane tabs = get(view, "connectionTabs");
		int count = edt(() -> tabs.getTabCount());
		fill(panel, "localhost", transport, Integer.toString(port), "root", "netapp");
		// Both must hold: one tab more than before and a status starting with Connected.
		waitFor(() -> tabs.getTabCount() == count + 1 && view.getConnectionStatus().startsWith("Connected"));
		return edt(() -> view.getConnectionStatus());
	}

	private void selectTab(int index) throws Exception {
		JTabbedPane tabs = get(view, "connectionTabs");
		edt(() -> {
			tabs.setSelectedIndex(index);
			return null;
		});
	}

	private String tabTitle() throws Exception {
		JTabbedPane tabs = get(view, "connectionTabs");
		return edt(() -> tabs.getTitleAt(tabs.getSelectedIndex()));
	}

	private String docName() throws Exception {
		return edt(() -> view.zapiDoc.getDocName());
	}

	/**
	 * Wraps the request in a netapp element of version 1.20 with the hosts' namespace, clicks
	 * Execute and waits for a status of digits then " ms", such as "37 ms", before reading the
	 * output.
	 */
	private String execute(String api) throws Exception {
		call(view, "setInput", "<netapp xmlns=\"http://www.netapp.com/filer/admin\" version=\"1.20\">" + api + "</netapp>");
		// Clearing first keeps the time of an earlier run from ending the wait at once.
		call(view, "setStatus", "");
		JButton execute = get(view, "execute");
		// The click runs through invokeLater so the wait below can poll while it runs.
		SwingUtilities.invokeLater(execute::doClick);
		waitFor(() -> view.getStatus().trim().matches("\\d+ ms"));
		return edt(() -> view.getOutput());
	}

	private TreeModel outputTree() throws Exception {
		JTree tree = get(view, "outputTree");
		return edt(() -> tree.getModel());
	}

	@Test
	public void connectsToStorageSystemsInEveryModeOverHttpAndHttps() throws Exception {
		// The first tab's title is the name the host reports, while the cluster host's tab below
		// is titled localhost.
		assertEquals(String.format("Connected to stand-in (root@localhost:%d (HTTP)) . FAS-STANDIN. [NetApp Release 8.1 7-Mode / 1.20_7_Mode]",
				sevenMode.http), connect(view.filerTabPanel, "HTTP", sevenMode.http));
		assertEquals("stand-in", tabTitle());
		assertEquals("Data ONTAP 1.20 7-Mode", docName());

		// The https port of the cluster host is used with HTTPS.
		assertTrue(connect(view.filerTabPanel, "HTTPS", cluster.https).endsWith("[NetApp Release 8.1 Cluster-Mode / 1.21_Cluster_Mode]"));
		assertEquals("localhost", tabTitle());
		assertEquals("Data ONTAP 1.21 Cluster-Mode", docName());

		// The vserver host gets the same doc as the cluster host.
		assertTrue(connect(view.filerTabPanel, "HTTP", vserver.http).endsWith("/ 1.21_Vserver]"));
		assertEquals("Data ONTAP 1.21 Cluster-Mode", docName());
	}

	@Test
	public void connectsToADataFabricManagerServer() throws Exception {
		// The DFM panel connects over HTTPS to the sevenMode host and loads the DFM doc.
		assertEquals(String.format("Connected to stand-in (root@localhost:%d (HTTPS)). [5.2.0]", sevenMode.https),
				connect(view.dfmTabPanel, "HTTPS", sevenMode.https));
		assertEquals("stand-in", tabTitle());
		assertEquals("DataFabric Manager server 5.2", docName());
	}

	@Test
	public void connectionErrorsAreReported() throws Exception {
		String port = Integer.toString(sevenMode.http);
		// Each fill spoils one field only: a blank host, a port with a letter, an empty user name,
		// a wrong password.
		fill(view.filerTabPanel, " ", "HTTP", port, "root", "netapp");
		assertEquals("You must specify a host.", dismiss());
		fill(view.filerTabPanel, "localhost", "HTTP", "80a", "root", "netapp");
		assertEquals("Invalid port specified.", dismiss());
		fill(view.filerTabPanel, "localhost", "HTTP", port, "", "netapp");
		assertEquals("You must provide a username.", dismiss());
		fill(view.filerTabPanel, "localhost", "HTTP", port, "root", "wrong");
		assertEquals("Error connecting:\nInvalid username or password", dismiss());
		// A port taken from a socket opened and closed at once has nothing listening, so
		// connecting is refused.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		fill(view.filerTabPanel, "localhost", "HTTP", Integer.toString(closed), "root", "netapp");
		assertTrue(dismiss().startsWith("Error connecting:\nConnection refused"));

		// The cluster host reports DFM version 6.0.1, and no listed doc matches 6.0, so a dialog
		// asks for a ZapiDoc.
		connect(view.dfmTabPanel, "HTTP", cluster.http);
		assertEquals("No matching ZapiDoc for DFM version 6.0.\nPlease select a ZapiDoc manually.", dismiss());
	}

	@Test
	public void executeShowsTheReplyItsTreeHeaderAndTimeAndRefusesBadInput() throws Exception {
		connect(view.filerTabPanel, "HTTP", sevenMode.http);
		// The formatted reply indents children by four spaces and uses double quotes.
		String output = execute("<volume-create><volume>vol1</volume></volume-create>");
		assertTrue(output, output.contains("<results status=\"passed\">\n    <volume>vol1</volume>"));
		assertEquals("netapp", outputTree().getRoot().toString());
		assertTrue(((String) edt(() -> view.getHttpOutput())).startsWith("HTTP/1.1 200 OK\n"));

		// With formatting off the reply stays on one line with single quotes.
		ZapiPreferences.putBoolean(PreferenceConstant.FORMAT_OUTPUT, false);
		assertTrue(execute("<volume-create><volume>vol1</volume></volume-create>").contains("<results status='passed'><volume>"));
		assertEquals("netapp", outputTree().getRoot().toString());
		// A CDATA holding the text "</netapp>"; after moving back and forward from it the output
		// tree has no model.
		execute("<volume-create><comment><![CDATA[</netapp>]]></comment></volume-create>");
		JButton back = get(view, "lastJob");
		JButton forward = get(view, "nextJob");
		edt(() -> {
			back.doClick();
			forward.doClick();
			return null;
		});
		assertNull(outputTree());
		// With no ZapiDoc open, executing still works.
		call(view, "openZapiDoc", (Object) null);
		assertTrue(execute("<system-get-version/>").contains("<is-clustered>false"));

		call(view, "setInput", " \n");
		// executeJob runs through later so dismiss can answer the dialog that blank or not
		// well-formed input raises.
		later(view, "executeJob");
		assertEquals("You must provide XML input.", dismiss());
		call(view, "setInput", "<netapp><api></netapp>");
		later(view, "executeJob");
		assertEquals("The XML input is not well-formed", dismiss());
	}

	@Test
	public void iteratorComprehensionRunsNextUntilNoRecordsThenEnd() throws Exception {
		// A fetch size of 2 over the host's 5 records makes the run page in several next calls.
		ZapiPreferences.putInt(PreferenceConstant.ITERATOR_FETCH_SIZE, 2);
		connect(view.filerTabPanel, "HTTP", sevenMode.http);
		String output = execute("<volume-list-info-iter-start/>");
		// 6 replies fit a run of start, next calls bringing 2, 2, 1 and 0 records, then end; the
		// output tree shows one child per reply.
		assertEquals(6, output.split("<netapp ").length - 1);
		assertTrue(output.contains("<name>volume5</name>"));
		assertEquals(6, outputTree().getChildCount(outputTree().getRoot()));

		// With iterators off the start call is sent alone and one reply comes back.
		ZapiPreferences.putBoolean(PreferenceConstant.ENABLE_ITERATORS, false);
		assertEquals(1, execute("<volume-list-info-iter-start/>").split("<netapp ").length - 1);
	}

	@Test
	public void jobHistoryMovesBetweenJobsAndKeepsToItsLimit() throws Exception {
		// With room for 2, the third execute drops a1, so index 0 holds a2.
		ZapiPreferences.putInt(PreferenceConstant.HISTORY_SIZE, 2);
		connect(view.filerTabPanel, "HTTP", sevenMode.http);
		execute("<a1/>");
		execute("<a2/>");
		execute("<a3/>");
		Vector<Job> history = get(view, "jobHistory");
		assertEquals(2, history.size());
		assertEquals("a2", history.get(0).getApi());
		JButton back = get(view, "lastJob");
		JButton forward = get(view, "nextJob");
		edt(() -> {
			back.doClick();
			return null;
		});
		assertTrue(view.getInput().contains("<a2/>"));
		assertTrue(view.getOutput().contains("<results status=\"passed\"/>"));
		// Going back from a3 reaches a2, the oldest job kept, so back is disabled.
		assertFalse(back.isEnabled());
		edt(() -> {
			forward.doClick();
			return null;
		});
		assertTrue(view.getInput().contains("<a3/>"));
	}

	@Test
	public void jobListStaysUsableWithTheHistoryUnlimited() throws Exception {
		// With the history unlimited, switching away from the tab and back must leave the job list
		// enabled.
		ZapiPreferences.putBoolean(PreferenceConstant.HISTORY_LIMITED, false);
		connect(view.filerTabPanel, "HTTP", sevenMode.http);
		execute("<a1/>");
		selectTab(0);
		selectTab(1);
		assertTrue(((JComboBox<?>) get(view, "jobList")).isEnabled());
	}

	@Test
	public void eachTabExecutesOnItsOwnHostAlsoAfterAFailedAttempt() throws Exception {
		connect(view.filerTabPanel, "HTTP", sevenMode.http);
		// Each failed attempt aims at the other host; the tab's own host must stay in place, so
		// tab 2 runs on the cluster host and tab 1 on sevenMode.
		fill(view.filerTabPanel, "localhost", "HTTP", Integer.toString(cluster.http), "root", "wrong");
		dismiss();
		connect(view.filerTabPanel, "HTTP", cluster.http);
		fill(view.filerTabPanel, "localhost", "HTTP", Integer.toString(sevenMode.http), "root", "wrong");
		dismiss();
		// The tab made last is selected, so this request goes to the cluster host.
		assertTrue(execute("<system-get-version/>").contains("<is-clustered>true"));
		selectTab(1);
		assertTrue(execute("<system-get-version/>").contains("<is-clustered>false"));
	}

	@Test
	public void outputTreeSearchFindsNextAndPreviousMatches() throws Exception {
		connect(view.filerTabPanel, "HTTP", sevenMode.http);
		execute("<volume-create><name>first</name><other>o</other><name>second</name></volume-create>");
		JTree tree = get(view, "outputTree");
		// A null path starts the search from the top; passing the selection moves to the next
		// match, and findLastNode at the first match stays there.
		call(view, "findNextNode", null, "name");
		assertEquals("name = first", edt(() -> tree.getLastSelectedPathComponent().toString()));
		call(view, "findNextNode", edt(() -> tree.getSelectionPath()), "name");
		assertEquals("name = second", edt(() -> tree.getLastSelectedPathComponent().toString()));
		call(view, "findLastNode", edt(() -> tree.getSelectionPath()), "name");
		assertEquals("name = first", edt(() -> tree.getLastSelectedPathComponent().toString()));
		call(view, "findLastNode", edt(() -> tree.getSelectionPath()), "name");
		assertEquals("name = first", edt(() -> tree.getLastSelectedPathComponent().toString()));
		// "name(" is no valid regular expression; later lets dismiss answer the dialog it raises.
		later(view, "findNextNode", null, "name(");
		assertEquals("Invalid regular expression for search.", dismiss());
	}

	@Test
	public void switchingTabsRestoresEachTabAndClosingOneRemovesIt() throws Exception {
		// Tab 1 keeps its input, doc, status, history and tree selection while tab 2 is shown;
		// closing tab 2 selects tab 1 and brings its input back.
		connect(view.filerTabPanel, "HTTP", sevenMode.http);
		execute("<first-tab/>");
		JTree tree = get(view, "tree");
		edt(() -> {
			tree.expandRow(0);
			tree.setSelectionRow(2);
			return null;
		});
		Object selected = edt(() -> tree.getLastSelectedPathComponent());
		connect(view.filerTabPanel, "HTTPS", cluster.https);
		call(view, "setInput", "second tab");
		JTabbedPane tabs = get(view, "connectionTabs");
		selectTab(1);
		assertTrue(view.getInput().contains("<first-tab/>"));
		assertEquals("Data ONTAP 1.20 7-Mode", docName());
		assertTrue(view.getConnectionStatus().startsWith("Connected to stand-in"));
		assertEquals(1, ((Vector<?>) get(view, "jobHistory")).size());
		assertEquals(selected, edt(() -> tree.getLastSelectedPathComponent()));
		assertTrue(edt(() -> tree.getRowForPath(tree.getSelectionPath()) == 2));
		selectTab(2);
		assertEquals("second tab", view.getInput());
		assertEquals("Data ONTAP 1.21 Cluster-Mode", docName());

		// The close button sits in the tab's own component panel, found by its type.
		JButton closeButton = find((JPanel) tabs.getTabComponentAt(2), JButton.class);
		edt(() -> {
			closeButton.doClick();
			return null;
		});
		assertEquals(2, tabs.getTabCount());
		assertEquals(1, tabs.getSelectedIndex());
		assertTrue(view.getInput().contains("<first-tab/>"));
	}
}
