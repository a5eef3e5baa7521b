/*
 * Drives PullRefreshListView with synthetic touch gestures under Robolectric, on a three-row list
 * shown in an activity. The tests expect the header or footer to open to padding 0 while loading.
 * Once the matching completion call arrives, it must hide again at minus its own height.
 */
package com.fennoza.android.framework.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.webcarnet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullRefreshListViewTest {

	private PullRefreshListView list;
	private int refreshes;
	private int requests;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new PullRefreshListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		activity.setContentView(list);
		// Idling the main looper runs the pending layout, so the header and footer have their
		// measured heights before padding is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One finger gesture: down at the first y, moves through the others, up at the last. */
	private void drag(int... ys) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// All events share one down time, sit 20 ms apart and use x 100.
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pullDownRefreshes() {
		list.setOnRefreshListener(() -> refreshes++);
		View header = (View) list.findViewById(R.id.head_contentLayout).getParent();
		// The hidden header's top padding is minus its height, so h is that height.
		int h = -header.getPaddingTop();
		assertTrue(h > 0);

		// a short pull springs back without refreshing
		drag(10, 30, 30);
		assertEquals(0, refreshes);
		assertEquals(-h, header.getPaddingTop());

		// This drag ends 3 * h + 20 pixels below where it started and releases there. The test
		// expects that to count as a full pull, unlike the 20-pixel pull above.
		drag(10, 30, 10 + 3 * h + 30, 10 + 3 * h + 30);
		assertEquals(1, refreshes);
		assertEquals(0, header.getPaddingTop());
		assertEquals(View.VISIBLE, list.findViewById(R.id.head_progressBar).getVisibility());

		list.onRefreshComplete();
		assertEquals(-h, header.getPaddingTop());
		assertEquals(View.GONE, list.findViewById(R.id.head_progressBar).getVisibility());
	}

	@Test
	public void pullUpAtBottomLoadsMore() {
		list.setOnRequestMoreDataListener(new PullRefreshListView.OnRequestMoreDataListener() {
			public String getPromptMessage(int footerViewState) {
				return "state " + footerViewState;
			}

			public boolean hasMoreData() {
				return true;
			}

			public void onRequestMoreData() {
				requests++;
			}
		});
		TextView msg = (TextView) list.findViewById(R.id.msg);
		// The footer is two levels above msg and hides through a negative bottom padding, so f is
		// its height.
		View footer = (View) msg.getParent().getParent();
		int f = -footer.getPaddingBottom();
		assertTrue(f > 0);

		// a first drag scrolls the list and finds its end
		drag(100, 50, 0, 0);
		assertEquals(0, requests);

		// The list is already at its end. Moving from 100 up to 100 − 3 * f − 30 should call
		// onRequestMoreData once and show the FOOTER_REFRESHING prompt from getPromptMessage.
		drag(100, 90, 100 - 3 * f - 30, 100 - 3 * f - 30);
		assertEquals(1, requests);
		assertEquals(0, footer.getPaddingBottom());
		assertEquals("state " + PullRefreshListView.FOOTER_REFRESHING, msg.getText().toString());
		assertEquals(View.VISIBLE, list.findViewById(R.id.progressBar).getVisibility());

		list.onRequestMoreDataComplete();
		assertEquals(-f, footer.getPaddingBottom());
		assertEquals("state " + PullRefreshListView.FOOTER_DONE, msg.getText().toString());
	}
}
