/*
 * Stand-in launcher: starts every stand-in server of stubs/ on 127.0.0.1 (the payment log server,
 * the business system, and the Alipay, UnionPay and WeChat Pay gateways), and holds the small HTTP
 * helpers they share. JDK only, so that stubs/run.sh can compile it with javac alone.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandIns {

	public static final String HOST = "127.0.0.1";
	public static final int LOG_HTTP_PORT = 6806;
	public static final int LOG_SOCKET_PORT = 6805;
	public static final int BUSINESS_PORT = 6810;
	public static final int UNIONPAY_PORT = 6820;
	public static final int WXPAY_PORT = 6830;
	public static final int ALIPAY_PORT = 443;

	private static boolean started = false;

	public static synchronized void startAll() throws Exception {
		if (started) {
			return;
		}
		started = true;
		LogServer.start(LOG_HTTP_PORT, LOG_SOCKET_PORT);
		BusinessServer.start(BUSINESS_PORT);
		UnionPayGateway.start(UNIONPAY_PORT);
		WxpayGateway.start(WXPAY_PORT);
		AlipayGateway.start(ALIPAY_PORT);
	}

	public static void main(String[] args) throws Exception {
		startAll();
		System.out.println("stand-ins started on " + HOST);
	}

	/** An HTTP server on 127.0.0.1, not yet started. */
	public static HttpServer http(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		return server;
	}

	public static String body(HttpExchange ex, String encoding) throws Exception {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			buf.write(b, 0, n);
		}
		return buf.toString(encoding);
	}

	/** The form fields of k=v&... text, URL-decoded, in their order. */
	public static Map<String, String> form(String text, String encoding) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (null == text || text.isEmpty()) {
			return map;
		}
		for (String pair : text.split("&")) {
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			map.put(URLDecoder.decode(key, encoding), URLDecoder.decode(value, encoding));
		}
		return map;
	}

	public static void reply(HttpExchange ex, int status, String text, String contentType) throws Exception {
		byte[] bytes = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
