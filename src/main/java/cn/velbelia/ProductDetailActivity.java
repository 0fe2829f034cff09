/*
 * Shows one product, read from the activity's launch data, as a header view above a paged grid of
 * related products that a ProductGridAdapter loads from the product's page URL for the given type.
 * initHeader fills the header with title, sales count, shop badge, price button and image, and
 * wires the image to a gallery and the button to a web view. The adapter is given the handler,
 * which turns a JSON string into a list of same products and reveals the similar-products section
 * with a summary and a compare button. onCreate sets mHeader before the handler is registered, and
 * the handler depends on it being set.
 */
package cn.velbelia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velbelia.lib.ProductGridAdapter;
import cn.velbelia.lib.ProductGridView;
import cn.velbelia.lib.VelbeliaBaseFragmentActivity;
import cn.velbelia.object.Image;
import cn.velbelia.object.Product;
import cn.velbelia.util.VelbeliaConfig;
import cn.velbelia.util.JsonUtilForDupItem;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailActivity extends VelbeliaBaseFragmentActivity {
    private static final String TAG = ProductDetailActivity.class.getName();
    private Product mProduct = null;
    private ImageView mMainImage;
    private View mHeader = null;
    private int mType;
    
    /**
     * Once the larger image has loaded into the hidden view, the same URI is displayed into the
     * visible main image, so the bigger picture replaces the small one.
     */
    private ImageLoadingListener mImgLoadedListener = new SimpleImageLoadingListener() {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        	ImageLoader.getInstance().displayImage(imageUri, mMainImage);
        }

    };
	/**
	 * Indexed by shopRank - 6: five red, then five blue, five cap and five crown entries. Example:
	 * rank 13 gives index 7, which is s_blue_3.
	 */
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
		R.drawable.s_crown_5
	};
    
    /**
     * Expects msg.obj to be a JSON string of same products. With an empty list it returns early
     * and leaves the similar section as the layout defines it.
     */
    private Handler handler = new Handler() {
    	@Override 
       	public void handleMessage(Message msg) { 
    		super.handleMessage(msg);
    		String jsonContent = (String)msg.obj;
    		final List<Product> sameProductList = getSameProductList(jsonContent);
    		if (sameProductList.size() == 0) {
    			return;
    		}
            mHeader.findViewById(R.id.tv_similar).setVisibility(View.VISIBLE);
            mHeader.findViewById(R.id.same_range_line_up).setVisibility(View.VISIBLE);
            mHeader.findViewById(R.id.same_range_line_down).setVisibility(View.VISIBLE);
            mHeader.findViewById(R.id.layout_same).setVisibility(View.VISIBLE);
            // Captures the final list, so the compare screen gets the products parsed for this
            // message.
            View.OnClickListener gotoCompare = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ProductDetailActivity.this, SameProductListActivity.class);

					Bundle extras = new Bundle();
	                Product sameproductArr[] = new Product[sameProductList.size()];
	            	extras.putParcelableArray("sameProduct", sameProductList.toArray(sameproductArr));
					// Above 200 products the array goes into the app's global vars, with a flag
					// telling SameProductListActivity to read it from there. This keeps large
					// parcel arrays out of the Intent, whose extras travel through a size-limited
					// Binder transaction.
					if (sameProductList.size() > 200) {
						getApp().getGlobalVars().putAll(extras);
						intent.putExtra(SameProductListActivity.DATA_IS_IN_GLOBAL_VARS, true); 
					} else {
						intent.putExtras(extras);
					}
					MarkParent();
	                startActivity(intent);
				}
            };
            mHeader.findViewById(R.id.btn_compare).setOnClickListener(gotoCompare);
            // A price that can't be read counts as 0.
            int price_min = Integer.MAX_VALUE;  
            // Starting min at MAX_VALUE and max at MIN_VALUE lets the first product set both
            // bounds.
            int price_max = Integer.MIN_VALUE;
            for (Product p : sameProductList) {
            	// intValue truncates the fraction, so a price of 39.9 counts as 39.
            	int price = p.getPriceNum().intValue();
            	if (price < price_min) {
            		price_min = price;
            	}
            	if (price > price_max) {
            		price_max = price;
            	}
            }
            String sameInfo = getResources().getString(R.string.total1) + sameProductList.size() + getResources().getString(R.string.total2);
            // The range shows only when the smallest price is positive, so one product priced 0
            // hides it. Example: prices 39, 59 and 45 append yuan39-59; if all are 39, only yuan39
            // is appended.
            if (price_min < Integer.MAX_VALUE && price_min > 0) {
	            if (price_min < price_max) {
	            	sameInfo += "  " + getResources().getString(R.string.yuan) + price_min + '-' + price_max;
	            }
	            else {
	            	sameInfo += "  " + getResources().getString(R.string.yuan) + price_min;
	            }
            }
            ((TextView)mHeader.findViewById(R.id.tv_same)).setText(sameInfo);
    	}
    };
    
    
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content view is set, so this comes first.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Without a product, the error is reported and no layout or grid is set up.
        mProduct = (Product) getAllData().getParcelable("product");
        mType = getAllData().getInt("type");
        if (mProduct == null) {
        	reportError(new NullPointerException(), "product");
        } else {
	        setContentView(R.layout.product_detail_grid);
	        mHeader = initHeader();
	        // The header and the loading footer are attached before the adapter is set, and only
	        // then is the adapter given the first page URL.
	        final ProductGridView gridView = (ProductGridView) findViewById(R.id.header_grid_view);
			View footer = getLayoutInflater().inflate(R.layout.loading_footer, null);
	        final ProductGridAdapter adapter = new ProductGridAdapter(this, getSpiceManager());
	        adapter.setLoadedHandler(handler);
	        adapter.setPageSize(18);
	        gridView.addHeaderView(mHeader);
	        gridView.setLoadingFooterView(footer);
	        gridView.setAdapter(adapter);
	        adapter.resetPageUrl(mProduct.getPageUrl(mType));
	        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Grid positions count header views, so these are subtracted. With one header,
					// a tap at position 3 reads adapter item 2. A null item is ignored.
					int adjustPos = position - gridView.getHeaderViewsCount();
					Product p = (Product) adapter.getItem(adjustPos);
					if (p != null)
						startProductDetailActivity(p);
				}
				
	        });
	        gridView.setOnLoadMoreListener(new ProductGridView.OnLoadMoreListener () {
				@Override
				public void onLoadMoreItems() {
                    // Scrolling to the end asks the adapter for the next page at its page size of
                    // 18.
                    adapter.loadNextPage();
				}
	        });
        }
    }

    /**
     * Builds the header from mProduct, which must already be set. It also assigns mMainImage,
     * which the image listener later writes into.
     */
    private View initHeader() {
        View header = LayoutInflater.from(this).inflate(
                R.layout.product_detail_info, null);

        TextView tv_title = (TextView) header.findViewById(R.id.title);
        tv_title.setText(mProduct.getTitle());

        int salesData = mProduct.getSalesData();
        TextView tv_salesData = (TextView) header.findViewById(R.id.sales_data);
        // A count of zero or below hides the text with INVISIBLE, so its space in the layout is
        // kept.
        if (salesData > 0) {
            tv_salesData.setText(getResources().getString(R.string.salesData) + " " + salesData);
        } else {
            tv_salesData.setVisibility(View.INVISIBLE);
        }
        
        ImageView iv_shopRank = (ImageView) header.findViewById(R.id.shop_rank);
        int shopRank = mProduct.getShopRank();
        // The two platform flags take precedence over shop rank. A rank outside 6 to 25 hides the
        // badge with GONE.
        if (mProduct.getIsJD()) {
            iv_shopRank.setImageDrawable(getResources().getDrawable(R.drawable.s_jd));
            iv_shopRank.setVisibility(View.VISIBLE);
        } else if (mProduct.getIsTmall()) {
        	iv_shopRank.setImageDrawable(getResources().getDrawable(R.drawable.s_tmall));
        	iv_shopRank.setVisibility(View.VISIBLE);
        } else if (shopRank >= 6 && shopRank <= 25) {
            // ranks 6..25 map onto the 20 rank drawables
            iv_shopRank
                    .setImageDrawable(getResources().getDrawable(shopRankDrawable[shopRank - 6]));
            iv_shopRank.setVisibility(View.VISIBLE);
        } else {
            iv_shopRank.setVisibility(View.GONE);
        }

        String buttonText = getString(R.string.yuan) + mProduct.getPrice()
                + getString(R.string.buy);
        Button btnBuy = (Button) header.findViewById(R.id.bt_buy);
        btnBuy.setVisibility(View.VISIBLE);
        btnBuy.setText(buttonText);
        
        mMainImage = (ImageView) header.findViewById(R.id.detail_image);
        // The small image is shown right away. A big image, if one exists, loads into a hidden
        // view and is swapped in by mImgLoadedListener.
        String normalImg = mProduct.getImgUrl();
        ImageLoader.getInstance().displayImage(normalImg, mMainImage);
        if (mProduct.getBigImgUrl() != null) {
            ImageView vHiddenImage = (ImageView) header.findViewById(R.id.hidden_detail_image);
        	Log.d(TAG, "detail big img: " + mProduct.getBigImgUrl());
            ImageLoader.getInstance().displayImage(mProduct.getBigImgUrl(), vHiddenImage, null, mImgLoadedListener);
        }
        mMainImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        // Builds the gallery list. With no thumbs it uses the main image, or else a new
		        // Image with id 1 from the plain image URL. With thumbs it puts the main image
		        // first unless a thumb already has the same id.
		        List<Image> thumbs = mProduct.getThumbImgs();
		        Image main = mProduct.getMainImage();
		        if (thumbs == null || thumbs.size() == 0) {
		        	thumbs = new ArrayList<Image>();
		        	if (main != null)
		        		thumbs.add(main);
		        	else
		        		thumbs.add(new Image(1, mProduct.getImgUrl()));
		        } else if (main != null) {
		        	boolean bContain = false;
		        	for (Image im : thumbs) {
		        		// Matching is by id alone. The loop does not stop at a match, but the
		        		// outcome is the same.
		        		if (im.getId() == main.getId())
		        			bContain = true;
		        	}
		        	if (bContain == false) {
		        		thumbs.add(0, main);
		        	}
		        }
				Intent intent = new Intent(ProductDetailActivity.this, ImageGalleryActivity.class);
	            Bundle extras = new Bundle();
	            Image thumbImgArr[] = new Image[thumbs.size()];
	        	extras.putParcelableArray("thumbs", thumbs.toArray(thumbImgArr));
	        	intent.putExtras(extras);
	            startActivity(intent);
			}
        });
        
        btnBuy.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
               redirectToTaobao();
            }
         });
        return header;
    }

    /**
     * Opens WebViewActivity on the product's go URL under the "url" key that activity is given.
     */
    private void redirectToTaobao() {
        MarkParent();
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", mProduct.getGoUrl());
        this.startActivity(intent);
    }

    /**
     * Opens a new instance of this activity for a tapped related product, always with TYPE_COMM
     * rather than the current mType.
     */
    private void startProductDetailActivity(Product p) {
        Intent intent = new Intent(ProductDetailActivity.this, ProductDetailActivity.class);
        
		Bundle extras = new Bundle();
		extras.putParcelable("product", p);
		intent.putExtras(extras);
		intent.putExtra("type", VelbeliaConfig.TYPE_COMM);
		startActivity(intent);     	
    }
    /**
     * Parsing is left to JsonUtilForDupItem; the handler relies on the result not being null.
     */
    private List<Product> getSameProductList(String jsonContent) {
        return new JsonUtilForDupItem(jsonContent).readJsonContent();
    }
}
