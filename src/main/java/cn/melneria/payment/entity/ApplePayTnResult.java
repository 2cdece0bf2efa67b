/*
 * Plain holder for the reply to an Apple Pay tn request. Each field has a getter and a setter, and
 * nothing is checked or derived here.
 */
package cn.melneria.payment.entity;

/**
 * 获取applepay tn的结果，关键为respCode和tn：respCode为00时tn有值，否则看errorMsg
 */
public class ApplePayTnResult {
	private String tn;
	private String respCode;
	private String respMsg;
	private String errorMsg;

	public String getTn() {
		return tn;
	}
	public void setTn(String tn) {
		this.tn = tn;
	}
	public String getRespCode() {
		return respCode;
	}
	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}
	public String getRespMsg() {
		return respMsg;
	}
	public void setRespMsg(String respMsg) {
		this.respMsg = respMsg;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	@Override
	public String toString() {
		// All four fields are printed, with unset ones shown as null.
		return "ApplePayTnResult [tn=" + tn + ", respCode=" + respCode + ", respMsg=" + respMsg + ", errorMsg="
				+ errorMsg + "]";
	}
}
