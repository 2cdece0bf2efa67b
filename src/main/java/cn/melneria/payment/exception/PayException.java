/*
 * Checked exception that carries a numeric error code beside its message; getMsg returns the same
 * text as getMessage.
 */
package cn.melneria.payment.exception;

/**
 * 支付异常
 * 1000 参数错误，1001 实例超限，3000/3001 分组错误，4001 ip黑名单，4002 金额不对，4011/4012 签名失败
 */
public class PayException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;
	private String msg;

	public PayException(int code, String msg) {
		super(msg);
		this.code = code;
		this.msg = msg;
	}

	public PayException(String msg) {
		// A message-only exception gets code 0, which is not one of the listed codes.
		this(0, msg);
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
