/*
 * Checks that TitleFlowIndicator stays in step with a BusinessScreen pager and can turn it. The
 * first test builds three pages and three titles and moves the screen to 2, expecting the
 * indicator to follow. It then taps the indicator's left and right edges to step one screen at a
 * time. The second test draws the indicator before the pager has an adapter, and again with fewer
 * screens than titles.
 */
package com.fennoza.android.framework.view.flowindicator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennoza.android.framework.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleFlowIndicatorTest {

	private void touch(View v, float x) {
		long t = SystemClock.uptimeMillis();
		// Only a down event is sent, at y 5, so the indicator has to react on touch down.
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void indicatorFollowsScreenAndTurnsIt() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<View> pages = new ArrayList<View>();
		for (int i = 0; i < 3; i++) {
			pages.add(new TextView(activity));
		}
		BusinessScreen screen = new BusinessScreen(activity);
		screen.setAdapter(new ViewPagerAdapter(pages));
		TitleFlowIndicator indicator = new TitleFlowIndicator(activity);
		indicator.setTitleProvider(new TitleProvider(Arrays.asList(new Title("车辆"), new Title("消息"), new Title("我"))));
		indicator.setWorkspace(screen);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(indicator, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		root.addView(screen, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		activity.setContentView(root);
		// Idling lays out the views, so the indicator has the width and height the bitmap below
		// needs.
		shadowOf(Looper.getMainLooper()).idle();

		screen.setCurrentScreen(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, indicator.getCurrentPosition());
		// Drawing into an offscreen bitmap only checks that draw completes at position 2.
		indicator.draw(new Canvas(Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888)));

		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		// A tap at x 10, on the left, moves back one screen from 2 to 1. Taps at width − 1, on the
		// right, move forward.
		touch(indicator, 10);
		assertEquals(1, screen.getCurrentItem());
		assertEquals(1, indicator.getCurrentPosition());

		// a second touch within half a second is ignored
		touch(indicator, width - 1);
		assertEquals(1, screen.getCurrentItem());
		// Sleeping 600 ms passes the half-second window, so the next tap counts.
		Thread.sleep(600);
		touch(indicator, width - 1);
		assertEquals(2, screen.getCurrentItem());

		// no screen beyond the last
		Thread.sleep(600);
		touch(indicator, width - 1);
		assertEquals(2, screen.getCurrentItem());
	}

	@Test
	public void indicatorDrawsWithoutScreensAndStaysOnTheLastScreen() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BusinessScreen screen = new BusinessScreen(activity);
		TitleFlowIndicator indicator = new TitleFlowIndicator(activity);
		indicator.setTitleProvider(new TitleProvider(Arrays.asList(new Title("车辆"), new Title("消息"))));
		indicator.setWorkspace(screen);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 60, Bitmap.Config.ARGB_8888));
		indicator.draw(canvas); // the pager has no adapter yet

		screen.setAdapter(new ViewPagerAdapter(Arrays.<View>asList(new TextView(activity)))); // one screen, two titles
		// With one screen and two titles, a forward tap must leave the position at 0.
		touch(indicator, activity.getWindowManager().getDefaultDisplay().getWidth() - 1);
		assertEquals(0, indicator.getCurrentPosition());
		indicator.draw(canvas);
	}
}
