/*
 * Decodes a picture, scales it down to fit a bounding box and writes it back over the same file as
 * JPEG.
 */
package com.quatador.libs.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	public static final String QUALITY_LOW = "low";
	public static final String QUALITY_MEDIUM = "medium";

	/**
	 * Shrinks a JPEG picture in place so it fits in a box set by the quality (low 480x360, medium
	 * 1024x768).
	 */
	public static void resizePictureFile(File file, String quality) {
		// Any quality other than low, including null, uses the medium box.
		if (QUALITY_LOW.equals(quality))
			fixPictureFile(file, 480, 360);
		else
			fixPictureFile(file, 1024, 768);
	}

	/**
	 * Shrinks the JPEG picture in place so it fits in width x height (either way round), keeping its
	 * proportions; smaller pictures are left as they are. Returns the picture's path.
	 */
	public static String fixPictureFile(File file, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null) return file.getPath();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Matching long side to long side fits the box either way round. A 3000x4000 portrait with
		// the low box gives min(480/4000, 360/3000) = 0.12, so 360x480.
		int boxLong = Math.max(width, height), boxShort = Math.min(width, height);
		float scale = Math.min(1f, Math.min((float) boxLong / Math.max(w, h), (float) boxShort / Math.min(w, h)));
		if (scale < 1f) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(w * scale), Math.round(h * scale), true);
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					// The file is rewritten as JPEG at quality 85 whatever its former format.
					scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file.getPath();
	}
}
