/*
 * Image-loading callback that fades a bitmap in the first time its URI completes loading. On the
 * first failure it retries once with the product's backup image URL. The displayed-URI list comes
 * from the caller and is read and written through a synchronized wrapper. The product reference is
 * cleared after the retry, so a later failure does nothing.
 */
package cn.velbelia.lib;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cn.velbelia.object.Product;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.List;

public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
	private List<String> mDisplayedImages;
    private Product mProduct;

	public AnimateFirstDisplayListener(Product product, List<String> displayedImgList) {
		mDisplayedImages = Collections.synchronizedList(displayedImgList);
        mProduct = product;
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (mProduct != null && view != null) {
            mProduct.useBackupImgUrl();
            // Passes itself as the listener, so a successful retry gets the same first-display
            // fade-in.
            ImageLoader.getInstance().displayImage(mProduct.getImgUrl(), (ImageView)view, null, this);
            mProduct = null; // avoid double loading
        }
    }

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage != null) {
			ImageView imageView = ((ImageView) view);
			// A URI already in the list is shown without animation, for example when a recycled
			// cell displays the same image again.
			boolean firstDisplay = !mDisplayedImages.contains(imageUri);
			if (firstDisplay) {
				FadeInBitmapDisplayer.animate(imageView, 500);
				mDisplayedImages.add(imageUri);
			}
		}
	}
}
