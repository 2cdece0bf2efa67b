/*
 * Collects the fields of one payment log record and writes them as a form-encoded string of ten
 * key=value pairs. The setters only store values. toPostString emits the keys in a fixed
 * alphabetical order and encodes every value in UTF-8.
 */
package cn.melneria.payment.entity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 支付日志，toPostString的每个值都URL编码(params本身含有&和=)
 */
public class PayLog {

	private String app_name;
	private String direction;
	private String ip;
	private String method;
	private String msg;
	private String order_id;
	private String params;
	private String pay_type;
	private String trade_no;
	private String url;

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public void setPay_type(String pay_type) {
		this.pay_type = pay_type;
	}
	public void setTrade_no(String trade_no) {
		this.trade_no = trade_no;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public String toPostString() {
		StringBuffer sb = new StringBuffer();
		// Every key is always present; a null field gives an empty value, e.g.
		// app_name=&direction=...
		sb.append("app_name=").append(encode(app_name)).append("&");
		sb.append("direction=").append(encode(direction)).append("&");
		sb.append("ip=").append(encode(ip)).append("&");
		sb.append("method=").append(encode(method)).append("&");
		sb.append("msg=").append(encode(msg)).append("&");
		sb.append("order_id=").append(encode(order_id)).append("&");
		// E.g. params a=1&b=2 is written as a%3D1%26b%3D2, so it cannot split this string.
		sb.append("params=").append(encode(params)).append("&");
		sb.append("pay_type=").append(encode(pay_type)).append("&");
		sb.append("trade_no=").append(encode(trade_no)).append("&");
		sb.append("url=").append(encode(url));
		return sb.toString();
	}

	private static String encode(String value) {
		if (null == value) {
			return "";
		}
		try {
			// URLEncoder keeps letters, digits and . - * _, turns a space into + and writes every
			// other character as %XX of its UTF-8 bytes.
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this raw-value fallback does not run in practice.
			return value;
		}
	}
}
