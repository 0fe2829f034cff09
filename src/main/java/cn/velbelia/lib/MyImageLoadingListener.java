/*
 * Keeps the thumbnail URL, target view, loader and options from its constructor, so a failed
 * full-size load can start a second load of the thumbnail into the same view. Every other loading
 * callback keeps SimpleImageLoadingListener's behaviour.
 */
package cn.velbelia.lib;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Shows the thumbnail in the cell's image view when the full image fails to load.
 */
public class MyImageLoadingListener extends SimpleImageLoadingListener {
	private String mThumbUrl;
	private ImageView mImageView;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;

	public MyImageLoadingListener(int position, String thumbUrl, ImageView imageView,
			ImageLoader imageLoader, DisplayImageOptions options) {
		mThumbUrl = thumbUrl;
		mImageView = imageView;
		mImageLoader = imageLoader;
		mOptions = options;
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		// The failed uri and view are ignored. No listener is passed here, so a failing thumbnail
		// does not call back into this method.
		mImageLoader.displayImage(mThumbUrl, mImageView, mOptions);
	}
}
