/*
 * Exercises the live map, the "shebei" tab of MainTabActivity, against StandIn: car positions
 * reported to StandIn reach the map through LocalCarServer, which the tab asks to start and the
 * test then builds from the queued service intent, while the user's own place comes from a
 * simulated GPS fix. loggedIn sets the static Constants and intent extras a login leaves behind,
 * so MainTabActivity can be opened without a login screen, and other tests reuse it. tearDown
 * shuts the services and then the tab down before StandIn stops.
 */
package com.renrevia.webcarnet.activity;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.broad.LocalCarServer;
import com.renrevia.webcarnet.broad.SalarmServer;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.ParseJSON;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.host.StandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: the live map, MainTabActivity's first tab, fed by LocalCarServer (eposi) and LocationTools2. */
@RunWith(RobolectricTestRunner.class)
public class LiveMapTest {

	/**
	 * The vehicle number both tests add to the account with addVehicle.
	 */
	static final String CAR = "14700000001";

	/**
	 * Kept in fields so tearDown can shut them down even when an assertion fails.
	 */
	ActivityController<MainTabActivity> tab;
	ServiceController<LocalCarServer> server;
	ServiceController<SalarmServer> salarm;

	@Before
	public void setUp() {
		StandIn.start();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.destroy();
		}
		if (salarm != null) {
			salarm.destroy();
		}
		if (tab != null) {
			// The tab goes through pause, stop and destroy before StandIn stops, ending its
			// lifecycle in order.
			tab.pause().stop().destroy();
		}
		StandIn.stop();
	}

	/** Opens MainTabActivity as LoginActivity does after a login. */
	public static ActivityController<MainTabActivity> openAsLoggedIn(String phone) throws Exception {
		return Robolectric.buildActivity(MainTabActivity.class, loggedIn(phone)).setup();
	}

	/**
	 * Logs phone in at the server, sets what LoginActivity sets in a fresh app process and gives the
	 * intent it opens MainTabActivity with.
	 */
	public static Intent loggedIn(String phone) throws Exception {
		// The static fields outlive a test, so they are reset here: userInfo starts unlocated and
		// pointInfos1 holds no earlier cars.
		Constants.fflag = "start";
		Constants.userInfo = new PointInfo();
		Constants.pointInfos1.clear();
		// The password is fixed at 123456, so every phone passed in must have been registered with
		// it.
		String jsonStr = StandIn.get("/?cmd=login&loginName=" + phone + "&password=123456").toString();
		JSONObject json = new JSONObject(jsonStr);
		Constants.loginname = phone;
		Constants.pwd = "123456";
		Constants.sign = json.getString("sign");
		Constants.jsonStr = jsonStr;
		Constants.owner = json.getString("owner");
		Constants.carsall1 = ParseJSON.parseLoginStr(jsonStr);
		// startmdn is read from the reply's "v1" object; getJSONObject throws when the account has
		// no vehicle.
		Constants.startmdn = json.getJSONObject("v1").getString("mdn");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class);
		intent.putExtra("jsonStr", jsonStr);
		intent.putExtra("mdn", Constants.startmdn);
		intent.putExtra("sign", Constants.sign);
		intent.putExtra("pwd", "123456");
		intent.putExtra("loginname", phone);
		intent.putExtra("flag", "login");
		intent.putExtra("owner", Constants.owner);
		return intent;
	}

	/** A tap on the map at a point, as a finger does. */
	static void tap(MapView map, GeoPoint at) {
		// The projection turns the geographic point into a screen pixel; the tap lands 5 px above
		// it.
		Point p = map.getProjection().toPixels(at, null);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		// A down and an up 50 ms apart at the same spot form a tap, and the idle runs what the map
		// posts for it.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static Point centre(MapView map) {
		// Integer division, so on an odd size the centre is rounded down.
		return new Point(map.getWidth() / 2, map.getHeight() / 2);
	}

	@Test
	public void carsAndUserOnTheMapPopupCardAndFollow() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandIn.register("13900000011", "123456");
		StandIn.addVehicle(StandIn.login("13900000011", "123456"), CAR, "8301");
		// The car reports a position with speed 40 and no alarm text.
		StandIn.report(CAR, 30.5801, 114.2901, 40, null);
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(30.5);
		gps.setLongitude(114.3);
		gps.setTime(System.currentTimeMillis());
		// The simulated fix at 30.5, 114.3 is what fills in the user's place in
		// Constants.userInfo.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);

		tab = openAsLoggedIn("13900000011");
		final MainTabActivity main = tab.get();
		final OrderPanellActivity1 map = (OrderPanellActivity1) main.getLocalActivityManager().getActivity("shebei");
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(LocalCarServer.class.getName(), start.getComponent().getClassName());
		// Robolectric does not run a service the app starts, so it is built from the queued intent
		// with startId 1.
		server = Robolectric.buildService(LocalCarServer.class, start).create().startCommand(0, 1);

		// the side list: the car by its name, then the demo car and the add-device row
		final ListView list = (ListView) map.findViewById(R.id.allCar);
		// The wait also needs the user's latitude to be set, since the user's own marker is tapped
		// later.
		StandIn.waitUntil(() -> list.getAdapter().getCount() == 3 && Constants.userInfo.getLat() != 0);
		PointInfo car = (PointInfo) list.getAdapter().getItem(0);
		assertEquals(CAR, car.getMdn());

		// the car in the list centres the map on it; a tap on its marker opens the popup card
		MapView mapView = (MapView) map.findViewById(R.id.map11);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// GeoPoint takes microdegrees: 30.5801 becomes 30580100 and 114.2901 becomes 114290100.
		GeoPoint carPoint = new GeoPoint(30580100, 114290100);
		assertEquals(centre(mapView), mapView.getProjection().toPixels(carPoint, null));
		tap(mapView, carPoint);
		assertEquals(View.VISIBLE, main.findViewById(R.id.overlayContainer).getVisibility());
		assertEquals("护车卫士汽车", ((TextView) main.findViewById(R.txt.name)).getText().toString());
		assertEquals("行驶", ((TextView) main.findViewById(R.txt.speed)).getText().toString());
		assertEquals("40 km/h", ((TextView) main.findViewById(R.txt.speed1)).getText().toString());

		// share reaches ShareActivity with the car's position
		main.findViewById(R.btn.share).performClick();
		// getNextStartedActivity takes the intent off the queue, so later checks see only later
		// starts.
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(30.5801, share.getDoubleExtra("lat", 0), 1e-6);

		// favourite asks for a name; track asks for the time span; message opens the message tab
		main.findViewById(R.btn.fav).performClick();
		assertEquals("添加收藏", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		main.findViewById(R.btn.track).performClick();
		assertEquals("时间选择", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		main.findViewById(R.btn.msg).performClick();
		// Each tab button switches the LocalActivityManager to the activity with that tab's tag.
		assertEquals("message", main.getLocalActivityManager().getCurrentId());
		main.findViewById(R.btn.mine).performClick();
		assertEquals("mine", main.getLocalActivityManager().getCurrentId());
		main.findViewById(R.btn.relation).performClick();
		assertEquals("relation", main.getLocalActivityManager().getCurrentId());
		main.findViewById(R.btn.shebei).performClick();
		assertEquals("shebei", main.getLocalActivityManager().getCurrentId());

		// a long press on the car opens its detail
		Point at = mapView.getProjection().toPixels(carPoint, null);
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		// Idling the looper for a second lets the long-press callback fire before the finger
		// lifts.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, at.x, at.y, 0));
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailDeviceActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(CAR, ((com.renrevia.webcarnet.entity.Car) detail.getParcelableExtra("car")).getVnum());

		// my location centres the map on the user; a tap on the user shows the card without track
		map.findViewById(R.id.myLocation).performClick();
		// The user's degrees are multiplied by 1e6 and cut to int, so 30.5 becomes 30500000.
		GeoPoint me = new GeoPoint((int) (Constants.userInfo.getLat() * 1e6), (int) (Constants.userInfo.getLon() * 1e6));
		assertEquals(centre(mapView), mapView.getProjection().toPixels(me, null));
		tap(mapView, me);
		assertEquals(View.VISIBLE, main.findViewById(R.id.overlayContainer).getVisibility());
		// The card for the user hides the track button that a car's card shows.
		assertEquals(View.GONE, main.findViewById(R.btn.track).getVisibility());
		mapView.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A tap on the map itself hides the card again.
		assertEquals(View.GONE, main.findViewById(R.id.overlayContainer).getVisibility());

		// of the two 车友圈 buttons, the map shows the one it wires
		assertEquals(View.VISIBLE, map.findViewById(R.id.circle).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.btn.back1).getVisibility());

		// satellite on; all cars and the user in view
		map.findViewById(R.id.wei).performClick();
		assertTrue(mapView.isSatellite());
		map.findViewById(R.id.all).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (GeoPoint g : new GeoPoint[] {me, carPoint}) {
			Point p = mapView.getProjection().toPixels(g, null);
			// Each point's pixel has to lie within the map's width and height once all are in
			// view.
			assertTrue(p.x >= 0 && p.x <= mapView.getWidth() && p.y >= 0 && p.y <= mapView.getHeight());
		}

		// follow on: LocalCarServer polls every 3 s, and the map follows the car it centred on
		map.findViewById(R.id.changeLocation).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("位置实时更新", ShadowToast.getTextOfLatestToast());
		// Selecting the car again makes it the car the map follows.
		list.performItemClick(list.getChildAt(0), 0, 0);
		StandIn.report(CAR, 30.5901, 114.3001, 30, null);
		final GeoPoint moved = new GeoPoint(30590100, 114300100);
		// The car moves to 30.5901, 114.3001, that is 30590100 and 114300100 in microdegrees; the
		// map is centred on it only after LocalCarServer's next poll.
		StandIn.waitUntil(() -> centre(mapView).equals(mapView.getProjection().toPixels(moved, null)));
		// A second tap on the same button turns following off.
		map.findViewById(R.id.changeLocation).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("取消位置实时更新", ShadowToast.getTextOfLatestToast());

		// BACK asks before leaving, then stops the position service
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// Confirming the BACK prompt finishes the tab and stops LocalCarServer, read from the
		// stopped-service queue.
		assertEquals(LocalCarServer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
	@Test
	public void carWithoutPositionAlarmOnTheMapAndOwnerToMyDevices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandIn.register("13900000012", "123456");
		String sign = StandIn.login("13900000012", "123456");
		StandIn.addVehicle(sign, CAR, "8301");
		// The second device is added but never reports a position.
		StandIn.addVehicle(sign, "14700000003", "7703");
		StandIn.report(CAR, 30.5801, 114.2901, 0, null);
		tab = openAsLoggedIn("13900000012");
		MainTabActivity main = tab.get();
		OrderPanellActivity1 map = (OrderPanellActivity1) main.getLocalActivityManager().getActivity("shebei");
		// an update without its positions is said
		app.sendBroadcast(new Intent("com.renrevia.webcarnet.device.queryAll"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The broadcast is sent before LocalCarServer has run, so there are no positions yet and
		// the screen says so.
		assertEquals("当前无车辆信息，请重新点击", ShadowToast.getTextOfLatestToast());
		server = Robolectric.buildService(LocalCarServer.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		final ListView list = (ListView) map.findViewById(R.id.allCar);
		// Four rows this time: the two devices plus the demo car and the add-device row.
		StandIn.waitUntil(() -> list.getAdapter().getCount() == 4);
		// the user is not located yet: the first update shows all placed cars, here the one car
		MapView mapView = (MapView) map.findViewById(R.id.map11);
		// No GPS fix is simulated here, so the map centres on the one car with a position.
		assertEquals(centre(mapView), mapView.getProjection().toPixels(new GeoPoint(30580100, 114290100), null));

		// the device that never reported is listed but has no place on the map
		assertEquals("14700000003", ((PointInfo) list.getAdapter().getItem(1)).getMdn());
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Tapping the device with no position shows a toast instead of moving the map.
		assertEquals("设备未上传位置信息\n请确认设备运行状态", ShadowToast.getTextOfLatestToast());

		// the tracker's alarm reaches the map through SalarmServer, started as LoginActivity starts it
		StandIn.report(CAR, 30.5801, 114.2901, 0, "震动报警");
		Intent alarmService = new Intent(app, SalarmServer.class);
		alarmService.putExtra("jsonStr", Constants.jsonStr);
		alarmService.putExtra("mdn", Constants.startmdn);
		alarmService.putExtra("sign", Constants.sign);
		alarmService.putExtra("loginname", "13900000012");
		alarmService.putExtra("sflag", "true");
		// The extras match the ones the login passes when it starts SalarmServer.
		salarm = Robolectric.buildService(SalarmServer.class, alarmService).create().startCommand(0, 1);
		final View alarm = map.findViewById(R.id.alarm);
		StandIn.waitUntil(() -> alarm.getVisibility() == View.VISIBLE);
		map.findViewById(R.id.carlist).performClick();
		// Opening the car list hides the alarm sign again.
		assertEquals(View.GONE, alarm.getVisibility());

		// My devices gets the owner it hands on to the device screens
		main.findViewById(R.btn.relation).performClick();
		// The devices tab is started with the owner value set at login.
		assertEquals(Constants.owner, main.getLocalActivityManager().getActivity("relation").getIntent().getStringExtra("owner"));
	}
}
