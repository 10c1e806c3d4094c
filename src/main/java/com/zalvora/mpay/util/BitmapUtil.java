package com.zalvora.mpay.util;

import android.graphics.Bitmap;

/**
 * 图片缩放工具
 */
public class BitmapUtil {

	/**
	 * 按比例缩小图片, 使宽和高都不超过 maxSize 像素 (长边等于 maxSize).
	 * 图片本来就不大于 maxSize 时原样返回; bitmap 为 null 时返回 null.
	 * 缩小后原图会被 recycle(), 调用者只能再使用返回的图片.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
		// A maxSize of zero or less leaves the image unchanged.
		if (bitmap == null || maxSize <= 0) {
			return bitmap;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int longSide = Math.max(width, height);
		if (longSide <= maxSize) {
			return bitmap;
		}
		// Example: 4000x3000 with maxSize 800 gives a scale of 0.2 and a result of 800x600.
		float scale = (float) maxSize / longSide;
		// The minimum of 1 keeps very thin images valid: 5000x1 at 500 would round the height to
		// 0.
		int newWidth = Math.max(1, Math.round(width * scale));
		int newHeight = Math.max(1, Math.round(height * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		// The original is recycled only when a separate bitmap was made.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
