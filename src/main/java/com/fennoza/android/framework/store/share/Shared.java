package com.fennoza.android.framework.store.share;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的SharedPreferences存取
 */
public class Shared {

	private static final String NAME = "fennoza_shared";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void put(Context context, String key, String value) {
		get(context).edit().putString(key, value).commit();
	}

	public static void put(Context context, String key, boolean value) {
		get(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * 不存在时返回""（调用者直接 new File(它)）
	 */
	public static String getString(Context context, String key) {
		return get(context).getString(key, "");
	}

	public static boolean getBoolean(Context context, String key) {
		return get(context).getBoolean(key, false);
	}

	/**
	 * 不存在时返回true
	 */
	public static boolean getBooleanTrue(Context context, String key) {
		return get(context).getBoolean(key, true);
	}

	public static void remove(Context context, String key) {
		get(context).edit().remove(key).commit();
	}
}
