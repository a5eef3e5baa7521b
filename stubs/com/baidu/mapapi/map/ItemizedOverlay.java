/*
 * Stand-in for the Baidu map SDK 2.x: a layer of markers. Each item's marker (or the default one)
 * is drawn with its bottom centre on the item's point. A tap on a marker reaches onTap(index) of the
 * topmost item under it; a tap on no marker reaches onTap(GeoPoint, MapView).
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private static final int MARKER_SIZE = 32;

	private Drawable defaultMarker;
	private MapView mapView;
	private List<Item> items = new CopyOnWriteArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public void addItem(List<Item> items) {
		this.items.addAll(items);
	}

	public boolean removeItem(Item item) {
		return items.remove(item);
	}

	/**
	 * This stub only reports whether the item is held and changes nothing; the SDK's updateItem
	 * refreshes that item on the map.
	 */
	public boolean updateItem(Item item) {
		return items.contains(item);
	}

	public boolean removeAll() {
		items.clear();
		return true;
	}

	public Item getItem(int index) {
		return items.get(index);
	}

	protected boolean onTap(int index) {
		return false;
	}

	public boolean onTap(GeoPoint pt, MapView mapView) {
		return false;
	}

	private Rect bounds(Item item) {
		Drawable marker = item.marker != null ? item.marker : defaultMarker;
		int w = marker != null && marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : MARKER_SIZE;
		int h = marker != null && marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : MARKER_SIZE;
		Point p = mapView.getProjection().toPixels(item.getPoint(), null);
		return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		for (Item item : items) {
			Drawable marker = item.marker != null ? item.marker : defaultMarker;
			if (marker != null) {
				marker.setBounds(bounds(item));
				marker.draw(canvas);
			}
		}
	}

	@Override
	boolean tap(GeoPoint pt, int x, int y, MapView mapView) {
		List<Item> all = new ArrayList<Item>(items);
		for (int i = all.size() - 1; i >= 0; i--) {
			Rect r = bounds(all.get(i));
			if (x >= r.left && x <= r.right && y >= r.top && y <= r.bottom) {
				return onTap(i);
			}
		}
		return onTap(pt, mapView);
	}
}
