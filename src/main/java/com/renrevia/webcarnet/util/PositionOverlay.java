/*
 * Baidu map item overlay: a tap on the map itself is not consumed (false), while a tap on an item
 * is reported as handled and the fetched item is discarded.
 */
package com.renrevia.webcarnet.util;

import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PositionOverlay extends ItemizedOverlay{

	public PositionOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
	}
	
	@Override
	public boolean onTap(GeoPoint geo,MapView mapView){
		return false;
	}
	
	@Override
	public boolean onTap(int index){
		getItem(index);
		return true;
	}
}
