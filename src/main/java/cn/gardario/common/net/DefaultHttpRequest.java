package cn.gardario.common.net;

import cn.gardario.common.FileTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpRequest {

	/**
	 * Sends the request and returns the response body. The timeout, in ms, applies to connect
	 * and to read. Any failure, an error status included, is thrown.
	 */
	public static String getHttpResponse(String url, String method, int timeout) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!FileTool.copyFile(conn.getInputStream(), out)) {
				throw new IOException("reading the response of " + url + " failed");
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
