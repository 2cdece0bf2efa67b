/*
 * Checks ChinaPay in grouped mode. An order built for group shop gets notify and return URLs
 * ending in /group_shop. A notice posted to that notify path is answered success and forwarded
 * under /shop. The test reuses ChinapayTest's helpers and values and loads the grouped
 * configuration once.
 */
package cn.melneria.payment.chinapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.melneria.payment.TestSupport;
import cn.melneria.payment.entity.ChinapayParams;

public class ChinapayGroupTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.start(TestSupport.GROUPS);
	}

	@Test
	public void groupCallbacks() throws Exception {
		Map<String, String> q = ChinapayTest.build(ChinapayParams.getInstanceByGroup("9201", "12.50", ChinapayTest.D, "p1", "shop"));
		assertEquals(ChinapayTest.BASE + "cp/pc/notify/group_shop", q.get("BgRetUrl"));
		assertEquals(ChinapayTest.BASE + "cp/pc/return/group_shop", q.get("PageRetUrl"));
		// The callback path is cut from the URL the service generated, so the notice goes exactly
		// where that URL points.
		String path = q.get("BgRetUrl").substring(ChinapayTest.BASE.length());
		// Order 9201 appears zero-padded to 16 digits, and status 1001 is the value the ChinaPay
		// tests treat as paid.
		assertEquals("success", TestSupport.call(ChinapayTest.notice(path, "10.7.1.1", "0000000000009201", "1001", false)).getContentAsString());
		assertTrue(ChinapayTest.heard("/shop/cp/pc/notify", "out_trade_no=0000000000009201&trade_no=0000000000009201&groupName=shop&result=true"));
	}
}
