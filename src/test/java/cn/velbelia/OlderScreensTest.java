/*
 * Robolectric tests of the older picture-search screens: the results grid, the same-style list,
 * the MGJ, MLS and LOOK detail screens, the face detail and the older error screen. Most tests
 * begin with searchPicture, which starts SearchPictureActivity on a red JPEG made by redJpeg,
 * fires a keyword search and returns the intent that search started. That intent carries the
 * picture path, the decoded upload id and the result JSON on to ShowResultActivity. Detail tests
 * go through detail and openedIds, which click the screen's views and read back the product or URL
 * in each started intent. Asynchronous loads are awaited by polling AppHost.waitFor, mostly for up
 * to 20000 ms, and every test rebinds the spice service first.
 */
package cn.velbelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.velbelia.lib.PullToRefreshGridView;
import cn.velbelia.lib.PullToRefreshScrollViewForDetail;
import cn.velbelia.object.Product;
import cn.velbelia.util.HttpUtil;
import cn.velbelia.util.JsonUtil;
import cn.velbelia.util.VelbeliaConfig;

import com.octo.android.robospice.SpiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 25-30 of JOBS.md: the older screens. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

	@Before
	public void setUp() throws Exception {
		// Redone before every test, since each test starts its own screens and some of them, the
		// older error screen among them, use a SpiceManager.
		AppHost.bindSpiceService();
	}

	/** Job 25: the picture is shown and uploaded at once; a keyword search opens the older results. */
	@Test
	public void pictureSearchUploadsAndOpensResultsForKeyword() throws Exception {
		File photo = redJpeg("search.jpg");
		Intent results = searchPicture(photo, "连衣裙");
		assertEquals(ShowResultActivity.class.getName(), results.getComponent().getClassName());
		assertEquals("连衣裙", results.getStringExtra("keyword"));
		assertEquals(photo.getPath(), results.getStringExtra("picpath"));
		assertTrue(results.getStringExtra("decodedId").matches("[0-9a-f]{16}"));
		// The result JSON in the intent must hold these product ids in this order. Other tests
		// expect the same set back from the server.
		assertEquals(Arrays.asList(1, 2, 28, 32, 40, 21, 6), AppHost.ids(new JsonUtil(results.getStringExtra("json")).readJsonContent()));
	}

	/** Job 26: crop tile, same-style tile and products; a pull adds the next page, the feature
	 * radios search again with the typed keyword, and the photo menu picks a new picture. */
	@Test
	public void olderResultsShowTilesPagesFeaturesAndPhotoMenu() throws Exception {
		File photo = redJpeg("results.jpg");
		ShowResultActivity screen = AppHost.start(ShowResultActivity.class, searchPicture(photo, ""));
		PullToRefreshGridView pull = (PullToRefreshGridView) screen.findViewById(R.id.picture_pull_refresh_gridview);
		final GridView grid = pull.getRefreshableView();
		// The grid has one crop tile, one same-style tile, then 30 products. Position 0 is the
		// crop tile, position 1 the same-style tile, and position 3 the second product, id 2.
		assertEquals(1 + 1 + 30, grid.getAdapter().getCount());
		View same = grid.getAdapter().getView(1, null, grid);
		assertEquals(Arrays.asList("同款 5件", "韩版甜美红色雪纺连衣裙 收腰显瘦", "¥124-¥183"), AppHost.visibleTexts(same));

		AppHost.click(grid, 0);
		Intent crop = shadowOf(screen).getNextStartedActivity();
		assertEquals(CropPictureActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(photo.getPath(), crop.getStringExtra("picPath"));
		AppHost.click(grid, 1);
		// The same-style tile passes on its JSON under "jsonContent", and the "dupInfo" part must
		// be in it.
		assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("jsonContent").contains("\"dupInfo\""));
		AppHost.click(grid, 3);
		Product second = shadowOf(screen).getNextStartedActivity().getParcelableExtra("product");
		assertEquals(2, second.getId());

		// The grid is scrolled to its last item and the looper idled before the drag, since the
		// pull to load the next page only takes effect at the end of the list. The 30 products
		// must then grow to 47.
		grid.setSelection(grid.getAdapter().getCount() - 1);
		shadowOf(screen.getMainLooper()).idle();
		AppHost.dragUp(pull);
		assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 1 + 1 + 47, 20000));

		((EditText) screen.findViewById(R.id.editInActionBar)).setText("连衣裙");
		screen.findViewById(R.id.radioColorPrefer).performClick();
		assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 1 + 1 + 7, 20000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// each search pages from page 2 again
		((EditText) screen.findViewById(R.id.editInActionBar)).setText("");
		screen.findViewById(R.id.radioTexturePrefer).performClick();
		assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 1 + 1 + 30, 20000));
		// After the new 30-product search, a pull must give 47 again, as it did for the first
		// result. The count would differ if paging carried on from where the earlier search left
		// off.
		grid.setSelection(grid.getAdapter().getCount() - 1);
		shadowOf(screen.getMainLooper()).idle();
		AppHost.dragUp(pull);
		assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 1 + 1 + 47, 20000));

		RoboMenu menu = new RoboMenu(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Menu item 0 opens a dialog whose pick-photo row starts ACTION_PICK for a result.
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		ShadowDialog.getLatestDialog().findViewById(R.id.layoutPickPhoto).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A test content provider is registered under the MediaStore authority and pointed at a
		// fresh JPEG. The picked content URI can then be turned into a real file, which must have
		// data in it when SearchPictureActivity is started.
		Robolectric.setupContentProvider(AppHost.Media.class, MediaStore.AUTHORITY);
		AppHost.Media.file = redJpeg("picked.jpg").getPath();
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent again = shadowOf(screen).getNextStartedActivity();
		assertEquals(SearchPictureActivity.class.getName(), again.getComponent().getClassName());
		assertTrue(new File(((Uri) again.getParcelableExtra("image_uri")).getPath()).length() > 0);

		// a first result without same-style items, then one with them: the same-style tile is made anew
		Intent plain = searchPicture(photo, "");
		// The JSON comes from the plain similar search by decoded id, without same-style items.
		// The screen therefore starts with only the crop tile and 30 products, 1 + 30.
		plain.putExtra("json", HttpUtil.getJsonByUrl(VelbeliaConfig.getHttpHostName() + "/s?id=" + plain.getStringExtra("decodedId") + "&type=json"));
		ShowResultActivity first = AppHost.start(ShowResultActivity.class, plain);
		GridView tiles = ((PullToRefreshGridView) first.findViewById(R.id.picture_pull_refresh_gridview)).getRefreshableView();
		assertEquals(1 + 30, tiles.getAdapter().getCount());
		first.findViewById(R.id.radioColorPrefer).performClick();
		// After the color search the same-style tile must be inserted as a second tile, 1 + 1 +
		// 30. Its first visible text must be the same-style label with 5 items.
		assertTrue(AppHost.waitFor(() -> tiles.getAdapter().getCount() == 1 + 1 + 30, 20000));
		shadowOf(first.getMainLooper()).idle();
		assertEquals("同款 5件", AppHost.visibleTexts(tiles.getChildAt(1)).get(0));
	}

	/** Job 27: the same-style list starts by price; sales, rank and price (twice: down) re-sort it;
	 * a row opens its url. */
	@Test
	public void sameProductsSortBySalesRankAndPriceAndRowOpensUrl() throws Exception {
		String json = HttpUtil.getJsonByUrl(VelbeliaConfig.getHttpHostName()
				+ "/s?detailUrl=http://www.mogujie.com/note/2730040&type=json");
		SameProductsActivity screen = AppHost.start(SameProductsActivity.class, new Intent().putExtra("jsonContent", json));
		ListView list = (ListView) screen.findViewById(R.id.same_list);
		// The counter shows 5 same-style items, which start in ascending price order.
		assertEquals("5", ((TextView) screen.findViewById(R.id.num)).getText().toString());
		assertEquals(Arrays.asList("¥124", "¥141", "¥153", "¥179", "¥183"), ProductJobsTest.prices(list));
		screen.findViewById(R.id.sort1).performClick();
		assertEquals(Arrays.asList("¥179", "¥183", "¥153", "¥141", "¥124"), ProductJobsTest.prices(list));
		screen.findViewById(R.id.sort2).performClick();
		// best shop first: the Tmall items, then by shop rank
		assertEquals(Arrays.asList("¥179", "¥153", "¥124", "¥141", "¥183"), ProductJobsTest.prices(list));
		screen.findViewById(R.id.sort3).performClick();
		assertEquals(Arrays.asList("¥124", "¥141", "¥153", "¥179", "¥183"), ProductJobsTest.prices(list));
		// The first sort3 press gives ascending price and the second gives descending. In
		// descending order row 0 is the ¥183 item, whose url is the Taobao item 38510032416 that
		// the MLS detail below uses as its tbId.
		screen.findViewById(R.id.sort3).performClick();
		assertEquals(Arrays.asList("¥183", "¥179", "¥153", "¥141", "¥124"), ProductJobsTest.prices(list));
		AppHost.click(list, 0);
		Intent web = shadowOf(screen).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://item.taobao.com/item.htm?id=38510032416", web.getStringExtra("url"));

		// content that can't be read opens the error screen in place of the list
		SameProductsActivity unread = AppHost.start(SameProductsActivity.class, new Intent());
		assertTrue(unread.isFinishing());
		assertEquals(ReportError.class.getName(), shadowOf(unread).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 28: the MGJ, MLS and LOOK details show the product, its similar grid, the same-style
	 * link and the buy link; a pull at the end of LOOK's page loads the full similar list. */
	@Test
	public void olderDetailScreensShowSimilarSameStyleBuyAndPullForFullList() throws Exception {
		String dress = "韩版甜美红色雪纺连衣裙";
		MGJProductActivity mgj = AppHost.start(MGJProductActivity.class, new Intent().putExtra("mgjId", "2730040")
				.putExtra("mgjKeyword", dress + " 显瘦A字").putExtra("mgjPrice", "179").putExtra("tbId", "38510040520")
				.putExtra("mgjImgUrl", VelbeliaConfig.getHttpHostName() + "/img/p/40_0_m.png"));
		// The MGJ screen shows product 40's picture, and 40 is the one id missing from the seven
		// the picture search returned. Its buy link is a redirect ending in a different Taobao id.
		assertEquals(Arrays.asList(1, 2, 28, 32, 21, 6), detail(mgj, "http://shop.example/go?id=38510028364"));
		// a JD item has no tbId: no buy link
		MGJProductActivity jd = AppHost.start(MGJProductActivity.class, new Intent().putExtra("mgjId", "2730045")
				.putExtra("mgjKeyword", "优雅米色羊毛大衣 双面呢").putExtra("mgjPrice", "624")
				.putExtra("mgjImgUrl", VelbeliaConfig.getHttpHostName() + "/img/p/45_0_m.png"));
		assertTrue(AppHost.waitFor(() -> jd.findViewById(R.id.tv_similar).getVisibility() == View.VISIBLE, 20000));
		jd.findViewById(R.id.bt_buy).performClick();
		// Without a tbId the buy button ends up INVISIBLE, and clicking it starts no activity.
		assertEquals(View.INVISIBLE, jd.findViewById(R.id.bt_buy).getVisibility());
		assertNull(shadowOf(jd).getNextStartedActivity());
		MLSProductActivity mls = AppHost.start(MLSProductActivity.class, new Intent().putExtra("mlsId", "1650032")
				.putExtra("mlsKeyword", dress + " 收腰").putExtra("mlsPrice", "183").putExtra("tbId", "38510032416")
				.putExtra("mlsImgUrl", VelbeliaConfig.getHttpHostName() + "/img/p/32_0_m.png"));
		// The MLS screen shows product 32's picture, and 32 is the one id missing here.
		assertEquals(Arrays.asList(1, 2, 28, 40, 21, 6), detail(mls, "http://shop-redirect.example/go?id=38510028364"));

		// Uploads a fresh picture first, so the LOOK screen gets an upload id that the server
		// knows.
		String upload = HttpUtil.decodeJId(HttpUtil.prepareImage(redJpeg("look.jpg").getPath(), new HashMap<String, String>()));
		LOOKProductActivity look = AppHost.start(LOOKProductActivity.class, new Intent().putExtra("preId", upload)
				.putExtra("keyword", "连衣裙").putExtra("itemPicUrl", VelbeliaConfig.getHttpHostName() + "/mask_img/" + upload + ".jpg"));
		assertEquals(Arrays.asList(1, 2, 28, 32, 40, 21),
				detail(look, "http://redirect.example/go?url=http://item.taobao.com/item.htm?id=38510001013"));
		PullToRefreshScrollViewForDetail pull = (PullToRefreshScrollViewForDetail) look.findViewById(R.id.pull_refresh_scrollview);
		pull.getRefreshableView().fullScroll(View.FOCUS_DOWN);
		AppHost.dragUp(pull);
		final GridView grid = (GridView) look.findViewById(R.id.similar_gridview);
		// Scrolling to the bottom and dragging up grows the similar grid from 6 cells to 7. The
		// new seventh cell opens product 6.
		assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 7, 20000));
		assertEquals(6, (int) openedIds(look, grid).get(6));

		// an upload the server doesn't know opens the error screen in place of the detail
		LOOKProductActivity unknown = AppHost.start(LOOKProductActivity.class, new Intent().putExtra("preId", "0000000000000000")
				.putExtra("keyword", "连衣裙").putExtra("itemPicUrl", VelbeliaConfig.getHttpHostName() + "/mask_img/" + upload + ".jpg"));
		assertEquals(ReportError.class.getName(), AppHost.started(ReportError.class).getComponent().getClassName());
		assertTrue(unknown.isFinishing());
	}

	/** Job 29: the user's photo beside the product; tapping the product opens its detail. */
	@Test
	public void faceDetailShowsPhotoBesideProductAndOpensDetail() throws Exception {
		File photo = redJpeg("face.jpg");
		FaceDetailActivity screen = AppHost.start(FaceDetailActivity.class, new Intent().putExtra("image_uri", Uri.fromFile(photo))
				.putExtra("title", "韩版甜美红色雪纺连衣裙 新款裙子").putExtra("price", "155.00").putExtra("groupId", "g101")
				.putExtra("url", "http://item.taobao.com/item.htm?id=38510028364").putExtra("seller", "小鹿衣橱")
				.putExtra("location", "杭州").putExtra("isTmall", "false").putExtra("shopRank", "22")
				.putExtra("commentCount", "76").putExtra("salesData", "536")
				.putExtra("imageUrl", VelbeliaConfig.getHttpHostName() + "/img/p/28_0_m.png"));
		// The user's photo must be drawn at once. The product image comes from the network, so it
		// is polled for up to 20000 ms.
		assertNotNull(((ImageView) screen.findViewById(R.id.face_detail_imageView)).getDrawable());
		final ImageView product = (ImageView) screen.findViewById(R.id.face_detail_imageview_product);
		assertTrue(AppHost.waitFor(() -> product.getDrawable() != null, 20000));
		product.performClick();
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		Product p = detail.getParcelableExtra("product");
		// The extras are all strings: "155.00" comes back from getPrice() as 155, and the shop
		// rank and sales come back as 22 and 536.
		assertEquals("韩版甜美红色雪纺连衣裙 新款裙子 155 小鹿衣橱 22 536",
				p.getTitle() + " " + p.getPrice() + " " + p.getSeller() + " " + p.getShopRank() + " " + p.getSalesData());
	}

	/** Job 30: the older error screen shows its message; its button clears the cache and opens the main tabs. */
	@Test
	public void olderErrorScreenShowsItsMessageAndClearsTheCache() throws Exception {
		ReportError screen = AppHost.start(ReportError.class, new Intent());
		// An empty intent must still show the screen's built-in message.
		assertTrue(AppHost.visibleTexts(screen.findViewById(android.R.id.content)).contains("抱歉，出错了，没有找到结果。"));
		SpiceManager spice = screen.getSpiceManager();
		Future<String> put = spice.putDataInCache("http://shop-search.example/look?type=json&count=30&p=1", "{\"items\":[]}");
		assertTrue(AppHost.waitFor(put::isDone, 10000));
		((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		assertEquals(MainTabActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Unlike the newer error test, this poll calls get() directly, so each attempt can block
		// until the key list is ready.
		assertTrue(AppHost.waitFor(() -> spice.getAllCacheKeys(String.class).get().isEmpty(), 5000));
	}

	/**
	 * Checks what all three older detail screens share once their similar label is visible: the
	 * same-style label with 5 items, its "dupItems" JSON, and the buy URL. It returns the product
	 * ids the similar grid opens, in cell order.
	 */
	private static List<Integer> detail(Activity screen, String buyUrl) throws Exception {
		final View similar = screen.findViewById(R.id.tv_similar);
		assertTrue(AppHost.waitFor(() -> similar.getVisibility() == View.VISIBLE, 20000));
		assertEquals("共有5件同款", ((TextView) screen.findViewById(R.id.tv_same)).getText().toString());
		screen.findViewById(R.id.tv_same).performClick();
		Intent same = shadowOf(screen).getNextStartedActivity();
		assertTrue(same.getStringExtra("jsonContent").contains("\"dupItems\""));
		screen.findViewById(R.id.bt_buy).performClick();
		assertEquals(buyUrl, shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
		return openedIds(screen, (GridView) screen.findViewById(R.id.similar_gridview));
	}

	/** The products the grid's cells open, in cell order. */
	private static List<Integer> openedIds(Activity screen, AdapterView<?> grid) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			AppHost.click(grid, i);
			ids.add(((Product) shadowOf(screen).getNextStartedActivity().getParcelableExtra("product")).getId());
		}
		return ids;
	}

	/**
	 * The photo path is passed as a URI without a scheme. The search is fired through the
	 * keyboard's search action, and the wait lasts until an activity has been started, for up to
	 * 20000 ms. The returned intent has been taken off the shadow's queue, and the progress dialog
	 * must be closed by then.
	 */
	private static Intent searchPicture(File photo, String keyword) throws Exception {
		final SearchPictureActivity search = AppHost.start(SearchPictureActivity.class,
				new Intent().putExtra("image_uri", Uri.parse(photo.getPath())));
		assertNotNull(((ImageView) search.findViewById(R.id.imageView)).getDrawable());
		EditText box = (EditText) search.findViewById(R.id.editInActionBar);
		box.setText(keyword);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(AppHost.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null, 20000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return shadowOf(search).getNextStartedActivity();
	}

	/**
	 * Writes a JPEG of PhotoJobsTest.RED under the app's cache dir with the given name and returns
	 * the file.
	 */
	static File redJpeg(String name) throws Exception {
		return AppHost.picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), PhotoJobsTest.RED);
	}
}
