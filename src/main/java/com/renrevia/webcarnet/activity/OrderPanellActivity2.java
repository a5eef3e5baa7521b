/*
 * Shows the signed-in user and their tracked devices on a map, and keeps both current from
 * broadcasts. onCreate reads the login extras, seeds the name map, registers five receivers and
 * builds three overlays: the user marker, the alarm circles and the device markers.
 * LocalServerReceiver rebuilds the device markers, circles, side list and pointInfoMap from each
 * device batch. The long-press, marker-tap, zoom-to-fit and alarm handlers all read that map
 * afterwards. selectedMdn and showAll decide whether each refresh fits everything into view or
 * stays centered on one chosen device.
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
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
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
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.Message;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.util.ImageUtils;
import com.renrevia.webcarnet.util.ManagerApplication;
import com.fennoza.android.framework.store.share.Shared;
import com.fennoza.android.framework.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OrderPanellActivity2 extends Activity {
	
	private WindowManager wm;
	private ManagerApplication app;
	private PointInfo userInfo = new PointInfo();
	/**
	 * Latest position of each device, keyed by mdn and paired with the Car whose vnum equals that
	 * mdn, or null when none matches. Each device batch replaces entries but never removes them.
	 * The gesture, tap, header and alarm handlers all iterate or look up this map.
	 */
	private Map<String, Pair<Car,PointInfo>> pointInfoMap = new ConcurrentHashMap<String, Pair<Car,PointInfo>>();
	/**
	 * Display names keyed by vnum: the cars in Constants.carsall1 plus the demo and add-device
	 * entries. It is rebuilt on every device batch so the list adapter can label its rows.
	 */
	private Map<String,Car> carMap = new ConcurrentHashMap<String,Car>();
	private boolean firstSetUser = true;
	private boolean firstSetCar = true;
	private String mdn,sign,loginname,owner,jsonStr,pwd;
	/**
	 * True while the slower interval is active; the changeLocation button flips it and uses it to
	 * pick which interval string to broadcast.
	 */
	private boolean timeFlag = true;
	/**
	 * The mdn of the device picked from the list, or "none" while the whole fleet is shown. Each
	 * device batch compares every mdn against it to find selectedPoint.
	 */
	private String selectedMdn="none";
	private Button wei;
	private LinearLayout carList;
	private ListView carListView;
	private CarAdapter carAdapter;
	/**
	 * Position of the selected device from the latest batch; it is used to recenter only while
	 * showAll is false.
	 */
	private GeoPoint selectedPoint;
	private View alarm;
	/**
	 * Equatorial earth radius in kilometres, so GetDistance returns kilometres.
	 */
	private double EARTH_RADIUS = 6378.137;
	/**
	 * The last list received by LocalServerReceiver; each batch replaces it with the intent's
	 * list.
	 */
	private ArrayList<PointInfo> pointInfos = new ArrayList<PointInfo>();
	/**
	 * When true, each refresh zooms to fit the user and all devices; when false, it stays centered
	 * on selectedPoint. Picking a list row sets it false and the all button sets it true.
	 */
	private boolean showAll = true;
	private ArrayList<PointInfo> pointInfos1 = new ArrayList<PointInfo>();
	private ArrayList<ArrayList<PointInfo>> points = new ArrayList<ArrayList<PointInfo>>();
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private Map<PointInfo, OverlayItem> maps = new HashMap<PointInfo, OverlayItem>();
	private String flag = "uphoto";
	
	private int Screen_height;
	private int Screen_width;
	private MapView mapView; 
	private MapController mapController ;
	private ArrayList<Car> cars;
	private ItemizedOverlay<OverlayItem> userOverlay;
	private ItemizedOverlay<OverlayItem> deviceOverlay;
	private GraphicsOverlay circleGraphicsOverlay;
	
	private UpdateHeaderReceiver updateHeaderReceiver;
	private UpdateUserHeaderReceiver updateUserHeaderReceiver;
	private LocationReceiver localReceiver;
	private LocalServerReceiver dataReceiver;
	private AlarmMessageReceiver alarmMessageReceiver;
	
	/**
	 * Builds the screen in a fixed order: window feature, map manager, layout, then views and
	 * listeners, then the map controller and overlays. The listeners created before mapController
	 * only touch it when clicked, and by then onCreate has assigned it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		app = (ManagerApplication) this.getApplication();
		// The map manager lives on the application object, so it is created and initialized only
		// once. This happens before setContentView inflates the map view.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new ManagerApplication.MyGeneralListener());
		}
		setContentView(R.layout.ordermap);
		
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Screen_width = wm.getDefaultDisplay().getWidth();
		Screen_height = wm.getDefaultDisplay().getHeight();
		// Screen width is also published through the shared Constants for use elsewhere.
		Constants.width = Screen_width;
		//获取地图控件引用  
		mapView = (MapView) findViewById(R.id.map11);
		// Starts with no overlays, so only the three added at the end of onCreate are present.
		mapView.getOverlays().clear();
		alarm = findViewById(R.id.alarm);
		//设备图标长按手势监听器
		gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent arg0) {
				return false;
			}
			@Override
			public void onShowPress(MotionEvent arg0) {}
			@Override
			public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
					float arg2, float arg3) {
				return false;
			}
			// Hit-tests a long press against every device. Each stored lat/lon is scaled to
			// microdegrees and projected to screen pixels, and the first device within 100 pixels
			// on both axes wins. Example: a device drawn at (400, 600) matches a press at (450,
			// 560) but not one at (520, 600). The match's Car and the login extras then open
			// DetailDeviceActivity. Nothing opens when no device is near or its Car is null.
			@Override
			public void onLongPress(MotionEvent e) {
				Projection projection = mapView.getProjection();
				Car car = null;
				for(Pair<Car, PointInfo> info : pointInfoMap.values()){
					// GeoPoint takes integer microdegrees, e.g. 39.915 becomes 39915000 after
					// scaling by 1e6 and truncating.
					GeoPoint geoPoint = new GeoPoint((int)(info.second.getLat() * 1e6), (int)(info.second.getLon() * 1e6));
					Point point = projection.toPixels(geoPoint, null);
					if(e.getX() > point.x - 100 && e.getX() < point.x + 100)
						
						if(e.getY() > point.y - 100 && e.getY() < point.y + 100){
							car = info.first; break;
						}
				}
				if(car != null){
					Intent intent = new Intent(OrderPanellActivity2.this,DetailDeviceActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("mdn", mdn);
					bundle.putString("sign", sign);
					bundle.putString("loginname", loginname); 
					bundle.putString("owner", owner);
					bundle.putParcelable("car", car);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
			@Override
			public boolean onFling(MotionEvent arg0, MotionEvent arg1,
					float arg2, float arg3) {
				return false;
			}
			@Override
			public boolean onDown(MotionEvent arg0) {
				return false;
			}
		});
		// Every touch on the map is passed to the detector so it can recognise the long press.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		//接收传入的数据
		Intent intent = getIntent();
		// The launching intent must carry extras. These login values are kept in fields and
		// forwarded to the detail and demo screens.
		Bundle bundle = intent.getExtras();
		mdn = bundle.getString("mdn");
		sign = bundle.getString("sign");
		loginname = bundle.getString("loginname");
		jsonStr = bundle.getString("jsonStr");
		owner = bundle.getString("owner");
		pwd = bundle.getString("pwd");
		// Seeds the name map before any device data arrives. The two fixed entries give names to
		// the demo row and the add-device row.
		for(Car car : Constants.carsall1){
			carMap.put(car.getVnum(), car);
		}
		Car demo = new Car();
		demo.setVname("模拟车辆");
		demo.setVnum("99999999999");
		carMap.put(demo.getVnum(), demo);
		Car addDeviceCar = new Car();
		addDeviceCar.setVname("添加设备");
		addDeviceCar.setVnum("8888888888");
		carMap.put(addDeviceCar.getVnum(), addDeviceCar);
		//广播接收
		dataReceiver = new LocalServerReceiver();
		// Each receiver registered here is unregistered in onDestroy. The action strings must
		// match the ones the senders broadcast, or nothing is delivered.
		registerReceiver(dataReceiver, new IntentFilter("com.renrevia.webcarnet.device.queryAll"));
		localReceiver = new LocationReceiver();
		registerReceiver(localReceiver, new IntentFilter("com.renrevia.webcarnet.location.queryUserLocation"));
		updateHeaderReceiver = new UpdateHeaderReceiver();
		registerReceiver(updateHeaderReceiver, new IntentFilter("com.renrevia.webcarnet.car.updateCarHeader"));
		updateUserHeaderReceiver = new UpdateUserHeaderReceiver();
		registerReceiver(updateUserHeaderReceiver, new IntentFilter("com.renrevia.webcarnet.user.updateUserHeader"));
		alarmMessageReceiver = new AlarmMessageReceiver();
		registerReceiver(alarmMessageReceiver, new IntentFilter("com.renrevia.webcarnet.device.alarmMessage1"));
		
		//切换卫星图与平面图，并开启交通图
		wei = (Button) findViewById(R.id.wei);
		// Toggles between satellite and plain imagery and swaps the button icon to match. Traffic
		// is switched on with every click.
		wei.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mapView.isSatellite()){
					mapView.setSatellite(false);
					wei.setBackgroundResource(R.drawable.wei1);
				}
				else {
					mapView.setSatellite(true);
					wei.setBackgroundResource(R.drawable.ping1);
				}
				mapView.setTraffic(true);
			}
			
		});
        
		carList = (LinearLayout) findViewById(R.id.carList);
		carListView = (ListView) findViewById(R.id.allCar);
		// Until the first device batch arrives, the list holds only the add-device row.
		carAdapter = new CarAdapter(this, R.layout.adapter_device, null);
		PointInfo addDeviceRow = new PointInfo();
		addDeviceRow.setMdn("8888888888");
		carAdapter.add(addDeviceRow);
		carListView.setAdapter(carAdapter);
		// Collapses the side list, then routes by mdn. The demo mdn replaces this screen with
		// MainDemoActivity, carrying the login data. The add-device mdn opens AddVehicleActivity
		// and finishes. Any other row that has a position centers the map on it at zoom 16.
		carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carList.getLayoutParams();
				lp.width = 0;
				carList.setLayoutParams(lp);
				PointInfo info = carAdapter.getItem(arg2);
				if(info.getMdn().equals("99999999999")){
					Intent intent = new Intent(OrderPanellActivity2.this,MainDemoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("sign",sign);
					bundle.putString("mdn",mdn);
					bundle.putString("jsonStr", jsonStr);
					bundle.putString("loginname", loginname);
					bundle.putString("pwd", pwd);
					intent.putExtra("flag", "login");
					intent.putExtra("owner", owner);
					intent.putExtras(bundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					if(info.getMdn().equals("8888888888")){
						Intent intent = new Intent();
						intent.setClass(OrderPanellActivity2.this, AddVehicleActivity.class);
						startActivity(intent);
						finish();
					}
					
					// A latitude of 0 is treated as "no position reported yet". Selecting a
					// positioned device clears showAll, so later batches keep centering on it
					// instead of refitting.
					if(info.getLat() != 0){
						showAll = false;
					selectedMdn = info.getMdn();
					GeoPoint point = new GeoPoint((int)(info.getLat() * 1e6), (int)(info.getLon() * 1e6));
					mapController.setCenter(point);
					mapController.setZoom(16);
					}else if(!info.getMdn().equals("8888888888")){
						Toast.makeText(getApplicationContext(), "设备未上传位置信息|请确认设备运行状态".replace("|", "\n"), Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		});
		
		// Returns to fleet view: fits everything into view, hides the list and clears the
		// selection so that later batches refit too.
		findViewById(R.btn.all).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showAllInEye();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carList.getLayoutParams();
				lp.width = 0;
				carList.setLayoutParams(lp);
				showAll = true;
				selectedMdn = "none";
			}
			});
		
		// Tapping the map hides the side list and broadcasts a request for the info container to
		// close.
		mapView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carList.getLayoutParams();
				lp.width = 0;
				carList.setLayoutParams(lp);
				Intent intent = new Intent("com.renrevia.webcarnet.container.hideOverlayContainer");
				sendBroadcast(intent);
			}
		});
		
		Button carlist = (Button) findViewById(R.id.carlist);
		// Toggles the side list between hidden and 350/800 of the screen width. For example, a
		// 1080 px screen gives 1080*350/800 = 472 px after integer division.
		carlist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {  
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carList.getLayoutParams();
					if(lp.width == 0)
						lp.width = Screen_width*350/800;
					else lp.width = 0;
					carList.setLayoutParams(lp);
				
				
					//关闭报警信息提示框并清除报警状态
					if(alarm.getVisibility() == View.VISIBLE) {
					circleGraphicsOverlay.removeAll();
					for(String mdn : pointInfoMap.keySet()){
						Pair<Car, PointInfo> info = pointInfoMap.get(mdn);
						info.second.setAlarmStatus(0);
						Graphic graphic = buildCircle(new GeoPoint((int)(info.second.getLat() * 1e6),(int)(info.second.getLon() * 1e6)),
						info.second.getAlarmStatus());
						circleGraphicsOverlay.setData(graphic);
					}
					mapView.refresh();
					alarm.setVisibility(View.GONE);
					}
					Intent intent = new Intent("com.renrevia.webcarnet.container.hideOverlayContainer");
					sendBroadcast(intent);
						
			}
			
		});
		
		//获取我的位置坐标点
		findViewById(R.id.myLocation).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Centers on the user position last stored by LocationReceiver, at zoom 16.
				if(userInfo != null) {
					GeoPoint point = new GeoPoint((int)(userInfo.getLat() * 1e6), (int)(userInfo.getLon() * 1e6));
					mapController.setCenter(point);
					mapController.setZoom(16);
				}
			}
		});
		
		//改变实时定位的时间间隔 和图标
		findViewById(R.id.changeLocation).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				 intent.setAction("com.renrevia.webcarnet.time.timechange");
				// Alternates between two intervals and broadcasts the chosen one as the string
				// extra "data" on the timechange action. The first press sends "3000" and shows
				// the real-time icon; the next press sends "300000".
				if(timeFlag){
					intent.putExtra("data", "3000");
					timeFlag = false;
					Drawable drawable = getResources().getDrawable(R.drawable.flock);  
					findViewById(R.id.changeLocation).setBackgroundDrawable(drawable);  
					Toast.makeText(getApplicationContext(), "位置实时更新", Toast.LENGTH_SHORT).show();
				}
				else{
					intent.putExtra("data", "300000");
					timeFlag = true;
					Drawable drawable = getResources().getDrawable(R.drawable.flock1);  
					findViewById(R.id.changeLocation).setBackgroundDrawable(drawable);  
					Toast.makeText(getApplicationContext(), "取消位置实时更新", Toast.LENGTH_SHORT).show();
				}
				sendBroadcast(intent);
			}
		});
		
		
		mapController = mapView.getController();  //获取地图控制器，用于具体操作地图（比如放大县小、获取当前坐标等）
		mapController.setZoom(16); //设置缩放级别

		//创建用户图标
		userOverlay = new ItemizedOverlay<OverlayItem>(getResources().getDrawable(R.drawable.people), mapView) {
			// Tapping the user marker broadcasts userInfo with flag 0, which lets the receiving
			// container tell it apart from a device (flag 1).
			@Override
			protected boolean onTap(int i) {
				Intent intent = new Intent("com.renrevia.webcarnet.container.showOverlayContainer");
				Bundle bundle = new Bundle();
				bundle.putParcelable("device", userInfo);
				bundle.putInt("flag", 0);
				intent.putExtras(bundle);
				sendBroadcast(intent);
				return true;
			}
		};
		//将userOverlay加入地图视图中
		mapView.getOverlays().add(userOverlay);
		//地理图形覆盖物：画圆圈
		circleGraphicsOverlay = new GraphicsOverlay(mapView);
		mapView.getOverlays().add(circleGraphicsOverlay);
		//建立显示设备的deviceOverlay(车辆图标)
		deviceOverlay = new ItemizedOverlay<OverlayItem>(getResources().getDrawable(R.drawable.car), mapView) {
			// Device markers carry their mdn as title, set in buildPointItem, and that title is
			// the key back into pointInfoMap for the tapped device's data.
			@Override
			protected boolean onTap(int i) {
				OverlayItem item = deviceOverlay.getItem(i);
				Intent intent = new Intent("com.renrevia.webcarnet.container.showOverlayContainer");
				Bundle bundle = new Bundle();
				bundle.putParcelable("device", pointInfoMap.get(item.getTitle()).second);
				bundle.putInt("flag", 1);
				intent.putExtras(bundle);
				sendBroadcast(intent);
				return true;
			}
		};
		//将deviceOverlay加入地图视图中
		mapView.getOverlays().add(deviceOverlay);
		
	}
	
	//整个地图视图可以看全所有的车辆和自己（自定义缩放地图的级别） 
    private void showAllInEye() {
        // Fits the user and every positioned device into view. The box starts at the user's
        // position and widens over each device with a nonzero latitude. A minimum of 0 counts as
        // unset and is replaced.
        double maxLat = 0;
    	 double maxLon  = 0;
    	 double minLat = 0;
    	 double minLon  = 0;
        if (userInfo != null) {
            maxLat = userInfo.getLat();
        	maxLon = userInfo.getLon();
        	minLat = userInfo.getLat();
        	minLon = userInfo.getLon();
        }
        for (Pair<Car, PointInfo> info : pointInfoMap.values()) {
            if(info.second.getLat() != 0){
            if (maxLat < info.second.getLat()) {
            	maxLat = info.second.getLat();
            }
            if (maxLon < info.second.getLon())
            	maxLon = info.second.getLon();
            if (minLat > info.second.getLat() || minLat == 0)
            	minLat = info.second.getLat();
            if (minLon> info.second.getLon() || minLon == 0)
            	minLon = info.second.getLon();
            }	
        }
         // Length of the box's diagonal in metres, since GetDistance returns kilometres.
         double length = GetDistance(maxLat, maxLon, minLat, minLon)*1000;
         WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
         // The integer division happens before the value becomes a double. A 720 px screen gives
         // 720/28 = 25, so the bands below are multiples of 25 m.
         double dismapscreen=wm.getDefaultDisplay().getWidth()/28;
        
         // Picks the zoom band that contains the span. Example with dismapscreen 25: a span of
         // 3000 m is above 100*25 = 2500 and at most 200*25 = 5000, so zoom becomes 13. A span
         // above 1000000*dismapscreen matches no band and leaves the zoom unchanged.
         if(length<=20*dismapscreen){
        	 mapController.setZoom(18);
         }else if(length<=50*dismapscreen&&length>20*dismapscreen){
        	 mapController.setZoom(15);
         }else if(length<=100*dismapscreen&&length>50*dismapscreen){
        	 mapController.setZoom(15);
         }else if(length<=200*dismapscreen&&length>100*dismapscreen){
        	 mapController.setZoom(13);	 
         }else if(length<=500*dismapscreen&&length>200*dismapscreen){
        	 mapController.setZoom(13);
         }else if(length<=1000*dismapscreen&&length>500*dismapscreen){
        	 mapController.setZoom(11);
         }else if(length<=2000*dismapscreen&&length>1000*dismapscreen){
        	 mapController.setZoom(11);
         }else if(length<=5000*dismapscreen&&length>2000*dismapscreen){
        	 mapController.setZoom(9);	
         }else if(length<=10000*dismapscreen&&length>5000*dismapscreen){
        	 mapController.setZoom(9);
         }else if(length<=20000*dismapscreen&&length>10000*dismapscreen){
        	 mapController.setZoom(9);	
         }
         else if(length<=25000*dismapscreen&&length>20000*dismapscreen){
        	 mapController.setZoom(7);
         }else if(length<=50000*dismapscreen&&length>25000*dismapscreen){
        	 mapController.setZoom(7);	
         }else if(length<=100000*dismapscreen&&length>50000*dismapscreen){
        	 mapController.setZoom(5);
         }else if(length<=200000*dismapscreen&&length>100000*dismapscreen){
        	 mapController.setZoom(5);	
         }else if(length<=500000*dismapscreen&&length>200000*dismapscreen){
        	 mapController.setZoom(3);
         }else if(length<=1000000*dismapscreen&&length>500000*dismapscreen){
        	 mapController.setZoom(3);	
         }
         
        // Centers on the box's midpoint in microdegrees. For example, latitudes 39.9 and 40.1 give
        // 40.0, which is 40000000.
        GeoPoint getpoint = new GeoPoint((int)((maxLat + minLat) / 2 * 1e6), (int)((minLon + maxLon) / 2 * 1e6));
        mapController.setCenter(getpoint);
	}

	@Override
	protected void onPause() {
		// The map view follows the activity lifecycle: pause, resume, destroy and state saving are
		// all forwarded to it.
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
		// After the map is destroyed, the five receivers are released and the LocalCarServer
		// service is stopped.
		mapView.destroy();
		super.onDestroy();
		if(localReceiver != null) unregisterReceiver(localReceiver);
		if(dataReceiver != null) unregisterReceiver(dataReceiver);
		if(updateHeaderReceiver != null) unregisterReceiver(updateHeaderReceiver);
		if(updateUserHeaderReceiver != null) unregisterReceiver(updateUserHeaderReceiver);
		if(alarmMessageReceiver != null) unregisterReceiver(alarmMessageReceiver);
		Intent service = new Intent();
		service.setClass(this, LocalCarServer.class);
		stopService(service);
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
	
	/**
	 * 根据经纬度，计算两点间的 距离（单位千米）
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return
	 */
	
	private double rad(double d)
    {
        // Degrees to radians, e.g. 180 becomes π.
        return d * Math.PI / 180.0;
    }
	/**
	 * Great-circle distance by the haversine formula. The half-angle sines of the latitude and
	 * longitude differences are combined and turned into a central angle with asin. That angle is
	 * scaled by EARTH_RADIUS to give kilometres.
	 */
	public double GetDistance(double lat1, double lng1, double lat2, double lng2)
	{
	   double radLat1 = rad(lat1);
	   double radLat2 = rad(lat2);
	   double a = radLat1 - radLat2;
	   double b = rad(lng1) - rad(lng2);
	   double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) + Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));
	   s = s * EARTH_RADIUS;
	   // Rounds to four decimals, i.e. 0.1 m: 1.234567 km becomes 12345.67, rounds to 12346, and
	   // ends as 1.2346.
	   s = Math.round(s * 10000) / 10000.0;
	   return s;
	}
	/**
	 * 根据圆心，半径画圆圈
	 * */
	private Graphic buildCircle(GeoPoint geoPoint,int alarmStatus){
		// A circle geometry around the device point with radius argument 80. Status 0 gets a faint
		// dark tint and any other status a stronger red.
		Geometry geometry = new Geometry();
		geometry.setPoint(geoPoint, 80);
		Symbol symbol = new Symbol();
		Symbol.Color color = symbol.new Color();
		if(alarmStatus == 0){
	        color.red = 0; // red
	        color.green = 30; // green
	        color.blue = 30; // blue
	        color.alpha = 30; // alpha
		}else{
		    		color.red = 255; // red
			        color.green = 0; // green
			        color.blue = 0; // blue
			        color.alpha = 80; // alpha
		}
        symbol.setPointSymbol(color);
		return new Graphic(geometry, symbol);
	}
	
	/**
	 * 创建一个要在ItemizedOverlay上显示的Item 
	 * @param info
	 * @return
	 */
	private OverlayItem buildPointItem(PointInfo info) {
		// Builds the marker for one device: its position in microdegrees and its mdn as title for
		// tap lookups. The icon is chosen by status (1 uses icon_car_run, 2 uses icon_car_stop,
		// anything else icon_car_offline). ImageUtils combines that icon with the header file
		// stored under loginname_mdn_headerFile.
		OverlayItem item = new OverlayItem(new GeoPoint((int)(info.getLat() * 1e6), (int)(info.getLon() * 1e6)), null, null);
		item.setTitle(info.getMdn());
		if(info.getStatus()==1){
			item.setMarker(ImageUtils.buildMarkerDrawable(this, R.drawable.icon_car_run, Shared.getString(this,loginname+"_"+info.getMdn()+"_headerFile")));
		}else if(info.getStatus()==2){
			item.setMarker(ImageUtils.buildMarkerDrawable(this, R.drawable.icon_car_stop, Shared.getString(this,loginname+"_"+info.getMdn()+"_headerFile")));
		}else {
			item.setMarker(ImageUtils.buildMarkerDrawable(this, R.drawable.icon_car_offline, Shared.getString(this,loginname+"_"+info.getMdn()+"_headerFile")));
		}
		
		
		return item;
	}
	/**
	 * List adapter that keeps rows in its own list instead of ArrayAdapter's storage. Because add,
	 * clear, getCount and getItem all go through objects, callers must invoke notifyDataSetChanged
	 * themselves after changing it.
	 */
	private class CarAdapter extends ArrayAdapter<PointInfo> {

		private int textViewResourceId;
		private List<PointInfo> objects;
		public CarAdapter(Context context, int textViewResourceId,List<PointInfo> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			// A null list is replaced by an empty one, which is how onCreate builds the adapter.
			this.objects = (objects == null) ? new ArrayList<PointInfo>(): objects;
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
		 * Recycles row views through a ViewHolder tag. The label is the car name from carMap, or
		 * the mdn when no name is found or it is blank. The header shows the image file saved
		 * under loginname_mdn_headerFile when that file exists, otherwise a transparent
		 * placeholder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.txt.name);
				holder.header = (ImageView) convertView.findViewById(R.id.header);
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
			String fileName = Shared.getString(OrderPanellActivity2.this, loginname + "_" + car.getMdn() + "_headerFile");
			File file = new File(fileName);
			if (file.exists()) {
				holder.header.setImageBitmap(BitmapFactory.decodeFile(fileName));
			} else {
				holder.header.setImageResource(android.R.color.transparent);
			}
			return convertView;
		}

		private String getName(String mdn) {
			Car car = carMap.get(mdn);
			return (car != null) ? car.getVname() : null;
		}

		public class ViewHolder {
			ImageView header;
			TextView name;
		}
	}
	
	/**
	 * 接受车辆状态信息
	 * */
	private class LocalServerReceiver extends BroadcastReceiver{
		/**
		 * Handles a full device batch by rebuilding the device markers, circles, list and name map
		 * from scratch. Each entry is copied into a fresh PointInfo, saved through DbHandler,
		 * listed and stored in pointInfoMap. Only entries with a nonzero latitude get a marker and
		 * a circle. The demo and add-device rows are appended after the devices, so they always
		 * end the list. When the list is missing, only a toast is shown and the map is left as it
		 * was.
		 */
		@Override
		public void onReceive(Context arg0, Intent arg1) {
				if(pointInfos != null) pointInfos.clear();
				pointInfos = arg1.getParcelableArrayListExtra("pointInfos"); 
				if(pointInfos != null && !pointInfos.isEmpty()){
					Log.i("web", "传递回的收据：  "+pointInfos.get(0).getAddress());
				}
				if(pointInfos != null){
			
					DbHandler dbHandler = DbHandler.getInstance(OrderPanellActivity2.this);
					deviceOverlay.removeAll();
					circleGraphicsOverlay.removeAll();
					mapView.refresh();
					carAdapter.clear();
					carMap.clear();
					for(Car car : Constants.carsall1){
						carMap.put(car.getVnum(), car);
					}
					Car demo = new Car();
					demo.setVname("模拟车辆");
					demo.setVnum("99999999999");
					carMap.put(demo.getVnum(), demo);
					Car addDeviceCar = new Car();
					addDeviceCar.setVname("添加设备");
					addDeviceCar.setVnum("8888888888");
					carMap.put(addDeviceCar.getVnum(), addDeviceCar);
					//开始给所有设备建立车辆图标
					for(int i=0; i<pointInfos.size();i++)
					{
						// alarmStatus is not among the copied fields, so the circle drawn below
						// uses the fresh object's own status.
						PointInfo info = new PointInfo();
						info.setAddress(pointInfos.get(i).getAddress());
						info.setMdn(pointInfos.get(i).getMdn());
						info.setLat(pointInfos.get(i).getLat());
						info.setLon(pointInfos.get(i).getLon());
						info.setSpeed(pointInfos.get(i).getSpeed());
						info.setTime(pointInfos.get(i).getTime());
						info.setStatus(pointInfos.get(i).getStatus());
						dbHandler.updatePointInfo(info);
						carAdapter.add(info);
						Car car = carMap.get(info.getMdn());
						// Replaces any earlier entry with the same mdn. The Car is null when
						// carMap has no vnum equal to this mdn.
						pointInfoMap.put(info.getMdn(), new Pair<Car, PointInfo>(car,info));
						if(pointInfos.get(i).getLat() != 0){
							deviceOverlay.addItem(buildPointItem(info));
						}
						//建立各个车的警戒半径
						if(pointInfos.get(i).getLat() != 0){
							GeoPoint point = new GeoPoint((int)(pointInfos.get(i).getLat() * 1e6),
								(int)(pointInfos.get(i).getLon() * 1e6));
							Graphic graphic = buildCircle(point, info.getAlarmStatus());
							circleGraphicsOverlay.setData(graphic);
						}
						// If the selected device is in this batch, its new position becomes the
						// center used below.
						if(selectedMdn.equals(info.getMdn())){
							showAll = false;
							selectedPoint = new GeoPoint((int)(info.getLat() * 1e6),(int)(info.getLon() * 1e6));
						}
					}
					PointInfo info = new PointInfo();
					info.setMdn("99999999999");
					carAdapter.add(info);
					PointInfo addDeviceRow = new PointInfo();
					addDeviceRow.setMdn("8888888888");
					carAdapter.add(addDeviceRow);
					
					//刷新界面，重要
					if(showAll){
						showAllInEye();
					} else {
						mapController.setCenter(selectedPoint);
					}
					mapView.refresh();
					//刷新左侧车辆列表
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							carAdapter.notifyDataSetChanged();
						}
					});
				}else{
					Toast.makeText(getApplicationContext(), "当前无车辆信息，请重新点击", Toast.LENGTH_SHORT).show();
				}
			}
	}
	
	/**
	 * 获取用户当前的位置
	 * */
	private class LocationReceiver extends BroadcastReceiver{
		/**
		 * Accepts a user position only when both lat and lon are nonzero. The raw values go to
		 * Constants, then the point is converted from GCJ to the map's coordinates. The converted
		 * values are stored in userInfo and used for the user marker. In fleet mode each fix also
		 * recenters the map on the user at zoom 16.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			double lat = intent.getDoubleExtra("lat", 0);
			double lon = intent.getDoubleExtra("lon", 0);
			String addr = intent.getStringExtra("addr");
			if(lat != 0 && lon != 0){
				Constants.lat = lat;
				Constants.lon = lon;
				GeoPoint point = new GeoPoint((int)(lat * 1e6), (int)(lon * 1e6));
				//国测局坐标转换为百度坐标
				point = CoordinateConvert.fromGcjToBaidu(point);
				userInfo.setLat(point.getLatitudeE6() / 1e6);
				userInfo.setLon(point.getLongitudeE6() / 1e6);
				userInfo.setAddress(addr);
				// 加入当前登录人当前位置信息 至 用户图标上
				userOverlay.removeAll();
				OverlayItem item = new OverlayItem(point, null, null);
				item.setMarker(ImageUtils.buildMarkerDrawable(OrderPanellActivity2.this, R.drawable.people, Shared.getString(OrderPanellActivity2.this,loginname+"_headerFile")));
				userOverlay.addItem(item);
				//刷新地图视图
				mapView.refresh();
				if(showAll){
					mapController.setCenter(point);
					mapController.setZoom(16);
				}
			}
		}
	}
	
	/**
	 * 更新车辆头像
	 * */
	private class UpdateHeaderReceiver extends BroadcastReceiver{
		/**
		 * Rebuilds every device marker from pointInfoMap, so buildPointItem reads the header file
		 * paths again.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			deviceOverlay.removeAll();
			for(String mdn : pointInfoMap.keySet()){
				Pair<Car, PointInfo> tmp = pointInfoMap.get(mdn);
				PointInfo info = tmp.second;
				deviceOverlay.addItem(buildPointItem(info));
			}
			mapView.refresh();
		}
	}
	
	/**
	 * 更新用户头像
	 * */
	private class UpdateUserHeaderReceiver extends BroadcastReceiver{
		/**
		 * Redraws the user marker at the stored userInfo position, using the current header file
		 * from Shared.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			userOverlay.removeAll();
			GeoPoint point = new GeoPoint((int)(userInfo.getLat() * 1e6), (int)(userInfo.getLon() * 1e6));
			OverlayItem item = new OverlayItem(point, null, null);
			item.setMarker(ImageUtils.buildMarkerDrawable(OrderPanellActivity2.this, R.drawable.people, Shared.getString(OrderPanellActivity2.this,loginname+"_headerFile")));
			userOverlay.addItem(item);
			mapView.refresh();
		}
	}
	
	/**
	 * 更新车辆警情结果接收
	 * */
	private class AlarmMessageReceiver extends BroadcastReceiver{
		/**
		 * For each alarm message, marks the device whose mdn equals the message's vnum with
		 * alarmStatus 1 and shows the alarm banner. It then redraws every circle so that alarmed
		 * devices turn red. The status stays 1 until the list button resets it.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			for (Message msg : intent.<Message>getParcelableArrayListExtra("msgs")) {
			circleGraphicsOverlay .removeAll();
			for(String mdn : pointInfoMap.keySet()){
				Pair<Car, PointInfo> info = pointInfoMap.get(mdn);
				if(mdn.equals(msg.getVnum())){
					info.second.setAlarmStatus(1);
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							alarm.setVisibility(View.VISIBLE);
						}
					});
					
					
				}
				Graphic graphic = buildCircle(new GeoPoint((int)(info.second.getLat() * 1e6),(int)(info.second.getLon() * 1e6)),
						info.second.getAlarmStatus());
				circleGraphicsOverlay.setData(graphic);
			}
			mapView.refresh();
			}
		}
	}
	
	
	/**
	 * Created in onCreate and used by the map's touch listener to detect long presses on devices.
	 */
	private GestureDetector gestureDetector;
	}
