/*
 * Tracks recent signature results for each notifying IP in a static map. saveAfterSign appends
 * each result to the IP's queue and trims it to the last QUEUE_LENGTH entries. ipBlackCheck counts
 * the failures in that queue and refuses the IP once there are enough. Both methods synchronize on
 * the map itself.
 */
package cn.melneria.payment.log;

import cn.melneria.payment.exception.PayException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * 异步通知来源ip检查：每个ip保留最近的验签结果，失败过多即入黑名单
 */
public class IpChecker {

	static final org.slf4j.Logger logger = LoggerFactory.getLogger(IpChecker.class);

	/** 每个ip保留的最近验签结果数 */
	public static final int QUEUE_LENGTH = 10;
	/** 队列中的失败次数达到此数即入黑名单 */
	public static final int MAX_FAIL_COUNT = 5;

	private static final Map<String, LinkedList<String>> queues = new HashMap<String, LinkedList<String>>();

	public static void ipBlackCheck(String ip, LogClient log) throws PayException {
		int failCount = 0;
		synchronized (queues) {
			LinkedList<String> queue = queues.get(ip);
			if (null != queue) {
				for (String flag : queue) {
					// Any flag other than "1" counts as a failure, including null or unexpected
					// text.
					if (!"1".equals(flag)) {
						failCount++;
					}
				}
			}
		}
		// The count is compared after the lock is released. With up to 10 results kept, 5 or more
		// failures block the IP, e.g. 6 successes and 4 failures still pass.
		if (failCount >= MAX_FAIL_COUNT) {
			logger.error("ip已经入黑名单：" + ip);
			if (null != log) {
				log.send("ip已经入黑名单：ip=" + ip);
			}
			throw new PayException(4001, "ip已经入黑名单");
		}
	}

	/**
	 * 异步验签成功或者失败记录进IP成功失败队列
	 * @param flag 1成功，0失败
	 */
	public static void saveAfterSign(String ip, String flag, LogClient log) {
		synchronized (queues) {
			LinkedList<String> queue = queues.get(ip);
			if (null == queue) {
				queue = new LinkedList<String>();
				queues.put(ip, queue);
			}
			queue.addLast(flag);
			// Dropping the oldest entry keeps a sliding window, so an IP is let through again once
			// enough successes push its failures out.
			if (queue.size() > QUEUE_LENGTH) {
				queue.removeFirst();
			}
		}
	}
}
