/*
 * Small stateless helpers for the payment callbacks: read a group's notify domain from
 * configuration, add a group suffix to a callback URL, and flatten a servlet request's parameters
 * into a map with one value per key.
 */
package cn.melneria.payment.util;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.exception.PayException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 公共工具
 */
public class CommonUtils {

	/**
	 * 回调域名(本应用对外地址，以/结尾)，未配置返回""
	 */
	public static String getNotifyDomain(String groupName) throws PayException {
		String domain = PayConfig.getValue(groupName, "notify_domain");
		// A null value becomes "", so callers can concatenate the result without a null check;
		// spaces around the configured value are dropped.
		return null == domain ? "" : domain.trim();
	}

	/**
	 * 分组时回调地址加上/group_组名
	 */
	public static String getCallBackUrl(String url, String groupName) {
		if (null == groupName || "".equals(groupName)) {
			return url;
		}
		return url + "/group_" + groupName.trim();
	}

	/**
	 * 请求参数，多个值以,连接
	 */
	public static Map<String, String> getRequestParamsMap(HttpServletRequest request) {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, String[]> requestParams = request.getParameterMap();
		for (Map.Entry<String, String[]> entry : requestParams.entrySet()) {
			StringBuffer sb = new StringBuffer();
			// A parameter sent twice, e.g. a=1&a=2, ends up as "1,2" under a single key.
			for (String value : entry.getValue()) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(value);
			}
			params.put(entry.getKey(), sb.toString());
		}
		return params;
	}
}
