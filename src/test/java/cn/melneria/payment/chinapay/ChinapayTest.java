/*
 * Tests ChinaPay in single, ungrouped mode. build splits the URL from ChinapayCore.buildPayUrl
 * into its parameters, and buildPayUrl verifies ChkValue with the merchant public key. notice
 * makes a gateway callback signed with the gateway's private key, which goes through
 * TestSupport.call to the notify or return path; heard and errMsg then read the outcome from the
 * business server's received lines or from the redirect URL. check drives
 * ChinaPayFilter.checkParams directly, overwriting six fields of one params object per call. The
 * other ChinaPay test classes reuse these static helpers.
 */
package cn.melneria.payment.chinapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import cn.melneria.payment.TestSupport;
import cn.melneria.payment.entity.ChinapayParams;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.filter.ChinaPayFilter;
import standin.BusinessServer;

public class ChinapayTest {

	static final String BASE = "http://127.0.0.1:8080/payment/payCallbackProxy/";
	/**
	 * Transaction date in yyyyMMdd form, shared by the orders and the notices.
	 */
	static final String D = "20240102";

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.start(TestSupport.SINGLE);
	}

	@Test
	public void buildPayUrl() throws Exception {
		Map<String, String> q = build(ChinapayParams.getInstance("9001", "12.50", D, "p1"));
		assertEquals("http://payment-test.chinapay.com/pay/TransGet", q.get("url"));
		assertEquals("808080000000001", q.get("MerId"));
		// Order 9001 is left-padded to 16 digits, and 12.50 becomes 1250 hundredths padded to 12
		// digits: 000000001250.
		assertEquals("0000000000009001", q.get("OrdId"));
		assertEquals("000000001250", q.get("TransAmt"));
		assertEquals(BASE + "cp/pc/notify", q.get("BgRetUrl"));
		assertEquals(BASE + "cp/pc/return", q.get("PageRetUrl"));
		// ChkValue signs these seven fields joined in this order with no separators.
		String text = q.get("MerId") + q.get("OrdId") + q.get("TransAmt") + q.get("CuryId") + q.get("TransDate") + q.get("TransType") + q.get("Priv1");
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der("MerPubK.key"))));
		s.update(text.getBytes("UTF-8"));
		// hex to bytes, keeping leading zeros: a leading 1 digit, skipped below
		byte[] sig = new BigInteger("1" + q.get("ChkValue"), 16).toByteArray();
		assertTrue(s.verify(sig, 1, sig.length - 1));
	}

	@Test
	public void notifyPaid() throws Exception {
		build(ChinapayParams.getInstance("9101", "12.50", D, "p1"));
		// A true notice is answered success and forwarded; groupName is empty in single mode, and
		// Priv1 p1 comes back as extra_common_param.
		MockHttpServletResponse r = TestSupport.call(notice("cp/pc/notify", "10.7.0.1", "0000000000009101", "1001", false));
		assertEquals("success", r.getContentAsString());
		assertTrue(heard("/biz/cp/pc/notify", "out_trade_no=0000000000009101&trade_no=0000000000009101&groupName=&result=true&extra_common_param=p1&err_msg="));
	}

	@Test
	public void notifyForged() throws Exception {
		build(ChinapayParams.getInstance("9102", "12.50", D, "p1"));
		MockHttpServletResponse r = TestSupport.call(notice("cp/pc/notify", "10.7.0.2", "0000000000009102", "1001", true));
		// A forged notice gets status 304 with an empty body.
		assertEquals(304, r.getStatus());
		assertEquals("", r.getContentAsString());
		// heard checks only the lines already received, without waiting.
		assertFalse(heard("/biz/cp/pc/notify", "0000000000009102"));
	}

	@Test
	public void returnPaid() throws Exception {
		build(ChinapayParams.getInstance("9103", "12.50", D, "p1"));
		MockHttpServletResponse r = TestSupport.call(notice("cp/pc/return", "10.7.0.3", "0000000000009103", "1001", false));
		// The return redirect carries the same fields, in the same order, as the notify forward.
		assertEquals("http://127.0.0.1:6810/biz/cp/pc/return?out_trade_no=0000000000009103&trade_no=0000000000009103&groupName=&result=true&extra_common_param=p1&err_msg=", r.getRedirectedUrl());
	}

	@Test
	public void returnErrors() throws Exception {
		build(ChinapayParams.getInstance("9104", "12.50", D, "p1"));
		// Order 9105 is built at 12.49 while notices always claim 000000001250, so its return
		// fails on amount.
		build(ChinapayParams.getInstance("9105", "12.49", D, "p1"));
		String order = "0000000000009104";
		// Each failure kind has its own err_msg: bad signature, a status other than 1001, a
		// missing field and an amount mismatch.
		assertEquals("签名验证失败", errMsg(notice("cp/pc/return", "10.7.0.4", order, "1001", true)));
		assertEquals("银联支付失败", errMsg(notice("cp/pc/return", "10.7.0.4", order, "1002", false)));
		MockHttpServletRequest missing = notice("cp/pc/return", "10.7.0.4", order, "1001", false);
		// transdate is removed after signing, yet the message is the parameter error rather than
		// the signature error, so parameters are checked before the sign.
		missing.removeParameter("transdate");
		assertEquals("银联返回参数错误", errMsg(missing));
		assertEquals("支付金额不对应", errMsg(notice("cp/pc/return", "10.7.0.4", "0000000000009105", "1001", false)));
	}

	@Test
	public void filterRules() throws Exception {
		ChinapayParams p = ChinapayParams.getInstance("9401", "12.50", D, null);
		String ok = "0000000000009401", u = "http://x/";
		// An empty string means every rule passed, and check leaves transAmt rewritten to its
		// 12-digit form.
		assertEquals("", check(p, ok, "12.50", D, null, u, u));
		assertEquals("000000001250", p.getTransAmt());
		// Limits that still pass: 50000 as amount, a priv1 of 20 Chinese characters (60 UTF-8
		// bytes) and an https page URL.
		assertEquals("", check(p, ok, "50000", D, "二十个汉字二十个汉字二十个汉字二十个汉字", u, "https://x/"));
		// 21 characters are 63 bytes, over 60.
		assertEquals("priv1超过60字节#", check(p, ok, "7", D, "二十个汉字二十个汉字二十个汉字二十个汉字多", u, u));
		// Errors accumulate in field order, each ending in #, and an empty URL and a non-http URL
		// give different messages.
		assertEquals("bgRetUrl为空#pageRetUrl前没写http://#", check(p, ok, "7", D, null, "", "ftp://x"));
		assertEquals("bgRetUrl前没写http://#pageRetUrl为空#", check(p, ok, "7", D, null, "x", null));
		assertEquals("ordId为空#transAmt为空#transDate为空#", check(p, "", "", "", null, u, u));
		// 17 digits exceed the 16-byte order number.
		assertEquals("orderId超过16字节#transAmt不是数值#transDate格式不正确#", check(p, "12345678901234567", "abc", "2024-01-02", null, u, u));
		assertEquals("transAmt不符合格式#", check(p, ok, "1.234", D, null, u, u));
		try {
			// Over 50000 the filter throws code 1000 instead of returning a message.
			check(p, ok, "50000.01", D, null, u, u);
			fail();
		} catch (PayException ex) {
			assertEquals(1000, ex.getCode());
		}
		// A badly formed date set straight on the params is also caught inside buildPayUrl, with
		// the filter's message behind a prefix.
		p.setTransAmt("1.00");
		p.setTransDate("2024-01-02");
		try {
			ChinapayCore.buildPayUrl(p, TestSupport.clientRequest());
			fail();
		} catch (PayException ex) {
			assertEquals(1000, ex.getCode());
			assertEquals("参数错误transDate格式不正确#", ex.getMsg());
		}
	}

	/**
	 * Sets all six checked fields, so each call depends only on its arguments, and runs a fresh
	 * filter.
	 */
	static String check(ChinapayParams p, String ordId, String amt, String date, String priv1, String bg, String page) throws PayException {
		p.setOrdId(ordId);
		p.setTransAmt(amt);
		p.setTransDate(date);
		p.setPriv1(priv1);
		p.setBgRetUrl(bg);
		p.setPageRetUrl(page);
		return new ChinaPayFilter().checkParams(p);
	}

	/** The pay URL's address (key "url") and parameters. */
	static Map<String, String> build(ChinapayParams p) throws Exception {
		String url = ChinapayCore.buildPayUrl(p, TestSupport.clientRequest());
		// Splits at the first ? and then at each & and first =; values stay as written, and a
		// repeated key keeps its last value.
		Map<String, String> q = new LinkedHashMap<String, String>();
		q.put("url", url.substring(0, url.indexOf('?')));
		for (String kv : url.substring(url.indexOf('?') + 1).split("&")) {
			q.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		}
		return q;
	}

	/** ChinaPay's notification of a 12.50 payment, signed with the gateway's private key (forged: over other text). */
	static MockHttpServletRequest notice(String path, String ip, String order, String status, boolean forged) throws Exception {
		String[] names = { "merid", "orderno", "amount", "currencycode", "transdate", "transtype", "status" };
		// Only order and status vary, and the amount is always 12.50.
		String[] values = { "808080000000001", order, "000000001250", "156", D, "0001", status };
		MockHttpServletRequest req = TestSupport.callback(path, ip);
		for (int i = 0; i < names.length; i++) {
			req.setParameter(names[i], values[i]);
		}
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der("PgPrK.key"))));
		// The signed text is the seven values joined in order; forged appends a 0, so the
		// checkvalue no longer matches the fields sent.
		s.update((String.join("", values) + (forged ? "0" : "")).getBytes("UTF-8"));
		// The signature is sent as 256 upper-case hex digits (128 bytes), left-padded with zeros.
		req.setParameter("checkvalue", String.format("%0256X", new BigInteger(1, s.sign())));
		// Priv1 is set after signing and is not part of the signed text.
		req.setParameter("Priv1", "p1");
		return req;
	}

	static byte[] der(String file) throws Exception {
		Properties p = new Properties();
		// Key files are properties files whose key entry holds Base64 DER.
		try (FileInputStream in = new FileInputStream("stubs/chinapay/" + file)) {
			p.load(in);
		}
		return Base64.getDecoder().decode(p.getProperty("key"));
	}

	static String errMsg(MockHttpServletRequest req) throws Exception {
		String url = TestSupport.call(req).getRedirectedUrl();
		assertTrue(url, url.contains("&result=false&"));
		// Requires a result=false redirect and returns the URL-decoded text after err_msg=, so
		// err_msg must be the last parameter.
		return java.net.URLDecoder.decode(url.substring(url.indexOf("&err_msg=") + 9), "utf-8");
	}

	static boolean heard(String path, String part) {
		// Looks once, without waiting, for a line starting with the path plus a space and
		// containing part, and holds the lock on received while iterating.
		synchronized (BusinessServer.received) {
			for (String line : BusinessServer.received) {
				if (line.startsWith(path + " ") && line.contains(part)) {
					return true;
				}
			}
		}
		return false;
	}
}
