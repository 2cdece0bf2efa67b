/*
 * Holds the parameters for one payment (order id, amount, date, return URLs and a private field)
 * and creates instances only through two counted factories. Both factories share Lock.count and
 * PayConfig.getInstanceCount() with the other parameter classes. They build through the private
 * four-argument constructor, which normalises the order id and date, and they call initLog last.
 * No factory sets the return URLs, so they stay null until their setters run.
 */
package cn.melneria.payment.entity;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.util.BaseParams;
import cn.melneria.payment.util.T;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * 银联支付参数类
 *
 */
public class ChinapayParams extends BaseParams {
	
	String ordId;			//业务流水号
	String bgRetUrl;		//交易后台通知地址
	String pageRetUrl;		//交易前台返回地址
	String transAmt;		//交易金额
	String transDate;		//交易开始时间
	String priv1;			//私有域
	
	
	public String getPriv1() {
		return priv1;
	}

	public void setPriv1(String priv1) {
		this.priv1 = priv1;
	}

	public static ChinapayParams getInstance(String ordId, 			//业务流水号
			String transAmt, 			//交易金额
			String transDate, 			//交易开始时间
			String priv1			//私有域
			) throws PayException{
		synchronized (Lock.class) {
			if(Lock.count >= PayConfig.getInstanceCount())
				throw new PayException(1001, "支付实例超过限制数量");
			Lock.count++;
			ChinapayParams param = new ChinapayParams(ordId, transAmt, transDate, priv1);
			param.initLog();
			return param;
		}
	}
	
	/**
	 * Same as getInstance, but sets the group name after construction and before initLog.
	 */
	public static ChinapayParams getInstanceByGroup(String ordId, 			//业务流水号
			String transAmt, 			//交易金额
			String transDate, 			//交易开始时间
			String priv1, 				//私有域
			String groupName 			//群组
			) throws PayException{
		synchronized (Lock.class) {
			if(Lock.count >= PayConfig.getInstanceCount())
				throw new PayException(1001, "支付实例超过限制数量");
			Lock.count++;
			ChinapayParams param = new ChinapayParams(ordId, transAmt, transDate, priv1);
			param.setGroupName(groupName);
			param.initLog();
			return param;
		}
	}
	
	/**
	 * ordId is left-padded with '0' to 16 characters, so "123" becomes "0000000000000123";
	 * StringUtils.leftPad leaves a string of 16 or more characters unchanged, and when
	 * T.isEmpty(ordId) holds the field stays null.
	 */
	private ChinapayParams(String ordId, 			//业务流水号
										String transAmt, 			//交易金额
										String transDate, 			//交易开始时间
										String priv1			//私有域
										){
		if(!T.isEmpty(ordId))
			this.ordId = StringUtils.leftPad(ordId, 16, "0");
		this.transAmt = transAmt;
		// A missing date is replaced by today's date in yyyyMMdd form, taken in the default time
		// zone.
		if(T.isEmpty(transDate))
			transDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
		this.transDate = transDate;
		this.priv1  = priv1;
	}
	
	private ChinapayParams(){}

	public String getOrdId() {
		return ordId;
	}

	public void setOrdId(String ordId) {
		this.ordId = ordId;
	}

	public String getBgRetUrl() {
		return bgRetUrl;
	}

	public void setBgRetUrl(String bgRetUrl) {
		this.bgRetUrl = bgRetUrl;
	}

	public String getPageRetUrl() {
		return pageRetUrl;
	}

	public void setPageRetUrl(String pageRetUrl) {
		this.pageRetUrl = pageRetUrl;
	}

	public String getTransAmt() {
		return transAmt;
	}

	public void setTransAmt(String transAmt) {
		this.transAmt = transAmt;
	}

	public String getTransDate() {
		return transDate;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}
	
	@Override
	public String toString(){
		return "group(" + this.getGroupName() + ")[" +
				"ordId=" + ordId + ", " +
				"bgRetUrl=" + bgRetUrl + ", " +
				"pageRetUrl=" + pageRetUrl + ", " +
				"transAmt=" + transAmt + ", " +
				"transDate=" + transDate + ", " +
				"priv1=" + priv1 + "]";
	}
}
