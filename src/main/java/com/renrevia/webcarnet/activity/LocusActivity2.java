/*
 * Replays a recorded drive on a Baidu map, one segment at a time. onCreate reads parallel latitude
 * and longitude arrays and start/end labels from the intent. It sets the zoom from how far the
 * farthest point lies from the first, centres the map on the first point and starts a background
 * thread. That thread runs initOverlays, which builds each overlay off the main thread and posts
 * every map change through handler: first the start marker, then every 500 ms a line segment plus
 * a moved car marker, then the end marker and a PopupOverlay. onDestroy interrupts the thread and
 * drops pending posts before destroying the MapView, and the other lifecycle calls are forwarded
 * to it.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.util.BMapUtil;
import com.renrevia.webcarnet.util.CarNetTool;
import com.renrevia.webcarnet.util.ManagerApplication;

/**
 * 功能：我的路线
 * 
 */
public class LocusActivity2 extends Activity {
	private MapView mapView;
	private MapController mapController;
	// 定位图层
	private PositionOverlay firstOverlay;
	private PositionOverlay firstOverlay1;
	private int Screen_width, Screen_height; // 屏幕宽 高
	private Button button_stric;
	private Button button_sta;
	private Button car_position;
	private Button local_position;
	private MKMapViewListener mMapListener = null;
	private View viewCache = null;
	private View linear_button;// 点击弹出文本点
	private View time_image = null;// 时间图标
	private TextView time_desc = null;// 显示时间
	private TextView pos_desc = null;// 显示地点
	private View speed_image = null;// 速度图标
	private TextView speed_desc = null;// 显示速度
	private View pos_desc_image = null;
	private View viewCache1 = null;
	private View linear_button1;// 点击弹出文本点
	private View time_image1 = null;// 时间图标
	private TextView time_desc1 = null;// 显示时间
	private TextView pos_desc1 = null;// 显示地点
	private View speed_image1 = null;// 速度图标
	private TextView speed_desc1 = null;// 显示速度
	private PopupOverlay pop = null;
	private Bitmap positionbutton_rawBitmap;
	private Bitmap sta_rawBitmap;
	private View pos_desc_image1 = null;
	private boolean carFlag = true;
	/**
	 * Two thirds of the screen width, set in onCreate. PositionOverlay1.onTap also uses it as the
	 * width of the popup panel.
	 */
	private int width;
	private boolean isClickButton = false;
	/**
	 * True while the popup opened by PositionOverlay1.onTap is showing, so the next tap hides it
	 * instead of showing it again.
	 */
	private boolean isClickButton1 = false;
	private TextView label;
	private String startpoint;
	private String endpoint;
	private String startTime;
	private String endTime;
	/**
	 * Built during field initialisation, which runs on the main thread, so every Runnable posted
	 * from the drawing thread touches the MapView on the UI thread.
	 */
	private Handler handler = new Handler();
	private Thread thread;
	private String speed;
	private WindowManager wm;
	private OverlayItem mItem;
	/**
	 * Kilometre value, so GetDistance returns kilometres for inputs in degrees.
	 */
	private double EARTH_RADIUS = 6378.137;// 地球半径

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature是让我们的Activity无标题。
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The BMapManager is kept on the application object and created only once, so later
		// openings of this screen reuse it. It is initialised before setContentView inflates the
		// layout that holds the MapView.
		ManagerApplication app = (ManagerApplication) this.getApplication();
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			// 如果使用地图 SDK，请初始化BMapManager
			app.mBMapManager
					.init(new ManagerApplication.MyGeneralListener());
		}
		this.setContentView(R.layout.ordermap);
		Intent intent = this.getIntent();
		// Both arrays must be non-null and non-empty, and lo must be at least as long as la,
		// because la[0] is read and lo is indexed with la's length.
		double[] la = intent.getDoubleArrayExtra("la");// 获得多个(纬度)
		double[] lo = intent.getDoubleArrayExtra("lo");// 获得多个(经度)
		startpoint = intent.getStringExtra("startpoint");
		endpoint = intent.getStringExtra("endpoint");
		startTime = intent.getStringExtra("startTime");
		endTime = intent.getStringExtra("endTime");
		// 获取窗口管理器
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// 获取屏幕的宽度
		width = wm.getDefaultDisplay().getWidth() * 2 / 3;
		// Example: on a 1080-pixel-wide display, width is 1080 * 2 / 3 = 720. The value is also
		// published to CarNetTool for other code.
		CarNetTool.PosWidth = width;
		// 屏幕控件初始化
		Screen_width = wm.getDefaultDisplay().getWidth();
		Screen_height = wm.getDefaultDisplay().getHeight();
		mapView = (MapView) findViewById(R.id.map11);
		mapView.setBuiltInZoomControls(true);
		// Overlays are built in the background, but they are attached only by Runnables posted to
		// handler. None of those can run before onCreate returns, so the zoom and centre below are
		// set first.
		mapView.getOverlays().clear();
		thread = new Thread() {
			@Override
			public void run() {
				initOverlays(la, lo);
			}
		};
		thread.start();
		mapController = mapView.getController();
		GetDistance(la[0] / 1000000, lo[0] / 1000000,
				la[la.length - 1] / 1000000, lo[la.length - 1] / 1000000);
		// Holds the distance from the first point to each point, so distances[0] is always 0 and
		// the maximum below is never negative.
		double[] distances = new double[la.length];
		for (int i = 0; i < distances.length; i++) {
			distances[i] = GetDistance(la[0] / 1000000, lo[0] / 1000000, la[i]
					/ 1000000, lo[i] / 1000000);
		}
		double maxDistance = distances[0];
		for (int i = 0; i < distances.length; i++) {
			if (maxDistance < distances[i]) {
				maxDistance = distances[i];
			}
		}
		// The farthest distance is scaled by a million and matched against bands 1.5 wide, each
		// band one zoom level lower. Example: a maximum of 0.000005 gives 5, which falls in (4.5,
		// 6] and sets zoom 13. Anything above 13.5 stays at 7.
		double distance = maxDistance * 1000000;
		if (distance <= 1.5) {
			mapController.setZoom(16);
		} else if (distance > 1.5 && distance <= 3) {
			mapController.setZoom(15);
		} else if (distance > 3 && distance <= 4.5) {
			mapController.setZoom(14);
		} else if (distance > 4.5 && distance <= 6) {
			mapController.setZoom(13);
		} else if (distance > 6 && distance <= 7.5) {
			mapController.setZoom(12);
		} else if (distance > 7.5 && distance <= 9) {
			mapController.setZoom(11);
		} else if (distance > 9 && distance <= 10.5) {
			mapController.setZoom(10);
		} else if (distance > 10.5 && distance <= 12) {
			mapController.setZoom(9);
		} else if (distance > 12 && distance <= 13.5) {
			mapController.setZoom(8);
		} else if (distance > 13.5 && distance <= 15) {
			mapController.setZoom(7);
		} else if (distance > 15 && distance <= 16.5) {
			mapController.setZoom(7);
		} else if (distance > 16.5) {
			mapController.setZoom(7);
		}
		// 设置地图中心点显示
		GeoPoint pt = new GeoPoint((int) (la[0] * 1000000),
				(int) (lo[0] * 1000000));
		// The GeoPoint takes coordinates multiplied by a million and truncated to int, so 39.9
		// becomes 39900000.
		mapController.setCenter(pt);

	}

	/**
	 * Degrees to radians, e.g. 180 gives PI.
	 */
	private double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * Haversine great-circle distance: a and b are the latitude and longitude differences in
	 * radians. The arc angle s is multiplied by EARTH_RADIUS, so the result is in the same unit as
	 * that radius.
	 */
	public double GetDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);

		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));

		s = s * EARTH_RADIUS;
		// Rounds to nine decimal places. For example, 0.1234567891234 becomes 123456789.1234,
		// rounds to 123456789, and divides back to 0.123456789.
		s = Math.round(s * 1000000000) / 1000000000.0;

		return s;
	}

	// 初始化数据 (on the drawing thread; the map changes are posted to the main thread)
	private void initOverlays(double[] la, double[] lo) {
		// Runs on the thread started in onCreate. Only object construction happens here. Every
		// change to mapView's overlay list is posted to the main thread.
		Drawable cdrawable = getResources().getDrawable(R.drawable.start_point);
		firstOverlay = new PositionOverlay(cdrawable, mapView);
		final PositionOverlay startOverlay = firstOverlay;
		GeoPoint point = new GeoPoint((int) (la[0] * 1000000),
				(int) (lo[0] * 1000000));
		OverlayItem overlayitem = new OverlayItem(point, "地图1", "您正在访问GPS车辆监控平台");
		overlayitem.setMarker(this.getResources().getDrawable(
				R.drawable.start_point));
		firstOverlay.addItem(overlayitem);
		// Clearing first makes the start marker the only overlay when the replay begins.
		handler.post(new Runnable() {
			public void run() {
				mapView.getOverlays().clear();
				mapView.getOverlays().add(startOverlay);
				mapView.refresh();
			}
		});
		PositionOverlay carOverlay = null;
		// Each step draws one segment from point i-1 to point i. An array of n points therefore
		// takes n-1 steps, about 500 ms apart.
		for (int i = 1; i < la.length; i++) {
			double[] la1 = new double[2];
			double[] lo1 = new double[2];
			la1[0] = la[i - 1];
			lo1[0] = lo[i - 1];
			la1[1] = la[i];
			lo1[1] = lo[i];
			try {
				// onDestroy interrupts the drawing: nothing more is drawn.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			// carOverlay is reassigned below, so the Runnable needs its own final copy of the
			// previous car marker in order to remove it. On the first step this copy is null.
			final PositionOverlay lastCar = carOverlay;
			cdrawable = getResources().getDrawable(R.drawable.car);
			GeoPoint point3 = new GeoPoint((int) (la[i] * 1000000),
					(int) (lo[i] * 1000000));
			OverlayItem overlayitem2 = new OverlayItem(point3, "地图1",
					"您正在访问GPS车辆监控平台");
			overlayitem2.setMarker(this.getResources().getDrawable(
					R.drawable.car));
			carOverlay = new PositionOverlay(cdrawable, mapView);
			carOverlay.addItem(overlayitem2);
			final PositionOverlay car = carOverlay;
			// A new GraphicsOverlay is made for each segment and is never removed. The drawn path
			// therefore grows while only the newest car marker stays on the map.
			GraphicsOverlay graphicsOverlay1 = new GraphicsOverlay(mapView);
			graphicsOverlay1.setData(drawLine(la1, lo1));
			handler.post(new Runnable() {
				public void run() {
					if (lastCar != null) {
						mapView.getOverlays().remove(lastCar);
					}
					mapView.getOverlays().add(car);
					mapView.getOverlays().add(graphicsOverlay1);
					mapView.refresh();
				}
			});
		}
		// firstOverlay is reused for the end marker. From here on it refers to the end overlay,
		// not the start.
		cdrawable = getResources().getDrawable(R.drawable.end_point);
		GeoPoint point2 = new GeoPoint((int) (la[la.length - 1] * 1000000),
				(int) (lo[la.length - 1] * 1000000));
		OverlayItem overlayitem1 = new OverlayItem(point2, "地图1", "您正在访问GPS车辆监控平台");
		overlayitem1.setMarker(this.getResources().getDrawable(
				R.drawable.end_point));
		firstOverlay = new PositionOverlay(cdrawable, mapView);
		firstOverlay.addItem(overlayitem1);
		final PositionOverlay endOverlay = firstOverlay;
		PopupClickListener popListener = new PopupClickListener() {
			@Override
			public void onClickedPopup(int index) {
			}
		};
		// The PopupOverlay is created inside the posted Runnable, so pop is set on the main thread
		// only after the end marker is added.
		handler.post(new Runnable() {
			public void run() {
				mapView.getOverlays().add(endOverlay);
				mapView.refresh();
				pop = new PopupOverlay(mapView, popListener);
			}
		});
	}

	/**
	 * Marker overlay for the start, car and end points. Returning true from onTap consumes a tap
	 * on an item without any other action.
	 */
	private class PositionOverlay extends ItemizedOverlay {
		public PositionOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(int index) {
			return true;
		}
	}

	/**
	 * 功能：响应其他事件
	 */
	private class PositionOverlay1 extends ItemizedOverlay {
		public PositionOverlay1(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		/**
		 * A tap on the map outside any item hides the popup. Returning false lets the map keep
		 * handling the tap.
		 */
		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			// 消去弹出泡泡
			if (pop != null) {
				pop.hidePop();
			}
			return false;
		}

		@Override
		public boolean onTap(int index) {
			// Cleared on any item tap. Nothing in the code shown here reads carFlag.
			carFlag = false;
			// Each tap toggles the popup. isClickButton1 tracks whether it is showing.
			// linear_button1 and pop must already exist, which needs runnableUi and initOverlays to
			// have run.
			if (isClickButton1) {
				pop.hidePop();
				isClickButton1 = false;
			} else {
				OverlayItem itemWeather = getItem(index);
				LinearLayout.LayoutParams posparams1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The panel gets a fixed width of two thirds of the screen before it is turned
				// into a bitmap, so the popup never grows wider than that.
				posparams1.width = width;
				linear_button1.setLayoutParams(posparams1);
				// Only the item at index 0 shows a popup. Every other index shows a toast instead
				// and leaves isClickButton1 false.
				if (index == 0) {
					System.out.println("点击：  " + index);
					Bitmap[] bitMaps = { BMapUtil
							.getBitmapFromView(linear_button1) };
					// The popup is drawn from a bitmap snapshot of linear_button1, anchored at the
					// item's point with a vertical offset of 80.
					pop.showPopup(bitMaps, itemWeather.getPoint(), 80);
					isClickButton1 = true;
				} else {
					Toast.makeText(getApplicationContext(),
							"当前子组件不存在", Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
	}

	/**
	 * 功能：画行驶路线
	 * 
	 * @param a1 纬度数组
	 * @param al 经度数组
	 * @return 路线图形
	 */
	public Graphic drawLine(double[] a1, double[] al) {
		// One GeoPoint per latitude, so al must be at least as long as a1. initOverlays always
		// passes two points, giving a single straight segment.
		GeoPoint[] linePoints = new GeoPoint[a1.length];
		for (int i = 0; i < a1.length; i++) {
			GeoPoint pt1 = new GeoPoint((int) (a1[i] * 1000000),
					(int) (al[i] * 1000000));
			linePoints[i] = pt1;
		}
		Geometry lineGeometry = new Geometry();
		lineGeometry.setPolyLine(linePoints);
		Symbol lineSymbol = new Symbol();
		Symbol.Color lineColor = lineSymbol.new Color();
		// Red-brown line at alpha 205 of 255, so it is slightly see-through, with width 8.
		lineColor.red = 155;
		lineColor.green = 28;
		lineColor.blue = 18;
		lineColor.alpha = 205;
		lineSymbol.setLineSymbol(lineColor, 8);
		Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
		return lineGraphic;

	}

	/**
	 * Builds a single point graphic of size 8 in opaque purple, in the same
	 * Geometry/Symbol/Graphic way as drawLine.
	 */
	public Graphic drawPoint(GeoPoint pt1) {
		Geometry pointGeometry = new Geometry();
		pointGeometry.setPoint(pt1, 8);
		Symbol pointSymbol = new Symbol();
		Symbol.Color pointColor = pointSymbol.new Color();
		pointColor.red = 204;
		pointColor.green = 51;
		pointColor.blue = 255;
		pointColor.alpha = 255;
		pointSymbol.setPointSymbol(pointColor);
		Graphic pointGraphic = new Graphic(pointGeometry, pointSymbol);
		return pointGraphic;

	}

	/**
	 * Forwards pause and resume to the MapView, which the Baidu SDK needs to stop and restart its
	 * rendering with the activity.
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
		// Stops the drawing, then destroys the map before the activity's own teardown, matching
		// the other lifecycle forwards.
		thread.interrupt();
		// The null token removes every pending Runnable, so no posted overlay change reaches the
		// map after it is destroyed.
		handler.removeCallbacksAndMessages(null);
		mapView.destroy();
		super.onDestroy();
	}

	/**
	 * Lets the MapView save and restore its own camera state in the same Bundle as the activity.
	 */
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

	/**
	 * 功能：让用户能够多角度查看地面比例、等高线、交通、卫星图的按钮
	 */
	private class ButtonStricListener implements View.OnClickListener {
		/**
		 * The traffic and satellite layers are switched so that only one is on: each button turns
		 * its own layer on and the other one off.
		 */
		@Override
		public void onClick(View v) {
			mapView.setTraffic(true);// 加载交通图层
			mapView.setSatellite(false);
		}
	}

	private class ButtonStaListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mapView.setSatellite(true);// 加载卫星图层
			mapView.setTraffic(false);
		}
	}

	/**
	 * 构建起点与终点的弹出窗口视图
	 */
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			// 更新界面
			viewCache = getLayoutInflater().inflate(R.layout.mapbutton2, null);
			// Builds the two popup panels, the start one from mapbutton2 and the end one from
			// mapbutton1. Every child gets margins scaled from positionbutton_rawBitmap, which
			// must be set before this runs.
			linear_button = viewCache.findViewById(R.id.linear_button);
			pos_desc_image = viewCache.findViewById(R.id.pos_desc_image);
			LinearLayout.LayoutParams posparams2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins scale with the bitmap's size. Example: a 1008x578 bitmap gives leftMargin
			// 1008 * 25 / 504 = 50 and topMargin 578 * 36 / 289 = 72. Multiplying before dividing
			// keeps the integer result from dropping to zero.
			posparams2.leftMargin = positionbutton_rawBitmap.getWidth() * 25
					/ 504;
			posparams2.topMargin = positionbutton_rawBitmap.getHeight() * 36
					/ 289;
			pos_desc_image.setLayoutParams(posparams2);
			pos_desc = (TextView) viewCache.findViewById(R.id.pos_desc);
			LinearLayout.LayoutParams posparams3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams3.leftMargin = positionbutton_rawBitmap.getWidth() * 25
					/ 504;
			posparams3.topMargin = positionbutton_rawBitmap.getHeight() * 36
					/ 289;
			posparams3.rightMargin = positionbutton_rawBitmap.getWidth() * 40
					/ 504;
			pos_desc.setLayoutParams(posparams3);
			speed_image = viewCache.findViewById(R.id.speed_image);
			LinearLayout.LayoutParams posparams4 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams4.leftMargin = positionbutton_rawBitmap.getWidth() * 25
					/ 504;
			posparams4.topMargin = positionbutton_rawBitmap.getHeight() * 36
					/ 289;
			speed_image.setLayoutParams(posparams4);
			speed_desc = (TextView) viewCache.findViewById(R.id.speed_desc);
			LinearLayout.LayoutParams posparams5 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams5.leftMargin = positionbutton_rawBitmap.getWidth() * 25
					/ 504;
			posparams5.topMargin = positionbutton_rawBitmap.getHeight() * 36
					/ 289;
			speed_desc.setLayoutParams(posparams5);
			speed_desc.setText("0 km/h");
			time_image = viewCache.findViewById(R.id.time_image);
			LinearLayout.LayoutParams posparams6 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams6.leftMargin = positionbutton_rawBitmap.getWidth() * 25
					/ 504;
			posparams6.topMargin = positionbutton_rawBitmap.getHeight() * 36
					/ 289;
			time_image.setLayoutParams(posparams6);
			time_desc = (TextView) viewCache.findViewById(R.id.time_desc);
			LinearLayout.LayoutParams posparams7 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams7.leftMargin = positionbutton_rawBitmap.getWidth() * 25
					/ 504;
			posparams7.topMargin = positionbutton_rawBitmap.getHeight() * 36
					/ 289;
			time_desc.setLayoutParams(posparams7);
			// Spaces in the place text become line breaks, so each word sits on its own line in
			// the panel.
			pos_desc.setText(startpoint.replace(" ", "\n"));
			time_desc.setText(startTime);
			viewCache1 = getLayoutInflater().inflate(R.layout.mapbutton1, null);
			linear_button1 = viewCache1.findViewById(R.id.linear_button1);
			pos_desc_image1 = viewCache1.findViewById(R.id.pos_desc_image1);
			LinearLayout.LayoutParams posparams8 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams8.leftMargin = positionbutton_rawBitmap.getWidth() * 25
					/ 504;
			posparams8.topMargin = positionbutton_rawBitmap.getHeight() * 36
					/ 289;
			pos_desc_image1.setLayoutParams(posparams8);
			pos_desc1 = (TextView) viewCache1.findViewById(R.id.pos_desc1);
			LinearLayout.LayoutParams posparams9 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams9.leftMargin = positionbutton_rawBitmap.getWidth() * 25
					/ 504;
			posparams9.topMargin = positionbutton_rawBitmap.getHeight() * 36
					/ 289;
			posparams9.rightMargin = positionbutton_rawBitmap.getWidth() * 40
					/ 504;
			pos_desc1.setLayoutParams(posparams9);
			speed_image1 = viewCache1.findViewById(R.id.speed_image1);
			LinearLayout.LayoutParams posparams10 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams10.leftMargin = positionbutton_rawBitmap.getWidth() * 25
					/ 504;
			posparams10.topMargin = positionbutton_rawBitmap.getHeight() * 36
					/ 289;
			speed_image1.setLayoutParams(posparams10);
			speed_desc1 = (TextView) viewCache1.findViewById(R.id.speed_desc1);
			LinearLayout.LayoutParams posparams11 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams11.leftMargin = positionbutton_rawBitmap.getWidth() * 25
					/ 504;
			posparams11.topMargin = positionbutton_rawBitmap.getHeight() * 36
					/ 289;
			speed_desc1.setLayoutParams(posparams11);
			speed_desc1.setText("0 km/h");
			time_image1 = viewCache1.findViewById(R.id.time_image1);
			LinearLayout.LayoutParams posparams12 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams12.leftMargin = positionbutton_rawBitmap.getWidth() * 25
					/ 504;
			posparams12.topMargin = positionbutton_rawBitmap.getHeight() * 36
					/ 289;
			time_image1.setLayoutParams(posparams12);
			time_desc1 = (TextView) viewCache1.findViewById(R.id.time_desc1);
			LinearLayout.LayoutParams posparams13 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams13.leftMargin = positionbutton_rawBitmap.getWidth() * 25
					/ 504;
			posparams13.topMargin = positionbutton_rawBitmap.getHeight() * 36
					/ 289;
			time_desc1.setLayoutParams(posparams13);
			pos_desc1.setText(endpoint.replace(" ", "\n"));
			time_desc1.setText(endTime);
		}
	};
}
