/*
 * Checks the APK download done by UpdateService and UpdateService1. download() starts a service
 * and follows its progress notification from 0% to 100%. It then waits for the ACTION_VIEW
 * installer intent and reads back the package the service saved. The other tests cover an error
 * response and a restart without an intent, for both services. Progress is seen in two places: in
 * Constants.download, keyed by notification id and written by the worker, and in notifications
 * posted through the main looper. So download() polls the first and pumps the looper for the
 * second.
 */
package com.renrevia.webcarnet.broad;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renrevia.webcarnet.host.StandIn;
import com.renrevia.webcarnet.util.CarNetTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UpdateService1 (nothing starts it: an explicit intent with the extras it reads); the download both services do. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

	@Before
	public void setUp() {
		StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	@Test
	public void updateService1DownloadsTheApkThenOffersTheInstaller() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), UpdateService1.class);
		// The file served at this path decides the text download() finds inside the saved APK. The
		// id extra is the notification id the progress is posted and looked up under.
		start.putExtra("url", CarNetTool.serverHost + "/ddc/WebCarNet.apk");
		start.putExtra("id", 2);
		start.putExtra("name", "WebCarNet");
		// notified is true because UpdateService1 is expected to post a progress notification for
		// this start.
		assertEquals("WebCarNet 1.7", download(UpdateService1.class, start, true));
	}

	// an error page is no package: the download fails with its toast, no installer is offered
	@Test
	public void anErrorStatusOffersNoInstaller() throws Exception {
		// Both services get the same missing path and must each show the same failure toast
		// without offering an installer.
		for (Class<? extends Service> type : Arrays.asList(UpdateService.class, UpdateService1.class)) {
			Intent start = new Intent(RuntimeEnvironment.getApplication(), type);
			start.putExtra("url", CarNetTool.serverHost + "/ddc/Missing.apk");
			start.putExtra("name", "Missing");
			Robolectric.buildService(type, start).create().startCommand(0, 1);
			StandIn.waitUntil(() -> "Missing下载失败：网络异常！".equals(ShadowToast.getTextOfLatestToast()));
			// No activity at all was started, so no ACTION_VIEW installer either.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			// Clears the last toast so the next service's wait cannot be satisfied by the previous
			// service's toast.
			ShadowToast.reset();
		}
	}

	// a sticky restart after the process died brings no intent: nothing to download, the service stops
	@Test
	public void aRestartWithoutAnIntentStops() {
		for (Class<? extends Service> type : Arrays.asList(UpdateService.class, UpdateService1.class)) {
			Service service = Robolectric.buildService(type).create().get();
			// A null intent with START_FLAG_RETRY is what a restart passes; with no extras to
			// read, the service is expected to stop itself.
			service.onStartCommand(null, Service.START_FLAG_RETRY, 1);
			assertTrue(shadowOf(service).isStoppedBySelf());
		}
	}

	/**
	 * Runs the service for this start as Android would: checks its progress notification (or that
	 * there is none), waits for the installer it offers and gives the text inside the APK it saved.
	 */
	public static String download(Class<? extends Service> type, Intent start, boolean notified) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Starts that carry no id extra are looked up under notification id 1.
		int id = start.getIntExtra("id", 1);
		Service service = Robolectric.buildService(type, start).create().startCommand(0, 1).get();
		// Read right after startCommand: when notified is true, the first post must already exist
		// with the bare name and "0%".
		Notification progress = shadowOf(nm).getNotification(id);
		if (notified) {
			assertEquals(start.getStringExtra("name"), progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("0%", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// then its progress, one step here (the stand-in's APK is small): the worker is done, its messages wait
			for (int i = 0; i < 200 && !Integer.valueOf(100).equals(Constants.download.get(id)); i++) {
				Thread.sleep(50);
			}
			// Gives the worker time to queue its last messages before the main looper is pumped.
			Thread.sleep(200);
			// Runs up to 20 main-looper tasks until the title ends in the suffix that the progress
			// updates give it, in place of the bare name shown at 0%.
			for (int i = 0; i < 20 && !(title(nm, id).endsWith("正在下载")); i++) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			assertEquals(start.getStringExtra("name") + "正在下载", title(nm, id));
			assertEquals("100%", shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		} else {
			assertNull(progress);
		}
		final Intent[] installer = new Intent[1];
		// Each poll drains all started activities and keeps the last ACTION_VIEW one, so another
		// activity started at the same time cannot hide the installer.
		StandIn.waitUntil(() -> {
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
				installer[0] = Intent.ACTION_VIEW.equals(i.getAction()) ? i : installer[0];
			}
			return installer[0] != null;
		});
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		// Once the installer is offered, the progress notification has been cancelled and the
		// service has stopped itself.
		assertNull(shadowOf(nm).getNotification(id));
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The installer's data URI holds a file path. The first entry of the zip is read byte by
		// byte until read gives -1, and its trimmed UTF-8 text is what callers compare.
		ZipInputStream apk = new ZipInputStream(new FileInputStream(installer[0].getData().getPath()));
		apk.getNextEntry();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (int b; (b = apk.read()) >= 0;) {
			text.write(b);
		}
		apk.close();
		return text.toString("UTF-8").trim();
	}

	private static String title(NotificationManager nm, int id) {
		Notification n = shadowOf(nm).getNotification(id);
		// A missing notification yields an empty title, so the looper-pumping loop simply goes on
		// instead of failing.
		return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}
}
