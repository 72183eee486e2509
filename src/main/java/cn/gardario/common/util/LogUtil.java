/*
 * Passes debug and info messages to android.util.Log only while the public DEBUG flag is true.
 */
package cn.gardario.common.util;

import android.util.Log;

public class LogUtil {

	public static boolean DEBUG = true;

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, msg);
		}
	}
}
