package com.calbedor.util;

import android.util.Log;

/**
 * Log wrapper: writes to android.util.Log only when AppConstants.ISDEBUG; a null message is
 * logged as "null".
 */
public class CMyLog {

	public static void i(String _tag, String _msg) {
		if (AppConstants.ISDEBUG) {
			Log.i(_tag, String.valueOf(_msg));
		}
	}

	public static void d(String _tag, String _msg) {
		if (AppConstants.ISDEBUG) {
			Log.d(_tag, String.valueOf(_msg));
		}
	}

	public static void w(String _tag, String _msg) {
		if (AppConstants.ISDEBUG) {
			Log.w(_tag, String.valueOf(_msg));
		}
	}

	public static void e(String _tag, String _msg) {
		if (AppConstants.ISDEBUG) {
			Log.e(_tag, String.valueOf(_msg));
		}
	}
}
