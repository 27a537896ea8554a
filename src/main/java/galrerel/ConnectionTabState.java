/*
 * Holds everything a connection tab shows, as a getter and setter per field with no logic. Each
 * reference field starts null and each int starts 0 until it is set. The tab's editor text, jobs,
 * tree selections, filters, divider and status lines are written here when another tab is
 * selected, and read back when this tab returns.
 */
package galrerel;

import java.awt.Component;
import java.util.Vector;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * What a connection tab shows, kept while another tab is selected.
 */
public class ConnectionTabState {

	private String input;
	private String output;
	/**
	 * These are the jobs sent from this tab, each a Job whose output, success, header and time
	 * ExecuteJob fills in once its reply or failure arrives.
	 */
	private Vector<Job> jobList;
	private Job selectedJob;
	/**
	 * This is held by reference, so the same Swing component can be asked for focus again.
	 */
	private Component focusComponent;
	/**
	 * An index that was never set reads as 0, which cannot be told apart from the first tab.
	 */
	private int selectedTabIndex;
	private ZapiDoc zapiDoc;
	private String status;
	private String connectionStatus;
	/**
	 * The object is shared, not copied, so a setHostName call on it is seen by every holder of
	 * that object.
	 */
	private ConnectionInfo connectionInfo;
	private String zapiTreeFilterText;
	private String outputTreeFilterText;
	/**
	 * TreePath equality compares each node with equals. For ZephyrDesc nodes, which compare by
	 * keyword, value and line number, a saved path can therefore match a path through a filtered
	 * copy of the same tree.
	 */
	private TreePath zapiTreePath;
	private TreePath outputTreePath;
	private int selectedOutputTabIndex;
	private TreeModel outputTreeModel;
	/**
	 * This is kept apart from output, just as Job keeps the HTTP header apart from the reply body.
	 */
	private String httpOutput;
	/**
	 * This is 0 while never set.
	 */
	private int ruleDividerLocation;

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public Vector<Job> getJobList() {
		return jobList;
	}

	public void setJobList(Vector<Job> jobList) {
		this.jobList = jobList;
	}

	public Job getSelectedJob() {
		return selectedJob;
	}

	public void setSelectedJob(Job selectedJob) {
		this.selectedJob = selectedJob;
	}

	public Component getFocusComponent() {
		return focusComponent;
	}

	public void setFocusComponent(Component focusComponent) {
		this.focusComponent = focusComponent;
	}

	public int getSelectedTabIndex() {
		return selectedTabIndex;
	}

	public void setSelectedTabIndex(int selectedTabIndex) {
		this.selectedTabIndex = selectedTabIndex;
	}

	public ZapiDoc getZapiDoc() {
		return zapiDoc;
	}

	public void setZapiDoc(ZapiDoc zapiDoc) {
		this.zapiDoc = zapiDoc;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(String connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public String getZapiTreeFilterText() {
		return zapiTreeFilterText;
	}

	public void setZapiTreeFilterText(String zapiTreeFilterText) {
		this.zapiTreeFilterText = zapiTreeFilterText;
	}

	public String getOutputTreeFilterText() {
		return outputTreeFilterText;
	}

	public void setOutputTreeFilterText(String outputTreeFilterText) {
		this.outputTreeFilterText = outputTreeFilterText;
	}

	public TreePath getZapiTreePath() {
		return zapiTreePath;
	}

	public void setZapiTreePath(TreePath zapiTreePath) {
		this.zapiTreePath = zapiTreePath;
	}

	public TreePath getOutputTreePath() {
		return outputTreePath;
	}

	public void setOutputTreePath(TreePath outputTreePath) {
		this.outputTreePath = outputTreePath;
	}

	public int getSelectedOutputTabIndex() {
		return selectedOutputTabIndex;
	}

	public void setSelectedOutputTabIndex(int selectedOutputTabIndex) {
		this.selectedOutputTabIndex = selectedOutputTabIndex;
	}

	public TreeModel getOutputTreeModel() {
		return outputTreeModel;
	}

	public void setOutputTreeModel(TreeModel outputTreeModel) {
		this.outputTreeModel = outputTreeModel;
	}

	public String getHttpOutput() {
		return httpOutput;
	}

	public void setHttpOutput(String httpOutput) {
		this.httpOutput = httpOutput;
	}

	public int getRuleDividerLocation() {
		return ruleDividerLocation;
	}

	public void setRuleDividerLocation(int ruleDividerLocation) {
		this.ruleDividerLocation = ruleDividerLocation;
	}
}
