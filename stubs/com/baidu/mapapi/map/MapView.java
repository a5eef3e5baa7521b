/*
 * Stand-in for the Baidu map SDK 2.x: a map view without map tiles. It keeps its overlays, centre,
 * zoom and satellite and traffic flags; paints a plain background, then each overlay in list order
 * and any shown popups. Points become pixels by a Web-Mercator scale of 256 * 2^zoom pixels around
 * the world, the centre at the middle of the view. A tap (touch down and up in place) goes to a
 * shown popup under it, else to the overlays from the top down until one consumes it, else to the
 * view's click listener. Children added with MapView.LayoutParams sit at their point, placed by
 * their alignment (a Gravity value, 81 = bottom centre) and moved by (x, y) pixels.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

public class MapView extends ViewGroup {

	GeoPoint center = new GeoPoint(0, 0);
	float zoom = 12;
	boolean clickEnabled = true;
	List<PopupOverlay> popups = new CopyOnWriteArrayList<PopupOverlay>();
	private boolean satellite;
	private boolean traffic;
	private List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private MapController controller = new MapController(this);
	private float downX;
	private float downY;

	private Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			double scale = scale();
			Point p = out != null ? out : new Point();
			p.x = (int) Math.round((worldX(in) - worldX(center)) * scale) + getWidth() / 2;
			p.y = (int) Math.round((worldY(in) - worldY(center)) * scale) + getHeight() / 2;
			return p;
		}
	};

	private Runnable relayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/** Pixels around the world at the current zoom. */
	private double scale() {
		return 256 * Math.pow(2, zoom);
	}

	/** Web-Mercator x and y of a point, each 0..1 over the world. */
	private static double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double worldY(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
	}

	private GeoPoint fromPixels(int x, int y) {
		double scale = scale();
		double wx = worldX(center) + (x - getWidth() / 2) / scale;
		double wy = worldY(center) + (y - getHeight() / 2) / scale;
		double lon = wx * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
		return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
	}

	/** After the centre or zoom changed; may come from any thread. */
	void moved() {
		post(relayout);
		postInvalidate();
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void refresh() {
		moved();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
		postInvalidate();
	}

	public void setTraffic(boolean traffic) {
		this.traffic = traffic;
		postInvalidate();
	}

	/** The stand-in draws no zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * Does nothing in this stub; the SDK's MapView pauses its map rendering here, and onResume
	 * resumes it.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		overlays.clear();
		popups.clear();
	}

	public void onSaveInstanceState(Bundle state) {
		state.putInt("map_lat", center.getLatitudeE6());
		state.putInt("map_lon", center.getLongitudeE6());
		state.putFloat("map_zoom", zoom);
		state.putBoolean("map_satellite", satellite);
		state.putBoolean("map_traffic", traffic);
	}

	public void onRestoreInstanceState(Bundle state) {
		center = new GeoPoint(state.getInt("map_lat", center.getLatitudeE6()),
				state.getInt("map_lon", center.getLongitudeE6()));
		zoom = state.getFloat("map_zoom", zoom);
		satellite = state.getBoolean("map_satellite", satellite);
		traffic = state.getBoolean("map_traffic", traffic);
		moved();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xFF4E5B45 : 0xFFEDEAE2);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this);
		}
		for (PopupOverlay popup : popups) {
			popup.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				tap((int) event.getX(), (int) event.getY());
			}
		}
		return true;
	}

	private void tap(int x, int y) {
		if (clickEnabled) {
			for (PopupOverlay popup : popups) {
				if (popup.tap(x, y)) {
					return;
				}
			}
			GeoPoint pt = fromPixels(x, y);
			List<Overlay> layers = new ArrayList<Overlay>(overlays);
			for (int i = layers.size() - 1; i >= 0; i--) {
				if (layers.get(i).tap(pt, x, y, this)) {
					return;
				}
			}
		}
		performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = 0;
			int top = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				Point p = projection.toPixels(lp.point, null);
				int horizontal = lp.align & Gravity.HORIZONTAL_GRAVITY_MASK;
				int vertical = lp.align & Gravity.VERTICAL_GRAVITY_MASK;
				left = p.x + lp.x - (horizontal == Gravity.CENTER_HORIZONTAL ? w / 2 : horizontal == Gravity.RIGHT ? w : 0);
				top = p.y + lp.y - (vertical == Gravity.CENTER_VERTICAL ? h / 2 : vertical == Gravity.BOTTOM ? h : 0);
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		GeoPoint point;
		int x;
		int y;
		int align;

		public LayoutParams(int width, int height, GeoPoint point, int align) {
			this(width, height, point, 0, 0, align);
		}

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int align) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.align = align;
		}
	}
}
