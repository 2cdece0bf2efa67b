/*
 * Base class of small checks for validating payment parameters. Each helper tests one string or
 * amount, and none keeps state.
 */
package cn.melneria.payment.filter;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.util.T;

import java.io.UnsupportedEncodingException;

/**
 * 支付参数检测基类
 */
public class PayFilter {

	protected boolean isEmpty(String str) {
		return T.isEmpty(str);
	}

	protected boolean isBeforeHttp(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	/**
	 * 字节长度不超过limit
	 */
	protected boolean isFit(String str, int limit) {
		try {
			// Counts UTF-8 bytes, where a Chinese character usually takes 3, e.g. a 4-character
			// Chinese name needs a limit of at least 12.
			return str.getBytes("UTF-8").length <= limit;
		} catch (UnsupportedEncodingException ex) {
			return str.length() <= limit;
		}
	}

	protected boolean isNumber(String str) {
		try {
			// Anything Double.parseDouble accepts passes, including 1e3, -5 and NaN.
			Double.parseDouble(str);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * 金额超过限额时抛出异常
	 */
	protected boolean isOverPriceLimit(double fee) throws PayException {
		// It never returns true: an amount over the limit throws 1000 and anything else returns
		// false. E.g. with a limit of 5000, 5000 passes and 5000.01 throws.
		if (fee > PayConfig.getPriceLimit()) {
			throw new PayException(1000, "支付金额超过限额" + PayConfig.getPriceLimit());
		}
		return false;
	}
}
