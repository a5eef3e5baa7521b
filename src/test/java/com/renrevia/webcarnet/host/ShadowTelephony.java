/*
 * Replaces getITelephony() with a dynamic proxy made fresh on each call. A method named dial
 * starts an ACTION_DIAL activity for tel: plus its first argument, so an argument of 555 gives
 * tel:555. Every call, dial included, returns null. FLAG_ACTIVITY_NEW_TASK is set because the
 * start goes through the application context rather than an activity.
 */
package com.renrevia.webcarnet.host;

import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Proxy;

/**
 * A stand-in for the host's part, not the app's: the phone's hidden telephony service, which
 * Robolectric lacks (getITelephony() gives null). Its dial opens the dialer with the number, as the
 * phone does; its other calls do nothing.
 */
@Implements(TelephonyManager.class)
public class ShadowTelephony extends ShadowTelephonyManager {

	@Implementation
	protected static ITelephony getITelephony() {
		return (ITelephony) Proxy.newProxyInstance(ITelephony.class.getClassLoader(), new Class<?>[] {ITelephony.class},
				(proxy, method, args) -> {
					// Methods are matched by name only, so any overload named dial opens the
					// dialer with its first argument.
					if (method.getName().equals("dial")) {
						RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + args[0]))
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
					return null;
				});
	}
}
