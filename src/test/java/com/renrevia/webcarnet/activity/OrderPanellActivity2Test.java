/*
 * Drives the live car map (OrderPanellActivity2) under Robolectric against the StandIn host, with
 * one tracker that has reported a position and one that has not. setUp logs in, builds the map
 * with the extras a login passes on, then starts LocalCarServer, whose position broadcasts fill
 * the car list. Tests tap the list rows and the MapView, then check three things: the toast, map
 * centring through the projection, and the card broadcasts and activity starts. tearDown shortens
 * the service's poll wait before destroying it, so its poller can end.
 */
package com.renrevia.webcarnet.activity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.addVehicle.AddVehicleActivity;
import com.renrevia.webcarnet.activity.demo.MainDemoActivity;
import com.renrevia.webcarnet.broad.LocalCarServer;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.ParseJSON;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.host.StandIn;
import com.renrevia.webcarnet.util.LocationTools2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: the leaner live map, fed by LocalCarServer with what the trackers reported. */
@RunWith(RobolectricTestRunner.class)
public class OrderPanellActivity2Test {
	/**
	 * PLACED gets one report in setUp and UNPLACED none, so the tests can compare a car the map
	 * can place with one it cannot.
	 */
	private static final String PHONE = "13800000022", PLACED = "14700000004", UNPLACED = "14700000001";
	private Application app;
	private String sign;
	private OrderPanellActivity2 map;
	private ServiceController<LocalCarServer> server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandIn.start();
		StandIn.register(PHONE, "pw22");
		String first = StandIn.login(PHONE, "pw22");
		StandIn.addVehicle(first, PLACED, "5504");
		StandIn.addVehicle(first, UNPLACED, "8301");
		StandIn.report(PLACED, 30.5, 114.3, 20, null);
		// The login is fetched again as raw JSON so the activity gets the same jsonStr and sign a
		// real login hands over; the sign also goes to the service.
		String jsonStr = StandIn.get("/?cmd=login&loginName=" + PHONE + "&password=pw22").toString();
		sign = new org.json.JSONObject(jsonStr).getString("sign");
		Constants.carsall1 = ParseJSON.parseLoginStr(jsonStr); // as LoginActivity leaves it
		Intent intent = new Intent(app, OrderPanellActivity2.class).putExtra("mdn", PLACED).putExtra("sign", sign)
				.putExtra("loginname", PHONE).putExtra("jsonStr", jsonStr).putExtra("owner", "").putExtra("pwd", "pw22");
		map = Robolectric.buildActivity(OrderPanellActivity2.class, intent).setup().get();
		// the positions service, as MainTabActivity starts it after login
		server = Robolectric.buildService(LocalCarServer.class, new Intent(app, LocalCarServer.class).putExtra("sign", sign));
		// startCommand passes no flags and start id 1; the list only fills once the service's
		// first poll has been broadcast, hence the wait below.
		server.create().startCommand(0, 1);
		// Four rows are the two vehicles plus the demo row and the add-device row, which the first
		// test checks by name.
		StandIn.waitUntil(() -> list().getAdapter().getCount() == 4);
	}

	@After
	public void tearDown() {
		// the service's poller waits 5 minutes between polls: the map's "real time" button shortens
		// that to 3 s, then the service stops and its poller ends
		map.findViewById(R.id.changeLocation).performClick();
		server.destroy();
		StandIn.stop();
	}

	private ListView list() {
		return (ListView) map.findViewById(R.id.allCar);
	}

	private String rowName(int i) {
		return ((TextView) list().getAdapter().getView(i, null, list()).findViewById(R.txt.name)).getText().toString();
	}

	private MapView mapView() {
		return (MapView) map.findViewById(R.id.map11);
	}

	/**
	 * GeoPoint takes microdegrees, so 30.5 becomes 30500000; the null argument makes toPixels
	 * return a new Point.
	 */
	private Point pixels(double lat, double lon) {
		return mapView().getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6)), null);
	}

	private void touch(int action, float x, float y, long down) {
		mapView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** The cards MainTabActivity would show: the broadcasts a marker tap sends. */
	private List<Intent> cards() {
		final List<Intent> cards = new ArrayList<Intent>();
		// The receiver is registered before any tap, so a card broadcast sent right after the
		// touch is still collected; callers wait on the list because delivery happens on the main
		// thread.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				cards.add(intent);
			}
		}, new IntentFilter("com.renrevia.webcarnet.container.showOverlayContainer"));
		return cards;
	}

	private void tap(int x, int y) {
		// Both events share one downTime, so the map sees one short tap rather than two gestures.
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		touch(MotionEvent.ACTION_UP, x, y, down);
	}

	@Test
	public void showsTheCarsAndOpensTheCardOfATappedCar() throws Exception {
		final List<Intent> cards = cards();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			names.add(rowName(i));
		}
		assertTrue(names.toString(), names.contains("阳光宝盒") && names.contains("护车卫士汽车") && names.contains("模拟车辆") && names.contains("添加设备"));

		Point p = pixels(30.5, 114.3);
		// The tap lands 5 px above the car's point, the same offset every marker tap in these
		// tests uses.
		tap(p.x, p.y - 5);
		StandIn.waitUntil(() -> !cards.isEmpty());
		// flag 1 marks a car's card; the user's own marker sends 0, as the location test checks.
		assertEquals(1, cards.get(0).getIntExtra("flag", -1));
		assertEquals(PLACED, ((PointInfo) cards.get(0).getParcelableExtra("device")).getMdn());
	}

	private int row(String name) {
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			if (rowName(i).equals(name)) {
				return i;
			}
		}
		// A missing row fails with its name, so a renamed entry is easy to spot.
		throw new AssertionError(name);
	}

	private void tapRow(String name) {
		int i = row(name);
		// No view is passed; the position and the id are both the row index.
		list().performItemClick(null, i, i);
	}

	@Test
	public void carListCentresAPlacedCarAndSaysWhenACarHasNoPosition() throws Exception {
		tapRow("护车卫士汽车");
		// UNPLACED has no report, so tapping it gives this toast instead of moving the map; only
		// the placed car is checked for centring.
		assertEquals("设备未上传位置信息\n请确认设备运行状态", ShadowToast.getTextOfLatestToast());
		tapRow("阳光宝盒");
		Point p = pixels(30.5, 114.3);
		// Centring is exact: after the row tap, 30.5,114.3 projects to exactly half the map's
		// width and height.
		assertEquals(mapView().getWidth() / 2, p.x);
		assertEquals(mapView().getHeight() / 2, p.y);
	}

	@Test
	public void showAllStaysOnAfterACarWasPicked() throws Exception {
		tapRow("阳光宝盒");
		map.findViewById(R.btn.all).performClick();
		// the next update, with both cars placed, shows both: the map centres between them
		ArrayList<PointInfo> update = new ArrayList<PointInfo>(Constants.pointInfos2);
		for (PointInfo p : update) {
			if (p.getMdn().equals(UNPLACED)) {
				p.setLat(30.6);
				p.setLon(114.4);
			}
		}
		app.sendBroadcast(new Intent("com.renrevia.webcarnet.device.queryAll").putParcelableArrayListExtra("pointInfos", update));
		// Idling the main looper makes the receiver handle the broadcast before the projection is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Point mid = pixels(30.55, 114.35);
		assertEquals(mapView().getWidth() / 2, mid.x, 1);
		assertEquals(mapView().getHeight() / 2, mid.y, 1);
	}

	@Test
	public void carListOpensTheDemoAndAddDevice() throws Exception {
		tapRow("添加设备");
		assertEquals(AddVehicleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		tapRow("模拟车辆");
		Intent demo = shadowOf(app).getNextStartedActivity();
		assertEquals(MainDemoActivity.class.getName(), demo.getComponent().getClassName());
		assertEquals(sign, demo.getStringExtra("sign"));
		assertEquals("login", demo.getStringExtra("flag"));
		assertTrue(map.isFinishing());
	}

	@Test
	public void showsTheUserWhereThePhoneIs() throws Exception {
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(30.6);
		gps.setLongitude(114.4);
		gps.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
		final List<Intent> cards = cards();
		// Resetting to 0 means the wait only passes once LocationTools2 has written the simulated
		// 30.6 fix.
		Constants.lat = 0;
		LocationTools2 tools = new LocationTools2(app); // as MainTabActivity starts it
		tools.start();
		try {
			StandIn.waitUntil(() -> Math.abs(Constants.lat - 30.6) < 0.01);
		} finally {
			// The interrupt sits in finally so the thread stops even when the wait times out.
			tools.interrupt();
		}
		// the map follows the user: the user's marker is at its centre
		tap(mapView().getWidth() / 2, mapView().getHeight() / 2 - 5);
		StandIn.waitUntil(() -> !cards.isEmpty());
		// flag 0 marks the user's card, and its latitude must be within 0.02 of the simulated
		// 30.6.
		assertEquals(0, cards.get(0).getIntExtra("flag", -1));
		assertEquals(30.6, ((PointInfo) cards.get(0).getParcelableExtra("device")).getLat(), 0.02);
	}

	@Test
	public void longPressOnACarOpensItsDetail() throws Exception {
		Point p = pixels(30.5, 114.3);
		long down = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent; 1 s of real sleep plus 1 s of main-looper time lets the
		// long-press fire with no ACTION_UP.
		touch(MotionEvent.ACTION_DOWN, p.x, p.y, down);
		SystemClock.sleep(1000);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailDeviceActivity.class.getName(), detail.getComponent().getClassName());
		// The detail gets the car as a Car parcel whose vnum is the tracker number.
		assertEquals(PLACED, ((Car) detail.getParcelableExtra("car")).getVnum());
	}
}
