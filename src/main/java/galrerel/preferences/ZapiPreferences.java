package galrerel.preferences;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.prefs.Preferences;

/**
 * The user's settings, kept by java.util.prefs. Each getter answers the constant's default while
 * nothing is stored under it.
 */
public class ZapiPreferences {

	private static final Preferences prefs = Preferences.userNodeForPackage(ZapiPreferences.class);

	public static String get(PreferenceConstant key) {
		return prefs.get(key.name(), (String) key.getDefaultValue());
	}

	public static void put(PreferenceConstant key, String value) {
		prefs.put(key.name(), value);
	}

	public static boolean getBoolean(PreferenceConstant key) {
		return prefs.getBoolean(key.name(), (Boolean) key.getDefaultValue());
	}

	public static void putBoolean(PreferenceConstant key, boolean value) {
		prefs.putBoolean(key.name(), value);
	}

	public static int getInt(PreferenceConstant key) {
		return prefs.getInt(key.name(), (Integer) key.getDefaultValue());
	}

	public static void putInt(PreferenceConstant key, int value) {
		prefs.putInt(key.name(), value);
	}

	/**
	 * The object serialized under the key, or null when nothing is stored.
	 */
	public static Object getObject(PreferenceConstant key) throws IOException, ClassNotFoundException {
		byte[] bytes = prefs.getByteArray(key.name(), null);
		if (bytes == null)
			return null;
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
