package com.calbedor.util;

/**
 * 字符串工具方法
 */
public class StringHelper {

	/**
	 * @return true when the string is null or ""
	 */
	public static boolean isEmpty(String _str) {
		return _str == null || _str.length() == 0;
	}

	/**
	 * Returns the string ending with the given suffix, appending it when missing.
	 * A null string is treated as "" (gives the suffix alone).
	 */
	public static String setStrEndWith(String _str, String _suffix) {
		if (_str == null) {
			_str = "";
		}
		if (_str.endsWith(_suffix)) {
			return _str;
		}
		return _str + _suffix;
	}
}
