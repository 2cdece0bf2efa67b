/*
 * Log-side payment types; AlipayNotify builds the alipay_ names from the Alipay type's enum name,
 * so these constants must match those names exactly.
 */
package cn.melneria.payment.log;

/**
 * 日志中的支付类型
 */
public enum LogPayType {
	alipay_pc, alipay_wap, alipay_refund, alipay_app, chinapay, wxpay,
	union_applepay, union_applepay_consumeundo, union_applepay_refund;
}
