/*
 * Stand-in for WeChat Pay's refund query API (/pay/refundquery): it checks the request's MD5 sign
 * with the merchant's key from stubs/wxpay/merchants.txt and answers WeChat's XML, signed, from the
 * refunds listed in stubs/wxpay/refunds.txt (REFUNDNOTEXIST for any other); a bad sign gets a FAIL
 * return_code.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Answers one HTTP path: it reads the request fields from the XML body, checks their sign with the
 * merchant key from a data file, and builds a signed XML reply from the matching refund line.
 */
public class WxpayGateway {

	static final String MERCHANTS = "stubs/wxpay/merchants.txt";
	static final String REFUNDS = "stubs/wxpay/refunds.txt";

	public static void start(int port) throws Exception {
		HttpServer server = StandIns.http(port);
		server.createContext("/pay/refundquery", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					Map<String, String> req = parse(StandIns.body(ex, "UTF-8"));
					System.out.println("[wxpay] refundquery " + req);
					String merchant = record(MERCHANTS, req.get("mch_id"));
					Map<String, String> res = new LinkedHashMap<String, String>();
					// The sign is always checked as MD5 here, whatever sign_type says; WeChat Pay
					// also accepts HMAC-SHA256.
					if (null == merchant || !sign(req, merchant.split("\\s+")[1]).equals(req.get("sign"))) {
						res.put("return_code", "FAIL");
						res.put("return_msg", "签名错误");
						StandIns.reply(ex, 200, xml(res), "text/xml");
						return;
					}
					String key = merchant.split("\\s+")[1];
					res.put("return_code", "SUCCESS");
					res.put("return_msg", "OK");
					res.put("appid", req.get("appid"));
					res.put("mch_id", req.get("mch_id"));
					res.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
					// Only out_refund_no is looked up, whereas WeChat Pay also lets a query name
					// the refund by transaction_id, out_trade_no or refund_id.
					String refund = record(REFUNDS, req.get("out_refund_no"));
					if (null == refund) {
						res.put("result_code", "FAIL");
						res.put("err_code", "REFUNDNOTEXIST");
						res.put("err_code_des", "退款订单查询失败");
					} else {
						String[] r = refund.split("\\s+");
						res.put("result_code", "SUCCESS");
						res.put("out_trade_no", r[1]);
						res.put("refund_fee", r[2]);
						res.put("total_fee", r[3]);
						res.put("refund_count", "1");
						res.put("out_refund_no_0", r[0]);
						res.put("refund_fee_0", r[2]);
						res.put("refund_status_0", r[4]);
					}
					res.put("sign", sign(res, key));
					StandIns.reply(ex, 200, xml(res), "text/xml");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.start();
	}

	/** The line of a data file whose first word is id, or null. */
	static String record(String file, String id) throws Exception {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.startsWith("#") && line.split("\\s+")[0].equals(id)) {
				return line;
			}
		}
		return null;
	}

	/** WeChat's MD5 sign: sorted non-empty key=value& (sign left out) + "key=" + the merchant key, upper-case hex. */
	static String sign(Map<String, String> fields, String key) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(fields).entrySet()) {
			if (!"sign".equals(e.getKey()) && null != e.getValue() && !e.getValue().trim().isEmpty()) {
				text.append(e.getKey()).append("=").append(e.getValue()).append("&");
			}
		}
		text.append("key=").append(key);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	static Map<String, String> parse(String xml) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				map.put(node.getNodeName(), node.getTextContent());
			}
		}
		return map;
	}

	static String xml(Map<String, String> fields) {
		StringBuilder sb = new StringBuilder("<xml>");
		for (Map.Entry<String, String> e : fields.entrySet()) {
			sb.append("<").append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></").append(e.getKey()).append(">");
		}
		return sb.append("</xml>").toString();
	}
}
