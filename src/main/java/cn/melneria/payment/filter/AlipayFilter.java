/*
 * Checks Alipay request parameters for PC payment, mobile payment and refund. Each public checker
 * returns one string of Chinese error messages, each ending in '#', and an empty string when every
 * check passes. The PC check starts with the required fields in checkNormal and then adds optional
 * ones. No check returns early, so a single call reports every failing field, in a fixed order.
 */
package cn.melneria.payment.filter;

import cn.melneria.payment.entity.AlipayParams;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.util.T;

public class AlipayFilter extends PayFilter {
	
	/**
	 * Required fields for PC requests: notify_url, return_url, out_trade_no, subject and total_fee
	 * must be present. The two URLs also go through the http-prefix test and a length limit.
	 */
	private String checkNormal(AlipayParams aliOrder) throws PayException{
		
		StringBuffer sb=new StringBuffer();
		
		//检测notify_url参数是否正确
		String notify_url=aliOrder.getNotify_url();
		if(isEmpty(notify_url)){
			sb.append("notify_url为空");
			sb.append("#");
		}else{
			if(!isBeforeHttp(notify_url)){
				sb.append("notify_url前没写http://");
				sb.append("#");
			}
			if(!isFit(notify_url,190)){
				sb.append("notify_url超过190字节");
				sb.append("#");
			}
		}
		
		//检测return_url是否正确
		String return_url=aliOrder.getReturn_url();
		if(isEmpty(return_url)){
			sb.append("return_url为空");
			sb.append("#");
		}else{
			if(!isBeforeHttp(return_url)){
				sb.append("return_url前没写http://");
				sb.append("#");
			}
			if(!isFit(return_url,200)){
				sb.append("return_url超过200字节");
				sb.append("#");
			}
		}
		
		//检测out_trade_no参数是否正确
		String out_trade_no=aliOrder.getOut_trade_no();
		if(isEmpty(out_trade_no)){
			sb.append("out_trade_no为空");
			sb.append("#");
		}else{
			if(!isFit(out_trade_no,64)){
				sb.append("out_trade_no超过64字节");
				sb.append("#");
			}
		}
		
		//检测subject参数是否正确
		String subject=aliOrder.getSubject();
		if(isEmpty(subject)){
			sb.append("subject为空");
			sb.append("#");
		}else{
			if(!isFit(subject,256)){
				sb.append("subject超过256字节");
				sb.append("#");
			}
		}
		
		//检测total_fee参数是否正确
		String total_fee=aliOrder.getTotal_fee();
		double fee = T.toDouble(total_fee, 0.00);
		this.isOverPriceLimit(fee);
		if(isEmpty(total_fee)){
			sb.append("total_fee为空");
			sb.append("#");
		}else{
			if(!isNumber(total_fee)){
				sb.append("total_fee不是数值");
				sb.append("#");
			}else{
				// The pattern must match the whole string: an integer, or an integer with up to
				// two decimals. So '12', '12.' and '12.50' pass, while '12.345' and '.5' fail.
				// This test runs only after isNumber accepts the value.
				if(!total_fee.matches("\\d+|\\d+\\.\\d{0,2}")){
					sb.append("total_fee不符合格式");
					sb.append("#");
				}
			}
		}
		
		return sb.toString();
		
	}
	
	/**
	 * 支付宝PC支付参数合法性检测
	 * 
	 * @param aliOrder
	 * @return
	 * @throws PayException
	 */
	public String checkParamsForPcRequest(AlipayParams aliOrder) throws PayException{
		
		StringBuffer sb=new StringBuffer();
		// Required-field messages come first, so messages about the optional fields always follow
		// them.
		sb.append(this.checkNormal(aliOrder));
		
		String body=aliOrder.getBody();
		if(!isEmpty(body)){//此字段可以为空
			if(!isFit(body,1000)){
				sb.append("body超过1000字节");
				sb.append("#");
			}
		}
		
		String show_url=aliOrder.getShow_url();
		if(!isEmpty(show_url)){//此字段可以为空
			if(!isBeforeHttp(show_url)){
				sb.append("show_url前没写http://");
				sb.append("#");
			}
			if(!isFit(show_url, 400)){
				sb.append("show_url超过400字节");
				sb.append("#");
			}
		}
		
		
		String extra_common_param=aliOrder.getExtra_common_param();//确认没有=或者&此类关键字
		if(!isEmpty(extra_common_param)){//此项可以为空
			if(!isFit(extra_common_param, 100)){
				sb.append("extra_common_param超过100字节");
				sb.append("#");
			}
			// Either character anywhere rejects the value, as in 'a=1'. One value can get both the
			// length message and this one.
			if(extra_common_param.indexOf("=")>=0 || extra_common_param.indexOf("&")>=0){
				sb.append("商户回传参数包含了“=”或“&”等字符");
				sb.append("#");
			}
		}
		return sb.toString();
	}
	
	/**
	 * 支付宝退款请求检验
	 * 
	 * @param refund
	 * @return
	 */
	public String checkParamsForRefund(AlipayParams refund){
		
		// Refund checks do not use checkNormal and never call isOverPriceLimit.
		StringBuffer sb=new StringBuffer();
		
		//通知URL检验
		String notify_url=refund.getNotify_url();
		if(isEmpty(refund.getNotify_url())){
			sb.append("notify_url为空");
			sb.append("#");
		}else{
			if(!isBeforeHttp(notify_url)){
				sb.append("notify_url前没写http://");
				sb.append("#");
			}
			if(!isFit(notify_url,190)){
				sb.append("notify_url超过190字节");
				sb.append("#");
			}
		}
		
		//退款日期检验
		String refund_date=refund.getRefund_date();
		if(isEmpty(refund_date)){
			sb.append("refund_date为空");
			sb.append("#");
		}else{
			// Only the shape yyyy-MM-dd HH:mm:ss is tested, so '9999-99-99 99:99:99' passes.
			if(!refund_date.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")){
				sb.append("refund_date为格式错误#");
			}
		}
		
		//付款批次检验
		String batch_no=refund.getBatch_no();
		if(isEmpty(batch_no)){
			sb.append("batch_no为空#");
		}else{
			if(!isFit(batch_no, 32)){
				sb.append("batch_no为超过32字节#");
			}
		}
		
		//批次数检验
		String batch_num=refund.getBatch_num();
		if(isEmpty(batch_num)){
			sb.append("batch_num为空#");
		}else{
			
			// The value must be digits only and then fall in the range 1..1000. '0' fails and
			// '0005' passes as 5. A digit string beyond int range passes the pattern, but
			// Integer.parseInt then throws NumberFormatException out of this method.
			if(batch_num.matches("\\d+")){
				if(Integer.parseInt(batch_num)>1000||Integer.parseInt(batch_num)==0){
					sb.append("batch_num数值范围不正确#");
				}
			}else{
				sb.append("batch_num格式不正确#");
			}
		}
		
		//detail_data检验
		String detail_data=refund.getDetail_data();
		if(isEmpty(detail_data)){
			sb.append("detail_data为空#");
		}
		
		return sb.toString();
	}
	
	/**
	 * 支付宝移动支付参数合法性检测
	 * @param aliOrder
	 * @return
	 * @throws PayException 
	 */
	public String checkParamsForAppRequest(AlipayParams aliOrder) throws PayException{
		// These are the same checks as checkNormal, except that return_url is not required and
		// body has a 512 limit instead of 1000.
		StringBuffer sb=new StringBuffer();
		
		//检测notify_url参数是否正确
		String notify_url=aliOrder.getNotify_url();
		if(isEmpty(aliOrder.getNotify_url())){
			sb.append("notify_url为空");
			sb.append("#");
		}else{
			if(!isBeforeHttp(notify_url)){
				sb.append("notify_url前没写http://");
				sb.append("#");
			}
			if(!isFit(notify_url,190)){
				sb.append("notify_url超过190字节");
				sb.append("#");
			}
		}
		
		//检测out_trade_no参数是否正确
		String out_trade_no=aliOrder.getOut_trade_no();
		if(isEmpty(out_trade_no)){
			sb.append("out_trade_no为空");
			sb.append("#");
		}else{
			if(!isFit(out_trade_no,64)){
				sb.append("out_trade_no超过64字节");
				sb.append("#");
			}
		}
		
		//检测subject参数是否正确
		String subject=aliOrder.getSubject();
		if(isEmpty(subject)){
			sb.append("subject为空");
			sb.append("#");
		}else{
			if(!isFit(subject,256)){
				sb.append("subject超过256字节");
				sb.append("#");
			}
		}
		
		//检测total_fee参数是否正确
		String total_fee=aliOrder.getTotal_fee();
		double fee = T.toDouble(total_fee, 0.00);
		this.isOverPriceLimit(fee);
		if(isEmpty(total_fee)){
			sb.append("total_fee为空");
			sb.append("#");
		}else{
			if(!isNumber(total_fee)){
				sb.append("total_fee不是数值");
				sb.append("#");
			}else{
				if(!total_fee.matches("\\d+|\\d+\\.\\d{0,2}")){
					sb.append("total_fee不符合格式");
					sb.append("#");
				}
			}
		}
		
		String body=aliOrder.getBody();
		if(!isEmpty(body)){
			if(!isFit(body, 512)){
				sb.append("body超过512字节");
				sb.append("#");
			}
		}
		
		return sb.toString();
	}
}
