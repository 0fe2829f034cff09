/*
 * Shows a list of products parsed from a JSON string passed in the starting intent, lets the user
 * reorder it by sales, by rank or by price, and starts WebViewActivity with a product's URL when
 * its row is tapped. onCreate parses the list once, sorts it by ascending price, colours the
 * header by gender and attaches a sortListener to each of the three sort buttons. Each sort
 * reorders sameProductList in place and then calls notifyDataSetChanged on ItemAdapter, which
 * reads that same list for every row. The adapter, the click handler and the sorts therefore all
 * share one list. The flag fields record which sort is active and decide whether a repeat tap does
 * nothing or reverses the order.
 */
package cn.velbelia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velbelia.lib.VelbeliaBaseActivity;
import cn.velbelia.object.Product;
import cn.velbelia.util.VelbeliaConfig;
import cn.velbelia.util.JsonUtilForDupItem;
import cn.velbelia.util.PriceUpComparator;
import cn.velbelia.util.RankComparator;
import cn.velbelia.util.SalesComparator;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SameProductsActivity extends VelbeliaBaseActivity {
    /**
     * Null only when parsing fails, and onCreate then leaves before any view or adapter can read
     * it. After that it is the single list that every sort reorders and every row and click reads
     * by position.
     */
    List<Product> sameProductList = null;
    private String jsonContent;
    private String dupCount;
    RelativeLayout sort1, sort2, sort3;
    TextView text1, text2, text3;
    ImageView image1, image2, image3;
    ItemAdapter imageAdapter;
    /**
     * At most one of priceFlag, sellFlag and rankFlag is true after any tap, and all three start
     * false. priceTrigger is only used while priceFlag is true. When it is true, the next price tap
     * sorts descending.
     */
    boolean priceFlag = false;
    boolean sellFlag = false;
    boolean rankFlag = false;
    boolean priceTrigger = true;
    /**
     * Library singleton through which every row's image is loaded, using the same options and
     * listener.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Built in onCreate before the adapter exists, so getView never sees it null.
     */
    DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VelbeliaApplication.getInstance().addActivity(this);

        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.same_product_layout);

        // The caller must put the list's JSON under the "jsonContent" extra.
        jsonContent = getIntent().getStringExtra("jsonContent");

        try {
            sameProductList = new JsonUtilForDupItem(jsonContent).readJsonContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Content that can't be read opens the error screen in place of this one.
        if (sameProductList == null) {
            startActivity(new Intent(this, ReportError.class));
            finish();
            return;
        }

        // The list starts in ascending price order, yet all flags are false and no button is
        // highlighted. A first price tap therefore sorts ascending again rather than reversing.
        Collections.sort(sameProductList, new PriceUpComparator());

        // Rows show the stub while loading or after a failed load and the error drawable for an
        // empty URI. Loaded images are cached in memory and on disk, so recycled rows redisplay
        // them without fetching again.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_error)
                .showImageOnFail(R.drawable.ic_stub)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        LinearLayout l_header = (LinearLayout) findViewById(R.id.same_header);
        TextView tv_num = (TextView) findViewById(R.id.num);
        // The empty string makes this a String; TextView.setText(int) would instead look up a
        // string resource with that id.
        tv_num.setText("" + sameProductList.size());
        // Female takes the default header colours; any other value takes the male ones.
        if (VelbeliaConfig.getGender() == VelbeliaConfig.Female) {
            l_header.setBackgroundColor(getResources().getColor(R.color.same_header_color));
            tv_num.setTextColor(getResources().getColor(R.color.same_text_color));
        } else {
            l_header.setBackgroundColor(getResources().getColor(R.color.same_header_color_male));
            tv_num.setTextColor(getResources().getColor(R.color.same_text_color_male));
        }

        sort1 = (RelativeLayout) findViewById(R.id.sort1);
        sort2 = (RelativeLayout) findViewById(R.id.sort2);
        sort3 = (RelativeLayout) findViewById(R.id.sort3);

        // Category 1 sorts by sales, 2 by rank and 3 by price, as the switch in
        // sortListener.onClick shows.
        sort1.setOnClickListener(new sortListener(1));
        sort2.setOnClickListener(new sortListener(2));
        sort3.setOnClickListener(new sortListener(3));

        text1 = (TextView) findViewById(R.id.samepro_text1);
        text2 = (TextView) findViewById(R.id.samepro_text2);
        text3 = (TextView) findViewById(R.id.samepro_text3);

        image1 = (ImageView) findViewById(R.id.samepro_image1);
        image2 = (ImageView) findViewById(R.id.samepro_image2);
        image3 = (ImageView) findViewById(R.id.samepro_image3);

        // All three buttons start in their unselected arrow drawables; the _w forms are set only
        // on the active button during a tap.
        image1.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_b));
        image2.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_b));
        image3.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_up_b));

        ListView listView = (ListView) findViewById(R.id.same_list);

        // A transparent selector means tapped rows show no press highlight.
        listView.setSelector(getResources().getDrawable(R.drawable.transparent_bg));

        imageAdapter = new ItemAdapter();

        listView.setAdapter(imageAdapter);

        // The handler reads sameProductList when the row is tapped, so after a sort the position
        // maps to the product now shown in that row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SameProductsActivity.this, WebViewActivity.class);
                intent.putExtra("url", sameProductList.get(position).getUrl());
                startActivity(intent);
            }
        });

    }

    /**
     * Binds each row directly from sameProductList by position. getCount reads the size on each
     * call, so a reordered list shows once notifyDataSetChanged is called.
     */
    class ItemAdapter extends BaseAdapter {
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        @Override
        public int getCount() {
            return sameProductList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the Product, so anything using getItem must look
            // the product up in sameProductList itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // New rows are inflated and their child views cached in a ViewHolder tag. Recycled
            // rows reuse that tag, which is why every text and colour below is set on every call:
            // skipping one would leave the value from a previous row.
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.same_products_layout_new, parent, false);
                holder = new ViewHolder();
                holder.m_price = (TextView) view.findViewById(R.id.same_price);
                holder.m_image = (ImageView) view.findViewById(R.id.same_image);
                holder.m_salesData = (TextView) view.findViewById(R.id.same_salesData);
                holder.m_title = (TextView) view.findViewById(R.id.same_title);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The seller and sales parts share one TextView. A seller "A" with sales 12 shows the
            // seller label, "A", the recent label, "12" and the jian label, in that order.
            String seller = getString(R.string.seller) + sameProductList.get(position).getSeller();
            String salesData = getString(R.string.recent) + sameProductList.get(position).getSalesData() + getString(R.string.jian);

            holder.m_salesData.setText(seller + salesData);
            holder.m_title.setText(sameProductList.get(position).getTitle());
            holder.m_price.setText(getString(R.string.yuan) + String.valueOf(sameProductList.get(position).getPrice()));
            // Only Male picks the male price colour here, whereas the header in onCreate tests for
            // Female. A gender value that is neither gets the male header but the default price
            // colour.
            if (VelbeliaConfig.getGender() == VelbeliaConfig.Male) { // male
                holder.m_price.setTextColor(getResources().getColor(R.color.same_item_text_color_male));
            } else {
                holder.m_price.setTextColor(getResources().getColor(R.color.same_item_text_color));
            }

            // The listener fades the image in only the first time its URI is shown in this
            // process.
            imageLoader.displayImage(sameProductList.get(position).getImgUrl(), holder.m_image, options, animateFirstListener);

            return view;
        }

        private class ViewHolder {
            public ImageView m_image;
            public TextView m_price;
            public TextView m_salesData;
            public TextView m_title;
        }
    }

    /**
     * Fades an image in only the first time its URI finishes loading. Later loads of the same URI,
     * such as a recycled row taking it from cache, appear at once.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so it is shared by every adapter and activity instance. Entries are never
         * removed, so the list grows by one per distinct URI, and contains scans all of it. The
         * synchronized wrapper makes each single call thread-safe.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap leaves the URI unrecorded, so a later successful load of it still
            // fades in.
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

    /**
     * One instance per sort button, with the category fixed at construction. Gender is read on
     * each tap, so the checked background follows the current setting. The two gender branches
     * differ only in that background, and any non-Female value takes the second branch.
     */
    class sortListener implements View.OnClickListener {
        int cate;

        public sortListener(int category) {
            cate = category;
        }

        @Override
        public void onClick(View v) {
            if (VelbeliaConfig.getGender() == VelbeliaConfig.Female) {
                switch (cate) {
                    case 1:
                        // A tap on sales while sales is already active does nothing; this sort has
                        // no reverse order.
                        if (sellFlag == false) {
                            System.out.println("population");
                            sort1.setBackground(getResources().getDrawable(R.drawable.samepro_sort_checked));
                            sort2.setBackground(getResources().getDrawable(R.drawable.samepro_sort_unchecked));
                            sort3.setBackground(getResources().getDrawable(R.drawable.samepro_sort_unchecked));
                            text1.setTextColor(getResources().getColor(R.color.sort_textColor_selected));
                            text2.setTextColor(getResources().getColor(R.color.sort_textColor_unselected));
                            text3.setTextColor(getResources().getColor(R.color.sort_textColor_unselected));
                            image1.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_w));
                            image2.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_b));
                            image3.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_up_b));
                            // System properties are process-wide, so this value stays set for any
                            // later sort elsewhere in the app. Every sort in this class sets it
                            // again first.
                            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                            Collections.sort(sameProductList, new SalesComparator());

                            // The sort reordered the adapter's own list in place, and the adapter
                            // is not told otherwise. Without this call the rows would keep their
                            // old order until they are redrawn.
                            imageAdapter.notifyDataSetChanged();
                            // After this, sales is the only active sort, so taps on rank or price
                            // are no longer ignored.
                            sellFlag = true;
                            rankFlag = false;
                            priceFlag = false;
                        }
                        break;
                    case 2:
                        if (rankFlag == false) {
                            sellFlag = false;
                            rankFlag = true;
                            priceFlag = false;
                            sort1.setBackground(getResources().getDrawable(R.drawable.samepro_sort_unchecked));
                            sort2.setBackground(getResources().getDrawable(R.drawable.samepro_sort_checked));
                            sort3.setBackground(getResources().getDrawable(R.drawable.samepro_sort_unchecked));
                            text1.setTextColor(getResources().getColor(R.color.sort_textColor_unselected));
                            text2.setTextColor(getResources().getColor(R.color.sort_textColor_selected));
                            text3.setTextColor(getResources().getColor(R.color.sort_textColor_unselected));
                            image1.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_b));
                            image2.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_w));
                            image3.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_up_b));
                            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                            // If RankComparator throws, the list falls back to sales order.
                            // rankFlag is already true by then, so the rank button stays
                            // highlighted and further taps on it do nothing.
                            try {
                                // reverseOrder sorts the list in descending order by
                                // RankComparator.
                                Collections.sort(sameProductList, Collections.reverseOrder(new RankComparator()));
                            } catch (Exception e) {
                                System.out.println("rankComparator exception");
                                Collections.sort(sameProductList, new SalesComparator());
                            }
                            imageAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 3:
                        // Unlike sales and rank, price has no guard: every tap restyles the
                        // buttons because a repeat tap sorts again.
                        sort1.setBackground(getResources().getDrawable(R.drawable.samepro_sort_unchecked));
                        sort2.setBackground(getResources().getDrawable(R.drawable.samepro_sort_unchecked));
                        sort3.setBackground(getResources().getDrawable(R.drawable.samepro_sort_checked));
                        text1.setTextColor(getResources().getColor(R.color.sort_textColor_unselected));
                        text2.setTextColor(getResources().getColor(R.color.sort_textColor_unselected));
                        text3.setTextColor(getResources().getColor(R.color.sort_textColor_selected));
                        image1.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_b));
                        image2.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_b));

                        // A repeat tap reverses the order. Starting from priceTrigger true, the
                        // taps go descending, ascending, descending, and so on. The arrow on
                        // image3 shows the order just applied.
                        if (priceFlag) {
                            if (!priceTrigger) {
                                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                                Collections.sort(sameProductList, new PriceUpComparator());
                                image3.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_up_w));
                            } else {
                                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                                Collections.sort(sameProductList, Collections.reverseOrder(new PriceUpComparator()));
                                image3.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_w));
                            }
                            // Flips priceTrigger for the next tap. It must run after the sort so
                            // the branch above reads the value for this tap.
                            priceTrigger = !priceTrigger;
                        } else {
                            // Coming from another sort, the first price tap is always ascending
                            // and resets priceTrigger. Sales, then price, price, price gives
                            // ascending, descending, ascending.
                            sellFlag = false;
                            rankFlag = false;
                            priceFlag = true;
                            priceTrigger = true;
                            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                            Collections.sort(sameProductList, new PriceUpComparator());
                            image3.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_up_w));
                        }
                        // Runs after both price branches, so either order is redrawn.
                        imageAdapter.notifyDataSetChanged();
                        break;
                }
            } else {
                switch (cate) {
                    case 1:
                        // Mirrors the female sales case apart from the checked background.
                        if (sellFlag == false) {
                            System.out.println("population");
                            sort1.setBackground(getResources().getDrawable(R.drawable.male_samepro_sort_checked));
                            sort2.setBackground(getResources().getDrawable(R.drawable.samepro_sort_unchecked));
                            sort3.setBackground(getResources().getDrawable(R.drawable.samepro_sort_unchecked));
                            text1.setTextColor(getResources().getColor(R.color.sort_textColor_selected));
                            text2.setTextColor(getResources().getColor(R.color.sort_textColor_unselected));
                            text3.setTextColor(getResources().getColor(R.color.sort_textColor_unselected));
                            image1.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_w));
                            image2.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_b));
                            image3.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_up_b));
                            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                            Collections.sort(sameProductList, new SalesComparator());
                            imageAdapter.notifyDataSetChanged();
                            sellFlag = true;
                            rankFlag = false;
                            priceFlag = false;
                        }
                        break;
                    case 2:
                        // Mirrors the female rank case, including the fallback to sales order if
                        // RankComparator throws.
                        if (rankFlag == false) {
                            sellFlag = false;
                            rankFlag = true;
                            priceFlag = false;
                            sort1.setBackground(getResources().getDrawable(R.drawable.samepro_sort_unchecked));
                            sort2.setBackground(getResources().getDrawable(R.drawable.male_samepro_sort_checked));
                            sort3.setBackground(getResources().getDrawable(R.drawable.samepro_sort_unchecked));
                            text1.setTextColor(getResources().getColor(R.color.sort_textColor_unselected));
                            text2.setTextColor(getResources().getColor(R.color.sort_textColor_selected));
                            text3.setTextColor(getResources().getColor(R.color.sort_textColor_unselected));
                            image1.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_b));
                            image2.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_w));
                            image3.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_up_b));
                            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                            try {
                                Collections.sort(sameProductList, Collections.reverseOrder(new RankComparator()));
                            } catch (Exception e) {
                                System.out.println("rankComparator exception");
                                Collections.sort(sameProductList, new SalesComparator());
                            }
                            imageAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 3:
                        // Mirrors the female price case apart from the checked background. The two
                        // must be changed together to keep both genders behaving the same.
                        sort1.setBackground(getResources().getDrawable(R.drawable.samepro_sort_unchecked));
                        sort2.setBackground(getResources().getDrawable(R.drawable.samepro_sort_unchecked));
                        sort3.setBackground(getResources().getDrawable(R.drawable.male_samepro_sort_checked));
                        text1.setTextColor(getResources().getColor(R.color.sort_textColor_unselected));
                        text2.setTextColor(getResources().getColor(R.color.sort_textColor_unselected));
                        text3.setTextColor(getResources().getColor(R.color.sort_textColor_selected));
                        image1.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_b));
                        image2.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_b));

                        // Same alternation as the female branch: a repeat tap reverses the order,
                        // and priceTrigger flips only after the sort.
                        if (priceFlag) {
                            if (!priceTrigger) {
                                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                                Collections.sort(sameProductList, new PriceUpComparator());
                                image3.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_up_w));
                            } else {
                                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                                Collections.sort(sameProductList, Collections.reverseOrder(new PriceUpComparator()));
                                image3.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down_w));
                            }
                            priceTrigger = !priceTrigger;
                        } else {
                            // Switching here from another sort always sorts ascending and resets
                            // priceTrigger so that the next repeat tap sorts descending.
                            sellFlag = false;
                            rankFlag = false;
                            priceFlag = true;
                            priceTrigger = true;
                            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                            Collections.sort(sameProductList, new PriceUpComparator());
                            image3.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_up_w));
                        }
                        // Redraws the rows after either price branch has reordered the shared
                        // list.
                        imageAdapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    }
}
