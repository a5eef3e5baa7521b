/*
 * Runs MainTabActivity's popup card for a car end to end against StandIn. Each test starts and
 * stops StandIn around itself. Each test logs in through Session, has StandIn hold reports for the
 * car, and stores the car's position as the live map does. It then opens the card with a
 * broadcast, not a marker tap. One test saves a favourite from the card and follows it through
 * MyFavoriteActivity to DetailFavoriteActivity's map. The other asks for today's track and checks
 * the LocusActivity intent that results. Between steps, Session.waitUntil moves the main looper
 * on, so broadcasts, dialogs and replies settle before each assertion.
 */
package com.renrevia.webcarnet.devices;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.DetailFavoriteActivity;
import com.renrevia.webcarnet.activity.LocusActivity;
import com.renrevia.webcarnet.activity.MainTabActivity;
import com.renrevia.webcarnet.activity.MyFavoriteActivity;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.host.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live map's popup card for a car (MainTabActivity): favourites and a track by time. */
@RunWith(RobolectricTestRunner.class)
public class PopupCardTest {

	/**
	 * The mdn bound at every login here and used for every StandIn report and position lookup.
	 */
	private static final String CAR = "14700000001";

	@Before
	public void setUp() {
		// StandIn is started before and stopped after every test, so no test relies on server data
		// that another test left behind.
		StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	/** MainTabActivity after login, its card opened on the car as a tap on the car's marker opens it. */
	private static MainTabActivity cardOn(Intent login, PointInfo car) throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, login).setup().get();
		showCard(main, car);
		return main;
	}

	private static void showCard(MainTabActivity main, PointInfo car) throws Exception {
		// The card is asked for by this action with the car as a Parcelable "device" extra and
		// "flag" 1; callers can press card buttons as soon as this returns, because the wait below
		// holds until overlayContainer is visible.
		Intent show = new Intent("com.renrevia.webcarnet.container.showOverlayContainer");
		show.putExtra("device", car);
		show.putExtra("flag", 1);
		RuntimeEnvironment.getApplication().sendBroadcast(show);
		Session.waitUntil(() -> main.findViewById(R.id.overlayContainer).getVisibility() == View.VISIBLE);
	}

	@Test
	public void favourites() throws Exception {
		// A fresh phone per test, binding CAR with tid "8301".
		Intent login = Session.login("13800000021", CAR, "8301");
		// One report at 30.5, 114.3 with speed 0; storePosition then reads it back through eposi
		// and writes it to DbHandler.
		StandIn.report(CAR, 30.5, 114.3, 0, null);
		PointInfo car = Session.storePosition(CAR);
		MainTabActivity main = cardOn(login, car);
		// The first attempt leaves the name empty: saving must only toast and keep the dialog
		// open, and the other button then closes it.
		main.findViewById(R.btn.fav).performClick();
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 保存
		Session.waitUntil(() -> "请输入兴趣点的名称".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(refused.isShowing());
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 取消
		Session.waitUntil(() -> !refused.isShowing());

		// The card is shown again by the same broadcast before the second attempt, so the fav
		// button is reached the same way both times.
		showCard(main, car);
		main.findViewById(R.btn.fav).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.txt.name)).setText("公司");
		((EditText) dialog.findViewById(R.txt.content)).setText("楼下停车场");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Both conditions in one wait: the success toast and the dialog dismissed after a valid
		// save.
		Session.waitUntil(() -> "已将该兴趣点添加至您的收藏夹".equals(ShadowToast.getTextOfLatestToast()) && !dialog.isShowing());

		// Me → my favourites (the extras MeActivity gives) → the place on the map
		Intent mine = new Intent(main, MyFavoriteActivity.class).putExtra("loginname", "13800000021").putExtra("pwd", "pw");
		// MyFavoriteActivity is built straight from the extras, with no MeActivity in between.
		MyFavoriteActivity favourites = Robolectric.buildActivity(MyFavoriteActivity.class, mine).setup().get();
		ListView list = (ListView) favourites.findViewById(R.id.listView);
		// Child 0 is not the favourite, so the saved place is read at child 1 and the wait needs
		// more than one child.
		Session.waitUntil(() -> list.getChildCount() > 1);
		View row = list.getChildAt(1);
		assertEquals("公司", ((TextView) row.findViewById(R.txt.name)).getText().toString());
		// The click's started intent is replayed into DetailFavoriteActivity, so the detail screen
		// gets exactly what the list sends.
		list.performItemClick(row, 1, 0);
		DetailFavoriteActivity place = Robolectric.buildActivity(DetailFavoriteActivity.class,
				shadowOf(favourites).getNextStartedActivity()).setup().get();
		assertEquals("楼下停车场", ((TextView) place.findViewById(R.txt.content)).getText().toString());
		MapView map = (MapView) place.findViewById(R.id.map);
		// Waits for layout first; with width 0 the centre would be (0, 0) and the check would mean
		// nothing.
		Session.waitUntil(() -> map.getWidth() > 0);
		// GeoPoint takes microdegrees, so 30.5 and 114.3 become 30500000 and 114300000; the
		// reported spot must project to the centre pixel, meaning the detail map is centred on the
		// favourite.
		Point p = map.getProjection().toPixels(new GeoPoint(30500000, 114300000), null);
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), p);
	}

	@Test
	public void trackByTime() throws Exception {
		Intent login = Session.login("13800000022", CAR, "8301");
		// Only hour and minute are set, so seconds stay at the current value; reports start today
		// at 00:30 and something.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 30);
		for (int i = 0; i < 3; i++) {
			// Three reports a minute apart: i = 2 gives utc start + 120 and lat 30.52.
			StandIn.get("/device?mdn=" + CAR + "&lat=" + (30.5 + 0.01 * i) + "&lon=114.3&speed=30&utc=" + (today.getTimeInMillis() / 1000 + 60 * i));
		}
		MainTabActivity main = cardOn(login, Session.storePosition(CAR));
		main.findViewById(R.btn.track).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 查询
		// peek does not consume the intent, so the wait can poll it; get then takes it.
		Session.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent track = shadowOf(main).getNextStartedActivity();
		assertEquals(LocusActivity.class.getName(), track.getComponent().getClassName());
		// The "la" extra holds latitudes in report order; the 1e-9 tolerance absorbs the floating
		// sums 30.5 + 0.01 * i.
		assertArrayEquals(new double[] {30.5, 30.51, 30.52}, track.getDoubleArrayExtra("la"), 1e-9);
		assertEquals(CAR, track.getStringExtra("mdn"));
	}
}
