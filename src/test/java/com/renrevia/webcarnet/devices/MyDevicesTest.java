/*
 * Tests RelationActivity, the devices tab. It covers the swipe list of the user's cars and
 * swipe-to-delete confirmed in a dialog. Deleting removes the car from the server and the list,
 * and its photo from the phone and the server. The product catalogue leads to
 * DetailMoreDeviceActivity, its pages and its order form. The first test reaches the tab through
 * MainTabActivity's local activity manager and a real swipe gesture. The second builds
 * RelationActivity alone and asks for the second car's delete while the first car's delete is
 * still running; that confirm, pressed afterwards, still removes the remaining car.
 */
package com.renrevia.webcarnet.devices;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.renrevia.webcarnet.activity.DetailMoreDeviceActivity;
import com.renrevia.webcarnet.activity.MainTabActivity;
import com.renrevia.webcarnet.activity.RelationActivity;
import com.fennoza.android.framework.store.share.Shared;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.host.StandIn;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyDevicesTest {

	@Before
	public void setUp() {
		StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	@Test
	public void myDevicesTab() throws Exception {
		// Logs in with two cars, so the list starts with two rows.
		Intent login = Session.login("13800000001", "14700000001", "8301", "14700000003", "7703");
		File photo = new File(Constants.imgPath + "14700000001.jpg");
		photo.getParentFile().mkdirs();
		// An empty photo file for the first car is created and uploaded, so a copy exists both on
		// the phone and on the server before the delete.
		new FileOutputStream(photo).close();
		Session.upload("14700000001.jpg");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, login).setup().get();
		main.findViewById(R.btn.relation).performClick();
		Session.waitUntil(() -> true);
		// The tab's activity is looked up under the id "relation" in the local activity manager.
		RelationActivity relation = (RelationActivity) main.getLocalActivityManager().getActivity("relation");
		SwipeListView cars = (SwipeListView) relation.findViewById(R.id.carlistView);
		assertEquals(2, cars.getAdapter().getCount());
		View row = cars.getChildAt(0);
		assertEquals("护车卫士汽车", ((TextView) row.findViewById(R.txt.gnametxt)).getText().toString());

		// swipe-delete: the car leaves the server and the list, its photo the phone and the server
		long t = SystemClock.uptimeMillis();
		// Touches at mid-height of the first row and moves x from 300 to 20 with event times 30 ms
		// apart. This left swipe must shift the front view negative and expose the remove button.
		int y = row.getTop() + row.getHeight() / 2;
		for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 20}, {MotionEvent.ACTION_UP, 20}}) {
			cars.dispatchTouchEvent(MotionEvent.obtain(t, t += 30, (int) e[0], e[1], y, 0));
		}
		assertTrue(row.findViewById(R.id.swipelist_frontview).getTranslationX() < 0);
		row.findViewById(R.id.remove).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Session.waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// vn drops to 1, and the only row left is the other car.
		assertEquals(1, StandIn.get("/?cmd=qveh&sign=" + Constants.sign).getInt("vn"));
		assertEquals(1, cars.getAdapter().getCount());
		assertEquals("行车无忧", ((TextView) cars.getChildAt(0).findViewById(R.txt.gnametxt)).getText().toString());
		// The phone copy is gone, and the header preference for user and car is awaited until it
		// equals the photo path. The server then answers a delete of the same image with a body
		// starting with "fail".
		assertFalse(photo.exists());
		Session.waitUntil(() -> photo.getPath().equals(Shared.getString(relation, "13800000001_14700000001_headerFile")));
		assertTrue(StandIn.get("/imgs/upimg?actname=del&imgname=14700000001.jpg").getString("body").startsWith("fail"));

		// the catalogue opens a product's pages and its order form
		ExpandableListView catalogue = (ExpandableListView) relation.findViewById(R.id.expandablelist);
		// Expands group 0 and waits for more than two children: the group row plus its product
		// rows.
		catalogue.expandGroup(0);
		Session.waitUntil(() -> catalogue.getChildCount() > 2);
		// Child 1 is the first product row under the expanded group.
		catalogue.getChildAt(1).performClick();
		Intent product = shadowOf(main).getNextStartedActivity();
		DetailMoreDeviceActivity detail = Robolectric.buildActivity(DetailMoreDeviceActivity.class, product).setup().get();
		ViewPager pages = (ViewPager) detail.findViewById(R.id.adv_pager);
		// Three pages. The last attached child page must have loaded /img/11.html, a page whose
		// body holds the product's name.
		assertEquals(3, pages.getAdapter().getCount());
		Session.waitUntil(() -> pages.getChildCount() > 0);
		String first = shadowOf((WebView) pages.getChildAt(pages.getChildCount() - 1)).getLastLoadedUrl();
		assertTrue(first, first.endsWith("/img/11.html"));
		assertTrue(StandIn.get("/img/11.html").getString("body").contains("护车卫士电摩安防版"));

		Button buy = (Button) detail.findViewById(R.btn.buy);
		// The first click only opens the order form, with the phone number filled in.
		buy.performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.inputContainer).getVisibility());
		assertEquals("13800000001", ((TextView) detail.findViewById(R.txt.tel)).getText().toString());
		// A second click with no name entered stops at the name toast.
		buy.performClick();
		Session.waitUntil(() -> "请输入您的姓名".equals(ShadowToast.getTextOfLatestToast()));
		((TextView) detail.findViewById(R.txt.name)).setText("张三");
		((TextView) detail.findViewById(R.txt.bz)).setText("mail");
		// The third click, with a name and a note, sends the order. The order record then holds
		// did "04" and the contact name.
		buy.performClick();
		Session.waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("恭喜"));
		JSONObject order = StandIn.get("/?cmd=order&sign=" + Constants.sign);
		assertEquals("04", order.getString("did"));
		assertEquals("张三", order.getString("contact"));
	}

	@Test
	public void twoCarsDeletedOneAfterTheOther() throws Exception {
		Intent login = Session.login("13800000005", "14700000001", "8301", "14700000003", "7703");
		File photo = new File(Constants.imgPath + "14700000001.jpg");
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		// A real 8×8 PNG is written this time, and its path is stored under the user and car
		// header key, so the first car has a header file on record.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Shared.put(RuntimeEnvironment.getApplication(), "13800000005_14700000001_headerFile", photo.getPath());
		RelationActivity relation = Robolectric.buildActivity(RelationActivity.class, Session.relationTab(login)).setup().get();
		SwipeListView cars = (SwipeListView) relation.findViewById(R.id.carlistView);
		Session.waitUntil(() -> cars.getChildCount() == 2);
		// The second row's view is kept before the first delete, so its remove button can be
		// pressed while the first delete is running.
		View second = cars.getChildAt(1);
		cars.getChildAt(0).findViewById(R.id.remove).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the second car's delete is asked while the first one's goes
		second.findViewById(R.id.remove).performClick();
		// The second car's dialog is kept and confirmed only after the list has shifted. Row 0
		// then shows 行车无忧 with the default header resource, not the deleted car's picture.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		Session.waitUntil(() -> "行车无忧".equals(((TextView) cars.getChildAt(0).findViewById(R.txt.gnametxt)).getText().toString()));
		ImageView head = (ImageView) cars.getChildAt(0).findViewById(R.id.left);
		assertEquals(R.drawable.device_default_header, shadowOf(head.getDrawable()).getCreatedFromResId());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Both deletes reach the server, so vn is 0 and the list is empty.
		Session.waitUntil(() -> cars.getAdapter().getCount() == 0);
		assertEquals(0, StandIn.get("/?cmd=qveh&sign=" + Constants.sign).getInt("vn"));
	}
}
