package com.renrevia.webcarnet.activity;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.demo.MainDemoActivity;
import com.renrevia.webcarnet.broad.UpdateService;
import com.renrevia.webcarnet.broad.UpdateServiceTest;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: settings (SheZhiActivity), opened from Me. */
@RunWith(RobolectricTestRunner.class)
public class SheZhiActivityTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		// Only registration happens here; openSettings logs in through MeActivityTest.openMe.
		StandIn.register(MeActivityTest.PHONE, MeActivityTest.PWD);
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	private static SheZhiActivity openSettings() throws Exception {
		MeActivity me = MeActivityTest.openMe();
		me.findViewById(R.btn.about).performClick();
		// Settings is built from the intent that Me's about button started.
		return Robolectric.buildActivity(SheZhiActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
	}

	/** The next start of this service since login, or null. */
	private static Intent started(Class<?> service) {
		Application app = RuntimeEnvironment.getApplication();
		// getNextStartedService removes each intent, so other services are dropped and null means
		// the queue ran dry.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(service.getName())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void aNewerVersionIsDownloadedWithItsProgressThenOfferedToInstall() throws Exception {
		// Release value 18 on the host is what the download reports as WebCarNet 1.8.
		StandIn.get("/ddc/release?value=18");
		SheZhiActivity settings = openSettings();
		settings.findViewById(R.btn.version).performClick();
		Intent start = started(UpdateService.class);
		// The APK URL is built on CarNetTool.serverHost.
		assertEquals(CarNetTool.serverHost + "/ddc/WebCarNet.apk", start.getStringExtra("url"));
		// true means the download is expected to show its notification.
		assertEquals("WebCarNet 1.8", UpdateServiceTest.download(UpdateService.class, start, true));
	}

	@Test
	public void withNotificationsOffTheUpdateDownloadsWithoutOne() throws Exception {
		StandIn.get("/ddc/release?value=18");
		SheZhiActivity settings = openSettings();
		ToggleButton notify = (ToggleButton) settings.findViewById(R.id.notifyflag);
		assertTrue(notify.isChecked());
		// The toggle starts checked; one click turns notifications off, hence false below.
		notify.performClick();
		settings.findViewById(R.btn.version).performClick();
		assertEquals("WebCarNet 1.8", UpdateServiceTest.download(UpdateService.class, started(UpdateService.class), false));
	}

	@Test
	public void noNewerVersionAndTheOtherEntries() throws Exception {
		SheZhiActivity settings = openSettings();
		// With no release set, the version stays V-1.0, the check shows the no-update toast, and
		// UpdateService never starts.
		assertEquals("车联网   版本号V-1.0", ((TextView) settings.findViewById(R.id.ban)).getText().toString());
		settings.findViewById(R.btn.version).performClick();
		assertEquals("APP暂无更新", ShadowToast.getTextOfLatestToast());
		assertNull(started(UpdateService.class));

		settings.findViewById(R.btn.about).performClick();
		assertEquals(CopyRightActivity1.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.btn.about1).performClick();
		assertEquals(CopyRightActivity1.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.btn.tel).performClick();
		Intent dialer = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dialer.getAction());
		// The help line opens in the dialer, not a direct call.
		assertEquals("tel:4000000000", dialer.getDataString());
		settings.findViewById(R.btn.demo).performClick();
		Intent demo = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainDemoActivity.class.getName(), demo.getComponent().getClassName());
		assertEquals(MeActivityTest.PHONE, demo.getStringExtra("loginname"));
		// The demo entry finishes settings after starting MainDemoActivity with the login name.
		assertTrue(settings.isFinishing());
	}
}
