package cn.melneria.payment.alipay.util;

import cn.melneria.payment.alipay.PayType;
import cn.melneria.payment.exception.PayException;

import java.util.Map;

// SKELETON: to be written
public class AlipaySubmit {
	public static String buildRequest(String gateway, Map<String, String> params, String method, String buttonName, PayType type, String groupName) throws PayException {
		throw new UnsupportedOperationException();
	}
	public static Map<String, Object> buildRequest(String gateway, Map<String, String> params, PayType type, String groupName) throws Exception {
		throw new UnsupportedOperationException();
	}
}
