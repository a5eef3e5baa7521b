/*
 * Hashes text with MD5 into hex.
 */
package com.renrevia.webcarnet.tool;

import java.security.MessageDigest;

public class Md5Tool {

	/**
	 * MD5加密，返回32位小写十六进制
	 */
	public static String MD5Encrypt(String str) {
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// b & 0xff stops negative bytes from sign-extending, and %02x pads each byte, so
				// 16 bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
