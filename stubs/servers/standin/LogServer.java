/*
 * Stand-in for the payment log server: the HTTP paths that Logger posts to and the socket that
 * LogClient writes lines to. It prints every log line, keeps order amounts from /order/log.do and
 * checks them for /order/checkTotalFee.do, and keeps WeChat refunds from /weixinrefund/log.do.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LogServer {

	/** Every line received, on the socket or over HTTP. */
	public static final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	/** Order amounts by appName|groupName|tradeNo. */
	static final Map<String, String> orders = Collections.synchronizedMap(new HashMap<String, String>());
	/** WeChat refunds by out_refund_no, as last posted. */
	static final Map<String, Map<String, String>> refunds = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());

	public static void start(int httpPort, int socketPort) throws Exception {
		HttpServer server = StandIns.http(httpPort);
		HttpHandler logLine = new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					String line = StandIns.body(ex, "UTF-8");
					print(ex.getRequestURI() + " " + line);
					StandIns.reply(ex, 200, "ok", "text/plain");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		server.createContext("/payLog/log.do", logLine);
		server.createContext("/payLog/notifyLog.do", logLine);
		server.createContext("/order/log.do", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					Map<String, String> f = StandIns.form(StandIns.body(ex, "UTF-8"), "UTF-8");
					orders.put(orderKey(f), f.get("totalFee"));
					print("order " + f);
					StandIns.reply(ex, 200, "ok", "text/plain");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.createContext("/order/checkTotalFee.do", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					Map<String, String> f = StandIns.form(StandIns.body(ex, "UTF-8"), "UTF-8");
					String recorded = orders.get(orderKey(f));
					String answer;
					if (null == recorded) {
						answer = "{\"status\":\"1\",\"desc\":\"订单不存在\"}";
					} else {
						boolean same = sameAmount(recorded, f.get("totalFee"));
						answer = "{\"status\":\"0\",\"desc\":" + same + "}";
					}
					print("checkTotalFee " + f + " -> " + answer);
					StandIns.reply(ex, 200, answer, "application/json");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.createContext("/weixinrefund/log.do", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					Map<String, String> f = StandIns.form(StandIns.body(ex, "UTF-8"), "UTF-8");
					refunds.put(f.get("out_refund_no"), f);
					print("weixinrefund " + f);
					StandIns.reply(ex, 200, "ok", "text/plain");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The unfinished refunds (last posted refund_status not SUCCESS, REFUNDCLOSE or CHANGE) as a JSON array.
		server.createContext("/weixinrefund/list.do", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					StringBuilder json = new StringBuilder("[");
					synchronized (refunds) {
						for (Map<String, String> f : refunds.values()) {
							String status = f.get("refund_status");
							if ("SUCCESS".equals(status) || "REFUNDCLOSE".equals(status) || "CHANGE".equals(status)) {
								continue;
							}
							json.append(json.length() > 1 ? "," : "").append("{");
							String sep = "";
							for (Map.Entry<String, String> e : f.entrySet()) {
								String value = null == e.getValue() ? "" : e.getValue().replace("\\", "\\\\").replace("\"", "\\\"");
								json.append(sep).append("\"").append(e.getKey()).append("\":\"").append(value).append("\"");
								sep = ",";
							}
							json.append("}");
						}
					}
					json.append("]");
					print("weixinrefund list -> " + json);
					StandIns.reply(ex, 200, json.toString(), "application/json");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.start();

		final ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(StandIns.HOST, socketPort));
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket client = socket.accept();
						Thread reader = new Thread(new Runnable() {
							public void run() {
								try {
									BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
									String line;
									while ((line = in.readLine()) != null) {
										print("socket " + line);
									}
									client.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						reader.setDaemon(true);
						reader.start();
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	static void print(String line) {
		lines.add(line);
		System.out.println("[log-server] " + line);
	}

	static String orderKey(Map<String, String> f) {
		return f.get("appName") + "|" + f.get("groupName") + "|" + f.get("tradeNo");
	}

	static boolean sameAmount(String a, String b) {
		try {
			return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim())) == 0;
		} catch (Exception e) {
			return false;
		}
	}
}
