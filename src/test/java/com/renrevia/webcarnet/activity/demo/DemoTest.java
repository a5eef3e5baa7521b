/*
 * Plays the demo trip under Robolectric, with the main looper on a virtual clock that play
 * advances. setUp logs in the experiment account from the StandIn server and records every
 * MediaPlayer created, so the tests can check sounds. The first test starts the demo from settings
 * and answers an invitation broadcast. It then steps time to watch the car marker move, alarms
 * appear and sound turn off, and to check that play, pause and restart behave. The second test
 * builds OrderPanellDemoActivity2 directly and counts the icon views added to the map as the trip
 * advances. Overlays are addressed by their index in the map's list, so the tests depend on the
 * order in which the screens add them.
 */
package com.renrevia.webcarnet.activity.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.MainTabActivity;
import com.renrevia.webcarnet.activity.SheZhiActivity;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.FriendMessage;
import com.renrevia.webcarnet.host.StandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DemoTest {

	/**
	 * Login extras for the demo account, shaped like a logged-in intent; both tests start their
	 * first screen with it.
	 */
	private Intent login;
	private final List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		// the demo account, as 体验 logs it in
		JSONObject r = StandIn.get("/?cmd=experiment");
		// Set globally before any screen is built, as well as carried in the intent below.
		Constants.sign = r.getString("sign");
		login = new Intent().putExtra("sign", Constants.sign).putExtra("jsonStr", r.toString()).putExtra("loginname", "demo")
				.putExtra("mdn", "").putExtra("pwd", "").putExtra("flag", "login").putExtra("owner", r.getString("owner"));
		// the phone plays the sounds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Shadows are kept in creation order, so the last entry is the most recently created
		// sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	@Test
	public void settingsDemoPlaysTheTripWithAlarmsAndSoundsThenLeadsBack() throws Exception {
		Activity settings = Robolectric.buildActivity(SheZhiActivity.class, login).setup().get();
		settings.findViewById(R.btn.demo).performClick();
		Intent demo = shadowOf(settings).getNextStartedActivity();
		// visible() attaches the window so the map can lay out and receive the touch events sent
		// by tap.
		MainDemoActivity main = Robolectric.buildActivity(MainDemoActivity.class, demo).setup().visible().get();
		Activity shebei = main.getLocalActivityManager().getActivity("shebei");
		MapView map = (MapView) shebei.findViewById(R.id.map11);
		assertEquals(View.VISIBLE, shebei.findViewById(R.btn.back1).getVisibility()); // its own 车友圈
		assertEquals(View.GONE, shebei.findViewById(R.id.circle).getVisibility());
		// Overlay index 2 holds the car's marker and index 3 the alarms.
		ItemizedOverlay<OverlayItem> car = overlay(map, 2), alarms = overlay(map, 3);

		// a car-friend circle's invitation, as SalarmServer hands it on, shows its banner
		FriendMessage invite = new FriendMessage();
		invite.setId("1");
		invite.setName("周末车友");
		invite.setUsername("13900000009");
		invite.setHisname("13900000009");
		invite.setContent("void");
		ArrayList<FriendMessage> invites = new ArrayList<FriendMessage>();
		invites.add(invite);
		main.sendBroadcast(new Intent("com.renrevia.webcarnet.device.friendMessageTitle").putParcelableArrayListExtra("msgs", invites));
		// Broadcast receivers run on the main looper, so idling delivers the invitation before the
		// banner is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.inputContainer).getVisibility());
		assertTrue(((TextView) main.findViewById(R.id.tmp)).getText().toString().contains("周末车友"));
		main.findViewById(R.bnt.sure).performClick(); // the server knows no such invitation: no circle opens
		StandIn.waitUntil(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
		// A failed answer must not start any screen.
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.clickRight).performClick();

		// The car's first point is read after 2.5 s, and the next 1.5 s must move it to a
		// different point.
		play(2500); // two steps
		GeoPoint at = car.getItem(0).getPoint();
		play(1500);
		assertNotEquals(at, car.getItem(0).getPoint());

		// the car's info dialog leads to the devices tab
		tap(map, car.getItem(0).getPoint());
		ShadowDialog.getLatestDialog().findViewById(R.btn.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's ok switches to the relation tab; the devices tab is clicked again so the
		// later steps act on the map.
		assertEquals("relation", main.getLocalActivityManager().getCurrentId());
		main.findViewById(R.btn.shebei).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		play(1500); // step 4 beeps, step 5 is the first alarm
		// The newest player must be playing, which is the beep at step 4.
		assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(sounds.size() - 1).getState());
		play(1500);
		assertTrue(alarms.getItem(0) != null);

		main.findViewById(R.btn.msg1).performClick(); // sound off
		play(1500);
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		// Turning the sound off leaves the music stream at zero volume.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		ItemizedOverlay<OverlayItem> dots = overlay(map, 0);
		main.findViewById(R.btn.share).performClick(); // play while playing: one step now, then the same pace
		shadowOf(Looper.getMainLooper()).idle();
		int steps = count(dots);
		play(1500);
		// Pressing play while already playing takes one step at once; 1.5 s later exactly one more
		// dot exists, which shows the pace is unchanged.
		assertEquals(steps + 1, count(dots));
		// The car overlay still holds a single item.
		assertEquals(1, count(car)); // not yet at the next alarm
		main.findViewById(R.btn.share).performClick(); // pause
		shadowOf(Looper.getMainLooper()).idle();
		at = car.getItem(0).getPoint();
		// While paused, 4.5 s (three steps' worth at 1.5 s) must leave the car where it was.
		play(4500);
		assertEquals(at, car.getItem(0).getPoint());

		main.findViewById(R.btn.fav).performClick(); // restart
		// play(0) runs only the tasks already due, without moving the clock, so the restart's
		// first step is applied.
		play(0);
		assertEquals(30624774, car.getItem(0).getPoint().getLatitudeE6()); // the trip's second point

		main.findViewById(R.btn.msg).performClick(); // back to the real app
		// Leaving the demo starts MainTabActivity.
		assertEquals(MainTabActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSecondDemoDrawsItsTripAndMovesItsIconWithAlarms() throws Exception {
		OrderPanellDemoActivity2 demo = Robolectric.buildActivity(OrderPanellDemoActivity2.class, login).setup().visible().get();
		MapView map = (MapView) demo.findViewById(R.id.map11);
		// The map must hold exactly 22 overlays before the trip starts.
		assertEquals(3 + 19, map.getOverlays().size()); // dots, alarm points, alarms and the trip line
		final List<View> icons = new ArrayList<View>();
		map.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				icons.add(child);
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		// 1000 ms before the first step plus four 1500 ms steps, 7000 ms in all.
		play(1000 + 4 * 1500);
		// the icon is put at the car's point at steps 1, 3 and 4, each time sliding in
		assertEquals(3, icons.size());
		assertTrue(icons.get(2) instanceof ImageView);
		assertTrue(overlay(map, 2).getItem(0) != null); // the alarm at step 5
		assertTrue(overlay(map, 1).getItem(0) != null);
	}

	/**
	 * Counts items by calling getItem with rising indexes until it throws
	 * IndexOutOfBoundsException; an empty overlay gives 0.
	 */
	private static int count(ItemizedOverlay<OverlayItem> overlay) {
		int n = 0;
		try {
			for (;; n++) {
				overlay.getItem(n);
			}
		} catch (IndexOutOfBoundsException e) {
			return n;
		}
	}

	@SuppressWarnings("unchecked")
	private static ItemizedOverlay<OverlayItem> overlay(MapView map, int i) {
		// Unchecked cast; a non-itemized overlay at that index fails with ClassCastException when
		// used.
		return (ItemizedOverlay<OverlayItem>) map.getOverlays().get(i);
	}

	private static void play(long ms) {
		// idleFor moves the paused looper's clock forward by ms, running each task in order as it
		// falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void tap(View map, GeoPoint point) {
		// Converts the geo point to screen pixels under the map's current projection.
		Point p = ((MapView) map).getProjection().toPixels(point, null);
		long now = SystemClock.uptimeMillis();
		// Down and up events share one timestamp and land 5 px above the point, so the map treats
		// them as a single tap.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		// Idling lets the tap handler run and show its dialog before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
