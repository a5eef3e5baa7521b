/*
 * Shows one vehicle's recorded track on a Baidu map. onCreate makes sure the shared BMapManager
 * exists, sets up the map and starts drawThread. That thread fetches the positions with the "sign"
 * extra, parses them into the microdegree arrays lats/lons and calls initOverlay. initOverlay
 * posts the start marker, one moving car marker per step and the end marker to the main thread
 * through handler; ShowMarkers then adds every point, centres the map and builds the popup that
 * MyOverlay taps show. onDestroy sets destroyed, interrupts the thread and empties handler's
 * queue, so replies that arrive later never touch the destroyed map.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.util.BMapUtil;
import com.renrevia.webcarnet.util.CarNetTool;
import com.renrevia.webcarnet.util.LocationTools;
import com.renrevia.webcarnet.util.ManagerApplication;
import com.renrevia.webcarnet.util.URLUtill;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 演示覆盖物的用法
 */
public class OverlayDemo extends Activity {

    /**
     * Every overlay is attached to this view; onDestroy destroys it after the pending map updates
     * are dropped.
     */
    private MapView            mapView          = null;  // 地图View
    private MapController      mMapController   = null;
    /**
     * Assigned only in ShowMarkers.run, where it collects a marker for every track point; the
     * popup listener, clearOverlay and resetOverlay all work on it.
     */
    private MyOverlay mOverlay = null;
    
    
    /**
     * 组置弹出框
     */
    
    private PopupOverlay pop = null;
    private ArrayList<OverlayItem> mItems = null;
    private TextView  popupText = null;
    private View viewCache = null;
    private View popupInfo = null;
    private View popupLeft = null;
    private View popupRight = null;
    private Button    button = null;
    private MapView.LayoutParams layoutParam = null;
    /**
     * The item last tapped in any MyOverlay; the popup listener moves it or swaps its marker.
     */
    private OverlayItem   mCurItem = null;
   
    //开始静止点和结束静止点
    private MyOverlay firstOverlay;
    //mdn
    private	String mdn;
    /**
     * Sent to both server calls, getallPosition in onCreate and getLocation in initLG.
     */
    private	String sign;
    private	String flag;
    
    /**
     * Raw server reply, written by drawThread; runnableUi reads the same field.
     */
    private String  orderJsonStr;
    
    /**
     * Parallel arrays in microdegrees (degrees × 1E6, truncated to int): index i-1 holds the point
     * under key "p"+i, e.g. a latitude of 39.942057 is stored as 39942057. Each parse replaces
     * both arrays.
     */
    private int [] lats;
    private int []lons;
    /**
     * Overwritten on every loop iteration, so after a parse they hold only the last point's
     * values.
     */
    private String speed;
    private String time;
    private String localaddrname;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run
     * there and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * onDestroy interrupts it; that makes the sleep in initOverlay throw, and initOverlay then
     * returns false.
     */
    private Thread drawThread;
    /** Set by onDestroy: map changes posted by a reply that came later are dropped. */
    private boolean destroyed;
    
    /**
     * 地图移动中心点坐标
     */
    private double mLat5 = 39.942057;
    /**
     * Fixed anchor for the Button shown when the item at index 4 is tapped; it becomes
     * 39942057/116402096 in E6 form.
     */
    private double mLon5 = 116.402096;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The BMapManager lives on the application object, so it is created and initialised only
        // once, and that happens before setContentView inflates the MapView.
        ManagerApplication app = (ManagerApplication)this.getApplication();
    	if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(
					new ManagerApplication.MyGeneralListener());
		}
        setContentView(R.layout.activity_overlay);
        mapView = (MapView)findViewById(R.id.bmapView);
        mMapController = mapView.getController();
        mMapController.enableClick(true);
        // Starting zoom only; ShowMarkers later moves the centre to the last point.
        mMapController.setZoom(14);
        
   	
        
        Intent intent = getIntent();
   		// The starting Intent must carry extras, since getExtras is dereferenced straight away.
   		Bundle bundle = intent.getExtras();
   		mdn = bundle.getString("mdn");
   		sign = bundle.getString("sign");
   		flag=bundle.getString("flag");
   		
   	// 获取该车辆的位置数据
			drawThread = new Thread(){
				// Runs the network request and the parse off the main thread; everything that
				// touches a view is posted to handler.
				public void run(){
					URLUtill urlUtil = new URLUtill();
					orderJsonStr = urlUtil.getallPosition(sign);
					System.out.println("orderJsonStr:  "+orderJsonStr);
					 
					// A null reply is treated as a network failure and answered with a toast on
					// the main thread.
					if(orderJsonStr==null){

						handler.post(networkErrorToast);
					}else{
						try {
							String b = new JSONObject(orderJsonStr)
									.getString("b");
							
							System.out.println("orderJsonStr:  "+orderJsonStr);
							
							// Only "0" (any case) marks success; any other value ends the thread
							// without drawing or a message.
							if (b.equalsIgnoreCase("0")) {
								
								// The reply holds a count "pn" and keys "p1".."pn", each a JSON
								// string with lon, lat, addrname, speed and time.
								int pn = new JSONObject(orderJsonStr).getInt("pn");
								System.out.println("车辆的大小：   "+pn);
								
								lats =new int [pn];
								lons=new int[pn];
							
								
								// Maps the 1-based keys to 0-based indices. A missing key or field
								// throws JSONException, which skips the drawing.
								for(int i=1;i<=pn;i++){
								
								String pstr  =new JSONObject(orderJsonStr).getString("p"+i);
								
								double lon = new JSONObject(pstr).getDouble("lon");
								// The cast truncates: 116.4020961 × 1E6 becomes 116402096.
								lons[i-1] =(int) (lon*1E6);
								 
								double 	lat = new JSONObject(pstr).getDouble("lat");
								lats[i-1] = (int) (lat*1E6);
								
								String addrname = new JSONObject(pstr).getString("addrname");
								
								speed = new JSONObject(pstr).getString("speed");
								time = new JSONObject(pstr).getString("time");
								
								}
								
								// Called directly on this worker thread, not posted through
								// handler, so the 500 ms pauses inside do not hold up the main
								// thread; its map changes are posted to handler. Zero positions
								// draw nothing.
								if (pn > 0 && initOverlay(lats, lons)) {
									// Posted after all of initOverlay's posts, so on the main
									// thread it runs after the end marker has been added; it is
									// skipped when initOverlay was interrupted.
									handler.post(new ShowMarkers(lats[pn-1], lons[pn-1]));
								}

							}
						
							
								
						} catch (JSONException e) {
							// Parse errors are only printed; the user sees no message.
							e.printStackTrace();
						}
					}
					
				}};
			drawThread.start();
		
    }
	
	/**
	 * Same parsing as the request thread in onCreate, but drawing is handed to drawTrackUI through
	 * handler instead of being called inline.
	 */
	Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
           // 更新界面

            if(orderJsonStr==null){

                 
                // Posted even though this may already be running through handler, so the Toast
                // always ends up on the main thread.
                handler.post(networkErrorToast);

            }else{
                try {
                        String b = new JSONObject(orderJsonStr)
                                .getString("b");
                        
                        System.out.println("orderJsonStr:  "+orderJsonStr);
                        
                        if (b.equalsIgnoreCase("0")) {
                            
                            int pn = new JSONObject(orderJsonStr).getInt("pn");
                            System.out.println("车辆的大小：   "+pn);
                            
                            lats =new int [pn];
                            lons=new int[pn];
                        
                            
                            for(int i=1;i<=pn;i++){
                            
                            String pstr  =new JSONObject(orderJsonStr).getString("p"+i);
                            
                            double lon = new JSONObject(pstr).getDouble("lon");
                            lons[i-1] =(int) (lon*1E6);
                             
                            double      lat = new JSONObject(pstr).getDouble("lat");
                            lats[i-1] = (int) (lat*1E6);
                            
                            String addrname = new JSONObject(pstr).getString("addrname");
                            
                            speed = new JSONObject(pstr).getString("speed");
                            time = new JSONObject(pstr).getString("time");
                            
                            }
                            
                            if (pn > 0) {
                                // Guarded because drawTrackUI reads index 0 and lats.length-1 and
                                // needs at least one point.
                                handler.post(drawTrackUI);
                            }

                        }
                    
                        
                            
                    } catch (JSONException e) {
                        e.printStackTrace();
                   
                   }
            	
            }
        }}
        ;
        /**
         * Touches mapView directly, so it has to run on the main thread, which is why runnableUi
         * posts it; all its steps, pauses included, happen inside this single run.
         */
        Runnable  drawTrackUI=new Runnable(){

                @Override
                public void run() {
                // 更新界面

                    System.out.println("进入Over中，得到对应的");
                Drawable cdrawable =  getResources().getDrawable(R.drawable.start_point);

                   firstOverlay = new MyOverlay
                        (cdrawable, mapView);

                   mapView.getOverlays().add(firstOverlay);

                    // lats/lons 已是乘以1E6后的值
                    GeoPoint point = new GeoPoint
                        (lats[0],
                         lons[0]);
                   OverlayItem overlayitem = new OverlayItem
                        (point,"地图1", "您正在访问GPS车辆监控平台");
                   overlayitem.setMarker(getResources().getDrawable(R.drawable.start_point));

                    firstOverlay.addItem(overlayitem);
                    mapView.refresh();


                    //移动车辆

                    MyOverlay carOverlay = null   ;       
          
                  
                    
                    // Starts at 1 so each step goes from point i-1 to point i; with three points
                    // the car is placed at index 1 and then at index 2, with 500 ms before each.
                    // With one point there are no steps.
                    for(int i=1;i<lats.length;i++){
                   
                        double [] ds=new double [2];
                        double [] lo1=new double [2];
                        

                         ds[0] =  lats[i-1] ; 
                         lo1[0] = lons[i-1];
                         
                         ds[1] =  (lats[i]);

                         lo1[1] = lons[i];
                         
                           try {
                               Thread.sleep(500);
                           } catch (InterruptedException e) {
                               e.printStackTrace();
                           }
                   
                           
                          // Keeps a single car on the map by removing the previous car overlay
                          // before adding the new one.
                          if(carOverlay!=null){

                              mapView.getOverlays().remove(carOverlay) ;

                              }
                           
                           cdrawable =  getResources().getDrawable(R.drawable.car);
                            GeoPoint point3 = new GeoPoint
                              (lats[i],
                               lons[i]);
                           OverlayItem overlayitem2 = new OverlayItem
                              (point3,"地图1", "您正在访问GPS车辆监控平台");
                         overlayitem2.setMarker(getResources().getDrawable(R.drawable.car));
                           
                           
                           carOverlay = new MyOverlay(cdrawable, mapView);
                           carOverlay.addItem(overlayitem2);
                           mapView.getOverlays().add(carOverlay); 
                           
                           mapView.refresh();

                      }
                     
                     
                     
                     cdrawable =  getResources().getDrawable(R.drawable.end_point);
                      GeoPoint point2 = new GeoPoint
                        (lats[lats.length-1],
                         lons[lats.length-1]);
                     OverlayItem overlayitem1 = new OverlayItem
                        (point2,"地图1", "您正在访问GPS车辆监控平台");
                     overlayitem1.setMarker(getResources().getDrawable(R.drawable.end_point));
                     // Reassigns firstOverlay to the end marker; the start overlay stays in the
                     // map's overlay list.
                     firstOverlay = new MyOverlay(cdrawable, mapView);
                     firstOverlay.addItem(overlayitem1);
                    mapView.getOverlays().add(firstOverlay);
                    mapView.refresh();
                    
                           
                }};
                
     /**
      * Posted from worker threads so that Toast.makeText runs on the main thread.
      */
     Runnable  networkErrorToast=new Runnable(){
                @Override
                         public void run() {
                         // 更新界面
                         
                   	   	
                	   Toast.makeText(getApplicationContext(), "本机的网络不稳定，请查明再查询", Toast.LENGTH_SHORT)
                   	   .show();
                     
                    }};  
                    
          
    
    /**
     * 获取本机的GPS数据
     */
    public void initLG(){
    		// Must be called on the main thread, because the else branch shows its Toast directly
    		// rather than through handler.
    		System.out.println("进入对本机的定位");
    		LocationTools  tools = new LocationTools(this);
    		if(tools.getLocation()!=null){
    			//纬度
				final double GPSlat1 = tools.getLocation().getLatitude();
				//经度
				final	double GPSlon1 = tools.getLocation().getLongitude();
			
				new Thread(new Runnable() {
					public void run() {
						try {
							URLUtill util = new URLUtill();
							// The doubles are sent as their decimal strings, e.g. 39.942057
							// becomes "39.942057".
							String content = util.getLocation(sign, GPSlat1+"",GPSlon1+"") ;
							System.out.println("获取本机的经纬度字段：  " + content);

							if (content == null) {

								handler.post(networkErrorToast);
							} else {
								if (content != null) {
									String b = new JSONObject(content)
											.getString("b");

									// Success check here is case-sensitive, unlike the one in
									// onCreate.
									if (b.equals("0")) {

										// 查找指定的车辆的位置
										double GPSlon = new JSONObject(content)
												.getDouble("lon");
										double GPSlat = new JSONObject(content)
												.getDouble("lat");
										localaddrname = new JSONObject(content).getString("addrname");
										
										//保存位置地点
										CarNetTool.localaddrname =localaddrname;
									
										int Run_jd = (int) (GPSlon * 1E6);
										int Run_wd = (int) (GPSlat * 1E6);
								
										
									} else {

										// Toast需在主线程显示
										handler.post(new Runnable() {
											public void run() {
												Toast.makeText(getApplicationContext(),
														"当前没有位置", Toast.LENGTH_SHORT)
														.show();
											}
										});

									}

								}

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}).start();
			
			
			}else{
				
				Toast.makeText(getApplicationContext(), "本机GPS未打开或网络不稳定，请查明再查询", Toast.LENGTH_SHORT)
          	   .show();
			}   
	 }
	           
    /**
     * 按顺序显示起点、移动中的车辆和终点
     * Returns false when onDestroy interrupted the drawing.
     */
    public boolean initOverlay(int[] las, int[] los){
        // Runs on drawThread: it builds overlays there but posts every mapView change to handler,
        // and each posted runnable returns early once destroyed is set. It needs las to be
        // non-empty and the same length as los.
        System.out.println("进入Over中，得到对应的");
        Drawable cdrawable =  getResources().getDrawable(R.drawable.start_point);

        firstOverlay = new MyOverlay(cdrawable, mapView);
        // A final copy is needed because firstOverlay is reassigned to the end overlay before this
        // post may run; reading the field would add the end overlay twice instead of the start
        // one.
        final MyOverlay startOverlay = firstOverlay;

        // las/los 已是乘以1E6后的值
        GeoPoint point = new GeoPoint(las[0], los[0]);
        OverlayItem overlayitem = new OverlayItem
             (point,"地图1", "您正在访问GPS车辆监控平台");
        overlayitem.setMarker(getResources().getDrawable(R.drawable.start_point));

        firstOverlay.addItem(overlayitem);
        handler.post(new Runnable() {
            public void run() {
                if (destroyed) return;
                mapView.getOverlays().add(startOverlay);
                mapView.refresh();
            }
        });

        //移动车辆
        MyOverlay carOverlay = null;

        // One iteration per step; two points give one step, and each step's post removes the
        // previous car and adds the new one.
        for(int i=1;i<las.length;i++){

            double [] ds=new double [2];
            double [] lo1=new double [2];

            ds[0] = las[i-1];
            lo1[0] = los[i-1];

            ds[1] = las[i];
            lo1[1] = los[i];

            try {
                // Spaces the steps 500 ms apart; the posts queue up in order, so the main thread
                // applies them in the same sequence.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // onDestroy interrupts the drawing: nothing more is drawn
                return false;
            }

            // Captured before carOverlay is reassigned, so each post removes exactly the car added
            // by the post before it; for the first step it is null and nothing is removed.
            final MyOverlay lastCar = carOverlay;

            cdrawable =  getResources().getDrawable(R.drawable.car);
            GeoPoint point3 = new GeoPoint(las[i], los[i]);
            OverlayItem overlayitem2 = new OverlayItem
                 (point3,"地图1", "您正在访问GPS车辆监控平台");
            overlayitem2.setMarker(getResources().getDrawable(R.drawable.car));

            carOverlay = new MyOverlay(cdrawable, mapView);
            carOverlay.addItem(overlayitem2);
            final MyOverlay car = carOverlay;
            handler.post(new Runnable() {
                public void run() {
                    if (destroyed) return;
                    if(lastCar!=null){
                        mapView.getOverlays().remove(lastCar);
                    }
                    mapView.getOverlays().add(car);
                    mapView.refresh();
                }
            });
        }

        // The end marker is added even with one point, where it sits on the start marker.
        cdrawable =  getResources().getDrawable(R.drawable.end_point);
        GeoPoint point2 = new GeoPoint(las[las.length-1], los[las.length-1]);
        OverlayItem overlayitem1 = new OverlayItem
             (point2,"地图1", "您正在访问GPS车辆监控平台");
        overlayitem1.setMarker(getResources().getDrawable(R.drawable.end_point));
        firstOverlay = new MyOverlay(cdrawable, mapView);
        firstOverlay.addItem(overlayitem1);
        final MyOverlay endOverlay = firstOverlay;
        handler.post(new Runnable() {
            public void run() {
                if (destroyed) return;
                mapView.getOverlays().add(endOverlay);
                mapView.refresh();
            }
        });
        // True means every map change has been queued; the caller then posts ShowMarkers.
        return true;
    }
   
    /**
     * 清除所有Overlay
     * @param view
     */
    public void clearOverlay(View view){
    	// mOverlay is only assigned by ShowMarkers.run, so this requires that to have run first.
    	mOverlay.removeAll();
    	// pop is null until ShowMarkers has run.
    	if (pop != null){
    		pop.hidePop();
    	}
    	// Removes the Button that a tap on item index 4 adds to the map.
    	mapView.removeView(button);
    	mapView.refresh();
    }
    /**
     * 重新添加Overlay
     * @param view
     */
    public void resetOverlay(View view){
        // Clears the markers, the popup and the button first, then puts mItems back into the same
        // overlay.
        clearOverlay(null);
    	mOverlay.addItem(mItems);
    	mapView.refresh();
    }
    
    @Override
    protected void onPause() {
        // The MapView must receive the activity's lifecycle calls; they are forwarded here and in
        // onResume.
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
        // Set first, on the main thread, so any map update that is already queued or posted later
        // by a thread still blocked on the network returns without touching the map.
        destroyed = true;
        drawThread.interrupt();
        // Drops the queued updates, and mapView is destroyed only after that.
        handler.removeCallbacksAndMessages(null);
        mapView.destroy();
        super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map keep its own state along with the activity's saved state.
        mapView.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mapView.onRestoreInstanceState(savedInstanceState);
    }
    
    
    /**
     * Its run reads the shared lats/lons arrays, which drawThread fills before posting it.
     */
    public class ShowMarkers implements Runnable{
    	private int pointLat;
    	private int pointLon;
    	public ShowMarkers(int pointLat,int pointLon){
    		this.pointLat=pointLat;
    		this.pointLon=pointLon;
    	}
		@Override
		public void run() {
        // Posted work is dropped once onDestroy has run, since the map is destroyed by then.
        if (destroyed) return;
        //创建OverlayItem
        mOverlay = new MyOverlay(getResources().getDrawable(R.drawable.icon_marka)
        		,mapView);
        // Adds a car marker for points 0..n-2, and the last point gets the default icon_marka
        // below; three points give cars at 0 and 1 and icon_marka at 2. With one point the loop is
        // skipped.
        for(int i=1;i<=lats.length-1;i++){
                
        	 System.out.println(lats[i]+"   "+lons[i]);
             
            GeoPoint p1 = new GeoPoint(lats[i-1], lons[i-1]);
            
            OverlayItem item1 = new OverlayItem(p1,"覆盖物1","");
            item1.setMarker(getResources().getDrawable(R.drawable.car));
            mOverlay.addItem(item1);
            

        }
        
    	System.out.println("显示");
       

        
        //创建OverlayItem
        GeoPoint p5 = new GeoPoint(lats[lats.length-1], lons[lons.length-1]);
        OverlayItem item5 = new OverlayItem(p5,"覆盖物5","");
        /**
         * 设置地图中心点
         */
        mMapController.setCenter(p5);
        
        mOverlay.addItem(item5);
        
        mapView.getOverlays().add(mOverlay);
   	 mapView.refresh();
   	 
   	// Popup pieces are inflated once here; each tap turns them into bitmaps after setting the
   	// text.
   	viewCache = getLayoutInflater().inflate(R.layout.custom_text_view, null);
    popupInfo = viewCache.findViewById(R.id.popinfo);
    popupLeft = viewCache.findViewById(R.id.popleft);
    popupRight = viewCache.findViewById(R.id.popright);
    popupText =(TextView) viewCache.findViewById(R.id.textcache);
    // Created here, so the index-4 branch of onTap and clearOverlay use the button from the latest
    // run.
    button = new Button(OverlayDemo.this);
	button.setBackgroundResource(R.drawable.bregister);
   	/**
   	 *有关弹出窗口的事件设置
   	 */
   	PopupClickListener popListener = new PopupClickListener(){

	

	@Override
	public void onClickedPopup(int index) {
		// Index 0 hides the popup and moves the tapped item 5000 microdegrees (0.005°) north and
		// east, e.g. 39942057 becomes 39947057; index 2 swaps its marker for the car icon.
		if (index == 0)
	    {
	    	    //更新marker位置重新开启动画
	        pop.hidePop();
	         GeoPoint p = new GeoPoint(mCurItem.getPoint().getLatitudeE6() + 5000,mCurItem.getPoint().getLongitudeE6() + 5000);
	         mCurItem.setGeoPoint(p);
	    	    mOverlay.updateItem(mCurItem);
	    	    mapView.refresh();
	    }
	    else if (index == 2)
	    {
	    	//更新marker
	    	mCurItem.setMarker(getResources().getDrawable(R.drawable.car));
	    	mOverlay.updateItem(mCurItem);
	    	mapView.refresh();
	    }
	}
	   };
	   
	   // Created last, so taps before this point show no popup.
	   pop = new PopupOverlay(mapView, popListener);
	}
   }
    /**
     * Item overlay whose taps show the popup built in ShowMarkers or, for index 4, a Button.
     */
    public class MyOverlay extends ItemizedOverlay {

        /**
         * defaultMarker is used for items that have no marker set with setMarker.
         */
        public MyOverlay(Drawable defaultMarker, MapView mapView) {
            super(defaultMarker, mapView);
        }
        
        @Override
        public boolean onTap(int index) {
        	OverlayItem item = getItem(index);
        	// Recorded on every tap so the popup listener knows which item to change.
        	mCurItem = item;
        	// Index is the position within this overlay; the Button is placed at the fixed
        	// mLat5/mLon5 point, not at the tapped item.
        	if (index == 4){
        	    button.setText("这是一个系统控件");
        			GeoPoint pt = new GeoPoint((int)(mLat5 * 1e6), (int)(mLon5 * 1e6));
        		    layoutParam = new MapView.LayoutParams(
    						MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
    						pt, 0, -32, 81);
    			mapView.addView(button, layoutParam);
        	}else if (pop != null){
        	// The title is set before the bitmaps are taken, so the middle piece shows the tapped
        	// item's title.
        	popupText.setText(getItem(index).getTitle());
        	Bitmap[] bitMaps = {
    			BMapUtil.getBitmapFromView(popupLeft),
    			BMapUtil.getBitmapFromView(popupInfo),
    			BMapUtil.getBitmapFromView(popupRight)
        	};
        	pop.showPopup(bitMaps,item.getPoint(),32);}
        	// Returning true marks the tap on the item as handled.
        	return true;
        }
        
        @Override
        public boolean onTap(GeoPoint pt, MapView mapView){
        	// A tap elsewhere on the map hides both the popup and the Button.
        	if (pop != null){
        		pop.hidePop();
       		mapView.removeView(button);
        	}
        	// Returning false leaves the map tap unconsumed; pop stays null until a ShowMarkers has run,
        	// and until then nothing is hidden or removed.
        	return false;
        }
    }
}
