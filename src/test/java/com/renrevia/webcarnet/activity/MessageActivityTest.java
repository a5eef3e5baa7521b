/*
 * Tests the message screens against DbHandler records, and in the first test against the StandIn
 * server and the SalarmServer service as well. layout measures and lays out a root at a fixed 480
 * by 1600 so ListView rows exist for getChildAt. nextStarted reads the activities started through
 * the application. saved writes unread messages for one owner, and messageTab opens
 * MessageActivity for that owner, so the tests seed the database before opening a screen. The
 * service is kept in a field so tearDown can destroy it before it stops the server.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.broad.SalarmServer;
import com.renrevia.webcarnet.broad.SalarmServerTest;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Message;
import com.renrevia.webcarnet.host.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	/**
	 * Set only by alarmInTheMessageTab and null in the other tests, hence the check in tearDown.
	 */
	private ServiceController<SalarmServer> service;

	@Before
	public void setUp() {
		StandIn.start();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		StandIn.stop();
	}

	static void layout(View root) {
		// Without this pass a ListView has no child rows, and getChildAt(0) gives null.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
	}

	static Intent nextStarted() {
		Application app = RuntimeEnvironment.getApplication();
		// Reading from the application's shadow sees starts made from any screen; each call
		// consumes one intent and gives null when none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	// J14: the message tab lists the alarm and the invitation the service fetched, with their counts;
	// a row opens the alarm on the map and fetches the vehicle's current position; swipe-delete removes it
	@Test
	@SuppressWarnings("unchecked")
	public void alarmInTheMessageTab() throws Exception {
		StandIn.register("13900000011", "123456");
		StandIn.addVehicle(StandIn.login("13900000011", "123456"), "14700000003", "7703");
		// One alarm is reported for the vehicle; below it a second user creates a group and adds
		// the first user's number, which makes one invitation.
		StandIn.report("14700000003", 30.5, 114.3, 0, "震动报警");
		StandIn.register("13900000012", "123456");
		String other = StandIn.login("13900000012", "123456");
		String gid = StandIn.get("/?cmd=create&sign=" + other + "&name=team&memo=m").getString("id");
		StandIn.get("/?cmd=addu&sign=" + other + "&sim=13900000011&id=" + gid);

		// SalarmServerTest.login gives the main-screen intent at index 0 and the service
		// controller at index 1.
		List<Object> in = SalarmServerTest.login("13900000011", "123456", null);
		final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, (Intent) in.get(0)).create().start().resume().get();
		service = ((ServiceController<SalarmServer>) in.get(1)).create().startCommand(0, 1);
		// The count badge turning visible shows that the service fetched the messages.
		StandIn.waitUntil(() -> main.findViewById(R.id.count).getVisibility() == View.VISIBLE);

		main.findViewById(R.btn.message).performClick();
		Activity tab = main.getLocalActivityManager().getActivity("message");
		layout(main.getWindow().getDecorView());
		// Opening the message tab is expected to hide the badge.
		assertEquals(View.GONE, main.findViewById(R.id.count).getVisibility());
		assertEquals("1", ((TextView) tab.findViewById(R.id.alarmtip)).getText().toString());
		assertEquals("1", ((TextView) tab.findViewById(R.id.friendtip)).getText().toString());
		ListView alarms = (ListView) tab.findViewById(R.id.messagelistView);
		View row = alarms.getChildAt(0);
		assertEquals("震动报警", ((TextView) row.findViewById(R.txt.content)).getText().toString());
		assertEquals(1, ((ListView) tab.findViewById(R.id.fmessagelistView)).getChildCount()); // the invitation shows too

		// Clicking the row's front view marks the alarms read, hiding the tip and zeroing the
		// unread count, and starts DetailAlarmActivity.
		row.findViewById(R.id.swipelist_frontview).performClick();
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.alarmtip).getVisibility());
		assertEquals(0, DbHandler.getInstance(tab).getUnReadMessageCount("13900000011", 1));
		Intent detail = nextStarted();
		assertEquals(DetailAlarmActivity.class.getName(), detail.getComponent().getClassName());
		DetailAlarmActivity alarm = Robolectric.buildActivity(DetailAlarmActivity.class, detail).setup().get();
		assertEquals("震动报警", ((TextView) alarm.findViewById(R.txt.desc)).getText().toString());
		// A newer position at 30.6 is reported after the alarm, so a marker at latitude 30600000
		// proves the button fetched the current position and not the alarm's 30.5.
		StandIn.report("14700000003", 30.6, 114.4, 20, null);
		alarm.findViewById(R.btn.location).performClick();
		final MapView map = (MapView) alarm.findViewById(R.id.map);
		StandIn.waitUntil(() -> ((ItemizedOverlay<?>) map.getOverlays().get(0)).getItem(0).getPoint().getLatitudeE6() == 30600000);

		row.findViewById(R.id.remove).performClick();
		// The layout is run again so the list drops the removed row.
		layout(main.getWindow().getDecorView());
		assertEquals(0, alarms.getCount());
		assertEquals(0, DbHandler.getInstance(tab).listMessage("13900000011", 1).size());

		ListView invitations = (ListView) tab.findViewById(R.id.fmessagelistView);
		invitations.getChildAt(0).findViewById(R.id.remove).performClick(); // the invitation's remove deletes it
		assertEquals(0, invitations.getCount());
		// Invitations are stored as type 4 and read through listfMessage; alarms are type 1 and
		// system messages type 0.
		assertEquals(0, DbHandler.getInstance(tab).listfMessage("13900000011", 4).size());
		// with the server out of reach, the location button says there is no position
		StandIn.stop();
		alarm.findViewById(R.btn.location).performClick();
		StandIn.waitUntil(() -> "暂无位置上来".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Every saved message is unread and belongs to the same owner; the time string sets the order.
	 */
	private static Message saved(int type, String content, String time) {
		Message m = new Message();
		m.setOwner("13900000013");
		m.setType(type);
		m.setContent(content);
		m.setTime(time);
		m.setRead(0);
		DbHandler.getInstance(RuntimeEnvironment.getApplication()).save("message", m);
		return m;
	}

	private static MessageActivity messageTab() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class);
		intent.putExtra("loginname", "13900000013");
		intent.putExtra("sign", "s");
		MessageActivity tab = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		layout(tab.getWindow().getDecorView());
		return tab;
	}

	// an alarm's kind, told by a word in its text, chooses the colour of its row
	@Test
	public void alarmKindChoosesItsColour() {
		String[] texts = {"其他报警", "低压报警", "防拆报警", "震动报警", "非法移动"};
		for (int i = 0; i < texts.length; i++) {
			// The minute is i, so later texts are newer; the colour list runs backwards, because
			// rows are listed newest first and row 0 holds texts[4].
			saved(1, texts[i], "2026-12-16 10:0" + i + ":00");
		}
		MessageActivity tab = messageTab();
		ListView alarms = (ListView) tab.findViewById(R.id.messagelistView);
		int[] colours = {R.color.Alarm_Move_It_Color, R.color.Alarm_Vibration_Color, R.color.Alarm_Take_Down_Color,
				R.color.Alarm_Low_Power_Color, R.color.Alarm_Default_Color};
		for (int i = 0; i < colours.length; i++) {
			View strip = alarms.getChildAt(i).findViewById(R.id.messagetype);
			assertEquals(tab.getResources().getColor(colours[i]), ((ColorDrawable) strip.getBackground()).getColor());
		}

		// Opens the batch mode, then deletes all alarms from both the list and the database.
		tab.findViewById(R.id.sbmessage).performClick();
		tab.findViewById(R.id.deleteAll).performClick();
		layout(tab.getWindow().getDecorView());
		assertEquals(0, alarms.getChildCount());
		assertEquals(0, DbHandler.getInstance(tab).listMessage("13900000013", 1).size());
	}

	// opening the system messages marks them read; one with a [link] opens it in DetailMessageActivity
	@Test
	public void systemMessageLink() {
		saved(0, "欢迎使用车联网", "2026-12-16 09:00:00");
		// The link is placed in square brackets at the end of the content; together with the
		// message above it this gives 2 unread.
		saved(0, "产品介绍[http://127.0.0.1:1/img/11.html]", "2026-12-16 09:05:00");
		MessageActivity tab = messageTab();
		assertEquals("2", ((TextView) tab.findViewById(R.id.systip)).getText().toString());

		tab.findViewById(R.id.sys).performClick();
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.systip).getVisibility());
		assertEquals(0, DbHandler.getInstance(tab).getUnReadMessageCount("13900000013", 0));
		Intent list = nextStarted();
		SystemMessageListActivity system = Robolectric.buildActivity(SystemMessageListActivity.class, list).setup().get();
		ListView rows = (ListView) system.findViewById(R.id.listView);
		layout(system.getWindow().getDecorView());
		assertEquals("欢迎使用车联网", ((TextView) rows.getChildAt(0).findViewById(R.txt.content)).getText().toString());
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// The message without a link starts nothing.
		assertEquals(null, nextStarted());
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		DetailMessageActivity page = Robolectric.buildActivity(DetailMessageActivity.class, nextStarted()).setup().get();
		// The bracketed link is loaded without its brackets.
		assertEquals("http://127.0.0.1:1/img/11.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	// SalarmInfoListActivity, which nothing opens, lists the "content%time" notices of its flag
	@Test
	public void noticeList() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SalarmInfoListActivity.class);
		intent.putExtra("flag", "sys");
		// Each entry is split at "%" into the text and the time shown in the row.
		intent.putStringArrayListExtra("sys", new java.util.ArrayList<String>(java.util.Arrays.asList("欢迎使用车联网%2026-12-16 09:00:00")));
		SalarmInfoListActivity notices = Robolectric.buildActivity(SalarmInfoListActivity.class, intent).setup().get();
		layout(notices.getWindow().getDecorView());
		View row = ((ListView) notices.findViewById(R.id.listview)).getChildAt(0);
		assertEquals("欢迎使用车联网", ((TextView) row.findViewById(R.id.saText)).getText().toString());
		assertEquals("2026-12-16 09:00:00", ((TextView) row.findViewById(R.id.saTime)).getText().toString());
	}

	// the older message centre MessageActivity1, which nothing opens: a row opens its alarm, again after a
	// return, with the notices it was given; a swipe to the right shows the row's delete button (a tap
	// further left after it does not), which slides the row away and deletes the alarm
	@Test
	public void olderMessageCentre() {
		saved(1, "非法移动", "2026-12-16 10:00:00");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity1.class);
		intent.putExtra("loginname", "13900000013");
		intent.putExtra("sign", "s");
		intent.putStringArrayListExtra("sys", new java.util.ArrayList<String>(java.util.Arrays.asList("欢迎%2026-12-16 09:00:00")));
		ActivityController<MessageActivity1> controller = Robolectric.buildActivity(MessageActivity1.class, intent).setup();
		MessageActivity1 centre = controller.get();
		View root = centre.getWindow().getDecorView();
		layout(root);
		assertEquals("1", ((TextView) centre.findViewById(R.id.alarmtip)).getText().toString());
		ListView list = (ListView) centre.findViewById(R.id.listview);
		View row = list.getChildAt(0);
		// An item click starts DetailAlarmActivity and marks the alarm read.
		list.performItemClick(row, 0, 0);
		assertEquals(DetailAlarmActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(0, DbHandler.getInstance(centre).getUnReadMessageCount("13900000013", 1));
		// After this lifecycle round trip, a second click must still start the alarm and pass on
		// the one-entry "sys" list.
		controller.pause().stop().restart().start().resume(); // back from the alarm
		list.performItemClick(row, 0, 0);
		assertEquals(1, nextStarted().getStringArrayListExtra("sys").size());

		long t = SystemClock.uptimeMillis();
		// A press at x 100 moved 60 px right and 2 px down counts as a right swipe and shows the
		// delete button.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 52, 0));
		assertEquals(View.VISIBLE, row.findViewById(R.relative.delete).getVisibility());
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160, 52, 0));
		// A later press at x 40, left of the first, hides the button again.
		row.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 500, MotionEvent.ACTION_DOWN, 40, 50, 0));
		assertEquals(View.GONE, row.findViewById(R.relative.delete).getVisibility());
		row.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 520, MotionEvent.ACTION_UP, 40, 50, 0));
		// A second swipe shows the button again before it is clicked.
		row.dispatchTouchEvent(MotionEvent.obtain(t + 900, t + 900, MotionEvent.ACTION_DOWN, 100, 50, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t + 900, t + 920, MotionEvent.ACTION_MOVE, 160, 52, 0));
		row.findViewById(R.bnt.delete).performClick();
		// the frames of the slide, as the view system would run them on a shown window
		Animation slide = row.getAnimation();
		// The first call starts the animation at the current time; the second, 2100 ms later, runs
		// it past its end so its end handling fires, and idling runs what that posted.
		slide.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		slide.getTransformation(AnimationUtils.currentAnimationTimeMillis() + 2100, new Transformation());
		shadowOf(Looper.getMainLooper()).idle();
		// Both the adapter and the database are expected to be empty after the slide.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, DbHandler.getInstance(centre).listMessage("13900000013", 1).size());
	}
}
