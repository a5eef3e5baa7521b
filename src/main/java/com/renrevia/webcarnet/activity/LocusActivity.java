/*
 * Plays back a recorded vehicle track on a Baidu map. onCreate reads parallel latitude and
 * longitude arrays from the launching Intent, fits the zoom and center to their bounding box, and
 * places start and end markers. onResume builds moveCar, which runs on the main Handler and moves
 * a shared index forward one point per tick, moving the car marker and drawing the segment just
 * covered. The seek bar sets the delay between ticks. Once playback ends, tapping the end marker
 * offers to extend the window: a worker thread fetches more points, then posts back to swap in the
 * new arrays, reset index and restart moveCar.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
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
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.util.CarNetTool;
import com.renrevia.webcarnet.util.ManagerApplication;
import com.renrevia.webcarnet.util.PositionOverlay;
import com.renrevia.webcarnet.util.URLUtill;

import org.json.JSONException;
import org.json.JSONObject;

public class LocusActivity  extends Activity {
	private MapView mapView;
	private MapController mapController;
	private MKMapViewListener mMapListener = null;
	private boolean carFlag = true;
	private OverlayItem firstItem;
	private OverlayItem endItem;
	private ItemizedOverlay<OverlayItem> firstAndEndOverlay;
	
	private ItemizedOverlay<OverlayItem> carOverlay;
	private GraphicsOverlay lineGraphicsOverlay;
	
	private boolean isClickButton = false;
	private boolean isClickButton1 = false;
	private Button local_position;
	private Button car_position;
	private Bitmap sta_rawBitmap;
	private Bitmap positionbutton_rawBitmap;
	private Button button_sta;
	private Button button_stric;
	private PositionOverlay firstOverlay;
	private PositionOverlay firstOverlay1;
	
	private Handler handler = new Handler();
	private boolean flag = true;
	private boolean isfinish = false;
	/**
	 * Delay in milliseconds between playback steps; it starts at 1000 and only SeekBarListener
	 * changes it.
	 */
	private int time = 1000;
	
	private String startpoint,endpoint,startTime,endTime;
	private String speed;
	
	private Runnable moveCar;
	private String[] extendOptions;
	
	/**
	 * Parallel arrays where the same index is one track point. onCreate reads element 0 without
	 * checks, so both must be non-null and non-empty.
	 */
	private double []latitudes,longitudes;
	
	private SeekBar seekBar;//播放速度，播放速度条
	private TextView label;
	int seekBarProgress;
	private int width;
	private int Screen_width;
	private WindowManager wm;
	
	
	
	/**
	 * Posted to handler from the worker thread so the toast is shown on the main thread.
	 */
	Runnable networkErrorToast = new Runnable(){

		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
		}
		
	};
	
	Runnable noPositionToast = new Runnable(){

		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "该时段无位置信息", Toast.LENGTH_SHORT).show();
		}
		
	};

	
	/**
	 * Timestamps kept as decimal strings and parsed with Long.parseLong when the window is
	 * extended; startTimestr is the start of the next extension request.
	 */
	private String endTimestr;
	private String startTimestr;
	private String sign;
	private String mdn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ManagerApplication app = (ManagerApplication) this.getApplication();
		// The BMapManager is created once and kept on the application object, and it is set up
		// before setContentView inflates the layout that holds the MapView.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new ManagerApplication.MyGeneralListener());
		}
		setContentView(R.layout.activity_locus);
		
		Intent intent = getIntent();
		latitudes = intent.getDoubleArrayExtra("la");
		longitudes = intent.getDoubleArrayExtra("lo");
		startpoint = intent.getStringExtra("startpoint");
		endpoint = intent.getStringExtra("endpoint");
		startTime = intent.getStringExtra("startTime");
		endTime = intent.getStringExtra("endTime");
		startTimestr = intent.getStringExtra("endTimestr");//开始时间时间戳	
		sign = intent.getStringExtra("sign");
		mdn = intent.getStringExtra("mdn");
		
		
		//地图窗口宽度
		 wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);  
	     // Two thirds of the screen width, published through the static CarNetTool.PosWidth.
	     width = wm.getDefaultDisplay().getWidth()*2/3;     
	     CarNetTool.PosWidth = width;
	     Screen_width = wm.getDefaultDisplay().getWidth(); 

		mapView = (MapView) findViewById(R.id.map11);
        mapView.getOverlays().clear();
        
        findViewById(R.btn.back).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				flag = false;
				finish();
			}
        	
        });
        
			mapController = mapView.getController();
			
			// Scans every point for the bounding box. With a single point all four bounds are
			// equal, the distance is 0 and zoom 18 is chosen.
			double maxla = latitudes[0], maxlo = longitudes[0], minla = latitudes[0], minlo = longitudes[0];
			for (int i = 1; i < latitudes.length; i++) {
				maxla = (maxla <= latitudes[i]) ? latitudes[i] : maxla;
				maxlo = (maxlo <= longitudes[i]) ? longitudes[i] : maxlo;
				minla = (minla >= latitudes[i]) ? latitudes[i] : minla;
				minlo = (minlo >= longitudes[i]) ? longitudes[i] : minlo;
				
			}
			    // GetDistance returns kilometres across the box diagonal, so this is metres.
			    // Screen_width / 28 is integer division: a 1080-pixel screen gives 38. A 500 m
			    // diagonal is at most 20*38=760 and gets zoom 18; a 2000 m one lies between 1900
			    // and 3800 and gets zoom 15. Beyond 1000000*dismapscreen no zoom is set.
			    double length = GetDistance(maxla, maxlo, minla, minlo) * 1000;
				double dismapscreen = Screen_width / 28;
				if (length <= 20 * dismapscreen) {
					mapController.setZoom(18);
				} else if ((length <= 50 * dismapscreen)
						&& (length > 20 * dismapscreen)) {
					mapController.setZoom(16);
				} else if ((length <= 100 * dismapscreen)
						&& (length > 50 * dismapscreen)) {
					mapController.setZoom(15);
				} else if ((length <= 200 * dismapscreen)
						&& (length > 100 * dismapscreen)) {
					mapController.setZoom(15);
				} else if ((length <= 500 * dismapscreen)
						&& (length > 200 * dismapscreen)) {
					mapController.setZoom(13);
				} else if ((length <= 1000 * dismapscreen)
						&& (length > 500 * dismapscreen)) {
					mapController.setZoom(13);
				} else if ((length <= 2000 * dismapscreen)
						&& (length > 1000 * dismapscreen)) {
					mapController.setZoom(11);
				} else if ((length <= 5000 * dismapscreen)
						&& (length > 2000 * dismapscreen)) {
					mapController.setZoom(11);
				} else if ((length <= 10000 * dismapscreen)
						&& (length > 5000 * dismapscreen)) {
					mapController.setZoom(9);
				} else if ((length <= 20000 * dismapscreen)
						&& (length > 10000 * dismapscreen)) {
					mapController.setZoom(9);
				} else if ((length <= 25000 * dismapscreen)
						&& (length > 20000 * dismapscreen)) {
					mapController.setZoom(7);
				} else if ((length <= 50000 * dismapscreen)
						&& (length > 25000 * dismapscreen)) {
					mapController.setZoom(7);
				} else if ((length <= 100000 * dismapscreen)
						&& (length > 50000 * dismapscreen)) {
					mapController.setZoom(5);
				} else if ((length <= 200000 * dismapscreen)
						&& (length > 100000 * dismapscreen)) {
					mapController.setZoom(5);
				} else if ((length <= 500000 * dismapscreen)
						&& (length > 200000 * dismapscreen)) {
					mapController.setZoom(3);
				} else if ((length <= 1000000 * dismapscreen)
						&& (length > 500000 * dismapscreen)) {
					mapController.setZoom(3);
				}
				
			// Centers on the box midpoint; GeoPoint takes integer microdegrees, so 39.9 becomes
			// 39900000.
			GeoPoint pt = new GeoPoint((int)((maxla+minla)/2*1e6), (int) ((maxlo+minlo)/2*1e6));
	       	mapController.setCenter(pt);
	        mapView.refresh();

	        extendOptions=new String[]{"五分钟","十分钟","三十分钟"};//延长时间选项
	        
	        // Item 0 is the start marker and item 1 the end marker, because of the order in which
	        // they are added below. The replacement end marker added after an extension takes
	        // index 1 again.
	        firstAndEndOverlay = new ItemizedOverlay<OverlayItem>(getResources().getDrawable(R.drawable.start_point),mapView){
				@Override
				protected boolean onTap(int arg0) {
					// Only a tap on the end marker after playback has finished opens the dialog.
					// Every tap is consumed by returning true.
					if (isfinish && arg0 == 1) {
						new AlertDialog.Builder(LocusActivity.this)
								.setTitle("延长时间选择")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setSingleChoiceItems(extendOptions,
										0, new DialogInterface.OnClickListener()  {
											public void onClick(
													DialogInterface dialog,
													final int which) {
												dialog.dismiss();
												new Thread(new Runnable(){

													@Override
													public void run() {
														// Choice 0, 1 or 2 adds 300, 600 or 1800 to the
														// start timestamp: a start of 1000 with choice 1
														// requests up to 1600.
														long start = Long.parseLong(startTimestr);
														if(which==0)
															start += 5*60;
														if(which==1)
															start += 10*60;
														if(which==2)
															start += 30*60;
														endTimestr = String.valueOf(start);
														URLUtill urlUtil = new URLUtill();
														String jsonStr1 = urlUtil.getDriverTrack(sign, mdn, startTimestr,
																endTimestr);//获取轨迹数据
														if (null == jsonStr1) {
															handler.post(networkErrorToast);
														} else {
															try {
																
																// Points are read only when field b is "0"; any
																// other value shows noPositionToast.
																if(new JSONObject(jsonStr1).getString("b").equalsIgnoreCase("0")){
																	int pn = new JSONObject(jsonStr1).getInt("pn");
																	// The arrays get one extra slot. Slot 0 repeats the
																	// car's current last point, so the first new segment
																	// continues from where playback stopped. Points p1
																	// to pn each hold a JSON string with lon and lat. If
																	// pn is 0, moveCar finishes at once, because index 1
																	// is not below length 1.
																	double[]la1 = new double[pn+1];
																	double[]lo1 = new double[pn+1];
																	la1[0] = latitudes[latitudes.length-1];
																	lo1[0] = longitudes[longitudes.length-1];
																	for(int i=1;i<=pn;i++){
																		String pstr = new JSONObject(jsonStr1).getString("p"+i);
																		lo1[i]=new JSONObject(pstr).getDouble("lon");
																		la1[i]=new JSONObject(pstr).getDouble("lat");
																	}
																	// The new points, the end marker and the playback
																	// change on the main thread, where moveCar draws.
																	handler.post(new Runnable() {
																		public void run() {
																			latitudes = la1;
																			longitudes = lo1;
																			if (endItem != null)
																				firstAndEndOverlay
																						.removeItem(endItem);
																			GeoPoint end = new GeoPoint(
																					(int) (latitudes[latitudes.length - 1] * 1E6),
																					(int) (longitudes[latitudes.length - 1] * 1E6));
																			endItem = new OverlayItem(
																					end, null, null);// 地图的标记
																			endItem.setMarker(getResources().getDrawable(
																					R.drawable.end_point));// 设置标记图标
																			firstAndEndOverlay.addItem(endItem);
																			// Index is reset to 0 so moveCar's first increment
																			// lands on point 1 and draws segment 0 to 1.
																			index = 0;
																			// Advancing the start means a later extension begins
																			// where this one ended.
																			startTimestr = endTimestr;
																			// Clearing isfinish makes onTap ignore the end
																			// marker until the new points have been played.
																			isfinish = false;
																			handler.post(moveCar);
																		}
																	});
																}else
																   handler.post(noPositionToast);
															} catch (JSONException e) {
																// A malformed reply is only logged; the user sees no
																// message.
																e.printStackTrace();
															}
														}
													}
													
												}).start();
											}

										}).show();
					}
					return true;
				}};
			
		GeoPoint first = new GeoPoint((int) (latitudes[0] * 1E6),(int) (longitudes[0] * 1E6));	
		firstItem = new OverlayItem(first, null, null);// 地图的标记
		firstItem.setMarker(getResources().getDrawable(R.drawable.start_point));// 设置标记图标
		
		GeoPoint end = new GeoPoint((int) (latitudes[latitudes.length - 1]* 1E6),(int) (longitudes[latitudes.length - 1] * 1E6));	
		endItem = new OverlayItem(end, null, null);// 地图的标记
		endItem.setMarker(getResources().getDrawable(R.drawable.end_point));// 设置标记图标
		
		firstAndEndOverlay.addItem(firstItem);
		firstAndEndOverlay.addItem(endItem);
		
		
		// The car overlay holds two items at the same point: one with the overlay's default car
		// drawable and one with icon_point. moveCar replaces both on each step.
		OverlayItem pfirstItem = new OverlayItem(first, null, null);
		pfirstItem.setMarker(getResources().getDrawable(R.drawable.icon_point));// 设置标记图标	
		
		carOverlay = new ItemizedOverlay<OverlayItem>(getResources().getDrawable(R.drawable.icon_car_run),mapView);
			
		carOverlay.addItem(new OverlayItem(first, null, null));
		carOverlay.addItem(pfirstItem);
	
		lineGraphicsOverlay = new GraphicsOverlay(mapView);
		// Overlays are added in the order line, start and end markers, then car.
		mapView.getOverlays().add(lineGraphicsOverlay);
			
		mapView.getOverlays().add(firstAndEndOverlay);
		mapView.getOverlays().add(carOverlay);
		
		seekBar=(SeekBar) findViewById(R.id.seekBar01);//播放速度
		// A maximum of 100 matches the progress ranges tested in SeekBarListener.
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());	
		
	}

	// 角度转换为弧度
	private double toRadians(double value) {
		// 弧度 = π * 角度值 / 180
		return Math.PI * value / 180;
	}

	/**
	 * Equatorial Earth radius in kilometres, so GetDistance returns kilometres.
	 */
	private double EARTH_RADIUS = 6378.137;

	// 获取两个经纬度之间的距离，单位千米
	public double GetDistance(double lat1, double jd1, double lat2, double jd2) {

		double lat1_ = toRadians(lat1);// 纬度
		double lat2_ = toRadians(lat2);
		double jd1_ = toRadians(jd1);// 经度
		double jd2_ = toRadians(jd2);

		// Haversine central angle between the two points. Two points 0.01 degrees of latitude
		// apart on the same meridian give an angle of about 0.000174533 rad, which times the
		// radius is about 1.1132 km.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((lat1_ - lat2_)/2),2) + Math.cos(lat1_)
				* Math.cos(lat2_)
				* Math.pow(Math.sin((jd1_ - jd2_)/2), 2)));
		s = EARTH_RADIUS * s;

		// Rounds the kilometres to nine decimal places.
		s = Math.round(s * 1000000000) / 1E9;
		return s;
	}


	@Override
	protected void onPause() {
		mapView.onPause();
		// Removing the pending step stops playback while paused; onResume posts it again.
		if(moveCar != null)
			handler.removeCallbacks(moveCar);
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();

		// On the first resume, moveCar is created and started after one second. On later resumes
		// it is reposted with the current delay unless playback has finished.
		if(moveCar==null){
				
			
				moveCar = new Runnable(){

						@Override
						public void run(){
							// Index is incremented before use, so point 0 is where the car starts
							// and the first step moves it to point 1.
							index++;
							if(index < latitudes.length){	
								GeoPoint point = new GeoPoint(
										(int) (latitudes[index] * 1E6),
										(int) (longitudes[index] * 1E6));
								
								carOverlay.removeAll();
								OverlayItem item=new OverlayItem(point, null, null);
								OverlayItem pfirstItem = new OverlayItem(point, null, null);
								pfirstItem.setMarker(getResources().getDrawable(R.drawable.icon_point));// 设置标记图标
								carOverlay.addItem(item);
								carOverlay.addItem(pfirstItem);
								mapView.refresh();
								
								GeoPoint[] line = new GeoPoint[2];
								// i - index + 1 maps index-1 to slot 0 and index to slot 1, giving
								// a two-point segment from the previous point to the current one.
								for(int i=index-1;i<=index;i++)
									line[i-index+1] = new GeoPoint(
										(int) (latitudes[i] * 1E6),
										(int) (longitudes[i] * 1E6));
								Geometry lineGeometry = new Geometry();
								lineGeometry.setPolyLine(line);
								Symbol lineSymbol = new Symbol();
								Symbol.Color lineColor = lineSymbol.new Color();
								lineColor.red = 155;
								lineColor.green = 28;
								lineColor.blue = 18;
								lineColor.alpha = 205;
								
								lineSymbol.setLineSymbol(lineColor, 8);
								Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
								
								// Each step hands the graphics overlay one red, 8-pixel-wide
								// segment.
								lineGraphicsOverlay.setData(lineGraphic);
								
								mapController.animateTo(point);
								// The step reschedules itself with the delay as it is now, so a
								// seek bar change applies from the next step on.
								handler.postDelayed(moveCar, time);
							}
							else{
								// Past the last point, the car markers are cleared and isfinish is
								// set, which enables the extension dialog on the end marker.
								carOverlay.removeAll();
								mapView.refresh();
								handler.removeCallbacks(moveCar);
								isfinish = true;
							}
							
						}
						
					};
					handler.postDelayed(moveCar,1000);
				
				}
				else if(!isfinish)
					handler.postDelayed(moveCar, time); // onPause took the pending step
			
		super.onResume();
	}

	protected void onDestroy() {
		mapView.destroy();
		if(moveCar != null)
			handler.removeCallbacks(moveCar);
		super.onDestroy();
	}               

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			// Clears flag before finishing, as the title bar's back button does; false is returned
			// for every key.
			flag = false;
			finish();
		}
		return false;
	}
	
	/**
	 * Array position of the car's current point, shared by moveCar and the extension callback on
	 * the main thread.
	 */
	private int index = 0;
	/**
	 * Only the positive button acts: it clears flag and finishes the activity; the other buttons
	 * do nothing.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// 按键设定
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				flag = false;
				finish();
				break;
			case Dialog.BUTTON_NEGATIVE:
				break;
			case Dialog.BUTTON_NEUTRAL:
				break;
			default:
				break;
			}
		}
	};

	

	/**
	 * Maps user-set progress to a step delay. For example, progress 30 gives 300 ms and 90 gives
	 * 10 ms, while anything below 5 falls back to 1000 ms. Changes not made by the user are
	 * ignored.
	 */
	class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser == true) {
				seekBarProgress = progress;
				if (seekBarProgress <= 20 && seekBarProgress >= 5) {
					time=600;
				} else if (seekBarProgress <= 50 && seekBarProgress > 20) {
					time=300;
				} else if (seekBarProgress <= 80 && seekBarProgress > 50) {
					time=150;
				} else if (seekBarProgress <= 100 && seekBarProgress > 80) {
					time=10;
				}else
					time = 1000;
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		public void onStopTrackingTouch(SeekBar seekBar) {

		}

	}

}
