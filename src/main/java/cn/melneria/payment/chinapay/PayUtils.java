/*
 * Turns ChinaPay parameter maps into strings. One method concatenates the bare values as the text
 * to sign; the other builds a key=value query string. Both follow the map's own iteration order,
 * so the caller's map type decides the output order.
 */
package cn.melneria.payment.chinapay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * ChinaPay参数拼接
 */
public class PayUtils {

	/**
	 * 签名原文：按map中的顺序把参数值连在一起
	 */
	public static String createLinkString(Map<String, String> params) {
		StringBuffer sb = new StringBuffer();
		for (String value : params.values()) {
			// A null value adds nothing, e.g. values 01, null, 100 give 01100.
			sb.append(null == value ? "" : value);
		}
		return sb.toString();
	}

	/**
	 * url参数：key=value以&连接，encode为true时值做URL编码
	 */
	public static String createQueryString(Map<String, String> params, boolean encode) {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String value = null == entry.getValue() ? "" : entry.getValue();
			if (encode) {
				try {
					// UTF-8 is always supported by the platform, so the catch below does not run
					// in practice.
					value = URLEncoder.encode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(entry.getKey()).append("=").append(value);
		}
		return sb.toString();
	}
}
