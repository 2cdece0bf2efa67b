/*
 * Lenient conversions. Parsing returns a default on null or unparsable input, and a null or
 * whitespace-only string counts as empty.
 */
package cn.melneria.payment.util;

/**
 * 类型转换工具
 */
public class T {

	public static int toInt(String str, int def) {
		try {
			// The value is trimmed first, so " 42 " gives 42. A null str throws inside the try and
			// returns def.
			return Integer.parseInt(str.trim());
		} catch (Exception ex) {
			return def;
		}
	}

	public static double toDouble(String str, double def) {
		try {
			return Double.parseDouble(str.trim());
		} catch (Exception ex) {
			return def;
		}
	}

	public static boolean isEmpty(String str) {
		return null == str || "".equals(str.trim());
	}
}
