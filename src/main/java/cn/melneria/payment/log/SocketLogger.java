/*
 * Formats payment log records and writes each one to the local slf4j log and, when a LogClient is
 * given, to the log socket. All three log overloads end in the first one, which has Logger build a
 * PayLog and serialises it with toPostString. The class also wraps Logger's order price record and
 * check. A failed record is only logged; a failed check becomes a PayException.
 */
package cn.melneria.payment.log;

import cn.melneria.payment.PayConfig;
import cn.melneria.payment.entity.PayLog;
import cn.melneria.payment.exception.PayException;

import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * 通过socket(LogClient)记录的支付日志
 */
public class SocketLogger {

	static final org.slf4j.Logger logger = LoggerFactory.getLogger(SocketLogger.class);

	/**
	 * @param log 日志client,如果没有传null
	 */
	public static void log(LogPayType pay_type, String order_id, String trade_no,
			String direction, String params, String msg, String ip, String method, String url, String client_ip, LogClient log) {
		PayLog pLog = Logger.toPayLog(pay_type, order_id, trade_no, direction, params, msg, ip, method, url);
		// The same line goes to both outputs, so the local log and the socket copy match.
		String line = pLog.toPostString();
		logger.info(line);
		if (null != log) {
			log.send(line);
		}
	}

	public static void log(LogPayType pay_type, String order_id, String trade_no,
			String direction, Map<String, String> params, String msg, String ip, String method, String url, String client_ip, LogClient log) {
		log(pay_type, order_id, trade_no, direction, Logger.map2str(params), msg, ip, method, url, client_ip, log);
	}

	/**
	 * 终端日志
	 */
	public static void log(LogPayType pay_type, String order_id, String trade_no,
			String msg, String client_ip, LogClient log) {
		log(pay_type, order_id, trade_no, Logger.DIRECTION_D, "", msg, null, null, null, client_ip, log);
	}

	public static void debugInfo(String msg) {
		if (PayConfig.isDebug()) {
			logger.info(msg);
		}
	}

	/**
	 * 记录订单金额，失败只记录日志
	 */
	public static void logOrderPrice(String groupName, String order_id, String price, LogClient log) {
		try {
			// A null group name becomes an empty string before it reaches Logger.
			Logger.logOrderPrice(null == groupName ? "" : groupName, order_id, price);
		} catch (Exception ex) {
			// Any failure is only logged, so recording a price never stops the payment.
			logger.error("记录订单金额失败：" + order_id + "," + ex.getMessage());
			if (null != log) {
				log.send("记录订单金额失败：order_id=" + order_id);
			}
		}
	}

	/**
	 * 检查订单金额，金额不对抛出4002
	 */
	public static void checkOrderPrice(String groupName, String order_id, String price, LogClient log) throws PayException {
		boolean flag;
		try {
			flag = Logger.checkOrderPrice(null == groupName ? "" : groupName, order_id, price);
		} catch (PayException ex) {
			// A PayException from the check keeps its code; any other error becomes a code-0
			// PayException that carries its message.
			throw ex;
		} catch (Exception ex) {
			throw new PayException("检查订单金额异常：" + ex.getMessage());
		}
		// A false result from the check becomes code 4002.
		if (!flag) {
			throw new PayException(4002, "支付金额不对");
		}
	}
}
