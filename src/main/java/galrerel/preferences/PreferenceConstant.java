package galrerel.preferences;

/**
 * The stored settings, each under its own name, with the value it has while nothing is stored.
 */
public enum PreferenceConstant {
	CONNECTION_LIST(null),
	DOCNAME(""),
	SITE_ID(""),
	LAUNCH_COUNT(0),
	ENABLE_COMMENTS(true),
	ENABLE_OPTIONALS(false),
	ENABLE_HIGHLIGHT(true),
	ENABLE_RULE_ENGINE(true),
	ENABLE_ITERATORS(true),
	ITERATOR_FETCH_SIZE(20),
	HISTORY_LIMITED(true),
	HISTORY_SIZE(20),
	ENABLE_CHECK_UPDATES(true),
	FORMAT_OUTPUT(true);

	private final Object defaultValue;

	private PreferenceConstant(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
