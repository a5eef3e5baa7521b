package com.renrevia.webcarnet.devices;

import android.content.Intent;
import android.os.Looper;

import com.renrevia.webcarnet.activity.MainTabActivity;
import com.renrevia.webcarnet.activity.RelationActivity;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.ParseJSON;
import com.renrevia.webcarnet.host.StandIn;

import com.renrevia.webcarnet.util.CarNetTool;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user with vehicles, logged in as LoginActivity leaves the app: its Constants set and the
 * intent it starts MainTabActivity with.
 */
final class Session {

	/** The extras MainTabActivity gives its relation tab (RelationActivity). */
	static Intent relationTab(Intent main) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RelationActivity.class);
		for (String key : new String[] {"sign", "mdn", "jsonStr", "loginname", "pwd", "owner"}) {
			intent.putExtra(key, main.getStringExtra(key));
		}
		return intent;
	}

	/** An image on the stand-in's image path, as an earlier upload left it. */
	static void upload(String name) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(CarNetTool.serverHost + "/imgs/upimg?actname=up&imgname=" + name).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(new byte[] {1, 2, 3});
		assertTrue(new java.util.Scanner(c.getInputStream()).nextLine().startsWith("ok"));
	}

	/** As StandIn.waitUntil, the main looper's clock running on (frames, delayed posts) as it waits. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting");
	}

	/** Registers phone, binds the devices (mdn, tid pairs) and logs in; gives MainTabActivity's intent. */
	static Intent login(String phone, String... devices) throws Exception {
		StandIn.register(phone, "pw");
		String sign = StandIn.login(phone, "pw");
		for (int i = 0; i < devices.length; i += 2) {
			StandIn.addVehicle(sign, devices[i], devices[i + 1]);
		}
		JSONObject r = StandIn.get("/?cmd=login&loginName=" + phone + "&password=pw");
		String jsonStr = r.toString();
		Constants.loginname = phone;
		Constants.pwd = "pw";
		Constants.sign = r.getString("sign");
		Constants.jsonStr = jsonStr;
		Constants.owner = r.getString("owner");
		Constants.startmdn = r.getJSONObject("v1").getString("mdn");
		Constants.carsall1 = ParseJSON.parseLoginStr(jsonStr);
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
