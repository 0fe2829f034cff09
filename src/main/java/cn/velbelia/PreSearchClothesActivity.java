/*
 * Loads a photo chosen for a clothing search, shows it scaled down, and uploads it through
 * prepareImage. When the upload returns an id, it opens the search result screen with that id and
 * the photo path.
 */
package cn.velbelia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import cn.velbelia.util.ImageUtil;

import java.util.HashMap;
import java.util.Map;

public class PreSearchClothesActivity extends PrepareImageActivity {
	private static final String TAG = PreSearchClothesActivity.class.getName();
	private ImageView imageView;

	private String mPicPath;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bitmap bitmap;
		// A shared photo arrives as a content Uri in EXTRA_STREAM and is turned into a file path;
		// otherwise the path is read directly from image_uri.
		if (Intent.ACTION_SEND.equals(getIntent().getAction())) {// 拍照
			final Uri uri = (Uri) getAllData().getParcelable(Intent.EXTRA_STREAM);
			mPicPath = getRealPathFromURI(uri);
			Log.d(TAG, "take photo path: " + mPicPath);
		} else {// 来自相册
			mPicPath = getAllData().getString("image_uri");
			Log.d(TAG, "pick photo path: " + mPicPath);
		}
		setContentView(R.layout.search_picture_no_class_layout);

		// 隐藏ActionBar
		getSupportActionBar().hide();
		if (mPicPath != null) {
			try {
				// Decoding with an edge limit of 400 keeps the preview bitmap small. If decoding
				// fails, the error is reported and no upload starts.
				bitmap = ImageUtil.getBitmapFromFileEdgeLimited(mPicPath,
						400);
			} catch (Exception e) {
				reportError(e, mPicPath);
				return;
			}

			imageView = (ImageView) findViewById(R.id.imageView);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageBitmap(bitmap);
			// 发送请求
			Map<String, String> attrs = new HashMap<String, String>(1);
			attrs.put("feature", "clothes");
			attrs.put("skipCut", "0");
			attrs.put("colorBalance", "1");
			attrs.put("returnMaskedImage", "1");
			prepareImage(mPicPath, attrs);

		} else {
			reportError(new Exception("picPath is null"));
		}
	}

	@Override
	protected void onPrepareImage(String decodedId) {
		Intent intent = new Intent(PreSearchClothesActivity.this,
				SearchPictureResultActivity.class);
		intent.putExtra("decodedId", decodedId);
		intent.putExtra("picPath", mPicPath);
		startActivity(intent);
	}
}
