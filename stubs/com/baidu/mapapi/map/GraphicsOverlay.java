/*
 * Stand-in for the Baidu map SDK 2.x: a layer of graphics, lines drawn with their line symbol and
 * points as filled circles of their size.
 */
package com.baidu.mapapi.map;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

public class GraphicsOverlay extends Overlay {

	private List<Graphic> graphics = new CopyOnWriteArrayList<Graphic>();

	public GraphicsOverlay(MapView mapView) {
	}

	/** Returns an id for the graphic: its place in this layer. */
	public long setData(Graphic graphic) {
		graphics.add(graphic);
		return graphics.size() - 1;
	}

	public void removeAll() {
		graphics.clear();
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (Graphic graphic : graphics) {
			Geometry geometry = graphic.geometry;
			if (geometry.points == null || geometry.points.length == 0) {
				continue;
			}
			if (geometry.line) {
				if (graphic.symbol.lineColor == null) {
					continue;
				}
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(graphic.symbol.lineColor.argb());
				paint.setStrokeWidth(graphic.symbol.lineWidth);
				Point last = null;
				for (int i = 0; i < geometry.points.length; i++) {
					Point p = mapView.getProjection().toPixels(geometry.points[i], null);
					if (last != null) {
						canvas.drawLine(last.x, last.y, p.x, p.y, paint);
					}
					last = p;
				}
			} else if (graphic.symbol.pointColor != null) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(graphic.symbol.pointColor.argb());
				Point p = mapView.getProjection().toPixels(geometry.points[0], null);
				canvas.drawCircle(p.x, p.y, geometry.pointSize / 2f, paint);
			}
		}
	}
}
