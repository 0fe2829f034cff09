/*
 * Full-screen gallery of an Image array passed in the "thumbs" extra. A ViewPager shows each
 * image's large URL, the bottom bar shows the current page over the total, and a tap on an image
 * toggles both bars. The page listener stores the current index in mPageNum, and the download
 * button uses it to pick the image whose large URL SimpleDownloadManager fetches; the manager's
 * receiver is unregistered in onStop. Each page loads through the shared ImageLoader, falls back
 * once to the thumbnail URL when the large image fails, and fades in only the first time a given
 * URI is shown.
 */
package cn.velbelia;

import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velbelia.lib.VelbeliaBaseFragmentActivity;
import cn.velbelia.object.Image;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageGalleryActivity extends VelbeliaBaseFragmentActivity {

	/**
	 * Shared by every page. RGB_565 uses 2 bytes per pixel instead of the 4 bytes of ARGB_8888,
	 * which halves bitmap memory, and loaded files are cached on disc.
	 */
	private static final DisplayImageOptions mImgOptions = 
			new DisplayImageOptions.Builder().cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	public static final String TAG = ImageGalleryActivity.class.getName();
	/**
	 * Zero-based index of the shown page; it starts at 0 to match the pager's first page until
	 * onPageSelected updates it.
	 */
	private int mPageNum = 0;
	private boolean visibleToolBar = true;
	private ViewPager mViewPager;
	private View mTopBar, mBottomBar, mDownload;
	private TextView mCurrentPage;
	private SimpleDownloadManager mDownloadMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		Bundle exs = this.getIntent().getExtras();
		final ArrayList<Image> thumbs = new ArrayList<Image>();
		// The extras must contain a "thumbs" Parcelable array of Image objects, and its order is
		// the page order.
		for(Parcelable p : exs.getParcelableArray("thumbs")){
			thumbs.add((Image)p);
		}

		setContentView(R.layout.detail_big_img_layout);

		BigImageAdapter adapter = new BigImageAdapter(getSupportFragmentManager(), thumbs);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setOffscreenPageLimit(0);
		// VelbeliaBaseFragmentActivity restores no fragments on a restart, so the pager saves no
		// state that refers to them; restoring it would fail.
		mViewPager.setSaveEnabled(false);
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(mPageChangeListener);

		mTopBar = findViewById(R.id.top_bar);
		mBottomBar = findViewById(R.id.bottom_bar);
		mDownload = findViewById(R.id.download);

		mCurrentPage = (TextView) mBottomBar.findViewById(R.id.current_page);
		final TextView totalPage = (TextView) mBottomBar.findViewById(R.id.total_page);
		// The total is set once at creation; with 5 images it reads /5.
		totalPage.setText("/" + thumbs.size());

		findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mDownloadMgr = new SimpleDownloadManager(this);
		mDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Image image = thumbs.get(mPageNum);
				String filename = Image.extractShortFileName(image.getLargeUrl());
				mDownloadMgr.downLoad(v, image.getLargeUrl(), filename, false);
			}
		});
	}

	@Override
	protected void onStop() {
		// unregisterReceiver throws when the receiver is not registered, so any failure is logged
		// and stopping continues.
		try{
			BroadcastReceiver receiver = mDownloadMgr.getReceiver();
			if(receiver!=null) unregisterReceiver(receiver);
		}catch (Exception ex){
			Log.e(TAG, "unregisterReceiver mDownloadMgr.getReceiver() "+ex.getMessage());
		}
		super.onStop();
	}

	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int page) {
			mPageNum = page;
			// page + 1 is added as numbers before the string concatenation, so page 2 displays 3.
			mCurrentPage.setText(page + 1 + "");
		}
	};

	/**
	 * Flips visibleToolBar and applies the same visibility to both bars; the bars start visible,
	 * so the first tap hides them.
	 */
	private void toggleToolBar() {
		int visibility = View.GONE;
		if (visibleToolBar) {
			visibleToolBar = false;
			visibility = View.GONE;
		}else {
			visibleToolBar = true;
			visibility = View.VISIBLE;
		}
		mTopBar.setVisibility(visibility);
		mBottomBar.setVisibility(visibility);
	}

	private class BigImageAdapter extends FragmentStatePagerAdapter {

		/**
		 * URIs that have already faded in, held by the adapter and so shared by every page's
		 * listener; a page that the state adapter recreates shows its image again without a second
		 * fade.
		 */
		private final List<String> displayedImages 	= Collections.synchronizedList(new LinkedList<String>());
		private List<Image> mImages;

		public BigImageAdapter(FragmentManager fm, List<Image> imgs) {
			super(fm);
			mImages = imgs;
		}

		@Override
		public int getCount() {
			return mImages == null ? 0 : mImages.size();
		}

		@Override
		public Fragment getItem(int position) {
			Image img = mImages.get(position);
			// FragmentStatePagerAdapter calls this again when a page that was destroyed off-screen
			// is needed, so each call builds a new fragment.
			return new BigImgFragment(img);
		}

		private class BigImgFragment extends Fragment {

			private View mPageView;
			private ImageLoader mImageLoader = ImageLoader.getInstance();

			private Image mImage;

			public BigImgFragment(Image img){
				mImage = img;
			}

			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

				String url = mImage.getLargeUrl();
				Log.d(TAG, "onCreateView:" + url);
				mPageView = inflater.inflate(R.layout.product_big_img_item, container, false);
				ImageView imgView = (ImageView)mPageView.findViewById(R.id.image);

				// The listener keeps the Image so that a failed large load can retry with its
				// thumbnail.
				mImageLoader.displayImage(url, imgView, mImgOptions, new ImgLoadListener(mImage));

				imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {					
						ImageGalleryActivity.this.toggleToolBar();
					}
				});
				return mPageView;
			}
		}

		protected class ImgLoadListener implements ImageLoadingListener {

			private Image mImage;

			public ImgLoadListener(Image img){
				mImage = img;
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// fall back to the thumbnail once
				if(mImage != null){
					// The same listener handles the thumbnail load and mImage is cleared after the
					// retry, so a failing thumbnail arrives here with null and stops. Each page
					// view gets at most one fallback.
					ImageLoader.getInstance().displayImage(mImage.getThumbUrl(), (ImageView)view, null, this);
					mImage = null;
				}
				Log.d(TAG, "onLoadingFailed:" + imageUri);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				// Only the first completed load of a URI in this gallery animates, over 500 ms;
				// later loads of that URI appear without fading.
				if (loadedImage != null) {
					ImageView imageView = (ImageView) view;
					boolean firstDisplay = !displayedImages.contains(imageUri);
					if (firstDisplay) {
						FadeInBitmapDisplayer.animate(imageView, 500);
						displayedImages.add(imageUri);
					}
				}
				Log.d(TAG, "onLoadingComplete:" + imageUri);				
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				Log.d(TAG, "onLoadingStarted:" + imageUri);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				Log.d(TAG, "onLoadingCancelled:" + imageUri);
			}			
		}
	}
}
