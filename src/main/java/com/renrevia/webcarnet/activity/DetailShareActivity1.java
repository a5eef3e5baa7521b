/*
 * Shows a shared location that arrives by broadcast rather than from the starting intent. onCreate
 * only sets up the map and text views, then registers ShareReceiver for the share action,
 * accepting broadcasts only from senders that hold the share permission. Each broadcast carries a
 * Message under "msg"; the receiver fills the text views and calls init to place a marker and
 * centre the map on it. Both the on-screen back button and the hardware back key rebuild the login
 * extras from Constants, open the main screen chosen by owner, and finish this activity.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.demo.MainDemoActivity;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.Message;
import com.renrevia.webcarnet.util.ManagerApplication;

public class DetailShareActivity1 extends Activity{
	private MapView mapView;
	private MapController mapController;
	private Message message;
	private TextView name,time,content;
	private String loginname,sign;
	
	private ShareReceiver shareReceiver;
	
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailshare1);
		ManagerApplication app = (ManagerApplication) getApplication();
		// The map manager is kept on the application object, so it is created and initialised only
		// once.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new ManagerApplication.MyGeneralListener());
		}
		
		mapView = (MapView) findViewById(R.id.map);
		
        
		// Repeats the onKeyDown navigation, so the on-screen button and the hardware back key lead
		// to the same screen with the same extras.
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				intent.putExtra("jsonStr", Constants.jsonStr);
				intent.putExtra("mdn", Constants.startmdn);
				intent.putExtra("sign", Constants.sign);
				intent.putExtra("pwd", Constants.pwd);
				intent.putExtra("loginname", Constants.loginname);
				intent.putExtra("flag", "login");
				intent.putExtra("owner", Constants.owner);
				Log.i("web", "获得的："+Constants.owner);
				// Only an owner exactly equal to "pub" goes to MainDemoActivity. Every other value
				// goes to MainTabActivity.
				if(Constants.owner.equals("pub")){
					intent.setClass(DetailShareActivity1.this, MainDemoActivity.class);
				}else{
					intent.setClass(DetailShareActivity1.this, MainTabActivity.class);
				}				
				startActivity(intent);
				finish();
			}
		});
		
		mapView.getOverlays().clear();
		mapController = mapView.getController();
		mapController.setZoom(14);
		
		name=(TextView)findViewById(R.txt.name);
		time=(TextView)findViewById(R.txt.time);
		content=(TextView)findViewById(R.txt.content);
		
		shareReceiver=new ShareReceiver();
		// The receiver is registered in onCreate, so shares are taken for the activity's whole
		// lifetime until onDestroy. The permission argument limits delivery to broadcasts from
		// senders that hold it.
		registerReceiver(shareReceiver, new IntentFilter("com.renrevia.webcarnet.device.share"), "com.renrevia.webcarnet.permission.SHARE", null);
	}
	
	/**
	 * Runs once per broadcast. Each call adds a further overlay, so markers from earlier shares
	 * stay on the map while the centre moves to the newest point.
	 */
	public void init(int la,int lo) {
		Drawable cdrawable = getResources().getDrawable(R.drawable.shou);
		PositionOverlay pfirstOverlay = new PositionOverlay(cdrawable, mapView);
		GeoPoint point = new GeoPoint(la, lo);
		OverlayItem overlayitem = new OverlayItem(point, "地图", "您正在访问GPS车辆监控平台");
		overlayitem.setMarker(getResources().getDrawable(R.drawable.shou));
		pfirstOverlay.addItem(overlayitem);
		mapView.getOverlays().add(pfirstOverlay);
		mapController.setCenter(point);
		mapView.refresh();
	}
	@Override
	protected void onPause() {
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
		mapView.destroy();
		// Pairs with the registration in onCreate.
		if(shareReceiver!=null){
			unregisterReceiver(shareReceiver);
		}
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

	private class PositionOverlay extends ItemizedOverlay {
		public PositionOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		public boolean onTap(int index) {
			return true;
		}

		public boolean onTap(GeoPoint pt, MapView mMapView) {
			return false;
		}

	}
	
	// 接收分享广播，显示分享内容并在地图上标出位置
	private class ShareReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle=intent.getExtras();
			// The received message replaces the field. Its lat and lon are scaled by 1E6 to
			// integer micro-degrees for GeoPoint; for example, 121.47 becomes 121470000.
			message=bundle.getParcelable("msg");
			name.setText(message.getFriend());
			time.setText(message.getTime());
			content.setText(message.getAddrname());
			init((int) (message.getLat() * 1E6),(int) (message.getLon()* 1E6));
		}
	}

	/**
	 * The back key reopens the main screen with the stored login data instead of returning to the
	 * previous activity. The method returns false for every key, including back.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Intent intent=new Intent();
			intent.putExtra("jsonStr", Constants.jsonStr);
			intent.putExtra("mdn", Constants.startmdn);
			intent.putExtra("sign", Constants.sign);
			intent.putExtra("pwd", Constants.pwd);
			intent.putExtra("loginname", Constants.loginname);
			intent.putExtra("flag", "login");
			intent.putExtra("owner", Constants.owner);
			if(Constants.owner.equals("pub")){
				intent.setClass(this, MainDemoActivity.class);
			}else{
				intent.setClass(this, MainTabActivity.class);
			}				
			startActivity(intent);
			finish();
		}
		return false;
	}
	

}
