/*
 * Checks, under Robolectric, the two fixed screens RelationActivity1 and ListSheBeiActivity. Each
 * screen is built through setup, its window's view tree is walked to collect the trimmed text of
 * every visible TextView, and all the expected labels must be among those texts. A third test
 * renders both screens at xxhdpi with native graphics and requires one tip icon on each screen to
 * have equal room above and below it within its parent row.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.tool.CarNetTool1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J13: the two old static pages: my devices and friends, and the supported devices. */
@RunWith(RobolectricTestRunner.class)
public class StaticDeviceScreensTest {

	/** The texts the screen shows. */
	private static List<String> texts(View view, List<String> out) {
		// A hidden or gone view is skipped together with its whole subtree, so text inside an
		// invisible container never counts as shown.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				// Trimmed so that labels with surrounding whitespace in the layout still match the
				// expected strings exactly.
				out.add(((TextView) view).getText().toString().trim());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts(((ViewGroup) view).getChildAt(i), out);
				}
			}
		}
		return out;
	}

	private static List<String> open(Class<? extends Activity> screen) {
		// setup drives the activity through create, start and resume, so the layout is inflated
		// and filled before the tree is read.
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		return texts(activity.getWindow().getDecorView(), new ArrayList<String>());
	}

	@Test
	public void relationPageListsDevicesAndFriends() {
		List<String> shown = open(RelationActivity1.class);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("我的设备", "阳光宝盒", "众景汽车", "南亿迪纳",
				"我的好友", "枭龙支付", "恐地方非", "爽的肤水")));
	}

	@Test
	public void deviceListPageListsTheSupportedDevices() {
		List<String> shown = open(ListSheBeiActivity.class);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("1.护车卫士电摩安防版", "2.车卫士GPS-示例科技",
				"3.护车卫士汽车版-样例电子")));
		// Opening the device list must also leave a positive screen width and height in
		// CarNetTool1's static fields.
		assertTrue(CarNetTool1.Screen_width > 0 && CarNetTool1.Screen_height > 0);
	}

	/** On a dense screen the tip icons, scaled up as the phone decodes them, sit in the middle of their rows. */
	@Test
	@Config(qualifiers = "xxhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tipsAreCentredInTheirRows() {
		assertCentred(Robolectric.buildActivity(ListSheBeiActivity.class).setup().get().findViewById(R.id.salarmtip11));
		assertCentred(Robolectric.buildActivity(RelationActivity1.class).setup().get().findViewById(R.id.relationposition1));
	}

	/** As much room above the icon as below it, in its row's height. */
	private static void assertCentred(View tip) {
		int margin = ((ViewGroup.MarginLayoutParams) tip.getLayoutParams()).topMargin;
		// The parent's declared height must equal twice the top margin plus the drawable's
		// intrinsic height, within one pixel for rounding. For example, a 48 px icon with a 21 px
		// margin needs a 90 px row.
		assertEquals(((View) tip.getParent()).getLayoutParams().height, 2 * margin + tip.getBackground().getIntrinsicHeight(), 1);
	}
}
