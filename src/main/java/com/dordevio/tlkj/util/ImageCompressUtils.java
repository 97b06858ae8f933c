/*
 * Downsamples an image file until neither side exceeds 1024 pixels and saves it as a quality-80
 * JPEG in the "image" cache directory. If decoding or writing fails, the original file is returned
 * instead.
 */
package com.dordevio.tlkj.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressUtils {
	private static final int MAX_SIZE = 1024;

	/**
	 * 把path处的图片缩小后存为缓存中的JPEG, 用于上传. 无法读取时返回原文件.
	 */
	public static File getFile(Context context, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// Example: for a 4000x3000 image the sample size goes 1, 2, 4, and at 4 the result is
		// 1000x750, which fits. A failed bounds decode leaves the outputs at -1, so the loop ends
		// at once.
		while (options.outWidth / options.inSampleSize > MAX_SIZE || options.outHeight / options.inSampleSize > MAX_SIZE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return new File(path);
		}
		// The file is named after the path's hash, so compressing the same path again overwrites
		// the earlier copy.
		File file = new File(Utils.getDiskCacheDir(context, "image"), Math.abs(path.hashCode()) + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			return new File(path);
		} finally {
			bitmap.recycle();
		}
		return file;
	}
}
