/*
 * Holds one host's connection settings; every field is fixed at construction except hostName,
 * which setHostName can change later. ExecuteJob lowercases the protocol, trims the host and adds
 * the port to build each request URL. It sends the username and password as HTTP Basic credentials
 * and picks the request path from the connection type.
 */
package galrerel;

import java.io.Serializable;

/**
 * Where and as whom requests are sent.
 */
public class ConnectionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String host;
	private final String protocol;
	private final int port;
	private final String username;
	private final String password;
	private final ConnectionType connectionType;
	/**
	 * This is the only mutable field, and ExecuteJob never reads it.
	 */
	private String hostName;

	public ConnectionInfo(String host, String protocol, int port, String username, String password,
			ConnectionType connectionType, String hostName) {
		this.host = host;
		this.protocol = protocol;
		this.port = port;
		this.username = username;
		this.password = password;
		this.connectionType = connectionType;
		this.hostName = hostName;
	}

	public String getHost() {
		return host;
	}

	public String getProtocol() {
		return protocol;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
}
