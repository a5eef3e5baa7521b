/*
 * Answers every sandbox-activity check with false without touching the context or intent, so a
 * null context cannot make the check fail and every intent is handled as an ordinary activity
 * intent.
 */
package com.renrevia.webcarnet.host;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A fix of the host, not of the app: on SDK 35 under Robolectric, LocalActivityManager (which the
 * app's ActivityGroup tabs embed their children through) asks this class with a null system context
 * and fails. No activity of this app is an SDK sandbox activity.
 */
@Implements(SdkSandboxActivityAuthority.class)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
