/*
 * Handles the WeChat Pay side of the gateway. getWxCallBackResult reads the XML notification body
 * and turns it into a map with xmlToMap. It then recomputes the signature with createSign and the
 * group's key and adds a result flag to the same map. setXML builds the reply to WeChat, and
 * mapToXml with createSign also builds outgoing requests. The blacklist check runs before the body
 * is read, and each verification outcome is recorded with IpChecker afterwards. All methods are
 * static and share no state.
 */
package cn.melneria.payment.wxpay;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.log.IpChecker;
import cn.melneria.payment.log.LogClient;
import cn.melneria.payment.log.LogPayType;
import cn.melneria.payment.log.SocketLogger;
import cn.melneria.payment.util.IpUtils;
import cn.melneria.payment.util.T;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 微信支付公共工具：异步通知处理、签名、xml转换
 */
public class PayCommonUtil {

	/**
	 * 处理微信支付异步通知
	 * @return 微信通知的字段，result为true表示验签通过且支付成功，return_msg为原因；请求没有内容时返回null
	 */
	public static Map<String, String> getWxCallBackResult(HttpServletRequest req, String groupName, LogClient log) throws PayException {
		// 获取交易来源地址
		String url = req.getRequestURL().toString();
		String method = req.getMethod();
		String fullip = IpUtils.getFullIp(req);		// 访问ip(nginx代理的真实地址)
		String ip = IpUtils.getIp(req);  			// 客户端ip(tcp/ip)

		// 判断失败次数是否已达到最高次数，已达到则拒绝
		IpChecker.ipBlackCheck(ip, log);

		Map<String, String> params;
		try {
			String xml = readBody(req);
			// An empty body returns null rather than a map, and no outcome is recorded with
			// IpChecker for it.
			if (T.isEmpty(xml)) {
				SocketLogger.log(LogPayType.wxpay, null, null, "1", "", "notify收到请求：参数为空", fullip, method, url, "", log);
				return null;
			}
			params = xmlToMap(xml);
		} catch (Exception ex) {
			SocketLogger.log(LogPayType.wxpay, null, null, "1", "", "notify读取通知失败：" + ex.getMessage(), fullip, method, url, "", log);
			// A read or XML parse error is logged and rethrown as PayException 1000, again without
			// a saveAfterSign call.
			throw new PayException(1000, "读取微信通知失败");
		}

		String out_trade_no = params.get("out_trade_no");
		String transaction_id = params.get("transaction_id");
		SocketLogger.log(LogPayType.wxpay, out_trade_no, transaction_id, "1", params, "notify收到请求", fullip, method, url, "", log);

		String result = "false";
		// The signature covers every received field except sign, including fields this code never
		// reads. A missing sign fails the comparison below.
		String sign = createSign(params, PayConfig.getValue(groupName, "wxpay.key"));
		// Checks run in order: signature, then return_code, then result_code. Only a notice that
		// passes all three gets result "true". A bad return_code keeps WeChat's own return_msg,
		// while the other two failures overwrite it.
		if (!sign.equals(params.get("sign"))) {
			SocketLogger.log(LogPayType.wxpay, out_trade_no, transaction_id, "notify验签不通过", "", log);
			params.put("return_msg", "签名验证失败");
		} else if (!"SUCCESS".equals(params.get("return_code"))) {
			SocketLogger.log(LogPayType.wxpay, out_trade_no, transaction_id, "notify验签通过:return_code=" + params.get("return_code"), "", log);
		} else if (!"SUCCESS".equals(params.get("result_code"))) {
			SocketLogger.log(LogPayType.wxpay, out_trade_no, transaction_id, "notify验签通过:result_code=" + params.get("result_code"), "", log);
			params.put("return_msg", "支付失败：" + params.get("err_code_des"));
		} else {
			SocketLogger.log(LogPayType.wxpay, out_trade_no, transaction_id, "notify验签通过:result_code=SUCCESS", "", log);
			result = "true";
		}

		// 异步验签成功或者失败记录进IP成功失败队列，以方便IP封禁控制
		IpChecker.saveAfterSign(ip, "true".equals(result) ? "1" : "0", log);

		// The flag is the string "true" or "false", stored in the same map as WeChat's fields, so
		// it replaces any field the notice itself named result.
		params.put("result", result);
		SocketLogger.log(LogPayType.wxpay, out_trade_no, transaction_id, "0", params, "notify返回通知页面", fullip, method, url, "", log);
		return params;
	}

	/**
	 * 应答微信异步通知的xml
	 */
	public static String setXML(String return_code, String return_msg) {
		// Values go into CDATA without escaping. For example, setXML("SUCCESS", "OK") gives
		// <xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg></xml>.
		return "<xml><return_code><![CDATA[" + return_code + "]]></return_code><return_msg><![CDATA[" + return_msg
				+ "]]></return_msg></xml>";
	}

	/**
	 * 微信签名：按key排序的非空key=value以&连接(不含sign)，加上&key=密钥，MD5后转大写
	 */
	public static String createSign(Map<String, String> params, String key) throws PayException {
		StringBuffer sb = new StringBuffer();
		// The TreeMap copy sorts keys in natural String order whatever the input order, and leaves
		// the caller's map unchanged. Example: {b=2, a=1, sign=X, c=" "} with key K hashes
		// "a=1&b=2&key=K".
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (!"sign".equals(entry.getKey()) && !T.isEmpty(entry.getValue())) {
				sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
			}
		}
		sb.append("key=").append(key);
		try {
			// The text is hashed as UTF-8 bytes, so Chinese values sign consistently. The 16-byte
			// digest becomes 32 hex characters.
			byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuffer hex = new StringBuffer();
			for (byte b : md5) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception ex) {
			// Any failure, such as an unsupported digest or charset, is thrown as PayException
			// 4011.
			throw new PayException(4011, "签名失败");
		}
	}

	/**
	 * 微信的xml(根节点下一层的各个字段)转为map
	 */
	public static Map<String, String> xmlToMap(String xml) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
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

	/**
	 * map转为发给微信的xml
	 */
	public static String mapToXml(Map<String, String> params) {
		// Keys become tag names as they are and values are placed in CDATA, following the map's
		// iteration order. A null value becomes the text "null".
		StringBuffer sb = new StringBuffer("<xml>");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append("<").append(entry.getKey()).append("><![CDATA[").append(entry.getValue()).append("]]></")
					.append(entry.getKey()).append(">");
		}
		sb.append("</xml>");
		return sb.toString();
	}

	/**
	 * Reads the whole request body into memory and decodes it as UTF-8, whatever charset the
	 * request declares.
	 */
	private static String readBody(HttpServletRequest req) throws Exception {
		InputStream in = req.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			buf.write(b, 0, n);
		}
		return buf.toString("UTF-8");
	}
}
