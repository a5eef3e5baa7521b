/*
 * Shows a device screen whose panels are sized from the display, and wires up three actions:
 * driving routes, location sharing, and a button that switches the hosting group to an order
 * panel. Every size and margin is scaled from a 480 by 800 design, so widths are multiplied by
 * width/480 and heights by height/800. The sign, mdn and owner from the launching intent are
 * passed on to each screen it opens. Location sharing runs on a worker thread: it reads the stored
 * point for mdn, builds and shortens a location URL, then opens the contact screen. If shortening
 * fails, it posts an error toast to the UI thread through the handler instead.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.util.CarNetTool;
import com.renrevia.webcarnet.util.ShortUrl;

public class SheBeiActivity extends Activity {
	private Button qdt;
	private int width;
	private int height;
	private DisplayMetrics metrics;
	private String mdn;
	private String sign;
	private String owner;
	
	private TextView shebei_desc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shebei);
		
		WindowManager wm= (WindowManager)getSystemService(Context.WINDOW_SERVICE);    
		// Raw display size in pixels; every layout value below is derived from these two numbers.
		width=wm.getDefaultDisplay().getWidth();    
		height=wm.getDefaultDisplay().getHeight();
		metrics= new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		// getExtras is used directly, so the screen expects to be launched with extras carrying
		// mdn, sign and owner.
		mdn=bundle.getString("mdn");
		sign=bundle.getString("sign");
		owner=bundle.getString("owner");
		
		RelativeLayout login_title=(RelativeLayout)findViewById(R.id.login_title1);
		android.widget.RelativeLayout.LayoutParams rp0=new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rp0.width=width;
		// Integer scaling from the 480-unit design width: on a 720-pixel-wide screen, 720*25/480
		// is 37.5, which truncates to 37.
		rp0.leftMargin=width*25/480;
		// Heights scale the same way from 800 units: on a 1280-pixel-high screen, 1280*12/800
		// gives 19.
		rp0.topMargin=height*12/800;
		login_title.setLayoutParams(rp0);
		
		shebei_desc=(TextView)findViewById(R.id.shebei_desc);
		shebei_desc.setText("当前默认选中设备为【阳光宝盒】");
		
		RelativeLayout position=(RelativeLayout)findViewById(R.id.position);
		android.widget.RelativeLayout.LayoutParams rp1=new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// The panel takes 446 of the 480 design units, with 17 on each side: 17+446+17 = 480.
		rp1.width=width*446/480;
		rp1.height=height*225/800;
		rp1.topMargin=height*60/800;
		rp1.leftMargin=width*17/480;
		rp1.rightMargin=width*17/480;
		position.setLayoutParams(rp1);
		
		TextView positiondec=(TextView)findViewById(R.id.positiondec);
		android.widget.RelativeLayout.LayoutParams rpa=new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rpa.topMargin=height*10/800;
		rpa.leftMargin=width*26/480;
		positiondec.setLayoutParams(rpa);
		positiondec.setText("位置描述");
		
		TextView desc=(TextView)findViewById(R.id.desc);
		android.widget.RelativeLayout.LayoutParams rp5=new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rp5.topMargin=height*12/800;
		rp5.leftMargin=width*150/480;
		desc.setLayoutParams(rp5);
		desc.setText("示例市示例区示例路1号");
		
		RelativeLayout position21=(RelativeLayout)findViewById(R.id.position21);	
		android.widget.RelativeLayout.LayoutParams rp21=new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rp21.width=width*448/480;
		rp21.topMargin=height*58/800;
		position21.setLayoutParams(rp21);
		BitmapFactory.decodeResource(getResources(), R.drawable.wordk);
		
		RelativeLayout position1=(RelativeLayout)findViewById(R.id.position1);
		TextView positiondec1=(TextView)findViewById(R.id.positiondec1);
		android.widget.RelativeLayout.LayoutParams rpf1=new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rpf1.topMargin=height*10/800;
		rpf1.leftMargin=width*26/480;
		positiondec1.setLayoutParams(rpf1);
		positiondec1.setText("行驶路线");
		position1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SheBeiActivity.this,DriverLineListActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("sign", sign);
				bundle.putString("mdn", mdn);
				bundle.putString("owner", owner);
				// A Car whose vnum is mdn is bundled alongside the plain strings for the route
				// list.
				Car car = new Car();
				car.setVnum(mdn);
				bundle.putParcelable("car", car);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		RelativeLayout position22=(RelativeLayout)findViewById(R.id.position22);	
		android.widget.RelativeLayout.LayoutParams rp22=new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rp22.width=width*448/480;
		rp22.topMargin=height*116/800;
		position22.setLayoutParams(rp22);
				
		TextView positiondec2=(TextView)findViewById(R.id.positiondec2);
		android.widget.RelativeLayout.LayoutParams rper=new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rper.topMargin=height*10/800;
		rper.leftMargin=width*26/480;
		positiondec2.setLayoutParams(rper);
		positiondec2.setText("地图位置");
		
		RelativeLayout position3=(RelativeLayout)findViewById(R.id.position3);
		TextView positiondec3=(TextView)findViewById(R.id.positiondec3);
		android.widget.RelativeLayout.LayoutParams rp7=new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rp7.topMargin=height*10/800;
		rp7.leftMargin=width*26/480;
		positiondec3.setLayoutParams(rp7);
		positiondec3.setText("位置分享");
		position3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // The database read and the URL shortening run off the UI thread; results come
				 // back either by starting an activity or by posting to handler.
				 new Thread(new Runnable()  
				 {   
				 @Override   
				 public void run() {
					// The stored point for this device is expected to exist, because its lat and
					// lon are read straight away.
					PointInfo pointInfo = DbHandler.getInstance(SheBeiActivity.this).getPointInfo(mdn);
					// The coordinates are also stored as strings in static CarNetTool fields, so
					// sla and slo hold the last shared position for any code that reads them.
					CarNetTool.sla = String.valueOf(pointInfo.getLat());
					CarNetTool.slo = String.valueOf(pointInfo.getLon());
								
					// The coordinates go into the q parameter as "lat,lon"; for example, a point
					// at 30.5 and 114.2 gives q=30.5,114.2.
					String url="http://www.carnet.example/ddc/loc?" +
								"q="+CarNetTool.sla+","+CarNetTool.slo;
							
				String surl=ShortUrl.getShortUrl(url);
						// A null short URL is treated as a network failure.
						if(surl != null){  
							Intent intent=new Intent();
							intent.putExtra("surl", surl);
							intent.putExtra("lat", pointInfo.getLat());
							intent.putExtra("lon", pointInfo.getLon());
							intent.putExtra("sign", sign);
							intent.putExtra("owner", owner);
							intent.setClass(SheBeiActivity.this, ContactActivity.class);
							startActivity(intent);
					}else{  
						// Toasts need the UI thread, so the worker posts the error through handler
						// instead of showing it directly.
						handler.post(showNetworkErrorToast);   
						}
				 }   
				 }).start();
					
			}
		});
		
		RelativeLayout positiont=(RelativeLayout)findViewById(R.id.positiont);
		android.widget.RelativeLayout.LayoutParams rpt=new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rpt.width=width*446/480;
		rpt.height=height*290/800;
		rpt.topMargin=height*263/800;
		rpt.leftMargin=width*17/480;
		rpt.rightMargin=width*17/480;
		positiont.setLayoutParams(rpt);
		
		qdt=(Button)findViewById(R.id.qdt);
		qdt.setOnClickListener(new QDTListener());
		
		}
	
	/**
	 * Starts the order panel inside the local activity manager of the shared
	 * CarGroupActivity.group, passing sign, mdn and the "end" flag, and makes its window the
	 * group's content.
	 */
	private class QDTListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(SheBeiActivity.this, OrderPanellActivity1.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle = new Bundle();
			bundle.putString("sign", sign);
			bundle.putString("mdn", mdn);
			bundle.putString("flag","end");
			intent.putExtras(bundle);
			// 窗口跳转
			Window w = CarGroupActivity.group.getLocalActivityManager()
					.startActivity("OrderPanellActivity1", intent);
			// The group shows the started activity's decor view directly, so the order panel
			// replaces the current view within the same group.
			View view1 = w.getDecorView();
			CarGroupActivity.group.setContentView(view1);
		}
	}

	/**
	 * Created while the activity is being constructed on the main thread, so runnables posted to
	 * it run on the UI thread.
	 */
	private Handler handler = new Handler() ;
    
	/**
	 * Posted from the sharing worker, so it runs on the UI thread; it uses the application context
	 * to show the toast.
	 */
	Runnable showNetworkErrorToast = new Runnable(){  					
    @Override   
    public void run() {   	
    	
	Toast.makeText(getApplicationContext(), "网络异常，请检测", Toast.LENGTH_SHORT).show(); 
		}};  
}
