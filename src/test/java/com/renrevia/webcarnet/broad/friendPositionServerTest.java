/*
 * Tests the circle position poll of friendPositionServer. A receiver collects every queryAll
 * broadcast, and the service is started with a CarGroup that carries only the circle id. The first
 * broadcast must list the circle's FriendCar entries with the reported position. A timechange
 * broadcast then changes the interval, and a later broadcast must show a newer report. A second
 * start command on the same service is expected to still yield the single broadcast the test waits
 * for. Circles supplies the owner account, its session and the circle, while StandIn takes the car
 * reports.
 */
package com.renrevia.webcarnet.broad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.entity.FriendCar;
import com.renrevia.webcarnet.friend.Circles;
import com.renrevia.webcarnet.host.StandIn;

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

/** friendPositionServer as the older circle map starts it: a poll at once, then at the follow interval. */
@RunWith(RobolectricTestRunner.class)
public class friendPositionServerTest {
	/**
	 * Destroyed in tearDown, when built, before StandIn stops.
	 */
	private ServiceController<friendPositionServer> service;

	@Before
	public void setUp() {
		StandIn.start();
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
		StandIn.stop();
	}

	@Test
	public void broadcastsTheCarsAndFollowsEverySecond() throws Exception {
		// The car is bound to the owner and given a position before the circle exists, so the
		// first poll has a position to report.
		StandIn.addVehicle(Circles.user(Circles.OWNER), "14700000001", "8301");
		StandIn.report("14700000001", 30.6, 114.3, 20, null);
		String sign = Circles.session(Circles.OWNER);
		String gid = Circles.circle(sign, "家人");
		// Puts the car into the circle whose id is later placed in the CarGroup.
		StandIn.get("/?cmd=addv&sign=" + sign + "&mdn=14700000001&id=" + gid);
		final Application app = RuntimeEnvironment.getApplication();
		final List<Intent> got = new ArrayList<Intent>();
		// Records every queryAll broadcast in arrival order, so the index of an entry in got tells
		// which poll sent it.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("com.renrevia.webcarnet.friend.queryAll"));

		CarGroup group = new CarGroup();
		group.setGid(gid);
		Bundle extras = new Bundle();
		extras.putParcelable("group", group);
		// The CarGroup travels as a Parcelable under the key "group", and only its gid is set.
		Intent intent = new Intent().putExtras(extras).setClass(app, friendPositionServer.class);
		service = Robolectric.buildService(friendPositionServer.class, intent).create().startCommand(0, 1);
		StandIn.waitUntil(() -> got.size() == 1);
		ArrayList<FriendCar> cars = got.get(0).getParcelableArrayListExtra("friendCars");
		// The list holds two entries, and the car is checked at index 1 with its name and the 30.6
		// latitude.
		assertEquals(2, cars.size());
		assertEquals("护车卫士汽车", cars.get(1).getItname());
		assertEquals(30.6, cars.get(1).getLat(), 1e-9);

		// the follow broadcast: the car's new position within seconds rather than minutes
		StandIn.report("14700000001", 30.65, 114.35, 20, null);
		// The data "1000" sets the follow interval, which the test name reads as every second.
		app.sendBroadcast(new Intent("com.renrevia.webcarnet.ftime.timechange").putExtra("data", "1000"));
		// Waits until at least three broadcasts have arrived, then checks the third for the
		// latitude reported just before, 30.65.
		StandIn.waitUntil(() -> got.size() >= 3);
		cars = got.get(2).getParcelableArrayListExtra("friendCars");
		assertEquals(30.65, cars.get(1).getLat(), 1e-9);
	}

	// the older circle map opened again while the poll runs: a second start keeps the one poll going
	@Test
	public void aSecondStartKeepsThePollGoing() throws Exception {
		Circles.user(Circles.OWNER);
		CarGroup group = new CarGroup();
		group.setGid(Circles.circle(Circles.session(Circles.OWNER), "家人"));
		final List<Intent> got = new ArrayList<Intent>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("com.renrevia.webcarnet.friend.queryAll"));
		Bundle extras = new Bundle();
		extras.putParcelable("group", group);
		Intent intent = new Intent().putExtras(extras).setClass(RuntimeEnvironment.getApplication(), friendPositionServer.class);
		// Two start commands, ids 1 and 2, on the same service instance, before any broadcast is
		// waited for.
		service = Robolectric.buildService(friendPositionServer.class, intent).create().startCommand(0, 1).startCommand(0, 2);
		StandIn.waitUntil(() -> got.size() == 1);
	}
}
