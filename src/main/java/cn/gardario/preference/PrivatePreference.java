package cn.gardario.preference;

import java.util.HashMap;

/**
 * The app's process-wide settings, such as "log_push" and "project_vendor".
 */
public class PrivatePreference {

	private static final HashMap<String, String> mValues = new HashMap<String, String>();

	public static synchronized String getValue(String key, String def) {
		String value = mValues.get(key);
		return value == null ? def : value;
	}

	public static synchronized void setValue(String key, String value) {
		mValues.put(key, value);
	}

	/**
	 * Turns integers separated by commas into an array. Returns null when a part is no integer.
	 */
	public static int[] str2IntArray(String str) {
		String[] parts = str.split(",");
		int[] result = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				result[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}
}
