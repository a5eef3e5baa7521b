/*
 * Stand-in for the Baidu map SDK 2.x: the shape of a Graphic, a polyline or a point of a pixel size.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Geometry {

	GeoPoint[] points;
	int pointSize;
	boolean line;

	public void setPolyLine(GeoPoint[] points) {
		this.points = points;
		this.line = true;
	}

	public void setPoint(GeoPoint point, int pointSize) {
		this.points = new GeoPoint[] { point };
		this.pointSize = pointSize;
		this.line = false;
	}
}
