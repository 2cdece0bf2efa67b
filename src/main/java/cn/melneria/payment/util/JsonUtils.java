/*
 * Thin fastjson wrappers for writing an object as JSON and parsing a JSON object. A parse failure
 * returns null instead of throwing.
 */
package cn.melneria.payment.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * json工具
 */
public class JsonUtils {

	public static String toJson(Object obj) {
		return JSON.toJSONString(obj);
	}

	/**
	 * 空或非json返回null
	 */
	public static JSONObject fromJsonObject(String json) {
		if (T.isEmpty(json)) {
			return null;
		}
		try {
			return JSON.parseObject(json);
		} catch (Exception ex) {
			return null;
		}
	}
}
