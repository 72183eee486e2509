/*
 * Sends analytics events about the app and device to LogService. init, setLogServiceEve and the
 * setLogService methods return early when the "log_push" preference reads "OFF"; pushEventLog does
 * not check it. init starts LogService with a key and secret decoded from preferences. On the
 * first run it then sends an "activation" event and device details, and on later runs a "firing"
 * event, before reporting network, package and version data. addEventLog, addVoiceLog and
 * addSematicLog collect pairs in three shared static JSON objects, which pushEventLog combines
 * into one "event" and then clears.
 */
package cn.gardario.common.logpush;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.gardario.common.DeviceTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.service.log.LogService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UscLogPush 
{
	public static final String TAG = "USC";	
	/**
	 * Pending pairs from addEventLog; null until the first add, and null again after pushEventLog
	 * sends them.
	 */
	private static JSONObject mRecord = null;
	/**
	 * Nested under "voice" in the pushed record; entries wait until addEventLog has created
	 * mRecord and a push follows.
	 */
	private static JSONObject mVoice = null;
	private static JSONObject mSematic = null;
	private static final String KEY_CHANNEL = "LogPushChannelId";
	private static final String LOG_PUSH_ON = "ON";
	private static final String LOG_PUSH_OFF = "OFF";
	/**
	 * File name, under the system data directory, of the id written once by saveUserId.
	 */
	private static final String USER_ID = "user_id.txt";
	
	public static void init(final Context context)
	{
		if (null == context || LOG_PUSH_OFF.equals(getLogPushSign())) {
			return;
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Any exception ends the remaining steps silently; firstInit runs before
				// updateData, so a failure in the device queries also skips network and version
				// reporting.
				try {
					String appKey = getAppkey();
					String appSecret = getAppSecret();
					String channelId = getUmengChannel(context);
					Log.d(TAG, "key : "+appKey);
					
					LogService.init(context,appKey,appSecret);
					LogService.logException(LogUtil.DEBUG);
					
					// LogService's installed flag decides the first run, and it is set before the
					// activation event is sent.
					if (false == LogService.isInstalled()){
						LogService.setInstalled();
						JSONObject json = new JSONObject();
						// The timestamp is appended to the id with no separator, so an id "abc" at
						// 1234 ms gives "abc1234". If the id file already exists, saveUserId
						// returns "-2", which then starts the value.
						json.put("CubeId", saveUserId(context)+System.currentTimeMillis());
						json.put("model", Build.MODEL);
						String vendor = getAppVendor(context);
						json.put("Vendor", vendor);
						setLogServiceEvent(context, "activation",json.toString());
						firstInit(context);
					}else{
						JSONObject json = new JSONObject();
						// getUserId yields "-1" when the id file is absent, and that value then
						// prefixes the timestamp.
						json.put("CubeId", getUserId()+System.currentTimeMillis());
						setLogServiceEvent(context, "firing",json.toString());
					}
					updateData(context);
					LogService.setDebugEnabled(LogUtil.DEBUG);
					LogService.setSendLogStrategy(context, 0, 0);
					LogUtil.i(TAG, "appKey: " + appKey+" channelId:"+channelId);
				} catch (Exception e) {
					
				}
			}
		}).run();
	}
	
	/**   
	* @Title: setLogServiceActionBegin   
	* @Description: 记录Action开始的事件
	* @param context
	* @param action    
	*/
	public static void setLogServiceActionBegin(final Context context,final String action)
	{
		if (null == context || LOG_PUSH_OFF.equals(getLogPushSign())) {
			return;
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				LogService.onEventBegin(context, action);
			}
		}).run();
	}
	
	/**   
	* @Title: setLogServiceActionEnd   
	* @Description: 记录Action结束的事件
	* @param context
	* @param action
	*/
	public static void setLogServiceActionEnd(final Context context,final String action)
	{
		if (null == context || LOG_PUSH_OFF.equals(getLogPushSign())) {
			return;
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				LogService.onEventEnd(context, action);
			}
		}).run();
	}
	
	/**   
	* @Title: setLogServiceActionEnd   
	* @Description: 记录带参数的事件
	* @param context
	* @param action
	* @param hm
	*/
	public static void setLogServiceActionEnd(final Context context,final String action, final HashMap hm)
	{
		if (null == context || LOG_PUSH_OFF.equals(getLogPushSign())) {
			return;
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				LogService.onEvent(context, action, hm);
			}
		}).run();
	}
	
	/**   
	* @Title: setLogServiceEvent   
	* @Description: 记录事件 
	* @param context
	* @param action
	* @param value
	*/
	public static void setLogServiceEvent(final Context context,final String action, final String value)
	{
		if (null == context || LOG_PUSH_OFF.equals(getLogPushSign())) {
			return;
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				LogService.onEvent(context, action, value);
			}
		}).run();
	}
	
	public static void setLogServiceEve(final Context context,final String action, final String value)
	{
		if (null == context || LOG_PUSH_OFF.equals(getLogPushSign())) {
			return;
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				LogService.onEvent(context, action, value);
			}
		}).run();
	}
	
	public static void addEventLog(String code,String value)
	{
		LogUtil.d(TAG, "event log : key  :"+code+"  value  : "+value);
		try {
			if (null == mRecord) {
				mRecord = new JSONObject();
			}
			// A repeated code overwrites the earlier value, because JSONObject.put replaces
			// existing keys.
			mRecord.put(code, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public static void addVoiceLog(String code,String value)
	{
		LogUtil.d(TAG, "Voice : key  :"+code+"  value  : "+value);
		try {
			if (null == mVoice) {
				mVoice = new JSONObject();
			}
			mVoice.put(code, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	public static void addSematicLog(String code,String value)
	{
		LogUtil.d(TAG, "Semantic : key  :"+code+"  value  : "+value);
		try {
			if (null == mSematic) {
				mSematic = new JSONObject();
			}
			mSematic.put(code, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Nothing is sent unless addEventLog has created mRecord; voice and semantic entries on their
	 * own stay pending.
	 */
	public static void pushEventLog(final Context context)
	{
		if (null == mRecord || null == context) {
			return;
		}
		try {
			// JSONObject.put with a null value removes the key, so an empty voice or semantic set
			// leaves that key out rather than writing null.
			mRecord.put("voice", mVoice);
			mRecord.put("semantic", mSematic);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtil.d(TAG, "pushEventLog : "+mRecord.toString());
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				LogService.onEvent(context, "event", mRecord.toString());
				// Clearing all three after sending makes the next add start fresh objects.
				mRecord = null;
				mVoice = null;
				mSematic = null;
			}
		}).run();
	}
	
	/**
	 * Returns "" when the application info or its meta-data is missing, and null when the
	 * meta-data lacks the key; errors are swallowed and keep "".
	 */
	private static String getUmengChannel(Context context)
	{
		String channel = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// channel id configured as meta-data in AndroidManifest.xml
			if (appInfo != null) {
				if (appInfo.metaData != null) {
					channel = appInfo.metaData.getString(KEY_CHANNEL);
				}
			}
		} catch (Exception e) {
		}
		return channel;
	}
	
	/**
	 * Parses the stored string with str2IntArray and decodes it with DeEncrypt; an empty
	 * preference or a null array gives "".
	 */
	private static String getAppkey()
	{
		String ss = PrivatePreference.getValue("pvr_service_appkey", "");
		String result = "";
		int[] intArr = null;
		if (ss != null && !ss.equals("")) {
			intArr = PrivatePreference.str2IntArray(ss);
		}
		if (intArr != null)
			result = DeEncrypt(intArr);

		return result;
	}
	
	/**
	 * Writes and returns the id only when the file does not exist yet. An existing file, or a
	 * failure while creating or writing it, returns "-2" without reading the stored id.
	 */
	public static String saveUserId(Context context)
	{
		File file = new File(Environment.getDataDirectory()+"/"+USER_ID);
		FileOutputStream out = null;
		if (!file.exists()) {
			try {
				file.createNewFile();
				out = new FileOutputStream(file);
				String id = createUserId(context);
				// getBytes uses the platform default charset, and getUserId reads the id back with
				// FileReader, which uses the same default.
				out.write(id.getBytes());
				return id;
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				if (null != out){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} 
		return "-2";
	}
	
	/**
	 * Returns the file's first line, "-1" when the file is absent or reading fails, and null for
	 * an empty file, since readLine returns null at end of stream.
	 */
	public static String getUserId()
	{
		String ret = "-1";
		File file = new File(Environment.getDataDirectory()+"/"+USER_ID);
		FileReader in = null;
		BufferedReader reader = null;
		try {
			if (file.exists()) {
				in = new FileReader(file);
				reader = new BufferedReader(in);
				ret = reader.readLine();
			} 
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}
	
	/**
	 * Decoded the same way as getAppkey, from a different preference.
	 */
	private static String getAppSecret()
	{
		String ss = PrivatePreference.getValue("pvr_service_secret", "");
		String result = "";
		int[] intArr = null;
		if (ss != null && !ss.equals("")) {
			intArr = PrivatePreference.str2IntArray(ss);
		}
		if (intArr != null)
			result = DeEncrypt(intArr);

		return result;
	}
	
	/**
	 * Each output char is the bitwise complement of the input minus twice its index, cut to 16
	 * bits; at index 1, an input of -10 gives 9 - 2 = 7.
	 */
	private static String DeEncrypt(int[] strInput) {
		if (strInput == null)
			return "";

		char[] strOut = new char[strInput.length];

		for (int i = 0; i < strInput.length; i++) {
			strOut[i] = (char) (~strInput[i] - i - i);
		}
	
		return new String(strOut);
	}
	
	/**
	 * Runs only on the first run, from init; each query sends its own event.
	 */
	private static void firstInit(Context context)
	{
		getDeviceIMEI(context);
		getMacAddress(context);
		getDeviceModel(context);
		getGPS(context);
	}
	
	/**
	 * Falls back from IMEI to the Wi-Fi MAC and then to a random id whenever the earlier value is
	 * null or empty; the MAC lookup also sends a LogPushMacAddress event.
	 */
	private static String createUserId(Context context)
	{
		String ret = DeviceTool.getIMEI(context);
		if (TextUtils.isEmpty(ret)) {
			ret = getMacAddress(context);
			if (TextUtils.isEmpty(ret)) {
				ret = getUUID();
			}
		}
		Log.d(TAG, "getUserId  "+ret);
		return ret;
	}
	
	private static String getUUID()
	{
		String uuid = UUID.randomUUID().toString();
		// Removes the four hyphens of the 36-character form, at indexes 8, 13, 18 and 23, leaving
		// 32 hex digits.
		uuid = uuid.substring(0, 8) + uuid.substring(9, 13) + uuid.substring(14, 18) + uuid.substring(19, 23) + uuid.substring(24);
		return uuid;
	}
	
	private static void updateData(Context context)
	{
		getNetState(context);
		getAppVendor(context);
		getAppVersion(context);
	}
	
	/**
	 * Uses the network provider's last fix and falls back to GPS; with neither, the event reports
	 * lat and lng as 0.
	 */
	private static void getGPS(Context context)
	{
		double locatedLongitude = 0;
		double locatedLatitude = 0;
		LocationManager locationManager;
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(location != null)
		{
			locatedLongitude = location.getLongitude();
			locatedLatitude = location.getLatitude();
		}else
		{
			//try gps
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(location != null)
			{
				locatedLongitude = location.getLongitude();
				locatedLatitude = location.getLatitude();
			}
		}
		JSONObject json = new JSONObject();
		try {
			json.put("lat", locatedLatitude);
			json.put("lng", locatedLongitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setLogServiceEvent(context, "LogPushDeviceGPS", json.toString());
	}
	
	/**
	 * @Title: getDeviceIMEI
	 * @Description: getting the device IMEI and the telephony operator
	 * @param context
	 */
	private static void getDeviceIMEI(Context context){
		if (null == context) {
			return;
		}
		TelephonyManager telephonyManager = null;
		try {
			telephonyManager =
					(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (null != telephonyManager) {
				String imeiStr = telephonyManager.getDeviceId();		
				setLogServiceEvent(context, "LogPushDeviceIMEI", imeiStr);

				String networkStr = null;
				String imsiStr = telephonyManager.getSubscriberId();
				// the IMSI starts with MCC + MNC
				if (imsiStr != null && (imsiStr.startsWith("46000") || imsiStr.startsWith("46002"))) {
					networkStr = "中国移动";
				} else if (imsiStr != null && imsiStr.startsWith("46001")) {
					networkStr = "中国联通";
				} else if (imsiStr != null && imsiStr.startsWith("46003")) {
					networkStr = "中国电信";
				}
				if (networkStr != null) {
					setLogServiceEvent(context, "LogPushTelephonyOperator", networkStr);
				}
			}
		} catch (Exception e) {
		} 
	}

	/**   
	* @Title: getMacAddress   
	* @Description: get the mac address
	* @param context
	*/
	private static String getMacAddress(Context context){
		if (null == context) {
			return "";
		}
		String macAddr = "";
		try {
			WifiManager wifiManager =
					(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (null != wifiManager) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (null != wifiInfo) {
					// The address is both sent as an event and returned to createUserId; any
					// exception leaves "".
					macAddr = wifiInfo.getMacAddress();
					setLogServiceEvent(context, "LogPushMacAddress", macAddr);
				}
			}
		} catch (Exception e) {
		}
		return macAddr;
	}
	
	/**
	 * @Title: getNetState
	 * @Description: get the net state
	 * @param context
	 */
	private static void getNetState(Context context){
		if (null == context) {
			return;
		}
		try {
			ConnectivityManager connectManager =
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);	
			if (null != connectManager) {
				NetworkInfo.State mobileState = null;
				NetworkInfo.State wifiState = null;
				NetworkInfo mobileInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (null != mobileInfo) {
					mobileState = mobileInfo.getState();
				}
				NetworkInfo wifiInfo =
						connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (null != wifiInfo) {
					wifiState = wifiInfo.getState();
				}
				// An event is sent only when exactly one of mobile and Wi-Fi is CONNECTED; both or
				// neither sends nothing.
				if (mobileState == NetworkInfo.State.CONNECTED && wifiState != NetworkInfo.State.CONNECTED) {
					setLogServiceEvent(context, "LogPushNetState", "Mobile");
				} else if (mobileState != NetworkInfo.State.CONNECTED && wifiState == NetworkInfo.State.CONNECTED) {
					setLogServiceEvent(context, "LogPushNetState", "Wifi");
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * @Title: getDeviceModel
	 * @Description: getting the device model
	 * @param context
	 */
	private static void getDeviceModel(Context context){
		if (null == context) {
			return;
		}
		String model = Build.MODEL;
		String device = Build.DEVICE;
		String product = Build.PRODUCT;
		String manufacture = Build.MANUFACTURER;
		
		LogUtil.i(TAG, "model:"+model+" version: "+device+" product:"+product+" manufacture : "+manufacture);
		// Build.DEVICE is reported under the version key; product and manufacturer reach only the
		// local log.
		setLogServiceEvent(context, "LogPushDeviceModel", model);
		setLogServiceEvent(context, "LogPushDeviceVersion", device);
	}
	
	private static String getAppVendor(Context context){
		if (null == context) {
			return "";
		}
		// The context is only null-checked; the vendor comes from the "project_vendor" preference,
		// or "" when unset.
		return PrivatePreference.getValue("project_vendor", "");
	}
	
	
	private static void getAppVersion(Context context)
	{
		if (null == context) {
			return;
		}
		try {
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();
			// The package name is sent before the version lookup, so it is reported even when
			// getPackageInfo throws NameNotFoundException.
			setLogServiceEvent(context, "LogPushPackageName", packageName);
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
				String ver = packageInfo.versionName;
				setLogServiceEvent(context, "LogPushAppVersion", ver);
			} catch (PackageManager.NameNotFoundException e) {
			}
		} catch (Exception e) {
		}
		
	}
	
	/** Returns the LogPush sign */
	private static String getLogPushSign() {
		// A missing preference defaults to "ON", so any value other than "OFF" counts as enabled.
		return PrivatePreference.getValue("log_push", LOG_PUSH_ON);
	}
}
