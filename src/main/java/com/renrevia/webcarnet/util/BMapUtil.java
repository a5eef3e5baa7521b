/*
 * Renders a View into a Bitmap.
 */
package com.renrevia.webcarnet.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class BMapUtil {

	/**
	 * 把一个 View 画成 Bitmap，用于地图上的弹出层
	 */
	public static Bitmap getBitmapFromView(View view) {
		// UNSPECIFIED lets the view pick its natural size. layout must follow before draw, and a
		// zero measured size makes createBitmap throw.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
