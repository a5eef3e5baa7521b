/*
 * Builds Intents that ask another app to pick or crop an image. Both builders add the same crop
 * extras, so the result is written as JPEG to a caller-supplied Uri instead of being returned
 * inside the result Intent.
 */
package com.fennoza.android.framework.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageUtils {

	/**
	 * 从相册选取图片并裁剪，结果写入out
	 */
	public static Intent getAlbumImageIntent(Uri out, int aspectX, int aspectY, int outputX, int outputY) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		putCropExtras(intent, out, aspectX, aspectY, outputX, outputY);
		return intent;
	}

	/**
	 * 裁剪uri指向的图片，结果写回uri
	 */
	public static Intent getCropImageIntent(Uri uri, int aspectX, int aspectY, int outputX, int outputY) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// The input uri is also passed as the output, so the cropped image replaces the source.
		putCropExtras(intent, uri, aspectX, aspectY, outputX, outputY);
		return intent;
	}

	private static void putCropExtras(Intent intent, Uri out, int aspectX, int aspectY, int outputX, int outputY) {
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		// return-data false together with EXTRA_OUTPUT asks for the image in the output Uri rather
		// than as a Bitmap in the result Intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
		// Sends the name "JPEG" as a string, which is the form the crop handler reads for
		// outputFormat.
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	}
}
