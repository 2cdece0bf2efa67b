package cn.melneria.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import cn.melneria.payment.log.Logger;
import standin.BusinessServer;

public class NotifyTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.start(TestSupport.SINGLE);
	}

	@After
	public void businessAnswersSuccess() {
		// Restores the default reply and clears the received posts, so one test's posts are not
		// found by the next.
		BusinessServer.answer = "success";
		BusinessServer.received.clear();
	}

	@Test
	public void gatewayGetsNoSuccessWhenBusinessSystemDoesNotAnswerSuccess() throws Exception {
		Logger.logOrderPrice("", "N5001", "12.50");
		BusinessServer.answer = "busy";

		MockHttpServletResponse resp = TestSupport.call(CallbackTestSupport.alipayPc("notify", "10.5.0.1", "N5001", "12.50", true));

		// When the business system answers "busy", the gateway's body is empty instead of
		// "success". The forwarded body is still checked exactly, including the literal
		// err_msg=null.
		assertEquals("", resp.getContentAsString());
		String post = TestSupport.awaitBusiness("/biz/ap/pc/notify");
		assertNotNull(post);
		assertTrue(post, post.endsWith("out_trade_no=N5001&trade_no=TN5001&groupName=&result=true&extra_common_param=x&err_msg=null"));
	}

	@Test
	public void earlierCallbackProxyTellsTheBusinessSystem() throws Exception {
		Logger.logOrderPrice("", "N5002", "3.00");
		MockHttpServletResponse resp = new MockHttpServletResponse();

		// The CallbackProxy servlet is driven directly and must answer "success" and forward to
		// the same business path.
		new CallbackProxy().service(CallbackTestSupport.alipayPc("notify", "10.5.0.2", "N5002", "3.00", true), resp);

		assertEquals("success", resp.getContentAsString());
		assertNotNull(TestSupport.awaitBusiness("/biz/ap/pc/notify"));
	}
}
