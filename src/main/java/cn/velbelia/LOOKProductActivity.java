/*
 * Shows one product identified by the "preId" extra together with items related to it. onCreate
 * puts the content inside a pull-to-refresh scroll view, shows the keyword and picture passed in,
 * and asks the server for six results through the spice manager under a cache key built from
 * preId. When the reply arrives, detailRequestListener fills the product fields from the first
 * duplicate item, posts message 0 to set up the buy button, parses the similar and same lists,
 * then posts message 1 to show them. One pull repeats the query without the six-item limit,
 * reloads only the similar grid, then turns pulling off.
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
import cn.velbelia.lib.PullToRefreshScrollViewForDetail;
import cn.velbelia.lib.VelbeliaBaseActivity;
import cn.velbelia.lib.VelbeliaRequestListener;
import cn.velbelia.object.Product;
import cn.velbelia.util.VelbeliaConfig;
import cn.velbelia.util.JsonUtil;
import cn.velbelia.util.JsonUtilForDupItem;

import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.octo.android.robospice.request.simple.SimpleTextRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LOOKProductActivity extends VelbeliaBaseActivity {
	public static int THEME = R.style.Theme_Sherlock_Light;

	private String preId = null;
	private PullToRefreshScrollViewForDetail mPullRefreshScrollView;
	private int shouldFinishGrid = 1; // 按下相似宝贝但无结果时，禁止跳转
	private TextView tv_same;
	private String imageUrl = null;
	private String title = null;
	private String groupId = null;
	private String url = null;
	/**
	 * Built in setProductDetail by putting a redirect prefix in front of url. Both click handlers
	 * send goUrl to WebViewActivity; url itself is only printed.
	 */
	private String goUrl = null;
	private String seller = null;
	private String price = null;
	private String location = null;
	private int shopRank = -1;
	private boolean isTmall = false;
	private int commentCount = 0;
	private int salesData = 0;
	private ScrollView scrollView=null;
	private String buttonText=null;
	/**
	 * Holds the most recent reply body. Each list is parsed from it, and it is passed whole to
	 * SameProductsActivity.
	 */
	private String jsonContent;
	private ImageAdapter lookAdapter;
	private TextView tv_title;
	private ImageView v_image;
	private Button b_button;
	ProgressDialog m_dlgLoading=null;
	private GridViewScroll r_gridView=null;
	private String keyword=null;
	private String itemPicUrl=null;
	// 包含设置内容的类
	DisplayImageOptions options;

	/**
	 * Stays null until the first reply is parsed; ImageAdapter uses the null to show placeholder
	 * cells.
	 */
	List<Product> similarProductList = null; //相似宝贝列表
	List<Product> sameProductList = null; //相同宝贝列表
	List<Product> dupProductList = null;

	private ImageLoader m_imageLoader = ImageLoader.getInstance();
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set. This one enables the title-bar
        // spinner that is turned on and off around each request.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail_layout_refreshable);

		preId = getIntent().getStringExtra("preId");
		keyword = getIntent().getStringExtra("keyword");
		itemPicUrl = getIntent().getStringExtra("itemPicUrl");
		Log.d("preId",preId);
		Log.d("keyword",keyword);
		// Uses a stub image while loading and separate images for an empty URI and for a failed
		// load. Caches in memory and on disc, and decodes as RGB_565, which takes 2 bytes per
		// pixel instead of 4.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		LayoutInflater inflater = LayoutInflater.from(this);
		mPullRefreshScrollView = (PullToRefreshScrollViewForDetail) findViewById(R.id.pull_refresh_scrollview);
		scrollView = mPullRefreshScrollView.getRefreshableView();
		// The content is inflated without a parent and added as the scroll view's only child, so
		// the findViewById calls below reach views inside it.
		View contentView = inflater.inflate(R.layout.product_detail_layout_refreshable_content, null);
		scrollView.addView(contentView);
		scrollView.smoothScrollTo(0, 0);
		r_gridView=(GridViewScroll) findViewById(R.id.similar_gridview);
		lookAdapter=new ImageAdapter();
		r_gridView.setAdapter(lookAdapter);

		// False keeps the content scrollable while a refresh is running.
		mPullRefreshScrollView.setDisableScrollingWhileRefreshing(false);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onFooterRefresh();
			}
		});

		tv_title=(TextView)findViewById(R.id.title);
		tv_title.setText(keyword);
		v_image=(ImageView)findViewById(R.id.detail_image);
			// Shows the picture passed in by the caller straight away, before any reply arrives.
			m_imageLoader.displayImage(itemPicUrl, v_image,options);
		b_button=(Button)findViewById(R.id.bt_buy);
		if(VelbeliaConfig.getGender() == VelbeliaConfig.Male){
			b_button.setBackgroundResource(R.drawable.male_detail_buybutton_bg_selector);
		}else{
			b_button.setBackgroundResource(R.drawable.detail_buybutton_bg_selector);
		}
		// Hidden until message 0 gives the button its price text and click handler.
		b_button.setVisibility(View.INVISIBLE);

		// UTF-8 is a charset every Java platform must support, so the catch below is not expected
		// to run.
		try {
			// 从网络获取相似宝贝列表
			final String CACHE_KEY = "product_detail_preid" + preId;
			// With preId "42" the cache key is "product_detail_preid42". The refresh uses a
			// different key, so the six-item reply and the full reply are cached apart. num=6
			// matches the six placeholder cells ImageAdapter shows before a reply.
			final String jsonurl = VelbeliaConfig.getHttpHostName() + "/s?id="
					+ preId + "&keyword=" + URLEncoder.encode(keyword,"utf-8")
					+ "&detail=1&type=json&num=6"
					+ "&mobile=android";
			final SimpleTextRequest req = new SimpleTextRequest(jsonurl);

			getSpiceManager().execute(req, CACHE_KEY,
					VelbeliaConfig.getProductDetailCacheDuration(),
					new detailRequestListener(this));
			this.setProgressBarIndeterminateVisibility(true);
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public final class detailRequestListener extends VelbeliaRequestListener {
		public detailRequestListener (Activity a) {
			super(a);
		}

		@Override
		public void onRequestSuccess(String result) {
			// setProductDetail finishes the activity when the reply holds no product, and the
			// isFinishing check then skips every UI update below.
			setProgressBarIndeterminateVisibility(false);
			jsonContent = result;
			//parse goods list json
			setProductDetail();
			if (isFinishing()) {
				return;
			}

			// Message 0 is sent only after price and goUrl have been filled from the reply.
			Message m = new Message();
			m.what=0;
			handler.sendMessage(m);

			getSimilarProductList();
			getSameProductList();
			//refresh view
			Message msg1 = new Message();
			msg1.what=1;
			handler.sendMessage(msg1);
		}
	}

	/**
	 * Bound to the thread that constructs the activity; it runs the buy-button step (0) and the
	 * list-display step (1) there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				// The button text joins the currency string, the price from the reply (for example
				// "59.00") and the buy string.
				buttonText=getString(R.string.yuan)+price+getString(R.string.buy);
				b_button.setVisibility(View.VISIBLE);
				b_button.setText(buttonText);
				b_button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(LOOKProductActivity.this, WebViewActivity.class);
						System.out.println("Buy URL"+url);
						System.out.println("Buy URL AFTER"+goUrl);
						intent.putExtra("url", goUrl);
						startActivity(intent);

					}
				});
				// Tapping the picture opens the same page as the buy button.
				v_image.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(LOOKProductActivity.this, WebViewActivity.class);
						System.out.println("Buy URL"+url);
						System.out.println("Buy URL AFTER"+goUrl);
						intent.putExtra("url", goUrl);
						startActivity(intent);
					}
				});
				break;
			case 1:
				/*设置相似宝贝的显示*/
				if(sameProductList.size()!=0){
					tv_same = (TextView) LOOKProductActivity.this
							.findViewById(R.id.tv_same);
					if(VelbeliaConfig.getGender() == VelbeliaConfig.Female){
						tv_same.setTextColor(LOOKProductActivity.this.getResources().getColor(R.color.same_product_female));
					}else{
						tv_same.setTextColor(LOOKProductActivity.this.getResources().getColor(R.color.same_product_male));
					}
				tv_same.setVisibility(View.VISIBLE);
				tv_same.setText(getResources().getString(R.string.total1)+sameProductList.size()+getResources().getString(R.string.total2));
				tv_same.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent= new Intent (LOOKProductActivity.this,SameProductsActivity.class);
						intent.putExtra("jsonContent", jsonContent);
						startActivity(intent);
					}
				});
				}

				//显示相似宝贝
				TextView tv_similar = (TextView) LOOKProductActivity.this
						.findViewById(R.id.tv_similar);
				tv_similar.setVisibility(View.VISIBLE);
				// The grid calls getCount again, which now returns the parsed size instead of 6.
				lookAdapter.notifyDataSetChanged();

				// The click listener is set only here, so placeholder cells cannot be opened
				// before the list exists.
				r_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						startProductDetailActivity(position);
					}
				});

				break;
			default:
				break;

			}
		}
	};

	public  void onFooterRefresh() {
		try {
			// 从网络获取相似宝贝列表
			final String CACHE_KEY = "product_detail_preid_30" + preId;
			final String jsonurl = VelbeliaConfig.getHttpHostName() + "/s?id="
					+ preId + "&keyword="+ URLEncoder.encode(keyword,"utf-8")+ "&detail=1&type=json"
					+"&mobile=android";
			final SimpleTextRequest req = new SimpleTextRequest(jsonurl);

			getSpiceManager().execute(req, CACHE_KEY,
					VelbeliaConfig.getProductDetailCacheDuration(),
					new loadMoreRequestListener(this));
			this.setProgressBarIndeterminateVisibility(true);
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public final class loadMoreRequestListener extends VelbeliaRequestListener {
		public loadMoreRequestListener (Activity a) {
			super(a);
		}

		@Override
		public void onRequestSuccess(String result) {
			setProgressBarIndeterminateVisibility(false);
			// Only the similar list is parsed again here; the product fields and the same-products
			// label keep their values from the first reply.
			jsonContent = result;
			//parse goods list json
			getSimilarProductList();
			System.out.println("lookproduct loadMoreRequestListener"+similarProductList.size());
			lookAdapter.notifyDataSetChanged();
			mPullRefreshScrollView.onRefreshComplete();
			mPullRefreshScrollView.setPullToRefreshEnabled(false); // pull to refresh only once for each time
		}
	}

	/**
	 * 获取宝贝详情
	 */
	private void setProductDetail() {
		try {
			// A parse error is only printed and leaves dupProductList unchanged, which is still
			// null on the first call.
			dupProductList= new JsonUtilForDupItem(jsonContent).readJsonContent();
		}catch (Exception e) {
			e.printStackTrace();
		}
		// A reply without the product opens the error screen in place of this one.
		if (dupProductList == null || dupProductList.isEmpty()) {
			startActivity(new Intent(this, ReportError.class));
			finish();
			return;
		}
		// Every product field is taken from the first item only; any other items are ignored here.
		imageUrl=dupProductList.get(0).getImgUrl();
		seller=dupProductList.get(0).getSeller();
		location=dupProductList.get(0).getLocation();
		url=dupProductList.get(0).getUrl();
		goUrl = "http://redirect.example/go?url=" + url;
		title=dupProductList.get(0).getTitle();
		price=dupProductList.get(0).getPrice();
		isTmall=dupProductList.get(0).getIsTmall();
		shopRank=dupProductList.get(0).getShopRank();
		groupId=dupProductList.get(0).getGroupId();
		commentCount=dupProductList.get(0).getCommentCount();
		salesData=dupProductList.get(0).getSalesData();
	}

	/**
	 * 启动相似宝贝详情
	 */
	private void startProductDetailActivity(int position) {
		Intent intent = new Intent(LOOKProductActivity.this, ProductDetailActivity.class);
		Bundle extras = new Bundle();
		// position indexes similarProductList directly, so grid positions and list order must
		// match.
		extras.putParcelable("product", similarProductList.get(position));
		intent.putExtras(extras);
		startActivity(intent);//进入查看详情页面
	}

	/**
	 * 获取相同宝贝列表
	 */
	private void getSameProductList(){
		try {
			// Uses the same parser on the same reply as setProductDetail.
			sameProductList = new JsonUtilForDupItem(jsonContent).readJsonContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取相似宝贝列表
	 */
	private void getSimilarProductList(){
		try {
			// Uses JsonUtil rather than the duplicate-item parser; an error leaves the previous
			// list in place.
			similarProductList = new JsonUtil(jsonContent).readJsonContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar home item behaves like the back key. The method returns false for every
		// item.
		if (item.getItemId() == android.R.id.home){
			onBackPressed();
		}
		return false;
	}

	/**
	 * Fades a loaded image in over 500 ms only the first time its URI completes. The static
	 * synchronized list is shared by all instances and grows by one entry for each new URI.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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

	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 6 while no reply has been parsed. After parsing, an empty list gives 0 and a
			// list of 4 items gives 4.
			return similarProductList != null ? similarProductList.size() : 6;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			// Inflates a cell only when there is none to reuse, and keeps its child views in a
			// ViewHolder tag so recycled cells skip findViewById.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) view.findViewById(R.id.text);
				holder.image = (ImageView) view.findViewById(R.id.image);
				holder.price = (TextView) view.findViewById(R.id.price);
				holder.price.setVisibility(View.VISIBLE);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// While similarProductList is null, get throws NullPointerException and the cell shows
			// the loading stub. When an index is past the list's end, get throws
			// IndexOutOfBoundsException.
			try{
				holder.price.setVisibility(View.VISIBLE);
				holder.price.setText(getResources().getString(R.string.yuan)+similarProductList.get(position).getPrice());
				holder.text.setText(similarProductList.get(position).getTitle());
				// The listener receives the main image's thumbnail URL, the view and the options,
				// while the main load uses getImgUrl.
				ImageLoadingListener myImageLoadingListener = new MyImageLoadingListener(position, similarProductList.get(position).getMainImage().getThumbUrl(),holder.image,m_imageLoader,options);
				m_imageLoader.displayImage(similarProductList.get(position).getImgUrl(), holder.image,options,myImageLoadingListener);
			}catch (IndexOutOfBoundsException e){
				// ReportError opens only for an empty list, and only once: shouldFinishGrid drops
				// to 0, so later getView calls skip it.
				if(similarProductList.size()==0&&shouldFinishGrid==1){
					System.out.println("similarProductList size = 0");
					Intent intent=new Intent(LOOKProductActivity.this,ReportError.class);
					LOOKProductActivity.this.startActivity(intent);
					shouldFinishGrid=0;
					MobclickAgent.reportError(LOOKProductActivity.this, e);
				}
			}
			catch(NullPointerException e){
				// Placeholder for a cell drawn before the list exists: loading text, the stub
				// image and a hidden price.
				holder.text.setText(R.string.productloading);
				holder.image.setImageResource(R.drawable.ic_stub);
				holder.price.setVisibility(View.INVISIBLE);
			}

			return view;
		}

		private class ViewHolder {
			public ImageView image;
			public TextView text;
			public TextView price;
		}
	}
}
