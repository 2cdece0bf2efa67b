/*
 * A background loop. run calls queryRefunds and then sleeps for the configured cycle. Each round
 * fetches the pending refunds as JSON from the log server. For each refund it signs and posts a
 * refundquery request and checks the reply's codes and signature. Only for a final status does it
 * post the refund to the group's business URL and then record it. One LogClient is shared by all
 * refunds in a round and closed when the round ends.
 */
package cn.melneria.payment.wxpay.thread;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.entity.WeixinRefund;
import cn.melneria.payment.log.LogClient;
import cn.melneria.payment.log.LogPayType;
import cn.melneria.payment.log.Logger;
import cn.melneria.payment.log.SocketLogger;
import cn.melneria.payment.util.HttpUtils;
import cn.melneria.payment.util.T;
import cn.melneria.payment.wxpay.PayCommonUtil;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 退款异步通知（退款查询）线程：定时向支付日志服务取未完成的微信退款，逐个查询微信退款状态，
 * 退款已完成的通知业务系统，业务系统应答success后记录最终状态
 */
public class RefundQueryThread implements Runnable {

	/** 支付日志服务上未完成的微信退款列表 */
	public static final String WEIXIN_REFUND_LIST_URL = "/weixinrefund/list.do";

	/**
	 * A failed round is logged and the loop goes on; the thread ends only when interrupted while
	 * sleeping.
	 */
	public void run() {
		while (true) {
			try {
				queryRefunds();
			} catch (Exception ex) {
				SocketLogger.log(LogPayType.wxpay, null, null, "微信退款查询失败：" + ex.getMessage(), "", null);
			}
			try {
				// The cycle is in seconds, with 60 when missing or non-numeric, so "30" sleeps
				// 30000 ms.
				Thread.sleep(T.toInt(PayConfig.getRefundQueryCycle(), 60) * 1000L);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	/**
	 * 一轮查询：取未完成的退款，逐个查询并通知
	 */
	public void queryRefunds() throws Exception {
		// The list is requested with an empty form body.
		String result = HttpUtils.sendRequest(PayConfig.getPaymentLogServer() + WEIXIN_REFUND_LIST_URL, "");
		List<WeixinRefund> refunds = JSON.parseArray(result, WeixinRefund.class);
		LogClient log = new LogClient();
		try {
			// A failure on one refund is logged with its order and refund numbers, and the rest of
			// the list is still processed.
			for (WeixinRefund refund : refunds) {
				try {
					queryRefund(refund, log);
				} catch (Exception ex) {
					SocketLogger.log(LogPayType.wxpay, refund.getOut_trade_no(), refund.getOut_refund_no(),
							"微信退款查询失败：" + ex.getMessage(), "", log);
				}
			}
		} finally {
			log.close();
		}
	}

	private void queryRefund(WeixinRefund refund, LogClient log) throws Exception {
		String groupName = refund.getGroupName();
		String key = PayConfig.getValue(groupName, "wxpay.key");
		// LinkedHashMap keeps the XML fields in insertion order. sign is added only after
		// createSign has run over the other four fields.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("appid", PayConfig.getValue(groupName, "wxpay.appid"));
		params.put("mch_id", PayConfig.getValue(groupName, "wxpay.mch_id"));
		// The nonce is 32 hex characters: a random UUID with its hyphens removed.
		params.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
		params.put("out_refund_no", refund.getOut_refund_no());
		params.put("sign", PayCommonUtil.createSign(params, key));
		String xml = HttpUtils.sendRequest(PayConfig.getValue(groupName, "wxpay.refundquery_url"), PayCommonUtil.mapToXml(params));
		Map<String, String> res = PayCommonUtil.xmlToMap(xml);
		SocketLogger.log(LogPayType.wxpay, refund.getOut_trade_no(), refund.getOut_refund_no(), "1", res, "退款查询返回",
				null, "POST", PayConfig.getValue(groupName, "wxpay.refundquery_url"), "", log);

		// A non-SUCCESS code or a reply whose recomputed signature differs stops here, and nothing
		// is sent to the business system for this refund in this round.
		if (!"SUCCESS".equals(res.get("return_code")) || !PayCommonUtil.createSign(res, key).equals(res.get("sign"))
				|| !"SUCCESS".equals(res.get("result_code"))) {
			return;
		}
		// SUCCESS退款成功、REFUNDCLOSE退款关闭、CHANGE退款异常为最终状态，PROCESSING退款处理中下轮再查
		String status = res.get("refund_status_0");
		// Only the first refund record, index 0, is read. Any other value, including null when the
		// field is absent, is left for a later round.
		if (!"SUCCESS".equals(status) && !"REFUNDCLOSE".equals(status) && !"CHANGE".equals(status)) {
			return;
		}
		refund.setRefund_status(status);
		// The status is set before toPostString so that the business system receives it.
		String answer = HttpUtils.sendRequest(PayConfig.getValue(groupName, "wx.refund.notify"), refund.toPostString());
		SocketLogger.log(LogPayType.wxpay, refund.getOut_trade_no(), refund.getOut_refund_no(),
				"退款通知业务系统：refund_status=" + status + "，应答：" + answer, "", log);
		// The refund is recorded only on an exact "success" after trimming; any other answer
		// leaves it unrecorded here.
		if (null != answer && "success".equals(answer.trim())) {
			Logger.weixinRefundLog(refund);
		}
	}
}
