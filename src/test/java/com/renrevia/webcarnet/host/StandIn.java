/*
 * Holds one static server for each test run. start launches it on a free port and points
 * CarNetTool's server setting at it, stop shuts it down, and every other method talks to that same
 * server, so start must come first. get turns each reply into a JSONObject. register, login,
 * addVehicle and report play another phone or a tracker through plain requests. waitUntil runs the
 * paused main looper between checks, so the app's posted work can happen while the test waits.
 */
package com.renrevia.webcarnet.host;

import android.os.Looper;

import com.renrevia.webcarnet.util.CarNetTool;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the jobs' tests share: a fresh stand-in server the app is pointed at, the other side of a
 * job (another user, a tracker) through the server's own requests, and waiting as a user waits.
 */
public final class StandIn {

	/**
	 * Shared by every method of the class; it is null before start and after stop.
	 */
	public static StandInServer server;

	/** Starts a fresh stand-in server on a free port and points the app's setting at it. */
	public static void start() {
		server = StandInServer.start(0);
		CarNetTool.setServer("http://127.0.0.1:" + server.getPort());
	}

	public static void stop() {
		// A stop without a start, or a second stop, does nothing.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** One request to the stand-in (path and query, e.g. "/?cmd=login&..."); the reply as JSON. */
	public static JSONObject get(String pathAndQuery) throws Exception {
		// Each call opens a new connection to the current server's port.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + pathAndQuery).openConnection();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Collects the whole body before parsing.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		String body = new String(out.toByteArray(), "UTF-8");
		// A body that is not a JSON object is wrapped under the key body, so callers always get a
		// JSONObject; a plain reply OK becomes {"body":"OK"}.
		return body.startsWith("{") ? new JSONObject(body) : new JSONObject().put("body", body);
	}

	/** Registers a user as another phone would: authword, then zc with the code. */
	public static void register(String phone, String pwd) throws Exception {
		// Each step must answer b "0", or the test fails at that step.
		assertEquals("0", get("/?cmd=authword&sim=" + phone).getString("b"));
		assertEquals("0", get("/?cmd=zc&zcuser=" + phone + "&password=" + pwd).getString("b"));
	}

	/** Logs a user in as another phone would; gives its sign. */
	public static String login(String phone, String pwd) throws Exception {
		// A b other than "0" fails the test before the sign is read.
		JSONObject r = get("/?cmd=login&loginName=" + phone + "&password=" + pwd);
		assertEquals("0", r.getString("b"));
		return r.getString("sign");
	}

	/** Binds a device of devices.txt to the user of sign (zcauth, then zhcv with its code). */
	public static void addVehicle(String sign, String mdn, String tid) throws Exception {
		get("/?cmd=zcauth&sign=" + sign + "&mdn=" + mdn);
		// Only the zhcv step is checked; the zcauth reply is not read.
		assertEquals("0", get("/?cmd=zhcv&sign=" + sign + "&mdn=" + mdn + "&tid=" + tid).getString("b"));
	}

	/** A tracker's report: a position, and an alarm text or null. */
	public static void report(String mdn, double lat, double lon, int speed, String alarm) throws Exception {
		get("/device?mdn=" + mdn + "&lat=" + lat + "&lon=" + lon + "&speed=" + speed
				+ (alarm == null ? "" : "&alarm=" + java.net.URLEncoder.encode(alarm, "UTF-8")));
	}

	/** Runs the main looper until the condition holds, as a user waits for the screen (10 s at most). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// 200 rounds with a 50 ms sleep make the 10 s limit. The condition is checked after each
		// idle, so a condition that already holds returns before any sleep.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		// Fails the test once all 200 rounds pass without the condition holding.
		fail("timed out waiting");
	}
}
