package com.dorvanor.tang.db;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class ImageUtils {

	/**
	 * 给图片加文字
	 * 
	 * @param bitmap
	 *            原图片
	 * @param text
	 *            要添加的文字
	 * @param x
	 *            x坐标
	 * @param y
	 *            y坐标
	 * @return
	 */
	public static Bitmap getBitmap(Bitmap bitmap, String text, int x, int y) {
		// Draws on a mutable copy, so the caller's bitmap stays unchanged.
		Bitmap bitmap_Clone = bitmap.copy(bitmap.getConfig(), true);

		Canvas canvas = new Canvas(bitmap_Clone);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		// White text at the default paint size; y is the text baseline.
		canvas.drawText(text, x, y, paint);
		return bitmap_Clone;
	}
}
