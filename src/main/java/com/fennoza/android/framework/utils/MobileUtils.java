/*
 * Builds a PhoneInfo snapshot of the device from the Context given at construction: telephony
 * identifiers, Build model, brand and version strings, default display size, Wi-Fi MAC address and
 * this app's version name. Every telephony and Build string that is null or blank is stored as "",
 * so readers never see null for those fields. The MAC is set only when WifiManager returns
 * connection info, and the version only when the package lookup succeeds.
 */
package com.fennoza.android.framework.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fennoza.android.framework.entity.PhoneInfo;

public class MobileUtils
{

	private Context context;

	public MobileUtils(Context context)
	{
		this.context = context;
	}

	public PhoneInfo readPhoneInfo()
	{
		PhoneInfo info = new PhoneInfo();

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String imei = tm.getDeviceId();
		if (StringUtils.isNullOrBlank(imei))
		{
			imei = "";
		}
		info.setImei(imei);

		String imsi = tm.getSubscriberId();
		if (StringUtils.isNullOrBlank(imsi))
		{
			imsi = "";
		}
		info.setImsi(imsi);

		String msisdn = tm.getLine1Number();
		if (StringUtils.isNullOrBlank(msisdn))
		{
			msisdn = "";
		}
		info.setMsisdn(msisdn);

		String model = Build.MODEL;
		if (StringUtils.isNullOrBlank(model))
		{
			model = "";
		}
		info.setModel(model);

		String brand = Build.BRAND;
		if (StringUtils.isNullOrBlank(brand))
		{
			brand = "";
		}
		info.setBrand(brand);

		// SDK holds the API level as a string.
		String sdk = Build.VERSION.SDK;
		if (StringUtils.isNullOrBlank(sdk))
		{
			sdk = "";
		}
		info.setSdk(sdk);

		String release = Build.VERSION.RELEASE;
		if (StringUtils.isNullOrBlank(release))
		{
			release = "";
		}
		info.setRelease(release);

		String incremental = Build.VERSION.INCREMENTAL;
		if (StringUtils.isNullOrBlank(incremental))
		{
			incremental = "";
		}
		info.setIncremental(incremental);

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Pixel size of the default display in its current orientation, so width and height swap
		// when the device rotates.
		wm.getDefaultDisplay().getMetrics(dm);
		info.setWidth(dm.widthPixels);
		info.setHeight(dm.heightPixels);

		/**
		 * 获取wifi地址 mac
		 */
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (null != wifiInfo)
			info.setMac(wifiInfo.getMacAddress());

		try {
			// Flags 0 request only basic package data; versionName comes from the app manifest,
			// and if the lookup fails the version stays unset.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			info.setVersion(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return info;
	}
}
