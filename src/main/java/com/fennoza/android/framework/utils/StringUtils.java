/*
 * Small string checks: blank detection, an all-digit test and a test for Chinese characters.
 */
package com.fennoza.android.framework.utils;

import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Matches one character in the range U+4E00..U+9FA5; find() needs only one such character
	 * anywhere in the string.
	 */
	private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]");

	public static boolean isNullOrBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 是否全部为数字
	 */
	public static boolean isNumeric(String str) {
		if (isNullOrBlank(str)) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			// Character.isDigit also accepts non-ASCII digits such as full-width ones, so the test
			// is not limited to 0-9.
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 是否含有汉字
	 */
	public static boolean containsChinese(String str) {
		return str != null && CHINESE.matcher(str).find();
	}
}
