/*
 * Tests a friend circle's settings screens, reached from FriendOrderPanellActivity's settings
 * button, with StandIn started and stopped around each test. The creator's test uses
 * CircleLeaderSetActivity to share its own position, add a car, set and cancel it as centre, and
 * rename it in UpdateActivity. The member's test uses CircleSetActivity, where the rename entry
 * appears only after the position is shared. Each UI step is checked against the circle as StandIn
 * stores it, read through member or friendmember.
 */
package com.renrevia.webcarnet.friend;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.host.StandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J21: a circle's settings from its map: the creator's, a member's, and renaming an entry. */
@RunWith(RobolectricTestRunner.class)
public class CircleSettingsTest {
	private static final String CAR = "14700000001";

	@Before
	public void setUp() {
		StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	@Test
	public void theCreatorSharesAddsACarCentresAndRenamesIt() throws Exception {
		// The car is bound before the session starts, so the creator's list has a car row after
		// its own-position row.
		StandIn.addVehicle(Circles.user(Circles.OWNER), CAR, "8301");
		final String sign = Circles.session(Circles.OWNER);
		final String gid = Circles.circle(sign, "家人");
		FriendOrderPanellActivity map = Circles.map(Circles.list(1), 0);
		Circles.click(map, R.id.button_shezhi);
		CircleLeaderSetActivity set = Circles.next(map, CircleLeaderSetActivity.class).get();
		final ListView mine = (ListView) set.findViewById(R.id.myCarcirclesetlist);
		StandIn.waitUntil(() -> mine.getChildCount() == 2);
		assertEquals("我的位置", text(mine, 0, R.id.carname));
		assertEquals("护车卫士汽车", text(mine, 1, R.id.carname));

		mine.getChildAt(0).findViewById(R.id.carLocation).performClick();
		StandIn.waitUntil(() -> "已共享我的位置".equals(ShadowToast.getTextOfLatestToast()));
		// Members are keyed m1, m2 in order; here m1 carries the shared position.
		assertEquals("yes", member(sign, gid, 1).getString("mypos"));
		// The redrawn row shows the toggle comes from adapter data, not just from the click.
		assertTrue(((ToggleButton) redrawn(mine, 0).findViewById(R.id.carLocation)).isChecked());
		mine.getChildAt(1).findViewById(R.id.carLocation).performClick();
		StandIn.waitUntil(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		// Toggling the car's location adds it to the circle as member m2.
		assertEquals(CAR, member(sign, gid, 2).getString("mdn"));
		// The centre toggle is shown once the car is a member.
		assertEquals(View.VISIBLE, mine.getChildAt(1).findViewById(R.id.carCenter).getVisibility());
		mine.getChildAt(1).findViewById(R.id.carCenter).performClick();
		// The circle's "cen" field must name the car before the toggle shows checked; a second
		// click cancels.
		StandIn.waitUntil(() -> CAR.equals(StandIn.get("/?cmd=friendmember&sign=" + sign + "&id=" + gid).getString("cen")));
		StandIn.waitUntil(() -> ((ToggleButton) mine.getChildAt(1).findViewById(R.id.carCenter)).isChecked());
		mine.getChildAt(1).findViewById(R.id.carCenter).performClick();
		StandIn.waitUntil(() -> "中心已取消".equals(ShadowToast.getTextOfLatestToast()));

		mine.getChildAt(1).findViewById(R.txt.carUpdate).performClick();
		UpdateActivity update = Circles.next(set, UpdateActivity.class).get();
		EditText name = (EditText) update.findViewById(R.id.edit_login);
		name.setText("");
		Circles.click(update, R.btn.save);
		// The empty name is rejected at once, so no wait is needed before the assertion.
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("爸爸的车");
		Circles.click(update, R.btn.save);
		StandIn.waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("爸爸的车", member(sign, gid, 2).getString("itname"));
		// After saving, UpdateActivity must return to CircleLeaderSetActivity.
		Circles.next(update, CircleLeaderSetActivity.class);
	}

	@Test
	public void aMemberSharesItsPosition() throws Exception {
		String owner = Circles.user(Circles.OWNER);
		String friend = Circles.user(Circles.FRIEND);
		String gid = Circles.circle(owner, "家人");
		// The owner invites the friend by number and the friend agrees, making the friend a plain
		// member.
		StandIn.get("/?cmd=addu&sign=" + owner + "&sim=" + Circles.FRIEND + "&id=" + gid);
		StandIn.get("/?cmd=agree&sign=" + friend + "&id=" + gid);
		final String sign = Circles.session(Circles.FRIEND);
		FriendOrderPanellActivity map = Circles.map(Circles.list(1), 0);
		Circles.click(map, R.id.button_shezhi);
		CircleSetActivity set = Circles.next(map, CircleSetActivity.class).get();
		final ListView mine = (ListView) set.findViewById(R.id.circlesetlist);
		// A single row: the member has no car bound.
		StandIn.waitUntil(() -> mine.getChildCount() == 1);
		assertEquals("我的位置", text(mine, 0, R.id.carname));
		// The rename entry stays hidden until the position is shared.
		assertEquals(View.GONE, mine.getChildAt(0).findViewById(R.txt.mupdate).getVisibility());

		mine.getChildAt(0).findViewById(R.id.carLocation).performClick();
		StandIn.waitUntil(() -> mine.getChildAt(0).findViewById(R.txt.mupdate).getVisibility() == View.VISIBLE);
		assertEquals("yes", member(sign, gid, 1).getString("mypos"));
		assertEquals(View.VISIBLE, redrawn(mine, 0).findViewById(R.txt.mupdate).getVisibility());
		mine.getChildAt(0).findViewById(R.txt.mupdate).performClick();
		UpdateActivity update = Circles.next(set, UpdateActivity.class).get();
		// Back must return to CircleSetActivity and finish UpdateActivity.
		Circles.click(update, R.btn.back);
		Circles.next(update, CircleSetActivity.class);
		assertTrue(update.isFinishing());
	}

	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** The row as the list draws it again after a scroll out and back. */
	private static View redrawn(ListView list, int row) {
		// A null convertView makes the adapter build a fresh row from its data.
		return list.getAdapter().getView(row, null, list);
	}

	private static JSONObject member(String sign, String gid, int i) throws Exception {
		// Reads the circle as StandIn stores it and returns member "m" + i.
		return StandIn.get("/?cmd=friendmember&sign=" + sign + "&id=" + gid).getJSONObject("m" + i);
	}
}
