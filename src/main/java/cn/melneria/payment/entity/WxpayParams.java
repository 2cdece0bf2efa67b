/*
 * Plain bean for the fields of one WeChat Pay order request. Each field has a getter and a setter,
 * and no value is checked, converted or defaulted here. All values stay strings, including
 * total_fee in fen and both time fields, so any number or date formatting is done by the caller.
 */
package cn.melneria.payment.entity;

/**
 * 微信支付参数类
 */
public class WxpayParams {

	private String body;				//商品描述
	private String notify_url;			//通知地址
	private String out_trade_no;		//商户订单号
	private String spbill_create_ip;	//终端ip
	private String total_fee;			//总金额，单位为分
	private String time_start;			//交易起始时间
	private String time_expire;			//交易结束时间
	/**
	 * Only these three types are named; nothing here rejects another value.
	 */
	private String trade_type;			//交易类型 JSAPI、NATIVE、APP
	/**
	 * Nothing here enforces the NATIVE requirement; a null product_id is stored like any other
	 * field.
	 */
	private String product_id;			//商品ID，NATIVE必填

	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getNotify_url() {
		return notify_url;
	}
	public void setNotify_url(String notify_url) {
		this.notify_url = notify_url;
	}
	public String getOut_trade_no() {
		return out_trade_no;
	}
	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}
	public String getSpbill_create_ip() {
		return spbill_create_ip;
	}
	public void setSpbill_create_ip(String spbill_create_ip) {
		this.spbill_create_ip = spbill_create_ip;
	}
	public String getTotal_fee() {
		return total_fee;
	}
	public void setTotal_fee(String total_fee) {
		this.total_fee = total_fee;
	}
	public String getTime_start() {
		return time_start;
	}
	public void setTime_start(String time_start) {
		this.time_start = time_start;
	}
	public String getTime_expire() {
		return time_expire;
	}
	public void setTime_expire(String time_expire) {
		this.time_expire = time_expire;
	}
	public String getTrade_type() {
		return trade_type;
	}
	public void setTrade_type(String trade_type) {
		this.trade_type = trade_type;
	}
	public String getProduct_id() {
		return product_id;
	}
	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}
}
