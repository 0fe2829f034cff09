/*
 * Shows a paged product grid for one source type, with an optional header view. onCreateView
 * builds the grid, adapter, footer and listeners, then points the adapter at the URL from
 * getPageUrl. Item taps open ProductDetailActivity with this fragment's type, and scrolling to the
 * end loads the next page.
 */
package cn.velbelia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.velbelia.lib.ProductGridAdapter;
import cn.velbelia.lib.ProductGridView;
import cn.velbelia.lib.VelbeliaBaseFragmentActivity;
import cn.velbelia.object.Product;
import cn.velbelia.util.VelbeliaConfig;

import com.actionbarsherlock.app.SherlockFragment;

public class ProductListFragment extends SherlockFragment {
	protected static final String TAG = ProductListFragment.class.getName();
	VelbeliaBaseFragmentActivity mCtx;
	private ProductGridAdapter mAdapter;
	private int mType;

	private View mHeader;

	/**
	 * ctx must be a VelbeliaBaseFragmentActivity, or the cast throws ClassCastException.
	 */
	public ProductListFragment(Context ctx, int type) {
		// The context is kept as the activity, whose SpiceManager feeds the adapter and whose
		// MarkParent runs before each detail launch.
		this.mCtx = (VelbeliaBaseFragmentActivity) ctx;
		this.mType = type;
	}

	public ProductListFragment(Context ctx, int type, View header) {
		this.mCtx = (VelbeliaBaseFragmentActivity) ctx;
		this.mType = type;
		this.mHeader = header;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.product_detail_grid, container,
				false);
		final ProductGridView gridView = (ProductGridView) v
				.findViewById(R.id.header_grid_view);

		mAdapter = new ProductGridAdapter(mCtx, mCtx.getSpiceManager());
		if (mHeader != null)
			gridView.addHeaderView(mHeader);

		gridView.setLoadingFooterView(inflater.inflate(R.layout.loading_footer,
				container, false));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts the header count; with no header the position is used as is. A null
				// item is only logged.
				int adjustPos = position - gridView.getHeaderViewsCount();
				Product p = (Product) mAdapter.getItem(adjustPos);
				if (p != null)
					startDetailActivity(mType, p);
				else
					Log.d(TAG, "ttdebug list type: " + mType
							+ ", may be error " + position);
			}
		});
		gridView.setAdapter(mAdapter);

		mAdapter.resetPageUrl(getPageUrl());
		gridView.setOnLoadMoreListener(new ProductGridView.OnLoadMoreListener() {

			@Override
			public void onLoadMoreItems() {
				mAdapter.loadNextPage();
			}
		});
		return v;
	}

	/**
	 * Maps the type to a path. Example: TYPE_MLS gives the host plus
	 * "/mls?type=json&thumb=1&mobile=android".
	 */
	private String getPageUrl() {
		String jsonurl = null;
		switch (mType) {
		case VelbeliaConfig.TYPE_MGJ:
			jsonurl = "/mgj";
			break;
		case VelbeliaConfig.TYPE_MLS:
			jsonurl = "/mls";
			break;
		case VelbeliaConfig.TYPE_LOOK:
			jsonurl = "/look";
			break;
		case VelbeliaConfig.TYPE_NPJ:
			jsonurl = "/npj";
			break;
		default:
			break;
		}
		return VelbeliaConfig.getHttpHostName() + jsonurl
				+ "?type=json&thumb=1&mobile=android";
	}

	/**
	 * Passes "type" and "product", the keys ProductDetailActivity reads back.
	 */
	void startDetailActivity(int type, Product p) {
		Intent intent = new Intent(mCtx, ProductDetailActivity.class);
		intent.putExtra("type", type);
		Bundle extras = new Bundle();
		extras.putParcelable("product", p);
		intent.putExtras(extras);
		mCtx.MarkParent();
		startActivity(intent);
	}

}
