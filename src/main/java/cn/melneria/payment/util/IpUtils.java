/*
 * Address lookups: the host's first non-loopback IPv4 address, the TCP peer address of a request,
 * and the client address taken from forwarding headers.
 */
package cn.melneria.payment.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

/**
 * ip工具
 */
public class IpUtils {

	/**
	 * 本机地址(第一个非回环的IPv4地址)
	 */
	public static String getIp() throws SocketException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					return address.getHostAddress();
				}
			}
		}
		// Null when the machine has only loopback or IPv6 addresses.
		return null;
	}

	/**
	 * 客户端ip(tcp/ip)
	 */
	public static String getIp(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	/**
	 * 访问ip(nginx代理的真实地址)
	 */
	public static String getFullIp(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (!T.isEmpty(ip)) {
			return ip.split(",")[0].trim();
		}
		ip = request.getHeader("X-Real-IP");
		if (!T.isEmpty(ip)) {
			return ip.trim();
		}
		return request.getRemoteAddr();
	}
}
