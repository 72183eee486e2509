/*
 * Holds an error's numeric code and message, fixed at construction and read through the getters.
 */
package cn.gardario.common.util;

public class ErrorUtil {

	private int mCode;
	private String mMessage;

	public ErrorUtil(int code, String message) {
		mCode = code;
		mMessage = message;
	}

	public int getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
