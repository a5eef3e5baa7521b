/*
 * Drives the circle map screen against the StandIn server. Each test logs the owner in, creates
 * one circle, opens its map from the circle list and builds the CircleCarServer service from the
 * intent the map started, so the service's polls feed the map's member list and marker overlay.
 * The friend's side of the exchange (inbox, accept, deny, position) is played by direct server
 * requests under the friend's sign. The service controller is kept in a field so that tearDown
 * destroys it before the server stops.
 */
package com.renrevia.webcarnet.friend;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.broad.CircleCarServer;
import com.renrevia.webcarnet.contants.Constants;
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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: a circle's map fed by CircleCarServer: members, invitation, follow, satellite, settings. */
@RunWith(RobolectricTestRunner.class)
public class FriendOrderPanellActivityTest {
	/**
	 * Set by open(); it stays null when a test fails before the service is built, which tearDown
	 * allows for.
	 */
	private ServiceController<CircleCarServer> service;

	@Before
	public void setUp() {
		StandIn.start();
	}

	@After
	public void tearDown() {
		// The service is destroyed while its server still answers; the server is stopped
		// afterwards.
		if (service != null)
			service.destroy();
		StandIn.stop();
	}

	@Test
	public void showsTheMembersInvitesAndFollows() throws Exception {
		Circles.user(Circles.OWNER);
		// Only the friend's sign is kept, for the requests that play its phone; the owner is
		// registered first so it can log in below.
		String friend = Circles.user(Circles.FRIEND);
		String gid = Circles.circle(Circles.session(Circles.OWNER), "家人");
		final FriendOrderPanellActivity map = open();
		final ListView members = (ListView) map.findViewById(R.id.allCar);
		// The member list starts with the creator alone, as the service's first poll reports it.
		StandIn.waitUntil(() -> members.getChildCount() == 1);
		// the creator shares no position yet: listed without one and not on the map
		assertEquals(R.drawable.circler, icon(members, 0));
		// Overlay 0 holds the member markers; its count of 0 means a member without a shared
		// position gets no marker.
		final ItemizedOverlay<?> markers = (ItemizedOverlay<?>) ((MapView) map.findViewById(R.id.friendmap)).getOverlays().get(0);
		assertEquals(0, count(markers));

		// Opens the invite input panel on the map.
		Circles.click(map, R.id.button_addfriend);
		((EditText) map.findViewById(R.txt.phonenum)).setText(Circles.FRIEND);
		// Sends the typed phone number as the invitation; the toast below appears once the server
		// has answered.
		Circles.click(map, R.bnt.sure);
		StandIn.waitUntil(() -> "邀请已发送".equals(ShadowToast.getTextOfLatestToast()));
		// The input panel is hidden again after a sent invitation.
		assertEquals(View.GONE, map.findViewById(R.id.inputContainer).getVisibility());
		// the invitee's phone gets the invitation, accepts it and shares its position
		JSONObject inbox = StandIn.get("/?cmd=message&sign=" + friend);
		// The newest message is the one numbered mn, so its key is "m" plus that count, e.g. m1
		// when the inbox holds one message.
		JSONObject invitation = inbox.getJSONObject("m" + inbox.getInt("mn"));
		assertEquals("4", invitation.getString("mtype"));
		assertEquals(gid, invitation.getString("id"));
		assertEquals("0", StandIn.get("/?cmd=agree&sign=" + friend + "&id=" + gid).getString("b"));
		// The friend switches on sharing in this circle and then posts a position, in that order,
		// as its phone would.
		StandIn.get("/?cmd=setpos&sign=" + friend + "&id=" + gid + "&mypos=yes");
		StandIn.get("/?cmd=friendposi&sign=" + friend + "&id=" + gid + "&lat=30.61&lon=114.31");

		// The new row and the new marker both arrive with a later poll of the service, so the test
		// waits for the two together.
		StandIn.waitUntil(() -> members.getChildCount() == 2 && count(markers) == 1);
		assertEquals(Circles.FRIEND, ((TextView) members.getChildAt(1).findViewById(R.txt.name)).getText().toString());
		assertEquals(R.drawable.circler2, icon(members, 1));
		// Latitude in micro-degrees: 30.61 × 1,000,000 = 30610000.
		assertEquals(30610000, markers.getItem(0).getPoint().getLatitudeE6());
		assertEquals(Circles.FRIEND, markers.getItem(0).getTitle());
		// the friend moves on: the group button fits the map to where the members are now
		StandIn.get("/?cmd=friendposi&sign=" + friend + "&id=" + gid + "&lat=30.8&lon=114.5");
		// Allows one micro-degree of rounding, since 30.8 × 1,000,000 may come out as 30799999.
		StandIn.waitUntil(() -> Math.abs(markers.getItem(0).getPoint().getLatitudeE6() - 30800000) <= 1);
		Circles.click(map, R.btn.friendall);
		MapView mapView = (MapView) map.findViewById(R.id.friendmap);
		// With a single located member, fitting the map to the members puts that marker at the
		// view's centre pixel, half the width and half the height.
		Point p = mapView.getProjection().toPixels(markers.getItem(0).getPoint(), null);
		assertEquals(mapView.getWidth() / 2, p.x);
		assertEquals(mapView.getHeight() / 2, p.y);

		Circles.click(map, R.id.button_realTime);
		assertEquals("关闭追随", ShadowToast.getTextOfLatestToast());
		// Keeps the last broadcast with the follow action, so an earlier one with the same action
		// does not decide the check; if none was sent, follow stays null.
		Intent follow = null;
		for (Intent i : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (i.getAction().equals("com.renrevia.webcarnet.circle.ctimechange"))
				follow = i;
		// The follow interval travels as text in the data extra.
		assertEquals("300000", follow.getStringExtra("data"));
		Circles.click(map, R.id.wei);
		assertTrue(mapView.isSatellite());

		Circles.click(map, R.id.button_shezhi);
		assertEquals(CircleLeaderSetActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		// Opening the settings screen also finishes the map.
		assertTrue(map.isFinishing());
	}

	@Test
	public void aRefusedInvitationLeavesTheCircleAsItWas() throws Exception {
		// Same start as the first test: both users, then one circle by the owner, then its map.
		Circles.user(Circles.OWNER);
		String friend = Circles.user(Circles.FRIEND);
		String gid = Circles.circle(Circles.session(Circles.OWNER), "家人");
		FriendOrderPanellActivity map = open();
		Circles.click(map, R.id.button_addfriend);
		((EditText) map.findViewById(R.txt.phonenum)).setText(Circles.FRIEND);
		Circles.click(map, R.bnt.sure);
		StandIn.waitUntil(() -> "邀请已发送".equals(ShadowToast.getTextOfLatestToast()));
		// After the friend declines, its own circle list answers b "1", the same answer the owner
		// gets once no circle is left, so the friend joined nothing.
		assertEquals("0", StandIn.get("/?cmd=deny&sign=" + friend + "&id=" + gid).getString("b"));
		assertEquals("1", StandIn.get("/?cmd=friendgroup&sign=" + friend).getString("b"));

		// a number nobody registered: the server's answer is shown
		Circles.click(map, R.id.button_addfriend);
		((EditText) map.findViewById(R.txt.phonenum)).setText("13900000009");
		// 13900000009 was never registered, so the invitation is refused and its toast is awaited.
		Circles.click(map, R.bnt.sure);
		StandIn.waitUntil(() -> "该用户未注册".equals(ShadowToast.getTextOfLatestToast()));
		final ListView members = (ListView) map.findViewById(R.id.allCar);
		// The member list still shows only the owner.
		StandIn.waitUntil(() -> members.getChildCount() == 1);
	}

	/** The first circle's map from the circle list, fed by the service it starts. */
	private FriendOrderPanellActivity open() throws Exception {
		// The list must show exactly one circle, and row 0 is the one opened.
		FriendOrderPanellActivity map = Circles.map(Circles.list(1), 0);
		// The map starts its service when it opens, and the application records that start.
		Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CircleCarServer.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1, as for a first start.
		service = Robolectric.buildService(CircleCarServer.class, started).create().startCommand(0, 1);
		return map;
	}

	private static int icon(ListView list, int row) {
		// Compares the resource id the header drawable was created from, so icons are told apart
		// without comparing pixels.
		return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.header)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Counts markers by reading items until getItem throws IndexOutOfBoundsException. For example,
	 * if items 0 and 1 are read and item 2 throws, the count is 2. Any other exception is not
	 * caught.
	 */
	static int count(ItemizedOverlay<?> overlay) {
		int n = 0;
		try {
			for (;; n++)
				overlay.getItem(n);
		} catch (IndexOutOfBoundsException e) {
			return n;
		}
	}
}
