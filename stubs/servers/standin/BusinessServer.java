/*
 * Stand-in for the business system that this library tells of each payment outcome: it accepts
 * the POSTs at the configured ap.*, cp.*, wx.* and apple.* URLs, prints each, keeps them, and
 * answers "success"; the return pages answer GET with what they received.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BusinessServer {

	/** Each received request as "path body" (GET: "path query"). */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** What the business system answers to a POST. */
	public static volatile String answer = "success";

	public static void start(int port) throws Exception {
		HttpServer server = StandIns.http(port);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					String path = ex.getRequestURI().getPath();
					if ("GET".equals(ex.getRequestMethod())) {
						String query = ex.getRequestURI().getRawQuery();
						record(path + " " + query);
						StandIns.reply(ex, 200, "received: " + query, "text/plain");
					} else {
						record(path + " " + StandIns.body(ex, "UTF-8"));
						StandIns.reply(ex, 200, answer, "text/plain");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.start();
	}

	static void record(String line) {
		received.add(line);
		System.out.println("[business] " + line);
	}
}
