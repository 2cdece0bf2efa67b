/*
 * Signs and checks UnionPay messages with certificates read from config paths for the given group,
 * and parses the gateway's key=value replies. sign drops empty values and adds certId from the
 * PKCS12 signing certificate. It then adds a Base64 SHA1withRSA signature over digest's hex
 * string. validate recomputes the same digest and checks it against the X.509 verification
 * certificate. digest leaves out only signature, so certId has to be added before signing to be
 * covered.
 */
package cn.melneria.payment.unionpay.apple.sdk;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.log.SocketLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 银联全渠道5.0.0报文签名(signMethod=01，证书方式)：
 * 按key排序拼成key=value&...，取其SHA-1十六进制摘要，再以SHA1withRSA签名，Base64编码放入signature
 */
public class SDKUtil {

	/**
	 * 去掉空值，放入签名证书的certId和signature，返回签名后的报文
	 */
	public static Map<String, String> sign(Map<String, String> data, String encoding, String groupName) throws PayException {
		try {
			Map<String, String> signed = new HashMap<String, String>();
			for (Map.Entry<String, String> entry : data.entrySet()) {
				// Values that are only whitespace are dropped too, but the values that are kept
				// are not trimmed.
				if (null != entry.getValue() && !"".equals(entry.getValue().trim())) {
					signed.put(entry.getKey(), entry.getValue());
				}
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			char[] pwd = PayConfig.getValue(groupName, "unionpay.signCert.pwd").toCharArray();
			InputStream in = new FileInputStream(PayConfig.getValue(groupName, "unionpay.signCert.path"));
			try {
				// The same password opens the store here and the private key entry below.
				ks.load(in, pwd);
			} finally {
				in.close();
			}
			Enumeration<String> aliases = ks.aliases();
			// Aliases are walked until the first one that holds a key entry; certificate-only
			// entries are skipped.
			String alias = aliases.nextElement();
			while (!ks.isKeyEntry(alias)) {
				alias = aliases.nextElement();
			}
			// certId is the certificate serial number in decimal. It goes into the map before the
			// digest so it is signed too.
			signed.put("certId", ((X509Certificate) ks.getCertificate(alias)).getSerialNumber().toString());
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign((PrivateKey) ks.getKey(alias, pwd));
			// The RSA signature covers the 40-character hex text of the SHA-1 digest, not the raw
			// message bytes.
			signature.update(digest(signed, encoding).getBytes(encoding));
			signed.put("signature", Base64.getEncoder().encodeToString(signature.sign()));
			return signed;
		} catch (PayException e) {
			throw e;
		} catch (Exception e) {
			// Only the debug log keeps the cause; the caller just sees 4011.
			SocketLogger.debugInfo("签名失败：" + e.getMessage());
			throw new PayException(4011, "签名失败");
		}
	}

	/**
	 * 以银联验签证书验证signature，签名不符返回false
	 */
	public static boolean validate(Map<String, String> data, String encoding, String groupName) throws PayException {
		X509Certificate cert;
		try {
			InputStream in = new FileInputStream(PayConfig.getValue(groupName, "unionpay.validateCert.path"));
			try {
				cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			} finally {
				in.close();
			}
		} catch (PayException e) {
			throw e;
		} catch (Exception e) {
			SocketLogger.debugInfo("验签证书读取失败：" + e.getMessage());
			throw new PayException(4012, "验签证书读取失败");
		}
		// A missing or malformed signature value, or any error while verifying, returns false
		// instead of throwing.
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(cert.getPublicKey());
			signature.update(digest(data, encoding).getBytes(encoding));
			return signature.verify(Base64.getDecoder().decode(data.get("signature")));
		} catch (Exception e) {
			SocketLogger.debugInfo("验签异常：" + e.getMessage());
			return false;
		}
	}

	/**
	 * 应答报文key=value&...转为map，{...}中的值即使含有&或=也整体保留
	 */
	public static Map<String, String> convertResultStringToMap(String result) {
		Map<String, String> map = new HashMap<String, String>();
		int start = 0;
		// Each pass reads one key=value pair starting at start; a null or empty string gives an
		// empty map.
		while (null != result && start < result.length()) {
			int eq = result.indexOf('=', start);
			if (eq < 0) {
				break;
			}
			int end = eq + 1;
			// A value that opens with { is scanned to its matching }, e.g. a={b=1&c=2}&d=3 gives a
			// -> {b=1&c=2} and d -> 3.
			if (end < result.length() && result.charAt(end) == '{') {
				int depth = 0;
				for (; end < result.length(); end++) {
					char c = result.charAt(end);
					// depth tracks nesting, so inner braces close only their own level. The first
					// { raises depth to 1, and the scan stops just past the } that brings it back
					// to 0.
					depth += c == '{' ? 1 : (c == '}' ? -1 : 0);
					if (depth == 0) {
						end++;
						break;
					}
				}
			}
			// After any braces, the value runs to the next &, or to the end of the string when
			// none is left.
			end = result.indexOf('&', end);
			if (end < 0) {
				end = result.length();
			}
			map.put(result.substring(start, eq), result.substring(eq + 1, end));
			// start moves past the & to the next key; once it passes the end, the loop stops.
			start = end + 1;
		}
		return map;
	}

	/**
	 * 除signature外按key排序拼成key=value&...，返回其SHA-1摘要的十六进制
	 */
	private static String digest(Map<String, String> data, String encoding) throws Exception {
		StringBuffer sb = new StringBuffer();
		// TreeMap orders the keys in natural String order, so the joined text is the same whatever
		// order the input map uses.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(data).entrySet()) {
			if (!"signature".equals(entry.getKey())) {
				sb.append(sb.length() > 0 ? "&" : "").append(entry.getKey()).append("=").append(entry.getValue());
			}
		}
		StringBuffer hex = new StringBuffer();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(encoding))) {
			// Masking gives each byte as two lower-case hex digits, 40 characters for the 20-byte
			// SHA-1 digest.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
