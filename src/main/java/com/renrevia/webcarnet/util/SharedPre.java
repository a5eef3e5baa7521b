/*
 * Reads and writes strings in the app-private "user" preferences file, keyed by login_name. Both
 * methods open the same file, so a write is seen by later reads.
 */
package com.renrevia.webcarnet.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 存取数据的共享文件
 * 
 */
public class SharedPre {

	/** 读取 */
	public static String ReadSharedPreferences(String login_name, Context c) {
		SharedPreferences share = c.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// Returns null when the key was never written.
		return share.getString(login_name, null);
	}

	/** 写入 */
	public static void WriteSharedPreferences(String login_name,
			String strsave, Context c) {
		SharedPreferences share = c.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit(); // 编辑文件
		edit.putString(login_name, strsave);// 根据键值对添加
		// commit saves synchronously and blocks until the write finishes.
		edit.commit();// 提交数据保存
	}
}
