/*
 * List adapter that lays products out three to a row; each row is a LinearLayout whose cells are
 * product views bound by getSubView. getView rebinds a recycled row's cells in place when its
 * child count matches the number of products that row needs. Otherwise it removes the cells and
 * builds new ones. Each cell shows price and sales text built from string resources and loads an
 * image through the shared ImageLoader. The image fades in the first time its URI loads.
 */
package cn.velbelia.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velbelia.R;
import cn.velbelia.object.Product;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageAdapterVelbeliaPicActivity extends BaseAdapter {

	List<Product>  showList;
	VelbeliaBaseFragmentActivity mContext;
	/**
	 * Resolves to the nested listener declared below, not the product-retrying listener in this
	 * package; its list of displayed URIs is static and so shared by all instances.
	 */
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public ImageAdapterVelbeliaPicActivity(Context c, List<Product> l) { 
		showList = l;
		// The context must be a VelbeliaBaseFragmentActivity, or this cast throws
		// ClassCastException.
		mContext = (VelbeliaBaseFragmentActivity)c;
	}

	public int getCount() { 
		// Rows of three: 7 products give 7/3 + 1 = 3 rows, holding 3, 3 and 1 cells.
		return (showList==null) ? 0 : showList.size()/3 + 1; 
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	// each row holds up to three product views
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row;
		if (convertView == null) {
			row = (LinearLayout)mContext.getLayoutInflater().inflate(R.layout.list_view_one_line, parent, false);
			convertView = row;
		} else {
			row = (LinearLayout)convertView;
		}
		// A fresh row, or a recycled one that holds another number of cells than this row needs,
		// gets its children built. Otherwise the row reuses its children by index.
		if (row.getChildCount() != Math.max(0, Math.min(3, showList.size() - position*3))) {
			row.removeAllViews();
			// At row 2 of 7 products the indices are 6, 7 and 8; getSubView returns null for 7 and
			// 8, so only one cell is added.
			View v1 = getSubView(position*3, null, null);
			View v2 = getSubView(position*3+1, null, null);
			View v3 = getSubView(position*3+2, null, null);
			if (v1 != null) row.addView(v1);
			if (v2 != null) row.addView(v2);
			if (v3 != null) row.addView(v3);
		} else {
			// Each existing child is rebound in place; getChildAt returns null past the child
			// count, but a matching count means those indices are also past the list's end and
			// return before the view is used.
			getSubView(position*3, row.getChildAt(0), row);
			getSubView(position*3+1, row.getChildAt(1), row);
			getSubView(position*3+2, row.getChildAt(2), row);
		}
		return convertView;
	}

	/**
	 * Binds one product cell: returns null past the list's end, inflates a cell and stores a
	 * ViewHolder in its tag when no view is given, or reuses the holder from the given view's tag.
	 */
	public View getSubView(int position, View convertView, ViewGroup parent) {
		if (position>=showList.size()) {
			return null;
		}
		Product product = showList.get(position);
		ViewHolder holder;

		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(R.layout.item_grid_image_fixed_height, parent, false);
			holder = new ViewHolder();
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.sale_amount = (TextView) convertView.findViewById(R.id.sales_data);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Text is set only when there is a value. Otherwise it is cleared, as in a new cell.
		if(product.getPrice()!=null && !product.getPrice().isEmpty()){
			holder.price.setText(mContext.getResources().getString(R.string.yuan) + product.getPrice());
		} else {
			holder.price.setText("");
		}
		if(product.getSalesData()>0){
			holder.sale_amount.setText(mContext.getResources().getString(R.string.salesData) + " " + product.getSalesData());
		} else {
			holder.sale_amount.setText("");
		}

		// No display options are passed, so the loader's configured defaults apply.
		ImageLoader _image_loader = ImageLoader.getInstance();
		// getUrl takes precedence over getImgUrl. If both are null, the cell's image is cleared.
		if (product.getUrl()!=null) {
			_image_loader.displayImage(product.getUrl(), holder.image, null, animateFirstListener);
		} else if (product.getImgUrl()!=null) {
			_image_loader.displayImage(product.getImgUrl(), holder.image, null, animateFirstListener);
		} else {
			_image_loader.displayImage(null, holder.image);
		}
		return convertView;
	}

	/**
	 * Fades a bitmap in over 500 ms the first time its URI completes loading; the static URI list
	 * lasts as long as the class is loaded.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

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
				ImageView imageView = ((ImageView) view);
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Keeps the cell's child views in its tag, so rebinding does not call findViewById again.
	 */
	private class ViewHolder {

		public TextView price;
		public TextView sale_amount;
		public ImageView image;
	}
}
