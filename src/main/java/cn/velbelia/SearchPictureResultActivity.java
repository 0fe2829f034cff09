/*
 * Shows search results for a decoded picture as a grid and lets the user refine them by keyword or
 * by a preferred feature. onCreate reads the id, picture path, feature and keyword from the
 * activity data, builds the header and grid, and starts the first search with resetPageUrl; the
 * grid's load-more callback asks the adapter for further pages. Each new search comes from the
 * search button, the keyboard's search key or a change of feature radio. It shows the loading
 * state, stores the keyword in mAllData and resets the adapter with a URL from getNewSearchUrl,
 * which reads the checked radio. In the grid, the first tile opens cropping, a second tile
 * (present only with same-style items) opens SameProductListActivity, and the remaining tiles open
 * product details.
 */
package cn.velbelia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.velbelia.lib.AnimateFirstDisplayListener;
import cn.velbelia.lib.ProductGridAdapter;
import cn.velbelia.lib.ProductGridView;
import cn.velbelia.lib.VelbeliaBaseFragmentActivity;
import cn.velbelia.object.Product;
import cn.velbelia.util.MiscUtil;
import cn.velbelia.util.VelbeliaConfig;

import com.octo.android.robospice.SpiceManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

public class SearchPictureResultActivity extends VelbeliaBaseFragmentActivity {
    private final static String TAG = SearchPictureResultActivity.class.getName();

    /**
     * Search state read from the activity data. getNewSearchUrl overwrites mKeyword and
     * mStrFeature on every search, and the crop screen is handed their latest values.
     */
    private String mDecodedId;
    private String mKeyword;
    private String mPicPath;
    private String mStrFeature;
    
    private ProductGridView mGridView;
    private EditText mSearchView;
    private RadioGroup mRadioGroupFeature;
    
    private ImageAdapter mAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       	Bundle extras = getAllData();

    	mDecodedId = extras.getString("decodedId");
    	mPicPath = extras.getString("picPath");
    	mStrFeature = extras.getString("feature");
    	mKeyword = extras.getString("keyword");
    	// No search URL can be built without an id, so onCreate stops before setting up any view.
    	// mSearchView then stays null, which onPostResume checks for.
    	if (mDecodedId == null) {
    	    reportError(new Exception("decodeId is null"));
    	    return;
    	}
    	
    	if (mStrFeature == null) {
    	    mStrFeature = "auto";
    	}
    	
    	if (mKeyword == null) {
    	    mKeyword = "";
    	}
    	
        setContentView(R.layout.show_result_layout); 
        // The layout's own radios serve the older result screen; this one shows them in the grid header.
        findViewById(R.id.radioGroupPreferFeature).setVisibility(View.GONE);
        
        // Must run before the first getNewSearchUrl call, which reads the checked button of the
        // header's radio group.
        View header = initHeader();
        
        mGridView = (ProductGridView) findViewById(R.id.header_grid_view);
        
        View loadingFooterView = LayoutInflater.from(this).inflate(R.layout.loading_footer, null);
        mGridView.setLoadingFooterView(loadingFooterView);

        mAdapter = new ImageAdapter(this, getSpiceManager());
        mGridView.addHeaderView(header);
        mGridView.setAdapter(mAdapter);
        mGridView.showLoading();
        
        // The incoming feature was already applied to the radios in initHeader, so this first URL
        // carries it.
        mAdapter.resetPageUrl(getNewSearchUrl(mKeyword));
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // After the grid headers are subtracted, 0 is the photo tile. With same-style
                // items, position 1 is their tile and products start at 2, so position 5 maps to
                // product 3; without them, position 5 maps to product 4. Negative positions (the
                // header) match no branch.
                position -= mGridView.getHeaderViewsCount();
                if (position == 0) {
                    startPhotoZoom(Uri.fromFile(new File(mPicPath)));
                } else if (position == 1 && mAdapter.hasDupItems()) {
                    List<Product> products = mAdapter.getDupProducts();
                    if (products != null) {
                        startCompareActivity(products);
                    }
                } else if (position >= 1) {
                    int index = mAdapter.hasDupItems() ? position - 2 : position - 1;
                    Product p = (Product) mAdapter.getItem(index);
                    if (p != null) {
                        startProductDetailActivity(p);
                    }
                }
            }
        });

        mGridView.setOnLoadMoreListener(new ProductGridView.OnLoadMoreListener() {
            @Override
            public void onLoadMoreItems() {
                mAdapter.loadNextPage();
            }
        });
        
        View customNav = LayoutInflater.from(this).inflate(R.layout.searchbox, null);
        getSupportActionBar().setCustomView(customNav);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        mSearchView = (EditText) customNav.findViewById(R.id.editInActionBar);
        mSearchView.setHint(R.string.search_hint_with_image);
        mSearchView.setText(mKeyword);        

        ImageButton btnSearch = (ImageButton) customNav.findViewById(R.id.btnTxtSearchInActionBar);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = mSearchView.getText().toString();
                mGridView.showLoading();
                mAllData.putString("keyword", keyword);        	
                mAdapter.resetPageUrl(getNewSearchUrl(keyword));
            }
        });
        
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for any other action leaves
                // it to the default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mGridView.showLoading();

                    String keyword = mSearchView.getText().toString();
                    mAllData.putString("keyword", keyword);      
                
                    mAdapter.resetPageUrl(getNewSearchUrl(keyword));
                    handled = true;
                }
                return handled;
            }
        });
    }
    
    @Override
    protected void onPostResume() {
    	// mSearchView is null when onCreate returned early for a missing id. Clearing focus keeps
    	// the search box from holding focus when the screen comes back.
    	if (mSearchView != null)
    		mSearchView.clearFocus();
    	super.onPostResume();
    }
    
    protected View initHeader() {
        View header = LayoutInflater.from(this).inflate(R.layout.show_result_header, null);
        mRadioGroupFeature = (RadioGroup) header.findViewById(R.id.radioGroupPreferFeature);

        // Any feature other than color or texture selects auto. This runs before the listener is
        // attached, so setting the initial selection starts no search.
        if ("color".equals(mStrFeature)) {
            mRadioGroupFeature.check(R.id.radioColorPrefer);
        } else if ("texture".equals(mStrFeature)) {
            mRadioGroupFeature.check(R.id.radioTexturePrefer);
        } else {
            mRadioGroupFeature.check(R.id.radioAutoPrefer);
        } 
        
        // Fires only on later changes, after onCreate has set mSearchView and the adapter.
        mRadioGroupFeature.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                mGridView.showLoading();
          
                String keyword = mSearchView.getText().toString();
                mAllData.putString("keyword", keyword);
                mAdapter.resetPageUrl(getNewSearchUrl(keyword));
            }
            
        });
        
        return header;
    }
    
    /**
     * The crop screen receives the id, the path, and the feature and keyword that getNewSearchUrl
     * last set.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent(this, CropPictureActivity.class);
        intent.putExtra("decodedId", mDecodedId);
        intent.putExtra("picPath", mPicPath);
        intent.putExtra("feature", mStrFeature);
        intent.putExtra("keyword", mKeyword);
        MarkParent();
        startActivity(intent);
    }

    /**
     * Hides the keyboard, takes the feature from the radio group (overwriting mStrFeature) and
     * builds the search URL. Only the keyword is URL-encoded; id and feature are appended as they
     * are. For example, a keyword of "red dress" becomes "red+dress".
     * The keyword is kept in mKeyword, which a crop forwards.
     */
    private String getNewSearchUrl(String keyword) {
        MiscUtil.hideKeyboard(this);
        mKeyword = keyword;

        // Returns -1 when no button is checked, and the default branch maps that to auto as well.
        int nCheckID = mRadioGroupFeature.getCheckedRadioButtonId();

        switch (nCheckID) {
        case R.id.radioAutoPrefer:
            mStrFeature = "auto";
            break;
        case R.id.radioColorPrefer:
            mStrFeature = "color";
            break;
        case R.id.radioTexturePrefer:
            mStrFeature = "texture";
            break;
        default:
            mStrFeature = "auto";
        }

        String url = null;
        try {
            url = VelbeliaConfig.getHttpHostName()
                    +
                    "/s" + "?" +
                    "id" + "=" + mDecodedId + "&" +
                    "feature" + "=" + mStrFeature + "&" +
                    "keyword" + "=" + URLEncoder.encode(keyword, "UTF-8") + "&" +
                    "detail" + "=" + 1 + "&" +
                    "type" + "=" + "json" + "&" +
                    "mobile" + "=" + "android";
            // Records a "search_cloth" analytics event with the full URL as its label.
            MobclickAgent.onEvent(this, "search_cloth", url);

            Log.d(TAG, url);
        } catch (UnsupportedEncodingException e) {
            // A null URL is what resetPageUrl then receives at every call site.
            url = null;
        }

        return url;
    }
    
    private void startProductDetailActivity(Product p) {
        Intent intent = new Intent(this, ProductDetailActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable("product", p);
        intent.putExtras(extras);
        MarkParent();
        startActivity(intent);
    }
    
    private void startCompareActivity(List<Product> products) {
        Intent intent = new Intent(this, SameProductListActivity.class);
        Bundle extras = new Bundle();
        // "sameProduct" is the key SameProductListActivity reads, whichever source it uses.
        extras.putParcelableArray("sameProduct", products.toArray(new Product[products.size()]));

        // Large lists go through the global vars instead of the intent
        if (products.size() > 200) {
            // A list of exactly 200 still goes in the intent. The flag tells
            // SameProductListActivity to read from global vars, and that screen removes the key
            // after reading it.
            getApp().getGlobalVars().putAll(extras);
            intent.putExtra(SameProductListActivity.DATA_IS_IN_GLOBAL_VARS, true);
        } else {
            intent.putExtras(extras);
        }
        MarkParent();
        startActivity(intent);
        Log.d(TAG, "startCompareActivity");
    }

    /**
     * Places the photo tile and, when there are same-style items, their tile in front of the
     * superclass's product cells, shifting product positions by 1 or 2.
     */
    public class ImageAdapter extends ProductGridAdapter {
        private class ViewHolder {
            public TextView count;
            public ImageView image;
        }

        private List<String> mDisplayedImgList = new LinkedList<String>();
        
        public ImageAdapter(VelbeliaBaseFragmentActivity context, SpiceManager spiceMan) {
            super(context, spiceMan);
            
            mHandleDupItems = true;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else if (position == 1 && hasDupItems()) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /** The photo tile and, with same-style items, their tile come before the products. */
        @Override
        public int getCount() {
            // An empty result shows nothing, not even the photo tile. Otherwise, for example, 10
            // products count as 12 with same-style items and 11 without.
            return super.getCount() == 0 ? 0 : super.getCount() + (hasDupItems() ? 2 : 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This new holder is replaced by the recycled view's tag whenever a view is reused.
            ViewHolder holder = new ViewHolder();
                
            if (position == 0) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_original_photo, parent, false);

                    holder.image = (ImageView) convertView.findViewById(R.id.ori_imageView);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Loads the server's mask image for the decoded id, not the local file at
                // mPicPath.
                String cropImgUrl = VelbeliaConfig.getHttpHostName() + "/mask_img/" + mDecodedId + ".jpg";
                mImageLoader.displayImage(cropImgUrl, holder.image);
            } else if (position == 1 && super.getDupCount() != 0) {
                // The same-style tile takes its picture from the superclass's item 0 (loaded only
                // when that product has a main image) and its number from getDupCount.
                Product product = (Product) super.getItem(position - 1);
                
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_similar_gridview, parent, false);
                      
                    holder.image = (ImageView) convertView.findViewById(R.id.showresult_similar_image);
                    holder.count = (TextView) convertView.findViewById(R.id.showresult_similar_count);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.count.setText(getResources().getString(R.string.tongkuan) + super.getDupCount()
                        + getResources().getString(R.string.jian));
                if (product.getMainImage() != null) {
                    mImageLoader.displayImage(product.getImgUrl(), holder.image, mImgOptions, new AnimateFirstDisplayListener(
                        product, mDisplayedImgList));
                }
            } else {
                // Product cells go to the superclass with the tile offset removed: position 3
                // becomes item 1 with same-style items and item 2 without.
                if (super.getDupCount() == 0) {
                    convertView = super.getView(position - 1, convertView, parent);
                } else {
                    convertView = super.getView(position - 2, convertView, parent);
                }
            }

            return convertView;
        }
    }
}
