/*
 * Builds a mock Alipay PC callback request whose parameters are signed either with the configured
 * ungrouped key or with a wrong one, for tests of acceptance and rejection.
 */
package cn.melneria.payment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * An Alipay PC notification signed as Alipay signs it (MD5 with the partner's key).
 */
public class CallbackTestSupport {

	public static MockHttpServletRequest alipayPc(String type, String ip, String order, String fee, boolean rightSign) throws Exception {
		// TreeMap gives the sorted key order the signed text needs. sign and sign_type are set on
		// the request afterwards, so they stay out of that text.
		Map<String, String> p = new TreeMap<String, String>();
		p.put("out_trade_no", order);
		p.put("trade_no", "T" + order);
		p.put("trade_status", "TRADE_SUCCESS");
		p.put("total_fee", fee);
		p.put("extra_common_param", "x");
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet()) {
			// For order A with fee 1.00 this gives
			// "extra_common_param=x&out_trade_no=A&total_fee=1.00&trade_no=TA&trade_status=TRADE_SUCCESS",
			// and the key is appended with no separator.
			text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append("=").append(e.getValue());
		}
		String key = rightSign ? PayConfig.getValue("", "alipay.key") : "forged";
		byte[] md5 = MessageDigest.getInstance("MD5").digest((text + key).getBytes("utf-8"));
		MockHttpServletRequest req = TestSupport.callback("ap/pc/" + type, ip);
		req.setParameters(p);
		// %032x of the unsigned digest gives 32 lower-case hex digits, keeping leading zeros.
		req.setParameter("sign", String.format("%032x", new BigInteger(1, md5)));
		req.setParameter("sign_type", "MD5");
		return req;
	}
}
