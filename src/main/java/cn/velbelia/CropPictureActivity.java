/*
 * Lets the user refine a picture before a picture search. It shows the local picture at mPicPath
 * beside the server's masked image for mDecodedId, and a tap on either the masked image or the
 * crop button sends the picture to a system crop activity with a 1:1 aspect ratio. A successful
 * crop makes the cropped file the new mPicPath, shows it and passes it to prepareImage from
 * PrepareImageActivity. onPrepareImage, that parent's callback, receives a decoded id and opens
 * SearchPictureResultActivity with the path, id, keyword and feature.
 */
package cn.velbelia;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.velbelia.lib.ImageController;
import cn.velbelia.lib.SpacingTextView;
import cn.velbelia.util.VelbeliaConfig;

import com.actionbarsherlock.app.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CropPictureActivity extends PrepareImageActivity {

	// crop request code and image MIME type
	public static final int PHOTORESULT = 3;
	public static final String IMAGE_UNSPECIFIED = "image/*";

	public static int THEME = R.style.Theme_Sherlock_Light;

	private ImageLoader mImageLoader = ImageLoader.getInstance();

	private String mDecodedId;
	private String mPicPath;
	private String mCropPath;
	private String mFeature; 
	private String mKeyword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);// 设置进度

		super.onCreate(savedInstanceState);

		// The launching intent must supply these four strings; picPath is a local file path and
		// decodedId names the server-side masked image.
		Bundle extras 	= getAllData();
		mDecodedId		= extras.getString("decodedId");
		mPicPath 		= extras.getString("picPath");
		mFeature 		= extras.getString("feature");
		mKeyword		= extras.getString("keyword");

		setContentView(R.layout.crop_picture_layout);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ImageView ivCropBefore = (ImageView)findViewById(R.id.crop_before);
		ImageView ivCropAfter  = (ImageView)findViewById(R.id.crop_after);
		
		mImageLoader.displayImage("file://" + mPicPath, ivCropBefore);
		
		// For decodedId abc the URL is the configured host followed by /mask_img/abc.jpg.
		String cropImgUrl = VelbeliaConfig.getHttpHostName() + "/mask_img/" + mDecodedId + ".jpg";
		mImageLoader.displayImage(cropImgUrl, ivCropAfter);

		ivCropAfter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startPhotoZoom(Uri.fromFile( new File(mPicPath) ));
			}
		});

		SpacingTextView stv1 = (SpacingTextView)findViewById(R.id.crop_text1);
		stv1.setLetterSpacing(3);
		stv1.setText(R.string.crop_string1);

		Button crop_btn = (Button)findViewById(R.id.crop_iv_button);
		
		//set click listener
		crop_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startPhotoZoom(Uri.fromFile( new File(mPicPath) ));
			}
		});
	}

	/**
	 * 打开系统图片剪裁动作
	 * 
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri) {
		// mCropPath names the crop output file. Only a crop that comes back RESULT_OK makes it the
		// picture (mPicPath) that onActivityResult displays and uploads, and later taps crop from.
		Uri uriCropImage = ImageController.getOutputMediaFileUri("crop");
		mCropPath = uriCropImage.getPath();

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("noFaceDetection", true);
		// With return-data false the crop result is written to the EXTRA_OUTPUT file rather than
		// returned as a bitmap in the result intent, which is why mCropPath is kept.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCropImage);

		// Starting an intent that no activity handles would throw ActivityNotFoundException, so
		// when none resolves a toast is shown instead and mPicPath stays as it was.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0 );
		int size = list.size();
		if (size == 0) {
			Toast.makeText(this, getString(R.string.error_no_crop_app),
					Toast.LENGTH_SHORT).show();
		} else {
			startActivityForResult(intent, PHOTORESULT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled or failed crop leaves mPicPath and both displayed images unchanged.
		if (requestCode == PHOTORESULT && resultCode == RESULT_OK){
			mPicPath = mCropPath;
			// Options sent along with the cropped picture to prepareImage, all as string values.
			Map<String, String> attrs = new HashMap<String, String>();
			attrs.put("skipCut", "1");
			attrs.put("colorBalance", "0");
			attrs.put("returnMaskedImage", "1");
			mImageLoader.displayImage("file://" + mPicPath, (ImageView)findViewById(R.id.crop_after));
			prepareImage(mPicPath, attrs);
		}
	}
	
	@Override
	protected void onPrepareImage(String decodedId) {

		Intent intent = new Intent(this, SearchPictureResultActivity.class);

		// pack path and decodeid to next activity
		intent.putExtra("picPath", mPicPath);
		// The id from this callback is sent, not the mDecodedId this screen was opened with.
		intent.putExtra("decodedId", decodedId);			
		intent.putExtra("keyword", mKeyword);
		intent.putExtra("feature", mFeature);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}
