/*
 * Tests Apple Pay via the UnionPay gateway in single mode. tn requests transaction numbers through
 * ApplePayUtil.getApplePayTn, and error turns a PayException into "code message" so filter rules
 * compare as strings. Undo, refund and trade query results are checked against the gateway's
 * recorded orders and the business server's received notices. notice builds the gateway's callback
 * and signs it with the gateway's PKCS12 key; the tests then spoil it field by field to show each
 * refusal and the reason logged at LogServer. The configuration and web app start once, and TIME
 * is fixed at class load.
 */
package cn.melneria.payment.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import cn.melneria.payment.TestSupport;
import cn.melneria.payment.entity.ApplePayConsumeUndoResult;
import cn.melneria.payment.entity.ApplePayParam;
import cn.melneria.payment.entity.ApplePayTnResult;
import cn.melneria.payment.entity.Lock;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.unionpay.apple.ApplePayUtil;
import standin.BusinessServer;
import standin.LogServer;
import standin.UnionPayGateway;

public class ApplePayUtilTest {

	/**
	 * One 14-digit timestamp for the class; notices reuse it as txnTime so they match the orders.
	 */
	static final String TIME = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.start(TestSupport.SINGLE);
		TestSupport.startWebApp();
	}

	/** reqReserved holds & and = inside {...}: the gateway echoes it, so the answer only verifies when kept whole. */
	static ApplePayTnResult tn(String orderId, int txnAmt, String txnTime, String payTimeout) throws PayException {
		// reqReserved is always {a=1&b=2}, and desc is fixed.
		return ApplePayUtil.getApplePayTn(ApplePayParam.createApplePayInstance(orderId, txnAmt, txnTime, "desc", "{a=1&b=2}", payTimeout),
				TestSupport.clientRequest());
	}

	static String error(String orderId, int txnAmt, String txnTime, String payTimeout) {
		try {
			// A pass returns "no error" plus the result, so an unexpected success fails the
			// comparison with readable text.
			return "no error " + tn(orderId, txnAmt, txnTime, payTimeout);
		} catch (PayException e) {
			return e.getCode() + " " + e.getMsg();
		}
	}

	@Test
	public void getApplePayTn() throws Exception {
		// Lock.count is read first, so the test only needs it unchanged whatever other tests left.
		int slots = Lock.count;
		ApplePayTnResult r = tn("A1", 1999, TIME, null);
		assertEquals("00", r.getRespCode());
		Map<String, String> order = UnionPayGateway.orders.get("A1");
		assertEquals(order.get("tn"), r.getTn());
		assertEquals("http://127.0.0.1:8080/payment/payCallbackProxy/apple/notify", order.get("backUrl"));
		assertTrue(LogServer.lines.contains("order {appName=payment, groupName=, tradeNo=A1, totalFee=1999}"));
		// A txnTime not in 14-digit form is refused with code 1000.
		assertEquals("1000 txnTime格式错误，格式为YYYYMMDDhhmmss#", error("A2", 1999, "2024-01-02 10:00", null));
		assertEquals(slots, Lock.count);
	}

	@Test
	public void appleFilterRules() throws Exception {
		// A blank orderId and an empty txnTime each add a message, joined by #.
		assertEquals("1000 orderId不能为空#txnTime不能为空#", error(" ", 100, "", null));
		assertEquals("1000 txnAmt单位为分，不能带小数点#", error("F1", -100, TIME, null));
		// A 10-digit payTimeout fails, and its message has no trailing #.
		assertEquals("1000 payTimeout格式错误，格式为YYYYMMDDhhmmss", error("F1", 100, TIME, "2024010210"));
		// 5000001 hundredths is 50000.01, over the 50000.0 limit.
		assertEquals("1000 支付金额超过限额50000.0", error("F1", 5000001, TIME, null));
		// At the limit, with payTimeout blank (optional) or well formed
		assertEquals("00", tn("F2", 5000000, TIME, "").getRespCode());
		// A payTimeout equal to txnTime is accepted.
		assertEquals("00", tn("F3", 100, TIME, TIME).getRespCode());
	}

	@Test
	public void consumeUndo() throws Exception {
		ApplePayConsumeUndoResult r = ApplePayUtil.consumeUndo(ApplePayParam.createComsumeUndoInstance("U1", "q1", 1999, TIME, "u"),
				TestSupport.clientRequest());
		assertEquals("00", r.getOrigRespCode());
		assertNull(r.getErrorMsg());
		String heard = TestSupport.awaitBusiness("/biz/apple/consumeundo/notify");
		// The forwarded notice carries the queryId from the undo result, tying the two together.
		assertTrue(heard, heard.contains("out_trade_no=U1&queryId=" + r.getQueryId() + "&") && heard.contains("result=true"));
	}

	@Test
	public void refund() throws Exception {
		ApplePayConsumeUndoResult r = ApplePayUtil.refund(ApplePayParam.createComsumeUndoInstance("R1", "q1", 500, TIME, "r"),
				TestSupport.clientRequest());
		assertEquals("00", r.getOrigRespCode());
		assertNull(r.getErrorMsg());
		// Refunds follow the same flow, forwarded under /biz/apple/refund/notify.
		String heard = TestSupport.awaitBusiness("/biz/apple/refund/notify");
		assertTrue(heard, heard.contains("out_trade_no=R1&queryId=" + r.getQueryId() + "&") && heard.contains("result=true"));
	}

	@Test
	public void tradeQuery() throws Exception {
		tn("Q1", 500, TIME, null);
		Map<String, String> r = ApplePayUtil.tradeQuery("Q1", TIME, "");
		// A fresh order that is not yet paid is reported with result false and a still-processing
		// message.
		assertEquals("false", r.get("result"));
		assertEquals("订单处理中或交易状态未明，需稍后发起交易状态查询交易", r.get("errorMsg"));
		// An order the gateway never saw gives the not-found message.
		assertEquals("订单不存在", ApplePayUtil.tradeQuery("Q0", TIME, "").get("errorMsg"));
		// Marking the order paid in the gateway's records flips the query result to true.
		UnionPayGateway.orders.get("Q1").put("paid", "true");
		assertEquals("true", ApplePayUtil.tradeQuery("Q1", TIME, "").get("result"));
	}

	@Test
	public void appleNotifyPaid() throws Exception {
		tn("N1", 1999, TIME, null);
		UnionPayGateway.orders.get("N1").put("paid", "true");
		assertEquals("success", post(notice("N1", "00", "1999"), "10.8.0.1").getContentAsString());
		// The forwarded queryId is "pay" + the order id, as notice sets it.
		assertTrue(TestSupport.awaitBusiness("/biz/apple/notify").contains("out_trade_no=N1&queryId=payN1&"));
	}

	@Test
	public void appleNotifyRefused() throws Exception {
		tn("N2", 1999, TIME, null);
		Map<String, String> forged = notice("N2", "00", "1999");
		// Changing txnAmt after signing breaks the signature.
		forged.put("txnAmt", "1");
		assertEquals(304, post(forged, "10.8.0.2").getStatus());
		awaitLog("N2", "验签失败");
		// respCode 01 and an amount of 1 are validly signed, but are refused for code and amount;
		// each refusal returns 304 and logs its reason.
		assertEquals(304, post(notice("N2", "01", "1999"), "10.8.0.2").getStatus());
		awaitLog("N2", "返回码非00或A6");
		assertEquals(304, post(notice("N2", "00", "1"), "10.8.0.2").getStatus());
		awaitLog("N2", "支付金额不对");
		// No refused notice for N2 reached the business server.
		assertFalse(BusinessServer.received.toString().contains("out_trade_no=N2"));
	}

	/** The gateway's notification of a payment, signed here with the gateway's key. */
	static Map<String, String> notice(String orderId, String respCode, String txnAmt) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The gateway's key and certificate come from a PKCS12 store, and the certificate's serial
		// number is sent as certId.
		try (InputStream in = new FileInputStream("stubs/unionpay/gateway_sign.p12")) {
			ks.load(in, "000000".toCharArray());
		}
		String[] kv = { "version", "5.0.0", "encoding", "UTF-8", "signMethod", "01", "txnType", "01", "merId", "777290058110048",
				"orderId", orderId, "txnTime", TIME, "txnAmt", txnAmt, "queryId", "pay" + orderId, "respCode", respCode,
				"respMsg", "success", "certId", ((X509Certificate) ks.getCertificate("gateway")).getSerialNumber().toString() };
		// TreeMap sorts the keys, so the text is key=value pairs in ascending key order joined by
		// &, without signature, which is added afterwards.
		Map<String, String> n = new TreeMap<String, String>();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			n.put(kv[i], kv[i + 1]);
		}
		for (Map.Entry<String, String> e : n.entrySet()) {
			text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		}
		// The text's SHA-1 digest, written as 40 lower-case hex digits, is what gets signed with
		// SHA1withRSA.
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes("UTF-8"));
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign((PrivateKey) ks.getKey("gateway", "000000".toCharArray()));
		s.update(String.format("%040x", new BigInteger(1, sha1)).getBytes("UTF-8"));
		n.put("signature", Base64.getEncoder().encodeToString(s.sign()));
		return n;
	}

	static MockHttpServletResponse post(Map<String, String> notice, String remoteAddr) throws Exception {
		// Posts to the ungrouped apple/notify callback from remoteAddr.
		MockHttpServletRequest req = TestSupport.callback("apple/notify", remoteAddr);
		for (Map.Entry<String, String> e : notice.entrySet()) {
			req.addParameter(e.getKey(), e.getValue());
		}
		return TestSupport.call(req);
	}

	static void awaitLog(String orderId, String errorMsg) throws Exception {
		// The log line holds the message URL-encoded, so it is matched in encoded form.
		String msg = URLEncoder.encode(errorMsg, "UTF-8");
		// Polls every 100 ms, up to 50 times (about 5 seconds), holding the lock on lines while
		// reading.
		for (int i = 0; i < 50; i++) {
			synchronized (LogServer.lines) {
				for (String line : LogServer.lines) {
					if (line.contains("order_id=" + orderId + "&") && line.contains(msg)) {
						return;
					}
				}
			}
			Thread.sleep(100);
		}
		fail(errorMsg + " not logged for " + orderId);
	}
}
