/*
 * Checks that LocationTools2, run as a thread, turns a simulated GPS position into the location
 * broadcast with GCJ-02 coordinates, and that it ends when interrupted. The test registers a
 * receiver for the action, starts the thread and polls the main looper until an intent arrives.
 */
package com.renrevia.webcarnet.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTools2Test {

	@Test
	public void broadcastsThePhonesPositionInGcj() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(30.5);
		gps.setLongitude(114.3);
		gps.setTime(System.currentTimeMillis());
		// The position is set on the shadow LocationManager before the thread starts, so it is
		// there as soon as the thread asks for one.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
		final List<Intent> got = new ArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("com.renrevia.webcarnet.location.queryUserLocation"));

		LocationTools2 tools = new LocationTools2(app);
		tools.start();
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to 5 s, idling the main looper each time so a posted broadcast reaches the
		// receiver.
		while (got.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		tools.interrupt();
		// join is bounded, so a thread that ignores the interrupt fails the isAlive check instead
		// of hanging the run.
		tools.join(5000);

		assertTrue(!got.isEmpty());
		double lat = got.get(0).getDoubleExtra("lat", 0);
		double lon = got.get(0).getDoubleExtra("lon", 0);
		// in China GCJ-02 is a few hundred metres off the GPS fix
		assertTrue(Math.abs(lat - 30.5) > 0.001 && Math.abs(lat - 30.5) < 0.01);
		// 0.001 to 0.01 degree is about 110 m to 1.1 km.
		assertTrue(Math.abs(lon - 114.3) > 0.001 && Math.abs(lon - 114.3) < 0.01);
		assertTrue(!tools.isAlive());
	}
}
