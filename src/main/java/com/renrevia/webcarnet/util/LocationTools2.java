/*
 * Runs as a thread that keeps the enabled providers active and, every five seconds, broadcasts the
 * current position. Each round reads the newest cached fix through LocationTools, converts it from
 * WGS-84 to GCJ-02 with wgsToGcj and looks up an address through Geocoder. The listener registered
 * in run does nothing itself; registering it only keeps providers producing fixes that
 * getLastKnownLocation can return. When the loop exits, the finally block removes that listener.
 */
package com.renrevia.webcarnet.util;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * 定位线程：每隔一段时间广播本机位置
 * "com.renrevia.webcarnet.location.queryUserLocation"，lat、lon 为国测局坐标（GCJ-02），addr 为地址
 */
public class LocationTools2 extends Thread {
	/**
	 * This value is both the update interval requested from providers and the sleep between
	 * broadcasts, in milliseconds.
	 */
	private static final long TIME = 5 * 1000;
	private Context context;
	private LocationManager locationManager;
	private LocationTools tools;

	private LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public LocationTools2(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		tools = new LocationTools(context);
	}

	@Override
	public void run() {
		// 打开定位，最新的位置由 getLastKnownLocation 取得
		for (String provider : locationManager.getProviders(true)) {
			// Updates go to the main looper because this thread never prepares a looper of its
			// own. A minimum distance of 0 means updates are not filtered by movement.
			locationManager.requestLocationUpdates(provider, TIME, 0, listener, Looper.getMainLooper());
		}
		try {
			while (!isInterrupted()) {
				Location location = tools.getLocation();
				// While no provider has a fix, nothing is broadcast and the loop just sleeps and
				// tries again.
				if (location != null) {
					double[] gcj = wgsToGcj(location.getLatitude(), location.getLongitude());
					Intent intent = new Intent("com.renrevia.webcarnet.location.queryUserLocation");
					intent.putExtra("lat", gcj[0]);
					intent.putExtra("lon", gcj[1]);
					intent.putExtra("addr", getAddress(location));
					context.sendBroadcast(intent);
				}
				// Interrupting the thread during this sleep throws InterruptedException. That ends
				// the loop quietly and falls through to finally.
				Thread.sleep(TIME);
			}
		} catch (InterruptedException e) {
		} finally {
			locationManager.removeUpdates(listener);
		}
	}

	private String getAddress(Location location) {
		try {
			// Asks for at most one address. Any exception is printed and the method returns an
			// empty string, so the broadcast always carries an addr extra.
			List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				StringBuffer sb = new StringBuffer();
				// getMaxAddressLineIndex is inclusive, hence <=. The lines are joined with no
				// separator.
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					sb.append(address.getAddressLine(i));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	// GPS 坐标（WGS-84）转国测局坐标（GCJ-02），国外不偏移
	private static final double A = 6378245.0;
	/**
	 * A is the ellipsoid's semi-major axis in metres and EE its squared eccentricity, used to turn
	 * metre offsets into degrees.
	 */
	private static final double EE = 0.00669342162296594323;

	static double[] wgsToGcj(double lat, double lon) {
		// Inputs outside this latitude/longitude rectangle come back unchanged in a new array. For
		// example, (51.5, -0.1) fails lon < 72.004.
		if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return new double[] { lat, lon };
		}
		// Both offsets are polynomials in the point's distance in degrees from 35 N, 105 E, and
		// they come out in metres.
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// magic is 1 − EE·sin²φ. Latitude is divided by the meridian radius A(1−EE)/magic^1.5, and
		// longitude by the parallel radius A/√magic·cosφ; the 180/π factor converts radians to
		// degrees.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lon + dLon };
	}

	/**
	 * x is longitude − 105 and y is latitude − 35. transformLon has the same shape, with different
	 * coefficients, and its sine terms use x where these use y.
	 */
	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
