package cn.gardario.common;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceTool {

	/**
	 * Returns the telephony device id, or "" when there is no telephony service or the
	 * permission is refused.
	 */
	public static String getIMEI(Context context) {
		String imei = "";
		try {
			TelephonyManager telephonyManager =
					(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (null != telephonyManager) {
				imei = telephonyManager.getDeviceId();
			}
		} catch (Exception e) {
		}
		return imei;
	}
}
