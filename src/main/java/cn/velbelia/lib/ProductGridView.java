package cn.velbelia.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.etsy.android.grid.StaggeredGridView;

/**
 * Staggered grid that asks its OnLoadMoreListener for more items at the end of the scroll and
 * shows a footer while loading.
 */
public class ProductGridView extends StaggeredGridView 
implements AbsListView.OnScrollListener {

	protected static final String TAG = ProductGridView.class.getName();
	private DataSetObserver mObserver;
	private boolean mHasRequestedMore;
	private int mProductCount; /* products at the last data change */
	private OnLoadMoreListener mLoadMoreListener;
	private View mLoadingFooter; /* indicate the new data is loading */

	public ProductGridView(Context context) {
		super(context);
	}

	public ProductGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProductGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Set the listener that is asked for more items when the end of the grid is reached.
	 *
	 * @param listener
	 *            The load-more listener.
	 */
	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mLoadMoreListener = listener;

		// Built once here, and registered in onScrollStateChanged once an adapter exists.
		if (mObserver == null) {
			mObserver = new DataSetObserver() {

				@Override
				public void onChanged() {
					super.onChanged();

					Log.d(TAG, "onChanged: " + getAdapter().getCount());
					// Products, without the header and footer rows. A change that adds products
					// clears the request flag, so scrolling can trigger another load; one that adds
					// none (an empty page) ends the paging. The footer shows only while empty.
					int productCount = getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
					if (productCount > 0) {
						if (productCount > mProductCount)
							mHasRequestedMore = false;
						hideLoading();
					} else {
						showLoading();
					}
					mProductCount = productCount;
				}
			};
		}

		// Registered now when the adapter is set already, so the first page's change clears the
		// request flag that the first scroll report sets.
		onScrollStateChanged(this, SCROLL_STATE_IDLE);
		setOnScrollListener(this);
	}

	public void showLoading() {
		if (mLoadingFooter != null) {
			mLoadingFooter.setVisibility(View.VISIBLE);
		}
	}

	public void hideLoading() {
		if (mLoadingFooter != null) {
			mLoadingFooter.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (!mHasRequestedMore) {
			int lastInScreen = firstVisibleItem + visibleItemCount;
			// Triggers when the last visible position reaches the total. For example, 10 + 5 >=
			// 15.
			if (lastInScreen >= totalItemCount) {
				if (mLoadMoreListener != null) {
					showLoading();
					// Set before the callback, so repeated scroll events make no further request
					// until a data change adds products.
					mHasRequestedMore = true;
					mLoadMoreListener.onLoadMoreItems();
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			return;
		}

		/* register the observer once an adapter is available */
		if (mObserver != null) {
			adapter.registerDataSetObserver(mObserver);
			// Cleared so the observer is registered only once.
			mObserver = null;
		}
	}

	public void setLoadingFooterView(View footer) {
		// Only the first footer is added. Later calls are ignored.
		if (mLoadingFooter == null) {
			mLoadingFooter = footer;
			addFooterView(mLoadingFooter);
		}
	}

	public interface OnLoadMoreListener {
		public void onLoadMoreItems();
	}

	protected void setSelectionInt(int position) {
		throw new AbstractMethodError();
	}
}
