/*
 * Tests CustomeDialog.showConfirmDialog and InternetUtils.setInternet on a Robolectric activity,
 * reading each dialog back with ShadowAlertDialog.getLatestAlertDialog. click builds listeners
 * that append a letter to clicked, so the order of presses can be checked as one string. press
 * runs the looper after clicking so the dismissal takes effect.
 */
package com.fennoza.android.framework.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.fennoza.android.framework.Constants;
import com.fennoza.android.framework.utils.InternetUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomeDialogTest {

	private Activity activity;
	private String clicked = "";
	private int cancels;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private DialogInterface.OnClickListener click(final String name) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clicked += name;
			}
		};
	}

	private void press(AlertDialog dialog, int which) {
		// Checking visibility first makes press fail for a button the dialog left hidden.
		assertEquals(View.VISIBLE, dialog.getButton(which).getVisibility());
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void confirmDialogsShowTheirButtons() {
		CustomeDialog.showConfirmDialog(activity, "t", "m", "yes", click("y"), "no", click("n"), null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("n", clicked);
		// Pressing a button runs its listener and then dismisses the dialog.
		assertFalse(dialog.isShowing());

		// labels from resources; a button without listener is not added; not cancelable
		CustomeDialog.showConfirmDialog(activity, android.R.string.dialog_alert_title, android.R.string.untitled,
				android.R.string.ok, click("o"), android.R.string.cancel, null, false, null);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(android.R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(dialog).isCancelable());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// clicked accumulates across both dialogs, so n followed by o gives no.
		assertEquals("no", clicked);
	}

	@Test
	public void setInternetOpensSettingsOrReportsCancel() {
		Runnable onCancel = new Runnable() {
			public void run() {
				cancels++;
			}
		};
		// Pressing the positive button should start the system settings screen for result with
		// SET_INTERNET_REQUEST and must not run the cancel callback.
		InternetUtils.setInternet(activity, onCancel);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.settings.SETTINGS", started.intent.getAction());
		assertEquals(Constants.IntentRequest.SET_INTERNET_REQUEST, started.requestCode);
		assertEquals(0, cancels);

		InternetUtils.setInternet(activity, onCancel);
		// Cancelling the dialog, rather than pressing a button, is what runs onCancel; idling the
		// looper delivers that cancel.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, cancels);
	}
}
