/*
 * Gives the circle tests their shared setup. It registers and logs in users on the StandIn server,
 * copies a full login reply into the static Constants fields the app reads as its session, and
 * creates circles by direct requests. It then drives the app from the circle list to one circle's
 * map. Call user before session or circle, and session before list, because list builds the
 * activity straight from Constants. map and next read the last intent an activity started, so each
 * must follow the click that started it.
 */
package com.renrevia.webcarnet.friend;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.ParseJSON;
import com.renrevia.webcarnet.host.StandIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the circle tests share: the two users of a circle and the app's session after its login. */
public final class Circles {
	/**
	 * Both phones share one password, so user and session can log either of them in with PWD
	 * alone.
	 */
	public static final String OWNER = "13800000001", FRIEND = "13800000002", PWD = "123456";

	/** Registers the user on the stand-in and logs in there as that phone would; gives its sign. */
	public static String user(String phone) throws Exception {
		StandIn.register(phone, PWD);
		return StandIn.login(phone, PWD);
	}

	/** The app logged in as the user, as the login screen leaves it: name, sign, reply and cars. */
	public static String session(String phone) throws Exception {
		// Uses a raw request rather than StandIn.login so the whole reply is kept for jsonStr and
		// the car list, not only the sign. The b field is not checked here, so a failed login
		// surfaces as a JSONException at getString("sign").
		JSONObject r = StandIn.get("/?cmd=login&loginName=" + phone + "&password=" + PWD);
		Constants.loginname = phone;
		Constants.pwd = PWD;
		Constants.sign = r.getString("sign");
		Constants.jsonStr = r.toString();
		// Parsed from the very string stored in jsonStr, so carsall1 and jsonStr always describe
		// the same reply.
		Constants.carsall1 = ParseJSON.parseLoginStr(Constants.jsonStr);
		return Constants.sign;
	}

	/** A circle the user of sign created; gives its id. */
	public static String circle(String sign, String name) throws Exception {
		JSONObject r = StandIn.get("/?cmd=create&sign=" + sign + "&name=" + name + "&memo=m");
		// A b other than "0" fails the test here, before any id is read.
		assertEquals("0", r.getString("b"));
		return r.getString("id");
	}

	/** The circle list as the Me screen's button opens it, once it shows n circles. */
	static MyFriendActivity list(final int n) throws Exception {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MyFriendActivity.class);
		intent.putParcelableArrayListExtra("msgs", Constants.fmessages);
		// setup() runs create, start and resume, so the list's own load has begun before the wait
		// below.
		final MyFriendActivity a = Robolectric.buildActivity(MyFriendActivity.class, intent).setup().get();
		// Counts the laid-out children, so n must not exceed the rows the ListView shows at once.
		StandIn.waitUntil(() -> ((ListView) a.findViewById(R.id.friendlistView)).getChildCount() == n);
		return a;
	}

	/** The circle map of the list's row i, as a tap on the row opens it. */
	static FriendOrderPanellActivity map(MyFriendActivity list, int i) {
		ListView rows = (ListView) list.findViewById(R.id.friendlistView);
		// The click goes to the row's front view, the part a swipe slides, just as a tap on the
		// row does.
		rows.getChildAt(i).findViewById(R.id.swipelist_frontview).performClick();
		return next(list, FriendOrderPanellActivity.class).get();
	}

	/** The screen the activity started last, built from the intent it sent. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails naming the class that was started if another screen opened; if nothing was
		// started, the null intent ends in a NullPointerException.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}
}
