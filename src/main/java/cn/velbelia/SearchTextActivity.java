/*
 * Shows product search results in a paged grid for a keyword passed in the activity's data, with a
 * search box in the action bar for new queries. getSearchUrl turns the keyword into a JSON search
 * URL, and resetPageUrl points the single ProductGridAdapter at it. Later searches, from the
 * keyboard action or the button, reset that same adapter, and scrolling to the end asks it for the
 * next page. Tapping a product opens ProductDetailActivity with the product and its type.
 */
package cn.velbelia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.velbelia.lib.ProductGridAdapter;
import cn.velbelia.lib.ProductGridView;
import cn.velbelia.lib.VelbeliaBaseFragmentActivity;
import cn.velbelia.object.Product;
import cn.velbelia.util.VelbeliaConfig;

import com.actionbarsherlock.app.ActionBar;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchTextActivity extends VelbeliaBaseFragmentActivity {
	public static Uri m_uriPhoto = null;
	public static Uri cut_uriPhoto = null;

	private ProductGridView mGridView;
	private EditText m_SearchView;

	ProgressDialog m_dlgLoading = null;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.product_detail_grid);

		Bundle bData = this.getAllData();
		String keyword = bData.getString("keyword");
		final String url = this.getSearchUrl(keyword);

		mGridView = (ProductGridView) findViewById(R.id.header_grid_view);
		LayoutInflater inflater = LayoutInflater.from(this);
		mGridView.setLoadingFooterView(inflater.inflate(R.layout.loading_footer,
				null));

		// The adapter is final because the click, load-more and search listeners below all capture
		// it, so every query runs through this one instance.
		final ProductGridAdapter adapter = new ProductGridAdapter(this,
				getSpiceManager());
		mGridView.setAdapter(adapter);
		adapter.setLoadedHandler(handler);
		adapter.resetPageUrl(url);
		
		mGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Grid positions include header views, so they are shifted before indexing
						// the adapter: with one header, position 3 is adapter item 2.
						int adjustPos = position
								- mGridView.getHeaderViewsCount();
						Product p = (Product) adapter.getItem(adjustPos);
						if (p != null) {
							startProductDetailActivity(p);
						}
					}

				});

		// 加载分页
		mGridView.setOnLoadMoreListener(new ProductGridView.OnLoadMoreListener() {

			@Override
			public void onLoadMoreItems() {
				adapter.loadNextPage();
			}

		});

		View customNav = inflater
				.inflate(R.layout.searchbox, null);
		ActionBar actionbar = this.getSupportActionBar();
		actionbar.setCustomView(customNav);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);

		m_SearchView = (EditText) customNav.findViewById(R.id.editInActionBar);
		m_SearchView.setHint(R.string.search_hint_with_image);
		m_SearchView.setText(keyword);
		m_SearchView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Only the keyboard's search action runs a query and returns true; any
						// other action returns false so the editor handles it as usual.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							adapter.resetPageUrl(getSearchUrl(m_SearchView.getText().toString()));
							hideSoftKeyboard();
							handled = true;
						}
						return handled;
					}
				});

		ImageButton btnSearch = (ImageButton) customNav
				.findViewById(R.id.btnTxtSearchInActionBar);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideSoftKeyboard();
				// The button does the same as the keyboard's search action, but it hides the
				// keyboard before resetting the adapter rather than after.
				adapter.resetPageUrl(getSearchUrl(m_SearchView.getText().toString()));
			}
		});
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_SearchView.getWindowToken(), 0);
		m_SearchView.clearFocus();
	}

	private void startProductDetailActivity(Product pSelected) {
		int nType = 0;
		// A product with a non-null getMlsId is sent as TYPE_MLS and any other as TYPE_COMM,
		// passed in the "type" extra beside the parcelled product.
		if (pSelected.getMlsId() != null) {
			nType = VelbeliaConfig.TYPE_MLS;
		} else {
			nType = VelbeliaConfig.TYPE_COMM;
		}
		
		Intent intent = new Intent(this, ProductDetailActivity.class);

		intent.putExtra("type", nType);
		Bundle bData = new Bundle();
		bData.putParcelable("product", pSelected);
		
		intent.putExtras(bData);

		MarkParent();
		startActivity(intent);
	}
	

	/**
	 * URL-encodes the keyword as UTF-8 and appends it to the host's /s path, so "red dress" gives
	 * host + "/s?keyword=red+dress&type=json&mobile=android". Each call also logs a "search_text"
	 * analytics event with the URL, including the first load in onCreate. Returns null if the
	 * encoding is unsupported.
	 */
	protected String getSearchUrl(String keyword) {
		String searchUrl = null;
		try {
			searchUrl = VelbeliaConfig.getHttpHostName() 
					+"/s" 
					+ "?keyword=" + URLEncoder.encode(keyword, "utf-8") 
					+ "&type=json"
					+ "&mobile=android";
			MobclickAgent.onEvent(this, "search_text", searchUrl);				
		} catch (UnsupportedEncodingException e) {
			searchUrl = null;
		}
		
		return searchUrl;
	}

}
