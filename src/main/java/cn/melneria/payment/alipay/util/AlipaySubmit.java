/*
 * Builds signed requests to the Alipay gateway and sends them. Both buildRequest methods first
 * call buildRequestPara, which drops empty values, joins the rest in sorted key order and adds
 * sign and sign_type. The first one turns the result into a self-submitting HTML form, or into a
 * query string for the app type. The second posts it and flattens the XML reply into a map. The
 * package-level helpers are shared with AlipayNotify, so the signed text is built the same way on
 * both sides.
 */
package cn.melneria.payment.alipay.util;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.alipay.PayType;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.util.HttpClient;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 支付宝请求：签名、生成请求表单(app为请求串)、发送查询请求
 */
public class AlipaySubmit {

	/**
	 * 生成请求表单(pc、wap、refund)，app返回供sdk调用的请求串
	 * @param gateway		支付宝网关(以?结尾)
	 * @param params		请求参数
	 * @param method		提交方式get、post
	 * @param buttonName	按钮名称
	 */
	public static String buildRequest(String gateway, Map<String, String> params, String method, String buttonName, PayType type, String groupName) throws PayException {
		Map<String, String> sPara = buildRequestPara(params, type, groupName);
		String charset = getCharset(type, groupName);
		if (PayType.app == type) {
			try {
				// createLinkString leaves out sign and sign_type, so they are appended here. Only
				// the Base64 signature is URL-encoded, since it can hold +, / and =. The other
				// values go in unencoded.
				return createLinkString(sPara) + "&sign=" + URLEncoder.encode(sPara.get("sign"), charset) + "&sign_type=" + sPara.get("sign_type");
			} catch (Exception ex) {
				// An unsupported charset name ends up here and is reported with the same code as a
				// signing failure.
				throw new PayException(4011, "签名失败");
			}
		}
		StringBuffer sb = new StringBuffer();
		// The gateway ends with ?, so the charset becomes the first query parameter, e.g. the
		// gateway followed by _input_charset=utf-8.
		sb.append("<form id=\"alipaysubmit\" name=\"alipaysubmit\" action=\"").append(gateway).append("_input_charset=").append(charset)
				.append("\" method=\"").append(method).append("\">");
		for (Map.Entry<String, String> entry : sPara.entrySet()) {
			// & and " are written as entities because each value sits inside a double-quoted
			// attribute.
			sb.append("<input type=\"hidden\" name=\"").append(entry.getKey()).append("\" value=\"")
					.append(entry.getValue().replace("&", "&amp;").replace("\"", "&quot;")).append("\"/>");
		}
		sb.append("<input type=\"submit\" value=\"").append(buttonName).append("\" style=\"display:none;\"></form>");
		// The inline script submits the form on load, so the caller only has to write this HTML
		// into a page.
		sb.append("<script>document.forms['alipaysubmit'].submit();</script>");
		return sb.toString();
	}

	/**
	 * 发送请求到支付宝网关，返回应答xml的内容(is_success、error及交易的各字段)
	 */
	public static Map<String, Object> buildRequest(String gateway, Map<String, String> params, PayType type, String groupName) throws Exception {
		Map<String, String> sPara = buildRequestPara(params, type, groupName);
		String charset = getCharset(type, groupName);
		HttpClient hc = new HttpClient(gateway + "_input_charset=" + charset, 30 * 1000, 30 * 1000);
		hc.send(sPara, charset);

		Map<String, Object> result = new HashMap<String, Object>();
		// The reply text is turned back into bytes in the request charset before the DOM parser
		// reads it.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(hc.getResult().getBytes(charset)));
		// Only the first is_success and error element is read; an absent one just leaves that key
		// out of the map.
		for (String name : new String[] { "is_success", "error" }) {
			NodeList nodes = doc.getElementsByTagName(name);
			if (nodes.getLength() > 0) {
				result.put(name, nodes.item(0).getTextContent());
			}
		}
		NodeList trades = doc.getElementsByTagName("trade");
		if (trades.getLength() > 0) {
			// Child elements of the first trade element are copied by tag name; text and
			// whitespace nodes between them fail the ELEMENT_NODE test and are skipped.
			NodeList fields = trades.item(0).getChildNodes();
			for (int i = 0; i < fields.getLength(); i++) {
				Node field = fields.item(i);
				if (field.getNodeType() == Node.ELEMENT_NODE) {
					result.put(field.getNodeName(), field.getTextContent());
				}
			}
		}
		return result;
	}

	/**
	 * 去掉空值，加上sign和sign_type
	 */
	private static Map<String, String> buildRequestPara(Map<String, String> params, PayType type, String groupName) throws PayException {
		// The caller's map is left untouched; signing works on the new map that paraFilter
		// returns.
		Map<String, String> sPara = paraFilter(params);
		String content = createLinkString(sPara);
		String charset = getCharset(type, groupName);
		try {
			// App requests are signed with SHA1withRSA using a Base64 PKCS#8 private key from
			// config. Other types use MD5 over the sorted text followed by alipay.key.
			if (PayType.app == type) {
				byte[] key = Base64.getDecoder().decode(PayConfig.getValue(groupName, "alipay.app.private_key"));
				Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
				signature.update(content.getBytes(charset));
				sPara.put("sign", Base64.getEncoder().encodeToString(signature.sign()));
				sPara.put("sign_type", "RSA");
			} else {
				sPara.put("sign", md5(content + PayConfig.getValue(groupName, "alipay.key"), charset));
				sPara.put("sign_type", "MD5");
			}
		} catch (PayException ex) {
			throw ex;
		} catch (Exception ex) {
			// Any other failure, such as a malformed key or an unknown charset, becomes 4011.
			// PayExceptions from config lookups keep their own code.
			throw new PayException(4011, "签名失败");
		}
		return sPara;
	}

	/**
	 * 类型对应的字符编码alipay.*.input_charset
	 */
	static String getCharset(PayType type, String groupName) throws PayException {
		// The config key is alipay.<type name>.input_charset, e.g. alipay.app.input_charset for
		// the app type.
		return PayConfig.getValue(groupName, "alipay." + type.name() + ".input_charset");
	}

	/**
	 * 去掉空值和sign、sign_type
	 */
	static Map<String, String> paraFilter(Map<String, String> params) {
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// Dropping both sign fields lets a received notification be re-joined and compared. An
			// empty string is treated like null.
			if (null == value || "".equals(value) || "sign".equals(key) || "sign_type".equals(key)) {
				continue;
			}
			result.put(key, value);
		}
		return result;
	}

	/**
	 * 按key排序，key=value以&连接(sign、sign_type不参与)
	 */
	static String createLinkString(Map<String, String> params) {
		List<String> keys = new ArrayList<String>(params.keySet());
		// Natural String order compares UTF-16 code units, so sorting is case-sensitive and
		// uppercase keys come before lowercase ones.
		Collections.sort(keys);
		StringBuffer sb = new StringBuffer();
		for (String key : keys) {
			// This repeats paraFilter's skip, so the join is still right on a map that already
			// holds the signature, as in buildRequest's app branch.
			if ("sign".equals(key) || "sign_type".equals(key)) {
				continue;
			}
			// & goes only between pairs, e.g. {a=1, b=2} gives a=1&b=2 with no trailing separator.
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(key).append("=").append(params.get(key));
		}
		return sb.toString();
	}

	static String md5(String text, String charset) throws Exception {
		// The hash is taken over the text encoded in the given charset, so a different charset on
		// either side changes the result for non-ASCII text.
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(charset));
		StringBuffer sb = new StringBuffer();
		for (byte b : digest) {
			// b & 0xff maps the signed byte to 0..255, so format writes two lower-case hex digits;
			// 16 bytes give a 32-character string.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
