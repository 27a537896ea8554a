package galrerel;

import javax.swing.tree.TreePath;

/**
 * One request sent to a host, with its reply once ExecuteJob has run it.
 */
public class Job {

	private final ConnectionInfo connectionInfo;
	private final String input;
	private final TreePath selectionPath;
	private final String startTime;
	private final String docName;
	private final String api;
	private String output;
	private boolean success;
	private String httpHeader = "";
	private long executeTime;

	public Job(ConnectionInfo connectionInfo, String input, TreePath selectionPath, String startTime,
			String docName, String api) {
		this.connectionInfo = connectionInfo;
		this.input = input;
		this.selectionPath = selectionPath;
		this.startTime = startTime;
		this.docName = docName;
		this.api = api;
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public String getInput() {
		return input;
	}

	public String getApi() {
		return api;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	/**
	 * False only when no reply came from the host.
	 */
	public boolean getSuccess() {
		return success;
	}

	void setSuccess(boolean success) {
		this.success = success;
	}

	public String getHTTPHeader() {
		return httpHeader;
	}

	void setHTTPHeader(String httpHeader) {
		this.httpHeader = httpHeader;
	}

	/**
	 * Milliseconds from sending the request to the last reply.
	 */
	public long getExecuteTime() {
		return executeTime;
	}

	void setExecuteTime(long executeTime) {
		this.executeTime = executeTime;
	}

	@Override
	public String toString() {
		return startTime + "  " + api;
	}
}
