package cn.gardario.service.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the log-collection service's client library, which no registry serves. It keeps
 * the installed mark in the app's preferences and writes each begin, end and event that it is
 * given to android.util.Log under the tag "LogService". It sends nothing anywhere.
 */
public class LogService {

	public static final String TAG = "LogService";
	private static final String KEY_INSTALLED = "installed";
	private static SharedPreferences mPreferences = null;

	public static void init(Context context, String appKey, String appSecret) {
		mPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	public static void logException(boolean enabled) {
	}

	public static boolean isInstalled() {
		return mPreferences.getBoolean(KEY_INSTALLED, false);
	}

	public static void setInstalled() {
		mPreferences.edit().putBoolean(KEY_INSTALLED, true).commit();
	}

	public static void setDebugEnabled(boolean enabled) {
	}

	public static void setSendLogStrategy(Context context, int strategy, int interval) {
	}

	public static void onEventBegin(Context context, String action) {
		Log.i(TAG, "begin " + action);
	}

	public static void onEventEnd(Context context, String action) {
		Log.i(TAG, "end " + action);
	}

	public static void onEvent(Context context, String action, HashMap map) {
		Log.i(TAG, "event " + action + " " + map);
	}

	public static void onEvent(Context context, String action, String value) {
		Log.i(TAG, "event " + action + " " + value);
	}
}
