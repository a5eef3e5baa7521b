/*
 * View helpers: dip-to-pixel conversion from the system display density, measuring a view that is
 * not yet attached, and hiding the soft keyboard.
 */
package com.fennoza.android.framework.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ViewUtils {

	/**
	 * 按屏幕密度把dip换成px
	 */
	public static float dip2px(float dip) {
		// Uses the system Resources, so no Context is needed; at a density of 2.0, 12 dip gives 24
		// px.
		return dip * Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * 测量未加入界面的view的高度
	 */
	public static int getViewHeight(View view) {
		// UNSPECIFIED with a size of 0 lets the view take as much height as its content wants.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return view.getMeasuredHeight();
	}

	public static void hideSoftInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
