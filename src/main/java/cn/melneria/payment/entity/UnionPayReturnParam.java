/*
 * Carries a payment result, combining the caller-facing fields shared with ReturnParam with the
 * cashier reply fields txnAmt, queryId, traceNo, traceTime, respCode and respMsg. Apart from
 * toPostString, every method is a plain accessor with no checks.
 */
package cn.melneria.payment.entity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 银联参数类
 *
 */
public class UnionPayReturnParam {
	
	private String out_trade_no; //业务流水号
	/**
	 * An int, so it reads 0 until set and is always written as a number.
	 */
	private int err_code;		//传入码
	private String result;		//结果
	private String extra_common_param;
	private String err_msg;
	private String groupName;
	//收银台返回参数
	private String txnAmt;		//交易金额
	private String queryId;
	private String traceNo;
	private String traceTime;
	private String respCode;
	private String respMsg;
	
	public int getErr_code() {
		return err_code;
	}
	public void setErr_code(int err_code) {
		this.err_code = err_code;
	}
	public String getOut_trade_no() {
		return out_trade_no;
	}
	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getExtra_common_param() {
		return extra_common_param;
	}
	public void setExtra_common_param(String extra_common_param) {
		this.extra_common_param = extra_common_param;
	}
	public String getErr_msg() {
		return err_msg;
	}
	public void setErr_msg(String err_msg) {
		this.err_msg = err_msg;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getTxnAmt() {
		return txnAmt;
	}
	public void setTxnAmt(String txnAmt) {
		this.txnAmt = txnAmt;
	}
	public String getQueryId() {
		return queryId;
	}
	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}
	public String getTraceNo() {
		return traceNo;
	}
	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}
	public String getTraceTime() {
		return traceTime;
	}
	public void setTraceTime(String traceTime) {
		this.traceTime = traceTime;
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
	
	/**
	 * Writes twelve key=value pairs in a fixed order separated by '&', with no '&' after the last
	 * one. err_code goes out under the key "error_code", so a reader must use that name. Null
	 * string fields appear as the text "null".
	 */
	public String toPostString(){
		StringBuffer sb = new StringBuffer();
		sb.append("out_trade_no=").append(out_trade_no).append("&");
		sb.append("queryId=").append(queryId).append("&");
		sb.append("txnAmt=").append(txnAmt).append("&");
		sb.append("traceNo=").append(traceNo).append("&");
		sb.append("traceTime=").append(traceTime).append("&");
		sb.append("respCode=").append(respCode).append("&");
		sb.append("groupName=").append(groupName).append("&");
		sb.append("error_code=").append(err_code).append("&");
		sb.append("result=").append(result).append("&");
		//以下字段需要URL编码
		String temp_extra_common_param = extra_common_param;
		if(null != temp_extra_common_param){
			try {
				temp_extra_common_param = URLEncoder.encode(temp_extra_common_param, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		sb.append("extra_common_param=").append(temp_extra_common_param).append("&");
		String temp_err_msg = err_msg;
		if(null != temp_err_msg){
			try {
				temp_err_msg = URLEncoder.encode(temp_err_msg, "utf-8");
			} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
		}
		sb.append("err_msg=").append(temp_err_msg).append("&");
		// respMsg is encoded like the two values above and is the only pair with no '&' after it.
		String temp_respMsg = respMsg;
		if(null != temp_respMsg){
			try {
				temp_respMsg = URLEncoder.encode(temp_respMsg, "utf-8");
			} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
		}
		sb.append("respMsg=").append(temp_respMsg);
		return sb.toString();
	}
}
