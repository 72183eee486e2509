/*
 * Builds an update-check GET request from a base address plus vendor, type, package, version and
 * udid query fields, runs it on a new thread and reports through the listener. Each string setter
 * trims its value and ignores null or empty input, so the previous value stays. update() clears
 * the cancel flag, then the worker calls onUpdateStart, makes the request, and calls onResult with
 * the response or onError on failure. cancel() only raises the flag, so it suppresses callbacks at
 * the next checkpoint but does not stop a request already under way.
 */
package cn.gardario.common.update;

import android.text.TextUtils;
import android.util.Log;

import cn.gardario.common.DataTool;
import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.common.util.ErrorUtil;

public class UpdateCenter {

	public static final String TAG = "UpdateCenter";

	private int mTimeout = 10000;
	private String mDomain = "http://cube.unisound.com/update/update";
	private String PARAMS_FORMAT = "vendor={0}&type={1}&package={2}&version={3}&udid={4}";
	private String mVendor = "";
	private String mType = "";
	private String mPackage = "";
	private String mVersion = "";
	private String mUdid = "";
	private IUpdateListener mUpdateListener = null;

	// Suppresses asynchronous callbacks after cancel.
	private volatile boolean mCancelMark = false;

	public UpdateCenter() {

	}

	public void update() {
		// Reset here so a cancel from an earlier run does not silence this one.
		mCancelMark = false;
		new Thread(new Runnable() {

			@Override
			public void run() {

				Log.d(TAG, "update start");
				// 当前的domain不可用时进行错误回调
				if (mDomain == null || mDomain.equals("")) {
					if (mUpdateListener != null) {
						mUpdateListener.onError(new ErrorUtil(-110001,
								"未指定自动更新服务地址"));
					}
					return;
				}
				// 访问地址拼装并进行有效性检查
				String url = mDomain + "?" + getParams();
				String result = "";
				if (!TextUtils.isEmpty(url)) {

					// 1. start listener
					if (mUpdateListener != null) {
						mUpdateListener.onUpdateStart();
					}

					// 2. cancel check
					if (mCancelMark) {
						return;
					}

					// 3. loading
					try {
						Log.d(TAG, "update start http");
						result = DefaultHttpRequest.getHttpResponse(url, "GET",
								mTimeout);
					} catch (Exception e) {
						e.printStackTrace();
						// A failure that arrives after cancel() is dropped rather than reported.
						if (mUpdateListener != null && !mCancelMark) {
							// 检查更新时，错误返回并进行异常处理的交给外层。
							mUpdateListener.onError(new ErrorUtil(-110002,
									"自动更新服务访问超时，请检查网络后再试"));
						}
						return;
					}
				}
				// 4. cancel check
				if (mCancelMark) {
					return;
				}

				// 5. complete listener
				if (mUpdateListener != null) {
					Log.d(TAG, "update end");
					mUpdateListener.onResult(result);
				}
			}
		}).start();
	}

	public void cancel() {
		mCancelMark = true;
	}

	public void setListener(IUpdateListener listener) {
		mUpdateListener = listener;
	}

	public void setDomain(String domain) {
		if (domain != null && !domain.equals("")) {
			mDomain = domain.trim();
		}
	}

	public void setTimeout(int time) {
		// Non-positive values keep the current timeout, so setTimeout(0) leaves it at 10000 ms.
		mTimeout = time > 0 ? time : mTimeout;
	}

	public void setVendor(String vendor) {
		if (vendor != null && !vendor.equals("")) {
			mVendor = vendor.trim();
		}
	}

	public void setType(String type) {
		if (type != null && !type.equals("")) {
			mType = type.trim();
		}
	}

	public void setPackage(String packageName) {
		if (packageName != null && !packageName.equals("")) {
			mPackage = packageName.trim();
		}
	}

	public void setVersion(String version) {
		if (version != null && !version.equals("")) {
			mVersion = version.trim();
		}
	}

	public void setUdid(String udid) {
		if (udid != null && !udid.equals("")) {
			mUdid = udid.trim();
		}
	}

	/**
	 * Arguments go in the order of the {0} to {4} placeholders: vendor, type, package, version,
	 * udid.
	 */
	private String getParams() {
		return DataTool.formatString(PARAMS_FORMAT, mVendor, mType, mPackage,
				mVersion, mUdid);
	}

}
