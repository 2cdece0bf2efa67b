package cn.melneria.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.melneria.payment.log.Logger;
import standin.LogServer;

public class LogTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.start(TestSupport.SINGLE);
	}

	@Test
	public void orderAmountIsCheckedAgainstTheRecordedOne() throws Exception {
		Logger.logOrderPrice("", "L4001", "10.00");

		// Three cases: a recorded price that differs (9.99 against 10.00), an order with no
		// recorded price, and an equal amount written differently ("10.0" against "10.00"), which
		// the test expects to pass.
		String differs = TestSupport.call(CallbackTestSupport.alipayPc("return", "10.4.1.1", "L4001", "9.99", true)).getRedirectedUrl();
		String unknown = TestSupport.call(CallbackTestSupport.alipayPc("return", "10.4.1.1", "L4002", "9.99", true)).getRedirectedUrl();
		String same = TestSupport.call(CallbackTestSupport.alipayPc("return", "10.4.1.1", "L4001", "10.0", true)).getRedirectedUrl();

		assertTrue(differs, differs.contains("result=false") && differs.contains(URLEncoder.encode("支付金额不对", "utf-8")));
		assertTrue(unknown, unknown.contains("result=false") && unknown.contains(URLEncoder.encode("检查订单金额异常", "utf-8")));
		assertTrue(same, same.contains("result=true"));
	}

	@Test
	public void addressIsBlackListedAfterTooManyForgedNotifications() throws Exception {
		Logger.logOrderPrice("", "L4003", "1.00");
		// Five notices signed with the wrong key come from one address. After them, a correctly
		// signed notice from that address gets an empty body, while another address still gets
		// "success".
		for (int i = 0; i < 5; i++) {
			TestSupport.call(CallbackTestSupport.alipayPc("notify", "10.4.2.1", "L4003", "1.00", false));
		}

		String black = TestSupport.call(CallbackTestSupport.alipayPc("notify", "10.4.2.1", "L4003", "1.00", true)).getContentAsString();
		String other = TestSupport.call(CallbackTestSupport.alipayPc("notify", "10.4.2.2", "L4003", "1.00", true)).getContentAsString();

		assertEquals("", black);
		assertEquals("success", other);
	}

	@Test
	public void callbackLogLinesReachTheLogServersSocket() throws Exception {
		TestSupport.call(CallbackTestSupport.alipayPc("return", "10.4.3.1", "L4004", "1.00", true));

		// Log lines arrive asynchronously, so this polls up to 50 times at 100 ms, about 5 seconds
		// in all.
		for (int i = 0; i < 50 && !hasSocketLine("L4004"); i++) {
			Thread.sleep(100);
		}
		assertTrue(hasSocketLine("L4004"));
	}

	private static boolean hasSocketLine(String order) {
		synchronized (LogServer.lines) {
			for (String line : LogServer.lines) {
				if (line.startsWith("socket ") && line.contains("order_id=" + order)) {
					return true;
				}
			}
		}
		return false;
	}
}
