/*
 * Forwards info messages to android.util.Log only while Constants.DEBUG is true.
 */
package com.fennoza.android.framework.utils;

import com.fennoza.android.framework.Constants;

/**
 * 只在调试模式下输出日志
 */
public class Log {

	public static void i(String tag, String msg) {
		if (Constants.DEBUG) {
			android.util.Log.i(tag, msg);
		}
	}
}
