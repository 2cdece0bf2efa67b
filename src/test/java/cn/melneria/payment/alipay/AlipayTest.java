/*
 * Exercises the Alipay side of the payment service under group shop. Each request type (pc, wap,
 * refund, app) is built through AlipayUtil.buildRequest and its output is checked on its own
 * terms: the MD5 sign over the form's hidden inputs is recomputed, or the app string's RSA sign is
 * verified with the merchant public key. Callbacks go through notice, which signs a parameter map
 * the way Alipay would and passes it to the group callback path through TestSupport. heard then
 * waits for the line forwarded to the business server. Callback tests build the matching order
 * first, so its price is logged (as pcForm checks through Logger.checkOrderPrice) before the
 * notice arrives.
 */
package cn.melneria.payment.alipay;

import static org.junit.Assert.*;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.TestSupport;
import cn.melneria.payment.entity.AlipayParams;
import cn.melneria.payment.entity.Lock;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.log.Logger;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.*;
import java.security.spec.*;
import java.util.*;
import java.util.regex.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Alipay's jobs: the requests, the trade query and the six callbacks, in grouped mode (group shop). */
public class AlipayTest {

	/**
	 * CB is the callback proxy prefix the service writes into notify and return URLs, and BIZ is
	 * the business server prefix that return callbacks redirect to, both under group G.
	 */
	static final String G = "shop", CB = "http://127.0.0.1:8080/payment/payCallbackProxy/ap/", BIZ = "http://127.0.0.1:6810/shop/ap/";

	@BeforeClass
	public static void start() throws Exception {
		// Loads the grouped configuration once for the class; every helper below reads group G's
		// keys and URLs from it.
		TestSupport.start(TestSupport.GROUPS);
	}

	static String build(String no, String subject, String fee, PayType type) throws Exception {
		// Every built request carries "abc" as the caller's extra value; pcForm shows the pc form
		// turning it into "abc$qrPay$".
		return AlipayUtil.buildRequest(AlipayParams.getInstanceByGroup(no, subject, fee, "描述", null, "30m", "1", "abc", G), type, TestSupport.clientRequest());
	}

	/** Alipay's text to sign: sorted k=v&... without sign and sign_type. */
	static String text(Map<String, String> m) {
		// Keys are walked through a TreeSet so pairs join in ascending key order, with & only
		// between pairs. Any key starting with "sign" (sign, sign_type) is dropped, so {b=2, a=1,
		// sign=x} gives a=1&b=2.
		String text = "";
		for (String k : new TreeSet<String>(m.keySet())) {
			text += k.startsWith("sign") ? "" : (text.isEmpty() ? "" : "&") + k + "=" + m.get(k);
		}
		return text;
	}

	static String md5(String text) throws Exception {
		// The group's alipay.key is appended straight to the text with no separator, and the
		// digest is written as 32 lower-case hex digits; %032x restores the leading zeros
		// BigInteger would drop.
		byte[] md5 = MessageDigest.getInstance("MD5").digest((text + PayConfig.getValue(G, "alipay.key")).getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, md5));
	}

	static byte[] key(String file) throws Exception {
		// The trailing newline is trimmed before Base64 decoding, and the raw DER bytes are
		// returned for a PKCS8 or X509 key spec.
		return Base64.getDecoder().decode(new String(Files.readAllBytes(Paths.get("stubs/alipay/" + file))).trim());
	}

	/** The form's hidden inputs, once its sign checks out. */
	static Map<String, String> signedForm(String html) throws Exception {
		Map<String, String> f = new HashMap<String, String>();
		// Takes every name and value pair from the HTML as written, with no unescaping; a repeated
		// name keeps its last value.
		Matcher m = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(html);
		while (m.find()) {
			f.put(m.group(1), m.group(2));
		}
		assertEquals("MD5", f.get("sign_type"));
		// Any input the service added or changed after signing makes this comparison fail.
		assertEquals(md5(text(f)), f.get("sign"));
		return f;
	}

	/** Alipay's notice, signed (app: RSA with Alipay's key), the sign spoiled when !good. */
	static MockHttpServletResponse notice(String path, String addr, boolean good, String... kv) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		// kv alternates key and value.
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		// A bad notice is signed over the text with "x" appended, so the sign is well formed while
		// the sent parameters stay unchanged, and it fails the service's check.
		String text = text(m) + (good ? "" : "x");
		// App callbacks are RSA signed with the private key from alipay_private.txt; every other
		// path gets the MD5 sign with the group key.
		if (path.startsWith("ap/app")) {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key("alipay_private.txt"))));
			s.update(text.getBytes("UTF-8"));
			m.put("sign", Base64.getEncoder().encodeToString(s.sign()));
		} else {
			m.put("sign", md5(text));
		}
		m.put("sign_type", path.startsWith("ap/app") ? "RSA" : "MD5");
		// The /group_shop suffix on the callback path carries the group name, which comes back as
		// groupName=shop in the forwarded line.
		MockHttpServletRequest req = TestSupport.callback(path + "/group_shop", addr);
		for (String k : m.keySet()) {
			req.addParameter(k, m.get(k));
		}
		return TestSupport.call(req);
	}

	static String[] paid(String no, String fee, String extra) {
		// The Alipay trade number is "T" + the order number, which heard expects back as trade_no.
		return new String[] { "out_trade_no", no, "trade_no", "T" + no, "trade_status", "TRADE_SUCCESS", "total_fee", fee, "extra_common_param", extra };
	}

	static void heard(String pathEnd, String expected) throws Exception {
		// The received line doubles as the assertion message, so a mismatch shows what actually
		// arrived.
		String line = TestSupport.awaitBusiness(pathEnd);
		assertTrue(line, line.contains(expected));
	}

	@Test
	public void pcForm() throws Exception {
		String html = build("AP-PC-1", "测试商品", "12.50", PayType.pc);
		// The pc form is a GET to Alipay's gateway, with the charset in the action's query.
		assertTrue(html.contains("action=\"https://mapi.alipay.com/gateway.do?_input_charset=utf-8\" method=\"get\""));
		Map<String, String> f = signedForm(html);
		assertEquals("create_direct_pay_by_user", f.get("service"));
		assertEquals(CB + "pc/notify/group_shop", f.get("notify_url"));
		// The caller's "abc" gets the $qrPay$ marker appended; the pc callbacks strip it again.
		assertEquals("abc$qrPay$", f.get("extra_common_param"));
		assertTrue(Logger.checkOrderPrice(G, "AP-PC-1", "12.50"));
		try {
			// A null subject is refused with code 1000 and a message naming subject, ending in #.
			build("AP-PC-2", null, "1.00", PayType.pc);
			fail();
		} catch (PayException e) {
			assertEquals(1000, e.getCode());
			assertEquals("参数错误：subject为空#", e.getMsg());
		}
		// Lock.count is back at 0 after both builds, the failing one included.
		assertEquals(0, Lock.count);
	}

	@Test
	public void wapForm() throws Exception {
		Map<String, String> f = signedForm(build("AP-WAP-1", "测试商品", "3.00", PayType.wap));
		assertEquals("alipay.wap.create.direct.pay.by.user", f.get("service"));
		assertEquals(CB + "wap/return/group_shop", f.get("return_url"));
	}

	@Test
	public void refundFormPostsThePwdOrNopwdService() throws Exception {
		for (boolean pwd : new boolean[] { true, false }) {
			// The first argument differs by pwd ("20240101true" or "20240101false") so the two
			// requests differ; the detail string is trade^amount^reason.
			String html = AlipayUtil.buildRequest(AlipayParams.getRefundInstanceByGroup("20240101" + pwd, "1",
					"2024010122001400000001^12.50^协商退款", "2024-01-01 10:00:00", pwd, G), PayType.refund, TestSupport.clientRequest());
			// Refund forms POST, unlike the pc form's GET.
			assertTrue(html.contains("method=\"post\""));
			Map<String, String> f = signedForm(html);
			// The pwd flag alone picks the service name.
			assertEquals(pwd ? "refund_fastpay_by_platform_pwd" : "refund_fastpay_by_platform_nopwd", f.get("service"));
			assertEquals(CB + "refund/notify/group_shop", f.get("notify_url"));
		}
	}

	@Test
	public void appStringIsSignedWithTheMerchantKey() throws Exception {
		String s = build("AP-APP-1", "测试商品", "5.00", PayType.app);
		// The signed text is everything before &sign=, and the sign runs from there to
		// &sign_type=RSA at the end.
		int i = s.indexOf("&sign=");
		assertTrue(s.contains("notify_url=" + CB + "app/notify/group_shop&out_trade_no=AP-APP-1&") && s.endsWith("&sign_type=RSA"));
		Signature v = Signature.getInstance("SHA1withRSA");
		v.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key("app_merchant_public.txt"))));
		v.update(s.substring(0, i).getBytes("UTF-8"));
		// The sign is URL-encoded Base64, so it is URL-decoded, then Base64-decoded, and verified
		// with the merchant public key over exactly the preceding text.
		assertTrue(v.verify(Base64.getDecoder().decode(URLDecoder.decode(s.substring(i + 6, s.lastIndexOf("&sign_type")), "UTF-8"))));
	}

	@Test
	public void singleTradeQueryAnswersListedTradesOnly() throws Exception {
		// A lookup by out_trade_no alone (trade_no null) finds a listed trade, and the answer map
		// carries the gateway's fields.
		Map<String, Object> r = AlipayUtil.singleTradeQuery(null, "AP-Q-1001", G);
		assertEquals("T", r.get("is_success"));
		assertEquals("2024010122001400000001", r.get("trade_no"));
		assertEquals("TRADE_SUCCESS", r.get("trade_status"));
		// An unknown trade_no gives is_success F with error TRADE_NOT_EXIST.
		r = AlipayUtil.singleTradeQuery("2024010122009999999999", null, G);
		assertEquals("F", r.get("is_success"));
		assertEquals("TRADE_NOT_EXIST", r.get("error"));
		// A blank trade_no with no out_trade_no returns null instead of an answer map.
		assertNull(AlipayUtil.singleTradeQuery(" ", null, G));
	}

	@Test
	public void pcNotifyAndReturnStripTheQrMarker() throws Exception {
		build("AP-CB-PC", "测试商品", "12.50", PayType.pc);
		String[] n = paid("AP-CB-PC", "12.50", "abc$qrPay$");
		// A good pc notice is answered with the text success and forwarded with extra_common_param
		// cut back to abc.
		assertEquals("success", notice("ap/pc/notify", "10.61.0.1", true, n).getContentAsString());
		heard("/shop/ap/pc/notify", "out_trade_no=AP-CB-PC&trade_no=TAP-CB-PC&groupName=shop&result=true&extra_common_param=abc&");
		// Returns redirect the browser to the business server's pc/return, with the outcome in the
		// result parameter.
		String url = notice("ap/pc/return", "10.61.0.2", true, n).getRedirectedUrl();
		assertTrue(url, url.startsWith(BIZ + "pc/return?out_trade_no=AP-CB-PC&") && url.contains("&result=true&"));
		// A spoiled sign still redirects, but with result=false.
		url = notice("ap/pc/return", "10.61.0.2", false, n).getRedirectedUrl();
		assertTrue(url, url.contains("&result=false&"));
	}

	@Test
	public void wapNotifyAndReturn() throws Exception {
		build("AP-CB-WAP", "测试商品", "3.00", PayType.wap);
		String[] n = paid("AP-CB-WAP", "3.00", "w1");
		assertEquals("success", notice("ap/wap/notify", "10.62.0.1", true, n).getContentAsString());
		// The wap notice is forwarded under /shop, with the group name taken from the callback
		// path.
		heard("/shop/ap/wap/notify", "out_trade_no=AP-CB-WAP&trade_no=TAP-CB-WAP&groupName=shop&result=true&");
		String url = notice("ap/wap/return", "10.62.0.2", true, n).getRedirectedUrl();
		assertTrue(url, url.startsWith(BIZ + "wap/return?out_trade_no=AP-CB-WAP&") && url.contains("&result=true&"));
	}

	@Test
	public void appNotifyChecksAlipaysRsaSign() throws Exception {
		build("AP-CB-APP", "测试商品", "5.00", PayType.app);
		// The app notice carries an RSA sign (see notice) and is still answered success.
		assertEquals("success", notice("ap/app/notify", "10.63.0.1", true, paid("AP-CB-APP", "5.00", "a1")).getContentAsString());
		heard("/shop/ap/app/notify", "out_trade_no=AP-CB-APP&trade_no=TAP-CB-APP&groupName=shop&result=true&");
	}

	@Test
	public void refundNotify() throws Exception {
		// Refund notices need no prior build; result_details is trade^amount^SUCCESS.
		assertEquals("success", notice("ap/refund/notify", "10.64.0.1", true, "batch_no", "20240101009",
				"success_num", "1", "result_details", "2024010122001400000001^12.50^SUCCESS").getContentAsString());
		// The forwarded line carries success_num's value under the name success_sum.
		heard("/shop/ap/refund/notify", "result=true&batch_no=20240101009&success_sum=1&");
	}
}
