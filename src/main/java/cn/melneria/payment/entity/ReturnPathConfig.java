/*
 * Keeps the callback URLs for each payment channel in static fields, reached through instance
 * getters and setters. Every setter writes the shared static field, so a value set through any
 * instance is seen by all instances and by code reading the fields directly, and the last write
 * wins. Fields never set stay null.
 */
package cn.melneria.payment.entity;

/**
 * 支付系统回调路径
 *
 */
public class ReturnPathConfig {
	
	/**
	 * Return paths are pages the payer is sent to, while notify paths receive asynchronous server
	 * notifications, as the note beside each field says.
	 */
	public static String alipayPcReturn;		//（支付宝）同步跳转页面
	public static String alipayPcNotify;		//（支付宝）异步通知页面
	public static String alipayWapReturn;		//（支付宝wap）同步跳转页面
	public static String alipayWapNotify;		//（支付宝wap）异步通知页面
	public static String alipayRefundNotify;	//（支付宝）退款异步返回页面
	
	public static String chinapayReturn;		//（银联）同步跳转页面
	public static String chinapayNotify;		//（银联）异步通知页面
	
	public static String weixinNotify;			//（微信）异步通知页面
	
	public String getAlipayPcReturn() {
		return alipayPcReturn;
	}

	/**
	 * Assigns through the class name rather than this because the field is static; the same holds
	 * for every setter below.
	 */
	public void setAlipayPcReturn(String alipayPcReturn) {
		ReturnPathConfig.alipayPcReturn = alipayPcReturn;
	}

	public String getAlipayPcNotify() {
		return alipayPcNotify;
	}

	public void setAlipayPcNotify(String alipayPcNotify) {
		ReturnPathConfig.alipayPcNotify = alipayPcNotify;
	}

	public String getAlipayWapReturn() {
		return alipayWapReturn;
	}

	public void setAlipayWapReturn(String alipayWapReturn) {
		ReturnPathConfig.alipayWapReturn = alipayWapReturn;
	}

	public String getAlipayWapNotify() {
		return alipayWapNotify;
	}

	public void setAlipayWapNotify(String alipayWapNotify) {
		ReturnPathConfig.alipayWapNotify = alipayWapNotify;
	}

	public String getAlipayRefundNotify() {
		return alipayRefundNotify;
	}

	public void setAlipayRefundNotify(String alipayRefundNotify) {
		ReturnPathConfig.alipayRefundNotify = alipayRefundNotify;
	}

	public String getChinapayReturn() {
		return chinapayReturn;
	}

	public void setChinapayReturn(String chinapayReturn) {
		ReturnPathConfig.chinapayReturn = chinapayReturn;
	}

	public String getChinapayNotify() {
		return chinapayNotify;
	}

	public void setChinapayNotify(String chinapayNotify) {
		ReturnPathConfig.chinapayNotify = chinapayNotify;
	}

	public String getWeixinNotify() {
		return weixinNotify;
	}

	public void setWeixinNotify(String weixinNotify) {
		ReturnPathConfig.weixinNotify = weixinNotify;
	}
	
	
}
