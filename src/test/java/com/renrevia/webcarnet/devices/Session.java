/*
 * Shared helpers for the device tests. login puts StandIn and the app's static Constants into the
 * state a finished login leaves, and returns the MainTabActivity intent the other helpers start
 * from. relationTab and openDetail go from that intent to RelationActivity and then a car's
 * DetailDeviceActivity. storePosition copies the live map's handling of eposi into DbHandler.
 * upload and image use HTTP on serverHost's image path. waitUntil is the polling loop every test
 * uses. Call login first, because storePosition reads Constants.sign.
 */
package com.renrevia.webcarnet.devices;

import android.content.Intent;
import android.os.Looper;

import com.example.webcarnet.R;
import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.renrevia.webcarnet.activity.DetailDeviceActivity;
import com.renrevia.webcarnet.activity.MainTabActivity;
import com.renrevia.webcarnet.activity.RelationActivity;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.ParseJSON;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.host.StandIn;
import com.renrevia.webcarnet.util.CarNetTool;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user with vehicles, logged in as LoginActivity leaves the app: its Constants set and the
 * intent it starts MainTabActivity with.
 */
final class Session {

	/** The extras MainTabActivity gives its relation tab (RelationActivity), owner among them as it reads it. */
	static Intent relationTab(Intent main) {
		// Only these six extras are copied; a key missing from the main intent is put with a null
		// value.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RelationActivity.class);
		for (String key : new String[] {"sign", "mdn", "jsonStr", "loginname", "pwd", "owner"}) {
			intent.putExtra(key, main.getStringExtra(key));
		}
		return intent;
	}

	/** RelationActivity's car row → the car's detail. */
	static DetailDeviceActivity openDetail(Intent login, int row) throws Exception {
		RelationActivity relation = Robolectric.buildActivity(RelationActivity.class, Session.relationTab(login)).setup().get();
		// With an always-true condition this returns after a single 50 ms idle, letting posted
		// work run once before the rows are read.
		Session.waitUntil(() -> true);
		SwipeListView cars = (SwipeListView) relation.findViewById(R.id.carlistView);
		// The click goes to the swipe row's front view. The started intent is checked to target
		// DetailDeviceActivity before it is launched.
		cars.getChildAt(row).findViewById(R.id.swipelist_frontview).performClick();
		Intent intent = shadowOf(relation).getNextStartedActivity();
		assertEquals(DetailDeviceActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DetailDeviceActivity.class, intent).setup().get();
	}

	/** The car's position as the live map stores it from the server's eposi. */
	static PointInfo storePosition(String mdn) throws Exception {
		// The eposi reply carries a count "pn" and entries "p1" to "pn", one-based, hence the
		// inclusive loop.
		JSONObject all = StandIn.get("/?cmd=eposi&sign=" + Constants.sign);
		for (int i = 1; i <= all.getInt("pn"); i++) {
			JSONObject p = all.getJSONObject("p" + i);
			if (p.getString("mdn").equals(mdn)) {
				PointInfo info = new PointInfo();
				info.setMdn(mdn);
				info.setLat(p.getDouble("lat"));
				info.setLon(p.getDouble("lon"));
				info.setAddress(p.getString("addrname"));
				info.setSpeed(p.getString("speed"));
				info.setTime(p.getString("time"));
				info.setStatus(p.getInt("vst"));
				// Storing the entry lets the app read the same position the live map would have
				// stored.
				DbHandler.getInstance(RuntimeEnvironment.getApplication()).updatePointInfo(info);
				return info;
			}
		}
		// Null when no eposi entry has this mdn; nothing is then written to DbHandler.
		return null;
	}

	/** An image on the stand-in's image path, as an earlier upload left it. */
	static void upload(String name) throws Exception {
		// setDoOutput makes HttpURLConnection send a POST with the three bytes as body; the
		// reply's first line must start with "ok".
		HttpURLConnection c = (HttpURLConnection) new URL(CarNetTool.serverHost + "/imgs/upimg?actname=up&imgname=" + name).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(new byte[] {1, 2, 3});
		assertTrue(new java.util.Scanner(c.getInputStream()).nextLine().startsWith("ok"));
	}

	/** The size of an image the stand-in holds, or -1. */
	static int image(String name) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(CarNetTool.serverHost + "/imgs/upimg/" + name).openConnection();
		// -1 for any status other than 200; a 200 without a length header also gives -1 from
		// getContentLength.
		return c.getResponseCode() == 200 ? c.getContentLength() : -1;
	}

	/** As StandIn.waitUntil, the main looper's clock running on (frames, delayed posts) as it waits. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// At most 200 rounds: about 10 s of looper time and 10 s of real sleep before failing. A
		// condition already true returns after the first 50 ms idle.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			// idleFor only advances the main looper's clock, so the real sleep gives background
			// threads time to finish their work.
			Thread.sleep(50);
		}
		fail("timed out waiting");
	}

	/** Registers phone, binds the devices (mdn, tid pairs) and logs in; gives MainTabActivity's intent. */
	static Intent login(String phone, String... devices) throws Exception {
		StandIn.register(phone, "pw");
		String sign = StandIn.login(phone, "pw");
		// Devices come as mdn, tid pairs; an odd count throws when reading devices[i + 1].
		for (int i = 0; i < devices.length; i += 2) {
			StandIn.addVehicle(sign, devices[i], devices[i + 1]);
		}
		// The app's own login command gives the reply LoginActivity works from; Constants.sign is
		// taken from this reply, not from the sign used to bind vehicles above.
		JSONObject r = StandIn.get("/?cmd=login&loginName=" + phone + "&password=pw");
		String jsonStr = r.toString();
		Constants.loginname = phone;
		Constants.pwd = "pw";
		Constants.sign = r.getString("sign");
		Constants.jsonStr = jsonStr;
		Constants.owner = r.getString("owner");
		// startmdn is the first vehicle entry "v1", which the intent also passes as "mdn".
		Constants.startmdn = r.getJSONObject("v1").getString("mdn");
		Constants.carsall1 = ParseJSON.parseLoginStr(jsonStr);
		Constants.width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels; // as the map tab, opened first, leaves it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class);
		intent.putExtra("jsonStr", jsonStr);
		intent.putExtra("mdn", Constants.startmdn);
		intent.putExtra("sign", Constants.sign);
		intent.putExtra("pwd", "pw");
		intent.putExtra("loginname", phone);
		intent.putExtra("flag", "login");
		intent.putExtra("owner", Constants.owner);
		return intent;
	}
}
