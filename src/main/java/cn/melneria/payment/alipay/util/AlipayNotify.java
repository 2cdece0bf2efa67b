package cn.melneria.payment.alipay.util;

import cn.melneria.payment.alipay.PayType;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.log.LogClient;

import java.util.Map;

// SKELETON: to be written
public class AlipayNotify {
	public static boolean verify(Map<String, String> params, PayType type, String client_ip, String groupName, LogClient log) throws PayException {
		throw new UnsupportedOperationException();
	}
}
