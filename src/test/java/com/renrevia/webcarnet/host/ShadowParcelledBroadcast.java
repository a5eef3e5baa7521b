package com.renrevia.webcarnet.host;

import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * A fix of the host, not of the app: Android parcels a broadcast's extras when it is sent, so the
 * sender may clear a list it put in them right after; Robolectric hands the receivers the sender's
 * own objects. This sends a parcelled copy, as Android does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowParcelledBroadcast extends ShadowContextImpl {

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		copy.setExtrasClassLoader(getClass().getClassLoader());
		super.sendBroadcast(copy);
	}
}
