/*
 * Stand-in for the Baidu map SDK 2.x: turns a point on the map into view pixels.
 */
package com.baidu.platform.comapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public interface Projection {

	/** Fills out (or a new Point when out is null) and returns it. */
	Point toPixels(GeoPoint in, Point out);
}
