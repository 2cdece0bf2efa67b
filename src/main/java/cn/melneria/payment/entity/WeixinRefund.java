/*
 * Holds one WeChat Pay refund record and turns it into a form string. Apart from the getters and
 * setters, only toPostString does any work: it writes six key=value pairs in a fixed order.
 */
package cn.melneria.payment.entity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 微信退款(支付日志服务记录的退款)
 */
public class WeixinRefund {

	private String groupName;
	private String out_trade_no;	//商户订单号
	private String out_refund_no;	//商户退款单号
	private String total_fee;		//订单金额，单位为分
	private String refund_fee;		//退款金额，单位为分
	private String refund_status;	//退款状态

	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getOut_trade_no() {
		return out_trade_no;
	}
	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}
	public String getOut_refund_no() {
		return out_refund_no;
	}
	public void setOut_refund_no(String out_refund_no) {
		this.out_refund_no = out_refund_no;
	}
	public String getTotal_fee() {
		return total_fee;
	}
	public void setTotal_fee(String total_fee) {
		this.total_fee = total_fee;
	}
	public String getRefund_fee() {
		return refund_fee;
	}
	public void setRefund_fee(String refund_fee) {
		this.refund_fee = refund_fee;
	}
	public String getRefund_status() {
		return refund_status;
	}
	public void setRefund_status(String refund_status) {
		this.refund_status = refund_status;
	}

	/**
	 * key=value以&连接，groupName、out_trade_no、out_refund_no需要URL编码
	 */
	public String toPostString() {
		StringBuffer sb = new StringBuffer();
		// Only the three identifier fields go through encode. The fee and status fields are
		// appended as they are, so they have to be form-safe already, such as plain digits for the
		// fees.
		sb.append("groupName=").append(encode(groupName)).append("&");
		sb.append("out_trade_no=").append(encode(out_trade_no)).append("&");
		sb.append("out_refund_no=").append(encode(out_refund_no)).append("&");
		// E.g. total_fee 100 and refund_fee 50 (in fen) give total_fee=100&refund_fee=50.
		sb.append("total_fee=").append(total_fee).append("&");
		sb.append("refund_fee=").append(refund_fee).append("&");
		sb.append("refund_status=").append(refund_status);
		return sb.toString();
	}

	private static String encode(String value) {
		// A null is handed back unchanged rather than turned into an empty string.
		if (null == value) {
			return value;
		}
		try {
			// Spaces become + and other special characters become %XX of their UTF-8 bytes.
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return value;
		}
	}
}
