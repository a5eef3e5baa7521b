package com.renrevia.webcarnet.host;

import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * A fix of the host, not of the app: Android copies a broadcast's Intent (through a Parcel) when it
 * is sent, so the sender may reuse its extras at once (LocalCarServer clears the list it has just
 * sent); Robolectric hands the receivers the very same objects. This shadow sends a parcelled copy,
 * as Android does. Use it with @Config(shadows = ShadowParcelledBroadcast.class).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowParcelledBroadcast extends ShadowContextImpl {

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		copy.setExtrasClassLoader(getClass().getClassLoader());
		super.sendBroadcast(copy);
	}
}
