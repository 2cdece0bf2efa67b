package cn.melneria.payment.wxpay;

import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.log.LogClient;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

// SKELETON: to be written
public class PayCommonUtil {
	public static Map<String, String> getWxCallBackResult(HttpServletRequest req, String groupName, LogClient log) throws PayException {
		throw new UnsupportedOperationException();
	}
	public static String setXML(String return_code, String return_msg) {
		throw new UnsupportedOperationException();
	}
}
