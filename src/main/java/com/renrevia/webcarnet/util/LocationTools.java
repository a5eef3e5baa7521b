/*
 * Picks the freshest cached fix. getLocation asks every enabled provider for its last known
 * location and keeps the one with the greatest timestamp. It returns null when no provider has
 * one.
 */
package com.renrevia.webcarnet.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 本机的位置：各定位方式中最新的一次定位，没有时为 null
 */
public class LocationTools {
	private LocationManager locationManager;

	public LocationTools(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLocation() {
		Location location = null;
		for (String provider : locationManager.getProviders(true)) {
			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null && (location == null || l.getTime() > location.getTime())) {
				location = l;
			}
		}
		return location;
	}
}
