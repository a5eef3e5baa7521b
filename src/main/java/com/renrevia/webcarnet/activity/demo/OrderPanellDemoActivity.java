/*
 * Runs a scripted map demo in which a car marker steps along a fixed track built from embedded
 * JSON, with sound cues and alarm pop-ups at set steps, beside a slide-out vehicle list. onCreate
 * reads the launch extras, builds the track, sets up the overlays and registers three receivers.
 * onResume starts the moveCar loop on the main-thread handler, and the loop reposts itself until
 * the track ends. The stop, restart and sound broadcasts, along with onPause and onDestroy, cancel
 * or re-post that loop and share index, mediaPlayer and soundNum with it. A back button queries
 * the car group on a worker thread and opens one of two friend screens.
 */
package com.renrevia.webcarnet.activity.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.addVehicle.AddVehicleActivity;
import com.renrevia.webcarnet.broad.LocalCarServer;
import com.renrevia.webcarnet.broad.PhotoServer;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.entity.Latatue;
import com.renrevia.webcarnet.entity.Message;
import com.renrevia.webcarnet.entity.ParseJSON;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.friend.FriendOrderPanellActivity;
import com.renrevia.webcarnet.friend.MyFriendActivity;
import com.renrevia.webcarnet.util.BMapUtil;
import com.renrevia.webcarnet.util.CarNetTool;
import com.renrevia.webcarnet.util.ManagerApplication;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPanellDemoActivity extends Activity {
	private Button car_position1;
	private CarAdapter carAdapter;
	private ListView carListView;
	private Bitmap positionbutton_rawBitmap;
	private String loginname;
	private View viewCache1, time_image1 = null, linear_button, linear_button1;
	private int lo, lo1, la, la1;
	private String flag, mdn,owner,sign;
	private TextView time_desc1 = null, pos_desc1 = null, speed_desc1 = null;
	private int i,selectCar,selectitem;
	private String caraddrname, localaddrname;

	/**
	 * List adapter for the slide-out vehicle panel. It keeps its own objects list and answers add,
	 * clear, getCount and getItem from it, so the rows shown are exactly what was passed to add. A
	 * null list becomes an empty ArrayList.
	 */
	private class CarAdapter extends ArrayAdapter<PointInfo> {
		private List<PointInfo> objects;
		private int textViewResourceId;

		public CarAdapter(Context context, int textViewResourceId,
				List<PointInfo> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.objects = objects == null ? new ArrayList<PointInfo>()
					: objects;
		}

		@Override
		public void add(PointInfo object) {
			this.objects.add(object);
		}

		@Override
		public void clear() {
			this.objects.clear();
		}

		@Override
		public int getCount() {
			return this.objects.size();
		}

		@Override
		public PointInfo getItem(int position) {
			return objects.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// On first use the two child views are looked up and cached in a ViewHolder set as the
			// tag. Recycled rows reuse that holder and skip findViewById.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId,
						null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.txt.name);
				holder.header = (ImageView) convertView.findViewById(R.id.header);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PointInfo car = getItem(position);
			// The label is the vname found in carMap for this row's mdn. If there is no entry, or
			// the name is null or blank, the raw mdn is shown instead.
			String name = getName(car.getMdn());
			if (StringUtils.isNullOrBlank(name)) {
				name = car.getMdn();
			}
			holder.name.setText(name);
			return convertView;
		}

		private String getName(String mdn) {
			Car car = carMap.get(mdn);
			return car != null ? car.getVname() : null;
		}

		public class ViewHolder {
			ImageView header;
			TextView name;
		}
	}

	private double lat;
	private double lon;
	private double GPSlat;
	private double GPSlon;
	private int nla;
	private int nlo;
	private Button ping;
	/**
	 * Track positions in microdegrees, filled by buildCarLine. index addresses this list and
	 * moveCar stops before running past its end.
	 */
	private List<GeoPoint> points;
	private OverlayItem mItem;
	private boolean isClickButton = false;
	private View viewCache = null;
	private View time_image = null;
	private TextView time_desc = null;
	private TextView pos_desc = null;
	private View speed_image = null;
	private View speed_image1 = null;
	private TextView speed_desc = null;
	private Button wei, button;
	private PopupOverlay pop = null;
	private View pos_desc_image = null;
	private View pos_desc_image1 = null;
	private Handler handler = new Handler();
	private GraphicsOverlay YinOverlay, graphicsOverlay, lineOverlay;
	private PointInfo persionInfo = new PointInfo();
	private ArrayList<PointInfo> carInfos = new ArrayList<PointInfo>();
	private Latatue latatue = new Latatue();
	private boolean isShow = true;
	private String isloadposition;
	private String isclick = "";
	private Handler myHandler = new Handler();
	private int[] las, los, motelas, motelos;
	private ArrayList<Car> cars;
	private String jsonStr,orderJsonStr;
	private MapView mapView;
	private MapView.LayoutParams layoutParam = null;
	private MapController mapController;
	private MKMapViewListener mMapListener = null;
	private List<Overlay> mapOverlays;
	private ManagerApplication app;
	private OverlayItem carItem;
	private boolean carFlag = false;
	private AudioManager mAudioManager = null;
	private Map<String, Car> carMap = new ConcurrentHashMap<String, Car>();
	/**
	 * One animation step. It is recreated in each onResume and reposts itself through handler, so
	 * handler.removeCallbacks(moveCar) cancels whichever step is pending.
	 */
	private Runnable moveCar;
	/**
	 * Current track position. Step 0 is the marker placed in onCreate, and each moveCar run
	 * advances it by one.
	 */
	private int index = 0;
	private int width;
	private WindowManager wm;
	private String json;
	private LinearLayout carList;
	private ItemizedOverlay<OverlayItem> carItemizedOverlay, pointItemizedOverlay,alarmOverlay,alarmPointOverlay;
	private String time, speed, click;
	private RestartReceiver restartReceiver;
	private int Screen_height, Screen_width;
	private StopReceiver stopReceiver;
	private SoundReceiver soundReceiver;
	/**
	 * Last data value delivered to StopReceiver; it stays start until one arrives.
	 */
	private String content, isStop = "start";
	/**
	 * Target music volume reapplied on every step. It is half the maximum, or 0 after a success
	 * sound broadcast.
	 */
	private int soundNum;
	private MediaPlayer mediaPlayer = null;
	private int height;
	private ProgressBar pbs2;
	/**
	 * Four sample alarm messages, filled by initAlarm.
	 */
	private List<Message> alarmList = new ArrayList<Message>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features can only be requested before
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		app = (ManagerApplication) this.getApplication();
		// The map manager lives on the application object and is created and initialised only
		// once, before setContentView inflates the layout that holds the MapView.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(
					new ManagerApplication.MyGeneralListener());
		}
		setContentView(R.layout.ordermap);
		mapView = (MapView) findViewById(R.id.map11);
		mapView.getOverlays().clear();
		Intent intent = this.getIntent();
		// Assumes the launching intent carries extras. jsonStr from those extras is parsed into
		// cars.
		Bundle bundle = intent.getExtras();
		mdn = bundle.getString("mdn");
		sign = bundle.getString("sign");
		flag = bundle.getString("flag");
		loginname = bundle.getString("loginname");
		jsonStr = bundle.getString("jsonStr");
		cars = ParseJSON.parseLoginStr(jsonStr);
		owner = bundle.getString("owner");
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Two thirds of the display width, published through CarNetTool.PosWidth; for example, 720
		// px gives 480.
		width = wm.getDefaultDisplay().getWidth() * 2 / 3;
		CarNetTool.PosWidth = width;
		   Screen_width = wm.getDefaultDisplay().getWidth();  
		   Screen_height = wm.getDefaultDisplay().getHeight();  
			metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
		positionbutton_rawBitmap = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.demopop);
		// Each of the three receivers registered here is unregistered in onDestroy. The null check
		// keeps restartReceiver from being created and registered twice.
		stopReceiver = new StopReceiver();
		registerReceiver(stopReceiver, new IntentFilter(
				"com.renrevia.webcarnet.demo.stopDevice"));
		soundReceiver = new SoundReceiver();
		registerReceiver(soundReceiver, new IntentFilter(
				"com.renrevia.webcarnet.demo.soundchange"));
		if (restartReceiver == null) {
			restartReceiver = new RestartReceiver();
			registerReceiver(restartReceiver, new IntentFilter(
					"com.renrevia.webcarnet.demo.restartDevice"));
		}
		// Spinner dialog that the back key can cancel but an outside touch cannot. Here it is only
		// configured.
		m_pDialog = new ProgressDialog(this);
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setMessage("数据加载中，请稍后");
		m_pDialog.setCanceledOnTouchOutside(false);
		m_pDialog.setCancelable(true);	
		wei = (Button) findViewById(R.id.wei);
		// Toggles satellite view and swaps the button image to match. Traffic is switched on at
		// every click, whichever way the toggle goes.
		wei.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		// The add-device entry's vnum is the carMap key that getName looks up by mdn. It must equal
		// the mdn of the adapter item added below. Tapping that row opens AddVehicleActivity.
		Car addDeviceCar = new Car();
		addDeviceCar.setVname("添加设备");
		addDeviceCar.setVnum("8888888888");
		carMap.put(addDeviceCar.getVnum(), addDeviceCar);
		
		carList = (LinearLayout) findViewById(R.id.carList);
		carListView = (ListView) findViewById(R.id.allCar);
		carAdapter = new CarAdapter(this, R.layout.adapter_device, null);
		PointInfo addDeviceRow = new PointInfo();
		addDeviceRow.setMdn("8888888888");
		carAdapter.add(addDeviceRow);
		
		carListView.setAdapter(carAdapter);
		// Any row tap first collapses the panel to width 0. Only the add-device row, matched by
		// its mdn, then opens AddVehicleActivity and finishes this screen.
		carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carList
						.getLayoutParams();
				lp.width = 0;
				carList.setLayoutParams(lp);
				PointInfo info = carAdapter.getItem(arg2);
				if(info.getMdn().equals("8888888888")){
					Intent intent = new Intent();
					intent.setClass(OrderPanellDemoActivity.this, AddVehicleActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});

		// The button may be absent from the layout, so the collapse listener is attached only when
		// the view exists.
		if (findViewById(R.btn.all) != null) {
			findViewById(R.btn.all).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carList
									.getLayoutParams();
							lp.width = 0;
							carList.setLayoutParams(lp);
						}
					});
		}
		// Tapping the map collapses the vehicle panel and broadcasts a request to hide the overlay
		// container.
		mapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carList
						.getLayoutParams();
				lp.width = 0;
				carList.setLayoutParams(lp);
				Intent intent = new Intent(
						"com.renrevia.webcarnet.container.hideOverlayContainer");
				sendBroadcast(intent);
			}
		});
		
		Button carlist = (Button) findViewById(R.id.carlist);
		// The panel's width is its open state: 0 means hidden. Each tap switches the width between
		// 0 and 250 pixels.
		carlist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carList
						.getLayoutParams();
				if (lp.width == 0) {
					lp.width = 250;
				} else {
					lp.width = 0;
				}
				carList.setLayoutParams(lp);
			}
		});
		// Records people as the click target. Unless isclick equals adddata, the tap only shows
		// the not-yet-loaded toast.
		findViewById(R.id.myLocation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				click = "people";
					if (isclick.equals("adddata")) {

				} else {
					Toast.makeText(getApplicationContext(), "数据未加载成功,请稍等", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		mapController = mapView.getController();
		mapController.setZoom(16);
		
		// Must run before carItem is created below, because that reads points.get(index) with
		// index at 0.
		buildCarLine();
		
		// Car marker overlay. A tap opens a demo info dialog whose OK button dismisses it and
		// broadcasts showDevice; the tap then resets the zoom to 16 and reports itself handled.
		carItemizedOverlay = new ItemizedOverlay<OverlayItem>(this
				.getResources().getDrawable(R.drawable.car), mapView) {

			// 处理当点击事件
			@Override
			protected boolean onTap(int arg0) {
				View view = getLayoutInflater().inflate(R.layout.dialog_demo_car_info, null);
				final AlertDialog dialog = new AlertDialog.Builder(
						OrderPanellDemoActivity.this.getParent()).create();
				dialog.setView(getLayoutInflater().inflate(
						R.layout.dialog_demo_car_info, null));
				dialog.show();
				Window w = dialog.getWindow();
				w.setContentView(view);
				view.findViewById(R.btn.ok).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						Intent intent = new Intent("com.renrevia.webcarnet.demo.showDevice");
						sendBroadcast(intent);
					}
				});
				mapController.setZoom(16);
				return true;
			}

		};
		carItem = new OverlayItem(points.get(index), null, null);

		carItemizedOverlay.addItem(carItem);
		// Trail dots, alarm dots and alarm pop-ups each get their own overlay, so RestartReceiver
		// can clear each one separately. All four are added to the map in the order listed below.
		pointItemizedOverlay = new ItemizedOverlay<OverlayItem>(this
				.getResources().getDrawable(R.drawable.icon_point), mapView);
		alarmOverlay = new ItemizedOverlay<OverlayItem>(this
				.getResources().getDrawable(R.drawable.icon_point), mapView);
		alarmPointOverlay = new ItemizedOverlay<OverlayItem>(this
				.getResources().getDrawable(R.drawable.icon_point_alarm), mapView);
		mapView.getOverlays().add(pointItemizedOverlay);
		mapView.getOverlays().add(alarmPointOverlay);
		mapView.getOverlays().add(carItemizedOverlay);
		mapView.getOverlays().add(alarmOverlay);
		// Preloads the beep. moveCar releases and recreates the player for each later cue.
		mediaPlayer = MediaPlayer.create(this, R.raw.sound_beep);
		initAlarm();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Integer half of the music stream's maximum; for example, 15 gives 7. onPause, onDestroy
		// and SoundReceiver reset it the same way.
		soundNum = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2;
		if (findViewById(R.btn.back1) != null) {
			findViewById(R.btn.back1).setVisibility(View.VISIBLE);
			findViewById(R.btn.back1).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The car-group query runs on a worker thread. The two services below
							// are stopped at once on the UI thread, without waiting for the query.
							new Thread(new Runnable() {
								@Override
								public void run() {
									URLUtill util = new URLUtill();
									String json = util
											.getCarGroup(Constants.sign);
									if (json != null) {
										try {
											// If b equals 0 and fn is above 1, the friend list
											// opens. If b equals 0 and fn is 1 or less, a CarGroup
											// is built from f1 and its panel opens. Any other b
											// also opens the friend list. A null reply does
											// nothing, and any parse error is only printed.
											if (new JSONObject(json).getString("b").equals("0")) {
												if (new JSONObject(json).getInt("fn") > 1) {
													Intent intent =new Intent();
													intent.putParcelableArrayListExtra("msgs", Constants.fmessages);
													intent.setClass(OrderPanellDemoActivity.this, MyFriendActivity.class);
													startActivity(intent);
												} else {
													CarGroup group = new CarGroup();
													// f1 is read as a string and parsed again as an
													// object to get its id, name, mypos, type and
													// creater fields.
													String fjson = new JSONObject(json).getString("f1");
													String gid = new JSONObject(fjson).getString("id");
													String gname = new JSONObject(fjson).getString("name");
													String mypos = new JSONObject(fjson).getString("mypos");
													String type = new JSONObject(fjson).getString("type");
													String creater = new JSONObject(fjson).getString("creater");
													group.setGid(gid);
													group.setGname(gname);
													group.setMypos(mypos);
													group.setType(type);
													group.setCreater(creater);
													Intent intent =new Intent();
													Bundle bundle=new Bundle();
													bundle.putParcelable("group", group);
													intent.putExtras(bundle);
													intent.setClass(OrderPanellDemoActivity.this, 
															FriendOrderPanellActivity.class);
													startActivity(intent);
												}
											}else{
												Intent intent =new Intent();
												intent.putParcelableArrayListExtra("msgs", Constants.fmessages);
												intent.setClass(OrderPanellDemoActivity.this, MyFriendActivity.class);
												startActivity(intent);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}).start();
							Intent intent1 = new Intent(OrderPanellDemoActivity.this,
									LocalCarServer.class);
							stopService(intent1);
							Intent intent11 = new Intent(OrderPanellDemoActivity.this,
									PhotoServer.class);
							stopService(intent11);
						}
					});
		}
	}
	/**
	 * Builds four sample alarm messages with times set back from now by 12, 8, 6 and 7 hours
	 * (43200000 ms is 12 hours). Their coordinates equal track points p5, p10, p15 and p20 in
	 * buildCarLine.
	 */
	private void initAlarm(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Message message = new Message();
		message.setAddrname("湖北省武汉市洪山区徐东路38号");
		message.setContent("您的车辆被非法移动，请确认您的车辆是否安全");
		message.setTime(sdf.format(new Date(System.currentTimeMillis()-43200000)));
		message.setShname("语音导航");
		message.setLon(114.2095581099);
		message.setLat(30.630266242092);
		alarmList.add(message);
		
		message = new Message();
		message.setAddrname("湖北省武汉市洪山区仁和路");
		message.setContent("您的车辆正在启动语音导航服务，请确认");
		message.setTime(sdf.format(new Date(System.currentTimeMillis()-28800000)));
		message.setShname("非法移动");
		message.setLon(114.22059815847);
		message.setLat(30.630875329769);
		alarmList.add(message);
		
		message = new Message();
		message.setAddrname("湖北省武汉市青山区建设二路40-15号");
		message.setContent("您的车辆正在远程诊断，请确认");
		message.setTime(sdf.format(new Date(System.currentTimeMillis()-21600000)));
		message.setShname("拍照功能");
		message.setLon(114.23121097914);
		message.setLat(30.631438711977);
		alarmList.add(message);
		
		message = new Message();
		message.setAddrname("湖北省武汉市青山区冶金大道1号");
		message.setContent("您的车辆正在拍照，请确认");
		message.setTime(sdf.format(new Date(System.currentTimeMillis()-25200000)));
		message.setShname("远程诊断");
		message.setLon(114.24148923617);
		message.setLat(30.6342023862);
		alarmList.add(message);
	}
	/**
	 * Sets the music stream to soundNum. FLAG_PLAY_SOUND asks the system to play its volume-change
	 * sound.
	 */
	private void adjustVolume(){
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, soundNum, AudioManager.FLAG_PLAY_SOUND);
	}
	private ProgressDialog m_pDialog;
	Thread localthread;
	Thread readCacheThread;
	private DisplayMetrics metrics;
	@Override
	protected void onResume() {
		mapView.onResume(); 
		// Each run advances index by one and acts on the new value. Once index reaches
		// points.size() - 1 (21 for the 22-point track), the run releases the player and removes
		// the car marker without reposting, which ends the loop.
		moveCar = new Runnable(){
			@Override
			public void run() {
				index++;
				// Reasserts the music volume on every tick, so a change from SoundReceiver takes
				// effect on the next step.
				adjustVolume();
				// index survives a pause, so resuming after the end takes the next run to 22, and
				// it stops at once.
				if(index>=points.size()-1){
					if (mediaPlayer != null) {
						mediaPlayer.release();
						mediaPlayer = null;
					}
					if (carItemizedOverlay != null) {
						carItemizedOverlay.removeAll();
					}
					handler.removeCallbacks(moveCar);
				}else{
					// On a normal step the car marker moves by replacing its only item with one at
					// the new point.
					carItemizedOverlay.removeAll();
					mapView.refresh();
					carItemizedOverlay.addItem(new OverlayItem(points.get(index),null,null));
					// Sound cues play at fixed steps 4, 9, 13 and 16. Each one releases any
					// previous player before creating the next.
					if(index == 4){
						if (mediaPlayer != null) {
							mediaPlayer.release();
							mediaPlayer = null;
						}
						mediaPlayer = MediaPlayer.create(OrderPanellDemoActivity.this, R.raw.sound_beep);
						mediaPlayer.start();
					}else if(index == 9){
						if (mediaPlayer != null) {
							mediaPlayer.release();
							mediaPlayer = null;
						}
						mediaPlayer = MediaPlayer.create(OrderPanellDemoActivity.this, R.raw.download);
						mediaPlayer.start();
					}else if(index == 13){
						if (mediaPlayer != null) {
							mediaPlayer.release();
							mediaPlayer = null;
						}
						mediaPlayer = MediaPlayer.create(OrderPanellDemoActivity.this, R.raw.demophoto1);
						mediaPlayer.start();
					}else if(index == 16){
						if (mediaPlayer != null) {
							mediaPlayer.release();
							mediaPlayer = null;
						}
						mediaPlayer = MediaPlayer.create(OrderPanellDemoActivity.this, R.raw.demophoto2);
						mediaPlayer.start();
					}
					
					// On the 22-point track this holds only for index 5, 10, 15 and 20. At those
					// steps the pending step is removed, a pop_alarm view becomes the marker at
					// this point, and a dot is added to alarmPointOverlay.
					if(index > 0 && index-1 != 0 && index%5 == 0 && index <= points.size()){
						handler.removeCallbacks(moveCar);
						View pop = getLayoutInflater().inflate(R.layout.pop_alarm, null);
						int alarmIndex = (index-1)/3;
						if(alarmIndex < alarmList.size() && alarmIndex < 0){
							
						}
						// Alarm stops zoom in to 17. The car marker is cleared for this step and
						// the pop-up marker takes its place.
						mapController.setZoom(17);
						TextView alarmLabel = (TextView) pop
								.findViewById(R.id.pname);
						OverlayItem item = new OverlayItem(points.get(index),null,null);
						carItemizedOverlay.removeAll();
						// Each alarm step gives the label its own background image and clears its
						// text.
						if(index == 5){
							alarmLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.demopop)); 
							alarmLabel.setText("");
						}
						if(index == 10){
							alarmLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.demophoto4)); 
							alarmLabel.setText("");
						}else if(index == 15){
							alarmLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.demophoto14)); 
							alarmLabel.setText("");
						}else if(index == 20){
							alarmLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.demophoto24)); 
							alarmLabel.setText("");
						}  
						// The inflated view is never attached to a window, so BMapUtil renders it
						// to a bitmap that serves as the marker drawable.
						Bitmap b = BMapUtil.getBitmapFromView(pop);
						BitmapDrawable bd = new BitmapDrawable(b);
						item.setMarker(bd);
						alarmPointOverlay.addItem(new OverlayItem(points.get(index),null,null));
						alarmOverlay.addItem(item);
						// Delay before the next step: 500 ms after steps 5 and 10, 3500 ms after
						// 15, and 1000 ms after 20. The player is released in every case, which
						// cuts off any cue still playing.
						if(index == 5 || index == 10){
							handler.postDelayed(moveCar, 500);
							if (mediaPlayer != null) {
								mediaPlayer.release();
								mediaPlayer = null;
							}
						}else if(index == 15){
							handler.postDelayed(moveCar, 3500);
							if (mediaPlayer != null) {
								mediaPlayer.release();
								mediaPlayer = null;
							}
						}else{
							handler.postDelayed(moveCar, 1000);
							if (mediaPlayer != null) {
								mediaPlayer.release();
								mediaPlayer = null;
							}
						}
					}else{
						// Ordinary steps leave a trail dot and wait 1500 ms before the next step.
						pointItemizedOverlay.addItem(new OverlayItem(points.get(index),null,null));
						handler.postDelayed(moveCar, 1500);
					}
					// The map pans to the new point on every step, whether or not it is an alarm
					// step.
					mapController.animateTo(points.get(index));
					mapView.refresh();
				}
			}
		};
		// The first step comes one second after resume. onPause removes it but keeps index, so a
		// later resume continues the track from the same step.
		handler.postDelayed(moveCar, 1000);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Cancels the pending step, frees the player, resets the volume target to half the
		// maximum, and broadcasts data stop on the order stop action.
		mapView.onPause();
		soundNum = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2;
		handler.removeCallbacks(moveCar);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		Intent intent = new Intent();
		intent.setAction("com.renrevia.webcarnet.order.stopDevice");
		intent.putExtra("data","stop");
		sendBroadcast(intent);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancels the loop, rewinds index, stops and releases the player, destroys the map and
		// unregisters each receiver that exists.
		handler.removeCallbacks(moveCar);
		index = 0;
		soundNum = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2;
		if (mediaPlayer != null) {
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
		mapView.destroy();
		if (restartReceiver != null) {
			unregisterReceiver(restartReceiver);
		}
		if (stopReceiver != null) {
			unregisterReceiver(stopReceiver);
		}
		if (soundReceiver != null) {
			unregisterReceiver(soundReceiver);
		}
		finish();
		super.onDestroy();
	}
	private void buildCarLine(){
		try {
			// Embedded track with fields p1 onward, each holding lon, lat and time as strings;
			// JSONObject.getDouble converts those strings to numbers.
			String json = "{\"b\":\"0\",\"cmd\":\"track\",\"mdn\":\"10000000000\",\"p1\":{\"lon\":\"114.20893804914\",\"lat\":\"30.622813044295\",\"time\":\"2014-02-27 17:55:15\"},\"p2\":{\"lon\":\"114.20895947791\",\"lat\":\"30.624774415575\",\"time\":\"2014-02-27 17:55:30\"},\"p3\":{\"lon\":\"114.20894070127\",\"lat\":\"30.626595085876\",\"time\":\"2014-02-27 17:55:43\"},\"p4\":{\"lon\":\"114.20905083262\",\"lat\":\"30.62834759491\",\"time\":\"2014-02-27 17:56:00\"},\"p5\":{\"lon\":\"114.2095581099\",\"lat\":\"30.630266242092\",\"time\":\"2014-02-27 17:56:48\"},\"p6\":{\"lon\":\"114.21188141409\",\"lat\":\"30.630382383643\",\"time\":\"2014-02-27 17:57:25\"},\"p7\":{\"lon\":\"114.21406535113\",\"lat\":\"30.630497817285\",\"time\":\"2014-02-27 17:57:48\"},\"p8\":{\"lon\":\"114.21616004986\",\"lat\":\"30.630632303384\",\"time\":\"2014-02-27 17:58:10\"},\"p9\":{\"lon\":\"114.21846367714\",\"lat\":\"30.630750543035\",\"time\":\"2014-02-27 17:58:28\"},\"p10\":{\"lon\":\"114.22059815847\",\"lat\":\"30.630875329769\",\"time\":\"2014-02-27 17:58:46\"},\"p11\":{\"lon\":\"114.22263432754\",\"lat\":\"30.631008094864\",\"time\":\"2014-02-27 17:59:00\"},\"p12\":{\"lon\":\"114.22474022941\",\"lat\":\"30.631100334193\",\"time\":\"2014-02-27 17:59:21\"},\"p13\":{\"lon\":\"114.22694602422\",\"lat\":\"30.631212692077\",\"time\":\"2014-02-27 17:59:41\"},\"p14\":{\"lon\":\"114.22904328641\",\"lat\":\"30.631321370052\",\"time\":\"2014-02-27 17:59:57\"},\"p15\":{\"lon\":\"114.23121097914\",\"lat\":\"30.631438711977\",\"time\":\"2014-02-27 18:00:13\"},\"p16\":{\"lon\":\"114.23338981086\",\"lat\":\"30.631682745583\",\"time\":\"2014-02-27 18:00:32\"},\"p17\":{\"lon\":\"114.23567938776\",\"lat\":\"30.631774614972\",\"time\":\"2014-02-27 18:00:44\"},\"p18\":{\"lon\":\"114.23788054937\",\"lat\":\"30.632162191037\",\"time\":\"2014-02-27 18:00:55\"},\"p19\":{\"lon\":\"114.23966448363\",\"lat\":\"30.633123656265\",\"time\":\"2014-02-27 18:01:06\"},\"p20\":{\"lon\":\"114.24148923617\",\"lat\":\"30.6342023862\",\"time\":\"2014-02-27 18:01:19\"},\"p21\":{\"lon\":\"114.2432350514\",\"lat\":\"30.635278377052\",\"time\":\"2014-02-27 18:01:31\"},\"p22\":{\"lon\":\"114.24478198782\",\"lat\":\"30.636511281953\",\"time\":\"2014-02-27 18:01:42\"},\"p23\":{\"lon\":\"114.24636931834\",\"lat\":\"30.637772308358\",\"time\":\"2014-02-27 18:01:54\"},\"p24\":{\"lon\":\"114.24803781919\",\"lat\":\"30.638880550027\",\"time\":\"2014-02-27 18:02:06\"},\"p25\":{\"lon\":\"114.24992637285\",\"lat\":\"30.63972534413\",\"time\":\"2014-02-27 18:02:21\"},\"p26\":{\"lon\":\"114.25176634991\",\"lat\":\"30.640497644093\",\"time\":\"2014-02-27 18:02:39\"},\"p27\":{\"lon\":\"114.25561906672\",\"lat\":\"30.64213131629\",\"time\":\"2014-02-27 18:03:22\"},\"p28\":{\"lon\":\"114.25739145927\",\"lat\":\"30.642965441018\",\"time\":\"2014-02-27 18:03:47\"},\"p29\":{\"lon\":\"114.25781214965\",\"lat\":\"30.64317122861\",\"time\":\"2014-02-27 18:03:52\"},\"p30\":{\"lon\":\"114.25966569123\",\"lat\":\"30.644391704766\",\"time\":\"2014-02-27 18:04:12\"},\"p31\":{\"lon\":\"114.26089842605\",\"lat\":\"30.645057352844\",\"time\":\"2014-02-27 18:04:31\"},\"p32\":{\"lon\":\"114.26122924377\",\"lat\":\"30.644763034962\",\"time\":\"2014-02-27 18:04:36\"},\"p33\":{\"lon\":\"114.26248341533\",\"lat\":\"30.643126478232\",\"time\":\"2014-02-27 18:04:53\"},\"p34\":{\"lon\":\"114.2627344272\",\"lat\":\"30.642312649075\",\"time\":\"2014-02-27 18:05:07\"},\"p35\":{\"lon\":\"114.26290522371\",\"lat\":\"30.642010345767\",\"time\":\"2014-02-27 18:05:13\"},\"p36\":{\"lon\":\"114.26319602284\",\"lat\":\"30.641936395049\",\"time\":\"2014-02-27 18:05:17\"},\"pn\":\"37\"}";
			JSONObject obj = new JSONObject(json);
			obj.getInt("pn");
			points = new ArrayList<GeoPoint>();
			// Only p1 to p22 are read, so points holds 22 entries and moveCar stops once index
			// reaches 21.
			for (int i = 1; i < 23; i++) {
				JSONObject p = obj.getJSONObject("p" + i);
				double lon = p.getDouble("lon");
				double lat = p.getDouble("lat");
				// GeoPoint takes integer microdegrees, latitude first; for example,
				// 30.622813044295 * 1E6 truncates to 30622813.
				GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
				points.add(point);
			}
		} catch (JSONException e) {
			// A JSON error is only printed, leaving points with whatever entries were added before
			// it.
			e.printStackTrace();
		}
	}
	/**
	 * When data is restart, this cancels the pending step, clears all four overlays, rewinds index
	 * to 0 and frees the player. It then posts moveCar at once, so the first run shows point 1.
	 * Other data values are ignored.
	 */
	private class RestartReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("data").equals("restart")) {
				handler.removeCallbacks(moveCar); 
				if(carItemizedOverlay != null)carItemizedOverlay.removeAll();
				if(pointItemizedOverlay != null)pointItemizedOverlay.removeAll();
				if(alarmOverlay != null)alarmOverlay.removeAll();
				if(alarmPointOverlay != null)alarmPointOverlay.removeAll();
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
	 * A data value of success mutes the demo by setting soundNum to 0. Any other value restores
	 * half the maximum volume, and adjustVolume applies it on the next moveCar step.
	 */
	private class SoundReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getStringExtra("data").equals("success")){
				soundNum = 0;
			}else{
				soundNum = mAudioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2;

			}
		}
	}
	/**
	 * stop cancels the pending step and frees the player while keeping index, so a later start
	 * resumes where it left off. start removes any pending step before posting, so only one chain
	 * of steps runs. Any other value is only stored in isStop.
	 */
	private class StopReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String data = intent.getStringExtra("data");
			isStop = data;  
			if (data.equals("stop")) {
				handler.removeCallbacks(moveCar);
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
			} else if (data.equals("start")) {
				handler.removeCallbacks(moveCar);
				handler.post(moveCar);
			}
		}
	}
}
