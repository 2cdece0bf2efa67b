/*
 * Posts already-encoded form parameters with fixed 30-second connect and read timeouts. It goes
 * through an HTTP proxy only when both proxy host and port are configured, with port 80 when the
 * port is not numeric. It returns the response body whatever the status code.
 */
package cn.melneria.payment.util;

import cn.melneria.payment.PayConfig;

/**
 * http请求工具，按配置走代理
 */
public class HttpUtils {

	/**
	 * POST已拼好的k=v&...参数，返回响应内容
	 */
	public static String sendRequest(String url, String params) throws Exception {
		HttpClient hc = new HttpClient(url, 30 * 1000, 30 * 1000);
		if (!T.isEmpty(PayConfig.getProxyHost()) && !T.isEmpty(PayConfig.getProxyPort())) {
			hc.setProxy(PayConfig.getProxyHost(), T.toInt(PayConfig.getProxyPort(), 80),
					PayConfig.getProxyName(), PayConfig.getProxyPass());
		}
		hc.send(params, "UTF-8");
		return hc.getResult();
	}
}
