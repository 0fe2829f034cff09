/*
 * Walks the text search, product detail, same-style compare, image gallery, web, show-image and
 * update screens under Robolectric. Most tests start from openDetail, which searches a title
 * phrase, taps the one result and builds the detail screen from the intent the grid started. Each
 * later screen is built the same way, from AppHost.started or AppHost.next. Views are read through
 * text, prices and page, and background loads are awaited with AppHost.waitFor under a timeout.
 * Paging is checked through the product adapter's log lines, and downloads through the
 * DownloadManager shadow and completion broadcasts.
 */
package cn.velbelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.velbelia.lib.ProductGridAdapter;
import cn.velbelia.lib.ProductGridView;
import cn.velbelia.object.Product;
import cn.velbelia.util.JsonUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 7-11, 23 and 24 of JOBS.md against the search server stand-in: text search, product detail,
 * same-style compare, image gallery, web page, show image and the update screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {

	@Before
	public void setUp() throws Exception {
		AppHost.bindSpiceService();
	}

	/** Job 7: the keyword lists its products by sales; the search box searches again, page by page. */
	@Test
	public void textSearchListsProductsAndSearchBoxSearchesAgainPaged() throws Exception {
		SearchTextActivity search = AppHost.start(SearchTextActivity.class, new Intent().putExtra("keyword", "T恤"));
		final ProductGridView grid = (ProductGridView) search.findViewById(R.id.header_grid_view);
		// "T恤" matches exactly four products, in sales order 33, 3, 22, 41.
		assertTrue(AppHost.waitFor(() -> AppHost.ids(grid).equals(Arrays.asList(33, 3, 22, 41)), 20000));

		EditText box = (EditText) search.findViewById(R.id.editInActionBar);
		// An empty keyword searches the whole catalogue; sending the editor's search action from
		// the box is what triggers it.
		box.setText("");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(AppHost.waitFor(() -> AppHost.ids(grid).size() == 30, 20000));
		// Drags at most ten times until page two arrives, waiting up to 1 s after each drag for
		// the count to pass 30.
		for (int i = 0; i < 10 && AppHost.ids(grid).size() == 30; i++) {
			AppHost.dragUp(grid);
			AppHost.waitFor(() -> AppHost.ids(grid).size() > 30, 1000);
		}
		assertEquals(47, new HashSet<Integer>(AppHost.ids(grid)).size());
		// The set of 47 and the list of 47 together show that no product was appended twice.
		assertEquals(47, AppHost.ids(grid).size());
		// page 3 adds nothing: the paging ends there, each page asked for once, the footer hidden
		for (int i = 0; i < 3; i++) {
			AppHost.dragUp(grid);
			AppHost.waitFor(() -> false, 300);
		}
		List<String> asked = new ArrayList<String>();
		// Keeps the adapter's "loading: " lines for the empty keyword; the greedy replaceFirst
		// strips everything through the last "&p=", so a message ending "...&p=2" leaves "2".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ProductGridAdapter.class.getName())) {
			if (item.msg.startsWith("loading: ") && item.msg.contains("keyword=&"))
				asked.add(item.msg.replaceFirst(".*&p=", ""));
		}
		// Exactly 1, 2, 3 means page 3 was asked for once, came back empty, and ended the paging
		// with no further request.
		assertEquals(Arrays.asList("1", "2", "3"), asked);
		assertFalse(AppHost.visibleTexts(grid).contains("加载中…"));

		// one result: no footer under it
		box.setText("字母");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(AppHost.waitFor(() -> AppHost.ids(grid).equals(Arrays.asList(39)), 20000));
		// Waits half a second so a late footer would have time to show before the check.
		AppHost.waitFor(() -> false, 500);
		assertFalse(AppHost.visibleTexts(grid).contains("加载中…"));
	}

	/** Job 8: a search result opens its detail: header, related grid and same-style summary. */
	@Test
	public void productDetailShowsHeaderRelatedProductsAndSameStyle() throws Exception {
		final ProductDetailActivity detail = openDetail();
		assertEquals("韩版甜美红色雪纺连衣裙 收腰显瘦", text(detail, R.id.title));
		assertEquals("销量 745", text(detail, R.id.sales_data));
		ImageView badge = (ImageView) detail.findViewById(R.id.shop_rank);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The rank badge must be drawn from the s_blue_3 resource.
		assertEquals(R.drawable.s_blue_3, shadowOf(badge.getDrawable()).getCreatedFromResId());
		assertEquals("¥141  立即购买", text(detail, R.id.bt_buy));

		final ProductGridView grid = (ProductGridView) detail.findViewById(R.id.header_grid_view);
		// The related grid lists six products, each a red dress like product 1.
		assertTrue(AppHost.waitFor(() -> AppHost.ids(grid).equals(Arrays.asList(2, 28, 32, 40, 21, 6)), 20000));
		assertTrue(AppHost.waitFor(() -> detail.findViewById(R.id.layout_same).getVisibility() == View.VISIBLE, 5000));
		// The same-style summary shows the count and the lowest and highest prices, 124 and 183.
		assertEquals("共有5件同款  ¥124-183", text(detail, R.id.tv_same));
	}

	/** Job 9: compare lists the same style by price, the toggles flip the order, a row opens its go-link. */
	@Test
	public void compareSortsByPriceTogglesFlipAndRowOpensGoLink() throws Exception {
		final ProductDetailActivity detail = openDetail();
		assertTrue(AppHost.waitFor(() -> detail.findViewById(R.id.layout_same).getVisibility() == View.VISIBLE, 20000));
		detail.findViewById(R.id.btn_compare).performClick();
		// The compare screen is built from the intent the compare button started.
		SameProductListActivity compare = AppHost.start(SameProductListActivity.class, AppHost.started(SameProductListActivity.class));
		ListView list = (ListView) compare.findViewById(R.id.same_list);
		assertEquals("5", text(compare, R.id.num));
		// The list first shows prices ascending.
		assertEquals(Arrays.asList("¥124", "¥141", "¥153", "¥179", "¥183"), prices(list));

		compare.findViewById(R.id.sort_price).performClick();
		// The first tap on price reverses the order to descending.
		assertEquals(Arrays.asList("¥183", "¥179", "¥153", "¥141", "¥124"), prices(list));
		compare.findViewById(R.id.sort_rank).performClick();
		// Rank order differs from price order, so this checks that a different key was used.
		assertEquals(Arrays.asList("¥179", "¥153", "¥124", "¥141", "¥183"), prices(list));
		// the first tap on sales, like on rank, puts the highest first
		compare.findViewById(R.id.sort_sales).performClick();
		assertEquals(Arrays.asList("¥179", "¥183", "¥153", "¥141", "¥124"), prices(list));

		// Clicks the first row, the highest-sales product after the sort above, with a freshly
		// built row view.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The row starts the web screen with the product's go-link in the "url" extra.
		Intent web = AppHost.next();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://shop-search.example/go?id=38510040520", web.getStringExtra("url"));

		// a row that showed no seller shows the seller of the product it is recycled for
		Product[] two = new JsonUtil("{\"items\":[{\"id\":1,\"price\":\"10\"},{\"id\":2,\"price\":\"20\",\"seller\":\"简衣社\"}]}")
				.readJsonContent().toArray(new Product[0]);
		SameProductListActivity pair = AppHost.start(SameProductListActivity.class, new Intent().putExtra("sameProduct", two));
		ListView rows = (ListView) pair.findViewById(R.id.same_list);
		View noSeller = null;
		int withSeller = -1;
		// Builds each row fresh and records which one hides the seller and the position of the one
		// that shows it.
		for (int i = 0; i < 2; i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (row.findViewById(R.id.same_seller).getVisibility() == View.GONE)
				noSeller = row;
			else
				withSeller = i;
		}
		// Passes the no-seller row back as the convertView for the seller's position; the adapter
		// must set the seller visible again, not keep the hidden state.
		assertEquals(View.VISIBLE, rows.getAdapter().getView(withSeller, noSeller, rows).findViewById(R.id.same_seller).getVisibility());
	}

	/** Job 10: the detail image opens the gallery: pages, counter, bars toggled by a tap, download. */
	@Test
	public void galleryPagesCountsTogglesBarsAndDownloadsCurrentImage() throws Exception {
		ProductDetailActivity detail = openDetail();
		detail.findViewById(R.id.detail_image).performClick();
		ImageGalleryActivity gallery = AppHost.start(ImageGalleryActivity.class, AppHost.started(ImageGalleryActivity.class));
		assertEquals("1", text(gallery, R.id.current_page));
		// The counter starts at 1 of 3 images.
		assertEquals("/3", text(gallery, R.id.total_page));

		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		// page() returns the fragment the pager holds for position 1; its image loads in the
		// background.
		final ImageView image = (ImageView) page(pager, 1).findViewById(R.id.image);
		assertTrue(AppHost.waitFor(() -> image.getDrawable() != null, 20000));
		assertEquals("2", text(gallery, R.id.current_page));
		// Each tap on the image flips both bars together.
		image.performClick();
		assertEquals(View.GONE, gallery.findViewById(R.id.top_bar).getVisibility());
		assertEquals(View.GONE, gallery.findViewById(R.id.bottom_bar).getVisibility());
		image.performClick();
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.top_bar).getVisibility());

		View download = gallery.findViewById(R.id.download);
		download.performClick();
		// The toast and the request both use the image's file name.
		assertEquals("开始下载：1_1_l.png", ShadowToast.getTextOfLatestToast());
		DownloadManager dm = (DownloadManager) gallery.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager system = shadowOf(dm);
		assertEquals(1, system.getRequestCount());
		DownloadManager.Request request = system.getRequest(0);
		assertEquals("http://shop-search.example/img/p/1_1_l.png", shadowOf(request).getUri().toString());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/VelbeliaDownload"), "1_1_l.png"),
				new File(shadowOf(request).getDestination().getPath()));
		// The button stays disabled while a download is pending, so the same image cannot be
		// queued twice.
		assertFalse(download.isEnabled());

		// A failed download gives the button back, and the user asks again.
		shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
		// Marks the first request failed and sends the completion broadcast with the id the test
		// gives for it; the gallery must re-enable the button.
		gallery.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		assertTrue(AppHost.waitFor(() -> download.isEnabled(), 2000));
		download.performClick();
		// The retry is a new, second request, not a reuse of the failed one.
		request = system.getRequest(1);

		// The system's download service ends the download and tells the app.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		gallery.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
		AppHost.waitFor(() -> download.isEnabled(), 2000);
		// A successful completion toasts the saved path under the Download directory.
		assertEquals("已保存：/Download/VelbeliaDownload/1_1_l.png", ShadowToast.getTextOfLatestToast());
		assertTrue(download.isEnabled());

		// turned, the gallery makes its pages again
		ActivityController<ImageGalleryActivity> turned = Robolectric.buildActivity(ImageGalleryActivity.class, gallery.getIntent()).setup();
		// recreate() rebuilds the activity, so its pages must be made again and page 0 must still
		// load its image.
		turned.recreate();
		ImageView again = (ImageView) page((ViewPager) turned.get().findViewById(R.id.pager), 0).findViewById(R.id.image);
		assertTrue(AppHost.waitFor(() -> again.getDrawable() != null, 20000));
	}

	/** Job 11: the buy button's page loads in the web screen. */
	@Test
	public void buyOpensShopPageInWebView() throws Exception {
		ProductDetailActivity detail = openDetail();
		detail.findViewById(R.id.bt_buy).performClick();
		WebViewActivity web = AppHost.start(WebViewActivity.class, AppHost.started(WebViewActivity.class));
		// The web screen's content holds the WebView as its first child.
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://shop-search.example/go?id=38510001013", shadowOf(view).getLastLoadedUrl());
	}

	/** Job 23: the image at image_path is shown. */
	@Test
	public void showImageShowsTheImageFile() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		// ImageIO writes a real 40 x 30 PNG on the host JVM, so the screen decodes an actual file.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		ShowImageActivity show = AppHost.start(ShowImageActivity.class, new Intent().putExtra("image_path", file.getPath()));
		ImageView image = (ImageView) ((ViewGroup) show.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(image.getDrawable());
		// An intrinsic width of 40 shows that the file at image_path was decoded, not some other
		// image.
		assertEquals(40, image.getDrawable().getIntrinsicWidth());
	}

	/** Job 24: the update screen opens on its pane while the update check runs. */
	@Test
	public void updateScreenOpensAndRunsTheUpdateCheck() throws Exception {
		VelbeliaUpdate update = AppHost.start(VelbeliaUpdate.class, VelbeliaUpdate.getHomeIntent(RuntimeEnvironment.getApplication()));
		// One content child means the update pane was set while the check runs, and the screen
		// stays open.
		assertEquals(1, ((ViewGroup) update.findViewById(android.R.id.content)).getChildCount());
		assertFalse(update.isFinishing());
	}

	/** Searches a title word of product #1 (a red dress of group g101) and opens it as the grid does. */
	private static ProductDetailActivity openDetail() throws Exception {
		SearchTextActivity search = AppHost.start(SearchTextActivity.class, new Intent().putExtra("keyword", "收腰显瘦"));
		final ProductGridView grid = (ProductGridView) search.findViewById(R.id.header_grid_view);
		// The phrase matches only product 1; a drawn child is needed before the click can target
		// it.
		assertTrue(AppHost.waitFor(() -> AppHost.ids(grid).equals(Arrays.asList(1)) && grid.getChildCount() > 0, 20000));
		// Clicks the first child at position 0, which starts the detail screen for product 1.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		return AppHost.start(ProductDetailActivity.class, AppHost.started(ProductDetailActivity.class));
	}

	private static String text(Activity a, int id) {
		// Reads a TextView's text by id, for asserting on exact strings.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The price shown on each row, as the list draws it. */
	static List<String> prices(ListView list) {
		List<String> prices = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built with a null convertView, so a recycled row cannot affect the
			// prices read.
			View row = list.getAdapter().getView(i, null, list);
			prices.add(((TextView) row.findViewById(R.id.same_price)).getText().toString());
		}
		return prices;
	}

	private static View page(ViewPager pager, int position) {
		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
		// instantiateItem hands back the fragment for the position, whose view holds the page's
		// image.
		return ((Fragment) adapter.instantiateItem(pager, position)).getView();
	}
}
