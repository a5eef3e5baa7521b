package com.renrevia.webcarnet.host;

import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * A fix of the host, not of the app: Android parcels a broadcast's intent on its way through the
 * system, so a receiver gets its own copy of the extras, while Robolectric hands the receiver the
 * sender's objects. The position services fill a list, broadcast it and empty it at once; under
 * Robolectric the map then got an empty list. Tests of those broadcasts use this shadow through
 * {@code @Config(shadows = ShadowParcelledBroadcast.class)}.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowParcelledBroadcast extends ShadowContextImpl {

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			super.sendBroadcast(Intent.CREATOR.createFromParcel(parcel));
		} finally {
			parcel.recycle();
		}
	}
}
