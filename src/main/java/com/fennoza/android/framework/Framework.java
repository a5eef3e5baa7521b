/*
 * Reads the app's manifest meta-data at startup and copies it into shared static settings: the
 * three service addresses go into PortClient and the debug switch into Constants. PortClient's
 * business address starts empty, so request URLs can only be built after this has run.
 */
package com.fennoza.android.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fennoza.android.framework.function.PortClient;
import com.fennoza.android.framework.utils.StringUtils;

public class Framework {
	
	/**
	 * 初始化框架
	 * @param context
	 */
	public static void init(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
							context.getPackageName(),
							PackageManager.GET_META_DATA);
			// If the application has no meta-data at all, every setting keeps its current value,
			// including the debug flag.
			if (info != null && info.metaData != null) {
				Object o = info.metaData.get("com.fennoza.android.framework.url");
				if (o != null) {
					String url = String.valueOf(o);
					// A missing or blank address entry leaves the previous value in place.
					if (!StringUtils.isNullOrBlank(url)) {
						PortClient.url = url;
					}
				}
				o = info.metaData.get("com.fennoza.android.framework.url.download");
				if (o != null) {
					String url = String.valueOf(o);
					if (!StringUtils.isNullOrBlank(url)) {
						PortClient.downloadUrl = url;
					}
				}
				o = info.metaData.get("com.fennoza.android.framework.url.upload");
				if (o != null) {
					String url = String.valueOf(o);
					if (!StringUtils.isNullOrBlank(url)) {
						PortClient.uploadUrl = url;
					}
				}
				
				// Unlike the addresses, the debug flag is reset to false when its entry is missing
				// or blank, and any text other than "true" in any letter case also gives false.
				o = info.metaData.get("com.fennoza.android.framework.debug");
				if (o != null) {
					String debug = String.valueOf(o);
					if (!StringUtils.isNullOrBlank(debug)) {
						if (debug.toLowerCase().equals("true")) {
							Constants.DEBUG = true;
						} else {
							Constants.DEBUG = false;
						}
					}else
						Constants.DEBUG = false;
				}else
					Constants.DEBUG = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
