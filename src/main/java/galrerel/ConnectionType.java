package galrerel;

/**
 * The kinds of host a connection or a ZapiDoc is for, each with its transport's default port.
 */
public enum ConnectionType {
	FILER(80), FILER_SECURE(443), DFM(8088), DFM_SECURE(8488);

	private final int defaultPort;

	private ConnectionType(int defaultPort) {
		this.defaultPort = defaultPort;
	}

	public int getDefaultPort() {
		return defaultPort;
	}
}
