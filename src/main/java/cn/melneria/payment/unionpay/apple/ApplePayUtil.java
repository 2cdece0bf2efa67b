/*
 * Implements the UnionPay backend calls for Apple Pay: getApplePayTn, consumeUndo, refund and
 * tradeQuery each fill a field map, sign it with SDKUtil using the merchant group's PayConfig
 * values, send it through post and verify the signed reply. The three callback methods decode
 * UnionPay's asynchronous notifications, verify their signature and add result and errorMsg
 * entries. The group name selects the encoding, merchant id, endpoint URLs and notify domain
 * throughout. getApplePayTn records the order amount, and applePayCallBack later checks the
 * notified amount against it through SocketLogger. getApplePayTn, consumeUndo and refund close the
 * caller's LogClient and decrement the shared Lock.count under the Lock class monitor when they
 * finish, while tradeQuery creates and closes its own LogClient.
 */
package cn.melneria.payment.unionpay.apple;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.entity.ApplePayConsumeUndoResult;
import cn.melneria.payment.entity.ApplePayParam;
import cn.melneria.payment.entity.ApplePayTnResult;
import cn.melneria.payment.entity.Lock;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.filter.AppleFilter;
import cn.melneria.payment.log.IpChecker;
import cn.melneria.payment.log.LogClient;
import cn.melneria.payment.log.LogPayType;
import cn.melneria.payment.log.SocketLogger;
import cn.melneria.payment.unionpay.apple.sdk.SDKUtil;
import cn.melneria.payment.util.CommonUtils;
import cn.melneria.payment.util.HttpClient;
import cn.melneria.payment.util.IpUtils;
import cn.melneria.payment.util.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

/**
 * 银联applepay支付接口
 * 获取tn-->apple sdk 弹出支付框-->银联异步通知到后台-->查询订单-->调用应用
 */
public class ApplePayUtil {


    /**
     * 获取applepay tn
     * @param param
     *    ApplePayParam.groupName[必填]
     *    ApplePayParam.txnTime[必填]
     *    ApplePayParam.txnAmt[必填]
     * @return---ApplePayTnResult
     * 	         关键为respCode和tn，详情看此类注释
     * @throws PayException 
     */
    public static ApplePayTnResult getApplePayTn(ApplePayParam param,HttpServletRequest request) throws PayException{
    	// A null param is rejected before the try block, so in that case the finally neither
    	// closes a log nor decrements Lock.count.
    	if(null==param){
    		throw new PayException(1000,"参数错误：传入param为空");
    	}
    	try {
    		ApplePayTnResult result =new ApplePayTnResult();
    		SocketLogger.debugInfo("进入获取applepay tn："+param.toString());
    		// The request URL, method and the two IpUtils forms of the caller address are captured
    		// once and repeated in every SocketLogger.log call of this method.
    		String url = request.getRequestURL().toString();
    		String method = request.getMethod();
    		String ip = IpUtils.getFullIp(request);
    		String client_ip = IpUtils.getIp(request);
    		String groupName = param.getGroupName();
    		
    		LogClient log = param.getLog();
    		SocketLogger.log(LogPayType.union_applepay, param.getOrderId(), null, "1", param.toString(),
    				"收到获取tn请求", ip,method, url, client_ip,log);
    		// 银联请求数据
    		Map<String, String> contentData = new HashMap<String, String>();
    		
    		//参数正确性校验
    		AppleFilter filter =new AppleFilter();
    		// checkParams reports problems as a message string. Only the empty string means the
    		// parameters passed; any other text is logged with status 2 and thrown as PayException
    		// 1000.
    		String errorMsg = filter.checkParams(param);
    		if(!"".equals(errorMsg)){
    			SocketLogger.log(LogPayType.union_applepay, param.getOrderId(), "", "2", "", errorMsg,ip,method, url, client_ip,log);
    			throw new PayException(1000,errorMsg);
    		}
    		
    		// An empty configured domain for the group falls back to the base of the current
    		// request: scheme, "://", the host header, the context path and a trailing slash.
    		String notify_domain = CommonUtils.getNotifyDomain(groupName);
    		if("".equals(notify_domain)){
    			notify_domain = request.getScheme() + "://" + request.getHeader("host")+ request.getContextPath() + "/";
    		}
    		String notify_url = notify_domain + PayConfig.APPLE_NOTIFY;
    		// The suffix is added for any non-empty group, trimmed. For example, domain "D/" and
    		// group " g1 " give D/payCallbackProxy/apple/notify/group_g1. Without a domain the request
    		// host is used, as in consumeUndo and refund.
    		if(null!=groupName && !"".equals(groupName)){
    			notify_url = notify_url+"/group_"+groupName.trim();
    		}
    		// Fixed protocol values are sent as literals, while encoding and merId come from the
    		// group's PayConfig entries. HashMap accepts null values, so an unset optional field
    		// such as reqReserved is put as null and left to SDKUtil.sign.
    		contentData.put("version", "5.0.0");
    		contentData.put("encoding", PayConfig.getValue(groupName,"unionpay.encoding"));
    		contentData.put("signMethod", "01");
    		contentData.put("txnType", "01");
    		contentData.put("txnSubType", "01");
    		contentData.put("bizType", "000201");
    		contentData.put("channelType", "08");
    		contentData.put("merId", PayConfig.getValue(groupName,"unionpay.merId"));
    		contentData.put("accessType", "0"); // 商户类型
    		contentData.put("orderId", param.getOrderId()); // 商户订单号
    		contentData.put("txnTime", param.getTxnTime()); // 订单发送时间，格式为YYYYMMDDhhmmss
    		contentData.put("accType", "01");
    		contentData.put("txnAmt", param.getTxnAmt()+""); // 订单金额，单位为分
    		contentData.put("currencyCode", "156"); // 交易币种
    		contentData.put("reqReserved", param.getReqReserved()); // 请求方保留域
    		contentData.put("backUrl", notify_url);// 异步通知地址
    		contentData.put("orderDesc", param.getOrderDesc());// 订单描述
    		contentData.put("payTimeout", param.getPayTimeout()); // 支付超时时间

    		// 签名
    		Map<String, String> reqData = null;
    		// Signing is the only step this method wraps. Any exception from SDKUtil.sign is
    		// printed and becomes PayException 4011.
    		try {
    			reqData = SDKUtil.sign(contentData, PayConfig.getValue(groupName,"unionpay.encoding"),groupName);
    		} catch (Exception e) {
    			e.printStackTrace();
    			throw new PayException(4011,"签名失败");
    		}
    		SocketLogger.log(LogPayType.union_applepay, param.getOrderId(), null, "0", JsonUtils.toJson(contentData),
    				"请求tn报文签名后", ip,method, url, client_ip,log);
    		// 请求，获取银联返回参数
    		Map<String, String> rspData = post(reqData,PayConfig.getValue(groupName,"unionpay.appTransUrl"),PayConfig.getValue(groupName,"unionpay.encoding"));
    		// post never returns null, so the reply can be logged and tested with isEmpty
    		// directly. An empty map stands for a non-200 status, an empty body or a failed send.
    		SocketLogger.log(LogPayType.union_applepay, param.getOrderId(), null, "1", JsonUtils.toJson(rspData),
    				"返回tn报文", ip,method, url, client_ip,log);
    		if (!rspData.isEmpty()) {
    			// respCode and tn are read only after the reply's signature verifies under the
    			// same group and encoding that were used for signing.
    			if (SDKUtil.validate(rspData,PayConfig.getValue(groupName,"unionpay.encoding"),groupName)) {
    				SocketLogger.debugInfo("验证签名成功");
    				String respCode=rspData.get("respCode");
    				// Only respCode 00 yields a tn. Any other code is copied into the result with
    				// a generic errorMsg and tn left unset, so callers must check respCode before
    				// using tn.
    				if ("00".equals(respCode)) {
						result.setTn(rspData.get("tn"));
						result.setRespCode(rspData.get("respCode"));
						result.setRespMsg(rspData.get("respMsg"));
    				} else {
						result.setRespCode(rspData.get("respCode"));
				        result.setErrorMsg("获取tn失败，查看日志");
    				}
    			} else {
    				SocketLogger.debugInfo("验证签名失败");
    				result.setErrorMsg("验证签名失败");
    			}
    		} else {
    			SocketLogger.debugInfo("未获取到返回报文或返回http状态码非200");
    			result.setErrorMsg("未获取到返回报文或返回http状态码非200");
    		}

    		// The amount is recorded for the group and order whatever the outcome above.
    		// applePayCallBack later passes the same group, the order id and the notified txnAmt
    		// to SocketLogger.checkOrderPrice.
    		SocketLogger.logOrderPrice(groupName, param.getOrderId(), param.getTxnAmt()+"", log);
    		SocketLogger.log(LogPayType.union_applepay, param.getOrderId(), null, "0", result
    				.toString(), "返回调用应用", ip, method, url, client_ip,log);
    		return result;
		} finally {
			// param is non-null here because the null case threw before the try. The caller's
			// LogClient is closed on every exit, including a thrown PayException, so it cannot be
			// used for logging after this call.
			if(null!=param && null!=param.getLog()){
				param.getLog().close();
			}
			// The shared counter is decremented under the Lock class monitor so that concurrent
			// calls do not lose updates. This runs once for each call that reached the try block.
			synchronized (Lock.class) {
				Lock.count--;
			}
		}
    }


    /**
     * apple pay 通知
     * @param req  request
     * @param groupName  商户分组,未分组传null或字符串空
     * @param log  日志client,如果没有传null
     *
     * @return
     * @throws PayException 
     */
    public static Map<String, String> applePayCallBack(HttpServletRequest req,String groupName,LogClient log) throws PayException {

    	SocketLogger.debugInfo("applePayCallBack接收后台通知开始");
    	String url = req.getRequestURL().toString();
    	String method=req.getMethod();
    	String fullip= IpUtils.getFullIp(req);
    	String ip=IpUtils.getIp(req);
    	Map<String,String> map = new HashMap<String, String>();
    	// The blacklist check runs on the short IP form before any request parameter is read.
    	IpChecker.ipBlackCheck(ip, log);
        Map<String, String> reqParam=null;
        String  encoding = "UTF-8";
        try {
        	// Decoding the body as ISO-8859-1 maps each byte to one char. The original bytes can
        	// then be recovered and decoded again with the charset that UnionPay names in its own
        	// encoding field.
        	req.setCharacterEncoding("ISO-8859-1");
            // If the encoding parameter is absent, getParameter returns null and that null
            // replaces the UTF-8 default.
            encoding =  req.getParameter("encoding");  
            reqParam=CommonUtils.getRequestParamsMap(req);
		} catch (Exception e) {
			// A failure while reading the request returns a small map with result=false and
			// return_msg. That key differs from the errorMsg used for the other outcomes.
			SocketLogger.debugInfo("request 参数设置异常");
			e.printStackTrace();
			map.put("result", "false");
			map.put("return_msg", "request 参数设置异常");
    		return map;
		}    
        SocketLogger.log(LogPayType.union_applepay, reqParam.get("orderId"), reqParam.get("queryId"), "1", JsonUtils.toJson(reqParam), "收到异步通知请求",fullip, method, url,"",log);
        Map<String,String> valideData = null;
    	// An empty parameter map ends with a null return. Callers therefore receive one of three
    	// shapes: null, the return_msg map, or the decoded notification with result added.
    	if(null!=reqParam && !reqParam.isEmpty()){
            Iterator<Entry<String, String>> it = reqParam.entrySet().iterator();
            valideData=new HashMap<String, String>();
            while (it.hasNext()) {
                Entry<String, String> e = it.next();
                String key = e.getKey();
                String value = e.getValue();
                try {
					// Worked example: a two-byte UTF-8 character arrives as two Latin-1 chars;
					// getBytes restores the two bytes, and new String with UTF-8 gives back the
					// single character. If the conversion throws, for instance on a null or
					// unknown encoding, the raw value is kept and the key is logged.
					value = new String(value.getBytes("ISO-8859-1"), encoding);
				} catch (Exception e1) {
					SocketLogger.debugInfo("参数："+key+" 转码错误："+value);	
				}
                valideData.put(key, value);
            }
    		//重要！验证签名前不要修改reqParam中的键值对的内容，否则会验签不过
            if (!SDKUtil.validate(valideData, encoding,groupName)) {
                // A failed signature still returns the decoded map, now carrying result=false and
                // errorMsg. Both keys are added only after validation, so they are not part of the
                // signed content.
                SocketLogger.debugInfo("验证签名结果[失败].");
                valideData.put("result", "false");
                valideData.put("errorMsg", "验签失败");
            }else{
            	SocketLogger.debugInfo("验证签名结果[成功].");
				String respCode = valideData.get("respCode");
				// Only "00" and "A6" count as success, marked with result=true as in the consume-undo
				// and refund handlers; the price check below may still turn it to false.
				if(!"00".equals(respCode) && !"A6".equals(respCode)){
					valideData.put("result", "false");
					valideData.put("errorMsg", "返回码非00或A6");
				}else{
					valideData.put("result", "true");
					// The price check runs only for an accepted code. A PayException from it turns
					// result to false and puts its message in errorMsg instead of propagating.
					try {
						SocketLogger.checkOrderPrice(groupName, reqParam.get("orderId"), reqParam.get("txnAmt"), log);
					} catch (PayException e) {
						valideData.put("result", "false");
						valideData.put("errorMsg", e.getMsg());
					}
				}
            }
            // This second log entry reads orderId and queryId from the decoded map and includes
            // the added result fields.
            SocketLogger.log(LogPayType.union_applepay, valideData.get("orderId"), valideData.get("queryId"), "1", JsonUtils.toJson(valideData), "收到异步通知请求",fullip, method, url,"",log);
            SocketLogger.debugInfo("BackRcvResponse接收后台通知结束");
            return valideData;
    	}else{
    		SocketLogger.debugInfo("通知结果为空");
    	}
		// Reached when the notification carries no parameters.
		return null;
    }


    /**
     * apple pay 消费撤销
     * @param param
     *    applePayParam.groupName[必填]
     *    applePayParam.txnTime[必填]
     *    applePayParam.queryId[必填]--原查询码
     *    applePayParam.txnAmt[必填]
     * @return
     * @throws PayException
     */
    public static ApplePayConsumeUndoResult consumeUndo(ApplePayParam param,HttpServletRequest request) throws PayException{
    	// As in getApplePayTn, a null param throws before the try, which skips both the log close
    	// and the counter decrement.
    	if(null==param){
    		throw new PayException(1000,"参数错误：传入param为空");
    	}
    	try {
    		SocketLogger.debugInfo("进入获取apple pay 消费撤销："+param.toString());
    		String rurl = request.getRequestURL().toString();
    		String method = request.getMethod();
    		String ip = IpUtils.getFullIp(request);
    		String client_ip = IpUtils.getIp(request);
    		String groupName = param.getGroupName();
    		LogClient log = param.getLog();

    		SocketLogger.log(LogPayType.union_applepay_consumeundo, param.getOrderId(), null, "1", param.toString(),
    				"收到消费撤销请求", ip, method, rurl, client_ip,log);
    		ApplePayConsumeUndoResult result =new ApplePayConsumeUndoResult();
    		SocketLogger.debugInfo("消费撤消开始：" + param.getOrderId());
    		String origQryId = param.getQueryId();
    		// The base URL of the current request is the default. It is replaced by the group's
    		// notify domain when one is configured.
    		String basePath = request.getScheme() + "://" + request.getHeader("host")+ request.getContextPath() + "/";
    		//处理通知地址
    		String notify_domain = CommonUtils.getNotifyDomain(groupName);
    		if(!"".equals(notify_domain)){
    			basePath=notify_domain;
    		}
    		// getCallBackUrl receives the full notify path and the group name and produces the
    		// backUrl. getApplePayTn appends the /group_ suffix itself instead.
    		String notify_url = CommonUtils.getCallBackUrl(basePath + PayConfig.APPLE_CONSUMEUNDO_NOTIFY, groupName);

    		// The field layout differs from the tn request in these ways: txnType is 31,
    		// txnSubType is 00, accType, orderDesc and payTimeout are absent, and origQryId from
    		// param.queryId names the purchase being undone.
    		Map<String, String> data = new HashMap<String, String>();
    		data.put("version", "5.0.0"); // 版本号
    		data.put("encoding", PayConfig.getValue(groupName,"unionpay.encoding")); // 字符集编码
    		data.put("signMethod", "01");// 签名方法
    		data.put("txnType", "31");// 交易类型  需要填写31
    		data.put("txnSubType", "00");// 交易子类 需要填写00
    		data.put("bizType", "000201"); // 业务类型    需要填写000201
    		data.put("channelType", "08");// 渠道类型   需要填写08
    		data.put("merId", PayConfig.getValue(groupName,"unionpay.merId"));  // 商户号码
    		data.put("accessType", "0");// 接入类型
    		data.put("orderId", param.getOrderId()); // 订单编号
    		data.put("txnTime", param.getTxnTime());// 订单发送时间，格式为YYYYMMDDhhmmss
    		data.put("txnAmt", param.getTxnAmt()+"");// 交易金额（消费金额）  单位为分
    		data.put("currencyCode", "156");// 交易币种（156 人民币）
    		data.put("reqReserved", param.getReqReserved());// 请求方保留域
    		data.put("backUrl", notify_url);// 后台通知地址
    		data.put("origQryId", origQryId); // 原消费的queryId

    		// 签名
    		Map<String, String> reqData = SDKUtil.sign(data,PayConfig.getValue(groupName,"unionpay.encoding"),groupName);
    		String url = PayConfig.getValue(groupName,"unionpay.backTransUrl");
    		// The signed map, including whatever SDKUtil.sign added, is logged with status 2
    		// before sending. A signing exception is not converted here as it is in getApplePayTn;
    		// it passes out after the finally block runs.
    		SocketLogger.log(LogPayType.union_applepay_consumeundo, param.getOrderId(), null, "2", JsonUtils.toJson(reqData), "消费撤销请求签名后", ip,method, rurl, client_ip,log);

    		// 发送报文到银联
    		Map<String, String> rspData = post(reqData, url,PayConfig.getValue(groupName,"unionpay.encoding"));
    		SocketLogger.log(LogPayType.union_applepay_consumeundo, param.getOrderId(), null, "1", JsonUtils.toJson(rspData), "消费撤销请求应答", ip,method, rurl, client_ip,log);
    		// An empty reply or a failed signature sets only errorMsg and leaves origRespCode and
    		// queryId unset.
    		if (!rspData.isEmpty()) {
    			if (SDKUtil.validate(rspData, PayConfig.getValue(groupName,"unionpay.encoding"),groupName)) {
    				SocketLogger.debugInfo("验证签名成功");
    				// The outcome is taken from respCode of the response, as in refund.
    				String respCode=rspData.get("respCode");				 
    				// All three branches copy respCode and queryId and differ only in errorMsg.
    				// Code 00 means the undo succeeded. Codes 03, 04 and 05 leave errorMsg null
    				// and call for a later tradeQuery. Any other code sets errorMsg.
    				if ("00".equals(respCode)) {
    					//交易已成功
    					result.setOrigRespCode(respCode);
						result.setQueryId(rspData.get("queryId"));
    				} else if ("03".equals(respCode) ||
    						"04".equals(respCode) ||
    						"05".equals(respCode)) {
    					//后续需发起交易状态查询交易确定交易状态
    					result.setOrigRespCode(respCode);
						result.setQueryId(rspData.get("queryId"));
    				} else {
    					//其他应答码为失败请排查原因或做失败处理
    					result.setOrigRespCode(respCode);
						result.setQueryId(rspData.get("queryId"));
						result.setErrorMsg("服务器应答失败");
    					SocketLogger.debugInfo("服务器应答失败");
    				}
    			} else {
    				result.setErrorMsg("验证签名失败");
    				SocketLogger.debugInfo("验证签名失败");
    			}
    		} else {
    			result.setErrorMsg("未获取到返回报文或返回http状态码非200");
    			SocketLogger.debugInfo("未获取到返回报文或返回http状态码非200");
    		}
    		SocketLogger.log(LogPayType.union_applepay_consumeundo, param.getOrderId(), null, "1", result.toString(), "返回调用应用", ip, method, rurl, client_ip,log);
    		return result;
		} finally {
			if(null!=param && null!=param.getLog()){
				param.getLog().close();
			}
			// The release matches getApplePayTn: the caller's log is closed and Lock.count is
			// decremented once.
			synchronized (Lock.class) {
				Lock.count--;
			}
		}

    }



    /**
     * apple pay 消费撤销通知接收
     * @param req  request
     * @param groupName  商户分组,未分组传null或字符串空
     * @param log  日志client,如果没有传null
     *
     * @return
     * @throws PayException 
     */
    public static  Map<String, String> consumeUndoCallBack(HttpServletRequest req,String groupName,LogClient log) throws PayException {

    	SocketLogger.debugInfo("applePay消费撤销接收后台通知开始");
    	String url = req.getRequestURL().toString();
    	String method=req.getMethod();
    	String fullip= IpUtils.getFullIp(req);
    	String ip=IpUtils.getIp(req);
    	Map<String,String> map = new HashMap<String, String>();
    	// Decoding and verification follow applePayCallBack step by step. The difference is that
    	// an accepted code, 00 or A6, sets result=true with no order price check.
    	IpChecker.ipBlackCheck(ip, log);
        Map<String, String> reqParam=null;
        String  encoding = "UTF-8";
        try {
        	req.setCharacterEncoding("ISO-8859-1");
            encoding =  req.getParameter("encoding");  
            reqParam=CommonUtils.getRequestParamsMap(req);
		} catch (Exception e) {
			SocketLogger.debugInfo("request 参数设置异常");
			e.printStackTrace();
			map.put("result", "false");
			map.put("return_msg", "request 参数设置异常");
    		return map;
		}    
        SocketLogger.log(LogPayType.union_applepay_consumeundo, reqParam.get("orderId"), reqParam.get("queryId"), "1", JsonUtils.toJson(reqParam), "收到异步通知请求",fullip, method, url,"",log);
        Map<String,String> valideData = null;
    	if(null!=reqParam && !reqParam.isEmpty()){
            Iterator<Entry<String, String>> it = reqParam.entrySet().iterator();
            valideData=new HashMap<String, String>();
            while (it.hasNext()) {
                Entry<String, String> e = it.next();
                String key = e.getKey();
                String value = e.getValue();
                try {
					// This is the same ISO-8859-1 round trip as in applePayCallBack. Values that
					// fail to convert are kept as received.
					value = new String(value.getBytes("ISO-8859-1"), encoding);
				} catch (Exception e1) {
					SocketLogger.debugInfo("参数："+key+" 转码错误："+value);	
				}
                valideData.put(key, value);
            }
    		//重要！验证签名前不要修改reqParam中的键值对的内容，否则会验签不过
            if (!SDKUtil.validate(valideData, encoding,groupName)) {
                SocketLogger.debugInfo("验证签名结果[失败].");
                valideData.put("result", "false");
                valideData.put("errorMsg", "验签失败");
            }else{
            	SocketLogger.debugInfo("验证签名结果[成功].");
				String respCode = valideData.get("respCode");
				// Any respCode other than 00 or A6, including a missing one, gives result=false.
				// Calling equals on the literal handles a null respCode without an exception.
				if(!"00".equals(respCode) && !"A6".equals(respCode)){
					valideData.put("result", "false");
					valideData.put("errorMsg", "返回码非00或A6");
				}else{
					valideData.put("result", "true");
				}
            }
            SocketLogger.log(LogPayType.union_applepay_consumeundo, valideData.get("orderId"), valideData.get("queryId"), "1", JsonUtils.toJson(valideData), "通知处理结束",fullip, method, url,"",log);
            SocketLogger.debugInfo("applePay消费撤销接收后台通知结束");
            // The returned map is the decoded notification plus result and, on failure, errorMsg.
            return valideData;
    	}else{
    		SocketLogger.debugInfo("通知结果为空");
    	}
		// An empty notification yields null here, as in the other callbacks.
		return null;
    }



    /**
     * apple pay 退款
     * @param param
     *    applePayParam.groupName[必填]
     *    applePayParam.txnTime[必填]
     *    applePayParam.queryId[必填]
     *    applePayParam.txnAmt[必填]
     * @return
     * @throws PayException 
     */
    public static ApplePayConsumeUndoResult refund(ApplePayParam param,HttpServletRequest request) throws PayException{
    	// A null param is rejected before the try, so no log close or counter decrement happens
    	// for it.
    	if(null==param){
    		throw new PayException(1000,"参数错误：传入params为空");
    	}
    	try {
    		LogClient log=param.getLog();
    		SocketLogger.debugInfo("进入获取apple pay 退款："+param.toString());
    		String rurl = request.getRequestURL().toString();
    		String method = request.getMethod();
    		String ip = IpUtils.getFullIp(request);
    		String client_ip = IpUtils.getIp(request);
    		String groupName = param.getGroupName();
    		//记录收到退款请求
    		SocketLogger.log(LogPayType.union_applepay_refund, param.getOrderId(), null, "1", param.toString(), "收到applePay退款请求", ip, method, rurl, client_ip,log);
    		ApplePayConsumeUndoResult result =new ApplePayConsumeUndoResult();
    		SocketLogger.debugInfo("apple pay 退款开始：" + param.toString());
    		String origQryId = param.getQueryId();

    		// The notify base is chosen as in consumeUndo, but PayConfig.APPLE_REFUND_NOTIFY is
    		// the path appended before getCallBackUrl.
    		String basePath = request.getScheme() + "://" + request.getHeader("host")+ request.getContextPath() + "/";
    		//处理通知地址
    		String notify_domain = CommonUtils.getNotifyDomain(groupName);
    		
    		if(!"".equals(notify_domain)){
    			basePath=notify_domain;
    		}
    		String notify_url = CommonUtils.getCallBackUrl(basePath + PayConfig.APPLE_REFUND_NOTIFY, groupName);

    		Map<String, String> data = new HashMap<String, String>();
    		data.put("version", "5.0.0"); // 版本号
    		data.put("encoding", PayConfig.getValue(groupName,"unionpay.encoding")); // 字符集编码
    		data.put("signMethod", "01");// 签名方法
    		data.put("txnType", "04");// 交易类型  需要填写04
    		data.put("txnSubType", "00");// 交易子类 需要填写00
    		data.put("bizType", "000201"); // 业务类型    需要填写000201
    		data.put("channelType", "08");// 渠道类型   需要填写08
    		data.put("merId", PayConfig.getValue(groupName,"unionpay.merId"));// 商户号码
    		data.put("accessType", "0");// 接入类型
    		data.put("orderId", param.getOrderId()); // 订单编号
    		data.put("txnTime", param.getTxnTime());// 订单发送时间，格式为YYYYMMDDhhmmss
    		// The refund message differs from consumeUndo only in txnType 04 and the log type.
    		// txnAmt carries the refund amount together with origQryId.
    		data.put("txnAmt", param.getTxnAmt()+"");// 交易金额（退款总金额）  单位为分
    		data.put("currencyCode", "156");// 交易币种（156 人民币）
    		data.put("reqReserved", param.getReqReserved());// 请求方保留域

    		data.put("backUrl", notify_url);// 后台通知地址
    		data.put("origQryId", origQryId); // 原消费的queryId

    		// 签名
    		Map<String, String> reqData = SDKUtil.sign(data,PayConfig.getValue(groupName,"unionpay.encoding"),groupName);
    		
    		// Refund and consume-undo both go to the group's backTransUrl. The tn request uses
    		// appTransUrl and the order query uses singleQueryUrl.
    		String url = PayConfig.getValue(groupName,"unionpay.backTransUrl");
    		
    		SocketLogger.log(LogPayType.union_applepay_refund, param.getOrderId(), null, "2", JsonUtils.toJson(reqData), "退款请求签名后", ip, method, rurl, client_ip,log);
    		// 发送报文到银联
    		Map<String, String> rspData = post(reqData, url, PayConfig.getValue(groupName,"unionpay.encoding"));
    		SocketLogger.log(LogPayType.union_applepay_refund, param.getOrderId(), null, "1", JsonUtils.toJson(rspData),"退款请求应答", ip, method, rurl, client_ip,log);
    		// Outcome handling mirrors consumeUndo: an empty reply or a failed signature sets only
    		// errorMsg, and a verified reply always fills origRespCode and queryId.
    		if (!rspData.isEmpty()) {
    			if (SDKUtil.validate(rspData, PayConfig.getValue(groupName,"unionpay.encoding"),groupName)) {
    				SocketLogger.debugInfo("验证签名成功");
    				// As in consumeUndo, refund decides on respCode of the response, and the
    				// value is stored through setOrigRespCode.
    				String respCode = rspData.get("respCode");
    				if ("00".equals(respCode)) {
    					//交易已成功
    					result.setOrigRespCode(respCode);
						result.setQueryId(rspData.get("queryId"));
    				} else if ("03".equals(respCode) ||
    						"04".equals(respCode) ||
    						"05".equals(respCode)) {
    					//后续需发起交易状态查询交易确定交易状态
    					result.setOrigRespCode(respCode);
						result.setQueryId(rspData.get("queryId"));
    				} else {
    					//其他应答码为失败请排查原因或做失败处理
    					result.setOrigRespCode(respCode);
						result.setQueryId(rspData.get("queryId"));
						// Among verified replies only this branch sets errorMsg. A null errorMsg
						// with respCode 03, 04 or 05 therefore means the refund state is still
						// open.
						result.setErrorMsg("服务器应答失败");
    					SocketLogger.debugInfo("服务器应答失败");
    				}
    			} else {
    				result.setErrorMsg("验证签名失败");
    				SocketLogger.debugInfo("验证签名失败");
    			}
    		} else {
    			result.setErrorMsg("未获取到返回报文或返回http状态码非200");
    			SocketLogger.debugInfo("未获取到返回报文或返回http状态码非200");
    		}
    		SocketLogger.log(LogPayType.union_applepay_refund, param.getOrderId(), null, "1", result.toString(), "返回调用应用", ip, method, rurl, client_ip,log);
    		SocketLogger.debugInfo("返回调用应用"+result.toString());
    		return result;
		} finally {
			// These release steps run whether the refund succeeded, failed or threw.
			if(null!=param && null!=param.getLog()){
				param.getLog().close();
			}
			synchronized (Lock.class) {
				Lock.count--;
			}
		}
    }



    /**
     * apple pay 退款通知接收
     * @param req  request
     * @param groupName  商户分组,未分组传null或字符串空
     * @param log  日志client,如果没有传null
     *
     * @return
     */
    public static  Map<String, String> refundCallBack(HttpServletRequest req,String groupName,LogClient log) throws PayException{

    	SocketLogger.debugInfo("applePay退款后台通知开始");
    	String url = req.getRequestURL().toString();
    	String method=req.getMethod();
    	String fullip= IpUtils.getFullIp(req);
    	String ip=IpUtils.getIp(req);
    	Map<String,String> map = new HashMap<String, String>();
    	// This follows the same decode-then-verify sequence as consumeUndoCallBack, logged under
    	// the refund log type and with no price check.
    	IpChecker.ipBlackCheck(ip, log);
        Map<String, String> reqParam=null;
        String  encoding = "UTF-8";
        try {
        	req.setCharacterEncoding("ISO-8859-1");
            encoding =  req.getParameter("encoding");  
            reqParam=CommonUtils.getRequestParamsMap(req);
		} catch (Exception e) {
			SocketLogger.debugInfo("request 参数设置异常");
			e.printStackTrace();
			map.put("result", "false");
			map.put("return_msg", "request 参数设置异常");
    		return map;
		}    
        SocketLogger.log(LogPayType.union_applepay_refund, reqParam.get("orderId"), reqParam.get("queryId"), "1", JsonUtils.toJson(reqParam), "收到异步通知请求",fullip, method, url,"",log);
        Map<String,String> valideData = null;
    	if(null!=reqParam && !reqParam.isEmpty()){
            Iterator<Entry<String, String>> it = reqParam.entrySet().iterator();
            valideData=new HashMap<String, String>();
            while (it.hasNext()) {
                Entry<String, String> e = it.next();
                String key = e.getKey();
                String value = e.getValue();
                try {
					value = new String(value.getBytes("ISO-8859-1"), encoding);
				} catch (Exception e1) {
					SocketLogger.debugInfo("参数："+key+" 转码错误："+value);	
				}
                valideData.put(key, value);
            }
    		//重要！验证签名前不要修改reqParam中的键值对的内容，否则会验签不过
            if (!SDKUtil.validate(valideData, encoding,groupName)) {
                SocketLogger.debugInfo("验证签名结果[失败].");
                valideData.put("result", "false");
                valideData.put("errorMsg", "验签失败");
            }else{
            	SocketLogger.debugInfo("验证签名结果[成功].");
				String respCode = valideData.get("respCode");
				if(!"00".equals(respCode) && !"A6".equals(respCode)){
					valideData.put("result", "false");
					valideData.put("errorMsg", "返回码非00或A6");
				}else{
					valideData.put("result", "true");
				}
            }
            SocketLogger.log(LogPayType.union_applepay_refund, valideData.get("orderId"), valideData.get("queryId"), "1", JsonUtils.toJson(valideData), "通知处理结束",fullip, method, url,"",log);
            SocketLogger.debugInfo("applePay退款后台通知结束");
            return valideData;
    	}else{
    		SocketLogger.debugInfo("通知结果为空");
    	}
		return null;
    }

    /**
     * apple pay 订单查询
     * @param orderId   订单号
     * @param txnTime   交易时间，yyyyMMddHHmmss
     * @param groupName --商户分组
     * @return
     * @throws PayException 
     */
	public static Map<String, String> tradeQuery(String orderId,String txnTime,String groupName) throws PayException {
    	// The query has no caller LogClient, so it creates one and closes it in finally. It does
    	// not change Lock.count.
    	LogClient log = new LogClient();
    	try {
    		SocketLogger.debugInfo("applepay 订单查询开始，参数："+orderId+","+txnTime+","+groupName);
    		// encoding is read once and used for the field value, the signature, the HTTP send and
    		// the reply verification.
    		String encoding = PayConfig.getValue(groupName,"unionpay.encoding");
    		Map<String, String> data = new HashMap<String, String>();
    		data.put("version", "5.0.0");              //版本号全渠道默认值
    		data.put("encoding", encoding);            //字符集编码
    		data.put("signMethod", "01");              //签名方法
    		data.put("txnType", "00");                 //交易类型 00-默认
    		data.put("txnSubType", "00");              //交易子类型  默认00
    		data.put("bizType", "000201");             //业务类型
    		/***商户接入参数***/
    		data.put("merId", PayConfig.getValue(groupName,"unionpay.merId"));//商户号码
    		data.put("accessType", "0");               //接入类型，商户接入固定填0，不需修改

    		data.put("orderId", orderId);       //被查询交易的订单号
    		data.put("txnTime", txnTime);     //被查询交易的订单发送时间

    		Map<String, String> reqData = SDKUtil.sign(data,encoding,groupName);
    		SocketLogger.debugInfo("applepay 订单查询: 签名后参数："+JsonUtils.toJson(reqData));
    		// The request and result logs pass empty strings for IP, method and URL because no
    		// HttpServletRequest is involved.
    		SocketLogger.log(LogPayType.union_applepay, orderId, "", "1",JsonUtils.toJson(reqData), "订单查询请求", "", "", "", "",log);
    		String url = PayConfig.getValue(groupName,"unionpay.singleQueryUrl");//交易请求url从配置文件读取

    		// post returns a mutable HashMap, possibly empty, so result and errorMsg can be
    		// written into it on every branch below.
    		Map<String, String> rspData = post(reqData, url,encoding);
    		
        	SocketLogger.debugInfo("applepay 订单查询 返回结果："+JsonUtils.toJson(rspData));
			if (!rspData.isEmpty()) {
				if (SDKUtil.validate(rspData, encoding,groupName)) {
					SocketLogger.debugInfo("验证签名成功");
					//查询返回码
					if("00".equals(rspData.get("respCode"))){ //如果查询交易成功
						//处理被查询交易的应答码逻辑
		    			String origRespCode = rspData.get("origRespCode");
		    			// There are two levels: respCode says whether the query itself worked, and
		    			// origRespCode gives the state of the queried payment. For example,
		    			// respCode 00 with origRespCode 00 gives result=true, respCode 00 with
		    			// origRespCode 04 gives result=false with the pending message, and
		    			// respCode 34 gives the not-found message.
		    			if("00".equals(origRespCode)){
		    				//交易成功
		    				rspData.put("result", "true");
		    			}else if ("03".equals(origRespCode) ||
		    					"04".equals(origRespCode) ||
		    					"05".equals(origRespCode)) {
		    				//后续需发起交易状态查询交易确定交易状态
		    				rspData.put("result", "false");
		    				rspData.put("errorMsg", "订单处理中或交易状态未明，需稍后发起交易状态查询交易");
		    			}else{
		    				//其他应答码为交易失败
		    				rspData.put("result", "false");
		    				rspData.put("errorMsg", "交易失败");
		    			}
					}else if("34".equals(rspData.get("respCode"))){
						rspData.put("result", "false");
						rspData.put("errorMsg", "订单不存在");
					}else{//查询交易本身失败，或者未查到原交易，检查查询交易报文要素	
						// Any other respCode, including a missing one, is treated as a failed
						// query.
						rspData.put("result", "false");
						rspData.put("errorMsg", "查询失败");
					}

				}else{					
					SocketLogger.debugInfo("验证签名失败");
					rspData.put("result", "false");
					rspData.put("errorMsg", "验证签名失败");
				}
			}else{
				//未返回正确的http状态
				SocketLogger.debugInfo("未获取到返回报文或返回http状态码非200");
				// An empty reply still gets result=false and an errorMsg. Every normal return of
				// this method is therefore a non-null map carrying a result key.
				rspData.put("result", "false");
				rspData.put("errorMsg", "未获取到返回报文或返回http状态码非200");
			}
			SocketLogger.log(LogPayType.union_applepay, orderId, "", "1",JsonUtils.toJson(rspData), "订单查询结果", "", "", "", "",log);
			return rspData;
		} finally {
			// log is never null here because it is created before the try. It is closed even when
			// signing or a PayConfig lookup throws.
			if(null!=log){
				log.close();
			}
		}
    }


    /**
     * POST方式请求交易
     *
     * @param reqData  请求域
     * @param reqUrl   请求url
     * @param encoding 编码方式
     * @return
     */
    public static Map<String, String> post(Map<String, String> reqData,
            String reqUrl, String encoding) {

        // Failures are reported as an empty map rather than null or an exception, and every
        // caller's isEmpty check relies on that.
        Map<String, String> rspData = new HashMap<String, String>();
        SocketLogger.debugInfo("请求银联地址:" + reqUrl);
        // A new HttpClient is built for each call, with both constructor limits set to 30 * 1000.
        HttpClient hc = new HttpClient(reqUrl, 30 * 1000, 30 * 1000);
        try {
            int status = hc.send(reqData, encoding);
            if (200 == status) {
                String resultString = hc.getResult();
                // A 200 reply with a null or empty body also yields an empty map. A non-empty body
                // is parsed by SDKUtil.convertResultStringToMap into key-value pairs.
                if (null != resultString && !"".equals(resultString)) {
                	rspData.putAll(SDKUtil.convertResultStringToMap(resultString));
                }
            } else {
                SocketLogger.debugInfo("返回http状态码["+ status + "]，请检查请求报文或者请求地址是否正确");
            }
        } catch (Exception e) {
        	// Any exception from send, getResult or parsing is printed and not rethrown, so a
        	// timeout reaches callers only as an empty map.
        	e.printStackTrace();
        }
        return rspData;
    }
}
