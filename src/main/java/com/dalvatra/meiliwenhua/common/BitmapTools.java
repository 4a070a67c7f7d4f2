package com.dalvatra.meiliwenhua.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Picture helpers for uploads.
 */
public class BitmapTools {

	/**
	 * Decodes the picture file down-sampled by a power of two so that it is still at least
	 * reqWidth x reqHeight; null when the file cannot be read.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);

		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (opts.outWidth / (inSampleSize * 2) >= reqWidth && opts.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Writes the bitmap as a JPEG named name + ext into the app's temp folder; null when the
	 * bitmap is null or the file cannot be written.
	 */
	public static File convertToFile(Bitmap bitmap, String name, String ext) {
		if (bitmap == null) {
			return null;
		}
		File dir = Utils.isEmpty(MyGlobal.temp_path) ? MyGlobal.getInstance().getCacheDir() : new File(MyGlobal.temp_path);
		dir.mkdirs();
		File file = new File(dir, name + ext);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			return file;
		} catch (Exception e) {
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
