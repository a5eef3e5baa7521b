/*
 * Turns each sendBroadcast into a round trip of the intent through a Parcel: the intent is
 * written, the position is rewound, a new Intent is read and the Parcel is recycled. The copy then
 * goes on through the base shadow. Changes the sender makes to its extras after sending cannot
 * reach the receivers.
 */
package com.renrevia.webcarnet.host;

import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * A fix of the host, not of the app: Android carries a broadcast to its receivers through a Parcel,
 * so a receiver gets its own copy of the extras, while Robolectric hands over the sender's objects.
 * The app's services send a list and clear it at once for the next poll; here, as on a phone, the
 * receiver gets a copy made through a Parcel.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowParcelledBroadcast extends ShadowContextImpl {

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		// The position must return to 0 before reading, or createFromParcel would start after the
		// written data.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		// The copied extras are read lazily with this class loader, which can load the app's own
		// Parcelable classes.
		copy.setExtrasClassLoader(getClass().getClassLoader());
		super.sendBroadcast(copy);
	}
}
