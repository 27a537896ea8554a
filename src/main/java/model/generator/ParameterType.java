package model.generator;

/**
 * The simple types of a ZapiDoc, each with the value that generated code writes for an input of
 * that type. A string's is empty: the generators write a "<name>" placeholder instead.
 */
public enum ParameterType {
	STRING(""), INTEGER("1024"), BOOLEAN("true");

	private final String sampleValue;

	private ParameterType(String sampleValue) {
		this.sampleValue = sampleValue;
	}

	public String getSampleValue() {
		return sampleValue;
	}

	/**
	 * The simple type named as in a ZapiDoc ("string", "integer", "boolean"), or null for any other
	 * name.
	 */
	public static ParameterType forName(String typeName) {
		for (ParameterType type : values())
			if (type.name().toLowerCase().equals(typeName))
				return type;
		return null;
	}
}
