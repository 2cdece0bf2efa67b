/*
 * Stand-in for UnionPay's gateway (全渠道 5.0.0, signMethod 01) as Apple Pay uses it: appTransReq
 * (a tn for an order), backTransReq (consume-undo 31 and refund 04, with the notification posted to
 * the request's backUrl afterwards) and queryTrans. It checks each request with the merchant's
 * certificate (stubs/unionpay/merchant_verify.cer) and signs answers and notifications with its
 * own key (stubs/unionpay/gateway_sign.p12, the pair of gateway_verify.cer). It never marks an
 * order paid: the buyer pays on a device; a test may mark a record of `orders` paid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class UnionPayGateway {

	static final String KEYSTORE = "stubs/unionpay/gateway_sign.p12";
	static final String KEYSTORE_PWD = "000000";
	static final String MERCHANT_CERT = "stubs/unionpay/merchant_verify.cer";

	/** Orders by orderId: orderId, txnTime, txnAmt, backUrl, tn; "paid"="true" once a test marks it paid. */
	public static final Map<String, Map<String, String>> orders = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());

	private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	public static void start(int port) throws Exception {
		HttpServer server = StandIns.http(port);
		server.createContext("/gateway/api/appTransReq.do", new Handler() {
			void answer(Map<String, String> req, Map<String, String> rsp) {
				Map<String, String> order = new HashMap<String, String>();
				for (String key : new String[] { "orderId", "txnTime", "txnAmt", "backUrl" }) {
					order.put(key, req.get(key));
				}
				order.put("tn", "tn" + serial.incrementAndGet());
				orders.put(req.get("orderId"), order);
				rsp.put("respCode", "00");
				rsp.put("respMsg", "成功[0000000]");
				rsp.put("tn", order.get("tn"));
			}
		});
		server.createContext("/gateway/api/backTransReq.do", new Handler() {
			// Undo and refund requests are answered 00 whatever their origQryId or amount, unlike
			// UnionPay's gateway, which checks the original transaction first.
			void answer(Map<String, String> req, Map<String, String> rsp) {
				rsp.put("respCode", "00");
				rsp.put("respMsg", "成功[0000000]");
				rsp.put("queryId", "q" + serial.incrementAndGet());
			}

			void after(final Map<String, String> req, Map<String, String> rsp) {
				final Map<String, String> notice = new HashMap<String, String>();
				for (String key : new String[] { "version", "encoding", "signMethod", "txnType", "txnSubType", "bizType",
						"merId", "orderId", "txnTime", "txnAmt", "origQryId", "reqReserved", "queryId" }) {
					if (null != rsp.get(key) || null != req.get(key)) {
						notice.put(key, null != rsp.get(key) ? rsp.get(key) : req.get(key));
					}
				}
				notice.put("respCode", "00");
				notice.put("respMsg", "Success!");
				new Thread(new Runnable() {
					public void run() {
						try {
							URL url = new URL(req.get("backUrl"));
							if (!StandIns.HOST.equals(url.getHost())) {
								System.out.println("[unionpay] not notifying " + url + ": only " + StandIns.HOST + " is reached");
								return;
							}
							String encoding = notice.get("encoding");
							StringBuffer sb = new StringBuffer();
							for (Map.Entry<String, String> e : sign(notice, encoding).entrySet()) {
								sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append("=")
										.append(URLEncoder.encode(e.getValue(), encoding));
							}
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setDoOutput(true);
							conn.setRequestMethod("POST");
							conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + encoding);
							OutputStream out = conn.getOutputStream();
							out.write(sb.toString().getBytes(encoding));
							out.close();
							int status = conn.getResponseCode();
							InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
							String text = null == in ? "" : new String(readAll(in), encoding);
							System.out.println("[unionpay] notified " + url + " -> " + status + " " + text);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
		server.createContext("/gateway/api/queryTrans.do", new Handler() {
			void answer(Map<String, String> req, Map<String, String> rsp) {
				Map<String, String> order = orders.get(req.get("orderId"));
				if (null == order || !order.get("txnTime").equals(req.get("txnTime"))) {
					rsp.put("respCode", "34");
					rsp.put("respMsg", "查无此交易[2600000]");
					return;
				}
				boolean paid = "true".equals(order.get("paid"));
				rsp.put("respCode", "00");
				rsp.put("respMsg", "成功[0000000]");
				rsp.put("origRespCode", paid ? "00" : "05");
				rsp.put("origRespMsg", paid ? "成功[0000000]" : "交易处理中");
				rsp.put("txnAmt", order.get("txnAmt"));
			}
		});
		server.start();
	}

	/** Checks the request, lets the path fill in the answer, signs it and sends it as k=v&... text. */
	static abstract class Handler implements HttpHandler {
		abstract void answer(Map<String, String> req, Map<String, String> rsp);

		/** Runs after the answer was sent. */
		void after(Map<String, String> req, Map<String, String> rsp) {
		}

		public void handle(HttpExchange ex) {
			try {
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				String encoding = null != type && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "UTF-8";
				Map<String, String> req = StandIns.form(StandIns.body(ex, encoding), encoding);
				Map<String, String> rsp = new HashMap<String, String>();
				for (String key : new String[] { "version", "encoding", "signMethod", "txnType", "txnSubType", "bizType",
						"accessType", "merId", "orderId", "txnTime", "reqReserved" }) {
					if (null != req.get(key)) {
						rsp.put(key, req.get(key));
					}
				}
				boolean valid = verify(req, encoding);
				if (valid) {
					answer(req, rsp);
				} else {
					rsp.put("respCode", "11");
					rsp.put("respMsg", "验证签名失败");
				}
				System.out.println("[unionpay] " + ex.getRequestURI().getPath() + " " + req + " -> " + rsp);
				StringBuffer sb = new StringBuffer();
				for (Map.Entry<String, String> e : sign(rsp, encoding).entrySet()) {
					sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append("=").append(e.getValue());
				}
				StandIns.reply(ex, 200, sb.toString(), "text/plain");
				if (valid) {
					after(req, rsp);
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					StandIns.reply(ex, 500, "", "text/plain");
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/** The data with certId and signature: SHA1withRSA over the SHA-1 hex of the sorted key=value&... text. */
	static Map<String, String> sign(Map<String, String> data, String encoding) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(KEYSTORE);
		try {
			ks.load(in, KEYSTORE_PWD.toCharArray());
		} finally {
			in.close();
		}
		String alias = ks.aliases().nextElement();
		Map<String, String> signed = new TreeMap<String, String>(data);
		signed.put("certId", ((X509Certificate) ks.getCertificate(alias)).getSerialNumber().toString());
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign((PrivateKey) ks.getKey(alias, KEYSTORE_PWD.toCharArray()));
		signature.update(digest(signed, encoding).getBytes(encoding));
		signed.put("signature", java.util.Base64.getEncoder().encodeToString(signature.sign()));
		return signed;
	}

	static boolean verify(Map<String, String> data, String encoding) {
		try {
			// Every request is checked against one fixed merchant certificate, whatever certId it
			// carries, whereas UnionPay picks the merchant's certificate by certId.
			InputStream in = new FileInputStream(MERCHANT_CERT);
			X509Certificate cert;
			try {
				cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			} finally {
				in.close();
			}
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(cert.getPublicKey());
			signature.update(digest(data, encoding).getBytes(encoding));
			return signature.verify(java.util.Base64.getDecoder().decode(data.get("signature")));
		} catch (Exception e) {
			return false;
		}
	}

	static String digest(Map<String, String> data, String encoding) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(data).entrySet()) {
			if (!"signature".equals(e.getKey())) {
				sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append("=").append(e.getValue());
			}
		}
		StringBuffer hex = new StringBuffer();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(encoding))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toByteArray();
	}
}
