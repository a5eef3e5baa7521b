/*
 * Tests SheBeiActivity as CarGroupActivity embeds it, for one vehicle with two reports. open()
 * builds the group and page() picks the embedded activity by its local id. Each entry is tested
 * once: the route entry starts DriverLineListActivity, the share entry shortens a link to the
 * stored position and hands it to ContactActivity, and the map entry swaps the group's content to
 * the map's window. nextStarted polls until some start appears, because the share entry's start
 * comes after a network round trip.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.host.StandIn;
import com.renrevia.webcarnet.util.CarNetTool;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: the old device page, embedded in CarGroupActivity: route list, position share, back to the map. */
@RunWith(RobolectricTestRunner.class)
public class SheBeiActivityTest {
	private static final String MDN = "14700000004";
	private Application app;
	private String sign;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandIn.start();
		StandIn.register("13800000021", "pw21");
		sign = StandIn.login("13800000021", "pw21");
		StandIn.addVehicle(sign, MDN, "5504");
		StandIn.report(MDN, 30.5, 114.3, 20, null);
		// Two reports give the route list something to list.
		StandIn.report(MDN, 30.51, 114.31, 30, null);
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	private CarGroupActivity open() {
		Intent intent = new Intent(app, CarGroupActivity.class).putExtra("sign", sign).putExtra("mdn", MDN).putExtra("owner", "");
		return Robolectric.buildActivity(CarGroupActivity.class, intent).setup().get();
	}

	/** The embedded page, as the group shows it. */
	private static Activity page(CarGroupActivity group) {
		// The group registers the embedded page under the id SheBeiActivity.
		return group.getLocalActivityManager().getActivity("SheBeiActivity");
	}

	private Intent nextStarted() throws Exception {
		final Intent[] next = new Intent[1];
		// The array cell lets the lambda keep the intent it popped, since getNextStartedActivity
		// removes it from the queue.
		StandIn.waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void routeEntryListsTheDevicesTrips() throws Exception {
		Activity page = page(open());
		assertEquals("当前默认选中设备为【阳光宝盒】", ((TextView) page.findViewById(R.id.shebei_desc)).getText().toString());
		page.findViewById(R.id.position1).performClick();
		Intent route = nextStarted();
		assertEquals(DriverLineListActivity.class.getName(), route.getComponent().getClassName());
		assertEquals(MDN, ((Car) route.getParcelableExtra("car")).getVnum());

		final Activity list = Robolectric.buildActivity(DriverLineListActivity.class, route).setup().get();
		// The trip list must show more than two rows once its query returns.
		StandIn.waitUntil(() -> ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount() > 2);
	}

	// the car's last position, as the live map keeps it, goes into the short link and to the contact
	@Test
	public void shareEntrySharesTheCarsPositionWithAContact() throws Exception {
		StandIn.register("13900000022", "pw22"); // 王小明 in the phone's address book
		String friend = StandIn.login("13900000022", "pw22");
		// The same provider as ShareActivityTest, whose contact 王小明 maps to 13900000022,
		// registered above.
		Robolectric.setupContentProvider(ShareActivityTest.PhoneContacts.class, ContactsContract.AUTHORITY);
		PointInfo at = new PointInfo();
		at.setMdn(MDN);
		at.setLat(30.51);
		at.setLon(114.31);
		// The stored 30.51,114.31 is the position that must appear in the short link's target and
		// the message.
		DbHandler.getInstance(app).updatePointInfo(at);

		page(open()).findViewById(R.id.position3).performClick();
		Intent share = nextStarted();
		assertEquals(ContactActivity.class.getName(), share.getComponent().getClassName());
		String surl = share.getStringExtra("surl");
		// The short link is served by the StandIn server on its own port under /s/.
		assertTrue(surl, surl.startsWith("http://127.0.0.1:" + StandIn.server.getPort() + "/s/"));
		HttpURLConnection link = (HttpURLConnection) new URL(surl).openConnection();
		// Redirects are not followed, so the Location header can be read directly.
		link.setInstanceFollowRedirects(false);
		assertTrue(link.getHeaderField("Location"), link.getHeaderField("Location").endsWith("/ddc/loc?q=30.51,114.31"));

		Activity contacts = Robolectric.buildActivity(ContactActivity.class, share).setup().get();
		final ListView list = (ListView) contacts.findViewById(R.id.listView);
		StandIn.waitUntil(() -> list.getAdapter().getCount() == 2);
		MessageActivityTest.layout(contacts.getWindow().getDecorView());
		list.performItemClick(list.getChildAt(0), 0, 0);
		contacts.findViewById(R.btn.share).performClick();
		StandIn.waitUntil(() -> "恭喜，您的位置已经分享给了您的好友".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject inbox = StandIn.get("/?cmd=message&sign=" + friend);
		JSONObject got = new JSONObject(inbox.getString("m" + inbox.getInt("mn")));
		assertEquals("13800000021", got.getString("friend"));
		assertEquals(30.51, got.getDouble("lat"), 1e-6);
	}

	@Test
	public void shareEntryWithoutTheShortenerSaysSo() throws Exception {
		Activity page = page(open());
		StandIn.stop();
		page.findViewById(R.id.position3).performClick();
		StandIn.waitUntil(() -> "网络异常，请检测".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareEntryWithAShortenerErrorSaysSo() throws Exception {
		Activity page = page(open());
		// Port 0 takes a free port; the handler answers every path with status 200 and an error
		// body.
		HttpServer shortener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		shortener.createContext("/", ex -> {
			byte[] body = "{\"error\":\"bad url\"}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		shortener.start();
		// Points the app's server at the local shortener, so the share entry reaches it.
		CarNetTool.setServer("http://127.0.0.1:" + shortener.getAddress().getPort());
		page.findViewById(R.id.position3).performClick();
		// An error body gets the same toast as an unreachable shortener.
		StandIn.waitUntil(() -> "网络异常，请检测".equals(ShadowToast.getTextOfLatestToast()));
		shortener.stop(0);
	}

	@Test
	public void mapEntryShowsTheMapInTheGroup() throws Exception {
		CarGroupActivity group = open();
		page(group).findViewById(R.id.qdt).performClick();
		Activity map = group.getLocalActivityManager().getActivity("OrderPanellActivity1");
		assertTrue(map instanceof OrderPanellActivity1);
		// The map entry opens OrderPanellActivity1 with flag end.
		assertEquals("end", map.getIntent().getStringExtra("flag"));
		// the group now shows the map's window in place of the device page
		ViewGroup content = (ViewGroup) group.findViewById(android.R.id.content);
		// The map's decor view is now the group's only content child, in place of the device page.
		assertEquals(map.getWindow().getDecorView(), content.getChildAt(0));
		assertNotNull(map.findViewById(R.id.map11));
	}
}
