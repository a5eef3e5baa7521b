/*
 * Starts CircleCarServer with a group extra naming a circle that holds one reporting vehicle and
 * has position sharing on, then collects its queryAll broadcasts. The first broadcast must carry
 * the circle's creator and two members: first the phone's own position taken from Constants, then
 * the vehicle. Interval-change broadcasts then control polling. A 300000 ms interval gives one
 * immediate poll and then silence, while 3000 ms resumes polling.
 */
package com.renrevia.webcarnet.broad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.entity.CircleLocationInfo;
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

/** CircleCarServer as the circle map starts it: polls the circle's positions, follows the interval. */
@RunWith(RobolectricTestRunner.class)
public class CircleCarServerTest {
	private ServiceController<CircleCarServer> service;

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
	public void broadcastsTheMembersAtTheFollowInterval() throws Exception {
		StandIn.addVehicle(Circles.user(Circles.OWNER), "14700000001", "8301");
		StandIn.report("14700000001", 30.6, 114.3, 20, null);
		String sign = Circles.session(Circles.OWNER);
		String gid = Circles.circle(sign, "家人");
		// Adds the vehicle to the circle; the next call, with mypos=yes, includes the owner's own
		// position among the members.
		StandIn.get("/?cmd=addv&sign=" + sign + "&mdn=14700000001&id=" + gid);
		StandIn.get("/?cmd=setpos&sign=" + sign + "&id=" + gid + "&mypos=yes");
		Constants.clat = 30.5; // the phone's own position, as the main map keeps it
		Constants.clon = 114.2;
		final Application app = RuntimeEnvironment.getApplication();
		final List<Intent> got = new ArrayList<Intent>();
		// Registered before the service starts so the first broadcast is not missed.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("com.renrevia.webcarnet.circle.queryAll"));

		CarGroup group = new CarGroup();
		group.setGid(gid);
		Bundle extras = new Bundle();
		extras.putParcelable("group", group);
		// The group goes in as a parcelable under "group", with only its gid set.
		Intent intent = new Intent().putExtras(extras).setClass(app, CircleCarServer.class);
		service = Robolectric.buildService(CircleCarServer.class, intent).create().startCommand(0, 1);
		StandIn.waitUntil(() -> got.size() == 1);
		assertEquals(Circles.OWNER, got.get(0).getStringExtra("creater"));
		ArrayList<CircleLocationInfo> members = got.get(0).getParcelableArrayListExtra("pointInfos");
		assertEquals(2, members.size());
		// The first member carries the Constants latitude set above, not a server-side value.
		assertEquals(30.5, members.get(0).getLat(), 1e-9); // the phone's position went with the poll
		assertEquals("2", members.get(1).getVtype());
		assertEquals(30.6, members.get(1).getLat(), 1e-9);

		// follow off: one poll at once, then none for 5 minutes; follow on: polls again
		app.sendBroadcast(new Intent("com.renrevia.webcarnet.circle.ctimechange").putExtra("data", "300000"));
		StandIn.waitUntil(() -> got.size() == 2);
		// Four seconds with no new broadcast, longer than the 3000 ms interval used next, shows
		// that polling stopped after the single immediate poll.
		Thread.sleep(4000);
		StandIn.waitUntil(() -> true);
		assertEquals(2, got.size());
		app.sendBroadcast(new Intent("com.renrevia.webcarnet.circle.ctimechange").putExtra("data", "3000"));
		// Switching back to 3000 ms must bring a third broadcast.
		StandIn.waitUntil(() -> got.size() == 3);
	}
}
