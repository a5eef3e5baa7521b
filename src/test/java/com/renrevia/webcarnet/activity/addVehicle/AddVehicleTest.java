/*
 * Drives the add-device flow end to end against the StandIn server. A logged-in main tab opens the
 * map, the map's add row starts AddVehicleActivity, and verifying a SIM either starts
 * NextAddVehicleActivity or binds the device at once. Submitting the code returns to
 * MainTabActivity. Each activity start is taken from the application shadow's queue and built by
 * hand with that intent, so the test performs every hand-off itself. The second test covers the
 * behaviour of each device type and the refusals whose toast text comes from the server.
 * Controllers and the service kept in fields are torn down after each test, before StandIn stops.
 */
package com.renrevia.webcarnet.activity.addVehicle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.LiveMapTest;
import com.renrevia.webcarnet.activity.MainTabActivity;
import com.renrevia.webcarnet.activity.OrderPanellActivity1;
import com.renrevia.webcarnet.broad.LocalCarServer;
import com.renrevia.webcarnet.entity.Car;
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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J7: add a device (AddVehicleActivity → NextAddVehicleActivity), then find it in My devices and on the map. */
@RunWith(RobolectricTestRunner.class)
public class AddVehicleTest {

	/**
	 * The main screen opened as logged in, and the one rebuilt from the intent that the finished
	 * add flow starts; tearDown pauses, stops and destroys both.
	 */
	ActivityController<MainTabActivity> tab;
	ActivityController<MainTabActivity> tab2;
	/**
	 * The position service started when the devices tab is opened again; destroyed in tearDown
	 * only if the test got that far.
	 */
	ServiceController<LocalCarServer> server;
	Application app;

	@Before
	public void setUp() {
		StandIn.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.destroy();
		}
		// Either controller may be null when a test failed early or never opened a second main
		// screen.
		for (ActivityController<MainTabActivity> c : new ActivityController[] {tab, tab2}) {
			if (c != null) {
				c.pause().stop().destroy();
			}
		}
		// Stopped last, after every activity and service built on top of it has been destroyed.
		StandIn.stop();
	}

	/** Waits for the next activity the app starts (from a worker thread) and gives its intent. */
	Intent nextStarted(Class<? extends Activity> type) throws Exception {
		// The start happens on a worker thread, so this polls until an intent is queued rather
		// than checking once. getNextStartedActivity then removes that intent, so each call
		// consumes exactly one start.
		StandIn.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Fails if the next start was a different screen, which pins down the order of the
		// hand-offs.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Types the SIM on AddVehicleActivity (type by its spinner index) and presses verify. */
	static void verify(AddVehicleActivity add, int type, String sim) {
		((Spinner) add.findViewById(R.id.city)).setSelection(type);
		// Idling the main looper lets the spinner's selection callback run before the SIM is typed
		// and verify is pressed, so the chosen type is in effect.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((EditText) add.findViewById(R.id.edit)).setText(sim);
		add.findViewById(R.id.Button_test).performClick();
	}

	/**
	 * Depth-first search for a TextView at any depth whose text equals the given string exactly.
	 * Unlike the text collector in the static-screens test, it ignores visibility and does not
	 * trim.
	 */
	static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void addFromTheMapThenInMyDevicesAndOnTheMap() throws Exception {
		StandIn.register("13900000021", "123456");
		StandIn.report("14700000001", 30.5801, 114.2901, 0, null);
		tab = LiveMapTest.openAsLoggedIn("13900000021");
		// Discards the service start queued by opening the main tab, so the later
		// getNextStartedService returns the start caused by clicking the devices tab.
		shadowOf(app).getNextStartedService();
		OrderPanellActivity1 map = (OrderPanellActivity1) tab.get().getLocalActivityManager().getActivity("shebei");

		// the side list's add-device row
		ListView list = (ListView) map.findViewById(R.id.allCar);
		// Row 0 of the side list is the add-device entry, identified by this mdn.
		assertEquals("8888888888", ((PointInfo) list.getAdapter().getItem(0)).getMdn());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Built from the captured intent, so any extras the map put on it reach
		// AddVehicleActivity.
		AddVehicleActivity add = Robolectric.buildActivity(AddVehicleActivity.class, nextStarted(AddVehicleActivity.class)).setup().get();
		// Spinner index 1 selects the type whose next step asks for the code only, as the checks
		// below confirm.
		verify(add, 1, "14700000001");

		// zcauth asks for the device's code only
		NextAddVehicleActivity next = Robolectric.buildActivity(NextAddVehicleActivity.class, nextStarted(NextAddVehicleActivity.class)).setup().get();
		assertEquals("请输入众景汽车卫士的验证码", ((TextView) next.findViewById(R.id.loginTxt)).getText().toString());
		// For this type the old-code row is hidden.
		assertEquals(View.GONE, next.findViewById(R.linear.yedit).getVisibility());
		((EditText) next.findViewById(R.id.edit)).setText("8301");
		next.findViewById(R.id.Button_test).performClick();
		// Success starts MainTabActivity; the toast is read after that start, so it has already
		// been shown.
		Intent home = nextStarted(MainTabActivity.class);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

		// back home on My devices, which lists the new vehicle by its name
		tab2 = Robolectric.buildActivity(MainTabActivity.class, home).setup();
		MainTabActivity main = tab2.get();
		// The returned main screen opens on the relation tab.
		assertEquals("relation", main.getLocalActivityManager().getCurrentId());
		ListView mine = (ListView) main.getLocalActivityManager().getActivity("relation").findViewById(R.id.carlistView);
		assertEquals("护车卫士汽车", ((Car) mine.getAdapter().getItem(0)).getVname());

		// and on the map, from LocalCarServer's eposi
		main.findViewById(R.btn.shebei).performClick();
		// Clicking the devices tab only queues LocalCarServer's start, so the service is built and
		// started here from that queued intent.
		server = Robolectric.buildService(LocalCarServer.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		OrderPanellActivity1 map2 = (OrderPanellActivity1) main.getLocalActivityManager().getActivity("shebei");
		ListView list2 = (ListView) map2.findViewById(R.id.allCar);
		// The poll is asynchronous, so this waits until the list has three rows and one of them
		// shows the new vehicle's name.
		StandIn.waitUntil(() -> list2.getAdapter().getCount() == 3 && shows(list2, "护车卫士汽车"));
		// Row 0 now carries the latitude reported for this SIM at the start of the test, which
		// shows the position came through the poll.
		assertEquals(30.5801, ((PointInfo) list2.getAdapter().getItem(0)).getLat(), 1e-6);
	}

	@Test
	public void eachDeviceTypeAndRefusals() throws Exception {
		StandIn.register("13900000022", "123456");
		StandIn.register("13900000023", "123456");
		// A second account binds the SIM in advance so the server's already-bound refusal can be
		// provoked.
		StandIn.addVehicle(StandIn.login("13900000023", "123456"), "14700000001", "8301");
		LiveMapTest.loggedIn("13900000022");
		// The current session sign authenticates the direct qveh queries made to StandIn below.
		String sign = com.renrevia.webcarnet.contants.Constants.sign;
		AddVehicleActivity add = Robolectric.buildActivity(AddVehicleActivity.class).setup().get();

		// a SIM that is not 11 digits; a SIM another user has bound: the server's desc
		verify(add, 0, "1470000");
		// Seven digits fail the local length check, so the toast appears without waiting on any
		// reply.
		assertEquals("SIM卡号格式不符要求", ShadowToast.getTextOfLatestToast());
		verify(add, 0, "14700000001");
		// This SIM belongs to the other account; the refusal text comes from the server's reply,
		// so the test waits for it.
		StandIn.waitUntil(() -> "该设备已被其他用户绑定".equals(ShadowToast.getTextOfLatestToast()));

		// 汽车360: dnzc binds it at once
		verify(add, 2, "14700000005");
		// With type index 2 the device is bound straight from AddVehicleActivity, with no code
		// page.
		StandIn.waitUntil(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		// v1 in the qveh answer is the account's first vehicle, and it must be the SIM just bound.
		assertEquals("14700000005", StandIn.get("/?cmd=qveh&sign=" + sign).getJSONObject("v1").getString("mdn"));

		// a device asking the code and the old code: the old-code row shows, both are sent
		verify(add, 0, "14700000002");
		NextAddVehicleActivity next = Robolectric.buildActivity(NextAddVehicleActivity.class, nextStarted(NextAddVehicleActivity.class)).setup().get();
		// This device type shows the old-code row, so both the code and the old code are filled in
		// and sent.
		assertEquals(View.VISIBLE, next.findViewById(R.linear.yedit).getVisibility());
		((EditText) next.findViewById(R.id.edit)).setText("6602");
		((EditText) next.findViewById(R.id.edit1)).setText("20130602");
		next.findViewById(R.id.Button_test).performClick();
		// Only the return to the main screen is checked; the captured intent is discarded.
		nextStarted(MainTabActivity.class);

		// a device whose code the server fills in; a wrong code is refused with the server's desc
		add = Robolectric.buildActivity(AddVehicleActivity.class).setup().get();
		verify(add, 0, "14700000003");
		next = Robolectric.buildActivity(NextAddVehicleActivity.class, nextStarted(NextAddVehicleActivity.class)).setup().get();
		EditText code = (EditText) next.findViewById(R.id.edit);
		// The code field arrives pre-filled with the value the server returned for this SIM; it is
		// then changed to a wrong code.
		assertEquals("7703", code.getText().toString());
		code.setText("7700");
		next.findViewById(R.id.Button_test).performClick();
		StandIn.waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

		JSONObject mine = StandIn.get("/?cmd=qveh&sign=" + sign);
		// The account ends with two vehicles: the one bound at once and the one sent with both
		// codes. The wrong-code attempt added nothing.
		assertEquals(2, mine.getInt("vn"));
	}
}
