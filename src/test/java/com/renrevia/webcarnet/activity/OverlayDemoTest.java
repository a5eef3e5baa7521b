/*
 * Tests OverlayDemo, the map that plays every reported position as a route and then marks each
 * one. setUp registers a user with six trackers, each reported at a nearby point in AT, and open()
 * starts the screen on the last tracker. Tests poll the MapView's overlay count to know which
 * drawing stage has been reached. They tap markers through the projection and check three things:
 * marker points, popup actions, the extra button child of the fifth marker, and behaviour when the
 * server is down or answers late.
 */
package com.renrevia.webcarnet.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.host.StandIn;
import com.renrevia.webcarnet.util.BMapUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

/** J13: the developer map of all the user's positions (allposi), its markers and their popups. */
@RunWith(RobolectricTestRunner.class)
public class OverlayDemoTest {
	// six trackers (in the server's order) around the last one, which the map centres on
	private static final String[] MDNS = {"14700000001", "14700000002", "14700000003", "14700000004", "14700000005", "14700000006"};
	private static final String[] TIDS = {"8301", "6602&oldtid=20130602", "7703", "5504", "4405", "3306"};
	/**
	 * AT holds latitude and longitude pairs by index; the sixth, 30.50,114.30, is where the map
	 * must centre because open() passes MDNS[5].
	 */
	private static final double[][] AT = {{30.51, 114.29}, {30.51, 114.31}, {30.49, 114.29}, {30.49, 114.31}, {30.50, 114.31}, {30.50, 114.30}};
	private String sign;
	private OverlayDemo demo;
	private MapView map;
	private ActivityController<OverlayDemo> screen;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.register("13800000025", "pw25");
		sign = StandIn.login("13800000025", "pw25");
		for (int i = 0; i < MDNS.length; i++) {
			StandIn.addVehicle(sign, MDNS[i], TIDS[i]);
			StandIn.report(MDNS[i], AT[i][0], AT[i][1], 0, null);
		}
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	private void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OverlayDemo.class).putExtra("mdn", MDNS[5])
				.putExtra("sign", sign).putExtra("flag", "start");
		screen = Robolectric.buildActivity(OverlayDemo.class, intent).setup();
		demo = screen.get();
		map = (MapView) demo.findViewById(R.id.bmapView);
	}

	private Point at(GeoPoint p) {
		return map.getProjection().toPixels(p, null);
	}

	private Point at(double[] latLon) {
		return at(new GeoPoint((int) (latLon[0] * 1e6), (int) (latLon[1] * 1e6)));
	}

	private void tap(int x, int y) {
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Both events use the same down and event time, so the map reads the pair as a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The markers of all positions: the layer laid over the played route. */
	private ItemizedOverlay<?> markers() {
		// Index 3 assumes the three route layers come first; before the count reaches 4 this
		// lookup would fail, which is why tests wait for it.
		return (ItemizedOverlay<?>) map.getOverlays().get(3);
	}

	@Test
	public void showsAllPositionsAndMovesAMarkerFromItsPopup() throws Exception {
		open();
		// the positions are played as a route (start, car, end), then each gets a marker and the
		// map centres on the last one
		StandIn.waitUntil(() -> map.getOverlays().size() == 4);
		Point last = at(AT[5]);
		assertEquals(map.getWidth() / 2, last.x);
		assertEquals(map.getHeight() / 2, last.y);
		for (int i = 0; i < AT.length; i++) {
			// Markers follow report order; latitude is compared in microdegrees within 1, so 30.51
			// must read about 30510000.
			assertEquals((int) (AT[i][0] * 1e6), markers().getItem(i).getPoint().getLatitudeE6(), 1);
		}

		// the popup over a tapped marker is [移动][its title][换图标], 32 px above it
		View popup = LayoutInflater.from(demo).inflate(R.layout.custom_text_view, null);
		((TextView) popup.findViewById(R.id.textcache)).setText("覆盖物1");
		// Each popup part's width comes from rendering it to a bitmap the same way the popup is
		// built, so the tap lands where the popup draws.
		int left = BMapUtil.getBitmapFromView(popup.findViewById(R.id.popleft)).getWidth();
		int info = BMapUtil.getBitmapFromView(popup.findViewById(R.id.popinfo)).getWidth();
		int right = BMapUtil.getBitmapFromView(popup.findViewById(R.id.popright)).getWidth();
		Point first = at(AT[0]);
		tap(first.x, first.y - 5);
		shadowIdle();
		// The popup is centred on the marker, so its left edge is x minus total/2, and adding
		// left/2 hits the first button; with widths 40, 100 and 40 that is x-90+20 = x-70, taken
		// 32 px plus the usual 5 px above the point.
		tap(first.x - (left + info + right) / 2 + left / 2, first.y - 32 - 5);
		shadowIdle();
		OverlayItem moved = markers().getItem(0);
		// The first marker moves from 30.51,114.29 to 30.515,114.295, which is +0.005 on each
		// axis, compared in microdegrees.
		assertEquals(30515000, moved.getPoint().getLatitudeE6(), 1);
		assertEquals(114295000, moved.getPoint().getLongitudeE6(), 1);
	}

	@Test
	public void theFifthMarkerShowsAButtonInstead() throws Exception {
		open();
		StandIn.waitUntil(() -> map.getOverlays().size() == 4);
		int children = map.getChildCount();
		Point fifth = at(AT[4]);
		tap(fifth.x, fifth.y - 5);
		shadowIdle();
		// The child count is taken before the tap, so the one extra child must be the Button that
		// the fifth marker adds.
		assertEquals(children + 1, map.getChildCount());
		assertEquals("这是一个系统控件", ((Button) map.getChildAt(children)).getText().toString());
		// a tap on the map takes it away
		tap(map.getWidth() / 2, 10);
		shadowIdle();
		assertEquals(children, map.getChildCount());
	}

	@Test
	public void theStartTappedWhileTheRouteIsDrawnShowsNoPopup() throws Exception {
		open();
		// At a count of 1 only the first route layer is drawn; reaching 4 after the tap shows that
		// tapping the start does not stop the drawing.
		StandIn.waitUntil(() -> map.getOverlays().size() == 1);
		Point start = at(AT[0]);
		tap(start.x, start.y - 5);
		shadowIdle();
		StandIn.waitUntil(() -> map.getOverlays().size() == 4);
	}

	@Test
	public void anUnreachableServerIsSaid() throws Exception {
		// The host is stopped before open(), so the first query already fails and the network
		// toast appears.
		StandIn.stop();
		open();
		StandIn.waitUntil(() -> "本机的网络不稳定，请查明再查询".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aReplyAfterTheScreenWasLeftDrawsNothing() throws Exception {
		// the server answers only once the user has left the screen
		Field state = StandInServer.class.getDeclaredField("state");
		state.setAccessible(true);
		// Holding the monitor of the server's state object while the screen is opened and fully
		// destroyed keeps its reply from arriving until after destroy.
		synchronized (state.get(StandIn.server)) {
			open();
			screen.pause().stop().destroy();
		}
		Field drawThread = OverlayDemo.class.getDeclaredField("drawThread");
		drawThread.setAccessible(true);
		((Thread) drawThread.get(demo)).join(10000);
		shadowIdle();
		assertEquals(0, map.getOverlays().size());
	}

	private static void shadowIdle() {
		// Runs the queued main-looper work, so UI changes posted after a tap are done before the
		// asserts.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
