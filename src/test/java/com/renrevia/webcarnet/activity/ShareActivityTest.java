/*
 * Tests the share flow from a device detail to a phone contact, and the typed-number share screen,
 * against the StandIn host. PhoneContacts answers contacts queries under the contacts authority
 * with three contacts and one number each, and it records every phone cursor it hands out. The
 * first test walks the screens in order: detail share button, ShareActivity, its confirm dialog,
 * the contact tab list, then the share itself. It then reads the friend's inbox and also checks
 * the company tab and the common-contacts tab. The second test feeds ShareActivity1 a bad number,
 * an unknown good number, and then no server.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.host.StandIn;
import com.renrevia.webcarnet.tool.CarNetTool1;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	/** The phone's address book: two contacts with a number, one without. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * The list is static so the test can check the cursors the app received; setUp clears it
		 * because it outlives each test.
		 */
		static final List<Cursor> phoneCursors = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The phone-number query for one contact returns a single number.
			if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
				MatrixCursor phones = new MatrixCursor(new String[] {Phone.NUMBER});
				// Contact id 1 gets a spaced number that rows show as 13900000022, the registered
				// friend; every other contact gets 13900000098.
				phones.addRow(new Object[] {selection.endsWith("= 1") ? "139 0000 0022" : "13900000098"});
				phoneCursors.add(phones);
				return phones;
			}
			// 李四 has no phone number, so the contact lists show two rows, not three.
			MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, Phone.DISPLAY_NAME, Phone.HAS_PHONE_NUMBER});
			contacts.addRow(new Object[] {1, "王小明", 1});
			contacts.addRow(new Object[] {2, "Zoe", 1});
			contacts.addRow(new Object[] {3, "李四", 0});
			return contacts;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		StandIn.start();
		// Registering under ContactsContract.AUTHORITY sends the app's contacts URIs to
		// PhoneContacts.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		PhoneContacts.phoneCursors.clear();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	// J16: from the device detail, share its position with a phone contact picked in the contacts tab
	// (grouped by pinyin initial, with the index bar); the contact, a user, receives the share
	@Test
	public void shareWithAPhoneContact() throws Exception {
		StandIn.register("13900000021", "123456");
		String sign = StandIn.login("13900000021", "123456");
		StandIn.addVehicle(sign, "14700000004", "5504");
		StandIn.register("13900000022", "123456");
		String friend = StandIn.login("13900000022", "123456");
		PointInfo at = new PointInfo();
		at.setMdn("14700000004");
		at.setLat(30.5);
		at.setLon(114.3);
		// This stored position, 30.5,114.3, is what the share sends and what the inbox check reads
		// back as lat.
		DbHandler.getInstance(RuntimeEnvironment.getApplication()).updatePointInfo(at);
		// isopen is static, so each test sets its own value before building a screen.
		CarNetTool1.isopen = "close";

		Car car = new Car();
		car.setVnum("14700000004");
		car.setVname("阳光宝盒");
		car.setTname("阳光宝盒");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailDeviceActivity.class);
		Bundle extras = new Bundle();
		extras.putString("mdn", "14700000004");
		extras.putString("sign", sign);
		extras.putString("loginname", "13900000021");
		extras.putString("owner", "");
		extras.putParcelable("car", car);
		intent.putExtras(extras);
		DetailDeviceActivity device = Robolectric.buildActivity(DetailDeviceActivity.class, intent).setup().get();
		device.findViewById(R.btn.share).performClick();
		// ShareActivity is built from the intent the detail's share button started.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, MessageActivityTest.nextStarted()).setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shown on opening is confirmed; after idling, the contact tab loads its list.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Activity tab = share.getLocalActivityManager().getActivity("contact");
		final ListView list = (ListView) tab.findViewById(R.id.listView);
		StandIn.waitUntil(() -> list.getAdapter().getCount() == 2);
		// Laying out the window creates the row views that getChildAt returns.
		MessageActivityTest.layout(share.getWindow().getDecorView());
		View row = list.getChildAt(0);
		assertEquals("王小明", ((TextView) row.findViewById(R.txt.name)).getText().toString());
		assertEquals("13900000022", ((TextView) row.findViewById(R.txt.tel)).getText().toString());
		// Headers are pinyin initials: W for 王小明 and Z for Zoe.
		assertEquals("W", ((TextView) row.findViewById(R.txt.header)).getText().toString());
		assertEquals("Z", ((TextView) list.getChildAt(1).findViewById(R.txt.header)).getText().toString());

		// Row 0 is 王小明, whose number 13900000022 is the friend's login.
		list.performItemClick(row, 0, 0);
		tab.findViewById(R.btn.share).performClick();
		StandIn.waitUntil(() -> "恭喜，您的位置已经分享给了您的好友".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject inbox = StandIn.get("/?cmd=message&sign=" + friend);
		// mn holds the newest message number, and the key m plus that number holds its JSON text.
		JSONObject got = new JSONObject(inbox.getString("m" + inbox.getInt("mn")));
		assertEquals("3", got.getString("mtype"));
		assertEquals("13900000021", got.getString("friend"));
		assertEquals(30.5, got.getDouble("lat"), 1e-6);

		share.findViewById(R.btn.company).performClick();
		Activity company = share.getLocalActivityManager().getActivity("company");
		assertTrue(company instanceof CompanyBookActivity);
		company.findViewById(R.btn.share).performClick(); // its dialog opens on the group, as on a phone
		assertEquals("功能尚未开启，敬请期待", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		share.findViewById(R.btn.comcontact).performClick();
		final Activity common = share.getLocalActivityManager().getActivity("comcontact");
		assertTrue(common instanceof ComContactActivity1);
		// its address book refresh tells whether the phone's contacts changed
		StandIn.waitUntil(() -> ((ListView) common.findViewById(R.id.listView)).getAdapter().getCount() == 2);
		common.findViewById(R.btn.share1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitUntil(() -> "操作完成，这次没有更新".equals(ShadowToast.getTextOfLatestToast()));
		// Four cursors come from two contacts with a number times two passes (the import and the
		// refresh), and every one of them must be closed.
		assertEquals(4, PhoneContacts.phoneCursors.size()); // the import's and the refresh's, each closed
		for (Cursor phones : PhoneContacts.phoneCursors) {
			assertTrue(phones.isClosed());
		}
	}

	// ShareActivity1's typed numbers: a bad number shows its toast; a good number of no user is shared
	// all the same; with no reply the wait ends with its toast
	@Test
	public void typedNumbers() throws Exception {
		StandIn.register("13900000023", "123456");
		String sign = StandIn.login("13900000023", "123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity1.class);
		intent.putExtra("lat", 30.5);
		intent.putExtra("lon", 114.3);
		intent.putExtra("sign", sign);
		CarNetTool1.isopen = "open";
		ShareActivity1 share = Robolectric.buildActivity(ShareActivity1.class, intent).setup().get();
		share.findViewById(R.btn.editphone).performClick();
		Activity tab = share.getLocalActivityManager().getActivity("editphone");

		((EditText) tab.findViewById(R.id.edittext)).setText("12345");
		tab.findViewById(R.btn.sharesub).performClick();
		// 12345 is too short to be a phone number and gets the wrong-number toast.
		StandIn.waitUntil(() -> "抱歉，您输入的号码有误".equals(ShadowToast.getTextOfLatestToast()));

		((EditText) tab.findViewById(R.id.edittext)).setText("13900000099");
		tab.findViewById(R.btn.sharesub).performClick();
		// 13900000099 belongs to no registered user, yet it still gets the success toast.
		StandIn.waitUntil(() -> "恭喜，您的位置已经分享给了您的好友".equals(ShadowToast.getTextOfLatestToast()));

		StandIn.stop();
		tab.findViewById(R.btn.sharesub).performClick();
		// With the host stopped, the same press ends in the timeout toast.
		StandIn.waitUntil(() -> "网络连接超时！".equals(ShadowToast.getTextOfLatestToast()));
	}
}
