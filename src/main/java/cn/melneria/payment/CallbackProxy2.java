/*
 * Receives payment-gateway callbacks over HTTP and turns each into a call on NotifyUtil. doGet
 * takes a group name from the last path segment, then callBackHandler picks a branch by which
 * PayConfig URL constant occurs in the request URL. Each branch verifies the request through its
 * gateway helper (AlipayUtil, ChinapayCore, PayCommonUtil or ApplePayUtil), copies the resulting
 * map or error into a ReturnParam or UnionPayReturnParam, and passes it to NotifyUtil. Notify
 * branches acknowledge the gateway only when both verification and NotifyUtil succeed, while
 * return branches redirect the browser to the group's configured return URL. The LogClient a
 * branch opens is closed in finally.
 */
package cn.melneria.payment;

import cn.melneria.payment.alipay.AlipayUtil;
import cn.melneria.payment.chinapay.ChinapayCore;
import cn.melneria.payment.entity.ReturnParam;
import cn.melneria.payment.entity.UnionPayReturnParam;
import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.log.LogClient;
import cn.melneria.payment.unionpay.apple.ApplePayUtil;
import cn.melneria.payment.util.NotifyUtil;
import cn.melneria.payment.wxpay.PayCommonUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 很多时候根据配置来设置回调中的return url
 * 可以用这个类来处理回调动作
 * <br>例如：这个类配在web.xml里，并配上映射
 * http://localhost:8080/payment/payCallbackProxy/*
 * 然后在系统在设置支付的notify_url和return_url
 * alipay/pc/notify_url设为http://localhost:8080/payment/payCallbackProxy/ap/pc/notify
 * alipay/pc/return_url设为http://localhost:8080/payment/payCallbackProxy/ap/pc/return
 * 这样系统的回调地址就变成了http://localhost:8080/payment/payCallbackProxy/ap/...格式
 * 最后通过这个类来处理回调同时根据配置中的return url进行跳转
 *
 */
public class CallbackProxy2 extends HttpServlet {

	/**
	 * Resolves the group from the URL, then runs the handler. Example: a request to
	 * .../payCallbackProxy/ap/pc/notify/group_shop1 gives lastWord "group_shop1" and groupName
	 * "shop1". A last segment without "group_" leaves groupName empty.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String requestURL = req.getRequestURL().toString();
		String[] ss = requestURL.split("/");
		String lastWord = ss[ss.length - 1];
		String groupName = "";
		if (lastWord.indexOf("group_") != -1) {
			// The prefix length is cut from the start of the segment, so the segment is expected
			// to begin with "group_".
			groupName = lastWord.substring("group_".length());
		}
		try {
			// Any exception from the handler reaches the container, so the caller gets an error
			// status and the gateway sends the notification again.
			callBackHandler(requestURL, groupName, req, resp);
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	/**
	 * POST callbacks take the same path as GET.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this.doGet(req, resp);
	}

	/**
	 * Tests the URL against each PayConfig constant in turn with indexOf, so the first constant
	 * found anywhere in the URL decides the branch, and the order of the tests matters if one
	 * constant contains another. A URL that matches no branch gets no body and the default
	 * response. Exceptions other than PayException leave the method after finally has closed the
	 * log.
	 */
	private void callBackHandler(String requestUrl, String groupName, HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		// Declared outside the try so that finally can close whichever LogClient the chosen branch
		// created. It stays null when no branch matches.
		LogClient log = null;
		try {
			// Used by the Alipay, Chinapay and WeChat branches, and it carries the group name to
			// NotifyUtil. The Apple branches build a UnionPayReturnParam instead.
			ReturnParam param = new ReturnParam();
			param.setGroupName(groupName);
			// 支付宝异步通知
			if (requestUrl.indexOf(PayConfig.AP_PC_NOTIFY) != -1) {
				log = new LogClient();
				Map<String, String> params = null;
				try {
					params = AlipayUtil.callBackResultForPc(req, "notify", groupName, log);
					// A null map ends the request with an empty body and no call to NotifyUtil.
					if (null == params) {
						return;
					}
					param.setOut_trade_no(params.get("out_trade_no"));
					param.setTrade_no(params.get("trade_no"));
					param.setResult(params.get("result"));
					param.setExtra_common_param(params.get("extra_common_param"));
					param.setErr_msg(params.get("errorMsg"));
				} catch (PayException ex) {
					param.setResult("false");
					param.setErr_code(ex.getCode());
					param.setErr_msg(ex.getMsg());
				}
				// The gateway gets "success" only when the verified result is "true" and
				// NotifyUtil also accepts the notice. Otherwise the body stays empty.
				if ("true".equals(param.getResult()) && NotifyUtil.alipayNotify(param)) {
					resp.getWriter().print("success");
				}
				return;
			}
			// 支付宝同步通知
			else if (requestUrl.indexOf(PayConfig.AP_PC_RETURN) != -1) {
				log = new LogClient();
				Map<String, String> params = null;
				try {
					params = AlipayUtil.callBackResultForPc(req, "return", groupName, log);
					if (null == params) {
						return;
					}
					param.setOut_trade_no(params.get("out_trade_no"));
					param.setTrade_no(params.get("trade_no"));
					param.setResult(params.get("result"));
					param.setExtra_common_param(params.get("extra_common_param"));
					param.setErr_msg(params.get("errorMsg"));
				} catch (PayException ex) {
					param.setResult("false");
					param.setErr_code(ex.getCode());
					param.setErr_msg(ex.getMsg());
				}

				// The redirect is built whatever the outcome, so a failed verification still
				// redirects, with result "false" and the error fields in the query string from
				// toPostString.
				String returnUrl = PayConfig.getValue(groupName, "ap.pc.return") + "?" + param.toPostString();
				// Runs before sendRedirect, so an exception from it stops the redirect and reaches
				// doGet.
				NotifyUtil.alipayReturn(param);
				resp.sendRedirect(returnUrl);
				System.out.println("alipay_pc_return.. after sendRedirect.");

				return;
			}
			// 支付宝退款回调通知
			else if (requestUrl.indexOf(PayConfig.AP_REFUND_NOTIFY) != -1) {
				log = new LogClient();
				Map<String, String> params = null;

				// The refund branch keeps its fields in locals because alipayRefundNotify takes
				// them as separate arguments. errorCode stays 0 unless a PayException supplies
				// one.
				String errorMsg = null;
				int errorCode = 0;
				String result = null;
				String batch_no = null;
				String success_num = null;
				String result_details = null;

				try {
					params = AlipayUtil.callBackResultForRefund(req, groupName, log);

					result = params.get("result");
					batch_no = params.get("batch_no");
					success_num = params.get("success_num");
					result_details = params.get("result_details");

					errorMsg = params.get("errorMsg");
				} catch (PayException ex) {
					errorCode = ex.getCode();
					errorMsg = ex.getMsg();
				}
				// result stays null after a PayException, so a failed verification never reaches
				// NotifyUtil and nothing is written.
				if ("true".equals(result) && NotifyUtil.alipayRefundNotify(result, batch_no,
						success_num, result_details, errorCode, errorMsg, groupName)) {
					resp.getWriter().print("success");
				}

				return;
			}
			// 通知wap
			else if (requestUrl.indexOf(PayConfig.AP_WAP_NOTIFY) != -1) {
				log = new LogClient();
				Map<String, String> params = null;
				try {
					params = AlipayUtil.callBackResultForWap(req, "notify", groupName, log);
					if (null == params) {
						return;
					}
					param.setOut_trade_no(params.get("out_trade_no"));
					param.setTrade_no(params.get("trade_no"));
					param.setResult(params.get("result"));
					param.setExtra_common_param(params.get("extra_common_param"));
					param.setErr_msg(params.get("errorMsg"));
				} catch (PayException ex) {
					param.setResult("false");
					param.setErr_code(ex.getCode());
					param.setErr_msg(ex.getMsg());
				}

				if ("true".equals(param.getResult()) && NotifyUtil.alipayWapNotify(param)) {
					resp.getWriter().print("success");
				}
				return;
			}
			// 通知wap
			else if (requestUrl.indexOf(PayConfig.AP_WAP_RETURN) != -1) {
				log = new LogClient();
				Map<String, String> params = null;
				try {
					params = AlipayUtil.callBackResultForWap(req, "return", groupName, log);
					if (null == params) {
						return;
					}
					param.setOut_trade_no(params.get("out_trade_no"));
					param.setTrade_no(params.get("trade_no"));
					param.setResult(params.get("result"));
					param.setExtra_common_param(params.get("extra_common_param"));
					param.setErr_msg(params.get("errorMsg"));
				} catch (PayException ex) {
					param.setResult("false");
					param.setErr_code(ex.getCode());
					param.setErr_msg(ex.getMsg());
				}
				// Unlike the PC return, the notify call comes before the URL is built, and the
				// redirect goes to the group's "ap.wap.return" value.
				NotifyUtil.alipayWapReturn(param);
				String returnUrl = PayConfig.getValue(groupName, "ap.wap.return") + "?"
						+ param.toPostString();
				resp.sendRedirect(returnUrl);

				return;
			}
			// 支付宝app通知
			else if (requestUrl.indexOf(PayConfig.AP_APP_NOTIFY) != -1) {
				log = new LogClient();
				Map<String, String> params = null;
				try {
					// The app helper takes no notify/return mode argument, unlike the PC and WAP
					// helpers.
					params = AlipayUtil.callBackResultForApp(req, groupName, log);
					if (null == params) {
						return;
					}
					param.setOut_trade_no(params.get("out_trade_no"));
					param.setTrade_no(params.get("trade_no"));
					param.setResult(params.get("result"));
					param.setExtra_common_param(params.get("extra_common_param"));
					param.setErr_msg(params.get("errorMsg"));
				} catch (PayException ex) {
					param.setResult("false");
					param.setErr_code(ex.getCode());
					param.setErr_msg(ex.getMsg());
				}
				if ("true".equals(param.getResult()) && NotifyUtil.alipayAppNotify(param)) {
					resp.getWriter().print("success");
				}

				return;
			}
			// 银联通知
			else if (requestUrl.indexOf(PayConfig.CP_PC_NOTIFY) != -1) {
				log = new LogClient();

				try {
					// verifyResponse returns a numeric string, which is parsed and mapped to a
					// message below. A non-numeric value throws NumberFormatException, which this
					// catch does not handle, so it reaches doGet.
					String result = ChinapayCore.verifyResponse(req, "notify", groupName, log);
					String err_msg = "";
					String orderno = req.getParameter("orderno");
					int pay_result = Integer.parseInt(result);
					// Any code other than 1 leaves the result "false", and a code not listed below
					// also keeps err_msg empty. Example: "-3" gives result "false" with the
					// payment-failed message.
					param.setResult("false"); // 默认失败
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
						err_msg = "支付金额不对";
						break;
					}
					// The gateway's orderno fills both the trade number and the merchant order
					// number, and Priv1 carries the extra parameter.
					param.setTrade_no(orderno);
					param.setOut_trade_no(orderno);
					param.setErr_msg(err_msg);
					param.setExtra_common_param(req.getParameter("Priv1"));

				} catch (PayException ex) {
					param.setResult("false");
					param.setErr_code(ex.getCode());
					param.setErr_msg(ex.getMsg());
				}
				if ("true".equals(param.getResult()) && NotifyUtil.chinapayNotify(param)) {
					resp.getWriter().print("success");
				} else {
					// Failures answer with status 304, not the default status that the Alipay
					// branches leave.
					resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				}
				return;

			}
			// 银联通知
			else if (requestUrl.indexOf(PayConfig.CP_PC_RETURN) != -1) {
				log = new LogClient();

				try {
					String result = ChinapayCore.verifyResponse(req, "return", groupName, log);
					String err_msg = "";
					String orderno = req.getParameter("orderno");
					int pay_result = Integer.parseInt(result);
					param.setResult("false"); // 默认失败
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

				} catch (PayException ex) {
					param.setResult("false");
					param.setErr_code(ex.getCode());
					param.setErr_msg(ex.getMsg());
				}
				// Runs before the URL is built. As in the other return branches, the redirect to
				// "cp.pc.return" happens whether or not the payment succeeded.
				NotifyUtil.chinapayReturn(param);

				String returnUrl = PayConfig.getValue(groupName, "cp.pc.return") + "?"
						+ param.toPostString();
				resp.sendRedirect(returnUrl);
				return;
			}
			// 微信支付回调
			else if (requestUrl.indexOf(PayConfig.WX_PC_NOTIFY) != -1) {
				log = new LogClient();
				Map<String, String> map = null;
				try {
					map = PayCommonUtil.getWxCallBackResult(req, groupName, log);
					// A null map is still reported to NotifyUtil as a failure with an
					// empty-parameters message, but the response body stays empty.
					if (null == map) {
						param.setErr_msg("参数为空");
						param.setResult("false");
						NotifyUtil.wxpayNotify(param);
						return;
					}
					param.setOut_trade_no(map.get("out_trade_no"));
					// return_msg becomes the error message, transaction_id the trade number and
					// attach the extra parameter.
					param.setErr_msg(map.get("return_msg"));
					param.setResult(map.get("result"));
					param.setTrade_no(map.get("transaction_id"));
					param.setExtra_common_param(map.get("attach"));
				} catch (PayException ex) {
					param.setResult("false");
					param.setErr_code(ex.getCode());
					param.setErr_msg(ex.getMsg());
				}
				// Tests the map rather than param. After a PayException the map is null, so
				// nothing is written. The acknowledgement is an XML body built by setXML.
				if (null != map && "true".equals(map.get("result"))
						&& NotifyUtil.wxpayNotify(param)) {
					resp.getWriter().write(PayCommonUtil.setXML("SUCCESS", ""));
				}
				return;
			}
			// apple pay
			else if (requestUrl.indexOf(PayConfig.APPLE_NOTIFY) != -1) {
				log = new LogClient();
				// Apple Pay callbacks carry extra fields (queryId, traceNo, traceTime, respCode,
				// respMsg), so they use UnionPayReturnParam. orderId maps to the merchant order
				// number and reqReserved to the extra parameter.
				UnionPayReturnParam pa = new UnionPayReturnParam();
				pa.setGroupName(groupName);
				Map<String, String> map = null;
				try {
					map = ApplePayUtil.applePayCallBack(req, groupName, log);
					if (null == map) {
						pa.setErr_msg("参数为空");
						pa.setResult("false");
						NotifyUtil.applePayNotify(pa);
						return;
					}
					pa.setOut_trade_no(map.get("orderId"));
					pa.setErr_msg(map.get("errorMsg"));
					pa.setResult(map.get("result"));
					pa.setQueryId(map.get("queryId"));
					pa.setTraceNo(map.get("traceNo"));
					pa.setTraceTime(map.get("traceTime"));
					pa.setExtra_common_param(map.get("reqReserved"));
					pa.setRespCode(map.get("respCode"));
					pa.setRespMsg(map.get("respMsg"));
				} catch (PayException ex) {
					pa.setResult("false");
					pa.setErr_code(ex.getCode());
					pa.setErr_msg(ex.getMsg());
				}
				if ("true".equals(pa.getResult()) && NotifyUtil.applePayNotify(pa)) {
					resp.getWriter().print("success");
				} else {
					resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				}
				return;
			}
			// apple consume undo
			else if (requestUrl.indexOf(PayConfig.APPLE_CONSUMEUNDO_NOTIFY) != -1) {
				// The consume-undo and refund branches repeat the Apple Pay pattern, each with its
				// own ApplePayUtil callback and NotifyUtil method.
				UnionPayReturnParam pa = new UnionPayReturnParam();
				pa.setGroupName(groupName);
				log = new LogClient();
				try {
					Map<String, String> map = ApplePayUtil.consumeUndoCallBack(req, groupName, log);
					if (null == map) {
						pa.setErr_msg("参数为空");
						pa.setResult("false");
						NotifyUtil.applePayConsumeUndoNotify(pa);
						return;
					}
					pa.setOut_trade_no(map.get("orderId"));
					pa.setErr_msg(map.get("errorMsg"));
					pa.setResult(map.get("result"));
					pa.setQueryId(map.get("queryId"));
					pa.setTraceNo(map.get("traceNo"));
					pa.setTraceTime(map.get("traceTime"));
					pa.setExtra_common_param(map.get("reqReserved"));
					pa.setRespCode(map.get("respCode"));
					pa.setRespMsg(map.get("respMsg"));
				} catch (PayException ex) {
					pa.setResult("false");
					pa.setErr_code(ex.getCode());
					pa.setErr_msg(ex.getMsg());
				}
				if ("true".equals(pa.getResult()) && NotifyUtil.applePayConsumeUndoNotify(pa)) {
					resp.getWriter().print("success");
				} else {
					resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				}
				return;
			}
			// apple refund
			else if (requestUrl.indexOf(PayConfig.APPLE_REFUND_NOTIFY) != -1) {
				UnionPayReturnParam pa = new UnionPayReturnParam();
				pa.setGroupName(groupName);
				log = new LogClient();
				try {
					Map<String, String> map = ApplePayUtil.refundCallBack(req, groupName, log);
					if (null == map) {
						pa.setErr_msg("参数为空");
						pa.setResult("false");
						NotifyUtil.applePayRefundNotify(pa);
						return;
					}
					pa.setOut_trade_no(map.get("orderId"));
					pa.setErr_msg(map.get("errorMsg"));
					pa.setResult(map.get("result"));
					pa.setQueryId(map.get("queryId"));
					pa.setTraceNo(map.get("traceNo"));
					pa.setTraceTime(map.get("traceTime"));
					pa.setExtra_common_param(map.get("reqReserved"));
					pa.setRespCode(map.get("respCode"));
					pa.setRespMsg(map.get("respMsg"));
				} catch (PayException ex) {
					pa.setResult("false");
					pa.setErr_code(ex.getCode());
					pa.setErr_msg(ex.getMsg());
				}
				if ("true".equals(pa.getResult()) && NotifyUtil.applePayRefundNotify(pa)) {
					resp.getWriter().print("success");
				} else {
					resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				}
				return;
			}

		} finally {
			// Runs on every exit, including early returns and thrown exceptions, so the LogClient
			// a branch opens is closed once.
			System.out.println("finally log=" + log);
			if (null != log) {
				log.close();
			}
		}
	}

}
