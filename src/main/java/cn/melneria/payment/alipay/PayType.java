/*
 * Internal kinds of one payment channel: pc, wap, refund and app.
 */
package cn.melneria.payment.alipay;

/**
 * 支付宝支付的内部分类
 */
public enum PayType {
	pc,wap,refund,app;
}
