/*
 * Builds and runs the main Swing window of an API test tool, with connection panels for filer and
 * dfm hosts, a searchable tree of API definitions, and Execute, Explore and Develop tabs. A
 * ZapiDoc is chosen from the combo box (listed in /config.ini), from a file or from the clipboard.
 * ZephyrDocReader parses it into a ZephyrDesc tree, which feeds the API tree, the rule table and
 * the four code generators, while the raw text fills the Explore view. Each connection adds a
 * closable tab, but all tabs share one set of widgets, and saveState and loadTabState swap
 * ConnectionTabState snapshots in and out on every tab change. Execute checks the XML, records a
 * Job in a bounded history and hands it to ExecuteJob, and jobComplete refreshes the display when
 * a job finishes.
 */
package galrerel;

import static model.ZephyrKeyword.*;
import static galrerel.preferences.PreferenceConstant.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jsyntaxpane.DefaultSyntaxKit;

import model.Visitor;
import model.ZephyrDesc;
import model.ZephyrDocReader;
import model.ZephyrKeyword;
import model.generator.Generator;
import model.generator.JavaGenerator;
import model.generator.ParameterType;
import model.generator.PerlGenerator;
import model.generator.PythonGenerator;
import model.generator.XMLGenerator;
import model.generator.ZephyrCodeGen;
import model.validator.CoreValidator;
import model.validator.MessageType;
import model.validator.ValidatorMessage;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import galrerel.preferences.PreferenceConstant;
import galrerel.preferences.ZapiPreferences;

/**
 * run only builds the GUI, so an instance is a Runnable suited to being queued on the Swing event
 * dispatch thread, where Swing components should be created.
 */
public class View implements Runnable, JobSpawner {
	
	/**
	 * Sentinel entry appended to the types combo. openZapiFile compares against it by identity,
	 * and selecting it opens a file chooser instead of loading a listed document.
	 */
	private final ZapiDoc chooseDoc = new ZapiDoc("other...", null, null, null);

	/**
	 * Placeholder output shown while a job runs. updateOutputTree compares against this exact text
	 * and empties the output tree instead of parsing it.
	 */
	private final String waitingMsg = "Waiting on results...";

	/**
	 * Cached copy of the rule engine preference, so optionsChanged can add or remove the rule
	 * table only when the stored value actually flips.
	 */
	private boolean showRuleOutput;
	private JTabbedPane connectionTabs;
	/**
	 * Index of the connection tab whose state currently lives in the shared widgets, and so the
	 * index saveState files it under before a switch.
	 */
	private int lastSelectedTab;
	private ZephyrDesc root;
	private ZephyrDocReader reader;
	public ZapiDoc zapiDoc;
	/**
	 * Raised by updateTypes around its programmatic combo change, so openZapiFile returns at once
	 * and neither clears the input nor opens a file chooser.
	 */
	private boolean loadingFromTabState = false;
	private ConnectionInfo connectionInfo;
	private JTabbedPane topTabbedPane, execExplDevPane, outputPane;	//these are the jtabbedpanes
	private JEditorPane input, output, httpOutput;
	private JButton execute, lastJob, nextJob, nextNode, lastNode;
	private JComboBox jobList;
	private JSplitPane explorePane;
	private JEditorPane explore;	//this is for explore
	private JTable ruleTable;
	private JEditorPane developJava, developPerl, developPython;	//these are for the generated code
	private JLabel status, connectionStatus;
	private JComboBox types;	//for the ZapiDocs to choose from
	private JTextComponent APISearchField, outputSearchField;
	private JTree tree, outputTree;
	private JFrame frame;
	private View view;
	private JCheckBox commentsCheck, optionalsCheck, highlightCheck, iteratorCheck, jobSizeCheck, ruleCheck, checkForUpdatesCheck, formatOutputCheck;
	private JLabel fetchSizeLabel;
	private JTextField fetchSizeField, jobSizeField;
	/**
	 * Jobs of the connection tab currently shown. The jobList combo model wraps this vector, so
	 * assigning a new vector also needs a new combo model, as in clearJobHistory and loadState.
	 */
	private Vector<Job> jobHistory;

	/**
	 * One tree icon per keyword, filled by loadImages and read through lookupIcon by the tree cell
	 * renderer.
	 */
	private final HashMap<ZephyrKeyword, ImageIcon> imgMap = new HashMap<ZephyrKeyword, ImageIcon>();
	/**
	 * Icons keyed by fixed names. loadButtonIcons must fill it before addJobControls,
	 * addOutputTreeComponents and addConnectionTab look up their keys, or the buttons get null
	 * icons.
	 */
	private final HashMap<String, ImageIcon> buttonIconMap = new HashMap<String, ImageIcon>();
	/**
	 * Documents listed in config.ini, filled by loadDocMap. It also serves as the types combo's
	 * data, and connect and getDocByName search it.
	 */
	private final Vector<ZapiDoc> docList = new Vector<ZapiDoc>();
	/**
	 * Validator message types the user chose to hide from the rule table. It is cleared each time
	 * a document is loaded.
	 */
	private final Set<MessageType> hiddenMsgTypes = new HashSet<MessageType>();
	/**
	 * Saved tab states keyed by each tab's header component rather than its index, so entries stay
	 * valid when tabs are closed and indices shift. The first tab has no header component, so its
	 * state sits under the null key, which HashMap allows.
	 */
	private final HashMap<Component, ConnectionTabState> stateMap = new HashMap<Component, ConnectionTabState>();

	/**
	 * The messages shown in ruleTable, in model order. The table's popup menu maps the selected
	 * row back into this list.
	 */
	private List<ValidatorMessage> msgs;	//needed for popup menu
	public ConnectionPanel filerTabPanel, dfmTabPanel;

	@Override
    public void run() {
		createAndShowGUI();
	}

	private void createAndShowGUI() {
		
		String version = "";
		
		// Reads the version from galrerel.properties on the classpath. A missing resource or a
		// read error ends in an exception that is printed, and version stays empty.
		try (InputStream in = ClassLoader.getSystemResource("galrerel.properties").openStream()) {
			Properties properties = new Properties();
			properties.load(in);
			version = properties.getProperty("version");
		} catch (Exception e){
			e.printStackTrace();
		}
		

		// Anonymous listeners, ContextMenuFactory and the generators are handed this reference to
		// the view.
		view = this;
		showRuleOutput = ZapiPreferences.getBoolean(ENABLE_RULE_ENGINE);
		frame = new JFrame("NetApp GalreRel");
		
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		

		// These three steps share one try block, so an exception in an earlier step skips the
		// later ones. For example, a look-and-feel failure means loadButtonIcons never runs.
		try {
			frame.setIconImage(loadImage("galrerel.png").getImage());
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			loadButtonIcons();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Each ConnectionPanel receives this view and its type string, and its panel is placed
		// beside the matching logo below.
		filerTabPanel = new ConnectionPanel(this, "filer"); //has connections stuff for the filers
		dfmTabPanel = new ConnectionPanel(this, "dfm");   //same for dfms
		
		JPanel dataOntapPanel = new JPanel(new BorderLayout());
		dataOntapPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
		JLabel dataOntapZPLogo = new JLabel();
		
		try {
			dataOntapZPLogo.setIcon(loadImage("nmsdk_ontapi.png"));
		} catch (FileNotFoundException e) {
			popupError("Error loading Data ONTAPI Test Logo:\n" + e.getMessage());
		}
		
		dataOntapPanel.add(dataOntapZPLogo, BorderLayout.WEST);
		dataOntapPanel.add(filerTabPanel.getPanel(), BorderLayout.EAST);
		
		
		JPanel dfmPanel = new JPanel(new BorderLayout());
		dfmPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
		JLabel dfmZPLogo = new JLabel();
		
		try {
			dfmZPLogo.setIcon(loadImage("nmsdk_dfm_api.png"));
		} catch (FileNotFoundException e) {
			popupError("Error loading DFM API Test Logo:\n" + e.getMessage());
		}
		dfmPanel.add(dfmZPLogo, BorderLayout.WEST);
		dfmPanel.add(dfmTabPanel.getPanel(), BorderLayout.EAST);
		
		
		JPanel optionsPanel = new JPanel(new BorderLayout());
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(7, 5, 0, 20));
		// addOptions must create the checkboxes and fields before loadOptions copies the stored
		// preferences into them.
		addOptions(optionsPanel);
		loadOptions();


		topTabbedPane = new JTabbedPane();
		topTabbedPane.addTab("Data ONTAP", null, dataOntapPanel, "Provide parameters for invoking Data ONTAP APIs");
		topTabbedPane.addTab("DataFabric Manager server", null, dfmPanel, "Provide parameters for invoking DataFabric Manager APIs");
		topTabbedPane.addTab("Options", null, optionsPanel, "Preferences Settings");

		JPanel treePanel = new JPanel();				//default stuff for tree components
		addTreeComponents(treePanel);

		// The Execute tab is added first so it sits at index 0, which addConnectionTab selects for
		// a new connection.
		execExplDevPane = new JTabbedPane();
		addExecuteTab(execExplDevPane);
		addExploreTab(execExplDevPane);
		addDevelopTab(execExplDevPane);

		JSplitPane mainSplit = new JSplitPane();		//main split pane between the tabbed panes and the tree
		mainSplit.setLeftComponent(treePanel);
		mainSplit.setRightComponent(execExplDevPane);

		JPanel statusPanel = new JPanel();
		addStatusComponents(statusPanel);

		// Loads the document the combo currently shows. It must follow the tree, execute, explore
		// and status setup, because the load fills the tree, the explore text and the status
		// label.
		openZapiDoc();

		JPanel connectionPanel = new JPanel(new BorderLayout());
		FlowLayout flow = new FlowLayout();
		flow.setHgap(0);
		flow.setVgap(0);
		flow.setAlignment(FlowLayout.LEFT);

		JPanel panel1 = new JPanel(flow);
		// Adding the combo here moves it out of the hidden typesPanel built in addExecuteInputs,
		// since a Swing component can have only one parent.
		panel1.add(types);
		connectionPanel.add(panel1, BorderLayout.NORTH);

		connectionPanel.add(mainSplit, BorderLayout.CENTER);

		connectionPanel.add(statusPanel, BorderLayout.SOUTH);
		// Wraps the whole explorer panel as the first connection tab. Later connection tabs reuse
		// its widgets through saved states.
		addConnectionTabs(connectionPanel);

		JPanel rootPanel = new JPanel(new BorderLayout());
		rootPanel.add(connectionTabs, BorderLayout.CENTER);
		rootPanel.add(topTabbedPane, BorderLayout.NORTH);

		frame.add(rootPanel);
		addMenuBar(frame);

		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		// Focus is requested only after the frame is visible, since a component that is not yet
		// showing cannot take focus.
		input.grabFocus();

		// assign unique site ID
		if ("".equals(ZapiPreferences.get(SITE_ID)))
			ZapiPreferences.put(SITE_ID, UUID.randomUUID().toString());

		// count launches
		int launchCount = ZapiPreferences.getInt(LAUNCH_COUNT);
		// The launch counter is incremented and written back on every start.
		ZapiPreferences.putInt(LAUNCH_COUNT, ++launchCount);

		// The update check is queued on the event dispatch thread, so it runs after the window
		// setup finishes.
		if (ZapiPreferences.getBoolean(ENABLE_CHECK_UPDATES))
	         SwingUtilities.invokeLater(new UpdateJob(frame));
	}

	private void addOptions(JPanel optionsTab) {
		
		JPanel optionsContainerPanel = new JPanel(new BorderLayout());
		
		/* logo is added in 'optionsTab' with panelOfLogo */
		JPanel panelOfLogo = new JPanel();
		panelOfLogo.setBorder(BorderFactory.createEmptyBorder(26, 10, 0, 10));
		
		JLabel optionsLogo = new JLabel();
		
		try {
			optionsLogo.setIcon(loadImage("nmsdk_options.png"));
		} catch (FileNotFoundException e) {
			popupError("Error loading galrerelLogo:\n" + e.getMessage());
		}
		
		panelOfLogo.add(optionsLogo);
		optionsContainerPanel.add(panelOfLogo, BorderLayout.WEST);
		
		/* options are added in 'optionsTab' with panelForAllOptions */
		JPanel panelForAllOptions = new JPanel(new GridLayout(2,2,30,0)); //(rows, cols, hgap, vgap)
		
		// Four components fill the 2-by-2 grid: two checkboxes, the iterator checkbox, and the
		// fetch-size row.
		addOptionsComponents(panelForAllOptions);
		optionsContainerPanel.add(panelForAllOptions, BorderLayout.EAST);
		
		JPanel buttonPanel = new JPanel(new BorderLayout());
		JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		// The wide right border keeps the Save button left of the Restore button's area within the
		// center region.
		panel1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 295));
		
		JButton saveChangesBtn = new JButton("Save Changes");
		saveChangesBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The -1 failure result is not checked here, because storePreferencesSettings has
				// already shown its own error dialog.
				storePreferencesSettings();	
			}
			
		});
		panel1.add(saveChangesBtn);
		
		
		JPanel panel2 = new JPanel();
		JButton restoreDefaultsBtn = new JButton("Restore Defaults");
		restoreDefaultsBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				restoreDefaultsSettings();
			}
			
		});
		panel2.add(restoreDefaultsBtn);
		
		buttonPanel.add(panel1, BorderLayout.CENTER);
		buttonPanel.add(panel2, BorderLayout.EAST);
		
		optionsContainerPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		optionsTab.add(optionsContainerPanel);
		
	}

	private void addOptionsComponents(Container pane) {
		
		// Every checkbox and field that loadOptions and storePreferencesSettings read is created
		// here, whether or not it is placed in the grid, because those methods dereference each
		// one.
		commentsCheck = new JCheckBox("Include comments in generated code");

		optionalsCheck = new JCheckBox("Include optional elements in code generation");
		
		highlightCheck = new JCheckBox("Highlight sample text in code generation");
		
		ruleCheck = new JCheckBox("Enable rule engine in Explore");
		
		checkForUpdatesCheck = new JCheckBox("Check for updates on startup");
		
		formatOutputCheck = new JCheckBox("Format XML Output");

		iteratorCheck = new JCheckBox("Enable iterator comprehension");
		fetchSizeField = new JTextField(10);
		fetchSizeLabel = new JLabel("Iterator fetch size ");
		JPanel jp4 = new JPanel(new FlowLayout(FlowLayout.LEADING));
		jp4.add(fetchSizeLabel);
		
		jp4.add(Box.createRigidArea(new Dimension(50,60)) );
		jp4.add( fetchSizeField );
		
		//checks and field for limiting the size of job history
		jobSizeCheck = new JCheckBox("Limit my job history to ");
		jobSizeField = new JTextField(3);
		FlowLayout jp5layout = new FlowLayout();
		jp5layout.setHgap(0);
		jp5layout.setAlignment(FlowLayout.LEFT);
		JPanel jp5 = new JPanel(jp5layout);
		jp5.add(jobSizeCheck);
		jp5.add( Box.createRigidArea(new Dimension(50,0)) );
		jp5.add(jobSizeField);
		
		pane.add(commentsCheck);
		pane.add(optionalsCheck);
		pane.add(iteratorCheck);
		pane.add(jp4);
	}

	private void loadOptions() {

		// Copies each stored preference into its widget. It runs at startup, after Restore
		// Defaults and after the preferences dialog.
		boolean addComments = ZapiPreferences.getBoolean(ENABLE_COMMENTS);
		boolean addOptionals = ZapiPreferences.getBoolean(ENABLE_OPTIONALS);
		boolean highlightValues = ZapiPreferences.getBoolean(ENABLE_HIGHLIGHT);
		boolean enableRuleEngine = ZapiPreferences.getBoolean(ENABLE_RULE_ENGINE);
		boolean enableIterators = ZapiPreferences.getBoolean(ENABLE_ITERATORS);
		int iteratorFetchSize = ZapiPreferences.getInt(ITERATOR_FETCH_SIZE);
		boolean historyLimited = ZapiPreferences.getBoolean(HISTORY_LIMITED);
		int historySize = ZapiPreferences.getInt(HISTORY_SIZE);
		boolean enableCheckUpdates = ZapiPreferences.getBoolean(ENABLE_CHECK_UPDATES);
		boolean formatXML = ZapiPreferences.getBoolean(FORMAT_OUTPUT);
		
		commentsCheck.setSelected(addComments);
		optionalsCheck.setSelected(addOptionals);
		highlightCheck.setSelected(highlightValues);
		ruleCheck.setSelected(enableRuleEngine);
		checkForUpdatesCheck.setSelected(enableCheckUpdates);
		formatOutputCheck.setSelected(formatXML);
		iteratorCheck.setSelected(enableIterators);
		fetchSizeField.setText(Integer.toString(iteratorFetchSize));
		jobSizeCheck.setSelected(historyLimited);
		jobSizeField.setText(Integer.toString(historySize));
		
	}

	private int storePreferencesSettings() {
		
		int iteratorFetchSize;
		
		try {
			// Both numbers are checked before anything is written, so one bad value leaves every
			// preference unchanged. For example, "abc" or "-3" for the fetch size shows an error
			// and returns -1, while "0" is accepted.
			iteratorFetchSize = Integer.parseInt(fetchSizeField.getText());
			if(iteratorFetchSize < 0) throw new NumberFormatException(); 
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(null, "Iterator fetch size must be an integer", "Error",
					JOptionPane.ERROR_MESSAGE);
			return -1;
		}
		
		int historySize;
		
		try {
			historySize = Integer.parseInt(jobSizeField.getText());
			// The history size must be at least 1. For example, "0" is rejected here even though 0
			// is a valid fetch size.
			if(historySize < 1) throw new NumberFormatException(); 
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(null, "Job history size must be a positive integer.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return -1;
		}
		
		ZapiPreferences.putBoolean(ENABLE_COMMENTS, commentsCheck.isSelected());
		ZapiPreferences.putBoolean(ENABLE_OPTIONALS, optionalsCheck.isSelected());
		ZapiPreferences.putBoolean(ENABLE_HIGHLIGHT, highlightCheck.isSelected());
		ZapiPreferences.putBoolean(ENABLE_RULE_ENGINE, ruleCheck.isSelected());
		ZapiPreferences.putBoolean(ENABLE_CHECK_UPDATES, checkForUpdatesCheck.isSelected());
		ZapiPreferences.putBoolean(FORMAT_OUTPUT, formatOutputCheck.isSelected());
		ZapiPreferences.putBoolean(ENABLE_ITERATORS, iteratorCheck.isSelected());
		ZapiPreferences.putInt(ITERATOR_FETCH_SIZE, iteratorFetchSize);
		ZapiPreferences.putBoolean(HISTORY_LIMITED, jobSizeCheck.isSelected());
		ZapiPreferences.putInt(HISTORY_SIZE, historySize);
		
		return 0;
		
	}

	private void restoreDefaultsSettings() {
		
		// Writes each constant's default value, then loadOptions reloads the widgets so they show
		// what is now stored.
		ZapiPreferences.putBoolean(ENABLE_COMMENTS, (Boolean) ENABLE_COMMENTS.getDefaultValue());
		ZapiPreferences.putBoolean(ENABLE_OPTIONALS, (Boolean) ENABLE_OPTIONALS.getDefaultValue());
		ZapiPreferences.putBoolean(ENABLE_HIGHLIGHT, (Boolean) ENABLE_HIGHLIGHT.getDefaultValue());
		ZapiPreferences.putBoolean(ENABLE_RULE_ENGINE, (Boolean) ENABLE_RULE_ENGINE.getDefaultValue());
		ZapiPreferences.putBoolean(ENABLE_ITERATORS, (Boolean) ENABLE_ITERATORS.getDefaultValue());
		ZapiPreferences.putInt(ITERATOR_FETCH_SIZE, (Integer) ITERATOR_FETCH_SIZE.getDefaultValue());
		ZapiPreferences.putBoolean(FORMAT_OUTPUT, (Boolean) FORMAT_OUTPUT.getDefaultValue());
		ZapiPreferences.putBoolean(HISTORY_LIMITED, (Boolean) HISTORY_LIMITED.getDefaultValue());
		ZapiPreferences.putInt(HISTORY_SIZE, (Integer) HISTORY_SIZE.getDefaultValue());
		ZapiPreferences.putBoolean(ENABLE_CHECK_UPDATES, (Boolean) ENABLE_CHECK_UPDATES.getDefaultValue());
		
		loadOptions();
		
	}
	

	private void addConnectionTabs(Container pane) {
		
		connectionTabs = new JTabbedPane();
	    // Tab 0 holds the shared explorer panel, so tracking starts there.
	    lastSelectedTab = 0;
	    connectionTabs.addTab( "API Explorer", pane );
	    
	    connectionTabs.addChangeListener(new ChangeListener() {
	    	@Override
		    public void stateChanged(ChangeEvent e)	{
	    		int selectedIndex = connectionTabs.getSelectedIndex();
	    		// Execute works only on connection tabs. Tab 0 is the plain explorer, which has no
	    		// connection.
	    		execute.setEnabled(selectedIndex != 0);
	    		// This early return lets addConnectionTab update lastSelectedTab before switching,
	    		// so no state is saved or loaded twice for the same tab.
	    		if (lastSelectedTab == selectedIndex)
	    			return;
	    		
	    		// The old tab must be saved before lastSelectedTab moves, and the new tab loaded
	    		// after, since both steps read and write the same shared widgets.
	    		saveState(lastSelectedTab);
	    		lastSelectedTab = selectedIndex;
	    		loadTabState(selectedIndex);
	    	}
	    });
	}

	private void saveState(int oldTabIndex){
		
		ConnectionTabState state = new ConnectionTabState();

		// Snapshots everything the shared widgets show, so loadState can restore it when this tab
		// is selected again.
		state.setInput(getInput());
		state.setOutput(getOutput());
		// The vector is stored by reference. clearJobHistory assigns a new vector instead of
		// clearing this one, so the saved history stays intact.
		state.setJobList(jobHistory);
		if (jobList.getSelectedItem() != null)
			state.setSelectedJob((Job) jobList.getSelectedItem());
		state.setFocusComponent(frame.getFocusOwner());
		state.setSelectedTabIndex(execExplDevPane.getSelectedIndex());
		state.setZapiDoc(zapiDoc);
		state.setStatus(getStatus());
		state.setConnectionStatus(getConnectionStatus());
		state.setConnectionInfo(connectionInfo);
		state.setZapiTreeFilterText(APISearchField.getText());
		state.setOutputTreeFilterText(outputSearchField.getText());
		state.setZapiTreePath(tree.getSelectionPath());
		state.setOutputTreePath(outputTree.getSelectionPath());
		state.setSelectedOutputTabIndex(outputPane.getSelectedIndex());
		state.setOutputTreeModel(outputTree.getModel());
		state.setHttpOutput(getHttpOutput());
		state.setRuleDividerLocation(explorePane.getDividerLocation());
		// Keyed by the tab's header component. For tab 0 this is null.
		Component oldTab = connectionTabs.getTabComponentAt(oldTabIndex);
		stateMap.put(oldTab, state);
	}

	private void loadTabState(int newTabIndex){
		Component newTab = connectionTabs.getTabComponentAt(newTabIndex);
		ConnectionTabState state = stateMap.get(newTab);
		// A tab with no saved state, such as one being selected for the first time, leaves the
		// widgets as they are.
		if (state == null)
			return;

		loadState(state);
	}

	private void loadState(ConnectionTabState state){

		jobHistory = state.getJobList();
		// A new combo model is needed because jobHistory now refers to a different vector.
		jobList.setModel(new DefaultComboBoxModel(jobHistory));
		jobList.setSelectedItem(state.getSelectedJob());
		trimJobHistory();
		jobList.updateUI();
		// Selecting the document can fire the types listener, which clears the input and output,
		// so both are restored only after this call.
		updateTypes(state.getZapiDoc());
		setInput(state.getInput());
		setOutput(state.getOutput());
		execExplDevPane.setSelectedIndex(state.getSelectedTabIndex());
		setStatus(state.getStatus());
		setConnectionStatus(state.getConnectionStatus());
		connectionInfo = state.getConnectionInfo();
		APISearchField.setText(state.getZapiTreeFilterText());
		// Rebuilds the API tree with the restored filter text before the saved tree path is
		// selected, so the path refers to the current model.
		filterNewTree();
		outputSearchField.setText(state.getOutputTreeFilterText());
		tree.setSelectionPath(state.getZapiTreePath());
		tree.scrollPathToVisible(state.getZapiTreePath());
		outputPane.setSelectedIndex(state.getSelectedOutputTabIndex());
		// The output tree model is restored before its selection, so the selection path refers to
		// the right model.
		outputTree.setModel(state.getOutputTreeModel());
		outputTree.setSelectionPath(state.getOutputTreePath());
		outputTree.scrollPathToVisible(state.getOutputTreePath());
		setHttpOutput(state.getHttpOutput());
		explorePane.setDividerLocation(state.getRuleDividerLocation());

		// The saved focus owner may be null if the window had no focus when the tab was left.
		Component focusComponent = state.getFocusComponent();
		if (focusComponent != null){
			focusComponent.requestFocus();
		}
	}

	private void addMenuBar(JFrame frame) {
		JMenuBar menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu("File");
		JMenuItem uploadDoc = new JMenuItem("Open ZapiDoc");
		uploadDoc.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Selecting the sentinel fires the types listener, which goes through openZapiFile
				// to the file chooser.
				types.setSelectedItem(chooseDoc);
			}
		});

		JMenuItem exit = new JMenuItem("Exit");
		exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				exit();
			}
		});
		fileMenu.add(uploadDoc);
		fileMenu.add(exit);

		JMenu editMenu = new JMenu("Edit");
		JMenuItem copyAllJobs = new JMenuItem("Copy all jobs");
		copyAllJobs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				copyAllJobs();
			}
		});
		editMenu.add(copyAllJobs);
		JMenuItem loadZapiDoc = new JMenuItem("Paste ZapiDoc");
		loadZapiDoc.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loadZapiDocFromBuffer();
			}
		});
		editMenu.add(loadZapiDoc);

		JMenu optionsMenu = new JMenu("Options");
		JMenuItem optionsMI = new JMenuItem("Preferences...");
		optionsMI.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0){
				// optionsChanged then re-reads the stored preferences, so changes saved in the
				// dialog reach the widgets, the job history and the rule table.
				new OptionsDialog(frame);
				optionsChanged();
			}
		});
		optionsMenu.add(optionsMI);

		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(optionsMenu);
		
		// On systems other than macOS, a disabled menu serves as a version label. The glue pushes
		// it to the right end of the bar.
		if(!System.getProperty("os.name").startsWith("Mac OS X")){
			JMenu buildMenu = new JMenu("Build " + Application.properties().getProperty("version"));
			buildMenu.setEnabled(false);
			menuBar.add(Box.createHorizontalGlue());
			menuBar.add(buildMenu);
		}

		frame.setJMenuBar(menuBar);
	}

	private void exit() {
		System.exit(0);
	}

	private void openZapiDoc(){
		// At startup this is the last-used document chosen in addExecuteInputs, or null, which
		// clears the tree.
		openZapiDoc((ZapiDoc) types.getSelectedItem());
	}

	private void loadZapiDocFromBuffer() {
		// Read the ZapiDoc text from the clipboard
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable contents = clipboard.getContents(this);
			String text = (String) contents.getTransferData(DataFlavor.stringFlavor);

			// The clipboard text is parsed as a ZapiDoc using the platform default charset. The
			// reader gets no file name or version, and zapiDoc keeps its previous value.
			reader = new ZephyrDocReader(new ByteArrayInputStream(text.getBytes()));
			reader.parseInput();
			setExplore(text);
		} catch (Exception e1) {
			popupError("Error opening ZapiDoc:\n" + e1.getMessage());

			// On failure the tree and explore text are cleared, so they never show a half-parsed
			// document.
			reader.reset();
			tree.setModel(null);
			setExplore("");
			return;
		}
		// Update the tree
		root = reader.getRoot();
		ZephyrDescTreeModel model = new ZephyrDescTreeModel(root);
		tree.setModel(model);
		filterNewTree();

		// Statistics and the rule table are rebuilt from the new root, and hidden message types
		// are cleared so the new document shows every message.
		calculateStats();
		hiddenMsgTypes.clear();
		if (showRuleOutput) {
			updateRuleTable();
			updateRuleTableLayout();
		}
	}

	private void openZapiDoc(ZapiDoc newDoc) {
		// zapiDoc is assigned before the null check, so clearing the document also records null
		// for saveState.
		zapiDoc = newDoc;
		if (newDoc == null){
			if (reader != null)
				reader.reset();
			tree.setModel(null);
			setExplore("");
			return;
		}
		try {
			// Two separate streams are opened on the same file. The worker fills the explore text
			// in the background while the second stream is parsed right here.
			new ZapiDocLoader(getDocStream(newDoc.getFileName())).execute();

			String fileName = newDoc.getFileName();
			reader = new ZephyrDocReader(getDocStream(fileName));
			reader.setFilename(fileName);
			reader.setOntapiVersion(newDoc.getVersion());

			reader.parseInput();
		} catch (Exception e1) {
			// After a failed parse the method returns early, so the tree keeps the model of the
			// previously loaded document.
			popupError("Error opening ZapiDoc:\n" + e1.getMessage());
			return;
		}
		root = reader.getRoot();
		ZephyrDescTreeModel model = new ZephyrDescTreeModel(root);
		tree.setModel(model);
		filterNewTree();

		calculateStats();
		hiddenMsgTypes.clear();
		if (showRuleOutput) {
			updateRuleTable();
			updateRuleTableLayout();
		}
	}

	private void updateRuleTableLayout(){
		// Each call wraps the table in a new scroll pane and places it below the explore text,
		// resetting the divider to 500 pixels.
		JScrollPane ruleTableScrollPane = new JScrollPane(ruleTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		ruleTableScrollPane.setPreferredSize(new Dimension(250,300));
		explorePane.setBottomComponent(ruleTableScrollPane);
		explorePane.setDividerLocation(500);
	}

	private void calculateStats(){
		final Map<ZephyrKeyword, Integer> stats = new HashMap<ZephyrKeyword, Integer>();

		// Counts the nodes of each keyword across the whole tree. For example, 120 API nodes and
		// 30 TYPEDEF nodes give "Loaded 120 api definitions and 30 typedefs". A keyword missing
		// from the document has no entry, so it prints as null.
		root.visit(new Visitor(){
			@Override
			public void visit(ZephyrDesc desc, int indentLevel){
				if (!stats.containsKey(desc.getKeyword()))
					stats.put(desc.getKeyword(), 1);
				else
					stats.put(desc.getKeyword(), stats.get(desc.getKeyword())+1);
			}
		});
		setStatus("Loaded " + stats.get(API) + " api definitions and " + stats.get(TYPEDEF) + " typedefs ");
	}

	private void openZapiFile() {
		if (loadingFromTabState)
			return;

		// The input and output are cleared before any document change, including a cancelled file
		// choice.
		setInput("");

		clearOutput();

		// Choosing a file asks for its connection type. Cancelling either dialog calls
		// openZapiDoc(null), which clears the tree.
		if (types.getSelectedItem() == chooseDoc) {
			JFileChooser fileChooser = new JFileChooser();
			if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				ConnectionType type = (ConnectionType) JOptionPane.showInputDialog(
						frame, "What type of ZapiDoc is this?", "ZapiDoc Type",
						JOptionPane.PLAIN_MESSAGE, null, ConnectionType.values(), null);
				if (type == null){
					//User clicked the "Cancel" button
					openZapiDoc(null);
				} else {
					// The new ZapiDoc holds an absolute path and no versions. getDocStream finds
					// it on disk once the classpath lookup fails.
					openZapiDoc(new ZapiDoc("ZapiDoc file", fileChooser.getSelectedFile().getAbsolutePath(), type, null));
				}
			} else { // "Cancel" button choosing file
				openZapiDoc(null);
			}
		} else {
			openZapiDoc((ZapiDoc) types.getSelectedItem());
		}
	}

	private void updateTypes(ZapiDoc doc) {
		// A listed document is reselected, which fires the combo listener and reloads it. Any
		// other document, such as a file-opened one or null, is opened directly while the combo
		// shows the sentinel, and the flag stops the sentinel from opening a chooser.
		if (docList.contains(doc))
			types.setSelectedItem(doc);
		else {
			loadingFromTabState = true;
			types.setSelectedItem(chooseDoc);
			openZapiDoc(doc);
			loadingFromTabState = false;
		}
	}

	private void addTreeComponents(Container pane) {
		pane.setLayout(new BorderLayout());

		tree = new JTree();
		tree.setShowsRootHandles(true);
		tree.setRootVisible(false);
		// Single selection keeps getLastSelectedPathComponent unambiguous for gotoTreeSelection
		// and the context menu.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		try {
			// Icons must be loaded before the renderer is set, since IconRenderer reads imgMap for
			// every cell.
			loadImages();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		tree.setCellRenderer(new IconRenderer());

		// A JTree shows per-cell tooltips only after it is registered with the ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(tree);

		tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				gotoTreeSelection();
			}
		});
		addTreeMouseListener();

		addAPISearchField(pane);

		pane.add(new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
	}

	private void gotoTreeSelection() {
		// Nodes come from ZephyrDescTreeModel, so the selected component is cast to ZephyrDesc.
		ZephyrDesc desc = (ZephyrDesc) tree.getLastSelectedPathComponent();

		if (desc == null)
			return;

		// Nodes without a line number, such as the root, report 0 or less and select the first line.
		int line = desc.getLineNumber();
		if (line < 1)
			line = 1;
		gotoExploreLine(line);
	}

	private void gotoExploreLine(int lineNumber){
		Document doc = explore.getDocument();
		Element rootElem = doc.getDefaultRootElement();
		Element lineElem = rootElem.getElement(lineNumber-1);
		int startOfLine = lineElem.getStartOffset();
		int endOfLine = lineElem.getEndOffset();
		explore.select(startOfLine, endOfLine);
		// The selection is made visible explicitly so it shows even when the explore pane does not
		// have focus.
		explore.getCaret().setSelectionVisible(true);
		explore.scrollRectToVisible(new Rectangle(0, 0));
	}

	private void addTreeMouseListener() {
		tree.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {}
			@Override
			public void mousePressed(MouseEvent e) {
				// The popup trigger is checked on both press and release because platforms differ
				// in which mouse event carries it.
				if (e.isPopupTrigger())
					createContextMenu(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger())
					createContextMenu(e);
			}
			private void createContextMenu(MouseEvent e) {
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				if (path == null)
					return;

				// A right-click also selects the node, and the selection listener then scrolls the
				// explore text to it.
				if (e.getButton() == MouseEvent.BUTTON3) { // Right button
					tree.setSelectionPath(path);
				}

				// The factory gets the clicked node, the whole document root and this view. A null
				// result means the node offers no menu.
				JPopupMenu menu = ContextMenuFactory.createMenu((ZephyrDesc) path.getLastPathComponent(), root, view);

				if (menu != null)
					menu.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	private void addAPISearchField(Container pane) {

		APISearchField = new JTextField(20);
		APISearchField.setToolTipText("Filter APIs displayed with a regular expression");

		APISearchField.getDocument().addDocumentListener(new DocumentListener(){
			@Override
			public void changedUpdate(DocumentEvent e) {}
			@Override
			public void insertUpdate(DocumentEvent e) {
				// Each insertion or removal re-filters the tree. changedUpdate reports only
				// attribute changes, which do not alter the pattern text.
				filterTree(APISearchField.getText());
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				filterTree(APISearchField.getText());
			}
		});
		JLabel searchIcon = new JLabel();
		try {
			searchIcon.setIcon(loadImage("search.png"));
		} catch (FileNotFoundException e) {
			popupError("Error loading searchIcon:\n" + e.getMessage());
		}
		searchIcon.setToolTipText("Filter APIs displayed with a regular expression");
		JPanel p = new JPanel( new BorderLayout() );
		p.add(APISearchField, BorderLayout.CENTER);
		p.add(searchIcon , BorderLayout.EAST);
		pane.add(p, BorderLayout.NORTH);
	}

	private void filterNewTree() {
		filterTree(APISearchField.getText());
	}

	private void filterTree(String pattern) {
		// Before any document is loaded there is nothing to filter.
		if (reader == null)
			return;

		try {
			ZephyrDesc filterRoot;
			// An empty pattern shows the whole tree. Otherwise the reader builds a filtered root
			// from the regular expression.
			if (pattern.equals(""))
				filterRoot = reader.getRoot();
			else
				filterRoot = reader.filter(pattern);

			ZephyrDescTreeModel model = new ZephyrDescTreeModel(filterRoot);
			// A new model replaces the old one, so the tree's current selection is dropped.
			tree.setModel(model);
		} catch (PatternSyntaxException e) {
			// Invalid regex, do nothing.
		}
	}

	private void addExecuteTab(JTabbedPane pane) {
		JPanel modelPanel = new JPanel();
		addExecuteComponents(modelPanel);
		pane.addTab("Execute", modelPanel);
	}

	private void addExecuteComponents(Container pane) {
		pane.setLayout(new BorderLayout());
		addExecuteInputs(pane);

		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		// Registers the jsyntaxpane editor kits. It must run before any setContentType call with a
		// syntax type, including those in addDevelopTab, which runs later.
		DefaultSyntaxKit.initKit();
		input = new JEditorPane();
		input.setPreferredSize(new Dimension(400, 100));
		JScrollPane jsInput = new JScrollPane(input, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jsInput.setMinimumSize(new Dimension(400, 100));
		input.setContentType("text/xml");
		splitPane.setTopComponent(jsInput);

		outputPane = new JTabbedPane();
		
		output = new JEditorPane();
		setNonEditable(output);
		output.setPreferredSize(new Dimension(400, 100));
		JScrollPane jsOutput = new JScrollPane(output,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		output.setContentType("text/xml");
		// The output tabs are XML at index 0, Tree at 1 and HTTP at 2. connect returns to index 0.
		outputPane.addTab( "XML", jsOutput);

		JPanel outputTreeTab = new JPanel(new BorderLayout());
		outputTreeTab.setPreferredSize(new Dimension(400, 100));
		addOutputTreeComponents(outputTreeTab);

		outputPane.addTab( "Tree", outputTreeTab);

		httpOutput = new JEditorPane();
		setNonEditable(httpOutput);
		httpOutput.setPreferredSize(new Dimension(400, 100));
		JScrollPane jsHttpOutput = new JScrollPane(httpOutput,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		httpOutput.setContentType("text/plain");
		outputPane.addTab( "HTTP", jsHttpOutput);

		splitPane.setBottomComponent(outputPane);

		pane.add(splitPane, BorderLayout.CENTER);
	}

	private void addOutputTreeComponents(Container pane){
		JPanel treePane = new JPanel(new BorderLayout());
		JPanel treeControlPane = new JPanel();
		outputSearchField = new JTextField(30);
		outputSearchField.addKeyListener(new KeyAdapter(){
			@Override
	        public void keyPressed(KeyEvent e){
				// Enter searches forward from the current selection, the same as the down-arrow
				// button.
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					findNextNode( outputTree.getSelectionPath(), outputSearchField.getText());
			}
		});
		outputSearchField.setToolTipText("Search the output tree using a regular expression.");

		nextNode = new JButton(buttonIconMap.get("nextNode"));
		nextNode.setPreferredSize(new Dimension(20,20));
		nextNode.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				findNextNode(outputTree.getSelectionPath(), outputSearchField.getText());
			}
		});

		lastNode = new JButton(buttonIconMap.get("lastNode"));
		lastNode.setPreferredSize(new Dimension(20,20));
		lastNode.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				findLastNode(outputTree.getSelectionPath(), outputSearchField.getText());
			}
		});


		treeControlPane.add(outputSearchField);
		treeControlPane.add(nextNode);
		treeControlPane.add(lastNode);

		outputTree = new JTree();
		// A null model keeps the tree empty instead of showing the sample data a new JTree
		// displays by default.
		outputTree.setModel(null);
		outputTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		outputTree.setShowsRootHandles(true);
		JScrollPane treeScrollPane = new JScrollPane(outputTree,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		treePane.add(treeControlPane, BorderLayout.NORTH);
		treePane.add(treeScrollPane, BorderLayout.CENTER);
		pane.add(treePane, BorderLayout.CENTER);
	}

	private void findNextNode(TreePath startPath, String searchRegex){
		TreeModel model = outputTree.getModel();

		if (model == null)
			return;

		TreeSearcher searcher = new TreeSearcher(model);
		TreePath path = null;
		try {
			// The pattern is compiled on every search. An invalid expression reports an error and
			// leaves the selection unchanged.
			Pattern p = Pattern.compile(searchRegex);
			path = searcher.findNextPath(startPath, p);
		} catch (PatternSyntaxException e) {
			popupError("Invalid regular expression for search.");
			return;
		}

		// When no node matches, the toolkit beeps and the selection stays where it was.
		if (path == null)
			Toolkit.getDefaultToolkit().beep();
		else {
			outputTree.setSelectionPath(path);
			outputTree.scrollPathToVisible(path);
		}
	}

	private void findLastNode(TreePath startPath, String searchRegex) {
		TreeModel model = outputTree.getModel();

		if (model == null)
			return;

		TreeSearcher searcher = new TreeSearcher(model);
		TreePath path = null;
		try {
			Pattern p = Pattern.compile(searchRegex);
			// Same as findNextNode, except that the search goes through findLastPath.
			path = searcher.findLastPath(startPath, p);
		} catch (PatternSyntaxException e) {
			popupError("Invalid regular expression for search.");
			return;
		}

		if (path == null)
			Toolkit.getDefaultToolkit().beep();
		else {
			outputTree.setSelectionPath(path);
			outputTree.scrollPathToVisible(path);
		}
	}

	private void addExecuteInputs(Container pane) {
		JPanel source = new JPanel(new BorderLayout());

		// docList must be filled before the combo is built from it.
		loadDocMap();
		// The combo's model uses docList itself as its storage, so addItem(chooseDoc) also appends
		// the sentinel to docList.
		types = new JComboBox<ZapiDoc>(docList);
		types.addItem(chooseDoc);
		// getLastDoc returns null when the stored name is not in docList, and the combo then
		// starts with no selection.
		types.setSelectedItem(getLastDoc());
		
		// The listener is added after the initial selection, so startup does not run openZapiFile.
		// createAndShowGUI calls openZapiDoc() itself instead.
		types.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openZapiFile();
			}
		});

		execute = new JButton("Execute...");

		execute.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The selected document name is stored first, so the next start reopens the
				// document used for the last execution.
				storePreferences();
				executeJob();
			}
		});
		execute.setMnemonic(KeyEvent.VK_ENTER);
		// Enabled only while a connection tab is selected, by the tab change listener and
		// addConnectionTab.
		execute.setEnabled(false);

		JPanel executePanel = new JPanel();
		executePanel.add(execute);

		JPanel jobPanel = new JPanel();
		jobPanel.setLayout( new FlowLayout());
		addJobControls(jobPanel);

		JPanel typesPanel = new JPanel();
		typesPanel.add(types);
		// The combo is moved to the top bar later in createAndShowGUI, so this hidden panel ends
		// up empty.
		typesPanel.setVisible(false);

		source.add(executePanel, BorderLayout.WEST);
		source.add(typesPanel, BorderLayout.EAST);

		source.add(jobPanel, BorderLayout.CENTER);

		pane.add(source, BorderLayout.NORTH);
	}

	private void addJobControls(Container pane){
		jobHistory = new Vector<Job>();
		// The combo's model wraps jobHistory directly. It stays disabled until storeJob adds the
		// first job.
		jobList = new JComboBox(jobHistory);
		jobList.setEnabled(false);
		jobList.setPreferredSize(new Dimension(300,20));
		jobList.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				loadJobInfo((Job) jobList.getSelectedItem());
			}
		});
		lastJob = new JButton(buttonIconMap.get("lastJob"));
		lastJob.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// At either end of the history the next or previous job is null, which loadJobInfo
				// ignores.
				loadJobInfo( getLastJob() );
			}
		});
		lastJob.setPreferredSize(new Dimension(22,22));
		lastJob.setEnabled(false);
		lastJob.setMnemonic(KeyEvent.VK_B);

		nextJob = new JButton(buttonIconMap.get("nextJob"));
		nextJob.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				loadJobInfo( getNextJob() );
			}
		});
		nextJob.setPreferredSize(new Dimension(22,22));
		nextJob.setEnabled(false);
		nextJob.setMnemonic(KeyEvent.VK_N);

		pane.add(jobList);
		pane.add(lastJob);
		pane.add(nextJob);
	}

	private void addExploreTab(JTabbedPane pane) {
		explorePane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		explore = new JEditorPane();
		// The explore text is read-only. Only its top half is added here, and
		// updateRuleTableLayout adds the rule table below when the rule engine is on.
		setNonEditable(explore);
		JScrollPane jpExplore = new JScrollPane(explore,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		explore.setContentType("text/plain");
		jpExplore.setPreferredSize(new Dimension(250,300));

		ruleTable = new JTable();
		ruleTable.setAutoCreateRowSorter(true);
	    ruleTable.setFillsViewportHeight(true);
	    ruleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    ListSelectionModel selectionModel = ruleTable.getSelectionModel();
	    // Selecting a rule row scrolls the explore text to that message's line.
	    selectionModel.addListSelectionListener(new ListSelectionHandler());
	    ruleTable.setSelectionModel(selectionModel);

	    ruleTable.addMouseListener(new MouseAdapter() {
	    	public void mousePressed(MouseEvent e) {
	            showPopup(e);
	          }

	          public void mouseReleased(MouseEvent e) {
	            showPopup(e);
	          }

	          private void showPopup(MouseEvent e) {
	            // The popup opens only when a row is selected, since Hide reads the selected row.
	            if (e.isPopupTrigger() && ruleTable.getSelectedRow() > -1) {
	              JPopupMenu popup = new JPopupMenu();
	              JMenuItem copyErrors = new JMenuItem("Copy errors to clipboard");
	              copyErrors.addActionListener(new ActionListener() {
	                @Override
	                public void actionPerformed(ActionEvent arg0) {
	                  StringBuilder result = new StringBuilder();
	                  String newLine = System.getProperty("line.separator");
	                  result.append("Line\tType\tError" + newLine);
	                  for(ValidatorMessage vm : msgs) {
	                    result.append(String.format("%d\t%s\t%s", vm.getNode().getLineNumber(), vm.getTypeName(), vm.getMsg()));
	                    result.append(newLine);
	                  }                  
	                  setClipboard(result.toString().trim());
	                }
	              });
	              popup.add(copyErrors);
	              
	              JMenuItem hideErrors = new JMenuItem("Hide this type of error");
	              hideErrors.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						// The table may be sorted, so the view row is converted to a model row
						// before it indexes msgs, which follows model order.
						ValidatorMessage msg = msgs.get(ruleTable.convertRowIndexToModel(ruleTable.getSelectedRow()));
						hiddenMsgTypes.add(msg.getType());
						updateRuleTable();
					}
	              });
	              popup.add(hideErrors);
	              
	              // The "Show all" item appears only when at least one type is hidden.
	              if(hiddenMsgTypes.size() > 0) {
	            	  JMenuItem showAllErrors = new JMenuItem("Show all error types");
	            	  showAllErrors.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent arg0) {
							hiddenMsgTypes.clear();
							updateRuleTable();
						}
	            	  });
	            	  popup.add(showAllErrors);
	              }
	              
	              popup.show(e.getComponent(), e.getX(), e.getY());
	            }
	          }
	       });
		explorePane.setTopComponent(jpExplore);
		explorePane.setDividerLocation(500);
		pane.addTab("Explore", explorePane);
	}

	private void updateRuleTable(){
		// Validation
		CoreValidator cv = new CoreValidator();
		// Combines the validator's findings on the full document with the reader's own parse
		// messages.
		msgs = cv.check(reader.getRoot());
		msgs.addAll(reader.getMessages());

		//Hide hidden type messages
		List<ValidatorMessage> toRemove = new ArrayList<ValidatorMessage>();
		for(ValidatorMessage msg : msgs) {
			if(hiddenMsgTypes.contains(msg.getType())) {
				toRemove.add(msg);
			}
		}
		msgs.removeAll(toRemove);
		
		// Sorting by line number gives the table its default order before any user sort.
		Collections.sort(msgs, new Comparator<ValidatorMessage>(){
			@Override
			public int compare(ValidatorMessage arg0, ValidatorMessage arg1) {
				return Integer.compare(arg0.getNode().getLineNumber(), arg1.getNode().getLineNumber());
			}
		});

		// The row sorter is dropped before the model is swapped and restored only when there are
		// rows. An empty model reports a null column class.
		ruleTable.setAutoCreateRowSorter(false);
		ruleTable.setRowSorter(null);
		ruleTable.setModel(new RuleTableModel(msgs));
		if (msgs.size() > 0)
			ruleTable.setAutoCreateRowSorter(true);

		// Column 1 holds the message text and gets most of the width.
		ruleTable.getColumnModel().getColumn(1).setPreferredWidth(800);
	}

	private class ListSelectionHandler implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Only the final event of a selection change is handled, so a drag does not jump
			// through every line.
			if (e.getValueIsAdjusting())
				return;

			ListSelectionModel lsm = (ListSelectionModel) e.getSource();

			int row = lsm.getMaxSelectionIndex();
			if (row == -1)
				return;

			// getValueAt takes view coordinates, so this reads the Line column of the row as
			// displayed, even when sorted.
			Object selected = ruleTable.getValueAt(row, 0);
			if (selected == null)
				return;

			// The line number is parsed from the cell's text. For example, 42 jumps to the 42nd
			// line of the explore text.
			int line = Integer.parseInt(selected.toString());

			gotoExploreLine(line);
		}
	}

	private class RuleTableModel extends AbstractTableModel {
		
		private static final long serialVersionUID = 3437764600511263944L;
		
		private final List<ValidatorMessage> data;
		private String[] columnNames = {"Line","Message"};

		public RuleTableModel(List<ValidatorMessage> data){
			// Copies the list, so later changes to msgs do not alter the rows this model reports.
			this.data = new ArrayList<ValidatorMessage>(data);
		}
		@Override
		public int getColumnCount() {
			return columnNames.length;
		}
		@Override
		public int getRowCount() {
			return data.size();
		}
		@Override
		public String getColumnName(int col) {
			return columnNames[col];
		}
		@Override
		public Object getValueAt(int row, int col) {
			// Out-of-range cells return null. getColumnClass relies on this for an empty table.
			if (row == -1 || col == -1 || row >= data.size() || col >= columnNames.length)
				return null;

			if (col == 0)
				return data.get(row).getNode().getLineNumber();

			return data.get(row).getMsg();
		}
		@Override
		public Class<?> getColumnClass(int col) {
			// The class is taken from row 0, so the Line column sorts as Integer, putting 9 before
			// 10, and the table falls back to the default class when there are no rows.
			Object o = getValueAt(0, col);
			if (o == null)
				return null;

			return o.getClass();
		}
	}

	private void addDevelopTab(JTabbedPane pane) {
		JTabbedPane developPane = new JTabbedPane();
		
		
		developJava = new JEditorPane();
		
		JScrollPane jpJava = new JScrollPane(developJava,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// These content types select the jsyntaxpane kits registered by initKit.
		developJava.setContentType("text/java");
		
		developPerl = new JEditorPane();
		
		JScrollPane jpPerl = new JScrollPane(developPerl,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		developPerl.setContentType("text/clojure");
		
		developPython = new JEditorPane();
		
		JScrollPane jpPython = new JScrollPane(developPython,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		developPython.setContentType("text/python");
		

		developPane.addTab("Java", jpJava);
		developPane.addTab("Perl", jpPerl);
		developPane.addTab("Python", jpPython);
		
		
		pane.addTab("Develop", developPane);
	}

	private void addStatusComponents(JPanel status) {
		status.setLayout(new BorderLayout());
		// The parameter shadows the field, so this.status is the label and status is the panel.
		// Connection status sits at the left and document and timing status at the right.
		this.status = new JLabel("");
		connectionStatus = new JLabel("Disconnected");
		status.add(this.status, BorderLayout.EAST);
		status.add(connectionStatus, BorderLayout.WEST);
	}

	private void executeJob() {
		// Blank input is rejected before the more costly well-formedness parse.
		if (!validTextInput(input.getText()))
			popupError("You must provide XML input.");
		else if (!validXMLInput(input.getText()))
			popupError("The XML input is not well-formed");
		else {
			
			// The job records the API tree selection, the time, the document name and the API tag.
			// The tag is null when the input cannot be parsed.
			TreePath selectionPath = tree.getSelectionPath();
			
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			
			String docName = zapiDoc == null ? null : zapiDoc.getDocName();
			String tag = getApi(getInput());
			
			Job job = new Job(connectionInfo, getInput(), selectionPath, now, docName,
					tag);

			// Output is set to the placeholder in both the job and the view, so reselecting the
			// job before it finishes shows the placeholder rather than stale output.
			job.setOutput(waitingMsg);
			setOutput(waitingMsg);
			// The job is stored before it starts, so it already appears in the history and
			// jobComplete can match it against the selected entry.
			storeJob(job);

			new ExecuteJob(job, this).execute();
		}
	}

	private void popupError(String msg) {
		JOptionPane.showMessageDialog(null, msg, "Error",
				JOptionPane.ERROR_MESSAGE);
	}

	private boolean validTextInput(String input) {
		// Whitespace-only input counts as empty.
		String trimmedInput = input.trim();
		return !trimmedInput.equals("");
	}

	private boolean validXMLInput(String inputXML) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// External entities and external DTD loading are turned off for the check. Any
			// exception, from configuring the parser or from parsing, counts as not well-formed.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(inputXML));
			db.parse(is);
		} catch (Exception exc) {
			return false;
		}
		return true;
	}

	/* name of the first element inside the root element of the request */
	private String getApi(String xmlRequest) {
		// The same parser setup as validXMLInput. For example,
		// <netapp><volume-list-info/></netapp> yields "volume-list-info".
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		org.w3c.dom.Document doc = null;
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlRequest));
			doc = db.parse(is);

			NodeList nodes = doc.getFirstChild().getChildNodes();

			// Whitespace text nodes between the root and its first element are skipped. Null is
			// returned on a parse error or when no element child exists.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE)
					return n.getNodeName();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}

	private void loadDocMap() {
		URL configFile = getClass().getResource("/config.ini");
		// Entries before any section header count as filer documents.
		ConnectionType curConnType = ConnectionType.FILER;
		try {
			URLConnection conn = configFile.openConnection();
			BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String ln;
			while ( (ln = r.readLine()) != null) {
				// Ignore comments
				if (ln.startsWith("#"))
					continue;
				// This section of the config file is for filers
				String trimmedln = ln.toUpperCase().trim();
				// Section headers are matched after upper-casing and trimming, so "dfm:" also
				// switches the section.
				if (trimmedln.equals("FILER:")) {
					curConnType = ConnectionType.FILER;
					continue;
				}
				// ... for DFM hosts
				if (trimmedln.equals("DFM:")) {
					curConnType = ConnectionType.DFM;
					continue;
				}

				// String.split drops trailing empty fields, so "a; b;" would give two parts. The
				// added space keeps a third, blank version field.
				if (ln.endsWith(";"))
					ln = ln + " ";
				String[] parts = ln.split(";");
				// Lines without exactly three fields, such as blank lines, are skipped. For
				// example, "docs/x.xml; Doc X; 8.0, 8.1" gives file docs/x.xml, name Doc X and
				// versions 8.0 and 8.1.
				if (parts.length != 3)
					continue;
				String fileName = parts[0].trim();
				String docName = parts[1].trim();
				String[] versions = parts[2].split(",");
				for (int i = 0; i < versions.length; i++)
					versions[i] = versions[i].trim();

				ZapiDoc doc = new ZapiDoc(docName, fileName, curConnType, versions);
				docList.add(doc);
			}
			r.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	private void loadImages() throws FileNotFoundException {
		// Keywords without an entry here get a null icon from lookupIcon.
		imgMap.put(API, loadImage("globe-small.png"));
		imgMap.put(ATTRIBUTE, loadImage("gear.png"));
		imgMap.put(CATEGORY, loadImage("layers.png"));
		imgMap.put(CLASS, loadImage("box.png"));
		imgMap.put(DESC, loadImage("sticky-note-text.png"));
		imgMap.put(DISCUSSION, loadImage("document-text.png"));
		imgMap.put(DOMAIN, loadImage("sql-join-left.png"));
		imgMap.put(ELEMENT, loadImage("ui-splitter-horizontal.png"));
		imgMap.put(ENCRYPTED, loadImage("lock.png"));
		imgMap.put(ERRDEF, loadImage("flag.png"));
		imgMap.put(ERRDEFS, loadImage("errdefs.png"));
		imgMap.put(ERRNO, loadImage("control-record-small.png"));
		imgMap.put(ERRNUM, loadImage("errnum.png"));
		imgMap.put(FAMILY, loadImage("users.png"));
		imgMap.put(INPUT, loadImage("arrow-000-medium.png"));
		imgMap.put(JAVA, loadImage("document-attribute-j.png"));
		imgMap.put(LICENSE, loadImage("key.png"));
		imgMap.put(NAMESPACE, loadImage("globe-medium.png"));
		imgMap.put(OPTIONAL, loadImage("question.png"));
		imgMap.put(OUTPUT, loadImage("arrow-180-medium.png"));
		// OUTPUT and OUTPUTNEXT share one image.
		imgMap.put(OUTPUTNEXT, loadImage("arrow-180-medium.png"));
		imgMap.put(ROOT, loadImage("globe-small.png"));
		imgMap.put(STATUS, loadImage("script-attribute-s.png"));
		imgMap.put(STREAMING, loadImage("feed.png"));
		imgMap.put(SYNOPSIS, loadImage("balloon-left.png"));
		imgMap.put(TEST, loadImage("monitor.png"));
		imgMap.put(TYPE, loadImage("control-stop-square-small.png"));
		imgMap.put(TYPEDEF, loadImage("tag--pencil.png"));
		imgMap.put(VALIDATE, loadImage("cog_error.png"));
		imgMap.put(VALUES, loadImage("ui-combo-box.png"));
		imgMap.put(VERSION, loadImage("counter.png"));
		imgMap.put(VFILER, loadImage("server.png"));
		imgMap.put(READONLY, loadImage("book-small.png"));
		imgMap.put(RANGE, loadImage("sort-number.png"));
		imgMap.put(DOC, loadImage("script-text.png"));
		imgMap.put(SCOPE, loadImage("scope.png"));
		imgMap.put(NONEMPTY, loadImage("nonempty.png"));
	}

	private void loadButtonIcons() throws FileNotFoundException{
		buttonIconMap.put("connect", loadImage("lightning.png"));
		// The three-argument form scales the image. For example, the job arrows become 12 by 12
		// pixels.
		buttonIconMap.put("disconnect", loadImage("lightning--minus.png", 12, 12));
		buttonIconMap.put("close", loadImage("cross-circle.png"));
		buttonIconMap.put("nextJob", loadImage("control.png", 12, 12));
		buttonIconMap.put("lastJob", loadImage("control-180.png", 12, 12));
		buttonIconMap.put("nextNode", loadImage("arrow-270-medium.png"));
		buttonIconMap.put("lastNode", loadImage("arrow-090-medium.png"));
		buttonIconMap.put("open", loadImage("folder-horizontal-open.png"));
		buttonIconMap.put("copy", loadImage("receipts--pencil.png"));
	}

	private ImageIcon loadImage(String title) throws FileNotFoundException {
		// Images are resolved under /img/ at the classpath root.
		URL url = getClass().getResource("/img/"+title);
		Image image = Toolkit.getDefaultToolkit().getImage(url);
		return new ImageIcon(image);
	}

	private ImageIcon loadImage(String title, int sizeX, int sizeY) throws FileNotFoundException {
		URL url = getClass().getResource("/img/" + title);
		Image image = Toolkit.getDefaultToolkit().getImage(url);
		// getScaledInstance with SCALE_SMOOTH resizes to exactly the requested width and height,
		// whatever the source aspect ratio.
		return new ImageIcon(image.getScaledInstance(sizeX, sizeY, Image.SCALE_SMOOTH));
	}

	private InputStream getDocStream(String fileName)
			throws FileNotFoundException {
		// The classpath is tried first, with a leading slash so the name is taken from its root.
		// The file system comes next and throws FileNotFoundException if the file is absent there
		// too.
		InputStream ins = getClass().getResourceAsStream("/"+fileName);
		if (ins == null)
			ins = new FileInputStream(fileName);
		return ins;
	}

	private class IconRenderer extends DefaultTreeCellRenderer {

		private static final long serialVersionUID = 1549388808373764001L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			// The superclass sets the label text, colors and selection look before the icon and
			// tooltip are replaced.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			if (! (value instanceof ZephyrDesc))
				return this;

			ZephyrDesc desc = (ZephyrDesc) value;
			setIcon(lookupIcon(desc));
			String tip = null;
			switch (desc.getKeyword()){
				case DISCUSSION:
				case DESC:
				// Only text-bearing keywords get a tooltip. The fixed-width HTML block wraps long
				// descriptions at 150 pixels.
				case SYNOPSIS: tip = "<html>\n<DIV style=\"position: left; width:150px\">\n" + desc.getValue() + "</html>";
							   break;
				default:
							   break;
			}
			// The renderer component is reused for every cell, so the tooltip is set to null for
			// other keywords to clear the previous cell's tip.
			setToolTipText(tip);

			return this;
		}
	}

	ImageIcon lookupIcon(ZephyrDesc desc){
		// A category whose value is "Typedefs" gets its own icon, loaded again on each call
		// instead of cached.
		if (desc.getKeyword() == CATEGORY && desc.getValue().equals("Typedefs")){
			try {
				return loadImage("receipts--pencil.png");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return imgMap.get(desc.getKeyword());
	}

	public String getInput(){
		return input.getText();
	}

	private void setInput(String text){
		input.setText(text);
		// Highlights are offsets into the current text, so they are added only after the new text
		// is in place.
		if(ZapiPreferences.getBoolean(ENABLE_HIGHLIGHT)){
			highlightSampleValues();
		}
	}

	public String getOutput(){
		return output.getText();
	}
	
	public void setConnectionInfo(ConnectionInfo connectionData){
		connectionInfo = connectionData;
	}

	private void setOutput(String text) {
		output.setText(text);
		// Moving the caret to 0 scrolls the output back to the top.
		output.setCaretPosition(0);
	}

	private void clearOutput() {
		setOutput("");
		outputTree.setModel(null);
		setHttpOutput("");
	}

	private void setStatus(String text) {
		// Three spaces pad the label away from the window edge, and getStatus returns the padded
		// text.
		status.setText(text + "   ");
	}

	public String getStatus(){
		return status.getText();
	}

	private void setConnectionStatus(String text) {
		connectionStatus.setText(text);
	}

	public String getConnectionStatus(){
		return connectionStatus.getText();
	}

	public String getHttpOutput(){
		return httpOutput.getText();
	}

	private void setHttpOutput(String text) {
		httpOutput.setText(text);
		httpOutput.setCaretPosition(0);
	}

	private void highlightSampleValues() {
		for (ParameterType pt : ParameterType.values()) {
			// Each non-empty sample value of ParameterType is highlighted wherever it appears in
			// the input.
			String sampleValue = pt.getSampleValue();
			if((sampleValue != null) && (! sampleValue.isEmpty()) )
				highlight(input, sampleValue);  
		}  
	}

	private void highlight(JTextComponent textComp, String pattern)
	{
		try {
			Highlighter hilite = textComp.getHighlighter();
			Document doc = textComp.getDocument();
			String text = doc.getText(0, doc.getLength());
			int pos = 0;

			// Matches are found left to right without overlap. For example, "aa" in "aaaa"
			// highlights 0 to 2 and 2 to 4. Callers must not pass an empty pattern, since pos
			// would then never advance.
			while ((pos = text.indexOf(pattern, pos)) >= 0) {
				hilite.addHighlight(pos, pos+pattern.length(), DefaultHighlighter.DefaultPainter);
				pos += pattern.length();
			}
		}
		catch(BadLocationException e){}
	}

	private void deleteConnectionTab(Component identifier){
		// The header panel identifies the tab. Only connection tabs have one, so tabIdx is at
		// least 1 whenever it is found.
		int tabIdx = connectionTabs.indexOfTabComponent(identifier);
		if (tabIdx == -1)
			return;
		// Selecting the tab to the left first lets the change listener save and swap states while
		// all indices are still valid. That left tab keeps its index after the removal.
		connectionTabs.setSelectedIndex(tabIdx-1);
		// Drops the state the listener just saved for the closing tab.
		stateMap.remove(identifier);
		connectionTabs.remove(tabIdx);
	}

	private void addConnectionTab(String tabTitle){
		
		JPanel jPanel = new JPanel();
		jPanel.setOpaque(false);
		jPanel.add( new JLabel(tabTitle) );
		Icon closeIcon = buttonIconMap.get("close");
		JButton closeButton = new JButton(closeIcon);
		// The button is square, using the icon width for both sides.
		closeButton.setPreferredSize(new Dimension(closeIcon.getIconWidth(),closeIcon.getIconWidth()));
		closeButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				deleteConnectionTab(jPanel);
			}
		});
		jPanel.add( closeButton );
		// The tab has no content component of its own. What it shows is the per-tab state swapped
		// into the shared widgets.
		connectionTabs.addTab(tabTitle, null);
		int tabIdx = connectionTabs.getTabCount()-1;
		// The tab being left is saved here, and lastSelectedTab is updated before the selection
		// changes, so the change listener returns early and loads no state for this switch.
		// connect then resets the shared widgets for the new tab.
		saveState(lastSelectedTab);
		lastSelectedTab = tabIdx;
		// A new connection starts on the Execute tab.
		execExplDevPane.setSelectedIndex(0);
		connectionTabs.setSelectedIndex(tabIdx);
		connectionTabs.setTabComponentAt(tabIdx, jPanel);
		execute.setEnabled(true);
		input.grabFocus();
	}

	public void connect(String apiVersion, ConnectionInfo connectionData, String successMessage){
		String hostName = connectionData.getHostName();
		if (hostName == null || hostName.length() == 0)
			addConnectionTab(connectionData.getHost());
		else
			addConnectionTab(hostName);
		ConnectionType hostConnType = connectionData.getConnectionType();
		// Secure connection types map to their plain type, because config.ini sections list only
		// FILER and DFM documents.
		if (hostConnType == ConnectionType.FILER_SECURE)
			hostConnType = ConnectionType.FILER;
		else if (hostConnType == ConnectionType.DFM_SECURE)
			hostConnType = ConnectionType.DFM;
		int zapiDocMatchCount = 0;
		// The first document of the right type that supports the API version is selected, which
		// fires the combo listener and loads it. The break keeps the count at 0 or 1.
		for (ZapiDoc doc : docList){
			if (doc.getConnType() == hostConnType && doc.supportsVersion(apiVersion)){
				types.setSelectedItem(doc);
				zapiDocMatchCount++;
				break;
			}
		}
		// Clears the output, history and filters in the shared widgets so the new tab does not
		// inherit the previous tab's work.
		connectionInfo = connectionData;
		setConnectionStatus(successMessage);
		clearOutput();
		clearJobHistory();
		APISearchField.setText("");
		outputSearchField.setText("");
		outputPane.setSelectedIndex(0);
		// Without a match, the previously loaded document stays in use and the user is asked to
		// pick one.
		if (zapiDocMatchCount == 0)
			popupError(String.format("No matching ZapiDoc for %s version %s.\nPlease select a ZapiDoc manually.", hostConnType, apiVersion));

	}

	private void optionsChanged(){

		loadOptions();
		// Trimming applies a history limit that may just have been lowered.
		trimJobHistory();
		boolean showRuleOutputNow = ZapiPreferences.getBoolean(ENABLE_RULE_ENGINE);
		// The rule table is rebuilt or removed only when the setting changed, so other option
		// changes keep the table as it is.
		if (showRuleOutput != showRuleOutputNow){
			showRuleOutput = showRuleOutputNow;
			if (showRuleOutput){
				updateRuleTable();
				updateRuleTableLayout();
			} else {
				ruleTable.removeAll();
				explorePane.setBottomComponent(null);
			}
		}
	}

	@Override
	public void jobComplete(Job completedJob){
		// Only the selected job is redrawn. Other finished jobs keep their results in the Job
		// until they are selected.
		if (completedJob == jobList.getSelectedItem())
			loadJobInfo(completedJob);
		setStatus(completedJob.getExecuteTime() + " ms");
	}

	private void updateOutputTree(String resultsText){
		if (resultsText.equals(waitingMsg)){
			outputTree.setModel(null);
			return;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		org.w3c.dom.Document doc = null;

		Vector<MutableTreeNode> nodes = new Vector<MutableTreeNode>();

		// Each response is a <netapp ...>...</netapp> fragment. The end index points just past the
		// closing tag, which is nine characters long.
		int netAppOpenIdx = resultsText.indexOf("<netapp");
		int netAppCloseIdx = resultsText.indexOf("</netapp>") + "</netapp>".length();

		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();

			// Each fragment is parsed on its own, and the next search starts after the previous
			// closing tag. If a closing tag is missing, the end index becomes 8, and the resulting
			// substring or parse error is caught below.
			while ( netAppOpenIdx != -1 ){
				String resultSubstring = resultsText.substring(netAppOpenIdx, netAppCloseIdx);
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(resultSubstring));
				doc = db.parse(is);

				nodes.add(createTreeNode(doc.getDocumentElement()));

				netAppOpenIdx = resultsText.indexOf("<netapp", netAppCloseIdx);
				netAppCloseIdx = resultsText.indexOf("</netapp>", netAppOpenIdx)	+ "</netapp>".length();
			}

			// No fragment gives an empty tree. One fragment becomes the root, with row 3 expanded.
			// Several fragments are placed under an unnamed root.
			if (nodes.size() == 0)
				outputTree.setModel(null);
			else if (nodes.size() == 1){
				outputTree.setModel(new DefaultTreeModel(nodes.get(0)));
				outputTree.expandRow(3);
			} else {
				DefaultMutableTreeNode root = new DefaultMutableTreeNode();
				for (MutableTreeNode node : nodes)
					root.add(node);
				outputTree.setModel(new DefaultTreeModel(root));
			}
		} catch (Exception exc) {
			outputTree.setModel(null);
			exc.printStackTrace();
		}
	}

	private void loadJobInfo(Job newJob){
		if (newJob == null)
			return;

		// The input, output, parsed output tree and HTTP header all come from the stored Job.
		setInput(newJob.getInput());
		setOutput(newJob.getOutput());
		updateOutputTree(newJob.getOutput());
		setHttpOutput(newJob.getHTTPHeader());
		jobList.setSelectedItem(newJob);
		jobList.updateUI();
		input.grabFocus();
		// The navigation buttons follow the job's position. For example, with 3 jobs, index 0
		// disables Back and enables Next.
		int idx = jobHistory.indexOf(newJob);
		lastJob.setEnabled(idx > 0);
		nextJob.setEnabled(idx < jobHistory.size()-1);
	}

	private ZapiDoc getDocByName(String docName) {
		// Returns the first document whose name matches exactly, or null, including when docName
		// is null.
		for (ZapiDoc documentation : docList)
		{
			if (documentation.getDocName().equals(docName))
				return documentation;
		}
		return null;
	}

	private Job getLastJob(){
		Job job = null;

		// At index 0 the first job is returned again, and with no selection (-1) the result is
		// null.
		int idx = jobList.getSelectedIndex();

		if (idx == 0)
			job = jobHistory.get(0);
		else if (idx > 0)
			job = jobHistory.get(idx-1);

		return job;
	}

	private Job getNextJob(){
		Job job = null;

		int idx = jobList.getSelectedIndex();

		// A next job exists when the size is at least idx + 2. For example, size 3 at idx 1 gives
		// job 2, and at idx 2 gives null.
		if (jobHistory.size() >= idx + 2)
			job = jobHistory.get(idx+1);

		return job;
	}

	private void clearJobHistory() {
		// A new vector is assigned rather than the old one cleared, so a vector held in another
		// tab's saved state is left intact.
		jobHistory = new Vector<Job>();
		jobList.setModel(new DefaultComboBoxModel(jobHistory));
		jobList.setSelectedItem(null);
		lastJob.setEnabled(false);
		nextJob.setEnabled(false);
		jobList.updateUI();
	}

	private void storeJob(Job job) {
		boolean limitJobHistory = ZapiPreferences.getBoolean(HISTORY_LIMITED);
		int jobHistorySize = ZapiPreferences.getInt(HISTORY_SIZE);
		// The oldest jobs go until there is room for the new one. For example, with a limit of 5
		// and 5 jobs, the oldest goes before the new one is added.
		while (limitJobHistory && jobHistory.size() >= jobHistorySize)
			jobHistory.remove(0);
		jobHistory.add(job);
		jobList.setSelectedItem(job);
		jobList.setEnabled(true);
		// The new job is last, so Next is disabled and Back is enabled once there are two or more
		// jobs.
		int idx = jobList.getSelectedIndex();
		lastJob.setEnabled(idx > 0);
		nextJob.setEnabled(idx < jobHistory.size()-1);
	}

	private void trimJobHistory(){
		boolean limitJobHistory = ZapiPreferences.getBoolean(HISTORY_LIMITED);
		int jobHistorySize = ZapiPreferences.getInt(HISTORY_SIZE);
		if (limitJobHistory){
			// Removes the oldest jobs down to the limit. For example, a limit of 2 with 5 jobs
			// removes the first 3.
			while (jobHistory.size() > jobHistorySize)
				jobHistory.remove(0);
		}
		jobList.setEnabled(jobHistory.size() > 0);
		int idx = jobList.getSelectedIndex();
		// When nothing is selected but jobs remain, the newest one is selected.
		if (idx == -1 && jobHistory.size() > 0){
			idx = jobHistory.size()-1;
			jobList.setSelectedIndex(idx);
		}
		lastJob.setEnabled(idx > 0);
		nextJob.setEnabled(idx < jobHistory.size()-1);
	}

	private void copyAllJobs() {
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty("line.separator");
		// Jobs are written oldest first, each as a block with its start time, host, port, user
		// name, input and output.
		for (Job job : jobHistory) {
			ConnectionInfo ci = job.getConnectionInfo();
			result.append("/*********************************");
			result.append(newLine + job.getStartTime() + newLine);
			result.append("Host: " + ci.getHost() + newLine);
			result.append("Port: " + ci.getPort() + newLine);
			result.append("Username: " + ci.getUsername() + newLine + newLine);
			result.append(job.getInput() + newLine + newLine);
			result.append("---------------" + newLine + newLine);
			result.append(job.getOutput() + newLine + newLine);
			result.append("*********************************/");
			result.append(newLine + newLine + newLine);
		}
		setClipboard(result.toString().trim());
	}

	private void setClipboard(String data) {
		StringSelection stringSelection = new StringSelection(data);
		Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Passes no clipboard owner, so nothing is told when another program replaces the
		// contents.
		clpbrd.setContents(stringSelection, null);
	}

	private void setExplore(String text){
		explore.setText(text);
	}

	private void setDevelopJava(String text) {
		developJava.setText(text);
	}

	private void setDevelopPerl(String text) {
		developPerl.setText(text);
	}
	
	private void setDevelopPython(String text) {
		developPython.setText(text);
	}

	private ZapiDoc getLastDoc() {
		// This is the name storePreferences saves on each Execute.
		String lastDoc = ZapiPreferences.get(DOCNAME);
		return getDocByName(lastDoc);
	}

	private void storePreferences() {
		// A ZapiDoc selection stores its document name, the sentinel included. Any other selection
		// is stored as the String itself.
		Object selectedType = types.getSelectedItem();
		String lastSelectedDoc;
		if (selectedType instanceof ZapiDoc)
			lastSelectedDoc = ((ZapiDoc) selectedType).getDocName();
		else
			lastSelectedDoc = (String) selectedType;
		ZapiPreferences.put(DOCNAME, lastSelectedDoc);
	}

	private void setNonEditable(final JTextComponent comp){
		// The cursor is saved before editing is turned off and restored after, so the component
		// keeps the cursor it had.
		Cursor cursor = comp.getCursor();
		comp.setEditable(false);
		comp.setCursor(cursor);
		// Read-only text components hide the caret, so it is shown while the component has focus
		// to allow keyboard navigation and selection.
		comp.addFocusListener(new FocusListener(){
			@Override
			public void focusGained(FocusEvent arg0) {
				comp.getCaret().setVisible(true);
			}
			@Override
			public void focusLost(FocusEvent arg0) {
				comp.getCaret().setVisible(false);
			}
		});
	}

	public void generate(ZephyrDesc dataNode, ZephyrDesc root) {
		// Comment and optional-element settings are read at each call, so preference changes apply
		// to the next generation.
		boolean addComments = ZapiPreferences.getBoolean(PreferenceConstant.ENABLE_COMMENTS);
		boolean addOptionals = ZapiPreferences.getBoolean(PreferenceConstant.ENABLE_OPTIONALS);

		XMLGenerator xmlGenerator = new XMLGenerator(view);
		PerlGenerator perlGenerator = new PerlGenerator(view);
		JavaGenerator javaGenerator = new JavaGenerator(view);
		PythonGenerator pythonGenerator = new PythonGenerator();

		// Each language is generated on its own. A failure leaves only that language's text null.
		String xmlCode = generateCode(xmlGenerator, dataNode, root, addComments, addOptionals);
		String perlCode = generateCode(perlGenerator, dataNode, root, addComments, addOptionals);
		String javaCode = generateCode(javaGenerator, dataNode, root, addComments, addOptionals);
		String pythonCode = generateCode(pythonGenerator, dataNode, root, addComments, addOptionals);

		// The XML request goes into the Execute input, where setInput also applies sample-value
		// highlighting. The other languages fill the Develop tabs.
		setInput(xmlCode);
		setDevelopPerl(perlCode);
		setDevelopJava(javaCode);
		setDevelopPython(pythonCode);
	}

	private String generateCode(Generator generator, ZephyrDesc treeNode, ZephyrDesc docRoot, boolean addComments, boolean addOptionals){
		String code = null;
		try {
			// ZephyrCodeGen takes the document root before the node, the reverse of this method's
			// parameter order.
			code = ZephyrCodeGen.generateCode(generator, docRoot, treeNode, addComments, addOptionals);
			code = code.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * Convert the provided XML node into JTree and return the root node of the tree
	 */
	private DefaultMutableTreeNode createTreeNode(Node xmlNode)
	{
		// A text node is labeled with its value and any other node with its name.
		DefaultMutableTreeNode node = null;

		if (xmlNode.getNodeType() == Node.TEXT_NODE)
			node = new DefaultMutableTreeNode(xmlNode.getNodeValue());
		else
			node = new DefaultMutableTreeNode(xmlNode.getNodeName());

		// Each non-empty attribute becomes a child leaf. For example, status="passed" shows as
		// '--> status="passed"'.
		NamedNodeMap attributes = xmlNode.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attr = attributes.item(i);
				String key = attr.getNodeName().trim();
				String value = attr.getNodeValue();

				if (value != null && value.length() > 0) {
					node.add(new DefaultMutableTreeNode("--> " + key + "=\"" + value.trim() + "\""));
				}
			}
		}

		if (xmlNode.hasChildNodes()) {
			NodeList children = xmlNode.getChildNodes();
			if (children != null) {
				int count = children.getLength();
				// An element whose single child is text is folded into one "name = value" leaf.
				// For example, <name>vol0</name> shows as "name = vol0".
				if (count == 1 && children.item(0).getNodeType() == Node.TEXT_NODE){
					Node childNode = children.item(0);
					return new DefaultMutableTreeNode(xmlNode.getNodeName() + " = " + childNode.getNodeValue());
				}
				else {
					// Element children recurse. Other children whose value is not blank, such as
					// text mixed with elements, become leaves, and whitespace between tags is
					// skipped.
					for (int i = 0; i < count; i++) {
						Node childNode = children.item(i);
						if (childNode != null) {
							if (childNode.getNodeType() == Node.ELEMENT_NODE)
								node.add(createTreeNode(childNode));
							String nodeValue = childNode.getNodeValue();
							if (nodeValue != null) {
								String trimmedNode = nodeValue.trim();
								if (trimmedNode.equals("\n") || trimmedNode.equals("\r\n")
										|| trimmedNode.length() <= 0)
									continue;
								node.add(createTreeNode(childNode));
							}
						}
					}
				}
			}
		}

		return node;
	}
	
	
	private class ZapiDocLoader extends SwingWorker<Void, Void> {
		private final InputStream stream;

		public ZapiDocLoader(InputStream stream){
			this.stream = stream;
		}
		@Override
		protected Void doInBackground() {
			// try-with-resources closes the stream once explore has read it. A read error is
			// printed, and the explore text keeps whatever it already held.
			try (InputStream in = stream) {
				explore.read(in, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
