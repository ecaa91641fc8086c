package fendania.btcontrollereditor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes images scaled down by a power of two, so that large pictures fit in memory while
 * staying no smaller than the size asked for.
 */
public class BitmapTools {

	/**
	 * Returns null when the file is missing or cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeSampledResourceBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * The largest power of two that keeps both sides at or above the requested size. Example:
	 * 3200x1920 asked at 800x480 gives 4; 1000x600 gives 1.
	 */
	static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int iSampleSize = 1;
		while (options.outWidth / (iSampleSize * 2) >= reqWidth
				&& options.outHeight / (iSampleSize * 2) >= reqHeight) {
			iSampleSize *= 2;
		}
		return iSampleSize;
	}
}
