/*
 * Shows a list of same-style products passed in by another screen and lets the user reorder it by
 * rank, price or sales. onCreate reads a Parcelable array under "sameProduct", either from the
 * intent data or, when DATA_IS_IN_GLOBAL_VARS is set, from the app's global vars. The adapter is
 * given mSameProductList itself and sorts it in place, so row rendering and item clicks, which
 * both index mSameProductList, see the sorted order. Three toggle buttons share one click listener
 * that flips the button's stored direction, sorts and checks only that button. onCreate ends by
 * clicking the price button so the list opens already sorted.
 */
package cn.velbelia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.velbelia.lib.AnimateFirstDisplayListener;
import cn.velbelia.lib.VelbeliaBaseFragmentActivity;
import cn.velbelia.object.Product;
import cn.velbelia.util.PriceUpComparator;
import cn.velbelia.util.RankComparator;
import cn.velbelia.util.SalesComparator;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SameProductListActivity extends VelbeliaBaseFragmentActivity {
	
	private List<Product> mSameProductList = null;
	
	/**
	 * Kept as each sort button's tag, so every button remembers its own direction between clicks.
	 * ascending is flipped before each sort, so it holds the direction last applied. Starting
	 * values true, false, true make the first click sort rank descending, price ascending and
	 * sales descending.
	 */
	private class SortOption {
		public String type;			// rank, price, sales
		public boolean ascending;
		
		public SortOption(String type, boolean ascending) {
			this.type = type;
			this.ascending = ascending;
		}
	}
	
	// Shop rank badges for ranks 6..25
	private static final int[] shopRankDrawable = {
	    R.drawable.s_red_1,
	    R.drawable.s_red_2,
	    R.drawable.s_red_3,
        R.drawable.s_red_4,
	    R.drawable.s_red_5,
	    R.drawable.s_blue_1,
	    R.drawable.s_blue_2,
        R.drawable.s_blue_3,
	    R.drawable.s_blue_4,
	    R.drawable.s_blue_5,
	    R.drawable.s_cap_1,
        R.drawable.s_cap_2,
	    R.drawable.s_cap_3,
	    R.drawable.s_cap_4,
	    R.drawable.s_cap_5,
	    R.drawable.s_crown_1,
        R.drawable.s_crown_2,
	    R.drawable.s_crown_3,
	    R.drawable.s_crown_4,
	    R.drawable.s_crown_5,
	};
    private class ProductSortAdapter extends BaseAdapter {
        private class ViewHolder {
            public TextView m_salesData;
            public TextView m_price;
            public TextView m_seller;
            public TextView m_title;
            public ImageView m_image;
            public ImageView m_rank;
        }

        private List<Product> productList;
        
        private List<String> mDisplayedImgList = new LinkedList<String>();
        
        protected ImageLoader mImageLoader = ImageLoader.getInstance();

        public ProductSortAdapter(List<Product> productList) {
            this.productList = productList;
        }
        
		/**
		 * Any type other than "rank" or "price" means sales. A descending sort wraps the
		 * comparator in reverseOrder, so price with ascending false becomes
		 * reverseOrder(PriceUpComparator). The in-place sort reorders the activity's own list, and
		 * notifyDataSetChanged redraws the rows.
		 */
		public void sort(SortOption option) {
			Comparator<Product> c;
			
			if (option.type.equals("rank")) {
				c = new RankComparator();
			} else if (option.type.equals("price")) {
				c = new PriceUpComparator();
			} else {
				// SalesComparator puts the highest first: reversed, it ascends like the other two
				c = Collections.reverseOrder(new SalesComparator());
			}
			
			if (!option.ascending)
				c = Collections.reverseOrder(c);
			
			Collections.sort(productList,c);
			notifyDataSetChanged();
		}
        
        @Override
        public int getCount() {
            return productList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated and its child views cached in a ViewHolder tag only once; recycled
            // rows reuse the tag instead of calling findViewById again.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.same_products_item, parent, false);
                holder = new ViewHolder();
                holder.m_price = (TextView) convertView.findViewById(R.id.same_price);
                holder.m_image = (ImageView) convertView.findViewById(R.id.same_image);
                holder.m_rank = (ImageView)convertView.findViewById(R.id.shop_rank);
                holder.m_salesData = (TextView) convertView.findViewById(R.id.same_salesData);
                holder.m_seller = (TextView) convertView.findViewById(R.id.same_seller);
                holder.m_title = (TextView) convertView.findViewById(R.id.same_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reads the activity's list rather than productList; both are the same object, so
            // positions agree after a sort.
            Product p = mSameProductList.get(position);
            int shopRank = p.getShopRank();

            String salesData = getString(R.string.recent) + p.getSalesData() + getString(R.string.jian);
            holder.m_salesData.setText(salesData);
            // Reset to VISIBLE first because a recycled row may have hidden the seller for an
            // earlier product.
            holder.m_seller.setVisibility(View.VISIBLE);
            if (p.getSeller() == null || StringUtils.isEmpty(p.getSeller())) {
            	if(p.getIsJD()){
            		holder.m_seller.setText(getString(R.string.seller)+getString(R.string.jd));
            	}else{
            		holder.m_seller.setVisibility(View.GONE);
            	}
            } else {
                holder.m_seller.setText(getString(R.string.seller) + p.getSeller());
            }
            holder.m_title.setText(p.getTitle());
            holder.m_price.setText(getString(R.string.yuan) + String.valueOf(p.getPrice()));

            // JD wins over Tmall, and Tmall over shop ranks 6 to 25. Every branch sets visibility,
            // so a recycled row does not keep an earlier badge.
            if (p.getIsJD()) {
            	holder.m_rank.setImageDrawable(getResources().getDrawable(R.drawable.s_jd));
            	holder.m_rank.setVisibility(View.VISIBLE);
            } else if (p.getIsTmall()) {
            	holder.m_rank.setImageDrawable(getResources().getDrawable(R.drawable.s_tmall));
            	holder.m_rank.setVisibility(View.VISIBLE);
            } else if (shopRank >= 6 && shopRank <= 25) {
                holder.m_rank.setImageDrawable(getResources().getDrawable(shopRankDrawable[shopRank - 6]));
                holder.m_rank.setVisibility(View.VISIBLE);
            } else {
                holder.m_rank.setVisibility(View.GONE);
            }
            
            mImageLoader.displayImage(p.getImgUrl(), holder.m_image, null, new AnimateFirstDisplayListener(p, mDisplayedImgList));
            return convertView;
        }
    }
	
    public static final String DATA_IS_IN_GLOBAL_VARS = "DATA_IS_IN_GLOBAL_VARS";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.same_products);
		
		Parcelable[] parcels;
		// SearchPictureResultActivity uses global vars for lists over 200. The key is removed
		// after reading so the global bundle stops holding the list.
		if (getAllData().getBoolean(DATA_IS_IN_GLOBAL_VARS)) {
			Bundle vars = getApp().getGlobalVars();
			parcels = vars.getParcelableArray("sameProduct");
			vars.remove("sameProduct");
		} else {
			parcels = getAllData().getParcelableArray("sameProduct");
		}
		mSameProductList = new ArrayList<Product>();
		
		for (Parcelable p : parcels) {
		    mSameProductList.add((Product)p);
		}
		
		TextView tv_num = (TextView) findViewById(R.id.num);
		tv_num.setText(""+mSameProductList.size());
		
		ListView listView = (ListView)findViewById(R.id.same_list);
		
		final ProductSortAdapter adapter = new ProductSortAdapter(mSameProductList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                Intent intent = new Intent(SameProductListActivity.this, WebViewActivity.class);
                intent.putExtra("url", mSameProductList.get(position).getGoUrl());
                startActivity(intent);
            }
		    
		});
		
		final ToggleButton btnSortRank = (ToggleButton)findViewById(R.id.sort_rank);
		final ToggleButton btnSortPrice = (ToggleButton)findViewById(R.id.sort_price);
		final ToggleButton btnSortSales = (ToggleButton)findViewById(R.id.sort_sales);
		
		btnSortRank.setTag(new SortOption("rank", true));
		btnSortPrice.setTag(new SortOption("price", false));
		btnSortSales.setTag(new SortOption("sales", true));
		
		View.OnClickListener sortListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SortOption o = (SortOption)v.getTag();
				ToggleButton b = (ToggleButton)v;	
				
				// Flipping before the sort makes repeated clicks on one button alternate
				// direction, and the arrow shows the new direction.
				o.ascending = !o.ascending;
				if (o.ascending) {
					b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.samepro_sort_arrow_up_selector, 0, 0, 0);
				} else {
					b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.samepro_sort_arrow_down_selector, 0, 0, 0);
				}
				
				adapter.sort(o);
				// All three buttons are unchecked and then the clicked one is checked, so only the
				// active sort appears selected, whatever the button's own toggle did.
				btnSortRank.setChecked(false);
				btnSortPrice.setChecked(false);
				btnSortSales.setChecked(false);
				b.setChecked(true);
			}
			
		};
		
		btnSortRank.setOnClickListener(sortListener);
		btnSortPrice.setOnClickListener(sortListener);
		btnSortSales.setOnClickListener(sortListener);
		
		btnSortRank.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// Centers a 36sp region (twice the 18sp text size) in each button with left
				// padding, using the rank button's width for all three. For example, a width of
				// 300px with sp scaling to 2px gives pixelSize 72 and padding (300 - 72) / 2 =
				// 114.
				float textSize = 18;
				float pixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize * 2, getResources().getDisplayMetrics());
				int width = btnSortRank.getMeasuredWidth();
				int padding = (int)((width - pixelSize) / 2);
				btnSortRank.setPadding(padding, 0, 0, 0);
				btnSortPrice.setPadding(padding, 0, 0, 0);
				btnSortSales.setPadding(padding, 0, 0, 0);
			}
		});
		
		// Price starts with ascending false, so this click flips it to true. The list opens sorted
		// by price ascending, with the up arrow and the price button checked.
		btnSortPrice.performClick();
	}
}
