/*
 * Stand-in for the Baidu map SDK 2.x: a bubble of bitmaps side by side, its bottom centre yOffset
 * pixels above a point. A view is shown as a bitmap of itself. A tap on bitmap i reaches the
 * listener's onClickedPopup(i). It stays on its MapView until hidden, whatever the overlays list holds.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay {

	private MapView mapView;
	private PopupClickListener listener;
	private Bitmap[] bitmaps;
	private GeoPoint point;
	private int yOffset;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		this.mapView = mapView;
		this.listener = listener;
		mapView.popups.add(this);
	}

	public void showPopup(Bitmap[] bitmaps, GeoPoint point, int yOffset) {
		this.point = point;
		this.yOffset = yOffset;
		this.bitmaps = bitmaps;
		mapView.postInvalidate();
	}

	public void showPopup(View view, GeoPoint point, int yOffset) {
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()),
				Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		showPopup(new Bitmap[] { bitmap }, point, yOffset);
	}

	public void hidePop() {
		bitmaps = null;
		mapView.postInvalidate();
	}

	private Rect[] bounds(Bitmap[] shown) {
		int width = 0;
		for (Bitmap b : shown) {
			width += b.getWidth();
		}
		Point p = mapView.getProjection().toPixels(point, null);
		int left = p.x - width / 2;
		int bottom = p.y - yOffset;
		Rect[] rects = new Rect[shown.length];
		for (int i = 0; i < shown.length; i++) {
			rects[i] = new Rect(left, bottom - shown[i].getHeight(), left + shown[i].getWidth(), bottom);
			left += shown[i].getWidth();
		}
		return rects;
	}

	void draw(Canvas canvas) {
		Bitmap[] shown = bitmaps;
		if (shown == null) {
			return;
		}
		Rect[] rects = bounds(shown);
		for (int i = 0; i < shown.length; i++) {
			canvas.drawBitmap(shown[i], rects[i].left, rects[i].top, null);
		}
	}

	boolean tap(int x, int y) {
		Bitmap[] shown = bitmaps;
		if (shown == null) {
			return false;
		}
		Rect[] rects = bounds(shown);
		for (int i = 0; i < shown.length; i++) {
			if (rects[i].contains(x, y)) {
				listener.onClickedPopup(i);
				return true;
			}
		}
		return false;
	}
}
