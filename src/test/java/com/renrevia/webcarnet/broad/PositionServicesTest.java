/*
 * Exercises LocalCarServer and LocalServer1, each started with a session sign in its intent. A
 * receiver registered in setUp adds every queryAll broadcast's pointInfos list to batches, so
 * tests count the batches and read the newest one through last. userWithTwoCars prepares an
 * account with two vehicles, of which only one has reported. The tests cover the first poll, an
 * interval broadcast that triggers an immediate and then repeated poll, a second start that keeps
 * a single poll, a failed request that does not end polling, and a refused sign that sends
 * nothing.
 */
package com.renrevia.webcarnet.broad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.host.StandIn;
import com.renrevia.webcarnet.util.CarNetTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** LocalCarServer (eposi) and LocalServer1 (vbdposi): poll, broadcast to the map, follow-rate change. */
@RunWith(RobolectricTestRunner.class)
public class PositionServicesTest {

	Application app;
	/**
	 * Wildcard type so the controller of either service can be kept and destroyed in tearDown.
	 */
	ServiceController<?> service;
	/**
	 * One entry per received broadcast, in arrival order.
	 */
	final List<ArrayList<PointInfo>> batches = new ArrayList<ArrayList<PointInfo>>();
	BroadcastReceiver map = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			batches.add(intent.<PointInfo>getParcelableArrayListExtra("pointInfos"));
		}
	};

	@Before
	public void setUp() {
		StandIn.start();
		app = RuntimeEnvironment.getApplication();
		app.registerReceiver(map, new IntentFilter("com.renrevia.webcarnet.device.queryAll"));
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		// Unregistered so the receiver does not carry over into the next test.
		app.unregisterReceiver(map);
		StandIn.stop();
	}

	String userWithTwoCars(String phone) throws Exception {
		StandIn.register(phone, "123456");
		String sign = StandIn.login(phone, "123456");
		StandIn.addVehicle(sign, "14700000001", "8301");
		StandIn.addVehicle(sign, "14700000003", "7703");
		// Only the first vehicle reports, at speed 40; the second has no position.
		StandIn.report("14700000001", 30.5801, 114.2901, 40, null);
		return sign;
	}

	/**
	 * Looks only in the newest batch and returns null when that mdn is missing. It throws if no
	 * batch has arrived yet.
	 */
	PointInfo last(String mdn) {
		for (PointInfo p : batches.get(batches.size() - 1)) {
			if (p.getMdn().equals(mdn)) {
				return p;
			}
		}
		return null;
	}

	@Test
	public void localCarServerFromMainTabsIntent() throws Exception {
		Intent start = new Intent(app, LocalCarServer.class);
		start.putExtra("sign", userWithTwoCars("13900000031"));
		service = Robolectric.buildService(LocalCarServer.class, start).create().startCommand(0, 1);
		StandIn.waitUntil(() -> batches.size() == 1);

		// both cars; the one that never reported has no position
		assertEquals(2, batches.get(0).size());
		assertEquals(30.5801, last("14700000001").getLat(), 1e-6);
		// Status 1 goes with the speed-40 report here; the LocalServer1 test expects 2 after a
		// report at speed 0.
		assertEquals(1, last("14700000001").getStatus());
		// The vehicle that never reported has latitude 0.
		assertEquals(0, last("14700000003").getLat(), 0);
		// LocalCarServer also leaves both vehicles in Constants.pointInfos2.
		assertEquals(2, Constants.pointInfos2.size());

		// follow on: polled at once, then every 3 s
		app.sendBroadcast(new Intent("com.renrevia.webcarnet.time.timechange").putExtra("data", "3000"));
		StandIn.waitUntil(() -> batches.size() == 2);
		StandIn.report("14700000001", 30.5901, 114.3001, 30, null);
		// Waits until a later poll carries the new report.
		StandIn.waitUntil(() -> last("14700000001").getLat() == 30.5901);
	}

	@Test
	public void localServer1FromAnExplicitIntent() throws Exception {
		Intent start = new Intent(app, LocalServer1.class);
		start.putExtra("sign", userWithTwoCars("13900000032"));
		service = Robolectric.buildService(LocalServer1.class, start).create().startCommand(0, 1);
		StandIn.waitUntil(() -> batches.size() == 1);
		assertEquals(2, batches.get(0).size());
		// LocalServer1 passes the reported speed through as the string "40".
		assertEquals("40", last("14700000001").getSpeed());

		app.sendBroadcast(new Intent("com.renrevia.webcarnet.time.timechange").putExtra("data", "3000"));
		StandIn.waitUntil(() -> batches.size() == 2);
		StandIn.report("14700000001", 30.5901, 114.3001, 0, null);
		StandIn.waitUntil(() -> last("14700000001").getStatus() == 2);
	}

	// MainTabActivity opened again while the poll runs: a second start keeps the one poll going
	@Test
	public void aSecondStartKeepsThePollGoing() throws Exception {
		String sign = userWithTwoCars("13900000033");
		service = Robolectric.buildService(LocalCarServer.class, new Intent(app, LocalCarServer.class).putExtra("sign", sign))
				.create().startCommand(0, 1).startCommand(0, 2);
		StandIn.waitUntil(() -> batches.size() == 1);
		service.destroy();
		service = Robolectric.buildService(LocalServer1.class, new Intent(app, LocalServer1.class).putExtra("sign", sign))
				.create().startCommand(0, 1).startCommand(0, 2);
		// After the first service is destroyed, the second one's first batch must still arrive.
		StandIn.waitUntil(() -> batches.size() == 2);
	}

	// the first request finds no server: the next one, at the follow interval, brings the cars
	@Test
	public void aFailedRequestDoesNotEndThePoll() throws Exception {
		String sign = userWithTwoCars("13900000034");
		// Port 1 on loopback refuses connections, so the first request fails.
		CarNetTool.setServer("http://127.0.0.1:1");
		service = Robolectric.buildService(LocalCarServer.class, new Intent(app, LocalCarServer.class).putExtra("sign", sign))
				.create().startCommand(0, 1);
		// A 500 ms interval makes retries come quickly during the one-second wait.
		app.sendBroadcast(new Intent("com.renrevia.webcarnet.time.timechange").putExtra("data", "500"));
		Thread.sleep(1000);
		// Pointing back at the StandIn server's port lets a later poll succeed and deliver the
		// first batch.
		CarNetTool.setServer("http://127.0.0.1:" + StandIn.server.getPort());
		StandIn.waitUntil(() -> batches.size() == 1);
	}

	@Test
	public void aRefusedSignBroadcastsNothing() throws Exception {
		Intent start = new Intent(app, LocalCarServer.class);
		start.putExtra("sign", "nosuchsign");
		service = Robolectric.buildService(LocalCarServer.class, start).create().startCommand(0, 1);
		app.sendBroadcast(new Intent("com.renrevia.webcarnet.time.timechange").putExtra("data", "300"));
		// One second at a 300 ms interval gives several polls, and none of them may broadcast with
		// an unknown sign.
		Thread.sleep(1000);
		StandIn.waitUntil(() -> true);
		assertTrue(batches.isEmpty());
	}
}
