/*
 * Replays a recorded trip on a Baidu map. onCreate reads parallel latitude and longitude arrays
 * and the start and end labels from the launching Intent, picks a zoom level from how far the
 * track strays from its first point, and starts a worker thread. That thread runs initOverlays: it
 * places a start marker, then every 500 ms posts to the main-thread handler a car marker at the
 * next point and a line segment from the previous point, removing the previous car marker. At the
 * end it adds an end marker and creates the popup layer. The fields pop, linear_button1 and width
 * are shared by that thread, the tap overlays and the popup layout code, and onDestroy interrupts
 * the thread and drops its pending posts before destroying the map.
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

public class LocusActivity1 extends Activity {
	private MapView mapView;
	private MapController mapController;
	private Button local_position;
	private Button car_position;
	private Button button_stric;
	private Button button_sta;
	private PositionOverlay firstOverlay;
	private PositionOverlay firstOverlay1;
	/**
	 * Two thirds of the screen width in pixels, set in onCreate; PositionOverlay1 forces the popup
	 * layout to this width before drawing it.
	 */
	private int width = 0;
	private int Screen_width;
	private int Screen_height;
	private WindowManager wm;
	private MKMapViewListener mMapListener = null;
	private View viewCache = null;
	private View linear_button;// 布局中显示的按钮图片
	private View time_image = null;
	private TextView time_desc = null;
	private TextView pos_desc = null;
	private View speed_image = null;
	private TextView speed_desc = null;
	private View pos_desc_image = null;
	private View viewCache1 = null;
	private View time_image1 = null;
	private TextView time_desc1 = null;
	private TextView pos_desc1 = null;
	private View speed_image1 = null;
	private TextView speed_desc1 = null;
	private PopupOverlay pop = null;// 弹出泡泡图层
	private Bitmap positionbutton_rawBitmap;
	private Bitmap sta_rawBitmap;
	private View linear_button1;
	private View pos_desc_image1 = null;
	private boolean carFlag = true;
	private String startpoint;
	private String endpoint;
	private String startTime;
	private String endTime;
	private TextView label;
	private boolean isClickButton = false;
	/**
	 * True while the end popup is showing, so that the next tap on the marker hides it instead of
	 * opening it again.
	 */
	private boolean isClickButton1 = false;
	private OverlayItem mItem;
	private String speed;

	/**
	 * Built while the activity is constructed on the main thread, so every Runnable posted through
	 * it runs on the UI thread; initOverlays relies on this to change the map from its worker
	 * thread.
	 */
	private Handler handler = new Handler();
	private Thread drawThread;
	/**
	 * Earth's equatorial radius in kilometres, which makes GetDistance return kilometres.
	 */
	private double EARTH_RADIUS = 6378.137;

	// 构建起点和终点的气泡视图
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			// Inflates the start and end popup layouts and fills them from the Intent strings.
			// Every margin scales with positionbutton_rawBitmap: a 1008 by 578 bitmap gives a left
			// margin of 50 and a top margin of 72. linear_button1, built here, is what
			// PositionOverlay1 turns into the popup image.
			viewCache = getLayoutInflater().inflate(R.layout.mapbutton2, null);
			linear_button = viewCache.findViewById(R.id.linear_button);
			pos_desc_image = viewCache.findViewById(R.id.pos_desc_image);
			LinearLayout.LayoutParams posparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams.leftMargin = positionbutton_rawBitmap.getWidth() * 25 / 504;
			posparams.topMargin = positionbutton_rawBitmap.getHeight() * 36 / 289;
			pos_desc_image.setLayoutParams(posparams);
			pos_desc = (TextView) viewCache.findViewById(R.id.pos_desc);
			LinearLayout.LayoutParams posparams1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams1.leftMargin = positionbutton_rawBitmap.getWidth() * 25 / 504;
			posparams1.topMargin = positionbutton_rawBitmap.getHeight() * 36 / 289;
			posparams1.rightMargin = positionbutton_rawBitmap.getWidth() * 40 / 504;
			pos_desc.setLayoutParams(posparams1);
			speed_image = viewCache.findViewById(R.id.speed_image);
			LinearLayout.LayoutParams posparams2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams2.leftMargin = positionbutton_rawBitmap.getWidth() * 25 / 504;
			posparams2.topMargin = positionbutton_rawBitmap.getHeight() * 36 / 289;
			speed_image.setLayoutParams(posparams2);
			speed_desc = (TextView) viewCache.findViewById(R.id.speed_desc);
			LinearLayout.LayoutParams posparams3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams3.leftMargin = positionbutton_rawBitmap.getWidth() * 25 / 504;
			posparams3.topMargin = positionbutton_rawBitmap.getHeight() * 36 / 289;
			speed_desc.setLayoutParams(posparams3);
			speed_desc.setText("0 km/h");
			time_image = viewCache.findViewById(R.id.time_image);
			LinearLayout.LayoutParams posparams4 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams4.leftMargin = positionbutton_rawBitmap.getWidth() * 25 / 504;
			posparams4.topMargin = positionbutton_rawBitmap.getHeight() * 36 / 289;
			time_image.setLayoutParams(posparams4);
			time_desc = (TextView) viewCache.findViewById(R.id.time_desc);
			LinearLayout.LayoutParams posparams5 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams5.leftMargin = positionbutton_rawBitmap.getWidth() * 25 / 504;
			posparams5.topMargin = positionbutton_rawBitmap.getHeight() * 36 / 289;
			time_desc.setLayoutParams(posparams5);
			// Each space becomes a line break, so the words of the address stack one per line;
			// startpoint must be non-null by this point.
			pos_desc.setText(startpoint.replace(" ", "\n"));
			time_desc.setText(startTime);

			viewCache1 = getLayoutInflater().inflate(R.layout.mapbutton1, null);
			linear_button1 = viewCache1.findViewById(R.id.linear_button1);
			pos_desc_image1 = viewCache1.findViewById(R.id.pos_desc_image1);
			LinearLayout.LayoutParams posparams6 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams6.leftMargin = positionbutton_rawBitmap.getWidth() * 25 / 504;
			posparams6.topMargin = positionbutton_rawBitmap.getHeight() * 36 / 289;
			pos_desc_image1.setLayoutParams(posparams6);
			pos_desc1 = (TextView) viewCache1.findViewById(R.id.pos_desc1);
			LinearLayout.LayoutParams posparams7 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams7.leftMargin = positionbutton_rawBitmap.getWidth() * 25 / 504;
			posparams7.topMargin = positionbutton_rawBitmap.getHeight() * 36 / 289;
			posparams7.rightMargin = positionbutton_rawBitmap.getWidth() * 40 / 504;
			pos_desc1.setLayoutParams(posparams7);
			speed_image1 = viewCache1.findViewById(R.id.speed_image1);
			LinearLayout.LayoutParams posparams8 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams8.leftMargin = positionbutton_rawBitmap.getWidth() * 25 / 504;
			posparams8.topMargin = positionbutton_rawBitmap.getHeight() * 36 / 289;
			speed_image1.setLayoutParams(posparams8);
			speed_desc1 = (TextView) viewCache1.findViewById(R.id.speed_desc1);
			LinearLayout.LayoutParams posparams9 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams9.leftMargin = positionbutton_rawBitmap.getWidth() * 25 / 504;
			posparams9.topMargin = positionbutton_rawBitmap.getHeight() * 36 / 289;
			speed_desc1.setLayoutParams(posparams9);
			speed_desc1.setText("0 km/h");
			time_image1 = viewCache1.findViewById(R.id.time_image1);
			LinearLayout.LayoutParams posparams10 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams10.leftMargin = positionbutton_rawBitmap.getWidth() * 25 / 504;
			posparams10.topMargin = positionbutton_rawBitmap.getHeight() * 36 / 289;
			time_image1.setLayoutParams(posparams10);
			time_desc1 = (TextView) viewCache1.findViewById(R.id.time_desc1);
			LinearLayout.LayoutParams posparams11 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			posparams11.leftMargin = positionbutton_rawBitmap.getWidth() * 25 / 504;
			posparams11.topMargin = positionbutton_rawBitmap.getHeight() * 36 / 289;
			time_desc1.setLayoutParams(posparams11);
			pos_desc1.setText(endpoint.replace(" ", "\n"));
			time_desc1.setText(endTime);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before any content is set, since Android rejects window features requested
		// after setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		ManagerApplication app = (ManagerApplication) this.getApplication();

		// One BMapManager is kept on the application object and created here only if absent, so
		// the map engine exists before setContentView inflates the layout holding the MapView.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new ManagerApplication.MyGeneralListener());
		}

		setContentView(R.layout.ordermap);
		Intent intent = this.getIntent();
		// Coordinates are in degrees, as the later multiplication by 1e6 for GeoPoint shows. Both
		// arrays must be non-null, of equal length and hold at least one entry, because index 0
		// and the last index are read without checks.
		final double[] la = intent.getDoubleArrayExtra("la");
		final double[] lo = intent.getDoubleArrayExtra("lo");
		startpoint = intent.getStringExtra("startpoint");
		endpoint = intent.getStringExtra("endpoint");
		startTime = intent.getStringExtra("startTime");
		endTime = intent.getStringExtra("endTime");
		wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// For example, a 1080-pixel-wide display gives 720; the value is also published through
		// the static CarNetTool.PosWidth for other code to read.
		this.width = wm.getDefaultDisplay().getWidth() * 2 / 3;
		CarNetTool.PosWidth = this.width;
		this.Screen_width = wm.getDefaultDisplay().getWidth();
		this.Screen_height = wm.getDefaultDisplay().getHeight();
		// 地图初始化
		mapView = (MapView) this.findViewById(R.id.map11);

		mapView.setBuiltInZoomControls(true);
		// 清除地图上所有标记
		mapView.getOverlays().clear();
		// 开启线程逐段绘制轨迹
		drawThread = new Thread() {
			public void run() {
				initOverlays(la, lo);
			}
		};
		// Started before the zoom is set; the thread changes the map only through handler posts,
		// and onDestroy interrupts it.
		drawThread.start();

		mapController = mapView.getController();

		this.GetDistance(la[0] / 1000000, lo[0] / 1000000, la[la.length - 1]
				/ 1000000, lo[la.length - 1] / 1000000);

		// Distance from the first point to every point. The inputs are divided by 1,000,000 and
		// the largest result is multiplied back below, so for these tiny angles temp ends up close
		// to the track's greatest spread from its start in kilometres.
		double[] tempd = new double[la.length];
		for (int i = 0; i < la.length; i++) {
			tempd[i] = this.GetDistance(la[0] / 1000000, lo[0] / 1000000,
					la[i] / 1000000, lo[i] / 1000000);
		}
		double temp = tempd[0];
		for (int i = 0; i < la.length; i++) {
			if (temp < tempd[i]) {
				temp = tempd[i];
			}
		}
		temp = temp * 1000000;
		// Each 1.5 km band lowers the zoom by one from 16, and everything past 13.5 km stays at 7.
		// Example: points at most 3 km apart shrink to about 0.000003 km, round to 0.000003000,
		// scale back to 3.0 and select zoom 15; the nine-decimal rounding limits temp to steps of
		// 0.001.
		if (temp <= 1.5) {
			mapController.setZoom(16);
		} else if (temp > 1.5 && temp <= 3) {
			mapController.setZoom(15);
		} else if (temp > 3 && temp <= 4.5) {
			mapController.setZoom(14);
		} else if (temp > 4.5 && temp <= 6) {
			mapController.setZoom(13);
		} else if (temp > 6 && temp <= 7.5) {
			mapController.setZoom(12);
		} else if (temp > 7.5 && temp <= 9) {
			mapController.setZoom(11);
		} else if (temp > 9 && temp <= 10.5) {
			mapController.setZoom(10);
		} else if (temp > 10.5 && temp <= 12) {
			mapController.setZoom(9);
		} else if (temp > 12 && temp <= 13.5) {
			mapController.setZoom(8);
		} else if (temp > 13.5 && temp <= 15) {
			mapController.setZoom(7);
		} else if (temp > 15 && temp <= 16.5) {
			mapController.setZoom(7);
		} else if (temp > 16.5) {
			mapController.setZoom(7);
		}
		// Centres on the first point; the worker thread draws the start marker there as well.
		GeoPoint pt = new GeoPoint((int) (la[0] * 1e6), (int) (lo[0] * 1e6));
		mapController.setCenter(pt);

	}

	/**
	 * Degrees to radians, as the sine and cosine calls in GetDistance expect.
	 */
	private double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * 经过根据经纬度计算距离的算法得到距离
	 */
	public double GetDistance(double lat1, double lng1, double lat2, double lng2) {
		// Haversine formula: a and b are the latitude and longitude differences in radians, and s
		// becomes the central angle, which times the radius gives kilometres, rounded to nine
		// decimals. Example: two equator points one degree apart give s of about 0.017453 rad,
		// which is about 111.3195 km.
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 1000000000) / 1000000000.0;
		return s;
	}

	/**
	 * Marker layer whose first item toggles the popup built from linear_button1; a tap anywhere
	 * else on the map hides the popup.
	 */
	private class PositionOverlay1 extends ItemizedOverlay {
		public PositionOverlay1(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);

		}

		@Override
		public boolean onTap(int index) {
			carFlag = false;
			// A second tap on the marker closes the bubble that the first tap opened.
			if (isClickButton1) {
				pop.hidePop();
				isClickButton1 = false;
			} else {
				OverlayItem item = getItem(index);
				LinearLayout.LayoutParams params14 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				// The layout is fixed to the shared width before it becomes a bitmap, because the
				// popup layer shows images rather than live views.
				params14.width = width;
				linear_button1.setLayoutParams(params14);

				// Only item 0 has a popup; any other index just shows a toast.
				if (index == 0) {

					System.out.println("点击：  " + index);
					Bitmap[] bitmap = new Bitmap[1];
					bitmap[0] = BMapUtil.getBitmapFromView(linear_button1);
					pop.showPopup(bitmap, item.getPoint(), 80);
					isClickButton1 = true;
				} else {

					Toast.makeText(LocusActivity1.this.getApplicationContext(),
							"当前子组件不存在", Toast.LENGTH_SHORT).show();
				}

			}

			// Returning true consumes the marker tap, so the map does not handle it too.
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			// pop is only assigned at the end of initOverlays, so it can still be null here. Returning
			// false leaves the tap to the map.
			if (pop != null) {
				pop.hidePop();
			}
			return false;
		}

	}

	/**
	 * Plain marker layer used for the start, car and end markers; onTap returns true, so taps on
	 * them are consumed with no action.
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
	 * Runs on the background thread started in onCreate; its map changes are posted to the main
	 * thread. It places the start marker, then for each later point moves the car marker and adds
	 * one line segment. The end marker and the popup layer are added last. onDestroy interrupts it.
	 */
	private void initOverlays(double[] la, double[] lo) {

		Drawable cdrawable = this.getResources().getDrawable(
				R.drawable.start_point);
		firstOverlay = new PositionOverlay(cdrawable, mapView);
		// Final copy for the posted Runnable, because firstOverlay is reassigned to the end
		// overlay later on this thread.
		final PositionOverlay startOverlay = firstOverlay;

		GeoPoint point = new GeoPoint((int) (la[0] * 1E6),
				(int) (lo[0] * 1E6));
		OverlayItem overlayitem = new OverlayItem(point, "地图1", "您正在访问GPS车辆监控平台");
		overlayitem.setMarker(getResources().getDrawable(R.drawable.start_point));
		firstOverlay.addItem(overlayitem);
		handler.post(new Runnable() {
			public void run() {
				// Clearing on the UI thread drops anything left on the map before the start marker
				// goes in.
				mapView.getOverlays().clear();
				mapView.getOverlays().add(startOverlay);
				mapView.refresh();
			}
		});
		PositionOverlay carOverlay = null;
		// With a single point the loop does not run, and the start and end markers fall on the
		// same spot.
		for (int i = 1; i < la.length; i++) {
			double[] la1 = new double[2];
			double[] lo1 = new double[2];
			la1[0] = la[i - 1];
			lo1[0] = lo[i - 1];
			la1[1] = la[i];
			lo1[1] = lo[i];
			try {
				// The 500 ms pause per segment produces the replay: 21 points take about 10
				// seconds. An interrupt from onDestroy wakes the sleep and ends the method before
				// it posts anything more.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			
			// Car overlay from the previous step, captured so the UI thread can remove it before
			// adding the new one; the handler runs posts in order, so the map keeps a single car
			// marker.
			final PositionOverlay lastCar = carOverlay;
			
			cdrawable = this.getResources().getDrawable(
					R.drawable.car);
			GeoPoint carPoint = new GeoPoint((int) (la[i] * 1E6),
					(int) (lo[i] * 1E6));
			OverlayItem carItem = new OverlayItem(carPoint, "地图1", "您正在访问GPS车辆监控平台");
			carItem.setMarker(getResources().getDrawable(R.drawable.car));
			carOverlay = new PositionOverlay(cdrawable, mapView);
			carOverlay.addItem(carItem);
			final PositionOverlay car = carOverlay;
			
			// 绘制线段
			GraphicsOverlay graphicsOverlay1 = new GraphicsOverlay(mapView);
			// Segment from point i-1 to point i. Segments are never removed, so the drawn route
			// grows one step at a time behind the car.
			graphicsOverlay1.setData(this.drawLine(la1, lo1));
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
		// End marker at the last point, built on this thread like the others but added to the map
		// only by the final post.
		cdrawable = this.getResources().getDrawable(R.drawable.end_point);
		GeoPoint point2 = new GeoPoint((int) (la[la.length - 1] * 1E6),
				(int) (lo[la.length - 1] * 1E6));
		OverlayItem overlayitem_2 = new OverlayItem(point2, "地图1", "您正在访问GPS车辆监控平台");
		overlayitem_2.setMarker(getResources().getDrawable(R.drawable.end_point));
		firstOverlay = new PositionOverlay(cdrawable, mapView);
		firstOverlay.addItem(overlayitem_2);
		final PositionOverlay endOverlay = firstOverlay;
		
		PopupClickListener popListener = new PopupClickListener() {

			@Override
			public void onClickedPopup(int index) {
			}
		};

		// Posted after every segment post, so the end marker and the popup layer appear only once
		// the whole track is drawn.
		handler.post(new Runnable() {
			public void run() {
				mapView.getOverlays().add(endOverlay);
				mapView.refresh();
				// 创建 弹出泡泡图层
				pop = new PopupOverlay(mapView, popListener);
			}
		});

	}
	
	/**
	 * Converts parallel degree arrays into one polyline graphic, turning each point into a
	 * GeoPoint in millionths of a degree; initOverlays passes two points per call. Colour channels
	 * run from 0 to 255, and the line width is 8.
	 */
	public Graphic drawLine(double[] la, double[] lo) {
		GeoPoint[] geopoints = new GeoPoint[la.length];
		for(int i=0;i<la.length;i++){
			GeoPoint point = new GeoPoint((int) (la[i]* 1e6),(int) (lo[i] * 1e6));
			geopoints[i]=point;
		}
		Geometry lineGeometry = new Geometry();
		lineGeometry.setPolyLine(geopoints);
		Symbol lineSymbol = new Symbol();
		Symbol.Color lineColor = lineSymbol.new Color();
		lineColor.red = 155;
		lineColor.green = 28;
		lineColor.blue = 18;
		lineColor.alpha = 205;
		lineSymbol.setLineSymbol(lineColor, 8);
		Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
		return lineGraphic;
	}

	/**
	 * Builds a one-point graphic at pt1 in a fully opaque colour, using the same Geometry and
	 * Symbol steps as drawLine.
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

	@Override
	protected void onPause() {
		// The map view follows the activity's pause and resume so that it can stop and restart its
		// own rendering.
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
		// Interrupt first so that the worker's sleep throws and it returns, then clear the queued
		// Runnables so they do not run against the destroyed map.
		drawThread.interrupt();
		handler.removeCallbacksAndMessages(null);
		mapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view writes its own state into the same bundle, and onRestoreInstanceState reads
		// it back.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapView.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 切换到实时路况图
	 */
	private class ButtonStricListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Traffic and satellite are switched as a pair, so after either button only one of the
			// two layers is on.
			mapView.setTraffic(true);
			mapView.setSatellite(false);
		}

	}

	/**
	 * 切换到卫星图
	 */
	private class ButtonStaListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Mirror of the traffic listener: satellite imagery is turned on and the traffic layer
			// off.
			mapView.setSatellite(true);
			mapView.setTraffic(false);
		}

	}

}
