/*
 * Drives the circle list screen end to end. It reaches the screen from the Me screen's button,
 * creates a circle through its input, opens the map from a row, and deletes circles by a swipe and
 * the row's remove button. Along the way it checks the toasts, the intents the screen starts and
 * the server's own circle list. A second test presses two removes before the list redraws. A third
 * pages through the help screen with no login at all.
 */
package com.renrevia.webcarnet.friend;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.MeActivity;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.host.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: the circles from the Me screen: list, create, delete by a swipe, open, help. */
@RunWith(RobolectricTestRunner.class)
public class MyFriendActivityTest {

	@Before
	public void setUp() {
		StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	@Test
	public void createsOpensAndDeletesACircle() throws Exception {
		// Only the owner exists and has no circle yet, so the list shows its empty-list toast.
		Circles.user(Circles.OWNER);
		final String sign = Circles.session(Circles.OWNER);
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		me.findViewById(R.btn.myfriends).performClick();
		final MyFriendActivity a = Circles.next(me, MyFriendActivity.class).get();
		StandIn.waitUntil(() -> "暂无圈子，请建立".equals(ShadowToast.getTextOfLatestToast()));

		// the first tap opens the input; an empty name is refused
		Circles.click(a, R.btn.createfriend);
		assertEquals(View.VISIBLE, a.findViewById(R.id.inputContainer).getVisibility());
		// With the input open, the same button submits it; the name is still empty, so the
		// empty-input toast is expected.
		Circles.click(a, R.btn.createfriend);
		StandIn.waitUntil(() -> "输入不能为空".equals(ShadowToast.getTextOfLatestToast()));

		((EditText) a.findViewById(R.txt.name)).setText("家人");
		Circles.click(a, R.btn.createfriend);
		StandIn.waitUntil(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));
		// A created circle opens the leader settings screen, carrying the new group built from the
		// server's reply.
		Intent leader = shadowOf(a).getNextStartedActivity();
		assertEquals(CircleLeaderSetActivity.class.getName(), leader.getComponent().getClassName());
		CarGroup group = leader.getExtras().getParcelable("group");
		assertEquals("家人", group.getGname());
		assertEquals(Circles.OWNER, group.getCreater());
		// f1 is the first circle in the server's list for this sign.
		assertEquals("家人", StandIn.get("/?cmd=friendgroup&sign=" + sign).getJSONObject("f1").getString("name"));

		final ListView rows = (ListView) a.findViewById(R.id.friendlistView);
		StandIn.waitUntil(() -> rows.getChildCount() == 1);
		assertEquals("家人", ((TextView) rows.getChildAt(0).findViewById(R.txt.gnametxt)).getText().toString());
		rows.getChildAt(0).findViewById(R.id.swipelist_frontview).performClick();
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(FriendOrderPanellActivity.class.getName(), map.getComponent().getClassName());
		// The map receives the same group id that creation handed to the settings screen.
		assertEquals(group.getGid(), ((CarGroup) map.getExtras().getParcelable("group")).getGid());

		// a swipe to the left opens the row on its delete button
		View row = rows.getChildAt(0);
		// Swipes along the row's vertical middle, from 10 pixels inside the right edge to x 10.
		float y = row.getTop() + row.getHeight() / 2f;
		swipe(rows, rows.getWidth() - 10, 10, y);
		// A negative translation means the front view slid left and uncovered the remove button
		// behind it.
		assertTrue(row.findViewById(R.id.swipelist_frontview).getTranslationX() < 0);
		row.findViewById(R.id.remove).performClick();
		StandIn.waitUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		// b "1" is the server's answer for a user with no circles left.
		assertEquals("1", StandIn.get("/?cmd=friendgroup&sign=" + sign).getString("b"));
		// With no rows left, the list's container is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.linear_friend).getVisibility());
	}

	@Test
	public void deletesTwoCirclesTappedBeforeTheListRedraws() throws Exception {
		Circles.user(Circles.OWNER);
		String sign = Circles.session(Circles.OWNER);
		Circles.circle(sign, "家人");
		Circles.circle(sign, "work");
		final MyFriendActivity a = Circles.list(2);
		ListView rows = (ListView) a.findViewById(R.id.friendlistView);
		// Removes row 0 and then polls the paused main looper for at most 200 × 50 ms = 10 s. The
		// wait ends when a task is queued, the sign that the delete's reply has come back but the
		// list has not yet redrawn.
		rows.getChildAt(0).findViewById(R.id.remove).performClick();
		// the first delete is answered, its list update still waits for the main thread
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(50);
		// Row 1 is still the list as first drawn, so both deletes must reach the server for the
		// list to end empty.
		rows.getChildAt(1).findViewById(R.id.remove).performClick();
		StandIn.waitUntil(() -> a.findViewById(R.id.linear_friend).getVisibility() == View.GONE);
		assertEquals("1", StandIn.get("/?cmd=friendgroup&sign=" + sign).getString("b"));
	}

	@Test
	public void helpPagesTheCircles() {
		// No login is needed here, because the intent carries an empty message list.
		MyFriendActivity a = Robolectric.buildActivity(MyFriendActivity.class,
				new Intent().putParcelableArrayListExtra("msgs", new java.util.ArrayList<android.os.Parcelable>())).setup().get();
		Circles.click(a, R.btn.back2);
		PageScrollActivity help = Circles.next(a, PageScrollActivity.class).get();
		ViewPager pager = (ViewPager) help.findViewById(R.id.lpage);
		assertEquals(3, pager.getAdapter().getCount());
		// Runs the looper so the pager lays out its first page before that page is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView) pager.getChildAt(0).findViewById(R.id.content)).getText().toString().startsWith("位置圈"));
		// Moves to the last of the three pages before leaving through the back button.
		pager.setCurrentItem(2);
		Circles.click(help, R.btn.back);
		assertTrue(help.isFinishing());
	}

	/**
	 * Sends a down event, five moves at 20 ms steps and an up at 120 ms, each move a fifth further
	 * along. On a list 480 pixels wide, 470 to 10 gives x values 378, 286, 194, 102 and 10.
	 */
	private static void swipe(View v, float fromX, float toX, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
	}
}
