/*
 * Seeds the StandIn server with a user, a bound vehicle and an 8×8 JPEG uploaded under both the
 * user's number and the vehicle's number. The test then logs in through the real login screen
 * using AccountsTest's helpers. It drains the started-service queue until PhotoServer's intent
 * appears and builds and starts that service by hand. The test passes once the avatar paths saved
 * in Shared under the user key and the user-plus-vehicle key point to files that decode, with the
 * user's image 8 pixels wide.
 */
package com.renrevia.webcarnet.broad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.example.webcarnet.R;
import com.fennoza.android.framework.store.share.Shared;
import com.renrevia.webcarnet.host.StandIn;
import com.renrevia.webcarnet.util.CarNetTool;
import com.renrevia.webcarnet.util.PhoneUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import static com.renrevia.webcarnet.activity.AccountsTest.app;
import static com.renrevia.webcarnet.activity.AccountsTest.launch;
import static com.renrevia.webcarnet.activity.AccountsTest.logIn;
import static com.renrevia.webcarnet.activity.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** PhotoServer, as the login starts it: the avatars uploaded earlier are fetched and their paths recorded. */
@RunWith(RobolectricTestRunner.class)
public class PhotoServerTest {

	/**
	 * StandIn is started inside the test itself, so only stopping it is shared.
	 */
	@After
	public void tearDown() {
		StandIn.stop();
	}

	@Test
	public void fetchesAvatarsAfterLogin() throws Exception {
		StandIn.start();
		StandIn.register("13700000001", "pw1");
		StandIn.addVehicle(StandIn.login("13700000001", "pw1"), "14700000003", "7703");
		File jpg = File.createTempFile("avatar", ".jpg");
		FileOutputStream out = new FileOutputStream(jpg);
		// JPEG at quality 80; the 8 px width is what the final assertion looks for.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		for (String name : new String[] {"13700000001", "14700000003"}) { // as Me and the device detail upload them
			// Uploaded through the app's own formUpload to the configured server host, with the
			// image file sent as the userfile part.
			new PhoneUtil().formUpload(CarNetTool.serverHost + "/imgs/upimg?actname=up&imgname=" + name + ".jpg",
					Collections.singletonMap("name", "testname"), Collections.singletonMap("userfile", jpg.getPath()));
		}

		Activity login = launch();
		type(login, R.id.edit_login, "13700000001");
		type(login, R.id.pwd_edit, "pw1");
		logIn(login);
		Intent started;
		// Login may start other services first, and this loop skips them. If PhotoServer is never
		// started, the queue runs empty and started becomes null, which throws.
		do {
			started = shadowOf(app()).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(PhotoServer.class.getName()));
		Robolectric.buildService(PhotoServer.class, started).create().startCommand(0, 1);

		// The paths are written asynchronously, so this waits for the user's key to become
		// non-empty.
		StandIn.waitUntil(() -> !Shared.getString(app(), "13700000001_headerFile").isEmpty());
		String car = Shared.getString(app(), "13700000001_14700000003_headerFile");
		assertNotNull(BitmapFactory.decodeFile(car));
		// A width of 8 shows that the stored file is the image uploaded above.
		assertEquals(8, BitmapFactory.decodeFile(Shared.getString(app(), "13700000001_headerFile")).getWidth());
	}
}
