package cn.velbelia.lib;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageController {
	public static final String TYPE_COMM = "";
	public static final int UPLOAD_PIC_MAX_WH = 400;
	public static final String EXTRA_IMAGE_URI = "image_uri";

	public static String getOutputMediaFilePath() {
		return getOutputMediaFilePath(ImageController.TYPE_COMM);
	}

	public static String getOutputMediaFilePath(final String sType) {
		/* sType: sub directory the image is stored in */
		String state = Environment.getExternalStorageState();
		File mediaStorageDir;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES), sType);
		} else {
			mediaStorageDir = new File(Environment.getDataDirectory(), sType);
		}

		if (! mediaStorageDir.exists()) {
			if (! mediaStorageDir.mkdirs()){
				Log.d("velbelia", "failed to create directory");
				// The directory could not be created, so no path is returned.
				return null;
			}
		}

		// Names have one-second resolution, so two calls within the same second return the same
		// path.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		return mediaStorageDir.getPath() + File.separator +
			"IMG_"+ timeStamp + ".jpg";
	}

	public static Uri getOutputMediaFileUri() {
		return getOutputMediaFileUri(ImageController.TYPE_COMM);
	}

	public static Uri getOutputMediaFileUri(String sType) {
		return Uri.parse("file://" + getOutputMediaFilePath(sType));
	}
}
