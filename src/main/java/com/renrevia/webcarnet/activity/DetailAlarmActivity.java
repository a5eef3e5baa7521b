/*
 * Shows where a single alarm message happened on a Baidu map and lets the user ask the server for
 * the vehicle's current position. onCreate makes sure the application-wide BMapManager exists and
 * reads the message and session values from the launching intent. It then places a car marker at
 * the message's coordinates or, if either coordinate is zero, at the point stored locally for the
 * vehicle number. The location button fetches a fresh position on a background thread and posts
 * either a marker update or a toast back to the main thread through the shared handler. The
 * lifecycle callbacks forward to the MapView.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Message;
import com.renrevia.webcarnet.util.ManagerApplication;
import com.renrevia.webcarnet.util.URLUtill;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailAlarmActivity extends Activity implements View.OnClickListener {
	private MapView mapView;
	private MapController mapController;
	private ArrayList<String> sys = new ArrayList<String>();
	private ArrayList<String> shes = new ArrayList<String>();
	private String startmdn,sign,jsonStr,login_name;
	private Message message;
	private TextView location,desc;
	private double lon,lat;
	private Handler handler = new Handler();
	private String pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailalarm);
		ManagerApplication app = (ManagerApplication) this.getApplication();
		// The map manager is kept on the application object, so it is created and initialised only
		// on the first map screen and reused after that.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			/**
			 * 如果BMapManager没有初始化则初始化BMapManager
			 */
			app.mBMapManager.init(new ManagerApplication.MyGeneralListener());
		}
		mapView = (MapView) findViewById(R.id.map);
		mapView.getOverlays().clear();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		sys = bundle.getStringArrayList("sys");
		shes = bundle.getStringArrayList("shes");
		startmdn = bundle.getString("mdn");
		sign = bundle.getString("sign");
		jsonStr = bundle.getString("jsonStr");
		login_name = bundle.getString("loginname");
		message = bundle.getParcelable("msg");
		// The vehicle number from the message replaces the "mdn" extra, so both the local fallback
		// lookup and the location request use the message's vnum.
		startmdn = message.getVnum();
		location = (TextView) findViewById(R.txt.location);
		desc = (TextView) findViewById(R.txt.desc);
		desc.setText(message.getContent());

		findViewById(R.btn.location).setOnClickListener(new LocationListener());
		findViewById(R.btn.back).setOnClickListener(this);

		mapController = mapView.getController();
		// A zero latitude or longitude counts as "no position", and the stored point for the
		// vehicle is used instead; degrees become integer microdegrees for GeoPoint, e.g. 39.915
		// becomes 39915000 (the cast truncates).
		if (message.getLat() != 0 && message.getLon() != 0) {
			init((int) (message.getLat() * 1E6), (int) (message.getLon() * 1E6));
		}else{
			DbHandler dbHandler = DbHandler.getInstance(this);
			init((int) (dbHandler.getPointInfo(startmdn).getLat()*1E6), (int) (dbHandler.getPointInfo(startmdn).getLon()*1E6));
		}

		mapController.setZoom(14);
	}

	/**
	 * Clears every overlay and adds one new overlay holding a single car marker at the given
	 * microdegree point, then centres on it; clearing first stops repeated location refreshes from
	 * piling up markers, and refresh() is what redraws the overlays.
	 */
	public void init(int latitude, int longitude) {

		mapView.getOverlays().clear();
		Drawable cdrawable = getResources().getDrawable(R.drawable.car);
		PositionOverlay pfirstOverlay = new PositionOverlay(cdrawable, mapView);
		GeoPoint point = new GeoPoint(latitude, longitude);

		OverlayItem overlayitem = null;
		overlayitem = new OverlayItem(point, "地图", "您正在访问GPS车辆监控平台");
		overlayitem.setMarker(getResources().getDrawable(R.drawable.car)); // 为overlayitem设置图标。
		pfirstOverlay.addItem(overlayitem);

		mapView.getOverlays().add(pfirstOverlay);
		mapController.setCenter(point);

		mapView.refresh(); // 刷新地图
	}

	// 图标的覆盖物
	private class PositionOverlay extends ItemizedOverlay {
		public PositionOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {

			return false;
		}

		/**
		 * A tap on a marker reports as handled, while the GeoPoint overload returns false so taps
		 * on empty map are not consumed.
		 */
		@Override
		public boolean onTap(int index) {
			if (index != 0) {
				Intent it2 = new Intent("com.renrevia.webcarnet.container.showOverlayContainer");
			}
			return true;
		}

	}

	/**
	 * Posted through the handler from the worker thread, so the toast is created on the main
	 * thread.
	 */
	Runnable noPositionToast = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(DetailAlarmActivity.this.getApplicationContext(), "暂无位置上来", Toast.LENGTH_SHORT).show();
		}
	};

	public class LocationListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The request runs off the main thread; the reply is JSON whose "b" code is 0 on
			// success, with "pos" holding a nested JSON string carrying lat and lon, and a null
			// reply maps to -1 and so to the toast.
			new Thread(new Runnable() {
				@Override
				public void run() {
					URLUtill util = new URLUtill();
					String json = util.getPosition(sign, startmdn);
					try {
						int b = json == null ? -1 : new JSONObject(json).getInt("b");
						if (b == 0) {
							String pos = new JSONObject(json).getString("pos");
							double lat = new JSONObject(pos).getDouble("lat");
							double lon = new JSONObject(pos).getDouble("lon");
							// The map is changed on the main thread.
							handler.post(new Runnable() {
								public void run() {
									init((int) (lat * 1E6), (int) (lon * 1E6));
								}
							});
						} else {
							handler.post(noPositionToast);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.btn.back:
			finish();
			break;
		}
	}

	/**
	 * Each lifecycle callback is passed to the MapView so the map pauses, resumes, frees its
	 * resources and saves or restores its state together with the activity.
	 */
	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapView.onRestoreInstanceState(savedInstanceState);
	}
}
