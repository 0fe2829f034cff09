/*
 * Shows the results of a picture search as a grid and lets the user search again or load more
 * pages. onCreate reads the picture id, path, feature, keyword, result JSON and search URL from
 * the Intent, then builds productList before the grid adapter is attached. A new search goes from
 * ReSearchAttrs to SearchPictureInResult, which sends a request through the spice manager.
 * featureRequestListener then rebuilds the list and posts message 0 to handler, which refreshes
 * the grid. Pull-to-refresh runs GetDataTask, which fetches the page numbered by count and appends
 * it. Grid position 0 always holds the picture itself, so grid position p shows productList[p-1].
 */
package cn.velbelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.velbelia.ctrl.PhotoOpenDialogClickListener;
import cn.velbelia.lib.ImageController;
import cn.velbelia.lib.MyImageLoadingListener;
import cn.velbelia.lib.PullToRefreshBase;
import cn.velbelia.lib.PullToRefreshGridView;
import cn.velbelia.lib.VelbeliaBaseActivity;
import cn.velbelia.lib.VelbeliaRequestListener;
import cn.velbelia.object.Product;
import cn.velbelia.util.HttpUtil;
import cn.velbelia.util.MiscUtil;
import cn.velbelia.util.VelbeliaConfig;
import cn.velbelia.util.JsonUtil;
import cn.velbelia.util.JsonUtilForDupItem;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.stream.JsonReader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.octo.android.robospice.request.simple.SimpleTextRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowResultActivity extends VelbeliaBaseActivity implements
		PhotoOpenDialogClickListener {

	public static int THEME = R.style.Theme_Sherlock_Light;

	/**
	 * Request codes passed to startActivityForResult by takePhoto and pickPhoto.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 101;
	public static final int PHOTORESULT = 3;// 结果
	public static Uri cut_uriPhoto = null;

	public String jsonId = null;
	/**
	 * URL of the current result set; it comes from the Intent and is rebuilt by
	 * SearchPictureInResult, and GetDataTask appends a page parameter to it.
	 */
	private String jsonurl;
	private String jsonurlnew = null;
	/**
	 * Static, so every instance of this activity shares it; buildProductList sets it back to 2.
	 */
	public static int count = 2;// 当前是第几页
	/**
	 * Raw JSON of the latest response; each search and each page fetch overwrites it, and it is
	 * forwarded whole to SameProductsActivity.
	 */
	private String jsonContent;
	/**
	 * When dupProductList is non-empty, its first item sits at index 0, ahead of the regular
	 * results.
	 */
	private List<Product> productList = null;
	private List<Product> dupProductList = null;

	private GridView mGridView;
	private ImageAdapter mAdapter;
	private PullToRefreshGridView mPullRefreshGridView;

	/**
	 * When 1, SearchPictureInResult uploads picPath again and takes a new decodedId before
	 * searching; any other value reuses the current decodedId.
	 */
	private int FLAG_IF_CUT = 0;

	LinearLayout layout = null;
	EditText headeredittext = null;
	String keyword = null;
	/**
	 * One of "color", "texture" or "auto", matching the three radio buttons.
	 */
	String m_sFeature;
	String picPath = null;
	DisplayImageOptions options;
	Bitmap photo = null;
	private ImageLoader m_imageLoader = ImageLoader.getInstance();
	private EditText m_SearchView;
	private RadioGroup radioGroupfeature = null;

	/**
	 * Server-side id of the picture; it goes into the search URL and into the masked-image URL
	 * shown in grid cell 0.
	 */
	private String decodedId = null;
	ProgressDialog m_dlgLoading = null;

	// refreshes the grid once a new result list has been built
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what == 0 is handled. The Handler is created while the activity is constructed
			// on the main thread, so notifyDataSetChanged runs on the UI thread.
			switch (msg.what) {
			case 0:
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		VelbeliaApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_result_layout);

		Intent intent = getIntent();
		decodedId = intent.getStringExtra("decodedId");
		picPath = intent.getStringExtra("picpath");
		m_sFeature = intent.getStringExtra("feature");

		System.out.println("IN PICTURE RESULT DECODEDID=" + decodedId + "\n");

		System.out.println(picPath);
		keyword = intent.getStringExtra("keyword");
		jsonContent = intent.getStringExtra("json");
		jsonurl = intent.getStringExtra("jsonurl");
		// Records the search URL under the search_cloth analytics event; SearchPictureInResult
		// records each new search the same way.
		MobclickAgent.onEvent(this, "search_cloth", jsonurl);
		buildProductList(); // 根据返回的json内容，构建list
		// Stub image while loading, error image for an empty URL, empty image on failure; RGB_565
		// uses 2 bytes per pixel instead of 4, so a 200x200 thumbnail takes 80,000 bytes.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_error)
				.showImageOnFail(R.drawable.ic_empty).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		
		radioGroupfeature = (RadioGroup) findViewById(R.id.radioGroupPreferFeature);

		RadioButton radioColorPrefer = (RadioButton) findViewById(R.id.radioColorPrefer);
		RadioButton radioTexturePrefer = (RadioButton) findViewById(R.id.radioTexturePrefer);
		RadioButton radioAutoPrefer = (RadioButton) findViewById(R.id.radioAutoPrefer);

		// The radio buttons get a different background drawable for the female and male settings.
		if (VelbeliaConfig.getGender() == VelbeliaConfig.Female) {
			radioColorPrefer
					.setBackgroundResource(R.drawable.bg_selector_check_button);
			radioTexturePrefer
					.setBackgroundResource(R.drawable.bg_selector_check_button);
			radioAutoPrefer
					.setBackgroundResource(R.drawable.bg_selector_check_button);
		} else {
			radioColorPrefer
					.setBackgroundResource(R.drawable.male_bg_selector_check_button);
			radioTexturePrefer
					.setBackgroundResource(R.drawable.male_bg_selector_check_button);
			radioAutoPrefer
					.setBackgroundResource(R.drawable.male_bg_selector_check_button);
		}

		// The check happens before the listener below is attached, so it starts no search. A null
		// or unknown feature leaves no button checked, which ReSearchAttrs treats as auto.
		if ("color".equals(m_sFeature)) {
			radioGroupfeature.check(R.id.radioColorPrefer);
		} else if ("texture".equals(m_sFeature)) {
			radioGroupfeature.check(R.id.radioTexturePrefer);
		} else if ("auto".equals(m_sFeature)) {
			radioGroupfeature.check(R.id.radioAutoPrefer);
		}

		// Changing the feature re-runs the search at once with the text currently in the search
		// box.
		radioGroupfeature
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						ReSearchAttrs();
					}
				});

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.picture_pull_refresh_gridview);
		mGridView = mPullRefreshGridView.getRefreshableView();

		mAdapter = new ImageAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) { // 跳转到商品详情页面

						// startPhotoZoom forwards picPath together with the current id, feature
						// and keyword to CropPictureActivity.
						if (position == 0) {// 剪切
							startPhotoZoom(Uri.fromFile(new File(picPath)));

						} else if (position == 1
								&& dupProductList.size() != 0) {
							// Cell 1 is the same-style summary only when dupProductList is
							// non-empty.
							Intent i = new Intent(ShowResultActivity.this,
									SameProductsActivity.class);
							i.putExtra("jsonContent", jsonContent);
							startActivity(i);
						} else {
							System.out.println(position);
							// With a same-style item present, tapping cell 2 opens productList[1],
							// the first regular result. Without one, cell 1 opens productList[0].
							startProductDetailActivity(position - 1);
						}


					}
				});
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Do work to refresh the list here.
						new GetDataTask().execute();
					}
				});

		// ---------------actionbar changes--------------------------
		View customNav = LayoutInflater.from(this).inflate(
				R.layout.searchbox, null);
		getSupportActionBar().setCustomView(customNav);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		m_SearchView = (EditText) customNav.findViewById(R.id.editInActionBar);
		m_SearchView.setHint(R.string.search_hint_with_image);
		// The box starts out holding the keyword that produced these results.
		m_SearchView.setText(keyword);
		ImageButton btnSearch = (ImageButton) customNav
				.findViewById(R.id.btnTxtSearchInActionBar);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ReSearchAttrs();

			} // end of onClick
		});
		// actionbar search to get new picture
		m_SearchView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean bComplete = false;
						// Only the search action starts a search and is consumed. Any other action
						// returns false, so the default handling still runs.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// Search data from new keyword
							ReSearchAttrs();
							bComplete = true;
						}
						return bComplete;

					}
				});

	}

	@Override
	protected void onPostResume() {
		// Removes focus from the search box each time the activity resumes.
		if (m_SearchView != null) {
			m_SearchView.clearFocus();
		}
		super.onPostResume();
	}

	public void startPhotoZoom(Uri uri) {
		// Passes the picture path and the current decodedId, feature and keyword to the crop
		// screen.
		Intent intent = new Intent(ShowResultActivity.this,
				CropPictureActivity.class);
		intent.putExtra("decodedId", decodedId);
		intent.putExtra("picPath", picPath);
		intent.putExtra("feature", m_sFeature);
		intent.putExtra("keyword", keyword);
		startActivity(intent);

	}

	public void newIntent4Result(Context context, String _keyword, int _picture) {

		System.out.println("here");
		Intent i = new Intent(context, MidActivity.class);
		i.putExtra("keyword", _keyword);
		i.putExtra("color", _picture);

	}

	// handleReSearchAttrs
	void ReSearchAttrs() {
		// The keyword and feature are read fresh from the widgets on every call, so the new search
		// always uses what is on screen.
		MiscUtil.hideKeyboard(this);
		keyword = m_SearchView.getText().toString();// 重新获取关键词
		// A checked id of -1 (nothing selected), or any id not listed, falls back to "auto".
		int nCheckID = radioGroupfeature.getCheckedRadioButtonId();
		switch (nCheckID) {
		case R.id.radioColorPrefer: // 选中颜色偏好
			m_sFeature = "color";
			break;
		case R.id.radioTexturePrefer: // 选中花纹偏好
			m_sFeature = "texture";
			break;
		case R.id.radioAutoPrefer:
			m_sFeature = "auto";
			break;
		default:
			m_sFeature = "auto";
		}


			SearchPictureInResult();

	} // end of handleReSearchAttrs

	public void SearchPictureInResult() {

		// The picture is uploaded again with these options, and the id parsed from the response
		// replaces decodedId. decodeJId returns null when it finds no id.
		if (FLAG_IF_CUT == 1) {

			Map<String, String> attrs = new HashMap<String, String>();
			attrs.put("skipCut", "0");
			attrs.put("colorBalance", "1");
			attrs.put("returnMaskedImage", "1");
			String sRespContent = HttpUtil.prepareImage(picPath, attrs);
			decodedId = decodeJId(sRespContent);
		}

		// For id abc, feature color and keyword "red dress", this builds host +
		// "/s?id=abc&feature=color&keyword=red+dress&detail=1&type=json&mobile=android". UTF-8 is
		// a charset every Java platform must support.
		try {
			jsonurl = VelbeliaConfig.getHttpHostName() + "/s?id=" + decodedId
					+ "&feature=" + m_sFeature + "&keyword="
					+ URLEncoder.encode(keyword, "UTF-8") + "&detail=1&type=json";
			jsonurl += "&mobile=android";

			MobclickAgent.onEvent(this, "search_cloth", jsonurl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The response text goes to featureRequestListener.onRequestSuccess.
		SimpleTextRequest req = new SimpleTextRequest(jsonurl);

		this.getSpiceManager().execute(req, new featureRequestListener(this));
		// The dialog stays open until featureRequestListener.onRequestSuccess closes it.
		showLoadingDlg();

	}// end of SearchPictureInResult

	// decodeJId
	private String decodeJId(String Jid) {
		JsonReader reader = null;
		String rId = null;
		try {
			// Only the first member of the top-level object is read. If it is named id, its value
			// is kept; otherwise the unread value makes endObject throw, the exception is caught
			// and null is returned. Extra members after id also make endObject throw, but rId is
			// already set by then.
			reader = new JsonReader(new StringReader(Jid));
			reader.beginObject();

			if (reader.nextName().equals("id")) {
				rId = reader.nextString();
				System.out.println(rId);
			}
			reader.endObject();
			reader.close();

		} catch (Exception e) {

			e.printStackTrace();

		}
		return rId;
	}

	/**
	 * Same-style summary from the dupInfo object, shown in grid cell 1. A response without dupInfo
	 * leaves the previous values in place.
	 */
	private String dupCount;
	private String dupMax;
	private String dupMin;
	private String dupTitle;

	/**
	 * Walks the top-level object of jsonContent, skipping every member except dupInfo, and inside
	 * dupInfo keeps count, max, min and title. nextString also accepts JSON numbers and returns
	 * their text. Other exceptions propagate to buildProductList, which catches them.
	 */
	private void readDupInfo() {
		JsonReader reader = new JsonReader(new StringReader(jsonContent));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("dupInfo")) {
					reader.beginObject();
					while (reader.hasNext()) {
						String name1 = reader.nextName();
						if (name1.equals("count")) {
							dupCount = reader.nextString();
						} else if (name1.equals("max")) {
							dupMax = reader.nextString();
						} else if (name1.equals("min")) {
							dupMin = reader.nextString();
						} else if (name1.equals("title")) {
							dupTitle = reader.nextString();
						} else {
							reader.skipValue();
						}

					}
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void buildProductList() { // 构造productList

		try {
			// This builds a fresh list from jsonContent and replaces the previous one; it is also
			// called after each new search, whose paging starts at page 2 again.
			productList = new JsonUtil(jsonContent).readJsonContent();
			count = 2;
			// Runs after productList is replaced, so a failure here still leaves the new list in
			// place.
			readDupInfo();
			System.out.println("dupCount" + dupCount);
			System.out.println("dupMax" + dupMax);
			System.out.println("dupMin" + dupMin);
			dupProductList = new JsonUtilForDupItem(jsonContent)
					.readJsonContent();
			System.out.println("dupProductList\u951f\u4fa5\u9769\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7" + dupProductList.size());
			// With 20 regular products and a non-empty duplicate list, productList holds 21
			// entries and getCount returns 22.
			if (dupProductList.size() != 0) {

				Product t_pro = dupProductList.get(0);// get the first product
				productList.add(0, t_pro);
				System.out.println("productList\u951f\u4fa5\u9769\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7" + productList.size());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends the page GetDataTask just fetched to the end of productList. The same-style item at
	 * index 0, dupProductList and the dup summary stay as they are.
	 */
	private void addProductList() {

		try {
			List<Product> tmpproductList = new JsonUtil(jsonContent)
					.readJsonContent();
			for (int i = 0; i < tmpproductList.size(); i++) {
				productList.add(tmpproductList.get(i));
			}
			System.out.println("productList\u951f\u4fa5\u9769\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7" + productList.size());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * position is an index into productList, already shifted down by one from the grid position;
	 * the product travels to the detail screen as a Parcelable.
	 */
	private void startProductDetailActivity(int position) {

		Intent intent = new Intent(ShowResultActivity.this,
				ProductDetailActivity.class);
		Bundle extras = new Bundle();
		extras.putParcelable("product", productList.get(position));
		intent.putExtras(extras);

		Log.d("imgurl", productList.get(position).getImgUrl());
		Log.d("seller", productList.get(position).getSeller());
		Log.d("location", productList.get(position).getLocation());
		Log.d("url", productList.get(position).getUrl());
		Log.d("title", productList.get(position).getTitle());

		Log.d("price", String.valueOf(productList.get(position).getPrice()));
		Log.d("shopRank",
				String.valueOf(productList.get(position).getShopRank()));
		Log.d("groupid", productList.get(position).getGroupId());
		Log.d("salasdata",
				String.valueOf(productList.get(position).getSalesData()));

		startActivity(intent);

	}

	/**
	 * Returns to SearchPictureActivity with the current picture as a Uri; /sdcard/a.jpg becomes
	 * file:/sdcard/a.jpg.
	 */
	private void back2SearchAct() {

		Intent intent = new Intent(ShowResultActivity.this,
				SearchPictureActivity.class);
		m_uriPhoto = Uri.parse("file:" + picPath);
		intent.putExtra("image_uri", m_uriPhoto);
		startActivity(intent);

	}// 跳转回Searchpicture页面
	
	// ImageAdapter used by the mGridView
	public class ImageAdapter extends BaseAdapter {

		/**
		 * For 21 list entries, the grid has 22 cells.
		 */
		@Override
		public int getCount() {

			return productList.size() + 1;// 多了一个剪切框
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not a Product.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position + 1;
		}

		@Override
		public int getItemViewType(int position) { // 定义了3种类型
			// Position 0 and the same-style cell at position 1 each have their own view type, so a
			// recycled convertView always comes from a cell of the same kind.
			return position == 0 ? 0 : (position == 1 && dupProductList.size() != 0 ? 1 : 2);
		}

		@Override
		public int getViewTypeCount() {
			// Must match the three values getItemViewType returns: 0, 1 and 2.
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new holder is made on every call; when a view is recycled, the one stored in its
			// tag replaces it.
			ViewHolder holder = new ViewHolder();
			if (position == 0) { // 原图
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.item_original_photo, parent, false);

					holder.text = (TextView) convertView
							.findViewById(R.id.ori_textView);
					holder.image = (ImageView) convertView
							.findViewById(R.id.ori_imageView);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// For id abc, this loads host + "/mask_img/abc.jpg", using the loader's default
				// options rather than options.
				String cropImgUrl = VelbeliaConfig.getHttpHostName() + "/mask_img/"
						+ decodedId + ".jpg";

				m_imageLoader.displayImage(cropImgUrl, holder.image);

			} else if (position == 1 && dupProductList.size() != 0) { // 同款
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.item_similar_gridview, parent, false);
					holder.text = (TextView) convertView
							.findViewById(R.id.showresult_similar_text);
					holder.price = (TextView) convertView
							.findViewById(R.id.showresult_similar_price);
					holder.image = (ImageView) convertView
							.findViewById(R.id.showresult_similar_image);
					holder.count = (TextView) convertView
							.findViewById(R.id.showresult_similar_count);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Shows the duplicate count between two fixed strings, and the price range dupMin
				// to dupMax with the currency string before each number.
				holder.count.setText(getResources().getString(R.string.tongkuan)
						+ dupCount
						+ getResources().getString(R.string.jian));
				holder.price.setText(getResources().getString(R.string.yuan)
						+ dupMin + "-"
						+ getResources().getString(R.string.yuan) + dupMax);
				// The cell-1 title comes from productList[0], the same-style item placed there by
				// buildProductList.
				holder.text.setText(productList.get(position - 1).getTitle());
				// The listener receives the main image's thumbnail URL along with the loader and
				// options. The image displayed directly is the one from getImgUrl.
				ImageLoadingListener myImageLoadingListener = new MyImageLoadingListener(
						position,
						productList.get(position - 1).getMainImage().getThumbUrl(),
						holder.image, m_imageLoader, options);
				m_imageLoader.displayImage(productList.get(position - 1)
						.getImgUrl(), holder.image, options,
						myImageLoadingListener);

			} else {// 剩余的item
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.item_grid_image, parent, false);
					holder.text = (TextView) convertView.findViewById(R.id.text);
					holder.price = (TextView) convertView
							.findViewById(R.id.price);
					holder.image = (ImageView) convertView
							.findViewById(R.id.image);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Regular cells show the currency string followed by the product's price.
				holder.price.setText(getResources().getString(R.string.yuan)
						+ productList.get(position - 1).getPrice());
				holder.text.setText(productList.get(position - 1).getTitle());
				
				Log.d("velbelia", productList.get(position - 1).getTitle());
				ImageLoadingListener myImageLoadingListener = new MyImageLoadingListener(
						position,
						productList.get(position - 1).getMainImage().getThumbUrl(),
						holder.image, m_imageLoader, options);
				m_imageLoader.displayImage(productList.get(position - 1)
						.getImgUrl(), holder.image, options,
						myImageLoadingListener);

			}

			return convertView;
		}

		private class ViewHolder {
			public TextView text;
			public TextView price;
			public TextView count;
			public ImageView image;
		}
	}

	public final class featureRequestListener extends VelbeliaRequestListener {

		public featureRequestListener(Activity activity) {
			super(activity);
		}

		/**
		 * Closes the dialog opened by SearchPictureInResult and replaces the whole list;
		 * buildProductList also resets count to 2. The grid refresh is then posted through
		 * handler.
		 */
		@Override
		public void onRequestSuccess(String result) {
			closeLoadingDlg();
			jsonContent = result;
			buildProductList();

			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);

		}

	}

	public void shareActivity() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT,
				"\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
		share.putExtra(Intent.EXTRA_TEXT, "I would like to share this with you...");
		// The file is a fixed path under external storage. The second setType below replaces
		// text/plain, so the chooser is offered image/jpeg.
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment
				.getExternalStorageDirectory() + "/velbelia/temp/temp.jpg")));
		share.setType("image/jpeg");
		startActivity(Intent.createChooser(share, getTitle()));
	}
	public void shareMsg(String activityTitle, String msgTitle, String msgText,
			String imgPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (imgPath == null || imgPath.equals("")) {
			intent.setType("text/plain"); // 纯文本
		} else {
			File f = new File(imgPath);
			if (f != null && f.exists() && f.isFile()) {
				intent.setType("image/*");
				Uri u = Uri.fromFile(f);
				
				intent.putExtra(Intent.EXTRA_STREAM, u);
				
			}
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
		intent.putExtra(Intent.EXTRA_TEXT, msgText);
		// NEW_TASK is set on the Intent that the chooser wraps.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, activityTitle));
	}

	private class GetDataTask extends AsyncTask<Void, Void, List<Product>> {
		@Override
		protected List<Product> doInBackground(Void... params) {
			// count starts at 2 because each search already carried the first page; buildProductList
			// sets it back to 2 for every new search. Each pull uses the current value and then
			// increments it (p=2, then 3, and so on).
			jsonurlnew = jsonurl + "&p=" + count;
			count++;
			// Runs on a background thread. The response replaces jsonContent and null is returned,
			// so onPostExecute reads jsonContent rather than its argument.
			jsonContent = HttpUtil.getJsonByUrl(jsonurlnew);
			System.out.println("in GetDataTask:\njsonurl is" + jsonurlnew);
			return null;
		}

		@Override
		protected void onPostExecute(List<Product> result) {
			// Runs on the UI thread: it appends the page, refreshes the grid and ends the
			// pull-to-refresh state.
			addProductList();
			System.out.println("After addProductList product number:"
					+ productList.size());

			mAdapter.notifyDataSetChanged();
			mPullRefreshGridView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is later matched by its title "photo", not by an id.
		menu.add("photo").setIcon(R.drawable.btn_photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().toString().equals("photo")) {
			choosePhotoActivity();
		} else if (item.getTitle().toString().equals("share")) {
			
			shareMsg("ShowResultActivity", "shareTEST", "this is a test",cut_uriPhoto.getPath());

		}

		// The home button goes back to the search screen and consumes the event.
		if (item.getItemId() == android.R.id.home) {

			back2SearchAct();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void pickPhoto() {

		// The result comes back under SELECT_IMAGE_ACTIVITY_REQUEST_CODE.
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setData(Uri.parse("file://"
				+ ImageController.getOutputMediaFileUri().getPath()));
		i.setType("image/*");
		startActivityForResult(i, SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera writes the full-size image to m_uriPhoto; the result comes back under
		// CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
		m_uriPhoto = ImageController.getOutputMediaFileUri();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uriPhoto);
		Log.d("velbelia", "photo" + m_uriPhoto.toString());
		startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super still receives the key, so the default back handling runs after the search screen
		// has been started.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back2SearchAct();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		// clear memory cache for grid image cache
        m_imageLoader.clearMemoryCache();
        Log.d("System","clearMemoryCache");
		// Only the memory cache is cleared; the disc cache configured in options keeps its images.
		super.onStop();
	}

} // end of showresultactivity
