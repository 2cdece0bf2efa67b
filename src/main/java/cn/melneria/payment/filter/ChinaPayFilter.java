/*
 * Checks ChinaPay request fields and collects '#'-terminated messages, returning an empty string
 * when all fields pass. It has one side effect: a transAmt that passes every check is converted by
 * ChinapayCore and written back into params.
 */
package cn.melneria.payment.filter;

import cn.melneria.payment.chinapay.ChinapayCore;
import cn.melneria.payment.entity.ChinapayParams;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.util.T;

public class ChinaPayFilter extends PayFilter {
	
	public String checkParams(ChinapayParams params) throws PayException{
		
		StringBuffer sb = new StringBuffer();
		
		// 检测bgRetUrl参数合法性
		String bgRetUrl = params.getBgRetUrl();
		if (isEmpty(bgRetUrl)) {
			sb.append("bgRetUrl为空");
			sb.append("#");
		} else {
			if (!isBeforeHttp(bgRetUrl)) {
				sb.append("bgRetUrl前没写http://");
				sb.append("#");
			}
		}
		
		// 检测pageRetUrl参数合法性
		String pageRetUrl = params.getPageRetUrl();
		if (isEmpty(pageRetUrl)) {
			sb.append("pageRetUrl为空");
			sb.append("#");
		} else {
			if (!isBeforeHttp(pageRetUrl)) {
				sb.append("pageRetUrl前没写http://");
				sb.append("#");
			}
		}
		
		// 检测ordId参数合法性
		String ordId = params.getOrdId();
		if (isEmpty(ordId)) {
			sb.append("ordId为空");
			sb.append("#");
		} else {
			if (!isFit(ordId, 16)) {
				sb.append("orderId超过16字节");
				sb.append("#");
			}
		}
		
		// 检测transAmt参数合法性
		String transAmt = params.getTransAmt();
		// The limit check runs on the raw yuan value before any format check, with no division.
		double fee = T.toDouble(transAmt, 0.00);
		this.isOverPriceLimit(fee);
		if (isEmpty(transAmt)) {
			sb.append("transAmt为空");
			sb.append("#");
		} else {
			if (!isNumber(transAmt)) {
				sb.append("transAmt不是数值");
				sb.append("#");
			} else {
				if (!transAmt.matches("\\d+|\\d+\\.\\d{0,2}")) {
					sb.append("transAmt不符合格式");
					sb.append("#");
				} else {
					// This branch runs only when all three amount checks pass. The checked text,
					// such as '12.50', is replaced with ChinapayCore's form of the value and
					// stored back into params, so the caller's object changes.
					transAmt = ChinapayCore.getTransAmt(Double.parseDouble(transAmt));
					params.setTransAmt(transAmt);
				}
			}
		}
		
		// 检测transDate参数合法性
		String transDate = params.getTransDate();
		if (isEmpty(transDate)) {
			sb.append("transDate为空");
			sb.append("#");
		} else {
			// Only eight digits are required; the date itself is not validated.
			if (!transDate.matches("\\d{8}")) {
				sb.append("transDate格式不正确");
				sb.append("#");
			}
		}
		
		//检测priv1参数合法性
		String priv1 = params.getPriv1();
		if (!isEmpty(priv1)) {// 此字段可为空
			if (!isFit(priv1, 60)) {
				sb.append("priv1超过60字节");
				sb.append("#");
			}
		}
		
		return sb.toString();
	}
}
