/*
 * Checks the signature on an Alipay notification and logs the result. The signed text is rebuilt
 * with AlipaySubmit's filter and sorted join, so both sides drop the same keys. The app type is
 * checked with RSA against a configured public key. Other types recompute an MD5 over the text
 * followed by the shared key. Any failure that is not a PayException counts as a bad signature.
 */
package cn.melneria.payment.alipay.util;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.alipay.PayType;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.log.LogClient;
import cn.melneria.payment.log.LogPayType;
import cn.melneria.payment.log.SocketLogger;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

/**
 * 支付宝通知验签
 */
public class AlipayNotify {

	/**
	 * 验证通知的签名：pc、wap、refund用alipay.key做MD5，app用支付宝公钥alipay.app.public_key做RSA
	 * @param params	通知的全部参数
	 * @param client_ip	日志用的客户端ip
	 * @return 签名正确返回true
	 */
	public static boolean verify(Map<String, String> params, PayType type, String client_ip, String groupName, LogClient log) throws PayException {
		String sign = params.get("sign");
		// Empty values, sign and sign_type are dropped and the rest sorted by key, e.g. {b=2, a=1,
		// sign=x} becomes a=1&b=2.
		String content = AlipaySubmit.createLinkString(AlipaySubmit.paraFilter(params));
		String charset = AlipaySubmit.getCharset(type, groupName);
		boolean result = false;
		// A missing sign leaves the result false, but the attempt is still logged below.
		if (null != sign) {
			try {
				if (PayType.app == type) {
					byte[] key = Base64.getDecoder().decode(PayConfig.getValue(groupName, "alipay.app.public_key"));
					Signature signature = Signature.getInstance("SHA1withRSA");
					signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
					signature.update(content.getBytes(charset));
					result = signature.verify(Base64.getDecoder().decode(sign));
				} else {
					result = sign.equals(AlipaySubmit.md5(content + PayConfig.getValue(groupName, "alipay.key"), charset));
				}
			} catch (PayException ex) {
				throw ex;
			} catch (Exception ex) {
				result = false;
			}
		}
		// Refund notifications carry the batch number in place of an order number.
		String order_id = PayType.refund == type ? params.get("batch_no") : params.get("out_trade_no");
		// The type's enum name is prefixed with alipay_ to pick the LogPayType constant; a name
		// with no match makes valueOf throw IllegalArgumentException.
		SocketLogger.log(LogPayType.valueOf("alipay_" + type.name()), order_id, params.get("trade_no"),
				"验签结果:" + result + ";待签名字符串:" + content, client_ip, log);
		return result;
	}
}
