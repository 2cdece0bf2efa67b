/*
 * Each assertion compares the full "#"-joined error string, so both the set and the order of
 * messages from AlipayFilter's check methods are fixed by these tests. A price above the limit is
 * thrown as PayException instead of appearing in the string. x(n) builds an n-character string to
 * hit byte limits exactly.
 */
package cn.melneria.payment.alipay;

import static org.junit.Assert.*;

import cn.melneria.payment.TestSupport;
import cn.melneria.payment.entity.AlipayParams;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.filter.AlipayFilter;

import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** AlipayFilter's rules: each message, the optional fields, the limits, the price limit. */
public class AlipayFilterTest {

	static final String URL = "http://127.0.0.1/notify";
	/**
	 * JUnit creates a new test instance for each test method, so each test gets its own filter.
	 */
	final AlipayFilter filter = new AlipayFilter();

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.start(TestSupport.SINGLE);
	}

	static String x(int n) {
		return StringUtils.repeat("x", n);
	}

	static AlipayParams pay(String no, String subject, String fee, String body, String show, String extra, String notify, String ret) throws PayException {
		// Optional fields go to getInstance as null. The notify and return URLs are set
		// afterwards, so tests can vary them independently.
		AlipayParams p = AlipayParams.getInstance(no, subject, fee, body, show, null, null, extra);
		p.setNotify_url(notify);
		p.setReturn_url(ret);
		return p;
	}

	static AlipayParams refund(String no, String num, String detail, String date, String notify) throws PayException {
		AlipayParams p = AlipayParams.getRefundInstance(no, num, detail, date, false);
		p.setNotify_url(notify);
		return p;
	}

	@Test
	public void pcRules() throws Exception {
		AlipayParams p = pay(x(65), x(257), "abc", x(1001), "www.x.cn", "a=b&c", "ftp://" + x(190), "");
		// The URL messages come first, then the order fields, in exactly this sequence. notify_url
		// gets two messages, one for the scheme and one for the length.
		assertEquals("notify_url前没写http://#notify_url超过190字节#return_url为空#out_trade_no超过64字节#subject超过256字节#total_fee不是数值#"
				+ "body超过1000字节#show_url前没写http://#商户回传参数包含了“=”或“&”等字符#", filter.checkParamsForPcRequest(p));
		p.setNotify_url(null);
		p.setReturn_url("ftp://" + x(200));
		p.setExtra_common_param(x(101));
		// A null notify_url gives only the empty message. return_url reaches 206 bytes, and the
		// 101-character extra value replaces the "=" or "&" message with a length message.
		assertEquals("notify_url为空#return_url前没写http://#return_url超过200字节#out_trade_no超过64字节#subject超过256字节#total_fee不是数值#"
				+ "body超过1000字节#show_url前没写http://#extra_common_param超过100字节#", filter.checkParamsForPcRequest(p));
		// body, show_url and extra_common_param are optional
		assertEquals("out_trade_no为空#subject为空#total_fee为空#", filter.checkParamsForPcRequest(pay(null, " ", null, null, null, null, URL, URL)));
		// "12.345" is numeric but has three decimals, so the format check fails. The show_url is
		// 407 bytes, over the 400 limit.
		assertEquals("total_fee不符合格式#show_url超过400字节#", filter.checkParamsForPcRequest(pay("1", "s", "12.345", null, "http://" + x(400), null, URL, URL)));
		// every limit reached, none passed
		assertEquals("", filter.checkParamsForPcRequest(pay(x(64), x(256), "50000.", x(1000), "https://x", x(100), "http://" + x(183), "https://" + x(192))));
	}

	@Test
	public void refundRules() throws Exception {
		// With everything null, each of the five required fields is reported empty, in this order.
		assertEquals("notify_url为空#refund_date为空#batch_no为空#batch_num为空#detail_data为空#", filter.checkParamsForRefund(refund(null, null, null, null, null)));
		// A 33-character batch_no, batch_num 0 outside the range, and a date with no time part,
		// which fails the format check.
		assertEquals("notify_url前没写http://#notify_url超过190字节#refund_date为格式错误#batch_no为超过32字节#batch_num数值范围不正确#",
				filter.checkParamsForRefund(refund(x(33), "0", "d", "2024-01-01", "ftp://" + x(190))));
		// "1a" gives a format error, which is a different message from the range error for 0.
		assertEquals("batch_num格式不正确#", filter.checkParamsForRefund(refund("1", "1a", "d", "2024-01-01 10:00:00", URL)));
		// batch_num up to 1000; only the date's shape is checked
		assertEquals("", filter.checkParamsForRefund(refund(x(32), "1000", "d", "2024-13-01 10:00:00", URL)));
	}

	@Test
	public void appRules() throws Exception {
		// return_url, show_url and extra_common_param are not checked for app
		assertEquals("notify_url为空#out_trade_no超过64字节#subject为空#total_fee不符合格式#body超过512字节#",
				filter.checkParamsForAppRequest(pay(x(65), null, "1e3", x(513), "www.x.cn", "a=b", null, null)));
		// x(512) is exactly the app body limit, so body gets no message.
		assertEquals("notify_url前没写http://#notify_url超过190字节#total_fee为空#",
				filter.checkParamsForAppRequest(pay("1", "s", null, x(512), null, null, "ftp://" + x(190), null)));
	}

	@Test
	public void priceLimit() throws Exception {
		try {
			// 50000.01 is one cent over the 50000.0 limit, so the check throws code 1000 instead
			// of returning a message.
			filter.checkParamsForPcRequest(pay("1", "s", "50000.01", null, null, null, URL, URL));
			fail();
		} catch (PayException e) {
			assertEquals(1000, e.getCode());
			assertEquals("支付金额超过限额50000.0", e.getMsg());
		}
		try {
			// The app check applies the same limit, and a null return_url is accepted here.
			filter.checkParamsForAppRequest(pay("2", "s", "60000", null, null, null, URL, null));
			fail();
		} catch (PayException e) {
			assertEquals("支付金额超过限额50000.0", e.getMsg());
		}
	}
}
