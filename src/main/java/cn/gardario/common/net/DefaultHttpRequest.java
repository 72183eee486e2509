package cn.gardario.common.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			int byteSize = 0;
			while ((byteSize = in.read(bytes)) > 0) {
				out.write(bytes, 0, byteSize);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
