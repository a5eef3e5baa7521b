/*
 * Plays a scripted demo of a car driving along a fixed track on a Baidu map. onCreate parses a
 * built-in track into points, draws segments between neighbouring points, and sets up the
 * overlays, a sliding car-list panel and two broadcast receivers. onResume starts moveCar, a
 * Runnable that reposts itself on the main-thread handler. Each tick it advances index by one
 * point, drops a marker and pans the map; at set steps it also plays sounds, moves an icon through
 * initAnima and pins image pop-ups. The receivers and onPause pause, resume or rewind the run by
 * cancelling and reposting moveCar, which shares index, the offset fields, runTime and mediaPlayer
 * with them.
 */
package com.renrevia.webcarnet.activity.demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.Latatue;
import com.renrevia.webcarnet.entity.Message;
import com.renrevia.webcarnet.entity.ParseJSON;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.util.AnimationUtilss;
import com.renrevia.webcarnet.util.BMapUtil;
import com.renrevia.webcarnet.util.CarNetTool;
import com.renrevia.webcarnet.util.ManagerApplication;
import com.fennoza.android.framework.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 演示车辆沿轨迹行驶
 */
public class OrderPanellDemoActivity2 extends Activity {
	private List<Overlay> mapOverlays;
	private ImageView iv;
	private MapController mapController;
	private String loginname;
	private WindowManager wm;
	private MapView.LayoutParams mapviewLp;
	Thread readCacheThread;
	Thread localthread;
	private GraphicsOverlay graphicsOverlay, lineOverlay;
	private DisplayMetrics metrics;
	private int lo1, la1, nla, nlo, lo, la;
	private GraphicsOverlay YinOverlay;
	private int[] motelas;
	private int[] motelos;
	/**
	 * Track built by buildCarLine: 22 GeoPoints in microdegrees, taken from entries p1 to p22 of
	 * its JSON. moveCar walks the track by index, and onCreate draws the lines between
	 * neighbouring points.
	 */
	private List<GeoPoint> points;
	private ManagerApplication app;
	private int height;
	private int width;
	private Animation translateAnimation;
	private String sign;
	private String flag;
	private int Screen_height;
	private int Screen_width;
	private OverlayItem mItem;
	private Bitmap positionbutton_rawBitmap;
	private String json;
	private String jsonStr;
	private String isloadposition;
	/**
	 * Gets a plain marker at each point the car reaches, added at the end of every moveCar tick.
	 */
	private ItemizedOverlay<OverlayItem> pointItemizedOverlay;
	/**
	 * Holds the pop-up markers whose image is rendered from the pop_alarm layout at steps 5, 10,
	 * 15 and 20.
	 */
	private ItemizedOverlay<OverlayItem> alarmOverlay;
	/**
	 * Gets a plain alarm-icon marker at the same points as alarmOverlay's pop-ups.
	 */
	private ItemizedOverlay<OverlayItem> alarmPointOverlay;

	private OverlayItem carItem;

	private String mdn;
	private RestartReceiver restartReceiver;
	/**
	 * Parsed from the jsonStr extra; CarAdapter.getName searches it to turn an mdn into a display
	 * name.
	 */
	private ArrayList<Car> cars;
	private ProgressDialog m_pDialog;
	/**
	 * Built with a null list, so it starts with its own empty list.
	 */
	private CarAdapter carAdapter;
	private String caraddrname;
	private int selectCar, i;
	private Button car_position1;
	private ListView carListView;
	private LinearLayout carList;
	private Button ping, wei;
	private double GPSlat, lat;
	private double GPSlon, lon;
	private String localaddrname;

	private String content, time, speed;

	private StopReceiver stopReceiver;
	private int las[];
	private int los[];
	private int selectitem;
	private String orderJsonStr;
	private Runnable moveCar;

	private MKMapViewListener mMapListener = null;
	private Handler myHandler = new Handler();
	private MapView.LayoutParams layoutParam = null;
	private boolean carFlag = false;
	private boolean isClickButton = false;
	private View viewCache = null;
	private View viewCache1;
	private View time_image = null;
	private View time_image1 = null;
	private TextView time_desc = null;
	private TextView time_desc1 = null;
	private View pos_desc_image = null, pos_desc_image1 = null;

	private Button button;
	private TextView pos_desc = null, pos_desc1 = null;
	private View speed_image = null;
	private View speed_image1 = null;
	private TextView speed_desc = null;
	private TextView speed_desc1 = null;
	private PopupOverlay pop = null;

	private MapView mapView;
	/**
	 * Created on the UI thread at construction, so every moveCar tick posted here runs on the main
	 * thread. Calling removeCallbacks on it is how pending ticks get cancelled.
	 */
	private Handler handler = new Handler();
	private PointInfo persionInfo = new PointInfo();
	private ArrayList<PointInfo> carInfos = new ArrayList<PointInfo>();
	private Latatue latatue = new Latatue();
	private boolean isShow = true;
	private View linear_button, linear_button1;
	/**
	 * Starts as "", so the myLocation toast shows until something sets it to "adddata".
	 */
	private String isclick = "";
	private ProgressBar pbs2;
	/**
	 * Filled by initAlarm with four sample alarms.
	 */
	private List<Message> alarmList = new ArrayList<Message>();
	private String owner;
	/**
	 * At most one player is kept. Every place that starts a new sound releases the old one first
	 * and nulls the field, so a later null check skips the release.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Start and end offsets and duration handed to AnimationUtilss.loadAnimation by initAnima. They
	 * are read when initAnima runs, so callers set them first. These starting values are what the
	 * first icon animation uses.
	 */
	private int startwidth = 0, startheight = 0, endwidth = 0, endheight = -150;
	/**
	 * 3500 + 1200 = 4700 ms, used by the first icon animation. moveCar sets it to 1700 at step 3,
	 * and nothing in this class sets it back, so animations after a restart also use 1700.
	 */
	private long runTime = 3500 + 1200;
	/**
	 * Step counter into points. 0 means the run has not started, and moveCar increments it before
	 * using it, so the first tick works on points.get(1).
	 */
	private int index = 0;

	/**
	 * Set to "cars" by a list click or "people" by the location button.
	 */
	private String click;

	/**
	 * Builds four sample alarms, stamped 12, 8, 6 and 7 hours before now. For example, 1000 * 60 *
	 * 60 * 12 = 43,200,000 ms, which still fits in an int. Their coordinates equal entries p5,
	 * p10, p15 and p20 of buildCarLine's JSON.
	 */
	private void initAlarm() {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Message message = new Message();
		message.setAddrname("湖北省武汉市洪山区徐东路38号");
		message.setContent("您的车辆被非法移动，请确认您的车辆是否安全");
		message.setTime(sdf.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 12)));
		message.setShname("语音导航");
		message.setLon(114.209558109900);
		message.setLat(30.630266242092);
		alarmList.add(message);

		Message message1 = new Message();
		message1.setAddrname("湖北省武汉市洪山区仁和路");
		message1.setContent("您的车辆正在启动语音导航服务，请确认");
		message1.setTime(sdf.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 8)));
		message1.setShname("非法移动");
		message1.setLon(114.220598158470);
		message1.setLat(30.630875329769);
		alarmList.add(message1);

		Message message2 = new Message();
		message2.setAddrname("湖北省武汉市青山区建设二路40-15号");
		message2.setContent("您的车辆正在远程诊断，请确认");
		message2.setTime(sdf.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 6)));
		message2.setShname("拍照功能");
		message2.setLon(114.231210979140);
		message2.setLat(30.631438711977);
		alarmList.add(message2);

		Message message3 = new Message();
		message3.setAddrname("湖北省武汉市青山区冶金大道1号");
		message3.setContent("您的车辆正在拍照，请确认");
		message3.setTime(sdf.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 7)));
		message3.setShname("远程诊断");
		message3.setLon(114.241489236170);
		message3.setLat(30.634202386200);
		alarmList.add(message3);
	}

	/**
	 * 初始化布局
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		
		app = (ManagerApplication) this.getApplication();
		// The map manager lives on the application object, so it is created and initialised only
		// once across activities. This happens before setContentView inflates the layout that
		// holds the MapView.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new ManagerApplication.MyGeneralListener());
		}
		
		setContentView(R.layout.ordermap);

		mapView = (MapView) findViewById(R.id.map11);
	
		
		mapView.getOverlays().clear();
	
		Intent intent = getIntent();
		// Expects the launching intent to carry extras. getExtras returns null otherwise, and the
		// next line would throw.
		Bundle bundle = intent.getExtras();
		this.mdn = bundle.getString("mdn");
		this.sign = bundle.getString("sign");
		this.flag = bundle.getString("flag");
		this.loginname = bundle.getString("loginname");
		this.jsonStr = bundle.getString("jsonStr");
		cars = ParseJSON.parseLoginStr(jsonStr);
		owner = bundle.getString("owner");

		wm = (WindowManager) OrderPanellDemoActivity2.this
				.getSystemService(Context.WINDOW_SERVICE);
		// Two thirds of the display width, for example 1080 px becomes 720. The result is also
		// published to the static CarNetTool.PosWidth.
		width = wm.getDefaultDisplay().getWidth() * 2 / 3;
		CarNetTool.PosWidth = width;

		Screen_width = wm.getDefaultDisplay().getWidth();
		Screen_height = wm.getDefaultDisplay().getHeight();
		metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		positionbutton_rawBitmap = BitmapFactory.decodeResource(
				getResources(), R.drawable.demopop);

		// 停车以后给予回调
		stopReceiver = new StopReceiver();
		registerReceiver(stopReceiver, new IntentFilter(
				"com.renrevia.webcarnet.demo.stopDevice"));
		// Always null in a fresh instance, so both receivers are registered here and both are
		// unregistered in onDestroy.
		if (restartReceiver == null) {
			restartReceiver = new RestartReceiver();
			registerReceiver(restartReceiver, new IntentFilter(
					"com.renrevia.webcarnet.demo.restartDevice"));
		}

		m_pDialog = new ProgressDialog(OrderPanellDemoActivity2.this);
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setMessage("数据加载中，请稍后");
		m_pDialog.setCanceledOnTouchOutside(false);
		// The dialog can be dismissed with Back but not by touching outside it.
		m_pDialog.setCancelable(true);

		wei = (Button) findViewById(R.id.wei);
		wei.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles between satellite and normal map and swaps the button icon to match.
				// Traffic is switched on after every click, whichever mode results.
				if (mapView.isSatellite()) {
					mapView.setSatellite(false);
					wei.setBackgroundResource(R.drawable.wei1);
				} else {
					mapView.setSatellite(true);
					wei.setBackgroundResource(R.drawable.ping1);
				}
				mapView.setTraffic(true);
			}
		});

		carList = (LinearLayout) findViewById(R.id.carList);
		carListView = (ListView) findViewById(R.id.allCar);

		carAdapter = new CarAdapter(this, R.layout.adapter_device, null);
		carListView.setAdapter(carAdapter);

		carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Remembers the tapped row, then collapses the panel by setting its width to 0.
				selectCar = arg2;
				click = "cars";
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carList
						.getLayoutParams();
				lp.width = 0;
				carList.setLayoutParams(lp);
			}
		});
		findViewById(R.btn.all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carList
						.getLayoutParams();
				lp.width = 0;
				carList.setLayoutParams(lp);
			}
		});
		mapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carList
						.getLayoutParams();
				lp.width = 0;
				carList.setLayoutParams(lp);

				// After collapsing the list, tells any listener for this action to hide its
				// overlay container.
				Intent intent = new Intent(
						"com.renrevia.webcarnet.container.hideOverlayContainer");
				sendBroadcast(intent);
			}
		});

		Button carlist = (Button) findViewById(R.id.carlist);

		carlist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carList
						.getLayoutParams();
				// Toggles the panel between collapsed (width 0) and 250 px wide.
				if (lp.width == 0) {
					lp.width = 250;
				} else {
					lp.width = 0;
				}
				carList.setLayoutParams(lp);
			}
		});

		findViewById(R.id.myLocation).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						click = "people";
						if (!isclick.equals("adddata")) {
							// The toast appears whenever isclick is not "adddata".
							Toast.makeText(getApplicationContext(), "数据未加载成功,请稍等", Toast.LENGTH_SHORT)
									.show();
						}
					}
				});

		mapController = mapView.getController();
		mapController.setZoom(16);
		// Must run before the line loop below and before onResume, because both read points.
		buildCarLine();
		pointItemizedOverlay = new ItemizedOverlay<OverlayItem>(getResources()
				.getDrawable(R.drawable.icon_point), mapView);
		alarmOverlay = new ItemizedOverlay<OverlayItem>(getResources()
				.getDrawable(R.drawable.icon_point), mapView);
		alarmPointOverlay = new ItemizedOverlay<OverlayItem>(getResources()
				.getDrawable(R.drawable.icon_point_alarm), mapView);

		mapView.getOverlays().add(pointItemizedOverlay);
		mapView.getOverlays().add(alarmPointOverlay);
		mapView.getOverlays().add(alarmOverlay);
		// Only the first player; moveCar releases and recreates it as the sounds change.
		mediaPlayer = MediaPlayer.create(this, R.raw.sound_beep);// 创建MediaPlayer

		initAlarm();

		// With 22 points the loop runs i = 2 to 20, adding one overlay per segment. That draws
		// segments from points 1–2 through 19–20, each built by drawLine.
		for (int i = 2; i < points.size() - 1; i++) {
			lineOverlay = new GraphicsOverlay(mapView);
			lineOverlay.setData(drawLine(points.get(i - 1), points.get(i)));
			mapView.getOverlays().add(lineOverlay);
		}
	}

	@Override
	protected void onResume() {
		// Paired with mapView.onPause in onPause.
		mapView.onResume();

		// A new Runnable is made on every resume, but index is kept, so a resumed run continues
		// from the step where it was paused.
		moveCar = new Runnable() {
			@Override
			public void run() {
				index += 1;
				if (index == 1) {
					// First tick: places the icon at points.get(1) using the field starting
					// offsets and the 4700 ms runTime.
					initAnima();
				}

				// With 22 points this ends the run at index 21. Nothing reposts moveCar, so ticks
				// stop, and point 21 never gets a marker. A later resume increments past 21 and
				// lands here again at once.
				if (index >= points.size() - 1) {

					if (mediaPlayer != null) {
						mediaPlayer.release();
						mediaPlayer = null;
					}
					if (iv != null) {
						mapView.removeView(iv);
					}
					// 终点图标动画
					startwidth = 0;
					startheight = 0;
					endwidth = 0;
					endheight = -150;
					handler.removeCallbacks(moveCar);
				} else {
					// Replaces the icon with a shorter animation: 1700 ms with end offsets (30,
					// -50).
					if (index == 3) {
						// 起始图标
						if (iv != null) {
							mapView.removeView(iv);
						}
						startwidth = 0;
						startheight = 0;
						endwidth = 30;
						endheight = -50;
						runTime = 1500 + 200;
						initAnima();
					}
					// Steps 4, 9, 13 and 16 each start a different sound, releasing any player
					// still held first.
					if (index == 4) {
						if (mediaPlayer != null) {
							mediaPlayer.release();
							mediaPlayer = null;
						}
						mediaPlayer = MediaPlayer.create(
								OrderPanellDemoActivity2.this,
								R.raw.sound_beep);
						mediaPlayer.start();
						
					} else if (index == 9) {

					
						if (mediaPlayer != null) {
							mediaPlayer.release();
							mediaPlayer = null;
						}
						mediaPlayer = MediaPlayer.create(
								OrderPanellDemoActivity2.this,
								R.raw.download);
						mediaPlayer.start();
					} else if (index == 13) {

						
						if (mediaPlayer != null) {
							mediaPlayer.release();
							mediaPlayer = null;
						}
						mediaPlayer = MediaPlayer.create(
								OrderPanellDemoActivity2.this,
								R.raw.demophoto1);
						mediaPlayer.start();
					} else if (index == 16) {

					

						if (mediaPlayer != null) {
							mediaPlayer.release();
							mediaPlayer = null;
						}
						mediaPlayer = MediaPlayer.create(
								OrderPanellDemoActivity2.this,
								R.raw.demophoto2);
						mediaPlayer.start();
					}

					// Given index < 21 in this branch, this is true at steps 5, 10, 15 and 20. The
					// first two checks only exclude 0 and 1.
					if (index > 0 && index - 1 != 0 && index % 5 == 0
							&& index <= points.size()) {
						if (iv != null) {
							mapView.removeView(iv);
						}
						// Clears pending ticks; one is reposted below with a delay that depends on
						// the step.
						handler.removeCallbacks(moveCar);

						View pop = getLayoutInflater().inflate(R.layout.pop_alarm, null);
						int factor = (index - 1) / 3;

						if (factor < alarmList.size()) {
							if (factor < 0) {
							}
						}
						mapController.setZoom(17);
						TextView alarmLabel = ((TextView) pop
								.findViewById(R.id.name));

						// Anchors the pop-up at the car's current point; the pop_alarm view is
						// rendered to a bitmap below and used as this item's marker.
						OverlayItem item = new OverlayItem(points.get(index),
								null, null);
						if (index == 5) {
							alarmLabel.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.demopop));
							alarmLabel.setText("");
						}
						if (index == 10) {

							// Passes a freshly built item at the current point; removal depends on
							// how the overlay matches items.
							alarmPointOverlay.removeItem(item);
							alarmLabel.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.demophoto4));
							alarmLabel.setText("");
						}else if (index ==15){
							alarmPointOverlay.removeItem(item);
							alarmLabel.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.demophoto14));
							alarmLabel.setText("");
						}else if (index ==20){
							alarmPointOverlay.removeItem(item);
							alarmLabel.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.demophoto24));
							alarmLabel.setText("");
						}


						Bitmap b = BMapUtil.getBitmapFromView(pop);
					
						BitmapDrawable bd = new BitmapDrawable(
								 b);
						item.setMarker(bd);
						// The plain alarm icon goes in alarmPointOverlay, and the rendered image
						// goes in alarmOverlay at the same point.
						alarmPointOverlay.addItem(new OverlayItem(points
								.get(index), null, null));
						alarmOverlay.addItem(item);
						// Pause after each pop-up: 500 ms at steps 5 and 10, 3500 ms at 15, and
						// 1000 ms at 20. Releasing the player here also ends whatever sound
						// started a few steps earlier.
						if (index == 5 || index == 10) {
							handler.postDelayed(moveCar, 500);
							if (mediaPlayer != null) {
								mediaPlayer.release();
								mediaPlayer = null;
							}
						}else if(index == 15) {
							handler.postDelayed(moveCar, 1500+2000);
							if (mediaPlayer != null) {
								mediaPlayer.release();
								mediaPlayer = null;
							}
						} else {
							handler.postDelayed(moveCar, 1000);
							if (mediaPlayer != null) {
								mediaPlayer.release();
								mediaPlayer = null;
							}
						}

					} else {
						// Ordinary steps advance every 1500 ms; the repost is queued before the
						// step's own marker work below.
						handler.postDelayed(moveCar, 1500);
						if (index == 4) {
							// 起始图标动画
							if (iv != null) {
								mapView.removeView(iv);
							}
							startwidth = 0;
							startheight = 0;
							// Step 4 is never a multiple of 5, so this runs every time. It
							// replaces the icon with one sliding to (50, 0), using runTime 1700,
							// which was set at step 3.
							endwidth = 50;
							endheight = 0;
							initAnima();
						}
					}

					// Every non-final step marks the reached point and pans the map to it.
					pointItemizedOverlay.addItem(new OverlayItem(points
							.get(index), null, null));
					mapController.animateTo(points.get(index));
					mapView.refresh();
				}
			}
		};
		// The first tick fires one second after the activity resumes.
		handler.postDelayed(moveCar, 1000);
		super.onResume();
	}

	/** 初始化移动终点图标动画 */
	public void initAnima() {
		mapviewLp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, points.get(index),
				81);
		
			iv = new ImageView(this);
		

		translateAnimation = AnimationUtilss.loadAnimation(this, runTime,
				startwidth, startheight,  endwidth, endheight);
	
			iv.setImageResource(R.drawable.add);
		

		iv.setAnimation(translateAnimation);

		mapView.addView(iv, mapviewLp);
		mapView.refresh();
	}

	/**
	 * Builds a two-point polyline graphic 15 wide, in RGBA (151, 220, 220, 200), for one
	 * GraphicsOverlay per segment.
	 */
	public Graphic drawLine(GeoPoint p1, GeoPoint p2) {
		GeoPoint[] lineData = { p1, p2 };
		Geometry lineGeometry = new Geometry();
		lineGeometry.setPolyLine(lineData);
		Symbol lineSymbol = new Symbol();
		Symbol.Color lineColor = lineSymbol.new Color();// Symbol对象处理几何图形显示时的颜色、大小等信息
		lineColor.red = 151;
		lineColor.green = 220;
		lineColor.blue = 220;
		lineColor.alpha = 200;
		lineSymbol.setLineSymbol(lineColor, 15);// 15为线宽
		Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
		return lineGraphic;

	}

	@Override
	protected void onPause() {
		mapView.onPause();
	
		// Cancels the pending tick so moveCar does not run while paused, and stops any sound.
		handler.removeCallbacks(moveCar);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// Sends the order.stopDevice action, which differs from demo.stopDevice, the action
		// StopReceiver is registered for, so this activity's own receiver does not get it.
		Intent intent = new Intent();
		intent.setAction("com.renrevia.webcarnet.order.stopDevice");
		intent.putExtra("data", "stop");
		sendBroadcast(intent);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancels ticks and rewinds index before the map and receivers are torn down.
		handler.removeCallbacks(moveCar);
		Log.i("web", "销毁！");
		index = 0;
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}

		// 销毁地图
		mapView.destroy();
		if (restartReceiver != null) {
			unregisterReceiver(restartReceiver);
		}
		if (stopReceiver != null) {
			unregisterReceiver(stopReceiver);
		}
		finish();

		super.onDestroy();
	}

	/**
	 * 重启事件
	 */
	private class RestartReceiver extends BroadcastReceiver {
		/**
		 * Rewinds the demo when the data extra is "restart". Ticks are cancelled first so none
		 * runs against half-cleared overlays. The three marker overlays are emptied, while the
		 * segment lines from onCreate stay. With index at 0, the immediate post makes the next
		 * tick step 1, which redraws the icon with end offset -140 and the current runTime. The
		 * extra must be present, since equals is called on it.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String reStart = intent.getStringExtra("data");
			if (reStart.equals("restart")) {

				handler.removeCallbacks(moveCar);
				if (iv != null) {
					mapView.removeView(iv);
				}
				startwidth = 0;
				startheight = 0;
				endwidth = 0;
				endheight = -140;

				if (pointItemizedOverlay != null) {
					pointItemizedOverlay.removeAll();
				}
				if (alarmOverlay != null) {
					alarmOverlay.removeAll();
				}
				if (alarmPointOverlay != null) {
					alarmPointOverlay.removeAll();
				}

				index = 0;
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				handler.post(moveCar);

			}
		}
	}

	/**
	 * 停车事件
	 */
	private class StopReceiver extends BroadcastReceiver {
		/**
		 * "stop" cancels ticks and releases the player but keeps index. "start" clears any pending
		 * tick before posting one, so only one chain of ticks runs, and the chain continues from
		 * the kept index. Other values are ignored, and a missing extra would make equals throw.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String name = intent.getStringExtra("data");
			if (name.equals("stop")) {
				handler.removeCallbacks(moveCar);
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
			} else if (name.equals("start")) {
				handler.removeCallbacks(moveCar);
				handler.post(moveCar);
			}
		}
	}

	/**
	 * Parses the built-in track. Only entries p1 to p22 of the 36 are used, and the "pn" value
	 * read first is discarded. On a JSONException the trace is printed and points keeps whatever
	 * was added before the failure.
	 */
	private void buildCarLine() {
		JSONObject obj;
		String json="{\"b\":\"0\",\"cmd\":\"track\",\"mdn\":\"10000000000\",\"p1\":{\"lon\":\"114.20893804914\",\"lat\":\"30.622813044295\",\"time\":\"2014-02-27 17:55:15\"},\"p2\":{\"lon\":\"114.20895947791\",\"lat\":\"30.624774415575\",\"time\":\"2014-02-27 17:55:30\"},\"p3\":{\"lon\":\"114.20894070127\",\"lat\":\"30.626595085876\",\"time\":\"2014-02-27 17:55:43\"},\"p4\":{\"lon\":\"114.20905083262\",\"lat\":\"30.62834759491\",\"time\":\"2014-02-27 17:56:00\"},\"p5\":{\"lon\":\"114.2095581099\",\"lat\":\"30.630266242092\",\"time\":\"2014-02-27 17:56:48\"},\"p6\":{\"lon\":\"114.21188141409\",\"lat\":\"30.630382383643\",\"time\":\"2014-02-27 17:57:25\"},\"p7\":{\"lon\":\"114.21406535113\",\"lat\":\"30.630497817285\",\"time\":\"2014-02-27 17:57:48\"},\"p8\":{\"lon\":\"114.21616004986\",\"lat\":\"30.630632303384\",\"time\":\"2014-02-27 17:58:10\"},\"p9\":{\"lon\":\"114.21846367714\",\"lat\":\"30.630750543035\",\"time\":\"2014-02-27 17:58:28\"},\"p10\":{\"lon\":\"114.22059815847\",\"lat\":\"30.630875329769\",\"time\":\"2014-02-27 17:58:46\"},\"p11\":{\"lon\":\"114.22263432754\",\"lat\":\"30.631008094864\",\"time\":\"2014-02-27 17:59:00\"},\"p12\":{\"lon\":\"114.22474022941\",\"lat\":\"30.631100334193\",\"time\":\"2014-02-27 17:59:21\"},\"p13\":{\"lon\":\"114.22694602422\",\"lat\":\"30.631212692077\",\"time\":\"2014-02-27 17:59:41\"},\"p14\":{\"lon\":\"114.22904328641\",\"lat\":\"30.631321370052\",\"time\":\"2014-02-27 17:59:57\"},\"p15\":{\"lon\":\"114.23121097914\",\"lat\":\"30.631438711977\",\"time\":\"2014-02-27 18:00:13\"},\"p16\":{\"lon\":\"114.23338981086\",\"lat\":\"30.631682745583\",\"time\":\"2014-02-27 18:00:32\"},\"p17\":{\"lon\":\"114.23567938776\",\"lat\":\"30.631774614972\",\"time\":\"2014-02-27 18:00:44\"},\"p18\":{\"lon\":\"114.23788054937\",\"lat\":\"30.632162191037\",\"time\":\"2014-02-27 18:00:55\"},\"p19\":{\"lon\":\"114.23966448363\",\"lat\":\"30.633123656265\",\"time\":\"2014-02-27 18:01:06\"},\"p20\":{\"lon\":\"114.24148923617\",\"lat\":\"30.6342023862\",\"time\":\"2014-02-27 18:01:19\"},\"p21\":{\"lon\":\"114.2432350514\",\"lat\":\"30.635278377052\",\"time\":\"2014-02-27 18:01:31\"},\"p22\":{\"lon\":\"114.24478198782\",\"lat\":\"30.636511281953\",\"time\":\"2014-02-27 18:01:42\"},\"p23\":{\"lon\":\"114.24636931834\",\"lat\":\"30.637772308358\",\"time\":\"2014-02-27 18:01:54\"},\"p24\":{\"lon\":\"114.24803781919\",\"lat\":\"30.638880550027\",\"time\":\"2014-02-27 18:02:06\"},\"p25\":{\"lon\":\"114.24992637285\",\"lat\":\"30.63972534413\",\"time\":\"2014-02-27 18:02:21\"},\"p26\":{\"lon\":\"114.25176634991\",\"lat\":\"30.640497644093\",\"time\":\"2014-02-27 18:02:39\"},\"p27\":{\"lon\":\"114.25561906672\",\"lat\":\"30.64213131629\",\"time\":\"2014-02-27 18:03:22\"},\"p28\":{\"lon\":\"114.25739145927\",\"lat\":\"30.642965441018\",\"time\":\"2014-02-27 18:03:47\"},\"p29\":{\"lon\":\"114.25781214965\",\"lat\":\"30.64317122861\",\"time\":\"2014-02-27 18:03:52\"},\"p30\":{\"lon\":\"114.25966569123\",\"lat\":\"30.644391704766\",\"time\":\"2014-02-27 18:04:12\"},\"p31\":{\"lon\":\"114.26089842605\",\"lat\":\"30.645057352844\",\"time\":\"2014-02-27 18:04:31\"},\"p32\":{\"lon\":\"114.26122924377\",\"lat\":\"30.644763034962\",\"time\":\"2014-02-27 18:04:36\"},\"p33\":{\"lon\":\"114.26248341533\",\"lat\":\"30.643126478232\",\"time\":\"2014-02-27 18:04:53\"},\"p34\":{\"lon\":\"114.2627344272\",\"lat\":\"30.642312649075\",\"time\":\"2014-02-27 18:05:07\"},\"p35\":{\"lon\":\"114.26290522371\",\"lat\":\"30.642010345767\",\"time\":\"2014-02-27 18:05:13\"},\"p36\":{\"lon\":\"114.26319602284\",\"lat\":\"30.641936395049\",\"time\":\"2014-02-27 18:05:17\"},\"pn\":\"37\"}";
		try {
			obj = new JSONObject(json);

			obj.getInt("pn");
			points = new ArrayList<GeoPoint>();
			for (int i = 1; i < 23; i++) {
				JSONObject p = obj.getJSONObject("p" + i);
				double lon = p.getDouble("lon");
				double lat = p.getDouble("lat");
				// Converts degrees to integer microdegrees, latitude first. For example, p1's lat
				// 30.622813044295 × 1e6 truncates to 30622813, and its lon 114.20893804914 becomes
				// 114208938.
				GeoPoint point = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
				points.add(point);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Backs the list with its own objects field instead of the superclass storage, which is why
	 * add, clear, getCount and getItem are all overridden. Those overrides do not call
	 * notifyDataSetChanged, so callers must refresh the list themselves.
	 */
	private class CarAdapter extends ArrayAdapter<PointInfo> {

		private int textViewResourceId;
		private List<PointInfo> objects;

		public CarAdapter(Context context, int textViewResourceId,
				List<PointInfo> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.objects = objects == null ? new ArrayList<PointInfo>()
					: objects;
		}

		@Override
		public void add(PointInfo object) {
			objects.add(object);
		}

		@Override
		public void clear() {
			objects.clear();
		}

		@Override
		public int getCount() {
			return objects.size();
		}

		@Override
		public PointInfo getItem(int position) {
			return objects.get(position);
		}

		/**
		 * Reuses row views through a ViewHolder kept in the view tag. The label shows the car's
		 * name from cars, falling back to the mdn itself when the lookup returns null or blank.
		 */
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId,
						null);
				holder = new ViewHolder();

				holder.name = (TextView) convertView.findViewById(R.txt.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PointInfo car = getItem(position);
			String name = getName(car.getMdn());
			if (StringUtils.isNullOrBlank(name)) {
				name = car.getMdn();
			}

			holder.name.setText(name);
			return convertView;
		}

		/**
		 * Linear search of cars; the first car whose vnum equals mdn wins, and null comes back
		 * when none matches.
		 */
		private String getName(String mdn) {
			for (Car car : cars) {
				if (car.getVnum().equals(mdn)) {
					return car.getVname();
				}
			}
			return null;
		}

		public class ViewHolder {
			TextView name;
		}
	}

}
