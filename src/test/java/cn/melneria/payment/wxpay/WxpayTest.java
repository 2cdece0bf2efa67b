package cn.melneria.payment.wxpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.TestSupport;
import cn.melneria.payment.entity.WeixinRefund;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.log.Logger;
import cn.melneria.payment.util.HttpUtils;
import cn.melneria.payment.wxpay.thread.RefundQueryThread;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.BusinessServer;

public class WxpayTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.start(TestSupport.SINGLE);
	}

	/** WeChat's payment notification for order, signed with key. */
	private static MockHttpServletRequest notice(String order, String resultCode, String key, String ip) throws Exception {
		// The sorted keys give the sign text: each key=value followed by &, then key=<key>, hashed
		// with MD5 over the UTF-8 bytes.
		Map<String, String> p = new TreeMap<String, String>();
		p.put("appid", "wx0000000000000001");
		p.put("attach", "a b");
		p.put("err_code_des", "余额不足");
		p.put("mch_id", "1000000001");
		p.put("out_trade_no", order);
		p.put("result_code", resultCode);
		p.put("return_code", "SUCCESS");
		p.put("total_fee", "1");
		// The library passes transaction_id on as trade_no, so order WXO2 is expected as
		// trade_no=42WXO2.
		p.put("transaction_id", "42" + order);
		StringBuilder text = new StringBuilder(), xml = new StringBuilder("<xml>");
		for (Map.Entry<String, String> e : p.entrySet()) {
			text.append(e.getKey()).append("=").append(e.getValue()).append("&");
			xml.append("<").append(e.getKey()).append(">").append(e.getValue()).append("</").append(e.getKey()).append(">");
		}
		byte[] md5 = MessageDigest.getInstance("MD5").digest((text + "key=" + key).getBytes("UTF-8"));
		// BigInteger drops leading zero bytes, so %032X pads the digest back to 32 upper-case hex
		// digits.
		xml.append("<sign>").append(String.format("%032X", new BigInteger(1, md5))).append("</sign></xml>");
		MockHttpServletRequest req = TestSupport.callback("wx/pc/notify", ip);
		req.setContent(xml.toString().getBytes("UTF-8"));
		return req;
	}

	private static String lastBusiness() {
		// Throws IndexOutOfBoundsException when nothing has been received yet.
		return BusinessServer.received.get(BusinessServer.received.size() - 1);
	}

	@Test
	public void payNotification() throws Exception {
		String key = PayConfig.getValue("wxpay.key");
		// The size is taken before the forged notice, so the next assertion proves that notice
		// never reached the business server.
		int heard = BusinessServer.received.size();
		assertEquals("", TestSupport.call(notice("WXO1", "SUCCESS", "forged", "10.9.0.1")).getContentAsString());
		assertEquals(heard, BusinessServer.received.size());

		assertEquals("<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[]]></return_msg></xml>",
				TestSupport.call(notice("WXO2", "SUCCESS", key, "10.9.0.1")).getContentAsString());
		assertTrue(lastBusiness(), lastBusiness().startsWith(
				"/biz/wx/pc/notify out_trade_no=WXO2&trade_no=42WXO2&groupName=&result=true&extra_common_param=a+b"));

		// A callback with no body gets an empty answer, yet the business server is still told
		// result=false with the URL-encoded error message.
		assertEquals("", TestSupport.call(TestSupport.callback("wx/pc/notify", "10.9.0.1")).getContentAsString());
		assertTrue(lastBusiness(), lastBusiness().startsWith("/biz/wx/pc/notify out_trade_no=null")
				&& lastBusiness().endsWith("result=false&extra_common_param=null&err_msg=" + URLEncoder.encode("参数为空", "utf-8")));
	}

	@Test
	public void notificationChecks() throws Exception {
		// A correctly signed notice with result_code FAIL is no signature failure, and its
		// err_code_des ends up in return_msg.
		Map<String, String> unpaid = PayCommonUtil.getWxCallBackResult(
				notice("WXO3", "FAIL", PayConfig.getValue("wxpay.key"), "10.9.1.1"), "", null);
		assertEquals("false", unpaid.get("result"));
		assertEquals("支付失败：余额不足", unpaid.get("return_msg"));
		assertEquals("签名验证失败", PayCommonUtil.getWxCallBackResult(notice("WXO4", "SUCCESS", "forged", "10.9.1.1"), "", null).get("return_msg"));
		// With the forged notice above, this makes four signature failures from 10.9.1.1. After
		// them, even a correctly signed notice from that address throws PayException 4001.
		for (int i = 0; i < 3; i++) {
			PayCommonUtil.getWxCallBackResult(notice("WXO4", "SUCCESS", "forged", "10.9.1.1"), "", null);
		}
		try {
			PayCommonUtil.getWxCallBackResult(notice("WXO5", "SUCCESS", PayConfig.getValue("wxpay.key"), "10.9.1.1"), "", null);
			fail("5 failures make the address black");
		} catch (PayException ex) {
			assertEquals(4001, ex.getCode());
		}
	}

	/**
	 * The log server lists PROCESSING as unfinished, so each logged fixture is picked up by the
	 * query round.
	 */
	private static WeixinRefund refund(String no) {
		WeixinRefund r = new WeixinRefund();
		r.setGroupName("");
		r.setOut_trade_no("O" + no);
		r.setOut_refund_no(no);
		r.setTotal_fee("300");
		r.setRefund_fee("100");
		r.setRefund_status("PROCESSING");
		return r;
	}

	@Test
	public void refundQueryRound() throws Exception {
		Logger.weixinRefundLog(refund("WXR2026120001"));
		Logger.weixinRefundLog(refund("WXR-NOT-AT-WX"));
		new RefundQueryThread().queryRefunds();
		String line = TestSupport.awaitBusiness("/wx/refund/notify");
		assertTrue(line, line.contains("out_refund_no=WXR2026120001&") && line.endsWith("refund_status=SUCCESS"));
		assertFalse(BusinessServer.received.toString().contains("WXR-NOT-AT-WX"));
		// list.do leaves out refunds whose last posted status is SUCCESS, so the reported refund
		// must have been logged again as finished while the other stays listed.
		String unfinished = HttpUtils.sendRequest(PayConfig.getPaymentLogServer() + RefundQueryThread.WEIXIN_REFUND_LIST_URL, "");
		assertFalse(unfinished, unfinished.contains("WXR2026120001"));
		assertTrue(unfinished, unfinished.contains("WXR-NOT-AT-WX"));
	}
}
