/*
 * Checks the older circle map, opened straight from an intent carrying a CarGroup with the
 * circle's id and name, and the friendPositionServer service it starts. The owner's tracker is
 * bound and reports a position before the map opens, and Constants.clat and clon give the phone's
 * own point, which the map shows first and centres on. The test then adds the car through a list
 * dialog and turns following on. It selects the car row so the map keeps the car centred as the
 * tracker moves, and finally invites the friend through the invite dialog.
 */
package com.renrevia.webcarnet.friend;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.broad.friendPositionServer;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.host.StandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J22: the older circle map, opened with the circle it reads, fed by friendPositionServer. */
@RunWith(RobolectricTestRunner.class)
public class OldFriendOrderPanellActivityTest {
	/**
	 * Set once the map's service is built; tearDown destroys it before stopping the server.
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
	public void addsMyCarFollowsItAndInvites() throws Exception {
		String owner = Circles.user(Circles.OWNER);
		// Binds the tracker to the owner and reports its first position, so the server already
		// knows the car before the map asks.
		StandIn.addVehicle(owner, "14700000001", "8301");
		StandIn.report("14700000001", 30.6, 114.3, 20, null);
		Circles.user(Circles.FRIEND);
		final String sign = Circles.session(Circles.OWNER);
		final String gid = Circles.circle(sign, "家人");
		// Sharing is switched on for the owner in this circle before the map opens.
		StandIn.get("/?cmd=setpos&sign=" + sign + "&id=" + gid + "&mypos=yes");
		Constants.clat = 30.5; // the phone's own position, as the main map keeps it
		Constants.clon = 114.2;
		// Only gid and gname are set, because the screen is opened directly and not from the
		// circle list.
		CarGroup group = new CarGroup();
		group.setGid(gid);
		group.setGname("家人");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OldFriendOrderPanellActivity.class);
		intent.putExtra("group", group);
		OldFriendOrderPanellActivity map = Robolectric.buildActivity(OldFriendOrderPanellActivity.class, intent).setup().get();
		Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
		// startCommand(0, 1) passes no flags and start id 1, as for a first start.
		service = Robolectric.buildService(friendPositionServer.class, started).create().startCommand(0, 1);

		// the phone itself, where it is
		final ListView members = (ListView) map.findViewById(R.id.allCar);
		final MapView mapView = (MapView) map.findViewById(R.id.friendmap);
		final ItemizedOverlay<?> markers = (ItemizedOverlay<?>) mapView.getOverlays().get(0);
		// The first row and the first marker are the phone at clat and clon: 30.5 × 1,000,000 =
		// 30500000.
		StandIn.waitUntil(() -> members.getChildCount() == 1 && FriendOrderPanellActivityTest.count(markers) == 1);
		assertEquals(30500000, markers.getItem(0).getPoint().getLatitudeE6());
		centred(mapView, markers, 0);

		// my car joins the circle; following makes the service poll every second
		Circles.click(map, R.id.myLocation);
		// Item 0 of the dialog adds the owner's car to the circle.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		StandIn.waitUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		// The car becomes member m2, after the owner's own entry.
		assertEquals("护车卫士汽车", StandIn.get("/?cmd=friendmember&sign=" + sign + "&id=" + gid).getJSONObject("m2").getString("itname"));
		Circles.click(map, R.id.changeLocation);
		assertEquals("启动追随", ShadowToast.getTextOfLatestToast());
		// The car's row joins the member list on a later poll.
		StandIn.waitUntil(() -> members.getChildCount() == 2);

		// my car is the follower: the map stays on it as it moves
		members.performItemClick(members.getChildAt(1), 1, 1);
		// With the car row selected just above through performItemClick (position 1, id 1), the
		// tracker moves to 30.65, 114.35.
		StandIn.report("14700000001", 30.65, 114.35, 20, null);
		// Allows one micro-degree of rounding on 30.65 × 1,000,000 = 30650000.
		StandIn.waitUntil(() -> Math.abs(markers.getItem(1).getPoint().getLatitudeE6() - 30650000) <= 1);
		centred(mapView, markers, 1);

		Circles.click(map, R.btn.back1);
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(invite).getView()).setText(Circles.FRIEND);
		// The invite dialog's view is its phone field, filled above with the friend's number
		// before the positive button is pressed.
		invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		// The friend logs in anew for a sign, and the newest message is then read as in the other
		// map test.
		JSONObject inbox = StandIn.get("/?cmd=message&sign=" + StandIn.login(Circles.FRIEND, Circles.PWD));
		assertEquals(gid, inbox.getJSONObject("m" + inbox.getInt("mn")).getString("id"));
	}

	private static void centred(MapView mapView, ItemizedOverlay<?> markers, int i) {
		Point p = mapView.getProjection().toPixels(markers.getItem(i).getPoint(), null);
		// Allows one pixel either way for the projection's rounding.
		assertEquals(mapView.getWidth() / 2, p.x, 1);
		assertEquals(mapView.getHeight() / 2, p.y, 1);
	}
}
