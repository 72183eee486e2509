package cn.gardario.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * Stand-in for the update server, which can't be reached here. It listens on loopback and
 * answers the GET that UpdateCenter sends with {"version":LATEST,"update":true|false}, where
 * update tells whether the query's version differs from LATEST.
 * By hand: java -cp target/classes cn.gardario.stub.UpdateServer LATEST [PORT]
 */
public class UpdateServer implements HttpHandler {

	private final String mLatest;
	private final HttpServer mServer;

	/** Port 0 takes a free one. */
	public UpdateServer(String latest, int port) throws IOException {
		mLatest = latest;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/update", this);
		mServer.start();
	}

	/** The address to give UpdateCenter.setDomain. */
	public String getDomain() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/update/update";
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String version = "";
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith("version=")) {
				version = URLDecoder.decode(pair.substring(8), "UTF-8");
			}
		}
		byte[] body = ("{\"version\":\"" + mLatest + "\",\"update\":" + !mLatest.equals(version) + "}")
				.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("update server at " + server.getDomain());
	}
}
