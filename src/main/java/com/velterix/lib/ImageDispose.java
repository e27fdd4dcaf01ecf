package com.velterix.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class ImageDispose {

	/**
	 * Decodes the file sampled down by a power of two until it fits maxW x maxH. Null when the
	 * file is no image.
	 */
	public static Bitmap getBitmapFromFile(File f, int maxW, int maxH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		int sample = 1;
		while (opts.outWidth / sample > maxW || opts.outHeight / sample > maxH)
			sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(f.getPath(), opts);
	}

	/**
	 * Writes src scaled down to 1/ratio of its pixel area (each side divided by sqrt(ratio)) to
	 * dst, which may be src itself. JPEG files stay JPEG, others are written as PNG.
	 */
	public static boolean ZoomBitmapFromFile(File src, File dst, int ratio) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src.getPath(), opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return false;
		double scale = Math.sqrt(ratio);
		int w = Math.max(1, (int) (opts.outWidth / scale));
		int h = Math.max(1, (int) (opts.outHeight / scale));

		// Decodes at the largest power-of-two reduction that still keeps w x h, then scales exactly.
		int sample = 1;
		while (sample * 2 <= scale)
			sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(src.getPath(), opts);
		if (bm == null)
			return false;
		Bitmap zoomed = Bitmap.createScaledBitmap(bm, w, h, true);

		String name = dst.getName().toLowerCase(Locale.ENGLISH);
		Bitmap.CompressFormat format = name.endsWith(".jpg") || name.endsWith(".jpeg")
				? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			return zoomed.compress(format, 90, out);
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}
}
