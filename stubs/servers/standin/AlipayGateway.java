/*
 * Stand-in for Alipay's gateway https://mapi.alipay.com/gateway.do, service single_trade_query only:
 * a TLS server on 127.0.0.1 with the certificate for mapi.alipay.com (stubs/alipay/mapi.p12). It
 * checks the query's MD5 sign with the partner's key from stubs/alipay/partners.txt and answers
 * Alipay's XML, signed with the same key, from the trades in stubs/alipay/trades.txt
 * (TRADE_NOT_EXIST for any other).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AlipayGateway {

	static final String KEYSTORE = "stubs/alipay/mapi.p12";
	static final String PARTNERS = "stubs/alipay/partners.txt";
	static final String TRADES = "stubs/alipay/trades.txt";

	public static void start(int port) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(KEYSTORE);
		ks.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(StandIns.HOST, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/gateway.do", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					String query = ex.getRequestURI().getRawQuery();
					String charset = StandIns.form(query, "UTF-8").get("_input_charset");
					charset = null == charset ? "utf-8" : charset;
					Map<String, String> params = StandIns.form(query, charset);
					params.putAll(StandIns.form(StandIns.body(ex, "ISO-8859-1"), charset));
					String answer = answer(params, charset);
					System.out.println("[alipay] " + params + " -> " + answer);
					StandIns.reply(ex, 200, answer, "text/xml");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.start();
	}

	static String answer(Map<String, String> params, String charset) throws Exception {
		String key = null;
		for (String[] partner : rows(PARTNERS)) {
			if (partner[0].equals(params.get("partner"))) {
				key = partner[1];
			}
		}
		if (null == key) {
			return error("ILLEGAL_PARTNER");
		}
		String sign = params.get("sign");
		if (!"MD5".equals(params.get("sign_type")) || null == sign || !sign.equals(md5(linkString(params) + key, charset))) {
			return error("ILLEGAL_SIGN");
		}
		// Any service other than single_trade_query gets ILLEGAL_SERVICE in this stub, unlike
		// Alipay's gateway, which serves many other services at the same URL.
		if (!"single_trade_query".equals(params.get("service"))) {
			return error("ILLEGAL_SERVICE");
		}
		String tradeNo = params.get("trade_no");
		String outTradeNo = params.get("out_trade_no");
		for (String[] t : rows(TRADES)) {
			boolean match = t[0].equals(params.get("partner"))
					&& (isEmpty(tradeNo) || t[1].equals(tradeNo)) && (isEmpty(outTradeNo) || t[2].equals(outTradeNo))
					&& !(isEmpty(tradeNo) && isEmpty(outTradeNo));
			if (!match) {
				continue;
			}
			Map<String, String> trade = new TreeMap<String, String>();
			trade.put("trade_no", t[1]);
			trade.put("out_trade_no", t[2]);
			trade.put("total_fee", t[3]);
			trade.put("trade_status", t[4]);
			trade.put("subject", t[5]);
			trade.put("buyer_email", t[6]);
			StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><alipay><is_success>T</is_success><request>");
			for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
				xml.append("<param name=\"").append(esc(e.getKey())).append("\">").append(esc(e.getValue())).append("</param>");
			}
			xml.append("</request><response><trade>");
			for (Map.Entry<String, String> e : trade.entrySet()) {
				xml.append("<").append(e.getKey()).append(">").append(esc(e.getValue())).append("</").append(e.getKey()).append(">");
			}
			xml.append("</trade></response><sign>").append(md5(linkString(trade) + key, charset));
			return xml.append("</sign><sign_type>MD5</sign_type></alipay>").toString();
		}
		return error("TRADE_NOT_EXIST");
	}

	static String error(String code) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><alipay><is_success>F</is_success><error>" + code + "</error></alipay>";
	}

	/** The non-comment lines of a data file, split on blanks. */
	static List<String[]> rows(String file) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				rows.add(line.trim().split("\\s+"));
			}
		}
		return rows;
	}

	/** Sorted key=value joined by &, without sign, sign_type and empty values. */
	static String linkString(Map<String, String> params) {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if ("sign".equals(e.getKey()) || "sign_type".equals(e.getKey()) || isEmpty(e.getValue())) {
				continue;
			}
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append("=").append(e.getValue());
		}
		return sb.toString();
	}

	static String md5(String text, String charset) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(charset))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	static boolean isEmpty(String s) {
		return null == s || s.isEmpty();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
