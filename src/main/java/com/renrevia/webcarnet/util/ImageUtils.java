/*
 * Builds map-marker drawables. buildMarkerDrawable loads the default marker resource. When an
 * image file exists at the given path and decodes, it scales the image to the marker's intrinsic
 * width and clips it to a circle through toRoundCorner. Otherwise it returns the resource drawable
 * unchanged.
 */
package com.renrevia.webcarnet.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

public class ImageUtils {

	/**
	 * 地图标注：有本地头像时用圆形头像（默认图标的大小），否则用默认图标
	 */
	public static Drawable buildMarkerDrawable(Context context, int defaultResId, String imagePath) {
		Drawable drawable = context.getResources().getDrawable(defaultResId);
		if (imagePath != null && new File(imagePath).exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
			if (bitmap != null) {
				int width = drawable.getIntrinsicWidth();
				// The width is used for both sides, so the bitmap is square. A radius of width / 2
				// then turns the rounded rectangle into a circle: a 48-pixel marker gives 48×48
				// with radius 24.
				bitmap = Bitmap.createScaledBitmap(bitmap, width, width, true);
				return new BitmapDrawable(context.getResources(), toRoundCorner(bitmap, width / 2));
			}
		}
		return drawable;
	}

	/**
	 * 圆角图片
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		// ARGB_8888 gives the output an alpha channel, which the transparent corners need.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		// The rounded rectangle drawn just before serves as a mask. SRC_IN keeps the photo's
		// pixels only where that mask has alpha, so the mask's grey colour never shows, only its
		// shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
