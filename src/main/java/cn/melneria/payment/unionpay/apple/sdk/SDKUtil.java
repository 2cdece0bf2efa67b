package cn.melneria.payment.unionpay.apple.sdk;

import cn.melneria.payment.exception.PayException;

import java.util.Map;

// SKELETON: to be written
public class SDKUtil {
	public static Map<String, String> sign(Map<String, String> data, String encoding, String groupName) throws PayException {
		throw new UnsupportedOperationException();
	}
	public static boolean validate(Map<String, String> data, String encoding, String groupName) throws PayException {
		throw new UnsupportedOperationException();
	}
	public static Map<String, String> convertResultStringToMap(String result) {
		throw new UnsupportedOperationException();
	}
}
