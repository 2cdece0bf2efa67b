package cn.melneria.payment;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.BusinessServer;
import standin.StandIns;

/**
 * Starts the program as the web app does (Spring creates PayConfig from pay.config), the stand-ins,
 * and builds the requests that callers and gateways send.
 */
public class TestSupport {

	public static final String SINGLE = "src/main/resources/pay.properties";
	public static final String GROUPS = "src/main/resources/pay-shop.properties,src/main/resources/pay-mall.properties";

	private static Server webApp;

	public static void start(String configPath) throws Exception {
		System.setProperty("pay.config", configPath);
		new FileSystemXmlApplicationContext("src/main/webapp/WEB-INF/applicationContext.xml").close();
		StandIns.startAll();
	}

	/** A request to the caller's own page, as AlipayUtil, ChinapayCore and ApplePayUtil get it. */
	public static MockHttpServletRequest clientRequest() {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/payment/order/pay");
		req.setServerName("127.0.0.1");
		req.setServerPort(8080);
		req.setContextPath("/payment");
		req.addHeader("host", "127.0.0.1:8080");
		req.setRemoteAddr("10.0.0.8");
		return req;
	}

	/** A gateway's callback to CallbackProxy2, e.g. path "ap/pc/notify" or "ap/pc/notify/group_shop". */
	public static MockHttpServletRequest callback(String path, String remoteAddr) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/payment/payCallbackProxy/" + path);
		req.setServerName("127.0.0.1");
		req.setServerPort(8080);
		req.setContextPath("/payment");
		req.setServletPath("/payCallbackProxy");
		req.addHeader("host", "127.0.0.1:8080");
		req.setRemoteAddr(remoteAddr);
		return req;
	}

	public static MockHttpServletResponse call(MockHttpServletRequest req) throws Exception {
		MockHttpServletResponse resp = new MockHttpServletResponse();
		new CallbackProxy2().service(req, resp);
		return resp;
	}

	/** Hosts CallbackProxy2 at http://127.0.0.1:8080/payment/payCallbackProxy/*, for the notifications a stand-in posts itself. */
	public static synchronized void startWebApp() throws Exception {
		if (null != webApp) {
			return;
		}
		webApp = new Server(new InetSocketAddress("127.0.0.1", 8080));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/payment");
		context.addServlet(CallbackProxy2.class, "/payCallbackProxy/*");
		webApp.setHandler(context);
		webApp.start();
	}

	/** The first post the business stand-in received at a path ending in pathEnd, waiting up to 10 s; null if none came. */
	public static String awaitBusiness(String pathEnd) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			synchronized (BusinessServer.received) {
				for (String line : BusinessServer.received) {
					if (line.split(" ")[0].endsWith(pathEnd)) {
						return line;
					}
				}
			}
			Thread.sleep(100);
		}
		return null;
	}
}
