/*
 * Reads the dimensions first without allocating pixels, then rejects inputs over 20 MiB or over
 * 100000 pixels on a side. It then decodes with a sample size chosen for a 2048 limit.
 */
package com.ixtetix.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * Guarded decoding of decrypted private-room photo bytes into size-bounded
 * Bitmap objects.
 */
final class PrivatePhotoBitmap {
	private static final int MAX_PIXELS = 2048;
	private static final int MAX_BYTES = 20 * 1024 * 1024;
	private static final int MAX_SOURCE_DIMENSION = 100_000;

	static Bitmap decode(byte[] source) throws Exception {
		if(source.length > MAX_BYTES)
			throw new IOException("Photo exceeds size limit");
		var options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(source, 0, source.length, options);
		if(options.outWidth > MAX_SOURCE_DIMENSION || options.outHeight > MAX_SOURCE_DIMENSION)
			throw new IOException("Invalid photo dimensions");
		options.inSampleSize = ChannelPhotoViewer.sample(options.outWidth, options.outHeight, MAX_PIXELS);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		var bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
		if(bitmap == null)
			throw new IOException("Unable to read photo");
		// Sampling may not reach the limit, so an oversized result is recycled and refused.
		if(bitmap.getWidth() > MAX_PIXELS || bitmap.getHeight() > MAX_PIXELS) {
			bitmap.recycle();
			throw new IOException("Decoded photo exceeds size limit");
		}
		return bitmap;
	}
}
