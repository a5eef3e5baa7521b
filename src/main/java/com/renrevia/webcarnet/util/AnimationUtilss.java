/*
 * Builds simple move animations for views.
 */
package com.renrevia.webcarnet.util;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtilss {

	/**
	 * 平移动画：从 (fromX, fromY) 移到 (toX, toY)
	 */
	public static Animation loadAnimation(Context context, long durationMillis, int fromX, int fromY, int toX, int toY) {
		// TranslateAnimation takes fromX, toX, fromY, toY, so the arguments are reordered here.
		// The values are pixel offsets from the view's own position.
		Animation animation = new TranslateAnimation(fromX, toX, fromY, toY);
		animation.setDuration(durationMillis);
		return animation;
	}
}
