/*
 * Checks WeChat Pay fields. checkNormal holds the required and optional checks that every trade
 * type shares, and each public method adds what its trade type needs. A result is a string of
 * messages, mostly ending in '#', and it is empty when every check passes.
 */
package cn.melneria.payment.filter;

import cn.melneria.payment.entity.WxpayParams;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.util.T;

public class WxFilter extends PayFilter {
	
	private String checkNormal(WxpayParams param) throws PayException{
		
		StringBuffer sb = new StringBuffer();
		
		String body = param.getBody();
		if(isEmpty(body)){
			sb.append("body为空#");
		}else{
			if(!isFit(body, 32)){
				sb.append("body超过32字节#");
			}
		}
		
		String notify_url = param.getNotify_url();
		if(isEmpty(notify_url)){
			sb.append("notify_url为空#");
		}else{
			if(!isBeforeHttp(notify_url)){
				sb.append("notify_url前没写http://#");
			}
			if(!isFit(notify_url, 256)){
				sb.append("notify_url超过256字节#");
			}
		}
		
		String Out_trade_no = param.getOut_trade_no();
		if(isEmpty(Out_trade_no)){
			sb.append("Out_trade_no为空#");
		}else{
			if(!isFit(Out_trade_no, 32)){
				sb.append("Out_trade_no超过32字节#");
			}
		}
		
		String spbill_create_ip = param.getSpbill_create_ip();
		if(isEmpty(spbill_create_ip)){
			sb.append("spbill_create_ip为空#");
		}else{
			if(!isFit(spbill_create_ip, 16)){
				sb.append("spbill_create_ip超过16字节#");
			}
		}
		
		String Total_fee = param.getTotal_fee();
		// Total_fee is in fen, so '150' reaches isOverPriceLimit as 1.5. This happens before the
		// emptiness and integer checks below.
		double fee = T.toDouble(Total_fee, 0.00) / 100;
		this.isOverPriceLimit(fee);
		if(isEmpty(Total_fee)){
			sb.append("Total_fee为空#");
		}else{
			if(!Total_fee.matches("\\d+")){
				sb.append("Total_fee不为整数#");
			}
		}
		
		String time_start = param.getTime_start();
		if(!isEmpty(time_start)){
			// The optional time fields need exactly 14 digits; no calendar check is made.
			if(! time_start.matches("\\d{14}")){
				sb.append("time_start不符合格式#");
			}
		}
		
		String time_expire = param.getTime_expire();
		if(!isEmpty(time_expire)){
			if(! time_expire.matches("\\d{14}")){
				sb.append("time_expire不符合格式#");
			}
		}
		
		return sb.toString();
	}
	
	public String checkForJsapiCall(WxpayParams param) throws PayException{
		
		StringBuffer sb = new StringBuffer();
		sb.append(this.checkNormal(param));
		String trade_type = param.getTrade_type();
		// The comparison is case-sensitive, so 'jsapi' fails, and a null trade_type fails as well.
		if(!"JSAPI".equals(trade_type)){
			sb.append("trade_type的值不正确#");
		}
		
		return sb.toString();
	}
	
	public String checkForApp(WxpayParams param) throws PayException{
		// App requests get no trade_type or product_id check beyond checkNormal.
		return this.checkNormal(param);
	}
	
	public String checkForNative(WxpayParams param) throws PayException{
		
		StringBuffer sb = new StringBuffer();
		sb.append(this.checkNormal(param));
		String trade_type = param.getTrade_type();
		if(!"NATIVE".equals(trade_type)){
			sb.append("trade_type的值不正确#");
		}
		
		String product_id = param.getProduct_id();
		// Only NATIVE requests require product_id.
		if(isEmpty(product_id)){
			sb.append("product_id为空#");
		}else{
			if(!isFit(product_id, 32)){
				sb.append("product_id超过32字节");
			}
		}
		return sb.toString();
	}
}
