package cn.velbelia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import cn.velbelia.lib.ImageController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for the pictures the user takes or picks.
 */
public class ImageUtil {

	/**
	 * Decodes the file so that its longer edge is at most edge pixels.
	 */
	public static Bitmap getBitmapFromFileEdgeLimited(String path, int edge) throws FileNotFoundException {
		if (path == null || !new File(path).isFile()) {
			throw new FileNotFoundException(path);
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int longer = Math.max(opts.outWidth, opts.outHeight);
		opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		while (longer / (opts.inSampleSize * 2) >= edge) {
			opts.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			throw new FileNotFoundException(path);
		}
		longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer > edge) {
			float scale = edge / (float) longer;
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		}
		return bitmap;
	}

	/**
	 * The clockwise turn in degrees that the EXIF orientation asks for; 0 when there is none.
	 */
	public static int getDegreeFromExif(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static Bitmap rotateImage(Bitmap bitmap, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static void saveToJPEG(Bitmap bitmap, String path) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		} finally {
			fos.close();
		}
	}

	/**
	 * Returns the path of the picture turned upright per its EXIF orientation, saved as a new
	 * file; the same path when no turn is needed or the turn fails.
	 */
	public static String getRotateImage(String path) {
		int degree = getDegreeFromExif(path);
		if (degree == 0) {
			return path;
		}
		try {
			Bitmap bitmap = getBitmapFromFileEdgeLimited(path, ImageController.UPLOAD_PIC_MAX_WH);
			String rotated = ImageController.getOutputMediaFilePath("cache");
			saveToJPEG(rotateImage(bitmap, degree), rotated);
			return rotated;
		} catch (Exception e) {
			e.printStackTrace();
			return path;
		}
	}
}
