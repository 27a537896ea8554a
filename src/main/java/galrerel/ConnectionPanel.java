/*
 * Builds a Swing form that collects a host, transport, port, credentials and an optional tunneling
 * name, and on Connect or Enter validates them and sends a fixed set of probe requests, each as
 * its own ExecuteJob. Finished jobs come back through jobComplete, which stores each reply in
 * infoHistory under its query. Once every query for the host type has answered, the replies are
 * parsed into an API version string, a status message and a ConnectionInfo, which go to
 * view.connect. Each connect clears waitingOnList and infoHistory first, and progressMonitor is
 * shared between connect and jobComplete.
 */
package galrerel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import model.generator.ZephyrCodeGen;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

import galrerel.preferences.PreferenceConstant;
import galrerel.preferences.ZapiPreferences;

/**
 * Acts as the JobSpawner for its own probe jobs, so ExecuteJob reports each finished job back
 * through jobComplete.
 */
public class ConnectionPanel extends JPanel implements JobSpawner {

	private static final long serialVersionUID = -7766828006518059630L;
	
	/**
	 * The port text must parse as an int before getConnectionInfo or connect read it; the vfiler
	 * field stays read-only until the tunneling box is checked.
	 */
	private JTextComponent host, portField, user, password, vfiler;
	
	private final View view;
	
	private JPanel panel;
	
	/**
	 * Compared exactly against "filer" and "dfm" in most methods, but addInputPanel only checks
	 * contains.
	 */
	private String  hostType;
	
	private JComboBox protocolComboBox;
	
	/**
	 * Both are set as a side effect of getConnectionInfo, and connect reads connectionType right
	 * after calling it.
	 */
	private int port;

	private ConnectionType connectionType;
	
	private ProgressMonitor progressMonitor;
	
	/**
	 * The size of each list is the number of replies jobComplete waits for before parsing.
	 */
	private ArrayList<String> filerQueries = new ArrayList<String>();
	private ArrayList<String> dfmQueries = new ArrayList<String>();
	
	private Vector<ConnectionInfo> connectionList;
	
	/**
	 * Keyed by job.getApi(), which connect sets to the bare query element, so the connect methods
	 * look replies up by that same text.
	 */
	private HashMap<String, Job> infoHistory;
	private ArrayList<Job> waitingOnList;
	
	
	/**
	 * A missing saved connection list, or any failure reading it, falls back to an empty Vector.
	 */
	public ConnectionPanel(View view, String hostType){
		this.view = view;
		this.panel = this;
		this.hostType = hostType;
		
		Object obj;
		try {
			obj = ZapiPreferences.getObject(PreferenceConstant.CONNECTION_LIST);
		} catch (Exception e) {
			obj = null;
		}
		
		loadQueries();
		addInputPanel();
			
		infoHistory = new HashMap<String, Job>();
		waitingOnList = new ArrayList<Job>();
		
		
		if(obj != null && obj instanceof Vector<?>)
			connectionList = (Vector<ConnectionInfo>) obj;
		else
			connectionList = new Vector<ConnectionInfo>();
		
		
	}

	private void loadQueries() {
		filerQueries.add("<system-get-ontapi-version/>");
		filerQueries.add("<system-get-version/>");
		filerQueries.add("<system-get-info/>");
		filerQueries.add("<net-interface-get/>"); //Used only to determine whether the system is a vserver
	    dfmQueries.add("<dfm-about/>");		
	}
	
	
	private void addInputPanel(){
		
		JPanel inputPanel = new JPanel(new BorderLayout());
		
		// GridLayout fills row by row, so each add pair puts a host-side widget on the left and a
		// credential-side widget on the right; ten adds use five of the six rows.
		JPanel inputFieldsPanel = new JPanel(new GridLayout(6, 2, 80, 0));
		
		JLabel hostHelp = new JLabel("");
		
		// Any other hostType leaves the help label blank.
		if(hostType.equals("filer"))
			hostHelp.setText("Connect to storage system or simulator");
		else if(hostType.equals("dfm"))
			hostHelp.setText("Connect to DataFabric Manager server");

		
		
		host = new JTextField(16);
		addControlKeyListener(host);
		JLabel userNameLabel = new JLabel("Username");
		user = new JTextField(16);
		addControlKeyListener(user);
		JLabel passwordLabel = new JLabel("Password");
		password= new JPasswordField(16);
		addControlKeyListener(password);
		
		JPanel portLabelPanel = new JPanel(new BorderLayout());
		portLabelPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,25));
		JLabel proto = new JLabel("Transport");
		JLabel portLabel = new JLabel("Port");
		portLabelPanel.add(proto, BorderLayout.WEST);
		portLabelPanel.add(portLabel, BorderLayout.EAST);

		JPanel portFieldPanel = new JPanel(new BorderLayout());
		String [] protocols = {"HTTP","HTTPS"};
		
		protocolComboBox = new JComboBox(protocols);
		portField = new JTextField(5);
		// The first item, HTTP, is selected at this point, so the field starts with that
		// transport's default port; switching transport later overwrites any port the user typed.
		portField.setText(Integer.toString(getSelectedDefaultPort()));
		protocolComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				portField.setText(Integer.toString(getSelectedDefaultPort()));		
			}			
		});	

		
		portFieldPanel.add(protocolComboBox, BorderLayout.WEST);
		portFieldPanel.add(portField, BorderLayout.EAST);
		
		JLabel emptyLabel = new JLabel("");
		JCheckBox checkBox = new JCheckBox("Use vFiler or Vserver tunneling");
		checkBox.setSelected(false);
		JLabel vfilerLabel = new JLabel("vFiler unit or Vserver name");
		vfiler = new JTextField(16);		
		vfiler.setEditable(false);
		
		// Unchecking empties the name as well as locking it, so getVfilerName then returns an
		// empty string.
		checkBox.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent event) {
				AbstractButton abstractButton = (AbstractButton) event.getSource();
				ButtonModel buttonModel = abstractButton.getModel();
				 boolean selected = buttonModel.isSelected();
				 
				 if(selected)
					 vfiler.setEditable(true);
				 else {
					vfiler.setText("");
					vfiler.setEditable(false);
				 }
			}			 
		});
		
		// Starts as true, so a hostType containing neither "filer" nor "dfm" still shows the
		// tunneling controls.
		boolean vfilerFlag = true;
		if(hostType.contains("filer"))
			vfilerFlag = true;
		else if(hostType.contains("dfm"))
			vfilerFlag = false;
		
		
		vfilerLabel.setVisible(vfilerFlag);
		checkBox.setVisible(vfilerFlag);
		vfiler.setVisible(vfilerFlag);		

		
		
		inputFieldsPanel.add(hostHelp);
		inputFieldsPanel.add(userNameLabel);
		
		
		inputFieldsPanel.add(host);
		inputFieldsPanel.add(user);
		
		inputFieldsPanel.add(portLabelPanel);
		inputFieldsPanel.add(passwordLabel);
		
		inputFieldsPanel.add(portFieldPanel);
		inputFieldsPanel.add(password);
		
			
		inputFieldsPanel.add(emptyLabel);
		inputFieldsPanel.add(vfilerLabel);
		
		inputFieldsPanel.add(checkBox);
		inputFieldsPanel.add(vfiler);

		
		inputPanel.add(inputFieldsPanel, BorderLayout.EAST);
		
		JPanel connectionPanel = new JPanel(new BorderLayout());
		connectionPanel.setBorder(BorderFactory.createEmptyBorder(10,200,0, 200));
		JButton load = new JButton("Connect");
		if(hostType.equals("filer"))
			load.setToolTipText("Connect to the storage system or simulator to load corresponding Data ONTAP APIs."); 
		else if(hostType.equals("dfm"))
			load.setToolTipText("Connect to the DataFabric Manager server to load corresponding DFM APIs.");
		load.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent event) {
				connect();
			}			
		});
		
		connectionPanel.add(load);
		
		inputPanel.add(connectionPanel, BorderLayout.SOUTH);
		
		panel.add(inputPanel);	
		
	}
	

	public JPanel getPanel() {
		return panel;
	}
	
	public String getHostName(){
		return host.getText().trim();
	}
	
	public String getUserName(){
		return user.getText().trim();
	}
	
	public String getVfilerName(){
		return vfiler.getText().trim();
	}
	
	public String getProtocol(){
		return protocolComboBox.getSelectedItem().toString();
	}
	
	public String getPort(){
		return portField.getText().trim();
	}

	/**
	 * Parses the port without checking, so it throws NumberFormatException on non-numeric text;
	 * connect validates the port before calling it.
	 */
	private ConnectionInfo getConnectionInfo() {
		String hostName = host.getText();
		String protocol = getProtocol();
		String userName = user.getText();
		String password = this.password.getText();
		port = Integer.parseInt(portField.getText());
		connectionType = getConnectionType();
		return new ConnectionInfo(hostName, protocol, port, userName, password, connectionType, "");
	}

	
	/**
	 * Maps transport and host type to one of four constants; any other hostType yields null.
	 */
	private ConnectionType getConnectionType() {
		String protocol = protocolComboBox.getSelectedItem().toString();
		ConnectionType connectionType = null;
		if(protocol.equals("HTTP") && hostType.equals("filer"))
			connectionType = ConnectionType.FILER;
		else if(protocol.equals("HTTPS") && hostType.equals("filer"))
			connectionType = ConnectionType.FILER_SECURE;
		else if(protocol.equals("HTTP") && hostType.equals("dfm"))
			connectionType = ConnectionType.DFM;
		else if(protocol.equals("HTTPS") && hostType.equals("dfm"))
			connectionType = ConnectionType.DFM_SECURE;
		return connectionType;
	}

	/**
	 * Pressing Enter in the host, user or password field acts like the Connect button.
	 */
	private void addControlKeyListener(JComponent component){
		component.addKeyListener(new KeyAdapter() {
			@Override
		    public void keyPressed(KeyEvent e) {
			  if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				  connect();
			  }
			}	
		});
	}
	
	private  int getSelectedDefaultPort() {
		return getConnectionType().getDefaultPort();
	}
	
	/**
	 * Connect by querying the server for various debug/display information.
	 */
	private void connect() {
		// Checks run in order host, port, username, and only the first failure is shown; the
		// password may be empty.
		if(!validTextInput(host.getText())) {
			popupError("You must specify a host.");
			return;
		}
		if(!validPortInput(portField.getText())) {
			popupError("Invalid port specified.");
			return;
		}
		if(!validTextInput(user.getText())) {
			popupError("You must provide a username.");
			return;
		}	
		
		// Called only to set connectionType; the returned ConnectionInfo is discarded.
		getConnectionInfo();
		
		// Zero delays make the dialog appear at once; with a range up to Integer.MAX_VALUE,
		// progress 1 shows almost no advance until a reply closes it.
		UIManager.put("ProgressMonitor.progressText","");
		this.progressMonitor = new ProgressMonitor(panel, "Connecting...", null, 0, Integer.MAX_VALUE);
		progressMonitor.setMillisToDecideToPopup(0);
		progressMonitor.setMillisToPopup(0);
		progressMonitor.setProgress(1);
		
		
		String name = this.host.getText().trim();
		String protocol = this.getProtocol();
		int port = Integer.parseInt( this.portField.getText());
		
		String username = this.user.getText();
		String pass = this.password.getText();
		ConnectionType type  = connectionType;
		
		// Every job of this attempt shares this one ConnectionInfo object, so later setHostName
		// calls act on it.
		ConnectionInfo info = new ConnectionInfo(name, protocol, port, username, pass, type, null); 
		infoHistory.clear();
		waitingOnList.clear();
		
		// Any type other than the two filer constants uses the single DFM query.
		List<String> queries = null;
		if(type == ConnectionType.FILER || type == ConnectionType.FILER_SECURE)
			queries = filerQueries;
		else
			queries = dfmQueries;
		
		
		// Each bare query is wrapped in the root envelope element before sending; for example
		// "<dfm-about/>" becomes the envelope with that element as its only child.
		for(String cmd: queries) {
			StringBuilder sb = new StringBuilder();
			sb.append("<netapp xmlns=\"http://www.netapp.com/filer/admin\" version=\"1.0\">");
			sb.append(cmd);
			sb.append("</netapp>");
			String xml = sb.toString();
			Job job = new Job(info,xml,null,null,null,cmd);
			waitingOnList.add(job);
			new ExecuteJob(job,this).execute();
		}
	}

	/**
	 * Accepts 0 through 65535 inclusive; "70000" and "abc" both return false.
	 */
	private boolean validPortInput(String portText) {
			int port = 0;
			try {
				port = Integer.parseInt(portText);
			} catch (NumberFormatException e) {
				return false;
			}
			if(port < 0 || port > 65535)
				return false;
			return true;
		}

	/**
	 * Null, empty and whitespace-only text are all rejected.
	 */
	private boolean validTextInput(String userText) {
		if(userText == null || userText.trim().equals(""))
			return false;
		return true;
	}

	private void popupError(String msg) {
			JOptionPane.showMessageDialog(null, msg,  "Error", JOptionPane.ERROR_MESSAGE);		
		}
	
	/**
	 * Replies for jobs not in waitingOnList are ignored, and a cancelled monitor drops the reply
	 * unrecorded. The first recorded reply closes the monitor. A failed job clears both
	 * collections, so later replies from the same attempt no longer match waitingOnList. Parsing
	 * starts only when the recorded count equals the query count, for example 4 for a storage
	 * system.
	 */
	@Override
	public void jobComplete(Job job) {
		
		if(waitingOnList.contains(job)) {
			if(progressMonitor.isCanceled())
				return;
			infoHistory.put(job.getApi(), job);
			progressMonitor.close();
			if(!job.getSuccess()) {
				infoHistory.clear();
				waitingOnList.clear();
				popupError("Error connecting:\n" + job.getOutput());
				return;
			}
			
			if(job.getConnectionInfo().getConnectionType() == ConnectionType.FILER || job.getConnectionInfo().getConnectionType() == ConnectionType.FILER_SECURE) {
				if(infoHistory.size() == filerQueries.size()) {
					connectFiler();
				}
			} else {
				if(infoHistory.size() == dfmQueries.size()) {
					connectDFM();
				}			
			}		
		}
	}

	/**
	 * isClusterMode picks which reply set is parsed and how the API string is built.
	 */
	private void connectFiler() {
		if(isClusterMode())
			connectFilerClusterMode();
		else
			connectFilerNonCluster();
	}
	

	/**
	 * A missing version node throws inside the try, so the user gets an error popup and
	 * view.connect is not called.
	 */
	private void connectFilerClusterMode() {
		String major = null;
		String minor = null;
		
		String version = null;
		
		
		try {
			String ontapiOutput = infoHistory.get("<system-get-ontapi-version/>").getOutput();
			String versionOutput = infoHistory.get("<system-get-version/>").getOutput();
			
			Document doc = parseDoc(ontapiOutput)	;
			Node n = doc.selectSingleNode("//major-version");
			major = n.getText();
			n = doc.selectSingleNode("//minor-version");
			minor = n.getText();
			
			doc = parseDoc(versionOutput);
			n = doc.selectSingleNode("//version");
			version = n.getText();
			
		} catch(Exception e) {
			popupError("Error connecting:\n" + e.getMessage());
			return;
		}
			
		
		// For major 1 and minor 21 this gives "1.21_Cluster_Mode", which becomes "1.21_Vserver"
		// when the interface query reply lacks "Unable to find API".
		String apiString = major + "." + minor + "_Cluster_Mode";
		
		if(infoHistory.get("<net-interface-get/>").getOutput().contains("Unable to find API")) {
			//Not a Vserver
		} else {
			//Vserver
			apiString = major + "." + minor + "_Vserver";
		}
		
		
		ConnectionInfo info = infoHistory.get("<system-get-ontapi-version/>").getConnectionInfo();
		String connectedToString = String.format("Connected to %s@%s:%s (%s). [%s / %s]", info.getUsername() , info.getHost(),info.getPort(),info.getProtocol(), version, apiString);
		view.connect(apiString, info, connectedToString);	
	}
	
	
	/**
	 * Besides the version replies, reads the system name and model from the system-get-info reply
	 * for the status message.
	 */
	private void connectFilerNonCluster() {
		String major = null;
		String minor = null;
		String version = null;
		String name = null;
		String model = null;
		
		
		try {
			String ontapiOutput = infoHistory.get("<system-get-ontapi-version/>").getOutput();
			String versionOutput = infoHistory.get("<system-get-version/>").getOutput();
			String infoOutput = infoHistory.get("<system-get-info/>").getOutput();
			
			Document doc = parseDoc(ontapiOutput);
			Node n = doc.selectSingleNode("//major-version");
			major = n.getText();
			n = doc.selectSingleNode("//minor-version");
			minor = n.getText();
			
			doc = parseDoc(versionOutput);
			n = doc.selectSingleNode("//version");
			version = n.getText();

			doc = parseDoc(infoOutput);
			n = doc.selectSingleNode("//system-name");
			name = n.getText();
			n = doc.selectSingleNode("//system-model");
			model = n.getText();
			
			
		} catch(Exception e) {
			popupError("Error connecting:\n" + e.getMessage());
			return;
		}

		String apiString = major + "." + minor;
		
		// For example 1.15 gives "1.15_7_Mode" while 1.14 stays "1.14".
		if(Integer.parseInt(major) >= 1 && Integer.parseInt(minor) >=15)
			apiString += "_7_Mode";
		
		
		ConnectionInfo info = infoHistory.get("<system-get-ontapi-version/>").getConnectionInfo();
		// Replaces the typed host with the name the system reports, on the ConnectionInfo shared
		// by this attempt's jobs.
		info.setHostName(name);
		String connectedToString = String.format("Connected to %s (%s@%s:%s (%s)) . %s. [%s / %s]",name, info.getUsername(), info.getHost(), info.getPort(), info.getProtocol(), model, version, apiString);
		view.connect(apiString, info, connectedToString);	
	}
	
	/**
	 * A literal "Unauthorized" reply becomes a credentials message; otherwise the reply is parsed
	 * and a results element with status "failed" becomes an exception carrying its reason text.
	 */
	private Document parseDoc(String xml) throws Exception, DocumentException {
		
		if(xml.equals("Unauthorized")) {
			
			throw new Exception("Invalid username or password");
		}
		
		Document doc = ZephyrCodeGen.parseNonvalidating(xml);
		Node n = doc.selectSingleNode("//results");
		Element e = (Element) n;
		if(e.attributeValue("status").equals("failed")) {
			throw new Exception(e.attributeValue("reason"));
		}
		return doc;
	}


	/**
	 * The single DFM reply supplies both the reported host name and the version string.
	 */
	private void connectDFM() {
		Job job = infoHistory.get("<dfm-about/>");
		ConnectionInfo info = job.getConnectionInfo();
		String dfmOutput = job.getOutput();
		String version = null;
		String name = null;
	
		try {
			Document doc = parseDoc(dfmOutput);
			Node n = doc.selectSingleNode("//version");
			version = n.getText();
			n = doc.selectSingleNode("//host-name");
			name = n.getText();
		} catch(Exception e) {
			popupError("Error connecting:\n" + e.getMessage());
			return;
		}
		
		info.setHostName(name);
		
		// Takes the leading "digits.digits" of the version, so "4.0.2" yields API version "4.0"; a
		// version without that prefix leads to the parse error popup.
		Pattern pattern = Pattern.compile("^(\\d+\\.\\d+)");
		Matcher matcher = pattern.matcher(version);
		if (matcher.find()) {
			String apiVersion = matcher.group();
			String message = String.format("Connected to %s (%s@%s:%s (%s)). [%s]",name, info.getUsername() , info.getHost(),info.getPort(),info.getProtocol(), version);
			view.connect(apiVersion, info, message);
		} else {
			popupError("Couldn't parse version number:\n" + version);
		}
	}
	
	/**
	 * True only when the ONTAPI version has major at least 1 and minor at least 15 and the
	 * system-get-version reply contains the exact is-clustered true text; any parse or lookup
	 * error yields false.
	 */
	private boolean isClusterMode() {
		try {
			String output = infoHistory.get("<system-get-ontapi-version/>").getOutput();
			Document doc = parseDoc(output);
			Node n = doc.selectSingleNode("//major-version");
			String major = n.getText();
			n = doc.selectSingleNode("//minor-version");
			String minor = n.getText();
			if(Integer.parseInt(major) >= 1 && Integer.parseInt(minor) >=15) {
				//Test for cluster-mode;
				String clusterTest = infoHistory.get("<system-get-version/>").getOutput();
				// A plain substring search on the raw reply, so different whitespace inside the
				// element would not match.
				if(clusterTest.indexOf("<is-clustered>true</is-clustered>") != -1) {
					return true;
				}						
			}		
		} catch(Exception e) { }
		
		return false;
		
	}

}
