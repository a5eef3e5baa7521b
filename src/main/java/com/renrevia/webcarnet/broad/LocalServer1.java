/*
 * Polls the positions of all devices for the sign in the start intent from a background thread,
 * parses the reply into PointInfo objects and broadcasts them as
 * "com.renrevia.webcarnet.device.queryAll". The thread pauses on its own monitor between passes.
 * TimeReceiver, registered in onCreate, changes the pause length and calls notify to end a pause
 * early. onDestroy unregisters it and clears flag, which the loop reads before each request.
 */
package com.renrevia.webcarnet.broad;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.utils.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls device positions through getallPositionUpdate with the "sign" from the start intent, and
 * broadcasts them as "com.renrevia.webcarnet.device.queryAll".
 */
public class LocalServer1 extends Service {
	boolean flag = true;
	private Handler handler = new Handler();
	private String str;
	private TimeReceiver timeReceiver;
	private String sign;
	private String content;
	private String exitstr = "exit";
	private static ExecutorService executorService = Executors.newFixedThreadPool(3);
	/**
	 * Pause in milliseconds used by wait(time) after each pass; replaced by the "data" extra of a
	 * time-change broadcast.
	 */
	private long time = 5 * 60 * 1000;// 默认为5分钟
	private boolean bflag = true;
	/**
	 * Set only when the last entry, p<pn>, has been read, so pn = 0 or a parse failure leaves it
	 * false and no broadcast is sent.
	 */
	private boolean isSuccess = false;
	private ArrayList<PointInfo> pointInfos = new ArrayList<PointInfo>();
	private boolean isFlag = false;
	@Override
	public void onCreate() {
		flag = true;
		// 注册时间监听
		timeReceiver = new TimeReceiver();
		registerReceiver(timeReceiver, new IntentFilter(
				"com.renrevia.webcarnet.time.timechange"));
		super.onCreate();
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		if (intent != null) {
			sign = intent.getStringExtra("sign");
			doJob();
		}
		super.onStart(intent, startId);
	}
	public void doJob() {
		// A Thread can be started only once: a second start command keeps the running thread,
		// which polls with the new sign on its next pass.
		if (locationThread.getState() == Thread.State.NEW) {
			locationThread.start();
		}
	}
	Thread locationThread = new Thread() {

		public void run() {
			while (flag) {
				URLUtill util = new URLUtill();
				str = util.getallPositionUpdate(sign);
				// A null reply skips the parse; the wait below still runs.
				if (str != null) {
					try {
						JSONObject json = new JSONObject(str);
						String s = json.getString("b");
						// Success is b = "0" with case ignored; entries run from p1 through pn, so
						// pn = 4 reads p1 to p4 and raises isSuccess at i = 4.
						if (s.equalsIgnoreCase("0")) {
							int pn = json.getInt("pn");
							PointInfo info = null;
							JSONObject carInfo = null;
							for (int i = 1; i <= pn; i++) {
								info = new PointInfo();
								carInfo = json.getJSONObject("p" + i);
								info.setAddress(carInfo.getString("addrname"));// 地址
								info.setMdn(carInfo.getString("mdn"));// 手机号
								info.setSpeed(carInfo.getString("speed"));// 速度
								info.setTime(carInfo.getString("time"));// 时间
								 info.setStatus(carInfo.getInt("vst"));// 状态
								double blat = carInfo.getDouble("lat");
								double blon = carInfo.getDouble("lon");
								info.setLat(blat);// 纬度
								info.setLon(blon);// 经度
								pointInfos.add(info);
								if (i == pn) {
									isSuccess = true;
								}
							}
							if (isSuccess) {
								isSuccess = false;
								Intent intent = new Intent();
								intent.setAction("com.renrevia.webcarnet.device.queryAll");
								intent.putParcelableArrayListExtra(
										"pointInfos", pointInfos);
								sendBroadcast(intent);
								// Emptied after sending so the next reply starts a fresh list.
								pointInfos.clear();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				synchronized (locationThread) {
					try {
						// Woken early by TimeReceiver's notify on this same object, otherwise
						// after time milliseconds.
						locationThread.wait(time);
						str = null;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}
	};

	/**
	 * 时间监听，用于改变时间的接收
	 * */
	private class TimeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String timeStr = intent.getStringExtra("data");
			if (timeStr != null) {
				// A value of "0" makes the next wait last until a notify; non-numeric text throws
				// NumberFormatException, and the notify below is skipped.
				time = Long.parseLong(timeStr);
			}
			// notify must hold the same monitor the loop waits on; it starts the next pass at
			// once.
			synchronized (locationThread) {
				locationThread.notify();
			}
		}
	}
	public void onDestroy() {

		if (timeReceiver != null) {
			unregisterReceiver(timeReceiver);
		}
		Log.i("web", "localserver进入删除！！");
		// The loop tests this before each request, so it can still finish one wait of up to time
		// milliseconds.
		flag = false;
		super.onDestroy();
	}
}
