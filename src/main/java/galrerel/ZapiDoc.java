package galrerel;

import java.util.Arrays;

/**
 * A ZapiDoc listed in config.ini, or opened from a file, with the API versions it describes.
 */
public class ZapiDoc {

	private final String docName;
	private final String fileName;
	private final ConnectionType connType;
	private final String[] versions;

	public ZapiDoc(String docName, String fileName, ConnectionType connType, String[] versions) {
		this.docName = docName;
		this.fileName = fileName;
		this.connType = connType;
		this.versions = versions;
	}

	public String getDocName() {
		return docName;
	}

	public String getFileName() {
		return fileName;
	}

	public ConnectionType getConnType() {
		return connType;
	}

	/**
	 * The version written into generated requests: the first listed one, or "1.0" when none is.
	 */
	public String getVersion() {
		if (versions == null || versions.length == 0)
			return "1.0";
		return versions[0];
	}

	public boolean supportsVersion(String version) {
		return versions != null && Arrays.asList(versions).contains(version);
	}

	@Override
	public String toString() {
		return docName;
	}
}
