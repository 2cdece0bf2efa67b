/*
 * Opens one TCP connection to the payment log service when it is built, and writes
 * newline-terminated UTF-8 lines to it. After any connect or write failure, close drops the socket
 * and stream, and every later send does nothing.
 */
package cn.melneria.payment.log;

import cn.melneria.payment.PayConfig;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.LoggerFactory;

/**
 * 一次请求到支付日志服务socket的连接，未配置log.socket.host时不连接；
 * 连接或写入失败只记录，不影响支付
 */
public class LogClient {

	static final org.slf4j.Logger logger = LoggerFactory.getLogger(LogClient.class);

	private Socket socket;
	private OutputStream out;

	public LogClient() {
		String host = PayConfig.getSocketHost();
		if (null == host || "".equals(host.trim())) {
			return;
		}
		try {
			socket = new Socket();
			// The connect waits at most 3000 ms, so an unreachable log host can delay construction
			// by up to three seconds.
			socket.connect(new InetSocketAddress(host.trim(), PayConfig.getSocketPort()), 3000);
			out = socket.getOutputStream();
		} catch (Exception ex) {
			logger.error("连接支付日志socket失败：" + ex.getMessage());
			close();
		}
	}

	/**
	 * 发送一行日志
	 */
	public synchronized void send(String line) {
		// A null stream means no host is configured or the connection has already failed.
		if (null == out) {
			return;
		}
		try {
			// Newlines inside the text become spaces so each call stays one line on the receiving
			// side, e.g. a\nb is sent as a b.
			out.write((line.replace("\n", " ") + "\n").getBytes("UTF-8"));
			out.flush();
		} catch (Exception ex) {
			logger.error("写入支付日志socket失败：" + ex.getMessage());
			close();
		}
	}

	/**
	 * Can be called more than once; after the first call the fields are null and nothing is closed
	 * again.
	 */
	public synchronized void close() {
		try {
			if (null != socket) {
				socket.close();
			}
		} catch (Exception ex) {
			logger.error("关闭支付日志socket失败：" + ex.getMessage());
		}
		socket = null;
		out = null;
	}
}
