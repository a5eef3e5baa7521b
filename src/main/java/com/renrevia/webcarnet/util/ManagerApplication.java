/*
 * Starts the application. It first initialises Framework, then reads the server base from the
 * manifest's application meta-data and passes it to CarNetTool. Finally it creates the single
 * BMapManager that map screens read from the public mBMapManager field, and starts it with a
 * listener that only logs.
 */
package com.renrevia.webcarnet.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.fennoza.android.framework.Framework;

public class ManagerApplication extends Application {
	// 地图引擎，所有地图页面共用
	public BMapManager mBMapManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Framework.init(this);
		// 服务器地址：manifest 中的 com.renrevia.webcarnet.server
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			String base = info.metaData.getString("com.renrevia.webcarnet.server");
			if (base != null) {
				CarNetTool.setServer(base);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mBMapManager = new BMapManager(this);
		mBMapManager.init(new MyGeneralListener());
	}

	// 地图引擎的网络和授权事件
	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// Both callbacks only log the error code under the tag web and change no state.
			Log.i("web", "地图网络状态: " + iError);
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.i("web", "地图授权状态: " + iError);
		}
	}
}
