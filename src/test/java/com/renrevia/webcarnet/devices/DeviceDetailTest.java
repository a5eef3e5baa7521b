/*
 * Tests the car detail screen DetailDeviceActivity, reached through Session after logging in with
 * one car. It covers the name, SIM and position text shown, and renaming through UpdateMaActivity.
 * It also covers the header picture chosen from the album or the camera, then restored, and
 * sharing. The lock and wake commands are picked from the function list, the companion app
 * download is started, and a rename fails once the car is removed elsewhere. Results are awaited
 * as toasts or as state read back from StandIn. Album and camera answers are fed in through
 * Robolectric's recorded activity results, with MediaScanner registered under the MediaStore
 * authority.
 */
package com.renrevia.webcarnet.devices;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.DetailDeviceActivity;
import com.renrevia.webcarnet.activity.ShareActivity;
import com.renrevia.webcarnet.activity.addVehicle.UpdateMaActivity;
import com.renrevia.webcarnet.broad.UpdateService;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.host.StandIn;
import com.renrevia.webcarnet.util.CarNetTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {

	@Before
	public void setUp() {
		// Registers MediaScanner as the provider for the MediaStore authority, so MediaStore
		// requests made by the screens go to it.
		Robolectric.setupContentProvider(com.renrevia.webcarnet.host.MediaScanner.class, MediaStore.AUTHORITY);
		StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	/**
	 * Opens the function list and scrolls each position to the top, comparing only the first
	 * visible row. A matching row is clicked at the top, and an AssertionError is thrown when no
	 * row carries the name.
	 */
	private static void function(Activity detail, String name) throws Exception {
		detail.findViewById(R.bnt.functionbutton).performClick();
		ListView list = (ListView) detail.findViewById(R.id.allCar);
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i); // scrolled to it
			// Lets the list lay out its rows after the scroll before child 0 is read.
			Session.waitUntil(() -> list.getChildCount() > 0);
			if (((TextView) list.getChildAt(0).findViewById(R.txt.name)).getText().toString().equals(name)) {
				list.getChildAt(0).performClick();
				return;
			}
		}
		throw new AssertionError("no function " + name);
	}

	@Test
	public void deviceDetail() throws Exception {
		Intent login = Session.login("13800000002", "14700000001", "8301");
		StandIn.report("14700000001", 30.5, 114.3, 40, null);
		// The report is stored before the screen opens, so the position text can be checked
		// without waiting.
		Session.storePosition("14700000001");
		DetailDeviceActivity detail = Session.openDetail(login, 0);
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("护车卫士汽车", ((TextView) detail.findViewById(R.txt.name)).getText().toString());
		assertEquals("14700000001", ((TextView) detail.findViewById(R.txt.sim)).getText().toString());
		// Both coordinates appear with four decimals: 30.5 and 114.3 become 30.5000 and 114.3000.
		assertEquals("北纬30.5000度东经114.3000度附近", ((TextView) detail.findViewById(R.txt.desc)).getText().toString());

		// rename: an empty name is refused, a name goes to the server
		detail.findViewById(R.txt.name).performClick();
		Intent rename = shadowOf(detail).getNextStartedActivity();
		UpdateMaActivity update = Robolectric.buildActivity(UpdateMaActivity.class, rename).setup().get();
		EditText edit = (EditText) update.findViewById(R.id.edit_login);
		assertEquals("护车卫士汽车", edit.getText().toString());
		// An empty name is refused locally with a toast, so the save click makes no request.
		edit.setText("");
		update.findViewById(R.btn.save).performClick();
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		edit.setText("我的车");
		update.findViewById(R.btn.save).performClick();
		Session.waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// The rename screen finishes after the success toast, and the server then holds the new
		// name under v1.
		Session.waitUntil(update::isFinishing);
		assertEquals("我的车", StandIn.get("/?cmd=qveh&sign=" + Constants.sign).getJSONObject("v1").getString("name"));

		// avatar from the album: the picked, cropped picture is shown, announced and uploaded
		detail.onContextItemSelected(new RoboMenuItem(2));
		// Menu item 2 asks for ACTION_GET_CONTENT with EXTRA_OUTPUT naming the target file. The
		// test writes 4 bytes there itself before answering RESULT_OK.
		ShadowActivity.IntentForResult album = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		File picked = new File(album.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
		FileOutputStream out = new FileOutputStream(picked);
		out.write(new byte[] {7, 7, 7, 7});
		out.close();
		shadowOf(detail).receiveResult(album.intent, Activity.RESULT_OK, null);
		// The updateCarHeader broadcast is sent at once, while the upload is awaited until
		// Session.image gives 4, the number of bytes written.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.renrevia.webcarnet.car.updateCarHeader".equals(i.getAction())));
		Session.waitUntil(() -> Session.image("14700000001.jpg") == 4);

		// from the camera: the photo goes to the crop first
		detail.onContextItemSelected(new RoboMenuItem(1));
		ShadowActivity.IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// An OK result from the camera is answered by starting the crop action for a result.
		shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals("com.android.camera.action.CROP", shadowOf(detail).getNextStartedActivityForResult().intent.getAction());

		// restore the default: gone from the phone and the server
		detail.onContextItemSelected(new RoboMenuItem(3));
		// Item 3 deletes the local file at once, while the server side is awaited until
		// Session.image turns negative.
		assertFalse(picked.exists());
		Session.waitUntil(() -> Session.image("14700000001.jpg") < 0);

		// share, lock, wake
		detail.findViewById(R.btn.share).performClick();
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// The share intent carries the car's 30.5 latitude and the current sign.
		assertEquals(30.5, share.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(Constants.sign, share.getStringExtra("sign"));
		// The lock toast counts one device, and the wake toast names the car by 我的车, the name
		// given by the rename earlier in this test.
		function(detail, "设防");
		Session.waitUntil(() -> "设防指令已发送至1台设备".equals(ShadowToast.getTextOfLatestToast()));
		function(detail, "唤醒");
		Session.waitUntil(() -> "唤醒指令已发送至我的车".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void companionAppIsDownloaded() throws Exception {
		Intent login = Session.login("13800000003", "14700000004", "5504");
		DetailDeviceActivity detail = Session.openDetail(login, 0);
		function(detail, "app");
		// The app row starts UpdateService with the mapp.apk url, notification id 1, and the file
		// name as its name.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals(CarNetTool.serverHost + "/ddc/mapp.apk", service.getStringExtra("url"));
		assertEquals(1, service.getIntExtra("id", 0));
		assertEquals("mapp.apk", service.getStringExtra("name"));

		// another 阳光 type gets the same app
		Constants.carsall1.get(0).setTname("阳光道客");
		// After the loaded car's type name is changed, a reopened screen still starts the same
		// url.
		function(Session.openDetail(login, 0), "app");
		service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CarNetTool.serverHost + "/ddc/mapp.apk", service.getStringExtra("url"));
	}

	@Test
	public void renamingACarRemovedElsewhereIsRefused() throws Exception {
		Intent login = Session.login("13800000004", "14700000001", "8301");
		DetailDeviceActivity detail = Session.openDetail(login, 0);
		// The car is deleted on the server after the screen opened, so the rename fails with a
		// toast and the rename screen stays open.
		StandIn.get("/?cmd=delv&sign=" + Constants.sign + "&mdn=14700000001");
		detail.findViewById(R.txt.name).performClick();
		UpdateMaActivity update = Robolectric.buildActivity(UpdateMaActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		((EditText) update.findViewById(R.id.edit_login)).setText("新名字");
		update.findViewById(R.btn.save).performClick();
		Session.waitUntil(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(update.isFinishing());
	}
}
