/*
 * Covers shares from a friend: one sent while the user is logged in, counted on the Me tab, marked
 * unread in ListShareActivity and marked read once opened; and share links, after whose login the
 * app goes to DetailShareActivity1, or to MainTabActivity when the link has no share id.
 * SalarmServerTest.login logs the user in and returns a list whose first item is the intent the
 * login started and whose second is a ServiceController for SalarmServer. The test starts that
 * service itself, once the share exists on StandIn.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.broad.SalarmServer;
import com.renrevia.webcarnet.broad.SalarmServerTest;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.host.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListShareActivityTest {

	/**
	 * Kept in a field so tearDown can destroy the service even when an assertion fails.
	 */
	private ServiceController<SalarmServer> service;

	@Before
	public void setUp() {
		StandIn.start();
	}

	@After
	public void tearDown() {
		if (service != null) {
			// The service is destroyed before StandIn stops, so it no longer calls a server that
			// is gone.
			service.destroy();
		}
		StandIn.stop();
	}

	// J17: a friend's share arrives; Me shows its count, the list its unread dot, a row the position
	@Test
	@SuppressWarnings("unchecked")
	public void receivedShare() throws Exception {
		StandIn.register("13900000031", "123456");
		StandIn.register("13900000032", "123456");
		String friend = StandIn.login("13900000032", "123456");
		List<Object> in = SalarmServerTest.login("13900000031", "123456", null);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, (Intent) in.get(0)).create().start().resume().get();
		main.findViewById(R.btn.mine).performClick();
		final Activity me = main.getLocalActivityManager().getActivity("mine");
		// The friend shares a position with the user's phone, using the friend's sign.
		StandIn.get("/?cmd=share&sign=" + friend + "&lat=30.5&lon=114.3&shname=v&phones=13900000031");
		service = ((ServiceController<SalarmServer>) in.get(1)).create().startCommand(0, 1);
		// The count appears only once SalarmServer has fetched the share, so the test waits for
		// it.
		StandIn.waitUntil(() -> me.findViewById(R.txt.shareCount).getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) me.findViewById(R.txt.shareCount)).getText().toString());

		me.findViewById(R.btn.share).performClick();
		ListShareActivity shares = Robolectric.buildActivity(ListShareActivity.class, MessageActivityTest.nextStarted()).setup().get();
		// layout gives the list its child views, so rows can be read with getChildAt.
		MessageActivityTest.layout(shares.getWindow().getDecorView());
		ListView list = (ListView) shares.findViewById(R.id.listView);
		// The share is at position 1; the same position is used for the child view and for the
		// item click.
		View row = list.getChildAt(1);
		assertTrue(((TextView) row.findViewById(R.txt.content)).getText().toString().startsWith("您的好友：13900000032给您分享了一条位置信息"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.unread).getVisibility());

		list.performItemClick(row, 1, 0);
		MessageActivityTest.layout(shares.getWindow().getDecorView());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.unread).getVisibility());
		// The read mark also reaches the database: DbHandler's unread count for the user, with the
		// 3 used here, is zero.
		assertEquals(0, DbHandler.getInstance(shares).getUnReadMessageCount("13900000031", 3));
		DetailShareActivity detail = Robolectric.buildActivity(DetailShareActivity.class, MessageActivityTest.nextStarted()).setup().get();
		assertEquals("13900000032", ((TextView) detail.findViewById(R.txt.name)).getText().toString());
	}

	// J17: a share link opens the launcher; after login DetailShareActivity1 waits for that share and shows it
	@Test
	@SuppressWarnings("unchecked")
	public void shareLink() throws Exception {
		StandIn.register("13900000033", "123456");
		StandIn.register("13900000034", "123456");
		String friend = StandIn.login("13900000034", "123456");
		// The share id from StandIn's reply is what the link carries.
		String id = StandIn.get("/?cmd=share&sign=" + friend + "&lat=30.5&lon=114.3&shname=v&phones=13900000033").getString("shareid");

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("webcarnet://share?shareid=" + id));
		// The link intent is handed to the login, which passes it on to the screen it starts.
		List<Object> in = SalarmServerTest.login("13900000033", "123456", link);
		Intent started = (Intent) in.get(0);
		assertEquals(DetailShareActivity1.class.getName(), started.getComponent().getClassName());
		final DetailShareActivity1 detail = Robolectric.buildActivity(DetailShareActivity1.class, started).setup().get();
		service = ((ServiceController<SalarmServer>) in.get(1)).create().startCommand(0, 1);
		// The sharer's name fills in only after SalarmServer runs, so DetailShareActivity1 is
		// built first and the test waits.
		StandIn.waitUntil(() -> "13900000034".equals(((TextView) detail.findViewById(R.txt.name)).getText().toString()));
		assertTrue(((TextView) detail.findViewById(R.txt.content)).getText().length() > 0);
	}

	// J17: a link without a share id opens the login screen all the same, and the login leads to the main screen
	@Test
	public void linkWithoutShareId() throws Exception {
		StandIn.register("13900000035", "123456");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("webcarnet://share?from=sms"));
		// A link without shareid still leads to MainTabActivity after the login.
		Intent started = (Intent) SalarmServerTest.login("13900000035", "123456", link).get(0);
		assertEquals(MainTabActivity.class.getName(), started.getComponent().getClassName());
	}
}
