/*
 * Runs a background loop that repeatedly sends this device's circle position with the id of the
 * group from the start intent, and turns each reply into a member list broadcast as
 * "com.renrevia.webcarnet.circle.queryAll". onCreate registers two receivers: LocationReceiver
 * stores the device's own latitude and longitude in the shared Constants, and TimeReceiver changes
 * the polling interval. onStart reads the group and starts locationThread, which pauses on its own
 * monitor between passes so TimeReceiver can end a pause early with notify. onDestroy unregisters
 * both receivers and clears flag, which the loop reads before each pass.
 */
package com.renrevia.webcarnet.broad;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.entity.CircleLocationInfo;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.utils.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the positions of the circle members for the group given in the start intent, and
 * broadcasts them as "com.renrevia.webcarnet.circle.queryAll".
 */
public class CircleCarServer extends Service {
	private boolean flag = true;
	private Handler handler = new Handler();
	private String str;
	private TimeReceiver timeReceiver;
	private String sign;
	private String content;
	private LocationReceiver localReceiver;
	private CarGroup group;
	private String exitstr = "exit";
	private long time = 3*1000;// 默认为3秒
	private boolean bflag = true;
	/**
	 * Raised only once the last entry, p<pn>, has been parsed; it gates the broadcast and is reset
	 * before sending.
	 */
	private boolean isSuccess = false;
	private ArrayList<CircleLocationInfo> pointInfos = new ArrayList<CircleLocationInfo>();
	private boolean isFlag = false;
	private static ExecutorService executorService = Executors.newFixedThreadPool(3);
	
	@Override
	public void onCreate() {
		flag = true;
		timeReceiver = new TimeReceiver();
		registerReceiver(timeReceiver, new IntentFilter(
				"com.renrevia.webcarnet.circle.ctimechange"));
		// 注册本地服务接收器
		localReceiver = new LocationReceiver();
		registerReceiver(localReceiver, new IntentFilter(
				"com.renrevia.webcarnet.location.queryUserLocation"));
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		if (intent != null) {
			// getExtras() must be non-null and hold a Parcelable "group", because the loop calls
			// group.getGid() on every pass.
			group = intent.getExtras()
					.getParcelable("group");
			try{
				// A Thread may be started only once, so a repeated start command throws
				// IllegalThreadStateException here and the catch prints it; the new group is
				// already stored, and the running loop uses it on its next request.
				doJob();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		super.onStart(intent, startId);
	}
	public void doJob() {
		locationThread.start();
	}
	/**
	 * 接收得到当前地理位置的信息给传回来的广播
	 * */
	private class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			double lat = intent.getDoubleExtra("lat", 0);
			double lon = intent.getDoubleExtra("lon", 0);
			String address = intent.getStringExtra("addr");
			// A zero latitude or longitude, which is also the value used when an extra is missing,
			// leaves the stored position unchanged.
			if (lat != 0 && lon != 0) {
				com.renrevia.webcarnet.contants.Constants.lat = lat;
				com.renrevia.webcarnet.contants.Constants.lon = lon;
				Log.i("web", "圈子上面得到自己的位置的经纬度： " + lat + "  " + lon);
			}
		}
	}

	/**
	 * 时间监听，用于改变时间的接收
	 * */
	private class TimeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String timeStr = intent.getStringExtra("data");
			Log.i("web", "圈子中时间选择：  " + timeStr);
			if (timeStr != null) {
				// The value is read as milliseconds for wait(time); "0" makes the loop wait until
				// the next notify, and non-numeric text makes parseLong throw
				// NumberFormatException.
				time = Long.parseLong(timeStr);
			}
			// notify needs the monitor of locationThread, the object the loop waits on; it ends
			// the current pause so a new pass starts at once, and the new interval applies to the
			// following wait.
			synchronized (locationThread) {
				locationThread.notify();
			}
		}
	}

	public void onDestroy() {

		if (timeReceiver != null) {
			unregisterReceiver(timeReceiver);
		}
		if (localReceiver != null) {
			unregisterReceiver(localReceiver);
		}
		Log.i("web", "圈子的获取位置进入删除！！");
		// The loop sees this only at its next check, after the request and wait already under way,
		// which can take up to time milliseconds.
		flag = false;
		super.onDestroy();
	}

	Thread locationThread = new Thread() {

		public void run() {
			while (flag) {
				URLUtill util = new URLUtill();
				str = util.addCircleLocationInfos(com.renrevia.webcarnet.contants.Constants.sign, group.getGid(),
						com.renrevia.webcarnet.contants.Constants.clon + "",
						com.renrevia.webcarnet.contants.Constants.clat + "");
				if (str != null) {
					try {
						JSONObject json = new JSONObject(str);
						String s = json.getString("b");
						// b equal to "0" (case ignored) marks success; pn gives the member count
						// and entries are keyed p1 to pn, so pn = 3 reads p1, p2 and p3 and raises
						// isSuccess at i = 3. With pn = 0 the loop body never runs and nothing is
						// broadcast.
						if (s.equalsIgnoreCase("0")) {
							int pn = json.getInt("pn");//圈子中设备的数量
							String creater = json.getString("creater");//创建者
							String cen = json.getString("cen");
							CircleLocationInfo info = null;
							JSONObject carInfo = null;
							for (int i = 1; i <= pn; i++) {
								info = new CircleLocationInfo();
								carInfo = json.getJSONObject("p" + i);
								info.setItname(carInfo.getString("itname"));//设备的名称
								info.setMdn(carInfo.getString("mdn"));// 手机号
								info.setLon(carInfo.getDouble("lon"));// 经度
								info.setLat(carInfo.getDouble("lat"));// 纬度
								info.setVtype(carInfo.getString("vtype"));//车辆的类型
								pointInfos.add(info);
								if (i == pn) {
									isSuccess = true;
								}
							}
							if(isSuccess)
							{
								isSuccess = false;
								Intent intent = new Intent();
								intent.setAction("com.renrevia.webcarnet.circle.queryAll");
								intent.putExtra("creater", creater);
								intent.putExtra("cen", cen);
								intent.putParcelableArrayListExtra(
										"pointInfos", pointInfos);
								sendBroadcast(intent);
								pointInfos.clear();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					synchronized (locationThread) {
						try {
							// Returns on TimeReceiver's notify or after time milliseconds,
							// whichever comes first.
							locationThread.wait(time);
							str = null;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};
}
