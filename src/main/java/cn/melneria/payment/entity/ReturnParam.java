/*
 * Carries a payment result and serialises it as a form-style query string; only toPostString does
 * any work, and the rest are plain accessors.
 */
package cn.melneria.payment.entity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ReturnParam {
	
	private String out_trade_no;
	private String trade_no;
	private String result;
	private String extra_common_param;
	
	private String err_msg;
	private int err_code;		//传入码
	private String groupName;
	
	public String getOut_trade_no() {
		return out_trade_no;
	}
	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}
	public String getTrade_no() {
		return trade_no;
	}
	public void setTrade_no(String trade_no) {
		this.trade_no = trade_no;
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
	public int getErr_code() {
		return err_code;
	}
	public void setErr_code(int err_code) {
		this.err_code = err_code;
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
	
	/**
	 * Joins the fields as key=value pairs in a fixed order, each followed by '&' except the last;
	 * err_code is not included. A null field is written as the text "null", since StringBuffer
	 * appends null that way.
	 */
	public String toPostString(){
		StringBuffer sb = new StringBuffer();
		sb.append("out_trade_no=").append(out_trade_no).append("&");
		sb.append("trade_no=").append(trade_no).append("&");
		sb.append("groupName=").append(groupName).append("&");
		sb.append("result=").append(result).append("&");
		//以下字段需要URL编码
		String temp_extra_common_param = extra_common_param;
		// Only extra_common_param and err_msg are URL-encoded with UTF-8, so "a b&c" becomes
		// "a+b%26c"; the earlier fields are appended as they are. If encoding throws, the stack
		// trace is printed and the unencoded value is appended.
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
			} catch (UnsupportedEncodingException e) {	e.printStackTrace(); }
		}
		sb.append("err_msg=").append(temp_err_msg);
		return sb.toString();
	}
}
