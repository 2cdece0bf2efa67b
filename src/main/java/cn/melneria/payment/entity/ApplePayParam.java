/*
 * Builds ApplePayParam objects only through four static factories: two for payments and two for
 * consume-undo requests, each with a plain form and a group-named form. Every factory holds the
 * Lock class monitor and throws PayException 1001 once Lock.count has reached
 * PayConfig.getInstanceCount(). Otherwise it increments the count, fills the fields, sets the
 * group name and calls initLog before returning. The counter is shared with ChinapayParams, so
 * both kinds of parameter draw on one limit.
 */
package cn.melneria.payment.entity;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.util.BaseParams;

public class ApplePayParam extends BaseParams{
	
	private int txnAmt;
	private String orderId;
	private String txnTime;
	
	private String reqReserved;		//反馈透传字段，根据业务反馈
	private String orderDesc;
	private String payTimeout;		//超时时间
	private String queryId;
	
	public int getTxnAmt() {
		return txnAmt;
	}
	public void setTxnAmt(int txnAmt) {
		this.txnAmt = txnAmt;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getTxnTime() {
		return txnTime;
	}
	public void setTxnTime(String txnTime) {
		this.txnTime = txnTime;
	}
	public String getReqReserved() {
		return reqReserved;
	}
	public void setReqReserved(String reqReserved) {
		this.reqReserved = reqReserved;
	}
	public String getOrderDesc() {
		return orderDesc;
	}
	public void setOrderDesc(String orderDesc) {
		this.orderDesc = orderDesc;
	}
	public String getPayTimeout() {
		return payTimeout;
	}
	public void setPayTimeout(String payTimeout) {
		this.payTimeout = payTimeout;
	}
	public String getQueryId() {
		return queryId;
	}
	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}
	/**
	 * Private so that every instance passes through a factory and is counted against the limit.
	 */
	private ApplePayParam(){}
	
	public static ApplePayParam createApplePayInstance(String orderId, int txnAmt, String txnTime, 
			String orderDesc, String reqReserved, String payTimeout) throws PayException{
		// Locking on Lock.class makes the check and the increment one step across threads; without
		// it, two callers could both see count one below the limit and both create an instance.
		synchronized (Lock.class) {
			// Example with a limit of 2: the first two calls raise count to 1 and then 2, and the
			// third finds 2 >= 2 and throws before anything is built.
			if(Lock.count >= PayConfig.getInstanceCount())
				throw new PayException(1001, "支付实例超过限制数量");
			Lock.count++;
			ApplePayParam param = new ApplePayParam();
			param.setOrderId(orderId);
			param.setOrderDesc(orderDesc);
			// The plain form stores an empty group name rather than leaving it unset.
			param.setGroupName("");
			param.setTxnTime(txnTime);
			param.setPayTimeout(payTimeout);
			param.setTxnAmt(txnAmt);
			param.setReqReserved(reqReserved);
			param.initLog();
			return param;
		}
	}
	
	public static ApplePayParam createApplePayInstanceByGroup(String orderId, int txnAmt, String txnTime, 
			String orderDesc, String reqReserved, String payTimeout, String groupName) throws PayException{
		synchronized (Lock.class) {
			if(Lock.count >= PayConfig.getInstanceCount())
				throw new PayException(1001, "支付实例超过限制数量");
			Lock.count++;
			ApplePayParam param = new ApplePayParam();
			param.setOrderId(orderId);
			param.setOrderDesc(orderDesc);
			param.setGroupName(groupName);
			param.setTxnTime(txnTime);
			param.setPayTimeout(payTimeout);
			param.setTxnAmt(txnAmt);
			param.setReqReserved(reqReserved);
			param.initLog();
			return param;
		}
	}
	
	/**
	 * Fills only the fields an undo needs; orderDesc and payTimeout stay null.
	 */
	public static ApplePayParam createComsumeUndoInstance(String orderId, String queryId, int txnAmt, String txnTime, String reqReserved) throws PayException{
		synchronized (Lock.class) {
			if(Lock.count >= PayConfig.getInstanceCount())
				throw new PayException(1001, "支付实例超过限制数量");
			Lock.count++;
			ApplePayParam param = new ApplePayParam();
			param.setOrderId(orderId);	//原消费交易时的商户订单号 String
			param.setQueryId(queryId);	//原消费交易的查询流水号
			param.setTxnAmt(txnAmt);			//消费撤消金额，须和原消费交易金额一致
			param.setTxnTime(txnTime);			//原消费交易对应的交易时间,14位数字，格式：yyyyMMddHHmmss
			param.setReqReserved(reqReserved);
			param.setGroupName("");
			param.initLog();
			return param;
		}
	}
	
	public static ApplePayParam createComsumeUndoInstanceByGroup(String orderId, String queryId, int txnAmt, String txnTime, String reqReserved, String groupName) throws PayException{
		synchronized (Lock.class) {
			if(Lock.count >= PayConfig.getInstanceCount())
				throw new PayException(1001, "支付实例超过限制数量");
			Lock.count++;
			ApplePayParam param = new ApplePayParam();
			param.setOrderId(orderId);	//原消费交易时的商户订单号 String
			param.setQueryId(queryId);	//原消费交易的查询流水号
			param.setTxnAmt(txnAmt);			//消费撤消金额，须和原消费交易金额一致
			param.setTxnTime(txnTime);			//原消费交易对应的交易时间,14位数字，格式：yyyyMMddHHmmss
			param.setReqReserved(reqReserved);
			param.setGroupName(groupName);
			param.initLog();
			return param;
		}
	}
	
	/**
	 * Puts the group name first, then every field of this class.
	 */
	@Override
	public String toString() {
		return "ApplePayParam(" + this.getGroupName() + ")" +
				" [txnAmt=" + txnAmt + ", orderId=" + orderId + ", txnTime=" + txnTime + ", reqReserved=" + reqReserved
				+ ", orderDesc=" + orderDesc + ", payTimeout=" + payTimeout + ", queryId=" + queryId + "]";
	}
}
