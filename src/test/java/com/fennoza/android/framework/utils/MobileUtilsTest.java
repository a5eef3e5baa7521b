/*
 * Robolectric tests of MobileUtils.readPhoneInfo and the InternetUtils network checks, driven
 * through the telephony and connectivity shadows. The phone test sets device and subscriber ids
 * and a null line number. It expects PhoneInfo to carry those ids, an empty msisdn, the SDK level,
 * version 1.0 and a positive screen size. The network test first leaves only a disconnected Wi-Fi
 * network with no active network, then adds a connected Wi-Fi network and makes it active.
 */
package com.fennoza.android.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fennoza.android.framework.entity.PhoneInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MobileUtilsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void readsPhoneInfo() {
		// The permission is granted first because reading device and subscriber ids requires
		// READ_PHONE_STATE.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setSubscriberId("460001234567890");
		// A null line number must come back as an empty msisdn, not as null.
		shadowOf(tm).setLine1Number(null);

		PhoneInfo info = new MobileUtils(app).readPhoneInfo();

		assertEquals("860000000000001", info.getImei());
		assertEquals("460001234567890", info.getImsi());
		assertEquals("", info.getMsisdn());
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), info.getSdk());
		assertEquals("1.0", info.getVersion());
		assertTrue(info.getWidth() > 0 && info.getHeight() > 0);
	}

	@Test
	public void readsNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		// The shadow's default networks are cleared so that only the networks added here count.
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(InternetUtils.isNetworkAvailable(app));
		assertFalse(InternetUtils.isWiFiNetworkAvailable(app));

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(2), wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		assertTrue(InternetUtils.isNetworkAvailable(app));
		assertTrue(InternetUtils.isWiFiNetworkAvailable(app));
	}
}
