/*
 * Static network helpers for Android: a confirm dialog that sends the user to the system settings
 * screen, connectivity checks through ConnectivityManager, and a list of the device's non-loopback
 * IP addresses. The dialog and the settings activity are tied to the parent activity when the
 * given activity has one, so the result of the settings screen arrives at whichever activity
 * started it.
 */
package com.fennoza.android.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.fennoza.android.framework.Constants;
import com.fennoza.android.framework.resource.R;
import com.fennoza.android.framework.view.dialog.CustomeDialog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class InternetUtils
{

	public static void setInternet(final Activity activity, final Runnable onCancelCallBack)
	{
		// Inside an activity group the dialog is attached to the parent activity.
		Activity act = activity.getParent() == null ? activity : activity.getParent();

		CustomeDialog.showConfirmDialog(act, R.string.dialog_title_prompt, R.string.dialog_netstate_message, R.string.btn_set_internet, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				Intent intent = null;

				// API level 11 and above opens the general settings screen; level 10 and below
				// opens the wireless settings screen.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
				{
					intent = new Intent("android.settings.SETTINGS");
				} else
				{
					intent = new Intent("android.settings.WIRELESS_SETTINGS");
				}

				// The caller's onActivityResult (or the parent's) receives SET_INTERNET_REQUEST
				// when the user returns.
				if (activity.getParent() != null)
				{
					activity.getParent().startActivityForResult(intent, Constants.IntentRequest.SET_INTERNET_REQUEST);
				} else
				{
					activity.startActivityForResult(intent, Constants.IntentRequest.SET_INTERNET_REQUEST);
				}
			}
		}, R.string.btn_cancel, new DialogInterface.OnClickListener()
		{
			// The cancel button and a back or outside cancel both run the same optional callback,
			// so it runs once for whichever path dismisses the dialog.
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if(onCancelCallBack != null)
				onCancelCallBack.run();
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				if(onCancelCallBack != null)
				onCancelCallBack.run();
			}
		});
	}

	/**
	 * True as soon as any network from getAllNetworkInfo reports CONNECTED; false when the manager
	 * or the list is null.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		boolean isAvailable = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
			if (networkInfos != null)
			{
				for (NetworkInfo networkInfo : networkInfos)
				{
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
					{
						isAvailable = true;
						break;
					}
				}
			}
		}
		return isAvailable;
	}

	public static boolean isWiFiNetworkAvailable(Context context)
	{
		boolean isAvailable = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// Only the active network's type is checked, not whether it is connected.
			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				isAvailable = true;
			}
		}
		return isAvailable;
	}

	/**
	 * Each non-loopback address is prepended with a trailing ";", so addresses A then B give
	 * "B;A;"; returns "" when there are none or enumeration throws SocketException.
	 */
	public static String getIpAddress(Context context)
	{ 
		String ips = "";
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface ni = en.nextElement();
				for (Enumeration<InetAddress> en2 = ni.getInetAddresses(); en2.hasMoreElements();)
				{
					InetAddress ia = en2.nextElement();

					if (!ia.isLoopbackAddress())
						ips = ia.getHostAddress().toString() + ";" + ips;
				}
			}
		} catch (SocketException e)
		{
		}
		return ips;
	}
}
