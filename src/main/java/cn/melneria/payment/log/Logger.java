/*
 * Sends payment log records, refund records and order-amount checks to a remote log server. The
 * base address comes from PayConfig.getPaymentLogServer, and each kind of record adds its own
 * fixed path. Every log overload first turns its parameters into one string, then builds a PayLog
 * with toPayLog and posts it through HttpUtils.sendRequest. The path is chosen by whether a client
 * IP is given. Failures while logging are caught and written to the local slf4j logger, while the
 * refund-log and order-price methods let exceptions reach the caller.
 */
package cn.melneria.payment.log;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.entity.PayLog;
import cn.melneria.payment.entity.WeixinRefund;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.util.HttpUtils;
import cn.melneria.payment.util.JsonUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.slf4j.LoggerFactory;

/**
 * 公共日志
 *
 */
public class Logger {

    /**
     * Local fallback logger, used when the remote log server cannot be reached and for debug
     * copies of each record.
     */
    static final org.slf4j.Logger logger = LoggerFactory.getLogger(Logger.class);

    /**
     * request
     */
    public static final String DIRECTION_O = "0";
    /**
     *  response
     */
    public static final String DIRECTION_I = "1";
    /**
     *  direct
     */
    public static final String DIRECTION_D = "2";
    /**
     * Paths appended to the log server base address.
     */
    public static final String LOG_URL = "/payLog/log.do";
    public static final String NOTIFY_LOG_URL = "/payLog/notifyLog.do";
    public static final String WEIXIN_REFUND_LOG_URL = "/weixinrefund/log.do";
    public static final String LOG_ORDER_PRICE_URL = "/order/log.do";
    public static final String CHECK_ORDER_PRICE_URL = "/order/checkTotalFee.do";

    /**
     * 退款请求
     * @param refund
     * @throws Exception 
     */
    public static void weixinRefundLog(WeixinRefund refund) throws PayException,Exception{
        String callUrl = PayConfig.getPaymentLogServer() + WEIXIN_REFUND_LOG_URL;
        // After trimming, any reply other than ok is raised as a PayException carrying the reply
        // text. A null reply is accepted silently.
        String result = HttpUtils.sendRequest(callUrl, refund.toPostString());
        if (null != result) {
            if(!result.trim().equals("ok")) {
                throw new PayException(result);
            }
        }
    }
    
    public static void logOrderPrice(String groupName,String order_id,String price) throws Exception{
        // Values are joined into the form string without encoding, and the server reply is
        // ignored.
        String param = "appName="+PayConfig.getAppName()+"&groupName="+groupName+"&tradeNo="+order_id+"&totalFee="+price;
        HttpUtils.sendRequest(PayConfig.getPaymentLogServer()+LOG_ORDER_PRICE_URL, param);
    }
    
    public static boolean checkOrderPrice(String groupName,String order_id,String price) throws Exception{
        String param = "appName="+PayConfig.getAppName()+"&groupName="+groupName+"&tradeNo="+order_id+"&totalFee="+price;
        String result = HttpUtils.sendRequest(PayConfig.getPaymentLogServer()+CHECK_ORDER_PRICE_URL, param);
        // The reply must be JSON with status "0", in which case desc holds the boolean answer. Any
        // other status, or an unparsable reply, throws PayException with desc or an empty string.
        JSONObject jsonObject = JsonUtils.fromJsonObject(result);
        boolean flag = false;
        if(null != jsonObject && null != jsonObject.getString("status") && "0".equals(jsonObject.getString("status"))){
            flag = jsonObject.getBoolean("desc");
        }else{
            throw new PayException("检查订单金额异常："+((null != jsonObject)?jsonObject.getString("desc"):""));
        }
        return flag;
    }
    
    public static void log(LogPayType pay_type, String order_id, String trade_no, 
            String direction, String params, String msg, String ip, String method, String url, String client_ip) {
        // The PayLog is built before the try so the catch block can still print it.
        PayLog pLog = toPayLog(pay_type, order_id, trade_no, direction, params, msg, ip, method, url);
        try {
            String callUrl = PayConfig.getPaymentLogServer();
            //client_ip不为空的时候表示客户端调用
            if (null != client_ip && !"".equals(client_ip.trim())) {
                // A non-blank client_ip is appended raw after a question mark, with no parameter
                // name. Without it, the record goes to the notify log path.
                callUrl = callUrl + LOG_URL + "?" + client_ip;
            } else {
                callUrl = callUrl + NOTIFY_LOG_URL;
            }
            HttpUtils.sendRequest(callUrl, pLog.toPostString());
            logger.debug(pLog.toPostString());
        } catch (Exception ex) {
            // Exceptions are swallowed so that logging never interrupts the caller. The record
            // then survives only in the local debug log.
            ex.printStackTrace();
            logger.error("调用支付日志系统失败。");
            try {
                logger.debug(pLog.toPostString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static PayLog toPayLog(LogPayType pay_type, String order_id, String trade_no,
            String direction, String params, String msg, String ip, String method, String url) {
        PayLog pLog = new PayLog();
        pLog.setApp_name(PayConfig.getAppName());
        pLog.setDirection(direction);
        pLog.setIp(ip);
        pLog.setMethod(method);
        pLog.setMsg(msg);
        pLog.setOrder_id(order_id);
        pLog.setParams(params);
        // pay_type is stored as its enum constant name.
        pLog.setPay_type(pay_type.name());
        pLog.setTrade_no(trade_no);
        pLog.setUrl(url);
        return pLog;
    }

    public static void log(LogPayType pay_type, String order_id, String trade_no, 
            String direction, Map<String,String> params, String msg, String ip, String method, String url, String client_ip) {
        // Both map overloads flatten params with map2str and delegate to the string version.
        log(pay_type,order_id,trade_no,direction,map2str(params),msg,ip,method,url,client_ip);
    }

    public static void log(LogPayType pay_type, String order_id, String trade_no, 
            String direction, SortedMap<Object,Object> params, String msg, String ip, String method, String url, String client_ip) {
        log(pay_type,order_id,trade_no,direction,map2str(params),msg,ip,method,url,client_ip);
    }

    /**
     * 终端日志
     * @param pay_type
     * @param order_id
     * @param trade_no
     * @param msg
     * @param client_ip
     */
     public static void log(LogPayType pay_type, String order_id, String trade_no, 
            String msg, String client_ip) {
        // Terminal entries use direction 2 and an empty params string, with ip, method and url
        // left null.
        log(pay_type,order_id,trade_no,DIRECTION_D,"",msg,null,null,null,client_ip);
    }
    
    /**
     * Keys are sorted so the output order is stable; for example, {b=2, a=1} gives a=1&b=2. A null
     * map gives an empty string, and null values print as null.
     */
    static String map2str(Map<String, String> params){
        if(null == params){
            return "";
        }
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        String prestr = "";
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = params.get(key);
            if (i == keys.size() - 1) {//拼接时，不包括最后一个&字符
                prestr = prestr + key + "=" + value;
            } else {
                prestr = prestr + key + "=" + value + "&";
            }
        }
        // Output is cut to its first 2000 characters, which can split a value in half.
        if(prestr.length()>2000){
            prestr = prestr.substring(0,2000);
        }
        return prestr;
    }
    
    /**
     * A SortedMap already iterates in key order, so entries are appended as they come. Each key is
     * cast to String, so a key of another type throws ClassCastException.
     */
    private static String map2str(SortedMap<Object,Object> params){
        if(null == params){
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Set es = params.entrySet();
        Iterator it = es.iterator();
        while(it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String k = (String)entry.getKey();
            Object v = entry.getValue();
            sb.append(k + "=" +  v + "&");
        }
        //去掉最后一个&字符
        String prestr = sb.length() > 0 ? sb.substring(0, sb.length()-1) : "";
        // Same 2000-character cap as the other map2str.
        if(prestr.length()>2000){
            prestr = prestr.substring(0,2000);
        }
        return prestr;
    }
}
