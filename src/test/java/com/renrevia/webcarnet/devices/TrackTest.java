/*
 * Tests route listing and track playback, starting from DetailDeviceActivity's line button. drive
 * sends StandIn reports timed from yesterday 08:00. routesAndPlayback lists trips in
 * DriverLineListActivity, pulls the list to refresh, plays the first trip in LocusActivity and
 * follows the car past its end. trackByTimeFromDeviceDetail covers a car that never reported and a
 * date picked in the time dialog. chooseItem answers the line button's list dialog: item 0 opens
 * the trip list and item 1 the time query. tap, centredOn and trips read the map and list the way
 * a user would.
 */
package com.renrevia.webcarnet.devices;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.fennoza.android.framework.view.PullRefreshListView;
import com.renrevia.webcarnet.activity.DetailDeviceActivity;
import com.renrevia.webcarnet.activity.DriverLineListActivity;
import com.renrevia.webcarnet.activity.LocusActivity;
import com.renrevia.webcarnet.host.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

	private static final String CAR = "14700000001";
	/**
	 * Milliseconds are not cleared in setUp, but the integer division by 1000 drops them.
	 */
	private long yesterday8; // yesterday 08:00 local time, in seconds

	@Before
	public void setUp() {
		StandIn.start();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		c.set(Calendar.HOUR_OF_DAY, 8);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		yesterday8 = c.getTimeInMillis() / 1000;
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	/** The tracker's reports: n points a minute apart from utc, going north 0.01 degrees a minute. */
	private static void drive(long utc, double lat, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// drive(yesterday8, 30.50, 5) gives lats 30.50 to 30.54 at utc yesterday8 to
			// yesterday8 + 240, matching the playback assertions below.
			StandIn.get("/device?mdn=" + CAR + "&lat=" + (lat + 0.01 * i) + "&lon=114.3&speed=40&utc=" + (utc + 60 * i));
		}
	}

	private static void chooseItem(int which) {
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// The click passes a null view and uses which as both position and id.
		choice.getListView().performItemClick(null, which, which);
	}

	private static void tap(MapView map, double lat, double lon) {
		// Degrees become microdegrees by a truncating cast; longitude is passed in, unlike
		// centredOn.
		Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6)), null);
		long t = SystemClock.uptimeMillis();
		// Down and then up 50 ms later at the same point, 5 pixels above the projected spot, so it
		// counts as a tap, not a drag.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
	}

	private static boolean centredOn(MapView map, double lat) {
		// Longitude is fixed at 114.3 as in every drive; the match must be pixel exact against the
		// integer centre.
		Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), 114300000), null);
		return p.x == map.getWidth() / 2 && p.y == map.getHeight() / 2;
	}

	/** The trip rows the list shows. */
	private static int trips(ListView list) {
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows with a time field count, so the pull header and other non-trip rows are
			// skipped.
			n += list.getChildAt(i).findViewById(R.txt.time) != null ? 1 : 0;
		}
		return n;
	}

	@Test
	public void routesAndPlayback() throws Exception {
		Intent login = Session.login("13800000011", CAR, "8301");
		drive(yesterday8, 30.50, 5);
		DetailDeviceActivity detail = Session.openDetail(login, 0);
		detail.findViewById(R.btn.line).performClick();
		// Item 0 starts DriverLineListActivity; its intent is replayed below.
		chooseItem(0);
		DriverLineListActivity routes = Robolectric.buildActivity(DriverLineListActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		PullRefreshListView list = (PullRefreshListView) routes.findViewById(R.id.listView);
		Session.waitUntil(() -> trips(list) == 1);
		// The first trip is child 1, because child 0 is not a trip row.
		View row = list.getChildAt(1);
		// The time has a leading space; the place text gives lat and lon to four decimals.
		assertEquals(" 08:00", ((TextView) row.findViewById(R.txt.time)).getText().toString());
		assertEquals("北纬30.5000度东经114.3000度附近", ((TextView) row.findViewById(R.txt.content)).getText().toString());

		// a later trip shows after a pull
		drive(yesterday8 + 7200, 30.60, 3);
		View header = (View) list.findViewById(R.id.head_contentLayout).getParent();
		// While hidden the header's top padding is minus its height, so h is that height.
		int h = -header.getPaddingTop();
		long t = SystemClock.uptimeMillis();
		// Down at 10, move to 30, then move and lift at 10 + 3h + 30; h = 60 gives 10, 30, 220,
		// 220, a drag of 3h past the first move.
		int[] ys = {10, 30, 10 + 3 * h + 30, 10 + 3 * h + 30};
		for (int i = 0; i < ys.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
					: i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		Session.waitUntil(() -> trips(list) == 2);
		// After the refresh the newer 10:00 trip is child 1, pushing the 08:00 trip to child 2,
		// which is played next.
		assertEquals(" 10:00", ((TextView) list.getChildAt(1).findViewById(R.txt.time)).getText().toString());

		// the first trip plays back
		list.performItemClick(list.getChildAt(2), 2, 0);
		Session.waitUntil(() -> shadowOf(routes).peekNextStartedActivity() != null);
		Intent track = shadowOf(routes).getNextStartedActivity();
		// endTimestr is the last report's utc, yesterday8 + 240.
		assertArrayEquals(new double[] {30.50, 30.51, 30.52, 30.53, 30.54}, track.getDoubleArrayExtra("la"), 1e-9);
		assertEquals(String.valueOf(yesterday8 + 240), track.getStringExtra("endTimestr"));
		ActivityController<LocusActivity> controller = Robolectric.buildActivity(LocusActivity.class, track).setup();
		LocusActivity locus = controller.get();
		MapView map = (MapView) locus.findViewById(R.id.map11);
		Session.waitUntil(() -> centredOn(map, 30.51));
		// Pausing and resuming mid-playback must not stop the marker from going on to the end.
		controller.pause().resume(); // the user looks away for a moment
		SeekBar speed = (SeekBar) locus.findViewById(R.id.seekBar01);
		// The listener is called directly with progress 90 and fromUser true, with no drag on the
		// bar.
		shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 90, true);
		Session.waitUntil(() -> centredOn(map, 30.54));

		// the car went on: five more minutes from the end marker
		drive(yesterday8 + 300, 30.55, 3);
		Session.waitUntil(() -> true);
		tap(map, 30.54, 114.3);
		// Tapping the end marker and choosing item 0 must bring the map to 30.57, the newest
		// report.
		chooseItem(0);
		Session.waitUntil(() -> centredOn(map, 30.57));
	}

	@Test
	public void trackByTimeFromDeviceDetail() throws Exception {
		// Two cars; the second, "14700000003" with tid "7703", never gets a drive.
		Intent login = Session.login("13800000012", CAR, "8301", "14700000003", "7703");
		drive(yesterday8, 30.50, 3);
		// The result is unused; if eposi has no entry for this car, nothing is stored.
		Session.storePosition("14700000003");

		// a car that never reported: no position, no track today, no trips
		DetailDeviceActivity quiet = Session.openDetail(login, 1);
		assertEquals("设备未上传位置信息", ((TextView) quiet.findViewById(R.txt.desc)).getText().toString());
		quiet.findViewById(R.btn.line).performClick();
		// The time query with its default range finds no records and must toast.
		chooseItem(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Session.waitUntil(() -> "尊敬的车联网用户朋友，当前时间段车辆没有行驶记录".equals(ShadowToast.getTextOfLatestToast()));
		quiet.findViewById(R.btn.line).performClick();
		// The trip list for the same car opens but must toast that there are no routes.
		chooseItem(0);
		Robolectric.buildActivity(DriverLineListActivity.class, shadowOf(quiet).getNextStartedActivity()).setup();
		Session.waitUntil(() -> "暂无行驶路线".equals(ShadowToast.getTextOfLatestToast()));

		// yesterday's drive, the date picked in the dialog
		DetailDeviceActivity detail = Session.openDetail(login, 0);
		detail.findViewById(R.btn.line).performClick();
		chooseItem(1);
		AlertDialog times = (AlertDialog) ShadowDialog.getLatestDialog();
		// The date field opens a DatePickerDialog; after the pick, the field must show the date as
		// %tF (yyyy-MM-dd).
		times.findViewById(R.id.editselect).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(yesterday8 * 1000);
		// Calendar.MONTH is zero-based, as updateDate expects.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Session.waitUntil(() -> String.format("%tF", day).equals(((TextView) times.findViewById(R.id.editselect)).getText().toString()));
		times.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Session.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent track = shadowOf(detail).getNextStartedActivity();
		assertEquals(LocusActivity.class.getName(), track.getComponent().getClassName());
		// The query for the picked day returns the three points of yesterday's drive.
		assertArrayEquals(new double[] {30.50, 30.51, 30.52}, track.getDoubleArrayExtra("la"), 1e-9);
		assertEquals(CAR, track.getStringExtra("mdn"));
	}
}
