/*
 * Reads the activity's private mParent field by reflection on every getParent() call. An embedded
 * activity therefore gets back its group once the framework has attached it, and null before then.
 */
package com.renrevia.webcarnet.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * A fix of the host, not of the app: Android's LocalActivityManager gives each activity that an
 * ActivityGroup embeds its group as getParent(), while Robolectric answers null. Here getParent()
 * gives the parent that the framework attached, as on a phone.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		return ReflectionHelpers.getField(realActivity, "mParent");
	}
}
