/*
 * Shows a treasure-hunt map with the player's position and a set of coins loaded from a bundled
 * asset, and tells the player how far the nearest unclaimed coin is. Coin state lives in three
 * shared collections: myMoneys holds ids the server reports as held, coinMap maps ids to remaining
 * minutes, and lockLists holds ids the player marked, persisted in SharedPreferences. Location
 * broadcasts update Constants.clat/clon, the nearest-coin helpers recompute distances, and the
 * coin overlay is rebuilt with a marker picked from those collections. The receiver and the claim
 * button only work after onCreate's background load has run its UI callback, because that callback
 * creates lineGraphicsOverlay and looks up inputContainer.
 */
package com.renrevia.webcarnet.treasureHunt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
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
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.Hunter;
import com.renrevia.webcarnet.util.BMapUtil;
import com.renrevia.webcarnet.util.ImageUtils;
import com.renrevia.webcarnet.util.ManagerApplication;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.store.share.Shared;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能：显示最小距离狩猎者 ，以及自己的当前位置。
 *
 */
public class HuntOrderActivity extends Activity {
	private ManagerApplication app;
	private ImageView hunt;
	private View inputContainer;
	private MapView mapView;
	private MapController mapController;
	private List<Hunter> hunters;
	private String isfag="first";
	private double huntminlat;
	private double huntminlon;
	/**
	 * Coordinates of the nearest unheld coin, written by getMinLance and getMinDistance and read
	 * by WaListener to frame the player and that coin together.
	 */
	private double fhuntminlat;
	private double fhuntminlon;
	private ItemizedOverlay<OverlayItem> userOverlay;//个人位置
	private ItemizedOverlay<OverlayItem> hunterOverlay;//金币位置
	private ItemizedOverlay<OverlayItem> distanceOverlay;//金币距离
	private GraphicsOverlay lineGraphicsOverlay;//画线
	private LocationReceiver localReceiver;
	/**
	 * Ids of coins the server lists for this user, filled by changeMyMoney and by a claim
	 * response; the shown code only appends to it, so an id may appear more than once, and
	 * contains() checks still behave the same.
	 */
	private List<String> myMoneys= new ArrayList<String>();
	/**
	 * Coin id to remaining minutes before the coin can be collected; changeMyMoney clears and
	 * refills it, storing 0 when the server gives no rtime.
	 */
	private Map<String,Long> coinMap= new HashMap<String,Long>();
	private Button wei;
	private TextView wei1;
	private PopupOverlay pop = null;//弹出泡泡图层，浏览窗口点击				
	private Button button = null;
	/**
	 * Index into hunters of the coin the claim button acts on; set to the nearest unheld coin by
	 * getMinDistance and by the location receiver. The onTap parameter of the same name shadows it
	 * inside that handler.
	 */
	private int index;
	private URLUtill util = new URLUtill();
	private String desc;
	/**
	 * Created during construction, so it is bound to the main thread and the runnables posted to
	 * it touch views safely.
	 */
	private Handler handler = new Handler();
	private static long lastUtc=0;
	/**
	 * Loop condition of the countdown thread started from a coin tap; onPause and a tap on a coin
	 * without remaining minutes clear it.
	 */
	private boolean flag=true;
	private static boolean isThreadRunning=true;
	
	/**
	 * Ids the player has marked, restored from the "lockinfo" preference in onCreate and written
	 * back as one comma-joined string by saveLockInfo.
	 */
	private List<String> lockLists = null;
	/**
	 * Posted when the claim request returns null.
	 */
	Runnable netUI = new Runnable() {				
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "网络异常，请检查", Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Posted after a claim response has been parsed; it hides the claim panel and shows the desc
	 * text taken from that response.
	 */
	Runnable updateUI = new Runnable() {				
		@Override
		public void run() {
			inputContainer.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();			
			
		}
	};
	/**
	 * Builds the screen in a fixed order: ensure the shared map manager exists, find the map,
	 * create overlays and listeners, register the location receiver, load coins from the asset,
	 * then fetch server state on a worker thread and draw everything on the UI thread once it
	 * returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hunt_ordermap);
		 app = (ManagerApplication)this.getApplication();  
		// The map manager is kept on the application object, so it is created and initialised only
		// once, and it must exist before the MapView is used.
		if (app.mBMapManager == null) {  
	        app.mBMapManager = new BMapManager(this);  
	        app.mBMapManager.init(new ManagerApplication.MyGeneralListener());  
	    } 
		mapView = (MapView) findViewById(R.id.hunt_map);
		// Starting from an empty overlay list makes the add order below the drawing order: user
		// first, then coins, lines and the distance label.
		if(mapView.getOverlays()!=null){
			mapView.getOverlays().clear();
		}
		mapController = mapView.getController();
			    
		wei = (Button) findViewById(R.id.wei);
		wei.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Toggles between satellite and plain view and swaps the button icon to match;
				// traffic is switched on every click regardless of mode.
				if (mapView.isSatellite()) {
					mapView.setSatellite(false);
					wei.setBackgroundResource(R.drawable.wei1);
				} else {
					// 设置为卫星模式，将会展示地图卫星图像，并在地图上标出道路、街道的名称
					mapView.setSatellite(true);
					wei.setBackgroundResource(R.drawable.ping1);
				}
				mapView.setTraffic(true);
			}
		});	
		wei1 = (TextView) findViewById(R.id.wei1);
		
		// Tapping the player's own marker is consumed and does nothing.
		userOverlay=new ItemizedOverlay<OverlayItem>(getResources().getDrawable(R.drawable.people), mapView) {
			@Override
			protected boolean onTap(int arg0) {
				return true;
			}				
		};
		// With no saved value the getter returns null, which changeString2List turns into an empty
		// list.
		SharedPreferences sharedPreferences =getSharedPreferences("lock", Context.MODE_PRIVATE);
		String lockStrs = sharedPreferences.getString("lockinfo", null);
		lockLists = changeString2List(lockStrs);
		Log.i("drf","on create lock Lists is "+lockLists);
		
		// A single Button serves as popup content for coin taps; a claim response with rtime swaps
		// in a new Button.
		button=new Button(this);
		button.setBackgroundResource(R.drawable.pop);
		hunterOverlay =new ItemizedOverlay<OverlayItem>(getResources().getDrawable(R.drawable.money_bao), mapView) {
			// Tap handler for coins: toggles the lock on the tapped coin, shows either a repeating
			// countdown popup or the coin's address and distance, redraws all coin markers, saves
			// locks, refreshes server state in the background and recentres the map.
			@Override
			protected boolean onTap(final int index) { 
				try{										
					final String id = hunters.get(index).getId();//金币Id
					// Keeps at most one locked id: tapping the locked coin unlocks it, tapping any
					// other coin replaces the lock. Example: locks [A], tap B gives [B]; tap B
					// again gives [].
					if(lockLists.contains(id)){
						lockLists.remove(id);
					}else{
						lockLists.clear();
						lockLists.add(id);
					}
					// A coin with positive remaining minutes gets the countdown; a coin with no
					// entry or 0 gets the address popup instead.
					Long utc = coinMap.get(id);
					if(utc!=null&&utc>0){
						//启动一个线程，计数
						if(isThreadRunning){
							// Every 60 seconds the thread reshows the popup with the minutes
							// stored in coinMap, then calls changeMyMoney to refresh them; it
							// stops when the value reaches 0 or flag is cleared, and flag is only
							// checked after the sleep.
							new Thread(){
								public void run() {
									try{
										flag=true;
										while(flag){
											final long j = coinMap.get(id);
											if(j>0){
												// Popup and map changes must run on the UI thread,
												// so each pass posts them there.
												runOnUiThread(new Runnable() {
													public void run() {
														button.setText("宝藏需再过" + j + "分后可领取");
														//获得弹出泡泡的坐标
														GeoPoint pt = new GeoPoint((int) (hunters.get(index).getLat() * 1E6),
																(int) (hunters.get(index).getLon() * 1E6));
														// 32 is passed as the popup's vertical offset above
														// the coin point.
														pop.showPopup(button, pt, 32);//设置金币的位置
														try {
															mapView.refresh();
														} catch (Exception e) {
														}
													}
												});
												try {
													sleep(60*1000);
												} catch (Exception ex) {
												}
												changeMyMoney();
											}else{	
												flag=false;
												isThreadRunning = true;
												
											}
										}
									}catch(Exception ex){
										
									}
								};
							}.start();
						}
					}else{
						button.setText(hunters.get(index).getAddr());
						GeoPoint pt = new GeoPoint((int) (hunters.get(index).getLat() * 1E6),(int) (hunters.get(index).getLon() * 1E6));
						pop.showPopup(button, pt, 32);// 设置金币的位置
						lineGraphicsOverlay.removeAll();
						distanceOverlay.removeAll();
						// getLance returns kilometres and getDouble shows metres, so 0.25 km is
						// shown as 250.
						double minlan = getLance(hunters.get(index).getLat(),hunters.get(index).getLon());
						if(wei1.getVisibility()!=View.VISIBLE){
							wei1.setVisibility(View.VISIBLE);
						}
						wei1.setText("你与金币相隔" + getDouble(minlan) + " 米");
						flag=false;
					}
					// Marker priority is held (dark), then the tapped coin (lock icon), then any
					// locked coin (lock icon), then the plain coin.
					hunterOverlay.removeAll();
					for (int i = 0; i < hunters.size(); i++) {										
						GeoPoint point = new GeoPoint((int) (hunters.get(i).getLat() * 1E6),(int) (hunters.get(i).getLon()* 1E6));
						String lockId = hunters.get(i).getId();
						OverlayItem item = new OverlayItem(point, null, null);					
						Drawable drawable = null;															
						if(myMoneys.contains(hunters.get(i).getId())){
							drawable = getResources().getDrawable(R.drawable.money_bao_dark);
						}else if(index==i){
							drawable = getResources().getDrawable(R.drawable.money_bao_lock);									
						}else if(lockLists.contains(lockId)){
							if(index==i){
								drawable = getResources().getDrawable(R.drawable.money_bao_lock);
							}else{
								drawable = getResources().getDrawable(R.drawable.money_bao_lock);
							}
						}else{
							drawable = getResources().getDrawable(R.drawable.money_bao);
						}			
						item.setMarker(drawable);
						hunterOverlay.addItem(item);
					}
					// Saves the lock set changed above so it survives a restart.
					saveLockInfo();
					// The server query runs off the UI thread; the markers just drawn do not wait
					// for it.
					new Thread(){public void run() {changeMyMoney();};}.start();//画好图后获取自己是否已经锁定了金币
					// Recentres between the player and the tapped coin without changing zoom.
					showTwoInEyeNew(hunters.get(index).getLat(), hunters.get(index).getLon());
					mapView.refresh();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				return true;
			}				
		};
		//创建 弹出泡泡图层
		PopupClickListener popListener = new PopupClickListener() {
			@Override
			public void onClickedPopup(int index) {
				Log.i("web", "点击了：  "+index);
				pop.hidePop();
			}
		};
		
		// Created before any coin can be tapped, because coin markers only appear after the
		// background load adds hunterOverlay.
		pop = new PopupOverlay(mapView, popListener);
		// Holds the single floating label that shows the distance to the nearest coin.
		distanceOverlay =new ItemizedOverlay<OverlayItem>(getResources().getDrawable(R.drawable.money), mapView) {
			@Override
			protected boolean onTap(int arg0) {
				return true;
			}				
		};
		mapView.getOverlays().add(userOverlay);
		localReceiver = new LocationReceiver();
		// Location updates arrive as broadcasts with this action; the receiver is removed in
		// onDestroy.
		registerReceiver(localReceiver, new IntentFilter("com.renrevia.webcarnet.location.queryUserLocation"));
		hunterOverlay.removeAll();//清空金币的数据
		// Loaded synchronously here so the list exists before the worker thread and any listener
		// read it.
		hunters=getHunter();//获取金币集合
		// The server query runs on a worker thread; drawing is then posted to the UI thread so it
		// sees the updated myMoneys and coinMap.
		new Thread() {
			public void run() {
				changeMyMoney();//获得自己是否已经锁定了金币，更新coinMap和myMoneys
				runOnUiThread(new Runnable() {//画图
					@Override
					public void run() {	
						// The enlarged marker is used only when the nearest unheld coin is within
						// 1.0 km; getMinLance returns Double.MAX_VALUE when every coin is held, so
						// no coin is enlarged.
						double minlan = getMinLance();
						int j = getMinIndex();
						for (int i = 0; i < hunters.size(); i++) {										
							GeoPoint point = new GeoPoint((int) (hunters.get(i).getLat() * 1E6),(int) (hunters.get(i).getLon() * 1E6));
							OverlayItem item = new OverlayItem(point, null, null);						
							Drawable drawable = null;
							if(myMoneys.contains(hunters.get(i).getId())){
								System.out.println("mymoneys dark is "+hunters.get(i).getId());
								drawable = getResources().getDrawable(R.drawable.money_bao_dark);
							}else if(j==i&&minlan<=1.0){
								drawable = getResources().getDrawable(R.drawable.money_bao_big);
							}else if(lockLists.contains(hunters.get(i).getId())){
								// index here is the activity field, which is still 0 unless a
								// location broadcast or the nearest-coin button has set it.
								if(index==i){
									drawable = getResources().getDrawable(R.drawable.money_bao_big);
								}else{
									drawable = getResources().getDrawable(R.drawable.money_bao_lock);
								}
							}else{
								drawable = getResources().getDrawable(R.drawable.money_bao);
							}			
							item.setMarker(drawable);
							hunterOverlay.addItem(item);
						}
						mapView.getOverlays().add(hunterOverlay);
						// Creating this overlay here is what lets the location receiver start
						// acting, since it ignores broadcasts while lineGraphicsOverlay is null.
						lineGraphicsOverlay = new GraphicsOverlay(mapView);
						// The listener keeps the same list object, so both see the same coins.
						findViewById(R.id.wa).setOnClickListener(new WaListener(hunters));
						mapView.getOverlays().add(lineGraphicsOverlay);
						mapView.getOverlays().add(distanceOverlay);
						// The player marker starts at the last stored position, drawn with the
						// head image saved under the login name.
						GeoPoint point = new GeoPoint((int)(Constants.clat * 1E6), (int)(Constants.clon * 1E6));
						OverlayItem item = new OverlayItem(point, null, null);					
						item.setMarker(ImageUtils.buildMarkerDrawable(HuntOrderActivity.this,R.drawable.people,
								Shared.getString(HuntOrderActivity.this, Constants.loginname+"_headerFile")));
						userOverlay.addItem(item);
						// The claim panel is looked up only here, so the receiver and updateUI
						// must not touch inputContainer before this runnable has run.
						inputContainer = findViewById(R.id.inputContainer);
						hunt=(ImageView) findViewById(R.id.hunt);
						hunt.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
																
														
								// Claims the coin at index on a worker thread, then handles the
								// response on the UI thread.
								new Thread(new Runnable() {
									public void run() {									
										String json = util.addMoney(Constants.sign,hunters.get(index).getId());
										System.out.println("add money json is "+json);
										try {										
											runOnUiThread(new Runnable() {
												public void run() {	
													// In the response, b "0" marks the coin held, drops
													// its lock and redraws; b "1" with rtime marks it
													// held and, when rtime is positive, stores the
													// minutes and shows the countdown popup. In every
													// non-null case updateUI is posted afterwards.
													if(json!=null){
														try {																						
															String b = new JSONObject(json).getString("b");
															desc = new JSONObject(json).getString("desc");
															if("0".equals(b)){																
																myMoneys.add(hunters.get(index).getId());
																hunterOverlay.removeAll();
																
																lockLists.remove(hunters.get(index).getId());
																saveLockInfo();
																
																//获取坐标点
																for(int i=0;i < hunters.size();i++){
																	GeoPoint point = new GeoPoint((int) (hunters.get(i).getLat() * 1E6),(int) (hunters.get(i).getLon() * 1E6));
																	OverlayItem item = new OverlayItem(point,null, null);
															        Drawable drawable = null;
															        if(myMoneys.contains(hunters.get(i).getId())){
															        	drawable = getResources().getDrawable(R.drawable.money_bao_dark);																		        	
															        }else if(lockLists.contains(hunters.get(i).getId())){
															        	drawable = getResources().getDrawable(R.drawable.money_bao_lock);
															        }else{
															        	drawable=getResources().getDrawable(R.drawable.money_bao);
															        }															        	
																	item.setMarker(drawable);
																	hunterOverlay.addItem(item);
																}
																mapView.refresh();
															}else if("1".equals(b)){
															
																// The coin is added to myMoneys whenever rtime is
																// present; only a positive value triggers the redraw
																// and popup.
																if(new JSONObject(json).has("rtime")){
																	int rtime = Integer.parseInt(new JSONObject(json).getString("rtime"));																
																	myMoneys.add(hunters.get(index).getId());	
																	if(rtime > 0){																
																		if(pop!=null){
																			pop.hidePop();
																		}
																		hunterOverlay.removeAll();
																		for(int j=0;j < hunters.size();j++){
																			GeoPoint point = new GeoPoint((int) (hunters.get(j).getLat() * 1E6),(int) (hunters.get(j).getLon() * 1E6));
																	        OverlayItem item = new OverlayItem(point, null, null);
																	        Drawable drawable = null;															      	
																	        if(myMoneys.contains(hunters.get(j).getId())){
																	        	drawable = getResources().getDrawable(R.drawable.money_bao_dark);
																	        	// The popup is always placed at the coin at index
																	        	// and its minutes are stored under that coin's id,
																	        	// so each held coin met in the loop shows the same
																	        	// popup again.
																	        	button=new Button(HuntOrderActivity.this);
																				button.setBackgroundResource(R.drawable.pop);
																				button.setText("宝藏需再过" + new JSONObject(json).get("rtime")+ "分后可领取");
																				// 获得弹出泡泡的坐标
																				GeoPoint pt = new GeoPoint((int) (hunters.get(index).getLat() * 1E6),(int) (hunters.get(index).getLon() * 1E6));			
																				String time = new JSONObject(json).getString("rtime");
																				coinMap.put(hunters.get(index).getId(),Long.parseLong(time));
																				pop.showPopup(button, pt, 32);
																	        }else{
																	        	drawable=getResources().getDrawable(R.drawable.money_bao);
																	        } 
																			item.setMarker(drawable);
																			hunterOverlay.addItem(item);
																		}
																		mapView.refresh();
																	}																
																}
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
														// Posted even when parsing throws, in which case
														// desc keeps whatever value it had before.
														handler.post(updateUI);
													}else{
														handler.post(netUI);
													}
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).start();
							
							}
						});
												
						// The first view is centred on the player at zoom 11; the "bao" button
						// below returns to this view.
						mapController.setCenter(new GeoPoint((int)(Constants.clat * 1E6), (int)(Constants.clon * 1E6)));// 设置地图中心点
						mapController.setZoom(11);
						mapView.refresh();
					}
				});
			};
		}.start();	
		findViewById(R.id.bao).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mapController.setCenter(new GeoPoint((int)(Constants.clat * 1E6), (int)(Constants.clon * 1E6)));
				mapController.setZoom(11);				
			}
		});
	}
	
	/**
	 * 功能：从assets中的money.txt读取金币集合
	 * @return
	 */
	public ArrayList<Hunter> getHunter() {
		// Parses the asset as records separated by ';' with fields id, longitude, latitude,
		// description separated by ','; for example "7,116.40,39.90,Gate" gives id 7, lat 39.90,
		// lon 116.40. The static hunterMap is rebuilt with the same coins keyed by id.
		Constants.hunterMap.clear();
		ArrayList<Hunter> hunters = new ArrayList<Hunter>();//保存读取出的点
		try {
			InputStream is = getAssets().open("money.txt");
			// The whole asset is sized with available() and read in one call.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			// The asset bytes are decoded as GBK.
			String text = new String(buffer, "gbk");
			System.out.println(text);
			String[] strs = text.split(";");			
			for(int i=0;i<strs.length;i++){
				String[] huntstr = strs[i].split(",");
				if(huntstr[0]==null){
					huntstr[0]="0";
				}
				// Line breaks are stripped from the id only, which lets records start on a new
				// line after the ';'.
				huntstr[0]=huntstr[0].replace("\n", "").replace("\r", "");
				Hunter hunter = new Hunter();
				hunter.setId(huntstr[0]);//金币id
				hunter.setLat(Double.parseDouble(huntstr[2]));//纬度
				hunter.setLon(Double.parseDouble(huntstr[1]));//经度
				hunter.setAddr(huntstr[3]);//描述
				Constants.hunterMap.put(hunter.getId(), hunter);//保存进Map
				hunters.add(hunter);//保存进集合
			}		
			return hunters;
		} catch (IOException e) {
			// A read failure is rethrown unchecked, so it propagates out of onCreate.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 查询自己已锁定的金币，更新coinMap和myMoneys
	 */
	private void changeMyMoney(){
		// Expects a JSON object with "n" as a count and objects "n1" to "nN", each holding an id
		// and an optional rtime. Example: {"n":"2","n1":{"id":"A","rtime":"5"},"n2":{"id":"B"}}
		// gives coinMap {A=5, B=0} and adds A and B to myMoneys. Every shown caller runs it off
		// the UI thread.
		try {
			String json = util.getMyMoney(Constants.sign);
			if(json!=null){
				System.out.println("changemymoney json is "+json);
				JSONObject j = new JSONObject(json);
				int n = Integer.parseInt(j.getString("n"));
				// coinMap is cleared before the loop, so a parse error partway leaves it holding
				// only the entries read so far.
				coinMap.clear();
				System.out.println("n is "+n);
				for(int i=1;i<=n;i++){
					myMoneys.add(j.getJSONObject("n"+i).getString("id"));
					String id = j.getJSONObject("n"+i).getString("id");
					Long utc = 0L;
					if(j.getJSONObject("n"+i).has("rtime")){					
						utc =  (j.getJSONObject("n"+i).getString("rtime") !=null && j.getJSONObject("n"+i).has("rtime")) ? Long.parseLong(j.getJSONObject("n"+i).getString("rtime")): 0;
					}
					System.out.println("id is "+id+" value is "+utc);
					coinMap.put(id, utc);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 功能：获取最小距离
	 * @return
	 */
	public double getMinLance(){
		// Builds a list of unheld coins and returns the distance in km from the player to the
		// nearest one, also storing its coordinates in fhuntminlat/fhuntminlon. With every coin
		// held it returns Double.MAX_VALUE, which matches none of the distance ranges used by the
		// callers.
		List<Hunter> hunters = new ArrayList<Hunter>();
		for(Hunter hunter :this.hunters){
			if(!myMoneys.contains(hunter.getId())){
				hunters.add(hunter);
			}
		}
		if(hunters.isEmpty()){
			return Double.MAX_VALUE;//金币已全部领取
		}
		huntminlat = hunters.get(0).getLat();//初始化最小纬度
		huntminlon = hunters.get(0).getLon();//初始化最小经度
		double distances[] = new double[hunters.size()];
		for (int i = 0; i < hunters.size(); i++) {
			distances[i] = GetDistance(hunters.get(i).getLat(), hunters.get(i).getLon(), Constants.clat, Constants.clon);//获取人和金币的距离
		}
		double min = distances[0];
		int j = 0;
		for (int i = 0; i < distances.length; i++) {
			if(!myMoneys.contains(hunters.get(i).getId())){
				// Using <= means that among equal distances the later coin wins.
				if(distances[i] <= min) {
					min = distances[i];//获得最小距离
					j = i;
				}
			}
		}
		fhuntminlat = hunters.get(j).getLat();//第一次最小纬度
		fhuntminlon = hunters.get(j).getLon();//第一次最小经度
		return min;
	}
	
	/**
	 * 功能：获取当前距离
	 * @return
	 */
	public double getLance(double lat,double lon){
		// Distance in km from the player's stored position to the given point.
		return GetDistance(lat, lon, Constants.clat, Constants.clon);//获取人和金币的距离
	}
	
	/**
	 * 功能：找出距离最小的Hunter
	 * 
	 * @return 最小的距离
	 */
	public double getMinDistance() {
		// Same search as getMinIndex over all coins, but it also sets the index field and
		// fhuntminlat/fhuntminlon and returns the distance in km. If every coin is held, min stays
		// Double.MAX_VALUE and index becomes 0. It needs at least one coin, since it reads
		// hunters.get(0).
		huntminlat = hunters.get(0).getLat();//初始化最小纬度
		huntminlon = hunters.get(0).getLon();//初始化最小经度
		double distances[] = new double[hunters.size()];
		for (int i = 0; i < hunters.size(); i++) {
			distances[i] = GetDistance(hunters.get(i).getLat(), hunters.get(i).getLon(), Constants.clat, Constants.clon);//获取人和金币的距离
		}
		double min = Double.MAX_VALUE;
		int j = 0;
		for (int i = 1; i <= distances.length; i++) {
			if(!myMoneys.contains(hunters.get(i-1).getId())){
				if(distances[i - 1] <= min) {
					min = distances[i - 1];
					j = i - 1;
				}
			}
		}
		index = j;
		fhuntminlat = hunters.get(j).getLat();//第一次最小纬度
		fhuntminlon = hunters.get(j).getLon();//第一次最小经度
		return min;
	}
	
	/**
	 * 功能：找出距离最小的Hunter 返回的是一个序号
	 * 
	 * @return 最小的距离数组中的下标
	 */
	public int getMinIndex() {
		// Returns the position in hunters of the nearest coin not in myMoneys, the later one on
		// ties, or 0 when every coin is held; it needs a non-empty list.
		huntminlat = hunters.get(0).getLat();//初始化最小纬度
		huntminlon = hunters.get(0).getLon();//初始化最小经度
		double distances[] = new double[hunters.size()];// 距离数组
		for (int i = 0; i < hunters.size(); i++) {
			distances[i] = GetDistance(hunters.get(i).getLat(), hunters.get(i).getLon(), Constants.clat, Constants.clon);//获取人和金币的距离
		}
		double min = Double.MAX_VALUE;//初始化最小距离
		int j = 0;//用来保存最小距离数组的下标的
		System.out.println("myMoneys.toArray())"+myMoneys.toArray());
		for (int i = 0; i < distances.length; i++) {
			System.out.println("hunters.get(i).getId()"+hunters.get(i).getId());
			if(!myMoneys.contains(hunters.get(i).getId())){
				if(distances[i] <= min) {
					min = distances[i];
					j = i;
				}
			}
		}
		return j;
	}

	/**
	 * 功能：绘制弹出框样式
	 * 
	 * @param min 最小距离
	 * @param minlat 最小距离金币的纬度
	 * @param minlon 最小距离金币的经度
	 * @return OverlayItem 返回绘制好的图层
	 */
	public OverlayItem buildDistanceMarker(double min, double minlat, double minlon) {		
		
		// Renders the distance text into a bitmap and places it at the plain average of the
		// player's and the coin's coordinates. Example: player 39.90/116.40 and coin 39.92/116.44
		// give 39.91/116.42.
		View pop = getLayoutInflater().inflate(R.layout.pop_alarm, null);
		TextView distanceText = (TextView) pop.findViewById(R.id.pname);
		distanceText.setBackgroundColor(Color.WHITE);
		distanceText.setText(getDouble(min)+"米");
		Bitmap b = BMapUtil.getBitmapFromView(pop);
		BitmapDrawable bd = new BitmapDrawable(b);//创建标记图层
		GeoPoint point = new GeoPoint((int)((Constants.clat+ minlat)/2 * 1E6), (int)((Constants.clon + minlon)/2 * 1E6));
		OverlayItem item2 = new OverlayItem(point, null, null);
		item2.setMarker(bd);
		return item2;
	}

	/**
	 * 功能：根据坐标点生成折线图形
	 * 
	 * @param linePoints 折线的坐标点
	 * @return Graphic 折线图形
	 */
	public Graphic bulidLine(GeoPoint[] linePoints) {
		// Builds a 3-wide polyline through the given points in the fixed colour 155/28/18 at full
		// opacity.
		Geometry lineGeometry = new Geometry();
		lineGeometry.setPolyLine(linePoints);
		Symbol lineSymbol = new Symbol();
		Symbol.Color lineColor = lineSymbol.new Color();
		lineColor.red = 155;
		lineColor.green = 28;
		lineColor.blue = 18;
		lineColor.alpha = 255;
		lineSymbol.setLineSymbol(lineColor, 3);//线宽
		Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
		return lineGraphic;
	}

	/**
	 * 功能：将地图中心设在自己与所有金币范围的中间
	 */
	private void showFirstInEye() {
		// The bounds start with the first coin as the maximum and the player as the minimum, so
		// both the player and every coin are included; coins with latitude 0 are skipped.
		double maxLat = hunters.get(0).getLat();
		double maxLon = hunters.get(0).getLon();
		double minLat = Constants.clat;
		double minLon = Constants.clon;
		for (Hunter info : hunters) {
			if (info.getLat() != 0) {
				if (maxLat < info.getLat()) {
					maxLat = info.getLat();
				}
				if (maxLon < info.getLon()) {
					maxLon = info.getLon();
				}
				if (minLat > info.getLat()) {
					minLat = info.getLat();
				}
				if (minLon > info.getLon()) {
					minLon = info.getLon();
				}
			}
		}
		mapController.setCenter(new GeoPoint((int) (((maxLat + minLat) / 2) * 1E6), (int) (((minLon + maxLon) / 2) * 1E6)));// 设置地图中心点			
	}
	/**
	 * 调整地图显示范围
	 */
	private void showAllInEye() {
		// Frames the player and all coins: it takes the bounding box as in showFirstInEye,
		// converts its diagonal to metres, and picks a zoom from ranges scaled by screen width.
		double maxLat = hunters.get(0).getLat();
		double maxLon = hunters.get(0).getLon();
		double minLat = Constants.clat;
		double minLon = Constants.clon;
		for (Hunter info : hunters) {
			if (info.getLat() != 0) {
				if (maxLat < info.getLat()) {
					maxLat = info.getLat();
				}
				if (maxLon < info.getLon()) {
					maxLon = info.getLon();
				}
				if (minLat > info.getLat()) {
					minLat = info.getLat();
				}
				if (minLon > info.getLon()) {
					minLon = info.getLon();
				}
			}
		}
		//获取两个点显示在一个屏幕的距离
		double length =  GetDistance(maxLat, maxLon, minLat, minLon) * 1000;
		// width / 28 is integer division, so a 720-pixel screen gives 25; a 1,000 m diagonal is
		// then above 20*25=500 and at most 50*25=1250, so the zoom is 15.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		double dismapscreen = wm.getDefaultDisplay().getWidth() / 28;//按屏幕宽度换算的比例
		
		if(length<=20*dismapscreen){
			mapController.setZoom(18);
		}else if(length<=50*dismapscreen&&length>20*dismapscreen){	    		    		
    		Log.i("web", "20-50倍屏幕大小： "+20*dismapscreen+"  "+50*dismapscreen);
			mapController.setZoom(15);
    	}else if(length<=100*dismapscreen&&length>50*dismapscreen){
    		Log.i("web", "100-50倍屏幕大小： "+100*dismapscreen+"  "+50*dismapscreen);
    		mapController.setZoom(15);
    	}else if(length<=200*dismapscreen&&length>100*dismapscreen){
    		Log.i("web", "200-100倍屏幕大小： "+200*dismapscreen+"  "+100*dismapscreen);
    		mapController.setZoom(13);
    	}else if(length<=500*dismapscreen&&length>200*dismapscreen){
    		Log.i("web", "500-200倍屏幕大小： "+500*dismapscreen+"  "+200*dismapscreen);
    		mapController.setZoom(13);
    	}else if(length<=1000*dismapscreen&&length>500*dismapscreen){
    		Log.i("web", "1000-500倍屏幕大小： "+1000*dismapscreen+"  "+500*dismapscreen);
    		mapController.setZoom(11);
    	}else if(length<=2000*dismapscreen&&length>1000*dismapscreen){
    		Log.i("web", "2000-1000倍屏幕大小： "+2000*dismapscreen+"  "+1000*dismapscreen);
    		mapController.setZoom(10);
    	}else if(length<=5000*dismapscreen&&length>2000*dismapscreen){
    		Log.i("web", "5000-2000倍屏幕大小： "+5000*dismapscreen+"  "+2000*dismapscreen);
    		mapController.setZoom(9);
    	}else if(length<=10000*dismapscreen&&length>5000*dismapscreen){
    		Log.i("web", "10000-5000倍屏幕大小： "+5000*dismapscreen+"  "+10000*dismapscreen);
    		mapController.setZoom(9);
    	}else if(length<=20000*dismapscreen&&length>10000*dismapscreen){
			mapController.setZoom(8);
		}else if(length<=25000*dismapscreen&&length>20000*dismapscreen){
			mapController.setZoom(8);
		}else if(length<=50000*dismapscreen&&length>25000*dismapscreen){
			mapController.setZoom(7);
			Log.i("web", "50000-25000倍屏幕大小： "+5000*dismapscreen+"  "+2000*dismapscreen);
		}else if(length<=100000*dismapscreen&&length>50000*dismapscreen){
			mapController.setZoom(5);
		}else if(length<=200000*dismapscreen&&length>100000*dismapscreen){
			mapController.setZoom(5);
		}else if(length<=500000*dismapscreen&&length>200000*dismapscreen){
			mapController.setZoom(3);
		}else if(length<=1000000*dismapscreen&&length>500000*dismapscreen){
			// Beyond 1,000,000 times the scale no branch matches and the current zoom is kept.
			mapController.setZoom(3);
		}
		mapController.setCenter(new GeoPoint((int) (((maxLat + minLat) / 2) * 1E6), (int) (((minLon + maxLon) / 2) * 1E6)));// 设置地图中心点
	}
	
	/**
	 * 功能：显示自己和狩猎者位置在一个屏幕上
	 * @param minlat 狩猎者纬度
	 * @param minlon 狩猎者经度
	 */
	private void showTwoInEye(double minlat, double minlon) {
		// Chooses the zoom from the player-to-coin distance in metres using the same ranges as
		// showAllInEye, then centres on the midpoint of the two.
		double length = GetDistance(minlat, minlon, Constants.clat, Constants.clon) * 1000;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		double dismapscreen = wm.getDefaultDisplay().getWidth() / 28;// 按屏幕宽度换算的比例
		if(length<=20*dismapscreen){
			mapController.setZoom(18);
		}else if(length<=50*dismapscreen&&length>20*dismapscreen){	    		    		
    		Log.i("web", "20-50倍屏幕大小： "+20*dismapscreen+"  "+50*dismapscreen);
			mapController.setZoom(15);
    	}else if(length<=100*dismapscreen&&length>50*dismapscreen){
    		Log.i("web", "100-50倍屏幕大小： "+100*dismapscreen+"  "+50*dismapscreen);
    		mapController.setZoom(15);
    	}else if(length<=200*dismapscreen&&length>100*dismapscreen){
    		Log.i("web", "200-100倍屏幕大小： "+200*dismapscreen+"  "+100*dismapscreen);
    		mapController.setZoom(13);
    	}else if(length<=500*dismapscreen&&length>200*dismapscreen){
    		Log.i("web", "500-200倍屏幕大小： "+500*dismapscreen+"  "+200*dismapscreen);
    		mapController.setZoom(13);
    	}else if(length<=1000*dismapscreen&&length>500*dismapscreen){
    		Log.i("web", "1000-500倍屏幕大小： "+1000*dismapscreen+"  "+500*dismapscreen);
    		mapController.setZoom(11);
    	}else if(length<=2000*dismapscreen&&length>1000*dismapscreen){
    		Log.i("web", "2000-1000倍屏幕大小： "+2000*dismapscreen+"  "+1000*dismapscreen);
    		mapController.setZoom(10);
    	}else if(length<=5000*dismapscreen&&length>2000*dismapscreen){
    		Log.i("web", "5000-2000倍屏幕大小： "+5000*dismapscreen+"  "+2000*dismapscreen);
    		mapController.setZoom(9);
    	}else if(length<=10000*dismapscreen&&length>5000*dismapscreen){
    		Log.i("web", "10000-5000倍屏幕大小： "+5000*dismapscreen+"  "+10000*dismapscreen);
    		mapController.setZoom(9);
    	}else if(length<=20000*dismapscreen&&length>10000*dismapscreen){
			mapController.setZoom(8);
		}else if(length<=25000*dismapscreen&&length>20000*dismapscreen){
			mapController.setZoom(8);
		}else if(length<=50000*dismapscreen&&length>25000*dismapscreen){
			mapController.setZoom(7);
			Log.i("web", "50000-25000倍屏幕大小： "+5000*dismapscreen+"  "+2000*dismapscreen);
		}else if(length<=100000*dismapscreen&&length>50000*dismapscreen){
			mapController.setZoom(5);
		}else if(length<=200000*dismapscreen&&length>100000*dismapscreen){
			mapController.setZoom(5);
		}else if(length<=500000*dismapscreen&&length>200000*dismapscreen){
			mapController.setZoom(3);
		}else if(length<=1000000*dismapscreen&&length>500000*dismapscreen){
			mapController.setZoom(3);
		}					
		mapController.setCenter(new GeoPoint((int) (((Constants.clat + minlat) / 2) * 1E6), (int) (((Constants.clon + minlon) / 2) * 1E6)));// 设置地图中心点
	}
	
	/**
	 * 功能：将地图中心设在自己和狩猎者位置的中间
	 * @param minlat 狩猎者纬度
	 * @param minlon 狩猎者经度
	 */
	private void showTwoInEyeNew(double minlat, double minlon) {
		// Only recentres on the midpoint; the zoom is left as it is.
		mapController.setCenter(new GeoPoint((int) (((Constants.clat + minlat) / 2) * 1E6), (int) (((Constants.clon + minlon) / 2) * 1E6)));// 设置地图中心点
	}

	/**
	 * 返回弧度
	 * 
	 * @param d为经度或纬度
	 * @return
	 */
	private double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * Equatorial radius in km, so GetDistance returns kilometres.
	 */
	private double EARTH_RADIUS = 6378.137;
	
	/**
	 * 功能：计算两个经纬度之间的距离
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return 返回距离 单位公里
	 */
	public double GetDistance(double lat1, double lng1, double lat2, double lng2) {
		// Haversine great-circle distance on a sphere of EARTH_RADIUS.
		double radLat1 = rad(lat1);// 纬度
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);//经度
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) + Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));//计算结果
		s = s * EARTH_RADIUS;	
		// Rounds to 4 decimal places of a kilometre, i.e. 0.1 m; 1.23456 km becomes 1.2346.
		s = Math.round(s * 10000) / 10000.0;//保留4位小数
		return s;
	}
	
	
	/**
	 * 功能：将公里换算为米并去掉小数
	 * @param minlan 浮点型
	 * @return 
	 */
	public String getDouble(double minlan){
		// Converts km to whole metres with no decimals; 0.25 becomes "250".
		DecimalFormat df=new DecimalFormat("0");
		return df.format(minlan*1000);
	}
	@Override
	protected void onPause() {
		mapView.onPause();
		// Clearing flag ends the countdown loop, though only after its current 60-second sleep
		// finishes.
		flag=false;
		isThreadRunning=true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The receiver registered in onCreate is removed here; the null check covers a destroy
		// that happens before registration.
		mapView.destroy();
		super.onDestroy();
		if(localReceiver!=null){
			unregisterReceiver(localReceiver);
		}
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
	 * 功能：将一个list数组转化为String
	 * @param list
	 * @return
	 */
	private String changeList2String(List<String> list){
		// Joins ids with commas and drops the final comma; [A, B] gives "A,B" and an empty list
		// gives "".
		StringBuffer sb = new StringBuffer();
		for (String string : list) {
			sb.append(string+",");
		}
		if(sb.length()==0){
			return "";
		}
		return sb.toString().substring(0, sb.toString().length()-1);
	}
	
	/**
	 * 功能：将一个字符串拆解成String数组
	 * @param str
	 * @return
	 */
	private List<String> changeString2List(String str){
		// Reverses changeList2String for stored values; null gives a new empty list.
		if(str!=null){
			String []ars = str.split(",");
			List<String> list = new ArrayList<String>();
			for (String string : ars) {
				list.add(string);
			}
			return list;
		}else{
			return new ArrayList<String>();
		}		
	}
	
	/**
	 * 功能:保存lock
	 */
	private void saveLockInfo(){
		// commit writes synchronously on the calling thread.
		SharedPreferences sharedPreferences =getSharedPreferences("lock", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器		
		editor.putString("lockinfo", changeList2String(lockLists));
		editor.commit();
	}
	
	/**
	 * 功能：接收定位广播，更新自己的位置以及与最近金币的距离提示
	 */	
	private class LocationReceiver extends BroadcastReceiver{
		/**
		 * Runs on the main thread for each location broadcast. It converts the fix to the map's
		 * coordinates, stores it as the player position, moves the player marker, makes the
		 * nearest unheld coin the claim target, and shows feedback by distance band.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			double lat = intent.getDoubleExtra("lat", 0.0);//获取经纬度和地址
			double lon = intent.getDoubleExtra("lon", 0.0);
			intent.getStringExtra("addr");
			// Zero coordinates are ignored, and so is every broadcast before the initial drawing
			// has created lineGraphicsOverlay.
			if(lat!=0.0&&lon!=0.0&&lineGraphicsOverlay!=null){
				GeoPoint input = new GeoPoint((int)(lat*1000000), (int)(lon*1000000));
				// The broadcast carries GCJ-02 coordinates, which are converted to the map SDK's
				// coordinate system before being stored and drawn.
				GeoPoint point = CoordinateConvert.fromGcjToBaidu(input);
				Constants.clat = point.getLatitudeE6() / 1E6;
				Constants.clon = point.getLongitudeE6() / 1E6;
				userOverlay.removeAll();
				
				OverlayItem item = new OverlayItem(point, null, null);
				item.setMarker(ImageUtils.buildMarkerDrawable(HuntOrderActivity.this,R.drawable.people,
						Shared.getString(HuntOrderActivity.this, Constants.loginname+"_headerFile")));
				userOverlay.addItem(item);//添加一个自己的位置				
				
				double minlan = getMinLance();//获取自己与金币的最小距离
				int j=getMinIndex();		
				// Setting index means the claim button always acts on the coin that is currently
				// nearest.
				index=j;
				lineGraphicsOverlay.removeAll();
				distanceOverlay.removeAll();
				Log.i("web", "最小的距离：  "+minlan+"  "+hunters.get(j).getLat()+"  "+hunters.get(j).getLon());
				// Distances are in km: between 300 m and 1000 m the text and a distance label are
				// shown.
				if(minlan>0.3&&minlan<=1.0){		
					if(wei1.getVisibility()!=View.VISIBLE){
						wei1.setVisibility(View.VISIBLE);
					}				
					wei1.setText("你与金币相隔"+getDouble(minlan)+" 米，加油哦");					
					distanceOverlay.addItem(buildDistanceMarker(minlan, hunters.get(j).getLat(), hunters.get(j).getLon()));
				}else if(minlan<0.3&&minlan>0.2){
					if(wei1.getVisibility()!=View.VISIBLE){
						wei1.setVisibility(View.VISIBLE);
					}
					wei1.setText("你与金币相隔"+getDouble(minlan)+" 米，加油哦" );					
					distanceOverlay.addItem(buildDistanceMarker(minlan, hunters.get(j).getLat(), hunters.get(j).getLon()));
					hunterOverlay.removeAll();
					for(int i=0;i < hunters.size();i++){
						GeoPoint point1 = new GeoPoint((int) (hunters.get(i).getLat() * 1E6),(int) (hunters.get(i).getLon() * 1E6));
				        OverlayItem item1 = new OverlayItem(point1, null, null);
				        Drawable drawable = null;
				        if(myMoneys.contains(hunters.get(i).getId())){
				        	drawable = getResources().getDrawable(R.drawable.money_bao_dark);
				        }else if(j==i){
				        	drawable = getResources().getDrawable(R.drawable.money_bao_big);																		        	
				        }else{
				        	drawable=getResources().getDrawable(R.drawable.money_bao);
				        }															        	
						item1.setMarker(drawable);
						hunterOverlay.addItem(item1);
					}
				}else if(minlan<0.2){//点击才获取									
					if(wei1.getVisibility()!=View.VISIBLE){
						wei1.setVisibility(View.VISIBLE);
					}
					wei1.setText("你与金币相隔"+getDouble(minlan)+" 米，加油哦" );					
					//弹出一个取金币按钮
					inputContainer.setVisibility(View.VISIBLE);
				}
				mapView.refresh();
			}
		}
	}
	
	/**
	 * 功能：按下按钮显示自己与最近金币的位置和距离
	 */
	private class WaListener implements View.OnClickListener {
		/**
		 * Holds the same list object the activity passes in, so markers are drawn from the
		 * activity's coins.
		 */
		private List<Hunter> hunters = new ArrayList<Hunter>();
		
		public WaListener(List<Hunter> hunters) {
			this.hunters = hunters;
		}
		/**
		 * Recomputes the nearest unheld coin, redraws all coin markers, shows distance text by
		 * band, hides any popup, then zooms to fit the player and that coin.
		 */
		@Override
		public void onClick(View v) {
			lineGraphicsOverlay.removeAll();
			distanceOverlay.removeAll();
			// getMinLance fills fhuntminlat/fhuntminlon; getMinDistance below recomputes them and
			// also sets index for the claim button.
			double minlan = getMinLance();
			int j = getMinIndex();	
			wei1.setVisibility(View.VISIBLE);
			// This text is replaced by the band messages below whenever the distance is under 1
			// km.
			wei1.setText("你与金币相隔"+ getDouble(getMinDistance()) + " 米");	
			hunterOverlay.removeAll();
			for (int i = 0; i < hunters.size(); i++) {
				GeoPoint point = new GeoPoint((int) (hunters.get(i).getLat() * 1E6),(int) (hunters.get(i).getLon() * 1E6));							
		        OverlayItem item = new OverlayItem(point, null, null);
		        Drawable drawable = null;
		        if(myMoneys.contains(hunters.get(i).getId())){
		        	drawable = getResources().getDrawable(R.drawable.money_bao_dark);
		        }else if(j==i&&minlan<=1.0){
		        	drawable = getResources().getDrawable(R.drawable.money_bao_big);
		        }else if(lockLists.contains(hunters.get(i).getId())){
		        	drawable=getResources().getDrawable(R.drawable.money_bao_lock);
		        }else{
		        	drawable=getResources().getDrawable(R.drawable.money_bao);
		        }															        	
				item.setMarker(drawable);
				hunterOverlay.addItem(item);	
			}
			// The same km bands as in the receiver, with messages that prompt the player to keep
			// going or to collect the coin.
			if(minlan>0.3&&minlan<=1.0){
				if(wei1.getVisibility()!=View.VISIBLE){
					wei1.setVisibility(View.VISIBLE);
				}
				wei1.setText("你与金币相隔"+getDouble(minlan)+" 米，继续前进");	
			}else if(minlan<0.3&&minlan>0.2){
				if(wei1.getVisibility()!=View.VISIBLE){
					wei1.setVisibility(View.VISIBLE);
				}
				wei1.setText("你与金币相隔"+getDouble(minlan)+" 米，加油哦" );	
			}else if(minlan<0.2){
				if(wei1.getVisibility()!=View.VISIBLE){
					wei1.setVisibility(View.VISIBLE);
				}
				wei1.setText("你与金币相隔"+getDouble(minlan)+" 米，请领取" );					
				//弹出一个取金币按钮
				inputContainer.setVisibility(View.VISIBLE);
			}							
			// Hides a popup left from an earlier tap so it does not stay over the new view.
			if (pop != null) {
				pop.hidePop();
			}	
			// Uses the coordinates from getMinDistance, which ran after getMinLance in this click.
			showTwoInEye(fhuntminlat, fhuntminlon);
			mapView.refresh();
		}

	}
}
