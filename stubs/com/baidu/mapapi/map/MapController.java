/*
 * Stand-in for the Baidu map SDK 2.x: moves a MapView's centre and zoom (animateTo moves at once).
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.moved();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setZoom(float zoom) {
		mapView.zoom = zoom;
		mapView.moved();
	}

	/** Whether taps on the map reach its overlays. */
	public void enableClick(boolean enable) {
		mapView.clickEnabled = enable;
	}
}
