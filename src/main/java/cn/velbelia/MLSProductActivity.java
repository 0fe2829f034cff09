/*
 * Shows one product's detail screen: a large image, a buy button, a count of identical items and a
 * grid of similar products. onCreate reads the id, image URL, keyword, price and tbId from the
 * intent, shows what it already has, and starts a cached text request; on success the JSON is
 * parsed by decodeMlsJsonContent and message 0 makes the handler fill the label, swap in the
 * server image, set the buy targets again and refresh the grid. Pulling the scroll view runs
 * onFooterRefresh, a second request without num=6, whose listener reloads the grid and then turns
 * pulling off. The parser, the buy click listeners and the adapter share proUrl, mlsPrice,
 * urlReady and the two product lists.
 */
package cn.velbelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.google.gson.stream.JsonReader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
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

public class MLSProductActivity extends VelbeliaBaseActivity {
	
	// swipe to refresh
	private PullToRefreshScrollViewForDetail mPullRefreshScrollView;
	/**
	 * Starts at 1 and is set to 0 once the adapter has opened ReportError, so the error page and
	 * report happen at most once per activity.
	 */
	private int shouldFinishGrid = 1;
	
	private String mlsId=null;
	private String mlsImgUrl=null;
	private String mlsKeyword=null;
	/**
	 * Raw response body, set by both listeners before decoding and also handed whole to
	 * SameProductsActivity.
	 */
	private String mlsJsonContent=null;
	/**
	 * Host name plus the response's queryImage value; stays null until a decoded response contains
	 * that key.
	 */
	private String m_sQueryImagePath;
	/**
	 * Read by the buy click listeners when clicked, not when they are set, so a later change in
	 * decodeMlsJsonContent takes effect on listeners already attached.
	 */
	private String proUrl=null;
	private String tbId;		//用于商品淘宝链接
	private GridViewScroll r_gridview;
	
	private ImageView iv_mls=null;
	private TextView tv_same=null;
	private ScrollView scrollView=null;
	private ImageAdapter mlsAdapter ;		//显示相似产品
	ProgressDialog m_dlgLoading=null;
	
	//代表相似的结果列表
	private List<Product> similarProductList = null;
	/**
	 * Identical items from JsonUtilForDupItem; null until the first response is decoded, like
	 * similarProductList, whose null state makes ImageAdapter show placeholders.
	 */
	private List<Product> sameProductList=null;
	
	private String compareMlsPrice=null;
	private String mlsPrice=null;
	private String mlsProUrl=null;
	private String mlsTbId=null;
	private TextView tv_title=null;
	DisplayImageOptions options;
	private Button b_button = null;
	
	private ImageLoader m_imageLoader = ImageLoader.getInstance();	//加载图片
	
	/**
	 * True only when a tbId is known, from the intent or from the response's compare block; it
	 * gates both buy targets.
	 */
	private boolean urlReady = false;	//判断能不能得到淘宝url
	private Context m_activity=null;
	
	/**
	 * Created as a field, so it is bound to the thread that constructs the activity, the UI
	 * thread, and handleMessage can touch views; only message 0 does anything.
	 */
	private Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					//显示有多少同款宝贝
					if (sameProductList.size()!=0){
						tv_same = (TextView) findViewById(R.id.tv_same);
						// Female selects the female label colour; any other gender value gets the
						// male colour.
						if (VelbeliaConfig.getGender()==VelbeliaConfig.Female)
							tv_same.setTextColor(getResources().getColor(R.color.same_product_female));
						else
							tv_same.setTextColor(getResources().getColor(R.color.same_product_male));
						tv_same.setVisibility(View.VISIBLE);
						// The label reads total1, the count, then total2, so three identical items
						// put "3" between the two strings.
						tv_same.setText(getResources().getString(R.string.total1)+sameProductList.size()+getResources().getString(R.string.total2));
						tv_same.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(MLSProductActivity.this,SameProductsActivity.class);
				                // The next screen receives the whole response rather than the
				                // parsed list.
				                intent.putExtra("jsonContent", mlsJsonContent);	//直接用把所有信息都传过去
				                startActivity(intent);
							}		
						});
					}
					// Replaces the image loaded from the intent URL with the server's queryImage, when
					// the response has one.
					if (m_sQueryImagePath != null)
						m_imageLoader.displayImage(m_sQueryImagePath, iv_mls);		//显示原图和购买
					// proUrl and mlsPrice may now come from the response's compare block, so the
					// buy targets are set again, when there is a link.
					if (urlReady) {
						setButtonBuyEnable();
						setImageBuyEnable();		//data is ready, enable buying
					}
					
					TextView tv_similar = (TextView) findViewById(R.id.tv_similar);
					tv_similar.setVisibility(View.VISIBLE);
					// The grid is looked up again here; it is the same view onCreate bound to
					// mlsAdapter.
					r_gridview = (GridViewScroll) findViewById(R.id.similar_gridview);
					// Makes getCount switch from six placeholders to the parsed list size.
					mlsAdapter.notifyDataSetChanged();
					r_gridview.setOnItemClickListener(new OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// The grid position indexes similarProductList directly, in the same
							// order the adapter binds it.
							startProductDetailActivity(position);
							
						}
					});
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		// A window feature must be requested before setContentView, so this comes first; the
		// spinner it enables is toggled below and in the listeners.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail_layout_refreshable);
		
		m_activity=this;

		mlsId=getIntent().getStringExtra("mlsId");
		mlsImgUrl=getIntent().getStringExtra("mlsImgUrl");
		mlsKeyword = getIntent().getStringExtra("mlsKeyword");
		
		//读取传入的价格和淘宝ID
		try{
			mlsPrice=getIntent().getStringExtra("mlsPrice");
			tbId = getIntent().getStringExtra("tbId");
			// Built unconditionally; the check below decides whether it is ever used.
			proUrl = "http://shop-redirect.example/go?id=" + tbId;
			urlReady = true;
		}catch(Exception e){
			urlReady = false;
		}
		// getStringExtra gives null for a missing extra, so a missing or empty tbId leaves no buy
		// target set here.
		if (tbId==null || tbId.equals(""))
			urlReady = false;
		
		System.out.println("in mlsproActivity urlReady="+urlReady);
		System.out.println("in mlsproActivity mlsPrice="+mlsPrice);
		System.out.println("in mlsproActivity tbId="+tbId);
		System.out.println("in mlsproActivity prourl="+proUrl);
		
		System.out.println("In MLSProductActivity");
		System.out.println("in MLSProductActivity \n:intent para is\n"+mlsId+"\n"+mlsKeyword+"\n"+mlsImgUrl+"\n");
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		mPullRefreshScrollView = (PullToRefreshScrollViewForDetail) findViewById(R.id.pull_refresh_scrollview);
		scrollView = mPullRefreshScrollView.getRefreshableView();
		// ScrollView allows one direct child, so the whole content layout is inflated and added as
		// that child.
		View view = inflater.inflate(R.layout.product_detail_layout_refreshable_content, null);
		scrollView.addView(view);
		
		mPullRefreshScrollView.setDisableScrollingWhileRefreshing(false);
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	onFooterRefresh();
            }
        });
		
        scrollView.smoothScrollTo(0, 0);
		
		//设置标题
		tv_title=(TextView) findViewById(R.id.title);
		tv_title.setText(mlsKeyword);		
		// Alpha 150 of 255 leaves the title background about 59% opaque.
		tv_title.getBackground().setAlpha(150); 
		//顶端大图
		iv_mls = (ImageView) findViewById(R.id.detail_image);

		// Shown at once from the intent URL, without the grid options; the handler may replace it
		// with the server's queryImage.
		m_imageLoader.displayImage(mlsImgUrl, iv_mls);
		if (urlReady)		//url ready 的情况下
			setImageBuyEnable();
		//底端购买按钮
		b_button = (Button) findViewById(R.id.bt_buy);
		// Male gets the male button style; elsewhere Female selects the female colours, and
		// any other value the male ones.
		if (VelbeliaConfig.getGender()==VelbeliaConfig.Male)		//男性界面稍有修改
			b_button.setBackgroundResource(R.drawable.male_detail_buybutton_bg_selector);
		else
			b_button.setBackgroundResource(R.drawable.detail_buybutton_bg_selector);
		if (urlReady)
			setButtonBuyEnable();

		// These options are passed only to the grid cells in ImageAdapter: stub while loading,
		// error image for an empty URI, empty image on failure, cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_error)
		.showImageOnFail(R.drawable.ic_empty)
		.cacheOnDisc(true)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		String jsonurl=null;
		String CACHE_KEY=null;
		//通过指定httphost, 商品ID和商品关键字，得到主图片，价格和相似图片
		try {
			// Female looks the product up by its share id; any other value looks it up by tbId.
			// num=6 matches the six placeholder cells in ImageAdapter.
			if (VelbeliaConfig.getGender()==VelbeliaConfig.Female){	//女性提供镜像商品
				// URLEncoder turns spaces into "+", so a keyword "red dress" is sent as
				// "red+dress".
				jsonurl = VelbeliaConfig.getHttpHostName() +
						"/s?detailUrl=http://www.meilishuo.com/share/"+
						mlsId+"&keyword="+
						URLEncoder.encode(mlsKeyword,"utf-8")+
						"&detail=1&type=json&num=6"+
						"&mobile=android";
				// Each mode has its own key prefix, so a share id and a tbId with the same digits
				// never share a cache entry.
				CACHE_KEY = "product_detail_mls"+mlsId;
			}
			else{
				jsonurl = VelbeliaConfig.getHttpHostName() +
				"/s?detailUrl=http://item.taobao.com/item.htm?id="+
				tbId+"&keyword="+
				URLEncoder.encode(mlsKeyword,"utf-8")+
				"&detail=1&type=json&num=6"+
				"&mobile=android";
				CACHE_KEY = "product_detail_tb"+tbId;
			}
			SimpleTextRequest req = new SimpleTextRequest(jsonurl);
			System.out.println(jsonurl);
			// The cache key and duration let a fresh enough cached body be delivered instead of a
			// new fetch; only the success callback is overridden below.
			getSpiceManager().execute(req, CACHE_KEY, VelbeliaConfig.getProductDetailCacheDuration(), 
					new detailRequestListener(this));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Turned off again in either listener's onRequestSuccess.
		setProgressBarIndeterminateVisibility(true);
		
		//R相似图片列表
		r_gridview = (GridViewScroll) findViewById(R.id.similar_gridview);
		// Set after the request starts; while similarProductList is null getCount returns 6 and
		// each cell shows the loading stub.
		mlsAdapter= new ImageAdapter();
		r_gridview.setAdapter(mlsAdapter);			//初始的时候是空的
		
	}

	// 下拉刷新时加载完整的相似商品列表
    public void onFooterRefresh() {
    	String jsonurl=null;
    	String CACHE_KEY=null;
    	// Same request as onCreate's but without num=6, so the server's own result count applies;
    	// the "_30" keys cache this body apart from the first one.
    	try {
    		if (VelbeliaConfig.getGender()==VelbeliaConfig.Female){	//女性提供镜像商品
    			jsonurl = VelbeliaConfig.getHttpHostName() +
    					"/s?detailUrl=http://www.meilishuo.com/share/"+
    					mlsId+"&keyword="+
    					URLEncoder.encode(mlsKeyword,"utf-8")+
    					"&detail=1&type=json"+
    					"&mobile=android";
    			CACHE_KEY = "product_detail_mls_30"+mlsId;
    		}
    		else{
    			jsonurl = VelbeliaConfig.getHttpHostName() +
    					"/s?detailUrl=http://item.taobao.com/item.htm?id="+
    					tbId+"&keyword="+
    					URLEncoder.encode(mlsKeyword,"utf-8")+
    					"&detail=1&type=json"+
    					"&mobile=android";
    			CACHE_KEY = "product_detail_tb_30"+tbId;
    		}
    		SimpleTextRequest req = new SimpleTextRequest(jsonurl);
    		getSpiceManager().execute(req, CACHE_KEY, VelbeliaConfig.getProductDetailCacheDuration(), 
    				new loadmoreRequestListener(this));
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    }

	/**
	 * 分析返回的json格式数据，获得相似商品、同款商品列表，
	 * 以及compare中的价格、链接、淘宝ID和queryImage的图片地址
	 */
	private void decodeMlsJsonContent() {
		try {
			// The same body is parsed three times: two helpers build the lists, then a streaming
			// pass below pulls out the compare fields and queryImage.
			similarProductList = new JsonUtil(mlsJsonContent).readJsonContent();
			sameProductList=new JsonUtilForDupItem(mlsJsonContent).readJsonContent();
			JsonReader reader = new JsonReader(new StringReader(mlsJsonContent));
			reader.beginObject();		//start reading
			// Only top-level names are read; nested objects other than compare are skipped whole.
			while(reader.hasNext()){
				//把和美丽说有关的参数取出来，compare里面的price
				String name=reader.nextName();
				if (name.equals("compare")){
					reader.beginObject();
					while(reader.hasNext()){
						String subname=reader.nextName();
						if (subname.equals("price")){
							// Replaces the intent price, so the buy button text shows the server's
							// price after the handler runs.
							mlsPrice=reader.nextString();
						}
						else if (subname.equals("url")){
							mlsProUrl=reader.nextString();
						}
						else if (subname.equals("tbId")){
							mlsTbId=reader.nextString();
							// A tbId in the response replaces the intent one and sets urlReady
							// even if the intent had none.
							proUrl = "http://shop-redirect.example/go?id=" + mlsTbId;
							urlReady = true;
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				}else if(name.equals("queryImage")){
					// The value is appended to the host name, so it is used as a path on that
					// host.
					m_sQueryImagePath = VelbeliaConfig.getHttpHostName()+reader.nextString();
				} else {	//skip those values, we do not use them
					// JsonReader must consume every value before the next name, so unknown keys
					// are skipped.
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void setImageBuyEnable(){
		// Each call replaces the previous listener, so calling it from both onCreate and the
		// handler is harmless.
		iv_mls.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MLSProductActivity.this,WebViewActivity.class);
				intent.putExtra("url", proUrl);
                startActivity(intent);
			}		
		});
	}
	
	private void setButtonBuyEnable(){
		b_button.setVisibility(View.VISIBLE);
		// Text is yuan, the price string, then buy; a price "99" gives "99" between those strings.
		b_button.setText(getString(R.string.yuan)+mlsPrice+getString(R.string.buy));
		b_button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MLSProductActivity.this,WebViewActivity.class);
				intent.putExtra("url", proUrl);
                startActivity(intent);
			}			
		});
	}
	
	/**
	 * position indexes similarProductList. The product goes under "product".
	 */
	private void startProductDetailActivity(int position){
		Intent intent = new Intent(this,ProductDetailActivity.class);
        Bundle extras = new Bundle();
        // Product is passed as a Parcelable and read back under "product".
        extras.putParcelable("product", similarProductList.get(position));
        intent.putExtras(extras);
        startActivity(intent);
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so it is shared by every instance for the life of the process;
		 * each URI fades in only the first time it is shown anywhere.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			super.onLoadingStarted(imageUri, view);	
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			super.onLoadingFailed(imageUri, view, failReason);
			System.out.println("image loader failed!");
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			super.onLoadingCancelled(imageUri, view);
			
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// contains walks the linked list, so cost grows with the number of images shown so
				// far.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fades the bitmap in over 500 ms.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);	// have shown this pic for the first time
				}
			}

		}
	}
	
	//gridadapter for similar products
	public class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Six placeholders appear only while the list is null; an empty parsed list gives zero
			// cells.
			return (similarProductList != null) ? similarProductList.size() : 6; //没有数据的时候显示6个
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
			// Recycled cells reuse the holder stored in their tag, avoiding repeated findViewById
			// calls.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.item_grid_image, parent,false);
				holder = new ViewHolder();
				holder.text = (TextView) view.findViewById(R.id.text);
				holder.image = (ImageView) view.findViewById(R.id.image);
				holder.price=(TextView) view.findViewById(R.id.price);
				holder.price.setVisibility(View.VISIBLE);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			try{
				holder.text.setText(similarProductList.get(position).getTitle());  
				holder.price.setVisibility(View.VISIBLE);
				holder.price.setText(getResources().getString(R.string.yuan)+similarProductList.get(position).getPrice());
				
				// With a main image, MyImageLoadingListener also receives its thumbnail URL and
				// the loader; otherwise the fade-in listener is used.
				if (similarProductList.get(position).getMainImage() != null){
					ImageLoadingListener l = new MyImageLoadingListener(position, 
							similarProductList.get(position).getMainImage().getThumbUrl(),
							holder.image,m_imageLoader,options);
			        m_imageLoader.displayImage(similarProductList.get(position).getImgUrl(), holder.image, options, l);
				}
				else
					//AnimateFirstDisplayListener()该方法可以实现图片的简单动画显示
			        m_imageLoader.displayImage(similarProductList.get(position).getImgUrl(), holder.image, options, new AnimateFirstDisplayListener());
			}catch(IndexOutOfBoundsException e){
				// Only an empty list with the flag still at 1 opens ReportError and sends the
				// exception to the analytics error report; the flag then drops to 0.
				if (similarProductList.size() == 0 && shouldFinishGrid == 1){
					System.out.println("similarProductList size = 0");
					Intent intent = new Intent(MLSProductActivity.this,ReportError.class);
					startActivity(intent);
					shouldFinishGrid = 0;
					
					MobclickAgent.reportError(m_activity, e);
				}
			}catch(NullPointerException e){
				// Reached while similarProductList is null: the cell shows loading text and the
				// stub, and the price is hidden until a later bind sets it visible again.
				holder.text.setText(R.string.productloading); 
				holder.image.setImageResource(R.drawable.ic_stub);
				holder.price.setVisibility(View.INVISIBLE);
			}
			return view;
		}

		private class ViewHolder {  
	        public TextView text;  
	        public TextView price;
	        public ImageView image;  
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Home acts as back; the method returns false in every case, including this one.
	    case android.R.id.home:
	        onBackPressed();
	    }
	    return false;
	}
	
	public final class detailRequestListener extends VelbeliaRequestListener {
        
		// 构造函数
		public detailRequestListener(Activity activity) {
            super(activity);
        }
        
        /**请求成功时解析返回的数据并通知界面更新*/
        @Override
        public void onRequestSuccess(final String result) {
        	setProgressBarIndeterminateVisibility(false);
        	// Stored before decoding because decodeMlsJsonContent reads the field rather than
        	// taking an argument.
        	mlsJsonContent=result;
        	System.out.println(result);
        	decodeMlsJsonContent();
        	Message m = new Message();
            m.what = 0;
            // Views are updated in the handler, after decoding has filled every field it reads.
            handler.sendMessage(m);
        }
    }
	
	public final class loadmoreRequestListener extends VelbeliaRequestListener {
		
			// 构造函数
			public loadmoreRequestListener(Activity activity) {
            super(activity);
        }
        
        /**请求成功时解析返回的数据并刷新相似商品列表*/
        @Override
        public void onRequestSuccess(final String result) {
        	setProgressBarIndeterminateVisibility(false);
        	mlsJsonContent=result;
        	System.out.println(result);
        	decodeMlsJsonContent();
        	// The grid is refreshed directly; no message is sent, so the label, image and buy
        	// targets keep their earlier state.
        	mlsAdapter.notifyDataSetChanged();
        	
        	mPullRefreshScrollView.onRefreshComplete();
        	// Pulling is disabled after the first successful load, so this larger request runs
        	// once per screen.
        	mPullRefreshScrollView.setPullToRefreshEnabled(false);
        }
    }
    
}
