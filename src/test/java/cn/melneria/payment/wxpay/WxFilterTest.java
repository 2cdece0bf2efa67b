/*
 * Drives WxFilter's three checks (JSAPI, APP and NATIVE) directly on params built by valid, which
 * pass when trade_type matches. Each test spoils fields and compares the joined message, where
 * each failed rule adds its text and a #, in the filter's field order. An amount over the limit
 * throws instead. The single configuration is started once first.
 */
package cn.melneria.payment.wxpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.melneria.payment.TestSupport;
import cn.melneria.payment.entity.WxpayParams;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.filter.WxFilter;

import org.junit.BeforeClass;
import org.junit.Test;

public class WxFilterTest {

	private final WxFilter filter = new WxFilter();

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.start(TestSupport.SINGLE);
	}

	private static WxpayParams valid(String tradeType) {
		WxpayParams p = new WxpayParams();
		p.setBody("充值");
		p.setNotify_url("https://127.0.0.1:8080/payment/payCallbackProxy/wx/pc/notify");
		p.setOut_trade_no("WXO100");
		p.setSpbill_create_ip("10.0.0.8");
		p.setTotal_fee("2550");
		// time_start is in 14-digit form, and time_expire is left unset.
		p.setTime_start("20261217093000");
		p.setTrade_type(tradeType);
		p.setProduct_id("P1");
		return p;
	}

	@Test
	public void validParamsPass() throws Exception {
		assertEquals("", filter.checkForJsapiCall(valid("JSAPI")));
		assertEquals("", filter.checkForApp(valid("APP")));
		assertEquals("", filter.checkForNative(valid("NATIVE")));
		WxpayParams optional = valid("APP");
		// A null time_start still passes.
		optional.setTime_start(null);
		assertEquals("", filter.checkForApp(optional));
	}

	@Test
	public void sharedRules() throws Exception {
		// An empty params object fails five required fields, and the unset time fields add
		// nothing.
		assertEquals("body为空#notify_url为空#Out_trade_no为空#spbill_create_ip为空#Total_fee为空#",
				filter.checkForApp(new WxpayParams()));
		WxpayParams p = valid("APP");
		// 11 Chinese characters are 33 UTF-8 bytes, over 32.
		p.setBody("一二三四五六七八九十一");
		p.setNotify_url("ftp://" + new String(new char[251]).replace('\0', 'x'));
		p.setOut_trade_no("123456789012345678901234567890123");
		// 19 characters, over 16.
		p.setSpbill_create_ip("1234:5678:9abc:def0");
		// Total_fee must be a whole number, so 25.5 fails.
		p.setTotal_fee("25.5");
		p.setTime_start("2026-12-17");
		p.setTime_expire("202612170930");
		assertEquals("body超过32字节#notify_url前没写http://#notify_url超过256字节#Out_trade_no超过32字节#"
				+ "spbill_create_ip超过16字节#Total_fee不为整数#time_start不符合格式#time_expire不符合格式#",
				filter.checkForApp(p));
	}

	@Test
	public void tradeTypeAndProductRules() throws Exception {
		// checkForJsapiCall rejects trade_type NATIVE.
		assertEquals("trade_type的值不正确#", filter.checkForJsapiCall(valid("NATIVE")));
		WxpayParams p = valid("JSAPI");
		p.setProduct_id("");
		// checkForNative rejects JSAPI and also requires product_id.
		assertEquals("trade_type的值不正确#product_id为空#", filter.checkForNative(p));
		p = valid("NATIVE");
		p.setProduct_id("123456789012345678901234567890123");
		// A 33-character product_id; this message has no trailing #.
		assertEquals("product_id超过32字节", filter.checkForNative(p));
	}

	@Test
	public void priceLimit() throws Exception {
		WxpayParams p = valid("APP");
		// 5000000 passes and 5000001 throws code 1000, so the limit is inclusive at 50000.00 in
		// hundredths.
		p.setTotal_fee("5000000");
		assertEquals("", filter.checkForApp(p));
		p.setTotal_fee("5000001");
		try {
			filter.checkForApp(p);
			fail("50000.01 is over the limit");
		} catch (PayException ex) {
			assertEquals(1000, ex.getCode());
		}
	}
}
