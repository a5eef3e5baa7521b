/*
 * Shows the signed-in user and their vehicles on a Baidu map, with a slide-out vehicle list and
 * buttons for fitting the view, satellite mode, update rate and the friend and treasure-hunt
 * screens. onCreate reads the login extras, builds the overlays and registers five broadcast
 * receivers, which onDestroy unregisters. LocalServerReceiver takes each batch of vehicle
 * positions and rebuilds the device markers, alarm circles, the list and pointInfoMap.
 * pointInfoMap, keyed by mdn, is the shared state that the long-press handler, marker taps, the
 * alarm receiver and the header receiver all read. After the first batch, later batches also keep
 * up to five snapshots in points, so older positions appear as coloured dots behind the current
 * markers.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.addVehicle.AddVehicleActivity;
import com.renrevia.webcarnet.activity.demo.MainDemoActivity;
import com.renrevia.webcarnet.broad.LocalCarServer;
import com.renrevia.webcarnet.broad.PhotoServer;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.entity.Message;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.friend.FriendOrderPanellActivity;
import com.renrevia.webcarnet.friend.MyFriendActivity;
import com.renrevia.webcarnet.treasureHunt.TreasureHuntMainActivity;
import com.renrevia.webcarnet.util.ImageUtils;
import com.renrevia.webcarnet.util.ManagerApplication;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.store.share.Shared;
import com.fennoza.android.framework.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class OrderPanellActivity1 extends Activity {
	/**
	 * The user's position in Baidu coordinates, written only by LocationReceiver; the "my
	 * location" button and the user-header receiver read it, and the user marker's tap broadcast
	 * sends it.
	 */
	private PointInfo userInfo = new PointInfo();
	private ImageView hunt;
	AnimationSet animationSet;
	// 寻宝提示动画
	public void anim() {
		animationSet = new AnimationSet(true);
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f);
		translateAnimation.setDuration(1500);// 执行时间
		translateAnimation.setRepeatCount(Integer.MAX_VALUE);// 循环播放
		translateAnimation.setRepeatMode(Animation.REVERSE);// 反向

		animationSet.addAnimation(translateAnimation);
		hunt.startAnimation(animationSet);
	}
	/**
	 * Latest known state per vehicle, keyed by mdn: the Car is looked up in carMap and can be null
	 * for an unknown mdn, while the PointInfo carries position, status and alarmStatus. A
	 * concurrent map lets receivers replace entries while other code iterates it.
	 */
	private Map<String, Pair<Car, PointInfo>> pointInfoMap = new ConcurrentHashMap<String, Pair<Car, PointInfo>>();

	/**
	 * Maps vnum to Car so list rows and pointInfoMap can resolve a vehicle's name; always holds
	 * the two sentinel entries as well as Constants.carsall1.
	 */
	private Map<String, Car> carMap = new ConcurrentHashMap<String, Car>();
	private ItemizedOverlay<OverlayItem> userOverlay;	
	private ItemizedOverlay<OverlayItem> deviceOverlay;
	private GraphicsOverlay circleGraphicsOverlay;
	
	private GestureDetector gestureDetector;

	private boolean firstSetUser = true;
	private boolean firstSetCar = true;

	/**
	 * True means the next press of the update-rate button switches to fast updates ("3000"); false
	 * means it switches back ("300000").
	 */
	private boolean timeFlag = true;

	private View alarm;
	private MapView mapView;
	private MapController mapController;
	private int Screen_width;
	private int Screen_height;
	private WindowManager wm;

	private String mdn;
	private String sign;
	private String loginname;
	private String jsonStr;
	private String owner;
	private String pwd;
	private Button wei;
	private LinearLayout carList;
	private ListView carListView;
	private CarAdapter carAdapter;

	private ArrayList<Car> cars;
	/**
	 * "none" means no vehicle is focused; a list click stores an mdn here, and each later batch
	 * recentres the map on that vehicle.
	 */
	private String selectedMdn = "none";// 判断是否对车辆列表点击
	/**
	 * Stays "first" until the first vehicle batch has been applied, then becomes "second", which
	 * moves LocalServerReceiver into its history-snapshot branch.
	 */
	private String localFirst = "first";

	private LocalServerReceiver dataReceiver;
	private LocationReceiver localReceiver;
	private UpdateHeaderReceiver updateHeaderReceiver;
	private UpdateUserHeaderReceiver updateUserHeaderReceiver;
	private AlarmMessageReceiver alarmMessageReceiver;
	private boolean hflag = true;
	private ManagerApplication app;
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView adds content, so it
		// precedes the layout inflation below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		app = (ManagerApplication) this.getApplication();
		// One BMapManager is kept on the application object and made only once; it has to exist
		// before setContentView inflates the MapView.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			/**
			 * 使用地图sdk前需先初始化BMapManager. BMapManager是全局的，可为多个MapView共用，它需要地图模块创建前创建，
			 * 并在地图地图模块销毁后销毁，只要还有地图模块在使用，BMapManager就不应该销毁
			 */
			app.mBMapManager.init(new ManagerApplication.MyGeneralListener());
		}
		setContentView(R.layout.ordermap);
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Screen_width = wm.getDefaultDisplay().getWidth();
		Screen_height = wm.getDefaultDisplay().getHeight();
		Constants.width = (Screen_width);
		// 获取地图控件引用
		mapView = (MapView) findViewById(R.id.map11);
		// Starts with an empty overlay list, so the user, circle and device overlays added later
		// are the only ones, stacked in that order.
		mapView.getOverlays().clear();

		// 报警信息
		alarm = findViewById(R.id.alarm);
		
		hunt=(ImageView)findViewById(R.id.hunt);  //寻宝搜索
		// Opens the treasure-hunt screen and stops both LocalCarServer and PhotoServer, then sets
		// the shared Constants.loflag.
		hunt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				intent.setClass(OrderPanellActivity1.this,TreasureHuntMainActivity.class);
				 startActivity(intent);
				
				Intent intent1 = new Intent(OrderPanellActivity1.this,
						LocalCarServer.class);
				stopService(intent1);
				
				Intent intent11 = new Intent(OrderPanellActivity1.this,
						PhotoServer.class);
				stopService(intent11);
				Constants.loflag=true;
			}});
		
		
		
		// Only the long press does anything; every other callback returns false, so taps and drags
		// still reach the MapView.
		gestureDetector = new GestureDetector(
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onDown(MotionEvent arg0) {
						return false;
					}

					@Override
					public boolean onFling(MotionEvent arg0, MotionEvent arg1,
							float arg2, float arg3) {
						return false;
					}

					@Override
					public void onLongPress(MotionEvent arg0) {
						// Hit test: each vehicle is projected to screen pixels, and the first one
						// whose ±100 px box contains the touch wins. For example, a car drawn at
						// (500, 800) is hit by a touch at (560, 750). Map iteration order decides
						// which car wins when boxes overlap.
						Projection projection = mapView.getProjection();
						Car car = null;
						for (Pair<Car, PointInfo> entry : pointInfoMap.values()) {
							// Degrees are scaled to integer microdegrees for GeoPoint, e.g. 30.5
							// becomes 30500000; the cast truncates any smaller fraction.
							GeoPoint geo = new GeoPoint((int) (entry.second.getLat() * 1E6), (int) (entry.second.getLon() * 1E6));
							Point p = projection.toPixels(geo, null);
							if (arg0.getX() > p.x - 100 && arg0.getX() < p.x + 100 && arg0.getY() > p.y - 100 && arg0.getY() < p.y + 100) {
								car = entry.first;
								break;
							}
						}
						if (car != null) {
							Intent intent = new Intent(OrderPanellActivity1.this, DetailDeviceActivity.class);
							Bundle b = new Bundle();
							b.putString("mdn", mdn);
							b.putString("sign", sign);
							b.putString("loginname", loginname);
							b.putString("owner", owner);
							b.putParcelable("car", car);
							intent.putExtras(b);
							startActivity(intent);
						}
					}

					@Override
					public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
							float arg2, float arg3) {
						return false;
					}

					@Override
					public void onShowPress(MotionEvent arg0) {
					}

					@Override
					public boolean onSingleTapUp(MotionEvent arg0) {
						return false;
					}
				});
		mapView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector's result is returned, which is false for most events, so the
				// MapView still pans and zooms while the detector watches for a long press.
				return gestureDetector.onTouchEvent(event);
			}
		});

		Intent intent = this.getIntent();
		// The launching screen must supply these extras; a missing bundle would throw here.
		Bundle bundle = intent.getExtras();
		mdn = bundle.getString("mdn");
		sign = bundle.getString("sign");
		loginname = bundle.getString("loginname");
		jsonStr = bundle.getString("jsonStr");
		owner = bundle.getString("owner");
		pwd = bundle.getString("pwd");
		// 初始加载车辆
		for (Car car1 : Constants.carsall1) {
			carMap.put(car1.getVnum(), car1);
		}
		Car demoCar = new Car();
		demoCar.setVname("模拟车辆");
		demoCar.setVnum("99999999999");
		carMap.put(demoCar.getVnum(), demoCar);
		
		Car addDeviceCar = new Car();
		addDeviceCar.setVname("添加设备");
		addDeviceCar.setVnum("8888888888");
		carMap.put(addDeviceCar.getVnum(), addDeviceCar);

		// 数据更新广播
		dataReceiver = new LocalServerReceiver();
		registerReceiver(dataReceiver, new IntentFilter(
				"com.renrevia.webcarnet.device.queryAll")); // 车辆状态更新

		// 用户位置更新广播
		localReceiver = new LocationReceiver();
		registerReceiver(localReceiver, new IntentFilter(
				"com.renrevia.webcarnet.location.queryUserLocation"));

		// 车辆头像修改广播
		updateHeaderReceiver = new UpdateHeaderReceiver();
		registerReceiver(updateHeaderReceiver, new IntentFilter(
				"com.renrevia.webcarnet.car.updateCarHeader"));

		// 用户头像修改广播
		updateUserHeaderReceiver = new UpdateUserHeaderReceiver();
		registerReceiver(updateUserHeaderReceiver, new IntentFilter(
				"com.renrevia.webcarnet.user.updateUserHeader"));

		// 报警信息通知
		alarmMessageReceiver = new AlarmMessageReceiver();
		registerReceiver(alarmMessageReceiver, new IntentFilter(
				"com.renrevia.webcarnet.device.alarmMessage1"));

		wei = (Button) findViewById(R.id.wei);
		wei.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between satellite and plain map and swaps the button icon; traffic is
				// turned on by every press, whichever mode is chosen.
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
		// Passing null makes the adapter create its own empty list; the two sentinel rows are
		// added at once, so the list works before any vehicle data arrives.
		carAdapter = new CarAdapter(OrderPanellActivity1.this,
				R.layout.adapter_device, null);
		
		PointInfo addDeviceRow = new PointInfo();
		addDeviceRow.setMdn("8888888888");
		carAdapter.add(addDeviceRow);
		PointInfo demoRow = new PointInfo();
		demoRow.setMdn("99999999999");
		carAdapter.add(demoRow);
		
		carListView.setAdapter(carAdapter);
		carListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Any row click first collapses the panel by setting its width to 0.
				RelativeLayout.LayoutParams reLayoutParams = (RelativeLayout.LayoutParams) carList
						.getLayoutParams();
				reLayoutParams.width = 0;
				carList.setLayoutParams(reLayoutParams);

				PointInfo carInfo = carAdapter.getItem(position);
				
				 // The demo sentinel row hands the session extras to MainDemoActivity, clears the
				 // activities above it from the back stack and closes this screen.
				 if(carInfo.getMdn().equals("99999999999")){
					 Intent intent2=new Intent(OrderPanellActivity1.this, MainDemoActivity.class);
						Bundle b3 = new Bundle();
						b3.putString("sign", sign);
						b3.putString("mdn", mdn);
						b3.putString("jsonStr", jsonStr);// 车辆信息
						b3.putString("loginname", loginname);
						b3.putString("pwd", pwd);
						
						intent2.putExtra("flag", "login");
						intent2.putExtra("owner", owner);
						intent2.putExtras(b3);
						intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent2);
						finish();
						
				 }else{
					 // The add-device row opens AddVehicleActivity and finishes, but control still
					 // falls through to the position check below, where the toast is suppressed
					 // for this row.
					 if(carInfo.getMdn().equals("8888888888")){//跳转到添加设备页面
						 Intent intent=new Intent();
							intent.setClass(OrderPanellActivity1.this,AddVehicleActivity.class);
							startActivity(intent);
							finish();
						 
					 }
					 
					 // A latitude of 0 is taken to mean the device has not reported a position
					 // yet.
					 if (carInfo.getLat() != 0) {
							// Clearing showAll makes later batches recentre on this vehicle
							// instead of leaving the view as it is.
							showAll = false;
							
							selectedMdn = carInfo.getMdn();
							GeoPoint g = new GeoPoint((int) (carInfo.getLat() * 1E6),
									(int) (carInfo.getLon() * 1E6));
							
							mapController.setCenter(g);
							mapController.setZoom(16);
						 } else {
							 if(!carInfo.getMdn().equals("8888888888")){
							 Toast.makeText(
										getApplicationContext(),
										"设备未上传位置信息|请确认设备运行状态"
												.replace("|", "\n"), Toast.LENGTH_SHORT)
										.show();
							}
						}
					 
				 }
				

				
			}
		});

		// Fits the user and all located vehicles into view, collapses the panel and drops any
		// focused vehicle.
		findViewById(R.id.all).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showAllInEye();
				RelativeLayout.LayoutParams reLayoutParams = (RelativeLayout.LayoutParams) carList
						.getLayoutParams();
				reLayoutParams.width = 0;
				carList.setLayoutParams(reLayoutParams);
				showAll = true;
				selectedMdn = "none";
			}
		});

		// A plain map click collapses the panel and broadcasts a request to hide the info
		// container.
		mapView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RelativeLayout.LayoutParams reLayoutParams = (RelativeLayout.LayoutParams) carList.getLayoutParams();
				reLayoutParams.width = 0;
				carList.setLayoutParams(reLayoutParams);
				Intent hideIntent = new Intent("com.renrevia.webcarnet.container.hideOverlayContainer");
				sendBroadcast(hideIntent);
			}
		});

		// Toggles the panel between 0 and half the screen width, e.g. 540 px on a 1080 px screen.
		Button carlist = (Button) findViewById(R.id.carlist);
		carlist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RelativeLayout.LayoutParams reLayoutParams = (RelativeLayout.LayoutParams) carList
						.getLayoutParams();
				if (reLayoutParams.width == 0) {
					reLayoutParams.width = (Screen_width / 2);
				} else {
					reLayoutParams.width = 0;
				}
				carList.setLayoutParams(reLayoutParams);

				// When the alarm banner is showing, this press also acknowledges it: every
				// vehicle's alarmStatus goes back to 0, its circle is redrawn in the neutral
				// colour and the banner is hidden.
				if (alarm.getVisibility() == View.VISIBLE) {
				    // Circles are cleared first and then one is re-added per vehicle, so no stale
				    // red circle is left.
				    circleGraphicsOverlay.removeAll();
					for( String p:pointInfoMap.keySet()){
						Pair<Car,PointInfo> pp = pointInfoMap.get(p);
						pp.second.setAlarmStatus(0);
						// 判断大小覆盖物
						Graphic gra =buildCircle(new GeoPoint((int) (pp.second
												.getLat() * 1e6), (int) (pp.second.getLon() * 1e6)), pp.second.getAlarmStatus());
						circleGraphicsOverlay.setData(gra);
					}
					mapView.refresh();
					alarm.setVisibility(View.GONE);
				}

				Intent hideIntent = new Intent("com.renrevia.webcarnet.container.hideOverlayContainer");
				sendBroadcast(hideIntent);
			}
		});

		// 我的位置
		findViewById(R.id.myLocation).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// userInfo is set when the field is declared and is never cleared, so this check
				// always passes; the map centres on the last known user position at zoom 16.
				if (userInfo != null) {
					GeoPoint g = new GeoPoint((int) (userInfo.getLat() * 1E6),
							(int) (userInfo.getLon() * 1E6));
					mapController.setCenter(g);
					mapController.setZoom(16);
				}
			}
		});

		// 位置实时更新
		findViewById(R.id.changeLocation).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction("com.renrevia.webcarnet.time.timechange");
						// Sends the new interval as a string in "data" to any listener of the
						// timechange action and updates the icon and toast to match the new mode.
						if (timeFlag) {
							intent.putExtra("data", "3000");
							timeFlag = false;
							Drawable d = getResources().getDrawable(R.drawable.flock);
							findViewById(R.id.changeLocation).setBackgroundDrawable(d);
							Toast.makeText(getApplicationContext(), "位置实时更新", Toast.LENGTH_SHORT).show();
						} else {
							intent.putExtra("data", "300000");
							timeFlag = true;
							Drawable d = getResources().getDrawable(R.drawable.flock1);
							findViewById(R.id.changeLocation).setBackgroundDrawable(d);
							Toast.makeText(getApplicationContext(), "取消位置实时更新", Toast.LENGTH_SHORT).show();
						}
						sendBroadcast(intent);
					}
				});

		/**
		 * 获取地图控制器
		 */
		mapController = mapView.getController();
		/**
		 * 设置地图缩放级别
		 */
		mapController.setZoom(10);

		// 显示点标记
		userOverlay = new ItemizedOverlay<OverlayItem>(getResources().getDrawable(R.drawable.people), mapView) {
			@Override
			protected boolean onTap(int index) {
				Intent showIntent = new Intent("com.renrevia.webcarnet.container.showOverlayContainer");
				Bundle b = new Bundle();
				b.putParcelable("device", userInfo);
				// 0表示用户,1表示车辆
				b.putInt("flag", 0);
				showIntent.putExtras(b);
				sendBroadcast(showIntent);
				return true;
			}
		};

		mapView.getOverlays().add(userOverlay);
		
       circleGraphicsOverlay = new GraphicsOverlay(mapView);
       mapView.getOverlays().add(circleGraphicsOverlay);
       
       
		// Marker titles are mdns (set by the buildPointItem methods), so a tap on any marker,
		// including an older history dot, shows that vehicle's latest PointInfo from pointInfoMap.
		deviceOverlay = new ItemizedOverlay<OverlayItem>(getResources().getDrawable(R.drawable.car), mapView) {
			@Override
			protected boolean onTap(int index) {
				OverlayItem item = deviceOverlay.getItem(index);
				Intent showIntent = new Intent("com.renrevia.webcarnet.container.showOverlayContainer");
				Bundle b = new Bundle();
				b.putParcelable("device", pointInfoMap.get(item.getTitle()).second);
				// 0表示用户,1表示车辆
				b.putInt("flag", 1);
				showIntent.putExtras(b);
				sendBroadcast(showIntent);
				return true;
			}
		};

		mapView.getOverlays().add(deviceOverlay);

		// Fixed starting centre, in microdegrees, used until vehicle or user positions move the
		// view.
		GeoPoint g = new GeoPoint(30660457, 114166158);
		/**
		 * 设置地图中心点
		 */
		mapController.setCenter(g);

		// Asks the server for the user's car groups on a background thread. When "b" is "0" and
		// "fn" is above 1, the friend list opens; when "fn" is 1 or less, the single group in "f1"
		// is parsed and its map opens. Any other "b" opens the friend list, and a null result does
		// nothing. The two services are stopped at once, without waiting for the thread.
		findViewById(R.id.circle).setVisibility(View.VISIBLE);
		findViewById(R.id.circle).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						URLUtill url = new URLUtill();
						String result = url.getCarGroup(Constants.sign);
						try {
							if (result != null) {
								if (new JSONObject(result).getString("b").equals("0")) {
									if (new JSONObject(result).getInt("fn") > 1) {

										Intent i = new Intent();
										i.putParcelableArrayListExtra("msgs",Constants.fmessages);
										i.setClass(OrderPanellActivity1.this,MyFriendActivity.class);
										startActivity(i);
									} else {
										CarGroup car = new CarGroup();
										String f1 = new JSONObject(result).getString("f1");
										String gid = new JSONObject(f1).getString("id");
										String gname = new JSONObject(f1).getString("name");
										String mypos = new JSONObject(f1).getString("mypos");
										String type = new JSONObject(f1).getString("type");
										String creater = new JSONObject(f1).getString("creater");
										car.setGid(gid);
										car.setGname(gname);
										car.setMypos(mypos);
										car.setType(type);
										car.setCreater(creater);
										Intent i = new Intent();
										Bundle b = new Bundle();
										b.putParcelable("group", car);
										i.putExtras(b);
										i.setClass(OrderPanellActivity1.this,FriendOrderPanellActivity.class);
										startActivity(i);
									}
								} else {
									Intent i = new Intent();
									i.putParcelableArrayListExtra("msgs",Constants.fmessages);
									i.setClass(OrderPanellActivity1.this,MyFriendActivity.class);
									startActivity(i);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).start();
				
			
				
				Intent intent = new Intent(OrderPanellActivity1.this, LocalCarServer.class);
				stopService(intent);
				Intent intent1 = new Intent(OrderPanellActivity1.this,PhotoServer.class);
				stopService(intent1);
			}
		});
	}

	/**
	 * Builds a bounding box from the user's position and every vehicle with a nonzero latitude,
	 * then picks a zoom from its diagonal and centres on its midpoint. A min value of 0 counts as
	 * unset, so the first located vehicle sets it when there is no user position.
	 */
	private void showAllInEye() {
		double maxLat = 0;
		double maxLon = 0;

		double minLat = 0;
		double minLon = 0;
		if (Constants.userInfo != null) {
			maxLat = Constants.userInfo.getLat();
			maxLon = Constants.userInfo.getLon();

			minLat = Constants.userInfo.getLat();
			minLon = Constants.userInfo.getLon();
		}

		for (Pair<Car, PointInfo> pp : pointInfoMap.values()) {
			if (pp.second.getLat() != 0) {
				if (maxLat < pp.second.getLat()) {
					maxLat = pp.second.getLat();
				}
				if (maxLon < pp.second.getLon()) {
					maxLon = pp.second.getLon();
				}

				if (minLat > pp.second.getLat() || minLat == 0) {
					minLat = pp.second.getLat();
				}
				if (minLon > pp.second.getLon() || minLon == 0) {
					minLon = pp.second.getLon();
				}
			}
		}
		// GetDistance returns kilometres, so this gives the box diagonal in metres.
		double dismap = GetDistance(maxLat, maxLon, minLat, minLon) * 1000;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int mapScreen = 28;
		// The width is divided as an int before widening, e.g. 1080 / 28 = 38. The thresholds then
		// become 760 m for zoom 18, 1900 and 3800 m for zoom 15, 7600 m for zoom 13, and so on. A
		// 5000 m spread lands in the 3800–7600 band and gets zoom 13; beyond the last band the
		// zoom is left unchanged.
		double dismapscreen = wm.getDefaultDisplay().getWidth() / mapScreen;

		if (dismap <= 20 * dismapscreen) {
			mapController.setZoom(18);
		} else if (dismap <= 50 * dismapscreen && dismap > 20 * dismapscreen) {
			mapController.setZoom(15);
		} else if (dismap <= 100 * dismapscreen && dismap > 50 * dismapscreen) {
			mapController.setZoom(15);
		} else if (dismap <= 200 * dismapscreen && dismap > 100 * dismapscreen) {
			mapController.setZoom(13);
		} else if (dismap <= 500 * dismapscreen && dismap > 200 * dismapscreen) {
			mapController.setZoom(13);
		} else if (dismap <= 1000 * dismapscreen && dismap > 500 * dismapscreen) {
			mapController.setZoom(11);
		} else if (dismap <= 2000 * dismapscreen && dismap > 1000 * dismapscreen) {
			mapController.setZoom(11);
		} else if (dismap <= 5000 * dismapscreen && dismap > 2000 * dismapscreen) {
			mapController.setZoom(9);
		} else if (dismap <= 10000 * dismapscreen && dismap > 5000 * dismapscreen) {
			mapController.setZoom(9);
		} else if (dismap <= 20000 * dismapscreen && dismap > 10000 * dismapscreen) {
			mapController.setZoom(9);
		} else if (dismap <= 25000 * dismapscreen && dismap > 20000 * dismapscreen) {
			mapController.setZoom(7);
		} else if (dismap <= 50000 * dismapscreen && dismap > 25000 * dismapscreen) {
			mapController.setZoom(7);
		} else if (dismap <= 100000 * dismapscreen && dismap > 50000 * dismapscreen) {
			mapController.setZoom(5);
		} else if (dismap <= 200000 * dismapscreen && dismap > 100000 * dismapscreen) {
			mapController.setZoom(5);
		} else if (dismap <= 500000 * dismapscreen && dismap > 200000 * dismapscreen) {
			mapController.setZoom(3);
		} else if (dismap <= 1000000 * dismapscreen && dismap > 500000 * dismapscreen) {
			mapController.setZoom(3);
		}
		// Centres on the midpoint of the box, converted to microdegrees.
		mapController.setCenter(new GeoPoint((int) (((maxLat + minLat) / 2) * 1E6), (int) (((minLon + maxLon) / 2) * 1E6)));
	}

	@Override
	protected void onPause() {
		/**
		 * MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
		 */
		mapView.onPause();
		hflag = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		/**
		 * MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
		 */
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		/**
		 * MapView的生命周期与Activity同步，当activity销毁时需调用MapView.destroy()
		 */
		mapView.destroy();
		super.onDestroy();

		// Each receiver registered in onCreate is unregistered here; the null checks cover an
		// onCreate that stopped before registering them.
		if (localReceiver != null) {
			unregisterReceiver(localReceiver);
		}
		if (dataReceiver != null) {
			unregisterReceiver(dataReceiver);
		}
		if (updateHeaderReceiver != null) {
			unregisterReceiver(updateHeaderReceiver);
		}
		if (updateUserHeaderReceiver != null) {
			unregisterReceiver(updateUserHeaderReceiver);
		}
		if (alarmMessageReceiver != null) {
			unregisterReceiver(alarmMessageReceiver);
		}

		// Stops LocalCarServer when the screen is destroyed; PhotoServer is only stopped by the
		// hunt and circle buttons.
		Intent intent = new Intent();
		intent.setClass(OrderPanellActivity1.this, LocalCarServer.class);
		stopService(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The MapView keeps its own state in the same bundle that the activity saves and restores.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapView.onRestoreInstanceState(savedInstanceState);
	}

	private double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * Haversine great-circle distance on a sphere of EARTH_RADIUS km, rounded to four decimals of
	 * a kilometre (0.1 m). For example, two points 0.01° of latitude apart give 1.745e-4 rad ×
	 * 6378.137 = 1.1132 km.
	 */
	public double GetDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = (double) Math.round(s * 10000) / 10000;
		return s;
	}

	/**
	 * Keeps rows in its own list and overrides add, clear, getCount and getItem to use it. add
	 * does not notify the ListView, so callers must call notifyDataSetChanged afterwards;
	 * LocalServerReceiver does this once per batch.
	 */
	private class CarAdapter extends ArrayAdapter<PointInfo> {
		private int textViewResourceId;
		private List<PointInfo> objects;

		public CarAdapter(Context context, int textViewResourceId, List<PointInfo> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.objects = objects == null ? new ArrayList<PointInfo>() : objects;
		}

		public void add(PointInfo object) {
			objects.add(object);
		}

		public void clear() {
			objects.clear();
		}

		public int getCount() {
			return objects.size();
		}

		public PointInfo getItem(int position) {
			return objects.get(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			// View-holder reuse: the row views are looked up once per inflated row and kept in the
			// tag for recycled rows.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId, null);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) convertView.findViewById(R.txt.name);

				viewHolder.header = (ImageView) convertView.findViewById(R.id.header);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			PointInfo car = getItem(position);

			// The name comes from carMap by mdn; when it is missing or blank, the raw mdn is shown
			// instead.
			String name = getName(car.getMdn());
			if (StringUtils.isNullOrBlank(name)) {
				name = car.getMdn();
			}
			viewHolder.name.setText(name);

			// The header image path is stored in Shared under loginname_mdn_headerFile; when no
			// file exists there, the image is cleared to transparent.
			String fileName = Shared.getString(OrderPanellActivity1.this, loginname + "_" + car.getMdn() + "_headerFile");
			File f = new File(fileName);
			if (f.exists()) {
				viewHolder.header.setImageBitmap(BitmapFactory.decodeFile(fileName));
			} else {
				viewHolder.header.setImageResource(android.R.color.transparent);
			}

			return convertView;
		}

		private String getName(String mdn) {
			Car allcar = carMap.get(mdn);
			if (allcar != null) {
				return allcar.getVname();
			} else {
				return null;
			}
		}

		public class ViewHolder {
			TextView name;
			ImageView header;
		}
	}

	// 车辆数据
	private ArrayList<PointInfo> pointInfos = new ArrayList<PointInfo>();
	private boolean showAll = true;
	private GeoPoint selectedPoint;
	/**
	 * Sphere radius in kilometres used by GetDistance.
	 */
	private double EARTH_RADIUS = 6378.137;
	private ArrayList<PointInfo> pointInfos2 = new ArrayList<PointInfo>();
	/**
	 * History of position snapshots, oldest first, capped at five; the last entry is the current
	 * batch.
	 */
	private  ArrayList<ArrayList<PointInfo>>points=new ArrayList<ArrayList<PointInfo>>();
	private  ArrayList<Map<String,PointInfo>>pointMaps=new ArrayList<Map<String,PointInfo>>();
	private ArrayList<OverlayItem>items=new ArrayList<OverlayItem>();
	private Map<PointInfo,OverlayItem> maps=new HashMap<PointInfo,OverlayItem>();
	private  ArrayList<PointInfo> diffs = new ArrayList<PointInfo>();
	/**
	 * Vehicles that were in the previous snapshot but are missing from the current batch.
	 */
	private  ArrayList<PointInfo> noUpdates = new ArrayList<PointInfo>();
	/**
	 * The current batch plus the carried-over vehicles from noUpdates; it becomes the newest
	 * history entry and the baseline for the next diff.
	 */
	private  ArrayList<PointInfo> noUpdates1 = new ArrayList<PointInfo>();
	private String flag="uphoto";
	private class LocalServerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (pointInfos != null)
				pointInfos.clear();
			if(pointInfos2!=null){
				pointInfos2.clear();
			}
			pointInfos = intent.getParcelableArrayListExtra("pointInfos");
			// The first batch is copied into Constants.pointInfos1, which then serves as the first
			// history snapshot and the baseline for the next diff.
			if(localFirst.equals("first") && pointInfos != null){
				 if(Constants.pointInfos1!=null){
					 Constants.pointInfos1.clear();
				 }
				for(PointInfo p:pointInfos){
					Constants.pointInfos1.add(p);
				}
				points.add( Constants.pointInfos1);
			}
			
			
			

			if (pointInfos != null) {
				// Every batch fully rebuilds the markers, circles, list and carMap, so nothing
				// from the previous batch survives except what the history logic adds back.
				DbHandler db = DbHandler.getInstance(OrderPanellActivity1.this);
				deviceOverlay.removeAll();
				circleGraphicsOverlay.removeAll();
				mapView.refresh();

				carAdapter.clear();
				carMap.clear();
				for (Car car : Constants.carsall1) {
					carMap.put(car.getVnum(), car);
				}
				Car demoCar = new Car();
				demoCar.setVname("模拟车辆");
				demoCar.setVnum("99999999999");
				carMap.put(demoCar.getVnum(), demoCar);
				Car addDeviceCar= new Car();
				addDeviceCar.setVname("添加设备");
				addDeviceCar.setVnum("8888888888");
				carMap.put(addDeviceCar.getVnum(), addDeviceCar);
				// First batch: each position is copied into a fresh PointInfo, saved through
				// DbHandler, added to the list and pointInfoMap, and given a vehicle marker and
				// circle when it has a position.
				if(localFirst.equals("first")){
					for (int i = 0; i < pointInfos.size(); i++) {
						PointInfo pointInfo = new PointInfo();
						pointInfo.setAddress(pointInfos.get(i).getAddress());
						pointInfo.setMdn(pointInfos.get(i).getMdn());
						pointInfo.setLat(pointInfos.get(i).getLat());
						pointInfo.setLon(pointInfos.get(i).getLon());
						pointInfo.setSpeed(pointInfos.get(i).getSpeed());
						pointInfo.setTime(pointInfos.get(i).getTime());
						pointInfo.setStatus(pointInfos.get(i).getStatus());

						db.updatePointInfo(pointInfo);

						carAdapter.add(pointInfo);
						Car car = carMap.get(pointInfo.getMdn());
						pointInfoMap.put(pointInfo.getMdn(), new Pair<Car, PointInfo>(car, pointInfo));

						if (pointInfos.get(i).getLat() != 0) {
							deviceOverlay.addItem(buildPointItem(pointInfo));
						}

						if (pointInfos.get(i).getLat() != 0) {
							GeoPoint g = new GeoPoint((int) (pointInfos.get(i).getLat() * 1E6),  (int) (pointInfos.get(i).getLon() * 1E6));

							// 判断大小覆盖物
							Graphic gra =buildCircle(g, pointInfo.getAlarmStatus());
							circleGraphicsOverlay.setData(gra);
						}

						// Keeps the focused vehicle's new position so the map can be recentred on
						// it after the loop.
						if (selectedMdn.equals(pointInfo.getMdn())) {
							showAll = false;
							selectedPoint = new GeoPoint((int) (pointInfo.getLat() * 1E6), (int) (pointInfo.getLon() * 1E6));
						}
					}
			
					
				}else{
					
					// Later batches: a vehicle missing from this batch keeps its last known entry,
					// so it stays on the map and in the list.
					noUpdates1 = new
							ArrayList<PointInfo>();
							for(PointInfo pi:pointInfos){
							noUpdates1.add(pi);
							}
							//弹出不存在的区域的车辆
							if(noUpdates!=null){
								noUpdates.clear();
							}
							noUpdates=diffPointInfos(Constants.pointInfos1,pointInfos);
							for(PointInfo pi:noUpdates){
								 noUpdates1.add(pi);
							}
							
							// Appends the new snapshot and drops the oldest once there are six, so
							// at most five are drawn.
							points.add(noUpdates1);
							if(points.size()==6){
								points.remove(0);
								}
							// The newest snapshot gets full vehicle markers, while older snapshots
							// become dots coloured by how each mdn matches the tail of noUpdates1.
							// With [A, B, C], old C dots are blue, B green and A purple. With four
							// or more entries, the last three get blue, green and purple and the
							// rest are blue.
							for(int i=0;i<points.size();i++){
								for(PointInfo p: points.get(i)){
									
								if (p.getLat() != 0){
									if(i==points.size()-1){
										deviceOverlay.addItem(buildPointItem(p));
										}else{
											if(noUpdates1.size()==1){
												deviceOverlay.addItem(buildPointItem1(p));
											}else  if(noUpdates1.size()==2){
												if(p.getMdn().equals(noUpdates1.get(noUpdates1.size()-1).getMdn())){
													deviceOverlay.addItem(buildPointItem1(p));
												}else{
													deviceOverlay.addItem(buildPointItem2(p));
												}
											}else if(noUpdates1.size()==3){
												if(p.getMdn().equals(noUpdates1.get(noUpdates1.size()-1).getMdn())){
													deviceOverlay.addItem(buildPointItem1(p));
												}else if(p.getMdn().equals(noUpdates1.get(noUpdates1.size()-2).getMdn())){
													deviceOverlay.addItem(buildPointItem2(p));
												}else{
													deviceOverlay.addItem(buildPointItem3(p));
												}
										
											}else if(noUpdates1.size()>=4){
												if(p.getMdn().equals(noUpdates1.get(noUpdates1.size()-1).getMdn())){
													deviceOverlay.addItem(buildPointItem1(p));
												}else if(p.getMdn().equals(noUpdates1.get(noUpdates1.size()-2).getMdn())){
													deviceOverlay.addItem(buildPointItem2(p));
												}else if(p.getMdn().equals(noUpdates1.get(noUpdates1.size()-3).getMdn())){
													deviceOverlay.addItem(buildPointItem3(p));
												}else{
													deviceOverlay.addItem(buildPointItem1(p));
												}
										}
										
											
										}
								}
									// Alarm circles are drawn only for positions in the newest
									// snapshot.
									if(i==points.size()-1){
										if(p.getLat() != 0){
											
												GeoPoint g = new GeoPoint((int) (p.getLat() * 1E6),  (int) (p.getLon() * 1E6));
												// 判断大小覆盖物
												Graphic gra =buildCircle(g, p.getAlarmStatus());
												circleGraphicsOverlay.setData(gra);
												
										}
									}
							
								}
							}
							
					//无效轨迹车辆列表
					for (PointInfo ps:noUpdates1) {
						PointInfo pointInfo = new PointInfo();
						pointInfo.setAddress(ps.getAddress());
						pointInfo.setMdn(ps.getMdn());
						pointInfo.setLat(ps.getLat());
						pointInfo.setLon(ps.getLon());
						pointInfo.setSpeed(ps.getSpeed());
						pointInfo.setTime(ps.getTime());
						pointInfo.setStatus(ps.getStatus());
						db.updatePointInfo(pointInfo);
						carAdapter.add(pointInfo);

						Car car = carMap.get(ps.getMdn());
						pointInfoMap.put(ps.getMdn(), new Pair<Car, PointInfo>(car, ps));
						if (selectedMdn.equals(pointInfo.getMdn())) {
							showAll = false;
							selectedPoint = new GeoPoint((int) (pointInfo.getLat() * 1E6), (int) (pointInfo.getLon() * 1E6));
						}
					}
					// noUpdates1 becomes the baseline that the next batch is diffed against.
					if(Constants.pointInfos1!=null){
						 Constants.pointInfos1.clear();
					 }
							
					for(PointInfo p:noUpdates1){
						
						Constants.pointInfos1.add(p);
					}
			

			
						
				}
				
				// 添加设备
				PointInfo demoRow = new PointInfo();
				demoRow.setMdn("99999999999");
				carAdapter.add(demoRow);
				
				PointInfo addDeviceRow = new PointInfo();
				addDeviceRow.setMdn("8888888888");
				carAdapter.add(addDeviceRow);
					
				// Fit-to-all only happens on the first batch; later batches leave the view alone
				// unless a vehicle is focused, in which case the map recentres on it.
				if (showAll) {
					if(localFirst.equals("first")){
						showAllInEye();
					}
				} else {
					mapController.setCenter(selectedPoint);
				}
				mapView.refresh();
				// Posting this runs it after the current onReceive returns, so localFirst changes
				// only once the whole batch has been applied.
				runOnUiThread(new Runnable() {
					public void run() {
						carAdapter.notifyDataSetChanged();
						localFirst="second";
					}
				});
			} else {
				Toast.makeText(getApplicationContext(), "当前无车辆信息，请重新点击",
						Toast.LENGTH_SHORT).show();
			}
		}

	}
	/**
	 * Returns the local entries whose mdn also appears in the new list, in local order, e.g. local
	 * [A, B, C] and new [A, C] give [A, C].
	 */
	private  ArrayList<PointInfo> noPointInfos( ArrayList<PointInfo> localPointInfos,ArrayList<PointInfo> newPointInfos){
		ArrayList<PointInfo> diff = new ArrayList<PointInfo>();
		ArrayList<String> str=new ArrayList<String>();
		for(PointInfo p: newPointInfos){

			str.add(p.getMdn());
		}
		for (PointInfo poInfo : localPointInfos) {
		
			if (str.contains(poInfo.getMdn())) {
				diff.add(poInfo);
			}
		} 
		return diff;
		
	}
	/**
	 * Returns the local entries whose mdn is absent from the new list, e.g. local [A, B, C] and
	 * new [A, C] give [B].
	 */
	private  ArrayList<PointInfo> diffPointInfos( ArrayList<PointInfo> localPointInfos,ArrayList<PointInfo> newPointInfos){
		ArrayList<PointInfo> diff = new ArrayList<PointInfo>();
		ArrayList<String> str=new ArrayList<String>();
		for(PointInfo p: newPointInfos){

			str.add(p.getMdn());
		}
		for (PointInfo poInfo : localPointInfos) {
		
			if (!str.contains(poInfo.getMdn())) {
				diff.add(poInfo);
			}
		} 
		return diff;
		
	}

	private class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// A missing extra reads as 0, and any fix with a zero latitude or longitude is
			// ignored.
			double lat = intent.getDoubleExtra("lat", 0);
			double lon = intent.getDoubleExtra("lon", 0);
			String addr = intent.getStringExtra("addr");

			Log.i("web", "主界面得到的经纬度");

			if (lat != 0 && lon != 0) {
				Constants.lat = lat;
				Constants.lon = lon;
				GeoPoint p = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));

				// The incoming fix is treated as GCJ-02 and converted to Baidu coordinates.
				// Constants.lat/lon keep the raw values, while clat/clon, userInfo and
				// Constants.userInfo take the converted ones.
				p = CoordinateConvert.fromGcjToBaidu(p);

				userInfo.setLat(p.getLatitudeE6() / 1e6);
				userInfo.setLon(p.getLongitudeE6() / 1e6);
				
				Constants.clat = p.getLatitudeE6() / 1e6;
				Constants.clon = p.getLongitudeE6() / 1e6;
				
				userInfo.setAddress(addr);
				
				Constants.userInfo.setLat(p.getLatitudeE6() / 1e6);
				Constants.userInfo.setLon(p.getLongitudeE6() / 1e6);
				Constants.userInfo.setAddress(addr);

				// The user overlay holds a single marker, which is replaced by one built from the
				// people icon and the user's stored header image.
				userOverlay.removeAll();
				OverlayItem overlayitem = new OverlayItem(p, null, null);
				// 默认图标
				overlayitem.setMarker(ImageUtils.buildMarkerDrawable(OrderPanellActivity1.this, R.drawable.people,
								Shared.getString(OrderPanellActivity1.this, loginname + "_headerFile")));

				userOverlay.addItem(overlayitem);
				mapView.refresh();
			}
		}
	}

	// 车辆头像更新
	private class UpdateHeaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Rebuilds every vehicle marker from pointInfoMap's latest positions so new header
			// images show; history dots disappear until the next batch redraws them.
			deviceOverlay.removeAll();
			PointInfo info;

			for (String mdn : pointInfoMap.keySet()) {
				Pair<Car, PointInfo> tmp = pointInfoMap.get(mdn);
				info = tmp.second;
				deviceOverlay.addItem(buildPointItem(info));
			}

			mapView.refresh();
		}
	}

	// 用户头像更新
	private class UpdateUserHeaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Redraws the user marker at the current position so the new header image appears.
			userOverlay.removeAll();

			GeoPoint p = new GeoPoint((int) (userInfo.getLat() * 1e6), (int) (userInfo.getLon() * 1e6));

			OverlayItem overlayitem = new OverlayItem(p, null, null);
			// 默认图标
			overlayitem.setMarker(ImageUtils.buildMarkerDrawable(OrderPanellActivity1.this, R.drawable.people, Shared.getString(OrderPanellActivity1.this, loginname + "_headerFile")));

			userOverlay.addItem(overlayitem);
			mapView.refresh();
		}
	}

	private class AlarmMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Each message triggers a full redraw of the circles; a vehicle whose mdn equals the
			// message's vnum gets alarmStatus 1 and a red circle. Flags persist across messages
			// and batches until the vehicle-list button resets them.
			for (Message msg : intent.<Message>getParcelableArrayListExtra("msgs")) {

			
			Graphic graphic ;
			circleGraphicsOverlay.removeAll();
			for( final String p:pointInfoMap.keySet()){
				Pair<Car,PointInfo> pp = pointInfoMap.get(p);
				// 判断大小覆盖物
				if (p.equals(msg.getVnum())) {
					pp.second.setAlarmStatus(1);
					// Shows the alarm banner through runOnUiThread; the vehicle-list button hides
					// it again.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							alarm.setVisibility(View.VISIBLE);
						}
					});
				}
				graphic =buildCircle(new GeoPoint((int) (pp.second
										.getLat() * 1e6), (int) (pp.second.getLon() * 1e6)), pp.second.getAlarmStatus());
				circleGraphicsOverlay.setData(graphic);
			}
			mapView.refresh();
			}
		}
	}

	/**
	 * Picks the marker base by status, with 1 for the running icon, 2 for stopped and anything
	 * else offline, and combines it with the vehicle's stored header image. The title is the mdn
	 * so taps can find the vehicle in pointInfoMap.
	 */
	private OverlayItem buildPointItem(PointInfo pointInfo) {
		OverlayItem item;
		if (pointInfo.getStatus() == 1) {
			item = new OverlayItem(new GeoPoint((int) (pointInfo.getLat() * 1E6),(int) (pointInfo.getLon() * 1E6)), null, null);
			item.setTitle(pointInfo.getMdn());
			item.setMarker(ImageUtils.buildMarkerDrawable(
					OrderPanellActivity1.this, R.drawable.icon_car_run,
					Shared.getString(OrderPanellActivity1.this, loginname + "_"
							 + pointInfo.getMdn() + "_"
							+ "headerFile")));
		} else if (pointInfo.getStatus() == 2) {
			item = new OverlayItem(new GeoPoint((int) (pointInfo.getLat() * 1E6),
					(int) (pointInfo.getLon() * 1E6)), null, null);
			item.setTitle(pointInfo.getMdn());
			item.setMarker(ImageUtils.buildMarkerDrawable(
					OrderPanellActivity1.this, R.drawable.icon_car_stop,
					Shared.getString(OrderPanellActivity1.this, loginname + "_"
							 + pointInfo.getMdn() + "_"
							+ "headerFile")));
		} else {
			item = new OverlayItem(new GeoPoint((int) (pointInfo.getLat() * 1E6),
					(int) (pointInfo.getLon() * 1E6)), null,
					null);
			item.setTitle(pointInfo.getMdn());
			item.setMarker(ImageUtils.buildMarkerDrawable(
					OrderPanellActivity1.this, R.drawable.icon_car_offline,
					Shared.getString(OrderPanellActivity1.this, loginname + "_"
							 + pointInfo.getMdn() + "_"
							+ "headerFile")));
		}
		return item;
	}
	/**
	 * Plain blue dot for a past position; the title is still the mdn so taps on it work.
	 */
	private OverlayItem buildPointItem1(PointInfo pointInfo){
		OverlayItem item = new OverlayItem(new GeoPoint((int) (pointInfo.getLat() * 1E6),
				(int) (pointInfo.getLon() * 1E6)), null,
				null);
			item.setTitle(pointInfo.getMdn());
			 Drawable drawable = getResources().getDrawable(R.drawable.bluepoint);
			item.setMarker(drawable);
			
			return item;
	}
	/**
	 * Plain green dot for a past position, used for the second-newest history colour.
	 */
	private OverlayItem buildPointItem2(PointInfo pointInfo){
		OverlayItem item = new OverlayItem(new GeoPoint((int) (pointInfo.getLat() * 1E6),
				(int) (pointInfo.getLon() * 1E6)), null,
				null);
			item.setTitle(pointInfo.getMdn());
			 Drawable drawable = getResources().getDrawable(R.drawable.greenpoint);
			item.setMarker(drawable);
			
			return item;
	}
	/**
	 * Plain purple dot for a past position, used for the third-newest history colour.
	 */
	private OverlayItem buildPointItem3(PointInfo pointInfo){
		OverlayItem item = new OverlayItem(new GeoPoint((int) (pointInfo.getLat() * 1E6),
				(int) (pointInfo.getLon() * 1E6)), null,
				null);
			item.setTitle(pointInfo.getMdn());
			 Drawable drawable = getResources().getDrawable(R.drawable.purplepoint);
			item.setMarker(drawable);
			
			return item;
	}
	/**
	 * Any nonzero alarmStatus gives an opaque-leaning red circle (alpha 80); 0 gives a faint
	 * dark-teal circle (alpha 30). Both are drawn at size 80 around the point.
	 */
	private Graphic buildCircle(GeoPoint p,int alarmStatus){
		// 判断大小覆盖物
		Geometry circleGeometry = new Geometry();
		circleGeometry.setPoint(p, 80);

		// 设置圆样式
		Symbol circleSymbol = new Symbol();
		Symbol.Color circleColor = circleSymbol.new Color();
		if (alarmStatus == 0) {
			circleColor.red = 0;
			circleColor.green = 30;
			circleColor.blue = 30;
			circleColor.alpha = 30;
		} else {
			circleColor.red = 255;
			circleColor.green = 0;
			circleColor.blue = 0;
			circleColor.alpha = 80;
		}
		circleSymbol.setPointSymbol(circleColor);
		Graphic graphic = new Graphic(circleGeometry, circleSymbol);
		return graphic;
	}
}
