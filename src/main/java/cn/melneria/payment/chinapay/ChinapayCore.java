/*
 * Builds the signed redirect URL for a card-gateway payment and checks the gateway's return and
 * notify callbacks. buildPayUrl logs the request, sets the callback URLs from the request base or
 * a configured notify domain, validates the params, and signs a fixed field set with the merchant
 * key that PayConfig supplies for the order's group. verifyResponse screens notify callers against
 * an IP blacklist, verifies the signature with the gateway public key, and maps the outcome to a
 * status string. Helpers format amounts as 12-digit cent strings and split "k=v&k=v" text into
 * maps.
 */
package cn.melneria.payment.chinapay;

import chinapay.PrivateKey;
import chinapay.SecureLink;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.entity.ChinapayParams;
import cn.melneria.payment.entity.Lock;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.filter.ChinaPayFilter;
import cn.melneria.payment.log.IpChecker;
import cn.melneria.payment.log.LogClient;
import cn.melneria.payment.log.LogPayType;
import cn.melneria.payment.log.SocketLogger;
import cn.melneria.payment.util.CommonUtils;
import cn.melneria.payment.util.IpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class ChinapayCore {
	/**
	 * The null check sits before the try, so this path neither closes the log nor decrements
	 * Lock.count; every later exit, including exceptions, does both in the finally block.
	 */
	public static String buildPayUrl(ChinapayParams cpParams,HttpServletRequest request)throws PayException{
		if(null==cpParams){
			throw new PayException(1000,"参数错误：传入params为空");
		}
		try{
			String url = request.getRequestURL().toString();
			String method = request.getMethod();
			String ip = IpUtils.getFullIp(request);
			String client_ip = IpUtils.getIp(request);
			String groupName = cpParams.getGroupName();
			LogClient log = cpParams.getLog();
			
			// Status "1" marks a received request, "2" a failed validation and "0" the generated
			// URL.
			SocketLogger.log(LogPayType.chinapay, cpParams.getOrdId(), "", "1", cpParams.toString(), "收到请求", ip, method, url, client_ip, log);
			
			String basePath = request.getScheme()+"://"+request.getHeader("host")+request.getContextPath()+"/";
			String notify_domain = CommonUtils.getNotifyDomain(groupName);
			
			if(!"".equals(notify_domain)){
				basePath = notify_domain;
			}
			String return_url = basePath + PayConfig.CP_PC_RETURN;
			String notify_url = basePath + PayConfig.CP_PC_NOTIFY;
			// Callback URLs are set before checkParams, so the filter validates them too.
			cpParams.setBgRetUrl(CommonUtils.getCallBackUrl(notify_url, groupName));
			cpParams.setPageRetUrl(CommonUtils.getCallBackUrl(return_url, groupName));
			ChinaPayFilter filter = new ChinaPayFilter();
			String errorMsg = filter.checkParams(cpParams);
			if(!"".equals(errorMsg)){
				SocketLogger.log(LogPayType.chinapay, cpParams.getOrdId(), "", "2", "", errorMsg, ip, method, url, client_ip, log);				
				throw new PayException(1000,"参数错误"+errorMsg);
			}
			
			//*************************************以下是签名组装部分**************************************//
			PrivateKey key = new PrivateKey();
			String privateKeyPath =PayConfig.getValue(groupName, "chinapay.MerPrk");
			String merId = PayConfig.getValue(groupName, "chinapay.merId");
			// If buildKey fails for the merchant id and key path, the attempt is logged and fails
			// with 4012.
			boolean flag = key.buildKey(merId, 0, privateKeyPath);//商户号和证书路径
			if(!flag){
				SocketLogger.log(LogPayType.chinapay, cpParams.getOrdId(), null,"buildKey失败。privateKeyPath="+privateKeyPath+";merId="+merId, client_ip, log);
				throw new PayException(4012,"chinapay签名失败");
			}
			SecureLink secureLink = new SecureLink(key);
			// Insertion order matters: createLinkString signs only MerId through Priv1 in this
			// order. BgRetUrl, PageRetUrl, GateId, ChkValue and Version are added after signing
			// and are outside the signed text.
			LinkedHashMap<String, String> paras = new LinkedHashMap<String, String>();
			paras.put("MerId",merId);
			paras.put("OrdId",cpParams.getOrdId());
			paras.put("TransAmt",cpParams.getTransAmt());
			paras.put("CuryId","156");
			paras.put("TransDate", cpParams.getTransDate());
			paras.put("TransType", "0001");
			
			paras.put("Priv1",cpParams.getPriv1());
			String text = PayUtils.createLinkString(paras);
			String chkValue=secureLink.Sign(text);
			paras.put("BgRetUrl", cpParams.getBgRetUrl());
			paras.put("PageRetUrl", cpParams.getPageRetUrl());
			paras.put("GateId", "");
			paras.put("ChkValue",chkValue);
			paras.put("Version","20070129");
			//******************************************************以上是签名组装部分**************************************//
			String returnUrl = "";
			// Anything other than the exact string "true", including a missing key, selects the
			// production endpoint.
			if(!"true".equals(PayConfig.getValue(groupName,"chinapay.is_test"))){
				returnUrl="https://payment.chinapay.com/pay/TransGet?"+PayUtils.createQueryString(paras,false);
			}else{
				returnUrl="http://payment-test.chinapay.com/pay/TransGet?"+PayUtils.createQueryString(paras,false);
			}
			// Records the signed amount; verifyResponse later passes the callback amount to
			// checkOrderPrice for the same group and order.
			SocketLogger.logOrderPrice(groupName, cpParams.getOrdId(),cpParams.getTransAmt() , log);
			SocketLogger.log(LogPayType.chinapay, cpParams.getOrdId(), "", "0", returnUrl, "生成请求URL", ip, method,url,client_ip, log);
			
			return returnUrl;
		}finally{
			if(null!=cpParams&& null!=cpParams.getLog()){
				// Closes the caller's LogClient, so it cannot be reused after this call.
				cpParams.getLog().close();
			}
			synchronized (Lock.class) {
				Lock.count--;
			}
			
		}
	}
	/**
	 * Returns "1" paid, "0" public key not built, "-1" a required field missing, "-2" bad
	 * signature, "-3" signed but status not 1001, "-4" blacklisted notify caller, "-5" price check
	 * code 4002; type must be "return" or "notify".
	 */
	public static String verifyResponse(HttpServletRequest request,String type,String groupName,LogClient log)throws PayException{
		String returnStr = "";
		
		String url = request.getRequestURL().toString();
		String method = request.getMethod();
		String fullip = IpUtils.getFullIp(request);
		String ip = IpUtils.getIp(request);
		// The client IP is logged only for browser returns.
		String client_ip = type.equals("return")?ip:"";
		
		if(type.equals("notify")){
			try{
				IpChecker.ipBlackCheck(ip,log);
			}catch(PayException ex){
				// Only code 4001 becomes "-4"; any other PayException propagates to the caller.
				if(ex.getCode()==4001){
					return "-4";//黑名单
				}else{
					throw ex;
				}
			}
		}
		Map<String, String> reqMap = CommonUtils.getRequestParamsMap(request);
		SocketLogger.log(LogPayType.chinapay,request.getParameter("orderno"), request.getParameter("orderno"),"1", reqMap, type+"收到请求", fullip, method, url, client_ip, log);
		
		// Missing parameters become "", which the all-fields check below turns into "-1".
		String merid = reqMap.get("merid")==null?"":reqMap.get("merid") ; //商户代码
		String orderno = reqMap.get("orderno")==null? "" : reqMap.get("orderno"); 	//商户订单号
		String transdate = reqMap.get("transdate")==null?  "":reqMap.get("transdate");	//交易日期
		String amount =  reqMap.get("amount")==null? "" : reqMap.get("amount"); //交易金额
		
		String currencycode = reqMap.get("currencycode")==null? "" :reqMap.get("currencycode");  	//交易币种
		String transtype = reqMap.get("transtype")==null? "" :reqMap.get("transtype"); 	//交易代码,0001-消费
		String status = reqMap.get("status")==null? "" : reqMap.get("status");  //状态
		String checkvalue = reqMap.get("checkvalue")==null? "" :reqMap.get("checkvalue");	//数字指纹
		PrivateKey key = new PrivateKey();
		String publicKeyPath =  PayConfig.getValue(groupName, "chinapay.PgPubk");
		boolean flag = key.buildKey("999999999999999", 0, publicKeyPath);
		if(!flag){
			returnStr = "0";
			SocketLogger.log(LogPayType.chinapay, orderno, orderno,type+":公钥创建失败 returnStr="+returnStr, client_ip, log);
		}else{
			if(!"".equals(merid)&&!"".equals(orderno)&&!"".equals(amount)&&!"".equals(currencycode)&&!"".equals(transdate)&&!"".equals(transtype)&&!"".equals(status)&&!"".equals(checkvalue)){
				SecureLink secureLink = new SecureLink(key);
				boolean verify = secureLink.verifyTransResponse(merid, orderno, amount, currencycode, transdate, transtype, status, checkvalue);
				if(!verify){
					returnStr = "-2";
					SocketLogger.log(LogPayType.chinapay,orderno,orderno,type+":签名验证失败 returnStr="+returnStr, client_ip, log);
				}else if(!"1001".equals(status)){
					returnStr = "-3";
					SocketLogger.log(LogPayType.chinapay, orderno, orderno,type+":银联支付失败 returnStr="+returnStr, client_ip, log);
				}else{
					returnStr = "1";//支付成功
					SocketLogger.log(LogPayType.chinapay, orderno, orderno,type+":银联支付成功 returnStr="+returnStr, client_ip, log);
					
					//同步 或者 异步
					try{
						// A 4002 from the price check downgrades the result to "-5"; other codes
						// are logged and leave "1".
						SocketLogger.checkOrderPrice(groupName, orderno, reqMap.get("amount"),log);
					}catch(PayException ex){
						SocketLogger.log(LogPayType.chinapay, orderno, orderno,type+":"+ex.getMsg(), client_ip, log);
						if(ex.getCode()==4002){
							returnStr="-5";
						}
					}
				}
			}else{
				returnStr = "-1";
				SocketLogger.log(LogPayType.chinapay,orderno,orderno, type+":银联返回参数错误 returnStr="+returnStr, client_ip, log);
			}
			if("notify".equals(type)){
				// "-3" also reports "1", since its signature verified; when the key could not be
				// built, nothing is saved.
				IpChecker.saveAfterSign(ip, "1".equals(returnStr)||"-3".equals(returnStr)?"1":"0",log);
			}
		}
		return returnStr;
	}
	
	/**
	 * Math.round makes whole cents, then zeros pad to 12 digits: 19.99*100 is 1998.9999999999998,
	 * rounded to 1999, giving "000000001999". Longer values stay unpadded, and a null argument
	 * throws on unboxing.
	 */
	public static String getTransAmt(Double payMoney){
		// 四舍五入到分，避免浮点误差导致金额少一分
		String amt =  Math.round(payMoney*100)+"";
		int index = amt.indexOf(".");
		if(index!=-1){
			amt = amt.substring(0,index);
		}
		while(amt.length()<12){
			amt = "0"+amt;
		}
		return amt;
	}
	
	public static Map<String, String> getParams(String str){
		Map<String,String> map = new HashMap<String, String>();
		// Pairs without exactly one "=" are dropped: "a=" and "a=b=c" give no entry; a repeated
		// key keeps its last value; nothing is URL-decoded.
		String[] pairs = str.split("&");
		for(int i = 0;i<pairs.length;i++){
			String[] pair = pairs[i].split("=");
			if(pair.length==2){
				map.put(pair[0], pair[1]) ;
			}
		}
		return map;
	}
	
	//获取body里面的内容
	private static String getBody(String str){
		String body = "";
		List<String> list = new ArrayList<String>();
		String regex = "<body>.*?</body>";
		//默认情况下，圆点"."可以匹配任何字符，但不能匹配字符串结尾的换行符，但是Pattern.DOTALL使换行符也可以被匹配；
		Pattern pa = Pattern.compile(regex,Pattern.DOTALL);
		Matcher ma = pa.matcher(str);
		while(ma.find()){
			list.add(ma.group());
		}
		for(int i = 0;i<list.size();i++){
			body+=list.get(i);
		}
		// Every body block is joined, then all tags are stripped: "<body><p>ok</p></body>" gives
		// "ok".
		return body.replaceAll("<.*?>", "").trim();
	}
}
