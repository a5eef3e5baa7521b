/*
 * Shows one saved favourite: its name, content and saved time as text, plus a marker at its
 * coordinates on a Baidu map. onCreate creates the shared BMapManager if it does not exist yet,
 * fills the text views from the Favorite parcelable in the intent, then sets the zoom and draws
 * the marker through init. The back button finishes the activity, and the lifecycle callbacks
 * forward to the MapView.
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
import com.renrevia.webcarnet.entity.Favorite;
import com.renrevia.webcarnet.util.ManagerApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DetailFavoriteActivity extends Activity{
	private Favorite fav;
	private MapController mapController;
	private MapView mapView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ManagerApplication app = (ManagerApplication)this.getApplication();
		// The map manager is stored on the application, so only the first map screen creates and
		// initialises it.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new ManagerApplication.MyGeneralListener());
		}
		
		setContentView(R.layout.activity_detailfavorite);
		Intent it = getIntent();
		// The "fav" parcelable must be in the extras; every view below reads from it.
		fav = it.getExtras().getParcelable("fav");
		TextView name = (TextView)findViewById(R.txt.name);
		name.setText(fav.getName());
		TextView content = (TextView)findViewById(R.txt.content);
		content.setText(fav.getContent());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TextView time = (TextView)findViewById(R.txt.time);
		// The time is treated as epoch milliseconds and shown as year-month-day
		// hours:minutes:seconds in the device's default time zone.
		time.setText(sdf.format(new Date(fav.getTime())));
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mapView = (MapView)findViewById(R.id.map);
		mapView.getOverlays().clear();
		mapController = mapView.getController();
		// Zoom is set before init so the map is already at street level when init centres it on
		// the marker.
		mapController.setZoom(14);
		// Coordinates go from degrees to the integer microdegrees GeoPoint expects, e.g. 116.404
		// becomes 116404000, with the cast truncating toward zero.
		init((int)(fav.getLat()*1E6), (int)(fav.getLon()*1E6));
	}
	/**
	 * Replaces all overlays with one overlay holding a single marker at the given microdegree
	 * point, centres the map there and calls refresh() so the new overlay is drawn.
	 */
	public void init(int latitude, int longitude){

		mapView.getOverlays().clear();
		Drawable cdrawable = getResources().getDrawable(R.drawable.shou);
		PositionOverlay pfirstOverlay = new PositionOverlay(cdrawable, mapView);
		GeoPoint point = new GeoPoint(latitude, longitude);

		OverlayItem overlayitem = null;
		overlayitem  = new OverlayItem(point, "地图", "您正在访问GPS车辆监控平台");
		overlayitem.setMarker(getResources().getDrawable(R.drawable.shou)); //为overlayitem设置图标。
		pfirstOverlay.addItem(overlayitem);

		mapView.getOverlays().add(pfirstOverlay);
		mapController.setCenter(point);

		mapView.refresh(); //刷新地图
	}

	//图标的覆盖物
	private class PositionOverlay extends ItemizedOverlay{
		public PositionOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {

			return false;
		}
		/**
		 * Taps on a marker are reported as handled, while taps on empty map (the GeoPoint
		 * overload) return false and pass through.
		 */
		@Override
		public boolean onTap(int index){
			if(index!=0){
				Intent it2= new Intent ("com.renrevia.webcarnet.container.showOverlayContainer");
			}
			return true;
		}

	}
	/**
	 * The MapView follows the activity's lifecycle: it is paused, resumed, destroyed and has its
	 * state saved or restored together with the activity.
	 */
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
}
