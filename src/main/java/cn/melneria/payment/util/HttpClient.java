/*
 * Sends a form-encoded POST over HttpURLConnection. A caller builds it with the URL and timeouts
 * in milliseconds, may call setProxy, then calls send. send returns the status code and stores the
 * response body in the instance, and getResult reads it back afterwards. Each send overwrites the
 * body stored by the previous one.
 */
package cn.melneria.payment.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;

/**
 * http表单POST请求
 */
public class HttpClient {

	private String url;
	private int connectTimeout;
	private int readTimeout;
	/**
	 * The connection is direct unless setProxy replaces this.
	 */
	private Proxy proxy = Proxy.NO_PROXY;
	/**
	 * Stays null when no proxy user was given, and then no Proxy-Authorization header is sent.
	 */
	private String proxyAuthorization;
	private String result;

	public HttpClient(String url, int connectTimeout, int readTimeout) {
		this.url = url;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * 通过http代理发送，name为空时不带代理认证
	 */
	public void setProxy(String host, int port, String name, String password) {
		this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
		if (!T.isEmpty(name)) {
			// Uses the Basic scheme: Base64 of "name:password", with a null password treated as
			// empty. getBytes uses the platform default charset.
			this.proxyAuthorization = "Basic " + Base64.getEncoder().encodeToString(
					(name + ":" + (null == password ? "" : password)).getBytes());
		}
	}

	/**
	 * 以encoding编码表单发送data，返回http状态码
	 */
	public int send(Map<String, String> data, String encoding) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			// A null value is sent as an empty value, not as the text "null". Only values are
			// URL-encoded; keys are appended as they are.
			String value = null == entry.getValue() ? "" : entry.getValue();
			sb.append(entry.getKey()).append("=").append(URLEncoder.encode(value, encoding));
		}
		return send(sb.toString(), encoding);
	}

	/**
	 * 发送已拼好的k=v&...表单，返回http状态码
	 */
	public int send(String params, String encoding) throws Exception {
		// Passing Proxy.NO_PROXY makes a direct connection that ignores any system proxy settings.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + encoding);
			if (null != proxyAuthorization) {
				conn.setRequestProperty("Proxy-Authorization", proxyAuthorization);
			}
			OutputStream out = conn.getOutputStream();
			out.write((null == params ? "" : params).getBytes(encoding));
			// The body must be fully written before getResponseCode, which completes the exchange
			// and reads the status.
			out.close();
			int status = conn.getResponseCode();
			// For a status of 400 or more, getInputStream throws, so the error stream is read
			// instead. That stream can be null, and then the result is an empty string.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (null != in) {
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1) {
					buf.write(b, 0, n);
				}
				in.close();
			}
			// The body is decoded with the request's charset, whatever charset the server
			// declares.
			result = buf.toString(encoding);
			return status;
		} finally {
			conn.disconnect();
		}
	}

	public String getResult() {
		return result;
	}
}
