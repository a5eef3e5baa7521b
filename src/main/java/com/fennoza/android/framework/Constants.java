/*
 * Holds framework-wide settings: a mutable debug switch and a nested class of request-code
 * constants.
 */
package com.fennoza.android.framework;

public class Constants {

	/**
	 * 调试模式，由Framework.init根据配置设置
	 */
	public static boolean DEBUG = false;

	public static class IntentRequest {
		public static final int SET_INTERNET_REQUEST = 0x1001;
	}
}
