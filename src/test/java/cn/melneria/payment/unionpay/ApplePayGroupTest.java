/*
 * Checks Apple Pay through UnionPay in grouped mode. A transaction number request for group shop
 * must send the gateway a backUrl ending in /group_shop, and a consume undo for shop must be
 * forwarded to the business server under /shop/apple/consumeundo/notify. The grouped configuration
 * and the web app are both started once first. txnTime comes from the current clock in
 * yyyyMMddHHmmss form.
 */
package cn.melneria.payment.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.melneria.payment.TestSupport;
import cn.melneria.payment.entity.ApplePayConsumeUndoResult;
import cn.melneria.payment.entity.ApplePayParam;
import cn.melneria.payment.entity.ApplePayTnResult;
import cn.melneria.payment.unionpay.apple.ApplePayUtil;
import standin.UnionPayGateway;

public class ApplePayGroupTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.start(TestSupport.GROUPS);
		TestSupport.startWebApp();
	}

	@Test
	public void getApplePayTnInGroup() throws Exception {
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		ApplePayTnResult r = ApplePayUtil.getApplePayTn(
				ApplePayParam.createApplePayInstanceByGroup("G1", 100, time, "desc", null, null, "shop"), TestSupport.clientRequest());
		assertEquals("00", r.getRespCode());
		// UnionPayGateway.orders records what the gateway received for each order id, so the
		// backUrl sent can be read back.
		assertEquals("http://127.0.0.1:8080/payment/payCallbackProxy/apple/notify/group_shop", UnionPayGateway.orders.get("G1").get("backUrl"));
	}

	@Test
	public void consumeUndoNotifiesGroup() throws Exception {
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		ApplePayConsumeUndoResult r = ApplePayUtil.consumeUndo(
				ApplePayParam.createComsumeUndoInstanceByGroup("GU1", "q1", 100, time, "u", "shop"), TestSupport.clientRequest());
		assertEquals("00", r.getOrigRespCode());
		// Waits for the forwarded notice the undo triggers.
		String heard = TestSupport.awaitBusiness("/shop/apple/consumeundo/notify");
		assertTrue(heard, heard.contains("out_trade_no=GU1&") && heard.contains("result=true"));
	}
}
