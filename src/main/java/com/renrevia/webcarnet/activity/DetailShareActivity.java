/*
 * Shows one shared location from the Message passed as extra "msg". The message supplies the
 * friend name, time and address text. Its latitude and longitude become a single marker at the
 * centre of a Baidu map zoomed to level 14. The application's BMapManager is created and
 * initialised first if it is absent. The remaining lifecycle methods forward to the MapView.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.entity.Message;
import com.renrevia.webcarnet.util.ManagerApplication;

public class DetailShareActivity extends Activity{
	private MapView mapView;
	private MapController mapController;
	private Message message;
	private TextView name,time,content;
	private String loginname,sign;
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailshare);
		ManagerApplication app = (ManagerApplication) getApplication();
		// The map manager is held on the application object, so it is created only when no earlier
		// screen has set it.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new ManagerApplication.MyGeneralListener());
		}
		mapView = (MapView) findViewById(R.id.map);
		Intent intent=this.getIntent();
        Bundle bundle=intent.getExtras();
        message=bundle.getParcelable("msg");
        loginname=bundle.getString("loginname");
        sign=bundle.getString("sign");
        
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mapView.getOverlays().clear();
		mapController = mapView.getController();
		mapController.setZoom(14);
		
		// Coordinates become integer micro-degrees for GeoPoint; for example, latitude 39.915
		// becomes 39915000, and the cast drops any fraction beyond six decimals. mapController
		// must already be assigned here, because init uses it.
		init((int) (message.getLat() * 1E6),(int) (message.getLon()* 1E6));
	
		
		name=(TextView)findViewById(R.txt.name);
		time=(TextView)findViewById(R.txt.time);
		content=(TextView)findViewById(R.txt.content);
		name.setText(message.getFriend());
		time.setText(message.getTime());
		content.setText(message.getAddrname());
		
	}
	
	/**
	 * Adds one overlay holding a single marker at the point, centres the map there and redraws.
	 * Existing overlays are not removed.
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

		/**
		 * Returning true consumes a tap on the marker. Taps elsewhere on the map return false and
		 * pass through to the map.
		 */
		public boolean onTap(int index) {
			return true;
		}

		public boolean onTap(GeoPoint pt, MapView mMapView) {
			return false;
		}

	}
}
