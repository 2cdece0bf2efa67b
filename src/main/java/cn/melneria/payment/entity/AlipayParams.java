/*
 * Holds the parameters for one Alipay payment or one refund request. Instances come only from the
 * static factories. These share a counter guarded by Lock.class and refuse to go past the
 * configured instance count. Each new instance gets its group name and opens its own log
 * connection before the payment or refund fields are filled in. Only notify_url, return_url and
 * extra_common_param can be changed afterwards.
 */
package cn.melneria.payment.entity;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.util.BaseParams;

/**
 * 支付宝请求参数类(支付、退款)
 * 实例只由静态工厂创建，和ChinapayParams、ApplePayParam共用Lock计数上限
 */
public class AlipayParams extends BaseParams {

	private String out_trade_no;		//商户订单号
	private String subject;				//商品名称
	private String total_fee;			//付款金额
	private String body;				//商品描述
	private String show_url;			//商品展示地址
	private String it_b_pay;			//超时时间
	private String qr_pay_mode;			//扫码支付方式
	private String extra_common_param;	//公用回传参数
	private String notify_url;			//异步通知地址
	private String return_url;			//同步跳转地址

	private String batch_no;			//退款批次号
	private String batch_num;			//退款总笔数
	private String detail_data;			//单笔数据集
	private String refund_date;			//退款请求时间
	/**
	 * Set only by the refund factories; it stays false on a payment instance.
	 */
	private boolean refund_with_pwd;	//是否有密退款

	/**
	 * Private, so every instance passes through newInstance and its count check.
	 */
	private AlipayParams() {
	}

	private static AlipayParams newInstance(String groupName) throws PayException {
		// The check and the increment sit in one synchronized block, so two threads cannot both
		// take the last slot. E.g. with a limit of 2 and count 1, the first caller raises count to
		// 2 and the next one gets 1001.
		synchronized (Lock.class) {
			if (Lock.count >= PayConfig.getInstanceCount())
				throw new PayException(1001, "支付实例超过限制数量");
			Lock.count++;
			AlipayParams param = new AlipayParams();
			param.setGroupName(groupName);
			// Opens the log connection now, so building an instance may attempt a socket connect.
			param.initLog();
			return param;
		}
	}

	/**
	 * 支付请求(PC、wap、app)
	 */
	public static AlipayParams getInstance(String out_trade_no, String subject, String total_fee, String body,
			String show_url, String it_b_pay, String qr_pay_mode, String extra_common_param) throws PayException {
		// Same as getInstanceByGroup with a null group name.
		return getInstanceByGroup(out_trade_no, subject, total_fee, body, show_url, it_b_pay, qr_pay_mode,
				extra_common_param, null);
	}

	public static AlipayParams getInstanceByGroup(String out_trade_no, String subject, String total_fee, String body,
			String show_url, String it_b_pay, String qr_pay_mode, String extra_common_param, String groupName)
			throws PayException {
		// Only payment fields are filled; the refund fields stay null and refund_with_pwd stays
		// false.
		AlipayParams param = newInstance(groupName);
		param.out_trade_no = out_trade_no;
		param.subject = subject;
		param.total_fee = total_fee;
		param.body = body;
		param.show_url = show_url;
		param.it_b_pay = it_b_pay;
		param.qr_pay_mode = qr_pay_mode;
		param.extra_common_param = extra_common_param;
		return param;
	}

	/**
	 * 退款请求
	 */
	public static AlipayParams getRefundInstance(String batch_no, String batch_num, String detail_data,
			String refund_date, boolean refund_with_pwd) throws PayException {
		return getRefundInstanceByGroup(batch_no, batch_num, detail_data, refund_date, refund_with_pwd, null);
	}

	public static AlipayParams getRefundInstanceByGroup(String batch_no, String batch_num, String detail_data,
			String refund_date, boolean refund_with_pwd, String groupName) throws PayException {
		// Only refund fields are filled; the payment fields stay null.
		AlipayParams param = newInstance(groupName);
		param.batch_no = batch_no;
		param.batch_num = batch_num;
		param.detail_data = detail_data;
		param.refund_date = refund_date;
		param.refund_with_pwd = refund_with_pwd;
		return param;
	}

	public String getOut_trade_no() {
		return out_trade_no;
	}
	public String getSubject() {
		return subject;
	}
	public String getTotal_fee() {
		return total_fee;
	}
	public String getBody() {
		return body;
	}
	public String getShow_url() {
		return show_url;
	}
	public String getIt_b_pay() {
		return it_b_pay;
	}
	public String getQr_pay_mode() {
		return qr_pay_mode;
	}
	public String getExtra_common_param() {
		return extra_common_param;
	}
	public void setExtra_common_param(String extra_common_param) {
		this.extra_common_param = extra_common_param;
	}
	public String getNotify_url() {
		return notify_url;
	}
	public void setNotify_url(String notify_url) {
		this.notify_url = notify_url;
	}
	public String getReturn_url() {
		return return_url;
	}
	public void setReturn_url(String return_url) {
		this.return_url = return_url;
	}
	public String getBatch_no() {
		return batch_no;
	}
	public String getBatch_num() {
		return batch_num;
	}
	public String getDetail_data() {
		return detail_data;
	}
	public String getRefund_date() {
		return refund_date;
	}
	public boolean isRefund_with_pwd() {
		return refund_with_pwd;
	}

	/**
	 * Prints the fields of both request kinds, so the unused ones show as null.
	 */
	@Override
	public String toString() {
		return "AlipayParams(" + this.getGroupName() + ") [out_trade_no=" + out_trade_no + ", subject=" + subject
				+ ", total_fee=" + total_fee + ", body=" + body + ", show_url=" + show_url + ", it_b_pay=" + it_b_pay
				+ ", qr_pay_mode=" + qr_pay_mode + ", extra_common_param=" + extra_common_param + ", notify_url="
				+ notify_url + ", return_url=" + return_url + ", batch_no=" + batch_no + ", batch_num=" + batch_num
				+ ", detail_data=" + detail_data + ", refund_date=" + refund_date + ", refund_with_pwd="
				+ refund_with_pwd + "]";
	}
}
