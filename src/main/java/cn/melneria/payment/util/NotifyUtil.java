/*
 * Forwards payment, refund and Apple Pay results to the business system configured for a group.
 * Each public method picks a configuration key and builds a form body, then hands both to the
 * private notify. notify looks up the URL under that key, posts through HttpUtils, logs the
 * exchange and returns true only when the trimmed reply is exactly "success". Configuration and
 * network exceptions are logged and reported as false, not thrown.
 */
package cn.melneria.payment.util;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.entity.ReturnParam;
import cn.melneria.payment.entity.UnionPayReturnParam;

import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通知业务系统支付结果，业务系统应答success才算通知成功
 */
public class NotifyUtil {

	private static final Logger logger = LoggerFactory.getLogger(NotifyUtil.class);

	public static boolean alipayNotify(ReturnParam param) {
		return notify(param.getGroupName(), "ap.pc.notify", param.toPostString());
	}

	public static boolean alipayReturn(ReturnParam param) {
		// The return variants here and below post to the same key with the same body as the
		// matching notify variant.
		return notify(param.getGroupName(), "ap.pc.notify", param.toPostString());
	}

	public static boolean alipayWapNotify(ReturnParam param) {
		return notify(param.getGroupName(), "ap.wap.notify", param.toPostString());
	}

	public static boolean alipayWapReturn(ReturnParam param) {
		return notify(param.getGroupName(), "ap.wap.notify", param.toPostString());
	}

	public static boolean alipayAppNotify(ReturnParam param) {
		return notify(param.getGroupName(), "ap.app.notify", param.toPostString());
	}

	public static boolean chinapayNotify(ReturnParam param) {
		return notify(param.getGroupName(), "cp.pc.notify", param.toPostString());
	}

	public static boolean chinapayReturn(ReturnParam param) {
		return notify(param.getGroupName(), "cp.pc.notify", param.toPostString());
	}

	public static boolean wxpayNotify(ReturnParam param) {
		return notify(param.getGroupName(), "wx.pc.notify", param.toPostString());
	}

	public static boolean alipayRefundNotify(String result, String batch_no, String success_num, String result_details,
			int errorCode, String errorMsg, String groupName) {
		try {
			// Only these two free-text fields are URL-encoded; the other values go into the body
			// as given. If encoding throws, the error is logged and the values as they stand at
			// that point are still sent.
			result_details = (result_details != null) ? URLEncoder.encode(result_details, "utf-8") : result_details;
			errorMsg = (errorMsg != null) ? URLEncoder.encode(errorMsg, "utf-8") : errorMsg;
		} catch (Exception ex) {
			logger.error("退款通知参数编码失败：" + ex.getMessage());
		}
		// A null field appears as the literal text "null", e.g. errorMsg null gives
		// "&errorMsg=null".
		String refundparam = "result=" + result + "&batch_no=" + batch_no + "&success_sum=" + success_num
				+ "&result_details=" + result_details + "&errorCode=" + errorCode + "&errorMsg=" + errorMsg;
		return notify(groupName, "ap.refund.notify", refundparam);
	}

	public static boolean applePayNotify(UnionPayReturnParam param) {
		return notify(param.getGroupName(), "apple.notify", param.toPostString());
	}

	public static boolean applePayConsumeUndoNotify(UnionPayReturnParam param) {
		return notify(param.getGroupName(), "apple.consumeundo.notify", param.toPostString());
	}

	public static boolean applePayRefundNotify(UnionPayReturnParam param) {
		return notify(param.getGroupName(), "apple.refund.notify", param.toPostString());
	}

	/**
	 * POST到分组的业务地址，应答success返回true
	 */
	private static boolean notify(String groupName, String key, String params) {
		try {
			String url = PayConfig.getValue(groupName, key);
			// params travels as the POST body, even though the log line below shows it as a query
			// string.
			String result = HttpUtils.sendRequest(url, params);
			logger.info("通知业务系统 " + url + "?" + params + " 应答：" + result);
			// A reply of " success\n" counts as success, but "SUCCESS" or "ok" does not.
			return null != result && "success".equals(result.trim());
		} catch (Exception ex) {
			logger.error("通知业务系统失败：" + key + "," + ex.getMessage());
			return false;
		}
	}
}
