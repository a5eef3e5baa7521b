/*
 * Reports whether a string is null or contains only whitespace after trim().
 */
package com.gas.framework.utils;

public class StringUtils {

	public static boolean isNullOrBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
