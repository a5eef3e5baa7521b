/*
 * Robolectric tests of Framework.init and PortClient. init must fill PortClient's three URLs from
 * the test manifest and leave Constants.DEBUG false, and getUrl must build a query whose sequence
 * number rises by one per call. init must keep existing settings when there is no meta-data, and
 * getTObject must decode each typed value.
 */
package com.fennoza.android.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.fennoza.android.framework.function.PortClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

	@Test
	public void initReadsManifestAndPortClientBuildsUrls() throws Exception {
		// Clearing url first shows getUrl throws with no server configured. Setting DEBUG to true
		// shows that init really turns it off.
		PortClient.url = "";
		try {
			PortClient.getUrl("Login");
			fail("no url configured");
		} catch (Exception expected) {
		}
		Constants.DEBUG = true;

		Framework.init(RuntimeEnvironment.getApplication());

		assertEquals("http://127.0.0.1:6168/fn", PortClient.url);
		assertEquals("http://127.0.0.1:6168/download", PortClient.downloadUrl);
		assertEquals("http://127.0.0.1:6168/upload", PortClient.uploadUrl);
		assertFalse(Constants.DEBUG);

		// seq is read before the calls. Each getUrl increments it, so the first URL carries seq +
		// 1 and the second seq + 2; se is appended only when a session is passed.
		int s = PortClient.seq + 1;
		assertEquals("http://127.0.0.1:6168/fn?v=0.2.0&i_c=true&d=up&s=" + s
				+ "&fn=Login&i_s=true&t=20&i_nr=true", PortClient.getUrl("Login"));
		assertEquals("http://127.0.0.1:6168/fn?v=0.2.0&i_c=true&d=up&s=" + (s + 1)
				+ "&fn=Login&i_s=true&t=20&i_nr=true&se=abc", PortClient.getUrl("Login", "abc"));
	}

	@Test
	public void initWithoutMetaDataKeepsTheSettings() {
		Application app = RuntimeEnvironment.getApplication();
		// Clearing the application meta-data through the package-manager shadow makes init see a
		// manifest without entries.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		PortClient.url = "http://127.0.0.1:6168/kept";
		Framework.init(app);
		assertEquals("http://127.0.0.1:6168/kept", PortClient.url);
	}

	@Test
	public void getTObjectDecodesTypedValues() {
		assertEquals(5, PortClient.getTObject(PortClient.INTEGER_TYPE, "5").getObject());
		assertEquals(12L, PortClient.getTObject(PortClient.TIME_TYPE, "12").getObject());
		assertEquals(false, PortClient.getTObject(PortClient.BOOLEAN_TYPE, "0").getObject());
		assertEquals(true, PortClient.getTObject(PortClient.BOOLEAN_TYPE, "1").getObject());
		assertEquals("车辆", PortClient.getTObject(PortClient.MIX_STRING_TYPE, "6L2m6L6G").getObject());
		assertArrayEquals("ab".getBytes(), (byte[]) PortClient.getTObject(PortClient.BYTES_TYPE, "ab").getObject());
		assertEquals("", PortClient.getTObject(PortClient.NULL_TYPE, "x").getObject());
		// A type code that is not recognised falls back to the raw text.
		assertEquals("x", PortClient.getTObject(0x7777, "x").getObject());
	}
}
