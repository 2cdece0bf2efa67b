/*
 * Starts the program from a temporary copy of the single-account properties and checks its
 * fallbacks. Callback URLs must be built from the caller's request host, and the refund query
 * cycle must default to "60". A missing configuration file must make the Spring context fail.
 */
package cn.melneria.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.BeansException;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import cn.melneria.payment.alipay.AlipayUtil;
import cn.melneria.payment.alipay.PayType;
import cn.melneria.payment.entity.AlipayParams;
import cn.melneria.payment.entity.ApplePayParam;
import cn.melneria.payment.unionpay.apple.ApplePayUtil;
import standin.UnionPayGateway;

/** The single-account file without notify_domain and without wxpay.refundNotify.cycle. */
public class PayConfigTest {

	@BeforeClass
	public static void start() throws Exception {
		Properties p = new Properties();
		p.load(new FileInputStream(TestSupport.SINGLE));
		p.remove("notify_domain");
		p.remove("wxpay.refundNotify.cycle");
		File f = File.createTempFile("pay", ".properties");
		// The copy is deleted when the JVM exits. It is written before start reads it through
		// pay.config.
		f.deleteOnExit();
		p.store(new FileOutputStream(f), null);
		TestSupport.start(f.getPath());
	}

	@Test
	public void withoutNotifyDomainCallbacksGoToTheRequestsHost() throws Exception {
		// The current time in yyyyMMddHHmmss form is passed as the Apple Pay order time.
		String time = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
		ApplePayUtil.getApplePayTn(ApplePayParam.createApplePayInstance("N1", 100, time, "desc", "r", null), TestSupport.clientRequest());
		// Without notify_domain, the back URL is the client request's host and port, then the
		// /payment context path, then /payCallbackProxy/apple/notify.
		assertEquals("http://127.0.0.1:8080/payment/payCallbackProxy/apple/notify", UnionPayGateway.orders.get("N1").get("backUrl"));
		AlipayParams pc = AlipayParams.getInstance("N2", "s", "1.00", null, null, null, null, null);
		AlipayUtil.buildRequest(pc, PayType.pc, TestSupport.clientRequest());
		assertEquals("http://127.0.0.1:8080/payment/payCallbackProxy/ap/pc/notify", pc.getNotify_url());
		// The refund cycle key was removed from the copy, so the default must come back.
		assertEquals("60", PayConfig.getRefundQueryCycle());
	}

	@Test
	public void missingConfigFileStopsTheStart() {
		// This system property stays changed for the rest of the JVM. The missing path must raise
		// a BeansException whose message contains the load-failure text.
		System.setProperty("pay.config", "target/no-such-pay.properties");
		try {
			new FileSystemXmlApplicationContext("src/main/webapp/WEB-INF/applicationContext.xml").close();
			fail("started without its configuration");
		} catch (BeansException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("支付配置加载失败"));
		}
	}
}
