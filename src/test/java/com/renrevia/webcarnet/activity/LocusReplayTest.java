/*
 * Replays a three-point track through each of two older route screens under Robolectric and checks
 * the map overlays they build. setUp registers an account and a vehicle on the StandIn server,
 * reports three positions, and reads them back through the qtrack query into la and lo. route
 * packs these arrays into the Intent each screen is built from. replays checks the centring and
 * the final overlay list. stopsDrawingWhenClosed checks that closing a screen while it draws
 * leaves the map empty. Each test runs both helpers, in that order, on one screen class.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.host.StandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J13: the two older route replays, given a track the tracker reported (as the track senders give it). */
@RunWith(RobolectricTestRunner.class)
public class LocusReplayTest {
	private static final String MDN = "14700000003";
	/**
	 * Parallel arrays of the track's latitudes and longitudes; index i holds point "p"+(i+1) of
	 * the qtrack reply. setUp fills them, and route and replays read them.
	 */
	private double[] la, lo;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.register("13800000024", "pw24");
		String sign = StandIn.login("13800000024", "pw24");
		StandIn.addVehicle(sign, MDN, "7703");
		// The window starts one minute before now, in seconds, and the query spans 600 s from it,
		// so the three reports sent just after fall inside it.
		long from = System.currentTimeMillis() / 1000 - 60;
		StandIn.report(MDN, 30.50, 114.30, 30, null);
		StandIn.report(MDN, 30.51, 114.31, 40, null);
		StandIn.report(MDN, 30.52, 114.33, 20, null);
		// The reply numbers its points p1 to pn, so pn is read first and the arrays are sized to
		// it.
		JSONObject track = StandIn.get("/?cmd=qtrack&sign=" + sign + "&mdn=" + MDN + "&utc1=" + from + "&utc2=" + (from + 600));
		int pn = track.getInt("pn");
		la = new double[pn];
		lo = new double[pn];
		for (int i = 0; i < pn; i++) {
			la[i] = track.getJSONObject("p" + (i + 1)).getDouble("lat");
			lo[i] = track.getJSONObject("p" + (i + 1)).getDouble("lon");
		}
		// With 3 points, replays expects 3+2 = 5 overlays and 3-1 = 2 lines.
		assertEquals(3, pn);
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	private Intent route(Class<? extends Activity> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("la", la).putExtra("lo", lo)
				.putExtra("startpoint", "起点").putExtra("endpoint", "终点").putExtra("startTime", "08:00").putExtra("endTime", "08:10");
	}

	private void replays(Class<? extends Activity> screen) throws Exception {
		Activity activity = Robolectric.buildActivity(screen, route(screen)).setup().get();
		final MapView map = (MapView) activity.findViewById(R.id.map11);
		// centred on the start
		Point start = map.getProjection().toPixels(new com.baidu.platform.comapi.basestruct.GeoPoint(30500000, 114300000), null);
		assertEquals(map.getWidth() / 2, start.x);
		// drawn step by step: the start, the car, a line per step, then the end
		StandIn.waitUntil(() -> map.getOverlays().size() == la.length + 2);
		List<Overlay> overlays = map.getOverlays();
		int lines = 0;
		for (Overlay o : overlays) {
			lines += o instanceof GraphicsOverlay ? 1 : 0;
		}
		// Lines are counted by type, so their positions in the list don't matter; n points give
		// n-1 segments.
		assertEquals(la.length - 1, lines);
		OverlayItem first = ((ItemizedOverlay<?>) overlays.get(0)).getItem(0);
		OverlayItem end = ((ItemizedOverlay<?>) overlays.get(overlays.size() - 1)).getItem(0);
		// A tolerance of 1 allows for rounding when degrees are turned into E6 integers.
		assertEquals(30500000, first.getPoint().getLatitudeE6(), 1);
		assertEquals(30520000, end.getPoint().getLatitudeE6(), 1);
		assertEquals(114330000, end.getPoint().getLongitudeE6(), 1);
		// one car, at the last point
		OverlayItem car = ((ItemizedOverlay<?>) overlays.get(overlays.size() - 3)).getItem(0);
		assertEquals(end.getPoint().getLatitudeE6(), car.getPoint().getLatitudeE6());
	}

	/** Closed while the route is drawn, the screen draws no more. */
	private void stopsDrawingWhenClosed(Class<? extends Activity> screen) throws Exception {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, route(screen)).setup();
		final MapView map = (MapView) controller.get().findViewById(R.id.map11);
		// Waiting for the first overlay only makes the close land while the later steps are still
		// pending.
		StandIn.waitUntil(() -> map.getOverlays().size() == 1);
		controller.pause().stop().destroy();
		// The sleep gives any timed drawing step time to come due; idling the main looper then
		// runs whatever was posted, before the count is checked.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, map.getOverlays().size());
	}

	@Test
	public void locusActivity1ReplaysTheRoute() throws Exception {
		// stopsDrawingWhenClosed builds a second, separate instance of the same screen with the
		// same track.
		replays(LocusActivity1.class);
		stopsDrawingWhenClosed(LocusActivity1.class);
	}

	@Test
	public void locusActivity2ReplaysTheRoute() throws Exception {
		replays(LocusActivity2.class);
		stopsDrawingWhenClosed(LocusActivity2.class);
	}
}
