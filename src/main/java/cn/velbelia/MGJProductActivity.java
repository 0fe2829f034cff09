/*
 * Shows one product's detail screen and a grid of similar products. It first fills the title,
 * image, price and buy link from the launching Intent, then asks the app's server for JSON about
 * the product through the spice manager. The success listener decodes that JSON into the similar
 * and same-product lists plus a "compare" block, then posts message 0 so the handler updates the
 * views. Pulling the scroll view sends a second request without the six-item limit; its listener
 * decodes again, refreshes the grid and turns pulling off. The grid adapter reads
 * similarProductList directly, so each decode replaces what the grid shows.
 */
package cn.velbelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.velbelia.lib.GridViewScroll;
import cn.velbelia.lib.MyImageLoadingListener;
import cn.velbelia.lib.PullToRefreshBase;
import cn.velbelia.lib.PullToRefreshLayout;
import cn.velbelia.lib.PullToRefreshScrollViewForDetail;
import cn.velbelia.lib.VelbeliaBaseActivity;
import cn.velbelia.lib.VelbeliaRequestListener;
import cn.velbelia.object.Product;
import cn.velbelia.util.VelbeliaConfig;
import cn.velbelia.util.JsonUtil;
import cn.velbelia.util.JsonUtilForDupItem;

import com.actionbarsherlock.view.MenuItem;
import com.google.gson.stream.JsonReader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.octo.android.robospice.request.simple.SimpleTextRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MGJProductActivity extends VelbeliaBaseActivity {
	public static int THEME = R.style.Theme_Sherlock_Light;

	private PullToRefreshLayout m_pullToRefreshLayout;
	private String tbId;
	/**
	 * Starts at 1 and drops to 0 once the error screen has been opened for an empty list, so later
	 * getView calls do not open it again.
	 */
	private int shouldFinishGrid = 1;

	private String mgjId = null;
	private String mgjImgUrl = null;
	private String mgjKeyword = null;
	/**
	 * Raw body of the latest server response; it is handed unparsed to SameProductsActivity and
	 * parsed by decodemgjJsonContent.
	 */
	private String mgjJsonContent = null;
	/**
	 * Link opened by the buy button and the product image; it is built from the Intent's tbId
	 * first, then rebuilt if the response carries compare.tbId.
	 */
	private String proUrl = null;
	private ImageView iv_mgj = null;

	ProgressDialog m_dlgLoading = null;
	/**
	 * Stays null until the first response is decoded; the adapter treats null as the loading
	 * state.
	 */
	private List<Product> similarProductList = null;
	private List<Product> sameProductList = null;
	private String mgjPrice = null;
	private String mgjProUrl = null;
	private String mgjTbId = null;
	private TextView tv_same = null;

	private Button b_button = null;
	private PullToRefreshScrollViewForDetail mPullRefreshScrollView;
	private ScrollView scrollView;
	private ImageAdapter mgjAdapter = null;

	/**
	 * Gates setButtonBuyEnable and setImageBuyEnable, so there is no buy action until a usable
	 * tbId is known.
	 */
	private boolean urlReady = false;

	private boolean IS_REFRESH = false;

	private ImageLoader m_imageLoader = ImageLoader.getInstance();
	private GridViewScroll r_gridView = null;

	/**
	 * Message 0, posted by mgjRequestListener after decoding, is the only case handled; it applies
	 * the decoded data to the views.
	 */
	private Handler handler = new Handler() {

		@SuppressWarnings("deprecation")
		public void handleMessage(final Message msg) {

			switch (msg.what) {
			case 0:
				// The same-product label appears only for a non-empty list; with 3 items its text
				// is total1, then 3, then total2.
				if (sameProductList.size() != 0) {
					tv_same = (TextView) findViewById(R.id.tv_same);
					if (VelbeliaConfig.getGender() == VelbeliaConfig.Female)
						tv_same.setTextColor(getResources().getColor(
								R.color.same_product_female));
					else
						tv_same.setTextColor(getResources().getColor(
								R.color.same_product_male));

					tv_same.setVisibility(View.VISIBLE);
					tv_same.setText(getResources()
							.getString(R.string.total1)
							+ sameProductList.size()
							+ getResources().getString(R.string.total2));
					tv_same.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MGJProductActivity.this,
									SameProductsActivity.class);
							// The raw JSON is passed rather than the decoded list, so the next
							// screen parses it again.
							intent.putExtra("jsonContent", mgjJsonContent);
							startActivity(intent);
						}
					});
				}
				// m_sQueryImagePath comes from the "queryImage" field, so this replaces the intent
				// image with the server's copy. Without that field the intent image stays.
				if (m_sQueryImagePath != null)
					m_imageLoader.displayImage(m_sQueryImagePath, iv_mgj);

				// The buy button and image are enabled only with a link: the tbId of the start, or
				// compare.tbId found while decoding.
				if (urlReady) {
					setButtonBuyEnable();
					setImageBuyEnable();
				}
				TextView tv_similar = (TextView) findViewById(R.id.tv_similar);
				tv_similar.setVisibility(View.VISIBLE);
				m_imageLoader.init(ImageLoaderConfiguration
						.createDefault(MGJProductActivity.this));
				r_gridView = (GridViewScroll) findViewById(R.id.similar_gridview);
				// Makes the grid call getCount and getView again against the list the decode just
				// replaced.
				mgjAdapter.notifyDataSetChanged();
				r_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						startProductDetailActivity(position);

					}
				});


			}

		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView; the progress spinner toggled
		// below depends on it.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail_layout_refreshable);

		Intent mgjintent = getIntent();

		mgjId = mgjintent.getStringExtra("mgjId");
		mgjImgUrl = mgjintent.getStringExtra("mgjImgUrl");
		mgjKeyword = mgjintent.getStringExtra("mgjKeyword");
		mgjPrice = mgjintent.getStringExtra("mgjPrice");
		// getStringExtra gives null for a missing extra, and the concatenation then still
		// succeeds, so urlReady is only corrected by the null-or-empty check that follows.
		try {
			tbId = getIntent().getStringExtra("tbId");
			proUrl = "http://shop.example/go?id=" + tbId;
			urlReady = true;
		} catch (Exception e) {
			urlReady = false;
		}
		if (tbId == null || tbId.equals(""))
			urlReady = false;
		System.out.println("proUrl" + proUrl);
		System.out.println("In mgjProductActivity");
		System.out.println("in mgjProductActivity \n:intent para is\n" + mgjId
				+ "\n" + mgjKeyword + "\n" + mgjImgUrl + "\n");
		
		LayoutInflater inflater = LayoutInflater.from(this);
		mPullRefreshScrollView = (PullToRefreshScrollViewForDetail) findViewById(R.id.pull_refresh_scrollview);
		scrollView = mPullRefreshScrollView.getRefreshableView();
		// The detail content is inflated with no parent and becomes the child of the
		// pull-to-refresh scroll view.
		View view = inflater.inflate(R.layout.product_detail_layout_refreshable_content, null);
		scrollView.addView(view);
		
		mPullRefreshScrollView.setDisableScrollingWhileRefreshing(false);
		// A pull on the scroll view triggers the larger load-more request.
		mPullRefreshScrollView
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onFooterRefresh();
			}
		});
		scrollView.smoothScrollTo(0, 0);
		
		tv_title = (TextView) findViewById(R.id.title);
		tv_title.setText(mgjKeyword);
		// An alpha of 150 out of 255 leaves the title background partly see-through over the
		// image.
		tv_title.getBackground().setAlpha(150);
		iv_mgj = (ImageView) findViewById(R.id.detail_image);

		m_imageLoader.displayImage(mgjImgUrl, iv_mgj);
		if (urlReady)
			setImageBuyEnable();
		b_button = (Button) findViewById(R.id.bt_buy);
		if (VelbeliaConfig.getGender() == VelbeliaConfig.Male)
			b_button.setBackgroundResource(R.drawable.male_detail_buybutton_bg_selector);
		else
			b_button.setBackgroundResource(R.drawable.detail_buybutton_bg_selector);
		if (urlReady)
			setButtonBuyEnable();


		// These options are used by the grid adapter: stub, empty and error drawables, memory and
		// disc caching, and RGB_565 bitmaps at 2 bytes per pixel.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error).cacheInMemory()
		.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();

		try {

			// The key differs from the load-more key (which adds "_30"), so the two responses for
			// one mgjId are cached separately.
			String CACHE_KEY = "product_detail_mgj" + mgjId;
			// The keyword is URL-encoded as UTF-8 and num=6 caps the result count; if encoding
			// throws, no request is sent and the spinner is not shown.
			String jsonurl = VelbeliaConfig.getHttpHostName()
					+ "/s?detailUrl="
					+ "http://www.mogujie.com/note/"
					+ mgjId
					+ "&"
					+ "keyword="
					+ URLEncoder.encode(mgjKeyword, "utf-8")
					+ "&type=json"
					+ "&num="
					+ "6"
					+ "&mobile=android";
			SimpleTextRequest req = new SimpleTextRequest(jsonurl);
			getSpiceManager().execute(req, CACHE_KEY,
					VelbeliaConfig.getProductDetailCacheDuration(),
					new mgjRequestListener(MGJProductActivity.this));
			setProgressBarIndeterminateVisibility(true);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}


		r_gridView = (GridViewScroll) findViewById(R.id.similar_gridview);
		// The grid gets its adapter right away, so it shows placeholder cells until the response
		// is decoded.
		mgjAdapter = new ImageAdapter();
		r_gridView.setAdapter(mgjAdapter);
		
		
		

	}

	/**
	 * Stores and decodes the response on success, then hands the view updates to the handler
	 * through message 0.
	 */
	public final class mgjRequestListener extends VelbeliaRequestListener {

		public mgjRequestListener(Activity a) {
			super(a);
		}

		@Override
		public void onRequestSuccess(String jsonContent) {

			setProgressBarIndeterminateVisibility(false);
			mgjJsonContent = jsonContent;
			decodemgjJsonContent();
			


			Message m = new Message();
			m.what = 0;
			handler.sendMessage(m);
		}

	}

	/**
	 * Decodes the larger response into the same fields, refreshes the grid directly, then ends the
	 * refresh and turns pulling off, so each screen loads more only once.
	 */
	public final class mgjLoadMoreRequestListener extends VelbeliaRequestListener {

		public mgjLoadMoreRequestListener(Activity a) {
			super(a);
		}

		@Override
		public void onRequestSuccess(String jsonContent) {

			setProgressBarIndeterminateVisibility(false);
			mgjJsonContent = jsonContent;
			decodemgjJsonContent();
			mgjAdapter.notifyDataSetChanged();
			mPullRefreshScrollView.onRefreshComplete();
			mPullRefreshScrollView.setPullToRefreshEnabled(false);
		}

	}


	public void onFooterRefresh() {

		try {

			// Same query as the first request but with no num parameter, so the server's own
			// result count applies.
			String CACHE_KEY = "product_detail_mgj_30" + mgjId;
			
			String jsonurl = VelbeliaConfig.getHttpHostName()
					+ "/s?detailUrl="
					+ "http://www.mogujie.com/note/"
					+ mgjId
					+ "&"
					+ "keyword="
					+ URLEncoder.encode(mgjKeyword, "utf-8")
					+ "&type=json"
					+ "&mobile=android";
			SimpleTextRequest req = new SimpleTextRequest(jsonurl);
			getSpiceManager().execute(req, CACHE_KEY,
					VelbeliaConfig.getProductDetailCacheDuration(),
					new mgjLoadMoreRequestListener(MGJProductActivity.this));
			setProgressBarIndeterminateVisibility(true);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

	public void onHeaderRefresh(PullToRefreshLayout view) {
		System.out.println("下拉刷新");

		// 千万别忘了告诉控件刷新完毕了哦！
		m_pullToRefreshLayout.onHeaderRefreshComplete();
	}


	/**
	 * The label joins the yuan string, mgjPrice and the buy string; for price "59" it reads yuan
	 * string + "59" + buy string. When called from the handler, mgjPrice may already hold
	 * compare.price from the response.
	 */
	private void setButtonBuyEnable() {
		b_button.setVisibility(View.VISIBLE);
		b_button.setText(getString(R.string.yuan) + mgjPrice
				+ getString(R.string.buy));
		b_button.setClickable(true);

		b_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MGJProductActivity.this,
						WebViewActivity.class);
				intent.putExtra("url", proUrl);
				startActivity(intent);
			}
		});

	}

	/**
	 * Gives the product image the same click action as the buy button, opening proUrl in
	 * WebViewActivity.
	 */
	private void setImageBuyEnable() {
		iv_mgj.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MGJProductActivity.this,
						WebViewActivity.class);
				intent.putExtra("url", proUrl);
				startActivity(intent);

			}
		});
	}

	private TextView tv_title = null;
	private String m_sQueryImagePath;

	/**
	 * Reads the same JSON string three times: JsonUtil for similar products, JsonUtilForDupItem
	 * for same products, then a JsonReader pass over the top-level keys, skipping all except
	 * "compare" and "queryImage". An IOException is only printed, so fields set before the failure
	 * keep their new values.
	 */
	private void decodemgjJsonContent() {
		try {
			similarProductList = new JsonUtil(mgjJsonContent)
					.readJsonContent();

			Log.e("similarProductList size",
					" " + similarProductList.size());
			sameProductList = new JsonUtilForDupItem(mgjJsonContent)
					.readJsonContent();
			JsonReader reader = new JsonReader(
					new StringReader(mgjJsonContent));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				// Inside "compare", price replaces the Intent price and tbId rebuilds proUrl and
				// sets urlReady; url goes into mgjProUrl, which the buy link does not use.
				if (name.equals("compare")) {
					reader.beginObject();
					while (reader.hasNext()) {
						String subname = reader.nextName();
						if (subname.equals("price")) {
							mgjPrice = reader.nextString();
						} else if (subname.equals("url")) {
							mgjProUrl = reader.nextString();
						} else if (subname.equals("tbId")) {
							mgjTbId = reader.nextString();
							proUrl = "http://shop.example/go?id=" + mgjTbId;
							urlReady = true;
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				}

				else if (name.equals("queryImage"))
				{
					// queryImage is joined to the app's host name to form a loadable image
					// address.
					m_sQueryImagePath = VelbeliaConfig.getHttpHostName() + reader.nextString();
				}
				else {
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}



	/**
	 * The product goes under "product", which ProductDetailActivity reads.
	 */
	private void startProductDetailActivity(int position) {
		Intent intent = new Intent(this, ProductDetailActivity.class);
		Bundle extras = new Bundle();
		// The grid position is used directly as an index into similarProductList, the same list
		// the adapter draws from.
		extras.putParcelable("product", similarProductList.get(position));
		intent.putExtras(extras);

		startActivity(intent);
	}

	// Make ActionBar log icon be clickable
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The action-bar home item acts as Back; the method returns false for every item.
		if (itemId == android.R.id.home) {
			this.onBackPressed();
		}
		return false;
	}

	/**
	 * Adapter for the grid of similar products
	 */

	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			// While the list is null the grid shows six cells, and getView's NullPointerException
			// branch fills them with the loading text and stub image.
			return (similarProductList != null ? similarProductList.size() : 6);
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {


			View view;
			if (convertView == null) {
				// A new cell gets its three child views cached in a ViewHolder tag so recycled
				// cells skip the lookups.
				view = getLayoutInflater().inflate(R.layout.item_grid_image,
						parent, false);
				ViewHolder holder = new ViewHolder();
				holder.text = (TextView) view.findViewById(R.id.text);
				holder.image = (ImageView) view.findViewById(R.id.image);
				holder.price = (TextView) view.findViewById(R.id.price);

				holder.price.setVisibility(View.VISIBLE);

				view.setTag(holder);
			} else {
				view = convertView;
			}
			ViewHolder holder = (ViewHolder) view.getTag();


				try {

					// The price is made visible again here because a recycled cell may come from
					// the placeholder branch, which hid it.
					holder.price.setVisibility(View.VISIBLE);
					holder.price.setText(getResources().getString(
							R.string.yuan)
							+ similarProductList
							.get(position).getPrice());
					holder.text.setText(similarProductList.get(position)
							.getTitle());

					// The listener receives the cell position, the thumbnail URL, the target view,
					// the loader and the options, while the main image URL is what gets displayed.
					ImageLoadingListener myImageLoadingListener = new MyImageLoadingListener(
							position,
							similarProductList.get(position).getMainImage()
							.getThumbUrl(), holder.image,
							m_imageLoader, options);
					m_imageLoader
					.displayImage(
							similarProductList.get(position)
							.getImgUrl(),
							holder.image, options,
							myImageLoadingListener);

				} catch (IndexOutOfBoundsException e) {
					// The error screen opens only when the list is empty and shouldFinishGrid is
					// still 1; the exception is also sent through MobclickAgent. Other index
					// errors leave the cell unchanged.
					if (similarProductList.size() == 0
							&& shouldFinishGrid == 1) {
						System.out
						.println("similarProductList size = 0");
						Intent intent = new Intent(
								MGJProductActivity.this,
								ReportError.class);
						startActivity(intent);
						shouldFinishGrid = 0;
						MobclickAgent.reportError(
								MGJProductActivity.this, e);
					}
				} catch (NullPointerException e) {

					holder.text
					.setText(R.string.productloading);
					holder.image
					.setImageResource(R.drawable.ic_stub);
					holder.price.setVisibility(View.INVISIBLE);
				}
			

			return view;

		}

		private class ViewHolder {
			public TextView text;
			public ImageView image;
			public TextView price;

		}


	}
	

	// Animation when loading an image
	private static class AnimateFirstDisplayListener extends
	SimpleImageLoadingListener {

		/**
		 * Shared by every instance; each URI's first successful load fades in over 500 ms and is
		 * recorded, so later loads of that URI show without the animation.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Built in onCreate and read by the grid adapter for every image it loads.
	 */
	DisplayImageOptions options;
}
