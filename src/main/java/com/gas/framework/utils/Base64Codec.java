/*
 * Converts between text and Base64 using UTF-8 in both directions. Encoding emits a single line
 * because of NO_WRAP.
 */
package com.gas.framework.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * UTF-8文本的Base64编解码
 */
public class Base64Codec {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encode(String str) {
		return Base64.encodeToString(str.getBytes(UTF8), Base64.NO_WRAP);
	}

	public static String decode(String str) {
		return new String(Base64.decode(str, Base64.DEFAULT), UTF8);
	}
}
