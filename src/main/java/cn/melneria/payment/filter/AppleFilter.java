/*
 * Checks Apple Pay order fields, appending one message per failing field, and returns the joined
 * text, which is empty when all fields pass.
 */
package cn.melneria.payment.filter;

import cn.melneria.payment.entity.ApplePayParam;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.util.T;

public class AppleFilter extends PayFilter {
	
	public String checkParams(ApplePayParam param) throws PayException {
		
		StringBuffer sb=new StringBuffer();
		
		String orderId = param.getOrderId();
		if(isEmpty(orderId)){
			sb.append("orderId不能为空");
			sb.append("#");
		}
		
		// If getTxnAmt returns null, the text is 'null', which fails the digit check rather than
		// the empty check. The amount is in fen, so 150 reaches isOverPriceLimit as 1.5.
		String txnAmt = param.getTxnAmt()+"";
		double fee = T.toDouble(txnAmt, 0.00);
		this.isOverPriceLimit(fee/100);
		if(isEmpty(txnAmt)){
			sb.append("txnAmt不能为空");
			sb.append("#");
		}else{
			// Any dot or sign fails the digit check.
			if(! txnAmt.matches("\\d+")){
				sb.append("txnAmt单位为分，不能带小数点");
				sb.append("#");
			}
		}
		
		String txnTime = param.getTxnTime();
		if(isEmpty(txnTime)){
			sb.append("txnTime不能为空");
			sb.append("#");
		}else{
			// Only the count of 14 digits is checked, not whether the digits form a real date and
			// time.
			if(!txnTime.matches("\\d{14}")){
				sb.append("txnTime格式错误，格式为YYYYMMDDhhmmss");
				sb.append("#");
			}
		}
		
		String payTimeout = param.getPayTimeout();
		if(!isEmpty(payTimeout)){
			if(!payTimeout.matches("\\d{14}")){
				sb.append("payTimeout格式错误，格式为YYYYMMDDhhmmss");
			}
		}
		
		return sb.toString();
	}
}
