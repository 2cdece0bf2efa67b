/*
 * Receives payment-provider callbacks by GET or POST. It picks a branch by which fixed path
 * fragment appears in the request URL, and passes the verified result on to a business address
 * read from PayConfig under a group name. The group name comes from the last URL segment. Notify
 * branches relay the result server-to-server with HttpUtils.sendRequest and, in most cases,
 * acknowledge the caller only on success. Return branches redirect the browser to a configured
 * page, with the same fields appended as a query string. Each branch fills one ReturnParam and
 * then stops.
 */
package cn.melneria.payment;

import cn.melneria.payment.alipay.AlipayUtil;
import cn.melneria.payment.chinapay.ChinapayCore;
import cn.melneria.payment.entity.ReturnParam;
import cn.melneria.payment.util.HttpUtils;
import cn.melneria.payment.wxpay.PayCommonUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 统一处理支付宝、银联同步和异步回调
 * 业务线支付回调出口
 * 
 */
public class CallbackProxy extends HttpServlet {

    /**
     * Path fragments matched with indexOf against the full request URL. Each maps to a PayConfig
     * key with the same words joined by dots, for example ap/pc/notify to ap.pc.notify.
     */
    private final String AP_PC_RETURN = "ap/pc/return";
    private final String AP_PC_NOTIFY = "ap/pc/notify";
    private final String AP_WAP_RETURN = "ap/wap/return";
    private final String AP_WAP_NOTIFY = "ap/wap/notify";
    private final String AP_REFUND_NOTIFY = "ap/refund/notify";
    private final String WX_PC_NOTIFY = "wx/pc/notify";
    private final String CP_PC_RETURN = "cp/pc/return";
    private final String CP_PC_NOTIFY = "cp/pc/notify";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String requestURL = req.getRequestURL().toString();
        // The last slash-separated segment is the group marker. For example, a URL ending in
        // /ap/pc/notify/group_shop gives lastWord group_shop, and dropping its first six
        // characters gives groupName shop.
        String[] ss = requestURL.split("/");
        String lastWord = ss[ss.length - 1];
        // Without the group_ marker, groupName stays empty and is passed on as it is to every
        // PayConfig lookup.
        String groupName = "";
        if (lastWord.indexOf("group_") != -1) {
            groupName = lastWord.substring(6);
        }
        try {
            this.callBackHandler(requestURL, groupName, req, resp);
        } catch (Exception ex) {
            // Wrapping keeps the servlet signature while letting any handler failure reach the
            // container, including a failed relay or an unparsable status.
            throw new ServletException(ex);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST is handled the same way, so a provider may call back with either method.
        this.doGet(req, resp);
    }

    /**
     * 参数必需包含：
     *      out_trade_no 商户订单号，在提交付款时确保唯一
     *      extra_common_param 返回的附加数据
     *      trade_no 支付宝交易号
     *      result 交易状态。true表示成功
     * @param req
     * @param resp
     * @throws Exception 
     */
    private void callBackHandler(String requestUrl, String groupName, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Matching is by substring, so branch order matters: the first fragment found in the URL
        // wins. A URL matching none falls through to the final return with an empty response.
        ReturnParam param = new ReturnParam();
        if (requestUrl.indexOf(AP_PC_NOTIFY) != -1) {
            // A null map ends the request with no relay and no response body. Otherwise the
            // provider fields, including errorMsg, are copied into ReturnParam.
            Map<String, String> params = AlipayUtil.callBackResultForPc(req, "notify", groupName, null);
            if (null == params) {
                return;
            }
            param.setOut_trade_no(params.get("out_trade_no"));
            param.setTrade_no(params.get("trade_no"));
            param.setResult(params.get("result"));
            param.setExtra_common_param(params.get("extra_common_param"));
            param.setErr_msg(params.get("errorMsg"));
            HttpUtils.sendRequest(PayConfig.getValue(groupName, "ap.pc.notify"),param.toPostString());
            // The relay has already been sent at this point. Only a result of exactly true writes
            // success back; any other value leaves the body empty.
            if ("true".equals(param.getResult())) {
                resp.getWriter().print("success");
            }
            return;
        } else if (requestUrl.indexOf(AP_PC_RETURN) != -1) {
            Map<String, String> params = AlipayUtil.callBackResultForPc(req, "return", groupName, null);
            if (null == params) {
                return;
            }
            param.setOut_trade_no(params.get("out_trade_no"));
            param.setTrade_no(params.get("trade_no"));
            param.setResult(params.get("result"));
            param.setExtra_common_param(params.get("extra_common_param"));
            param.setErr_msg(params.get("errorMsg"));
            // The return branch redirects instead of relaying. The configured page gets the same
            // fields as the notify relay, after a question mark.
            String returnUrl = PayConfig.getValue(groupName, "ap.pc.return")+"?"+param.toPostString();
            resp.sendRedirect(returnUrl);
            return;
        } else if (requestUrl.indexOf(AP_REFUND_NOTIFY) != -1) {
            // Refund notifications build their own form string rather than using ReturnParam.
            Map<String, String> params = AlipayUtil.callBackResultForRefund(req, groupName, null);
            String result = params.get("result");
            String batch_no = params.get("batch_no");
            String success_num = params.get("success_num");
            String result_details = params.get("result_details");
            // Only the two free-text fields are URL-encoded as UTF-8. A missing value stays null
            // and is joined as the text null.
            result_details = (result_details != null) ? URLEncoder.encode(result_details, "utf-8") : result_details;
            String errorMsg = params.get("errorMsg");
            errorMsg = (errorMsg != null) ? URLEncoder.encode(errorMsg, "utf-8") : errorMsg;
            // The success_num value from the provider is sent under the key success_sum.
            String refundparam = "result=" + result + "&batch_no=" + batch_no + "&success_sum=" + success_num
                    + "&result_details=" + result_details + "&errorMsg=" + errorMsg;
            HttpUtils.sendRequest(PayConfig.getValue(groupName, "ap.refund.notify"),refundparam);
            if ("true".equals(result)) {
                resp.getWriter().print("success");
            }
            return;
        } else if (requestUrl.indexOf(AP_WAP_NOTIFY) != -1) {
            // Follows the pc notify branch, but verifies through the wap variant and relays to
            // ap.wap.notify.
            Map<String, String> params = AlipayUtil.callBackResultForWap(req, "notify", groupName, null);
            if (null == params) {
                return;
            }
            param.setOut_trade_no(params.get("out_trade_no"));
            param.setTrade_no(params.get("trade_no"));
            param.setResult(params.get("result"));
            param.setExtra_common_param(params.get("extra_common_param"));
            param.setErr_msg(params.get("errorMsg"));
            HttpUtils.sendRequest(PayConfig.getValue(groupName, "ap.wap.notify"),param.toPostString());
            if ("true".equals(param.getResult())) {
                resp.getWriter().print("success");
            }
            return;
        } else if (requestUrl.indexOf(AP_WAP_RETURN) != -1) {
            Map<String, String> params = AlipayUtil.callBackResultForWap(req, "return", groupName, null);
            if (null == params) {
                return;
            }
            param.setOut_trade_no(params.get("out_trade_no"));
            param.setTrade_no(params.get("trade_no"));
            param.setResult(params.get("result"));
            param.setExtra_common_param(params.get("extra_common_param"));
            param.setErr_msg(params.get("errorMsg"));
            String returnUrl = PayConfig.getValue(groupName, "ap.wap.return")+"?"+param.toPostString();
            resp.sendRedirect(returnUrl);
            return;
        } else if (requestUrl.indexOf(CP_PC_NOTIFY) != -1) {
            // verifyResponse returns a numeric status as text, and parseInt turns it into the
            // switch key. For example, -2 gives result false with the signature-verification
            // message.
            String result = ChinapayCore.verifyResponse(req, "notify", groupName, null);
            String err_msg = "";
            String orderno = req.getParameter("orderno");
            int pay_result = Integer.parseInt(result);
            // The result defaults to false, so every status except 1 is reported as a failure. A
            // status outside the listed cases keeps an empty err_msg.
            param.setResult("false");
            switch (pay_result) {
                case 1:
                    err_msg = "";
                    param.setResult("true");
                    break;
                case 0:
                    err_msg = "公钥创建失败";
                    break;
                case -1:
                    err_msg = "银联返回参数错误";
                    break;
                case -2:
                    err_msg = "签名验证失败";
                    break;
                case -3:
                    err_msg = "银联支付失败";
                    break;
                case -4:
                    err_msg = "ip已经入黑名单";
                    break;
            }
            // The orderno parameter fills both trade number fields, and the Priv1 parameter is
            // passed through as extra_common_param.
            param.setTrade_no(orderno);
            param.setOut_trade_no(orderno);
            param.setErr_msg(err_msg);
            param.setExtra_common_param(req.getParameter("Priv1"));
            HttpUtils.sendRequest(PayConfig.getValue(groupName, "cp.pc.notify"),param.toPostString());
            // This branch writes no acknowledgement body, unlike the other notify branches.
            return;
        } else if (requestUrl.indexOf(CP_PC_RETURN) != -1) {
            String result = ChinapayCore.verifyResponse(req, "return", groupName, null);
            String err_msg = "";
            String orderno = req.getParameter("orderno");
            // Same mapping as the notify branch, plus -5 for an amount mismatch.
            int pay_result = Integer.parseInt(result);
            param.setResult("false");
            switch (pay_result) {
                case 1:
                    err_msg = "";
                    param.setResult("true");
                    break;
                case 0:
                    err_msg = "公钥创建失败";
                    break;
                case -1:
                    err_msg = "银联返回参数错误";
                    break;
                case -2:
                    err_msg = "签名验证失败";
                    break;
                case -3:
                    err_msg = "银联支付失败";
                    break;
                case -4:
                    err_msg = "ip已经入黑名单";
                    break;
                case -5:
                    err_msg = "支付金额不对应";
                    break;
            }
            param.setTrade_no(orderno);
            param.setOut_trade_no(orderno);
            param.setErr_msg(err_msg);
            param.setExtra_common_param(req.getParameter("Priv1"));
            String returnUrl = PayConfig.getValue(groupName, "cp.pc.return")+"?"+param.toPostString();
            resp.sendRedirect(returnUrl);
            return;
        } else if (requestUrl.indexOf(WX_PC_NOTIFY) != -1) {
            // A null map still relays a failure with a fixed empty-parameters message, so the
            // business side is told. The caller gets no body.
            Map<String, String> map = PayCommonUtil.getWxCallBackResult(req, groupName, null);
            if (null == map) {
                param.setErr_msg("参数为空");
                param.setResult("false");
                HttpUtils.sendRequest(PayConfig.getValue(groupName, "wx.pc.notify"),param.toPostString());
                return;
            }
            param.setOut_trade_no(map.get("out_trade_no"));
            param.setErr_msg(map.get("return_msg"));
            param.setResult(map.get("result"));
            param.setTrade_no(map.get("transaction_id"));
            param.setExtra_common_param(map.get("attach"));
            HttpUtils.sendRequest(PayConfig.getValue(groupName, "wx.pc.notify"),param.toPostString());
            // The acknowledgement is an XML document built by setXML with code SUCCESS. It is
            // written only when result is true.
            if ("true".equals(map.get("result"))) {
                resp.getWriter().write(PayCommonUtil.setXML("SUCCESS", ""));
            }
            return;
        }
        return;
    }
}
