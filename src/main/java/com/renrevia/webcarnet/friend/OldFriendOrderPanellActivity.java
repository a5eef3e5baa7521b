/*
 * Shows the live positions of one car group's members on a Baidu MapView, fed by the
 * friendPositionServer service, which is started with the group and answers with
 * "com.renrevia.webcarnet.friend.queryAll" broadcasts. LocalServerReceiver rebuilds the markers
 * and the side list on each broadcast. It then either draws a segment between the followed car's
 * last two positions or zooms the map to fit every car. Tapping a list row picks the follower or
 * the followed car; the choice is stored as an mdn plus a point in changPoints, which the centre
 * toggle and the receiver both read. The other buttons add one of the user's own cars to the
 * group, invite a friend, change the reporting interval by broadcast and switch map layers;
 * network calls run on worker threads and report back by posting toasts through handler.
 */
package com.renrevia.webcarnet.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.broad.friendPositionServer;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.ParseJSON;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.entity.FriendCar;
import com.renrevia.webcarnet.util.ManagerApplication;
import com.renrevia.webcarnet.util.URLUtill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OldFriendOrderPanellActivity extends Activity {
	
	/**
	 * Holds the shared BMapManager; onCreate creates it only when no earlier screen has.
	 */
	private  ManagerApplication app;
	private MapView mapView;
	/**
	 * Car markers, emptied and refilled from every broadcast; only cars with a nonzero latitude
	 * get one.
	 */
	private ItemizedOverlay<OverlayItem> deviceOverlay;
	/**
	 * Emptied on every broadcast and whenever a followed car is picked from the list.
	 */
	private GraphicsOverlay circleGraphicsOverlay;
	/**
	 * Holds the followed car's track segment drawn by buildLine; it is emptied on every list tap.
	 */
	private GraphicsOverlay lineGraphicsOverlay;
	private Button wei;
	private ListView carListView;
	private LinearLayout carListPanel;
	/**
	 * Backs the side list; the receiver refills it in the same order as FriendCars, so a row
	 * position is also an index into FriendCars.
	 */
	private CarAdapter carAdapter;
	private FriendCar userInfo = new FriendCar();	
	private Map<String, Pair<Car, FriendCar>> FriendCarMap = new ConcurrentHashMap<String, Pair<Car,FriendCar>>();	
	private Button all;
	private CarGroup group;
	/**
	 * The user's own cars, parsed from Constants.jsonStr; they feed maps, carNames and carmap.
	 */
	private ArrayList<Car> cars;
	private Map<String ,Car> carMap = new ConcurrentHashMap<String, Car>();
	private MapController mapController;
	/**
	 * Built while the activity is constructed on the main thread, so Runnables posted here from
	 * worker threads run on the UI thread.
	 */
	private Handler handler = new Handler(); 
	/**
	 * Vehicle name to vnum for the add-car dialog; if two cars share a name, the later car's vnum
	 * wins.
	 */
	private Map<String,String> carmap = new HashMap<String, String>();
	private String[] carNames;
	/**
	 * True means the next press of the interval button sends "1000" and switches to the follow
	 * icon; false means it sends "300000".
	 */
	private boolean timeFlag = true;
	private boolean firstSetCar = true;
	private MyHandler myHandler;
	private int did;
	/**
	 * 追随者的mdn
	 */
	private String followerclick = "none";
	/**
	 * 地图中心可切换的位置（0：被追随者，1：追随者）
	 */
	private GeoPoint[] changPoints = new GeoPoint[2];
	/**
	 * 被画线标志
	 */
	private boolean changFlag = false; 
	/**
	 * 被追随者的mdn
	 */
	private String Befollowerclick = "none";	
	/**
	 * 地图显示中心的转换(true: 显示追随者， false： 显示被追随者)
	 */
	private boolean ischangCenter = true;
	private GestureDetector gestureDetector;
	
	private WindowManager wm;
	private int Screen_width,Screen_height;
	/**
	 * Own-car vnum to tname; a list tap whose mdn is a key here counts as the follower, and any
	 * other mdn counts as the followed car.
	 */
	private  Map<String,String> maps = new HashMap<String, String>();
	
	private EditText friendeditText;
	private AlertDialog.Builder builder;
	private String loginname;
	
	/**
	 * Posted through handler by the add-car and invite threads when the server's "b" field is not
	 * "0".
	 */
	Runnable failUI = new Runnable(){  
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
		}  		
		};
	Runnable successUI = new Runnable(){  
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "操作成功", Toast.LENGTH_SHORT).show();
		}  		
		};
	Runnable successUI1 = new Runnable(){  
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "操作成功", Toast.LENGTH_SHORT).show();
			}  		
		};
	/**
	 * Posted when the URLUtill call returns null.
	 */
	Runnable netUI = new Runnable(){  
		@Override
		public void run() {			
			Toast.makeText(getApplicationContext(), "网络异常，请检查后重试", Toast.LENGTH_SHORT).show();}  		
		};
		
	//计算米转换公式相关变量
	private double EARTH_RADIUS = 6378.137;
	double blat ;
	double blon;
	/**
	 * Replaced wholesale by each broadcast; list clicks index into it directly.
	 */
	private ArrayList<FriendCar> FriendCars = new ArrayList<FriendCar>();
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or requesting the no-title feature fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		super.onCreate(savedInstanceState);
		
        app = (ManagerApplication)this.getApplication();
        // Created and initialised only once, and before setContentView inflates the MapView.
        if (app.mBMapManager == null)
        {
            app.mBMapManager = new BMapManager(this);
            app.mBMapManager.init(new ManagerApplication.MyGeneralListener());
        }

        /**
         * 使用地图sdk前需先初始化BMapManager.
         * BMapManager是全局的，可为多个MapView共用，它需要地图模块创建前创建，
         * 并在地图地图模块销毁后销毁，只要还有地图模块在使用，BMapManager就不应该销毁
         */
        
		setContentView(R.layout.friendordermap);
		
		// The width is also published to Constants.width, and the list panel opens to half of it.
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
		Screen_width = wm.getDefaultDisplay().getWidth();
		Screen_height = wm.getDefaultDisplay().getHeight();
		Constants.width = Screen_width;	
		
		//获取好友列表的组
		Intent intent = getIntent();
		// Precondition: the launching intent carries a CarGroup under "group"; its name labels the
		// all button and its gid goes to every server call and to the service.
		Bundle b = intent.getExtras(); 
		group = b.getParcelable("group");
		cars = ParseJSON.parseLoginStr(Constants.jsonStr);
		mapView = (MapView) this.findViewById(R.id.friendmap);	
		
		if(mapView.getOverlays()!=null){
			mapView.getOverlays().clear();
		}
		mapController = mapView.getController();
		mapController.setZoom(16);
		// onTap returns true so taps on a marker are consumed and nothing else happens.
		deviceOverlay = new ItemizedOverlay<OverlayItem>(getResources().getDrawable(R.drawable.car), mapView) {
			
			@Override
		    protected boolean onTap(int index) {
		        return true;
		    }
		};
		
		mapView.getOverlays().add(deviceOverlay);
		circleGraphicsOverlay = new GraphicsOverlay(mapView);
		mapView.getOverlays().add(circleGraphicsOverlay);	
		
		lineGraphicsOverlay = new GraphicsOverlay(mapView);
		mapView.getOverlays().add(lineGraphicsOverlay);	
		
		wei = (Button) findViewById(R.id.wei);
		// Flips between satellite and plain map and swaps the icon to match; traffic is switched
		// on at every press.
		wei.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mapView.isSatellite()){
					mapView.setSatellite(false);
					wei.setBackgroundResource(R.drawable.wei1);
				}else{
					mapView.setSatellite(true);	
					wei.setBackgroundResource(R.drawable.ping1);
				}
				mapView.setTraffic(true);
			}
		});
		
		/**
		 * 车列表
		 */
		carListPanel = (LinearLayout) findViewById(R.id.othercarlist);
		carListView = (ListView) findViewById(R.id.allCar);
		carAdapter = new CarAdapter(this, R.layout.adapter_device, null);		
		for(int i=0;i<cars.size();i++){
			maps.put(cars.get(i).getVnum(), cars.get(i).getTname());
		}
		carListView.setAdapter(carAdapter);
		// Collapses the panel and clears the track line, then decides the row's role by checking
		// its mdn against the own-car keys in maps.
		carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)carListPanel.getLayoutParams();
				l.width = 0; 					
				carListPanel.setLayoutParams(l);	
				lineGraphicsOverlay.removeAll();
				//判断是跟随者还是被追随者的标志
				if(maps.get(FriendCars.get(arg2).getMdn())!=null){
					//追随者点击设置模式	
					followerclick = FriendCars.get(arg2).getMdn();
					// Degrees are scaled to integer microdegrees for GeoPoint, e.g. 39.915 becomes
					// 39915000.
					changPoints[1] = new GeoPoint((int)(FriendCars.get(arg2).getLat()*1e6),(int)(FriendCars.get(arg2).getLon()*1e6));
					// Only the follower case recentres at once; a followed-car pick is just stored
					// until the centre toggle or the next broadcast uses it.
					mapController.setCenter(changPoints[1]);	
				}else{
					circleGraphicsOverlay.removeAll();
					//被追随者点击设置模式
					Befollowerclick = FriendCars.get(arg2).getMdn();	
						changPoints[0] = new GeoPoint((int)(FriendCars.get(arg2).getLat()*1e6),(int)(FriendCars.get(arg2).getLon()*1e6));
				}
			}
		});
		
		all = (Button) findViewById(R.btn.friendall);
		all.setText(group.getGname());
		// Like the map click, this only collapses the list panel.
		all.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)carListPanel.getLayoutParams();
				l.width = 0; 			
				carListPanel.setLayoutParams(l);		
			}
		});
		
		mapView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)carListPanel.getLayoutParams();
				l.width = 0; 			
				carListPanel.setLayoutParams(l);			
			}
		});
		
		Button buttonCarlist = (Button) this.findViewById(R.id.friendcarlist);
		buttonCarlist.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)carListPanel.getLayoutParams();
				// Toggles the panel between closed and half the screen, e.g. 0 to 360 on a
				// 720-pixel-wide display.
				if(l.width==0){
					l.width = Screen_width/2; 
				}else{
					l.width=0;
				}		
				carListPanel.setLayoutParams(l);			
			}
		});
		
		// carNames keeps the order of cars, so the dialog's which index maps back to a name, and
		// carmap maps that name to a vnum.
		carNames = new String[cars.size()];
		for(int j=0; j<carNames.length;j++){
			carNames[j] = cars.get(j).getVname();
			carmap.put(cars.get(j).getVname(), cars.get(j).getVnum());				
		}
		
		//添加好友车
		this.findViewById(R.id.myLocation).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				// Choosing an item both dismisses the dialog and starts the request, so there is
				// no confirm step; item 0 is preselected.
				new AlertDialog.Builder(OldFriendOrderPanellActivity.this).setTitle("添加设备")  
				.setIcon(android.R.drawable.ic_dialog_info)  
				.setSingleChoiceItems(carNames, 0,  
				 new DialogInterface.OnClickListener() {  
				 @Override  
				 public void onClick(DialogInterface dialog, final int which) {  
					 dialog.dismiss();					
					 new Thread(new Runnable() {
						
						public void run() {
							URLUtill util = new URLUtill();
							// Runs off the UI thread; the reply counts as success only when its
							// "b" field equals "0", and a JSON parse error is only logged, with no
							// toast.
							String json = util.addCar(Constants.sign, carmap.get(carNames[which]), carNames[which] ,group.getGid());
							try {
								if(json!=null){
									if(new JSONObject(json).getString("b").equals("0")){											
										handler.post(successUI1);									
									}else{
										handler.post(failUI);
									}
								}else{
									handler.post(netUI);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
				 }  
				 }).show(); 				
			}
		});
		
		// One builder is reused; each press builds a new EditText and listener and creates a new
		// dialog from it.
		builder = new AlertDialog.Builder(this);
		
		//邀请好友车
		findViewById(R.btn.back1).setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
		        friendeditText = new EditText(OldFriendOrderPanellActivity.this);
		        builder.setTitle("邀请好友")  
				.setIcon(android.R.drawable.ic_dialog_info)  
				.setView(friendeditText)
				.setPositiveButton("确定", new FriendListener(friendeditText));
				builder.create().show();  
			}
		});
		
		//时间间隔变更
		findViewById(R.id.changeLocation).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
				// The service side is expected to listen for this action; the interval travels as
				// a string extra under "data".
				intent.setAction("com.renrevia.webcarnet.ftime.timechange");
				if(timeFlag){
					intent.putExtra("data", "1000");
					timeFlag = false;
					Drawable myicon = getResources().getDrawable(R.drawable.flock); 
					findViewById(R.id.changeLocation).setBackgroundDrawable(myicon);
					Toast.makeText(getApplicationContext(), "启动追随", Toast.LENGTH_SHORT).show();
				}else{
					intent.putExtra("data", "300000");
					timeFlag = true;
					Drawable myicon = getResources().getDrawable(R.drawable.flock1); 
					findViewById(R.id.changeLocation).setBackgroundDrawable(myicon);
					Toast.makeText(getApplicationContext(), "关闭追随", Toast.LENGTH_SHORT).show();
				}		
				sendBroadcast(intent);
			}
		});
		
		//换车地图中心
		findViewById(R.id.changeLocation1).setOnClickListener(new View.OnClickListener() {
			
			// ischangCenter true means the view is on the follower; a press moves to the followed
			// car only once its point is known, and a second press returns to the follower.
			public void onClick(View v) {
				if(changPoints!=null) {
					if(ischangCenter){
						
						if(changPoints[0]!=null){
							ischangCenter = false;
							Drawable myicon1 = getResources().getDrawable(R.drawable.carchang1); 
							findViewById(R.id.changeLocation1).setBackgroundDrawable(myicon1);
							mapController.setCenter(changPoints[0]);
						}					
					}else{
						Drawable myicon1 = getResources().getDrawable(R.drawable.carchange); 
						findViewById(R.id.changeLocation1).setBackgroundDrawable(myicon1);
						if(changPoints[1]!=null) mapController.setCenter(changPoints[1]);
						ischangCenter = true;
					}
				}					
			}
		});
		
		//向后台传送组的数据信息，开启定时服务
		//把好友列表的组传给服务
		Intent intent2 = new Intent();
		Bundle b2 = new Bundle();
		b2.putParcelable("group", group);
		intent2.putExtras(b2);
		intent2.setClass(this, friendPositionServer.class);
		startService(intent2);	
		
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				//停止向后台发送消息
				Intent intent = new Intent(OldFriendOrderPanellActivity.this,friendPositionServer.class);
				stopService(intent);			
				finish();
			}
		});
		
		// Registered last, after every overlay and the adapter exist, because onReceive uses them
		// all on the main thread.
		localServerRece = new LocalServerReceiver();
		IntentFilter fiFilter = new IntentFilter("com.renrevia.webcarnet.friend.queryAll");
		registerReceiver(localServerRece, fiFilter);
		
	}
	/**
	 * 接收车组中车的实时信息
	 */
	private LocalServerReceiver localServerRece;
	/**
	 * Set only when a broadcast yields two followed-car positions; it is reset right after the
	 * line is drawn.
	 */
	private boolean drawLine = false;
	/**
	 * slon/sflat hold the followed car's previous position and flat/flon the latest; a zero value
	 * never replaces a stored one.
	 */
	private double slon;
	private double sflat;
	private double flat;
	private double flon;
	/**
	 * 全屏显示车辆的函数
	 */
	private void showAllInEye(){	
		 double maxLat =FriendCars.get(0).getLat(); //最大纬度
		 double  maxLon = FriendCars.get(0).getLon(); //最大经度
		 double minLat = FriendCars.get(0).getLat(); 
		 double minLon = FriendCars.get(0).getLon();
		    for(FriendCar info : FriendCars) {
		    	if(info.getLat()!=0){
			        if (maxLat < info.getLat()) {
			            maxLat =info.getLat();
			        }
			        if (maxLon < info.getLon()) {
			            maxLon =info.getLon();
			        }
			        if (minLat > info.getLat()) {
			            minLat =info.getLat();
			        }
			        if (minLon > info.getLon()) {
			            minLon =info.getLon();
			        }
		    	}
		    }
			 // GetDistance returns kilometres, so the factor of 1000 gives metres to compare
			 // against the dismap multiples.
			 double length = GetDistance(maxLat, maxLon, minLat, minLon)*1000;
		     WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
		     double dismap = wm.getDefaultDisplay().getWidth()/28;
		    if(length<=20*dismap){
		    	mapController.setZoom(18);
		    }else if(length<=50*dismap&&length>20*dismap){
		    	Log.i("web", "20-50倍屏幕大小： " + 20*dismap +"  " +50*dismap);
		    	mapController.setZoom(15);
		    }else if(length<=100*dismap&&length>50*dismap){
		    	Log.i("web", "100-50倍屏幕大小： " + 100*dismap +"  " +50*dismap);
		    	mapController.setZoom(15);  	
			}else if(length<=200*dismap&&length>100*dismap){
			    Log.i("web", "200-100倍屏幕大小： " +200*dismap +"  " +100*dismap);
			    mapController.setZoom(13);  
			}else if(length<=500*dismap&&length>200*dismap){
			    Log.i("web", "500-200倍屏幕大小： " +500*dismap +"  " +200*dismap);
			    mapController.setZoom(13);  
			}else if(length<=1000*dismap&&length>500*dismap){
			    Log.i("web", "1000-500倍屏幕大小： " +1000*dismap +"  " +500*dismap);
			    mapController.setZoom(11);  
			}else if(length<=2000*dismap&&length>1000*dismap){
			    Log.i("web", "2000-1000倍屏幕大小： " +2000*dismap +"  " +1000*dismap);
			    mapController.setZoom(10);  
			}else if(length<=5000*dismap&&length>2000*dismap){
			    Log.i("web", "5000-2000倍屏幕大小： " +5000*dismap +"  " +2000*dismap);
			    mapController.setZoom(9);  
			}else if(length<=10000*dismap&&length>5000*dismap){
			    Log.i("web", "10000-5000倍屏幕大小： " +5000*dismap +"  " +10000*dismap);
			    mapController.setZoom(9);  
			}else if(length<=20000*dismap&&length>10000*dismap){
			    mapController.setZoom(9);  
			}else if(length<=25000*dismap&&length>20000*dismap){
			    mapController.setZoom(8);
			}else if(length<=50000*dismap&&length>25000*dismap){
			    mapController.setZoom(7);  
			    Log.i("web", "50000-25000倍屏幕大小： " +5000*dismap +"  " +2000*dismap);
			}else if(length<=100000*dismap&&length>50000*dismap){
			    mapController.setZoom(5);  
			}else if(length<=200000*dismap&&length>100000*dismap){
			    mapController.setZoom(5); 
			}else if(length<=500000*dismap&&length>200000*dismap){
			    mapController.setZoom(3);  
			}else if(length<=1000000*dismap&&length>500000*dismap){
			    mapController.setZoom(3); 
			}
		    
		    mapController.setCenter(new GeoPoint((int)((maxLat+minLat)/2*1e6),(int)((minLon+maxLon)/2*1e6)));			
	}
	
	//-------------------------------------过程的重入  
    @Override  
    protected void onPause() {   
        // The MapView must follow the activity's pause and resume so the map stops and restarts
        // its rendering.
        mapView.onPause();  
        super.onPause();    
    }  
    @Override  
    protected void onResume() {   
        mapView.onResume();  
        super.onResume();  
    }
	/**
	 * 界面退出
	 */
	protected void onDestroy() {
		// Stops the position service so no more broadcasts are produced after the screen closes.
		Intent intent = new Intent(this,friendPositionServer.class);
		stopService(intent);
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
	
	/**
	 * Keeps its own list and overrides add, clear, getCount and getItem to use it; after add or
	 * clear, callers must call notifyDataSetChanged themselves to refresh the rows.
	 */
	private class CarAdapter extends ArrayAdapter<FriendCar> {
		private int textViewResourceId;
		private List<FriendCar> objects;

		public CarAdapter(Context context, int textViewResourceId,List<FriendCar> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			// A null list, as passed in onCreate, becomes a new empty list that the adapter owns.
			this.objects = objects == null ? new ArrayList<FriendCar>() : objects;
		}

		public void add(FriendCar object) {
			objects.add(object);
		}

		public void clear() {
			objects.clear();
		}

		public int getCount() {
			return objects.size();
		}

		public FriendCar getItem(int position) {
			return objects.get(position);
		}

		public class ViewHolder {
			ImageView header;
			TextView name;
		}

		/**
		 * Uses the ViewHolder so recycled rows skip the findViewById calls; each row shows only
		 * the car's itname.
		 */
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
			FriendCar car = getItem(position);
			holder.name.setText(car.getItname());
			return convertView;
		}
	}	
	/**
	 * 角度转弧度
	 * @param d
	 * @return
	 */
    private double rad(double d) {  
        return d * Math.PI / 180.0;  
    }  

    /**
     * Haversine great-circle distance with EARTH_RADIUS in kilometres. For example, two points
     * 0.01 degrees of latitude apart on the same meridian give a central angle of about 0.0001745
     * rad, and 0.0001745 × 6378.137 is about 1.1132 km.
     */
    public double GetDistance(double lat1, double lng1, double lat2, double lng2) {  
        double radLat1 = rad(lat1);  
        double radLat2 = rad(lat2);  
        double a = radLat1 - radLat2;  
        double b = rad(lng1) - rad(lng2);  
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +  
                Math.cos(radLat1) * Math.cos(radLat2)  
                * Math.pow(Math.sin(b / 2), 2)));  
        s = s * EARTH_RADIUS;  
        // Rounds to four decimal places, i.e. to a tenth of a metre.
        s = Math.round(s * 10000) / 10000.0;  
        return s;  
    }  
	
    /**
     * 构建圆的位置
     * @param geoPoint
     * @param status
     * @return
     */
	private Graphic buildCircle(GeoPoint geoPoint,int status) {	
		Geometry circleGeometry = new Geometry();		
		circleGeometry.setPoint(geoPoint, 80);
		
		Symbol circleSymbol = new Symbol();
		Symbol.Color circle =  circleSymbol.new Color();
		if(status==0){
			circle.red = 0;
			circle.green = 30;
			circle.blue =30;
			circle.alpha = 30;
		}else{
			circle.red = 255;
			circle.green = 0;
			circle.blue =0;
			circle.alpha = 80;	
		}
		circleSymbol.setPointSymbol(circle);
		return new Graphic(circleGeometry, circleSymbol);
	}
	 
	 /**
		 * 将信息抽象成一个对象的方法
		 * @param info
		 * @return
		 */
	private OverlayItem buildPointItem(FriendCar info) {
		// The marker sits at the car's microdegree position, is titled with its itname and uses
		// the running-car icon instead of the overlay default.
		OverlayItem item = new OverlayItem(new GeoPoint((int)(info.getLat()*1e6),(int)(info.getLon()*1e6)), null, null);
		item.setTitle(info.getItname());
		item.setMarker(getResources().getDrawable(R.drawable.icon_car_run));
		return item;
	}
	
	/** 
	 * 通过画线实现轨迹的显示
	 * @param linePoints
	 */
	public  void buildLine(GeoPoint[] linePoints) {
		Geometry lineGeometry = new Geometry();
		// 设置坐标点
		lineGeometry.setPolyLine(linePoints);
		Symbol lineSymbol = new Symbol();
		// 设置颜色
		Symbol.Color lineColor = lineSymbol.new Color();
		lineColor.red = 155;
		lineColor.green = 28;
		lineColor.blue = 18;
		lineColor.alpha = 205;       //透明度
		lineSymbol.setLineSymbol(lineColor,8);
		Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);			
		lineGraphicsOverlay.setData(lineGraphic);
	}

		/**
		 * 获取组群的用车信息
		 */
		class MyHandler extends Handler{
			
			public MyHandler() {
			}
			public MyHandler(Looper loop) {
				super(loop);
			}
			
			@Override
			public void handleMessage(Message msg) {
				URLUtill util = new URLUtill();
				String json = util.getallGroup(Constants.sign,group.getGid());
				Log.i("web", "获取组的数据，地图定位： " +json);
				if(json!=null){
					try {
						if(new JSONObject(json).getString("b").equals("0")){
							int pn = new JSONObject(json).getInt("pn");
							// Members arrive under keys "p1" to "pn", 1-based, each a nested JSON
							// object with itname, lon and lat.
							for(int i=1; i<=pn;i++){
								 FriendCar car = new FriendCar();
								 String pjson = new JSONObject(json).getString("p"+i);
								 String itname = new JSONObject(pjson).getString("itname");
								 double  lon = new JSONObject(pjson).getDouble("lon");
								 double  lat = new JSONObject(pjson).getDouble("lat");
								 car.setItname(itname);
								 car.setLat(lat);
								 car.setLon(lon);
								 carAdapter.add(car);
								 }	
							carAdapter.notifyDataSetChanged();
						}else{
							Toast.makeText(getApplicationContext(), "未获取到组信息", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(getApplicationContext(), "网络连接异常", Toast.LENGTH_SHORT).show();
				}			
		}
			}
		/**
		 * 好友邀请监听器
		 */
		private class FriendListener implements DialogInterface.OnClickListener{

			private EditText friendeditText;

			public FriendListener(EditText friendeditText) {
				this.friendeditText = friendeditText;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
			    if(friendeditText!=null){
			    	// The name goes into the activity's loginname field, which the worker thread
			    	// below reads when it runs.
			    	loginname = friendeditText.getText().toString();
			    }
			    // An empty entry only shows a toast and sends nothing.
			    if(loginname==null || loginname.length()==0){
			    	Toast.makeText(getApplicationContext(), "输入不能为空", Toast.LENGTH_SHORT).show();
			    }else{
			    	new Thread(new Runnable() {
						@Override
						public void run() {
							URLUtill util = new URLUtill();
							String json = util.applyFriend(Constants.sign, loginname,group.getGid());
							Log.i("web", "邀请后的数据：  " + json);
							try {
								if(json!=null){
									if(new JSONObject(json).getString("b").equals("0")){
										handler.post(successUI);
									}else{
										handler.post(failUI);
									}
								}else{
									handler.post(netUI);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
			    }

			}

		}

		/**
		 * 查询所有的
		 */
		private class LocalServerReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				//把这个地方的数据取回来标志为新数据
				if(FriendCars!=null){
				FriendCars.clear();
				}
				// Any list from a previous broadcast is cleared first; a broadcast without the
				// extra leaves FriendCars null and ends in the failure toast.
				FriendCars = intent.getParcelableArrayListExtra("friendCars");	
				intent.getStringExtra("creater");
				intent.getStringExtra("hisname");
				if(FriendCars!=null){
				deviceOverlay.removeAll();
				circleGraphicsOverlay.removeAll();
				mapView.refresh();
				carAdapter.clear();			

				GeoPoint[] linePoints = new GeoPoint[2];		

 				for(int i = 0; i<FriendCars.size()  ;i++){						
		   				// Each entry is copied into a new FriendCar holding only itname, lat, lon
		   				// and mdn before it goes to the adapter.
		   				FriendCar info = new FriendCar();
		   				info.setItname(FriendCars.get(i).getItname());
		   				info.setLat(FriendCars.get(i).getLat());  	
		   				info.setLon(FriendCars.get(i).getLon());
		   				info.setMdn(FriendCars.get(i).getMdn());
		   				carAdapter.add(info);										
		   				// A latitude of 0 is treated as no position yet, so that car gets a list
		   				// row but no marker.
		   				if(info.getLat()!=0){
		   					deviceOverlay.addItem(buildPointItem(info));
		   				}
		   				//设置追随者的位置
		   				if(info.getMdn().equals(followerclick)){
		   					changPoints[1] = new GeoPoint((int)(info.getLat()*1e6),(int)(info.getLon()*1e6));
		   				}
		   			   //被追随者的经纬度
		   				if(info.getMdn().equals(Befollowerclick)){
		   					// Shifts the last position into the previous slot before storing the
		   					// new one. On the first report sflat stays 0, so no line is drawn;
		   					// from the second report on, a segment joins the two positions.
		   					if(flat!=0){
		   						sflat = flat;
		   					}
		   					if(flon!=0){
		   						slon = flon;	
		   					}
		   					flat = info.getLat();
		   					flon = info.getLon();	
		   					changPoints[0] = new GeoPoint((int)(info.getLat()*1e6),(int)(info.getLon()*1e6));
		   					if(sflat!=0){
		   					   drawLine = true;  //画线标志
		   					   Log.i("web", "得到的前一个经纬度： " + sflat + "  "+slon);
		   				       Log.i("web", "得到的后一个经纬度：  " +flat + "  "+flon);
		   					   linePoints[0] = new GeoPoint((int)(sflat*1e6),(int)(slon*1e6));	
		   				       linePoints[1] = new GeoPoint((int)(flat*1e6),(int)(flon*1e6));	
		   				       }	   						
		   					}	 					
				}	
			   // Drawing a new segment takes the place of fitting all cars, so the zoom is left
			   // alone while the followed car is moving.
			   if(drawLine){ 			   
				   Log.i("web", "被追随者画线！");
				   Log.i("web", "将要画线的经纬度：  " + linePoints[0].getLatitudeE6()+"  "+linePoints[1].getLatitudeE6());
				   buildLine(linePoints);
				   drawLine = false;
			  }else{
			    showAllInEye();
			  }

 			// Runs after the line or fit step, so the chosen car's point wins over the
 			// bounding-box centre.
 			if(ischangCenter){
 				Log.i("web", "追随者居中: " + changPoints[1]);
				if(changPoints[1]!=null) mapController.setCenter(changPoints[1]);
			}else{
				Log.i("web", "被追随者居中: " + changPoints[0]);
				mapController.setCenter(changPoints[0]);
			}		
			mapView.refresh();	
			// onReceive is already on the main thread, so this Runnable executes immediately and
			// refreshes the rows built above.
			runOnUiThread(new Runnable() {
				public void run() {
					carAdapter.notifyDataSetChanged();	
				}
			});		
		 }else{
 			 Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
 		    }				
		}		
		
	}

}
