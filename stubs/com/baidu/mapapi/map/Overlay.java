/*
 * Stand-in for the Baidu map SDK 2.x: a layer drawn on a MapView, in the order of getOverlays().
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public abstract class Overlay {

	void draw(Canvas canvas, MapView mapView) {
	}

	/** A tap at view pixel (x, y), map point pt; true when this layer consumed it. */
	boolean tap(GeoPoint pt, int x, int y, MapView mapView) {
		return false;
	}
}
