/*
 * Paged product adapter for a grid. resetPageUrl starts a fresh list at page 1, and loadNextPage
 * takes the next page's raw reply from a static LRU cache or requests it through the SpiceManager.
 * Each reply goes to an optional external Handler and is applied through a Handler inside its
 * request listener. That handler appends the products, optionally reads duplicate items, caches
 * the reply and advances the page. mPendingUrl links these steps: it blocks a second request for
 * the same page, and a reply from before a reset is dropped because it no longer matches.
 */
package cn.velbelia.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velbelia.R;
import cn.velbelia.object.Product;
import cn.velbelia.util.JsonUtil;
import cn.velbelia.util.JsonUtilForDupItem;
import cn.velbelia.util.JsonUtilForMLS;
import cn.velbelia.util.VelbeliaConfig;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.simple.SimpleTextRequest;

import java.util.LinkedList;
import java.util.List;

public class ProductGridAdapter extends BaseAdapter {
	private final static String TAG = ProductGridAdapter.class.getName();

	private List<Product>  mProducts;
	/**
	 * Replaced, not extended, on each applied page while mHandleDupItems is true.
	 */
	private List<Product>  mDupProducts;

	private VelbeliaBaseFragmentActivity mActivity;
	private SpiceManager mSpiceManager;

	private String mLoadUrl;
	/* the page asked for and not answered yet */
	private String mPendingUrl;

	/**
	 * LruCache counts one per entry here, so up to 100 page replies are kept.
	 */
	private static final int CACHE_POOL_SIZE = 100;
	/**
	 * Next page to request; incremented only after a non-empty page, or any later page, is
	 * applied.
	 */
	private int mPageNum;
	private int mPageSize;
	private Handler mHandler;

	/**
	 * When true, each applied page's reply is also parsed for duplicate items.
	 */
	protected boolean mHandleDupItems = false;

	/* to keep track which image already displayed */
	private List<String> mDisplayedImgList;

	/* page url -> raw response of that page */
	private static final LruCache<String, String> mCache = new LruCache<String, String>(CACHE_POOL_SIZE);

	protected ImageLoader mImageLoader;
	protected DisplayImageOptions mImgOptions;


	public ProductGridAdapter( VelbeliaBaseFragmentActivity a,
			SpiceManager s) {

		mActivity = a;
		mSpiceManager = s;

		// Defaults: 30 products per page, starting at page 1; setPageSize affects every page URL
		// built afterwards.
		mPageSize = 30;
		mPageNum = 1;

		mImageLoader = ImageLoader.getInstance();

		mDisplayedImgList = new LinkedList<String>();

		// White placeholder while loading and a stub image for an empty URI or failure; RGB_565
		// uses 2 bytes per pixel instead of ARGB_8888's 4.
		mImgOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.color.white)
			.showImageForEmptyUri(R.drawable.ic_stub)
			.showImageOnFail(R.drawable.ic_stub)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}

	public int getCount() {
		return (mProducts==null) ? 0 : mProducts.size();
	}

	public Object getItem(int position) {

		return (mProducts!=null && position >=0 && position <mProducts.size())
			? mProducts.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	/*
	   The grid view loads the smaller images of the products.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItem yields null for an out-of-range position or a missing list, and then no cell is
		// bound.
		Product product = (Product) getItem(position);
		ViewHolder holder;
		View view = null;

		if (product != null) {

			if (convertView == null) {
				convertView = mActivity.getLayoutInflater().inflate(R.layout.item_grid_image_fixed_height, parent, false);
				holder = new ViewHolder();
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.sale_amount = (TextView) convertView.findViewById(R.id.sales_data);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Without a value the text is cleared, as in a new cell.
			if(product.getPrice()!=null && !product.getPrice().isEmpty()){
				holder.price.setText(mActivity.getResources().getString(R.string.yuan) + product.getPrice());
			} else {
				holder.price.setText("");
			}
			if(product.getSalesData()>0){
				holder.sale_amount.setText(mActivity.getResources().getString(R.string.salesData) + " " + product.getSalesData());
			} else {
				holder.sale_amount.setText("");
			}

			// A new listener per bind ties the backup-URL retry to this cell's product, while the
			// shared list limits the fade-in to the first display of each URI.
			ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener(product, mDisplayedImgList);

			mImageLoader.displayImage(product.getSmallImgUrl(), holder.image, mImgOptions, animateFirstListener);
			view = convertView;
		}
		return view;
	}

	public void setLoadedHandler(Handler h) {
		mHandler = h;
	}

	public boolean hasDupItems() {
		return (mDupProducts!=null && mDupProducts.size() > 0);
	}

	private String getFullPageUrl() {
		// For mLoadUrl "u", size 30 and page 2 this gives "u&count=30&p=2".
		return mLoadUrl + "&count=" + mPageSize + "&p=" + mPageNum;
	}

	/**
	 * A page already asked for and not answered yet is not asked for again.
	 */
	public void loadNextPage() {
		// Skipped while no URL is set or while this exact page is still pending; a new page number
		// or a reset URL gives a different string and passes.
		if (mLoadUrl != null && !getFullPageUrl().equals(mPendingUrl)) {
			String nextPageUrl = getFullPageUrl();
			mPendingUrl = nextPageUrl;
			SimpleTextRequest request = new SimpleTextRequest(nextPageUrl);

			// The listener's mUrl is computed now, so it holds this page's URL as it stands before
			// any later reset.
			LoadMoreListener listener = new LoadMoreListener(mActivity);
			String result = mCache.get(nextPageUrl);
			if (result != null) {
				// A cached reply goes straight to the listener, which still applies it through its
				// Handler like a network reply.
				listener.onRequestSuccess(result);
			} else {
				mSpiceManager.getFromCacheAndLoadFromNetworkIfExpired(
						request, nextPageUrl,
						VelbeliaConfig.getProductListCacheDuration(), listener);
			}
			Log.d(TAG, "loading: " + nextPageUrl);
		}
	}

	/**
	 * Null is ignored. mPendingUrl is kept, so a reset to the URL already pending for page 1 makes
	 * no new request and that reply is still applied.
	 */
	public void resetPageUrl(String url) {
		if (url != null) {
			mLoadUrl = url;
			// The list is cleared and observers told before the first page arrives.
			mProducts = null;
			mPageNum = 1;
			notifyDataSetChanged();
			loadNextPage();
		}
	}

	public void setPageSize(int size) {
		mPageSize = size;
	}

	/* public methods about dup-items  */
	public int getDupCount() {
		return (mDupProducts==null)? 0 : mDupProducts.size();
	}

	public List<Product> getDupProducts() {
		return mDupProducts;
	}

	/**
	 * Handles one page's reply; its fixed mUrl is compared with mPendingUrl to decide whether the
	 * reply still counts.
	 */
	private final class LoadMoreListener extends VelbeliaRequestListener {
		/* the page this listener was made for */
		private final String mUrl = getFullPageUrl();

		public LoadMoreListener(Activity a) {
			super(a);
		}

		/* the page is answered with an error: it may be asked for again */
		private void answered() {
			// Clears the mark only if it is still this page's, so an error from before a reset
			// does not unblock the newer request.
			if (mUrl.equals(mPendingUrl))
				mPendingUrl = null;
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			super.onRequestFailure(spiceException);
			answered();
			// Drops the stored reply keyed by the page URL computed now.
			mSpiceManager.removeDataFromCache(String.class, getFullPageUrl());
		}

		@Override
		public void onRequestSuccess(final String result) {
			super.onRequestSuccess(result);
			// A reply containing the text {"err":1 counts as an error: it is neither parsed nor
			// cached, and the page may be asked for again.
			if (result.contains("{\"err\":1")) {
				answered();
				mSpiceManager.removeDataFromCache(String.class, getFullPageUrl());
			} else {
				/* inform other views */
				Message msg = Message.obtain();
				// Each handler gets its own Message, since one Message cannot be queued twice.
				msg.obj = result;
				if (mHandler != null) mHandler.sendMessage(msg);

				/* the list itself is updated through a handler */
				Message msg2 = Message.obtain();
				msg2.obj = result;
				mHandleDataChanged.sendMessage(msg2);
				Log.d(TAG, "loaded: " + mLoadUrl);
			}
		}

		/**
		 * Bound to the looper of the thread that built this listener, which is the thread calling
		 * loadNextPage.
		 */
		private Handler mHandleDataChanged = new Handler() {
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;
				// A reply for a page that is no longer the awaited one (from before a reset) is
				// not applied.
				if (!mUrl.equals(mPendingUrl)) {
					return;
				}
				mPendingUrl = null;
				List<Product> newProducts = new JsonUtil(result).readJsonContent();
				// When the reply has "mlsItems", those products are placed first, followed by the
				// regular ones.
				if (result.contains("mlsItems")) {
					List<Product> mlsProducts = new JsonUtilForMLS(result).readJsonContent();
					mlsProducts.addAll(newProducts);
					newProducts = mlsProducts;
				}
				// An empty first page is reported and changes neither mProducts, the cache nor
				// mPageNum; with mPendingUrl already cleared, it may be requested again.
				if (mPageNum == 1 && (newProducts == null || newProducts.size() == 0)) {
					String msg_backend_error = mActivity.getString(R.string.error_backend_unkonw);
					mActivity.reportError(new Exception("now"), msg_backend_error);
				} else {
					if ( mProducts == null ) {
						// The parsed list itself becomes mProducts, and later pages are appended
						// to it.
						mProducts = newProducts;
					} else {
						mProducts.addAll(newProducts);
					}
					if (mHandleDupItems) {
						mDupProducts = new JsonUtilForDupItem(result).readJsonContent();
					}
					notifyDataSetChanged();
					// Keyed by the current page URL before mPageNum is incremented below, which is
					// the key loadNextPage looks up for this page.
					mCache.put(getFullPageUrl(), result);
					Log.d(TAG, "updated, list size: " + mProducts.size());
					mPageNum++;
				}
			}
		};
	}

	/**
	 * Keeps the cell's child views in its tag, so a recycled cell skips findViewById.
	 */
	private class ViewHolder {
		public TextView price;
		public TextView sale_amount;

		public ImageView image;
	}
}
