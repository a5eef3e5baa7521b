/*
 * Builds and immediately shows an AlertDialog with a title, a message and optional positive and
 * negative buttons plus a cancel listener. The CharSequence variants do the building, and the
 * resource-id variants resolve each id to a string and then delegate to them. Nothing is returned,
 * so callers react only through the listeners they pass in.
 */
package com.fennoza.android.framework.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fennoza.android.framework.resource.R;

public class CustomeDialog {

	/**
	 * Each button appears only when its listener is non-null, so passing null for a listener hides
	 * that button. A null label with a non-null listener falls back to the library strings
	 * btn_success or btn_cancel.
	 */
	public static void showConfirmDialog(Context context, CharSequence title, CharSequence message,
			CharSequence positiveTxt, DialogInterface.OnClickListener positive, CharSequence negativeTxt,
			DialogInterface.OnClickListener negative, DialogInterface.OnCancelListener cancel) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(title);
		builder.setMessage(message);

		if (positive != null) {
			if (positiveTxt != null) {
				builder.setPositiveButton(positiveTxt, positive);
			} else {
				builder.setPositiveButton(R.string.btn_success, positive);
			}
		}

		if (negative != null) {
			if (negativeTxt != null) {
				builder.setNegativeButton(negativeTxt, negative);
			} else {
				builder.setNegativeButton(R.string.btn_cancel, negative);
			}
		}

		// Without a cancel listener the builder keeps its default cancel handling.
		if (cancel != null) {
			builder.setOnCancelListener(cancel);
		}

		// The dialog is shown at once, so the context must be able to host a window.
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Every id goes through getString before delegating, so each id must be a valid string
	 * resource, and no id can select the fallback button labels.
	 */
	public static void showConfirmDialog(Context context, int titleId, int messageId, int positiveTxtId,
			DialogInterface.OnClickListener positive, int negativeTxtId, DialogInterface.OnClickListener negative,
			DialogInterface.OnCancelListener cancel) {
		showConfirmDialog(context, context.getResources().getString(titleId), context.getResources()
				.getString(messageId), context.getResources().getString(positiveTxtId), positive, context
				.getResources().getString(negativeTxtId), negative, cancel);
	}

	/**
	 * Same building steps as the first variant, with cancelability set on the dialog after it is
	 * created.
	 */
	public static void showConfirmDialog(Context context, CharSequence title, CharSequence message,
			CharSequence positiveTxt, DialogInterface.OnClickListener positive, CharSequence negativeTxt,
			DialogInterface.OnClickListener negative, boolean cancelable, DialogInterface.OnCancelListener cancel) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(title);
		builder.setMessage(message);

		if (positive != null) {
			if (positiveTxt != null) {
				builder.setPositiveButton(positiveTxt, positive);
			} else {
				builder.setPositiveButton(R.string.btn_success, positive);
			}
		}

		if (negative != null) {
			if (negativeTxt != null) {
				builder.setNegativeButton(negativeTxt, negative);
			} else {
				builder.setNegativeButton(R.string.btn_cancel, negative);
			}
		}

		if (cancel != null) {
			builder.setOnCancelListener(cancel);
		}

		final AlertDialog dialog = builder.create();
		// With false, the back key no longer cancels the dialog, so the cancel listener is not
		// triggered that way.
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	/**
	 * Resolves all ids first, like the other int variant, then delegates to the cancelable
	 * CharSequence variant.
	 */
	public static void showConfirmDialog(Context context, int titleId, int messageId, int positiveTxtId,
			DialogInterface.OnClickListener positive, int negativeTxtId, DialogInterface.OnClickListener negative,
			boolean cancelable, DialogInterface.OnCancelListener cancel) {
		showConfirmDialog(context, context.getResources().getString(titleId), context.getResources()
				.getString(messageId), context.getResources().getString(positiveTxtId), positive, context
				.getResources().getString(negativeTxtId), negative, cancelable, cancel);
	}

	public static void showExitDialog(Context context, CharSequence title, CharSequence message,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		showConfirmDialog(context, title, message, R.string.btn_quit, positive,
				R.string.btn_cancel, negative, null);
	}

	public static void showExitDialog(Context context, int titleId, int messageId,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		showConfirmDialog(context, context.getResources().getString(titleId), context.getResources()
				.getString(messageId), R.string.btn_quit, positive, R.string.btn_cancel, negative, null);
	}
}
