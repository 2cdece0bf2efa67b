/*
 * Builds outgoing Alipay requests for PC, WAP, refund and app payments. It also processes the
 * callbacks Alipay sends back, and queries a single trade. buildRequest picks one private builder
 * by PayType. Each builder logs the request, fills in callback URLs, validates the parameters,
 * maps them onto a gateway parameter map and hands that map to AlipaySubmit. The payment builders
 * record the order amount with SocketLogger.logOrderPrice. The matching callback handlers later
 * compare the callback's total_fee against that record with checkOrderPrice, so a payment request
 * must be built before its callback can pass the amount check. Callback handlers return the
 * parameter map with a "result" entry of "true" or "false" for the caller to act on.
 */
package cn.melneria.payment.alipay;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.alipay.util.AlipayNotify;
import cn.melneria.payment.alipay.util.AlipaySubmit;
import cn.melneria.payment.entity.AlipayParams;
import cn.melneria.payment.entity.Lock;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.filter.AlipayFilter;
import cn.melneria.payment.log.IpChecker;
import cn.melneria.payment.log.LogClient;
import cn.melneria.payment.log.LogPayType;
import cn.melneria.payment.log.SocketLogger;
import cn.melneria.payment.util.CommonUtils;
import cn.melneria.payment.util.IpUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支付宝工具类
 */
public class AlipayUtil {

	/**支付宝接口地址*/
	private static final String GATE_WAY ="https://mapi.alipay.com/gateway.do?";
	
	/**
	 * Used only by singleTradeQuery to log a query that has neither trade number.
	 */
	private static final Logger logger = LoggerFactory.getLogger(AlipayUtil.class);
	
	/**
	 * 支付宝支付请求调用方法入口(PC、wap、refund、app)
	 * @param reqParams		支付宝请求参数
	 * @param request		HttpServletRequest
	 * @param type			支付类型(PC、wap、refund、app)
	 * @return
	 * @throws PayException 
	 */
	public static String buildRequest(AlipayParams reqParams,PayType type,HttpServletRequest request) throws PayException{
		// The null check throws before the try block, so on this path neither the log is closed
		// nor Lock.count is decremented.
		if(null==reqParams){
			throw new PayException(1000,"参数错误：传入params为空");
		}
		// The finally block runs whether the chosen builder returns, throws PayException, or fails
		// with a runtime error, including the one a null type raises in the switch.
		try{								
			switch (type) {
				case pc:			//支付宝PC端支付
					return buildRequest_pc(reqParams,request);
				case wap:			//支付宝wap端支付
					return buildRequest_wap(reqParams,request);
				case refund:		//支付宝退款接口
					return buildRequest_refund(reqParams,request);
				case app:			//支付宝手机app支付
					return buildRequest_app(reqParams,request);    	
				// Any PayType constant not listed here gets an empty string rather than an
				// exception.
				default:
					return "";
			}	
		}finally{
			// Closes the LogClient carried by reqParams after the builder has written its last
			// entry, so the builders must not close it themselves.
			if(null!=reqParams&&null!=reqParams.getLog()){
				reqParams.getLog().close();
			}
			
			// Lock.count is shared static state, so each decrement is done under the Lock class
			// monitor to keep concurrent requests from losing updates.
			synchronized(Lock.class){
				Lock.count--;
			}
		
		}
	}
	
	/**
	 * 请求支付宝PC端支付
	 * @param reqParams
	 * @param request
	 * @return
	 * @throws PayException
	 */
	private static String buildRequest_pc(AlipayParams reqParams,HttpServletRequest request) throws PayException{
		// 获取交易来源地址
		String url = request.getRequestURL().toString();
		// Method, URL and both IP forms are gathered once and repeated in every log entry of this
		// request. Code "1" marks the received request, "2" a validation failure and "0" the
		// generated page.
		String method = request.getMethod();
		String ip = IpUtils.getFullIp(request);		// 访问ip(nginx代理的真实地址)
		String client_ip = IpUtils.getIp(request);  // 客户端ip(tcp/ip)
		String groupName = reqParams.getGroupName();		// 项目名称
		LogClient log = reqParams.getLog();
		
		// 日志
		SocketLogger.log(LogPayType.alipay_pc, reqParams.getOut_trade_no(), null, "1", reqParams.toString(),
				"收到请求", ip, method, url, client_ip, log);
		
		// 是否同步、异步连接
		String notify_domain = CommonUtils.getNotifyDomain(groupName);
		if("".equals(notify_domain)){
			notify_domain = request.getScheme() + "://" + request.getHeader("host") + request.getContextPath() + "/";
		}
		String return_url = notify_domain + PayConfig.AP_PC_RETURN; // 同步链接地址
		String notify_url = notify_domain + PayConfig.AP_PC_NOTIFY; // 异步链接地址
		// The callback URLs are written back into reqParams before validation, so the filter and
		// the parameter map below see the final values rather than whatever the caller supplied.
		reqParams.setNotify_url(CommonUtils.getCallBackUrl(notify_url, groupName));
		reqParams.setReturn_url(CommonUtils.getCallBackUrl(return_url, groupName));		
		
		//扫码支付标记
		if(null != reqParams.getQr_pay_mode() && reqParams.getQr_pay_mode().matches("0|1|3")){
			// The marker travels in extra_common_param and comes back in the callback, where
			// callBackResultForPc strips it and sets isQrPay. A null value travels as "".
			reqParams.setExtra_common_param((null==reqParams.getExtra_common_param()?"":reqParams.getExtra_common_param())+"$qrPay$");
		}		
		
		// Validation runs after the qrPay marker has been appended, so the filter checks
		// extra_common_param with the marker included. A non-empty message means failure.
		AlipayFilter filter = new AlipayFilter();
        String errorMsg = filter.checkParamsForPcRequest(reqParams);

		//调用filter校验失败
		if (!"".equals(errorMsg)) {
			// A validation failure is logged with code "2" and rethrown as error 1000. No order
			// amount is recorded, so a later callback for this order has nothing to compare
			// against.
			SocketLogger.log(LogPayType.alipay_pc, reqParams.getOut_trade_no(), "", "2", "", errorMsg,
					ip, method, url, client_ip, log);
			throw new PayException(1000,"参数错误："+errorMsg);
		}
		
		//设置支付方参数
		Map<String, String> sParaTemp = new HashMap<String, String>();
		// Merchant identity and charset come from per-group configuration under groupName. The
		// remaining entries are copied from reqParams, null values included.
		sParaTemp.put("service", "create_direct_pay_by_user");
		sParaTemp.put("partner", PayConfig.getValue(groupName,"alipay.partner"));
		sParaTemp.put("_input_charset", PayConfig.getValue(groupName,"alipay.pc.input_charset"));
		sParaTemp.put("payment_type", PayConfig.getValue(groupName,"alipay.payment_type"));
		sParaTemp.put("seller_email", PayConfig.getValue(groupName,"alipay.seller_email"));
		sParaTemp.put("notify_url", reqParams.getNotify_url());
		sParaTemp.put("return_url", reqParams.getReturn_url());
		sParaTemp.put("out_trade_no", reqParams.getOut_trade_no());
		sParaTemp.put("subject", reqParams.getSubject());
		sParaTemp.put("total_fee", reqParams.getTotal_fee());
		sParaTemp.put("body", reqParams.getBody());
		sParaTemp.put("show_url", reqParams.getShow_url());
		sParaTemp.put("it_b_pay", reqParams.getIt_b_pay());
		sParaTemp.put("qr_pay_mode", reqParams.getQr_pay_mode());
		sParaTemp.put("extra_common_param", reqParams.getExtra_common_param());
		
		//建立请求
		String returnHtml = AlipaySubmit.buildRequest(GATE_WAY, sParaTemp, "get", "确认",PayType.pc,groupName);
		// 记录交易总金额
		SocketLogger.logOrderPrice(groupName, reqParams.getOut_trade_no(), reqParams.getTotal_fee(),log);
		
		// The order amount is recorded before this log entry, so the callback's price check can
		// succeed even if this final logging step fails.
		SocketLogger.log(LogPayType.alipay_pc, reqParams.getOut_trade_no(), null, "0", returnHtml,
			"生成请求页面", ip, method, url, client_ip, log);
		
		return returnHtml;
	}
	
	/**
	 * 请求支付宝退款接口
	 * @param reqParams
	 * @param request
	 * @return
	 * @throws PayException
	 */
	private static String buildRequest_refund(AlipayParams reqParams,HttpServletRequest request) throws PayException{
		// 获取交易来源地址
		String url = request.getRequestURL().toString();
		String method = request.getMethod();
		String ip = IpUtils.getFullIp(request);		// 访问ip(nginx代理的真实地址)
		String client_ip = IpUtils.getIp(request);  // 客户端ip(tcp/ip)
		String groupName = reqParams.getGroupName();		// 项目名称
		LogClient log = reqParams.getLog();
		
		// 日志
		SocketLogger.log(LogPayType.alipay_refund, reqParams.getBatch_no(), null, "1", reqParams.toString(),
				"收到请求", ip, method, url, client_ip, log);
		
		// 获取异步URL
		String notify_domain = CommonUtils.getNotifyDomain(groupName);
		// Same domain fallback as the PC builder. Only a notify URL is set, because the refund
		// flow here has no return page.
		if("".equals(notify_domain)){
			notify_domain = request.getScheme() + "://" + request.getHeader("host") + request.getContextPath() + "/";
		}
		String notify_url = notify_domain + PayConfig.AP_REFUND_NOTIFY; // 异步链接地址
		reqParams.setNotify_url(CommonUtils.getCallBackUrl(notify_url, groupName));
		
		//参数校验
		AlipayFilter filter = new AlipayFilter();
        String errorMsg = filter.checkParamsForRefund(reqParams);
        
        //调用filter校验失败
		if (!"".equals(errorMsg)) {
			// Refund logs are keyed by batch_no rather than out_trade_no, since a refund request
			// carries a batch, not a single order.
			SocketLogger.log(LogPayType.alipay_refund, reqParams.getBatch_no(), null, "2", "", errorMsg,
					ip, method, url, client_ip, log);			
			throw new PayException(1000,"参数错误："+errorMsg);
		}
        
        Map<String, String> sParaTemp = new HashMap<String, String>();
        // The refund_with_pwd flag selects between the two refund services. All other parameters
        // are the same for both.
        if (reqParams.isRefund_with_pwd()) {
			sParaTemp.put("service", "refund_fastpay_by_platform_pwd");
		}else {
			sParaTemp.put("service", "refund_fastpay_by_platform_nopwd");
		}
        
		sParaTemp.put("partner", PayConfig.getValue(groupName,"alipay.partner"));
		sParaTemp.put("_input_charset", PayConfig.getValue(groupName,"alipay.refund.input_charset"));
		sParaTemp.put("seller_email", PayConfig.getValue(groupName,"alipay.seller_email"));
		sParaTemp.put("notify_url", reqParams.getNotify_url());
		sParaTemp.put("refund_date", reqParams.getRefund_date());
		sParaTemp.put("batch_no", reqParams.getBatch_no());
		sParaTemp.put("batch_num", reqParams.getBatch_num());
		sParaTemp.put("detail_data", reqParams.getDetail_data());
		
		// Refunds are submitted with "post" while the payment builders use "get". No amount is
		// recorded for refunds, and callBackResultForRefund does no price check.
		String returnHtml = AlipaySubmit.buildRequest(GATE_WAY, sParaTemp, "post", "确认",PayType.refund,groupName);

		SocketLogger.log(LogPayType.alipay_refund, reqParams.getBatch_no(), null, "0", returnHtml,
				"生成请求页面", ip, method, url, client_ip, log);
		
		return returnHtml;
	}
	
	/**
	 * 请求支付宝WAP端支付
	 * @param reqParams
	 * @param request
	 * @return
	 * @throws PayException
	 */
	private static String buildRequest_wap(AlipayParams reqParams,HttpServletRequest request) throws PayException{
		// 获取交易来源地址
		String url = request.getRequestURL().toString();
		String method = request.getMethod();
		String ip = IpUtils.getFullIp(request);		// 访问ip(nginx代理的真实地址)
		String client_ip = IpUtils.getIp(request);  // 客户端ip(tcp/ip)
		String groupName = reqParams.getGroupName();		// 项目名称
		LogClient log = reqParams.getLog();
		
		// 日志
		SocketLogger.log(LogPayType.alipay_wap, reqParams.getOut_trade_no(), null, "1", reqParams.toString(),
				"收到请求", ip, method, url, client_ip, log);
		
		// 是否同步、异步连接
		String notify_domain = CommonUtils.getNotifyDomain(groupName);
		// Same fallback to the request's own base URL when no notify domain is configured for the
		// group.
		if("".equals(notify_domain)){
			notify_domain = request.getScheme() + "://" + request.getHeader("host") + request.getContextPath() + "/";
		}
		String return_url = notify_domain + PayConfig.AP_WAP_RETURN; // 同步链接地址
		String notify_url = notify_domain + PayConfig.AP_WAP_NOTIFY; // 异步链接地址
		reqParams.setReturn_url(CommonUtils.getCallBackUrl(return_url, groupName));
		reqParams.setNotify_url(CommonUtils.getCallBackUrl(notify_url, groupName));
				
		AlipayFilter filter = new AlipayFilter();
        // WAP requests are validated with the same checkParamsForPcRequest rule set as PC
        // requests. Unlike PC, no qrPay marker or extra_common_param is added.
        String errorMsg = filter.checkParamsForPcRequest(reqParams);
        
        //调用filter校验失败
		if (!"".equals(errorMsg)) {
			SocketLogger.log(LogPayType.alipay_wap, reqParams.getOut_trade_no(), null, "2", "", errorMsg,
					ip, method, url, client_ip, log);
			throw new PayException(1000,"参数错误："+errorMsg);
		}
        
        //设置支付方参数
        Map<String, String> sParaTemp = new HashMap<String, String>();
        sParaTemp.put("service", "alipay.wap.create.direct.pay.by.user");
        sParaTemp.put("partner", PayConfig.getValue(groupName,"alipay.partner"));
        sParaTemp.put("_input_charset", PayConfig.getValue(groupName,"alipay.wap.input_charset"));
        sParaTemp.put("payment_type", PayConfig.getValue(groupName,"alipay.payment_type"));
        // WAP sends seller_id from the alipay.seller_id setting, where PC sends seller_email
        // instead.
        sParaTemp.put("seller_id", PayConfig.getValue(groupName,"alipay.seller_id"));
        sParaTemp.put("notify_url", reqParams.getNotify_url());
        sParaTemp.put("return_url", reqParams.getReturn_url());
        sParaTemp.put("out_trade_no", reqParams.getOut_trade_no());
        sParaTemp.put("subject", reqParams.getSubject());
        sParaTemp.put("total_fee", reqParams.getTotal_fee());
        sParaTemp.put("body", reqParams.getBody());
        sParaTemp.put("show_url", reqParams.getShow_url());
        sParaTemp.put("it_b_pay", reqParams.getIt_b_pay());
        
        String returnHtml = AlipaySubmit.buildRequest(GATE_WAY, sParaTemp, "get", "确认",PayType.wap,groupName);
        
        // Records the total_fee that callBackResultForWap later checks for the same out_trade_no
        // and groupName.
        SocketLogger.logOrderPrice(groupName, reqParams.getOut_trade_no(), reqParams.getTotal_fee(),log);
       
        SocketLogger.log(LogPayType.alipay_wap, reqParams.getOut_trade_no(), null, "0", returnHtml,
        		"生成请求页面", ip, method, url, client_ip, log);
        
        return returnHtml;
	}
	
	/**
     * 处理支付宝PC端支付返回的结果
     * @param request
     * @param type
     * @return
	 * @throws PayException 
     */
    public static Map<String, String> callBackResultForPc(HttpServletRequest request,String type,String groupName,LogClient log) throws PayException{
    	// 获取交易来源地址
    	String url = request.getRequestURL().toString();
    	String method = request.getMethod();
    	String fullip = IpUtils.getFullIp(request);		// 访问ip(nginx代理的真实地址)
    	// client_ip holds the TCP address only when type is "return". For "notify" or any other
    	// value it is empty, and that value is what gets passed to the signature check and the log
    	// entries.
    	String ip = IpUtils.getIp(request);  			// 客户端ip(tcp/ip)
    	// return无法获取到用户IP，设置为空
    	String client_ip = type.equals("return") ? ip : "";
    	
    	// 解析参数对
    	Map<String, String> params = new HashMap<String, String>();
    	
    	// 当类型为通知的时候,IP封禁控制
    	if ("notify".equals(type)) {
    		// 判断成功响应次数是否已达到最高次数，已达到则返回false(阻止剁手行为)
    		IpChecker.ipBlackCheck(ip, log);
    	}
    	
    	// 获取请求参数并封装
    	params = CommonUtils.getRequestParamsMap(request);
    	
    	// By now the notify-only IP blacklist check has run and params holds every request
    	// parameter. Order and trade numbers are read from the raw request for logging.
    	SocketLogger.log(LogPayType.alipay_pc, request.getParameter("out_trade_no"), request.getParameter("trade_no"), "1", params,
    			type + "收到请求", fullip, method, url, client_ip, log);
        
    	//商户订单号
    	String out_trade_no = params.get("out_trade_no");
    	//支付宝交易号
        String trade_no = params.get("trade_no");
    	//交易状态
    	String trade_status = params.get("trade_status");
    	
		//撤销、防止钓鱼网站采用重定向跳转去重定向支付宝地址
    	if(null==params.get("out_trade_no")||"".equals(params.get("out_trade_no"))){
    		// A callback without out_trade_no returns at once with result "false" and an errorMsg.
    		// It skips signature verification, the price check, the IP success/failure record and
    		// the qrPay handling.
    		SocketLogger.log(LogPayType.alipay_pc, request.getParameter("out_trade_no"), request.getParameter("trade_no"), "2", "",
        			"非即时到帐接口通知", fullip, method, url, client_ip, log);
    		params.put("result", "false");
			params.put("errorMsg", "非即时到帐接口通知");
			return params;
        }
    	
    	//计算得出通知验证结果
		boolean verify_result = AlipayNotify.verify(params,PayType.pc,client_ip,groupName, log);

    	// result becomes "true" only when three things hold: the signature verifies, trade_status
    	// is TRADE_FINISHED or TRADE_SUCCESS, and the price check below does not throw. For
    	// example, a verified WAIT_BUYER_PAY callback stays "false".
    	String result = "false";
    	if(verify_result){//验证成功
    		SocketLogger.log(LogPayType.alipay_pc, out_trade_no, trade_no, type + "验签通过:trade_status=" + trade_status, client_ip, log);
    		//判断交易是否成功
    		//交易状态WAIT_BUYER_PAY（表示等待买家付款）、TRADE_CLOSED（表示在指定时间段内未支付时关闭的交易）、TRADE_SUCCESS（表示交易成功，且可对该交易做操作，如：多级分润、退款等）、TRADE_FINISHED（表示交易成功且结束，即不可再做任何操作）
    		if(trade_status.equals("TRADE_FINISHED") || trade_status.equals("TRADE_SUCCESS")){
    			result = "true";
    		}                
        } else {//验证失败  
        	SocketLogger.log(LogPayType.alipay_pc, out_trade_no, trade_no, type + "验签不通过:verify_result=" + verify_result, client_ip, log);
        	result = "false";           		
        }
    	
    	// The price check runs even when the signature failed. A mismatch forces "false" and adds
    	// its message as errorMsg, while a prior verification failure leaves errorMsg unset.
    	try{
    		//比对地址栏上订单金额与实际订单金额是否一致
    		SocketLogger.checkOrderPrice(groupName, out_trade_no, params.get("total_fee"), log);
    	}catch(PayException ex){
    		result = "false";
    		params.put("errorMsg", ex.getMsg());
    	}
    	
    	// IP封禁控制
    	if ("notify".equals(type)) {
    		// 异步验签成功或者失败记录进IP成功失败队列，以方便IP封禁控制
    		IpChecker.saveAfterSign(ip, "true".equals(result)?"1":"0", log);
    	}
    	
        // "result" is added to the same map that holds the callback parameters, overwriting any
        // incoming parameter of that name.
        params.put("result", result); // 结果处理在外层，只需要返回结果   
        
        //判断传入的extra_common_param参数，是否为扫码支付
        String extra_common_param = params.get("extra_common_param")==null?"":params.get("extra_common_param");
        // Handles the marker added in buildRequest_pc. For example, extra_common_param
        // "abc$qrPay$" becomes "abc" and isQrPay is set to "true". Without the marker, isQrPay is
        // absent rather than "false".
        if(extra_common_param.indexOf("$qrPay$")>=0){
        	params.put("isQrPay", "true");
        	params.put("extra_common_param", params.get("extra_common_param").replace("$qrPay$", ""));
        }
        
        // Logs the final map, including result, errorMsg and isQrPay, with code "0".
        SocketLogger.log(LogPayType.alipay_pc, request.getParameter("out_trade_no"), request.getParameter("trade_no"), "0", params,
    			type + "返回通知页面", fullip, method, url, client_ip, log);
    	return params;
    }
    
    /**
     * 处理支付宝WAP端支付返回的结果
     * @param request
     * @param type
     * @param groupName
     * @return
     * @throws Exception
     */
    public static Map<String, String> callBackResultForWap(HttpServletRequest request,String type,String groupName,LogClient log) throws Exception{
    	// 获取交易来源地址
    	String url = request.getRequestURL().toString();
    	String method = request.getMethod();
    	String fullip = IpUtils.getFullIp(request);		// 访问ip(nginx代理的真实地址)
    	String ip = IpUtils.getIp(request);  			// 客户端ip(tcp/ip)
    	// return无法获取到用户IP，设置为空
    	String client_ip = type.equals("return") ? ip : "";
    	
    	// 解析参数对
    	Map<String, String> params = new HashMap<String, String>();
    	
    	// 当类型为通知的时候,IP封禁控制
    	if ("notify".equals(type)) {
    		// 判断成功响应次数是否已达到最高次数，已达到则返回false(阻止剁手行为)
    		IpChecker.ipBlackCheck(ip, log);
    	}
    	
    	// 获取请求参数并封装
    	params = CommonUtils.getRequestParamsMap(request);
    	
    	SocketLogger.log(LogPayType.alipay_wap, request.getParameter("out_trade_no"), request.getParameter("trade_no"), "1", params,
    			type + "收到请求", fullip, method, url, client_ip, log);
        
    	//商户订单号
    	String out_trade_no = params.get("out_trade_no");
    	//支付宝交易号
        String trade_no = params.get("trade_no");
    	//交易状态
    	String trade_status = params.get("trade_status");
    	
    	//计算得出通知验证结果
		boolean verify_result = AlipayNotify.verify(params,PayType.wap,client_ip,groupName, log);

    	// Same decision as the PC handler, except that a missing out_trade_no does not return
    	// early here. It goes through verification and the price check like any other callback.
    	String result = "false";
    	if(verify_result){//验证成功		
    		SocketLogger.log(LogPayType.alipay_wap, out_trade_no, trade_no, type + "验签通过:trade_status=" + trade_status, client_ip, log);
    		//判断交易是否成功
    		//交易状态WAIT_BUYER_PAY（表示等待买家付款）、TRADE_CLOSED（表示在指定时间段内未支付时关闭的交易）、TRADE_SUCCESS（表示交易成功，且可对该交易做操作，如：多级分润、退款等）、TRADE_FINISHED（表示交易成功且结束，即不可再做任何操作）
    		if(trade_status.equals("TRADE_FINISHED") || trade_status.equals("TRADE_SUCCESS")){
    			result = "true";
    		}                  		
        } else {//验证失败 
        	SocketLogger.log(LogPayType.alipay_wap, out_trade_no, trade_no, type + "验签不通过:verify_result=" + verify_result, client_ip, log);
        	result = "false";           		
        }
    	
    	// A failed comparison against the amount recorded by buildRequest_wap forces result
    	// "false" and sets errorMsg from the exception.
    	try{
    		//比对地址栏上订单金额与实际订单金额是否一致
    		SocketLogger.checkOrderPrice(groupName, out_trade_no, params.get("total_fee"), log);
    	}catch(PayException ex){
        	result = "false";
        	params.put("errorMsg", ex.getMsg());
        }
    	
    	// IP封禁控制
    	if ("notify".equals(type)) {
    		// 异步验签成功或者失败记录进IP成功失败队列，以方便IP封禁控制
    		IpChecker.saveAfterSign(ip, "true".equals(result)?"1":"0", log);
    	}
    	
        // Notify callbacks have already had their outcome recorded by IpChecker.saveAfterSign
        // before this point. Return callbacks are never recorded.
        params.put("result", result); // 结果处理在外层，只需要返回结果     
        
        SocketLogger.log(LogPayType.alipay_wap, request.getParameter("out_trade_no"), request.getParameter("trade_no"), "0", params,
    			type + "返回通知页面", fullip, method, url, client_ip, log);
    	return params;
    }
    
    
    /**
     * 处理支付宝退款接口返回的结果
     * @param request
     * @param groupName
     * @return
     * @throws Exception
     */
    public static Map<String, String> callBackResultForRefund(HttpServletRequest request,String groupName,LogClient log) throws Exception{
    	// 获取交易来源地址
    	String url = request.getRequestURL().toString();
    	String method = request.getMethod();
    	String fullip = IpUtils.getFullIp(request);		// 访问ip(nginx代理的真实地址)
    	String ip = IpUtils.getIp(request);  			// 客户端ip(tcp/ip)
    	
    	// 解析参数对
    	Map<String, String> params = new HashMap<String, String>();
    	
    	// IP封禁控制
		IpChecker.ipBlackCheck(ip, log);
    	
    	// 获取请求参数并封装
    	params = CommonUtils.getRequestParamsMap(request);
    	
    	// Refund callbacks run the IP blacklist check regardless of any type. They log with an
    	// empty client IP but pass the TCP address to the signature check.
    	SocketLogger.log(LogPayType.alipay_refund, request.getParameter("batch_no"), "", "1", params,
    			"收到请求", fullip, method, url, "", log);
        
    	//商户退款批次号 
    	String batch_no = params.get("batch_no");
        
    	//计算得出通知验证结果
		boolean verify_result = AlipayNotify.verify(params,PayType.refund,ip,groupName, log);

    	// The refund result depends only on the signature. There is no trade-status test and no
    	// amount comparison, and the same boolean feeds IpChecker.saveAfterSign as "1" or "0".
    	if(verify_result){//验证成功		
    		SocketLogger.log(LogPayType.alipay_refund, batch_no, null, "验签通过:trade_status=" + verify_result, "", log);
    		params.put("result", "true"); 
        } else {//验证失败 
        	SocketLogger.log(LogPayType.alipay_refund, batch_no, null, "验签不通过:verify_result=" + verify_result, "", log);
        	params.put("result", "false");            		
        }   	
    	
    	// IP封禁控制    	
		// 异步验签成功或者失败记录进IP成功失败队列，以方便IP封禁控制
		IpChecker.saveAfterSign(ip, verify_result?"1":"0", log);
    	
        // Logs the final map keyed by batch_no with code "0".
        SocketLogger.log(LogPayType.alipay_refund, request.getParameter("batch_no"), "", "0", params,
    			"返回通知页面", fullip, method, url, "", log);
    	return params;
    }
    
    //通过支付宝single_trade_query服务查询交易是否支付成功
    public static Map<String, Object> singleTradeQuery(String trade_no,String out_trade_no,String groupName)throws Exception{
    	
    	//必填参数校验
    	if(StringUtils.isBlank(trade_no)&&StringUtils.isBlank(out_trade_no)){
    		// Only when both numbers are blank does the method return null. If just one is blank,
    		// the other is still sent and the blank one goes into the map as given.
    		logger.info("Illegal parameter :trade_no="+trade_no+"out_trade_no="+out_trade_no);
    		return null;
    	}
    	
		//核心参数
		Map<String, String> sParaTemp = new HashMap<String, String>();
		// Uses the PC charset setting and PayType.pc, and calls the AlipaySubmit.buildRequest
		// overload without method and button text. Its map result is returned unchanged.
		sParaTemp.put("service", "single_trade_query");
		sParaTemp.put("partner", PayConfig.getValue(groupName,"alipay.partner"));
		sParaTemp.put("_input_charset", PayConfig.getValue(groupName,"alipay.pc.input_charset"));

		sParaTemp.put("trade_no", trade_no); //支付宝交易凭证号
		sParaTemp.put("out_trade_no", out_trade_no); //外部交易凭证号
		
		//建立请求
		return AlipaySubmit.buildRequest(GATE_WAY, sParaTemp, PayType.pc,groupName);
    }
    
    /**
     * 支付宝APP移动端支付请求
     * @param reqParams
     * @param request
     * @return
     * @throws PayException
     */
    private static String buildRequest_app(AlipayParams reqParams,HttpServletRequest request) throws PayException {
        // 获取交易来源地址
		String url = request.getRequestURL().toString();
		String method = request.getMethod();
		String ip = IpUtils.getFullIp(request);		// 访问ip(nginx代理的真实地址)
		String client_ip = IpUtils.getIp(request);  // 客户端ip(tcp/ip)
		String groupName = reqParams.getGroupName();		// 项目名称
		LogClient log = reqParams.getLog();
		
		// 日志
		SocketLogger.log(LogPayType.alipay_app, reqParams.getOut_trade_no(), null, "1", reqParams.toString(),
			"收到请求", ip, method, url, client_ip, log);
		
		// 是否是异步通知地址
        //获取当前应用路径
        String basePath = request.getScheme() + "://" + request.getHeader("host") + request.getContextPath() + "/";  
        // The base URL is computed first and then replaced by any non-empty configured notify
        // domain. The result matches the fallback used by the other builders.
        String notify_domain = CommonUtils.getNotifyDomain(groupName);
        if(!"".equals(notify_domain)){
        	basePath = notify_domain;
        }
        // The app flow sets only a notify URL. The client SDK receives the signed string and there
        // is no return page.
        String notify_url = basePath + PayConfig.AP_APP_NOTIFY; // 异步链接地址
        reqParams.setNotify_url(CommonUtils.getCallBackUrl(notify_url, groupName));
		
		AlipayFilter filter = new AlipayFilter();
        // App requests use their own validator. On failure it logs code "2" and throws error 1000,
        // as the other builders do.
        String errorMsg = filter.checkParamsForAppRequest(reqParams);
        if (!"".equals(errorMsg)) {
           	 SocketLogger.log(LogPayType.alipay_app, reqParams.getOut_trade_no(), null, "2", "", errorMsg,
        				ip, method, url, client_ip, log);
             throw new PayException(1000, "参数错误：" + errorMsg);
        }

        Map<String, String> sParaTemp = new HashMap<String, String>();
        sParaTemp.put("service", "mobile.securitypay.pay");
        sParaTemp.put("partner", PayConfig.getValue(groupName,"alipay.partner"));
        sParaTemp.put("_input_charset", PayConfig.getValue(groupName,"alipay.app.input_charset"));
        sParaTemp.put("notify_url", reqParams.getNotify_url());
        sParaTemp.put("out_trade_no", reqParams.getOut_trade_no());
        sParaTemp.put("subject", reqParams.getSubject());
        sParaTemp.put("payment_type", PayConfig.getValue(groupName,"alipay.payment_type"));
        // The seller_id parameter is filled from the alipay.seller_email setting, while the WAP
        // builder reads alipay.seller_id.
        sParaTemp.put("seller_id", PayConfig.getValue(groupName,"alipay.seller_email"));
        sParaTemp.put("total_fee", reqParams.getTotal_fee());
        sParaTemp.put("body", reqParams.getBody());
        sParaTemp.put("it_b_pay", reqParams.getIt_b_pay());
        
        //生成供sdk调用的请求串
        String queryString = AlipaySubmit.buildRequest(GATE_WAY, sParaTemp, "get", "确认",PayType.app,groupName);
        // Records the amount that callBackResultForApp compares against. The string returned below
        // is what buildRequest returns for PayType.app.
        SocketLogger.logOrderPrice(groupName, reqParams.getOut_trade_no(), reqParams.getTotal_fee(),log);
        SocketLogger.log(LogPayType.alipay_app, reqParams.getOut_trade_no(), null, "0", queryString,
        		"生成请求页面", ip, method, url, client_ip, log);
        
        return queryString;
    }
    
    /**
     * 处理支付宝APP端支付返回的结果(主要用于check异步通知的返回结果)
     * @param request
     * @param groupName
     * @return
     * @throws Exception
     */
    public static Map<String, String> callBackResultForApp(HttpServletRequest request,String groupName,LogClient log) throws Exception{
    	// 获取交易来源地址
    	String url = request.getRequestURL().toString();
    	String method = request.getMethod();
    	String fullip = IpUtils.getFullIp(request);		// 访问ip(nginx代理的真实地址)
    	String ip = IpUtils.getIp(request);  			// 客户端ip(tcp/ip)
    	// app无法获取到用户IP，设置为空，以便签名
    	
    	// 解析参数对
    	Map<String, String> params = new HashMap<String, String>();
    	
    	// 判断成功响应次数是否已达到最高次数，已达到则返回false(阻止剁手行为)
    	IpChecker.ipBlackCheck(ip, log);
    	
    	// 获取请求参数并封装
    	params = CommonUtils.getRequestParamsMap(request);
    	
    	// App callbacks are handled as notifications only. The IP blacklist check always runs, and
    	// the logs use an empty client IP.
    	SocketLogger.log(LogPayType.alipay_app, request.getParameter("out_trade_no"), request.getParameter("trade_no"), "1", params,
    			"notify收到请求", fullip, method, url, "", log);
        
    	//商户订单号
    	String out_trade_no = params.get("out_trade_no");
    	//支付宝交易号
        String trade_no = params.get("trade_no");
    	//交易状态
    	String trade_status = params.get("trade_status");
    	
		//撤销、防止钓鱼网站采用重定向跳转去重定向支付宝地址
    	if(null==params.get("out_trade_no")||"".equals(params.get("out_trade_no"))){
    		// Same early exit as the PC handler: no out_trade_no gives result "false" with an
    		// errorMsg. It skips verification and the IP success/failure record.
    		SocketLogger.log(LogPayType.alipay_app, request.getParameter("out_trade_no"), request.getParameter("trade_no"), "2", "",
        			"非即时到帐接口通知", fullip, method, url, "", log);
    		params.put("result", "false");
			params.put("errorMsg", "非即时到帐接口通知");
			return params;
        }
    	
    	//计算得出通知验证结果
		boolean verify_result = AlipayNotify.verify(params,PayType.app,"",groupName, log);

    	// An empty client IP is passed to the signature check for app callbacks. The result rule
    	// is the same as for PC: verified, a success status, and a matching amount.
    	String result = "false";
    	if(verify_result){//验证成功
    		SocketLogger.log(LogPayType.alipay_app, out_trade_no, trade_no, "验签通过:trade_status=" + trade_status, "", log);
    		//判断交易是否成功
    		//交易状态WAIT_BUYER_PAY（表示等待买家付款）、TRADE_CLOSED（表示在指定时间段内未支付时关闭的交易）、TRADE_SUCCESS（表示交易成功，且可对该交易做操作，如：多级分润、退款等）、TRADE_FINISHED（表示交易成功且结束，即不可再做任何操作）
    		if(trade_status.equals("TRADE_FINISHED") || trade_status.equals("TRADE_SUCCESS")){
    			result = "true";
    		}                
        } else {//验证失败  
        	SocketLogger.log(LogPayType.alipay_app, out_trade_no, trade_no, "验签不通过:verify_result=" + verify_result, "", log);
        	result = "false";           		
        }
    	
    	// A mismatch against the amount recorded by buildRequest_app overrides a verified success
    	// to "false".
    	try{
    		//比对地址栏上订单金额与实际订单金额是否一致
    		SocketLogger.checkOrderPrice(groupName, out_trade_no, params.get("total_fee"), log);
    	}catch(PayException ex){
        	result = "false";
        	params.put("errorMsg", ex.getMsg());
        }
    	
		// 异步验签成功或者失败记录进IP成功失败队列，以方便IP封禁控制
		IpChecker.saveAfterSign(ip, "true".equals(result)?"1":"0", log);
    	
        params.put("result", result); // 结果处理在外层，只需要返回结果   
        // The success/failure record above is always written for app callbacks that reach this
        // point, using the final result after the price check.
        SocketLogger.log(LogPayType.alipay_app, request.getParameter("out_trade_no"), request.getParameter("trade_no"), "0", params,
    			"返回通知页面", fullip, method, url, "", log);
    	return params;
    }
      
}
